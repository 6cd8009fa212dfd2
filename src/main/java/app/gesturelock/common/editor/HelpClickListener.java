/*
 * Records in the "ui" settings that the editor help was shown when a dialog button is clicked;
 * which button is ignored, so every button wired to it sets the flag.
 */
package app.gesturelock.common.editor;

import android.content.DialogInterface;
import com.utils.prefs.Prefs;

final class HelpClickListener implements DialogInterface.OnClickListener {
    final EditorActivity activity;

    HelpClickListener(EditorActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Prefs.putBoolean(activity, "ui", "edit_help_shown", true);
    }
}
