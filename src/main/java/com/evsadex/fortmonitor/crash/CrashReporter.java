package com.evsadex.fortmonitor.crash;

import android.app.Application;
import android.util.Log;

/**
 * Records non-fatal errors. Callers always go on after {@link #report}, so it never throws.
 */
public class CrashReporter {
    private static final String TAG = "CrashReporter";

    public static void initialize(Application app) {
        Log.i(TAG, "recording errors of " + app.getPackageName());
    }

    public static void report(Throwable t) {
        try {
            Log.w(TAG, t);
        } catch (Throwable ignored) {
        }
    }
}
