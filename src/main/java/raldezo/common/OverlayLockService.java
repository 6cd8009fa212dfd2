/*
 * Shows the lock screen as a system overlay window for as long as the service runs. onCreate adds
 * the locker window: a keyguard-style window when the status bar is hidden, otherwise a phone-type
 * window, plus on API 14-18 a black strip over screen area the reported display size leaves out.
 * It then registers an unlock receiver if the locker supplies an animator, and broadcasts
 * LockerService's locked action. The LockerBase read from the root view's tag is shared by
 * onCreate, onDestroy and the receiver. onStartCommand restarts the animator, and onDestroy
 * releases the windows and the receiver.
 */
package raldezo.common;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;

import raldezo.common.utils.UiSettings;

public class OverlayLockService extends Service {
	private ViewGroup lockerView;
	private View navigationCover;
	private BroadcastReceiver unlockReceiver;
	private UnlockAnimator unlockAnimator;

	/**
	 * Hook supplied by the locker: start runs on each start command, and animateUnlock runs when
	 * an unlock broadcast arrives, after unlockReason has been set from the intent.
	 */
	abstract public static class UnlockAnimator {
		public LockerBase locker;
		public int unlockReason;

		public UnlockAnimator(LockerBase locker) {
			this.locker = locker;
		}

		abstract public void animateUnlock(View view);

		abstract public void start();

		abstract public void cancelUnlockAnimation();

	}

	@Override
	public void onCreate() {
		super.onCreate();

		try {
			// Stays 0 unless the API 14-18 branch finds the real display longer than the reported
			// one.
			int coverHeight = 0;
			if (!UiSettings.isStatusBarShown(this)) {
				lockerView = OverlayWindows.addKeyguardLockerWindow(this);
			} else {
				lockerView = OverlayWindows.addLockerWindow(this);

				if (Build.VERSION_CODES.ICE_CREAM_SANDWICH <= Build.VERSION.SDK_INT
						&& Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
					Display disp = OverlayWindows.getWindowManager(
							this).getDefaultDisplay();
					int maxDisplay = Math.max(disp.getWidth(),
							disp.getHeight());
					// Real long side minus reported long side, e.g. real 1920 and reported 1776
					// give a 144-pixel cover; if the reflective lookup fails it returns 0, the
					// result is negative and no cover is added.
					coverHeight = OverlayWindows.getMaxDisplaySize(disp)
							- maxDisplay;
					final View navigationCoverPre;
					if (coverHeight > 0) {
						LayoutParams lp = new LayoutParams();
						lp.type = LayoutParams.TYPE_SYSTEM_ERROR;
						lp.flags = LayoutParams.FLAG_NOT_TOUCH_MODAL
								| LayoutParams.FLAG_NOT_FOCUSABLE
								| LayoutParams.FLAG_LAYOUT_NO_LIMITS;
						lp.gravity = Gravity.BOTTOM;
						// With bottom gravity, a negative y together with FLAG_LAYOUT_NO_LIMITS
						// moves the strip down past the reported area, onto the part it leaves
						// out.
						lp.y = -coverHeight;
						lp.height = coverHeight;
						lp.width = LayoutParams.MATCH_PARENT;
						lp.format = PixelFormat.TRANSPARENT;
						lp.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

						navigationCoverPre = new View(this);
						navigationCoverPre.setBackgroundColor(Color.BLACK);

						OverlayWindows.getWindowManager(this).addView(
								navigationCoverPre, lp);
					} else {
						navigationCoverPre = null;
					}
					navigationCover = navigationCoverPre;
				}

			}

			// A null animator means no receiver is registered, so unlockReceiver stays null.
			unlockAnimator = getLocker().getUnlockAnimator();
			if (unlockAnimator != null) {
				unlockReceiver = new UnlockReceiver();
				// The LockerService broadcast permission is required of senders, so only
				// broadcasters holding it reach UnlockReceiver.
				registerReceiver(unlockReceiver, new IntentFilter(
						getUnlockAction(this)), LockerService.getBroadcastPermission(this), null);
			}
			sendBroadcast(new Intent(LockerService
					.getLockedAction(this)));
		} catch (Exception e) {

			// A failure while adding windows or registering ends the service after
			// OverlayPermissionActivity.launchIfNeeded; the extra call with the exception is made
			// only below API 23.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
				com.b.a.a_2.a(e);
			}
			OverlayPermissionActivity.launchIfNeeded(this);

			stopSelf();

		}

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (lockerView != null) {
			refresh();
			if (unlockAnimator != null) {
				unlockAnimator.start();
			}
		}

		// START_STICKY makes the system recreate the service after it is killed, which reruns
		// onCreate and adds the overlay again.
		return START_STICKY;
	}

	/**
	 * Empty hook that runs on each start command while the window exists, before the animator
	 * starts; subclasses can override it.
	 */
	public void refresh() {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@SuppressLint("NewApi")
	@Override
	public void onDestroy() {
		if (lockerView != null) {
			// Clears the immersive system UI flags that either add method in OverlayWindows set on
			// API 19 and up.
			if (Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT) {
				lockerView.setSystemUiVisibility(0);
			}
			// The locker is recycled while its view is still attached, and only then are the
			// windows and the receiver released.
			getLocker().recycle();
			OverlayWindows.removeView(lockerView, this);
			if (navigationCover != null) {
				OverlayWindows.removeView(navigationCover, this);
			}
			LockerService.unregisterSafely(this, unlockReceiver);
		}
		super.onDestroy();
	}

	private LockerBase getLocker() {
		return (LockerBase) lockerView.getTag();
	}

	/**
	 * Package-scoped action name, e.g. com.example.app.action.UNLOCK_ANIMATION, so apps built from
	 * this code don't receive each other's broadcasts.
	 */
	public static String getUnlockAction(Context context) {
		return context.getPackageName()
				+ ".action.UNLOCK_ANIMATION";
	}

	private final class UnlockReceiver extends BroadcastReceiver {
		@Override
		public final void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if (getUnlockAction(context).equals(action)) {
				// A missing extra gives reason 0; the animation runs on the first child of the
				// locker layout.
				unlockAnimator.unlockReason = intent.getIntExtra(
						"extra.UNLOCK_REASON", 0);
				unlockAnimator.animateUnlock(lockerView.getChildAt(0));
			}
		}
	}
}
