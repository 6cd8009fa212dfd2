/*
 * Dialog click handler for the first-gesture prompt: on OK it opens GestureActivity with gesture
 * state 0 under request code 512011, whose result SettingsActivity.onActivityResult handles, and
 * Cancel does nothing.
 */
package ana.gesturelock.common;

import android.content.DialogInterface;
import android.content.Intent;

final class FirstGestureListener implements DialogInterface.OnClickListener {
    final SettingsActivity settingsActivity;
    
    FirstGestureListener(SettingsActivity settingsActivity) {
        this.settingsActivity = settingsActivity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            Intent i = new Intent(settingsActivity, GestureActivity.class);
            i.putExtra("extra.GESTURE_STATE", 0);
            settingsActivity.startActivityForResult(i, 512011);
        }
    }
}
