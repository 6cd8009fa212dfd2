/*
 * Main settings screen of the gesture locker: it inflates preferences into the "ui"
 * shared-preferences file and sends every clickable entry to onPreferenceClick. Gesture, password
 * and permission changes go through sub-activities whose results return to onActivityResult, keyed
 * by request codes 512011, 512012, 60918 and 60827. Clicks never apply gesture or password changes
 * directly. The launched activity decides, and the result handler re-reads the stored state to
 * refresh checkboxes, the password title and the keypad-icon option. Static helpers at the bottom
 * read and write the same "ui" file, so other components share this state.
 */
package ana.gesturelock.common;

import app.gesturelock.common.editor.EditorActivity;
import ana.gesturelock.gesture.GestureStore;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.gesture.Gesture;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.util.TypedValue;
import android.widget.Toast;

import java.util.Locale;

import com.shared.AppUtils;
import com.utils.Units;
import com.utils.prefs.Prefs;

import raldezo.common.LockerService;
import raldezo.common.OverlayPermissionActivity;
import raldezo.common.StableModeActivity;
import raldezo.common.bg.BackgroundActivity;
import raldezo.common.utils.ConditionalListPreference;

public class SettingsActivity extends PreferenceActivity implements Preference.OnPreferenceClickListener, ConditionalListPreference.Condition {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When this activity is not the root of its task, it finishes at once and skips all setup
        // below, including starting the locker and showing prompts.
        if (!isTaskRoot()) {
            finish();
            return;
        }
        // This must come before addPreferencesFromResource so the XML preferences persist into
        // "ui", the same file the static helpers read through Prefs.
        getPreferenceManager().setSharedPreferencesName("ui");
        addPreferencesFromResource(R.xml.settings);
        // The subclass hook runs after inflation but before the lookups below, which expect every
        // key they name to still exist.
        onPreferencesLoaded();
        
        CheckBoxPreference enableLocker = (CheckBoxPreference) findPreference("enable_locker");
        // This brings the running service in line with the persisted checkbox each time the screen
        // is created.
        if (enableLocker.isChecked()) LockerService.startLocker(this);
        else LockerService.stopLocker(this);
        
