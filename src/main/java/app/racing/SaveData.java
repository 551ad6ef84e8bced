/*
 * Holds the player profile in static fields and serializes it for the record store. writeState
 * emits a flag of 1, then sound, level, five high scores and five unlock flags. readState reads
 * them back in that exact order, or resets everything to defaults when the flag is anything else.
 * save and load each open the shared store, run one write or read, then close it.
 */
package app.racing;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import app.storage.StateSerializer;

public final class SaveData implements StateSerializer
{
	public static boolean soundOn = true;
	public static int level = 0;
	public static int[] highScores = new int[5];
	public static boolean[] unlocked = new boolean[5];

	static
	{
		new SaveData();
	}

	public final void readState( DataInputStream in ) throws IOException
	{
		boolean hasState = in.readInt() == 1;

		if ( hasState )
		{
			soundOn = in.readBoolean();
			level = in.readInt();

			for ( int i = 0; i < highScores.length; i++ )
			{
				highScores[i] = in.readInt();
			}

			for ( int i = 0; i < unlocked.length; i++ )
			{
				unlocked[i] = in.readBoolean();
			}
		}
		else
		{
			// Defaults: every high score becomes -1 and only index 0 stays unlocked.
			soundOn = true;
			level = 0;

			for ( int i = 0; i < highScores.length; i++ )
			{
				highScores[i] = -1;
			}

			unlocked[0] = true;
			for ( int i = 1; i < unlocked.length; i++ )
			{
				unlocked[i] = false;
			}
		}
	}

	public final void writeState( DataOutputStream out ) throws IOException
	{
		out.writeInt( 1 ); // status naplnene
		out.writeBoolean( soundOn );
		out.writeInt( level );

		for ( int i = 0; i < highScores.length; i++ )
		{
			out.writeInt( highScores[i] );
		}

		for ( int i = 0; i < unlocked.length; i++ )
		{
			out.writeBoolean( unlocked[i] );
		}
	}

	/**
	 * The 0 flag makes readState fall back to defaults instead of reading any fields.
	 */
	public final void writeEmpty( DataOutputStream out ) throws IOException
	{
		out.writeInt( 0 );
	}

	/**
	 * The store is opened only if it is not already open, and it is closed after the write, so
	 * each save starts from a fresh store object.
	 */
	public static void save()
	{
		ProfileStore.openStore();
		if ( !ProfileStore.stores[0].isOpen() )
		{
			ProfileStore.stores[0].open();
		}
		ProfileStore.stores[0].write();
		ProfileStore.closeStore();
	}

	public static void load()
	{
		ProfileStore.openStore();
		if ( !ProfileStore.stores[0].isOpen() )
		{
			ProfileStore.stores[0].open();
		}
		ProfileStore.stores[0].read();
		ProfileStore.closeStore();
	}
}
