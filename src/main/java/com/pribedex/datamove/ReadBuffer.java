package com.pribedex.datamove;

import java.sql.SQLException;

/**
 * This interface provides access to the TD SQL-MM (Management of External Data)
 * framework for use by external data read API implementations. The API provides
 * access to the collection of passive data values that will be processed by the
 * read API. This interface provides a simple way to retrieve the passive data
 * values for the current row, and iterating through the data rows in order.
 * 
 */
public interface ReadBuffer {

    /**
     * Fills bytes and returns the count; export stops on -1.
     */
    int nextRowBuf(byte[] bytes) throws SQLException;

    int rowCount();

    String metadata() throws SQLException;
}
