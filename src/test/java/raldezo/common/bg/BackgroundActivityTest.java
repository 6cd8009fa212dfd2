/*
 * Robolectric tests of the background chooser, reached the way a user reaches it. Helpers open it
 * through the settings row, find cells and the live-wallpaper button by their place in the layout,
 * feed synthetic touches, and make test images. The tests cover choosing and panning a bundled
 * image, and saving the crop as the wallpaper file that the chooser shows when reopened. They also
 * cover toggling the controls with a tap, picking a gallery image after the storage permission, a
 * set with nothing changed, the crop at both pan extremes, BitmapLoader's sampling sizes, and the
 * live-wallpaper button's states. Async saves run inline, so each test can check the file as soon
 * as the set click returns.
 */
package raldezo.common.bg;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.Preference;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;

import com.utils.prefs.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import ana.gesturelock.SettingsActivityFree;
import raldezo.common.ResourceIds;
import raldezo.common.utils.UiSettings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The background chooser, opened from the settings row as a user opens it. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundActivityTest {
    /**
     * Used for the cache files, the preferences and the wallpaper file's location.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // A paused async task then runs at once when executed, so the file exists before the
        // assertions that follow a set click.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // the save runs on the test's thread
    }

    private BackgroundActivity open() {
        SettingsActivityFree settings = Robolectric.buildActivity(SettingsActivityFree.class).setup().get();
        Preference row = settings.findPreference("change_background");
        // The row's listener is called directly, as a click would. The intent it starts is read
        // from the settings activity's shadow and used to build the chooser, so anything the
        // settings code put in it reaches the chooser.
        row.getOnPreferenceClickListener().onPreferenceClick(row);
        BackgroundActivity activity = Robolectric.buildActivity(BackgroundActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        // Work posted during setup, such as showing the first image, finishes before the caller
        // reads the photo view.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static View cell(Activity activity, int i) {
        // Only children that are laid out are counted. The tests use position 0 to start a gallery
        // pick and later positions to choose other backgrounds.
        return ((RecyclerView) activity.findViewById(ResourceIds.ViewIds.bgs)).getChildAt(i);
    }

    private static Button liveButton(Activity activity) {
        // Depends on the layout: the live-wallpaper button is the second child of the list's
        // parent.
        return (Button) ((ViewGroup) activity.findViewById(ResourceIds.ViewIds.bgs).getParent()).getChildAt(1);
    }

    private static void draw(View view) {
        // Draws into an off-screen bitmap the size of the view. The view must already be laid out,
        // because Bitmap.createBitmap throws when the width or height is zero.
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    private static void touch(View view, int action, float x, float y, long down, long time) {
        // A single-pointer event with no meta state; it is recycled after dispatch so the pooled
        // object can be reused.
        MotionEvent event = MotionEvent.obtain(down, time, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Drags by (dx, dy) in two moves, as a quick finger does between two frames, then redraws. */
    private static void drag(View view, float dx, float dy) {
        // All four events share the down time t. The up comes at t + 60, at the same place as the
        // last move, so it adds no movement of its own.
        long t = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, 100, 100, t, t);
        touch(view, MotionEvent.ACTION_MOVE, 100 + dx / 2, 100 + dy / 2, t, t + 25);
        touch(view, MotionEvent.ACTION_MOVE, 100 + dx, 100 + dy, t, t + 50);
        touch(view, MotionEvent.ACTION_UP, 100 + dx, 100 + dy, t, t + 60);
        draw(view);
    }

    private static Bitmap halves(int width, int height, boolean sideBySide) {
        int[] colors = new int[width * height];
        for (int i = 0; i < colors.length; i++) {
            // Side by side, a pixel is in the first half when its column i % width is below width
            // / 2. Otherwise it is in the first half when its row i / width is below height / 2.
            // For width 400, column 199 is red and column 200 is green.
            boolean first = sideBySide ? i % width < width / 2 : i / width < height / 2;
            colors[i] = first ? Color.RED : Color.GREEN;
        }
        return Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888);
    }

    private File png(String name, int width, int height) throws IOException {
        // Kept in the cache directory so Uri.fromFile can point at it. Reusing a name overwrites
        // the earlier file.
        File file = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A blank bitmap, because only the dimensions matter to the tests. PNG is lossless, so
            // the quality of 100 has no effect.
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static void assertColor(int expected, int actual) {
        // Each colour channel may differ by up to 24, allowing for scaling and re-encoding of the
        // saved wallpaper. Alpha is not compared.
        assertEquals(Color.red(expected), Color.red(actual), 24);
        assertEquals(Color.green(expected), Color.green(actual), 24);
        assertEquals(Color.blue(expected), Color.blue(actual), 24);
    }

    @Test
    public void aChosenPannedBackgroundIsSavedAndShownFromThen() {
        BackgroundActivity activity = open();
        PhotoView photo = activity.photoView;
        draw(photo);
        // The top-left pixel of the crop shown for the first bundled image, kept to prove that the
        // later choice changes the picture.
        int firstBundled = photo.getBitmap().getPixel(0, 0);

        // Cell 2 chooses another bundled image.
        cell(activity, 2).performClick();
        draw(photo);
        int chosen = photo.getBitmap().getPixel(0, 0);
        assertNotEquals(firstBundled, chosen);
        // The bundled images are taller than the screen: filled across, panned up and down.
        assertEquals(photo.getWidth(), photo.getBitmap().getWidth() * photo.transform.scale, 1f);
        // The offset before any drag is the centred position.
        float centred = photo.transform.offset;
        drag(photo, 0, 30);
        draw(photo);
        // A 30-pixel drag down moves the offset by exactly 30, so panning follows the finger one
        // to one in view pixels.
        assertEquals(centred + 30, photo.transform.offset, 0.01f);
        // The crop as it stands after the pan, to compare with what is shown after reopening.
        Bitmap crop = photo.getBitmap();

        // Setting writes the crop and finishes. The looper is idled so any step posted after the
        // save has run.
        activity.findViewById(ResourceIds.ViewIds.set_background).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
        assertTrue(PhotoView.getWallpaperFile(app).length() > 0);

        // The reopened chooser shows the saved file. Its size equals the crop and its top-left
        // colour is near the chosen image's, within assertColor's tolerance.
        PhotoView shown = open().photoView;
        draw(shown);
        assertEquals(crop.getWidth(), shown.getBitmap().getWidth());
        assertEquals(crop.getHeight(), shown.getBitmap().getHeight());
        assertColor(chosen, shown.getBitmap().getPixel(0, 0));
    }

    @Test
    public void aTapTogglesTheControlPanel() {
        BackgroundActivity activity = open();
        // The control panel is taken to be the set button's parent.
        View panel = (View) activity.findViewById(ResourceIds.ViewIds.set_background).getParent();
        // The first tap hides the panel (GONE) and the second shows it again (VISIBLE).
        for (int visibility : new int[] {View.GONE, View.VISIBLE}) {
            long t = SystemClock.uptimeMillis();
            touch(activity.photoView, MotionEvent.ACTION_DOWN, 50, 50, t, t);
            touch(activity.photoView, MotionEvent.ACTION_UP, 50, 50, t, t + 20);
            // Idling past the double-tap timeout lets a detector that waits for a possible second
            // tap treat the touch as a single tap.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 10));
            assertEquals(visibility, panel.getVisibility());
        }
    }

    @Test
    public void pickImageAsksForStorageThenShowsThePickedImage() throws IOException {
        BackgroundActivity activity = open();
        ShadowActivity shadow = shadowOf(activity);
        String[] storage = {Manifest.permission.READ_EXTERNAL_STORAGE};
        // Cell 0 asks for READ_EXTERNAL_STORAGE before it opens any picker.
        cell(activity, 0).performClick();
        ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
        assertArrayEquals(storage, asked.requestedPermissions);
        // The loop empties the queue of started activities, so the later null check sees only what
        // the denial might start.
        while (shadow.getNextStartedActivity() != null) { } // the system's permission screen
        activity.onRequestPermissionsResult(asked.requestCode, storage, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("Cannot pick image from gallery.", ShadowToast.getTextOfLatestToast());
        assertNull(shadow.getNextStartedActivity());

        activity.onRequestPermissionsResult(asked.requestCode, storage, new int[] {PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());

        // A 1000x200 image is wider than the screen, so it fills the height and pans across. The
        // crop keeps all 200 rows of the source.
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png("wide.png", 1000, 200))));
        draw(activity.photoView);
        assertTrue("filled along its height, panned across", activity.photoView.transform.horizontal);
        assertEquals(200, activity.photoView.getBitmap().getHeight());
    }

    @Test
    public void setWithNothingChangedJustCloses() {
        BackgroundActivity activity = open();
        draw(activity.photoView);
        // A drag of a tenth of a pixel counts as no change, so the set button only closes the
        // chooser and writes no wallpaper file.
        drag(activity.photoView, 0, 0.1f);
        activity.findViewById(ResourceIds.ViewIds.set_background).performClick();
        assertTrue(activity.isFinishing());
        assertFalse(PhotoView.getWallpaperFile(app).exists());
    }

    @Test
    public void theCropFollowsThePanToEitherEnd() {
        PhotoView photo = open().photoView;
        for (boolean wide : new boolean[] {true, false}) {
            // The first pass uses a 400x100 image that is red on the left and green on the right.
            // The second uses a 100x400 image that is red on top and green below.
            photo.setBitmap(wide ? halves(400, 100, true) : halves(100, 400, false));
            draw(photo);
            // A drag far past the image is clamped at one end, so the crop starts in the red half.
            // The drag of -4000 clamps at the other end. With both corners green there, the crop
            // lies wholly in the green half at this screen shape.
            drag(photo, 2000, 2000);
            Bitmap start = photo.getBitmap();
            assertEquals(Color.RED, start.getPixel(0, 0));
            drag(photo, -4000, -4000);
            Bitmap end = photo.getBitmap();
            assertEquals(Color.GREEN, end.getPixel(end.getWidth() - 1, end.getHeight() - 1));
            assertEquals(Color.GREEN, end.getPixel(0, 0));
            // The crop keeps the screen's shape, in the source's pixels.
            float screen = 1f * photo.getWidth() / photo.getHeight();
            // The 0.02 tolerance allows for rounding the crop to whole pixels.
            assertEquals(screen, 1f * end.getWidth() / end.getHeight(), 0.02f);
        }
    }

    @Test
    public void bitmapLoaderSamplesThenScalesTheFittingSideToTheRequest() throws IOException {
        // Each case is {input width, input height, expected width, expected height} for a 100x100
        // request. For example, 500x250 becomes 200x100: the shorter side is brought to 100 and
        // the ratio is kept. 60x40 is not enlarged. 1000x100 stays as it is, because its short
        // side is already 100.
        int[][] cases = {{500, 250, 200, 100}, {250, 500, 100, 200}, {60, 40, 60, 40}, {1000, 100, 1000, 100}};
        for (int[] c : cases) {
            Uri uri = Uri.fromFile(png("in.png", c[0], c[1]));
            Bitmap out = new BitmapLoader.UriBitmapLoader(uri, 100, 100, app).decodeSampled();
            assertEquals(c[0] + "x" + c[1], c[2] + "x" + c[3], out.getWidth() + "x" + out.getHeight());
        }
        // A missing asset gives null instead of an exception.
        assertNull(new BitmapLoader.AssetBitmapLoader("bg/none.png", 100, 100, app).decodeSampled());
    }

    @Test
    public void theLiveWallpaperButtonFollowsItsStates() {
        // While the status bar is shown, the button reads "Enable live wallpaper", and a click
        // opens a dialog with that title instead of switching modes.
        Prefs.putBoolean(app, "ui", "show_status_bar", true);
        BackgroundActivity activity = open();
        assertEquals("Enable live wallpaper", liveButton(activity).getText().toString());
        liveButton(activity).performClick();
        assertEquals("Enable live wallpaper", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // With the status bar hidden, the first click switches to pick mode. The window then shows
        // the system wallpaper behind it. Choosing cell 1 leaves that mode again.
        Prefs.putBoolean(app, "ui", "show_status_bar", false);
        activity = open();
        Button live = liveButton(activity);
        assertEquals("Use live wallpaper", live.getText().toString());
        live.performClick();
        assertEquals("Pick live wallpaper", live.getText().toString());
        assertTrue(seesThrough(activity));
        cell(activity, 1).performClick();
        assertEquals("Use live wallpaper", live.getText().toString());
        assertFalse(seesThrough(activity));

        // The first click re-enters pick mode and the second starts the system's live-wallpaper
        // chooser. Setting then records that the phone wallpaper is used, writes no file, and
        // reopening restores pick mode.
        live.performClick();
        live.performClick();
        assertEquals(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
        activity.findViewById(ResourceIds.ViewIds.set_background).performClick();
        assertTrue(activity.isFinishing());
        assertTrue(UiSettings.isUsePhoneWallpaper(app));
        assertFalse(PhotoView.getWallpaperFile(app).exists());

        activity = open();
        assertEquals("Pick live wallpaper", liveButton(activity).getText().toString());
        assertTrue(seesThrough(activity));
    }

    private static boolean seesThrough(Activity activity) {
        // True when FLAG_SHOW_WALLPAPER is set in the window's attributes.
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER) != 0;
    }
}
