package com.utils;

import android.content.Context;
import android.util.TypedValue;

public final class Units {

    /**
     * Converts a value in the given TypedValue unit (1 dip, 2 sp, ...) to pixels.
     */
    public static float toPixels(float value, int unit, Context context) {
        return TypedValue.applyDimension(unit, value, context.getResources().getDisplayMetrics());
    }
}
