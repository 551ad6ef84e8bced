/*
 * Holds the sound switch and the high score in static fields and persists them through a
 * RecordStore for which this class is also the serializer. A record starts with an int flag:
 * writeEmpty stores 0, and writeState stores 1 followed by the boolean and the score. readState
 * falls back to the defaults when the flag isn't 1. save and load open the store lazily.
 */
package core;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import app.storage.RecordStore;
import app.storage.StateSerializer;

public final class GameSettings implements StateSerializer
{
	public static boolean soundOn = true;
	public static int highScore = 0;

	private static RecordStore store = new RecordStore( "profilePaddles.conf", new GameSettings() );

	public final void readState( DataInputStream in ) throws IOException
	{
		boolean hasState = in.readInt() == 1;

		soundOn = hasState ? in.readBoolean() : true;
		highScore = hasState ? in.readInt() : 0;
	}

	public final void writeState( DataOutputStream out ) throws IOException
	{
		out.writeInt( 1 ); // status naplnene
		out.writeBoolean( soundOn );
		out.writeInt( highScore );
	}

	public final void writeEmpty( DataOutputStream out ) throws IOException
	{
		out.writeInt( 0 );
	}

	public static void save()
	{
		if ( !store.isOpen() )
		{
			store.open();
		}
		store.write();
	}

	public static void load()
	{
		if ( !store.isOpen() )
		{
			store.open();
		}
		store.read();
	}
}
