/*
 * Loads and caches the game's graphics, fonts and localized text in static arrays indexed by
 * numeric ids. Callers pass id lists to loadImages, loadSprites and loadFonts. Each id maps
 * through a switch to a file under basePath and is loaded only while its slot is null, so a failed
 * load leaves the slot null and a later call retries it. Sprites are cut into equal frames from a
 * grid, and fonts pair a glyph image with a width table picked by image height. setLanguage should
 * run before loadTexts so that loadTexts reads from a language folder.
 */
package app.racing;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import unnamed.BundleManager;
import gfx.BitmapFont;
import app.track.TrackLoader;

public final class Resources
{
	/**
	 * Root for every image, sprite and font file; each path is this prefix plus a file name.
	 */
	private static String basePath = "/";

	/**
	 * Slots are indexed directly by the ids handled in loadImageById; ids without a case stay
	 * null.
	 */
	public static Image[] images = new Image[21];
	public static Sprite[] sprites = new Sprite[15];
	public static BitmapFont[] fonts = new BitmapFont[2];

	/**
	 * setLanguage points this at a per-language folder; until then loadTexts reads from the root.
	 */
	private static String langPath = "/";

	public static String language = "";

	public static TrackLoader[] texts = new TrackLoader[1];

	/**
	 * Returns null instead of throwing: any Throwable from resolving or decoding the image is
	 * swallowed, and the null result is only logged.
	 */
	private static Image loadImage( String path )
	{
		Image image = null;
		try
		{
			System.out.println( path );

			image = Image.createImage( BundleManager.rewriteResource2( path ) );
		}
		catch ( Throwable e )
		{
		}
		if ( image == null )
		{
			System.out.println( "null" );
		}
		return image;
	}

	/**
	 * Frame size comes from integer division of the image by the grid, e.g. 260 by 20 pixels with
	 * 13 columns and 1 row gives 20 by 20 frames. Sprite rejects frame sizes that do not tile the
	 * image, and that failure, a null image or a zero count all end in a null result.
	 */
	private static Sprite createSprite( Image image, int columns, int rows )
	{
		Sprite sprite = null;
		try
		{
			int frameWidth = image.getWidth() / columns;
			int frameHeight = image.getHeight() / rows;

			sprite = new Sprite( image, frameWidth, frameHeight );
		}
		catch ( Exception e )
		{
		}
		return sprite;
	}

	/**
	 * Maps an id to its file and loads it into images[id] once. Ids without a case, such as 1 or
	 * 14, leave path null, and the short-circuit below then skips the array access, so even an id
	 * past the array end is ignored.
	 */
	public static void loadImageById( int id )
	{
		String path = null;
		switch ( id )
		{
			case 0 : //definition for common usage
			{
				path = basePath + "rot.png";
			}
				break;

			case 2 :  //definition for common usage
			{
				path = basePath + "I.png";
			}
				break;

			case 3 :  //definition for common usage
			{
				path = basePath + "splash.png";
			}
				break;

			case 4 :
			{
				path = basePath + "menu_bg.png";
			}
				break;
			case 5 :
			{
				path = basePath + "bg.png";
			}
				break;

			case 6 :
			{
				path = basePath + "icon_button.png";
			}
				break;

			case 7 :
			{
				path = basePath + "car_bar.png";
			}
				break;

			case 8 :
			{
				path = basePath + "lock.png";
			}
				break;

			case 9 :
			{
				path = basePath + "pause.png";
			}
				break;

			case 10 :
			{
				path = basePath + "coin.png";
			}
				break;

			case 11 :
			{
				path = basePath + "speed_icon.png";
			}
				break;

			case 12 :
			{
				path = basePath + "tutorial_line.png";
			}
				break;

			case 13 :
			{
				path = basePath + "tutorial_icon.png";
			}
				break;

			case 15 :
			{
				path = basePath + "button_bg.png";
			}
				break;

			case 16 :
			{
				path = basePath + "car_1.png";
			}
				break;
			case 17 :
			{
				path = basePath + "car_2.png";
			}
				break;
			case 18 :
			{
				path = basePath + "car_3.png";
			}
				break;
			case 19 :
			{
				path = basePath + "car_4.png";
			}
				break;

			case 20 :
			{
				path = basePath + "car_5.png";
			}
				break;
		}

		// A filled slot is kept, so repeated calls do not reload it; a slot left null by a failed
		// load is tried again next time.
		if ( path != null && images[id] == null )
		{
			images[id] = loadImage( path );
		}
	}

