package engine;

import android.os.SystemClock;

/**
 * Counts frames: frameCount is the number of frames drawn in the last full second, 0 until the
 * first second has passed.
 */
public class FrameTimer {
    public int frameCount = 0;
    private int frames = 0;
    private long startTime = SystemClock.elapsedRealtimeNanos();

    /**
     * Called once per frame.
     */
    public void countFrame() {
        frames++;
        long now = SystemClock.elapsedRealtimeNanos();
        if (now - startTime >= 1000000000L) {
            frameCount = frames;
            frames = 0;
            startTime = now;
        }
    }
}
