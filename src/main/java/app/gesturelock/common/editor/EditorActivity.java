/*
 * Full-screen editor where the user arranges lock-screen items over a background: a clock/date
 * view, a message text, a battery indicator and a notification preview. onCreate creates each item
 * whose setting is on. The clock, message and battery views get a DragTouchListener that moves
 * them by changing margins and, on drop, writes their position to the "ui" preferences through a
 * PositionListener. Taps go through handleTap to the matching dialog. The notification preview
 * uses saved bounds or, after the first layout pass, bounds computed from the free space around
 * the clock and message. Font choices come back through onFontSelected, and the tickers and
 * battery monitor are started in onResume and stopped in onPause.
 */
package app.gesturelock.common.editor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ana.gesturelock.common.Res;
import com.utils.Units;
import com.utils.prefs.Prefs;
import raldezo.battery.BatteryMonitor;
import raldezo.battery.BatteryView;
import raldezo.common.OverlayWindows;
import raldezo.common.bg.PhotoView;
import raldezo.notification.NotificationPanel;
import raldezo.notification.NotificationAdapter;
import raldezo.notification.utils.GestureUtil;

public class EditorActivity extends Activity implements View.OnClickListener, FontPickerDialog.OnFontSelectedListener, GestureUtil.TapListener {
	/**
	 * These ids are passed to showDialog; the three font ids also come back as the type argument
	 * of onFontSelected.
	 */
	static final int DIALOG_HELP = 60128;
	static final int DIALOG_BATTERY = 60323;
	static final int DIALOG_DATE_TIME = 601241;
	static final int DIALOG_MESSAGE = 601242;
	static final int DIALOG_TIME_FONT = 606131;
	static final int DIALOG_DATE_FONT = 606132;
	static final int DIALOG_MESSAGE_FONT = 606133;

