/*
 * Screen for choosing the app's background image. A horizontal strip of bundled thumbnails plus a
 * gallery tile feeds a PhotoView, where the user pans the image along one axis, and the set button
 * saves the visible crop as a JPEG in a background task before finishing. On supported devices an
 * extra button switches between that image and the system live wallpaper; the button's string tag
 * holds the current mode, and a transparent window shows the wallpaper. Every button and thumbnail
 * routes its click through onClick, which tells them apart by view id and tag.
 */
package raldezo.common.bg;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.shared.AppUtils;
import com.toolkit.storage.AppFiles;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import raldezo.common.OverlayWindows;
import raldezo.common.ResourceIds;
import raldezo.common.utils.UiSettings;

public class BackgroundActivity extends Activity implements View.OnClickListener {
    /**
     * Matched against the code handed back in onRequestPermissionsResult; pickRequestCode plays
     * the same role in onActivityResult.
     */
    private final int permissionRequestCode = 0xedea;
    private final int pickRequestCode = 0xc5b1;

    PhotoView photoView;
    /**
     * Null unless the live wallpaper toggle was added; its tag, "lwp_off" or "lwp_on", is the
     * current mode and decides what the set button does.
     */
    private Button livePickButton;
    /**
     * Set once a thumbnail or gallery image replaces the shown one, so applyBackground saves even
     * when the image was not panned.
     */
    private boolean bitmapChanged = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        OverlayWindows.applyImmersiveMode(this);

        setContentView(ResourceIds.LayoutIds.background);

