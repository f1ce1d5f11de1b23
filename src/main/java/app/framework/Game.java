package app.framework;

import android.content.res.AssetManager;

import app.audio.Audio;
import app.graphics.GLGraphics;

/**
 * What the screens and the asset loader need from the activity.
 */
public interface Game {
    Audio getAudio();

    GLGraphics getGraphics();

    AssetManager getAssets();

    String getString(int resId);
}
