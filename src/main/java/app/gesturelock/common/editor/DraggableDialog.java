/*
 * Base for untitled, undimmed dialogs that open next to a target view, highlight it while showing
 * and can be dragged vertically. Subclasses supply the body through createContent, which onCreate
 * wraps with a drag listener and stretches to full width. onShow positions the window above or
 * below the target, and onDismiss removes the highlight.
 */
package app.gesturelock.common.editor;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import raldezo.common.utils.UiSettings;
import raldezo.notification.NotificationAdapter;

public abstract class DraggableDialog extends Dialog implements DialogInterface.OnDismissListener, DialogInterface.OnShowListener {
    View contentView;

    /**
     * The view may be null; then no highlight is applied and onShow keeps the default window
     * position.
     */
    public DraggableDialog(Context context, View view) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND); // remove dimming from the background
        setCanceledOnTouchOutside(true);
        setOnShowListener(this);
        setOnDismissListener(this);

        contentView = view;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View content = createContent();
        content.setOnTouchListener(new DragTouchListener());
        setContentView(content);

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(lp);
    }

    @Override
    public void onShow(DialogInterface dialog) {
        setHighlight(contentView, true);

        if (null == contentView) { return; }
        getWindow().setGravity(Gravity.TOP);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Example: parent height 1000 and a view spanning 300 to 400 leave 600 below against 300
        // above, so the dialog's top goes to 400; a view spanning 700 to 800 leaves only 200
        // below, so the dialog ends at 700.
        int empty = ((View) contentView.getParent()).getHeight() - contentView.getBottom(); // space below view
        if (empty >= contentView.getTop()) { // stick to bottom of view if there's at least as much room below as above
            lp.y = contentView.getBottom();
        }
        else { // otherwise stick to top
            int dialogHeight = getWindow().getDecorView().getHeight();
            lp.y = contentView.getTop() - dialogHeight;
        }

        if (Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT
                || (Build.VERSION_CODES.JELLY_BEAN <= Build.VERSION.SDK_INT
                        && !UiSettings.isStatusBarShown(getContext()))) {
            Resources resources = getContext().getResources();
            int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
            // A missing dimension resource counts as zero height and leaves the position
            // unchanged.
            int statusBarHeight = resourceId > 0 ? resources.getDimensionPixelSize(resourceId) : 0;
            lp.y -= statusBarHeight; // relative location with status bar factored in
        }
        getWindow().setAttributes(lp);
    }

    protected abstract View createContent();

    @SuppressLint("ClickableViewAccessibility")
    private final class DragTouchListener implements View.OnTouchListener {
        private int lastY;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Raw screen coordinates keep the deltas steady while the window itself moves. lastY
            // updates on every event, including the touch-down, so down at 500 then a move to 530
            // shifts the window 30 pixels down; returning true consumes the whole gesture.
            int y = (int) event.getRawY();
            switch (event.getAction()) {
                case MotionEvent.ACTION_MOVE:
                    WindowManager.LayoutParams lp = getWindow().getAttributes();
                    lp.y += y - lastY;
                    getWindow().setAttributes(lp);
                    break;
            }
            lastY = y;
            return true;
        }
    }

    /**
     * The highlight is a translucent white card background; turning it off sets a fully
     * transparent background colour rather than restoring the earlier background.
     */
    public static void setHighlight(View view, boolean highlight) {
        if (null != view) {
            if (highlight) {
                NotificationAdapter.applyCardBackground(view, 0x55ffffff);
            }
            else {
                view.setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        setHighlight(contentView, false);
    }
}
