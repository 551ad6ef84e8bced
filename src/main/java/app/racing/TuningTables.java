/*
 * Constant lookup tables: seven arrays of five entries each, where carPrices holds 0 at index 0,
 * plus one seven-entry trafficMaxSpeed array.
 */
package app.racing;

public final class TuningTables
{
	public static final int[] speedRating = { 5, 6, 7, 9, 10 };
	public static final int[] handlingRating = { 4, 5, 6, 6, 7 };
	public static final int[] decelerations = { 3, 4, 4, 5, 7 };

	public static final int[] carPrices = { 0, 750, 1500, 3000, 7000 };

	public static final int[] topSpeeds = { 150, 180, 210, 270, 300 };

	public static final int[] brakeRating = { 5, 6, 7, 9, 10 };
	public static final int[] accelerations = { 3, 4, 4, 5, 5 };

	public static final int[] trafficMaxSpeed = { 10, 7, 9, 10, 8, 7, 6 };
}
