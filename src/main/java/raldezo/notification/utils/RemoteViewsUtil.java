package raldezo.notification.utils;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.util.SparseIntArray;
import android.widget.RemoteViews;

import com.reflection.ReflectionHelper;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.List;

/**
 * Reads RemoteViews actions by reflection, using the private field names "pendingIntent",
 * "viewId", "nestedViews" and "mActions"; from API 31 on, "mResponse" with its "mPendingIntent",
 * "mViewId" and "mNestedViews" of SetOnClickResponse and ViewGroupActionAdd.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public final class RemoteViewsUtil
{
  public static final class NotificationEntry
  {
    public StatusBarNotification notification;
    public boolean actionsScanned;
    public List<ClickAction> clickActions;

    public NotificationEntry(StatusBarNotification notification)
    {
      this.notification = notification;
      actionsScanned = false;
    }
  }

  /**
   * Records one clickable view: its id and intent, plus the parent group and its occurrence number
   * when the action was nested.
   */
  public static final class ClickAction
  {
    public int viewId;
    public PendingIntent pendingIntent;

    public int sequence;
    public int parentViewId;
  }

  /**
   * Walks one RemoteViews action and fills entry, adding it to found when it takes over a click.
   * It recurses into nested view groups, giving each nested action its own entry, and sequenceMap
   * carries per-parent counters across the whole walk.
   */
  public static void collectClickActions(Context context, Object action, ClickAction entry, SparseIntArray sequenceMap, List<ClickAction> found) throws IllegalAccessException, NoSuchFieldException
  {
    String nodeType = action.getClass().getName();

    boolean response = "android.widget.RemoteViews$SetOnClickResponse".equals(nodeType);
    boolean added = "android.widget.RemoteViews$ViewGroupActionAdd".equals(nodeType);
    if (response || "android.widget.RemoteViews$SetOnClickPendingIntent".equals(nodeType))
    {
      Object holder = response ? ReflectionHelper.getFieldValue(action, "mResponse") : action;
      String intentField = response ? "mPendingIntent" : "pendingIntent";
      PendingIntent pi = (PendingIntent) ReflectionHelper.getFieldValue(holder, intentField);
      if (pi != null)
      {
        try
        {
          boolean api31 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
          Object intent = api31 ? null : ReflectionHelper.invokeMethod(pi, "getIntent");
          if (intent != null || api31)
          {
            boolean containsActivities = api31 && pi.isActivity();

            // The intent is only taken over when at least one activity can handle it; from API 31
            // on, isActivity tells that.
            List<ResolveInfo> infoList = api31 ? null : context.getPackageManager().queryIntentActivities((Intent) intent, 0);

            if (infoList != null && !infoList.isEmpty())
            {
              containsActivities = true;
            }

            if (containsActivities)
            {
              // Clears the action's own intent after copying it into entry, so the rebuilt view no
              // longer fires it directly.
              Field field = ReflectionHelper.getField(holder, intentField);
              field.setAccessible(true);
              field.set(holder, null);

              entry.viewId = (Integer) ReflectionHelper.getFieldValue(action, response ? "mViewId" : "viewId");
              entry.pendingIntent = pi;
              found.add(entry);
            }
          }
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
    }
    else if (added || "android.widget.RemoteViews$ViewGroupAction".equals(nodeType))
    {
      RemoteViews nestedViews = (RemoteViews) ReflectionHelper.getFieldValue(action, added ? "mNestedViews" : "nestedViews");
      if (nestedViews != null)
      {
        // count how many nested view groups were added to the same parent view
        int viewId = ((Integer) ReflectionHelper.getFieldValue(action, added ? "mViewId" : "viewId")).intValue();
        // Counters start at 0: the first group added under a parent gets 0, the next gets 1.
        int sequence = sequenceMap.get(viewId, -1) + 1;
        sequenceMap.put(viewId, sequence);

        entry.sequence = sequence;
        entry.parentViewId = viewId;

        Collection<?> actions = (Collection<?>) ReflectionHelper.getFieldValue(nestedViews, "mActions");
        if (actions != null)
        {
          for (Object t : actions)
          {
            ClickAction nested = new ClickAction();
            nested.sequence = sequence;
            nested.parentViewId = viewId;
            collectClickActions(context, t, nested, sequenceMap, found);
          }
        }
      }
    }
  }
}
