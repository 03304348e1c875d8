/*
 * Keeps backend settings in a private SharedPreferences file: sign-in data, the periodic-update
 * switch and interval, a notification registration id and per-category notification flags. Each
 * getter reads one key with a fallback default. Each setter writes through an editor and apply(),
 * so the new value is visible to later reads right away while the disk write finishes in the
 * background. Reading the notification configuration first converts the obsolete on/off and level
 * keys into per-category flags and deletes them, so later reads skip that step.
 */
package com.evsadex.fortmonitor.backend;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.evsadex.fortmonitor.backend.data.NotificationsConfiguration;

class Prefs {
    /**
     * Opened once in the constructor and shared by every getter and setter.
     */
    private final SharedPreferences prefs;

    private static final String SERVER_NAME = "server_name";
    private static final String LOGIN = "login";
    private static final String SERVER = "server";
    private static final String TOKEN = "token";

    private static final String PERIODIC_UPDATES = "periodic_updates";
    private static final boolean PERIODIC_UPDATES_DEFAULT = true;
    private static final String UPDATE_INTERVAL = "update_interval";
    private static final int UPDATE_INTERVAL_DEFAULT = 15;

    private static final String NOTIFY_TOKEN = "notify_token";

    private static final String NOTIFY_CRITICAL_ALERTS = "notify_critical_alerts";
    private static final boolean NOTIFY_CRITICAL_ALERTS_DEFAULT = true;

    private static final String NOTIFY_SERIOUS_ALERTS = "notify_serious_alerts";
    private static final boolean NOTIFY_SERIOUS_ALERTS_DEFAULT = false;

    private static final String NOTIFY_INESSENTIAL_ALERTS = "notify_inessential_alerts";
    private static final boolean NOTIFY_INESSENTIAL_ALERTS_DEFAULT = false;

    private static final String NOTIFY_INFORMATIONAL_ALERTS = "notify_informational_alerts";
    private static final boolean NOTIFY_INFORMATIONAL_ALERTS_DEFAULT = false;

    private static final String NOTIFY_NEWS = "notify_news";
    private static final boolean NOTIFY_NEWS_DEFAULT = true;

    Prefs(Application application) {
        prefs = application.getSharedPreferences("backend-prefs", Context.MODE_PRIVATE);
    }

    /**
     * All four values go through one editor, so they are stored together rather than one at a
     * time.
     */
    void putAuthData(String serverName, String login, String server, String token) {
        prefs.edit()
                .putString(SERVER_NAME, serverName)
                .putString(LOGIN, login)
                .putString(SERVER, server)
                .putString(TOKEN, token)
                .apply();
    }

    void clearAuthData() {
        prefs.edit()
                .remove(SERVER_NAME)
                .remove(LOGIN)
                .remove(SERVER)
                .remove(TOKEN)
                .apply();
    }

    /**
     * These four getters return null when no sign-in is stored, for example after clearAuthData().
     */
    String getServerName() {
        return prefs.getString(SERVER_NAME, null);
    }

    String getLogin() {
        return prefs.getString(LOGIN, null);
    }

    String getServer() {
        return prefs.getString(SERVER, null);
    }

    String getToken() {
        return prefs.getString(TOKEN, null);
    }

    boolean getPeriodicUpdatesEnabled() {
        return prefs.getBoolean(PERIODIC_UPDATES, PERIODIC_UPDATES_DEFAULT);
    }

    void putPeriodicUpdatesEnabled(boolean value) {
        prefs.edit().putBoolean(PERIODIC_UPDATES, value).apply();
    }

    int getUpdateInterval() {
        return prefs.getInt(UPDATE_INTERVAL, UPDATE_INTERVAL_DEFAULT);
    }

    void putUpdateInterval(int value) {
        prefs.edit().putInt(UPDATE_INTERVAL, value).apply();
    }

    /**
     * Unlike the sign-in getters, this returns an empty string rather than null when nothing has
     * been stored.
     */
    String getNotifyRegId() {
        return prefs.getString(NOTIFY_TOKEN, "");
    }

