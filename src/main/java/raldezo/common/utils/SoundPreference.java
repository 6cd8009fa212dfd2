/*
 * Notification-sound picker for the lock and unlock sound settings. Each instance maps its key to
 * a system sound file and offers that file as the picker's default. When the user picks that file,
 * it is stored as the system default-notification URI. toLockUri and toUnlockUri map that stored
 * value back to the matching system file.
 */
package raldezo.common.utils;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.RingtonePreference;
import android.provider.Settings;
import android.util.AttributeSet;

import com.shared.AppUtils;
import raldezo.common.ResourceIds.StringIds;

public class SoundPreference extends RingtonePreference {
    private final static String defaultNotificationUri = Settings.System.DEFAULT_NOTIFICATION_URI.toString();
    private final static String[] systemSounds =
            new String[] {"/system/media/audio/ui/Lock.ogg", "/system/media/audio/ui/Unlock.ogg"};
    private String defaultSoundPath;

    public SoundPreference(Context context) {
        super(context);
        initSounds();
    }

    public SoundPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initSounds();
    }

    public SoundPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initSounds();
    }

    private void initSounds() {
        setRingtoneType(RingtoneManager.TYPE_NOTIFICATION);
        if (getShowDefault()) {
            setDefaultValue(defaultNotificationUri);
        }
        String key = getKey();
        // A key equal to lock_sound_key gets Lock.ogg, unlock_sound_key gets Unlock.ogg, and any
        // other key gets null.
        this.defaultSoundPath =
                getContext().getString(StringIds.lock_sound_key).equals(key) ? systemSounds[0] :
                getContext().getString(StringIds.unlock_sound_key).equals(key) ? systemSounds[1] : null;
    }

    @Override
    protected void onClick() {
        try {
            // A SecurityException or a missing picker app is caught and reported with a toast
            // instead of ending the click.
            super.onClick();
        } catch (SecurityException e) {
            AppUtils.showToast("Failed to pick ringtone.", getContext());
        } catch (ActivityNotFoundException ignored) {
            AppUtils.showToast("No app found to pick ringtone.", getContext());
        }
    }

    @SuppressLint("NewApi")
    @Override
    protected void onPrepareRingtonePickerIntent(Intent ringtonePickerIntent) {
        super.onPrepareRingtonePickerIntent(ringtonePickerIntent);
        ringtonePickerIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getTitle());
        if (getShowDefault()) {
            // The picker's default entry points at the system sound file path rather than at the
            // default notification sound.
            ringtonePickerIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, Uri.parse(defaultSoundPath));
        }
    }

    @Override
    protected boolean persistString(String value) {
        // Picking the key's system file, such as /system/media/audio/ui/Lock.ogg, stores the
        // default-notification URI string instead of the path.
        return super.persistString(value != null && value.equals(defaultSoundPath) ? defaultNotificationUri : value);
    }

    // The default notification value maps to the system lock sound; an empty value means no sound.
    public static Uri toLockUri(String value) {
        // A null value also maps to the lock sound, and any other non-empty string is parsed as it
        // is.
        return value != null && !defaultNotificationUri.equals(value)
                ? value.isEmpty() ? null : Uri.parse(value) : Uri.parse(systemSounds[0]);
    }

    // The default notification value maps to the system unlock sound; an empty value means no sound.
    public static Uri toUnlockUri(String value) {
        return value != null && !defaultNotificationUri.equals(value)
                ? value.isEmpty() ? null : Uri.parse(value) : Uri.parse(systemSounds[1]);
    }

    public static Uri parseUri(String value) {
        // Unlike toLockUri and toUnlockUri, there is no default mapping here: null or empty gives
        // null.
        return value == null || value.isEmpty() ? null : Uri.parse(value);
    }
}
