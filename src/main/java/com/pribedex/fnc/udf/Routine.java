package com.pribedex.fnc.udf;

import com.pribedex.fnc.JdbcDbs;
import com.pribedex.fnc.Parcel;
import com.pribedex.fnc.Request;
import com.pribedex.fnc.TeradataSqlException;
import com.pribedex.fnc.UDFArg_t;
import com.pribedex.fnc.data.DataType;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.SQLException;

/**
 * A representation for a UDF routine.
 * 
 * Provides operation:
 * <ul>
 * <li>unpackInputParameter to convert UDF parcel to Java arguments</li>
 * <li>invoke to call the routine</li>
 * <li>writeOutputValue to serialize the result</li>
 * </ul>
 * 
 * 
 */
public interface Routine {
	/**
	 * Number of arguments in input portion of the task
	 * 
	 * @return count
	 */
	public int getCountInputArguments();

	/**
	 * Number of arguments in output portion of the task
	 * 
	 * @return count
	 */
	public int getCountOutputArguments();

	/**
	 * Last position in argument array (different with input)
	 * 
	 * @return position
	 */
	public int getLastPosition();

	/**
	 * Start position of the input portion of argument array
	 * 
	 * @return position
	 */
	public int getStartPosition();

	/**
	 * Argument count to function call
	 * 
	 * @return count
	 */
	public int getParamCount();

	/**
	 * Serialize input to JAVA parameter
	 * 
	 * @throws IOException
	 * @throws TeradataSqlException
	 */
	public void unpackInputParameters(UDFArg_t[] types,
            boolean hasBlob, Parcel parcel, Parcel desc, Parcel lobReader, Parcel lobWriter, Object[] parms, DataType[] types2)
			throws IOException, TeradataSqlException, Exception;

	/**
	 * 
	 * @param method
	 * @param usefulParams
	 * @throws InvocationTargetException
	 * @throws IllegalAccessException 
	 * @throws SQLException 
	 * @throws NoSuchMethodException 
	 * @throws IOException 
	 */
	public void invoke(Method method, Object object, Object[] usefulParams)
			throws InvocationTargetException, IllegalAccessException, NoSuchMethodException, SQLException, IOException;

	/**
	 * 
	 * @param rw
	 * @param values
	 * @param col
	 * @throws IOException
	 * @throws TeradataSqlException
	 */
	public byte[] writeNullIndicatorAndException(Parcel rw,
			TeradataSqlException e, DataType[] types, Object[] values, int col) throws IOException, TeradataSqlException;

	/**
	 * 
	 * @throws SQLException
	 */
	public Parcel writeOutputValues(DataType[] types)
			throws IOException, TeradataSqlException, SQLException,Exception;

	/**
	 * May be null; Base returns null.
	 */
	public JdbcDbs getJdbcDbsObj();

	/**
	 * Releases routine resources; Base does nothing.
	 */
	public void close() throws IOException;

	/**
	 * Number of result-set arguments; Base reports 0.
	 */
	public int getCountResultSetArgument();

    /**
     * Fills system slots at the front of parms and types before user inputs; only routines with a
     * non-zero start position need it.
     */
    public void loadSystemParameters(Request req, Object[] parms, Class[] types,
            ClassLoader cl);
}
