/*
 * A write-only raw result set that forwards each byte write, single-row or multi-row, to a
 * WriteBufferRecord, and returns the OutputResultSet it was built for from getResultSet.
 */
package com.pribedex.fnc.operator;

import java.sql.ResultSet;
import java.sql.SQLException;

/* Class OutputRawResultSet is a raw result set used only for writing output rows.
*/

public class OutputRawResultSet extends BaseRawResultSet  {
	
	private OutputResultSet rsout = null;
	
	WriteBufferRecord writebuffRec = null;

	private int totRowCnt = 0;


	
	OutputRawResultSet(OutputResultSet rsout,
					         WriteBufferRecord writebuffRec)
	{
		
		super();
		this.rsout = rsout;	
		this.writebuffRec = writebuffRec;
	}
	
	@Override
	public void write(byte[] data, int dataSize) throws SQLException
	{
		// The buffer and byte count go through unchanged; this class keeps no copy of the data.
		writebuffRec.write(data, dataSize);
	}


	@Override
	public void write(byte[] data, int dataSize, int numRows) throws SQLException
	{
		writebuffRec.write(data, dataSize, numRows);
	}


	@Override
	public ResultSet getResultSet() {
		return rsout;
	}

		
}
