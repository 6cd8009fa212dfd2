package com.utils;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

public final class ViewUtils {

    /**
     * Detaches the view from its parent; a view without a parent is left as it is.
     */
    public static void removeFromParent(View view) {
        ViewParent parent = view.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(view);
        }
    }

    /**
     * Enables or disables the view and every view below it.
     */
    public static void setEnabled(View view, boolean enabled) {
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setEnabled(group.getChildAt(i), enabled);
            }
        }
    }
}
