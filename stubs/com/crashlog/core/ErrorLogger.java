/*
 * Stand-in for the outside crash and event reporting service: keys, errors and events go to the
 * device log (android.util.Log) instead of being sent anywhere.
 */
package com.crashlog.core;

import android.util.Log;

public final class ErrorLogger {
    private static final String TAG = "ErrorLogger";

    /**
     * Records a key/value pair that would accompany the next report.
     */
    public static void setKey(String key, String value) {
        Log.i(TAG, key + "=" + value);
    }

    public static void logException(Throwable throwable) {
        Log.e(TAG, "caught exception", throwable);
    }

    public static void log(String message) {
        Log.i(TAG, message);
    }
}
