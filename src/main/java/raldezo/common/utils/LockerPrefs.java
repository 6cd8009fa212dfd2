package raldezo.common.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.crashlog.core.ErrorLogger;
import com.utils.prefs.Prefs;

/**
 * Reads go through PreferenceProvider; if the query throws, the error is logged and Prefs
 * is read with the same file and key.
 */
public final class LockerPrefs {

    public static boolean isNotificationOn(Context context) {
        return readBoolean(context, "ui", "notification");
    }

    public static boolean readBoolean(Context context, String pref, String key) {
        try {
            ContentResolver resolver = context.getContentResolver();
            Uri uri = PreferenceProvider.buildUri(context, pref, key, "boolean");
            Cursor cursor = resolver.query(uri, null, null, null, null);
            // A missing key (null cursor) or empty cursor gives false, not the Prefs
            // value.
            boolean value = false;
            if (cursor != null && cursor.moveToFirst()) {
                value = cursor.getLong(cursor.getColumnIndex("value")) != 0L;
            }
            if (cursor != null) {
                cursor.close();
            }
            return value;
        } catch (Exception e) {
            ErrorLogger.logException(e);
            return Prefs.getBoolean(context, pref, key, false);
        }
    }

    public static String readString(Context context, String pref, String key) {
        try {
            ContentResolver resolver = context.getContentResolver();
            Uri uri = PreferenceProvider.buildUri(context, pref, key, "string");
            Cursor cursor = resolver.query(uri, null, null, null, null);
            // A missing key gives null here, not the Prefs value.
            String value = null;
            if (cursor != null && cursor.moveToFirst()) {
                value = cursor.getString(cursor.getColumnIndex("value"));
            }
            if (cursor != null) {
                cursor.close();
            }
            return value;
        } catch (Exception e) {
            ErrorLogger.logException(e);
            return Prefs.getString(context, pref, key, null);
        }
    }
}
