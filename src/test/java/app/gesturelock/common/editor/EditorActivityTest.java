/*
 * Exercises the lock screen layout editor under Robolectric: it shows a photo background, a clock,
 * a message and a battery view, a first-run help dialog, and lets each item be dragged, tapped for
 * its settings panel or reached from a settings menu. Small helpers build raw touch events, wait
 * past the double-tap timeout so a single tap takes effect, and read sizes straight from the "ui"
 * preferences that the panels write. Tests check the views and the stored preferences together,
 * and start the activity again where a setting must outlast a fresh start.
 */
package app.gesturelock.common.editor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.LayerDrawable;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import ana.gesturelock.common.Res;

import com.utils.prefs.Prefs;

import net.margaritov.preference.colorpicker.b;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import raldezo.common.bg.PhotoView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EditorActivityTest {
    /**
     * Runs the full setup and then idles the main looper, so work the activity posts during start
     * has run before a test looks at the views.
     */
    private static EditorActivity start() {
        EditorActivity activity = Robolectric.buildActivity(EditorActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * Builds one MotionEvent with down time and event time both set to now and no meta state, and
     * dispatches it straight to v as if it came from the user.
     */
    private static void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /**
     * A down and an up at the same spot make a tap; the looper is then advanced past the
     * double-tap timeout so a handler that waits out a possible second tap has fired, and the
     * latest dialog, the one the tap opened, is returned.
     */
    private static Dialog tap(View v) {
        touch(v, MotionEvent.ACTION_DOWN, 5, 5);
        touch(v, MotionEvent.ACTION_UP, 5, 5);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 10));
        return ShadowDialog.getLatestDialog();
    }

    /** A tap on a +/- button is one step; the size is saved on release. */
    private static void step(Dialog panel, int id) {
        View button = panel.findViewById(id);
        touch(button, MotionEvent.ACTION_DOWN, 1, 1);
        touch(button, MotionEvent.ACTION_UP, 1, 1);
    }

    /**
     * Reads a float from the "ui" preferences, giving -1 when the key was never written.
     */
    private static float size(String key) {
        return Prefs.getPreferences(RuntimeEnvironment.getApplication(), "ui").getFloat(key, -1);
    }

    @Test
    public void showsTheItemsAndHelpUntilGotIt() {
        EditorActivity activity = start();
        RelativeLayout root = activity.findViewById(Res.ViewIds.root);
        // The photo is the root's first child, so every other item is drawn above it.
        assertTrue(root.getChildAt(0) instanceof PhotoView);
        assertTrue(activity.dateTimeView.getShowTime() && activity.dateTimeView.getShowDate());
        assertSame(root, activity.dateTimeView.getParent());
        // With nothing saved the message shows its default text.
        assertEquals("Slide to unlock", activity.messageView.getText().toString());
        assertSame(root, activity.getBatteryView().getParent());
        // The help dialog shows on a first start; after its positive button is pressed and the
        // shadow's dialog list is reset, a second start opens no dialog at all.
        AlertDialog help = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("OK, got it", help.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        help.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ShadowDialog.reset();
        start();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void theItemsArePlacedFromTheScreensTopAsOnTheLockScreen() {
        int[] at = new int[2];
        // The root starts at y 0 on the screen, so margins measured inside it are also offsets
        // from the screen's top.
        start().findViewById(Res.ViewIds.root).getLocationOnScreen(at);
        assertEquals(0, at[1]);
    }

    @Test
    public void dragStartsAfterTenPixelsAndTheDropSavesTheMargins() {
        EditorActivity activity = start();
        TextView message = activity.messageView;
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) message.getLayoutParams();
        // Down at (100, 300); a move 4 and 3 px away is still under the threshold, so the message
        // keeps its bottom rule.
        touch(message, MotionEvent.ACTION_DOWN, 100, 300);
        touch(message, MotionEvent.ACTION_MOVE, 104, 303);
        assertTrue(params.getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM] != 0);
        // A move 7 and 6 px from the down starts the drag: the bottom rule is removed and the
        // view's current left and top become its margins, so it stays where it was while it turns
        // freely placed.
        touch(message, MotionEvent.ACTION_MOVE, 107, 306);
        assertEquals(0, params.getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM]);
        int left = message.getLeft(), top = message.getTop();
        assertEquals(left, params.leftMargin);
        assertEquals(top, params.topMargin);
        // The offset counts from the move that started the drag, not from the down: from (107,
        // 306) to (127, 296) is 20 px right and 10 px up, which the up saves as msg_x and msg_y.
        touch(message, MotionEvent.ACTION_MOVE, 127, 296);
        touch(message, MotionEvent.ACTION_UP, 127, 296);
        assertEquals(left + 20, Prefs.getInt(activity, "ui", "msg_x", -1));
        assertEquals(top - 10, Prefs.getInt(activity, "ui", "msg_y", -1));
        // After idling, the laid-out left follows the new margin, and a freshly started activity
        // reads the same margin back.
        ShadowLooper.idleMainLooper();
        assertEquals(left + 20, message.getLeft());
        assertEquals(left + 20, ((RelativeLayout.LayoutParams) start().messageView.getLayoutParams()).leftMargin);
    }

    @Test
    public void tapsAndTheSettingsMenuOpenThePanels() {
        EditorActivity activity = start();
        // Each item opens its own panel type when tapped.
        assertTrue(tap(activity.dateTimeView) instanceof DateTimePanel);
        assertTrue(tap(activity.messageView) instanceof MessagePanel);
        assertTrue(tap(activity.getBatteryView()) instanceof BatteryDialog);

        // The settings button opens a popup menu; its listener is called directly for each item,
        // and the dialogs are reset first so the latest dialog is the one that item opened, with
        // the help item giving a plain AlertDialog.
        activity.findViewById(Res.ViewIds.settings).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        PopupMenu.OnMenuItemClickListener listener = shadowOf(menu).getOnMenuItemClickListener();
        int[] items = {Res.ViewIds.dt, Res.ViewIds.slider, Res.ViewIds.battery, Res.ViewIds.help};
        Class<?>[] panels = {DateTimePanel.class, MessagePanel.class, BatteryDialog.class, AlertDialog.class};
        for (int i = 0; i < items.length; i++) {
            ShadowDialog.reset();
            listener.onMenuItemClick(menu.getMenu().findItem(items[i]));
            assertTrue(panels[i].isInstance(ShadowDialog.getLatestDialog()));
        }
    }

    @Test
    public void dateTimePanelTogglesTheClockParts() {
        EditorActivity activity = start();
        Dialog panel = tap(activity.dateTimeView);
        ClockView clock = activity.dateTimeView;
        ((CompoundButton) panel.findViewById(Res.ViewIds.toggle_time)).setChecked(false);
        // Unchecking the time toggle hides only the time and disables the time size buttons.
        assertFalse(clock.getShowTime());
        assertTrue(clock.getShowDate());
        assertFalse(panel.findViewById(Res.ViewIds.time_inc).isEnabled());
        ((CompoundButton) panel.findViewById(Res.ViewIds.toggle_date)).setChecked(false);
        // With both parts off the clock leaves the layout, the activity's field is nulled, and the
        // show-date flag is saved as false.
        assertNull(activity.dateTimeView);
        assertNull(clock.getParent());
        assertFalse(EditorSettings.isShowDate(activity));
        ((CompoundButton) panel.findViewById(Res.ViewIds.toggle_date)).setChecked(true);
        // Turning the date back on restores a clock showing only the date; turning the time on
        // again fills its time text and saves the flag.
        assertTrue(activity.dateTimeView.getShowDate());
        assertFalse(activity.dateTimeView.getShowTime());
        assertNotNull(activity.dateTimeView.getDate());
        ((CompoundButton) panel.findViewById(Res.ViewIds.toggle_time)).setChecked(true);
        assertNotNull(activity.dateTimeView.getTime());
        assertTrue(EditorSettings.isShowTime(activity));
    }

    @Test
    public void dateTimePanelStylesAndPlacesTheClock() {
        EditorActivity activity = start();
        Dialog panel = tap(activity.dateTimeView);
        ClockView clock = activity.dateTimeView;

        // Each tap is a single step saved on release, bringing the time size to 65 and the date
        // size to 17 from their starting values.
        step(panel, Res.ViewIds.time_inc);
        assertEquals(65f, size("time_size"), 0f);
        step(panel, Res.ViewIds.date_dec);
        assertEquals(17f, size("date_size"), 0f);

        // Accepting the colour dialog the button opens saves, under time_color, the colour the
        // clock now shows.
        panel.findViewById(Res.ViewIds.time_color).performClick();
        b picker = (b) ShadowDialog.getLatestDialog();
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(clock.getTimeColor(), Prefs.getInt(activity, "ui", "time_color", 0));

        // Replacing the static fontNames list gives the picker exactly one known entry, whatever
        // fonts are otherwise available.
        ReflectionHelpers.setStaticField(FontPickerDialog.class, "fontNames", new String[] {"Sample.ttf"});
        panel.findViewById(Res.ViewIds.time_font).performClick();
        FontPickerDialog fonts = (FontPickerDialog) ShadowDialog.getLatestDialog();
        // The font list previews each font with the clock's current time text.
        assertEquals(clock.getTime(), fonts.adapter.previewText);
        ListView list = fonts.findViewById(Res.ViewIds.list);
        // The shadow list must be populated before an item can be clicked; picking the first entry
        // saves it as the time font and closes the picker.
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(0);
        assertEquals("Sample.ttf", EditorSettings.getTimeFont(activity));
        assertFalse(fonts.isShowing());

        ((CompoundButton) panel.findViewById(Res.ViewIds.time_format)).setChecked(true);
        // Checking the format switch saves the 24-hour flag.
        assertTrue(EditorSettings.isTimeFormat24(activity));
        ((Spinner) panel.findViewById(Res.ViewIds.date_format)).setSelection(2);
        // The spinner's selection reaches its listener through a posted callback, hence the idle;
        // position 2 is saved as the string "2".
        ShadowLooper.idleMainLooper();
        assertEquals("2", EditorSettings.getDateFormat(activity));

        RadioGroup position = panel.findViewById(Res.ViewIds.timePosition);
        RadioGroup alignment = panel.findViewById(Res.ViewIds.dtAlignment);
        // Four position choices and three alignment choices; each is found by its tag, and
        // checking one saves that tag unchanged.
        assertEquals(4, position.getChildCount());
        assertEquals(3, alignment.getChildCount());
        position.check(position.findViewWithTag("l").getId());
        alignment.check(alignment.findViewWithTag("e").getId());
        assertEquals("l", EditorSettings.getTimePosition(activity));
        assertEquals("e", EditorSettings.getAlignment(activity));
        // The first alignment option is drawn rotated by 90 degrees.
        assertEquals(90f, alignment.getChildAt(0).getRotation(), 0f);
        // The checked option draws the check mark over its image.
        LayerDrawable checkedOption = (LayerDrawable) position.findViewWithTag("l").getBackground().getCurrent();
        // The checked state's drawable is a layer list whose second layer comes from the checked
        // resource.
        assertEquals(Res.Drawables.checked, shadowOf(checkedOption.getDrawable(1)).getCreatedFromResId());

        // Centring both ways sets both centre rules on the clock, saves dt_v, and leaves no dt_x
        // margin stored.
        panel.findViewById(Res.ViewIds.dt_center_v).performClick();
        panel.findViewById(Res.ViewIds.dt_center_h).performClick();
        int[] rules = ((RelativeLayout.LayoutParams) clock.getLayoutParams()).getRules();
        assertTrue(rules[RelativeLayout.CENTER_VERTICAL] != 0 && rules[RelativeLayout.CENTER_HORIZONTAL] != 0);
        assertTrue(Prefs.getBoolean(activity, "ui", "dt_v", false));
        assertFalse(Prefs.contains(activity, "ui", "dt_x"));
    }

    @Test
    public void messagePanelEditsTheMessage() {
        EditorActivity activity = start();
        Dialog panel = tap(activity.messageView);
        TextView message = activity.messageView;
        EditText field = panel.findViewById(Res.ViewIds.slider);
        field.setText("Hello");
        // IME done applies the text; an empty field falls back to the default message.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Hello", message.getText().toString());
        field.setText("");
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Slide to unlock", message.getText().toString());

        panel.findViewById(Res.ViewIds.msg_color).performClick();
        b picker = (b) ShadowDialog.getLatestDialog();
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The accepted colour is saved under slider_color and matches the message's current text
        // colour.
        assertEquals(message.getCurrentTextColor(), Prefs.getInt(activity, "ui", "slider_color", 0));
        panel.findViewById(Res.ViewIds.msg_font).performClick();
        // The font picker previews with the message text, the default again after the empty entry
        // above.
        assertEquals("Slide to unlock", ((FontPickerDialog) ShadowDialog.getLatestDialog()).adapter.previewText);

        step(panel, Res.ViewIds.msg_inc);
        // One step brings the message size to 19.
        assertEquals(19f, size("slider_size"), 0f);
        panel.findViewById(Res.ViewIds.msg_center_v).performClick();
        // Vertical centring sets the rule and saves msg_v.
        assertTrue(((RelativeLayout.LayoutParams) message.getLayoutParams()).getRules()[RelativeLayout.CENTER_VERTICAL] != 0);
        assertTrue(Prefs.getBoolean(activity, "ui", "msg_v", false));

        ((CompoundButton) panel.findViewById(Res.ViewIds.toggle)).setChecked(false);
        // Unchecking the toggle removes the message from the layout and nulls the field; checking
        // it again puts a message view back in a parent.
        assertNull(activity.messageView);
        assertNull(message.getParent());
        ((CompoundButton) panel.findViewById(Res.ViewIds.toggle)).setChecked(true);
        assertNotNull(activity.messageView.getParent());
    }

    @Test
    public void batteryDialogSizesFrom24To72AndResetsThePosition() {
        EditorActivity activity = start();
        // A saved battery_x is seeded so the reset below has a stored value to remove.
        Prefs.putInt(activity, "ui", "battery_x", 50);
        Dialog panel = tap(activity.getBatteryView());
        step(panel, Res.ViewIds.inc);
        // One increment from the starting size gives 32; two decrements from there end at 24, the
        // lower bound.
        assertEquals(32f, size("battery_size"), 0f);
        step(panel, Res.ViewIds.dec);
        step(panel, Res.ViewIds.dec);
        assertEquals(24f, size("battery_size"), 0f);
        View inc = panel.findViewById(Res.ViewIds.inc);
        // Holding inc for the long-press timeout plus a further 150 * 10 ms keeps stepping until
        // the size stops at the upper bound of 72.
        touch(inc, MotionEvent.ACTION_DOWN, 1, 1);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 150 * 10));
        touch(inc, MotionEvent.ACTION_UP, 1, 1);
        assertEquals(72f, size("battery_size"), 0f);

        // Resetting the position deletes battery_x and sets the view's left margin back to 0.
        panel.findViewById(Res.ViewIds.reset_position).performClick();
        assertFalse(Prefs.contains(activity, "ui", "battery_x"));
        assertEquals(0, ((RelativeLayout.LayoutParams) activity.getBatteryView().getLayoutParams()).leftMargin);

        ((CompoundButton) panel.findViewById(Res.ViewIds.toggle)).setChecked(false);
        // Unchecking the toggle removes the battery view and saves the show flag as false.
        assertNull(activity.getBatteryView());
        assertFalse(EditorSettings.isShowBattery(activity));
    }

    @Test
    public void notificationPreviewOpensAResizeFrameWhoseArrangementIsSaved() {
        Context app = RuntimeEnvironment.getApplication();
        // Listing the app's notification service as an enabled listener in the secure setting is
        // what makes the editor show the notification preview.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                "ana.gesturelock/raldezo.notification.NotificationService");
        EditorActivity activity = start();
        RelativeLayout root = activity.findViewById(Res.ViewIds.root);
        View preview = root.findViewById(Res.ViewIds.tip);
        assertNotNull(preview);
        // The preview's bounds are saved as the arrangement {left, top, width, height, right}, so
        // index 1 is its top and index 3 its height.
        int[] saved = EditorSettings.getArrangement(activity);
        assertEquals(preview.getTop(), saved[1]);
        assertEquals(preview.getHeight(), saved[3]);

        tap(preview);
        ResizeOverlayView frame = activity.previewPopup;
        assertNotNull(frame);
        // Dragging the frame's bottom-right corner 10 px left and 30 px down narrows the preview
        // by 10 and makes it 30 taller than the saved size, and the new height is saved.
        touch(frame, MotionEvent.ACTION_DOWN, preview.getRight(), preview.getBottom());
        touch(frame, MotionEvent.ACTION_MOVE, preview.getRight() - 10, preview.getBottom() + 30);
        touch(frame, MotionEvent.ACTION_UP, preview.getRight() - 10, preview.getBottom() + 30);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) preview.getLayoutParams();
        assertEquals(saved[2] - 10, params.width);
        assertEquals(saved[3] + 30, params.height);
        int[] arrangement = EditorSettings.getArrangement(activity);
        assertEquals(params.height, arrangement[3]);
        // The saved right value is the gap between the preview's right edge and the root's: root
        // width minus width minus left margin.
        assertEquals(root.getWidth() - params.width - params.leftMargin, arrangement[4]);

        // A touch away from the preview, at (1, 1), closes the frame and detaches it; tapping the
        // preview again builds a new frame instead of reusing the old one.
        touch(frame, MotionEvent.ACTION_DOWN, 1, 1);
        assertNull(activity.previewPopup);
        assertNull(frame.getParent());
        tap(preview);
        assertNotNull(activity.previewPopup);
        assertTrue(activity.previewPopup != frame);
    }
}
