/*
 * Drives the sound settings screen under Robolectric, clicking each sound preference, catching the
 * ringtone-picker intent it starts, and feeding a picked URI back as that picker's result. The
 * static getters on SoundSettingsActivity are then read to confirm that what the picker returned
 * is what the stored setting gives back, including a cleared choice. Last, the enable switch is
 * clicked to check the stored flag and the state of a sound picker.
 */
package ana.gesturelock.common;

import android.app.Activity;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.Preference;

import ana.gesturelock.SettingsSoundActivityFree;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SoundSettingsActivityTest {
    @Test
    public void soundPickersStoreWhatThePlayersUse() {
        SettingsSoundActivityFree activity = Robolectric.buildActivity(SettingsSoundActivityFree.class).setup().get();
        Uri lockOgg = Uri.parse("/system/media/audio/ui/Lock.ogg");

        Intent picker = pick(activity, "lock_sound");
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        // The lock picker must offer the bundled Lock.ogg path as its default entry, and answering
        // with that same URI stores it unchanged.
        assertEquals(lockOgg, picker.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI));
        answer(activity, picker, lockOgg);
        assertEquals(lockOgg, SoundSettingsActivity.getLockSoundUri(activity));

        Uri chosen = Uri.parse("content://media/internal/audio/media/7");
        answer(activity, pick(activity, "unlock_sound"), chosen);
        assertEquals(chosen, SoundSettingsActivity.getUnlockSoundUri(activity));

        answer(activity, pick(activity, "error_sound"), chosen);
        assertEquals(chosen, SoundSettingsActivity.getErrorSoundUri(activity));
        // A null picked URI clears the stored error sound, so the getter returns null rather than
        // the content URI saved just before.
        answer(activity, pick(activity, "error_sound"), null);
        assertNull(SoundSettingsActivity.getErrorSoundUri(activity));

        // Clicking the switch toggles it and starts no picker, so the returned intent is ignored;
        // the assertions expect sound to end up off.
        pick(activity, "enable_sound");
        assertFalse(SoundSettingsActivity.isSoundEnabled(activity));
        // With sound off, the lock sound picker can no longer be used.
        assertFalse(activity.findPreference("lock_sound").isEnabled());
    }

    /**
     * Clicks the preference for key as a user would and returns the next activity the shadow
     * recorded as started, which is null when the click launched nothing.
     */
    private static Intent pick(SettingsSoundActivityFree activity, String key) {
        Preference preference = activity.findPreference(key);
        preference.performClick(activity.getPreferenceScreen());
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Delivers picked as a RESULT_OK answer to the given picker intent, so it reaches the activity
     * the same way a real picker's result would.
     */
    private static void answer(Activity activity, Intent picker, Uri picked) {
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, picked));
    }
}
