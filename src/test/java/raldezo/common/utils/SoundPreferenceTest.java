/*
 * Checks how stored sound-preference strings become player URIs. A null value or the system's
 * default notification URI maps to the built-in lock or unlock sound file. An empty string gives
 * null, and any other value is parsed unchanged. parseUri gives null for null or empty input and
 * otherwise parses the string.
 */
package raldezo.common.utils;

import android.net.Uri;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class SoundPreferenceTest {
    @Test
    public void storedValuesMapToThePlayersUris() {
        String def = Settings.System.DEFAULT_NOTIFICATION_URI.toString();
        Uri lock = Uri.parse("/system/media/audio/ui/Lock.ogg");
        Uri unlock = Uri.parse("/system/media/audio/ui/Unlock.ogg");
        assertEquals(lock, SoundPreference.toLockUri(null));
        assertEquals(lock, SoundPreference.toLockUri(def));
        assertEquals(unlock, SoundPreference.toUnlockUri(null));
        assertEquals(unlock, SoundPreference.toUnlockUri(def));
        assertNull(SoundPreference.toLockUri(""));
        assertNull(SoundPreference.toUnlockUri(""));
        assertEquals(Uri.parse("content://a/1"), SoundPreference.toUnlockUri("content://a/1"));
        assertNull(SoundPreference.parseUri(null));
        assertNull(SoundPreference.parseUri(""));
        assertEquals(Uri.parse(def), SoundPreference.parseUri(def));
    }
}
