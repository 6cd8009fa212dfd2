/*
 * Keeps the adapter's items list of active status bar notifications, showing each group's summary
 * in place of its members and leaving out min-priority ones. onActiveLoaded rebuilds items and
 * groupKeys from a full snapshot, while onPosted and onRemoved patch them one notification at a
 * time, reporting each insert, change or removal at its list position before calling
 * notifyListener. groupKeys records which groups have a listed summary, so member posts and
 * removals for those groups are skipped. Entries are matched by key plus package, and groups by
 * group key plus package.
 */
package raldezo.notification;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import raldezo.notification.utils.RemoteViewsUtil.NotificationEntry;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public final class NotificationCollector extends NotificationAdapter
{
  /**
   * Holds "package::groupKey" strings for entries in items that are group summaries. It must stay in step
   * with items: every removal of such an entry also removes its key.
   */
  private final Set<String> groupKeys;

  public NotificationCollector(Context context, Expandable callback)
  {
    super(context, callback);
    groupKeys = new HashSet<String>();
  }

  /**
   * Rebuilds both collections in three passes over the snapshot and modifies the passed array in
   * place by nulling slots. A null or empty array leaves an empty list, but both notify calls
   * still run.
   */
  @Override
  public final void onActiveLoaded(StatusBarNotification[] activeNotifications)
  {
    items.clear();
    groupKeys.clear();
    if (activeNotifications != null && activeNotifications.length != 0)
    {
      Iterator<NotificationEntry> iterator;
      for (int i = 0; i < activeNotifications.length; i++)
      {
        // First pass moves entries that are group summaries into items. Their array slots are nulled so the
        // later passes skip them.
        if (NotificationCompat.isGroupSummary(activeNotifications[i].getNotification()))
        {
          items.add(new NotificationEntry(activeNotifications[i]));
          activeNotifications[i] = null;
        }
      }

      // For each summary, every member of its package and group is nulled so it never gets its own
      // row. A min-priority summary is then dropped, yet its members stay suppressed: with summary
      // A and members B and C in one group, a min-priority A means none of the three is listed.
      iterator = items.iterator();

      while (iterator.hasNext())
      {
        NotificationEntry entry = iterator.next();
        for (int i = 0; i < activeNotifications.length; i++)
        {
          StatusBarNotification sbNotif = activeNotifications[i];
          if (sbNotif != null && isSameGroup(sbNotif, entry.notification))
          {
            activeNotifications[i] = null;
          }
        }

        if (isMinPriority(entry.notification))
        {
          iterator.remove();
        }
        else
        {
          groupKeys.add(makeGroupKey(entry.notification));
        }
      }


      // What is left is every notification without a summary in the snapshot; only
      // non-min-priority ones are added.
      for (StatusBarNotification sbNotif : activeNotifications)
      {
        if (sbNotif != null && !isMinPriority(sbNotif))
        {
          items.add(new NotificationEntry(sbNotif));
        }
      }

      // Sorting runs once all passes are done, so summaries and lone notifications share one
      // priority order.
      Collections.sort(items, PriorityComparator.instance);
    }

    notifyDataSetChanged();
    notifyListener();
  }

  private static boolean isSameGroup(StatusBarNotification sbn1, StatusBarNotification sbn2)
  {
    return sbn1.getGroupKey().equals(sbn2.getGroupKey()) && sbn1.getPackageName().equals(sbn2.getPackageName());
  }

  private static String makeGroupKey(StatusBarNotification sbn)
  {
    // Package "p" and group key "k" give "p::k".
    return sbn.getPackageName() + "::" + sbn.getGroupKey();
  }

  @Override
  public final void onPosted(StatusBarNotification sbNotif)
  {
    boolean isSummary = NotificationCompat.isGroupSummary(sbNotif.getNotification());
    String groupKey = makeGroupKey(sbNotif);

    // A group summary post is always handled. Any other post is ignored when its group is already
    // tracked in groupKeys.
    if (isSummary || !groupKeys.contains(groupKey))
    {
      // A negative index means the post is not listed yet, so it is inserted; otherwise the
      // existing row is updated, moved or removed.
      int index = findIndex(sbNotif, items);

      if (index < 0)
      {
        if (!isMinPriority(sbNotif))
        {
          int expectedIndex = findInsertIndex(sbNotif, items, -1);
          items.add(expectedIndex, new NotificationEntry(sbNotif));
          notifyItemInserted(expectedIndex);

          if (isSummary)
          {
            groupKeys.add(groupKey);

            // Walks backwards so each removal leaves the indices still to visit unchanged and
            // notifyItemRemoved gets the row's current position. The identity check keeps the
            // summary that was just inserted.
            for (int i = items.size() - 1; i >= 0; i--)
            {
              StatusBarNotification sbn = items.get(i).notification;
              if (sbn != sbNotif && isSameGroup(sbn, sbNotif))
              {
                items.remove(i);
                notifyItemRemoved(i);
              }
            }
          }
        }
        else
        {
          // A new min-priority post is not listed, and returning here also skips notifyListener.
          return;
        }
      }
      else
      {
        int expectedIndex = findInsertIndex(sbNotif, items, index);

        // An expected index of index + 1 is treated as the entry staying where it is, so it is
        // replaced in place; any other value takes the remove-and-insert path.
        if (expectedIndex == index + 1)
        {
          if (isMinPriority(sbNotif))
          {
            NotificationEntry entry = items.remove(index);
            notifyItemRemoved(index);

            if (NotificationCompat.isGroupSummary(entry.notification.getNotification()))
            {
              groupKeys.remove(makeGroupKey(entry.notification));
            }
          }
          else
          {
            NotificationEntry entry = items.get(index);
            // The old entry's key is dropped first. It is only re-added if the new post also
            // is a group summary.
            if (NotificationCompat.isGroupSummary(entry.notification.getNotification()))
            {
              groupKeys.remove(makeGroupKey(entry.notification));
            }

            items.set(index, new NotificationEntry(sbNotif));
            notifyItemChanged(index);

            if (isSummary)
            {
              groupKeys.add(groupKey);
            }
          }
        }
        else
        {
          NotificationEntry entry = items.remove(index);
          notifyItemRemoved(index);
          if (NotificationCompat.isGroupSummary(entry.notification.getNotification()))
          {
            groupKeys.remove(makeGroupKey(entry.notification));
          }

          if (!isMinPriority(sbNotif))
          {
            // Removing the old row shifted every later row down by one. With index 2 and
            // expectedIndex 5, the new entry goes to 4.
            if(expectedIndex >= index) expectedIndex--;
            items.add(expectedIndex, new NotificationEntry(sbNotif));
            notifyItemInserted(expectedIndex);
            if (isSummary)
            {
              groupKeys.add(groupKey);
            }
          }
        }
      }
      notifyListener();
    }
  }

  /**
   * Linear scan; returns the first row whose key and package both match, or -1 when none does.
   */
  private static int findIndex(StatusBarNotification sbNotif, List<NotificationEntry> items)
  {
    for (int i = 0; i < items.size(); i++)
    {
      StatusBarNotification sbNotifI = items.get(i).notification;

      boolean equals = (sbNotifI.getKey().equals(sbNotif.getKey()) &&
        sbNotifI.getPackageName().equals(sbNotif.getPackageName()));

      if (equals) return i;
    }
    return -1;
  }

  @Override
  public final void onRemoved(StatusBarNotification sbNotif)
  {
    boolean isSummary = NotificationCompat.isGroupSummary(sbNotif.getNotification());
    String groupKey = makeGroupKey(sbNotif);
    // Members of a group with a listed summary were never added, so their removal has nothing to
    // find.
    if (isSummary || !groupKeys.contains(groupKey))
    {
      int index = findIndex(sbNotif, items);
      // An unknown key changes nothing and notifies no one.
      if (index >= 0)
      {
        NotificationEntry entry = items.remove(index);
        notifyItemRemoved(index);
        if (NotificationCompat.isGroupSummary(entry.notification.getNotification()))
        {
          groupKeys.remove(makeGroupKey(entry.notification));
        }
        notifyListener();
      }
    }
  }
}
