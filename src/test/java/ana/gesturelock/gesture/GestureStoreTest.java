/*
 * Checks GestureStore's matching rules: a gesture must agree in stroke count as well as in shape,
 * the library's bundled straight line counts as known yet never matches a trained gesture, and a
 * saved gesture still matches after the cached state is dropped and read back from storage. Test
 * shapes come from the cross, curve and line helpers of GestureActivityTest. Each test starts from
 * cleared stored gestures, so no training carries over between tests.
 */
package ana.gesturelock.gesture;

import android.content.Context;
import android.gesture.Gesture;
import android.gesture.GestureLibrary;
import android.gesture.GesturePoint;
import android.gesture.GestureStroke;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;

import static ana.gesturelock.common.GestureActivityTest.cross;
import static ana.gesturelock.common.GestureActivityTest.curve;
import static ana.gesturelock.common.GestureActivityTest.line;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class GestureStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void clear() {
        GestureStore.clearGestures(context);
    }

    @Test
    public void strokeCountMustMatch() {
        GestureLibrary library = GestureStore.loadDefaultLibrary(context);
        GestureStore.trainLibrary(library, cross(0));
        // The trained cross has two strokes, so a variant of it passes with a count of 2.
        assertTrue(GestureStore.matchesGesture(library, 2, cross(5)));
        // The same points drawn as one stroke pass recognition but not the stroke count.
        ArrayList<GesturePoint> points = new ArrayList<>();
        // Stroke points are held as flat x, y pairs, so stepping by two rebuilds one GesturePoint
        // per point; all timestamps are set to zero.
        for (GestureStroke stroke : cross(5).getStrokes()) {
            for (int i = 0; i < stroke.points.length; i += 2) points.add(new GesturePoint(stroke.points[i], stroke.points[i + 1], 0));
        }
        Gesture joined = new Gesture();
        joined.addStroke(new GestureStroke(points));
        // With a count of 1 the joined gesture is accepted, so its shape alone matches; with a
        // count of 2 it is refused, showing the count is checked on its own.
        assertTrue(GestureStore.matchesGesture(library, 1, joined));
        assertFalse(GestureStore.matchesGesture(library, 2, joined));
    }

    @Test
    public void bundledStraightLinesAreRefusedAndNeverMatch() {
        GestureLibrary library = GestureStore.loadDefaultLibrary(context);
        // An untrained default library already knows the straight line, while the curve and the
        // cross are not known.
        assertTrue(GestureStore.isKnownGesture(library, line()));
        assertFalse(GestureStore.isKnownGesture(library, curve(0)));
        assertFalse(GestureStore.isKnownGesture(library, cross(0)));
        GestureStore.trainLibrary(library, curve(0));
        // After training only the curve, the bundled line still gives no match, while a curve
        // variant does.
        assertFalse(GestureStore.matchesGesture(library, 1, line()));
        assertTrue(GestureStore.matchesGesture(library, 1, curve(3)));
    }

    @Test
    public void savedGestureMatchesAfterReloadFromFile() {
        GestureStore.saveGesture(context, cross(0));
        // A new process: nothing cached.
        ReflectionHelpers.setStaticField(GestureStore.class, "library", null);
        ReflectionHelpers.setStaticField(GestureStore.class, "cachedStrokeCount", 0);
        int strokes = GestureStore.readStrokeCount(context);
        // The count read back is 2, the two strokes of the saved cross.
        assertEquals(2, strokes);
        GestureLibrary library = GestureStore.loadLibrary(context);
        assertTrue(GestureStore.matchesGesture(library, strokes, cross(5)));
        // A one-stroke curve does not match the reloaded cross.
        assertFalse(GestureStore.matchesGesture(library, 1, curve(3)));
    }
}
