/*
 * Plays short sounds from URIs on the system stream, reusing one MediaPlayer. requestStop marks
 * the player for release. The player is released at once if nothing is playing, or otherwise when
 * the current sound completes through onCompletion.
 */
package raldezo.common.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

public final class SoundPlayer implements MediaPlayer.OnCompletionListener {
    private MediaPlayer player;
    private Context context;
    private boolean releaseOnComplete;

    public SoundPlayer(Context context) {
        this.context = context;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_SYSTEM);
    }

    public final void play(Uri soundUri) {
        if (soundUri == null) {
            return;
        }
        try {
            // reset lets the same player take a new source each time; a null URI or any failure
            // leaves it silent.
            player.reset();
            player.setDataSource(context, soundUri);
            player.setOnCompletionListener(this);
            player.prepare();
            player.start();
        } catch (Exception ignored) {
            // Playback failures are ignored
        }
    }

    @Override
    public final void onCompletion(MediaPlayer player) {
        if (releaseOnComplete) {
            releasePlayer();
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    public final void requestStop() {
        // The flag is kept so that a sound still playing releases the player in onCompletion.
        releaseOnComplete = true;
        if (player != null && !player.isPlaying()) {
            releasePlayer();
        }
    }
}
