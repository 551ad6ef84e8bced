/*
 * Canvas that drives the game from its own thread, updating every screen in the screens list about
 * every 40 ms and painting them in list order. The last screen in the list is the top one: it gets
 * key events and pause/resume calls. paint compares the clip's orientation with the 240x320
 * design; on a mismatch it sets rotating and draws only a rotate image, which makes run skip
 * updates and the key handlers ignore input. The first GameScreen is created in paint once the
 * orientation matches, which sets started and lets run begin updating.
 */
package app.racing;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

import app.audio.AudioPlayer;
import engine.InputManager;
import game.ui.GameScreen;

public final class GameView extends GameCanvas implements Runnable
{
	public static int screenWidth = 0;
	public static int screenHeight = 0;

	/**
	 * Parsed from the layout token in the static block and used only for the orientation check in
	 * paint.
	 */
	private static int designWidth = 0;
	private static int designHeight = 0;

	/**
	 * run keeps looping only while the executing thread is the one stored here, so a newer
	 * GameView that replaces it ends the old loop.
	 */
	private static Thread loopThread;

	private Vector screens = new Vector();

	private long lastFrameTime;

	private boolean paused;
	private boolean rotating;
	private boolean started;

	public static AudioPlayer audio;

	private static int fps = 0;
	private static long fpsElapsed = 0L;
	private static int frameCount = 0;
	private static long lastTick = 0L;

	static
	{
		try
		{
			String layoutToken = "240x320";
			// For "240x320", the text before "x" gives 240 and the text after gives 320; a parse
			// failure is swallowed and leaves all four sizes at 0.
			designWidth = Integer.valueOf( layoutToken.substring( 0, layoutToken.indexOf( "x" ) ) ).intValue();
			designHeight = Integer.valueOf( layoutToken.substring( layoutToken.indexOf( "x" ) + 1 ) ).intValue();

			screenWidth = designWidth;
			screenHeight = designHeight;
		}
		catch ( Exception e )
		{
		}
	}

	public GameView()
	{
		super( false );

		super.setFullScreenMode( true ); // celoobrazovkovy rezim

		loopThread = new Thread( this );
		loopThread.start();
		paused = false;
		started = false;
		lastFrameTime = 0;
		InputManager.canvas = this;
		rotating = false;

		audio = new AudioPlayer( 2 );
		audio.load( AudioConfig.songFiles, AudioConfig.songVolumes, AudioConfig.songLoops );
	}

	public final void hideNotify()
	{
		// The guard makes repeated hide calls harmless, so audio is released and the top screen
		// paused only once per hide.
		if ( paused )
			return;
		paused = true;
		audio.release();
		if ( screens.size() > 0 )
		{
			( (GameScreen) screens.lastElement() ).pause();
		}
	}

	public final void showNotify()
	{
		if ( !paused )
			return;
		paused = false;
		if ( screens.size() > 0 )
		{
			( (GameScreen) screens.lastElement() ).resume();
		}
		repaint();
	}

	public final boolean isPaused()
	{
		return paused;
	}

	public final void run()
	{
		GameScreen activeScreen;

		while ( Thread.currentThread() == loopThread )
		{
			Thread.yield();

			long now = System.currentTimeMillis();
			long delta = now - lastFrameTime; // delta v milisekundach

			if ( delta >= 40L )
			{ // nastavenie fps na 1000 / 40 = 25fps
				// Counts ticks until at least 1000 ms have built up, then publishes the count as
				// fps and starts again.
				if ( lastTick != 0L )
				{
					fpsElapsed += now - lastTick;
					frameCount++;
					if ( fpsElapsed >= 1000L )
					{
						fps = frameCount;
						frameCount = 0;
						fpsElapsed = 0L;
					}
				}

				// kym nie je prva scena vytvorena, len sa prekresluje
				if ( !started )
				{
					repaint();
					// Moving lastFrameTime forward here keeps the first real update's delta short
					// instead of spanning the whole startup.
					lastFrameTime = now;
					continue;
				}

				// bud sa rocuje plocha herna
				if ( rotating )
				{
					// lastFrameTime is not moved while rotating, so after a 3000 ms rotation the
					// next tick passes the 2000 ms check below and feeds 3000 to each update.
					repaint();
					continue;
				}

				// alebo je zastavena
				if ( now - lastFrameTime > 2000L && lastFrameTime != 0 )
				{
					hideNotify();
					showNotify();
				}

				try
				{
					Thread.sleep( 5L );
				}
				catch ( Exception e )
				{
				}

				// update vsetkych scen
				for ( int i = 0, size = screens.size(); i < size; i++ )
				{
					activeScreen = (GameScreen) screens.elementAt( i );
					activeScreen.update( now - lastFrameTime );
				}

				// zaznamenat cas update
				lastFrameTime = System.currentTimeMillis();
				lastTick = lastFrameTime;
			}
		}
	}

	public final void paint( Graphics graphics )
	{
		screenWidth = graphics.getClipWidth();
		screenHeight = graphics.getClipHeight();

		// orientacia displeja nesedi s navrhom, zobrazi sa len obrazok otocenia
		if ( designWidth < designHeight && screenWidth > screenHeight || designWidth > designHeight && screenWidth < screenHeight )
		{
			rotating = true;

			graphics.setClip( 0, 0, screenWidth, screenHeight );
			graphics.setColor( 0 );
			graphics.fillRect( 0, 0, screenWidth, screenHeight );

			// Image 0 is loaded on the first mismatched paint and drawn from the next one on.
			if ( Resources.images[0] == null )
			{
				Resources.loadImageById( 0 );
			}
			else
			{
				graphics.drawImage( Resources.images[0], screenWidth / 2, screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER );
			}

			// After the swap a 320x240 clip reports 240x320, the design orientation.
			int temp = screenHeight;
			screenHeight = screenWidth;
			screenWidth = temp;
		}
		else
		{
			rotating = false;

			if ( !started )
			{
				started = true;
				GameScreen gameScreen = new GameScreen( this );

				// reset
				InputManager.reset();
				// Input state is cleared before the first screen initialises.
				gameScreen.init();

				screens.addElement( gameScreen );
			}

			if ( screens.size() > 0 )
			{
				graphics.setColor( 0 );
				graphics.fillRect( 0, 0, screenWidth, screenHeight );

				graphics.setColor( 0xFFFFFF );
				graphics.setClip( 0, 0, screenWidth, screenHeight );

				for ( int i = 0, size = screens.size(); i < size; i++ )
				{
					( (GameScreen) screens.elementAt( i ) ).paint( graphics );
				}
			}
		}
	}

	public final void keyPressed( int key )
	{
		if ( rotating )
		{
			return;
		}

		InputManager.press( key );

		if ( screens.size() > 0 )
		{
			( (GameScreen) screens.lastElement() ).keyPressed( key );
		}

		// soft klavesy sa uvolnuju hned pri stlaceni
		if ( InputManager.isHeld( -6 ) || InputManager.isHeld( -7 ) )
		{
			dispatchKey( key );
		}
	}

	private void dispatchKey( int key )
	{
		if ( screens.size() > 0 )
		{
			( (GameScreen) screens.lastElement() ).keyReleased( key );
		}

		InputManager.release( key );
	}

	public final void keyReleased( int key )
	{
		if ( rotating )
		{
			return;
		}

		// Soft keys were already released in keyPressed, so releasing them here would happen
		// twice.
		if ( key == -6 || key == -7 )
		{
			return;
		}

		dispatchKey( key );
	}

}
