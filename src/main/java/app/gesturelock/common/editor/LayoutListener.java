/*
 * Waits until the editor layout has a non-zero size, then has the activity compute and apply the
 * arrangement of its date-time and message views.
 */
package app.gesturelock.common.editor;

import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

final class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final EditorActivity activity;
    final RelativeLayout layout;

    LayoutListener(EditorActivity activity, RelativeLayout layout) {
        this.activity = activity;
        this.layout = layout;
    }

    @Override
    public void onGlobalLayout() {
        // runs once, as soon as the layout has been given a size
        if (layout.getHeight() > 0 && layout.getWidth() > 0) {
            // Removed before arranging, so layouts set off by showNotificationPreview do not
            // call back into this listener.
            layout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            activity.showNotificationPreview(layout, EditorActivity.buildPreviewParams(EditorActivity.computePreviewBounds(layout, activity.dateTimeView, activity.messageView)));
        }
    }
}
