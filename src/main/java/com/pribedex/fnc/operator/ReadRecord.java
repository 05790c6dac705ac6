package com.pribedex.fnc.operator;

import com.pribedex.fnc.value.Value;

import java.sql.SQLException;

/**
 * This interface is the low-level API to read and write the data of Data Stream by using TNS. It supports indic and nulldata indic mode to writeRow.
 * (nulldata indic is much faster than indic, both of them are faster than regular mode) 
 * And it support that only only one column in select list and set stream mode is true to nextBlock(to enable input data to pass back unchanged)
 * 
 * For input table function, when the value of column is null, set the length of this value to be -1, if the underlying data is RLE encoding of constant value,
 * if find the scenario that what UDF doing is mainly forwarding the data as is with optional manipulation at the constant level
 */
public interface ReadRecord {
	
    /**
     * Regular mode
     * @param inputs input values
     * @param ndiff the column diff
     * @param outputs output values
     * @return true if succeeds
     * @throws SQLException
     */
    public boolean next(Value[] inputs, int ndiff, Value[] outputs) throws SQLException;
    
    /**
     * Indic mode
     * @param inputs input values
     * @param ndiff the column diff
     * @param indics indics
     * @param off offset
     * @param len array for the length of the result byte array
     * @return true if succeeds
     * @throws SQLException
     */
    public boolean next(Value[] inputs, int ndiff, byte[] indics, int off, int[] len) throws SQLException;
    
    /**
     * Indic block, nulldata indic mode (fast)
     * Write a block of rows, one call in one block, this method loops through the block, accumulate the length of each row in indic data, 
     * one call to insert an whole block, and then reset to first row of block
     * @param inputs input values
     * @param ndiff the column diff
     * @param indics indics
     * @param off offset
     * @param len array for the length of the result byte array
     * @return true if succeeds
     * @throws SQLException
     */
    public boolean nextBlock(Value[] inputs, int ndiff, byte[] indics, int off, int[] len) throws SQLException;
    
    /**
     * @param ndiff the column diff
     * @return true if success
     * @throws SQLException
     */
    public boolean first(int ndiff) throws SQLException;
    
}
