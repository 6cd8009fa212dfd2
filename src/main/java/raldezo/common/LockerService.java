package raldezo.common;

import android.app.KeyguardManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.crashlog.core.ErrorLogger;
import com.utils.prefs.Prefs;

import java.util.Locale;

import raldezo.common.utils.LockDelayer;
import raldezo.common.utils.LockerPrefs;
import raldezo.common.utils.PreferenceProvider;
import raldezo.common.utils.UiSettings;

/**
 * Locker service class.
 */
public final class LockerService extends Service {

    private BroadcastReceiver actionReceiver; // Service's action receiver
    private int stateFlags;                   // State flags: bit 0 call active, bit 1 alarm active
    private boolean overlayRunning;           // Is overlay running?
    private KeyguardManager.KeyguardLock keyguardLock; // KeyguardLock instance
    private LockDelayer lockDelay;            // Lock delay component
    private PhoneStateListener phoneListener; // Phone call state detector

    /**
     * Service's action receiver.
     */
    private final class ServiceActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                if (stateFlags == 0 && !overlayRunning) {
                    final LockDelayer delayer = lockDelay;
                    delayer.cancelRelease();
                    final Context delayerContext = delayer.service;
                    final String delayValue = LockerPrefs.readString(delayerContext, "ui", "lock_delay");
                    final long delay = Integer.parseInt(delayValue == null ?
                            delayerContext.getString(R.string.default_lock_delay) : delayValue) * 1000;
                    if (delay > 0L) {
                        (LockDelayer.wakeLock = ((PowerManager)delayer.service.getSystemService(Context.POWER_SERVICE))
                                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, delayer.service.getPackageName() + ".LockDelay"))
                                .setReferenceCounted(false);
                        LockDelayer.wakeLock.acquire();
                        delayer.handler.postDelayed(delayer, delay);
                    }
                    else
                        delayer.run();
                }
                else if (overlayRunning)
                    startOverlayService();
                else if ((stateFlags >> 1 & 1) == 1)
                    Prefs.putInt(LockerService.this, "misc", "au", 1);
            }
            else if (Intent.ACTION_SCREEN_ON.equals(action))
                lockDelay.cancelRelease();
            else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                if (keyguardLock != null)
                    keyguardLock.reenableKeyguard();
                disableKeyguard();
            }
            else if (getLockNowAction(context).equals(action)) {
                if (stateFlags == 0)
                    startOverlayService();
            }
            else if (getUnlockAction(context).equals(action)) {
                stopService(new Intent(LockerService.this, getOverlayServiceClass()));
                overlayRunning = false;
            }
            else if (getLockedAction(context).equals(action)) {
                LockDelayer.releaseWakeLock();
            }
            else if (getStartForegroundAction(context).equals(action))
                StableModeActivity.showStableNotification(LockerService.this);
            else if (getStopForegroundAction(context).equals(action))
                stopForeground(true);
            else if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(action)) {
                final String stateExtra = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
                final boolean call = !TelephonyManager.EXTRA_STATE_IDLE.equals(stateExtra);
                setCallActive(call);
                if (call) {
                    if (overlayRunning || LockDelayer.isHeld())
                        Prefs.putInt(LockerService.this, "misc", "au", 1);
                    lockDelay.cancelRelease();
                    sendUnlockRequest(LockerService.this, 1);
                }
                else {
                    if (Prefs.contains(LockerService.this, "misc", "au") && stateFlags == 0) {
                        Prefs.remove(LockerService.this, "misc", "au");
                        startOverlayService();
                    }
                }
            }
            else if (action.endsWith("ALARM_ALERT")) {
                stateFlags = withFlag(stateFlags, 1, true);
                if (overlayRunning || LockDelayer.isHeld())
                    Prefs.putInt(LockerService.this, "misc", "au", 1);
                lockDelay.cancelRelease();
                sendUnlockRequest(LockerService.this, 1);
            }
            else if (action.endsWith("ALARM_DONE") || action.endsWith("ALARM_STOPPED_IN_ALERT") ||
                     action.endsWith("ALARM_DISMISS") || action.endsWith("ALARM_SNOOZE")) {
                stateFlags = withFlag(stateFlags, 1, false);
                if (Prefs.contains(LockerService.this, "misc", "au") && stateFlags == 0) {
                    Prefs.remove(LockerService.this, "misc", "au");
                    startOverlayService();
                }
            }
        }
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        final IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_USER_PRESENT);
        // The app's own actions are taken only from senders holding its signature permission, so
        // no other app can unlock or stop the locker.
        final IntentFilter ownFilter = new IntentFilter(getLockNowAction(this));
        ownFilter.addAction(getUnlockAction(this));
        ownFilter.addAction(getLockedAction(this));
        ownFilter.addAction(getStartForegroundAction(this));
        ownFilter.addAction(getStopForegroundAction(this));
        intentFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        addAlarmActions(intentFilter, "com.android.deskclock");
        addAlarmActions(intentFilter, "com.android.alarmclock");
        addAlarmActions(intentFilter, "com.mobitobi.android.gentlealarm");
        addAlarmActions(intentFilter, "com.urbandroid.sleep.alarmclock");
        addAlarmActions(intentFilter, "com.splunchy.android.alarmclock");
        addAlarmActions(intentFilter, "ch.bitspin.timely");
        final String manufacturer = Build.MANUFACTURER.toLowerCase(Locale.US);
        if (manufacturer.startsWith("samsung")) {
            addAlarmActions(intentFilter, "com.samsung.sec.android.clockpackage.alarm");
            addAlarmActions(intentFilter, "com.sec.android.app.clockpackage.alarm");
            intentFilter.addAction("com.samsung.sec.android.clockpackage.alarm.ALARM_STOPPED_IN_ALERT");
        }
        else if (manufacturer.startsWith("htc")) {
            addAlarmActions(intentFilter, "com.htc.android.worldclock");
            addAlarmActions(intentFilter, "com.htc.android");
        }
        else if (manufacturer.startsWith("sony"))
            addAlarmActions(intentFilter, "com.sonyericsson.alarm");
        else if (manufacturer.startsWith("zte"))
            addAlarmActions(intentFilter, "zte.com.cn.alarmclock");
        else if (manufacturer.startsWith("motorola"))
            addAlarmActions(intentFilter, "com.motorola.blur.alarmclock");
        else if (manufacturer.startsWith("lge"))
            addAlarmActions(intentFilter, "com.lge.alarm.alarmclocknew");
        intentFilter.setPriority(999);
        registerReceiver(actionReceiver = new ServiceActionReceiver(), intentFilter);
        registerReceiver(actionReceiver, ownFilter, getBroadcastPermission(this), null);
        setCallActive(getTelephonyManager().getCallState() != TelephonyManager.CALL_STATE_IDLE);

        if (stateFlags == 0)
            Prefs.remove(this, "misc", "au");
        getTelephonyManager().listen(phoneListener = new CallStateListener(), PhoneStateListener.LISTEN_CALL_STATE);
        lockDelay = new LockDelayer(this);
        if (LockerPrefs.isNotificationOn(this))
            StableModeActivity.showStableNotification(this);

        OverlayPermissionActivity.launchIfNeeded(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent == null) {
            if (!((PowerManager)getSystemService(Context.POWER_SERVICE)).isScreenOn() && stateFlags == 0) {
                try {
                    final ContentValues values = new ContentValues();
                    values.put("value", 1L);
                    getContentResolver().update(PreferenceProvider.buildUri(this, "misc", "rbs", "long"),
                                                values, null, null);
                } catch (Exception e) {
                    ErrorLogger.logException(e);
                    Prefs.putLong(this, "misc", "rbs", 1L);
                }
                startOverlayService();
            }
        }
        else if (intent.getBooleanExtra("extra.LOCK_ON_BOOT", false)) {
            if (!((KeyguardManager)getSystemService(KEYGUARD_SERVICE)).inKeyguardRestrictedInputMode())
                ensureKeyguardDisabled();
            if (stateFlags == 0)
                startOverlayService();
        }
        else
            ensureKeyguardDisabled();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (LockerPrefs.isNotificationOn(this))
            stopForeground(true);
        if (keyguardLock != null)
            keyguardLock.reenableKeyguard();
        getTelephonyManager().listen(phoneListener, PhoneStateListener.LISTEN_NONE);
        unregisterSafely(this, actionReceiver);
        super.onDestroy();
        if (LockerPrefs.readBoolean(getApplicationContext(), "ui", "enable_locker"))
            startLocker(getApplicationContext());
    }

    /**
     * Starts the overlay service.
     */
    public void startOverlayService() {
        startActivity(new Intent(this, raldezo.common.free.LockerActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        startService(new Intent(this, getOverlayServiceClass()));
        overlayRunning = true;
    }

    /**
     * Gets the overlay service class.
     * @return the overlay service class; otherwise, null.
     */
    private Class<?> getOverlayServiceClass() {
        try {
            return Class.forName(getString(R.string.overlay_service));
        }
        catch (ClassNotFoundException ignored) {
        }
        return null;
    }

    /**
     * Ensures the keyguard has been disabled.
     */
    private void ensureKeyguardDisabled() {
        if (keyguardLock == null)
            disableKeyguard();
    }

    /**
     * Disables the system built-in keyguard.
     */
    private void disableKeyguard() {
        keyguardLock = ((KeyguardManager)getSystemService(KEYGUARD_SERVICE)).newKeyguardLock(getPackageName());
        keyguardLock.disableKeyguard();
    }

    /**
     * Changes the call active state.
     * @param active the new call state.
     */
    private void setCallActive(final boolean active) {
        stateFlags = withFlag(stateFlags, 0, active);
    }

    /**
     * Sets or clears a single bit of the flags.
     * @param flags the original flags.
     * @param flag the flag index.
     * @param set set or unset.
     * @return modified flags.
     */
    private static int withFlag(final int flags, final int flag, final boolean set) {
        return set ? flags | 1 << flag : flags & ~(1 << flag);
    }

    /**
     * Gets the telephony manager instance.
     * @return telephony manager instance.
     */
    private TelephonyManager getTelephonyManager() {
        return (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
    }

    /**
     * Adds known alarm actions to the specified intent filter.
     * @param filter target intent filter.
     * @param packageName package name of the alarm app.
     */
    private static void addAlarmActions(final IntentFilter filter, final String packageName) {
        filter.addAction(packageName+".ALARM_ALERT");
        filter.addAction(packageName+".ALARM_DONE");
        filter.addAction(packageName+".ALARM_DISMISS");
        filter.addAction(packageName+".ALARM_SNOOZE");
    }

    /**
     * Gets the lock now broadcast action named for the specified context.
     * @param context The context used to get action name.
     * @return the action string.
     */
    private static String getLockNowAction(final Context context) {
        return context.getPackageName() + ".action.LOCK_NOW";
    }

    /**
     * Gets the unlock broadcast action named for the specified context.
     * @param context The context used to get action name.
     * @return the action string.
     */
    public static String getUnlockAction(final Context context) {
        return context.getPackageName() + ".action.UNLOCK";
    }

    /**
     * Gets the signature permission that senders of the app's own actions hold.
     * @param context The context used to get permission name.
     * @return the permission string.
     */
    public static String getBroadcastPermission(final Context context) {
        return context.getPackageName() + ".permission.LOCKER";
    }

    /**
     * Gets the locked broadcast action named for the specified context.
     * @param context The context used to get action name.
     * @return the action string.
     */
    public static String getLockedAction(final Context context) {
        return context.getPackageName() + ".action.LOCKED";
    }

    /**
     * Gets the start foreground broadcast action named for the specified context.
     * @param context The context used to get action name.
     * @return the action string.
     */
    public static String getStartForegroundAction(final Context context) {
        return context.getPackageName() + ".action.START_FOREGROUND";
    }

    /**
     * Gets the stop foreground broadcast action named for the specified context.
     * @param context The context used to get action name.
     * @return the action string.
     */
    public static String getStopForegroundAction(final Context context) {
        return context.getPackageName() + ".action.STOP_FOREGROUND";
    }

    /**
     * Unregisters a BroadcastReceiver instance, catching the IllegalArgumentException
     * if such instance has never been registered.
     * @param context context.
     * @param receiver target receiver.
     */
    public static void unregisterSafely(final Context context, final BroadcastReceiver receiver) {
        if (receiver != null) {
            try {
                context.unregisterReceiver(receiver);
            } catch (IllegalArgumentException ignored) {
            }
        }
    }

    /**
     * Sends unlock request.
     * @param context context.
     * @param reason unlock reason.
     */
    public static void sendUnlockRequest(final Context context, final int reason) {
        final Intent intent = new Intent(getUnlockAction(context));
        intent.putExtra("extra.UNLOCK_REASON", reason);
        context.sendBroadcast(intent);
    }

    /**
     * Sends unlocked broadcast.
     * @param context context.
     * @param reason unlock reason.
     */
    public static void sendUnlockedBroadcast(final Context context, final int reason) {
        final Intent intent = new Intent(OverlayLockService.getUnlockAction(context));
        intent.putExtra("extra.UNLOCK_REASON", reason);
        context.sendBroadcast(intent);
    }

    /**
     * Starts the locker service.
     * @param context context.
     */
    public static void startLocker(final Context context) {
        context.startService(new Intent(context, LockerService.class));
    }

    /**
     * Stops the locker service.
     * @param context context.
     */
    public static void stopLocker(final Context context) {
        context.stopService(new Intent(context, LockerService.class));
    }

    /**
     * Sends lock-now broadcast.
     * @param context context.
     */
    public static void sendLockNowBroadcast(final Context context) {
        context.sendBroadcast(new Intent(getLockNowAction(context)));
    }

    /**
     * Boot receiver.
     */
    public static final class LockerBootReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) &&
                UiSettings.isLockerEnabled(context)) {
                final Intent i = new Intent(context, LockerService.class);
                i.putExtra("extra.LOCK_ON_BOOT", true);
                context.startService(i);
            }
        }
    }

    /**
     * Phone call state listener.
     */
    private final class CallStateListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(final int state, final String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    setCallActive(false);
                    if (Prefs.contains(LockerService.this, "misc", "au") && stateFlags == 0) {
                        Prefs.remove(LockerService.this, "misc", "au");
                        startOverlayService();
                    }
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                case TelephonyManager.CALL_STATE_RINGING:
                    setCallActive(true);
                    if (overlayRunning || LockDelayer.isHeld())
                        Prefs.putInt(LockerService.this, "misc", "au", 1);
                    lockDelay.cancelRelease();
                    sendUnlockRequest(LockerService.this, 1);
                    break;
            }
        }
    }
}
