/*
 * Applies a chosen date color to the editor's date-time view, redraws it, and stores it under
 * ui/date_color; DateTimePanel attaches it when date_color is clicked.
 */
package app.gesturelock.common.editor;

import com.utils.prefs.Prefs;
import net.margaritov.preference.colorpicker.b;

final class DateColorListener implements b.a_2 {
	final DateTimePanel  panel;
	
	DateColorListener(DateTimePanel panel) {
		this.panel = panel;
	}
	
	@Override
		public final void a(int chosenColor) {
			panel.activity.dateTimeView.setDateColor( chosenColor );
			panel.activity.dateTimeView.invalidate();
			Prefs.putInt( panel.getContext(), "ui", "date_color", chosenColor );
		}
}
