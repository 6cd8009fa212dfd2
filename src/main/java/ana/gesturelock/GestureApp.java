/*
 * Runs a one-time data migration when the app is upgraded from a version code below 60901, and
 * uses the AppIntegrity tamper check as the prompt flag. The migration moves the ad-free end time
 * out of the default preferences and deletes that store. It also renames the old settings file to
 * ui.xml and copies the gesture from the root data path to the path AppFiles now returns.
 */
package ana.gesturelock;

import android.content.SharedPreferences;

import ana.gesturelock.gesture.StreamUtils;

import com.toolkit.storage.AppFiles;
import com.utils.prefs.Prefs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import raldezo.common.BaseApplication;
import raldezo.common.utils.AppIntegrity;

public class GestureApp extends BaseApplication {
    @Override protected final boolean isPromptEnabled() {
        return AppIntegrity.isTampered(this);
    }

    @SuppressWarnings("deprecation")
    @Override protected final void onVersionUpgrade(int lastVersion) {
        // Installs already at 60901 or later skip every step below.
        if (lastVersion < 60901) {
            File sharedPrefsDir = new File(getApplicationInfo().dataDir, "shared_prefs");

            File file = new File(sharedPrefsDir, getPackageName() + "_preferences.xml");
            if (file.exists()) {
                SharedPreferences preferences = Prefs.getPreferences(this, null);

                // -1 marks a missing key, so only a positive end time is carried into the misc
                // store under afe.
                long afe = preferences.getLong("ad_free_end", -1);
                if (afe > 0) {
                    Prefs.putLong(this, "misc", "afe", afe);
                }

                // Clearing through the editor first empties the loaded preferences object as well
                // as the file. The file and its .bak backup are then deleted.
                preferences.edit().clear().commit();
                file.delete();

                file = new File(sharedPrefsDir, getPackageName() + "_preferences.bak");
                file.delete();
            }

            //renamed settings store
            {
                File sharedPrefsPath = new File(getApplicationInfo().dataDir, "shared_prefs");
                File oldFile = new File(sharedPrefsPath, getPackageName() + ".SettingsActivity.xml");
                if (oldFile.exists()) {
                    File newFile = new File(sharedPrefsPath, "ui.xml");
                    oldFile.renameTo(newFile);
                }
            }

            //move the gesture file to its new location
            try {
                file = new File(AppFiles.getRootPath(this) + "gesture");
                if (file.exists()) {
                    File newFile = AppFiles.getFile("gesture", this);
                    // An existing file at the new path is kept, but the old file is still deleted.
                    if (!newFile.exists()) {
                        InputStream src = new FileInputStream(file);
                        OutputStream dest = new FileOutputStream(newFile);
                        StreamUtils.copy(src, dest);
                    }

                    file.delete();
                }
            } catch (IOException e) {
                e.printStackTrace(); //ignore
            }
        }
    }
}
