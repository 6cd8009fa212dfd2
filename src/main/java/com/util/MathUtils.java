package com.util;

public final class MathUtils {

    /**
     * Returns value limited to [min, max]; min is checked first, so min must not exceed max.
     */
    public static <T extends Comparable<T>> T clamp(T value, T min, T max) {
        if (value.compareTo(min) < 0) {
            return min;
        }
        if (value.compareTo(max) > 0) {
            return max;
        }
        return value;
    }
}
