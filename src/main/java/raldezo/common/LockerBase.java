package raldezo.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;
import android.view.ViewGroup;

import com.utils.prefs.Prefs;

import raldezo.common.utils.UiSettings;

/**
 * Locker base class.
 */
public abstract class LockerBase {
    private BroadcastReceiver mScreenStateReceiver;

    /**
     * The context this locker is running in.
     */
    public Context mContext;

    /**
     * Constructor.
     * @param container root container view.
     */
	public LockerBase(final ViewGroup container) {
        mContext = container.getContext();
        container.setTag(this);
        final IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.setPriority(999);
        mContext.registerReceiver(mScreenStateReceiver = new ScreenStateReceiver(), intentFilter);
        saveSystemScreenOffTimeout();
    }

    /**
     * On screen on callback, called when the device screen is turned on.
     */
    public abstract void onScreenOn();

    /**
     * On screen off callback, called when the device screen is turned off.
     */
    public abstract void onScreenOff();

    /**
     * Saves the current system screen off timeout settings.
     */
    private void saveSystemScreenOffTimeout() {
        int[] savedTimeouts = UiSettings.getSavedScreenOffTimeouts(mContext);
        if (savedTimeouts == null)
            saveSystemScreenOffTimeoutNormal();
        else {
            final int current = getSystemScreenOffTimeout();
            if (current != savedTimeouts[1]) { // System settings modified externally.
                UiSettings.clearSavedScreenOffTimeouts(mContext);
                saveSystemScreenOffTimeoutNormal();
            }
        }
    }

    /**
     * Saves the current system screen off timeout settings normally.
     */
    private void saveSystemScreenOffTimeoutNormal() {
        int delay = 0;
        String delayValue = Prefs.getString(mContext, "ui", "screen_off_timeout", null);
        if (delayValue != null)
            delay = Integer.parseInt(delayValue);
        if (delay > 0) {
            final int currentTimeout = getSystemScreenOffTimeout();
            if (delay != currentTimeout && setSystemScreenOffTimeout(delay))
                Prefs.putString(mContext, "ui", "s_o_t", String.format("%d;%d", currentTimeout, delay));
        }
    }

    /**
     * Gets the current system screen off timeout.
     * @return the screen off timeout value in milliseconds.
     */
    private int getSystemScreenOffTimeout() {
        return Settings.System.getInt(mContext.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, -1);
    }

    /**
     * Sets the system screen off timeout value.
     * @param timeout timeout milliseconds.
     * @return true if successful; otherwise, false.
     */
    private boolean setSystemScreenOffTimeout(final int timeout) {
        try {
            Settings.System.putInt(mContext.getContentResolver(),
                    Settings.System.SCREEN_OFF_TIMEOUT, timeout);
            return true;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Restores the original system screen off timeout.
     */
    private void restoreSystemScreenOffTimeout() {
        int[] savedTimeouts = UiSettings.getSavedScreenOffTimeouts(mContext);
        if (savedTimeouts != null) {
            setSystemScreenOffTimeout(savedTimeouts[0]);
            UiSettings.clearSavedScreenOffTimeouts(mContext);
        }
    }

    /**
     * Recycles the locker instance and resources.
     */
    public void recycle() {
        LockerService.unregisterSafely(mContext, mScreenStateReceiver);
        restoreSystemScreenOffTimeout();
    }

    /**
     * Gets the context associated with the locker instance.
     * @return a Context object through which the locker can access app resources.
     */
    public Context getContext() {
        return mContext;
    }

    /**
     * Gets the unlock animator.
     * @return the unlock animator object.
     */
    public OverlayLockService.UnlockAnimator getUnlockAnimator() {
        return null;
    }

    /**
     * Gets the unlock animation name.
     * @return the name of unlock animation.
     */
    public String getUnlockAnimationName() {
        return null;
    }

    /**
     * On unlock animation start callback, called when unlocking animation is about to start.
     */
    public void onUnlockAnimationStart() {
    }

    /**
     * On unlock animation cancel callback, called when unlocking animation is cancelled.
     */
    public void onUnlockAnimationCancel() {
    }

    /**
     * A broadcast receiver who receives broadcastIntents SCREEN_ON and SCREEN_OFF and
     * delegates those to the methods of this locker.
     */
    private final class ScreenStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_SCREEN_ON.equals(intent.getAction()))
                onScreenOn();
            else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction()))
                onScreenOff();
        }
    }
}
