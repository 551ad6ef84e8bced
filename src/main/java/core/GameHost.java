/*
 * Full-screen canvas that drives the game. The constructor wires up the input manager and a shared
 * AudioPlayer, shows the GameScreen and starts a loop thread. Until the first paint, the loop only
 * requests repaints; paint records the clip size as the screen size and sets started. After that,
 * the loop passes the elapsed milliseconds to the screen's update. hideNotify and showNotify each
 * act only on a change of paused, and hiding releases audio.
 */
package core;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

import app.audio.AudioPlayer;
import app.scene.GameScreen;
import engine.InputManager;

public final class GameHost extends GameCanvas implements Runnable
{
	public static int screenWidth = 240;
	public static int screenHeight = 320;

	public static AudioPlayer sound;

	private static Thread loopThread;

	private GameScreen screen;

	private long lastFrameTime;

	private boolean paused;
	private boolean started;

	public GameHost()
	{
		super( false );

		super.setFullScreenMode( true );

		InputManager.canvas = this;

		sound = new AudioPlayer( 2 );
		sound.load( MusicTracks.songFiles, MusicTracks.songVolumes, MusicTracks.songLoops );

		screen = new GameScreen( this );
		InputManager.reset();
		screen.show();

		paused = false;
		started = false;
		lastFrameTime = 0;
		loopThread = new Thread( this );
		loopThread.start();
	}

	public final void hideNotify()
	{
		if ( paused )
			return;
		paused = true;
		sound.release();
		screen.hide();
	}

	public final void showNotify()
	{
		if ( !paused )
			return;
		paused = false;
		screen.dispose();
		repaint();
	}

	public final boolean isPaused()
	{
		return paused;
	}

	public final void run()
	{
		// The loop ends once the static loopThread refers to a different thread.
		while ( Thread.currentThread() == loopThread )
		{
			long now = System.currentTimeMillis();

			// Checks every 5 ms run a frame once at least 40 ms have passed, e.g. checks at 0, 45
			// and 85 ms hand 45 and then 40 to update.
			if ( now - lastFrameTime >= 40L )
			{ // 1000 / 40 = 25fps
				if ( !started )
				{
					repaint();
				}
				else
				{
					screen.update( now - lastFrameTime );
				}
				lastFrameTime = now;
			}

			try
			{
				Thread.sleep( 5L );
			}
			catch ( Exception e )
			{
			}
		}
	}

	public final void paint( Graphics graphics )
	{
		// The clip of the system's paint call is taken as the screen size.
		screenWidth = graphics.getClipWidth();
		screenHeight = graphics.getClipHeight();
		started = true;

		graphics.setClip( 0, 0, screenWidth, screenHeight );
		screen.render( graphics );
	}

	public final void keyPressed( int key )
	{
		InputManager.press( key );
		screen.handleKey( key );

		// soft keys are released at once
		if ( InputManager.isLeftSoftKey( key ) || InputManager.isRightSoftKey( key ) )
		{
			InputManager.release( key );
		}
	}

	public final void keyReleased( int key )
	{
		InputManager.release( key );
	}
}
