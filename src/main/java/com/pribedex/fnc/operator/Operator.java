package com.pribedex.fnc.operator;

import java.sql.ResultSet;
import java.sql.SQLException;

/** 
 * An Operator object is a logical execution unit within a SQL statement on the
 * database that takes streamed SQL rows as input and returns SQL rows as output.
 */
public interface Operator {

    /**
     * An implementation of the Operator instance retrieves data from the provided 
     * input ResultSet object and then stores data into the provided output ResultSet object.
     * 
     * @param input an input ResultSet object.
     * @param output an output ResultSet object.
     * @throws SQLException if reading the input or writing the output fails.
     */
    void execute(ResultSet input, ResultSet output) throws SQLException;
}
