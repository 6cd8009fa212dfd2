package raldezo.common.utils;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.List;
import java.util.Locale;

import raldezo.common.ResourceIds.StringIds;

public class PreferenceProvider extends ContentProvider {

    public static Uri buildUri(Context context, String pref, String key, String valueType) {
        return Uri.parse(String.format(Locale.US, "content://%s/%s/%s/%s",
                context.getString(StringIds.mpref_authority), pref, key, valueType));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> tokens = uri.getPathSegments();
        SharedPreferences prefs = prefsFor(tokens.get(0));
        String key = tokens.get(1);
        // A missing key returns a null cursor, which LockerPrefs turns into false or null.
        if (!prefs.contains(key)) {
            return null;
        }
        String type = tokens.get(2);
        if ("string".equals(type)) {
            return singleValueCursor(prefs.getString(key, null));
        }
        if ("long".equals(type)) {
            return singleValueCursor(prefs.getLong(key, 0));
        }
        if ("boolean".equals(type)) {
            // Booleans come back as the longs 1 or 0, and LockerPrefs reads them with getLong() !=
            // 0.
            return singleValueCursor(prefs.getBoolean(key, false) ? 1L : 0L);
        }
        // An unknown type returns null, the same as a missing key.
        return null;
    }

    private SharedPreferences prefsFor(String name) {
        return getContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private static <T> MatrixCursor singleValueCursor(T value) {
        String[] columns = new String[]{ "value" };
        MatrixCursor cursor = new MatrixCursor(columns, 1);
        cursor.newRow().add(value);
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        List<String> tokens = uri.getPathSegments();
        SharedPreferences prefs = prefsFor(tokens.get(0));
        String key = tokens.get(1);
        String type = tokens.get(2);
        if ("string".equals(type)) {
            // commit writes synchronously, so a query right after this update sees the new value;
            // a known type returns 1, anything else returns 0.
            prefs.edit().putString(key, values.getAsString("value")).commit();
            return 1;
        }
        if ("long".equals(type)) {
            prefs.edit().putLong(key, values.getAsLong("value")).commit();
            return 1;
        }
        if ("boolean".equals(type)) {
            prefs.edit().putBoolean(key, values.getAsBoolean("value")).commit();
            return 1;
        }
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        List<String> tokens = uri.getPathSegments();
        SharedPreferences prefs = prefsFor(tokens.get(0));
        String key = tokens.get(1);
        // Returns 0 when the key is absent and 1 after removing it.
        if (!prefs.contains(key)) {
            return 0;
        }
        prefs.edit().remove(key).commit();
        return 1;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public boolean onCreate() {
        // There is nothing to set up here; each call opens the named prefs file on demand through
        // prefsFor.
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
