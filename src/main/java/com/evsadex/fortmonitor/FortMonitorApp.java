/*
 * Application object that creates the single backend driver, selection driver and date formatter
 * that the rest of the app reaches through its getters. It also keeps the backend active while any
 * activity is in the foreground. Resuming an activity activates the backend, and pausing schedules
 * deactivation 5 seconds later. If another activity resumes first, the pending deactivation is
 * cancelled, so moving between screens does not toggle the backend.
 */
package com.evsadex.fortmonitor;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.multidex.MultiDexApplication;

import com.evsadex.fortmonitor.backend.BackendDriver;
import com.evsadex.fortmonitor.crash.CrashReporter;

public class FortMonitorApp extends MultiDexApplication {
    private BackendDriver backendDriver;
    private SelectionDriver selectionDriver;
    private DateTimeFormatter dateTimeFormatter;

    /**
     * Bound to the main looper, so the deactivation runs on the same thread as the lifecycle
     * callbacks that read and write isHandlerHasCallbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable handlerCallback = new Runnable() {
        @Override
        public void run() {
            backendDriver.setActivated(false);
            isHandlerHasCallbacks = false;
        }
    };
    /**
     * True while a deactivation is scheduled but has not run yet.
     */
    private boolean isHandlerHasCallbacks = false;

    @Override
    public void onCreate() {
        super.onCreate();
        CrashReporter.initialize(this);
        backendDriver = new BackendDriver(this);
        selectionDriver = new SelectionDriver();
        dateTimeFormatter = new DateTimeFormatter(this);
        registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStarted(@NonNull Activity activity) {

            }

            @Override
            public void onActivityResumed(@NonNull Activity activity) {
                // A pending deactivation means the backend is still active, so cancelling it is
                // enough; otherwise the backend was deactivated earlier and is switched back on.
                if (isHandlerHasCallbacks) {
                    handler.removeCallbacks(handlerCallback);
                    isHandlerHasCallbacks = false;
                }
                else
                    backendDriver.setActivated(true);
            }

            @Override
            public void onActivityPaused(@NonNull Activity activity) {
                handler.removeCallbacks(handlerCallback);
                // Any earlier pending callback is removed first, so only one deactivation is ever
                // queued.
                handler.postDelayed(handlerCallback, 5000);
                isHandlerHasCallbacks = true;
            }

            @Override
            public void onActivityStopped(@NonNull Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(@NonNull Activity activity) {

            }
        });
    }

    public BackendDriver getBackend() {
        return backendDriver;
    }

    public SelectionDriver getSelection() {
        return selectionDriver;
    }

    public DateTimeFormatter getDateTimeFormatter() { return dateTimeFormatter; }
}
