/*
 * Reports whether the running app appears altered. isTampered first compares the package name with
 * a Base64-encoded string resource. It then requires a version name made of three numeric parts
 * and a version code that passes digit-range rules.
 */
package raldezo.common.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Base64;

import java.io.UnsupportedEncodingException;

import raldezo.common.ResourceIds.StringIds;

public final class AppIntegrity {

    // Returns true if the package name or the version info looks altered.
    public static boolean isTampered(Context context) {
        if (isPackageRenamed(context)) {
            return true;
        }
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (isBadVersion(info.versionName)) {
                return true;
            }
            int code = info.versionCode;
            // The code must be at least 60901, its last two digits 1–31 and the two digits before
            // them 1–12; for 60901 the last two are 01, (60901-1)/100 is 609 and 609 % 100 is 9,
            // so it passes.
            return code < 60901 || ((code % 100 == 0 || code % 100 > 31) ||
                    ((code - code % 100) / 100 % 100 == 0 || (code - code % 100) / 100 % 100 > 12));
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        // If the package info lookup fails, the app is reported as not tampered.
        return false;
    }

    // Check if package name is altered by reading encoded package name from resources
    private static boolean isPackageRenamed(Context context) {
        try {
            String encodedName = context.getString(StringIds.pn);
            byte[] encoded = Base64.decode(encodedName, Base64.DEFAULT);
            String expectedName = new String(encoded, "UTF-8");
            return !context.getPackageName().equals(expectedName);
        } catch (UnsupportedEncodingException ignored) {
        }
        return false;
    }

    private static boolean isBadVersion(String version) {
        String[] tokens = version.split("\\.");
        // "1.2.3" passes, while "1.2" or "1.2.x" count as bad.
        if (tokens.length == 3) {
            try {
                for (String token : tokens) {
                    Integer.parseInt(token);
                }
                return false;
            } catch (NumberFormatException ignored) {
            }
        }
        return true;
    }
}
