/*
 * Checks EditorActivity.computePreviewBounds, which places the notification preview in the largest
 * free gap above, between or below two views, or in the middle when no gap is big enough, and
 * stores the result as the arrangement. Views are laid out by hand at fixed coordinates, so no
 * activity or measure pass is needed. The arrangement store and the size shrink helper of
 * EditorSettings are checked too.
 */
package app.gesturelock.common.editor;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class EditorSettingsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * A 320 px wide container laid out directly, so it has bounds without a parent; at mdpi its
     * usable width is 320 - 2 * 8 = 304.
     */
    private RelativeLayout container(int height) {
        RelativeLayout layout = new RelativeLayout(context);
        layout.layout(0, 0, 320, height);
        return layout;
    }

    private View view(int top, int bottom) {
        View view = new View(context);
        view.layout(0, top, 100, bottom);
        return view;
    }

    /** At mdpi the edge is 8 px and the kept space 48 px; bounds are {left, top, width, height, right}. */
    @Test
    public void previewTakesTheLargestGapOrTheMiddle() {
        RelativeLayout tall = container(1000);
        // Views at 700-760 and 800-900: the largest gap is above them, from the 48 px kept at the
        // top down to 700, so top 48 and height 652.
        assertArrayEquals(new int[] {8, 48, 304, 652, 8}, EditorActivity.computePreviewBounds(tall, view(700, 760), view(800, 900)));
        // Views at 800-900 and 100-200, order swapped: the largest gap is between them, 200 to
        // 800, so top 200 and height 600.
        assertArrayEquals(new int[] {8, 200, 304, 600, 8}, EditorActivity.computePreviewBounds(tall, view(800, 900), view(100, 200)));
        // Only the second view, at 100-200: the gap below runs from 200 to 1000 - 48, so height
        // 752.
        assertArrayEquals(new int[] {8, 200, 304, 752, 8}, EditorActivity.computePreviewBounds(tall, null, view(100, 200)));
        // With no views it falls back to the middle half: top 1000 / 4 = 250, height 500.
        assertArrayEquals(new int[] {8, 250, 304, 500, 8}, EditorActivity.computePreviewBounds(tall, null, null));
        // In a 300 px container the gap above a view at 100-200 holds only 52 px after the kept 48
        // px, so the preview is centred: top 75, height 150.
        int[] centred = EditorActivity.computePreviewBounds(container(300), view(100, 200), null);
        assertArrayEquals(new int[] {8, 75, 304, 150, 8}, centred);
        // Computing the bounds also stores them, so the arrangement read back equals the result.
        assertArrayEquals(centred, EditorSettings.getArrangement(context));
    }

    @Test
    public void arrangementIsStoredAndReadBack() {
        // Before anything is stored the arrangement is null.
        assertNull(EditorSettings.getArrangement(context));
        EditorSettings.setArrangement(context, 10, 20, 300, 400, 12);
        assertArrayEquals(new int[] {10, 20, 300, 400, 12}, EditorSettings.getArrangement(context));
    }

    @Test
    public void sizesShrinkByOneAndStayAboveZero() {
        // A size loses one only while it is above 1; sizes of 1 or less come back unchanged.
        assertEquals(4f, EditorSettings.shrinkSize(5f), 0f);
        assertEquals(1f, EditorSettings.shrinkSize(1f), 0f);
        assertEquals(0.5f, EditorSettings.shrinkSize(0.5f), 0f);
    }
}
