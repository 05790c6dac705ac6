package com.pribedex.fnc.operator;

import java.sql.SQLException;

/**
 * Writer for rows already packed into a byte buffer.
 */
public interface WriteBufferRecord { 
    /**
     * Add bufferRows to the database.
     * <p>
     *
     * @param  bufferRows the byte array to be added to database.
     * @param  rowNum the row number 
     * @throws SQLException
     */
	void write(byte[] bufferRows, int rowNum) throws SQLException;
	
    /**
     * Add bufferRows to the database.
     * <p>
     *
     * @param  bufferRows the byte array to be added to database.
     * @param  rowNum the row number 
     * @param  batchRecords batching mode for adding the rows.
     * @throws SQLException
     */
	void write(byte[] bufferRows, int rowNum, int batchRecords) throws SQLException;

}
