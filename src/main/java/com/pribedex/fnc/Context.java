package com.pribedex.fnc;

import java.io.IOException;
import java.sql.SQLException;

/**
 * Aggregate Function Context APIs. This class defines Context APIs that are
 * available within Aggregate Function methods. These APIs allow you to
 * communicate with Teradata Database so that you can build aggregate functions
 * that take advantage of parallel processing capabilities of the Teradata
 * system.
 */
public abstract class Context {

    /**
     * SQLException vendor codes passed as the third argument with SQLState "TS000". These are
     * plain package-visible instance fields, not static constants.
     */
    int ERRUDFJAGRINITCTXOVFLW = 7843;
    /**
     * Raised by the index checks in ContextBase when an aggregation buffer index is neither 1 nor
     * 2.
     */
    int ERRUDFJAGRINTOUTRNG = 7844;
    /**
     * Raised by setObject when the native store returns -1 for a serialized object.
     */
    int ERRUDFJAGRSETOBJOVFLW = 7845;
    /**
     * Raised by setBytes when the native store returns -1 for a raw byte array.
     */
    int ERRUDFJAGRSETBYTESOVFLW  = 7847;

    /**
     * Return the stored Java object.
     * 
     * @param index aggregation buffer index.
     * @return stored Java object.
     * @throws ClassNotFoundException
     * @throws SQLException
     */
    public abstract Object getObject( int index )
            throws ClassNotFoundException, SQLException;

    /**
     * Return the Context flags.
     * 
     * @return Context flags.
     */
    abstract public int getFlags();

    /**
     * Return the Context version.
     * 
     * @return Context version.
     */
    abstract public int getVersion();

    /**
     * Initialize the Aggregate Buffer with the given Java object.
     * 
     */
    abstract public void initCtx( Object ptr )
            throws java.io.IOException, java.sql.SQLException;

    /**
     * Return the number of aggregation groups allocated for the query.
     * 
     * @return group number
     */
    abstract public long getGroupCount();

    /**
     * Return the number of rows in the current window
     * 
     * @return window size.
     */
    abstract public long getWindowSize();

    /**
     * Return the number of rows in the previous windows.
     * 
     * @return previous window size.
     */
    abstract public long getPreWindow();

    /**
     * Return the number of rows in the following windows.
     * 
     * @return following window size.
     */
    abstract public long getPostWindow();

    /**
     * Allocate byte aggregation buffer based on the given size.
     * 
     * @param size aggregate buffer size in bytes.
     * @throws java.io.IOException
     * @throws java.sql.SQLException.
     */
    abstract public void initCtx( int size )
            throws java.io.IOException, java.sql.SQLException;

    /**
     * Return the stored byte array of the given aggregation buffer.
     * 
     * @param index aggregation buffer index.
     * @return stored byte array.
     * @throws java.io.IOException
     * @throws java.sql.SQLException
     */
    abstract public byte[] getBytes( int index )
            throws java.io.IOException, java.sql.SQLException;

    /**
     * Store the given byte array into the specified aggregate buffer.
     * 
     * @param index aggregation buffer index.
     * @param buffer byte array to store in the buffer.
     * @throws java.io.IOException
     * @throws java.sql.SQLException.
     */
    abstract public void setBytes( int index, byte[] buffer )
            throws java.io.IOException, java.sql.SQLException;

    /**
     * Store the given Java object into the PACK/UNPACK structure field of one
     * of the aggregation buffers.
     * 
     * @param index aggregation buffer index.
     * @param obj Java object to store in the structure field.
     * @throws java.io.IOException.
     * @throws java.sql.SQLException.
     */
    abstract public void setObject( int index, Object obj )
            throws java.io.IOException, java.sql.SQLException;

    /**
     * Set the Context flags.
     * 
     * @param flag Context flags.
     */
    abstract protected void setFlags( int flag );

    /**
     * Set the Context version.
     * 
     * @param version Context version.
     */
    abstract protected void setVersion( int version );

    /**
     * Set the number of aggregation groups allocated for the query.
     * 
     * @param group_count group number.
     */
    abstract protected void setGroupCount( long group_count );

    /**
     * Set the number of rows in the current window
     * 
     * @param window_size window size.
     */
    abstract protected void setWindowSize( long window_size );

    /**
     * Set the number of rows in the previous windows
     * 
     * @param pre_window previous window size.
     */
    abstract protected void setPreWindow( long pre_window );

    /**
     * Set the number of rows in the following windows.
     * 
     * @param post_window following window size.
     */
    abstract protected void setPostWindow( long post_window );
}
