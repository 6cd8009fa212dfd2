/*
 * Picks an unlock animation by the name the locker returns, builds it from nineoldandroids
 * animators, runs it on the given view and sends the unlock request when it ends. The chosen
 * animator is kept in one field that animateUnlock, start, onAnimationEnd and
 * cancelUnlockAnimation all read or clear. When the name is null or unknown, nothing is animated
 * and the unlock request is sent at once.
 */
package raldezo.animation;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.LinearInterpolator;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;

import java.util.ArrayList;

import raldezo.common.LockerBase;
import raldezo.common.LockerService;
import raldezo.common.OverlayLockService;

/**
 * Unlock animator component.
 */
public final class DefaultUnlockAnimator extends OverlayLockService.UnlockAnimator implements Animator.AnimatorListener {

	/**
	 * Constructor.
	 * @param locker base locker instance.
	 */
	public DefaultUnlockAnimator(final LockerBase locker) {
		super(locker);
	}

	/**
	 * Currently running animator.
	 */
	private Animator animator;

	/**
	 * Only "Fade out", "Windmill" and "Drift" build an animator; any other name, or null, leaves
	 * the local animator null and takes the direct-unlock branch below.
	 */
	@Override
	public void animateUnlock(final View view) {
		final Context context = view.getContext();
		Animator animator = null;
		final String animationName = locker.getUnlockAnimationName();
		if (animationName != null) {
			if (animationName.equals("Fade out")) {
				// The animators are built with no target; setTarget further down gives the view to
				// whichever one was chosen.
				final ObjectAnimator objectAnimator = new ObjectAnimator();
				objectAnimator.setPropertyName("alpha");
				objectAnimator.setFloatValues(1F, 0F);
				objectAnimator.setDuration(400L);
				// Accelerating alpha from 1 to 0 over 400 ms makes the fade slow at first and
				// fastest at the end.
				objectAnimator.setInterpolator(new AccelerateInterpolator());
				animator = objectAnimator;
			}
			else if (animationName.equals("Windmill")) {
				// All four animators share one linear interpolator and 400 ms, so at 200 ms the
				// view has turned 180 degrees, scaled to 0.6 and faded to alpha 0.55.
				final LinearInterpolator interpolator = new LinearInterpolator();
				final ObjectAnimator rotation = new ObjectAnimator();
				rotation.setPropertyName("rotation");
				rotation.setFloatValues(0F, 360F);
				rotation.setDuration(400L);
				rotation.setInterpolator(interpolator);

				final ObjectAnimator scaleX = new ObjectAnimator();
				scaleX.setPropertyName("scaleX");
				scaleX.setFloatValues(1F, .2F);
				scaleX.setDuration(400L);
				scaleX.setInterpolator(interpolator);

				final ObjectAnimator scaleY = new ObjectAnimator();
				scaleY.setPropertyName("scaleY");
				scaleY.setFloatValues(1F, .2F);
				scaleY.setDuration(400L);
				scaleY.setInterpolator(interpolator);

				final ObjectAnimator alpha = new ObjectAnimator();
				alpha.setPropertyName("alpha");
				alpha.setFloatValues(1F, .1F);
				alpha.setDuration(400L);
				alpha.setInterpolator(interpolator);

				final AnimatorSet animatorSet = new AnimatorSet();
				animatorSet.playTogether(rotation, scaleX, scaleY, alpha);
				animator = animatorSet;
			}
			else if (animationName.equals("Drift")) {
				final LinearInterpolator interpolator = new LinearInterpolator();
				final ObjectAnimator scaleX = new ObjectAnimator();
				scaleX.setPropertyName("scaleX");
				scaleX.setFloatValues(1F, .5F);
				scaleX.setDuration(600L);
				scaleX.setInterpolator(interpolator);

				final ObjectAnimator scaleY = new ObjectAnimator();
				scaleY.setPropertyName("scaleY");
				scaleY.setFloatValues(1F, .5F);
				scaleY.setDuration(600L);
				scaleY.setInterpolator(interpolator);

				// Four translationX values give three 200 ms linear steps over 600 ms; on a
				// 1080-pixel-wide display the view moves right to 810 px, back to 0, then off to
				// -1080.
				final WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
				final int width = windowManager.getDefaultDisplay().getWidth();
				final ObjectAnimator positionX = new ObjectAnimator();
				positionX.setPropertyName("translationX");
				positionX.setFloatValues(0F, width * .75F, 0F, -width);
				positionX.setDuration(600L);
				positionX.setInterpolator(interpolator);

				final ObjectAnimator alpha = new ObjectAnimator();
				alpha.setPropertyName("alpha");
				// Alpha follows the same 200 ms steps, so the view is still at 0.4 when it leaves
				// the screen.
				alpha.setFloatValues(1F, .9F, .7F, .4F);
				alpha.setDuration(600L);
				alpha.setInterpolator(interpolator);

				final AnimatorSet animatorSet = new AnimatorSet();
				animatorSet.playTogether(scaleX, scaleY, positionX, alpha);
				animator = animatorSet;
			}
		}

		// Stored even when null so onAnimationEnd and cancelUnlockAnimation act on this unlock's
		// animator only.
		this.animator = animator;
		if (animator != null) {
			animator.setTarget(view);
			animator.addListener(this);
			animator.start();
			locker.onUnlockAnimationStart();
		}
		else
			LockerService.sendUnlockRequest(view.getContext(), unlockReason);
	}

	@Override
	public void start() {
		// Cancels an animator still held from an earlier unlock; the field itself is left set
		// here.
		if (animator != null)
			animator.cancel();
	}

	@Override
	public void onAnimationStart(final Animator animation) {
	}

	@Override
	public void onAnimationCancel(final Animator animation) {
	}

	@Override
	public void onAnimationRepeat(final Animator animation) {
	}

	@Override
	public void onAnimationEnd(final Animator animation) {
		// The non-null check sends the unlock request once per stored animator and skips it after
		// cancelUnlockAnimation has cleared the field.
		if (animator != null) {
			LockerService.sendUnlockRequest(locker.getContext(), unlockReason);
			animator = null;
		}
	}

	@Override
	public void cancelUnlockAnimation() {
		final Animator animator = this.animator;
		if (animator instanceof AnimatorSet) {
			final AnimatorSet animatorSet = (AnimatorSet)animator;
			// An AnimatorSet is not a ValueAnimator, so endAnimator would ignore it; each child is
			// rewound separately instead.
			final ArrayList<Animator> animatorList = animatorSet.getChildAnimations();
			for (final Animator child : animatorList)
				endAnimator(child);
		}
		else
			endAnimator(animator);
		// Clearing the field makes a later onAnimationEnd skip the unlock request.
		this.animator = null;
		locker.onUnlockAnimationCancel();
	}

	/**
	 * Ends the specified animator.
	 * @param animator animator to end.
	 */
	private static void endAnimator(final Animator animator) {
		// Play time 0 puts the animator's target back on its first values, such as alpha 1 and
		// scale 1; non-value animators are ignored.
		if (animator instanceof ValueAnimator)
			((ValueAnimator)animator).setCurrentPlayTime(0L);
	}
}
