package com.pribedex.fnc;

import com.pribedex.fnc.data.DataType;
import com.pribedex.fnc.data.TArray;
import com.pribedex.fnc.operator.ArrayResultSet;
import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * Receives array data from the operators' result sets and holds it as an
 * Object array of the element type [Integer[], String[] etc].
 */
public class ArrayProvider implements Serializable {

	/**
	 * Must hold a TArray before either reader is called; both methods cast it without checking.
	 */
	private DataType arrayDescriptor = null;

	/**
	 * Null until the first read; afterwards holds the last result, which the next read reuses as
	 * its working array.
	 */
	private Object arrayValue = null;

	/**
	 * Reads a one-dimensional array from rows of (1-based index, value).
	 * 
	 * @param rsp
	 *            result set holding the index in column 1 and the value in column 2
	 * @throws SQLException
	 *             if the array is not one-dimensional or an index is invalid
	 */
	public void set_ResultSet(ResultSet rsp) throws SQLException {
		int startPos = 0;
		ResultSet rs = rsp;
		Object[] arr = null;
		int dimension = ((TArray) this.arrayDescriptor).numDimensions;
		ArgType dataType = ((TArray) this.arrayDescriptor)
				.elementDescriptor.getTypeInfo().getType();
		UDFArg_t desc = ((TArray) this.arrayDescriptor)
				.elementDescriptor.getTypeInfo();
		// Only one-dimensional arrays are read here; set_ResultSet_nD handles the other shapes.
		if (dimension != 1)
			throw new SQLException();
		switch (dataType) {
		case Pclint8:
			// A previously held array is reused and filled further, so calling this again merges
			// new rows into the old values; the cast then requires the held array to match the
			// element type.
			if (arrayValue == null)
				arrayValue = arr = new Byte[((TArray) this.arrayDescriptor)
						.totalNumElements];
			else
				arr = (Byte[]) arrayValue;
			break;
		case Pclint16:
			if (arrayValue == null)
				arrayValue = arr = new Short[((TArray) this.arrayDescriptor)
						.totalNumElements];
			else
				arr = (Short[]) arrayValue;
			break;
		case Pclint:
			if (arrayValue == null)
				arrayValue = arr = new Integer[((TArray) this.arrayDescriptor)
						.totalNumElements];
			else
				arr = (Integer[]) arrayValue;
			break;
		case Pclint64:
			if (arrayValue == null)
				arrayValue = arr = new Long[((TArray) this.arrayDescriptor)
						.totalNumElements];
			else
				arr = (Long[]) arrayValue;
			break;
		case PclFloat:
			if (arrayValue == null)
				arrayValue = arr = new Double[((TArray) this.arrayDescriptor)
						.totalNumElements];
			else
				arr = (Double[]) arrayValue;
			break;
		case Pcldec:
			if (arrayValue == null)
				arrayValue = arr = new BigDecimal[((TArray) this.arrayDescriptor)
						.totalNumElements];
			else
				arr = (BigDecimal[]) arrayValue;
			break;
		case PclNumber:
			if (arrayValue == null)
				arrayValue = arr = new BigDecimal[((TArray) this.arrayDescriptor)
						.totalNumElements];
			else
				arr = (BigDecimal[]) arrayValue;
			break;
		case Pcldate:
			if (arrayValue == null)
				arrayValue = arr = new Date[((TArray) this.arrayDescriptor)
						.totalNumElements];
			else
				arr = (Date[]) arrayValue;
			break;
		case PclcharFix:
		case PclcharVar:
			if (arrayValue == null)
				arrayValue = arr = new String[((TArray) this.arrayDescriptor)
						.totalNumElements];
			else
				arr = (String[]) arrayValue;
			break;
		case PclbyteFix:
		case PclbyteVar:
			// Byte elements get a preallocated byte[][]; each row later replaces its slot with the
			// array returned by getBytes.
			if (arrayValue == null)
				arrayValue = arr = new byte[((TArray) this.arrayDescriptor)
						.totalNumElements][((TArray) this.arrayDescriptor)
						.getTypeInfo().getDataSize()];
			else
				arr = (byte[][]) arrayValue;
			break;
		case PclPeriod:
		case PclUdt:
			if (arrayValue == null)
				arrayValue = arr = new Struct[((TArray) this.arrayDescriptor)
						.totalNumElements];
			else
				arr = (Struct[]) arrayValue;
			break;
		case PclIntervalDTH:
		case PclIntervalDTM:
		case PclIntervalDTS:
		case PclIntervalDay:
		case PclIntervalHTM:
		case PclIntervalHTS:
		case PclIntervalHour:
		case PclIntervalMTS:
		case PclIntervalMin:
		case PclIntervalMon:
		case PclIntervalSec:
		case PclIntervalYTM:
		case PclIntervalYear:
			if (arrayValue == null)
				arrayValue = arr = new String[((TArray) this.arrayDescriptor)
						.totalNumElements];
			else
				arr = (String[]) arrayValue;
			break;
		case Pclansitimezone:
			if (arrayValue == null)
				arrayValue = arr = new java.sql.Time[((TArray) this.arrayDescriptor)
						.totalNumElements];
			else
				arr = (java.sql.Time[]) arrayValue;
			break;
		case Pclansitime:
			if (arrayValue == null)
				arrayValue = arr = new java.sql.Time[((TArray) this.arrayDescriptor)
						.totalNumElements];
			else
				arr = (java.sql.Time[]) arrayValue;
			break;
		case Pclansitimestampzone:
			if (arrayValue == null)
				arrayValue = arr = new java.sql.Timestamp[((TArray) this.arrayDescriptor)
						.totalNumElements];
			else
				arr = (java.sql.Timestamp[]) arrayValue;
			break;
		case Pclansitimestamp:
			if (arrayValue == null)
				arrayValue = arr = new java.sql.Timestamp[((TArray) this.arrayDescriptor)
						.totalNumElements];
			else
				arr = (java.sql.Timestamp[]) arrayValue;
			break;
		case PclInterval:
			if (arrayValue == null)
				arrayValue = arr = new String[((TArray) this.arrayDescriptor)
						.totalNumElements];
			else
				arr = (String[]) arrayValue;
			break;
		// For an element type not listed here arr stays null, and the first row read fails on the
		// null array.
		default:
			break;
		}
		// Each row carries a 1-based index in column 1, so the element is stored at startPos-1;
		// rows may arrive in any order and a repeated index overwrites the earlier value.
		while (rs.next()) {
			startPos = rs.getInt(1);
			// An index is rejected when it is null or when startPos-1 exceeds totalNumElements; an
			// index equal to totalNumElements+1 passes this test yet lies past the end of the
			// array, and an index of 0 or below is not checked here.
			if (startPos-1 > ((TArray) this.arrayDescriptor)
					.totalNumElements||rs.wasNull())
				throw new SQLException();
			switch (dataType) {
			case Pclint8:
				byte b = rs.getByte(2);
				// The primitive getters return 0 for SQL NULL, so wasNull must be read right after
				// the get to tell a stored null from a real zero.
				arr[startPos - 1] = rs.wasNull() ? null : b;
				break;
			case Pclint16:
				short s = rs.getShort(2);
				arr[startPos - 1] = rs.wasNull() ? null : s;
				break;
			case Pclint:
				int i = rs.getInt(2);
				arr[startPos - 1] = rs.wasNull() ? null : i;
				break;
			case Pclint64:
				long l = rs.getLong(2);
				arr[startPos - 1] = rs.wasNull() ? null : l;
				break;
			case PclFloat:
				double d = rs.getDouble(2);
				arr[startPos - 1] = rs.wasNull() ? null : d;
				break;
			case Pcldec:
				BigDecimal raw = rs.getBigDecimal(2);
				// The value is rebuilt from the unscaled digits with the scale declared for the
				// element, so an unscaled value of 12345 with scale 2 gives 123.45. The digits go
				// through longValue, so an unscaled value wider than 64 bits keeps only its low 64
				// bits.
				BigDecimal bd = raw == null ? null : BigDecimal.valueOf(
						raw.unscaledValue().longValue(),
						desc.getScale());
				// wasNull is checked after getBigDecimal so a SQL NULL stores null whatever the
				// rebuilt value is.
				arr[startPos - 1] = rs.wasNull() ? null : bd;
				break;
			case PclNumber:
				// This cast means the method only works when the result set passed in is an
				// ArrayResultSet; any other ResultSet throws ClassCastException here.
				BigDecimal obd = ((ArrayResultSet)rs).getNumber(2);
				arr[startPos - 1] = rs.wasNull() ? null : obd;
				break;
			case Pcldate:
				Date dt = rs.getDate(2);
				arr[startPos - 1] = rs.wasNull() ? null : dt;
				break;
			case PclcharFix:
			case PclcharVar:
				String str = rs.getString(2);
				arr[startPos - 1] = rs.wasNull() ? null : str;
				break;
			case PclbyteFix:
			case PclbyteVar:
				byte[] byt = rs.getBytes(2);
				arr[startPos - 1] = rs.wasNull() ? null : byt;
				break;
			case PclPeriod:
			case PclUdt:
				Object o = rs.getObject(2);
				arr[startPos - 1] = rs.wasNull() ? null : (Struct)(o);
				break;
			case PclIntervalDTH:
			case PclIntervalDTM:
			case PclIntervalDTS:
			case PclIntervalDay:
			case PclIntervalHTM:
			case PclIntervalHTS:
			case PclIntervalHour:
			case PclIntervalMTS:
			case PclIntervalMin:
			case PclIntervalMon:
			case PclIntervalSec:
			case PclIntervalYTM:
			case PclIntervalYear:
				String stri = rs.getString(2);
				arr[startPos - 1] = rs.wasNull() ? null : stri;
				break;
			case Pclansitimezone:
			case Pclansitime:
				Object o1 = rs.getObject(2);
				arr[startPos - 1] = rs.wasNull() ? null : o1;
				break;
			case Pclansitimestampzone:
			case Pclansitimestamp:
				Object o3 = rs.getObject(2);
				arr[startPos - 1] = rs.wasNull() ? null : o3;
				break;
			case PclInterval:
				String sr = rs.getString(2);
				arr[startPos - 1] = rs.wasNull() ? null : sr;
				break;
			default:
				break;
			}
		}
		// The result length is the last index read minus the lower bound of the first dimension
		// plus one; with a lower bound of 1 and a last row at index 5 it holds 5 slots. startPos
		// is the index of the last row read, not the largest, so rows that arrive out of order can
		// shorten the result, and with no rows startPos stays 0.
		Object[] result = new Object[startPos - ((TArray) this.arrayDescriptor).arrayScope[0] + 1];
		// When defaultNull is false only the leading slots up to the last index read are kept;
		// when it is true the whole working array of totalNumElements slots becomes the result,
		// unfilled slots staying null.
		if (!((TArray) this.arrayDescriptor).defaultNull) {
			for (int l = 0; l < startPos - ((TArray) this.arrayDescriptor).arrayScope[0] + 1; l++) {
				result[l] = arr[l];
			}
		} else
			result = arr;
		arrayValue = result;
	}

