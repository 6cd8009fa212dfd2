/*
 * Collects a numeric password in one of three modes chosen by the int extra
 * "extra.PASSWORD_STATE": 0 sets a new password, 1 changes it after checking the current one, and
 * 21 only checks the current one. Any other value finishes at once. The result stays
 * RESULT_CANCELED until a callback accepts an entry. In change mode a rejected entry can add a
 * gesture button; a successful GestureActivity result then starts a fresh new-password flow. The
 * settings view opens a length dialog whose choice is saved and applied to the running flow.
 */
package ana.gesturelock.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import com.utils.Units;
import com.utils.ViewUtils;
import raldezo.common.utils.SoundPlayer;
import raldezo.passcode.PasscodeController;

public class PasswordActivity extends Activity implements View.OnClickListener {

  /**
   * Package-private so PasswordLengthListener can reach passcode.flow and apply a newly picked
   * length.
   */
  PasscodeController passcode;

  private SoundPlayer player;
  private ImageView gestureButton;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(Res.Layouts.password);
    // Set before any flow starts, so leaving by back or by the unknown-state branch reports a
    // cancel to the caller.
    setResult(RESULT_CANCELED);

    final Intent intent = getIntent();
    // A missing extra gives -1, which matches no branch and so finishes the activity.
    final int state = intent.getIntExtra("extra.PASSWORD_STATE", -1);

    passcode = new PasscodeController(findViewById(Res.ViewIds.root));

    if (state == 0) {
      passcode.startNewPasscode(SettingsActivity.getPasswordLength(this), new SetPasswordCallback(),
          new String[]{"Enter your new password", "Re-enter your new password", "Wrong password"});

    } else if (state == 1) {
      final String current = SettingsActivity.getPassword(this);
      passcode.flow = passcode.new ChangePasscodeFlow(current,
          SettingsActivity.getPasswordLength(this),
          new SetPasswordCallback(),
          new String[]{"Enter your current password", "Wrong password", "Enter your new password",
              "Re-enter your new password", "Wrong password"}
      );

    } else if (state == 21) {
      passcode.startVerify(SettingsActivity.getPassword(this), new FinishCallback(),
          new String[]{"Enter your current password", "Wrong password"});
    } else {
      // Returning here skips the settings listener and the sound player, which only the three
      // known states need.
      finish();
      return;
    }

    final View settings = findViewById(Res.ViewIds.settings);
    settings.setOnClickListener(this);

    if (SoundSettingsActivity.isSoundEnabled(this)) {
      // The player exists only when sound was on at creation; onRejected and onDestroy test it for
      // null before use.
      player = new SoundPlayer(this);
    }
  }

  public static ImageView createGestureButton(RelativeLayout root, int resId) {
    final Context context = root.getContext();
    final int size = (int) Units.toPixels(48.0F, TypedValue.COMPLEX_UNIT_DIP, context);

    final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size, size);
    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

    final ImageView imgView = new ImageView(context);

    // With the keypad icon off, the view still gets added and can be clicked, but it shows no
    // image.
    if (SettingsActivity.isKeypadIconEnabled(context)) {
      imgView.setImageResource(resId);
    }

    root.addView(imgView, params);
    return imgView;
  }

  private void removeGestureButton() {
    ViewUtils.removeFromParent(gestureButton);
    gestureButton = null;
  }

  @Override
  public void onClick(View v) {
    if (v == gestureButton) {
      Intent intent = new Intent(this, GestureActivity.class);
      intent.putExtra("extra.GESTURE_STATE", 23);
      // The request code 51128 is matched in onActivityResult, and state 23 is the value
      // GestureActivity receives.
      startActivityForResult(intent, 51128);

    } else if (v.getId() == Res.ViewIds.settings) {
      // The id 60112 is the only case onCreateDialog builds; Activity managed dialogs reuse that
      // dialog on later clicks.
      showDialog(60112);
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // A successful gesture replaces the current flow with a new-password flow, so the current
    // password is never asked for again.
    if (requestCode == 51128 && resultCode == RESULT_OK) {
      passcode.startNewPasscode(SettingsActivity.getPasswordLength(this), new SetPasswordCallback(),
          new String[]{"Enter your new password", "Re-enter your new password", "Wrong password"});
      if (gestureButton != null) {
        removeGestureButton();
      }
    }
  }

  @Override
  protected Dialog onCreateDialog(int id) {

    Dialog dialog = null;
    switch (id) {

      case 60112: {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final String title = "Password length<br/><small><i>Applies to next new password</i></small>";
        builder.setTitle(Html.fromHtml(title));
        // List position i stands for length i + 4, the same mapping PasswordLengthListener uses.
        builder.setItems(lengthOptions(), new PasswordLengthListener(this));

        dialog = builder.create();
        break;
      }
    }
    return dialog;
  }

  private static CharSequence[] lengthOptions() {

    // Five entries, "4" through "8": i = 0 gives "4" and i = 4 gives "8".
    final CharSequence[] items = new CharSequence[5];
    for (int i = 0; i < 5; i++) {
      items[i] = "" + (i + 4);
    }
    return items;
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (player != null) {
      player.requestStop();
    }
  }

  /**
   * Shared by both callbacks: a key sound on each tap and an error sound on rejection; subclasses
   * decide what an accepted entry does.
   */
  private abstract class BaseCallback implements PasscodeController.PasscodeCallback {

    @Override
    public final void onKeyTapped() {
      // The setting is read on every key tap, so this sound follows the current setting even
      // though the error player was chosen at creation.
      if (SoundSettingsActivity.isSoundEnabled(PasswordActivity.this)) {
        PasscodeController.playKeySound(PasswordActivity.this);
      }
    }

    @Override
    public void onRejected(int mode) {
      if (player != null) {
        player.play(SoundSettingsActivity.getErrorSoundUri(PasswordActivity.this));
      }
    }
  }

  private final class FinishCallback extends BaseCallback {

    @Override
    public final void onEntered(String password, int mode) {
      // Verification alone saves nothing; the caller only learns of success through RESULT_OK.
      setResult(Activity.RESULT_OK);
      finish();
    }
  }

  private final class SetPasswordCallback extends BaseCallback {

    @Override
    public final void onEntered(String password, int mode) {

      // The password is saved and the activity finishes only when the controller reports
      // MODE_VERIFY; a MODE_CHANGE acceptance only removes the gesture button.
      if (mode == PasscodeController.Mode.MODE_VERIFY) {
        SettingsActivity.savePassword(PasswordActivity.this, password);
        setResult(Activity.RESULT_OK);
        finish();

      } else if (mode == PasscodeController.Mode.MODE_CHANGE) {
        if (gestureButton != null) {
          removeGestureButton();
        }
      }
    }

    @Override
    public void onRejected(int mode) {
      super.onRejected(mode);

      if (mode == PasscodeController.Mode.MODE_CHANGE) {
        // The null check keeps a second rejection from adding a second button, and no button
        // appears when gestures are disabled.
        if (gestureButton == null && SettingsActivity.isGestureEnabled(PasswordActivity.this)) {
          final View settings = findViewById(Res.ViewIds.settings);

          // The settings view's parent is cast to RelativeLayout, so the password layout must nest
          // it in one or this throws ClassCastException.
          gestureButton = createGestureButton((RelativeLayout) settings.getParent(), Res.Drawables.gesture);
          gestureButton.setOnClickListener(PasswordActivity.this);
        }
      }
    }
  }
}
