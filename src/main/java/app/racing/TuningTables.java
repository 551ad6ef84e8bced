package app.racing;

public final class TuningTables
{
	public static final int[] gearRatios = { 5, 6, 7, 9, 10 };
	public static final int[] gearSteps = { 4, 5, 6, 6, 7 };
	public static final int[] gearLimits = { 3, 4, 4, 5, 7 };

	public static final int[] distanceThresholds = { 0, 750, 1500, 3000, 7000 };

	public static final int[] timeLimits = { 150, 180, 210, 270, 300 };

	public static final int[] enemySpeeds = { 5, 6, 7, 9, 10 };
	public static final int[] enemyGaps = { 3, 4, 4, 5, 5 };

	public static final int[] trafficPattern = { 10, 7, 9, 10, 8, 7, 6 };
}
