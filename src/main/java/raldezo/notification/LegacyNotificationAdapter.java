/*
 * Keeps the adapter's list ordered by compareNotifications on devices before Lollipop. It applies
 * each posted, removed or reloaded notification and sends the matching RecyclerView change event,
 * then calls notifyListener. Entries are matched by package, id and tag, and minimum-priority
 * notifications are kept out of the list.
 */
package raldezo.notification;

import android.content.Context;
import android.service.notification.StatusBarNotification;

import java.util.Collections;
import java.util.List;

import raldezo.notification.utils.RemoteViewsUtil;

public final class LegacyNotificationAdapter extends NotificationAdapter {
	
	public LegacyNotificationAdapter(Context context, NotificationAdapter.Expandable collapsible) {
		super(context, collapsible);
	}
	
	@Override
	public final void onPosted(StatusBarNotification notification) {
		int toUpdate = indexOfNotification(notification, items);
		if (toUpdate < 0) {
			if (isMinPriority(notification)) return;
			// A new notification goes before the first entry that ranks after it, so it lands
			// after any entries it ties with.
			int insertAt = findInsertIndex(notification, items, -1);
			items.add(insertAt, new RemoteViewsUtil.NotificationEntry(notification));
			notifyItemInserted(insertAt);
		} else {
			int insertAt = findInsertIndex(notification, items, toUpdate);
			// With the old slot skipped, an insert point just after it means the new version still
			// ranks in the same place. The entry is then replaced in place, or dropped if it has
			// fallen to minimum priority.
			if (insertAt == toUpdate + 1) {
				if (isMinPriority(notification)) {
					items.remove(toUpdate);
					notifyItemRemoved(toUpdate);
				} else {
					items.set(toUpdate, new RemoteViewsUtil.NotificationEntry(notification));
					notifyItemChanged(toUpdate);
				}
			} else {
				items.remove(toUpdate);
				notifyItemRemoved(toUpdate);
				if (!isMinPriority(notification)) {
					// Removing the old entry shifts later positions down by one. For example, in
					// [A,B,C,D], updating B (index 1) to rank last gives insertAt 4, which becomes
					// 3 after B is removed and appends to [A,C,D].
					if (insertAt >= toUpdate) insertAt -= 1;
					items.add(insertAt, new RemoteViewsUtil.NotificationEntry(notification));
					notifyItemInserted(insertAt);
				}
			}
		}
		notifyListener();
	}
	
	@Override
	public final void onActiveLoaded(StatusBarNotification[] active) {
		items.clear();
		// A null snapshot, which the service sends when reading active notifications fails, leaves
		// the list empty.
		if (active != null && active.length != 0) {
			for (StatusBarNotification notification : active) {
				if (!isMinPriority(notification)) {
					items.add(new RemoteViewsUtil.NotificationEntry(notification));
				}
			}
			// Sorting the snapshot once gives the same order that findInsertIndex keeps for later
			// single inserts.
			Collections.sort(items, PriorityComparator.instance);
		}
		notifyDataSetChanged();
		notifyListener();
	}
	
	@Override
	public final void onRemoved(StatusBarNotification notification) {
		int at = indexOfNotification(notification, items);
		// Notifications that were never added, such as minimum-priority ones, or that were already
		// dismissed here, are not found and change nothing.
		if (at >= 0) {
			items.remove(at);
			notifyItemRemoved(at);
			notifyListener();
		}
	}
	
	private static int indexOfNotification(StatusBarNotification notif, List<RemoteViewsUtil.NotificationEntry> items) {
		for (int i = 0; i < items.size(); i++) {
			StatusBarNotification item = items.get(i).notification;
			// Tags match when both are null or when they are equal; the package and id must match
			// as well.
			boolean sameIds = item.getPackageName().equals(notif.getPackageName()) && 
					item.getId() == notif.getId() && 
					((item.getTag() == null && notif.getTag() == null) || 
							(item.getTag() != null && item.getTag().equals(notif.getTag())));
			if (sameIds) {
				return i;
			}
		}
		return -1;
	}
}
