package ana.gesturelock.common;

import app.gesturelock.common.editor.EditorActivity;
import app.gesturelock.common.editor.EditorSettings;

import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import raldezo.notification.NotificationAdapter;

/**
 * Waits for the first layout that has a real size, then sets the locker bounds once.
 */
final class LockerLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    final Locker locker;
    final RelativeLayout layout;
    final int[] insets;
    final NotificationAdapter.Expandable listener;

    LockerLayoutListener(final Locker locker, final RelativeLayout layout, final int[] insets, final NotificationAdapter.Expandable listener) {
      this.locker = locker;
      this.layout = layout;
      this.insets = insets;
      this.listener = listener;
    }

    @Override
    public final void onGlobalLayout() {

      // Layouts can report zero size before measuring; acting on them would compute bounds from
      // zeros.
      if (layout.getHeight() > 0 && layout.getWidth() > 0) {
        // Removed first so that createNotificationView, which may trigger more layouts, doesn't
        // call back into this listener.
        layout.getViewTreeObserver().removeGlobalOnLayoutListener(this);

        // Without insets the bounds come from the editor preview of the date/time and message
        // views.
        if (insets == null) {
          locker.createNotificationView(
              layout,
              listener,
              EditorActivity.computePreviewBounds(layout, locker.mDateTimeView, locker.mMsgView));

        } else {
          // The right margin is what the layout width leaves after the left inset and the width;
          // e.g. width 1080 with a left inset of 40 and a width of 980 gives 60.
          final int rightMargin = layout.getWidth() - insets[2] - insets[0];
          locker.createNotificationView(layout, listener, new int[]{insets[0], insets[1], insets[2], insets[3], rightMargin});

          // Saves the arrangement so the same insets and width are used later.
          EditorSettings.setArrangement(locker.mContext, insets[0], insets[1], insets[2], insets[3], rightMargin);
        }
      }
    }
  }
