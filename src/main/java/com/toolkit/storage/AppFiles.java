package com.toolkit.storage;

import android.content.Context;

import java.io.File;

/**
 * Files kept in the app's private folder. getRootPath names the folder older versions used, which
 * is only read when moving a file out of it.
 */
public final class AppFiles {

    public static File getFile(String name, Context context) {
        return new File(context.getDir(null, Context.MODE_PRIVATE), name);
    }

    public static boolean deleteFile(String name, Context context) {
        return getFile(name, context).delete();
    }

    public static String getPath(Context context) {
        return context.getDir(null, Context.MODE_PRIVATE).getAbsolutePath();
    }

    public static String getRootPath(Context context) {
        return context.getFilesDir().getAbsolutePath() + File.separator;
    }
}
