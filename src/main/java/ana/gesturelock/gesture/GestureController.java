/*
 * Connects a GestureOverlayView to a set of modes: each finished gesture goes to the current Mode,
 * which decides whether it matches and reports the outcome with its mode id to a GestureListener.
 * Create mode (id 0) accepts only gestures the bundled reference library does not recognize,
 * trains them into a temporary library and switches to verify mode to ask for a redraw. Verify
 * mode (id 2) checks against the saved gesture, and retry-verify mode (id 1) switches to create
 * mode after a success. The status and hint views are optional and are updated as modes change.
 */
package ana.gesturelock.gesture;

import android.gesture.Gesture;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.gesture.GestureOverlayView.OnGesturePerformedListener;
import android.gesture.GestureOverlayView.OnGesturingListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.CycleInterpolator;
import android.widget.TextView;

public final class GestureController implements OnGesturePerformedListener, OnGesturingListener {
    public interface GestureListener {
        void onGestureResult(Gesture gesture, int mode);
        void onGestureRejected(int mode);
    }

    /**
     * Inner rather than static, so modes can read the controller's views and replace its mode
     * field.
     */
    public abstract class Mode {
        protected GestureListener listener;

        public Mode(GestureListener listener) {
            this.listener = listener;
        }

        void onGesture(Gesture gesture) {
            listener.onGestureResult(gesture, getModeId());
        }

        void onFailure() {
            listener.onGestureRejected(getModeId());
        }

        abstract int getModeId();
        abstract boolean matches(Gesture gesture);
    }

    public Mode mode;

    private TextView statusView;
    private TextView hintView;
    private GestureOverlayView overlay;

    public GestureController(TextView statusView, TextView hintView, GestureOverlayView overlay) {
        this.statusView = statusView;
        this.hintView = hintView;
        this.overlay = overlay;

        this.overlay.addOnGesturingListener(this);
        this.overlay.addOnGesturePerformedListener(this);
    }

    @Override public final void onGesturingStarted(GestureOverlayView overlay) {
        setHint("");
    }

    @Override public final void onGesturingEnded(GestureOverlayView overlay) {
    }

    @Override public final void onGesturePerformed(GestureOverlayView overlay, Gesture gesture) {
        // mode is used without a check, so it has to be set through a start method or by direct
        // assignment before the first gesture arrives.
        if (mode.matches(gesture)) {
            mode.onGesture(gesture);
        } else {
            mode.onFailure();
        }
    }

    public final void startCreating(GestureListener listener) {
        mode = new CreateMode(listener);
    }

    public final void startVerifying(GestureListener listener) {
        mode = new VerifyMode(listener);
    }

    private class VerifyMode extends Mode {
        private GestureLibrary library;
        private int strokeCount;

        /**
         * Compares against the saved library and stroke count that GestureStore loads and caches.
         */
        public VerifyMode(GestureListener listener) {
            this(listener,
                    GestureStore.loadLibrary(overlay.getContext()),
                    GestureStore.readStrokeCount(overlay.getContext()),
                    "Draw current gesture"
            );
        }

        public VerifyMode(GestureListener listener, GestureLibrary library, int strokeCount, String statusString) {
            super(listener);

            if (statusView != null) statusView.setText(statusString);
            this.library = library;
            this.strokeCount = strokeCount;
        }

        @Override final boolean matches(Gesture gesture) {
            return GestureStore.matchesGesture(library, strokeCount, gesture);
        }

        @Override void onGesture(Gesture gesture) {
            super.onGesture(gesture);

            setHint("");
        }

        @Override final void onFailure() {
            super.onFailure();

            setHint("Wrong gesture, please try again");
        }

        @Override int getModeId() {
            return 2;
        }
    }

    private final class CreateMode extends Mode {
        private GestureLibrary library;

        public CreateMode(GestureListener listener) {
            super(listener);

            if (statusView != null) statusView.setText("Create new gesture");
            setHint("");
            library = GestureStore.loadDefaultLibrary(overlay.getContext());
        }

        @Override final boolean matches(Gesture gesture) {
            // The test is inverted: a gesture is accepted unless the reference library already
            // recognizes it. Multi-stroke gestures are never recognized there, so they are always
            // accepted.
            return !GestureStore.isKnownGesture(library, gesture);
        }

        @Override final void onGesture(Gesture gesture) {
            // The listener hears the result before training. The next gesture is then checked
            // against this temporary library, where a top match on the reference entry sl fails
            // and the new entry passes above score 2.0.
            super.onGesture(gesture);

            GestureStore.trainLibrary(library, gesture);
            mode = new VerifyMode(listener, library, gesture.getStrokesCount(), "Redraw new gesture");
        }

        @Override final void onFailure() {
            super.onFailure();

            setHint("Straight line cannot be gesture");
        }

        @Override final int getModeId() {
            return 0;
        }
    }

    public final class RetryVerifyMode extends VerifyMode {
        public RetryVerifyMode(GestureListener listener) {
            super(listener);
        }

        @Override final void onGesture(Gesture gesture) {
            super.onGesture(gesture);

            // Once the current gesture is confirmed, the controller moves straight to creating a
            // new one.
            mode = new CreateMode(listener);
        }

        @Override final int getModeId() {
            return 1;
        }
    }

    private void setHint(String hint) {
        if (hintView != null) {
            hintView.setText(hint);

            if (!hint.isEmpty()) {
                // Only a non-empty hint shakes, and the cycle interpolator repeats the animation
                // curve five times.
                Animation animation = AnimationUtils.loadAnimation(hintView.getContext(), Resources.Anim.shake);
                animation.setInterpolator(new CycleInterpolator(5));
                hintView.startAnimation(animation);
            }
        }
    }
}
