package app.math;

public final class Collision {
    private Collision() {
    }

    /**
     * True when the two rectangles overlap; rectangles that only touch at an edge do not.
     */
    public static boolean overlap(HitRect a, HitRect b) {
        return Math.abs(a.centerX - b.centerX) < a.halfW + b.halfW
                && Math.abs(a.centerY - b.centerY) < a.halfH + b.halfH;
    }
}
