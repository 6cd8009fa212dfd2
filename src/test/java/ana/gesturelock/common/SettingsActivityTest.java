/*
 * Robolectric tests of the settings screen that click its preference rows by key. They check the
 * activities and services each row starts, the broadcasts it sends, the preferences it stores, and
 * the dialogs and results that follow. setUp marks a gesture as created once, which keeps the
 * first-gesture prompt away except in the test that removes that mark. start() clears the
 * activities launched during setup, so nextStarted() returns only what a click launched. click()
 * idles the main looper so that work the click posted has run before the assertions, and results
 * of launched screens are fed back with receiveResult to check how the rows refresh.
 */
package ana.gesturelock.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.provider.Settings;

import ana.gesturelock.SettingsActivityFree;
import ana.gesturelock.SettingsSoundActivityFree;
import app.gesturelock.common.editor.EditorActivity;

import com.utils.prefs.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowToast;

import raldezo.common.LockerService;
import raldezo.common.StableModeActivity;
import raldezo.common.bg.BackgroundActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Without this mark the screen opens the first-gesture prompt as soon as it starts.
        Prefs.putInt(app, "ui", "gesture_created_ever", 1);
    }

    private SettingsActivityFree start() {
        SettingsActivityFree activity = Robolectric.buildActivity(SettingsActivityFree.class).setup().get();
        // Drops the activities started during setup.
        shadowOf(app).clearNextStartedActivities();
        return activity;
    }

    private static Preference click(SettingsActivityFree activity, String key) {
        Preference preference = activity.findPreference(key);
        preference.performClick(activity.getPreferenceScreen());
        // Runs work the click posted, such as showing a dialog or starting a screen.
        ShadowLooper.idleMainLooper();
        return preference;
    }

    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void enableLockerStartsAndStopsTheService() {
        SettingsActivityFree activity = start();
        // Clears any service start made during setup, so the next started service is the one from
        // the click.
        shadowOf(app).clearStartedServices();
        click(activity, "enable_locker");
        // The first click turns the locker on and starts LockerService; the second turns it off
        // and stops it.
        assertEquals(LockerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        click(activity, "enable_locker");
        assertEquals(LockerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // With a default of true, reading false proves that false was stored.
        assertFalse(Prefs.getBoolean(app, "ui", "enable_locker", true));
    }

    @Test
    public void lockNowBroadcastsTheLockAction() {
        click(start(), "lock");
        Intent last = null;
        // Keeps only the last broadcast sent.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) last = intent;
        assertEquals("ana.gesturelock.action.LOCK_NOW", last.getAction());
    }

    @Test
    public void rowsOpenTheirScreens() {
        SettingsActivityFree activity = start();
        click(activity, "enable_gesture");
        Intent gesture = nextStarted();
        assertEquals(GestureActivity.class.getName(), gesture.getComponent().getClassName());
        // enable_gesture starts GestureActivity in state 0, while change_gesture below uses state
        // 1.
        assertEquals(0, gesture.getIntExtra("extra.GESTURE_STATE", -1));
        // The row stays unchecked until a gesture result comes back.
        assertFalse(((CheckBoxPreference) activity.findPreference("enable_gesture")).isChecked());
        click(activity, "change_gesture");
        assertEquals(1, nextStarted().getIntExtra("extra.GESTURE_STATE", -1));
        click(activity, "password");
        assertEquals(PasswordActivity.class.getName(), nextStarted().getComponent().getClassName());
        click(activity, "change_background");
        assertEquals(BackgroundActivity.class.getName(), nextStarted().getComponent().getClassName());
        click(activity, "tds");
        assertEquals(EditorActivity.class.getName(), nextStarted().getComponent().getClassName());
        click(activity, "sound_settings");
        assertEquals(SettingsSoundActivityFree.class.getName(), nextStarted().getComponent().getClassName());
        click(activity, "app_notif");
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", nextStarted().getAction());
        // Opening notification listener settings also shows a toast naming the entry to check.
        assertEquals("Please check Gesture Lock", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void storedChoicesAreWhatTheGettersRead() {
        SettingsActivityFree activity = start();
        // The default unlock animation before any choice is made.
        assertEquals("Fade out", SettingsActivity.getUnlockAnimation(activity));
        click(activity, "show_gesture");
        assertFalse(SettingsActivity.isShowGesture(activity));
        click(activity, "unlock_animation");
        AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 2 of the animation list is stored as "Windmill".
        shadowOf(list).clickOnItem(2);
        ShadowLooper.idleMainLooper();
        assertEquals("Windmill", SettingsActivity.getUnlockAnimation(activity));
        click(activity, "lock_delay");
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        ShadowLooper.idleMainLooper();
        // The lock delay is stored as a string; item 1 gives 5.
        assertEquals(5, Integer.parseInt(Prefs.getString(activity, "ui", "lock_delay", null)));
        click(activity, "show_status_bar");
        assertTrue(raldezo.common.utils.UiSettings.isStatusBarShown(activity));
    }

    @Test
    public void screenOffTimeoutAsksForWriteAccessFirst() {
        // Write-settings access is denied before the screen opens.
        setWriteAccess(false);
        SettingsActivityFree activity = start();
        click(activity, "screen_off_timeout");
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Allow Gesture Lock to modify system settings?", shadowOf(ask).getTitle().toString());
        // Accepting the prompt starts the system's write-settings screen for this package.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent request = nextStarted();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, request.getAction());
        assertEquals("package:ana.gesturelock", request.getDataString());

        // A cancelled result while access is still denied shows a toast.
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertEquals("Cannot change screen off timeout", ShadowToast.getTextOfLatestToast());
        setWriteAccess(true);
        // The same cancelled result opens the timeout list once access is granted, so the screen
        // checks the access itself rather than the result code.
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        Dialog list = ((ListPreference) activity.findPreference("screen_off_timeout")).getDialog();
        assertNotNull(list);
        assertTrue(list.isShowing());
    }

    private void setWriteAccess(boolean granted) {
        // Sets the write-settings app op for this app's uid and package: allowed when granted,
        // errored when denied.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                android.os.Process.myUid(), app.getPackageName(), granted ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void keypadIconNeedsGestureAndPassword() {
        Prefs.putBoolean(app, "ui", "enable_gesture", true);
        // A created-once mark and an enabled gesture do not enable the icon row while no password
        // is saved.
        Prefs.putInt(app, "ui", "password_created_ever", 1);
        SettingsActivityFree activity = start();
        assertFalse(activity.findPreference("keypad_icon").isEnabled());
        click(activity, "password");
        Intent request = nextStarted();
        SettingsActivity.savePassword(app, "1234");
        // The password row's result, with a password saved, enables the keypad icon row and
        // retitles the password row.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent());
        assertTrue(activity.findPreference("keypad_icon").isEnabled());
        assertEquals("Change recovery password", activity.findPreference("password").getTitle());
        click(activity, "enable_gesture");
        // The gesture is disabled before the gesture row's result arrives, so the icon row turns
        // off again.
        SettingsActivity.disableGesture(app);
        shadowOf(activity).receiveResult(nextStarted(), Activity.RESULT_OK, new Intent().putExtra("extra.GESTURE_STATE", 21));
        assertFalse(activity.findPreference("keypad_icon").isEnabled());
    }

    @Test
    public void firstGestureAndRecoveryPasswordPrompts() {
        Prefs.remove(app, "ui", "gesture_created_ever");
        SettingsActivityFree activity = start();
        // Because setUp's mark was removed, this prompt is open right after start.
        AlertDialog first = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Create your first gesture", shadowOf(first).getTitle().toString());
        first.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent create = nextStarted();
        assertEquals(0, create.getIntExtra("extra.GESTURE_STATE", -1));
        Prefs.putBoolean(app, "ui", "enable_gesture", true);
        // A created gesture checks the row and is followed by a prompt to add a recovery password.
        shadowOf(activity).receiveResult(create, Activity.RESULT_OK, new Intent().putExtra("extra.GESTURE_STATE", 0));
        assertTrue(((CheckBoxPreference) activity.findPreference("enable_gesture")).isChecked());
        AlertDialog recovery = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Add recovery password", shadowOf(recovery).getTitle().toString());
        recovery.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Accepting that prompt starts password creation in state 0.
        assertEquals(0, nextStarted().getIntExtra("extra.PASSWORD_STATE", -1));
    }

    @Test
    public void stableModeRoundTripThroughStableModeActivity() {
        // The LockerService is created first so the test can see its foreground notification.
        ServiceController<LockerService> service = Robolectric.buildService(LockerService.class).create();
        ShadowService shadowService = shadowOf(service.get());
        ActivityController<SettingsActivityFree> screen = Robolectric.buildActivity(SettingsActivityFree.class).setup();
        SettingsActivityFree activity = screen.get();
        shadowOf(app).clearNextStartedActivities();
        // The first click turns stable mode on at once: the row is checked and titled, and a
        // foreground notification is posted.
        CheckBoxPreference row = (CheckBoxPreference) click(activity, "notification");
        assertTrue(row.isChecked());
        assertEquals("Stable mode", row.getTitle().toString());
        assertNotNull(shadowService.getLastForegroundNotification());

        // Turning it off does not uncheck the row; instead it opens StableModeActivity, which asks
        // first.
        click(activity, "notification");
        assertTrue(row.isChecked());
        Intent open = nextStarted();
        assertEquals(StableModeActivity.class.getName(), open.getComponent().getClassName());
        clickStableDialog(open, DialogInterface.BUTTON_POSITIVE);
        // After the positive button, the row is still checked following a pause and resume of the
        // settings screen, and the service stays in the foreground.
        screen.pause().resume();
        assertTrue(row.isChecked());
        assertFalse(shadowService.isForegroundStopped());

        click(activity, "notification");
        // The negative button leaves stable mode: the row unchecks and is retitled, and the
        // service stops its foreground state.
        clickStableDialog(nextStarted(), DialogInterface.BUTTON_NEGATIVE);
        screen.pause().resume();
        assertFalse(row.isChecked());
        assertEquals("Unstable mode", row.getTitle().toString());
        assertTrue(shadowService.isForegroundStopped());
    }

    private static void clickStableDialog(Intent intent, int button) {
        // Builds StableModeActivity from the intent the settings screen launched, presses the
        // given button on its latest dialog and expects the activity to finish.
        Activity stable = Robolectric.buildActivity(StableModeActivity.class, intent).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(stable.isFinishing());
    }
}
