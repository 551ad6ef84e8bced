/*
 * Loads images, frame-split sprites and bitmap fonts into static arrays that share ids with the
 * file-name tables, plus a language text file. Each path is prefixed with basePath and passed
 * through BundleManager.rewriteResource1. A load that throws gives null, which leaves the slot
 * empty, so a later call tries it again. Filled entries are skipped, unloadSprites clears sprite
 * slots, and setLanguage chooses the folder that loadTexts reads.
 */
package core;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import unnamed.BundleManager;
import gfx.BitmapFont;
import app.racing.Resources;
import app.track.TrackLoader;

public final class ResourceLoader
{
	private static String basePath = "/";

	private static final String[] imageFiles = { null, null, "logo.png", "banner.png", "ground.png", "button.png", "button_alt.png",
			"footer.png", "badge.png", "bar.png", "tile.png", "block.png", "block_white.png" };

	private static final String[] spriteFiles = { "language.png", "arrow.png", "icons.png", "frame_large.png", "frame_wide.png",
			"frame_medium.png", "paddles.png", "marker.png", "pointer.png" };
	/**
	 * These give the per-sprite frame grid: frame width is image width over columns and frame
	 * height is image height over rows, e.g. a 90-pixel-wide icons.png with 9 columns gives
	 * 10-pixel frames.
	 */
	private static final int[] spriteColumns = { 6, 1, 9, 3, 3, 3, 2, 1, 2 };
	private static final int[] spriteRows = { 1, 1, 1, 3, 3, 3, 1, 1, 1 };

	private static final String[] fontFiles = { "font.png", "font_small.png", "score_numbers.png" };

	public static Image[] images = new Image[imageFiles.length];
	public static Sprite[] sprites = new Sprite[spriteFiles.length];
	public static BitmapFont[] fonts = new BitmapFont[fontFiles.length];

	private static String langPath = "/";

	public static String language = "";

	public static TrackLoader[] texts = new TrackLoader[1];

	private static Image loadImage( String path )
	{
		try
		{
			return Image.createImage( BundleManager.rewriteResource1( path ) );
		}
		catch ( Throwable e )
		{
			return null;
		}
	}

	public static void loadImages( int[] ids )
	{
		for ( int i = 0; i < ids.length; i++ )
		{
			if ( images[ids[i]] == null )
			{
				images[ids[i]] = loadImage( basePath + imageFiles[ids[i]] );
			}
		}
	}

	public static void loadSprites( int[] ids )
	{
		for ( int i = 0; i < ids.length; i++ )
		{
			int id = ids[i];
			// A slot that is already filled gets a null image here, so it is left as it is.
			Image image = sprites[id] == null ? loadImage( basePath + spriteFiles[id] ) : null;
			if ( image != null )
			{
				sprites[id] = new Sprite( image, image.getWidth() / spriteColumns[id], image.getHeight() / spriteRows[id] );
			}
		}
	}

	public static void unloadSprites( int[] ids )
	{
		for ( int i = 0; i < ids.length; i++ )
		{
			sprites[ids[i]] = null;
		}
	}

	public static void loadFonts( int[] ids )
	{
		for ( int i = 0; i < ids.length; i++ )
		{
			int id = ids[i];
			Image image = fonts[id] == null ? loadImage( basePath + fontFiles[id] ) : null;
			if ( image != null )
			{
				// Font id 2 is built as a digit font; all the other ids are built as text fonts.
				fonts[id] = id == 2 ? Resources.createDigitFont( image ) : Resources.createTextFont( image );
			}
		}
	}

	public static void setLanguage( String language )
	{
		ResourceLoader.language = language;
		langPath = "/lang/" + language + "/";
	}

	public static void loadTexts( int id )
	{
		// Reads m.csr from the current language folder into the single text slot, replacing any
		// earlier loader.
		texts[0] = new TrackLoader( MidletHolder.instance, BundleManager.rewriteResource1( langPath + "m.csr" ) );
	}
}
