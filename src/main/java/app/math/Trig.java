package app.math;

/**
 * Float trigonometry; angles are in radians.
 */
public final class Trig {
    private Trig() {
    }

    public static float cos(float rad) {
        return (float) Math.cos(rad);
    }

    public static float sin(float rad) {
        return (float) Math.sin(rad);
    }
}
