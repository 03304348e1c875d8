/*
 * Maps app data to Android resources, turning object ids, target types, alert levels, sensor icon
 * names, property names and selection counts into color, style, drawable and string resource ids
 * or resolved colors. Per-object tints come from two 16-entry tables indexed by id modulo their
 * length, so a given id always lands on the same position in both. Lookups by string or constant
 * fall back to a default resource for unknown input instead of failing. getTargetMapDrawable
 * builds a layered map marker whose middle layer carries the tint.
 */
package com.evsadex.fortmonitor;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.evsadex.fortmonitor.backend.data.Alert;
import com.evsadex.fortmonitor.backend.data.QuickReport;
import com.evsadex.fortmonitor.backend.data.Report;
import com.evsadex.fortmonitor.backend.data.Target;

class ResProvider {
    /**
     * Entries are chosen by position, so keep this table the same length and order as stylesIds;
     * an id then picks a color and a theme overlay with matching names.
     */
    private final static int[] colorIds = new int[]{
            R.color.tintRed,
            R.color.tintGreen,
            R.color.tintBlue,
            R.color.tintPink,
            R.color.tintPurple,
            R.color.tintYellow,
            R.color.tintPurpleDeep,
            R.color.tintAmber,
            R.color.tintIndigo,
            R.color.tintOrangeDeep,
            R.color.tintBlueLight,
            R.color.tintLime,
            R.color.tintCyan,
            R.color.tintOrange,
            R.color.tintTeal,
            R.color.tintGreenLight
    };

    private final static int[] stylesIds = {
            R.style.AppTheme_Tint_Red,
            R.style.AppTheme_Tint_Green,
            R.style.AppTheme_Tint_Blue,
            R.style.AppTheme_Tint_Pink,
            R.style.AppTheme_Tint_Purple,
            R.style.AppTheme_Tint_Yellow,
            R.style.AppTheme_Tint_PurpleDeep,
            R.style.AppTheme_Tint_Amber,
            R.style.AppTheme_Tint_Indigo,
            R.style.AppTheme_Tint_OrangeDeep,
            R.style.AppTheme_Tint_BlueLight,
            R.style.AppTheme_Tint_Lime,
            R.style.AppTheme_Tint_Cyan,
            R.style.AppTheme_Tint_Orange,
            R.style.AppTheme_Tint_Teal,
            R.style.AppTheme_Tint_GreenLight,
    };

    /**
     * Picks an entry by id modulo the table length; for example, id 35 with 16 entries gives index
     * 3. The id is expected to be non-negative, since Java's % keeps the sign of the dividend.
     */
    private static int getArrayItem(int[] array, long objId) {
        return array[(int) (objId % array.length)];
    }

    private static int getTintColorId(long objId) {
        return getArrayItem(colorIds, objId);
    }

    /**
     * Resolves the color resource picked for objId into an ARGB int; getTintColorStateList wraps
     * the same value in a single-color state list.
     */
    static int getTintColor(Context context, long objId) {
        return ContextCompat.getColor(context, getTintColorId(objId));
    }

    static ColorStateList getTintColorStateList(Context context, long objId) {
        return ColorStateList.valueOf(getTintColor(context,objId));
    }

    /**
     * Uses the same index rule as getTintColor, so an object's theme overlay and its plain tint
     * come from the same table position.
     */
    static int getTintStyleId(long objId) {
        return getArrayItem(stylesIds, objId);
    }

    /**
     * Needs no context because alert colors are literal ARGB values rather than resources.
     */
    static ColorStateList getAlertLevelColorStateList(int level) {
        return ColorStateList.valueOf(getAlertLevelColor(level));
    }

    static ColorStateList getOnlineColorStateList(Context context, boolean isOnline) {
        return ColorStateList.valueOf(ContextCompat.getColor(context, getOnlineColorId(isOnline)));
    }

