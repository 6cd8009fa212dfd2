/*
 * Repeat step for AutoRepeatTouchListener: it calls onRepeat, re-posts itself every 150 ms, and
 * marks the press as long.
 */
package app.gesturelock.common.editor;

final class RepeatRunnable implements Runnable {
	final AutoRepeatTouchListener owner;
	
	RepeatRunnable(AutoRepeatTouchListener owner){
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.onRepeat(owner.pressedView);
		final int DELAY = 150;
		owner.handler.postDelayed(owner.repeatTask, DELAY);
		owner.longPressed = true;
	}
}
