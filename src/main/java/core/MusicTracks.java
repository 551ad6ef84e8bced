/*
 * Song table passed to AudioPlayer.load; the index fields pick entries, and the zero volumes keep
 * each player's default level.
 */
package core;

public final class MusicTracks
{
	public static int gameTrack = 1;
	public static int resultTrack = 2;

	public static final String[] songFiles = { "/menu.mid", "/game.mid", "/result.mid" };
	public static final byte[] songVolumes = { 0, 0, 0 };
	public static final byte[] songLoops = { 4, 4, 4 };
}