    /**
     * Layers are drawn in array order: shadow at the bottom, then the tinted base, then the
     * untinted details on top. Any type not listed falls back to the car marker set.
     */
    static LayerDrawable getTargetMapDrawable(Context context, int type, int color) {
        Drawable shadow, base, details;

        switch (type) {
            case Target.TYPE_TRUCK:
                shadow = ContextCompat.getDrawable(context, R.drawable.map_truck_marker_shadow);
                base = ContextCompat.getDrawable(context, R.drawable.map_truck_marker_base);
                details = ContextCompat.getDrawable(context, R.drawable.map_truck_marker_details);
                break;
            case Target.TYPE_TRACTOR:
                shadow = ContextCompat.getDrawable(context, R.drawable.map_tractor_marker_shadow);
                base = ContextCompat.getDrawable(context, R.drawable.map_tractor_marker_base);
                details = ContextCompat.getDrawable(context, R.drawable.map_tractor_marker_details);
                break;
            case Target.TYPE_ARROW:
                shadow = ContextCompat.getDrawable(context, R.drawable.map_arrow_marker_shadow);
                base = ContextCompat.getDrawable(context, R.drawable.map_arrow_marker_base);
                details = ContextCompat.getDrawable(context, R.drawable.map_arrow_marker_details);
                break;
            default:
                shadow = ContextCompat.getDrawable(context, R.drawable.map_car_marker_shadow);
                base = ContextCompat.getDrawable(context, R.drawable.map_car_marker_base);
                details = ContextCompat.getDrawable(context, R.drawable.map_car_marker_details);
        }
        // getDrawable may return null, so tinting is skipped in that case; wrapping the base first
        // lets DrawableCompat apply the tint.
        if (base != null) {
            base = DrawableCompat.wrap(base);
            DrawableCompat.setTint(base, color);
        }
        return new LayerDrawable(new Drawable[]{shadow, base, details});
    }

    /**
     * Names are compared exactly, and each property is listed under several spellings. Any other
     * name, including a differently cased one, gets the unknown icon. The name must be non-null,
     * because switching on a null String throws.
     */
    static int getTargetPropertyDrawableId(String name) {
        switch (name) {
            case "Телефонный номер":
            case "Телефонний номер":
            case "Phone number":
                return R.drawable.ic_local_phone_black_24dp;
            case "License plate":
            case "Гос. номер":
            case "Держ. номер":
                return R.drawable.ic_license_plate_black_24dp;
            case "Примечание":
            case "Примітка":
            case "Note":
                return R.drawable.ic_note_black_24dp;
            default:
                return R.drawable.ic_unknown_black_24dp;
        }
    }

    /**
     * Maps a sensor icon file name to a local icon, and several file names can share one icon.
     * red_button.gif and any unlisted name both fall through to the chip icon.
     */
    static int getTargetSensorDrawableId(String icon) {
        switch (icon) {
            case "speed.png":
                return R.drawable.ic_speedometer_black_24dp;
            case "gsm.png":
                return R.drawable.ic_signal_cellular_4_bar_black_24dp;
            case "ipwr.png":
                return R.drawable.ic_battery_full_black_24dp;
            case "epwr.png":
                return R.drawable.ic_power_black_24dp;
            case "move.png":
                return R.drawable.ic_forward_black_24dp;
            case "last_connect.png":
                return R.drawable.ic_timer_black_24dp;
            case "addr.png":
                return R.drawable.ic_place_black_24dp;
            case "sat.png":
                return R.drawable.ic_satellite_variant_black_24dp;
            case "therm.png":
                return R.drawable.ic_thermometer_lines_black_24dp;
            case "wifi.png":
                return R.drawable.ic_wifi_black_24dp;
            case "parking.png":
            case "parking_m.png":
                return R.drawable.ic_parking_black_24dp;
            case "noparking.png":
                return R.drawable.ic_parking_off_black_24dp;
            case "zone.png":
                return R.drawable.ic_zone_black_24dp;
            case "zone_no.png":
                return R.drawable.ic_zone_off_black_24dp;
            case "engine.png":
            case "key_engine.png":
                return R.drawable.ic_engine_black_24dp;
            case "fuel.png":
            case "fuel_benz.png":
                return R.drawable.ic_fuel_black_24dp;
            case "sos.png":
                return R.drawable.ic_lifebuoy_black_24dp;
            case "red_button.gif":
            default:
                return R.drawable.ic_chip_black_24dp;
        }
    }

