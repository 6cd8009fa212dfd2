/*
 * Builds the lock screen inside the given root view. A new top layer holds the optional clock,
 * date, message and notification panel, the base may get a battery view, and one of two unlockers
 * is chosen by whether a gesture is enabled. PagerUnlocker puts the top layer in the middle of a
 * three-page ViewPager and unlocks when the pager scrolls to an edge page or a notification
 * expands. GestureUnlocker stacks the top layer under a gesture overlay and unlocks on an accepted
 * gesture or, after a rejection with a password stored, an accepted passcode. Both call unlock().
 * The screen on/off and recycle overrides start and stop tickers, the battery monitor and the
 * player, and the animation hooks toggle unlocker input.
 */
package ana.gesturelock.common;

import app.gesturelock.common.editor.ClockView;
import app.gesturelock.common.editor.EditorActivity;
import app.gesturelock.common.editor.EditorSettings;

import android.annotation.SuppressLint;
import android.gesture.Gesture;
import android.gesture.GestureOverlayView;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import ana.gesturelock.gesture.GestureController;
import com.crashlog.core.ErrorLogger;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;
import com.utils.ViewUtils;
import com.utils.prefs.Prefs;

import raldezo.battery.BatteryMonitor;
import raldezo.common.LockerBase;
import raldezo.common.LockerService;
import raldezo.common.OverlayLockService;
import raldezo.common.bg.PhotoView;
import raldezo.common.utils.SoundPlayer;
import raldezo.common.utils.UiSettings;
import raldezo.notification.NotificationAdapter;
import raldezo.notification.NotificationPanel;
import raldezo.passcode.PasscodeController;
import raldezo.animation.DefaultUnlockAnimator;

public class Locker extends LockerBase {
    /**
     * Always set by the constructor, so the unlock-animation hooks call it without a null check.
     */
    private Unlocker mUnlocker;
    /**
     * Set only when the notification listener is enabled. getUnlockReason, onScreenOff and recycle
     * all check it for null.
     */
    private NotificationPanel mNotificationPanel;
    private SoundPlayer mPlayer;
    /**
     * Used by GestureUnlocker.canExpand to flash the message as feedback.
     */
    View mMsgView;
    ClockView mDateTimeView;
    private BatteryMonitor mBatteryMonitor;

    /**
     * @param root Root view.
     */
    public Locker(final ViewGroup root) {
        super(root);
        // Expects the root's first child to be a RelativeLayout; any other type fails the cast.
        final RelativeLayout base = (RelativeLayout) root.getChildAt(0);
        // The top layer is not attached here. The unlocker either makes it a pager page or adds it
        // over the base.
        final RelativeLayout top = new RelativeLayout(mContext);

        createDateTimeViews(top);
        if (EditorSettings.isShowMessage(mContext)) {
            mMsgView = EditorActivity.createMessageView(top);
        }

        if (EditorSettings.isShowBattery(mContext)) {
            // Set only when the battery setting is on; the null check below guards the start.
            mBatteryMonitor = EditorActivity.createBatteryView(base);
        }
        if (mBatteryMonitor != null) {
            mBatteryMonitor.start();
        }

        // Each unlocker's constructor calls createNotificationView, so the notification panel is
        // built while the unlocker is created.
        if (!SettingsActivity.isGestureEnabled(mContext)) {
            mUnlocker = new PagerUnlocker(base, top);
        } else {
            mUnlocker = new GestureUnlocker(base, top);
        }

        if (SoundSettingsActivity.isSoundEnabled(mContext)) {
            mPlayer = new SoundPlayer(mContext);
            // A one-time flag suppresses the lock sound
            final boolean skipLockSound = Prefs.contains(mContext, "misc", "rbs");
            // The flag is removed once read, so only the next lock after it was set is silent.
            if (skipLockSound) {
                Prefs.remove(mContext, "misc", "rbs");
            }
            if (!skipLockSound) {
                mPlayer.play(SoundSettingsActivity.getLockSoundUri(mContext));
            }
        }

        final PhotoView bgView = (PhotoView) base.findViewById(Res.ViewIds.background);

        // When the phone wallpaper is usable, the activity's own background view is taken out of
        // the layout rather than loaded.
        if (UiSettings.isPhoneWallpaperUsable(mContext)) {
            ViewUtils.removeFromParent(bgView);
        } else {
            bgView.loadSavedBitmap();
        }
    }

