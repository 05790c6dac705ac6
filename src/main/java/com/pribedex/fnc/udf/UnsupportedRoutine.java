/*
 * Represents routine kinds that are not handled: each Routine method overridden here throws
 * UnsupportedOperationException, so sizing, unpacking, invoking or writing results fails at once.
 * Members inherited from Base keep Base's behaviour: close and loadSystemParameters do nothing,
 * getJdbcDbsObj returns null and getCountResultSetArgument returns 0, so those calls still
 * succeed.
 */
package com.pribedex.fnc.udf;

import com.pribedex.fnc.Parcel;
import com.pribedex.fnc.TeradataSqlException;
import com.pribedex.fnc.UDFArg_t;
import com.pribedex.fnc.data.DataType;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Unsupported flavours of routine.
 * 
 */
public class UnsupportedRoutine extends Base {

	@Override
	public int getCountInputArguments() {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getCountOutputArguments() {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getLastPosition() {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getParamCount() {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getStartPosition() {
		throw new UnsupportedOperationException();
	}

	/**
	 * invoke fails before the method or its arguments are touched.
	 */
	@Override
	public void invoke(Method mthd, Object udf, Object[] parms)
			throws InvocationTargetException, IllegalAccessException {
		throw new UnsupportedOperationException();
	}

	@Override
	public void unpackInputParameters(UDFArg_t[] types, boolean hasBlob,
			Parcel parcel, Parcel parcel1, Parcel parcel2, Parcel parcel3,
			Object[] parms, DataType[] types1) throws IOException,
			TeradataSqlException {
		throw new UnsupportedOperationException();
	}

	@Override
	public byte[] writeNullIndicatorAndException(Parcel parcel1,
			TeradataSqlException e, DataType[] types, Object[] values, int col) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Parcel writeOutputValues(DataType[] types) throws IOException,
			TeradataSqlException {
		throw new UnsupportedOperationException();
	}

}