	/**
	 * Duplicate ids are harmless because loadImageById skips slots that are already filled.
	 */
	public static void loadImages( int[] ids )
	{
		for ( int i = 0; i < ids.length; i++ )
		{
			loadImageById( ids[i] );
		}
	}

	/**
	 * Same caching rule as images, but each sprite decodes its own image through loadImage rather
	 * than reusing the images array, and the switch below sets the grid for each id.
	 */
	public static void loadSprites( int[] ids )
	{
		for ( int i = 0; i < ids.length; i++ )
		{
			int id = ids[i];
			String path = null;

			int rows = 1;
			int columns = 1;

			switch ( id )
			{
				case 0 :
				{
					path = basePath + "language.png";
					columns = 6;
					rows = 1;
				}
					break;

				case 1 :
				{
					path = basePath + "icons.png";
					columns = 13;
					rows = 1;
				}
					break;

				case 2 :
				{
					path = basePath + "button.png";
					columns = 1;
					rows = 2;
				}
					break;

				case 3 :
				{
					path = basePath + "dialog_bg.png";
					columns = 3;
					rows = 3;
				}
					break;

				case 4 :
				{
					path = basePath + "arows.png";
					columns = 2;
					rows = 2;
				}
					break;

				case 5 :
				{
					path = basePath + "sipky.png";
					columns = 2;
					rows = 1;
				}
					break;

				case 6 :
				{
					path = basePath + "racing_cars.png";
					columns = 5;
					rows = 1;
				}
					break;

				case 7 :
				{
					path = basePath + "brake.png";
					columns = 2;
					rows = 1;
				}
					break;

				case 8 :
				{
					path = basePath + "trafic1.png";
					columns = 1;
					rows = 1;
				}
					break;

				case 9 :
				{
					path = basePath + "trafic2.png";
					columns = 1;
					rows = 1;
				}
					break;

				case 10 :
				{
					path = basePath + "trafic3.png";
					columns = 1;
					rows = 1;
				}
					break;

				case 11 :
				{
					path = basePath + "trafic4.png";
					columns = 1;
					rows = 1;
				}
					break;

				case 12 :
				{
					path = basePath + "trafic5.png";
					columns = 1;
					rows = 1;
				}
					break;

				case 13 :
				{
					path = basePath + "trafic6.png";
					columns = 1;
					rows = 1;
				}
					break;

				case 14 :
				{
					path = basePath + "trafic7.png";
					columns = 1;
					rows = 1;
				}
					break;
			}

			// Unknown ids are skipped before indexing; a null image becomes a null sprite and is
			// retried on a later call.
			if ( path != null && sprites[id] == null )
			{
				Image image = loadImage( path );
				sprites[id] = createSprite( image, columns, rows );
			}
		}
	}

	/**
	 * Only drops the references so the images can be collected, and a later loadSprites call
	 * reloads them; each id must be a valid index.
	 */
	public static void freeSprites( int[] ids )
	{
		for ( int i = 0; i < ids.length; i++ )
		{
			sprites[ids[i]] = null;
		}
	}

