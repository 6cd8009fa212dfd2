/*
 * Robolectric checks of the start-up migration in GestureApp. A helper plants the preference
 * files, the backup and the gesture file that an older install leaves behind, then onCreate is
 * called directly and the keys and files are inspected. One case upgrades with no gesture yet in
 * the private folder. The other keeps a gesture already there, sets a versionName that
 * AppIntegrity rejects, then runs onCreate again with av already current to show that nothing more
 * moves.
 */
package ana.gesturelock;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;

import com.toolkit.storage.AppFiles;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GestureAppTest {
    /**
     * The application Robolectric built from the manifest; each case calls onCreate on it again
     * after planting the old files.
     */
    private GestureApp app;
    /**
     * The folder where SharedPreferences keeps its XML files, so files can be created and checked
     * by name.
     */
    private File prefsDir;

    @Before
    public void setUp() {
        app = (GestureApp) RuntimeEnvironment.getApplication();
        prefsDir = new File(app.getApplicationInfo().dataDir, "shared_prefs");
    }

    private SharedPreferences misc() {
        return app.getSharedPreferences("misc", Context.MODE_PRIVATE);
    }

    /**
     * Creates or overwrites the file with the UTF-8 bytes of text; try-with-resources closes the
     * stream even if the write fails.
     */
    private static void write(File file, String text) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    /** Leaves the files of an install older than 60901 behind. */
    private File[] oldInstall(long adFreeEnd) throws IOException {
        // Puts an av value below 60901 and a prt value of 6 in the misc file; both are read back
        // after onCreate.
        misc().edit().putInt("av", 60800).putLong("prt", 6L).commit();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("ad_free_end", adFreeEnd).commit();
        File backup = new File(prefsDir, "ana.gesturelock_preferences.bak");
        write(backup, "old");
        app.getSharedPreferences("ana.gesturelock.SettingsActivity", Context.MODE_PRIVATE).edit()
                .putBoolean("enable_locker", true).commit();
        // The gesture goes in the older root path, not in the folder AppFiles.getFile uses.
        File gesture = new File(AppFiles.getRootPath(app) + "gesture");
        write(gesture, "old gesture");
        // The order matters: the second case reads the gesture file as old[3].
        return new File[]{new File(prefsDir, "ana.gesturelock_preferences.xml"), backup,
                new File(prefsDir, "ana.gesturelock.SettingsActivity.xml"), gesture};
    }

    @Test
    public void anUpgradeFromAnOldVersionMovesItsFiles() throws IOException {
        File[] old = oldInstall(1234L);
        app.onCreate();

        // After migrating, av holds 60901.
        assertEquals(60901, misc().getInt("av", -1));
        // AppIntegrity accepts this build, so the rate-prompt flag goes.
        assertFalse(misc().contains("prt"));
        // The ad_free_end value from the default preferences shows up again as afe in the misc
        // file.
        assertEquals(1234L, misc().getLong("afe", 0));
        // Every planted file is gone, the default preferences and their backup included, and
        // ui.xml exists in their place.
        for (File file : old) assertFalse(file.getName(), file.exists());
        assertTrue(new File(prefsDir, "ui.xml").exists());
        assertEquals("old gesture", read(AppFiles.getFile("gesture", app)));
    }

    @Test
    public void aGestureInPlaceWinsAndARepeatRunFindsNothingToDo() throws IOException {
        write(AppFiles.getFile("gesture", app), "new gesture");
        // The old files are planted after the new gesture, so the private folder already has a
        // gesture when onCreate runs.
        File[] old = oldInstall(0L);
        // A build AppIntegrity does not accept sets the rate-prompt flag.
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.versionName = "6.9";
        // prt is removed first, so the 6 read afterwards must have been written by onCreate.
        misc().edit().remove("prt").commit();
        app.onCreate();

        assertEquals(6L, misc().getLong("prt", 0));
        // With ad_free_end planted as 0, no afe key is written.
        assertFalse(misc().contains("afe"));
        // The gesture that was already in place stays, and the old one is still deleted.
        assertEquals("new gesture", read(AppFiles.getFile("gesture", app)));
        assertFalse(old[3].exists());

        oldInstall(1234L);
        // With av already at 60901, the second run leaves prt unset, writes no afe and keeps every
        // planted file.
        misc().edit().putInt("av", 60901).remove("prt").commit();
        app.onCreate();
        assertFalse(misc().contains("prt"));
        assertFalse(misc().contains("afe"));
        for (File file : old) assertTrue(file.getName(), file.exists());
    }
}
