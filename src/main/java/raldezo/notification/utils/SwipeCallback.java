/*
 * Lets visible notification rows be swiped away to the left or right, with no dragging or
 * reordering, and passes the swiped row's position to the adapter's dismissAt. While a row is
 * being swiped, its alpha falls with the cube of how much of its width is left.
 */
package raldezo.notification.utils;

import android.annotation.TargetApi;
import android.graphics.Canvas;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

import raldezo.notification.NotificationAdapter;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public final class SwipeCallback extends ItemTouchHelper.Callback
{
  private NotificationAdapter adapter;

  public SwipeCallback(NotificationAdapter adapter)
  {
    this.adapter = adapter;
  }

  @Override
  public final void onSwiped(RecyclerView.ViewHolder viewHolder, int direction)
  {
    adapter.dismissAt(viewHolder.getAdapterPosition());
  }

  @Override
  public final int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder holder)
  {
    int pos = holder.getAdapterPosition();

    int swipeFlags;
    // A position of NO_POSITION or an invisible item disables swiping for that row.
    if (pos == RecyclerView.NO_POSITION || !adapter.isVisibleAt(pos))
    {
      swipeFlags = 0;
    }
    else
    {
      swipeFlags = ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
    }

    // Drag flags are 0, so rows can only be swiped, never moved.
    return makeMovementFlags(0, swipeFlags);
  }

  @Override
  public final boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target)
  {
    return false;
  }

  @Override
  public final void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive)
  {
    // A swipe of half the row width gives progress 0.5 and alpha 0.5³ = 0.125; at rest, alpha is
    // 1.
    float progress = Math.abs(dX) / viewHolder.itemView.getWidth();
    float alpha = (1 - progress) * (1 - progress) * (1 - progress);
    viewHolder.itemView.setAlpha(alpha);

    // The default ItemTouchHelper drawing then applies the row's translation.
    super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
  }

  @Override
  public final boolean isLongPressDragEnabled()
  {
    return false;
  }
}