	/**
	 * Builds the text font from a fixed glyph list and a width table chosen per size. BitmapFont
	 * receives both together, so adding or reordering a glyph in map needs the same change in
	 * every width table.
	 */
	public static BitmapFont createTextFont( Image image )
	{
		char[] map = {
				'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z',
				'\u00C1', '\u00C0', '\u00C4', '\u00C5', '\u00C2', '\u00C3', '\u00C7', '\u010C', '\u010E',
				'\u011A', '\u00C9', '\u00C8', '\u00CB', '\u00CA', '\u00CD', '\u00CC', '\u00CF', '\u00CE',
				'\u013D', '\u0147', '\u00D1', '\u00D3', '\u00D2', '\u00D6', '\u00D4', '\u00D5', '\u00DA',
				'\u00D9', '\u00DC', '\u00DB', '\u016E', '\u00DD', '\u0154', '\u0158', '\u015A', '\u0160',
				'\u0164', '\u017D', '\u00DF', '$', '#', '&', '@', '\\', '/', '\u20AC', '(', ')', '%',
				'\u00B0', '+', '=', '\u00F7', '~', '^', '.', ',', ':', ';', '\'', '"', '!', '?',
				'\u00A1', '\u00BF', '_', '-', '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', ' '
		};
		short[] widths = null;
		int spacing = 0;

		// sirky znakov podla velkosti fontu
		switch ( image.getHeight() )
		{
			case 10 :
				spacing = 1;
				widths = new short[]{4, 4, 4, 4, 3, 3, 4, 4, 1, 4, 4, 3, 5, 4, 4, 4, 4, 4, 4, 3, 4,
						5, 5, 5, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 3, 3, 3, 3, 3, 2, 2, 3, 3, 3,
						4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 5, 4, 4, 4, 4, 5, 4, 4, 5, 5, 5, 5,
						4, 4, 5, 2, 2, 5, 3, 5, 3, 3, 5, 3, 1, 1, 1, 1, 2, 3, 1, 4, 1, 3, 3, 3,
						4, 2, 4, 4, 4, 4, 4, 4, 4, 4, 3};
				break;

			case 12 :
				spacing = 1;
				widths = new short[]{5, 5, 5, 5, 5, 5, 5, 5, 1, 5, 5, 4, 7, 5, 5, 5, 5, 5, 5, 5, 5,
						5, 7, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 3, 3, 3, 5, 4,
						5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 6, 7,
						4, 4, 6, 3, 3, 7, 3, 5, 5, 3, 4, 5, 1, 2, 1, 2, 2, 3, 1, 5, 1, 5, 5, 5,
						5, 2, 5, 5, 5, 5, 5, 5, 5, 5, 4};
				break;

			case 14 :
				spacing = 1;
				widths = new short[]{9, 10, 9, 9, 10, 10, 9, 9, 3, 8, 10, 8, 13, 10, 9, 10, 9, 9,
						10, 10, 9, 9, 14, 9, 10, 9, 10, 9, 10, 9, 10, 9, 10, 9, 10, 10, 9, 10,
						9, 9, 4, 4, 6, 3, 8, 9, 10, 9, 10, 9, 10, 9, 10, 9, 10, 9, 10, 9, 10, 9,
						9, 10, 9, 10, 9, 10, 10, 10, 13, 6, 7, 9, 4, 4, 9, 3, 5, 7, 8, 8, 6, 2,
						3, 3, 3, 4, 6, 3, 10, 3, 10, 8, 8, 9, 5, 10, 10, 10, 10, 9, 9, 10, 9, 6};
				break;

			case 20 :
				spacing = 1;
				widths = new short[]{11, 13, 12, 12, 12, 13, 12, 11, 4, 9, 13, 10, 17, 13, 12, 13,
						13, 12, 12, 12, 12, 13, 17, 12, 13, 13, 13, 12, 12, 12, 13, 12, 13, 13,
						12, 12, 12, 12, 13, 13, 5, 4, 7, 4, 9, 13, 13, 12, 12, 12, 13, 13, 13,
						13, 13, 12, 12, 13, 13, 13, 12, 13, 11, 13, 13, 12, 11, 13, 17, 7, 7,
						12, 6, 5, 12, 4, 7, 8, 9, 9, 8, 4, 3, 3, 3, 6, 4, 4, 12, 3, 12, 10, 10,
						13, 5, 12, 12, 13, 13, 13, 12, 12, 12, 8};
				break;

			case 26 :
				spacing = 1;
				widths = new short[]{16, 16, 16, 16, 17, 17, 16, 16, 6, 13, 16, 13, 23, 17, 17, 16,
						16, 17, 16, 16, 16, 16, 23, 17, 16, 16, 17, 17, 17, 17, 16, 16, 16, 16,
						17, 16, 16, 16, 17, 17, 6, 6, 10, 5, 13, 17, 16, 16, 16, 17, 17, 17, 16,
						16, 16, 17, 17, 16, 16, 16, 16, 17, 16, 16, 16, 16, 16, 17, 22, 9, 11,
						15, 7, 7, 15, 5, 10, 10, 13, 13, 10, 4, 4, 4, 4, 6, 9, 5, 16, 4, 16, 14,
						12, 17, 7, 16, 16, 17, 16, 17, 16, 17, 17, 9};
				break;

			case 29 :
				spacing = 2;
				widths = new short[]{18, 19, 18, 18, 19, 19, 19, 19, 5, 15, 18, 15, 25, 19, 19, 19,
						18, 19, 18, 19, 18, 19, 25, 19, 18, 19, 19, 19, 19, 18, 19, 18, 18, 19,
						19, 18, 19, 18, 19, 18, 7, 7, 12, 6, 15, 19, 19, 19, 19, 19, 18, 18, 19,
						18, 19, 19, 18, 19, 18, 19, 18, 19, 19, 18, 19, 18, 18, 19, 25, 11, 11,
						17, 8, 7, 17, 6, 12, 11, 14, 14, 11, 4, 5, 4, 5, 7, 10, 4, 18, 5, 18,
						15, 15, 19, 7, 19, 19, 18, 18, 18, 18, 18, 18, 12};
				break;
		}

		// The last argument is the final entry of the chosen width table.
		return new BitmapFont( image, map, widths, spacing, widths[widths.length - 1] );
	}

