package com.pribedex.fnc.operator;

import java.sql.SQLException;

/**
 * This interface is the low-level API to read and write the records of RawReadBuffer by using TNS
 */
public interface ReadBufferRecord {

	/**
	 * Read one record
	 * @param key
	 * @param records to be read
	 * @return length of bytes
	 * @throws SQLException
	 */
	public int read(int key, byte[] records) throws SQLException;
	
	/**
	 * If the value of column in present row is null, getXXX() will return null.The first generic configuration when you select output with stream-ability is that only one column in select list.
	 * set false:normal mode;set true: stream mode
	 * @param streamMode
	 * @throws SQLException
	 */
	public void setStreamMode(boolean streamMode) throws SQLException;
	
	/**
	 * Flush record to buffer and clear buffer
	 * @throws SQLException
	 */
	public void commitRead() throws SQLException;
	
	/**
	 * In normal mode, the nextRow()will move cursor to next record;
	 * In stream mode, the nextRow() will move cursor to next block; the cursor will reset to first row of block, the readNextBlock() lead to read the value of record and return length of these values, 
	 * if the value of column in this record is null, the length is -1.
	 * @return 
	 * @throws SQLException
	 */
	public boolean nextRow(int key) throws SQLException;
	
	/**
	 * @return false while there is no more block
	 * @throws SQLException
	 */
	public boolean hasNextBlock(int key) throws SQLException;
	
	/**
	 * Read next block of records
	 * @param records to be read
	 * @param off offset
	 * @param len length
	 * @return read records
	 * @throws SQLException
	 */
	public int readNextBlock(int key, byte[] records, int off, int len) throws SQLException;
	
	/**
	 * Read records
	 * @param records to be read
	 * @param off offset
	 * @param len length
	 * @return read records
	 * @throws SQLException
	 */
	public int read(int key, byte[] records, int off, int len) throws SQLException;
	
}
