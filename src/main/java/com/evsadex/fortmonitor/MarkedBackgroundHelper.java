/*
 * Swaps a view's background between the one it had when this helper was created and a marked
 * version. When the original has a constant state, the marked version layers the marked drawable
 * under a new copy of the original, so the original is still drawn on top.
 */
package com.evsadex.fortmonitor;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;

import androidx.core.content.ContextCompat;

class MarkedBackgroundHelper {

    private final View view;
    private final Drawable normalBackground;
    private final Drawable markedBackground;

    MarkedBackgroundHelper(View view, int resMarkedBackgroundId) {
        this.view = view;
        normalBackground = view.getBackground();
        Drawable mb = ContextCompat.getDrawable(view.getContext(), resMarkedBackgroundId);
        if (normalBackground != null && normalBackground.getConstantState() != null) {
            markedBackground = new LayerDrawable(new Drawable[]{ mb, normalBackground.getConstantState().newDrawable() });
        } else {
            markedBackground = mb;
        }
    }

    void setMarked(boolean marked) {
        view.setBackground(marked ? markedBackground : normalBackground);
    }
}
