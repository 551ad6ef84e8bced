/*
 * Plays one MIDI resource at a time from the file table given to load, indexing files and volumes
 * by song number. play closes any current player before creating, realizing and starting a new
 * one, so at most one player is held at once. stop and release close it, and disabling music stops
 * it and makes later play calls return silently.
 */
package app.audio;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class AudioPlayer
{
	private String[] files;
	private byte[] volumes;
	private Player player = null;
	private boolean musicEnabled = true;
	private boolean effectsEnabled = true;

	public AudioPlayer( int channels )
	{
	}

	public void load( String[] files, byte[] volumes, byte[] loops )
	{
		this.files = files;
		this.volumes = volumes;
	}

	public void play( int song, int loopCount )
	{
		if ( !musicEnabled )
		{
			return;
		}
		stop();
		try
		{
			player = Manager.createPlayer( getClass().getResourceAsStream( files[song] ), "audio/midi" );
			player.realize();
			player.setLoopCount( loopCount );
			VolumeControl volume = (VolumeControl) player.getControl( "VolumeControl" );
			// A volume of zero or less leaves the player at its default level.
			if ( volume != null && volumes[song] > 0 )
			{
				volume.setLevel( volumes[song] );
			}
			player.start();
		}
		catch ( Throwable e )
		{
			// Any failure while creating or starting closes the partly built player, so play
			// returns with no player held.
			stop();
		}
	}

	public void stop()
	{
		if ( player != null )
		{
			player.close();
			player = null;
		}
	}

	public void release()
	{
		stop();
	}

	public void setMusicEnabled( boolean enabled )
	{
		musicEnabled = enabled;
		if ( !enabled )
		{
			stop();
		}
	}

	public void setEffectsEnabled( boolean enabled )
	{
		effectsEnabled = enabled;
	}
}
