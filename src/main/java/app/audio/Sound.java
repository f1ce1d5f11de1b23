package app.audio;

import android.media.SoundPool;

/**
 * One sound effect loaded into the shared SoundPool.
 */
public class Sound {
    private final SoundPool soundPool;
    private final int soundId;

    Sound(SoundPool soundPool, int soundId) {
        this.soundPool = soundPool;
        this.soundId = soundId;
    }

    /**
     * Plays the sound once at the given volume, 0 to 1.
     */
    public void play(float volume) {
        soundPool.play(soundId, volume, volume, 0, 0, 1.0f);
    }
}
