package com.pribedex.fnc;

import com.pribedex.fnc.data.DataType;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * <h1>Description</h1>
 * <p>Teradata array type. </p>
 *
 * <p> Teradata Array object is populated with an instance of the provider-specific ArrayProvider
 * that contains the array data.</p>
 */

public class Array implements java.sql.Array, Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Written and read by the custom writeObject and readObject below, so the provider must itself
     * be serializable.
     */
    private ArrayProvider array_provider; // remains valid between calls

    /**
     * Constructor
     * */
    public Array(ArrayProvider AP)
    {
        array_provider = AP;
    }

    /**
     * get Array element description
     * @return DataType of the array elements
     * */
    public DataType getElemDesc()
    {
        return array_provider.getElementDesc();
    }

    /**
     * Frees the resources of this array
     * */
    public void free() throws SQLException
    {
        array_provider.free();
    }

    /**
     * Retrieves the contents of the SQL ARRAY value designated by this
     * Array object in the form of an array in the Java programming language.
     *
     * @return array
     * */
    public Object getArray() throws TeradataSqlException
    {
        return array_provider.get_existing_Array();
    }

    /**
     * Retrieves all the elements from this array.
     *
     * @param map ignored
     * @return all array elements
     */
    public Object getArray(Map<String, Class<?>> map) throws SQLException
    {
        Object output = null;

        try
        {
            // -1, -1 asks the provider for all elements.
            output = array_provider.get_Array (-1, -1);
        }
        catch (Exception e)
        {
            // Only an exception whose class is exactly SQLException is rethrown as is. Subclasses
            // such as TeradataSqlException, and any other failure, are replaced by a generic
            // SQLException with state TS000 and code 9743, and the original cause is dropped.
            if (e.getClass () == SQLException.class)
                throw (SQLException)e;
            else
                throw new SQLException ("Array.getArray(Map<String, Class<?>> map) Failed to retrieve elements of the array.", "TS000", 9743);
        }

        return output;
    }

    /**
     * Retrieves all the elements from offset position through offset+count-1 from this array.
     * Note: to retrieve all elements, use index=-1
     *
     * @param index
     * @param count
     * @return part of array elements
     */
    public Object getArray (long index, int count) throws SQLException
    {
        Object output = null;

        try
        {
            output = array_provider.get_Array (index, count);
        }
        catch (Exception e)
        {
            if (e.getClass () == SQLException.class)
                throw (SQLException)e;
            else
                throw new SQLException ("Array.getArray(long index, int count) Failed to retrieve elements of the array.", "TS000", 9743);
        }

        return output;
    }

    /**
     * Retrieves all the elements from offset, inclusive, through
     * offset+count-1, inclusive, from this array.
     *
     * @param index
     * @param count
     * @param map ignored
     * @return part of array elements
     */
    public Object getArray (long index, int count, Map<String, Class<?>> map) throws SQLException
    {
        Object output = null;

        try
        {
            // The map argument is never used, so no custom type mapping is applied.
            output = array_provider.get_Array (index, count);
        }
        catch (Exception e)
        {
            if (e.getClass () == SQLException.class)
                throw (SQLException)e;
            else
                throw new SQLException ("Array.getArray(long index, int count, Map<String, Class<?>> map) Failed to retrieve elements of the array.", "TS000", 9743);
        }

        return output;
    }

    public int getBaseType() throws TeradataSqlException
    {
        return array_provider.get_BaseType();
    }

    /**
     * Gets the Teradata Array element type name, e.g. "INTEGER"
     *
     * @return name of the Teradata element type
     */
    public String getBaseTypeName() throws SQLException
    {
        String output = array_provider.get_BaseTypeName();

        // A null or empty name is treated as failure. The message text names getArray even though
        // this is getBaseTypeName.
        if (output == null || output.equals (""))
            throw new SQLException ("Array.getArray(long index, int count, Map<String, Class<?>> map) Array type name could not be retrieved.", "TS000", 9743);

        return output;
    }

    public ResultSet getResultSet() throws SQLException
    {
        ResultSet output = null;

        try
        {
            // -1, -1 means all elements, the same as in getArray.
            output = array_provider.get_ResultSet (-1, -1);
        }
        catch (Exception XF)
        {
            if (XF.getClass () == SQLException.class)
                throw (SQLException)XF;
            else
                throw new SQLException ("Array.getResultSet() Failed to retrieve elements of the array.", "TS000", 9743);
        }

        return output;
    }

    public ResultSet getResultSet(Map<String, Class<?>> map) throws SQLException
    {
        ResultSet output = null;

        try
        {
            output = array_provider.get_ResultSet (-1, -1);
        }
        catch (Exception XF)
        {
            if (XF.getClass () == SQLException.class)
                throw (SQLException)XF;
            else
                throw new SQLException ("Array.getResultSet(Map<String, Class<?>> map) Failed to retrieve elements of the array.", "TS000", 9743);
        }

        return output;
    }

    public ResultSet getResultSet(long index, int count) throws SQLException
    {
        ResultSet output = null;

        try
        {
            output = array_provider.get_ResultSet (index, count);
        }
        catch (Exception XF)
        {
            if (XF.getClass () == SQLException.class)
                throw (SQLException)XF;
            else
                throw new SQLException ("Array.getResultSet(long index, int count) Failed to retrieve elements of the array.", "TS000", 9743);
        }

        return output;
    }

    public ResultSet getResultSet(long index, int count, Map<String, Class<?>> map) throws SQLException
    {
        ResultSet output = null;

        try
        {
            output = array_provider.get_ResultSet (index, count);
        }
        catch (Exception XF)
        {
            if (XF.getClass () == SQLException.class)
                throw (SQLException)XF;
            else
                throw new SQLException ("Array.getResultSet(long index, int count, Map<String, Class<?>> map) Failed to retrieve elements of the array.", "TS000", 9743);
        }

        return output;
    }

    public ResultSet getResultSet_nD() throws Exception
    {
        List <Integer> labels_list = new ArrayList <Integer> ();
        List <Integer> masterIndex_list = new ArrayList <Integer> ();

        // Empty label and index lists with false request the whole multi-dimensional array. The
        // overload below passes true so the given partition is used.
        return array_provider.get_ResultSet_nD(labels_list, masterIndex_list, false);
    }

    /**
     * Returns a ResultSet object that contains the elements of the Array
     * ***applicable only for multi-dimensional arrays*** Call to retrieve ResultSet will have the data filled with data found within the
     * specified labels and masterIndex partition.
     * @param labels
     * @param masterIndex
     * @return ResultSet with the array elements
     */
    public ResultSet getResultSet_nD(List <Integer> labels, List <Integer> masterIndex) throws Exception
    {
        return array_provider.get_ResultSet_nD(labels, masterIndex, true);
    }

    public int getNumDimensions() throws SQLException
    {
        int dim = array_provider.get_NumDimensions ();

        // A negative count from the provider means the lookup failed. Zero is passed through
        // unchanged.
        if (dim < 0)
        {
            throw new SQLException ("Array.getNumDimensions() Failed to retrieve number of Array dimensions.", "TS000", 9743);
        }

        return dim;
    }

    /**
     * Get empty array object of the specific size to initialize the
     * the InOut array parameter of a SQL procedure for setArray().
     */
    public static Array getXSPInoutArrayForNull(int size) throws Exception
    {
        return ArrayProvider.get_XSPInOutArray(size);
    }

    /**
     * Get empty array for UDF output variables for setArray()
     * @return empty output array
     * @throws Exception
     */
    public static Array getUDFOutputArray() throws Exception
    {
        return ArrayProvider.get_UDFOutputArray();
    }

    /**
     * Set a SQL array for a UDF or stored procedure
     * @param arrayIn array of objects
     */
    public void setArray(Object arrayIn, long index, int count) throws SQLException
    {
        array_provider.set_Array (arrayIn, index, count);
    }

    public void setArray_nD(Object arrayIn, List <Integer> labels, List <Integer> masterIndex) throws SQLException
    {
        array_provider.set_Array_nD(arrayIn, labels, masterIndex);
    }

    /**
     * Set a SQL array for a UDF or stored procedure from a result set
     * @param rs array elements as a result set
     */
    public void setResultSet(ResultSet rs) throws SQLException
    {
        array_provider.set_ResultSet (rs);
    }

    public void setResultSet_nD(ResultSet rs) throws SQLException
    {
        array_provider.set_ResultSet_nD(rs);
    }

    // Custom serialization method
    private void writeObject(ObjectOutputStream out) throws IOException
    {
        // The provider is written again explicitly after the default fields. readObject must read
        // it back in the same order.
        out.defaultWriteObject ();
        out.writeObject (array_provider);
    }

    // Custom deserialization method
    private void readObject(ObjectInputStream in)
     throws IOException, ClassNotFoundException
    {
        in.defaultReadObject ();
        array_provider = (ArrayProvider) in.readObject ();
    }
}