	/**
	 * Reads a multi-dimensional array from rows of (index list, value), placing
	 * each value at the row-major offset of its mapped index.
	 * 
	 * @param resultSet
	 *            result set holding the index list in column 1 and the value in column 2
	 * @throws SQLException
	 *             if the array is one-dimensional or there are too many rows
	 */
	public void set_ResultSet_nD(ResultSet resultSet) throws SQLException {
		int count = 0;
		ResultSet rs = (ResultSet) resultSet;
		Object[] arr = null;
		int dimension = ((TArray) this.arrayDescriptor).numDimensions;
		ArgType dataType = ((TArray) this.arrayDescriptor)
				.elementDescriptor.getTypeInfo().getType();
		UDFArg_t desc = ((TArray) this.arrayDescriptor)
				.elementDescriptor.getTypeInfo();
		if (dimension == 1)
			throw new SQLException();
		switch (dataType) {
		case Pclint8:
			if (arrayValue == null)
				arrayValue = arr = new Byte[((TArray) this.arrayDescriptor)
						.totalNumElements];
			else
				arr = (Byte[]) arrayValue;
			break;
		case Pclint16:
			if (arrayValue == null)
				arrayValue = arr = new Short[((TArray) this.arrayDescriptor)
						.totalNumElements];
			else
				arr = (Short[]) arrayValue;
			break;
		case Pclint:
			if (arrayValue == null)
				arrayValue = arr = new Integer[((TArray) this.arrayDescriptor)
						.totalNumElements];
			else
				arr = (Integer[]) arrayValue;
			break;
		case Pclint64:
			if (arrayValue == null)
				arrayValue = arr = new Long[((TArray) this.arrayDescriptor)
						.totalNumElements];
			else
				arr = (Long[]) arrayValue;
			break;
		case PclFloat:
			if (arrayValue == null)
				arrayValue = arr = new Double[((TArray) this.arrayDescriptor)
						.totalNumElements];
			else
				arr = (Double[]) arrayValue;
			break;
		case Pcldec:
			if (arrayValue == null)
				arrayValue = arr = new BigDecimal[((TArray) this.arrayDescriptor)
						.totalNumElements];
			else
				arr = (BigDecimal[]) arrayValue;
			break;
		case PclNumber:
			if (arrayValue == null)
				arrayValue = arr = new BigDecimal[((TArray) this.arrayDescriptor)
						.totalNumElements];
			else
				arr = (BigDecimal[]) arrayValue;
			break;
		case Pcldate:
			if (arrayValue == null)
				arrayValue = arr = new Date[((TArray) this.arrayDescriptor)
						.totalNumElements];
			else
				arr = (Date[]) arrayValue;
			break;
		case PclcharFix:
		case PclcharVar:
			if (arrayValue == null)
				arrayValue = arr = new String[((TArray) this.arrayDescriptor)
						.totalNumElements];
			else
				arr = (String[]) arrayValue;
			break;
		case PclbyteFix:
		case PclbyteVar:
			if (arrayValue == null)
				arrayValue = arr = new byte[((TArray) this.arrayDescriptor)
						.totalNumElements][((TArray) this.arrayDescriptor)
						.getTypeInfo().getDataSize()];
			else {
				// copy the stored values into a fresh byte[][] working array
				Object[] values = (Object[]) arrayValue;
				byte[][] bytes = new byte[values.length][];
				for (int j = 0; j < values.length; j++)
					bytes[j] = (byte[]) values[j];
				arr = bytes;
			}
			break;
		case PclPeriod:
		case PclUdt:
			if (arrayValue == null)
				arrayValue = arr = new Struct[((TArray) this.arrayDescriptor)
						.totalNumElements];
			else
				arr = (Struct[]) arrayValue;
			break;
		case PclIntervalDTH:
		case PclIntervalDTM:
		case PclIntervalDTS:
		case PclIntervalDay:
		case PclIntervalHTM:
		case PclIntervalHTS:
		case PclIntervalHour:
		case PclIntervalMTS:
		case PclIntervalMin:
		case PclIntervalMon:
		case PclIntervalSec:
		case PclIntervalYTM:
		case PclIntervalYear:
			if (arrayValue == null)
				arrayValue = arr = new String[((TArray) this.arrayDescriptor)
						.totalNumElements];
			else
				arr = (String[]) arrayValue;
			break;
		case Pclansitimezone:
			if (arrayValue == null)
				arrayValue = arr = new java.sql.Time[((TArray) this.arrayDescriptor)
						.totalNumElements];
			else
				arr = (java.sql.Time[]) arrayValue;
			break;
		case Pclansitime:
			if (arrayValue == null)
				arrayValue = arr = new java.sql.Time[((TArray) this.arrayDescriptor)
						.totalNumElements];
			else
				arr = (java.sql.Time[]) arrayValue;
			break;
		case Pclansitimestampzone:
			if (arrayValue == null)
				arrayValue = arr = new java.sql.Timestamp[((TArray) this.arrayDescriptor)
						.totalNumElements];
			else
				arr = (java.sql.Timestamp[]) arrayValue;
			break;
		case Pclansitimestamp:
			if (arrayValue == null)
				arrayValue = arr = new java.sql.Timestamp[((TArray) this.arrayDescriptor)
						.totalNumElements];
			else
				arr = (java.sql.Timestamp[]) arrayValue;
			break;

		case PclInterval:
			if (arrayValue == null)
				arrayValue = arr = new String[((TArray) this.arrayDescriptor)
						.totalNumElements];
			else
				arr = (String[]) arrayValue;
			break;
		default:
			break;
		}
		while (rs.next()) {
			count++;
			// Column 1 holds the index list as a List of Integer, one entry per dimension.
			Integer[] index = ((List<Integer>) rs.getObject(1)).toArray(new Integer[0]);
			Integer[] remIndex=new Integer[index.length];
			// The indexes are first mapped to positions relative to each dimension's bounds, then
			// turned into one row-major offset into the flat array.
			this.unmappedToMappedIndex(index,remIndex,true) ;
			int unmappedToMappedIndex = this.indexToRMOffset( remIndex);
			// The row limit is checked after the offset is computed, so an offset out of range
			// still fails with ArrayIndexOutOfBoundsException before this test.
			if(count>((TArray) this.arrayDescriptor)
					.totalNumElements)
				throw new SQLException();
			switch (dataType) {
			case Pclint8:
				byte b = rs.getByte(2);
				arr[unmappedToMappedIndex] = rs.wasNull() ? null : b;
				break;
			case Pclint16:
				short s = rs.getShort(2);
				arr[unmappedToMappedIndex] = rs.wasNull() ? null : s;
				break;
			case Pclint:
				int i = rs.getInt(2);
				arr[unmappedToMappedIndex] = rs.wasNull() ? null : i;
				break;
			case Pclint64:
				long l = rs.getLong(2);
				arr[unmappedToMappedIndex] = rs.wasNull() ? null : l;
				break;
			case PclFloat:
				double d = rs.getDouble(2);
				arr[unmappedToMappedIndex] = rs.wasNull() ? null : d;
				break;
			case Pcldec:
				BigDecimal raw = rs.getBigDecimal(2);
				BigDecimal bd = raw == null ? null : BigDecimal.valueOf(
						raw.unscaledValue().longValue(),
						desc.getScale());
				arr[unmappedToMappedIndex] = rs.wasNull() ? null : bd;
				break;
			case PclNumber:
				BigDecimal obd = ((ArrayResultSet)rs).getNumber(2);
				arr[unmappedToMappedIndex] = rs.wasNull() ? null : obd;
				break;
			case Pcldate:
				Date dt = rs.getDate(2);
				arr[unmappedToMappedIndex] = rs.wasNull() ? null : dt;
				break;
			case PclcharFix:
			case PclcharVar:
				String str = rs.getString(2);
				arr[unmappedToMappedIndex] = rs.wasNull() ? null : str;
				break;
			case PclbyteFix:
			case PclbyteVar:
				byte[] byt = rs.getBytes(2);
				arr[unmappedToMappedIndex] = rs.wasNull() ? null : byt;
				break;
			case PclPeriod:
			case PclUdt:
				Object o = rs.getObject(2);
				arr[unmappedToMappedIndex] = rs.wasNull() ? null : o;
				break;
			case PclIntervalDTH:
			case PclIntervalDTM:
			case PclIntervalDTS:
			case PclIntervalDay:
			case PclIntervalHTM:
			case PclIntervalHTS:
			case PclIntervalHour:
			case PclIntervalMTS:
			case PclIntervalMin:
			case PclIntervalMon:
			case PclIntervalSec:
			case PclIntervalYTM:
			case PclIntervalYear:
				String stri = rs.getString(2);
				arr[unmappedToMappedIndex] = rs.wasNull() ? null : stri;
				break;
			case Pclansitimezone:
			case Pclansitime:
				Object o1 = rs.getObject(2);
				arr[unmappedToMappedIndex] = rs.wasNull() ? null : o1;
				break;
			case Pclansitimestampzone:
			case Pclansitimestamp:
				Object o3 = rs.getObject(2);
				arr[unmappedToMappedIndex] = rs.wasNull() ? null : o3;
				break;
			case PclInterval:
				String sr = rs.getString(2);
				arr[unmappedToMappedIndex] = rs.wasNull() ? null : sr;
				break;
			default:
				break;
			}
		}
		// Unlike the one-dimensional reader, the result length is the number of rows read, not the
		// highest offset, so when defaultNull is false only the first count row-major slots are
		// kept, whatever offsets the rows were written to.
		Object[] result = new Object[count];
		if (!((TArray) this.arrayDescriptor).defaultNull) {
			for (int l = 0; l < count; l++) {
				result[l] = arr[l];
			}
		} else
			result = arr;
		arrayValue = result;
	}

}
