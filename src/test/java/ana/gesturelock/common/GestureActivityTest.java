/*
 * Robolectric scenarios for GestureActivity opened from the free settings screen: creating a first
 * gesture, changing one after a wrong drawing, turning it off, confirming the locker switch, and
 * the warning before leaving unsaved. Gestures are built from point lists in code and handed
 * straight to the overlay's listeners, which are read by reflection, so no touch input is needed.
 * next builds the started activity from the intent its caller started for a result, and finishInto
 * hands the result back. Outcomes are read from titles, the checkbox, the ui preferences and the
 * gesture file.
 */
package ana.gesturelock.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.gesture.Gesture;
import android.gesture.GestureOverlayView;
import android.gesture.GesturePoint;
import android.gesture.GestureStroke;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import ana.gesturelock.SettingsActivityFree;
import ana.gesturelock.gesture.GestureStore;
import com.toolkit.storage.AppFiles;
import com.utils.prefs.Prefs;
import raldezo.common.LockerService;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GestureActivityTest {
    /**
     * The same application context the code under test uses, so preferences and files written here
     * are the ones it reads.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private SettingsActivityFree settings;

    @Before
    public void setUp() {
        // Every scenario reports the overlay permission as granted.
        ShadowSettings.setCanDrawOverlays(true);
        // The store caches the library and stroke count in statics that outlive a test's files.
        GestureStore.clearGestures(app);
    }

    private void openSettings() {
        settings = Robolectric.buildActivity(SettingsActivityFree.class).setup().get();
    }

    /** A user with a gesture (the S) and a password, before the settings screen opens. */
    private void openSettingsWithGesture() {
        // Stores the S gesture and the password 1234 directly; the later curve(3) drawing is
        // accepted as a match for it.
        SettingsActivity.enableGesture(app, curve(0));
        SettingsActivity.savePassword(app, "1234");
        openSettings();
    }

    /** One stroke through points given as x, y pairs. */
    static GestureStroke stroke(float... xy) {
        ArrayList<GesturePoint> points = new ArrayList<>();
        // i steps by 2 over the floats, so the points get times 0, 20, 40 ms and so on; an odd
        // count of floats would make xy[i + 1] throw.
        for (int i = 0; i < xy.length; i += 2) points.add(new GesturePoint(xy[i], xy[i + 1], i * 10L));
        return new GestureStroke(points);
    }

    static Gesture gesture(GestureStroke... strokes) {
        Gesture gesture = new Gesture();
        for (GestureStroke s : strokes) gesture.addStroke(s);
        return gesture;
    }

    public static Gesture line() {
        float[] xy = new float[40];
        // Twenty points on y = 300 from x = 50 to 50 + 30 × 19 = 620, a straight stroke the
        // activity rejects.
        for (int i = 0; i < 20; i++) { xy[2 * i] = 50 + 30 * i; xy[2 * i + 1] = 300; }
        return gesture(stroke(xy));
    }

    /** An "S" of two half circles; wobble moves the points a little, as a second drawing does. */
    public static Gesture curve(float wobble) {
        float[] xy = new float[80];
        for (int i = 0; i < 40; i++) {
            // a runs from 0 to pi over each half of 20 points; i % 20 starts it again for the
            // second half.
            double a = Math.PI * (i % 20) / 19;
            // The first half bulges right of x = 300 and the second half left of it; wobble adds
            // 0, 1 or 2 times its value by i % 3, so curve(3) moves point 2 by 6 px.
            xy[2 * i] = 300 + (i < 20 ? 100 : -100) * (float) Math.sin(a) + wobble * (i % 3);
            // The first half runs from y = 100 to 300 and the second from 300 to 500, so the two
            // halves meet at (300, 300).
            xy[2 * i + 1] = (i < 20 ? 200 : 400) - 100 * (float) Math.cos(a);
        }
        return gesture(stroke(xy));
    }

    /** An X of two strokes. */
    public static Gesture cross(float wobble) {
        // Two four-point diagonal strokes; wobble shifts one y value in each stroke, so cross(5)
        // differs only slightly from cross(0).
        return gesture(stroke(100, 100, 200, 200 + wobble, 300, 300, 400, 400),
                stroke(400, 100, 300, 200, 200, 300 + wobble, 100, 400));
    }

    /** Delivers a finished drawing to the overlay's listeners, as the overlay does on touch up. */
    static void draw(Activity activity, Gesture gesture) {
        GestureOverlayView overlay = activity.findViewById(Res.ViewIds.gestures_overlay);
        // Robolectric's ReflectionHelpers reads the overlay's private listener lists by field
        // name. Each gesturing listener gets started and then ended before any listener gets the
        // finished gesture, as in a real touch sequence.
        for (GestureOverlayView.OnGesturingListener l : ReflectionHelpers.<List<GestureOverlayView.OnGesturingListener>>getField(overlay, "mOnGesturingListeners")) {
            l.onGesturingStarted(overlay);
            l.onGesturingEnded(overlay);
        }
        for (GestureOverlayView.OnGesturePerformedListener l : ReflectionHelpers.<List<GestureOverlayView.OnGesturePerformedListener>>getField(overlay, "mOnGesturePerformedListeners")) {
            l.onGesturePerformed(overlay, gesture);
        }
    }

    /** The activity that caller started for a result, started as the system would. */
    static <T extends Activity> T next(Activity caller, Class<T> type, int requestCode) {
        // Runs pending main-looper tasks first, so a start posted to the looper has already
        // happened.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        // Fails at once if the caller started a different activity or used a different request
        // code.
        assertEquals(type.getName(), started.intent.getComponent().getClassName());
        assertEquals(requestCode, started.requestCode);
        // Building from the captured intent gives the new activity the extras its caller set.
        return Robolectric.buildActivity(type, started.intent).setup().get();
    }

    /** Hands the finished activity's result back to its caller. */
    static void finishInto(Activity done, Activity caller) {
        // The activity must already have called finish; without it there is no result to hand
        // back.
        assertTrue(done.isFinishing());
        // The requesting intent is passed too, because Robolectric looks up the matching request
        // code from it.
        shadowOf(caller).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
    }

    private GestureActivity click(String key) {
        // Clicking through the screen runs the settings' own click handling, which must start
        // GestureActivity with request code 512011.
        settings.findPreference(key).performClick(settings.getPreferenceScreen());
        return next(settings, GestureActivity.class, 512011);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The password button, added last to the screen's outer layout. */
    private static PasswordActivity usePassword(GestureActivity activity) {
        ViewGroup parent = activity.findViewById(Res.ViewIds.fits_system_windows);
        // Relies on the password button being the layout's last child; a view added after it would
        // make this click land on that view instead.
        parent.getChildAt(parent.getChildCount() - 1).performClick();
        PasswordActivity password = next(activity, PasswordActivity.class, 51128);
        // Enters the 1234 stored by openSettingsWithGesture, using PasswordActivityTest.tap.
        PasswordActivityTest.tap(password, "1234");
        finishInto(password, activity);
        return password;
    }

    private boolean gestureBox() {
        return ((CheckBoxPreference) settings.findPreference("enable_gesture")).isChecked();
    }

    @Test
    public void createsFirstGestureFromPrompt() {
        openSettings();
        // Here no gesture is stored yet, and the positive button of the prompt shown on opening
        // starts GestureActivity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        GestureActivity activity = next(settings, GestureActivity.class, 512011);
        draw(activity, line());
        // The straight line is refused: the subtitle says why and no preview is attached.
        assertEquals("Straight line cannot be gesture", text(activity, Res.ViewIds.subtitle));
        assertNull(activity.newGesturePreview);
        draw(activity, cross(0));
        // The cross is taken as a first drawing, so the title now asks for it again.
        assertEquals("Redraw new gesture", text(activity, Res.ViewIds.title));
        // Deleting drops the preview and goes back to the first step.
        activity.deleteButton.performClick();
        assertNull(activity.newGesturePreview);
        assertEquals("Create new gesture", text(activity, Res.ViewIds.title));
        draw(activity, curve(0));
        // After the first S the preview is on screen; the wobbled redraw counts as a match and
        // finishes the activity.
        assertNotNull(activity.newGesturePreview.getParent());
        draw(activity, curve(3));
        finishInto(activity, settings);
        assertTrue(gestureBox());
        assertTrue(Prefs.getBoolean(app, "ui", "enable_gesture", false));
        // The first gesture ever created leaves gesture_created_ever at 1.
        assertEquals(1, Prefs.getInt(app, "ui", "gesture_created_ever", 0));
        assertTrue(AppFiles.getFile("gesture", app).exists());
        // With a gesture saved but no password, the last dialog offers to add a recovery password.
        assertEquals("Add recovery password", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void changesGestureAfterWrongOneAndPassword() {
        Uri error = Uri.parse("file:///error.ogg");
        Prefs.putString(app, "ui", "error_sound", error.toString());
        // The error sound is a file URI registered with ShadowMediaPlayer so a player can load it,
        // and the shadow of each new player is kept so its playback can be checked.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, error), new ShadowMediaPlayer.MediaInfo(100, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((MediaPlayer player, ShadowMediaPlayer shadow) -> players.add(shadow));
        openSettingsWithGesture();
        GestureActivity activity = click("change_gesture");
        assertEquals("Draw current gesture", text(activity, Res.ViewIds.title));
        // The cross does not match the stored S, so the first player created loads the error sound
        // and is started.
        draw(activity, cross(0));
        assertEquals(DataSource.toDataSource(app, error), players.get(0).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        // After the password, the current gesture is no longer asked for and creation starts.
        usePassword(activity);
        assertEquals("Create new gesture", text(activity, Res.ViewIds.title));
        draw(activity, cross(0));
        draw(activity, cross(5));
        finishInto(activity, settings);
        // The saved gesture is now the two-stroke cross, not the one-stroke S.
        assertEquals(2, GestureStore.readStrokeCount(app));
        assertTrue(gestureBox());
    }

    @Test
    public void turnsGestureOffWithPassword() {
        openSettingsWithGesture();
        GestureActivity activity = click("enable_gesture");
        // The line fails the check, and the password then turns the gesture off instead.
        draw(activity, line());
        usePassword(activity);
        finishInto(activity, settings);
        assertFalse(gestureBox());
        // Turning the gesture off clears both the setting and the stored gesture file.
        assertFalse(SettingsActivity.isGestureEnabled(app));
        assertFalse(AppFiles.getFile("gesture", app).exists());
    }

    @Test
    public void confirmsTurningLockerOffWithGesture() {
        Prefs.putBoolean(app, "ui", "enable_locker", true);
        openSettingsWithGesture();
        CheckBoxPreference locker = (CheckBoxPreference) settings.findPreference("enable_locker");
        GestureActivity activity = click("enable_locker");
        // The box stays checked while the gesture is still to be drawn.
        assertTrue(locker.isChecked());
        draw(activity, curve(3));
        finishInto(activity, settings);
        assertFalse(locker.isChecked());
        // A matching gesture turns the box off and stops LockerService, while the gesture itself
        // stays enabled.
        assertEquals(LockerService.class.getName(), shadowOf(settings.getApplication()).getNextStoppedService().getComponent().getClassName());
        assertTrue(SettingsActivity.isGestureEnabled(app));
    }

    @Test
    public void backWhileCreatingWarnsBeforeLeaving() {
        openSettings();
        GestureActivity activity = click("enable_gesture");
        // Back during creation only shows the warning; the activity keeps running until OK is
        // pressed.
        activity.onBackPressed();
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Gesture not saved", shadowOf(warning).getTitle().toString());
        assertFalse(activity.isFinishing());
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the looper lets work posted by the OK click run before the finish is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
