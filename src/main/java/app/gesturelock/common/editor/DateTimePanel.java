/*
 * Builds and drives the date/time section of the editor's draggable dialog. createContent inflates
 * the layout, restores the toggles, the 24-hour flag and the date format from EditorSettings, and
 * registers this object as listener for clicks, checks and spinner selection; LayoutReadyListener
 * fills the two radio groups once the frame has a width. Each handler applies its change to
 * activity.dateTimeView and writes it to the "ui" preferences, so the view and the stored settings
 * change together. The date-time view is removed and set to null when both date and time are
 * turned off, which is why most handlers test it first.
 */
package app.gesturelock.common.editor;

import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.util.StateSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import ana.gesturelock.common.Res;
import com.nineoldandroids.view.animation.AnimatorProxy;
import com.utils.Units;
import com.utils.ViewUtils;
import com.utils.prefs.Prefs;
import net.margaritov.preference.colorpicker.b;
import raldezo.common.utils.DateLabels;

public final class DateTimePanel extends DraggableDialog implements View.OnClickListener, AdapterView.OnItemSelectedListener,
    CompoundButton.OnCheckedChangeListener, RadioGroup.OnCheckedChangeListener
{
	/**
	 * Owning editor; the handlers below read and replace its dateTimeView field, and the color
	 * listeners reach that view through this field.
	 */
	EditorActivity	activity;
	
	public DateTimePanel(EditorActivity activity, View contentView) {
		super(activity, contentView);
		this.activity = activity;
	}
	
	@Override
		protected final View createContent() {
			final View frame = View.inflate(getContext(), Res.Layouts.edit_date_time, null);
			
			// defer init until fully laid out
			
			final ViewTreeObserver vto = frame.getViewTreeObserver();
			// The listener sizes and fills the position and alignment radio groups, which needs
			// the frame's measured width.
			vto.addOnGlobalLayoutListener(new LayoutReadyListener(this, frame));
			
			// The listener is attached after setChecked, so restoring the saved state does not
			// fire onCheckedChanged and rewrite it; the checked state also enables or disables
			// every control under enable_root_time, and the date block below does the same for its
			// own subtree.
			boolean b = EditorSettings.isShowTime( getContext() );
			CompoundButton cb = (CompoundButton)frame.findViewById(Res.ViewIds.toggle_time);
			cb.setChecked(b);
			cb.setOnCheckedChangeListener(this);
			ViewUtils.setEnabled(frame.findViewById(Res.ViewIds.enable_root_time), b);
			
			b = EditorSettings.isShowDate( getContext() );
			cb = (CompoundButton)frame.findViewById(Res.ViewIds.toggle_date);
			cb.setChecked(b);
			cb.setOnCheckedChangeListener(this);
			ViewUtils.setEnabled(frame.findViewById(Res.ViewIds.enable_root_date), b);
			
			frame.findViewById(Res.ViewIds.dt_center_h).setOnClickListener(this);
			frame.findViewById(Res.ViewIds.dt_center_v).setOnClickListener(this);

			frame.findViewById(Res.ViewIds.time_color).setOnClickListener(this);
			frame.findViewById(Res.ViewIds.date_color).setOnClickListener(this);
			
			frame.findViewById(Res.ViewIds.time_font).setOnClickListener(this);
			frame.findViewById(Res.ViewIds.date_font).setOnClickListener(this);
			
			// One instance serves all four size buttons; its size field holds the value loaded
			// when a button is pressed, which is then stepped and saved for that same button.
			SizeStepListener sizeStepListener = new SizeStepListener();
			frame.findViewById(Res.ViewIds.time_dec).setOnTouchListener(sizeStepListener);
			frame.findViewById(Res.ViewIds.time_inc).setOnTouchListener(sizeStepListener);
			frame.findViewById(Res.ViewIds.date_dec).setOnTouchListener(sizeStepListener);
			frame.findViewById(Res.ViewIds.date_inc).setOnTouchListener(sizeStepListener);
			
			final CheckBox use24Hour = (CheckBox)frame.findViewById(Res.ViewIds.time_format);
			use24Hour.setChecked(EditorSettings.isTimeFormat24( getContext() ));
			use24Hour.setOnCheckedChangeListener(this);
			
			// date format opts
			
			final ArrayAdapter dateFormatChoices = new ArrayAdapter<>(getContext(), 
					android.R.layout.simple_spinner_item,
					DateLabels.DateLabelFormatter.formatDates(getContext()));
			dateFormatChoices.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			final Spinner dateFormatSpinner = (Spinner)frame.findViewById(Res.ViewIds.date_format);
			dateFormatSpinner.setAdapter(dateFormatChoices);
			// The stored format is the spinner position as a decimal string, the form
			// onItemSelected writes; a value past the end of the list leaves the default
			// selection, e.g. "5" with only four entries.
			final int selectedFormat = Integer.parseInt(EditorSettings.getDateFormat( getContext() ));
			if (selectedFormat < dateFormatChoices.getCount())
				dateFormatSpinner.setSelection(selectedFormat);
			dateFormatSpinner.setOnItemSelectedListener(this);
			
			// end init

			return frame;
		}
	
	/**
	 * Adds one square RadioButton of dim pixels per entry of values, tagged with that value; res
	 * must have at least values.length entries, since res[i] supplies the matching artwork. The
	 * StateListDrawable with no states is shared as every button's button drawable, so no radio
	 * circle is drawn and the background alone shows the choice.
	 */
	final void populateOptions(RadioGroup rg, int dim, String[] values, int[] res) 
	{
		final StateListDrawable stateListDrawable = new StateListDrawable();
		
		Drawable checkMark      = activity.getResources().getDrawable(Res.Drawables.checked);
		// The same params object is reused for every button, giving each a dim by dim size.
		LinearLayout.LayoutParams opts = new LinearLayout.LayoutParams(dim, dim);
		
		RadioButton rb;
		Drawable 	bg;
		LayerDrawable ld;
		StateListDrawable slo;
		 
		for (int i = 0; i < values.length; ++i) {
			rb = new RadioButton(activity);
			rb.setButtonDrawable(stateListDrawable);
			rb.setTag( values[i] ); 

			bg = activity.getResources().getDrawable( res[i] );
			
			ld  = new LayerDrawable( new Drawable [] {bg,checkMark} );
			slo = new StateListDrawable();
			// StateListDrawable uses the first matching entry, so the checked state must come
			// before the wildcard or the check mark would never show.
			slo.addState(new int [] {android.R.attr.state_checked}, ld);
			slo.addState(StateSet.WILD_CARD, bg);
			
			rb.setBackgroundDrawable(slo);
			
			rg.addView(rb, opts);
		}
	}

	@Override
		public final void onCheckedChanged(RadioGroup rg, int checked) {
			final int layoutID = rg.getId();
			if (layoutID == Res.ViewIds.timePosition) {
				String val = (String)rg.findViewById(checked).getTag();
				Prefs.putString(activity, "ui", "t_rel_pos", val);
				if (activity.dateTimeView != null) {
					activity.dateTimeView.setTimePosition(val);
					// A new time position changes the view's layout, so it is re-measured as well
					// as redrawn; an alignment change below only redraws.
					activity.dateTimeView.requestLayout();
					activity.dateTimeView.invalidate();
				}
				// The arrows in the alignment group turn to follow the new time position.
				rotateArrows(val, (RadioGroup)findViewById(Res.ViewIds.dtAlignment));
			} else if (layoutID == Res.ViewIds.dtAlignment) {
				String val = (String)rg.findViewById(checked).getTag();
				Prefs.putString(activity, "ui", "dt_align", val);
				if (activity.dateTimeView != null) {
					activity.dateTimeView.setAlignment(val);
					activity.dateTimeView.invalidate();
				}
			}
		}
	
	/**
	 * Sets every child of dtAlign to 0 degrees when newPos is "u" or "d" and to 90 degrees for any
	 * other value, e.g. "r" gives 90. When NineOldAndroids reports NEEDS_PROXY the rotation goes
	 * through its AnimatorProxy, otherwise View.setRotation is used directly.
	 */
	static void rotateArrows(String newPos, RadioGroup dtAlign) {
		float targetDeg = 90.0f;
		// top, bottom
		if ("u".equals(newPos) || "d".equals(newPos))
			targetDeg = 0.0f;
		for (int i = 0; i < dtAlign.getChildCount(); ++i) {
			View v = dtAlign.getChildAt(i);
			if (AnimatorProxy.NEEDS_PROXY)
				AnimatorProxy.wrap(v).setRotation(targetDeg);
			else
				v.setRotation(targetDeg);
		}
	}

	@Override
		public final void onCheckedChanged(CompoundButton cb, boolean checked) {
			final int id = cb.getId();
			if (id == Res.ViewIds.toggle_time) {
				Prefs.putBoolean( getContext(), "ui", "show_time", checked );
				ViewUtils.setEnabled(findViewById(Res.ViewIds.enable_root_time), checked);
				if (checked) {
					activity.enableDateTime();
					activity.dateTimeView.startTimeTicker();
					setHighlight(activity.dateTimeView, true);
				}
				else {
					if (activity.dateTimeView != null) {
						if (activity.dateTimeView.getShowDate())
							activity.dateTimeView.releaseTime();
						else {
							ViewUtils.removeFromParent(activity.dateTimeView);
							activity.dateTimeView.stopTickers();
							activity.dateTimeView = null;
						}
					}
				}
				// contentView follows the current view, which is null after the removal branch.
				contentView = activity.dateTimeView;
			}
			else if (id == Res.ViewIds.toggle_date) {
				Prefs.putBoolean( getContext(), "ui", "show_date", checked );
				ViewUtils.setEnabled(findViewById(Res.ViewIds.enable_root_date), checked);
				if (checked) {
					activity.enableDate();
					activity.dateTimeView.startDateTicker();
					setHighlight(activity.dateTimeView, true);
				}
				else {
					if (activity.dateTimeView != null) {
						if (activity.dateTimeView.getShowTime())
							activity.dateTimeView.releaseDate();
						else {
							ViewUtils.removeFromParent(activity.dateTimeView);
							activity.dateTimeView.stopTickers();
							activity.dateTimeView = null;
						}
					}
				}
				contentView = activity.dateTimeView;
			}
			else if (id == Res.ViewIds.time_format) {
				activity.dateTimeView.setUse24Hour(checked);
				Prefs.putBoolean( getContext(), "ui", "time_format", checked );
			}
		}

	@Override
		public final void onClick(View v) {
			final int id = v.getId();
			if (id == Res.ViewIds.dt_center_h) {
				if (activity.dateTimeView != null) {
					RelativeLayout.LayoutParams rp = (RelativeLayout.LayoutParams) activity.dateTimeView.getLayoutParams();
					// Adds the horizontal centering rule; the dt_h flag is set and any stored dt_x
					// value is dropped in one commit.
					rp.addRule(RelativeLayout.CENTER_HORIZONTAL);
					activity.dateTimeView.setLayoutParams(rp);
					
					SharedPreferences.Editor ed = Prefs.getPreferences(getContext(), "ui").edit();
					ed.putBoolean("dt_h", true);
					ed.remove( "dt_x" );
					ed.commit();
				}
			}
			else if (id == Res.ViewIds.dt_center_v) { 
				if (activity.dateTimeView != null) {
					// Same pattern for vertical centering, with dt_v set and dt_y removed.
					EditorSettings.centerVertically(activity.dateTimeView);

					SharedPreferences.Editor ed = Prefs.getPreferences(getContext(), "ui").edit();
					ed.putBoolean("dt_v", true);
					ed.remove( "dt_y" );
					ed.commit();
				}
			}
			else if (id == Res.ViewIds.time_color) {
				// Seeded with the view's current time color and the time_color title;
				// TimeColorListener, which applies and saves a color, is attached before show is
				// called.
				b colorPicker = new b(getContext(), 
						activity.dateTimeView.getTimeColor(), 
						getContext().getString(Res.Strings.time_color));
				colorPicker.d = new TimeColorListener(this);
				colorPicker.show();
			}
			else if (id == Res.ViewIds.date_color) {
				b colorPicker = new b(getContext(), 
						activity.dateTimeView.getDateColor(), 
						getContext().getString(Res.Strings.date_color));
				colorPicker.d = new DateColorListener(this);
				colorPicker.show();
			}
			else if (id == Res.ViewIds.time_font) {
				Bundle args = new Bundle();
				// The font dialog receives the current time text under "text" through showDialog's
				// Bundle argument.
				args.putCharSequence("text", activity.dateTimeView.getTime());
				activity.showDialog(EditorActivity.DIALOG_TIME_FONT, args);
			}
			else if (id == Res.ViewIds.date_font) {
				Bundle args = new Bundle();
				args.putCharSequence("text", activity.dateTimeView.getDate());
				activity.showDialog(EditorActivity.DIALOG_DATE_FONT, args);
			}
		}

	@Override
		public final void onItemSelected(AdapterView<?> a, View v, int pos, long id) {
			// Selections are ignored while the spinner is disabled or no date-time view exists;
			// otherwise the position is kept as a string, e.g. position 2 becomes "2", the same
			// form createContent parses.
			if (a.getId() == Res.ViewIds.date_format && a.isEnabled()) {
				if (activity.dateTimeView != null) {
					String val = String.valueOf(pos);
					activity.dateTimeView.setDateFormatEntryValue( val );
					Prefs.putString( getContext(), "ui", "date_format2", val );
				}
			}
		}

	@Override
		public final void onNothingSelected(AdapterView<?> v) {}
	
	/**
	 * Size stepping runs in three phases: onPress loads the saved size in sp, each onRepeat steps
	 * it and applies it to the view in pixels, and onRelease saves the final sp value. For
	 * example, a saved time size of 20 with three repeats on time_inc shows 23 sp and stores 23
	 * under time_size.
	 */
	private final class SizeStepListener extends AutoRepeatTouchListener {
		
		private float 	size; // current element's size
		
		@Override
			protected final void onPress(View v) {
				final int id = v.getId();
				if (id == Res.ViewIds.time_dec || id == Res.ViewIds.time_inc)
					size = EditorSettings.getTimeSize( getContext() );
				else if (id == Res.ViewIds.date_dec || id == Res.ViewIds.date_inc)
					size = EditorSettings.getDateSize( getContext() );
			}
		
		@Override
			protected final void onRepeat(View v) {
				final int id = v.getId();
				if (id == Res.ViewIds.time_dec) {
					// Decrements go through EditorSettings.shrinkSize, while increments below add
					// 1 sp with no upper limit in this code.
					size = EditorSettings.shrinkSize(size);
					activity.dateTimeView.setTimeSize( Units.toPixels( size, TypedValue.COMPLEX_UNIT_SP, activity ) );
				}
				else if (id == Res.ViewIds.time_inc) {
					++size;
					activity.dateTimeView.setTimeSize( Units.toPixels( size, TypedValue.COMPLEX_UNIT_SP, activity ) );
				}
				else if (id == Res.ViewIds.date_dec) {
					size = EditorSettings.shrinkSize(size);
					activity.dateTimeView.setDateSize( Units.toPixels( size, TypedValue.COMPLEX_UNIT_SP, activity ) );
				}
				else if (id == Res.ViewIds.date_inc) {
					++size;
					activity.dateTimeView.setDateSize( Units.toPixels( size, TypedValue.COMPLEX_UNIT_SP, activity ) );
				}
				// A size change alters the view's measured size, so layout is requested after any
				// of the four branches.
				activity.dateTimeView.requestLayout();
			}
		
		@Override
			protected final void onRelease(View v) {
				final int id = v.getId();
				if (id == Res.ViewIds.time_inc || id == Res.ViewIds.time_dec) {
					Prefs.putFloat( getContext(), "ui", "time_size", size );
				}
				else if (id == Res.ViewIds.date_inc || id == Res.ViewIds.date_dec) {
					Prefs.putFloat( getContext(), "ui", "date_size", size );
				}
			}
		
	}
	
}
