/*
 * Sets a view up for tap detection. attachTapListener makes the view clickable and sends every
 * touch event through a TouchForwarder into a GestureDetector, whose TapGestureListener reports
 * confirmed single taps and double taps to the given TapListener. Both callbacks return true, so
 * the detector treats the gesture as handled.
 */
package raldezo.notification.utils;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public final class GestureUtil
{
  public static void attachTapListener(View view, TapListener listener)
  {
    view.setClickable(true);
    GestureDetector gd = new GestureDetector(view.getContext(), new TapGestureListener(view, listener));
    view.setOnTouchListener(new TouchForwarder(gd));
  }

  public static final class TapGestureListener extends GestureDetector.SimpleOnGestureListener
  {
    private final View view;
    private final TapListener listener;

    public TapGestureListener(View view, TapListener listener)
    {
      this.view = view;
      this.listener = listener;
    }

    @Override
    public final boolean onSingleTapConfirmed(MotionEvent e)
    {
      // A confirmed single tap is only passed on when its event time minus its down time is under
      // the system tap timeout.
      if (e.getEventTime() - e.getDownTime() < ViewConfiguration.getTapTimeout())
      {
        listener.onSingleTap(view);
      }
      return true;
    }

    @Override
    public final boolean onDoubleTap(MotionEvent e)
    {
      listener.onDoubleTap(view);
      return true;
    }
  }

  public interface TapListener
  {
    void onSingleTap(View v);
    void onDoubleTap(View v);
  }
}