    /**
     * The tickers start only when the time or the date is shown, and after the chosen parts have
     * been initialised.
     */
    private void createDateTimeViews(final RelativeLayout mainContainer) {
        final boolean showTime = EditorSettings.isShowTime(mContext);
        final boolean showDate = EditorSettings.isShowDate(mContext);
        if (showTime || showDate) {
            mDateTimeView = EditorActivity.createDateTimeView(mainContainer);
            if (showTime) {
                mDateTimeView.initTime();
            }
            if (showDate) {
                mDateTimeView.initDate();
            }
            mDateTimeView.startTickers();
        }
    }

    private void createNotificationView(final RelativeLayout target,
            final NotificationAdapter.Expandable callback) {
        if (NotificationPanel.isListenerEnabled(mContext)) {
            final int[] arrangement = EditorSettings.getArrangement(mContext);
            // Builds the panel right away only when the stored arrangement has exactly five
            // values. A null or shorter array is handed to LockerLayoutListener along with the
            // target and callback.
            if (arrangement != null && arrangement.length == 5) {
                createNotificationView(target, callback, arrangement);
            } else {
                // Add listener that will perform subsequent creation
                target.getViewTreeObserver().addOnGlobalLayoutListener(
                        new LockerLayoutListener(this, target, arrangement, callback));
            }
        }
    }

    /**
     * Uses arrangement[0] for the left inset, [1] for the top margin, [3] for the panel height and
     * [4] for the right inset; [2] is not read here. For example, {16, 200, x, 300, 16} gives a
     * full-width panel 300px tall, 200px from the top, with 16px insets on both sides.
     */
    void createNotificationView(final RelativeLayout target,
            final NotificationAdapter.Expandable callback, final int... arrangement) {
        mNotificationPanel = new NotificationPanel(mContext, callback);

        // Set layout
        final RelativeLayout notificationLayout = mNotificationPanel.panel;
        final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, arrangement[3]);
        params.topMargin = arrangement[1];
        target.addView(notificationLayout, params);

