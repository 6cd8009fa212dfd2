/*
 * Dialog click handler that opens OverlayPermissionActivity.openApplicationDetails for its stored
 * activity, whichever button was pressed.
 */
package raldezo.common;

import android.app.Activity;
import android.content.DialogInterface;

final class ActivityClickListener implements
		DialogInterface.OnClickListener {
	final Activity activity;

	ActivityClickListener(Activity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		OverlayPermissionActivity.openApplicationDetails(this.activity);
	}
}
