package engine;

import android.view.View;

/**
 * The screen that the activity drives: created on the GL thread once GL and a surface size exist.
 */
public interface Renderer {
    /** Per-frame update and draw, on the GL thread; dt in seconds. */
    void render(float dt);

    /** Update step, called just before render. */
    void tick(float dt);

    /** The activity pauses; called on the UI thread after the GL view has paused, so no GL calls. */
    void pause();

    /** The surface was (re)created: on the GL thread, GL state may be set again. */
    void resume();

    void dispose();

    /** Takes the view's touches. */
    void bindTouch(View view);
}
