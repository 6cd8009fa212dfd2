/*
 * Runs a gesture screen whose behavior is chosen by an int extra: drawing a new gesture, verifying
 * an existing one before drawing, or verifying and then returning a result. onCreate builds a
 * GestureController over the layout's title, subtitle and overlay views and gives it one of four
 * listener classes. Those listeners decide when to store the gesture, set the result and finish.
 * When an attempt is rejected, an error sound plays if sound is on. If a password is stored, a
 * password button is also added; it opens PasswordActivity, and an OK from that screen is handled
 * in onActivityResult by the same state value.
 */
package ana.gesturelock.common;

import android.app.Activity;
import android.content.Intent;
import android.gesture.Gesture;
import android.gesture.GestureOverlayView;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ana.gesturelock.gesture.GestureController;
import ana.gesturelock.gesture.GestureDialogs;
import com.utils.Units;
import com.utils.ViewUtils;
import raldezo.common.OverlayWindows;
import raldezo.common.bg.PhotoView;
import raldezo.common.utils.SoundPlayer;

public class GestureActivity extends Activity implements OnClickListener {

    /**
     * Read from the launching intent, with -1 when the extra is missing. onActivityResult and
     * SetupGestureListener read it again, and it is echoed back in every result Intent this class
     * builds.
     */
    private int gestureState;
    private GestureController controller;
    private SoundPlayer player;
    private ImageView passwordButton;
    ImageView newGesturePreview;
    ImageView deleteButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        OverlayWindows.applyImmersiveMode(this);
        setContentView(Res.Layouts.gesture);

        // Canceled is set first so that leaving by back, or finishing on an unknown state, reports
        // cancel to the caller. Only the success paths replace it with RESULT_OK.
        setResult(Activity.RESULT_CANCELED);

        controller = createController(findViewById(Res.ViewIds.root));

        final Intent intent = getIntent();
        // A missing extra gives -1, which matches no branch below, so the activity finishes at
        // once.
        gestureState = intent.getIntExtra("extra.GESTURE_STATE", -1);

        if (gestureState == 0) {
            controller.startCreating(new SetupGestureListener());
        } else if (gestureState == 1) {
            // Unlike state 0, this state starts in the controller's RetryVerifyMode rather than
            // creating. SetupGestureListener receives its outcomes, and a password OK in
            // onActivityResult also switches to creating.
            controller.mode = controller.new RetryVerifyMode(new SetupGestureListener());
        } else if (gestureState == 21) {
            controller.startVerifying(new ReturnGestureListener());
        } else if (gestureState == 23) {
            controller.startVerifying(new FinishListener());
        } else if (gestureState == 24) {
            controller.startVerifying(new ReturnResultListener());
        } else {
            finish();
            return;
        }

        // The player exists only when sound is enabled, so every later use checks it for null
        // first.
        if (SoundSettingsActivity.isSoundEnabled(this)) {
            player = new SoundPlayer(this);
        }

