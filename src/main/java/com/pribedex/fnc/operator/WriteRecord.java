package com.pribedex.fnc.operator;

import com.pribedex.fnc.value.Value;

import java.sql.SQLException;

/**
 * Writer taking either decoded Values or a packed byte buffer.
 */
public interface WriteRecord {
    /**
     * Add row values to the database.
     * <p>
     *
     * @param  v the row value(s) to be added to the source column.
     * @throws SQLException
     */
	void insertRow(Value v[]) throws SQLException;
	
    /**
     * Add bufferRows to the database.
     * <p>
     *
     * @param  bufferRows the byte array to be added to database.
     * @param  rowNum the row number 
     * @param  retryCnt the retry rows when meets errors
     * @throws SQLException
     */
	void insertRow(byte[] bufferRows, int rowNum, int retryCnt) throws SQLException;
}
