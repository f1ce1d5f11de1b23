package app.audio;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;

/**
 * Loads sound effects into one SoundPool and music into MediaPlayers, both from the APK assets.
 */
public class Audio {
    private final AssetManager assets;
    private final SoundPool soundPool;

    public Audio(Activity activity) {
        // The hardware volume keys then change the game's stream.
        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        this.assets = activity.getAssets();
        AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        this.soundPool = new SoundPool.Builder()
                .setMaxStreams(8)
                .setAudioAttributes(attributes)
                .build();
    }

    /**
     * Returns null when the asset cannot be opened or loaded.
     */
    public Sound newSound(String fileName) {
        try {
            AssetFileDescriptor descriptor = assets.openFd(fileName);
            int soundId = soundPool.load(descriptor, 1);
            descriptor.close();
            return new Sound(soundPool, soundId);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns null when the asset cannot be opened or prepared.
     */
    public Music newMusic(String fileName) {
        try {
            AssetFileDescriptor descriptor = assets.openFd(fileName);
            return new Music(descriptor);
        } catch (Exception e) {
            return null;
        }
    }
}
