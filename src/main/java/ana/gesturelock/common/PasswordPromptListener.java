/*
 * Dialog click handler for the recovery-password prompt: on OK it opens PasswordActivity with
 * password state 0 under request code 512012, after which SettingsActivity refreshes the password
 * title and keypad icon, and Cancel is ignored.
 */
package ana.gesturelock.common;

import android.content.DialogInterface;
import android.content.Intent;

final class PasswordPromptListener implements DialogInterface.OnClickListener {
    final SettingsActivity settingsActivity;
    
    PasswordPromptListener(SettingsActivity settingsActivity) {
        this.settingsActivity = settingsActivity;
    }
    
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            Intent i = new Intent(settingsActivity, PasswordActivity.class);
            i.putExtra("extra.PASSWORD_STATE", 0);
            settingsActivity.startActivityForResult(i, 512012);
        }
    }
}
