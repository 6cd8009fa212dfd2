/*
 * Runnable to be posted on its Handler to start the service's overlay later. cancelRelease removes
 * any pending run and releases the shared static wake lock. isHeld only checks that the public
 * wakeLock field is non-null, not the lock's own held state.
 */
package raldezo.common.utils;

import android.os.Handler;
import android.os.PowerManager;

import raldezo.common.LockerService;

public final class LockDelayer implements Runnable {
    public static PowerManager.WakeLock wakeLock;
    public LockerService service;
    public Handler handler;

    public LockDelayer(LockerService service) {
        this.service = service;
        // A Handler built without a looper binds to the calling thread's looper, so this must be
        // constructed on a looper thread.
        handler = new Handler();
    }

    public final void cancelRelease() {
        handler.removeCallbacks(this);
        releaseWakeLock();
    }

    @Override
    public final void run() {
        service.startOverlayService();
    }

    public static void releaseWakeLock() {
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    public static boolean isHeld() {
        return wakeLock != null;
    }
}
