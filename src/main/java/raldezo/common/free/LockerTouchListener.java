/*
 * Sends the locker activity to the background on each finger-down and returns true for every
 * event, consuming all touches so nothing underneath reacts.
 */
package raldezo.common.free;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;

final class LockerTouchListener implements View.OnTouchListener {
    final LockerActivity activity;

    LockerTouchListener(LockerActivity activity) {
        this.activity = activity;
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public final boolean onTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            activity.sendToBackground();
        }
        return true;
    }
}
