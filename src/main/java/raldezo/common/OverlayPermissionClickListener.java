/*
 * Dialog click handler that calls OverlayPermissionActivity.requestOverlayPermission with the
 * activity it was built with, on any button.
 */
package raldezo.common;

import android.content.DialogInterface;

final class OverlayPermissionClickListener implements
		DialogInterface.OnClickListener {
	final OverlayPermissionActivity activity;

	OverlayPermissionClickListener(OverlayPermissionActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		OverlayPermissionActivity.requestOverlayPermission(this.activity);
	}
}
