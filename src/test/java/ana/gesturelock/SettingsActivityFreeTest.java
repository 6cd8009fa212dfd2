/*
 * Robolectric checks of the free settings screens. The launcher activity runs under GestureApp and
 * lists its preference rows. It and the sound screen it opens each show a laid-out banner below
 * the list. The pro menu item starts a store view intent. Each activity is driven through its full
 * lifecycle by setup(), and started intents are taken from the shadow instead of being launched.
 */
package ana.gesturelock;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import raldezo.common.free.Ids;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityFreeTest {

    /** The banner is shown once its ad has loaded, under the screen's list. */
    private static void assertBannerShown(Activity activity) {
        View banner = activity.findViewById(Ids.IdConstants.admob_banner);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // A positive height shows that layout has run and the loaded banner takes up space; a
        // visibility check alone would also pass for an empty view.
        assertTrue(banner.getHeight() > 0);
        ListView list = activity.findViewById(android.R.id.list);
        // The list must end at or above the banner's top edge, so no part of the list sits behind
        // the banner.
        assertTrue(list.getBottom() <= banner.getTop());
    }

    @Test
    public void launcherStartsUnderGestureAppAndShowsItsRows() {
        SettingsActivityFree activity = Robolectric.buildActivity(SettingsActivityFree.class).setup().get();
        assertTrue(activity.getApplication() instanceof GestureApp);
        ListAdapter rows = activity.getListView().getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rows.getCount(); i++) {
            CharSequence title = ((Preference) rows.getItem(i)).getTitle();
            // A row without a title is kept as null, so titles stays aligned with the adapter
            // positions.
            titles.add(title == null ? null : title.toString());
        }
        // The exact count fixes the length of the whole list, while containsAll checks only the
        // titles named here, in any order.
        assertEquals(21, rows.getCount());
        assertTrue(titles.containsAll(Arrays.asList("Enable locker", "Lock now", "Enable gesture",
                "Screen off timeout", "App notifications", "Time, date and message", "Sound settings")));
    }

    @Test
    public void bothSettingsScreensShowABanner() {
        PreferenceActivity settings = Robolectric.buildActivity(SettingsActivityFree.class).setup().get();
        assertBannerShown(settings);

        ListView list = settings.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // The row is found by its key, not its position, so moving rows around the screen
            // leaves this click pointing at the sound settings.
            if ("sound_settings".equals(((Preference) adapter.getItem(i)).getKey())) {
                // A null view is passed; only the position and the id are used to pick the clicked
                // row.
                list.performItemClick(null, i, adapter.getItemId(i));
            }
        }
        // Robolectric records the started intent instead of launching it; the sound screen is then
        // built from that intent, so it gets whatever extras were set.
        Intent sound = shadowOf(settings).getNextStartedActivity();
        assertEquals(SettingsSoundActivityFree.class.getName(), sound.getComponent().getClassName());
        assertBannerShown(Robolectric.buildActivity(SettingsSoundActivityFree.class, sound).setup().get());
    }

    @Test
    public void theProItemOpensTheProStorePage() {
        SettingsActivityFree settings = Robolectric.buildActivity(SettingsActivityFree.class).setup().get();
        assertTrue(shadowOf(settings).clickMenuItem(R.id.pro));
        Intent store = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("market://details?id=ana.gesturelock.pro"), store.getData());
    }
}
