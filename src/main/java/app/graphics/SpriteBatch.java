package app.graphics;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Collects textured quads for one texture and draws them with fixed-function GL10 vertex arrays
 * (x, y, u, v). No per-vertex colour is sent: the tint is the caller's glColor4f. Positions are
 * world units, y pointing down; a region's size in pixels times the scale gives its size in world
 * units.
 *
 * Align flags: 0 centres on (x, y); 1 puts x on the left edge, 2 on the right edge; 8 puts y on
 * the bottom edge, so the quad sits above y on screen.
 */
public class SpriteBatch {
    final GLGraphics graphics;
    private final int maxSprites;
    private final float[] vertexData;
    private final FloatBuffer vertices;
    private final ShortBuffer indices;
    private int bufferIndex = 0;
    private int numSprites = 0;
    // The texture last given to begin; null makes the next begin bind again.
    public Canvas texture;

    public SpriteBatch(GLGraphics graphics, int maxSprites) {
        this.graphics = graphics;
        this.maxSprites = maxSprites;
        this.vertexData = new float[maxSprites * 4 * 4];
        ByteBuffer vertexBytes = ByteBuffer.allocateDirect(maxSprites * 4 * 4 * 4);
        vertexBytes.order(ByteOrder.nativeOrder());
        this.vertices = vertexBytes.asFloatBuffer();
        ByteBuffer indexBytes = ByteBuffer.allocateDirect(maxSprites * 6 * 2);
        indexBytes.order(ByteOrder.nativeOrder());
        this.indices = indexBytes.asShortBuffer();
        short[] indexData = new short[maxSprites * 6];
        short j = 0;
        for (int i = 0; i < indexData.length; i += 6, j += 4) {
            indexData[i] = j;
            indexData[i + 1] = (short) (j + 1);
            indexData[i + 2] = (short) (j + 2);
            indexData[i + 3] = (short) (j + 2);
            indexData[i + 4] = (short) (j + 3);
            indexData[i + 5] = j;
        }
        indices.put(indexData);
        indices.flip();
    }

    /**
     * Draws what is pending, then binds tex unless it is already the bound texture.
     */
    public void begin(Canvas tex) {
        flush();
        if (tex != texture || !tex.isBound()) {
            tex.bind();
        }
        texture = tex;
    }

    /**
     * Draws what is pending. The texture stays bound, so draws after end without a begin go on
     * with it.
     */
    public void end() {
        flush();
    }

    /**
     * A quad centred on (x, y), the region's size times (scaleX, scaleY).
     */
    public void draw(float x, float y, float scaleX, float scaleY, TextureRegion region) {
        float halfW = region.width * scaleX / 2.0f;
        float halfH = region.height * scaleY / 2.0f;
        addQuad(x - halfW, y - halfH, x + halfW, y + halfH, region);
    }

    public void drawAt(float x, float y, TextureRegion region) {
        draw(x, y, 1.0f, 1.0f, region);
    }

    /**
     * A quad centred on (x, y), turned about (x, y) by degrees.
     */
    public void drawRotated(float x, float y, float scaleX, float scaleY, float degrees, TextureRegion region) {
        drawRotated(x, y, scaleX, scaleY, 0, degrees, region);
    }

    /**
     * A quad placed by the align flags, as drawAligned, then turned about (x, y) by degrees.
     */
    public void drawRotated(float x, float y, float scaleX, float scaleY, int align, float degrees, TextureRegion region) {
        float w = region.width * scaleX;
        float h = region.height * scaleY;
        float offsetX = alignOffsetX(align, w);
        float offsetY = alignOffsetY(align, h);
        float rad = degrees * (float) (Math.PI / 180.0);
        float cos = (float) Math.cos(rad);
        float sin = (float) Math.sin(rad);
        float left = offsetX - w / 2.0f;
        float right = offsetX + w / 2.0f;
        float top = offsetY - h / 2.0f;
        float bottom = offsetY + h / 2.0f;
        if (numSprites == maxSprites) {
            flush();
        }
        int i = bufferIndex;
        float[] v = vertexData;
        v[i++] = x + left * cos - top * sin;
        v[i++] = y + left * sin + top * cos;
        v[i++] = region.u1;
        v[i++] = region.v1;
        v[i++] = x + right * cos - top * sin;
        v[i++] = y + right * sin + top * cos;
        v[i++] = region.u2;
        v[i++] = region.v1;
        v[i++] = x + right * cos - bottom * sin;
        v[i++] = y + right * sin + bottom * cos;
        v[i++] = region.u2;
        v[i++] = region.v2;
        v[i++] = x + left * cos - bottom * sin;
        v[i++] = y + left * sin + bottom * cos;
        v[i++] = region.u1;
        v[i++] = region.v2;
        bufferIndex = i;
        numSprites++;
    }

    /**
     * A quad the region's size times (scaleX, scaleY), placed by the align flags.
     */
    public void drawAligned(float x, float y, float scaleX, float scaleY, int align, TextureRegion region) {
        float w = region.width * scaleX;
        float h = region.height * scaleY;
        float centerX = x + alignOffsetX(align, w);
        float centerY = y + alignOffsetY(align, h);
        addQuad(centerX - w / 2.0f, centerY - h / 2.0f, centerX + w / 2.0f, centerY + h / 2.0f, region);
    }

    /**
     * How far the centre of a box w wide lies right of x.
     */
    static float alignOffsetX(int align, float w) {
        if ((align & 1) != 0) {
            return w / 2.0f;
        }
        if ((align & 2) != 0) {
            return -w / 2.0f;
        }
        return 0.0f;
    }

    /**
     * How far the centre of a box h high lies below y.
     */
    static float alignOffsetY(int align, float h) {
        if ((align & 8) != 0) {
            return -h / 2.0f;
        }
        return 0.0f;
    }

    private void addQuad(float left, float top, float right, float bottom, TextureRegion region) {
        if (numSprites == maxSprites) {
            flush();
        }
        int i = bufferIndex;
        float[] v = vertexData;
        v[i++] = left;
        v[i++] = top;
        v[i++] = region.u1;
        v[i++] = region.v1;
        v[i++] = right;
        v[i++] = top;
        v[i++] = region.u2;
        v[i++] = region.v1;
        v[i++] = right;
        v[i++] = bottom;
        v[i++] = region.u2;
        v[i++] = region.v2;
        v[i++] = left;
        v[i++] = bottom;
        v[i++] = region.u1;
        v[i++] = region.v2;
        bufferIndex = i;
        numSprites++;
    }

    private void flush() {
        if (numSprites == 0) {
            return;
        }
        // A texture uploaded meanwhile may have taken the binding.
        if (texture != null && !texture.isBound()) {
            texture.bind();
        }
        GL10 gl = graphics.getGL();
        vertices.clear();
        vertices.put(vertexData, 0, bufferIndex);
        vertices.flip();
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        vertices.position(0);
        gl.glVertexPointer(2, GL10.GL_FLOAT, 16, vertices);
        vertices.position(2);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 16, vertices);
        indices.position(0);
        gl.glDrawElements(GL10.GL_TRIANGLES, numSprites * 6, GL10.GL_UNSIGNED_SHORT, indices);
        bufferIndex = 0;
        numSprites = 0;
    }
}
