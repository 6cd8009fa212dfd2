package com.shared;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.Toast;

public final class AppUtils {

    public static void showToast(CharSequence text, Context context) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows the message in an alert with a single OK button that only closes it.
     */
    public static void showMessage(CharSequence message, Context context) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * The launcher icon drawn into a square of size pixels.
     */
    public static Drawable getAppIcon(Context context, int size) {
        return new BitmapDrawable(context.getResources(), getAppIconBitmap(context, size));
    }

    public static Bitmap getAppIconBitmap(Context context, int size) {
        Drawable icon = context.getPackageManager().getApplicationIcon(context.getApplicationInfo());
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        icon.setBounds(0, 0, size, size);
        icon.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Opens the store page of the given package; without a store app only a toast is shown.
     */
    public static void openAppPage(String packageName, Context context) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            showToast("No app found to open the store page.", context);
        }
    }

    /**
     * The versionName of this app, or null if the package manager does not know it.
     */
    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
