package com.pribedex.fnc;

import java.io.IOException;
import java.sql.SQLException;

/**
 * Same operations as Context, but getVersion returns long here while Context returns int, so
 * implementations must widen the value.
 */
public interface ContextProvider {

    /**
     * Return the Context version.
     * 
     * @return Context version.
     */
    long getVersion();

    /**
     * Return the Context flags.
     * 
     * @return Context flags.
     */
    int getFlags();
    
    /**
     * Return the stored Java object.
     * 
     * @param index aggregation buffer index.
     * @return stored Java object.
     * @throws ClassNotFoundException
     * @throws SQLException
     */
    Object getObject( int index ) throws ClassNotFoundException, SQLException;

    /**
     * Store the given Java object into the PACK/UNPACK structure field of one
     * of the aggregation buffers.
     * 
     * @param index aggregation buffer index.
     * @param obj Java object to store in the structure field.
     * @throws java.io.IOException.
     * @throws java.sql.SQLException.
     */
    void setObject( int index, Object obj )
            throws java.io.IOException, java.sql.SQLException;

    
    
    /**
     * Allocate aggregation buffer based on the given size.
     * 
     * @param size aggregation buffer size
     * @throws java.io.IOException
     * @throws java.sql.SQLException
     */
    void initCtx( int size )
            throws java.io.IOException, java.sql.SQLException;

    /**
     * Initialize the aggregation buffer with the given Java object.
     * 
     */
    void initCtx( Object ptr )
            throws java.io.IOException, java.sql.SQLException;

    
    
    /**
     * Return the number of aggregation groups allocated for the query.
     * 
     * @return group number
     */
    long getGroupCount();

    /**
     * Return the number of rows in the current window
     * 
     * @return window size.
     */
    long getWindowSize();

    /**
     * Return the number of rows in the previous windows.
     * 
     * @return previous window size.
     */
    long getPreWindow();

    /**
     * Return the number of rows in the following windows.
     * 
     * @return following window size.
     */
    long getPostWindow();

    /**
     * Return the stored byte array of the given aggregation buffer.
     * 
     * @param index aggregation buffer index.
     * @return stored byte array.
     * @throws java.io.IOException
     * @throws java.sql.SQLException
     */
    byte[] getBytes( int index )
            throws java.io.IOException, java.sql.SQLException;

    /**
     * Store the given byte array into the specified aggregate buffer.
     * 
     * @param index aggregation buffer index.
     * @param buffer byte array to store in the buffer.
     * @throws java.io.IOException
     * @throws java.sql.SQLException.
     */
    void setBytes( int index, byte[] buffer )
            throws java.io.IOException, java.sql.SQLException;

}
