package com.pribedex.fnc.operator;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Raw byte-level access to the record stream, as an alternative to the column-based ResultSet. The
 * read methods return byte counts. Block reads apply once stream mode is on, and then nextRow()
 * moves by block and not by record. In stream mode a null column value shows up as a length of -1,
 * so callers must check for that before using the returned length as a size.
 */
public interface RawResultSet {

	/**
	 * Read one record
	 * @param records to be read
	 * @return length of bytes
	 * @throws SQLException
	 */
	public int read(byte[] records) throws SQLException;
	
	/**
	 * Write one record
	 * @param records to be write
	 * @param len the length of records
	 * @throws SQLException
	 */
	public void write(byte[] records, int len) throws SQLException;
	
	/**
	 * The ResultSet from DataStream. UDF can use this ResultSet(input ResultSet) to read the records from TNS, but cannot use the position on updatable-ResultSet(the update method) to update it. 
	 * Also cannot use the input ResultSet to non-updatable ResultSet(Lack of advantages). Use the index-based access instead of name-based access of column in updatable-ResultSet.
	 * Its performance is not good. 
	 * @return ResultSet
	 */
	public ResultSet getResultSet();
	
	/**
	 * In normal mode, the nextRow()will move cursor to next record; if the value of column in present row is null, getXXX() will return null.
	 * In stream mode, the nextRow() will move cursor to next block; the cursor will reset to first row of block, the readNextBlock() lead to read the value of record and return length of these values, 
	 * if the value of column in this record is null, the length is -1.
	 * The first generic configuration when you select output with stream-ability is that only one column in select list.set false:normal mode;set true: stream mode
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
	 * This method does not return a ResultSet object, so cannot use null to detect end of cursor. call setStreamMode(true) at first to set stream mode to be true
	 * @return 
	 * @throws SQLException
	 */
	public boolean nextRow() throws SQLException;
	
	/**
	 * @return false while there is no more block
	 * @throws SQLException
	 */
	public boolean hasNextBlock() throws SQLException;
	
	/**
	 * Read next block of records
	 * @param records to be read
	 * @param off offset
	 * @param len length
	 * @return read records
	 * @throws SQLException
	 */
	public int readNextBlock(byte[] records, int off, int len) throws SQLException;
	
	/**
	 * Read records
	 * @param records to be read
	 * @param off offset
	 * @param len length
	 * @return read records
	 * @throws SQLException
	 */
	public int read(byte[] records, int off, int len) throws SQLException;
	
	/**
	 * Write records
	 * @param records to be write
	 * @param off offset
	 * @param len length
	 * @throws SQLException
	 */
	public void write(byte[] records, int off, int len) throws SQLException;
}