    /**
     * Unknown tree keys map to the error string instead of throwing.
     */
    static int getReportTreeNameId(String key) {
        switch (key) {
            case Report.TREE_OBJECTS:
                return R.string.objects;
            case Report.TREE_EVENTS:
                return R.string.events;
            case Report.TREE_DRIVERS:
                return R.string.drivers;
            case Report.TREE_GEO_FANCIES:
                return R.string.geofences;
            default:
                return R.string.error;
        }
    }

    /**
     * Every value is fully opaque, with alpha 0xFF; any level other than the four listed gets the
     * default color.
     */
    static int getAlertLevelColor(int level) {
        switch (level) {
            case Alert.LEVEL_CRITICAL:
                return 0xFFD50000;
            case Alert.LEVEL_SEVERE:
                return 0xFFFF6F00;
            case Alert.LEVEL_INSIGNIFICANT:
                return 0xFFAAAAAA;
            case Alert.LEVEL_INFO:
                return 0xFF0091EA;
            default:
                return 0xFF00701A;
        }
    }

    /**
     * Stays private; callers get the resolved colors through getOnlineColorStateList.
     */
    private static int getOnlineColorId(boolean isOnline) {
        return isOnline ? R.color.green : R.color.red;
    }

    static int getOnlineTextId(boolean isOnline) {
        return isOnline ? R.string.online : R.string.offline;
    }

    static int getQuickReportEventDrawableId(int type) {
        switch (type) {
            case QuickReport.Event.TYPE_MOVING:
                return R.drawable.ic_forward_black_24dp;
            case QuickReport.Event.TYPE_PARKING:
                return R.drawable.ic_parking_black_24dp;
            case QuickReport.Event.TYPE_CHARGE:
                return R.drawable.ic_fuel_charge_black_24dp;
            case QuickReport.Event.TYPE_DISCHARGE:
                return R.drawable.ic_fuel_discharge_black_24dp;
            default:
                return R.drawable.ic_unknown_black_24dp;
        }
    }

    /**
     * Gives a group three states. With nothing selected it returns the gray icon, with everything
     * selected the blue circle, and anything in between the light blue icon; for example, 3 of 5
     * gives light blue. With 0 items and 0 selected the first check wins, so an empty group shows
     * as unselected.
     */
    static int getSelectedDrawableId(int itemsCount, int selectedItemsCount) {
        if (selectedItemsCount == 0) {
            return R.drawable.ic_check_white_bg_gray_32dp;
        }
        if (selectedItemsCount == itemsCount) {
            return R.drawable.ic_check_white_bg_circle_blue_32dp;
        }
        return R.drawable.ic_check_white_bg_blue_light_32dp;
    }

    /**
     * Single-item form that uses the same two end-state icons as the count-based overload.
     */
    static int getSelectedDrawableId(boolean isSelected) {
        return isSelected ? R.drawable.ic_check_white_bg_circle_blue_32dp : R.drawable.ic_check_white_bg_gray_32dp;
    }

    /**
     * Follows the same three-way rule for stars: 0 starred gives the outline, all starred the full
     * star, and 2 of 4 the half star.
     */
    static int getStarredDrawableId(int itemsCount, int starredItemsCount) {
        if (starredItemsCount == 0) {
            return R.drawable.ic_star_border_gray_light_24dp;
        }
        if (starredItemsCount == itemsCount) {
            return R.drawable.ic_star_amber_24dp;
        }
        return R.drawable.ic_star_half_amber_24dp;
    }

    static int getStarredDrawableId(boolean isStarred) {
        return isStarred ? R.drawable.ic_star_amber_24dp : R.drawable.ic_star_border_gray_light_24dp;
    }

    static int getTargetMovingStatusDrawableId(boolean isMoving) {
        return isMoving ? R.drawable.ic_forward_black_24dp : R.drawable.ic_parking_black_24dp;
    }

    /**
     * Uses the same type constants and car default as getTargetMapDrawable, so list icons and map
     * markers agree for each type.
     */
    static int getTargetTypeDrawableId(int type) {
        switch (type) {
            case Target.TYPE_TRUCK:
                return R.drawable.ic_truck_side_black_24dp;
            case Target.TYPE_TRACTOR:
                return R.drawable.ic_tractor_side_black_24dp;
            case Target.TYPE_ARROW:
                return R.drawable.ic_arrow_side_black_24dp;
            default:
                return R.drawable.ic_car_side_black_24dp;
        }
    }
}
