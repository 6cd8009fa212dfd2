/*
 * Lock-screen host in the free build. It finishes at once when the locker is disabled. Otherwise
 * it listens for the unlock broadcast and passes each event to the current strategy of
 * AdUnlockController. Back presses, touches and reason-1 unlocks move the task to the back instead
 * of finishing, so the activity and its receiver stay alive for later unlocks.
 */
package raldezo.common.free;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

import raldezo.common.LockerService;
import raldezo.common.utils.UiSettings;

public class LockerActivity extends AdUnlockController.HostActivity {
    private BroadcastReceiver unlockReceiver;
    private AdUnlockController adController;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!UiSettings.isLockerEnabled(this)) {
            finish();
            return;
        }
        // Any finger-down on the content sends the activity away; see LockerTouchListener.
        findViewById(android.R.id.content).setOnTouchListener(new LockerTouchListener(this));
        unlockReceiver = new UnlockReceiver();
        // Registered with LockerService's broadcast permission, so only senders holding that
        // permission can deliver unlocks.
        registerReceiver(unlockReceiver, new IntentFilter(LockerService.getUnlockAction(this)),
                LockerService.getBroadcastPermission(this), null);
        adController = new AdUnlockController(this);
    }

    @Override
    public void onBackPressed() {
        sendToBackground();
    }

    @Override
    public final void sendToBackground() {
        try {
            moveTaskToBack(true);
        } catch (Exception e) {
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Instance state is saved only up to Honeycomb; newer versions skip the superclass call.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB) {
            super.onSaveInstanceState(outState);
        }
    }

    @Override
    public void finish() {
        // Stop receiving unlock broadcasts once the activity finishes.
        LockerService.unregisterSafely(this, unlockReceiver);
        // Cleared after unregistering so that the later onDestroy call passes null rather than the
        // same receiver again.
        unlockReceiver = null;
        super.finish();
    }

    @Override
    protected void onDestroy() {
        // Stop receiving unlock broadcasts once the activity is destroyed.
        LockerService.unregisterSafely(this, unlockReceiver);
        unlockReceiver = null;
        super.onDestroy();
    }

    // This is a dynamic receiver invoked only when activity is alive.
    // It is used to present unlock ad only when activity is present.
    private final class UnlockReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (LockerService.getUnlockAction(context).equals(action)) {
                // Reason 0 is an unlock that may show an ad, 1 only sends the activity to the
                // background, and 2 is a dismiss that may load an ad but never shows one; any
                // other value is ignored.
                int reason = intent.getIntExtra("extra.UNLOCK_REASON", 0);
                if (reason == 0) {
                    adController.state.onUnlock();
                } else if (reason == 1) {
                    sendToBackground();
                } else if (reason == 2) {
                    adController.state.onDismiss();
                }
            }
        }
    }
}
