/*
 * Builds the settings screen from rows that share the ids text1, text2 and switch1, and wires each
 * row to read and write a backend setting. The periodic update switch and the update interval are
 * read back from the backend each time they are shown. The five notification switches each flip a
 * field of one NotificationsConfiguration loaded near the end of onCreate, and every click saves
 * the whole object back. On Android 13 and later a banner asks for the notification permission
 * until it is granted. The about section shows the version, hides the terms and privacy rows and
 * opens the open source license list.
 */
package com.evsadex.fortmonitor;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import com.evsadex.fortmonitor.backend.data.NotificationsConfiguration;
import com.evsadex.fortmonitor.utils.ViewUtils;
import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;

/**
 * Application settings.
 */
public class SettingsActivity extends BaseActionBarBackActivity {
    /**
     * Needs no extras; everything shown is read from the backend.
     */
    public static void open(@NonNull Context context) {
        context.startActivity(new Intent(context, SettingsActivity.class));
    }

    private SwitchCompat periodicUpdatesValueView;

    private View permissionBanner;

    /**
     * Parallel arrays: label i describes value i, so they must keep the same length and order.
     */
    private int[] updateIntervalValues;
    private String[] updateIntervalStrings;
    private View updateIntervalView;
    private TextView updateIntervalValueView;

    /**
     * Each notification click mutates this one object and then saves it in full, so all five
     * switches share its state.
     */
    private NotificationsConfiguration notifyConfig;
    private SwitchCompat notifyCriticalAlertsValueView,
            notifySeriousAlertsValueView, notifyInessentialAlertsValueView,
            notifyInformationalAlertsValueView, notifyNewsValueView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // Values are in seconds: 60 is labelled 1 minute and 300 is labelled 5 minutes.
        updateIntervalValues = new int[]{5, 10, 15, 30, 45, 60, 120, 180, 240, 300};
        updateIntervalStrings = new String[]{
                getResources().getQuantityString(R.plurals.seconds, 5, 5),
                getResources().getQuantityString(R.plurals.seconds, 10, 10),
                getResources().getQuantityString(R.plurals.seconds, 15, 15),
                getResources().getQuantityString(R.plurals.seconds, 30, 30),
                getResources().getQuantityString(R.plurals.seconds, 45, 45),
                getResources().getQuantityString(R.plurals.minutes, 1, 1),
                getResources().getQuantityString(R.plurals.minutes, 2, 2),
                getResources().getQuantityString(R.plurals.minutes, 3, 3),
                getResources().getQuantityString(R.plurals.minutes, 4, 4),
                getResources().getQuantityString(R.plurals.minutes, 5, 5),
        };

        ((TextView) findViewById(R.id.periodic_updates_title)).setText(R.string.periodic_updates);

        View periodicUpdatesView = findViewById(R.id.periodic_updates);
        ((TextView) periodicUpdatesView.findViewById(R.id.text1)).
                setText(R.string.periodic_updates);
        ((TextView) periodicUpdatesView.findViewById(R.id.text2)).
                setText(R.string.periodic_updates_description);
        periodicUpdatesValueView = periodicUpdatesView.findViewById(R.id.switch1);
        // The whole row is the click target; it flips the backend value, then redisplays it from
        // the backend rather than from the switch.
        periodicUpdatesView.setOnClickListener(v -> {
            getBackend().setPeriodicUpdatesEnabled(!getBackend().isPeriodicUpdatesEnabled());
            showCurrentPeriodicUpdatesValue();
        });

        updateIntervalView = findViewById(R.id.update_interval);
        ((TextView) updateIntervalView.findViewById(R.id.text1)).
                setText(R.string.updating_period);
        updateIntervalValueView = updateIntervalView.findViewById(R.id.text2);
        // The dialog preselects the current index; picking index 5 stores 60 seconds, then
        // refreshes the label and closes.
        updateIntervalView.setOnClickListener(v -> {
            new AlertDialog.Builder(this).
                    setTitle(R.string.updating_period).
                    setSingleChoiceItems(updateIntervalStrings, getCurrentUpdateIntervalValueIndex(),
                            (dialog, which) -> {
                                getBackend().setUpdateInterval(updateIntervalValues[which]);
                                showCurrentUpdateIntervalValue();
                                dialog.dismiss();
                            }).
                    show();
        });

