/*
 * Reads and writes settings in the "ui" preference group through Prefs, with each accessor naming
 * one key and a default used when that key is absent. The phone-wallpaper choice is stored as a
 * long of 1 or 0. The saved screen-off timeouts are kept as one semicolon-separated string.
 */
package raldezo.common.utils;

import android.content.Context;
import android.os.Build;

import com.utils.prefs.Prefs;

public final class UiSettings {
	
	public static boolean isLockerEnabled(Context context) {
		return Prefs.getBoolean(context, "ui", "enable_locker", false);
	}
	
	public static boolean isStatusBarShown(Context context) {
		return Prefs.getBoolean(context, "ui", "show_status_bar", false);
	}
	
	/**
	 * Gives true only on KitKat or later, with the phone wallpaper chosen and the status bar
	 * hidden; if any one of these fails, the result is false.
	 */
	public static boolean isPhoneWallpaperUsable(Context context) {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && 
				isUsePhoneWallpaper(context) && 
				!isStatusBarShown(context);
	}
	
	public static boolean isUsePhoneWallpaper(Context context) {
		return Prefs.getLong(context, "ui", "use_phone_wp", 0) != 0;
	}
	
	public static void setUsePhoneWallpaper(Context context, boolean value) {
		Prefs.putLong(context, "ui", "use_phone_wp", value ? 1L : 0);
	}
	
	/**
	 * Splits the stored string on semicolons, so "15000;30000" gives {15000, 30000}. Returns null
	 * when nothing is stored, and any part that is not an integer makes parseInt throw
	 * NumberFormatException.
	 */
	public static int[] getSavedScreenOffTimeouts(Context context) {
		int[] timeouts;
		String stored = Prefs.getString(context, "ui", "s_o_t", null);
		if (stored != null) {
			String[] parts = stored.split(";");
			timeouts = new int[parts.length];
			for (int i = 0; i < parts.length; i++) {
				timeouts[i] = Integer.parseInt(parts[i]);
			}
		} else {
			timeouts = null;
		}
				
		return timeouts;
	}
	
	public static void clearSavedScreenOffTimeouts(Context context) {
		Prefs.remove(context, "ui", "s_o_t");
	}
	
}
