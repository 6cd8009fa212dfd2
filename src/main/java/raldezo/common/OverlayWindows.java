/*
 * Builds and removes the system overlay windows that the lock service shows. Both add methods
 * inflate the same locker layout, set window type, flags, size and system UI flags by API level,
 * add the root to the window manager, and then create the locker class reflectively with that
 * root. getMaxDisplaySize gives the long side of the real screen, which sizes the keyguard window
 * and, in OverlayLockService, the navigation cover. applyImmersiveMode sets matching layout flags
 * on ordinary activities.
 */
package raldezo.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

import java.lang.reflect.Constructor;

import raldezo.common.utils.UiSettings;

final public class OverlayWindows {

	@SuppressLint("NewApi")
	static public ViewGroup addLockerWindow(Context context) {
		ViewGroup root = (ViewGroup) View.inflate(context,
				ResourceIds.LayoutIds.locker, null);

		LayoutParams lp = new LayoutParams();
		// A phone-type overlay; below API 19 the size and flags keep the LayoutParams defaults.
		lp.type = LayoutParams.TYPE_PHONE;
		lp.format = PixelFormat.TRANSPARENT;
		lp.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

		if (Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT) {
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager(context).getDefaultDisplay().getRealMetrics(dm);
			// The portrait size comes from the real metrics, short side as width and long side as
			// height, e.g. 1080x1920 however the device is held, so the window also reaches under
			// the translucent bars.
			lp.width = Math.min(dm.widthPixels, dm.heightPixels);
			lp.height = Math.max(dm.widthPixels, dm.heightPixels);
			lp.gravity = Gravity.TOP;

			lp.flags = LayoutParams.FLAG_TRANSLUCENT_STATUS
					| LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;
			root.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		} else if (Build.VERSION_CODES.ICE_CREAM_SANDWICH <= Build.VERSION.SDK_INT) {
			// no extra layout on API 14-18
		}

		// The window is added before the locker is created, so the locker's constructor receives a
		// root that is already attached.
		getWindowManager(context).addView(root, lp);

		instantiateLocker(context, root);

		return root;
	}
	
	/**
	 * Loads the class named by the locker string resource, or <package>.Locker when that string is
	 * empty, and calls its public constructor taking a ViewGroup with the root. The instance isn't
	 * kept here, and any lookup or constructor exception is printed and otherwise ignored.
	 */
	private static void instantiateLocker(Context context, View root) {
		try {
			String lockerClassName = context.getString(ResourceIds.StringIds.locker);
			if (lockerClassName.isEmpty()) {
				lockerClassName = context.getPackageName()+".Locker";
			}
			Class<?> clazz = Class.forName(lockerClassName);

			Constructor<?> c = clazz.getConstructor(ViewGroup.class);
			c.newInstance(root);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Long side in pixels of the whole physical display, including system bar areas. It uses
	 * getRealSize from API 17, the hidden getRawWidth and getRawHeight through reflection on API
	 * 14-16 (0 if that fails), and throws below API 14, so both callers check the level first.
	 */
	@SuppressLint("NewApi")
	static int getMaxDisplaySize(Display disp) {
		if (Build.VERSION_CODES.JELLY_BEAN_MR1 <= Build.VERSION.SDK_INT){
			Point size = new Point();
			disp.getRealSize(size);
			return Math.max(size.x, size.y);
		} else if (Build.VERSION_CODES.ICE_CREAM_SANDWICH <= Build.VERSION.SDK_INT) {
			// hidden raw size getters, read through reflection
			try {
				int width = (Integer) Display.class.getMethod("getRawWidth").invoke(disp);
				int height = (Integer) Display.class.getMethod("getRawHeight").invoke(disp);
				return Math.max(width, height);
			} catch (Exception e) {}
			return 0;
		} else {
			throw new IllegalArgumentException();
		}
	}

	@SuppressLint("NewApi")
	static public ViewGroup addKeyguardLockerWindow(Context context) {
		ViewGroup root = (ViewGroup) View.inflate(context,
				ResourceIds.LayoutIds.locker, null);

		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		// System-error type with layout-in-screen and no-limits flags, so the window is laid out
		// against the whole screen rather than the area left by the system bars.
		lp.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
		lp.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
				| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;

		lp.format = PixelFormat.TRANSPARENT;
		lp.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

		if (Build.VERSION_CODES.ICE_CREAM_SANDWICH <= Build.VERSION.SDK_INT) {
			Display disp = getWindowManager(context).getDefaultDisplay();
			int maxSize = getMaxDisplaySize(disp);
			// 0 means the reflective size lookup failed, so the default size is kept.
			if(maxSize > 0) {
				lp.height = maxSize;
				lp.width = WindowManager.LayoutParams.MATCH_PARENT;
				lp.gravity = Gravity.TOP;
			}
		}

		if (Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT) {
            // With the phone wallpaper option, the system wallpaper shows behind the window and
            // the status bar is hidden as well; otherwise only the navigation bar is hidden.
            if (UiSettings.isUsePhoneWallpaper(context)) {
                lp.flags |= WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER;
                root.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            } else {
                root.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            }
		}

		getWindowManager(context).addView(root, lp);

		instantiateLocker(context, root);
        
        return root;
    }
	
	/**
	 * With the status bar hidden: below API 16 the fullscreen window flag is set, API 16-18 lays
	 * out behind both bars, API 19-20 sets nothing, and API 21 and up lays out behind the
	 * navigation bar. With the status bar shown, only API 21 and up gets that last flag.
	 */
	@SuppressLint("NewApi")
	static public void applyImmersiveMode(Activity activity) {
        if (!UiSettings.isStatusBarShown(activity)) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
            }
        } else if (Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT) {
            activity.getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        }
	}

	static public void removeView(View toRemove, Context context) {
		getWindowManager(context).removeView(toRemove);
	}

	static WindowManager getWindowManager(Context context) {
		return (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	}

}