        enableLocker.setOnPreferenceClickListener(this);
        findPreference("lock").setOnPreferenceClickListener(this);
        findPreference("enable_gesture").setOnPreferenceClickListener(this);
        findPreference("change_gesture").setOnPreferenceClickListener(this);
        findPreference("password").setOnPreferenceClickListener(this);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
        	// Notification Listener Service is only usable on 4.3+
        	((PreferenceCategory) findPreference("app_notif_parent")).removePreference(findPreference("app_notif"));
        } else {
        	findPreference("app_notif").setOnPreferenceClickListener(this);
        }
        findPreference("change_background").setOnPreferenceClickListener(this);
        findPreference("tds").setOnPreferenceClickListener(this);
        findPreference("sound_settings").setOnPreferenceClickListener(this);
        CheckBoxPreference stableMode = (CheckBoxPreference) findPreference("notification");
        stableMode.setOnPreferenceClickListener(this);
        // This text is shown as the summary only while the stable-mode box is unchecked.
        stableMode.setSummaryOff(StableModeActivity.ModeText.colorText("The locker may not be working properly", Color.RED));
        
        updatePasswordTitle();
        updateKeypadIconState();

        ConditionalListPreference screenOffTimeout = (ConditionalListPreference) findPreference("screen_off_timeout");
        // With this activity as its condition, the preference can call isPermissionRequired and
        // requestPermission, defined below, which cover write-system-settings access.
        screenOffTimeout.condition = this;
        screenOffTimeout.setDialogTitle(Html.fromHtml("Screen off timeout<br/><small><i>Small values may not work due to security reasons</i></small>"));
        
        // The key is only tested for presence, and only enableGesture writes it, so this dialog
        // appears on every creation until a gesture has been saved once.
        if (!Prefs.contains(this, "ui", "gesture_created_ever")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Create your first gesture");
            builder.setMessage("Please create your first gesture to enable gesture lock.");
            DialogInterface.OnClickListener listener = new FirstGestureListener(this);
            builder.setPositiveButton(android.R.string.ok, listener);
            builder.setNegativeButton(android.R.string.cancel, listener);
            builder.show();
        }
        // This prompts only when a gesture is already enabled, so on first use it shows nothing
        // here and is called again from onActivityResult once a gesture exists.
        showRecoveryPasswordPrompt();

        OverlayPermissionActivity.launchIfNeeded(this);
        OverlayPermissionActivity.requestOemPermission(this);
    }
    /** Overridable by extended classes */
    protected void onPreferencesLoaded() {}
    
    private void showRecoveryPasswordPrompt() {
        // The prompt appears only while a gesture is enabled and no password has ever been saved;
        // declining leaves it to reappear next time, because only savePassword sets the flag.
        if (SettingsActivity.isGestureEnabled(this)
                && !Prefs.contains(this, "ui", "password_created_ever")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Add recovery password");
            builder.setMessage("Add a recovery password to regain access to your phone if you forget your gesture and are locked out.");
            DialogInterface.OnClickListener listener = new PasswordPromptListener(this);
            builder.setPositiveButton(android.R.string.ok, listener);
            builder.setNegativeButton(android.R.string.cancel, listener);
            builder.show();
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 512011) {
            // A cancelled gesture flow changes nothing and also skips the recovery-password prompt
            // below.
            if (resultCode != RESULT_OK) return;
            // The state echoed back selects the refresh; a missing extra yields -1, which matches
            // no case.
            int state = data.getIntExtra("extra.GESTURE_STATE", -1);
            // States 0 and 21 come from the enable-gesture click, so the box is set from the
            // stored flag to match whatever GestureActivity saved. State 24 comes from the
            // disable-locker click, so a successful result turns the locker off.
            switch (state) {
            case 0:
            case 21:
                ((CheckBoxPreference) findPreference("enable_gesture")).setChecked(isGestureEnabled(this));
                updateKeypadIconState();
                break;
            case 24:
                ((CheckBoxPreference) findPreference("enable_locker")).setChecked(false);
                LockerService.stopLocker(this);
                break;
            }
            // After state 0 or 1, the recovery password is offered; showRecoveryPasswordPrompt
            // still checks both of its own conditions.
            if (state == 0 || state == 1) showRecoveryPasswordPrompt();
        } else if (requestCode == 512012) {
            if (resultCode != RESULT_OK) return;
            // The title and keypad state are re-derived from the stored password rather than from
            // the result data.
            updatePasswordTitle();
            updateKeypadIconState();
        } else if ( requestCode == 60918 ) {
            // On return from the system write-settings screen, if access is now granted, onClick
            // reopens the timeout list so the user's original attempt continues.
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
                if ( Settings.System.canWrite(this) ) {
                    ConditionalListPreference pref = (ConditionalListPreference) findPreference("screen_off_timeout");
                    pref.onClick();
                } else AppUtils.showToast("Cannot change screen off timeout", this);
            }
        } else if ( requestCode == 60827 ) {
            // After the overlay-permission request returns, this checks again and warns, naming
            // the app, if the permission is still missing.
            if ( !OverlayPermissionActivity.hasOpPermission(this) )
                AppUtils.showMessage(
                    String.format( Locale.US, "Permission denied!\n%s won't work!", getString(R.string.app_name) ),
                    this );
        }
    }
    
    private void updatePasswordTitle() {    
        // The title reads add when no password is stored and change otherwise.
        findPreference("password").setTitle(this.getString(getPassword(this) == null ? R.string.add_password : R.string.change_password));
    }
    
    private void updateKeypadIconState() {
        // The option is enabled only when a gesture is enabled and a password is stored; it is
        // refreshed after each change to either.
        findPreference("keypad_icon").setEnabled(isGestureEnabled(this) && getPassword(this) != null); 
    }
    
    @Override
    public boolean onPreferenceClick(Preference preference) {
        String key = preference.getKey();
        // By the time this listener runs, a CheckBoxPreference has already toggled itself, so
        // isChecked returns the new value.
        if ("enable_locker".equals(key)) {
            CheckBoxPreference checkbox = (CheckBoxPreference) preference;
            if ( checkbox.isChecked() ) LockerService.startLocker(this);
            else {
                // Turning the locker off while a gesture is set is undone here and must be
                // confirmed through GestureActivity with state 24; only an OK result unchecks the
                // box and stops the service.
                if (isGestureEnabled(this)) {
                    checkbox.setChecked(true);
                    Intent i = new Intent(this, GestureActivity.class);
                    i.putExtra("extra.GESTURE_STATE", 24);
                    startActivityForResult(i, 512011);
                } else LockerService.stopLocker(this);
            }
        }
        else if ("lock".equals(key)) {
            LockerService.sendLockNowBroadcast(this);
        }
        else if ("enable_gesture".equals(key)) {
            CheckBoxPreference checkbox = (CheckBoxPreference) preference;
            // This undoes the automatic toggle so the box keeps its old value. State 21 is sent
            // when a gesture was enabled and 0 when not, and the result handler later sets the box
            // from storage.
            checkbox.setChecked(!checkbox.isChecked());
            Intent i = new Intent(this, GestureActivity.class);
            i.putExtra("extra.GESTURE_STATE", checkbox.isChecked() ? 21 : 0);
            startActivityForResult(i, 512011);
        }
        else if ("change_gesture".equals(key)) {
            Intent i = new Intent(this, GestureActivity.class);
            i.putExtra("extra.GESTURE_STATE", 1);
            startActivityForResult(i, 512011);
        }
        else if ("password".equals(key)) {
            Intent i = new Intent(this, PasswordActivity.class);
            // The password state is 0 when no password is stored and 1 when one exists.
            i.putExtra("extra.PASSWORD_STATE", getPassword(this) == null ? 0 : 1);
            startActivityForResult(i, 512012);
        }
        else if ("app_notif".equals(key)) {
        	String appName = getString(R.string.app_name); 
        	// If no activity handles this settings action, the exception is caught and reported by
        	// toast.
        	try {
        		startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
        		Toast.makeText(this, String.format("Please check %s", appName), Toast.LENGTH_LONG).show();
        	} catch (ActivityNotFoundException e) {
        		Toast.makeText(this, "Failed to turn on app notifications", Toast.LENGTH_LONG).show();
        	}
        }
        else if ("change_background".equals(key)) {
            startActivity(new Intent(this, BackgroundActivity.class));
        }
        else if ("tds".equals(key)) {
            startActivity(new Intent(this, EditorActivity.class));
        }
        else if ("sound_settings".equals(key)) {
            openSoundSettings();
        }
        else if ("notification".equals(key)) {
            CheckBoxPreference checkbox = (CheckBoxPreference) preference;
            // Checking stable mode asks the service to go foreground at once. Unchecking is
            // reverted and handed to StableModeActivity, and onResume later syncs the box with the
            // stored value.
            if ( checkbox.isChecked() ) {
                sendBroadcast(new Intent(LockerService.getStartForegroundAction(this)));
                StableModeActivity.ModeText.applyModeTitle(checkbox, true, this);
            } else {
                checkbox.setChecked(true);
                startActivity(new Intent(this, StableModeActivity.class));
            }
        }
        // The click is always reported as handled, for every key.
        return true;
    }
    /** Overridable by extended classes */
    protected void openSoundSettings() {
        startActivity(new Intent(this, SoundSettingsActivity.class));
    }
    
    @Override
    public final boolean isPermissionRequired() {
        // This returns false below API 23, where canWrite is not available, and otherwise true
        // until the user grants write-settings access.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(this);
    }
    @Override
    public final void requestPermission() {
        // With the managed-dialog mechanism, onCreateDialog builds this dialog on first use and
        // later calls reuse it.
        showDialog(60918);
    }
    
    /**
     * Asks the user to allow this app to modify system settings.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog( int id ) {
        // Any id other than 60918 returns null.
        Dialog dialog = null;
        switch ( id ) {
            case 60918:
                Spanned title = Html.fromHtml(String.format(Locale.US, "Allow <b>%s</b> to modify system settings?", getString(R.string.app_name)));
                Spanned msg = Html.fromHtml("In the next screen, please toggle on the item <b>Allow modify system settings</b>.");
                
                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                // A 32 dp icon.
                builder.setIcon(AppUtils.getAppIcon(this,
                    (int) Units.toPixels(32.0F, TypedValue.COMPLEX_UNIT_DIP, this)
                    ));
                builder.setTitle(title);
                builder.setMessage(msg);
                // Cancel only closes the dialog; OK alone leads to the system screen.
                builder.setNegativeButton(android.R.string.cancel, null);
                builder.setPositiveButton(android.R.string.ok, new WriteSettingsListener(this));
                dialog = builder.create();
                break;
        }
        return dialog;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        CheckBoxPreference enableStableMode = (CheckBoxPreference) findPreference("notification");
        // The value is re-read on every resume, so the box shows the stored value after returning
        // from StableModeActivity, which the unchecking path opens.
        boolean checked = Prefs.getBoolean(this, "ui", "notification", false);
        enableStableMode.setChecked(checked);
        StableModeActivity.ModeText.applyModeTitle(enableStableMode, checked, this);
    }
    
    
    // Gesture Utility
    
    public static boolean isGestureEnabled(Context c) {
        // The default is false, so gestures stay off until enableGesture has run.
        return Prefs.getBoolean(c, "ui", "enable_gesture", false);
    }
    public static void enableGesture(Context c, Gesture g) {
        SharedPreferences.Editor ed = Prefs.getPreferences(c, "ui").edit();
        ed.putBoolean("enable_gesture", true);
        ed.putInt("gesture_created_ever", 1);
        // commit writes synchronously, so both keys are stored before the gesture is saved.
        // gesture_created_ever is only tested for presence, and its value is never read.
        ed.commit();
        GestureStore.saveGesture(c, g);
    }
    public static void disableGesture(Context c) {
        // gesture_created_ever is left in place, so disabling never brings back the first-gesture
        // dialog.
        Prefs.putBoolean(c, "ui", "enable_gesture", false);
        GestureStore.clearGestures(c);
    }
    
    public static String getPassword(Context c) {
        // Null means no password is stored; callers use it to choose the add or change title and
        // to enable the keypad icon.
        return Prefs.getString(c, "ui", "password", null);
    }
    public static void savePassword(Context c, String password) {
        SharedPreferences.Editor ed = Prefs.getPreferences(c, "ui").edit();
        ed.putString("password", password);
        // Once this flag exists, the recovery-password prompt is no longer shown.
        ed.putInt("password_created_ever", 1);
        ed.commit();
    }
    
    public static void setPasswordLength(int length, Context context) {
    	Prefs.putInt(context, "ui", "password_length", length);
    }
    public static int getPasswordLength(Context context) {
    	// The length falls back to 4 when none has been saved.
    	return Prefs.getInt(context, "ui", "password_length", 4);
    }
    
    public static boolean isKeypadIconEnabled(Context context) {
    	// The default is true, so the icon is on unless the user has turned it off.
    	return Prefs.getBoolean(context, "ui", "keypad_icon", true);
    }
    
    public static int getGestureColor(Context context) {
    	SharedPreferences sp = Prefs.getPreferences(context, "ui");
    	// contains is checked first so that a stored color of 0 is returned as is; the 0 passed to
    	// getInt is never used as a fallback.
    	return sp.contains("gesture_color")
    	        ? sp.getInt("gesture_color", 0)
    	        : context.getResources().getColor(R.color.default_gesture_color
    	);
    }
    public static boolean isShowGesture(Context context) {
        return Prefs.getBoolean(context, "ui", "show_gesture", true);
    }
    
    public static String getUnlockAnimation(Context context) {
        String anim = Prefs.getString(context, "ui", "unlock_animation", null);
        // An unset preference falls back to the string resource, so the result is not null.
        if (anim == null) anim = context.getString(R.string.default_unlock_animation);
        return anim;
    }
}
