/*
 * Robolectric tests of PasswordActivity that press its keypad with synthetic touches and then read
 * back the title, the indicator and the saved password. The activity is reached either from the
 * settings screen's password row or started directly with an "extra.PASSWORD_STATE" value. In
 * these tests, 0 asks for a new password and its confirmation, 1 first asks for the current
 * password, and 21 only verifies it and then finishes with RESULT_OK. After a full entry the
 * activity waits before it moves on or resets, so tests call pause() between entries. The static
 * helpers locate keys from the key size and gap resources, assuming a three-by-four grid centred
 * in the keypad.
 */
package ana.gesturelock.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import ana.gesturelock.SettingsActivityFree;
import com.utils.prefs.Prefs;
import raldezo.passcode.PasscodeIndicatorView;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PasswordActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Set by openSettings(); only the tests that go through the settings screen use it.
     */
    private SettingsActivityFree settings;

    private void openSettings() {
        // The overlay permission is reported as granted before the settings activity is built.
        ShadowSettings.setCanDrawOverlays(true);
        settings = Robolectric.buildActivity(SettingsActivityFree.class).setup().get();
    }

    /** Taps keys by their face ('r' is the delete key) at their centres on the keypad. */
    static void tap(Activity activity, String keys) {
        View keypad = activity.findViewById(Res.ViewIds.keypad);
        float size = activity.getResources().getDimension(R.dimen.passcode_key_size);
        float pitch = size + activity.getResources().getDimension(R.dimen.passcode_key_gap);
        // Three columns span two pitches plus one key, and four rows span three pitches plus one
        // key; halving the leftover space centres the grid.
        float left = (keypad.getWidth() - 2 * pitch - size) / 2, top = (keypad.getHeight() - 3 * pitch - size) / 2;
        for (char key : keys.toCharArray()) {
            // The face string lists keys row by row, so index i gives column i % 3 and row i / 3:
            // '0' is index 10 (column 1, row 3) and 'r' is index 11 (column 2, row 3). A character
            // missing from the string gives -1, which is one pitch left of the first column.
            int i = "123456789l0r".indexOf(key);
            float x = left + i % 3 * pitch + size / 2, y = top + i / 3 * pitch + size / 2;
            // A press and a release at the same point, both with zero times, count as one tap.
            keypad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
            keypad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        }
    }

    /** Lets the keypad's delayed step (new flow, failure reset) run. */
    static void pause() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    static String title(Activity activity) {
        return ((TextView) activity.findViewById(Res.ViewIds.title)).getText().toString();
    }

    static PasscodeIndicatorView indicator(Activity activity) {
        return activity.findViewById(Res.ViewIds.indicator);
    }

    private PasswordActivity clickPasswordRow() {
        // GestureActivityTest.next then takes the PasswordActivity this click started.
        settings.findPreference("password").performClick(settings.getPreferenceScreen());
        return GestureActivityTest.next(settings, PasswordActivity.class, 512012);
    }

    private static PasswordActivity start(int state) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PasswordActivity.class).putExtra("extra.PASSWORD_STATE", state);
        return Robolectric.buildActivity(PasswordActivity.class, intent).setup().get();
    }

    private static void chooseLength(PasswordActivity activity, int length) {
        activity.findViewById(Res.ViewIds.settings).performClick();
        // Dialog items start at length 4, so item length - 4 picks the length; length 6 is item 2.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(length - 4);
    }

    @Test
    public void setsNewPassword() {
        SettingsActivity.enableGesture(app, GestureActivityTest.curve(0));
        openSettings();
        // While no password exists, the keypad icon row is disabled.
        assertFalse(settings.findPreference("keypad_icon").isEnabled());
        PasswordActivity activity = clickPasswordRow();
        assertEquals("Enter your new password", title(activity));
        tap(activity, "1234");
        // Lets the delayed switch from entry to confirmation run.
        pause();
        assertEquals("Re-enter your new password", title(activity));
        tap(activity, "1234");
        // Once the result reaches the settings screen, the password is saved, counted as created
        // once and the row is retitled, and the keypad icon row becomes enabled.
        GestureActivityTest.finishInto(activity, settings);
        assertEquals("1234", SettingsActivity.getPassword(app));
        assertEquals(1, Prefs.getInt(app, "ui", "password_created_ever", 0));
        assertEquals(settings.getString(R.string.change_password), settings.findPreference("password").getTitle().toString());
        assertTrue(settings.findPreference("keypad_icon").isEnabled());
    }

    @Test
    public void changesPasswordThroughGestureAfterWrongOne() {
        SettingsActivity.enableGesture(app, GestureActivityTest.curve(0));
        SettingsActivity.savePassword(app, "1234");
        openSettings();
        PasswordActivity activity = clickPasswordRow();
        assertEquals("Enter your current password", title(activity));
        tap(activity, "1111");
        assertEquals("Wrong password", title(activity));
        pause();
        ViewGroup parent = (ViewGroup) activity.findViewById(Res.ViewIds.settings).getParent();
        // Clicking the last sibling of the settings button, after the wrong entry has reset,
        // starts GestureActivity.
        parent.getChildAt(parent.getChildCount() - 1).performClick();
        GestureActivity gesture = GestureActivityTest.next(activity, GestureActivity.class, 51128);
        GestureActivityTest.draw(gesture, GestureActivityTest.curve(3));
        // Once the drawn gesture's result is back, the activity asks for a new password without
        // asking again for the current one.
        GestureActivityTest.finishInto(gesture, activity);
        assertEquals("Enter your new password", title(activity));
        tap(activity, "5678");
        pause();
        tap(activity, "5678");
        GestureActivityTest.finishInto(activity, settings);
        assertEquals("5678", SettingsActivity.getPassword(app));
    }

    @Test
    public void verifiesPasswordOnly() {
        // Sound is disabled, so no MediaPlayer may be created, even on the wrong entry.
        Prefs.putBoolean(app, "ui", "enable_sound", false);
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        SettingsActivity.savePassword(app, "1234");
        // State 21 only verifies the saved password.
        PasswordActivity activity = start(21);
        tap(activity, "4321");
        assertEquals("Wrong password", title(activity));
        pause();
        assertEquals("Enter your current password", title(activity));
        // The reset after a wrong entry also empties the indicator.
        assertEquals(0, indicator(activity).getProgress());
        tap(activity, "1234");
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // Verification leaves the stored password unchanged.
        assertEquals("1234", SettingsActivity.getPassword(app));
        assertTrue(players.isEmpty());
    }

    @Test
    public void touchesRightOfOrBelowTheKeysOfAKeypadLaidOutLargerMiss() {
        PasswordActivity activity = start(0);
        View keypad = activity.findViewById(Res.ViewIds.keypad);
        // The keypad is laid out at twice its size, so the centred grid moves; the offsets below
        // are computed from the new size.
        keypad.layout(0, 0, 2 * keypad.getWidth(), 2 * keypad.getHeight());
        float size = activity.getResources().getDimension(R.dimen.passcode_key_size);
        float pitch = size + activity.getResources().getDimension(R.dimen.passcode_key_gap);
        float left = (keypad.getWidth() - 2 * pitch - size) / 2, top = (keypad.getHeight() - 3 * pitch - size) / 2;
        // One key pitch right of "3", then one below "0".
        float[][] points = {{left + 3 * pitch + size / 2, top + size / 2}, {left + pitch + size / 2, top + 4 * pitch + size / 2}};
        // Both points lie one pitch outside the grid, so neither one counts as a key.
        for (float[] p : points) {
            keypad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, p[0], p[1], 0));
            keypad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, p[0], p[1], 0));
        }
        assertEquals(0, indicator(activity).getProgress());
    }

    @Test
    public void lengthChoiceAppliesBeforeFirstDigitAndToNextPassword() {
        PasswordActivity activity = start(0);
        // A length chosen before any digit is stored and applies to the current entry at once.
        chooseLength(activity, 6);
        assertEquals(6, SettingsActivity.getPasswordLength(app));
        assertEquals(6, indicator(activity).getPasscodeLength());
        tap(activity, "1");
        // A length chosen after one digit is stored, but the entry in progress keeps length 6.
        chooseLength(activity, 8);
        assertEquals(8, SettingsActivity.getPasswordLength(app));
        assertEquals(6, indicator(activity).getPasscodeLength());
        // "1" plus "23456" completes the six-digit entry, which is then confirmed.
        tap(activity, "23456");
        pause();
        tap(activity, "123456");
        assertEquals("123456", SettingsActivity.getPassword(app));
        // A new activity picks up the length 8 stored above.
        assertEquals(8, indicator(start(0)).getPasscodeLength());
    }

    @Test
    public void mismatchAsksForConfirmationAgainWithErrorSound() {
        Uri error = Uri.parse("file:///error.ogg");
        Prefs.putString(app, "ui", "error_sound", error.toString());
        // Registers media info for the error sound's data source so that its player can be
        // prepared.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, error), new ShadowMediaPlayer.MediaInfo(100, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        PasswordActivity activity = start(0);
        tap(activity, "1234");
        pause();
        tap(activity, "1235");
        assertEquals("Wrong password", title(activity));
        // The first player created plays the configured error sound.
        assertEquals(DataSource.toDataSource(app, error), players.get(0).getDataSource());
        pause();
        // A mismatch restarts only the confirmation step, not the first entry.
        assertEquals("Re-enter your new password", title(activity));
        assertFalse(activity.isFinishing());
        // Confirming with the first entry's digits finishes the activity and saves the password.
        tap(activity, "1234");
        assertTrue(activity.isFinishing());
        assertEquals("1234", SettingsActivity.getPassword(app));
    }

    @Test
    public void fullBufferIgnoresTapsUntilNextStep() {
        PasswordActivity activity = start(0);
        tap(activity, "1234");
        // Once four digits are in, further taps, the delete key included, are ignored until the
        // next step.
        tap(activity, "r56");
        assertEquals(4, indicator(activity).getProgress());
        pause();
        // The pause moves on to confirmation with an empty indicator.
        assertEquals(0, indicator(activity).getProgress());
        tap(activity, "1234");
        assertEquals("1234", SettingsActivity.getPassword(app));
    }

    @Test
    public void deleteKeyRemovesLastDigit() {
        PasswordActivity activity = start(0);
        // Two digits followed by a delete leave one digit.
        tap(activity, "12r");
        assertEquals(1, indicator(activity).getProgress());
        // The first delete empties the entry, and the second does nothing on an empty entry; 9
        // then makes one digit again.
        tap(activity, "rr9");
        assertEquals(1, indicator(activity).getProgress());
        // "9", "8", "7", "6" form the four-digit entry that is then confirmed.
        tap(activity, "876");
        pause();
        tap(activity, "9876");
        assertEquals("9876", SettingsActivity.getPassword(app));
    }

    @Test
    public void changeFlowHandsOverToNewPasscodeOfChosenLength() {
        SettingsActivity.savePassword(app, "1234");
        PasswordActivity activity = start(1);
        chooseLength(activity, 5);
        // Choosing length 5 while the current password is being asked for leaves that step at the
        // saved password's length, 4.
        assertEquals(4, indicator(activity).getPasscodeLength());
        tap(activity, "1234");
        // A correct current password does not finish the change flow; the flow moves on after the
        // pause.
        assertFalse(activity.isFinishing());
        pause();
        assertEquals("Enter your new password", title(activity));
        // The new-password step uses the chosen length.
        assertEquals(5, indicator(activity).getPasscodeLength());
        tap(activity, "13579");
        pause();
        assertEquals("Re-enter your new password", title(activity));
        tap(activity, "13579");
        assertEquals("13579", SettingsActivity.getPassword(app));
    }
}
