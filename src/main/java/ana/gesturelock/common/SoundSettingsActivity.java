/*
 * Sound preference screen backed by the same "ui" file as the main settings, plus static readers
 * that other code can call without opening the screen. The readers convert stored strings into
 * Uris through SoundPreference helpers.
 */
package ana.gesturelock.common;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.utils.prefs.Prefs;

import raldezo.common.utils.SoundPreference;

public class SoundSettingsActivity extends PreferenceActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must precede addPreferencesFromResource so the inflated preferences persist to
        // "ui", the file the static readers query.
        getPreferenceManager().setSharedPreferencesName("ui");
        addPreferencesFromResource(R.xml.settings_sound);
        onSettingsLoaded();
    }
    /** Overridable by extended classes */
    protected void onSettingsLoaded() {}
    
    public static boolean isSoundEnabled(Context context) {
        // Sound is on by default until the user saves false.
        return Prefs.getPreferences(context, "ui")
                .getBoolean("enable_sound", true);
    }
    public static Uri getLockSoundUri(Context context) {
        return SoundPreference.toLockUri(
                Prefs.getPreferences(context, "ui")
                    .getString(context.getString(R.string.lock_sound_key), null));
    }
    public static Uri getUnlockSoundUri(Context context) {
        return SoundPreference.toUnlockUri(
                Prefs.getPreferences(context, "ui")
                    .getString(context.getString(R.string.unlock_sound_key), null));
    }
    /**
     * Unlike the lock and unlock readers, this one uses a literal key rather than a string
     * resource, and parseUri instead of a lock- or unlock-specific converter.
     */
    public static Uri getErrorSoundUri(Context context) {
        return SoundPreference.parseUri(
                Prefs.getPreferences(context, "ui")
                    .getString("error_sound", null));
    }
}
