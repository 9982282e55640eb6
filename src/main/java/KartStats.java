/**
 * Per-car (index 0..3) and per-tier (0..2) tables of the race. Speeds are fixed game units (metres)
 * per second, accelerations per second squared; the scale tables are percentages that
 * Vehicle.boostValue adds (negative values slow a car down).
 */
public final class KartStats {
	public static final int[] baseMaxSpeed = { FixedMath.fromInt(34), FixedMath.fromInt(36),
			FixedMath.fromInt(38), FixedMath.fromInt(40) };
	public static final int[] baseAccel = { FixedMath.fromFloat(6.5F), FixedMath.fromFloat(7.0F),
			FixedMath.fromFloat(7.5F), FixedMath.fromFloat(8.0F) };

	/**
	 * Sprint rival, by its car and the player's nitro level; the more nitro the player has, the
	 * faster the rival.
	 */
	public static final float[][] rivalSpeedScale = { { -2.0F, 4.0F, 7.0F, 9.0F },
			{ -2.0F, 4.0F, 7.0F, 9.0F }, { -2.0F, 4.0F, 7.0F, 9.0F },
			{ -2.0F, 4.0F, 7.0F, 9.0F } };
	/** Elimination rivals: slow enough to be passed one after another. */
	public static final float[] specialSpeedScale = { -20.0F, -20.0F, -19.0F, -19.0F };
	/** Car-swap rival. */
	public static final float[] challengeSpeedScale = { -2.0F, -2.0F, -2.0F, -2.0F };
	/** Career rival on the last level of a row. */
	public static final float[] unlockSpeedScale = { 3.0F, 3.0F, 2.0F, 2.0F };
	public static final float[] gearSpeedScale = { 0.0F, 3.0F, 6.0F };
	public static final float[] gearAccelScale = { 0.0F, 5.0F, 10.0F };
	/** Speed limit for a moment after a wall hit. */
	public static final int[] wallSpeedCap = { FixedMath.fromInt(14), FixedMath.fromInt(15),
			FixedMath.fromInt(16) };
}
