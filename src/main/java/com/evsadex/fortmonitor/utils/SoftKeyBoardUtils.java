/*
 * Shows or hides the soft keyboard for a view, using the InputMethodManager from the view's
 * context. Hiding goes through the view's window token, and showing targets the view itself.
 */
package com.evsadex.fortmonitor.utils;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class SoftKeyBoardUtils {
    public static void hide(View view) {
        getManager(view).hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void show(View view) {
        getManager(view).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    private static InputMethodManager getManager(View view) {
        return (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    }
}
