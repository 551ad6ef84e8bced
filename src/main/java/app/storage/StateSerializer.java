/*
 * Callback contract that RecordStore uses to read a record, write one, and seed an empty first
 * record.
 */
package app.storage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public interface StateSerializer
{
	void readState( DataInputStream in ) throws IOException;

	void writeState( DataOutputStream out ) throws IOException;

	void writeEmpty( DataOutputStream out ) throws IOException;
}
