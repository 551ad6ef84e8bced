/*
 * Contract for a scene: timed update, rendering, key input, and show, hide and dispose lifecycle
 * calls.
 */
package app.scene;

import javax.microedition.lcdui.Graphics;

public interface Scene
{
	void update( long delta );

	void render( Graphics graphics );

	void handleKey( int keyCode );

	void show();

	void hide();

	void dispose();
}
