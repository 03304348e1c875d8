/*
 * Swaps a TextView's text color between the colors it had when this helper was created and a
 * single marked color loaded from a color resource.
 */
package com.evsadex.fortmonitor;

import android.content.res.ColorStateList;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

class MarkedTextColorHelper {

    private final TextView textView;
    private final ColorStateList normalColor;
    private final ColorStateList markedColor;

    MarkedTextColorHelper(TextView textView, int resMarkedTextColorId) {
        this.textView = textView;
        normalColor = textView.getTextColors();
        markedColor = ColorStateList.valueOf(ContextCompat.getColor(textView.getContext(), resMarkedTextColorId));
    }

    void setMarked(boolean marked) {
        textView.setTextColor(marked ? markedColor : normalColor);
    }
}
