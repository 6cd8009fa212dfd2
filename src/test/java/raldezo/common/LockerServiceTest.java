/*
 * Drives LockerService and OverlayLockService under Robolectric, with overlays permitted and the
 * locker enabled in the "ui" preferences. Broadcasts for screen off and on, calls, alarms, boot
 * and the lock-now action are sent and the main looper idled; the tests then read which activity
 * or service the locker asked to start or stop, the windows added through the window manager, the
 * wake lock state and the unlock broadcasts. Robolectric does not start a requested service by
 * itself, so startOverlay plays the system's part by building the overlay from the recorded
 * intent.
 */
package raldezo.common;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.List;

import ana.gesturelock.common.Locker;
import raldezo.common.free.LockerActivity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LockerServiceTest {
    private Application app;

    /**
     * Each test starts with overlay drawing allowed and enable_locker set to true.
     */
    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowSettings.setCanDrawOverlays(true);
        ui().putBoolean("enable_locker", true).commit();
    }

    /**
     * An editor for the "ui" preferences, where the tests put the locker's options before starting
     * it.
     */
    private android.content.SharedPreferences.Editor ui() {
        return app.getSharedPreferences("ui", Context.MODE_PRIVATE).edit();
    }

    private ServiceController<LockerService> startLocker(Intent intent) {
        // Creates the service and delivers one start command with flags 0 and start id 1.
        return Robolectric.buildService(LockerService.class, intent).create().startCommand(0, 1);
    }

    /**
     * Sends the broadcast and idles the main looper so receivers on that looper have run before
     * the test checks anything.
     */
    private void send(String action) {
        app.sendBroadcast(new Intent(action));
        shadowOf(getMainLooper()).idle();
    }

    /** Starts the overlay service the locker asked for, as the system would, and returns its window. */
    static ServiceController<OverlayLockService> startOverlay(Application app) {
        // Fails unless the next started service is the overlay, so each call also checks that the
        // locker asked for it.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(OverlayLockService.class.getName(), intent.getComponent().getClassName());
        ServiceController<OverlayLockService> overlay = Robolectric.buildService(OverlayLockService.class, intent)
                .create().startCommand(0, 1);
        shadowOf(getMainLooper()).idle();
        return overlay;
    }

    /**
     * The views added through the window manager's shadow, which are the overlay windows now
     * shown.
     */
    static List<View> windows(Application app) {
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    private int lastUnlockReason() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The last sent broadcast must be the locker's unlock action; its reason extra is
        // returned, or -1 when absent.
        Intent last = sent.get(sent.size() - 1);
        assertEquals(LockerService.getUnlockAction(app), last.getAction());
        return last.getIntExtra("extra.UNLOCK_REASON", -1);
    }

    @Test
    public void screenOffLocksAfterTheDelay() {
        ui().putString("lock_delay", "5").commit();
        startLocker(new Intent(app, LockerService.class));
        send(Intent.ACTION_SCREEN_OFF);
        // With a 5 s delay, screen off starts nothing yet and holds a wake lock through the delay.
        assertNull(shadowOf(app).peekNextStartedService());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        // Once five seconds pass, LockerActivity is started first and then the overlay, which adds
        // one window tagged with a Locker.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(LockerActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        startOverlay(app);
        List<View> views = windows(app);
        assertEquals(1, views.size());
        assertTrue(views.get(0).getTag() instanceof Locker);
        // The overlay's "locked" broadcast lets the wake lock go.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void callUnlocksAndTheLockReturnsAfterIt() {
        startLocker(new Intent(app, LockerService.class));
        send(Intent.ACTION_SCREEN_OFF);
        ServiceController<OverlayLockService> overlay = startOverlay(app);

        Intent ringing = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        ringing.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING);
        app.sendBroadcast(ringing);
        shadowOf(getMainLooper()).idle();
        // A ringing call sends the unlock broadcast with reason 1 and stops the overlay;
        // destroying that service removes its window.
        assertEquals(1, lastUnlockReason());
        assertEquals(OverlayLockService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        overlay.destroy();
        assertTrue(windows(app).isEmpty());

        Intent idle = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        idle.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE);
        // When the call state turns idle the locker asks for the overlay again.
        app.sendBroadcast(idle);
        shadowOf(getMainLooper()).idle();
        startOverlay(app);
        assertEquals(1, windows(app).size());
    }

    @Test
    public void anUnlockFromASenderWithoutTheLockersPermissionIsIgnoredButAnAlarmIsNot() {
        startLocker(new Intent(app, LockerService.class));
        send(Intent.ACTION_SCREEN_OFF);
        startOverlay(app);
        // Robolectric takes the sender's permissions from its requested ones; here it lacks the locker's.
        PackageInfo sender = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        sender.requestedPermissions = new String[0];

        // The locker's own unlock action now fails the permission check, so no service is stopped;
        // the alarm broadcast still unlocks with reason 1.
        send(LockerService.getUnlockAction(app));
        assertNull(shadowOf(app).getNextStoppedService());
        send("com.android.deskclock.ALARM_ALERT");
        assertEquals(1, lastUnlockReason());
    }

    @Test
    public void lockNowBootAndRestart() {
        ServiceController<LockerService> locker = startLocker(new Intent(app, LockerService.class));
        // The lock-now action, prefixed with the package name, asks for the overlay at once.
        send(app.getPackageName() + ".action.LOCK_NOW");
        startOverlay(app);

        // The locker starts itself again after onDestroy while it is enabled.
        locker.destroy();
        assertEquals(LockerService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        // A boot with the locker enabled starts the service with the lock-on-boot extra, which locks.
        send(Intent.ACTION_BOOT_COMPLETED);
        Intent boot = shadowOf(app).getNextStartedService();
        assertTrue(boot.getBooleanExtra("extra.LOCK_ON_BOOT", false));
        startLocker(boot);
        assertEquals(OverlayLockService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void stableModeKeepsTheServiceInTheForeground() {
        ui().putBoolean("notification", true).commit();
        LockerService service = startLocker(new Intent(app, LockerService.class)).get();
        // With the notification option set, the service runs in the foreground under the
        // notification id 51202.
        assertEquals(51202, shadowOf(service).getLastForegroundNotificationId());
    }

    @Test
    public void delayZeroLocksAtOnceWithoutAWakeLock() {
        ui().putString("lock_delay", "0").commit();
        startLocker(new Intent(app, LockerService.class));
        send(Intent.ACTION_SCREEN_OFF);
        // A delay of 0 asks for the overlay right at screen off, and no wake lock is ever created.
        assertEquals(OverlayLockService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertNull(ShadowPowerManager.getLatestWakeLock());
    }

    @Test
    public void screenOnBeforeTheDelayCancelsIt() {
        ui().putString("lock_delay", "5").commit();
        startLocker(new Intent(app, LockerService.class));
        send(Intent.ACTION_SCREEN_OFF);
        // Screen on within the delay cancels the pending lock: ten seconds later nothing has
        // started and the wake lock is released.
        send(Intent.ACTION_SCREEN_ON);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void alarmUnlocksAndItsEndLocksAgain() {
        startLocker(new Intent(app, LockerService.class));
        send(Intent.ACTION_SCREEN_OFF);
        startOverlay(app);

        send("com.android.deskclock.ALARM_ALERT");
        assertEquals(1, lastUnlockReason());
        // The alarm unlocks with reason 1 and leaves the key "au" in the "misc" preferences while
        // it rings.
        assertTrue(app.getSharedPreferences("misc", Context.MODE_PRIVATE).contains("au"));
        // While the alarm rings, a screen off or "lock now" does not lock.
        send(Intent.ACTION_SCREEN_OFF);
        send(app.getPackageName() + ".action.LOCK_NOW");
        assertNull(shadowOf(app).getNextStartedService());

        // The alarm's snooze ends the hold: the overlay is requested again and "au" is removed.
        send("com.android.deskclock.ALARM_SNOOZE");
        startOverlay(app);
        assertFalse(app.getSharedPreferences("misc", Context.MODE_PRIVATE).contains("au"));
    }

    @Test
    public void screenOffTimeoutIsAppliedWhileLockedAndRestoredAfter() {
        // The system timeout is 60000 ms and the locker's option 15000 ms; the option applies
        // while the overlay runs and the old value comes back once it is destroyed.
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 60000);
        ui().putString("screen_off_timeout", "15000").commit();
        startLocker(new Intent(app, LockerService.class));
        send(Intent.ACTION_SCREEN_OFF);
        ServiceController<OverlayLockService> overlay = startOverlay(app);
        assertEquals(15000, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, -1));

        overlay.destroy();
        assertEquals(60000, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, -1));
    }
}
