/*
 * Static wrappers that look up a preferences store by file name on every call, then read, test,
 * write or remove one key. Each write opens its own editor and commits it at once, so two puts in
 * a row are two separate commits, and each one returns only after its own write has finished.
 */
package com.utils.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Reads and writes one key of a named preferences file, the same files PreferenceProvider serves.
 * A null file name stands for the app's default preferences. Writes are committed at once.
 */
public final class Prefs {

    /**
     * Every getter and setter below goes through here: a null name maps to the default
     * preferences, and any other name to a private file with that name.
     */
    public static SharedPreferences getPreferences(Context context, String file) {
        if (file == null) {
            return PreferenceManager.getDefaultSharedPreferences(context);
        }
        return context.getSharedPreferences(file, Context.MODE_PRIVATE);
    }

    /**
     * Each getter returns defValue when the key is absent; a key stored under another type makes
     * SharedPreferences throw ClassCastException instead.
     */
    public static boolean getBoolean(Context context, String file, String key, boolean defValue) {
        return getPreferences(context, file).getBoolean(key, defValue);
    }

    public static int getInt(Context context, String file, String key, int defValue) {
        return getPreferences(context, file).getInt(key, defValue);
    }

    public static long getLong(Context context, String file, String key, long defValue) {
        return getPreferences(context, file).getLong(key, defValue);
    }

    public static String getString(Context context, String file, String key, String defValue) {
        return getPreferences(context, file).getString(key, defValue);
    }

    public static void putBoolean(Context context, String file, String key, boolean value) {
        getPreferences(context, file).edit().putBoolean(key, value).commit();
    }

    public static void putInt(Context context, String file, String key, int value) {
        getPreferences(context, file).edit().putInt(key, value).commit();
    }

    public static void putLong(Context context, String file, String key, long value) {
        getPreferences(context, file).edit().putLong(key, value).commit();
    }

    public static void putFloat(Context context, String file, String key, float value) {
        getPreferences(context, file).edit().putFloat(key, value).commit();
    }

    public static void putString(Context context, String file, String key, String value) {
        getPreferences(context, file).edit().putString(key, value).commit();
    }

    /**
     * True for a value of any type stored under the key, so it can tell a stored value that equals
     * the default from a missing key.
     */
    public static boolean contains(Context context, String file, String key) {
        return getPreferences(context, file).contains(key);
    }

    /**
     * Deleting one key commits at once, just as the put methods do.
     */
    public static void remove(Context context, String file, String key) {
        getPreferences(context, file).edit().remove(key).commit();
    }
}
