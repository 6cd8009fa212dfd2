package ana.gesturelock;

import android.preference.Preference;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityFreeTest {
    @Test
    public void launcherStartsUnderGestureAppAndShowsItsRows() {
        SettingsActivityFree activity = Robolectric.buildActivity(SettingsActivityFree.class).setup().get();
        assertTrue(activity.getApplication() instanceof GestureApp);
        ListAdapter rows = activity.getListView().getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rows.getCount(); i++) {
            CharSequence title = ((Preference) rows.getItem(i)).getTitle();
            titles.add(title == null ? null : title.toString());
        }
        assertEquals(21, rows.getCount());
        assertTrue(titles.containsAll(java.util.Arrays.asList("Enable locker", "Lock now", "Enable gesture",
                "Screen off timeout", "App notifications", "Time, date and message", "Sound settings")));
        assertNotNull(activity.findViewById(raldezo.common.free.Ids.IdConstants.admob_banner));
    }
}
