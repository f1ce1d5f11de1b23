package app.graphics;

/**
 * A pixel rectangle of a texture, measured from the texture's top-left corner. The region keeps
 * only texture coordinates and its size: it is drawn with whatever texture the batch has bound.
 */
public class TextureRegion {
    final float u1;
    final float v1;
    final float u2;
    final float v2;
    final float width;
    final float height;

    public TextureRegion(Canvas texture, float x, float y, float width, float height) {
        this(texture.width, texture.height, x, y, width, height);
    }

    public TextureRegion(float textureWidth, float textureHeight, float x, float y, float width, float height) {
        this.u1 = x / textureWidth;
        this.v1 = y / textureHeight;
        this.u2 = (x + width) / textureWidth;
        this.v2 = (y + height) / textureHeight;
        this.width = width;
        this.height = height;
    }
}