        // Set margins
        for (int i = 0; i < notificationLayout.getChildCount(); i++) {
            final View child = notificationLayout.getChildAt(i);
            // The recycler gets padding with clipping off, so items scroll through the inset area.
            // Other children get margins only when they are MATCH_PARENT wide, and the rest are
            // left unchanged.
            if (child.getId() == Res.ViewIds.recycler) {
                child.setPadding(arrangement[0], 0, arrangement[4], 0);
                ((ViewGroup) child).setClipToPadding(false);
            } else {
                final RelativeLayout.LayoutParams childParams = (RelativeLayout.LayoutParams) child
                        .getLayoutParams();
                if (childParams.width == RelativeLayout.LayoutParams.MATCH_PARENT) {
                    childParams.leftMargin = arrangement[0];
                    childParams.rightMargin = arrangement[4];
                    child.setLayoutParams(childParams);
                }
            }
        }
    }

    private void unlock() {
        // While the "prt" key exists, no unlock broadcast is sent and no sound plays. The stored
        // page name is logged and removed, but only on GINGERBREAD_MR1 or later.
        if (Prefs.contains(mContext, "misc", "prt")) {
            final String pageName = Prefs.getString(mContext, "misc", "ipn", null);
            if (pageName != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
                ErrorLogger.log("ipn: " + pageName);
                // Clear the stored value
                Prefs.remove(mContext, "misc", "ipn");
            }
        } else {
            LockerService.sendUnlockedBroadcast(mContext, getUnlockReason());
            if (mPlayer != null) {
                mPlayer.play(SoundSettingsActivity.getUnlockSoundUri(mContext));
            }
        }

    }

    /**
     * Returns 2 when a notification was tapped and 0 otherwise.
     */
    private int getUnlockReason() {
        final boolean byNotification = mNotificationPanel != null
                && mNotificationPanel.adapter.tappedTag != null;
        return byNotification ? 2 : 0;
    }

    @Override
    public void onScreenOn() {
        if (mDateTimeView != null) {
            mDateTimeView.startTickers();
        }
        if (mBatteryMonitor != null) {
            mBatteryMonitor.start();
        }
    }

    @Override
    public void onScreenOff() {
        // The notification adapter is reset on screen off, so a tap made before then does not
        // count as the unlock reason.
        if (mNotificationPanel != null) {
            mNotificationPanel.adapter.reset();
        }
        if (mDateTimeView != null) {
            mDateTimeView.stopTickers();
        }
        if (mBatteryMonitor != null) {
            mBatteryMonitor.stop();
        }
    }

    @Override
    public void recycle() {
        // openContent is called while the panel is still registered, then the receiver is
        // unregistered. super.recycle runs last, after every resource here is stopped.
        if (mNotificationPanel != null) {
            mNotificationPanel.adapter.openContent();
            mContext.unregisterReceiver(mNotificationPanel.receiver);
        }
        if (mDateTimeView != null) {
            mDateTimeView.stopTickers();
        }
        if (mBatteryMonitor != null) {
            mBatteryMonitor.stop();
        }
        if (mPlayer != null) {
            mPlayer.requestStop();
        }
        super.recycle();
    }

    @Override
    public OverlayLockService.UnlockAnimator getUnlockAnimator() {
        return new DefaultUnlockAnimator(this);
    }

    @Override
    public String getUnlockAnimationName() {
        return SettingsActivity.getUnlockAnimation(mContext);
    }

    @Override
    public void onUnlockAnimationStart() {
        // Input is disabled while the animation runs and restored if it is cancelled.
        mUnlocker.setInputEnabled(false);
    }

    @Override
    public void onUnlockAnimationCancel() {
        mUnlocker.setInputEnabled(true);
    }

    /**
     * Extends NotificationAdapter.Expandable so the panel asks the active unlocker whether a
     * notification may expand.
     */
    private abstract class Unlocker implements NotificationAdapter.Expandable {

        abstract void setInputEnabled(boolean enabled);

    }

    private final class PagerUnlocker extends Unlocker implements View.OnTouchListener {

        private ViewPager pager;

        PagerUnlocker(final ViewGroup basePanel, final RelativeLayout notificationPanel) {
            // The panel goes into the top layer before that layer becomes the pager's middle page.
            createNotificationView(notificationPanel, this);
            pager = new ViewPager(mContext);

            final UnlockPagerAdapter adapter = new UnlockPagerAdapter(notificationPanel);
            pager.setAdapter(adapter);
            // Starting on the middle page without animation places a blank page on each side.
            pager.setCurrentItem(1, false);
            pager.setOnPageChangeListener(adapter);

            basePanel.addView(pager);
        }

        @Override
        final void setInputEnabled(boolean enabled) {
            if (enabled) {
                // Enabling drops the consuming listener and snaps back to the middle page.
                // Disabling installs onTouch, which consumes every event.
                pager.setOnTouchListener(null);
                pager.setCurrentItem(1, false);
            } else {
                pager.setOnTouchListener(this);
            }
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public final boolean onTouch(View v, MotionEvent event) {
            return true; // Consume event
        }

        @Override
        public final boolean canExpand() {
            unlock();
            return true;
        }

        private final class UnlockPagerAdapter extends PagerAdapter implements
                ViewPager.OnPageChangeListener {

            /**
             * Fixed at three pages: a blank view, the top layer and a blank view. getCount returns
             * 3, so positions 0 to 2 index this array.
             */
            private View[] pageViews = new View[3];

            public UnlockPagerAdapter(final View notificationPanel) {
                pageViews[0] = new View(mContext);
                pageViews[1] = notificationPanel;
                pageViews[2] = new View(mContext);
            }

            @Override
            public final Object instantiateItem(final View container, final int position) {
                final View pageView = pageViews[position];
                ((ViewPager) container).addView(pageView, 0);
                return pageView;
            }

            @Override
            public final void destroyItem(final ViewGroup container, final int position, final Object object) {
                container.removeView((View) object);
            }

            @Override
            public final boolean isViewFromObject(final View view, final Object object) {
                return view == object;
            }

            @Override
            public final int getCount() {
                return pageViews.length;
            }

            @Override
            public final void onPageScrolled(final int position, final float offset, final int offsetPixels) {
                // Unlock runs when the pager rests fully on page 0 (position 0 with no offset) or
                // reports position 2. This is checked on every scroll callback.
                if ((position == 0 && offset <= 0) || position == 2) {
                    unlock();
                }
            }

            @Override
            public final void onPageSelected(final int position) {
            }

            @Override
            public final void onPageScrollStateChanged(final int state) {
            }

        }

    }

    private final class GestureUnlocker extends Unlocker implements View.OnClickListener,
            GestureController.GestureListener, PasscodeController.PasscodeCallback {

        /**
         * The overlay is inflated during field initialisation, before the constructor body runs.
         */
        private GestureOverlayView gestureOverlay = (GestureOverlayView) View.inflate(mContext,
                Res.Layouts.gesture_overlay, null);
        private View passcodeContainer;
        private ImageView toggleButton;

        GestureUnlocker(final RelativeLayout basePanel, final View notificationPanel) {
            gestureOverlay.setGestureVisible(SettingsActivity.isShowGesture(mContext));
            // createController searches the inflated overlay for the title and subtitle ids, so
            // the gesture_overlay layout must contain them.
            GestureActivity.createController(gestureOverlay).startVerifying(this);

            final ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // With a password, the notifications and overlay share a wrapper layout. That way
            // onClick can hide both by hiding the overlay's parent, while the passcode pad,
            // inflated into basePanel, stays visible.
            if (SettingsActivity.getPassword(mContext) == null) {
                basePanel.addView(notificationPanel, params);
                basePanel.addView(gestureOverlay, params);
                createNotificationView(basePanel, this);
            } else {
                final RelativeLayout root = new RelativeLayout(mContext);
                root.addView(notificationPanel, params);
                root.addView(gestureOverlay, params);
                createNotificationView(root, this);
                basePanel.addView(root, params);
            }
        }

        @Override
        final void setInputEnabled(boolean enabled) {
            // Given the constructor's layout, both branches resolve to basePanel.
            ViewUtils.setEnabled(SettingsActivity.getPassword(mContext) == null ? (View) gestureOverlay
                    .getParent() : (View) gestureOverlay.getParent().getParent(), enabled);
        }

        @Override
        public final void onGestureResult(final Gesture gesture, final int mode) {
            unlock();
        }

        @Override
        public final void onGestureRejected(int mode) {
            if (mPlayer != null) {
                mPlayer.play(SoundSettingsActivity.getErrorSoundUri(mContext));
            }
            // Runs once per instance. The passcode pad is added to basePanel hidden, and the
            // toggle button reveals it.
            if (passcodeContainer == null && SettingsActivity.getPassword(mContext) != null) {
                RelativeLayout root = (RelativeLayout) gestureOverlay.getParent().getParent();

                View.inflate(mContext, Res.Layouts.passcode, root);
                // Inflating into root attaches the new view as its last child, so it is taken from
                // there.
                passcodeContainer = root.getChildAt(root.getChildCount() - 1);
                passcodeContainer.setVisibility(View.GONE);
                new PasscodeController(passcodeContainer.findViewById(Res.ViewIds.root))
                        .startVerify(SettingsActivity.getPassword(mContext), this,
                                new String[]{"Enter recovery password", "Wrong password"});

                toggleButton = PasswordActivity.createGestureButton(root,
                        Res.Drawables.password);
                toggleButton.setOnClickListener(this);
            }
        }

        @Override
        public final void onClick(View v) {
            // Switches between gesture and passcode by hiding the overlay's parent, so the
            // notifications under it are hidden with it. This only runs after onGestureRejected
            // has created passcodeContainer.
            if (passcodeContainer.getVisibility() == View.VISIBLE) {
                ((View) gestureOverlay.getParent()).setVisibility(View.VISIBLE);
                passcodeContainer.setVisibility(View.GONE);
                if (SettingsActivity.isKeypadIconEnabled(mContext)) {
                    toggleButton.setImageResource(Res.Drawables.password);
                }
            } else {
                ((View) gestureOverlay.getParent()).setVisibility(View.GONE);
                passcodeContainer.setVisibility(View.VISIBLE);
                if (SettingsActivity.isKeypadIconEnabled(mContext)) {
                    toggleButton.setImageResource(Res.Drawables.gesture);
                }
            }
        }

        @Override
        public final void onKeyTapped() {
            // The key sound depends on the sound setting because the player may be null here.
            if (SoundSettingsActivity.isSoundEnabled(mContext)) {
                PasscodeController.playKeySound(mContext);
            }
        }

        @Override
        public final void onEntered(final String passcode, final int mode) {
            unlock();
        }

        @Override
        public final void onRejected(int mode) {
            if (mPlayer != null) {
                mPlayer.play(SoundSettingsActivity.getErrorSoundUri(mContext));
            }
        }

        @Override
        public final boolean canExpand() {
            // Always returns false, so notifications never expand while the gesture lock is
            // active. The message fades to 0 and back to 1 over 1000ms as a hint.
            if (mMsgView != null) {
                ObjectAnimator animator = ObjectAnimator.ofFloat(mMsgView, "alpha", 1.0F, 0.0F, 1.0F);
                animator.setDuration(1000L);
                animator.setRepeatMode(ValueAnimator.RESTART);
                animator.setInterpolator(new LinearInterpolator());
                animator.start();
            }
            return false;
        }

    }

}
