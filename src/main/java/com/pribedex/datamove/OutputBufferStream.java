package com.pribedex.datamove;

import java.sql.SQLException;

/**
 * This class provides special-purpose output stream access to the TD SQL-MM
 * (Management of External Data) framework for use by external data write API 
 * implementations.  A reference to the class is passed into the Write API 
 * as a method argument.
 * This class provides a simple way to insert new passive data values into 
 * the current row.
 * 
 */

public class OutputBufferStream {

	/**
	 * All writes go directly to this buffer. close() only sets a local flag.
	 */
	private final WriteBuffer write;

    private boolean close;

	OutputBufferStream(final WriteBuffer write) {
		this.write = write;	
	}

	public String metadata() throws SQLException {
		return write.metadata();
	}
	
	/**
	 * bytesRead is the number of valid bytes at the start of the slot, not the array length.
	 */
	public void write(final byte[] dataBufRowSlot,final int bytesRead) throws SQLException {
       write.insertRowBuf(dataBufRowSlot,bytesRead);
    }
	
	/**
	 * length is a short, so a row must be at most 32767 bytes.
	 */
	public void writeRow(final byte[] row,final short length) throws SQLException {
		write.insertRow(row,length);
	}

	public void close() throws SQLException {
		// Only sets a flag; the WriteBuffer is not flushed or closed.
		this.close = true;
	}

}
