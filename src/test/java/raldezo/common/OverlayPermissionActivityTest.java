/*
 * Robolectric tests of how the app asks for permission to draw over other apps. The first test
 * starts from the free settings screen. While overlay drawing is not allowed, that screen starts
 * OverlayPermissionActivity. Confirming the activity's dialog opens the system's
 * overlay-permission screen for the app's package. A cancelled result there shows a warning toast
 * and finishes the activity. Once the permission is granted, launchIfNeeded starts nothing. The
 * second test fakes an older SDK level and a given manufacturer, and checks that the dialog from
 * requestOemPermission leads to the app's details screen.
 */
package raldezo.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import ana.gesturelock.SettingsActivityFree;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OverlayPermissionActivityTest {
    @Test
    public void askedForWhenMissingAndWarnsWhenStillDenied() {
        // With overlays not yet allowed, setting up the settings screen is expected to start the
        // permission activity. The start goes through the application, so it is read from the
        // application's shadow, not the activity's.
        Activity settings = Robolectric.buildActivity(SettingsActivityFree.class).setup().get();
        Intent launch = shadowOf(settings.getApplication()).getNextStartedActivity();
        assertEquals(OverlayPermissionActivity.class.getName(), launch.getComponent().getClassName());

        // The activity is built from the very intent the settings screen sent, so any extras that
        // screen set reach it.
        Activity activity = Robolectric.buildActivity(OverlayPermissionActivity.class, launch).setup().get();
        // The explanatory dialog must be confirmed before the activity asks the system; without
        // the click, no activity-for-result would be queued.
        clickOk();
        Intent system = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, system.getAction());
        assertEquals("package:ana.gesturelock", system.getDataString());
        // RESULT_CANCELED with no data stands for the user leaving the system screen without
        // granting.
        shadowOf(activity).receiveResult(system, Activity.RESULT_CANCELED, null);
        assertEquals("Permission denied!\nGesture Lock won't work!", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());

        // The permission is granted and the queued starts are cleared first, so a null next start
        // proves launchIfNeeded skipped the request rather than the check reading a leftover
        // intent.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(settings.getApplication()).clearNextStartedActivities();
        OverlayPermissionActivity.launchIfNeeded(settings);
        assertNull(shadowOf(settings.getApplication()).getNextStartedActivity());
    }

    @Test
    public void oemPathOpensTheAppDetails() {
        // The real static build values are kept so the finally block can restore them; otherwise
        // later tests in the same runner would see the faked ones.
        int sdk = Build.VERSION.SDK_INT;
        String maker = Build.MANUFACTURER;
        // Level 22 comes before the runtime overlay setting, and the manufacturer value steers the
        // request to the device-specific path that the test name refers to.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Xiaomi");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The app op is set to MODE_ERRORED for this process's uid and package, so the permission
        // check reads as refused.
        shadowOf((AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(24, android.os.Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ERRORED);
        try {
            OverlayPermissionActivity.requestOemPermission(activity);
        } finally {
            // The values are restored before clickOk. The dialog already exists by then, so the
            // click does not depend on the faked values.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
            ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", maker);
        }
        clickOk();
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:ana.gesturelock", details.getDataString());
    }

    /**
     * Presses the positive button of the most recent dialog, then runs the main looper so that
     * work posted by the click, such as starting an activity, happens before the assertions.
     */
    private static void clickOk() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }
}
