/*
 * Positive-button handler for the modify-system-settings dialog: it opens the system
 * write-settings screen for this package under request code 60918, and SettingsActivity re-checks
 * access when that screen returns.
 */
package ana.gesturelock.common;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

final class WriteSettingsListener implements DialogInterface.OnClickListener {
    final SettingsActivity settingsActivity;
    
    WriteSettingsListener(SettingsActivity settingsActivity) {
        this.settingsActivity = settingsActivity;
    }

    @Override
    public final void onClick( DialogInterface dialog, int which ) {
        settingsActivity.startActivityForResult(
            new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS,
                Uri.parse("package:" + settingsActivity.getPackageName())),
                60918
        );
    }
}
