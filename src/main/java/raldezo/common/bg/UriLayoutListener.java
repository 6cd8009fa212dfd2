/*
 * One-shot layout listener that holds a picked image Uri until the activity's PhotoView has a
 * non-zero size, then decodes the image at that size into the view.
 */
package raldezo.common.bg;

import android.net.Uri;
import android.view.ViewTreeObserver;

final class UriLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final BackgroundActivity activity;
    final Uri uri;

    UriLayoutListener(BackgroundActivity activity, Uri uri) {
        this.activity = activity;
        this.uri = uri;
    }

    @Override
    public final void onGlobalLayout() {
        if (activity.photoView.getWidth() > 0 && activity.photoView.getHeight() > 0) {
            // Removing the listener first keeps later layouts from decoding the image again.
            activity.photoView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            activity.photoView.setBitmap(activity.decodeBitmap(uri));
        }
    }
}