        // Thumbnails come from the stored ';'-separated list of asset paths, and the adapter puts
        // a pick-from-gallery tile in front of them.
        RecyclerView thumbList = (RecyclerView) findViewById(ResourceIds.ViewIds.bgs);
        thumbList.setHasFixedSize(true);
        thumbList.setAdapter(new ThumbAdapter(PhotoView.getSavedPaths(this).split(";")));
        thumbList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));

        // While the status bar is shown only a help button is added and livePickButton stays null,
        // so the set button then behaves as if there were no live option.
        if (Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT && getResources().getBoolean(ResourceIds.BoolIds.support_lwp)) {
            LinearLayout parent = (LinearLayout) thumbList.getParent();
            if (UiSettings.isStatusBarShown(this)) {
                addButton(parent, "Enable live wallpaper", "lwp_help");
            } else if (UiSettings.isUsePhoneWallpaper(this)) {
                livePickButton = addButton(parent, "Pick live wallpaper", "lwp_on");
            } else {
                livePickButton = addButton(parent, "Use live wallpaper", "lwp_off");
            }
        }
        findViewById(ResourceIds.ViewIds.set_background).setOnClickListener(this);

        photoView = (PhotoView) findViewById(ResourceIds.ViewIds.background);
        photoView.setOnTouchListener(photoView.new PanTouchListener(new TapToggleListener()));

        // In live mode the window shows the system wallpaper through a transparent background
        // instead of loading the saved image.
        if (livePickButton != null && "lwp_on".equals(livePickButton.getTag())) {
            PhotoView.setTransparentWindow(this, true);
        } else {
            photoView.loadSavedBitmap();
        }

        // mkdir creates only this last folder, and its result is not checked.
        File folder = new File(AppFiles.getPath(this));
        if (!folder.exists()) {
            folder.mkdir();
        }
    }

    /**
     * Inserts the button at child index 1 of the list's parent, at full width, with this activity
     * as its click listener.
     */
    private Button addButton(LinearLayout parent, CharSequence text, Object tag) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(this);
        button.setTag(tag);
        parent.addView(button, 1, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return button;
    }

    @Override
    public void onClick(View view) {
        // With no toggle the set button saves the crop; in live mode it stores the preference and
        // closes without writing an image; otherwise it clears the preference and saves.
        if (view.getId() == ResourceIds.ViewIds.set_background) {
            if (livePickButton == null) {
                applyBackground();
            } else if ("lwp_on".equals(livePickButton.getTag())) {
                UiSettings.setUsePhoneWallpaper(this, true);
                finish();
            } else {
                UiSettings.setUsePhoneWallpaper(this, false);
                applyBackground();
            }
            return;
        }

        // A null tag is the gallery tile, the three "lwp_" strings belong to the toggle or help
        // button, and any other tag is an asset path set by ThumbAdapter.
        Object tag = view.getTag();
        if (tag == null) {
            // Opening the gallery needs READ_EXTERNAL_STORAGE; when it is missing, the picker
            // opens later from onRequestPermissionsResult if the user grants it.
            int result = checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE, Process.myPid(), Process.myUid());
            if (result != PackageManager.PERMISSION_GRANTED) {
                final String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE};
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestPermissions(permissions, permissionRequestCode);
                } else if (this instanceof ActivityCompat.OnRequestPermissionsResultCallback) {
                    ActivityCompat.requestPermissions(this, permissions, permissionRequestCode);
                }
            } else {
                launchImagePicker();
            }
        } else if ("lwp_help".equals(tag)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Enable live wallpaper");
            builder.setMessage("Live wallpaper is only supported when the locker is in full-screen mode.\nTo turn on full-screen mode please go back and uncheck \"Show notification bar\".");
            builder.setPositiveButton("OK, got it", null);
            builder.show();
        } else if ("lwp_off".equals(tag)) {
            livePickButton.setText("Pick live wallpaper");
            livePickButton.setTag("lwp_on");
            photoView.setBitmap(null);
            PhotoView.setTransparentWindow(this, true);
        } else if ("lwp_on".equals(tag)) {
            try {
                startActivity(new Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER));
            } catch (ActivityNotFoundException e) {
                AppUtils.showToast("Failed to pick live wallpaper, please go homescreen and pick live wallpaper manually.", this);
            }
        } else {
            // A chosen thumbnail is decoded to cover the view's current size and leaves live mode.
            bitmapChanged = true;
            resetWallpaperButton();
            photoView.setBitmap(PhotoView.loadThumbnail((String) tag, photoView));
        }
    }

    /**
     * Returns the toggle to "lwp_off" and stops the window showing the system wallpaper. It does
     * nothing when there is no toggle or it is already off, so every image change can call it.
     */
    private void resetWallpaperButton() {
        if (livePickButton != null && !"lwp_off".equals(livePickButton.getTag())) {
            livePickButton.setText("Use live wallpaper");
            livePickButton.setTag("lwp_off");
            PhotoView.setTransparentWindow(this, false);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == permissionRequestCode) {
            // An empty grantResults array counts as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                launchImagePicker();
            } else {
                AppUtils.showToast("Cannot pick image from gallery.", this);
            }
        }
    }

    /**
     * Any app that handles ACTION_PICK for images can answer; the result returns in
     * onActivityResult under pickRequestCode.
     */
    private void launchImagePicker() {
        try {
            Intent pickIntent = new Intent(Intent.ACTION_PICK);
            pickIntent.setType("image/*");
            startActivityForResult(pickIntent, pickRequestCode);
        } catch (ActivityNotFoundException e) {
            AppUtils.showToast("No app found to pick image from gallery.", this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled picks and results without a Uri leave the current image and state untouched.
        if (requestCode == pickRequestCode && resultCode == RESULT_OK) {
            if (data != null && data.getData() != null) {
                bitmapChanged = true;
                resetWallpaperButton();
                Uri uri = data.getData();
                // The view can still be unmeasured when the picker returns. Decoding then would
                // pass a zero target size, and the integer division in decodeSampled would throw,
                // so decoding waits for the first layout that has a size.
                if (photoView.getWidth() <= 0 || photoView.getHeight() <= 0) {
                    photoView.getViewTreeObserver().addOnGlobalLayoutListener(new UriLayoutListener(this, uri));
                } else {
                    photoView.setBitmap(decodeBitmap(uri));
                }
            }
        }
    }

    /**
     * Decodes the picked image to cover the view's current size; package-visible so
     * UriLayoutListener can call it after layout.
     */
    final Bitmap decodeBitmap(Uri uri) {
        return new BitmapLoader.UriBitmapLoader(uri, photoView.getWidth(), photoView.getHeight(), this).decodeSampled();
    }

    private void applyBackground() {
        // Saving is only needed when the image was replaced or panned away from the centre
        boolean panned = photoView.transform != null
                && Math.abs(photoView.transform.overflow * 0.5f + photoView.transform.offset) > 0.2f;
        // Example: an overflow of 400 centres at offset -200, giving a sum of 0, so an untouched
        // image just closes the screen; after a drag to -150 the sum is 50 and the crop is saved.
        // A view never drawn has no transform and counts as unpanned.
        if (!bitmapChanged && !panned) {
            finish();
        } else {
            // getBitmap returns null until the view has drawn an image; then nothing is saved and
            // the screen stays open.
            Bitmap bitmap = photoView.getBitmap();
            if (bitmap != null) {
                new SetBackgroundTask().execute(bitmap);
            }
        }
    }

    /**
     * On a confirmed single tap, shows or hides the panel that holds the set button so the image
     * can be seen without controls; PanTouchListener's gesture detector feeds it.
     */
    private final class TapToggleListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public final boolean onSingleTapConfirmed(MotionEvent e) {
            View controlPanel = (View) findViewById(ResourceIds.ViewIds.set_background).getParent();
            if (controlPanel.getVisibility() == View.VISIBLE) {
                controlPanel.setVisibility(View.GONE);
            } else {
                controlPanel.setVisibility(View.VISIBLE);
            }
            return true;
        }
    }

    private final class ThumbViewHolder extends RecyclerView.ViewHolder {
        ImageView thumb;

        public ThumbViewHolder(ImageView thumb) {
            super(thumb);
            this.thumb = thumb;
            this.thumb.setOnClickListener(BackgroundActivity.this);
        }
    }

    /**
     * Binds one extra item ahead of the asset paths, so adapter positions are offset by one from
     * thumbPaths.
     */
    private final class ThumbAdapter extends RecyclerView.Adapter<ThumbViewHolder> {
        private final String[] thumbPaths;
        private final int thumbSize;

        public ThumbAdapter(String[] thumbPaths) {
            this.thumbPaths = thumbPaths;
            this.thumbSize = getResources().getDimensionPixelSize(ResourceIds.DimenIds.bg_thumbnail_size);
        }

        @Override
        public final ThumbViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ThumbViewHolder(new ImageView(BackgroundActivity.this));
        }

        @Override
        public final void onBindViewHolder(ThumbViewHolder thumbViewHolder, int position) {
            // Position 0 is the gallery tile with a null tag; position n shows thumbPaths[n - 1]
            // and carries that path as its tag.
            if (position == 0) {
                thumbViewHolder.thumb.setTag(null);
                thumbViewHolder.thumb.setImageResource(ResourceIds.DrawableIds.pick_image);
            } else {
                thumbViewHolder.thumb.setTag(thumbPaths[position - 1]);
                // Decoded on the UI thread while binding, at 128x128 and centre-cropped to a
                // square; a failed decode shows an empty tile.
                Bitmap bitmap = new BitmapLoader.AssetBitmapLoader(thumbPaths[position - 1], 128, 128, BackgroundActivity.this).decodeSampled();
                thumbViewHolder.thumb.setImageBitmap(bitmap == null ? null : ThumbnailUtils.extractThumbnail(bitmap, 128, 128));
            }
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(thumbSize, thumbSize);
            params.bottomMargin = 1;
            params.topMargin = 1;
            params.rightMargin = 1;
            params.leftMargin = 1;
            thumbViewHolder.thumb.setLayoutParams(params);
        }

        @Override
        public final int getItemCount() {
            // One more than the paths, for the gallery tile.
            return thumbPaths.length + 1;
        }
    }

    /**
     * Writes the crop off the UI thread behind a progress dialog and closes the activity on
     * success.
     */
    private final class SetBackgroundTask extends AsyncTask<Bitmap, Void, Boolean> {
        private ProgressDialog progressDialog;

        @Override
        protected final Boolean doInBackground(Bitmap... bitmaps) {
            return saveBitmap(bitmaps);
        }

        @Override
        protected final void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            // Any exception while dismissing the dialog is ignored so the result is still handled.
            try {
                progressDialog.cancel();
            } catch (Exception ex) {
            }
            if (success) {
                finish();
            } else {
                AppUtils.showToast("Failed to set background", BackgroundActivity.this);
            }
        }

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();
            // The dialog is indeterminate and not cancelable, so the user waits until the write
            // finishes.
            progressDialog = ProgressDialog.show(BackgroundActivity.this, null, "Setting new background...", true, false);
        }

        private Boolean saveBitmap(Bitmap... bitmaps) {
            try {
                // Overwrites the same file PhotoView.loadSavedBitmap reads, as a JPEG at quality
                // 80.
                File file = PhotoView.getWallpaperFile(BackgroundActivity.this);
                FileOutputStream fos = new FileOutputStream(file);
                bitmaps[0].compress(Bitmap.CompressFormat.JPEG, 80, fos);
                fos.close();
                return true;
            } catch (IOException ex) {
                ex.printStackTrace();
                return false;
            }
        }
    }
}
