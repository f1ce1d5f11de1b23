package framework;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import app.audio.Audio;
import app.framework.Game;
import app.graphics.GLGraphics;

import engine.Renderer;

/**
 * An activity showing one GLSurfaceView whose renderer it is. The screen (createGame) is made on
 * the GL thread once GL and a surface size exist, then driven frame by frame: tick, then render.
 * The GL callbacks are ordinary public methods: whoever owns the surface may call them.
 */
public abstract class BaseActivity extends Activity implements Game, GLSurfaceView.Renderer {
    // The view whose touches the screen takes and whose GL thread calls the callbacks below.
    public GLSurfaceView glView;
    protected GLGraphics graphics;
    protected Audio audio;
    protected boolean isTv;
    private volatile Renderer renderer = null;
    // 0 when the next frame is the first after a (re)start.
    private volatile long lastFrameTime = 0;

    /**
     * Returns the screen, made on the first call; called on the GL thread on every new surface.
     */
    public abstract Renderer createGame();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        glView = new GLSurfaceView(this);
        glView.setRenderer(this);
        setContentView(glView);
        graphics = new GLGraphics(glView);
        audio = new Audio(this);
        UiModeManager uiModeManager = (UiModeManager) getSystemService(Context.UI_MODE_SERVICE);
        isTv = (uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION)
                || getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
    }

    /**
     * A new surface comes with a new GL context: a screen that exists is resumed on it.
     */
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        graphics.setGL(gl);
        lastFrameTime = 0;
        if (renderer != null) {
            startRenderer();
        }
    }

    /**
     * The first surface size makes the screen, so that it starts from the surface's own size.
     */
    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        graphics.setSize(width, height);
        if (renderer == null && graphics.getGL() != null && width > 0 && height > 0) {
            startRenderer();
        }
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        Renderer current = renderer;
        if (current == null) {
            return;
        }
        long now = SystemClock.elapsedRealtimeNanos();
        float dt = lastFrameTime == 0 ? 1.0f / 60.0f : (now - lastFrameTime) / 1000000000.0f;
        lastFrameTime = now;
        current.tick(dt);
        current.render(dt);
    }

    private void startRenderer() {
        final Renderer created = createGame();
        if (created != renderer) {
            renderer = created;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    created.bindTouch(glView);
                }
            });
        }
        created.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        glView.onPause();
        Renderer current = renderer;
        if (current != null) {
            current.pause();
            if (isFinishing()) {
                current.dispose();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        lastFrameTime = 0;
        glView.onResume();
    }

    /**
     * Keys are the subclass's: Activity's default would also turn BACK into onBackPressed.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public Audio getAudio() {
        return audio;
    }

    @Override
    public GLGraphics getGraphics() {
        return graphics;
    }
}
