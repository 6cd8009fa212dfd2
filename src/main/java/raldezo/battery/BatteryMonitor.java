package raldezo.battery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

/**
 * Keeps a BatteryView up to date from ACTION_BATTERY_CHANGED between start() and stop(). Both may
 * be called again while already in that state.
 */
public final class BatteryMonitor extends BroadcastReceiver {
    public final BatteryView view;
    private boolean registered;

    public BatteryMonitor(BatteryView view) {
        this.view = view;
    }

    public void start() {
        if (!registered) {
            registered = true;
            // The broadcast is sticky, so registering returns the current state at once.
            Intent state = view.getContext().registerReceiver(this, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (state != null) {
                onReceive(view.getContext(), state);
            }
        }
    }

    public void stop() {
        if (registered) {
            registered = false;
            view.getContext().unregisterReceiver(this);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
        view.setBatteryState(level * 100 / scale, status == BatteryManager.BATTERY_STATUS_CHARGING);
    }
}
