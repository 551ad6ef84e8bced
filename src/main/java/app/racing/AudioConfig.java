/*
 * Parallel arrays of song paths, volumes and loop counts, indexed alike, which GameView loads into
 * its audio player.
 */
package app.racing;

public final class AudioConfig
{
	public static int musicRace = 1;
	public static int musicResult = 2;

	public static final String[] songFiles = {
			"/menu.mid",
			"/game.mid",
			"/result.mid"
	};

	public static final byte[] songVolumes = {
			0,
			0,
			0
	};

	public static final byte[] songLoops = {
			4,
			4,
			4
	};
}
