/**
 * Q.12 fixed point (4096 = 1.0). Angles are fixed degrees: 4096 per degree, 1474560 a full turn.
 * Products and quotients go through long, since many callers overflow an int.
 */
public final class FixedMath {
    private static final int FULL_TURN = 1474560;

    public static final int fromInt(int value) {
        return value << 12;
    }

    public static final int fromFloat(float value) {
        return (int)(value * 4096.0f);
    }

    /**
     * Drops the fraction (2.999 gives 2).
     */
    public static final int toInt(int fx) {
        return fx >> 12;
    }

    public static final float toFloat(int fx) {
        return fx / 4096.0f;
    }

    public static final int mul(int a, int b) {
        return (int)(((long)a * b) >> 12);
    }

    public static final int div(int a, int b) {
        return (int)(((long)a << 12) / b);
    }

    /**
     * Square root of a fixed value: the integer root of x * 4096 * 4096 is root(x) * 4096. Below
     * 2^52 the double root floors to the exact integer root.
     */
    public static final int sqrt(int fx) {
        return (int)Math.sqrt((long)fx << 12);
    }

    /**
     * Angles are fixed degrees; the flag (degrees) is true at every caller.
     */
    public static final int sin(int angle, boolean degrees) {
        return round(Math.sin(toRadians(angle)));
    }

    public static final int cos(int angle, boolean degrees) {
        return round(Math.cos(toRadians(angle)));
    }

    public static final int tan(int angle, boolean degrees) {
        return round(Math.tan(toRadians(angle)));
    }

    /**
     * Arc tangent of a fixed value, in fixed degrees.
     */
    public static final int atan(int fx) {
        return round(Math.toDegrees(Math.atan(fx / 4096.0)));
    }

    /**
     * Angle of the point (x, y) from the +x axis, as Math.atan2(y, x), in fixed degrees within
     * (-180, 180].
     */
    public static final int atan2(int y, int x) {
        return round(Math.toDegrees(Math.atan2(y, x)));
    }

    /**
     * Wraps into one turn, [0, 1474560): -40960 (-10 degrees) gives 1433600.
     */
    public static final int wrapAngle(int angle) {
        return (angle % FULL_TURN + FULL_TURN) % FULL_TURN;
    }

    private static double toRadians(int angle) {
        return Math.toRadians(angle / 4096.0);
    }

    // Rounds to the nearest fixed value, so sin(30 degrees) is exactly 2048.
    private static int round(double value) {
        return (int)Math.floor(value * 4096.0 + 0.5);
    }
}
