/*
 * Explains stable mode and lets the user choose it. The activity shows only a dialog built from
 * the raw stable text. Choosing Unstable turns off the "notification" preference under "ui" and
 * broadcasts LockerService's stop-foreground action, while any button or dismissal finishes the
 * activity without a transition. showStableNotification moves the given service into the
 * foreground with a minimum-priority notification, and tapping that notification reopens this
 * activity flagged as coming from the status bar. ModeText colors a preference title to show the
 * current mode.
 */
package raldezo.common;

import android.R;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.View;

import com.shared.AppUtils;
import com.toolkit.storage.IoUtils;
import com.utils.Units;
import com.utils.prefs.Prefs;

import java.io.IOException;
import java.util.Locale;

public class StableModeActivity extends Activity implements DialogInterface.OnClickListener,
        DialogInterface.OnDismissListener {

	/**
	 * True when launched from the stable notification; then choosing Unstable also shows a toast
	 * warning.
	 */
	private boolean fromStatusBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fromStatusBar = getIntent().getBooleanExtra("from_status_bar", false);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Stability settings");
		builder.setIcon(AppUtils.getAppIcon(this,
				(int) Units.toPixels(32.0f, TypedValue.COMPLEX_UNIT_DIP, this)));
		builder.setMessage(loadMessage());
		builder.setPositiveButton("Stable", this);
		builder.setNegativeButton("Unstable", this);
		// The dismiss listener is set on the shown dialog, so back or a tap outside it also closes
		// this activity, which has no other content.
		builder.show().setOnDismissListener(this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// When the existing instance receives a new intent, the flag is updated but the current
		// dialog stays.
		fromStatusBar = intent.getBooleanExtra("from_status_bar", false);
	}

	/**
	 * Reads the raw HTML. Below API 16 it removes the first ", not in notification bar" phrase. An
	 * IOException leaves the message empty.
	 */
	private CharSequence loadMessage() {
		CharSequence message = "";
		try {
			String resString = IoUtils.readString(getResources()
					.openRawResource(ResourceIds.RawIds.stable));
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				resString = resString.replaceFirst(
						", not in notification bar", "");
			}
			message = Html.fromHtml(resString);
		} catch (IOException e) {
		}
		return message;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Stable, the positive button, changes nothing and only closes.
		if (which == AlertDialog.BUTTON_NEGATIVE) {
			Prefs.putBoolean(this, "ui", "notification", false);

			sendBroadcast(new Intent(LockerService.getStopForegroundAction(this)));

			if (fromStatusBar) {
				AppUtils.showToast("The locker may not be working properly", this);
			}
		}
		finish();
		// 0,0 turns off the exit animation.
		overridePendingTransition(0,0);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		finish();
		overridePendingTransition(0,0);
	}

	public static void showStableNotification(Service service) {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(service);

		// Minimum priority and a transparent small icon, while the large icon carries the app icon
		// sized to the framework's large-icon height.
		builder.setPriority(Notification.PRIORITY_MIN);

		builder.setSmallIcon(android.R.color.transparent);
		int dimension = service.getResources()
				.getDimensionPixelSize(
						android.R.dimen.notification_large_icon_height);
		Bitmap bitmap = AppUtils.getAppIconBitmap(service, dimension);
		builder.setLargeIcon(bitmap);
		builder.setContentTitle(service.getString(ResourceIds.StringIds.app_name) +" is running");
		builder.setContentText("in stable mode");
		Intent intent = new Intent(service, StableModeActivity.class);
		intent.putExtra("from_status_bar", true);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Request code 0 and no flags, so a matching existing PendingIntent is returned unchanged.
		PendingIntent pendingIntent = PendingIntent.getActivity(service, 0,
				intent, 0);
		builder.setContentIntent(pendingIntent);
		builder.setWhen(0L);

		Notification notification = builder.build();

		// On API 21 and up the framework's right_icon view is hidden; getIdentifier returns 0 when
		// no such id exists, and that case is skipped, as is a notification without a content view.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			int id = service.getResources().getIdentifier("right_icon", "id",
					R.class.getPackage().getName());
			if (id != 0 && notification.contentView != null) {
				notification.contentView.setViewVisibility(id, View.INVISIBLE);
			}
		}

		// The same id on every call keeps a single foreground notification that later calls
		// replace.
		service.startForeground(51202, notification);
	}

	public static final class ModeText {

		/**
		 * Stable uses the theme's primary text color (0 if the attribute is missing); Unstable
		 * uses red.
		 */
		public static void applyModeTitle(Preference preference, boolean stable,
				Context context) {
			if (stable) {
				TypedArray a = context.getTheme().obtainStyledAttributes(
						new int[] { android.R.attr.textColorPrimary });
				int color = a.getColor(0, 0);
				a.recycle();
				preference.setTitle(colorText("Stable mode", color));
			} else {
				preference.setTitle(colorText("Unstable mode", Color.RED));
			}
		}

		/**
		 * The color is written as a signed decimal int, e.g. Color.RED gives color='-65536'.
		 */
		public static Spanned colorText(String text, int color) {
			return Html.fromHtml(String.format(Locale.US,
					"<font color='%d'>%s</font>", color, text));
		}

	}
}
