/*
 * Applies a chosen time color to the editor's date-time view, redraws it, and stores it under
 * ui/time_color; DateTimePanel attaches it when time_color is clicked.
 */
package app.gesturelock.common.editor;

import com.utils.prefs.Prefs;
import net.margaritov.preference.colorpicker.b;

final class TimeColorListener implements b.a_2 {
	final DateTimePanel  panel;
	
	TimeColorListener(DateTimePanel panel) {
		this.panel = panel;
	}
	
	@Override
		public final void a(int chosenColor) {
			panel.activity.dateTimeView.setTimeColor( chosenColor );
			panel.activity.dateTimeView.invalidate();
			Prefs.putInt( panel.getContext(), "ui", "time_color", chosenColor );
		}
}
