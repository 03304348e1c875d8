/*
 * Gives activities shortcuts to the app-wide backend, selection driver and date-time formatter,
 * each read from the application object cast to FortMonitorApp.
 */
package com.evsadex.fortmonitor;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.evsadex.fortmonitor.backend.BackendDriver;

abstract class BaseActivity extends AppCompatActivity {

    @NonNull
    BackendDriver getBackend() {
        return ((FortMonitorApp) getApplication()).getBackend();
    }

    @NonNull
    SelectionDriver getSelection() {
        return ((FortMonitorApp) getApplication()).getSelection();
    }

    @NonNull
    DateTimeFormatter getDateTimeFormatter() {
        return ((FortMonitorApp) getApplication()).getDateTimeFormatter();
    }
}
