/*
 * Prepares one MediaPlayer synchronously from an asset descriptor, then routes every playback call
 * through synchronized methods that check the released flag first. Construction either returns a
 * prepared player or releases it and rethrows, which Audio.newMusic turns into null.
 */
package app.audio;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.io.IOException;

/**
 * A music track streamed by a MediaPlayer. After dispose every call does nothing.
 */
public class Music {
    private final MediaPlayer mediaPlayer;
    private boolean released = false;

    Music(AssetFileDescriptor descriptor) throws IOException {
        mediaPlayer = new MediaPlayer();
        try {
            try {
                // The offset and length play only the asset's slice of the APK file.
                mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            } finally {
                descriptor.close();
            }
            mediaPlayer.prepare();
        } catch (IOException | RuntimeException e) {
            // A player that failed setup is released here, so no half-built player is left behind.
            mediaPlayer.release();
            throw e;
        }
    }

    /**
     * Starts the track, or continues it from where it was paused.
     */
    public synchronized void play() {
        // The isPlaying check makes a repeated play do nothing.
        if (released || mediaPlayer.isPlaying()) {
            return;
        }
        mediaPlayer.start();
    }

    /**
     * The same as play: continues a paused track.
     */
    public void resume() {
        play();
    }

    public synchronized void pause() {
        if (released || !mediaPlayer.isPlaying()) {
            return;
        }
        mediaPlayer.pause();
    }

    public synchronized void setLooping(boolean looping) {
        if (released) {
            return;
        }
        mediaPlayer.setLooping(looping);
    }

    public synchronized void setVolume(float volume) {
        if (released) {
            return;
        }
        mediaPlayer.setVolume(volume, volume);
    }

    public synchronized void dispose() {
        if (released) {
            return;
        }
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
        mediaPlayer.release();
        // Every method is synchronized, so none runs while the player is being released.
        released = true;
    }
}
