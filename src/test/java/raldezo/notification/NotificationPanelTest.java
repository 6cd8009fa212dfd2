/*
 * Tests the lock screen's notification list. Notifications are added to the listener service's
 * shadow and sent through onNotificationPosted and onNotificationRemoved by hand. The panel is
 * reached inside the full lock screen, from the last view the service added to the window manager,
 * or built alone from NotificationPanel. The tests check ordering, group summaries, the exclusion
 * of minimum priority, swipe dismissal, and the footer's position, clear and collapse. They also
 * check that double taps defer the content or action intent until the lock screen is destroyed,
 * and gesture mode's flash and collapse.
 */
package raldezo.notification;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;

import com.utils.prefs.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import ana.gesturelock.R;
import raldezo.common.OverlayLockService;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The lock screen's notification list: StatusBarNotifications made here reach NotificationService
 * as the system hands them over, and the panel Locker builds shows them.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationPanelTest {
    private Application app;
    private NotificationService service;
    /**
     * Kept so a test can destroy the lock screen, which is when deferred intents start.
     */
    private ServiceController<OverlayLockService> lock;
    /**
     * Set only by startLock; startPanel sets only the adapter.
     */
    private RecyclerView recycler;
    private NotificationAdapter adapter;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Lists this service among the enabled notification listeners in secure settings, so code
        // that reads that setting finds access granted.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                app.getPackageName() + "/" + NotificationService.class.getName());
        service = Robolectric.buildService(NotificationService.class).create().get();
    }

    private Notification.Builder builder(int id, int priority, long when) {
        // Each notification gets the title "n" + id and a content intent with the action "open" +
        // id and request code id, so the pending intents differ. setShowWhen(true) makes the when
        // time count in the ordering.
        return new Notification.Builder(app).setSmallIcon(android.R.drawable.sym_def_app_icon)
                .setContentTitle("n" + id).setPriority(priority).setWhen(when).setShowWhen(true)
                .setContentIntent(PendingIntent.getActivity(app, id, new Intent("open" + id), PendingIntent.FLAG_IMMUTABLE));
    }

    private StatusBarNotification sbn(String pkg, int id, Notification.Builder builder) {
        // The key comes from package, id, null tag and user. Building another one with the same
        // package and id therefore acts as an update of the earlier one.
        return new StatusBarNotification(pkg, pkg, id, null, 1000, 0, builder.build(), Process.myUserHandle(), null, 0);
    }

    private StatusBarNotification sbn(int id, int priority, long when) {
        return sbn("com.example", id, builder(id, priority, when));
    }

    private StatusBarNotification grouped(int id, String group, boolean summary) {
        // when is set to the id, so a higher id is newer. Priority is 0.
        return sbn("com.example", id, builder(id, 0, id).setGroup(group).setGroupSummary(summary));
    }

    /** Starts the lock screen as LockerService does; Locker builds the panel inside it. */
    private void startLock(StatusBarNotification... active) {
        // Notifications are added before the service is created because the panel reads the active
        // list when it starts.
        for (StatusBarNotification n : active) shadowOf(service).addActiveNotification(n);
        lock = Robolectric.buildService(OverlayLockService.class).create();
        ShadowLooper.idleMainLooper();
        // The lock screen adds its views to the window manager, and the last one added holds the
        // panel's recycler.
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(lock.get().getSystemService(WindowManager.class))).getViews();
        recycler = (RecyclerView) views.get(views.size() - 1).findViewById(AppResources.ViewIds.recycler);
        adapter = (NotificationAdapter) recycler.getAdapter();
    }

    /** The panel as Locker builds it, without the lock screen around it. */
    private void startPanel(StatusBarNotification... active) {
        for (StatusBarNotification n : active) shadowOf(service).addActiveNotification(n);
        // The panel is built alone, with a lambda that always returns true as its second argument.
        adapter = new NotificationPanel(app, () -> true).adapter;
        ShadowLooper.idleMainLooper();
    }

    private void post(StatusBarNotification n) {
        shadowOf(service).addActiveNotification(n);
        // The notification enters the active list before the callback, as on a device, so a panel
        // that reads the active list during the callback sees it.
        service.onNotificationPosted(n);
        ShadowLooper.idleMainLooper();
    }

    private void remove(StatusBarNotification n) {
        service.onNotificationRemoved(n);
        ShadowLooper.idleMainLooper();
    }

    private String ids() {
        StringBuilder ids = new StringBuilder();
        // The notification ids in adapter order, joined by commas; an empty adapter gives "".
        for (int i = 0; i < adapter.items.size(); i++) ids.append(i == 0 ? "" : ",").append(adapter.items.get(i).notification.getId());
        return ids.toString();
    }

    private StatusBarNotification rowTag(int i) {
        // Each row's tag is the StatusBarNotification it shows.
        return (StatusBarNotification) recycler.getChildAt(i).getTag();
    }

    private static void touch(View v, int action, float x, float y, long down, long t) {
        MotionEvent e = MotionEvent.obtain(down, t, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    private void swipeRow(int i) {
        View row = recycler.getChildAt(i);
        // The swipe starts at x 20 at the row's vertical middle and moves 25 pixels every 10 ms,
        // ten times, up to x 270. Two seconds of idle then let the dismiss animation end.
        float y = (row.getTop() + row.getBottom()) / 2f;
        long t = SystemClock.uptimeMillis();
        touch(recycler, MotionEvent.ACTION_DOWN, 20, y, t, t);
        for (int step = 1; step <= 10; step++) touch(recycler, MotionEvent.ACTION_MOVE, 20 + 25 * step, y, t, t + 10 * step);
        touch(recycler, MotionEvent.ACTION_UP, 270, y, t, t + 110);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private static void doubleTap(View v) {
        long t = SystemClock.uptimeMillis();
        // Two taps at the same point, 100 ms apart, so the second falls within the double-tap
        // timeout.
        touch(v, MotionEvent.ACTION_DOWN, 10, 10, t, t);
        touch(v, MotionEvent.ACTION_UP, 10, 10, t, t + 10);
        touch(v, MotionEvent.ACTION_DOWN, 10, 10, t + 100, t + 100);
        touch(v, MotionEvent.ACTION_UP, 10, 10, t + 100, t + 110);
        ShadowLooper.idleMainLooper();
    }

    private View footer(int id) {
        // The footer's views are in the recycler's parent, not in the list.
        return ((View) recycler.getParent()).findViewById(id);
    }

    @Test
    public void lockScreenListsActiveNotificationsThenPostsAndRemovals() {
        // Priority 0 with when 100. The urgent notification posted next has priority 1, so it
        // takes the top row even though it is older.
        StatusBarNotification first = sbn(1, 0, 100);
        startLock(first);
        assertEquals(1, recycler.getChildCount());
        assertSame(first, rowTag(0));

        StatusBarNotification urgent = sbn(2, 1, 50);
        post(urgent);
        assertEquals(2, recycler.getChildCount());
        assertSame(urgent, rowTag(0));

        remove(first);
        assertEquals(1, recycler.getChildCount());
        assertSame(urgent, rowTag(0));
    }

    @Test
    public void swipingAClearableRowDismissesItAndTheServiceCancelsIt() {
        // The ongoing notification has priority -1, so it sorts second. The first swipe dismisses
        // the clearable row and the service cancels it. The second swipe hits the ongoing row,
        // which stays.
        StatusBarNotification ongoing = sbn("com.example", 2, builder(2, -1, 50).setOngoing(true));
        startLock(sbn(1, 0, 100), ongoing);
        swipeRow(0);
        assertEquals(1, adapter.getItemCount());
        swipeRow(0);
        assertEquals("ongoing rows stay", 1, adapter.getItemCount());
        StatusBarNotification[] active = service.getActiveNotifications();
        assertEquals(1, active.length);
        assertEquals(ongoing.getKey(), active[0].getKey());
    }

    @Test
    public void footerFollowsTheLastRowClearsAllAndCollapses() {
        StatusBarNotification a = sbn(1, 0, 100), b = sbn(2, 0, 50);
        startLock(a, b);
        View footer = (View) footer(AppResources.ViewIds.notif_clear).getParent();
        // The draw on a 320x470 canvas runs the pass that places the footer. Its top margin is the
        // last row's bottom, capped at the recycler height minus the footer size, so the footer
        // never leaves the list.
        recycler.draw(new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888)));
        assertEquals(View.VISIBLE, footer.getVisibility());
        float footerSize = app.getResources().getDimension(AppResources.DimenIds.notif_footer_size);
        assertEquals((int) Math.min(recycler.getChildAt(1).getBottom(), recycler.getHeight() - footerSize),
                ((RelativeLayout.LayoutParams) footer.getLayoutParams()).topMargin);

        View minMax = footer(AppResources.ViewIds.notif_minmax);
        // Collapsing shows no rows and hides the clear button. A second click expands the list
        // again, and the draw runs the layout that brings back both rows.
        minMax.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, recycler.getChildCount());
        assertEquals(View.GONE, footer(AppResources.ViewIds.notif_clear).getVisibility());
        minMax.performClick();
        recycler.draw(new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888)));
        ShadowLooper.idleMainLooper();
        assertEquals(2, recycler.getChildCount());
        assertEquals(View.VISIBLE, footer(AppResources.ViewIds.notif_clear).getVisibility());

        // Clear all cancels every active notification. The removals are then delivered by hand,
        // and once the list is empty the footer is gone.
        footer(AppResources.ViewIds.notif_clear).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, service.getActiveNotifications().length);
        remove(a);
        remove(b);
        recycler.draw(new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888)));
        assertEquals(View.GONE, footer.getVisibility());
    }

    @Test
    public void doubleTapInPagerModeUnlocksAndOpensTheContentWhenTheLockScreenGoes() {
        // With the default preferences the panel is in pager mode. A double tap sends the unlock
        // broadcast with reason 2 and starts nothing yet. After the lock screen is destroyed, the
        // content intent starts, and auto-cancel leaves only the second notification active.
        StatusBarNotification tapped = sbn("com.example", 1, builder(1, 0, 100).setAutoCancel(true));
        startLock(tapped, sbn(2, 0, 50));
        doubleTap(recycler.getChildAt(0));
        Intent unlock = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(OverlayLockService.getUnlockAction(app), unlock.getAction());
        assertEquals(2, unlock.getIntExtra("extra.UNLOCK_REASON", 0));
        assertNull(shadowOf(app).getNextStartedActivity());

        lock.destroy();
        ShadowLooper.idleMainLooper();
        assertEquals("open1", shadowOf(app).getNextStartedActivity().getAction());
        assertEquals("auto-cancel", 1, service.getActiveNotifications().length);
    }

    /** A double tap on view starts nothing at once; the action's activity starts once the lock screen goes. */
    private void doubleTapStartsWhenTheLockScreenGoes(View view, String action) {
        doubleTap(view);
        assertNull(shadowOf(app).getNextStartedActivity());
        lock.destroy();
        ShadowLooper.idleMainLooper();
        assertEquals(action, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void doubleTapOnAnActionButtonSendsItsIntentWhenTheLockScreenGoes() {
        PendingIntent reply = PendingIntent.getActivity(app, 9, new Intent("reply"), PendingIntent.FLAG_IMMUTABLE);
        startLock(sbn("com.example", 1, builder(1, 0, 100).addAction(android.R.drawable.sym_def_app_icon, "Reply", reply)));
        ArrayList<View> found = new ArrayList<>();
        recycler.findViewsWithText(found, "Reply", View.FIND_VIEWS_WITH_TEXT);
        doubleTapStartsWhenTheLockScreenGoes(found.get(0), "reply");
    }

    @Test
    public void eachOfTwoButtonsInOneAddedGroupKeepsItsIntent() {
        // The group layout's two buttons each get their own pending intent, with the request codes
        // 7 and 8, and the group is added into another layout's container. The test taps rate to
        // show that it kept its own intent.
        RemoteViews group = new RemoteViews(app.getPackageName(), R.layout.connect);
        group.setOnClickPendingIntent(R.id.rate, PendingIntent.getActivity(app, 7, new Intent("rate"), PendingIntent.FLAG_IMMUTABLE));
        group.setOnClickPendingIntent(R.id.share, PendingIntent.getActivity(app, 8, new Intent("share"), PendingIntent.FLAG_IMMUTABLE));
        RemoteViews content = new RemoteViews(app.getPackageName(), R.layout.edit_battery);
        content.removeAllViews(R.id.enable_root);
        content.addView(R.id.enable_root, group);
        startLock(sbn("com.example", 1, builder(1, 0, 100).setContent(content)));
        doubleTapStartsWhenTheLockScreenGoes(recycler.findViewById(R.id.rate), "rate");
    }

    @Test
    public void doubleTapInGestureModeFlashesTheMessageAndCollapsesUntilScreenOff() {
        // enable_gesture switches the panel to gesture mode. The slider message text is set so its
        // view can be found and its alpha watched.
        Prefs.putBoolean(app, "ui", "enable_gesture", true);
        Prefs.putString(app, "ui", "slider_message", "Draw it");
        startLock(sbn(1, 0, 100));
        ArrayList<View> found = new ArrayList<>();
        recycler.getRootView().findViewsWithText(found, "Draw it", View.FIND_VIEWS_WITH_TEXT);
        View message = found.get(0);

        ShadowChoreographer.setPaused(true); // frames at the clock's pace, as on a phone
        // Animations an earlier test left running lost their frames when the looper was reset.
        com.nineoldandroids.animation.ValueAnimator.clearAllAnimations();
        // The double tap collapses the list. The message fades below half opacity within 500 ms
        // and is fully back by 1100 ms, and no unlock broadcast is sent.
        doubleTap(recycler.getChildAt(0));
        assertEquals(0, adapter.getItemCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(message.getAlpha() < 0.5f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(1f, message.getAlpha(), 0.01f);
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            assertNotEquals(OverlayLockService.getUnlockAction(app), sent.getAction());
        }

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF)); // a prioritised receiver: delivered in turn
        // The screen-off broadcast restores the list. Destroying the lock screen then starts
        // nothing, because the reset dropped the tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, adapter.getItemCount());
        lock.destroy();
        assertNull("the reset forgot the tap", shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void ordersByPriorityThenShownTimeThenTime() {
        // Priority comes first, so 2 (priority 1) leads. Then notifications that show their time
        // sort newest first: 4 (200), then 3 (100). Notification 1 hides its time, so it comes
        // last even though its when is 300.
        startPanel(sbn("com.example", 1, builder(1, 0, 300).setShowWhen(false)), sbn(2, 1, 10),
                sbn(3, 0, 100), sbn(4, 0, 200));
        assertEquals("2,4,3,1", ids());
    }

    @Test
    public void groupSummaryStandsForItsGroup() {
        StatusBarNotification member = grouped(1, "g", false);
        startPanel(member, grouped(2, "g", true), grouped(3, "h", false), grouped(4, "h", false), sbn(5, 0, 0));
        // Notification 5 is ungrouped and removed from the string. Group h has no summary, so its
        // members show newest first: 4, 3. Group g shows only its summary, 2. Member 6 posted to g
        // stays hidden, and removing member 1 keeps the summary.
        assertEquals("4,3,2", ids().replace(",5", "").replace("5,", ""));
        post(grouped(6, "g", false));
        remove(member);
        assertFalse(ids().contains("6"));
        assertTrue(ids().contains("2"));

        post(grouped(7, "h", true));
        assertFalse("members go when their summary comes", ids().matches(".*[34].*"));
        assertTrue(ids().contains("7"));
    }

    @Test
    public void minimumPriorityIsLeftOut() {
        StatusBarNotification kept = sbn(2, 0, 0);
        // Minimum-priority notifications are left out, even as a group summary. Member 3 is not
        // shown either. Posting an update that lowers 2 to minimum removes it from the list.
        startPanel(sbn(1, Notification.PRIORITY_MIN, 0), kept, grouped(3, "g", false),
                sbn("com.example", 4, builder(4, Notification.PRIORITY_MIN, 0).setGroup("g").setGroupSummary(true)));
        assertEquals("2", ids());
        post(sbn(5, Notification.PRIORITY_MIN, 0));
        assertEquals("2", ids());
        post(sbn(2, Notification.PRIORITY_MIN, 0));
        assertEquals("", ids());
    }

    @Test
    public void anUpdateKeepsOrMovesItsRow() {
        // The update moving 3's time to 250 keeps its place between 2 (300) and 4 (100) and
        // replaces the row's notification object. A time of 50 moves 3 below 4. Priority 2 moves 4
        // to the top.
        startPanel(sbn(1, 1, 100), sbn(2, 0, 300), sbn(3, 0, 200), sbn(4, 0, 100));
        StatusBarNotification update = sbn(3, 0, 250);
        post(update);
        assertEquals("1,2,3,4", ids());
        assertSame(update, adapter.items.get(2).notification);
        post(sbn(3, 0, 50));
        assertEquals("1,2,4,3", ids());
        post(sbn(4, 2, 0));
        assertEquals("4,1,2,3", ids());
    }
}
