/*
 * Switches a view between VISIBLE and GONE, so a hidden view takes no layout space, and tests for
 * VISIBLE.
 */
package com.evsadex.fortmonitor.utils;

import android.view.View;

public class ViewUtils {
    public static void setVisible(View view, boolean visible) {
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public static boolean isVisible(View view) {
        return view.getVisibility() == View.VISIBLE;
    }
}
