package app.math;

/**
 * An axis-aligned rectangle held as its centre and half extents, in world units.
 */
public class HitRect {
    float centerX;
    float centerY;
    float halfW;
    float halfH;

    public HitRect() {
    }

    public void set(float centerX, float centerY, float halfW, float halfH) {
        this.centerX = centerX;
        this.centerY = centerY;
        this.halfW = halfW;
        this.halfH = halfH;
    }
}