        ((TextView) findViewById(R.id.push_notifications_title)).
                setText(R.string.push_notifications);

        permissionBanner = findViewById(R.id.notifications_permission_banner);
        // The POST_NOTIFICATIONS runtime permission exists only from API 33, so on older versions,
        // or once granted, the banner stays hidden.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(
                this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            permissionBanner.setVisibility(View.VISIBLE);
            findViewById(R.id.notifications_permission_banner_button).setOnClickListener(
                    v -> requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS));
        } else {
            permissionBanner.setVisibility(View.GONE);
        }

        View notifyCriticalAlertsView = findViewById(R.id.notify_critical_alerts);
        ((TextView) notifyCriticalAlertsView.findViewById(R.id.text1)).
                setText(R.string.critical_events);
        ((TextView) notifyCriticalAlertsView.findViewById(R.id.text2)).
                setText(R.string.notify_critical_alerts_description);
        notifyCriticalAlertsValueView = notifyCriticalAlertsView.findViewById(R.id.switch1);
        // Flips the field, saves the full configuration and redraws only this switch; the other
        // four notification rows follow the same pattern.
        notifyCriticalAlertsView.setOnClickListener(v -> {
            notifyConfig.criticalAlertsEnabled = !notifyConfig.criticalAlertsEnabled;
            getBackend().setNotificationsConfiguration(notifyConfig);
            showCurrentNotifyCriticalAlertsValue();
        });

        View notifySeriousAlertsView = findViewById(R.id.notify_serious_alerts);
        ((TextView) notifySeriousAlertsView.findViewById(R.id.text1)).
                setText(R.string.serious_events);
        ((TextView) notifySeriousAlertsView.findViewById(R.id.text2)).
                setText(R.string.notify_serious_alerts_description);
        notifySeriousAlertsValueView = notifySeriousAlertsView.findViewById(R.id.switch1);
        notifySeriousAlertsView.setOnClickListener(v -> {
            notifyConfig.seriousAlertsEnabled = !notifyConfig.seriousAlertsEnabled;
            getBackend().setNotificationsConfiguration(notifyConfig);
            showCurrentNotifySeriousAlertsValue();
        });

        View notifyInessentialAlertsView = findViewById(R.id.notify_inessential_alerts);

        ((TextView) notifyInessentialAlertsView.findViewById(R.id.text1)).
                setText(R.string.inessential_events);
        ((TextView) notifyInessentialAlertsView.findViewById(R.id.text2)).
                setText(R.string.notify_inessential_alerts_description);
        notifyInessentialAlertsValueView = notifyInessentialAlertsView.findViewById(R.id.switch1);
        notifyInessentialAlertsView.setOnClickListener(v -> {
            notifyConfig.inessentialAlertsEnabled = !notifyConfig.inessentialAlertsEnabled;
            getBackend().setNotificationsConfiguration(notifyConfig);
            showCurrentNotifyInessentialAlertsValue();
        });

        View notifyInformationalAlertsView = findViewById(R.id.notify_informational_alerts);
        ((TextView) notifyInformationalAlertsView.findViewById(R.id.text1)).
                setText(R.string.informational_events);
        ((TextView) notifyInformationalAlertsView.findViewById(R.id.text2)).
                setText(R.string.notify_informational_alerts_description);
        notifyInformationalAlertsValueView = notifyInformationalAlertsView.findViewById(R.id.switch1);
        notifyInformationalAlertsView.setOnClickListener(v -> {
            notifyConfig.informationalAlertsEnabled =
                    !notifyConfig.informationalAlertsEnabled;
            getBackend().setNotificationsConfiguration(notifyConfig);
            showCurrentNotifyInformationalAlertsValue();
        });

        View notifyNewsView = findViewById(R.id.notify_news);
        ((TextView) notifyNewsView.findViewById(R.id.text1)).setText(R.string.news);
        ((TextView) notifyNewsView.findViewById(R.id.text2)).
                setText(R.string.notify_news_description);
        notifyNewsValueView = notifyNewsView.findViewById(R.id.switch1);
        notifyNewsView.setOnClickListener(v -> {
            notifyConfig.newsEnabled = !notifyConfig.newsEnabled;
            getBackend().setNotificationsConfiguration(notifyConfig);
            showCurrentNotifyNewsValue();
        });

        ((TextView) findViewById(R.id.about_title)).setText(R.string.about_application);

        View aboutVersionView = findViewById(R.id.about_version);
        ((TextView) aboutVersionView.findViewById(R.id.text1)).setText(R.string.version);
        ((TextView) aboutVersionView.findViewById(R.id.text2)).
                setText(BuildConfig.VERSION_NAME);

        View aboutTermsView = findViewById(R.id.about_terms_of_use);
        ((TextView) aboutTermsView.findViewById(R.id.text1)).setText(R.string.terms_of_use);
        aboutTermsView.setOnClickListener(v -> {
        });
        ViewUtils.setVisible(aboutTermsView, false);

        View aboutPrivacyView = findViewById(R.id.about_privacy_policy);
        ((TextView) aboutPrivacyView.findViewById(R.id.text1)).setText(R.string.privacy_policy);
        aboutPrivacyView.setOnClickListener(v -> {
        });
        ViewUtils.setVisible(aboutPrivacyView, false);

        View aboutLicensesView = findViewById(R.id.about_open_source_licenses);
        ((TextView) aboutLicensesView.findViewById(R.id.text1)).
                setText(R.string.open_source_licenses);
        aboutLicensesView.setOnClickListener(v -> {
            // The title is set before launching, so the license list screen shows it.
            OssLicensesMenuActivity.setActivityTitle(
                    getString(R.string.open_source_licenses));
            startActivity(new Intent(
                    this, OssLicensesMenuActivity.class));
        });

        // Loaded after the listeners are set but before the show calls below, which read it; the
        // listeners only run after onCreate returns, so it is never null there.
        notifyConfig = getBackend().getNotificationsConfiguration();

        showCurrentPeriodicUpdatesValue();
        showCurrentUpdateIntervalValue();
        showCurrentNotifyCriticalAlertsValue();
        showCurrentNotifySeriousAlertsValue();
        showCurrentNotifyInessentialAlertsValue();
        showCurrentNotifyInformationalAlertsValue();
        showCurrentNotifyNewsValue();
    }

    /**
     * The interval row is enabled only while periodic updates are on.
     */
    private void showCurrentPeriodicUpdatesValue() {
        boolean value = getBackend().isPeriodicUpdatesEnabled();
        periodicUpdatesValueView.setChecked(value);
        updateIntervalView.setEnabled(value);
    }

    private void showCurrentUpdateIntervalValue() {
        updateIntervalValueView.setText(updateIntervalStrings[getCurrentUpdateIntervalValueIndex()]);
    }

    /**
     * Scans every value and returns the index of the last one equal to the backend interval, or 0
     * when none matches. For example, 45 gives 4, and 50 gives 0, the 5 seconds entry. The return
     * after the loop is reached only when the array is empty.
     */
    private int getCurrentUpdateIntervalValueIndex() {
        int value = getBackend().getUpdateInterval();
        for (int i = 0, found = 0; i < updateIntervalValues.length; i++) {
            if (updateIntervalValues[i] == value) {
                found = i;
            }
            if (i + 1 == updateIntervalValues.length) {
                return found;
            }
        }
        return 0;
    }

    private void showCurrentNotifyCriticalAlertsValue() {
        notifyCriticalAlertsValueView.setChecked(notifyConfig.criticalAlertsEnabled);
    }

    private void showCurrentNotifySeriousAlertsValue() {
        notifySeriousAlertsValueView.setChecked(notifyConfig.seriousAlertsEnabled);
    }

    private void showCurrentNotifyInessentialAlertsValue() {
        notifyInessentialAlertsValueView.setChecked(notifyConfig.inessentialAlertsEnabled);
    }

    private void showCurrentNotifyInformationalAlertsValue() {
        notifyInformationalAlertsValueView.setChecked(notifyConfig.informationalAlertsEnabled);
    }

    private void showCurrentNotifyNewsValue() {
        notifyNewsValueView.setChecked(notifyConfig.newsEnabled);
    }

    /**
     * Registered in a field initializer, so it exists before the activity starts, as
     * registerForActivityResult requires. A denial leaves the banner visible, so the user can ask
     * again.
     */
    private final ActivityResultLauncher<String> requestPermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(), isGranted -> {
                if (isGranted) {
                    permissionBanner.setVisibility(View.GONE);
                }
            });
}
