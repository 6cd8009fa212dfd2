/*
 * Shows each current notification as a rounded card in a RecyclerView, rebuilding the
 * notification's own RemoteViews inside the card and making its click targets respond to double
 * taps. Subclasses keep the shared items list in step with posted, removed and reloaded
 * notifications, using compareNotifications, findInsertIndex and PriorityComparator for order and
 * isMinPriority as a filter. A double tap stores the tapped notification or PendingIntent in
 * tappedTag and may collapse the list; openContent later sends it and reset clears it. Every list
 * change is reported to the optional OnChangedListener through notifyListener.
 */
package raldezo.notification;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import com.utils.Units;
import com.reflection.ReflectionHelper;

import raldezo.notification.utils.GestureUtil;
import raldezo.notification.utils.RemoteViewsUtil;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public abstract class NotificationAdapter extends RecyclerView.Adapter implements GestureUtil.TapListener {
	/**
	 * Shared with subclasses, which own its order; RecyclerView positions are indexes into this
	 * list.
	 */
	protected final List<RemoteViewsUtil.NotificationEntry> items;
	public OnChangedListener listener;
	/**
	 * Holds the StatusBarNotification of a double-tapped card, the PendingIntent of a
	 * double-tapped action view, or null; openContent reads it.
	 */
	public Object tappedTag;
	/**
	 * While true, getItemCount reports zero, which hides every card while items keeps its
	 * contents.
	 */
	public boolean collapsed;
	protected Context context;
	
	private final int cardColor;
	private final int selectableBackground;
	/**
	 * The constructor always sets this to true, so isMinPriority depends only on the
	 * notification's priority.
	 */
	private final boolean filterMinPriority;
	private final Expandable collapsible;
	
	public static interface Expandable {
		public boolean canExpand();
	}
	
	public static interface OnChangedListener {
		public void onChanged();
	}

	public abstract void onPosted(StatusBarNotification notification);
	
	public abstract void onActiveLoaded(StatusBarNotification[] active);
	
	public abstract void onRemoved(StatusBarNotification notification);
	
	// creates an empty, tappable card that will host a notification's views
	@Override
	public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// viewType is ignored because every card is the same empty frame; the content is added
		// later in onBindViewHolder.
		ViewGroup card = new FrameLayout(context);
		RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.topMargin = params.bottomMargin = (int) Units.toPixels(2.0F, TypedValue.COMPLEX_UNIT_DIP, context);
		card.setLayoutParams(params);
		applyCardBackground(card, cardColor);
		GestureUtil.attachTapListener(card, this);
		return new NotificationPanel.PanelViewHolder(card);
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		NotificationPanel.PanelViewHolder panelHolder = (NotificationPanel.PanelViewHolder) holder;
		
		// Holders are reused across positions, so the previous notification's views must be
		// removed before new ones are added.
		panelHolder.container.removeAllViews();
		
		RemoteViewsUtil.NotificationEntry item = items.get(position);
		StatusBarNotification sbn = item.notification;
		Notification notif = sbn.getNotification();
		// The card tag is the notification, so a double tap outside any action opens its
		// content intent, even on a card left empty.
		panelHolder.container.setTag(sbn);
		
		RemoteViews remoteViews;
		// The expanded layout is preferred when the notification has one.
		if (notif.bigContentView != null) {
			remoteViews = notif.bigContentView;
		} else {
			remoteViews = notif.contentView;
		}
		
		if (remoteViews != null) {
			// The scan runs once per entry. The flag is set before the reflective read, so an
			// entry whose scan throws is not scanned again on every rebind.
			if (!item.actionsScanned) {
				try {
					item.actionsScanned = true;
					// Reads the private mActions field of RemoteViews through ReflectionHelper.
					// Each action is passed to RemoteViewsUtil.collectClickActions with a fresh
					// ClickAction and the shared views map and found list. The result is kept only
					// when non-empty, so clickActions otherwise stays null.
					Collection<Object> actions = (Collection<Object>) ReflectionHelper.getFieldValue(remoteViews, "mActions");
					if (actions != null) {
						SparseIntArray views = new SparseIntArray();
						List<RemoteViewsUtil.ClickAction> found = new ArrayList<RemoteViewsUtil.ClickAction>();
						for (Object action : actions) {
							RemoteViewsUtil.ClickAction anchored = new RemoteViewsUtil.ClickAction();
							RemoteViewsUtil.collectClickActions(this.context, action, anchored, views, found);
						}
						if (!found.isEmpty())
							item.clickActions = found;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			// Inflates a fresh view tree on each bind and gives it the theme's selectable
			// background for touch feedback.
			View content = remoteViews.apply(this.context, panelHolder.container);
			content.setBackgroundResource(selectableBackground);
			
			if (item.clickActions != null) {
				for (int i = 0; i < item.clickActions.size(); i++) {
					RemoteViewsUtil.ClickAction anchored = item.clickActions.get(i);
					View target;
					// With a parent id, the target is searched only inside that parent's child at
					// position sequence, so a view id repeated in several children resolves to the
					// right one. The parent is cast to ViewGroup, and a missing parent or child
					// leaves that action unattached.
					if (anchored.parentViewId > 0) {
						View parent = content.findViewById(anchored.parentViewId);
						if (parent == null) {
							target = null;
						} else {
							View child = ((ViewGroup) parent).getChildAt(anchored.sequence);
							if (child == null) {
								target = null;
							} else {
								target = child.findViewById(anchored.viewId);
							}
						}
					} else {
						target = content.findViewById(anchored.viewId);
					}
					if (target != null) {
						// This tag makes a double tap on the view record the action's
						// PendingIntent instead of the card's notification.
						target.setTag(anchored.pendingIntent);
						GestureUtil.attachTapListener(target, this);
					}
				}
			}
			
			panelHolder.container.addView(content);
		}
	}
	
	public NotificationAdapter(Context context, NotificationAdapter.Expandable callback) {
		this.context = context;
		this.filterMinPriority = true;
		collapsible = callback;
		// The card colour is derived from the platform's notification text colour so that the
		// rebuilt notification text stays readable.
		cardColor = getContrastColor(getDefaultTextColor(context));
		
		TypedValue typedValue = new TypedValue();
		// The resolved resource id is later set as the background of each content view.
		this.context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true);
		selectableBackground = typedValue.resourceId;
		
		items = new ArrayList<RemoteViewsUtil.NotificationEntry>();
	}
	
	/**
	 * Removes the entry and updates the list before asking the service to cancel. In the legacy
	 * adapter, the removal event that comes back then finds no entry and does nothing.
	 */
	public final void dismissAt(int pos) {
		RemoteViewsUtil.NotificationEntry item = items.remove(pos);
		notifyItemRemoved(pos);
		notifyListener();
		NotificationService.requestCancel(this.context, item.notification);
	}

	@Override
	public final int getItemCount() {
		// Collapsing hides the cards without clearing items; getListSize still gives the real
		// count.
		return collapsed ? 0 : items.size();
	}
	
	public final int getListSize() {
		return items.size();
	}
	
	public final void setCollapsed(boolean collapsed) {
		this.collapsed = collapsed;
		notifyDataSetChanged();
		notifyListener();
	}
	
	public static void applyCardBackground(View container, int backgroundColor) {
		Context context = container.getContext();
		GradientDrawable background = new GradientDrawable();
		// Rounds the card corners by 4dp, converted to pixels for this context's display.
		background.setCornerRadius(Units.toPixels(4, TypedValue.COMPLEX_UNIT_DIP, context));
		background.setColor(backgroundColor);
		container.setBackgroundDrawable(background);
	}
	
	public static int getContrastColor(int background) {
		// Weights the channels 0.299, 0.587 and 0.114 to get a luminance from 0 to 1. White text
		// gives 1, so 1 - lum is 0, below 0.5, and the result is translucent black 0x88000000.
		// Black text gives translucent white 0x55FFFFFF.
		double lum = (0.299 * Color.red(background) + 0.587 * Color.green(background) + 0.114 * Color.blue(background)) / 255;
		return 1 - lum >= 0.5 ? 0x55FFFFFF : 0x88000000;
	}
	
	public static int getDefaultTextColor(Context context) {
		// Builds a throwaway notification with a title and text, inflates its standard layout, and
		// takes the colour of the first TextView found.
		Notification.Builder builder = new Notification.Builder(context);
		builder.setContentTitle("title");
		builder.setContentText("text");
		RemoteViews remoteViews = builder.build().contentView;
		View inflated = remoteViews.apply(context, new LinearLayout(context));
		
		TextView title = findTextView(inflated);
		if (title != null) {
			return title.getCurrentTextColor();
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			return Color.BLACK;
		}
		return Color.WHITE;
	}
	
	private static TextView findTextView(View view) {
		// Searches depth-first in child order and returns the first TextView, or null if there is
		// none.
		TextView title = null;
		if (view instanceof TextView) {
			title = (TextView) view;
		} else if (view instanceof ViewGroup) {
			ViewGroup container = (ViewGroup) view;
			for (int i = 0; i < container.getChildCount(); i++) {
				TextView child = findTextView(container.getChildAt(i));
				if (child != null) {
					title = child;
					break;
				}
			}
		}
		return title;
	}
	
	@Override
	public void onSingleTap(View view) {}
	
	@Override
	public void onDoubleTap(View view) {
		tappedTag = view.getTag();
		// When the callback reports that expanding is not possible, the list collapses after the
		// tag is stored.
		if (!collapsible.canExpand()) {
			setCollapsed(true);
		}
	}
	
	/**
	 * For a notification, sends its content intent and then asks the service to cancel the
	 * notification when FLAG_AUTO_CANCEL is set. For an action, sends its PendingIntent. A
	 * canceled intent is ignored, and a null tag does nothing.
	 */
	public final void openContent() {
		if (tappedTag != null) {
			if (tappedTag instanceof StatusBarNotification) {
				StatusBarNotification sbn = (StatusBarNotification) tappedTag;
				Notification notif = sbn.getNotification();
				if (notif.contentIntent != null) {
					try {
						notif.contentIntent.send();
						if ((notif.flags & Notification.FLAG_AUTO_CANCEL) != 0) {
							NotificationService.requestCancel(context, sbn);
						}
					} catch (PendingIntent.CanceledException e) {}
				}
			} else if (tappedTag instanceof PendingIntent) {
				PendingIntent action = (PendingIntent) tappedTag;
				try {
					action.send();
				} catch (PendingIntent.CanceledException e) {}
			}
		}
	}
	
	public final void reset() {
		tappedTag = null;
		setCollapsed(false);
	}
	
	@SuppressLint("NewApi")
	protected static int compareNotifications(StatusBarNotification first, StatusBarNotification second) {
		Notification notif1 = first.getNotification();
		Notification notif2 = second.getNotification();
		
		// Higher priority ranks first. On KitKat or later, a notification that shows its time then
		// comes before one that does not. Finally, a later when value comes first. A negative
		// result puts first before second, and 0 means a full tie.
		if (notif1.priority > notif2.priority) {
			return -1;
		} else if (notif1.priority < notif2.priority) {
			return 1;
		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				boolean showNotif1Time = notif1.extras.getBoolean(Notification.EXTRA_SHOW_WHEN);
				boolean showNotif2Time = notif2.extras.getBoolean(Notification.EXTRA_SHOW_WHEN);
				if (showNotif1Time != showNotif2Time) {
					return showNotif1Time ? -1 : 1;
				}
			}
			
			return notif1.when > notif2.when ? -1 : notif1.when < notif2.when ? 1 : 0;
		}
	}
	
	/**
	 * Returns the first index, other than ignoreIndex, whose entry ranks strictly after notif, or
	 * the list size if there is none. For example, with priorities [2,0,0] and notif at priority
	 * 1, the entry at index 1 ranks after notif, so the result is 1.
	 */
	protected static int findInsertIndex(StatusBarNotification notif, List<RemoteViewsUtil.NotificationEntry> items, int ignoreIndex) {
		for (int i = 0; i < items.size(); i++) {
			boolean isSkipItem = i == ignoreIndex;
			if (!isSkipItem && compareNotifications(items.get(i).notification, notif) > 0) {
				return i;
			}
		}
		return items.size();
	}
	
	protected static final class PriorityComparator implements Comparator<RemoteViewsUtil.NotificationEntry> {
		/**
		 * A single shared instance is enough because the comparator holds no state.
		 */
		public static PriorityComparator instance = new PriorityComparator();
		@Override
		public final int compare(RemoteViewsUtil.NotificationEntry first, RemoteViewsUtil.NotificationEntry second) {
			return compareNotifications(first.notification, second.notification);
		}
	}
	
	protected final boolean isMinPriority(StatusBarNotification notif) {
		return filterMinPriority && notif.getNotification().priority == Notification.PRIORITY_MIN;
	}
	
	protected final void notifyListener() {
		if (listener != null) {
			listener.onChanged();
		}
	}
	
	public final boolean hasVisibleItems() {
		boolean has = false;
		for (int i = 0; i < items.size(); i++) {
			if (isVisibleAt(i)) {
				has = true;
				break;
			}
		}
		return has;
	}
	
	/**
	 * An entry counts as visible only when it is clearable, meaning neither FLAG_NO_CLEAR nor
	 * FLAG_ONGOING_EVENT is set. hasVisibleItems is true when any entry passes this test.
	 */
	public final boolean isVisibleAt(int pos) {
		Notification notification = items.get(pos).notification.getNotification();
		return (notification.flags & Notification.FLAG_NO_CLEAR) == 0 && 
				(notification.flags & Notification.FLAG_ONGOING_EVENT) == 0;
	}
	
}