        ((PhotoView) findViewById(Res.ViewIds.background)).setupForActivity(this);
    }

    /**
     * Static so that Locker can reuse it on an inflated view tree. The root must contain the
     * title, subtitle and gestures_overlay ids, or the casts or calls fail. The stored gesture
     * color is applied to the overlay before the controller wraps it.
     */
    public static GestureController createController(final View root) {
        final TextView title = (TextView) root.findViewById(Res.ViewIds.title);
        final TextView subtitle = (TextView) root.findViewById(Res.ViewIds.subtitle);
        final GestureOverlayView overlay = (GestureOverlayView) root
                .findViewById(Res.ViewIds.gestures_overlay);
        overlay.setGestureColor(SettingsActivity.getGestureColor(root.getContext()));
        return new GestureController(title, subtitle, overlay);
    }

    /**
     * Clearing the field matters because the rejection listeners add a button only when it is
     * null.
     */
    private void removePasswordButton() {
        ViewUtils.removeFromParent(passwordButton);
        passwordButton = null;
    }

    @Override
    public void onClick(View v) {
        // Both button fields are null when their views are absent, and the click source is matched
        // by identity.
        if (v == passwordButton) {
            Intent intent = new Intent(this, PasswordActivity.class);
            intent.putExtra("extra.PASSWORD_STATE", 21);

            // The password screen is opened in its state 21. The request code 51128 is the one
            // onActivityResult checks.
            startActivityForResult(intent, 51128);
        } else if (v == deleteButton) {
            // Delete removes the preview and the delete button together and calls startCreating
            // again. Nulling both fields lets a later mode 0 result add a fresh pair.
            RelativeLayout parent = (RelativeLayout) deleteButton.getParent();

            parent.removeView(deleteButton);
            parent.removeView(newGesturePreview);
            deleteButton = null;
            newGesturePreview = null;

            controller.startCreating(new SetupGestureListener());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only an OK from the password screen acts here; a cancel leaves the gesture screen as it
        // was. States 0 and 23 take no action.
        if (requestCode == 51128 && resultCode == Activity.RESULT_OK) {
            if (gestureState == 1) {
                controller.startCreating(new SetupGestureListener());

                if (passwordButton != null) {
                    removePasswordButton();
                }
            } else if (gestureState == 21) {
                returnGestureResult();
            } else if (gestureState == 24) {
                returnResult();
            }
        }
    }

    /**
     * Unlike returnResult, this first turns the gesture off in settings before reporting OK.
     */
    private void returnGestureResult() {
        SettingsActivity.disableGesture(this);

        Intent data = new Intent();
        data.putExtra("extra.GESTURE_STATE", gestureState);

        setResult(Activity.RESULT_OK, data);
        finish();
    }

    private void returnResult() {
        Intent data = new Intent();
        data.putExtra("extra.GESTURE_STATE", gestureState);

        setResult(Activity.RESULT_OK, data);
        finish();
    }

    @Override
    public void onBackPressed() {
        // While a gesture is being set up, back shows the warning instead; its OK leaves the
        // activity and its cancel keeps drawing.
        if (gestureState == 0 || gestureState == 1) {
            GestureDialogs.showExitWarning(this);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // From HONEYCOMB_MR1 onward super is skipped, so Activity writes nothing into outState.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB) {
            super.onSaveInstanceState(outState);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops playback only if a player was created, which happens only when sound was enabled
        // in onCreate.
        if (player != null) {
            player.requestStop();
        }
    }

    /**
     * On success, reports OK with the state without changing settings. On rejection, it plays the
     * error sound and offers the password button.
     */
    public final class ReturnResultListener implements GestureController.GestureListener {

        @Override
        public final void onGestureResult(final Gesture gesture, final int mode) {
            returnResult();
        }

        @Override
        public final void onGestureRejected(int mode) {
            if (player != null) {
                player.play(SoundSettingsActivity.getErrorSoundUri(GestureActivity.this));
            }
            // The null check limits repeated rejections to one button, which is added only when a
            // password is stored.
            if (passwordButton == null && SettingsActivity.getPassword(GestureActivity.this) != null) {
                RelativeLayout parent = (RelativeLayout) findViewById(Res.ViewIds.fits_system_windows);
                passwordButton = PasswordActivity.createGestureButton(parent,
                        Res.Drawables.password);
                passwordButton.setOnClickListener(GestureActivity.this);
            }
        }

    }

    /**
     * On success, reports OK with no data Intent. A rejection only plays the error sound, so no
     * password fallback is offered.
     */
    public final class FinishListener implements GestureController.GestureListener {

        @Override
        public final void onGestureResult(final Gesture gesture, final int mode) {
            setResult(Activity.RESULT_OK);
            finish();
        }

        @Override
        public final void onGestureRejected(int mode) {
            if (player != null) {
                player.play(SoundSettingsActivity.getErrorSoundUri(GestureActivity.this));
            }
        }

    }

    /**
     * Same as ReturnResultListener, except that success goes through returnGestureResult, which
     * also disables the gesture.
     */
    public final class ReturnGestureListener implements GestureController.GestureListener {

        @Override
        public final void onGestureResult(final Gesture gesture, final int mode) {
            returnGestureResult();
        }

        @Override
        public final void onGestureRejected(int mode) {
            if (player != null) {
                player.play(SoundSettingsActivity.getErrorSoundUri(GestureActivity.this));
            }
            if (passwordButton == null && SettingsActivity.getPassword(GestureActivity.this) != null) {
                RelativeLayout parent = (RelativeLayout) findViewById(Res.ViewIds.fits_system_windows);
                passwordButton = PasswordActivity.createGestureButton(parent,
                        Res.Drawables.password);
                passwordButton.setOnClickListener(GestureActivity.this);
            }
        }

    }

    /**
     * Each mode value has its own branch: mode 2 saves the gesture and finishes, mode 1 removes
     * the password button, and mode 0 shows a preview of the drawn gesture.
     */
    private final class SetupGestureListener implements GestureController.GestureListener {

        @Override
        public final void onGestureResult(final Gesture gesture, final int mode) {
            if (mode == 2) {
                // The gesture is stored before the result is set, so the caller sees OK only after
                // saving.
                SettingsActivity.enableGesture(GestureActivity.this, gesture);

                Intent data = new Intent();
                data.putExtra("extra.GESTURE_STATE", gestureState);
                setResult(Activity.RESULT_OK, data);
                finish();
            } else if (mode == 1 && passwordButton != null) {
                removePasswordButton();
            } else if (mode == 0) {
                GestureActivity activity = GestureActivity.this;
                RelativeLayout root = (RelativeLayout) activity
                        .findViewById(Res.ViewIds.fits_system_windows);

                // Both the preview and the delete button are 48dp squares. At a density of 2 this
                // gives 96px, and the 8dp bitmap inset gives 16px.
                int size = (int) Units.toPixels(48.0F, TypedValue.COMPLEX_UNIT_DIP, activity);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size,
                        size);
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                newGesturePreview = new ImageView(activity);
                newGesturePreview.setId(Res.ViewIds.new_gesture_preview);
                newGesturePreview.setImageBitmap(gesture.toBitmap(size, size,
                        (int) Units.toPixels(8.0F, TypedValue.COMPLEX_UNIT_DIP, activity),
                        SettingsActivity.getGestureColor(activity)));
                root.addView(newGesturePreview, params);

                params = new RelativeLayout.LayoutParams(size, size);
                // RIGHT_OF and ALIGN_TOP refer to the preview's id, which was set before the
                // preview was added, so the delete button sits to the right of the preview at the
                // same height.
                params.addRule(RelativeLayout.RIGHT_OF, Res.ViewIds.new_gesture_preview);
                params.addRule(RelativeLayout.ALIGN_TOP, Res.ViewIds.new_gesture_preview);
                deleteButton = new ImageView(activity);
                deleteButton.setImageResource(Res.Drawables.delete);
                deleteButton.setOnClickListener(activity);
                root.addView(deleteButton, params);
            }
        }

        @Override
        public final void onGestureRejected(int mode) {
            if (player != null) {
                player.play(SoundSettingsActivity.getErrorSoundUri(GestureActivity.this));
            }
            // Only mode 1 rejections add the password button here, whereas the other listeners add
            // it on any rejection.
            if (mode == 1 && passwordButton == null
                    && SettingsActivity.getPassword(GestureActivity.this) != null) {
                RelativeLayout parent = (RelativeLayout) findViewById(Res.ViewIds.fits_system_windows);
                passwordButton = PasswordActivity.createGestureButton(parent,
                        Res.Drawables.password);
                passwordButton.setOnClickListener(GestureActivity.this);
            }
        }

    }

}