	/**
	 * Builds a fixed-width digit font: all eleven characters share one width chosen by image
	 * height, with spacing 0. For example a 30-pixel-high image gives every glyph width 25; an
	 * unlisted height leaves every width at 0.
	 */
	public static BitmapFont createDigitFont( Image image )
	{
		char[] map = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', ' '};
		short[] widths = new short[map.length];

		switch ( image.getHeight() )
		{
			case 17 :
				for ( int i = 0; i < map.length; i++ )
				{
					widths[i] = 13;
				}
				break;

			case 23 :
				for ( int i = 0; i < map.length; i++ )
				{
					widths[i] = 18;
				}
				break;

			case 30 :
				for ( int i = 0; i < map.length; i++ )
				{
					widths[i] = 25;
				}
				break;

			case 40 :
				for ( int i = 0; i < map.length; i++ )
				{
					widths[i] = 33;
				}
				break;

			case 44 :
				for ( int i = 0; i < map.length; i++ )
				{
					widths[i] = 37;
				}
				break;

			case 60 :
				for ( int i = 0; i < map.length; i++ )
				{
					widths[i] = 50;
				}
				break;
		}

		return new BitmapFont( image, map, widths, 0, widths[widths.length - 1] );
	}

	/**
	 * Only ids 0 and 1 are recognised. Each is built once, and only after its image loads, so a
	 * failed load leaves the slot null for a later retry; any id must still be a valid index
	 * because fonts[id] is read before the switch.
	 */
	public static void loadFonts( int[] ids )
	{
		for ( int i = 0; i < ids.length; i++ )
		{
			int id = ids[i];
			if ( fonts[id] == null )
			{
				switch ( id )
				{
					case 0 :
					{
						Image image = loadImage( basePath + "font.png" );
						if ( image != null )
						{
							fonts[id] = createTextFont( image );
						}
						break;
					}

					case 1 :
					{
						Image image = loadImage( basePath + "score_numbers.png" );
						if ( image != null )
						{
							fonts[id] = createDigitFont( image );
						}
						break;
					}
				}
			}
		}
	}

	/**
	 * For example en gives the folder /lang/en/; this affects only later loadTexts calls.
	 */
	public static void setLanguage( String language )
	{
		Resources.language = language;
		langPath = "/lang/" + language + "/";
	}

	/**
	 * Rebuilds texts[0] from m.csr in the current language folder on every call, replacing any
	 * earlier loader; it reads GameMidlet.instance, which the MIDlet constructor sets.
	 */
	public static void loadTexts( int id )
	{
		String path = langPath + "m.csr";
		texts[0] = new TrackLoader( GameMidlet.instance, path );
	}
}
