/*
 * Robolectric tests that start OverlayLockService, take its lock window from the shadowed window
 * manager and drive that window with synthetic touch sequences. They check the unlock broadcasts,
 * the widgets shown, the sounds played and when the unlock request goes out. lock() builds the
 * service and stores its controller in overlay, so a test that locks more than once destroys that
 * controller before calling lock() again. Gestures are saved and drawn from the same corner lists
 * through path(), with points 20 ms apart in both cases. lastReason() reads the outcome back from
 * the recorded broadcasts.
 */
package ana.gesturelock.common;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.gesture.Gesture;
import android.gesture.GestureOverlayView;
import android.gesture.GesturePoint;
import android.gesture.GestureStroke;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.gesturelock.common.editor.ClockView;
import app.gesturelock.common.editor.EditorSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import raldezo.battery.BatteryView;
import raldezo.common.LockerService;
import raldezo.common.OverlayLockService;
import raldezo.common.bg.PhotoView;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LockerTest {
    /**
     * Corner pairs (x, y) for a Z: across the top, diagonally down to the left, then across the
     * bottom.
     */
    private static final float[] Z = {60, 100, 260, 100, 60, 300, 260, 300};
    /**
     * Corner pairs for a V; its shape differs from Z, so drawing it against a saved Z is a wrong
     * gesture.
     */
    private static final float[] V = {60, 100, 160, 300, 260, 100};
    private Application app;
    /**
     * Set by each lock() call and kept so a test can destroy the running service before opening
     * another lock window.
     */
    private ServiceController<OverlayLockService> overlay;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Settings.canDrawOverlays reports true in every test before any service starts.
        ShadowSettings.setCanDrawOverlays(true);
    }

    /** Starts the overlay service as LockerService does and returns the lock window. */
    private ViewGroup lock() {
        // The service is created and given one start command with flags 0 and start id 1.
        overlay = Robolectric.buildService(OverlayLockService.class, new Intent(app, OverlayLockService.class))
                .create().startCommand(0, 1);
        // Runs posted main-looper work so the window has been added before the window list is
        // read.
        shadowOf(getMainLooper()).idle();
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
        // The first added view must carry a Locker tag, which marks it as the lock window being
        // returned.
        assertTrue(views.get(0).getTag() instanceof Locker);
        return (ViewGroup) views.get(0);
    }

    /** The reason of the last broadcast of the given action, or null if none was sent. */
    private Integer lastReason(String action) {
        // Later matches overwrite earlier ones, so the last broadcast wins; a matching broadcast
        // without the extra yields -1 rather than null.
        Integer reason = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) reason = intent.getIntExtra("extra.UNLOCK_REASON", -1);
        }
        return reason;
    }

    /** A path through the corners, ten steps an edge. */
    private static List<float[]> path(float[] corners) {
        List<float[]> points = new ArrayList<>();
        // Each pass walks one edge from corner c to corner c + 2; with Z's eight numbers c is 0, 2
        // and 4, giving three edges.
        for (int c = 0; c + 2 < corners.length; c += 2) {
            // The first edge includes its start point (11 points), and later edges skip the corner
            // the previous edge ended on (10 points), so Z gives 31 points and V gives 21.
            for (int i = c == 0 ? 0 : 1; i <= 10; i++) {
                // Linear interpolation in tenths of an edge: on Z's first edge, step 5 gives (160,
                // 100).
                points.add(new float[]{corners[c] + (corners[c + 2] - corners[c]) * i / 10,
                        corners[c + 1] + (corners[c + 3] - corners[c + 1]) * i / 10});
            }
        }
        return points;
    }

    private static void touch(View view, List<float[]> points) {
        // All events share this down time, and each later event is 20 ms further on.
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < points.size(); i++) {
            // The first point presses, the last lifts and the rest move, so a two-point list is a
            // plain press and release.
            int action = i == 0 ? MotionEvent.ACTION_DOWN
                    : i == points.size() - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, action, points.get(i)[0], points.get(i)[1], 0));
        }
        // Advancing one second lets delayed handling of the touch, such as gesture recognition or
        // an animation, finish before the assertions run.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private void saveGesture(float[] corners) {
        ArrayList<GesturePoint> points = new ArrayList<>();
        // Timestamps are 20 ms apart per point, matching the spacing touch() uses when the same
        // path is drawn.
        for (float[] p : path(corners)) points.add(new GesturePoint(p[0], p[1], points.size() * 20));
        Gesture gesture = new Gesture();
        gesture.addStroke(new GestureStroke(points));
        SettingsActivity.enableGesture(app, gesture);
    }

    private void tap(View keypad, int column, int row) {
        // One key pitch is the key size plus the gap between keys.
        float pitch = app.getResources().getDimension(R.dimen.passcode_key_size)
                + app.getResources().getDimension(R.dimen.passcode_key_gap);
        List<float[]> points = new ArrayList<>();
        // Touches 10 px in from the corner of the cell at (column, row); column 2, row 0 lands at
        // x = 2 * pitch + 10, y = 10. The two identical points give a press and release at one
        // spot.
        points.add(new float[]{column * pitch + 10, row * pitch + 10});
        points.add(points.get(0));
        touch(keypad, points);
    }

    /**
     * Depth-first search that includes the root itself and adds matches to the given list, which
     * it also returns.
     */
    private static <T extends View> List<T> find(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) find(((ViewGroup) view).getChildAt(i), type, found);
        }
        return found;
    }

    @Test
    public void theLockScreenShowsWhatTheEditorSet() {
        ViewGroup window = lock();
        assertEquals(1, find(window, ClockView.class, new ArrayList<>()).size());
        assertEquals(1, find(window, BatteryView.class, new ArrayList<>()).size());
        boolean message = false;
        for (TextView text : find(window, TextView.class, new ArrayList<>())) {
            // Passes if any text view in the window shows the slider message set in the editor.
            message |= text.getText().toString().equals(EditorSettings.getSliderMessage(app));
        }
        assertTrue(message);
        // Without a saved background the first bundled one shows.
        PhotoView background = window.findViewById(R.id.background);
        // PhotoView keeps its image in a private field named bitmap, which is read here by
        // reflection.
        assertNotNull(ReflectionHelpers.getField(background, "bitmap"));
        overlay.destroy();

        // commit() writes synchronously, so the next lock window reads the hidden clock, date and
        // battery and the phone-wallpaper choice.
        app.getSharedPreferences("ui", Context.MODE_PRIVATE).edit().putBoolean("show_time", false)
                .putBoolean("show_date", false).putBoolean("show_battery", false).putLong("use_phone_wp", 1).commit();
        window = lock();
        assertEquals(0, find(window, ClockView.class, new ArrayList<>()).size());
        assertEquals(0, find(window, BatteryView.class, new ArrayList<>()).size());
        // The phone wallpaper shows through instead of a background.
        assertNull(window.findViewById(R.id.background));
    }

    /** Drags the pager's page well past the next page to the right. */
    private static void swipe(View window) {
        List<float[]> points = new ArrayList<>();
        // Eleven points from x = 20 to x = 700 in steps of 68 at a fixed height, so the drag is
        // released far to the right of where it began.
        for (int x = 20; x <= 700; x += 68) points.add(new float[]{x, 200});
        touch(window, points);
    }

    @Test
    public void swipingOffTheMiddlePageUnlocks() {
        swipe(lock());
        assertEquals(Integer.valueOf(0), lastReason(OverlayLockService.getUnlockAction(app)));
    }

    @Test
    public void theRightGestureUnlocks() {
        saveGesture(Z);
        ViewGroup window = lock();
        // The same Z path that was saved is drawn on the gesture overlay.
        touch(window.findViewById(R.id.gestures_overlay), path(Z));
        assertEquals(Integer.valueOf(0), lastReason(OverlayLockService.getUnlockAction(app)));
    }

    @Test
    public void aWrongGestureOffersThePasscodeWhichUnlocks() {
        saveGesture(Z);
        SettingsActivity.savePassword(app, "1234");
        ViewGroup window = lock();
        GestureOverlayView gestures = window.findViewById(R.id.gestures_overlay);
        touch(gestures, path(V));
        // A wrong gesture sends no unlock broadcast at all.
        assertNull(lastReason(OverlayLockService.getUnlockAction(app)));

        View keypad = window.findViewById(R.id.keypad);
        assertFalse(keypad.isShown());
        // The switch to the passcode is the last child of the overlay's grandparent.
        ViewGroup base = (ViewGroup) gestures.getParent().getParent();
        assertTrue(base.getChildAt(base.getChildCount() - 1).performClick());
        shadowOf(getMainLooper()).idle();
        assertFalse(gestures.isShown());
        assertTrue(keypad.isShown());
        tap(keypad, 0, 0);
        tap(keypad, 1, 0);
        tap(keypad, 2, 0);
        // Three taps do not complete the four-digit password saved above, so nothing has been sent
        // yet.
        assertNull(lastReason(OverlayLockService.getUnlockAction(app)));
        tap(keypad, 0, 1);
        // The fourth tap, at the start of the second row, completes the password and unlocks with
        // reason 0.
        assertEquals(Integer.valueOf(0), lastReason(OverlayLockService.getUnlockAction(app)));
    }

    @Test
    public void lockAndUnlockSoundsPlayAndARestartWithTheScreenOffSkipsTheLockSoundOnce() {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every source reports a 100 ms duration with no preparation delay, and shadows are
        // collected in creation order, so the indices below count the players created so far.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        swipe(lock());
        // The first player created plays the unlock sound after the swipe.
        assertEquals(SoundSettingsActivity.getUnlockSoundUri(app), players.get(0).getSourceUri());
        overlay.destroy();
        lock();
        // Locking again after destroying the service creates the second player, for the lock
        // sound.
        assertEquals(SoundSettingsActivity.getLockSoundUri(app), players.get(1).getSourceUri());
        overlay.destroy();

        // The system restarts the sticky locker service with no intent while the screen is off.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        // A null intent is what the system passes when it restarts a sticky service.
        Robolectric.buildService(LockerService.class).create().get().onStartCommand(null, 0, 1);
        assertNotNull(shadowOf(app).getNextStartedService());
        lock();
        // The third player has no source, so the lock sound is skipped for this lock.
        assertNull(players.get(2).getSourceUri());
        // Afterwards the "misc" preferences hold no "rbs" entry, so the skip does not carry over
        // to later locks.
        assertFalse(app.getSharedPreferences("misc", Context.MODE_PRIVATE).contains("rbs"));
    }

    @Test
    public void theAnimationEndSendsTheUnlockRequestWithItsReason() {
        // Each pass sets the animation, locks, requests an unlock with reason 2 and checks when
        // the LockerService unlock broadcast appears.
        for (String name : new String[]{"Fade out", "Windmill", "Drift", "None"}) {
            app.getSharedPreferences("ui", Context.MODE_PRIVATE).edit().putString("unlock_animation", name).commit();
            lock();
            LockerService.sendUnlockedBroadcast(app, 2);
            // Runs only work that is already due, without advancing the clock.
            shadowOf(getMainLooper()).idle();
            boolean animated = !"None".equals(name);
            // Animated variants have not sent the broadcast yet, and only "None" sends it at once;
            // the name serves as the assertion message.
            assertEquals(name, animated ? null : Integer.valueOf(2), lastReason(LockerService.getUnlockAction(app)));
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
            // After one second every variant has sent it with the reason passed in.
            assertEquals(name, Integer.valueOf(2), lastReason(LockerService.getUnlockAction(app)));
            // Clearing broadcasts and destroying the service gives the next animation a fresh
            // start.
            shadowOf(app).clearBroadcastIntents();
            overlay.destroy();
        }
    }
}
