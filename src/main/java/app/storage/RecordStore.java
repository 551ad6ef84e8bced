/*
 * Keeps a serializer's state in a single record of a named MIDP record store. open creates the
 * store if needed; when it holds no records, open adds one written by writeEmpty, and otherwise it
 * remembers the first enumerated record's id. read and write then load or replace that record
 * through the serializer, so open must succeed first. Failures in all three are swallowed, and a
 * failed open leaves isOpen false.
 */
package app.storage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class RecordStore
{
	private String name;
	private StateSerializer serializer;
	private javax.microedition.rms.RecordStore store = null;
	private int recordId;

	public RecordStore( String name, StateSerializer serializer )
	{
		this.name = name;
		this.serializer = serializer;
	}

	public boolean isOpen()
	{
		return store != null;
	}

	public void open()
	{
		try
		{
			store = javax.microedition.rms.RecordStore.openRecordStore( name, true );
			if ( store.getNumRecords() == 0 )
			{
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				serializer.writeEmpty( new DataOutputStream( bytes ) );
				recordId = store.addRecord( bytes.toByteArray(), 0, bytes.size() );
			}
			else
			{
				recordId = store.enumerateRecords( null, null, false ).nextRecordId();
			}
		}
		catch ( Exception e )
		{
			store = null;
		}
	}

	public void read()
	{
		try
		{
			serializer.readState( new DataInputStream( new ByteArrayInputStream( store.getRecord( recordId ) ) ) );
		}
		catch ( Exception e )
		{
		}
	}

	public void write()
	{
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			serializer.writeState( new DataOutputStream( bytes ) );
			store.setRecord( recordId, bytes.toByteArray(), 0, bytes.size() );
		}
		catch ( Exception e )
		{
		}
	}
}
