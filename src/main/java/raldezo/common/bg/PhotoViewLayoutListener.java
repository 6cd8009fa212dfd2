/*
 * One-shot layout listener that waits until the PhotoView has a non-zero size, unregisters itself,
 * and then shows the first entry of the stored asset-path list as the default image.
 */
package raldezo.common.bg;

import android.view.ViewTreeObserver;

import com.util.store.StoredStrings;

final class PhotoViewLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final PhotoView photoView;

    PhotoViewLayoutListener(PhotoView photoView) {
        this.photoView = photoView;
    }

    @Override
    public final void onGlobalLayout() {
        if (photoView.getWidth() > 0 && photoView.getHeight() > 0) {
            photoView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            // Splitting with a limit of 2 takes only the first entry; a list without ';' yields
            // the whole string.
            photoView.setBitmap(PhotoView.loadThumbnail(StoredStrings.get("BGmceJvfNiT2qn7htvcv", photoView.getContext()).split(";", 2)[0], photoView));
        }
    }
}
