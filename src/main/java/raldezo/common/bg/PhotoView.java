/*
 * Custom view that draws one bitmap scaled to fill the view, crops the excess along one axis, and
 * lets the user pan along that axis. The scale, the excess and the current offset live in an
 * ImageTransform that is built lazily on the first draw with a size and dropped whenever a new
 * bitmap is set. PanTouchListener adds drag distance to it, and onDraw clamps and applies it.
 * getBitmap cuts out the visible region in bitmap pixels, and the static helpers share the
 * saved-background file, the stored thumbnail list and window transparency with
 * BackgroundActivity.
 */
package raldezo.common.bg;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.toolkit.storage.AppFiles;
import com.util.MathUtils;
import com.utils.ViewUtils;
import com.util.store.StoredStrings;

import java.io.File;

import raldezo.common.utils.UiSettings;

public class PhotoView extends View {
    private Bitmap bitmap;
    private Paint paint = new Paint();
    /**
     * Null until the first draw with a bitmap and a non-zero size, and reset by setBitmap;
     * package-visible so BackgroundActivity can measure the pan.
     */
    ImageTransform transform;

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setFilterBitmap(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Without a bitmap the view clears to transparent, so a window that shows the system
        // wallpaper shows through.
        if (bitmap == null) {
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            return;
        }

        int width = getWidth();
        int height = getHeight();
        if (width == 0 || height == 0) {
            return;
        }

        // Built here rather than in setBitmap because its geometry needs the measured view size.
        if (transform == null) {
            transform = new ImageTransform();
        }

        // The matrix is rebuilt each draw: scale first, then translate along the pannable axis
        // only.
        transform.matrix.reset();

        transform.matrix.postScale(transform.scale, transform.scale);
        // Offset stays within [-overflow, 0], so the image always covers the view. dragOffset
        // gathers the moves since the last draw and is cleared once applied.
        transform.offset = MathUtils.clamp(transform.offset + transform.dragOffset, -transform.overflow, 0f);
        transform.dragOffset = 0;
        if (transform.horizontal) {
            transform.matrix.postTranslate(transform.offset, 0);
        } else {
            transform.matrix.postTranslate(0, transform.offset);
        }
        canvas.drawBitmap(bitmap, transform.matrix, paint);
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        transform = null;
        invalidate();
    }

    /**
     * Crops, in bitmap pixels, the part the view shows. Example: a 2560x1920 bitmap in a 1080x1920
     * view has scale 1 and a centred offset of -740, so width = min(1080, 2560) = 1080 and x =
     * min(740, 1480) = 740. The min calls keep rounding from running past the bitmap edge.
     */
    public Bitmap getBitmap() {
        Bitmap bmp = null;
        if (bitmap != null && transform != null) {
            if (transform.horizontal) {
                int height = bitmap.getHeight();
                int width = Math.min(Math.round(1.0f * getWidth() * height / getHeight()), bitmap.getWidth());
                int x = Math.min(Math.round(-transform.offset / transform.scale), bitmap.getWidth() - width);
                bmp = Bitmap.createBitmap(bitmap, x, 0, width, height);
            } else {
                int width = bitmap.getWidth();
                int height = Math.min(Math.round(1.0f * getHeight() * width / getWidth()), bitmap.getHeight());
                int y = Math.min(Math.round(-transform.offset / transform.scale), bitmap.getHeight() - height);
                bmp = Bitmap.createBitmap(bitmap, 0, y, width, height);
            }
        }
        return bmp;
    }

    /**
     * Cover-fit geometry: horizontal is true when the image is relatively wider than the view, so
     * it is scaled to the view's height and pans sideways; otherwise it is scaled to the width and
     * pans vertically. overflow is the scaled excess in view pixels, and the offset starts at
     * minus half of it to centre the image. For 2560x1920 in 1080x1920, 1.33 exceeds 0.56, giving
     * scale 1, overflow 1480 and offset -740.
     */
    final class ImageTransform {
        final float scale;
        final float overflow;
        final boolean horizontal;
        float offset;
        float dragOffset = 0.0f;
        Matrix matrix = new Matrix();

