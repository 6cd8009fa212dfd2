package com.util.store;

import android.content.Context;

public final class StoredStrings {

    /**
     * Returns the app's string resource with the given name, as stored.
     */
    public static String get(String name, Context context) {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return context.getString(id);
    }
}
