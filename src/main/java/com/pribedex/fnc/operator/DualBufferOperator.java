package com.pribedex.fnc.operator;

import com.pribedex.fnc.runtime.RuntimeContract;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * DualBufferOperator provides the declaration of the methods used by the SQL Engine to move input rows into the function.
 */
public interface DualBufferOperator {

    /**
     * The execute method is called once per AMP with the respective partition rows on that AMP.
     * When the table function is called with the PARTITION BY clause, it's called once per partition.
     *
     * @param context RuntimeContract containing information about the data flow.
     * @param inputs  Array of RawResultSet for input to the function.
     * @param outputs Array of RawResultSet for output to the function.
     * @throws SQLException
     */
    void execute(RuntimeContract context,
                 RawResultSet[] inputs,
                 RawResultSet[] outputs) throws SQLException;


    /**
     * Same functionality as execute from the BufferOperator interface, but only called on those table functions declared with the CONTRACTOR keyword.
     *
     * @param context RuntimeContract containing information about the data flow.
     * @param inputs  ResultSet for input to the function.
     * @param outputs ResultSet for output to the function.
     * @throws SQLException
     */
    void execute(RuntimeContract context,
                 ResultSet[] inputs,
                 ResultSet[] outputs) throws SQLException;

    /**
     * This method is called by the SQL Engine to find out the specific contract.
     * You can check the input and outputs to ensure they're at the request for the function.
     * Optionally, you may return an output row count to advise the Database of the number of rows being returned.
     *
     * @param context RuntimeContract containing information about the data flow.
     * @param inputs  Array of ResultSet for input to the function.
     * @param outputs Array of ResultSet for output to the function.
     * @return The output row count.
     * @throws SQLException
     */
    int contract(RuntimeContract context, ResultSet[] inputs, ResultSet[] outputs) throws SQLException;
}
