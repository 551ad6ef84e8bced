/*
 * Lazily fills one shared RecordStore slot backed by a SaveData handler; closeStore drops the
 * reference and requests garbage collection, so the next openStore builds a fresh store.
 */
package app.racing;

import app.storage.RecordStore;

public final class ProfileStore
{
	public static RecordStore[] stores = new RecordStore[1];

	private static SaveData saveHandler = new SaveData();

	public static void openStore()
	{
		if ( stores[0] != null )
		{
			return;
		}

		stores[0] = new RecordStore( "profileTrafficDriver.conf", saveHandler );
	}

	public static void closeStore()
	{
		stores[0] = null;
		System.gc();
	}
}
