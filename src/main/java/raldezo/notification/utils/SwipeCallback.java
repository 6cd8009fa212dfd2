package raldezo.notification.utils;

import android.annotation.TargetApi;
import android.graphics.Canvas;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.a.a_2;

import raldezo.notification.NotificationAdapter;

/**
 * Enables swipe-to-dismiss on notification rows and fades each row as it is dragged.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public final class SwipeCallback extends a_2.d
{
  private NotificationAdapter collector;

  public SwipeCallback(NotificationAdapter collector)
  {
    this.collector = collector;
  }

  @Override
  public final void b(RecyclerView.u viewHolder)
  {
    collector.dismissAt(viewHolder.d());
  }

  @Override
  public final int a(RecyclerView.u holder)
  {
    int pos = holder.d();

    int swipeFlags;
    // A position of -1 or an invisible item disables swiping for that row.
    if (pos == -1 || !collector.isVisibleAt(pos))
    {
      swipeFlags = 0;
    }
    else
    {
      swipeFlags = 12; // left | right
    }

    return b(0, swipeFlags);
  }

  @Override
  public final void a(Canvas c, RecyclerView recyclerView, RecyclerView.u viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive)
  {
    float progress = Math.abs(dX) / viewHolder.a.getWidth();
    // Cubic fade: at half the row width, progress is 0.5 and alpha is 0.125.
    float alpha = (1 - progress) * (1 - progress) * (1 - progress);
    viewHolder.a.setAlpha(alpha);

    super.a(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
  }

  @Override
  public final boolean b()
  {
    return false;
  }
}
