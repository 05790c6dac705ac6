package com.pribedex.datamove;

import java.sql.SQLException;

/**
 * This class provides special-purpose input stream access to the TD SQL-MM
 * (Management of External Data) framework for use by external data read API 
 * implementations.  The API provides access to the collection of passive data 
 * values that will be processed by the read API.
 * This class provides a simple way to retrieve the passive data values for 
 * the current row, and iterating through the data rows in order.
 * 
 * <p>
 * An instance is passed into the Read API as a method argument.
 * 
 */

public class InputBufferStream {
	/**
	 * Rows are fetched from this buffer. The wasNull and close fields are only stored and are
	 * never passed on to it.
	 */
	private final ReadBuffer read;

	private boolean wasNull;
	private boolean close;

    InputBufferStream(final ReadBuffer read) {
        this.read = read;
    }
    
    public String metadata() throws SQLException {
    	return read.metadata();
    }

    /**
     * Returns the buffer's result unchanged; export treats -1 as end of data.
     */
    public int read(final byte[] dataBufRowSlot) throws SQLException {
        return read.nextRowBuf(dataBufRowSlot);
    }

    public int rowCount() throws SQLException {
    	return read.rowCount();
    }
    
    public void close() throws SQLException {
		// Only sets a flag; the underlying ReadBuffer is not closed.
		this.close = true;
	}

    public boolean wasNull() throws SQLException {
    	return wasNull;
    }
        
}
