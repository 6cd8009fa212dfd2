/*
 * Hands each touch event on a view to a GestureDetector and returns the detector's result as the
 * listener's consumed flag.
 */
package raldezo.notification.utils;

import android.annotation.SuppressLint;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

final class TouchForwarder implements View.OnTouchListener
{
  final GestureDetector gd;

  TouchForwarder(GestureDetector gd)
  {
    this.gd = gd;
  }

  @SuppressLint("ClickableViewAccessibility")
  @Override
  public final boolean onTouch(View view, MotionEvent motionEvent)
  {
    return gd.onTouchEvent(motionEvent);
  }
}
