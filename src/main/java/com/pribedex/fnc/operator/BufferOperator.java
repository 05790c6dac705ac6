package com.pribedex.fnc.operator;

import com.pribedex.fnc.runtime.RuntimeContract;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * BufferOperator is implemented in all table functions and provides declaration of the method used by the SQL Engine to move input rows into the function.
 */
public interface BufferOperator {

    /**
     * The execute method is called once per AMP with the respective partition rows on that AMP for SYSTEM table functions.
     * When the table function is called with the PARTITION BY clause, it is called once per partition.
     * For API table functions, input is read out but output is not written back into an output buffer,
     * rather, it is written back using the ResultSet directly.
     *
     * @param context RuntimeContract containing information about the data flow.
     * @param inputs  Array of RawResultSet for input to the function.
     * @param outputs Array of RawResultSet for output to the function.
     * @throws SQLException Thrown if there are errors writing the output via the ResultSet.
     */
    public void execute(RuntimeContract context,
                        RawResultSet[] inputs,
                        RawResultSet[] outputs) throws SQLException;

    /**
     * This method is called by the SQL Engine to find out the specific contract.
     * You can check the input and outputs to ensure they're at the request for the function.
     * Optionally, you may return an output row count to advise the Database of the number of rows being returned.
     *
     * @param context  RuntimeContract containing information about the data flow.
     * @param inputs   Array of ResultSet for input to the function.
     * @param outputs  Array of ResultSet for output to the function.
     * @return The output row count.
     * @throws SQLException
     */
    public int contract(RuntimeContract context,
                        ResultSet[] inputs,
                        ResultSet[] outputs) throws SQLException;
}
