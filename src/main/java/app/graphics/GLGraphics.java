package app.graphics;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.opengles.GL10;

/**
 * The GL10 of the current surface and the surface size in pixels (the space of MotionEvent
 * coordinates).
 */
public class GLGraphics {
    private final GLSurfaceView glView;
    private volatile GL10 gl;
    private volatile int width;
    private volatile int height;
    // Counts GL contexts: textures made under an older one are gone.
    int generation = 0;
    // The texture id last bound on the current context.
    int boundTexture = 0;

    public GLGraphics(GLSurfaceView glView) {
        this.glView = glView;
    }

    public GL10 getGL() {
        return gl;
    }

    /**
     * Called from onSurfaceCreated: a new surface comes with a new context.
     */
    public void setGL(GL10 gl) {
        this.gl = gl;
        generation++;
        boundTexture = 0;
    }

    /**
     * Called from onSurfaceChanged.
     */
    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * The surface width from the last onSurfaceChanged, else the view's laid-out width.
     */
    public int getWidth() {
        return width > 0 ? width : glView.getWidth();
    }

    public int getHeight() {
        return height > 0 ? height : glView.getHeight();
    }
}
