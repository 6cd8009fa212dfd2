/*
 * Tests the settings screen's connect row. The rate button opens the app's store page. Share and
 * feedback each start an intent that carries the real send intent in its EXTRA_INTENT extra. A
 * long press on each button is consumed and shows a toast naming what the button does.
 */
package raldezo.common.utils;

import android.content.Intent;
import android.view.View;

import ana.gesturelock.SettingsActivityFree;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import raldezo.common.ResourceIds.ViewIds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConnectPreferenceTest {
    @Test
    public void rateShareAndFeedbackButtons() {
        SettingsActivityFree activity = Robolectric.buildActivity(SettingsActivityFree.class).setup().get();
        // getView is given a null convertView, so the row is built fresh in the settings list.
        View row = activity.findPreference("connect").getView(null, activity.getListView());
        // Starts made during setup are cleared, so next() returns only what each button starts.
        shadowOf(activity.getApplication()).clearNextStartedActivities();

        row.findViewById(ViewIds.rate).performClick();
        assertEquals("market://details?id=ana.gesturelock", next(activity).getDataString());

        row.findViewById(ViewIds.share).performClick();
        // The started intent wraps the ACTION_SEND intent, as a chooser does, so the test unwraps
        // it.
        Intent share = next(activity).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(activity.getString(raldezo.common.ResourceIds.StringIds.share_message), share.getStringExtra(Intent.EXTRA_TEXT));

        row.findViewById(ViewIds.feedback).performClick();
        Intent mail = next(activity).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // Only the start of the mail address is fixed. The body varies with the device, so only
        // its encoded "Android: " label is checked.
        assertTrue(mail.getDataString().startsWith("mailto:feedback@example.com?subject=Gesture Lock 6.9.1 feedback&body="));
        assertTrue(mail.getData().toString().contains(android.net.Uri.encode("Android: ")));

        String[] names = {"rate the app", "share the app", "send feedback"};
        int[] ids = {ViewIds.rate, ViewIds.share, ViewIds.feedback};
        for (int i = 0; i < ids.length; i++) {
            // performLongClick returns true only when a long-click listener consumed the press.
            assertTrue(row.findViewById(ids[i]).performLongClick());
            assertEquals(names[i], ShadowToast.getTextOfLatestToast());
        }
    }

    /**
     * Starts are read from the application's shadow.
     */
    private static Intent next(SettingsActivityFree activity) {
        return shadowOf(activity.getApplication()).getNextStartedActivity();
    }
}
