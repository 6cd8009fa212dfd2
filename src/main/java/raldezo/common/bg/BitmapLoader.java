/*
 * Decodes an image from a stream in two passes, first reading only its bounds and then decoding
 * with a sample size, and finally scales it down so it just covers the requested width and height,
 * never upscaling. Subclasses supply the source through openStream, which decodeSampled calls once
 * per pass. An IOException or unreadable bounds yields null.
 */
package raldezo.common.bg;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

abstract class BitmapLoader {
    private int reqWidth;
    private int reqHeight;
    protected Context context;

    public BitmapLoader(int reqWidth, int reqHeight, Context context) {
        this.reqWidth = reqWidth;
        this.reqHeight = reqHeight;
        this.context = context;
    }

    /**
     * Must return a new, unread stream on every call, because the bounds pass consumes the first
     * one; decodeSampled closes each stream it gets.
     */
    abstract InputStream openStream() throws IOException;

    public final Bitmap decodeSampled() {
        Bitmap bitmap = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            InputStream input = openStream();
            BitmapFactory.decodeStream(input, null, options);
            input.close();

            // Zero bounds mean the data could not be read as an image, and null is returned.
            if (options.outWidth > 0 && options.outHeight > 0) {
                BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
                decodeOptions.inJustDecodeBounds = false;

                int width = options.outWidth;
                int height = options.outHeight;
                int reqWidth = this.reqWidth;
                int reqHeight = this.reqHeight;

                // Sampling is based on the axis that will fit, so the other axis stays at least
                // the requested size. Example: 4000x3000 into 1080x1920: ratio 1.33 exceeds 0.56,
                // so the sample is 3000/1920 = 1.
                if (1.0f * width / height > 1.0f * reqWidth / reqHeight) {
                    decodeOptions.inSampleSize = Math.max(1, height / reqHeight);
                } else {
                    decodeOptions.inSampleSize = Math.max(1, width / reqWidth);
                }

                input = openStream();
                Bitmap sampled = BitmapFactory.decodeStream(input, null, decodeOptions);
                input.close();

                if (sampled != null) {
                    width = sampled.getWidth();
                    height = sampled.getHeight();

                    // Scales the sampled image so the fitting axis equals the request and rounds
                    // the other axis up. Continuing the example, 4000x3000 becomes
                    // ceil(4000*1920/3000) = 2560 by 1920. When the fitting axis is already at or
                    // below the request, the sampled bitmap is returned unscaled.
                    if (1.0f * width / height > 1.0f * reqWidth / reqHeight) {
                        if (height > reqHeight) {
                            width = (int) Math.ceil(1.0 * width * reqHeight / height);
                            height = reqHeight;
                        } else {
                            return sampled;
                        }
                    } else if (width > reqWidth) {
                        height = (int) Math.ceil(1.0 * height * reqWidth / width);
                        width = reqWidth;
                    } else {
                        return sampled;
                    }
                    // Filtering is off, so the scaled pixels are not smoothed.
                    bitmap = Bitmap.createScaledBitmap(sampled, width, height, false);
                }
            }
        } catch (IOException ex) {
        }
        return bitmap;
    }

    /**
     * Reads through the ContentResolver, such as the content Uri returned by the gallery picker.
     */
    static final class UriBitmapLoader extends BitmapLoader {
        private Uri uri;

        UriBitmapLoader(Uri uri, int reqWidth, int reqHeight, Context context) {
            super(reqWidth, reqHeight, context);
            this.uri = uri;
        }

        @Override
        final InputStream openStream() throws FileNotFoundException {
            return context.getContentResolver().openInputStream(uri);
        }
    }

    /**
     * Reads from the app's bundled assets; the paths come from the stored thumbnail list.
     */
    static final class AssetBitmapLoader extends BitmapLoader {
        private String assetPath;

        AssetBitmapLoader(String assetPath, int reqWidth, int reqHeight, Context context) {
            super(reqWidth, reqHeight, context);
            this.assetPath = assetPath;
        }

        @Override
        final InputStream openStream() throws IOException {
            return context.getAssets().open(assetPath);
        }
    }
}
