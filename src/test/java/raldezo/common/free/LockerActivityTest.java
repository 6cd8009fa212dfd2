package raldezo.common.free;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;

import com.google.android.gms.ads.AdActivity;
import com.google.android.gms.ads.AdListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import raldezo.common.LockerService;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The asset's configuration: d0 3, d 5, refresh 60 seconds, hour 24. The controller's package is
 * instrumented so that its clock is Robolectric's.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "raldezo.common.free")
public class LockerActivityTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowSettings.setCanDrawOverlays(true);
        app.getSharedPreferences("ui", Context.MODE_PRIVATE).edit().putBoolean("enable_locker", true).commit();
    }

    /** Locks through LockerService and starts the LockerActivity it asks for. */
    private LockerActivity lock() {
        Robolectric.buildService(LockerService.class).create().startCommand(0, 1);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(getMainLooper()).idle();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(LockerActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        shadowOf(app).clearNextStartedActivities();
        return Robolectric.buildActivity(LockerActivity.class, intent).setup().get();
    }

    /** Sends unlock requests; returns the ad screen one of them opened, or null. */
    private Intent unlock(int reason, int times) {
        for (int i = 0; i < times; i++) {
            LockerService.sendUnlockRequest(app, reason);
            shadowOf(getMainLooper()).idle();
        }
        return shadowOf(app).getNextStartedActivity();
    }

    private static void close(Intent ad) {
        assertEquals(AdActivity.class.getName(), ad.getComponent().getClassName());
        ActivityController<AdActivity> screen = Robolectric.buildActivity(AdActivity.class, ad).setup();
        screen.get().finish();
        screen.destroy();
    }

    @Test
    public void unlockShowsAnInterstitialInTurnAndTheHostGoesBack() throws Exception {
        LockerActivity host = lock();
        ActivityInfo info = app.getPackageManager().getActivityInfo(host.getComponentName(), 0);
        assertEquals(ActivityInfo.LAUNCH_SINGLE_INSTANCE, info.launchMode);
        // From -3: three unlocks count, the fourth loads the ad, the fifth shows it.
        assertNull(unlock(0, 4));
        assertTrue(shadowOf(host).isTaskMovedToBack());
        close(unlock(0, 1));
        assertNull(unlock(0, 1));
    }

    @Test
    public void onlyReasonsZeroAndTwoCountAndOnlyZeroShows() {
        LockerActivity host = lock();
        assertNull(unlock(1, 9));
        assertTrue(shadowOf(host).isTaskMovedToBack());
        // Dismissals count from -3 and load the ad on the fourth, but never show it.
        assertNull(unlock(2, 6));
        close(unlock(0, 1));
    }

    @Test
    public void afterAnAdCloses_countingRestartsFromDAndLoadingWaitsTheRefresh() {
        lock();
        close(unlock(0, 5));
        // From -5, the sixth unlock could load, but the refresh time has not passed.
        assertNull(unlock(0, 8));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertNull(unlock(0, 1));
        close(unlock(0, 1));
    }

    @Test
    public void leavingThroughAnAdStartsAnAdFreePeriodThatOutlastsARestart() {
        LockerActivity host = lock();
        Intent ad = unlock(0, 5);
        Object interstitial = ReflectionHelpers.getField(ReflectionHelpers.getField(host, "adController"), "interstitial");
        ((AdListener) ReflectionHelpers.getField(interstitial, "adListener")).onAdLeftApplication();
        assertEquals(ShadowSystem.currentTimeMillis() + 24 * 3600 * 1000L,
                app.getSharedPreferences("misc", Context.MODE_PRIVATE).getLong("afe", 0));
        close(ad);

        host.finish();
        lock();
        assertNull(unlock(0, 12));
        shadowOf(getMainLooper()).idleFor(Duration.ofHours(24));
        // The period ends: counting starts from 0, so the next unlock loads and the one after shows.
        assertNull(unlock(0, 2));
        close(unlock(0, 1));
    }
}
