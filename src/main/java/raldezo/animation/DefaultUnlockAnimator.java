package raldezo.animation;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.LinearInterpolator;

import com.d.a.a_2;
import com.d.a.ab;
import com.d.a.c;
import com.d.a.j;

import java.util.ArrayList;

import raldezo.common.LockerBase;
import raldezo.common.LockerService;
import raldezo.common.OverlayLockService;

/**
 * Unlock animator component.
 */
public final class DefaultUnlockAnimator extends OverlayLockService.UnlockAnimator implements a_2.a_3 {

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
	private a_2 animator;

	@Override
	public void animateUnlock(final View view) {
		final Context context = view.getContext();
		a_2 animator = null;
		final String animationName = locker.getUnlockAnimationName();
		if (animationName != null) {
			if (animationName.equals("Fade out")) {
				final j objectAnimator = new j();
				objectAnimator.a("alpha");
				objectAnimator.a(new float[] { 1F, 0F });
				objectAnimator.a(400L);
				objectAnimator.h = new AccelerateInterpolator();
				animator = objectAnimator;
			}
			else if (animationName.equals("Windmill")) {
				final LinearInterpolator interpolator = new LinearInterpolator();
				final j rotation = new j();
				rotation.a("rotation");
				rotation.a(new float[] { 0F, 360F });
				rotation.a(400L);
				rotation.h = interpolator;

				final j scaleX = new j();
				scaleX.a("scaleX");
				scaleX.a(new float[] { 1F, .2F });
				scaleX.a(400L);
				scaleX.h = interpolator;

				final j scaleY = new j();
				scaleY.a("scaleY");
				scaleY.a(new float[] { 1F, .2F });
				scaleY.a(400L);
				scaleY.h = interpolator;

				final j alpha = new j();
				alpha.a("alpha");
				alpha.a(new float[] { 1F, .1F });
				alpha.a(400L);
				alpha.h = interpolator;

				final c animatorSet = new c();
				animatorSet.a(rotation, scaleX, scaleY, alpha);
				animator = animatorSet;
			}
			else if (animationName.equals("Drift")) {
				final LinearInterpolator interpolator = new LinearInterpolator();
				final j scaleX = new j();
				scaleX.a("scaleX");
				scaleX.a(new float[] { 1F, .5F });
				scaleX.a(600L);
				scaleX.h = interpolator;

				final j scaleY = new j();
				scaleY.a("scaleY");
				scaleY.a(new float[] { 1F, .5F });
				scaleY.a(600L);
				scaleY.h = interpolator;

				final WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
				final int width = windowManager.getDefaultDisplay().getWidth();
				final j positionX = new j();
				positionX.a("translationX");
				positionX.a(new float[] { 0F, width * .75F, 0F, -width });
				positionX.a(600L);
				positionX.h = interpolator;

				final j alpha = new j();
				alpha.a("alpha");
				alpha.a(new float[] { 1F, .9F, .7F, .4F });
				alpha.a(600L);
				alpha.h = interpolator;

				final c animatorSet = new c();
				animatorSet.a(scaleX, scaleY, positionX, alpha);
				animator = animatorSet;
			}
		}

		this.animator = animator;
		if (animator != null) {
			animator.a(view);
			animator.a(this);
			animator.a();
			locker.onUnlockAnimationStart();
		}
		else
			LockerService.sendUnlockRequest(view.getContext(), unlockReason);
	}

	@Override
	public void start() {
		if (animator != null)
			animator.b();
	}

	@Override
	public void a(final a_2 animation) {
	}

	@Override
	public void b(final a_2 animation) {
		if (animator != null) {
			LockerService.sendUnlockRequest(locker.getContext(), unlockReason);
			animator = null;
		}
	}

	@Override
	public void cancelUnlockAnimation() {
		final a_2 animator = this.animator;
		if (animator instanceof c) {
			final c animatorSet = (c)animator;
			final ArrayList<a_2> animatorList = new ArrayList<a_2>();
			for (final c.e node : animatorSet.b)
				animatorList.add(node.a);
			for (final a_2 child : animatorList)
				endAnimator(child);
		}
		else
			endAnimator(animator);
		this.animator = null;
		locker.onUnlockAnimationCancel();
	}

	/**
	 * Ends the specified animator.
	 * @param animator animator to end.
	 */
	private static void endAnimator(final a_2 animator) {
		if (animator instanceof ab)
			((ab)animator).c(0L);
	}
}
