/*
 * Reads a UTF-8 text resource into a list of lines at construction, and get returns a line by
 * index.
 */
package app.track;

import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

public final class TrackLoader
{
	private Vector texts = new Vector();

	public TrackLoader( MIDlet midlet, String path )
	{
		try
		{
			InputStreamReader reader = new InputStreamReader( midlet.getClass().getResourceAsStream( path ), "UTF-8" );
			StringBuffer line = new StringBuffer();
			int c;
			while ( ( c = reader.read() ) != -1 )
			{
				// Lines split on '\n' and '\r' is dropped, so files with CRLF line endings give
				// the same lines.
				if ( c == '\n' )
				{
					texts.addElement( line.toString() );
					line.setLength( 0 );
				}
				else if ( c != '\r' )
				{
					line.append( (char) c );
				}
			}
			// The text after the last newline is added too, so a file ending in a newline yields a
			// final empty string.
			texts.addElement( line.toString() );
			reader.close();
		}
		catch ( Exception e )
		{
		}
	}

	public String get( int i )
	{
		return (String) texts.elementAt( i );
	}
}
