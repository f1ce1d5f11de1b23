package app.graphics;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.khronos.opengles.GL10;

import app.framework.Game;

/**
 * A GL texture made from an asset image or from a bitmap. Android decodes to premultiplied alpha,
 * which the game's blend function (GL_ONE, GL_ONE_MINUS_SRC_ALPHA) expects. GL calls happen on the
 * GL thread only.
 */
public class Canvas {
    private final GLGraphics graphics;
    private final AssetManager assets;
    private final String fileName;
    private Bitmap bitmap;
    int textureId;
    int width;
    int height;
    private int generation;

    public Canvas(Game game, String fileName) {
        this.graphics = game.getGraphics();
        this.assets = game.getAssets();
        this.fileName = fileName;
        load();
    }

    /**
     * A texture from a bitmap that the texture keeps, so that it can be uploaded again.
     */
    Canvas(GLGraphics graphics, Bitmap bitmap) {
        this.graphics = graphics;
        this.assets = null;
        this.fileName = null;
        this.bitmap = bitmap;
        upload(bitmap);
    }

    private void load() {
        InputStream in = null;
        try {
            in = assets.open(fileName);
            Bitmap decoded = BitmapFactory.decodeStream(in);
            if (decoded == null) {
                throw new RuntimeException("Couldn't decode texture '" + fileName + "'");
            }
            upload(decoded);
            decoded.recycle();
        } catch (IOException e) {
            throw new RuntimeException("Couldn't load texture '" + fileName + "'", e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private void upload(Bitmap source) {
        GL10 gl = graphics.getGL();
        width = source.getWidth();
        height = source.getHeight();
        int[] ids = new int[1];
        gl.glGenTextures(1, ids, 0);
        textureId = ids[0];
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, source, 0);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
        graphics.boundTexture = textureId;
        generation = graphics.generation;
    }

    /**
     * Uploads the image again, on the GL thread: after the GL context was lost the old texture is
     * gone; on the same context the old one is deleted first.
     */
    public void reload() {
        if (generation == graphics.generation) {
            delete();
        }
        if (assets != null) {
            load();
        } else {
            upload(bitmap);
        }
    }

    /**
     * Binds the texture, uploading it first when it belongs to a lost context.
     */
    void bind() {
        if (generation != graphics.generation) {
            reload();
        }
        graphics.getGL().glBindTexture(GL10.GL_TEXTURE_2D, textureId);
        graphics.boundTexture = textureId;
    }

    boolean isBound() {
        return generation == graphics.generation && graphics.boundTexture == textureId;
    }

    /**
     * Deletes the GL texture when it belongs to the current context.
     */
    void delete() {
        if (generation != graphics.generation) {
            return;
        }
        graphics.getGL().glDeleteTextures(1, new int[] {textureId}, 0);
        if (graphics.boundTexture == textureId) {
            graphics.boundTexture = 0;
        }
        generation = -1;
    }

    /**
     * Deletes the texture and frees a kept bitmap.
     */
    void dispose() {
        delete();
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }
}
