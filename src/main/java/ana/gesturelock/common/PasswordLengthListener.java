/*
 * Turns a picked dialog row into a password length, where row 0 gives 4 and row 4 gives 8, then
 * saves it and applies it to the running passcode flow.
 */
package ana.gesturelock.common;

import android.content.DialogInterface;

final class PasswordLengthListener implements DialogInterface.OnClickListener {

      final PasswordActivity activity;

      PasswordLengthListener(PasswordActivity activity) {
        this.activity = activity;
      }

      @Override
      public final void onClick(DialogInterface di, final int i) {

        final int length = i + 4;

        SettingsActivity.setPasswordLength(length, activity);
        activity.passcode.flow.setPasscodeLength(length);
      }
    }
