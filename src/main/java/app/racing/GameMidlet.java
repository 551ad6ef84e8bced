/*
 * Keeps one static GameView across lifecycle calls: the first start creates it, later starts call
 * showNotify, pauses call hideNotify, and exit releases audio before reporting destruction.
 */
package app.racing;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet
{
	/**
	 * Set by the constructor; exit and Resources.loadTexts both read it, so neither works before
	 * the MIDlet is constructed.
	 */
	public static GameMidlet instance = null;

	private static GameView gameCanvas = null;

	public GameMidlet()
	{
		instance = this;
	}

	protected void startApp()
	{
		if ( gameCanvas == null )
		{
			gameCanvas = new GameView();
		}
		else
		{
			gameCanvas.showNotify();
		}

		Display.getDisplay( this ).setCurrent( gameCanvas );
	}

	protected void pauseApp()
	{
		if ( gameCanvas != null )
		{
			gameCanvas.hideNotify();
		}
	}

	public void destroyApp( boolean unconditional )
	{
	}

	public static void exit()
	{
		GameView.audio.release();

		instance.destroyApp( true );
		instance.notifyDestroyed();
	}
}
