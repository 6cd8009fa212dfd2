/*
 * Callback whose a(int) applies a color to a message view and saves it as "slider_color" in the
 * "ui" preferences.
 */
package app.gesturelock.common.editor;

import android.widget.TextView;

import com.utils.prefs.Prefs;

final class ColorChangeListener implements net.margaritov.preference.colorpicker.b.a_2 {
	final MessagePanel owner;
	final TextView textView;
	
	ColorChangeListener(MessagePanel owner, TextView textView){
		this.owner = owner;
		this.textView = textView;
	}
	
	@Override
	public final void a(int color) {
		textView.setTextColor(color);
		Prefs.putInt(
			owner.getContext(), "ui", "slider_color", color
		);
	}
}