	/**
	 * Null until time or date is enabled; one ClockView carries both the time and the date.
	 */
	ClockView dateTimeView;
	TextView messageView;
	/**
	 * Null while the battery is hidden; BatteryDialog sets and clears this field directly.
	 */
	BatteryMonitor batteryMonitor;
	/**
	 * Created on the first tap on the notification preview and then kept, so later taps do
	 * nothing.
	 */
	ResizeOverlayView previewPopup;
	/**
	 * Shared by every DragTouchListener and reset on each ACTION_DOWN; it holds the summed
	 * movement of the current gesture.
	 */
	private int dragDistance = 0;
	private View previewView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		OverlayWindows.applyImmersiveMode(this);
		setContentView(Res.Layouts.editor);
		// enableDateTime and enableDate both go through initDateTimeView, so showing both still
		// builds only one ClockView.
		if (EditorSettings.isShowTime(this))
			enableDateTime();
		if (EditorSettings.isShowDate(this))
			enableDate();
		if (EditorSettings.isShowMessage(this))
			initMessageView();
		if (EditorSettings.isShowBattery(this))
			initBatteryView();
		final RelativeLayout root = (RelativeLayout) findViewById(Res.ViewIds.root);
		if (NotificationPanel.isListenerEnabled(this)) {
			// A null result means no arrangement is saved yet, so the bounds must be computed
			// after layout, when view positions and the root size are known.
			final int[] bounds = EditorSettings.getArrangement(this);
			if (bounds != null)
				showNotificationPreview(root, buildPreviewParams(bounds));
			else {
				root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					public void onGlobalLayout() {
						// The listener removes itself so the bounds are computed only once, on the
						// first layout pass.
						if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
							root.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						else
							root.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						
						// With both time and date on, v1 and v2 are the same ClockView. Without
						// time, the message view takes v2's place.
						boolean hasDate = dateTimeView != null && dateTimeView.getShowDate();
						boolean hasTime = dateTimeView != null && dateTimeView.getShowTime();
						boolean hasMsg = messageView != null;
						
						View v1 = hasDate ? dateTimeView : null ;
						View v2 = hasTime ? dateTimeView : null ;
						if (!hasTime && hasMsg) v2 = messageView;
						
						// computePreviewBounds also saves the result, so the next onCreate takes
						// the saved-bounds path.
						int[] bounds = computePreviewBounds(root, v1, v2);
						showNotificationPreview(root, buildPreviewParams(bounds));
					}
				});
			}
		}
		findViewById(Res.ViewIds.settings).setOnClickListener(this);
		((PhotoView) findViewById(Res.ViewIds.background)).setupForActivity(this);
		// The help dialog appears until its OK button is pressed. HelpClickListener sets
		// "edit_help_shown".
		if (!Prefs.getBoolean(this, "ui", "edit_help_shown", false)) {
			// show help messages
			showDialog(DIALOG_HELP);
		}
	}

	void showNotificationPreview(RelativeLayout root, RelativeLayout.LayoutParams params) {
		// The tip text uses the default notification text color and the card uses its contrast
		// color, so the preview looks like a real notification card; taps reach handleTap, which
		// opens the resize overlay.
		previewView = View.inflate(this, Res.Layouts.notification_preview, null);
		GestureUtil.attachTapListener(previewView, this);
		// update preview's color
		int textColor = NotificationAdapter.getDefaultTextColor(this);
		((TextView) previewView.findViewById(Res.ViewIds.tip)).setTextColor(textColor);
		NotificationAdapter.applyCardBackground(previewView,
				NotificationAdapter.getContrastColor(textColor));
		root.addView(previewView, params);
	}

	public final void enableDateTime() {
		initDateTimeView();
		dateTimeView.initTime();
	}

	public final void enableDate() {
		initDateTimeView();
		dateTimeView.initDate();
	}

	@SuppressLint("ClickableViewAccessibility")
	private void initDateTimeView() {
		// The view is built once; later calls only switch on time or date in the existing view.
		if (dateTimeView == null) {
			final RelativeLayout root = (RelativeLayout) findViewById(Res.ViewIds.root);
			dateTimeView = createDateTimeView(root);
			dateTimeView.setOnTouchListener(
					new DragTouchListener(
							new GestureDetector(this, new GestureUtil.TapGestureListener(dateTimeView, this)),
							new DateTimePositionSaver()));
		}
	}

	public static ClockView createDateTimeView(final RelativeLayout root) {
		final Context ctx = root.getContext();
		final ClockView clockView = new ClockView(ctx);
		// calculate padding
		int padding = (int) Units.toPixels(8, TypedValue.COMPLEX_UNIT_DIP, ctx);
		clockView.setPadding(padding, padding, padding, padding);
		// When the background is the first child, the new view goes at index 1, directly above the
		// background and below views added later.
		if (root.getChildCount() > 1 && root.getChildAt(0).getId() == Res.ViewIds.background)
			root.addView(clockView, 1);
		else
			root.addView(clockView);
		final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) clockView.getLayoutParams();
		final SharedPreferences prefs = Prefs.getPreferences(clockView.getContext(), "ui");
		// Saved dt_x and dt_y margins take priority. Otherwise the view is centered horizontally
		// and either centered vertically (whenever the dt_v key exists, whatever its value) or
		// placed 80dp from the top.
		if (prefs.contains("dt_x"))
			params.leftMargin = prefs.getInt("dt_x", 0);
		else
			params.addRule(RelativeLayout.CENTER_HORIZONTAL);// default center horizontal
		if (prefs.contains("dt_y"))
			params.topMargin = prefs.getInt("dt_y", 0);
		else if (prefs.contains("dt_v"))
			params.addRule(RelativeLayout.CENTER_VERTICAL);
		else
			params.topMargin = (int) Units.toPixels(80, TypedValue.COMPLEX_UNIT_DIP, clockView.getContext());
		return clockView;
	}

	public final void initMessageView() {
		if (messageView == null) {
			final RelativeLayout root = (RelativeLayout) findViewById(Res.ViewIds.root);
			messageView = createMessageView(root);
			messageView.setOnTouchListener(
					new DragTouchListener(
							new GestureDetector(this, new GestureUtil.TapGestureListener(messageView, this)),
							new MessagePositionSaver()));
		}
	}

	public static TextView createMessageView(final RelativeLayout root) {
		final Context ctx = root.getContext();
		final TextView msgView = new TextView(ctx);
		msgView.setText(EditorSettings.getSliderMessage(ctx));
		msgView.setTextColor(Prefs.getInt(ctx, "ui", "slider_color", Color.WHITE));
		msgView.setTextSize(TypedValue.COMPLEX_UNIT_SP, EditorSettings.getSliderSize(ctx));
		msgView.setTypeface(FontPickerDialog.loadTypeface(EditorSettings.getMessageFont(ctx), "sans-serif", ctx));
		final int padding = (int) Units.toPixels(6, TypedValue.COMPLEX_UNIT_DIP, ctx);
		msgView.setPadding(padding, padding, padding, padding);
		if (root.getChildCount() > 1 && root.getChildAt(0).getId() == Res.ViewIds.background)
			root.addView(msgView, 1);
		else
			root.addView(msgView);
		final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) msgView.getLayoutParams();
		params.rightMargin = Integer.MIN_VALUE;
		msgView.setLayoutParams(params);
		final RelativeLayout.LayoutParams newParams = (RelativeLayout.LayoutParams) msgView.getLayoutParams();
		final SharedPreferences prefs = Prefs.getPreferences(msgView.getContext(), "ui");
		// Same placement order as the clock, with msg_ keys. The default sits 80dp above the
		// bottom edge instead of below the top.
		if (prefs.contains("msg_x"))
			newParams.leftMargin = prefs.getInt("msg_x", 0);
		else
			newParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		if (prefs.contains("msg_y"))
			newParams.topMargin = prefs.getInt("msg_y", 0);
		else if (prefs.contains("msg_v"))
			newParams.addRule(RelativeLayout.CENTER_VERTICAL);
		else {
			newParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			newParams.bottomMargin = (int) Units.toPixels(80, TypedValue.COMPLEX_UNIT_DIP, msgView.getContext());
		}
		return msgView;
	}

	@SuppressLint("ClickableViewAccessibility")
	public final void initBatteryView() {
		if (batteryMonitor == null) {
			final RelativeLayout root = (RelativeLayout) findViewById(Res.ViewIds.root);
			batteryMonitor = createBatteryView(root);
			batteryMonitor.view.setOnTouchListener(
					new DragTouchListener(
							new GestureDetector(this, new GestureUtil.TapGestureListener(batteryMonitor.view, this)),
							new BatteryPositionSaver()));
		}
	}

	public static BatteryMonitor createBatteryView(final RelativeLayout root) {
		final BatteryView batt = new BatteryView(root.getContext());
		// calculate padding
		int padding = (int) Units.toPixels(8, TypedValue.COMPLEX_UNIT_DIP, root.getContext());
		batt.setPadding(padding, padding, padding, padding);
		// The battery view is always inserted at index 1, without the background check the clock
		// and message views use.
		root.addView(batt, 1);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) batt.getLayoutParams();
		final SharedPreferences prefs = Prefs.getPreferences(batt.getContext(), "ui");
		// A missing battery_x gives a left margin of 0, which, together with the bottom rule, is
		// where a position reset puts the battery.
		params.leftMargin = prefs.getInt("battery_x", 0);
		if (prefs.contains("battery_y")) 
			params.topMargin = prefs.getInt("battery_y", 0);
		else 
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		batt.setBatterySize(EditorSettings.getBatterySize(batt.getContext()));
		return new BatteryMonitor(batt);
	}

	public final BatteryView getBatteryView() {
		// Null while the battery is hidden; BatteryDialog and the battery dialog's creation both
		// rely on this.
		return batteryMonitor != null ? batteryMonitor.view : null;
	}

	/**
	 * Called on drop to persist a dragged view's position, which is read from its margins.
	 */
	private interface PositionListener {
		void onPositioned(View v);
	}

	private final class DateTimePositionSaver implements PositionListener {
		@Override
		public final void onPositioned(final View v) {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) v.getLayoutParams();
			int x = params.leftMargin;
			int y = params.topMargin;
			SharedPreferences.Editor editor = Prefs.getPreferences(EditorActivity.this, "ui").edit();
			editor.putInt("dt_x", x);
			editor.putInt("dt_y", y);
			// Removing dt_h and dt_v clears the saved alignment keys, so only the dragged margins
			// decide the clock's position.
			editor.remove("dt_h");
			editor.remove("dt_v");
			editor.commit();
		}
	}

	private final class MessagePositionSaver implements PositionListener {
		@Override
		public final void onPositioned(final View v) {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) v.getLayoutParams();
			int x = params.leftMargin;
			int y = params.topMargin;
			SharedPreferences.Editor editor = Prefs.getPreferences(EditorActivity.this, "ui").edit();
			editor.putInt("msg_x", x);
			editor.putInt("msg_y", y);
			editor.remove("msg_h");
			editor.remove("msg_v");
			editor.commit();
		}
	}

	/**
	 * Only margins are written, because createBatteryView reads no alignment keys for the battery.
	 */
	private final class BatteryPositionSaver implements PositionListener {
		@Override
		public final void onPositioned(final View v) {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) v.getLayoutParams();
			int x = params.leftMargin;
			int y = params.topMargin;
			SharedPreferences.Editor editor = Prefs.getPreferences(EditorActivity.this, "ui").edit();
			editor.putInt("battery_x", x);
			editor.putInt("battery_y", y);
			editor.commit();
		}
	}
	
	/**
	 * Builds {left, top, width, height, edge} for the notification preview: full width minus an
	 * edge margin on each side, placed in the largest vertical gap around the given views. The
	 * gaps are the space above the upper view, between the views, and below the lower view, each
	 * edge gap shortened by a 48dp keep-clear margin. A gap is used only if it exceeds twice that
	 * margin; otherwise the preview is centered. For example, with minSpace 144px, a 1920px-high
	 * container and one view spanning 300..600, the gaps are {156, 1176}. 1176 wins, so the
	 * preview is 1176px high starting at 600.
	 */
	public static int[] computePreviewBounds(RelativeLayout container, View v1, View v2) {
		Context ctx = container.getContext();
		int edge = ctx.getResources().getDimensionPixelSize(Res.Dimens.default_app_notif_h_margin);
		int minSpace = (int) Units.toPixels(48, TypedValue.COMPLEX_UNIT_DIP, ctx);
		// default to full size
		int[] bounds = {edge, 0, container.getWidth() - edge * 2, 0, edge};
		
		if (v1 != null && v2 != null) {
			// If v1 and v2 are the same view, above and below coincide and the middle gap is
			// negative, so it never wins.
			View above = v1.getTop() < v2.getTop() ? v1 : v2 ;
			View below = v1.getBottom() > v2.getBottom() ? v1 : v2 ;
			int[] spaces = new int[] {
					above.getTop() - minSpace,
					below.getTop() - above.getBottom(),
					container.getHeight() - minSpace - below.getBottom()
			};
			int start = indexOfMax(spaces);
			if (spaces[start] > minSpace * 2) {
				bounds[3] = spaces[start];
				if (start == 0)
					alignAboveView(bounds, above);
				else if (start == 1)
					bounds[1] = above.getBottom();
				else if (start == 2)
					bounds[1] = below.getBottom();
			} else
				centerVertically(bounds, container);
		} else if (v1 == null && v2 == null)
			centerVertically(bounds, container);
		else {
			View above = v1 == null ? v2 : v1 ;
			int[] spaces = new int[] {
					above.getTop() - minSpace,
					container.getHeight() - minSpace - above.getBottom()
			};
			int start = indexOfMax(spaces);
			if (spaces[start] > minSpace * 2) {
				bounds[3] = spaces[start];
				if (start == 0)
					alignAboveView(bounds, above);
				else if (start == 1)
					bounds[1] = above.getBottom();
			} else
				centerVertically(bounds, container);
		}
		
		// The result is saved before returning, so the computation runs only until an arrangement
		// exists.
		EditorSettings.setArrangement(ctx, bounds);
		return bounds;
	}

	/**
	 * Because the comparison is strict, ties go to the earliest index; for example, {50, 50, 20}
	 * gives 0.
	 */
	private static int indexOfMax(int[] spaces) {
		int start = 0;
		int max = spaces[start];
		for (int i = 1; i < spaces.length; i++) {
			if (max < spaces[i]) {
				max = spaces[i];
				start = i;
			}
		}
		return start;
	}
	
	private static void alignAboveView(int[] bounds, View v) {
		bounds[1] = v.getTop() - bounds[3];
	}

	private static void centerVertically(int[] bounds, RelativeLayout container) {
		// The preview takes half the height and is centered; for a 1920px container, that is a
		// height of 960 starting at 480.
		bounds[3] = container.getHeight() / 2;
		bounds[1] = (container.getHeight() - bounds[3]) / 2;
	}

	static RelativeLayout.LayoutParams buildPreviewParams(int[] bounds) {
		// bounds[4], the edge value, is not used here; the left margin comes from bounds[0].
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(bounds[2], bounds[3]);
		params.leftMargin = bounds[0];
		params.topMargin = bounds[1];
		return params;
	}

	@Override
	public void onDoubleTap(View v) {
		handleTap(v);
	}

	@Override
	public void onSingleTap(View v) {
		handleTap(v);
	}

	/**
	 * Single and double taps behave the same. Tapping the preview creates its resize overlay when
	 * none is open.
	 */
	private void handleTap(View v) {
		if (v == dateTimeView) {
			showDialog(DIALOG_DATE_TIME);
		} else if (v == messageView) {
			showDialog(DIALOG_MESSAGE);
		} else if (batteryMonitor != null && v == batteryMonitor.view) {
			showDialog(DIALOG_BATTERY);
		} else if (v == previewView) {
			// create if not exist
			if (previewPopup == null)
				previewPopup = new ResizeOverlayView(previewView, this);
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void onClick(View v) {
		if (v.getId() == Res.ViewIds.settings) {
			// From Honeycomb on, the menu pops up anchored to the settings button. Older versions
			// fall back to the options menu, which onCreateOptionsMenu inflates only on those
			// versions.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
				PopupMenu popupMenu = new PopupMenu(this, v);
				getMenuInflater().inflate(Res.Menus.editor, popupMenu.getMenu());
				popupMenu.setOnMenuItemClickListener(new MenuItemClickListener());
				popupMenu.show();
			} else
				openOptionsMenu();
		}
	}

	@SuppressLint("NewApi")
	private final class MenuItemClickListener implements PopupMenu.OnMenuItemClickListener {
		@Override
		public final boolean onMenuItemClick(MenuItem item) {
			handleMenuItem(item);
			return true;
		}
	}

	private void handleMenuItem(MenuItem item) {
		int id = item.getItemId();
		if (id == Res.ViewIds.dt) {
			showDialog(DIALOG_DATE_TIME);
		} else if (id == Res.ViewIds.slider) {
			showDialog(DIALOG_MESSAGE);
		} else if (id == Res.ViewIds.battery) {
			showDialog(DIALOG_BATTERY);
		} else if (id == Res.ViewIds.help) {
			showDialog(DIALOG_HELP);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
			super.onCreateOptionsMenu(menu);
			getMenuInflater().inflate(Res.Menus.editor, menu);
			return true;
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		handleMenuItem(item);
		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Managed dialogs are built once per id. The views passed in are the ones that exist at
		// first showing, which is why BatteryDialog repoints its own view when the battery is
		// toggled.
		Dialog dialog = null;
		switch(id) {
		case DIALOG_DATE_TIME:
			dialog = new DateTimePanel(this, dateTimeView);
			break;
		case DIALOG_MESSAGE:
			dialog = new MessagePanel(this, messageView);
			break;
		case DIALOG_HELP:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			View content = View.inflate(this, Res.Layouts.edit_help, null);
			((TextView) content.findViewById(Res.ViewIds.msg)).setText(Html.fromHtml(
					"<b><font color='red'>Drag to move</font></b> date, time, message, battery" +
					"<br/>" + "<b><font color='red'>Tap item to show</font></b> settings panel" +
					"<br/>" + "<b><font color='red'>Drag to move</font></b> settings panel"));
			builder.setView(content);
			builder.setPositiveButton("OK, got it", new HelpClickListener(this));
			dialog = builder.create();
			break;
		case DIALOG_BATTERY:
			dialog = new BatteryDialog(this, getBatteryView());
			break;
		case DIALOG_TIME_FONT:
			dialog = new FontPickerDialog(this, "Time font", EditorSettings.getTimeFont(this), DIALOG_TIME_FONT, this);
			break;
		case DIALOG_DATE_FONT:
			dialog = new FontPickerDialog(this, "Date font", EditorSettings.getDateFont(this), DIALOG_DATE_FONT, this);
			break;
		case DIALOG_MESSAGE_FONT:
			dialog = new FontPickerDialog(this, "Message font", EditorSettings.getMessageFont(this), DIALOG_MESSAGE_FONT, this);
			break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		if (id == DIALOG_TIME_FONT ||
				id == DIALOG_DATE_FONT ||
				id == DIALOG_MESSAGE_FONT) {
			FontPickerDialog fpDialog = (FontPickerDialog) dialog;
			// Empty preview text is treated as null. The font list is redrawn only when the text
			// changes: "12:00" to "12:00" keeps the list, while "12:00" to "" refreshes it with
			// null.
			String previewText = args.getCharSequence("text").toString();
			FontPickerDialog.FontAdapter adapter = fpDialog.adapter;
			if (previewText == null || previewText.isEmpty())
				previewText = null;
			boolean emptyOld = previewText == null && adapter.previewText == null;
			if (!emptyOld && (previewText == null || !previewText.equals(adapter.previewText))) {
				// refresh the list with the new preview text
				adapter.previewText = previewText;
				adapter.notifyDataSetChanged();
			}
		}
		super.onPrepareDialog(id, dialog, args);
	}

	@Override
	public final void onFontSelected(int type, String value) {
		if (type == DIALOG_TIME_FONT) {
			Prefs.putString(this, "ui", "time_font", value);
			// Time falls back to "sans-serif-thin" while date and message fall back to
			// "sans-serif". The clock is re-laid out because a new font can change its size.
			dateTimeView.setTimeFont(FontPickerDialog.loadTypeface(value, "sans-serif-thin", this));
			dateTimeView.requestLayout();
			dateTimeView.invalidate();
		} else if (type == DIALOG_DATE_FONT) {
			Prefs.putString(this, "ui", "date_font", value);
			dateTimeView.setDateFont(FontPickerDialog.loadTypeface(value, "sans-serif", this));
			dateTimeView.requestLayout();
			dateTimeView.invalidate();
		} else if (type == DIALOG_MESSAGE_FONT) {
			Prefs.putString(this, "ui", "msg_font", value);
			messageView.setTypeface(FontPickerDialog.loadTypeface(value, "sans-serif", this));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (dateTimeView != null)
			dateTimeView.startTickers();
		if (batteryMonitor != null)
			batteryMonitor.start();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (dateTimeView != null)
			dateTimeView.stopTickers();
		if (batteryMonitor != null)
			batteryMonitor.stop();
	}

	/**
	 * Moves a view by rewriting its margins while the finger drags it, and reports the final
	 * position to the PositionListener on drop. Every event is also passed to the gesture detector
	 * so taps still register.
	 */
	private final class DragTouchListener implements View.OnTouchListener {
		private int lastRawX;
		private int lastRawY;
		private boolean dragging;
		private GestureDetector gestureDetector;
		private PositionListener dropListener;

		public DragTouchListener(GestureDetector gestureDetector, PositionListener dropListener) {
			this.gestureDetector = gestureDetector;
			this.dropListener = dropListener;
		}

		@SuppressLint("ClickableViewAccessibility")
		@Override
		public final boolean onTouch(View v, MotionEvent event) {
			// The detector sees every event before drag handling, and onTouch always returns true
			// so the view keeps receiving the whole gesture.
			gestureDetector.onTouchEvent(event);
			// get the touch position on screen
			int rawX = (int) event.getRawX();
			int rawY = (int) event.getRawY();
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// prepare to drag
				dragDistance = 0;// reset
				dragging = false;
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// drop: save the new position
				if (dragging) {
					DraggableDialog.setHighlight(v, false);
					this.dropListener.onPositioned(v);
				}
				break;
			case MotionEvent.ACTION_MOVE:
				// Movement is summed as |dx|+|dy| in raw screen pixels. For example, moves of
				// (3,4) and then (2,2) give 7 and then 11, so dragging starts on the second move.
				dragDistance += Math.abs(rawX - lastRawX) + Math.abs(rawY - lastRawY);
				if (dragging) {
					// move the view by the touch offset
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) v.getLayoutParams();
					params.leftMargin += (rawX - lastRawX);
					params.topMargin += (rawY - lastRawY);
					v.setLayoutParams(params);// applyLayout
				} else if (dragDistance >= 10) {
					// moved far enough, start drag
					dragging = true;
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) v.getLayoutParams();
					// replace parent alignment rules by margins,
					// so the drag starts from the current position
					int[] rules = params.getRules();
					boolean alignCenter = rules[RelativeLayout.CENTER_HORIZONTAL] != 0;
					boolean alignMiddle = rules[RelativeLayout.CENTER_VERTICAL] != 0;
					boolean alignBottom = rules[RelativeLayout.ALIGN_PARENT_BOTTOM] != 0;
					// calc used x, y
					if (alignCenter || alignMiddle || alignBottom) {
						int[] xy = new int[2];
						int[] xy0 = new int[2];
						v.getLocationOnScreen(xy);
						((View) v.getParent()).getLocationOnScreen(xy0);
						xy[0] -= xy0[0];
						xy[1] -= xy0[1];
						params.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
						params.addRule(RelativeLayout.CENTER_VERTICAL, 0);
						params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
						params.bottomMargin = 0;
						params.leftMargin = xy[0];
						params.topMargin = xy[1];
						v.setLayoutParams(params);// applyLayout
					}
					DraggableDialog.setHighlight(v, true);
				}
				break;
			}
			// The last position is updated after every event, including ACTION_DOWN, so the first
			// move is measured from the touch-down point.
			lastRawX = rawX;
			lastRawY = rawY;
			return true;
		}
	}

}
