package app.graphics;

import javax.microedition.khronos.opengles.GL10;

/**
 * The world projection: origin at the screen centre, y pointing down, 450 units across in
 * portrait and 800 in landscape, the height following the surface's aspect ratio. GL thread only.
 */
public class Viewport {
    private final GLGraphics graphics;
    private boolean portrait = true;

    public Viewport(GLGraphics graphics) {
        this.graphics = graphics;
    }

    /**
     * Applies the current mode, portrait until another is chosen.
     */
    public void apply() {
        if (portrait) {
            applyPortrait();
        } else {
            applyLandscape();
        }
    }

    public void applyPortrait() {
        portrait = true;
        project(225.0f);
    }

    public void applyLandscape() {
        portrait = false;
        project(400.0f);
    }

    private void project(float halfW) {
        GL10 gl = graphics.getGL();
        int width = graphics.getWidth();
        int height = graphics.getHeight();
        float halfH = halfW * height / width;
        gl.glViewport(0, 0, width, height);
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        // bottom = +halfH and top = -halfH: y grows downwards.
        gl.glOrthof(-halfW, halfW, halfH, -halfH, 1.0f, -1.0f);
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();
    }
}
