/*
 * Editor panel for the battery indicator, with a toggle that shows or hides it, press-and-hold
 * buttons that step its size, and a button that clears its saved position. createContent builds
 * the panel and wires all three controls. The toggle handler creates or tears down the owning
 * EditorActivity's battery monitor, then points the inherited contentView at the current battery
 * view. The reset handler and the size stepper then cast that view to BatteryView. The stepper
 * reads the saved size on press, resizes the view on each repeat, and writes the size only on
 * release.
 */
package app.gesturelock.common.editor;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import ana.gesturelock.common.Res;
import com.util.MathUtils;
import com.utils.ViewUtils;
import com.utils.prefs.Prefs;
import raldezo.battery.BatteryView;

public final class BatteryDialog extends DraggableDialog implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	public BatteryDialog(Context context, View target) {
		super(context, target);
	}

	@Override
	protected final View createContent() {
		View view = View.inflate(getContext(), Res.Layouts.edit_battery, null);
		// The toggle and the enabled state of everything under enable_root both start from the
		// saved setting, so those controls are greyed out while the battery is hidden.
		boolean showBattery = EditorSettings.isShowBattery(getContext());
		CompoundButton button = (CompoundButton) view.findViewById(Res.ViewIds.toggle);
		button.setChecked(showBattery);
		button.setOnCheckedChangeListener(this);
		ViewUtils.setEnabled(view.findViewById(Res.ViewIds.enable_root), showBattery);
		// setup size adjuster
		SizeStepper stepper = new SizeStepper();
		view.findViewById(Res.ViewIds.dec).setOnTouchListener(stepper);
		view.findViewById(Res.ViewIds.inc).setOnTouchListener(stepper);
		// reset position
		view.findViewById(Res.ViewIds.reset_position).setOnClickListener(this);
		return view;
	}

	@Override
	public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (buttonView.getId() == Res.ViewIds.toggle) {
			// The owner must be an EditorActivity, because the handler reaches into its battery
			// fields directly.
			final EditorActivity ctx = (EditorActivity) getOwnerActivity();
			Prefs.putBoolean(ctx, "ui", "show_battery", isChecked);
			ViewUtils.setEnabled(findViewById(Res.ViewIds.enable_root), isChecked);
			if (isChecked) {
				// initBatteryView only builds a monitor when none exists, so batteryMonitor is
				// non-null here and start is reached in both cases.
				ctx.initBatteryView();
				ctx.batteryMonitor.start();
				setHighlight(ctx.getBatteryView(), true);
			} else {
				// The null check lets the toggle be switched off when no battery view was ever
				// created.
				if (ctx.batteryMonitor != null) {
					ViewUtils.removeFromParent(ctx.batteryMonitor.view);
					ctx.batteryMonitor.stop();
					ctx.batteryMonitor = null;
				}
			}
			// When switched off, getBatteryView returns null, so contentView becomes null until
			// the toggle is turned on again.
			contentView = ctx.getBatteryView();
		}
	}

	@Override
	public final void onClick(View v) {
		if (v.getId() == Res.ViewIds.reset_position) {
			// With battery_x and battery_y gone, createBatteryView falls back to leftMargin 0 and
			// ALIGN_PARENT_BOTTOM; the live view is moved the same way here.
			SharedPreferences.Editor editor = Prefs.getPreferences(getContext(), "ui").edit();
			editor.remove("battery_x");
			editor.remove("battery_y");
			editor.commit();
			BatteryView preview = (BatteryView) contentView;
			final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) preview.getLayoutParams();
			params.leftMargin = 0;
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			preview.setLayoutParams(params);// need to applyLayout after add rules
		}
	}

	/**
	 * The size moves in steps of 8 within 24..72. For example, from 64 "inc" gives 72 and further
	 * taps stay at 72, while from 30 "dec" gives 22, which is clamped to 24.
	 */
	private final class SizeStepper extends AutoRepeatTouchListener {
		private float value;

		@Override
		protected final void onPress(View v) {
			value = EditorSettings.getBatterySize(getContext());
		}

		@Override
		protected final void onRepeat(View v) {
			if (v.getId() == Res.ViewIds.inc)
				value = MathUtils.clamp(value + 8.0F, 24.0F, 72.0F).floatValue();
			else
				value = MathUtils.clamp(value - 8.0F, 24.0F, 72.0F).floatValue();
			((BatteryView) contentView).setBatterySize(value);// NOTE apply instantly
		}

		@Override
		protected final void onRelease(View v) {
			// Only the final size is saved, so intermediate steps while the button is held never
			// reach the preferences.
			Prefs.putFloat(getContext(), "ui", "battery_size", value);
		}
	}

}
