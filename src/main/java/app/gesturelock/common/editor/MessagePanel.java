/*
 * Draggable dialog for editing the lock-screen message shown by EditorActivity. It can toggle the
 * message on or off, edit its text, change its color, size and font, and center it. The activity's
 * current message view is held in contentView, which the size, text, color and centering handlers
 * act on. Each change is written straight to the "ui" preferences, so the editor and the settings
 * stay in step.
 */
package app.gesturelock.common.editor;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ana.gesturelock.common.R;
import ana.gesturelock.common.SettingsActivity;
import com.utils.ViewUtils;
import com.utils.prefs.Prefs;

public final class MessagePanel
extends
DraggableDialog
implements
View.OnClickListener,
CompoundButton.OnCheckedChangeListener,
TextView.OnEditorActionListener {
	/**
	 * The window resizes for the soft keyboard and starts with the keyboard hidden, so the text
	 * field doesn't pop it up on open.
	 */
	public MessagePanel(EditorActivity activity, View view){
		super(activity, view);
		
		getWindow().setSoftInputMode(
			WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE |
			WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
		);
	}
	
	@Override
	protected final View createContent() {
		View view = View.inflate(getContext(), R.layout.edit_message, null);
		
		// The same flag sets the toggle and enables or disables everything under enable_root, so
		// the controls match the stored state.
		boolean show = EditorSettings.isShowMessage(getContext());
		
		CompoundButton toggle = (CompoundButton) view.findViewById(R.id.toggle);
		toggle.setChecked(show);
		toggle.setOnCheckedChangeListener(this);
		
		ViewUtils.setEnabled(view.findViewById(R.id.enable_root), show);
		
		EditText field = (EditText) view.findViewById(R.id.slider);
		int defDescId;
		// The empty-field hint follows whether gesture unlocking is enabled.
		if(SettingsActivity.isGestureEnabled(getContext())){
			defDescId = R.string.default_slider_message_gesture;
		} else {
			defDescId = R.string.default_slider_message_slide;
		}
		field.setHint(defDescId);
		// The raw stored text is loaded, not the display form, so the user edits exactly what was
		// saved.
		field.setText(EditorSettings.getSliderMessageRaw(getContext()));
		field.setOnEditorActionListener(this);
		
		view.findViewById(R.id.msg_color).setOnClickListener(this);
		view.findViewById(R.id.msg_font).setOnClickListener(this);
		view.findViewById(R.id.msg_center_h).setOnClickListener(this);
		view.findViewById(R.id.msg_center_v).setOnClickListener(this);
		
		// One listener serves both size buttons and tells them apart by view id in onRepeat.
		FontSizeTouchListener listener = new FontSizeTouchListener();
		view.findViewById(R.id.msg_dec).setOnTouchListener(listener);
		view.findViewById(R.id.msg_inc).setOnTouchListener(listener);
		
		return view;
	}
	
	@Override
	public final void onCheckedChanged(CompoundButton view, boolean show) {
		// Turning the message on creates the activity's message view and highlights it. Turning it
		// off detaches that view and clears the reference.
		if(view.getId() == R.id.toggle){
			EditorActivity activity = (EditorActivity) getOwnerActivity();
			Prefs.putBoolean(getContext(), "ui", "show_message", show);
			ViewUtils.setEnabled(findViewById(R.id.enable_root), show);
			
			if(show){
				activity.initMessageView();
				setHighlight(activity.messageView, true);
			} else if(activity.messageView != null){
				ViewUtils.removeFromParent(activity.messageView);
				activity.messageView = null;
			}
			// contentView follows the activity's view and becomes null when the message is hidden.
			contentView = activity.messageView;
		}
	}
	
	/**
	 * Changes font size while a size button is held: one step per tap, repeated steps while held,
	 * and a single save on release.
	 */
	private final class FontSizeTouchListener
	extends
	AutoRepeatTouchListener {
		/**
		 * Working size between press and release, seeded from the stored size on press.
		 */
		private float fontSize;
		
		@Override
		protected final void onPress(View view) {
			fontSize = EditorSettings.getSliderSize(getContext());
		}
		
		@Override
		protected final void onRepeat(View view) {
			int id = view.getId();
			if(id == R.id.msg_inc){
				// Example: a stored size of 20 becomes 21 after one tap, and 21 is what onRelease
				// saves.
				fontSize = fontSize + 1;
				((TextView)contentView).setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
				
				
			} else if(id == R.id.msg_dec){
				// The decrease step comes from EditorSettings.shrinkSize instead of a plain
				// subtraction.
				fontSize = EditorSettings.shrinkSize(fontSize);
				((TextView)contentView).setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
			}
		}
		
		@Override
		protected final void onRelease(View view) {
			// Only the final size is persisted, once per gesture, not on every repeat.
			Prefs.putFloat(
				getContext(), "ui", "slider_size", fontSize
			);
		}
	}
	
	@Override
	public final boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
		// On Done, the typed text is stored raw. The view then shows
		// EditorSettings.getSliderMessage, which builds the text from what was just stored.
		if(actionId == EditorInfo.IME_ACTION_DONE){
			TextView messageView = (TextView)contentView;
			if(messageView != null){
				Prefs.putString(
					getContext(), "ui", "slider_message", view.getText().toString()
				);
				messageView.setText(
					EditorSettings.getSliderMessage(getContext())
				);
			}
		}
		// Returning false leaves the framework's default handling of the editor action in place.
		return false;
	}
	
	@Override
	public final void onClick(View view) {
		// Every branch uses the activity's current message view through contentView.
		TextView targetView = (TextView)contentView;
		int id = view.getId();
		if(id == R.id.msg_color){
			net.margaritov.preference.colorpicker.b dialog = new net.margaritov.preference.colorpicker.b(
				getContext(),
				targetView.getCurrentTextColor(),
				getContext().getString(R.string.slider_color)
			);
			// A ColorChangeListener bound to this panel and the message view is stored in the
			// dialog's field d before show().
			dialog.d = new ColorChangeListener(this, targetView);
			dialog.show();
		} else if(id == R.id.msg_font){
			EditorActivity activity = (EditorActivity) getOwnerActivity();
			Bundle args = new Bundle();
			// The font dialog receives the current message text under "text", together with the
			// DIALOG_MESSAGE_FONT id.
			args.putCharSequence("text", activity.messageView.getText());
			activity.showDialog(EditorActivity.DIALOG_MESSAGE_FONT, args);
		} else if(id == R.id.msg_center_h){
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) targetView.getLayoutParams();
			// A CENTER_HORIZONTAL rule is added to the view's existing layout params.
			params.addRule(RelativeLayout.CENTER_HORIZONTAL);
			targetView.setLayoutParams(params);
			
			SharedPreferences.Editor editor = Prefs.getPreferences(getContext(), "ui").edit();
			// The centering flag replaces the stored x position. commit() writes the change
			// synchronously.
			editor.putBoolean("msg_h", true);
			editor.remove("msg_x");
			editor.commit();
		} else if(id == R.id.msg_center_v){
			// Vertical centering goes through EditorSettings and is stored as msg_v, with msg_y
			// dropped.
			EditorSettings.centerVertically(targetView);
			
			SharedPreferences.Editor editor = Prefs.getPreferences(getContext(), "ui").edit();
			editor.putBoolean("msg_v", true);
			editor.remove("msg_y");
			editor.commit();
		}
	}
	
}
