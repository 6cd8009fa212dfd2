/*
 * Places a footer view inside a RelativeLayout and moves it on every RecyclerView overlay draw, so
 * it sits just under the last visible notification or at the bottom of the list, without drawing
 * on the canvas itself. The constructor makes this object the adapter's change listener, replacing
 * whatever listener was set before. onChanged swaps the expand/collapse icon and shows the clear
 * button only when the list is expanded and has visible items. Clicks on the footer's two buttons
 * either clear all notifications or toggle the adapter between collapsed and reset.
 */
package raldezo.notification.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import raldezo.notification.AppResources;
import raldezo.notification.NotificationAdapter;
import raldezo.notification.NotificationService;

public final class FooterItemDecoration extends RecyclerView.ItemDecoration implements View.OnClickListener, NotificationAdapter.OnChangedListener
{
  private NotificationAdapter adapter;
  private View footerView;
  private final float footerHeight;

  public FooterItemDecoration(RelativeLayout footerLayout, NotificationAdapter adapter)
  {
    Context context = footerLayout.getContext();
    footerView = View.inflate(context, AppResources.LayoutIds.notif_footer, null);
    footerLayout.addView(footerView, new RelativeLayout.LayoutParams(
      RelativeLayout.LayoutParams.MATCH_PARENT,
      RelativeLayout.LayoutParams.WRAP_CONTENT
    ));
    // Pixel height of the footer, used to keep its top margin from pushing it past the list's
    // bottom edge.
    footerHeight = context.getResources().getDimension(AppResources.DimenIds.notif_footer_size);
    footerView.setVisibility(View.GONE);
    footerView.findViewById(AppResources.ViewIds.notif_clear).setOnClickListener(this);
    footerView.findViewById(AppResources.ViewIds.notif_minmax).setOnClickListener(this);

    this.adapter = adapter;
    this.adapter.listener = this;
  }


  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  @Override
  public final void onDrawOver(Canvas c, RecyclerView parent)
  {
    // An empty list hides the footer, and the position work below is skipped.
    if(adapter.getListSize() == 0)
      footerView.setVisibility(View.GONE);
    else
    {
      footerView.setVisibility(View.VISIBLE);
      if (adapter.collapsed)
      {
        // When collapsed, the footer is pinned to the top of its layout.
        setFooterTopMargin(0);
      }
      else
      {
        int bottomItemIndex = ((LinearLayoutManager) parent.getLayoutManager()).findLastVisibleItemPosition();

        // find the view holder bound to the last visible adapter position
        RecyclerView.ViewHolder bottomHolder = parent.findViewHolderForAdapterPosition(bottomItemIndex);
        // A draw before the list's next layout finds no such holder; the footer then stays put.
        if (bottomHolder == null)
          return;

        View bottomItem = bottomHolder.itemView;
        float bottomItemOffset = bottomItem.getBottom();
        // Includes translationY, so a row that is still animating moves the footer with it.
        float target = bottomItem.getTranslationY() + bottomItemOffset;
        // Example: a last row with bottom 400 and translationY -50 gives 350, and a list 1000 high
        // with a 48 px footer caps the margin at 952, so the result is 350; a row ending at 1100
        // gives 952.
        setFooterTopMargin((int) Math.min(target, parent.getHeight() - footerHeight));
      }
    }
  }

  private void setFooterTopMargin(int topMargin)
  {
    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) footerView.getLayoutParams();
    lp.topMargin = topMargin;
    // Setting the params back requests a new layout so the changed margin takes effect.
    footerView.setLayoutParams(lp);
  }

  @Override
  public final void onClick(View v)
  {
    int id = v.getId();

    if (id == AppResources.ViewIds.notif_clear)
    {
      NotificationService.clearAllNotifications(v.getContext());
    }
    else if (id == AppResources.ViewIds.notif_minmax)
    {
      if (adapter.collapsed)
      {
        adapter.reset();
      }
      else
      {
        adapter.setCollapsed(true);
      }
    }
  }

  @Override
  public final void onChanged()
  {
    View clearBtn = footerView.findViewById(AppResources.ViewIds.notif_clear);
    ImageView minMaxBtn = (ImageView) footerView.findViewById(AppResources.ViewIds.notif_minmax);

    if (adapter.collapsed)
    {
      minMaxBtn.setImageResource(AppResources.DrawableIds.notif_down);
      clearBtn.setVisibility(View.GONE);
    }
    else
    {
      minMaxBtn.setImageResource(AppResources.DrawableIds.notif_up);
      clearBtn.setVisibility(adapter.hasVisibleItems() ? View.VISIBLE : View.GONE);
    }
  }
}
