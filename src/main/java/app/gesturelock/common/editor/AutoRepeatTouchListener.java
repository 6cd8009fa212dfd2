/*
 * Abstract touch listener that turns holding a view into repeated steps. ACTION_DOWN calls onPress
 * and schedules the shared RepeatRunnable after the system long-press timeout. Once it fires, the
 * runnable keeps re-posting itself. ACTION_UP or ACTION_CANCEL stops the repeats and then calls
 * onRelease.
 */
package app.gesturelock.common.editor;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public abstract class AutoRepeatTouchListener implements View.OnTouchListener {
	protected abstract void onPress(View view);
	protected abstract void onRepeat(View view);
	protected abstract void onRelease(View view);
	
	Handler handler    = new Handler();
	Runnable repeatTask = new RepeatRunnable(this);
	View pressedView;
	boolean longPressed;
	
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()){
		case MotionEvent.ACTION_DOWN:
			// The first repeat waits the long-press timeout, so a quick tap ends before any repeat
			// runs.
			handler.postDelayed(
				repeatTask, 
				ViewConfiguration.getLongPressTimeout()
			);
			pressedView = v;
			onPress(v);
			v.setPressed(true);
			longPressed = false;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			handler.removeCallbacks(repeatTask);
			// A tap too short to trigger the runnable still gets exactly one step.
			if(!longPressed) onRepeat(pressedView);
			onRelease(pressedView);
			v.setPressed(false);
			break;
		}
		// Every event is consumed so this listener also receives the matching up or cancel.
		return true;
	}
}
