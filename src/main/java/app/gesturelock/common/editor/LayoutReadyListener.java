/*
 * Finishes the date/time panel once its frame has a real size: it derives a button size from the
 * frame width, fills the time-position and alignment radio groups through
 * DateTimePanel.populateOptions and checks the saved choices. Only then does it attach the panel
 * as the groups' listener and rotate the alignment arrows to the saved position.
 */
package app.gesturelock.common.editor;

import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RadioGroup;
import ana.gesturelock.common.Res;
import com.utils.Units;

final class LayoutReadyListener implements ViewTreeObserver.OnGlobalLayoutListener {
	final DateTimePanel  panel;
	final View 		viewToCheck;
	
	LayoutReadyListener(DateTimePanel panel, View viewToCheck) {
		this.panel          = panel;
		this.viewToCheck = viewToCheck;
	}
	
	@Override
		public final void onGlobalLayout() {
			// Global layout can fire before the frame is measured; this waits for a non-zero size
			// and then unregisters, so the groups are filled once.
			if (viewToCheck.getWidth() > 0 && viewToCheck.getHeight() > 0) {
				final ViewTreeObserver vto = viewToCheck.getViewTreeObserver();
				vto.removeGlobalOnLayoutListener(this);
				
				final int width    = viewToCheck.getWidth();
				final int margin = (int) Units.toPixels(20.0f, TypedValue.COMPLEX_UNIT_DIP, panel.getContext()); 
				final int maxButtonSize = (int) Units.toPixels(42.0f, TypedValue.COMPLEX_UNIT_DIP, panel.getContext());         
				// Seven buttons fit across the width minus a 20 dp margin, capped at 42 dp; e.g. a
				// 700 px width with a 40 px margin and an 84 px cap gives min(660 / 7 = 94, 84) =
				// 84.
				final int buttonSize = Math.min((width-margin) / 7, maxButtonSize);
				final RadioGroup timePosition = (RadioGroup) viewToCheck.findViewById(Res.ViewIds.timePosition);
				final RadioGroup alignment = (RadioGroup) viewToCheck.findViewById(Res.ViewIds.dtAlignment);
				
				final String timeRelPos = EditorSettings.getTimePosition(panel.activity);
				
				panel.populateOptions(
						timePosition,
						buttonSize,
						new String [] {"u", "d", "l", "r"},
						new int []    {Res.Drawables.rel_pos_t_top, 
								Res.Drawables.rel_pos_t_bottom, 
								Res.Drawables.rel_pos_t_left, 
								Res.Drawables.rel_pos_t_right}
						);
				// The saved value is checked before the panel becomes the listener, so restoring
				// it does not write preferences again.
				final View checkedPosition = timePosition.findViewWithTag(timeRelPos);
				timePosition.check(checkedPosition.getId());
				timePosition.setOnCheckedChangeListener(panel);
				
				final String dtAlign = EditorSettings.getAlignment(panel.activity);
				
				panel.populateOptions(
						alignment,
						buttonSize,
						new String [] { "s", "c", "e"},
						new int []    { Res.Drawables.dt_align_start, 
								Res.Drawables.dt_align_center, 
								Res.Drawables.dt_align_end}
						);
				final View checkedAlignment = alignment.findViewWithTag(dtAlign);
				alignment.check(checkedAlignment.getId());
				alignment.setOnCheckedChangeListener(panel);
				
				DateTimePanel.rotateArrows(timeRelPos, alignment);
				// btns now populated
				final ViewGroup radioHost = (ViewGroup) timePosition.getParent();
				View spacer = radioHost.getChildAt(1);
				ViewGroup.LayoutParams spacerParams = spacer.getLayoutParams();
				// The spacer is the parent's second child; its height is 60 percent of a button,
				// e.g. 84 px gives 50.
				spacerParams.height = (int) (buttonSize * 0.6f);
				spacer.setLayoutParams(spacerParams);
			}
		}
}