    void putNotifyRegId(String value) {
        prefs.edit().putString(NOTIFY_TOKEN, value).apply();
    }

    /**
     * These keys are read only by the migration below, and their defaults apply when just one of
     * the pair is present.
     */
    private static final String NOTIFY_ALERTS = "notify_alerts";
    private static final boolean NOTIFY_ALERTS_DEFAULT_obsolete = true;
    private static final String NOTIFY_ALERTS_LEVEL = "notify_alerts_level";
    private static final int NOTIFY_ALERTS_LEVEL_DEFAULT_obsolete = 5;

    /**
     * Example migration with alerts true and level 3: critical, serious and inessential become
     * true, informational false; level 4 turns all four on; level 5 or 1 leaves only critical on;
     * alerts false turns all four off.
     */
    NotificationsConfiguration getNotificationsConfiguration() {
        // Migrate the obsolete on/off + level settings to per-category flags.
        if (prefs.contains(NOTIFY_ALERTS) || prefs.contains(NOTIFY_ALERTS_LEVEL)) {
            boolean alerts = prefs.getBoolean(NOTIFY_ALERTS, NOTIFY_ALERTS_DEFAULT_obsolete);
            int level = prefs.getInt(NOTIFY_ALERTS_LEVEL, NOTIFY_ALERTS_LEVEL_DEFAULT_obsolete);
            // The reads below see these values at once, because apply() updates the in-memory copy
            // before it returns.
            prefs.edit()
                    .putBoolean(NOTIFY_CRITICAL_ALERTS, alerts)
                    .putBoolean(NOTIFY_SERIOUS_ALERTS, alerts && level >= 2 && level <= 4)
                    .putBoolean(NOTIFY_INESSENTIAL_ALERTS, alerts && level >= 3 && level <= 4)
                    .putBoolean(NOTIFY_INFORMATIONAL_ALERTS, alerts && level == 4)
                    .remove(NOTIFY_ALERTS)
                    .remove(NOTIFY_ALERTS_LEVEL)
                    .apply();
        }

        // Keys that are still missing fall back to the defaults: critical alerts and news on, the
        // other three off.
        NotificationsConfiguration conf = new NotificationsConfiguration();
        conf.criticalAlertsEnabled = prefs.getBoolean(NOTIFY_CRITICAL_ALERTS, NOTIFY_CRITICAL_ALERTS_DEFAULT);
        conf.seriousAlertsEnabled = prefs.getBoolean(NOTIFY_SERIOUS_ALERTS, NOTIFY_SERIOUS_ALERTS_DEFAULT);
        conf.inessentialAlertsEnabled = prefs.getBoolean(NOTIFY_INESSENTIAL_ALERTS, NOTIFY_INESSENTIAL_ALERTS_DEFAULT);
        conf.informationalAlertsEnabled = prefs.getBoolean(NOTIFY_INFORMATIONAL_ALERTS, NOTIFY_INFORMATIONAL_ALERTS_DEFAULT);
        conf.newsEnabled = prefs.getBoolean(NOTIFY_NEWS, NOTIFY_NEWS_DEFAULT);
        return conf;
    }

    /**
     * Writes all five flags together; the news flag is the only one the migration never sets.
     */
    void putNotificationsConfiguration(NotificationsConfiguration value) {
        prefs.edit()
                .putBoolean(NOTIFY_CRITICAL_ALERTS, value.criticalAlertsEnabled)
                .putBoolean(NOTIFY_SERIOUS_ALERTS, value.seriousAlertsEnabled)
                .putBoolean(NOTIFY_INESSENTIAL_ALERTS, value.inessentialAlertsEnabled)
                .putBoolean(NOTIFY_INFORMATIONAL_ALERTS, value.informationalAlertsEnabled)
                .putBoolean(NOTIFY_NEWS, value.newsEnabled)
                .apply();
    }
}
