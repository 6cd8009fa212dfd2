/*
 * On each process start, runs library setup calls and then compares the installed version code
 * with the one stored under "av" in the "misc" preferences. When the code rose, it stores the new
 * code, sets "prt" to 6 or removes it according to isPromptEnabled, and then calls
 * onVersionUpgrade with the old code.
 */
package raldezo.common;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.utils.prefs.Prefs;

public abstract class BaseApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
			com.c.a.a_2.a_3 options = new com.c.a.a_2.a_3();
			options.b = false;
			String key = getString(ResourceIds.StringIds.flurry);
			com.c.a.a_2.a(com.c.a.a_2.a_3.a, options.b, options.c,
					options.d, options.e, options.f, this, key);
		}

		initFabric();
		
		checkForUpgrades();

	}

	private void initFabric() {
		a.a.a.a.d.a(this, new com.b.a.a_2());
	}

	private void checkForUpgrades() {
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			
			SharedPreferences sp = Prefs.getPreferences(this, "misc");
			// A missing entry reads as -1, so a first install also counts as an upgrade and
			// onVersionUpgrade receives -1.
			int lastVersion = sp.getInt("av", -1);
			if (packageInfo.versionCode > lastVersion) {
				Prefs.putInt(this, "misc", "av", packageInfo.versionCode);
				
				if (isPromptEnabled()) {
					Prefs.putLong(this, "misc", "prt", 6L);
				} else {
					Prefs.remove(this, "misc", "prt");
				}
				onVersionUpgrade(lastVersion);
			}
		} catch (Exception e) {
		}
	}

	protected abstract void onVersionUpgrade(int oldVersionCode);

	protected abstract boolean isPromptEnabled();

}
