package app.math;

/**
 * A mutable 2D vector in world units.
 */
public class Vec2 {
    public static final float DEG_TO_RAD = (float) (Math.PI / 180.0);

    public float x;
    public float y;

    public Vec2() {
    }

    public Vec2 set(float x, float y) {
        this.x = x;
        this.y = y;
        return this;
    }
}