        ImageTransform() {
            float containerWidth = getWidth();
            float containerHeight = getHeight();

            float bitmapWidth = bitmap.getWidth();
            float bitmapHeight = bitmap.getHeight();

            horizontal = bitmapWidth / bitmapHeight > containerWidth / containerHeight;

            if (horizontal) {
                scale = containerHeight / bitmapHeight;
                overflow = bitmapWidth * scale - containerWidth;
            } else {
                scale = containerWidth / bitmapWidth;
                overflow = bitmapHeight * scale - containerHeight;
            }

            offset = -overflow * 0.5f;
        }
    }

    /**
     * When the phone wallpaper can be used, the window turns transparent and this view is detached
     * so the wallpaper shows; otherwise the saved image is loaded.
     */
    public final void setupForActivity(Activity activity) {
        if (UiSettings.isPhoneWallpaperUsable(activity)) {
            setTransparentWindow(activity, true);
            ViewUtils.removeFromParent(this);
        } else {
            loadSavedBitmap();
        }
    }

    public static void setTransparentWindow(Activity activity, boolean useTransparent) {
        Window window = activity.getWindow();
        if (useTransparent) {
            // A transparent window background plus FLAG_SHOW_WALLPAPER lets the system wallpaper
            // show behind the activity.
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER);
        }
    }

    final class PanTouchListener implements OnTouchListener {
        private final GestureDetector gestureDetector;
        private float lastPointer;

        PanTouchListener(GestureDetector.SimpleOnGestureListener listener) {
            gestureDetector = new GestureDetector(getContext(), listener);
        }

        @Override
        @SuppressLint("ClickableViewAccessibility")
        public final boolean onTouch(View view, MotionEvent event) {
            // Every event reaches the gesture detector first so taps still get to the tap
            // listener, even when there is nothing to pan.
            gestureDetector.onTouchEvent(event);

            if (bitmap == null || transform == null) {
                return true;
            }

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Only the raw screen coordinate along the pan axis is tracked.
                    lastPointer = transform.horizontal ? event.getRawX() : event.getRawY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    float pointer = transform.horizontal ? event.getRawX() : event.getRawY();
                    // Moves build up in dragOffset until the next draw folds them into offset and
                    // clamps it.
                    transform.dragOffset += pointer - lastPointer;
                    lastPointer = pointer;
                    invalidate();
                    break;
            }

            // Returning true keeps the rest of the gesture's events coming to this listener.
            return true;
        }
    }

    /**
     * Uses the saved crop if it exists and decodes; otherwise it waits for layout and shows the
     * first bundled asset as a default.
     */
    public final void loadSavedBitmap() {
        Bitmap bitmap = null;
        File wallpaper = AppFiles.getFile("b9A9c8k1gr9ounD2Gd1U", getContext());
        if (wallpaper.exists()) {
            bitmap = BitmapFactory.decodeFile(wallpaper.getAbsolutePath());
        }
        if (bitmap != null) {
            setBitmap(bitmap);
        } else {
            getViewTreeObserver().addOnGlobalLayoutListener(new PhotoViewLayoutListener(this));
        }
    }

    /**
     * Same file loadSavedBitmap reads; BackgroundActivity's save task writes the crop here.
     */
    public static File getWallpaperFile(Context context) {
        return AppFiles.getFile("b9A9c8k1gr9ounD2Gd1U", context);
    }

    /**
     * A ';'-separated list of asset paths, split by BackgroundActivity and
     * PhotoViewLayoutListener.
     */
    public static String getSavedPaths(Context context) {
        return StoredStrings.get("BGmceJvfNiT2qn7htvcv", context);
    }

    /**
     * Decodes an asset to cover the given view's current size, so that view must already be laid
     * out; returns null on failure.
     */
    public static Bitmap loadThumbnail(String path, View forSize) {
        return new BitmapLoader.AssetBitmapLoader(path, forSize.getWidth(), forSize.getHeight(), forSize.getContext()).decodeSampled();
    }
}
