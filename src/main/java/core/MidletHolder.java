/*
 * MIDlet entry point that keeps itself in a static instance and creates the single GameHost on the
 * first startApp. Later starts and pauses are forwarded to it as show and hide notifications. exit
 * releases sound and then signals destruction.
 */
package core;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MidletHolder extends MIDlet
{
	public static MidletHolder instance = null;

	private static GameHost gameCanvas = null;

	public MidletHolder()
	{
		instance = this;
	}

	protected void startApp()
	{
		if ( gameCanvas == null )
		{
			gameCanvas = new GameHost();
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
		GameHost.sound.release();

		instance.destroyApp( true );
		instance.notifyDestroyed();
	}
}
