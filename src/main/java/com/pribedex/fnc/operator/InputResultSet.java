/*
 * Presents the rows of one table-operator input stream as a read-only JDBC ResultSet. The cursor
 * methods next, first, nextIndicRow and nextIndicBlock all delegate to ReadRecord with streamno,
 * handing it the values array inherited from TeradataResultSet. The typed getters then read that
 * same array by 1-based column index, using args for each column's SQL type and names for error
 * messages. Each typed getter records the column's null state in wasNull before returning.
 * Failures surface as TeradataSqlException with code JT004 for a type mismatch, JT006 for a range
 * error, JT003 for an unsupported type and JT001 for any update call.
 */
package com.pribedex.fnc.operator;

import com.pribedex.fnc.ArgType;
import com.pribedex.fnc.TeradataSqlException;
import com.pribedex.fnc.UDFArg_t;
import com.pribedex.fnc.value.BlobValue;
import com.pribedex.fnc.value.DateValue;
import com.pribedex.fnc.value.DecimalValue;
import com.pribedex.fnc.value.MistmatchException;
import com.pribedex.fnc.value.RangeException;
import com.pribedex.fnc.value.StringValue;
import com.pribedex.fnc.value.TimeStampValue;
import com.pribedex.fnc.value.TimeValue;
import com.pribedex.fnc.value.Value;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Map;

/**
 * values, transValues, args and names are not declared here; they come from TeradataResultSet,
 * whose constructor receives args and names.
 */
public class InputResultSet extends TeradataResultSet {

	/**
	 * Null state of the most recent typed getter; every getter sets it on both the null and the
	 * non-null path, so a true left over from an earlier column does not leak into a later read.
	 */
	private boolean wasNull;
	/**
	 * Reader shared by all cursor methods; being final, the same reader serves this result set for
	 * its whole life.
	 */
	public final ReadRecord read;

	private boolean close;
	/**
	 * Passed on every ReadRecord call to select which input stream this result set reads.
	 */
	protected int streamno;

	private byte[] leftover = new byte[67000];
	/**
	 * No row is read here; reading starts with the first call to next, first or one of the
	 * nextIndic methods.
	 */
	public InputResultSet(int streamno, UDFArg_t[] args, ReadRecord read, String[] names) {
		super(args, names);
		this.read = read;
		this.streamno = streamno;
	} 

	@Override
	public boolean next() throws SQLException {
		// The result is ReadRecord's own; unlike the nextIndic variants, this path also hands over
		// transValues.
		return read.next(values, streamno, transValues);
	}

	/**
	 * @param buffer buffer
	 * @param length buffer size
	 * @return record status, or -1 when no record was read
	 * @throws SQLException
	 */
	public int nextIndicRow(byte[] buffer, int length) throws SQLException {
		// One-element array used as an out parameter, since Java has no by-reference int:
		// ReadRecord writes the record status into status[0], which is returned only when a record
		// was read; otherwise -1, so callers must treat -1 as the end and not as a status.
		int[] status = new int[1];
		if (read.next(values, streamno, buffer, length, status)) {
			return status[0];
		} else {
			return -1;
		}
	}

	/**
	 * @param buffer buffer
	 * @param length buffer size
	 * @return record status, or -1 when no block was read
	 * @throws SQLException
	 */
	public int nextIndicBlock(byte[] buffer, int length) throws SQLException {
		// Same out-parameter pattern as nextIndicRow, but delegating to ReadRecord.nextBlock
		// instead of next.
		int[] status = new int[1];
		if (read.nextBlock(values, streamno, buffer, length, status)) {
			return status[0];
		} else {
			return -1;
		}
	}

	//rewind
	@Override
	public boolean first() throws SQLException {
		// The rewind result comes straight from ReadRecord for this stream; values is not passed,
		// so the current column values are not touched by this call.
		return read.first(streamno);
	}

	@Override
	public void close() throws SQLException {
		this.close = true;
	}

	@Override
	public boolean wasNull() throws SQLException {
		return wasNull;
	}

	@Override
	public String getString(int columnIndex) throws SQLException {
		// Column indices are 1-based as in JDBC; values, args and names are all read at
		// columnIndex - 1, so column 1 is element 0.
		check(columnIndex, values.length);
		final Value value = values[columnIndex - 1];
		if (value.isNull()) {
			wasNull = true;
			return null;
		}
		wasNull = false;
		// The branch is chosen from args, the declared column type, and the cast below relies on
		// that type matching the Value stored for the column.
		switch (args[columnIndex - 1]) {
		//string
		case PclcharVar:
			// Character columns return the raw string. Every other non-null type goes through
			// String.valueOf; null values return a Java null and set wasNull above.
			return ((StringValue) value).getValue();
		default:
			// For example, a Value whose getObject returns the Integer 42 yields the string "42".
			return String.valueOf(value.getObject());
		}
	}

	@Override
	public boolean getBoolean(int columnIndex) throws SQLException {
		check(columnIndex, values.length);
		final Value value = values[columnIndex - 1];

		// JDBC convention: SQL null maps to false here and to 0 in the numeric getters, so callers
		// must check wasNull to tell a null from a real false or 0.
		if (value.isNull()) {
			wasNull = true;
			return false;
		}
		wasNull = false;
		// Conversion is left to Value.getBoolean; a MistmatchException becomes JT004 through
		// mismatch, naming the column and its SQL type.
		try {
			return value.getBoolean();
		} catch (MistmatchException e) {
			throw mismatch(boolean.class, columnIndex);
		}
	}

	@Override
	public byte getByte(int columnIndex) throws SQLException {
		check(columnIndex, values.length);
		final Value value = values[columnIndex - 1];

		if (value.isNull()) {
			wasNull = true;
			return 0;
		}
		wasNull = false;
		try {
			return value.getByte();
		} catch (MistmatchException e) {
			throw mismatch(byte.class, columnIndex);
		} catch (RangeException e) {
			// Unlike getBoolean and getDouble, the integer getters also catch RangeException from
			// the Value and report it as JT006 with an empty message, kept apart from the JT004
			// mismatch.
			throw new TeradataSqlException("JT006", "");
		}
	}

	@Override
	public short getShort(int columnIndex) throws SQLException {
		check(columnIndex, values.length);
		final Value value = values[columnIndex - 1];

		if (value.isNull()) {
			wasNull = true;
			return 0;
		}
		wasNull = false;
		// getShort, getInt and getLong repeat getByte's mapping; only the target type named in the
		// JT004 message changes.
		try {
			return value.getShort();
		} catch (MistmatchException e) {
			throw mismatch(short.class, columnIndex);
		} catch (RangeException e) {
			throw new TeradataSqlException("JT006", "");
		}
	}

	@Override
	public int getInt(int columnIndex) throws SQLException {
		check(columnIndex, values.length);
		final Value value = values[columnIndex - 1];

		if (value.isNull()) {
			wasNull = true;
			return 0;
		}
		wasNull = false;
		try {
			return value.getInt();
		} catch (MistmatchException e) {
			throw mismatch(int.class, columnIndex);
		} catch (RangeException e) {
			throw new TeradataSqlException("JT006", "");
		}
	}

	@Override
	public long getLong(int columnIndex) throws SQLException {
		check(columnIndex, values.length);
		final Value value = values[columnIndex - 1];

		if (value.isNull()) {
			wasNull = true;
			return 0;
		}
		wasNull = false;
		try {
			return value.getLong();
		} catch (MistmatchException e) {
			throw mismatch(long.class, columnIndex);
		} catch (RangeException e) {
			throw new TeradataSqlException("JT006", "");
		}
	}

	@Override
	public float getFloat(int columnIndex) throws SQLException {
		// Null handling, wasNull and errors all come from getDouble, so a mismatch message names
		// getDouble and java type double. The narrowing cast has no range check: 1e300 becomes
		// Float.POSITIVE_INFINITY and 1e-50 becomes 0.0f.
		return (float)getDouble(columnIndex);
	}

	@Override
	public double getDouble(int columnIndex) throws SQLException {		
		check(columnIndex, values.length);
		final Value value = values[columnIndex - 1];

		if (value.isNull()) {
			wasNull = true;			
			return 0d;
		}
		wasNull = false;
		// Only a type mismatch is reported here; there is no JT006 path as in the integer getters.
		try {
			return value.getDouble();
		} catch (MistmatchException e) {
			throw mismatch(double.class, columnIndex);
		} 
	}

	@Override
	public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException {
		// Throws the unchecked UnsupportedOperationException, not SQLException, so a catch block
		// for SQLException will not see it; getBigDecimal(int) is the supported form.
		throw new UnsupportedOperationException();
	}

	@Override
	public byte[] getBytes(int columnIndex) throws SQLException {
		// Also unchecked, like the scale overload of getBigDecimal.
		throw new UnsupportedOperationException();
	}

	@Override
	public java.sql.Date getDate(int columnIndex) throws SQLException {
		check(columnIndex, values.length);
		final Value value = values[columnIndex - 1];
		if (value.isNull()) {
			wasNull = true;
			return null;
		}

		wasNull = false;
		final ArgType type = args[columnIndex - 1];
		// Only Pcldate columns convert; any other type, timestamps included, is reported as JT004
		// rather than converted.
		switch (type) {
		case Pcldate:
			return ((DateValue)value).getValue();
			
		default:
			throw mismatch(Date.class, columnIndex);
			
		}
	}

	@Override
	public java.sql.Time getTime(int columnIndex) throws SQLException {

		check(columnIndex, values.length);
		final Value value = values[columnIndex - 1];

		if (value.isNull()) {
			wasNull = true;
			return null;
		}

		wasNull = false;
		final ArgType type = args[columnIndex - 1];
		// Both time types are read as TimeValue; every other type gives JT004.
		switch (type) {
		case Pclansitime:
		case Pcltime:
			return ((TimeValue)value).getValue();
		default:
			throw mismatch(Time.class, columnIndex);
		}
	}

	@Override
	public java.sql.Timestamp getTimestamp(int columnIndex) throws SQLException {
		check(columnIndex, values.length);
		final Value value = values[columnIndex - 1];

		if (value.isNull()) {
			wasNull = true;
			return null;
		}
		wasNull = false;
		final ArgType type = args[columnIndex - 1];
		// Only Pclansitimestamp is accepted; a date or time column is not widened to a Timestamp.
		switch (type) {

		case Pclansitimestamp:
			return ((TimeStampValue)value).getValue();
		default:
			throw mismatch(Timestamp.class, columnIndex);
		}
	}	

	@Override
	public java.io.InputStream getAsciiStream(int columnIndex) throws SQLException {
		// Thrown before any index check, so even an invalid columnIndex gets this JT003 error,
		// worded "data type java.io.InputStream is not supported for table operators".
		throw new TeradataSqlException("JT003",
				MessageFormat.format("data type {0} is not supported for table operators", InputStream.class.getName()));
	}

	@Override
	public java.io.InputStream getUnicodeStream(int columnIndex) throws SQLException {
		throw new TeradataSqlException("JT003",
				MessageFormat.format("data type {0} is not supported for table operators", InputStream.class.getName()));
	}

	@Override
	public java.io.InputStream getBinaryStream(int columnIndex)	throws SQLException {
		throw new TeradataSqlException("JT003",
				MessageFormat.format("data type {0} is not supported for table operators", InputStream.class.getName()));
	}

	@Override
	public Object getObject(int columnIndex) throws SQLException {
		check(columnIndex, values.length);
		if (values[columnIndex - 1] == null){
			wasNull = true;
		}else{
			wasNull = values[columnIndex - 1].isNull();
		}
		// Unlike the typed getters, there is no ArgType switch here: the Value's own getObject
		// result is returned unconverted, so any column type can be read this way.
		return values[columnIndex - 1].getObject();
	}

	@Override
	public Reader getCharacterStream(int columnIndex) throws SQLException {
		throw new TeradataSqlException("JT003",
				MessageFormat.format("data type {0} is not supported for table operators", Reader.class.getName()));
	}

	@Override
	public BigDecimal getBigDecimal(int columnIndex) throws SQLException {

		check(columnIndex, values.length);
		final Value value = values[columnIndex - 1];

		if (value.isNull()) {
			wasNull = true;
			return null;
		}
		wasNull = false;

		ArgType type = args[columnIndex - 1];
		// Only Pcldec columns convert; an integer or float column is not promoted to BigDecimal
		// and gives JT004.
		switch (type) {
		case Pcldec:
			return ((DecimalValue)value).getValue();
		default:
			throw mismatch(BigDecimal.class, columnIndex);
		}
	}

	@Override
	public Blob getBlob(int columnIndex) throws SQLException {
		check(columnIndex, values.length);
		final Value value = values[columnIndex - 1];

		if (value.isNull()) {
			wasNull = true;
			return null;
		}
		wasNull = false;

		ArgType type = args[columnIndex - 1];
		// Only PclBlob columns are accepted, and the Blob comes from BlobValue.getBlob.
		switch (type) {
		case PclBlob:
			return ((BlobValue)value).getBlob();
		default:
			throw mismatch(Blob.class, columnIndex);
		}
	}

	@Override
	public void updateNull(int columnIndex) throws SQLException {
		// Every update method from here through updateArray rejects the call with JT001 and the
		// same message, whatever the column or value.
		throw new TeradataSqlException("JT001", "put* methods unsupported for input ResultSet");
	}

	@Override
	public void updateBoolean(int columnIndex, boolean x) throws SQLException {
		throw new TeradataSqlException("JT001", "put* methods unsupported for input ResultSet");		
	}

	@Override
	public void updateByte(int columnIndex, byte x) throws SQLException {
		throw new TeradataSqlException("JT001", "put* methods unsupported for input ResultSet");				
	}

	@Override
	public void updateShort(int columnIndex, short x) throws SQLException {
		throw new TeradataSqlException("JT001", "put* methods unsupported for input ResultSet");				
	}

	@Override
	public void updateInt(int columnIndex, int x) throws SQLException {
		throw new TeradataSqlException("JT001", "put* methods unsupported for input ResultSet");				
	}

	@Override
	public void updateLong(int columnIndex, long x) throws SQLException {
		throw new TeradataSqlException("JT001", "put* methods unsupported for input ResultSet");				
	}

	@Override
	public void updateFloat(int columnIndex, float x) throws SQLException {
		throw new TeradataSqlException("JT001", "put* methods unsupported for input ResultSet");				
	}

	@Override
	public void updateDouble(int columnIndex, double x) throws SQLException {
		throw new TeradataSqlException("JT001", "put* methods unsupported for input ResultSet");				
	}

	@Override
	public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException {
		throw new TeradataSqlException("JT001", "put* methods unsupported for input ResultSet");				
	}

	@Override
	public void updateString(int columnIndex, String x) throws SQLException {
		throw new TeradataSqlException("JT001", "put* methods unsupported for input ResultSet");				
	}

	@Override
	public void updateBytes(int columnIndex, byte[] x) throws SQLException {
		throw new TeradataSqlException("JT001", "put* methods unsupported for input ResultSet");				
	}

	@Override
	public void updateDate(int columnIndex, Date x) throws SQLException {
		throw new TeradataSqlException("JT001", "put* methods unsupported for input ResultSet");				
	}

	@Override
	public void updateTime(int columnIndex, Time x) throws SQLException {
		throw new TeradataSqlException("JT001", "put* methods unsupported for input ResultSet");				
	}

	@Override
	public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException {
		throw new TeradataSqlException("JT001", "put* methods unsupported for input ResultSet");				
	}

	@Override
	public void updateAsciiStream(int columnIndex, InputStream x, int length) throws SQLException {
		throw new TeradataSqlException("JT001", "put* methods unsupported for input ResultSet");				
	}

	@Override
	public void updateBinaryStream(int columnIndex, InputStream x, int length) throws SQLException {
		throw new TeradataSqlException("JT001", "put* methods unsupported for input ResultSet");				
	}

	@Override
	public void updateCharacterStream(int columnIndex, Reader x, int length) throws SQLException {
		throw new TeradataSqlException("JT001", "put* methods unsupported for input ResultSet");				
	}

	@Override
	public void updateObject(int columnIndex, Object x, int scaleOrLength)
			throws SQLException {
		throw new TeradataSqlException("JT001", "put* methods unsupported for input ResultSet");				

	}

	@Override
	public void updateObject(int columnIndex, Object x) throws SQLException {
		throw new TeradataSqlException("JT001", "put* methods unsupported for input ResultSet");				
	}

	@Override
	public void insertRow() throws SQLException {
		// The row-editing methods throw the unchecked UnsupportedOperationException instead of a
		// SQLException.
		throw new UnsupportedOperationException();
	}

	@Override
	public void updateRow() throws SQLException {
		throw new UnsupportedOperationException();
	}

	@Override
	public void deleteRow() throws SQLException {
		throw new UnsupportedOperationException();
	}

	@Override
	public void refreshRow() throws SQLException {
		throw new UnsupportedOperationException();
	}

	@Override
	public void cancelRowUpdates() throws SQLException {
		throw new UnsupportedOperationException();		
	}

	@Override
	public void moveToInsertRow() throws SQLException {
		throw new UnsupportedOperationException();		
	}

	@Override
	public void moveToCurrentRow() throws SQLException {
		throw new UnsupportedOperationException();		
	}

	@Override
	public Object getObject(int columnIndex, Map<String, Class<?>> map)
			throws SQLException {
		throw new UnsupportedOperationException();
	}

	@Override
	public Ref getRef(int columnIndex) throws SQLException {
		// Ref, Clob, Array and URL getters report JT003 with the type's class name, in the same
		// way as the stream getters.
		throw new TeradataSqlException("JT003",
				MessageFormat.format("data type {0} is not supported for table operators", Ref.class.getName()));
	}

	@Override
	public Clob getClob(int columnIndex) throws SQLException {
		throw new TeradataSqlException("JT003",
				MessageFormat.format("data type {0} is not supported for table operators", Clob.class.getName()));
	}

	@Override
	public Array getArray(int columnIndex) throws SQLException {
		throw new TeradataSqlException("JT003",
				MessageFormat.format("data type {0} is not supported for table operators", Array.class.getName()));
	}

	@Override
	public Object getObject(String colName, Map<String, Class<?>> map)
			throws SQLException {
		throw new UnsupportedOperationException();
	}

	@Override
	public Date getDate(int columnIndex, Calendar cal) throws SQLException {
		// The Calendar overloads are unsupported; the calendar-free getDate, getTime and
		// getTimestamp work for their matching column types.
		throw new UnsupportedOperationException();
	}

	@Override
	public Time getTime(int columnIndex, Calendar cal) throws SQLException {
		throw new UnsupportedOperationException();
	}

	@Override
	public Timestamp getTimestamp(int columnIndex, Calendar cal)
			throws SQLException {
		throw new UnsupportedOperationException();
	}

	@Override
	public URL getURL(int columnIndex) throws SQLException {
		throw new TeradataSqlException("JT003",
				MessageFormat.format("data type {0} is not supported for table operators", URL.class.getName()));
	}

	@Override
	public void updateRef(int columnIndex, Ref x) throws SQLException {
		throw new TeradataSqlException("JT001", "put* methods unsupported for input ResultSet");				
	}

	@Override
	public void updateBlob(int columnIndex, Blob x) throws SQLException {
		throw new TeradataSqlException("JT001", "put* methods unsupported for input ResultSet");				
	}

	@Override
	public void updateClob(int columnIndex, Clob x) throws SQLException {
		throw new TeradataSqlException("JT001", "put* methods unsupported for input ResultSet");				
	}

	@Override
	public void updateArray(int columnIndex, Array x) throws SQLException {
		throw new TeradataSqlException("JT001", "put* methods unsupported for input ResultSet");				
	}

	/**
	 * Builds the exception but does not throw it; callers write "throw mismatch(...)", which lets
	 * the compiler see that the getter ends there.
	 */
	private TeradataSqlException mismatch(Class<?> javaType, int columnIndex) {		
		// A null column name becomes an empty string, so the message shows name=''.
		String name = names[columnIndex - 1] == null ? "" : names[columnIndex -1];
		final ArgType type = args[columnIndex - 1];
		final String method = capitalize(javaType.getSimpleName());
		// In MessageFormat, '' is an escaped single quote, so the name appears quoted, and
		// columnIndex is formatted as a locale number, e.g. 1234 as 1,234 in an English locale.
		// getDate on unnamed column 2 yields "get… for column 2/(name='') failed: can not convert
		// sql type … to java type java.sql.Date", with the method part from capitalize applied to
		// "Date".
		final String message = MessageFormat.format(
				"get{0} for column {1}/(name=''{2}'') failed: can not convert sql type {3} to java type {4}", 
				method, columnIndex, name, type.getSqlName(), javaType.getName()
				);
		return new TeradataSqlException("JT004", message);
	}
	@Override
	public void updateNClob(int arg0, NClob arg1) throws SQLException {
	}
	@Override
	public void updateNClob(String arg0, NClob arg1) throws SQLException {
	}
	@Override
	public void updateNClob(String arg0, Reader arg1) throws SQLException {
	}
	@Override
	public void updateNClob(String arg0, Reader arg1, long arg2)
			throws SQLException {
	}
	@Override
	public void updateNClob(int arg0, Reader arg1) throws SQLException {
	}
	@Override
	public void updateNClob(int arg0, Reader arg1, long arg2)
			throws SQLException {
	}
	@Override
	public void updateClob(String arg0, Reader arg1) throws SQLException {
	}
	@Override
	public void updateClob(int arg0, Reader arg1) throws SQLException {
	}
	@Override
	public void updateBlob(int arg0, InputStream arg1) throws SQLException {
	}
	@Override
	public void updateClob(String arg0, Reader arg1, long arg2)
			throws SQLException {
	}
	@Override
	public void updateClob(int arg0, Reader arg1, long arg2)
			throws SQLException {
	}
	@Override
	public void updateBlob(String arg0, InputStream arg1, long arg2)
			throws SQLException {
	}
	@Override
	public void updateBlob(int arg0, InputStream arg1, long arg2)
			throws SQLException {
	}
	@Override
	public void updateCharacterStream(String arg0, Reader arg1)
			throws SQLException {
	}
	@Override
	public void updateCharacterStream(int arg0, Reader arg1)
			throws SQLException {
	}
	@Override
	public void updateBinaryStream(String arg0, InputStream arg1)
			throws SQLException {
	}
	@Override
	public void updateBinaryStream(int arg0, InputStream arg1)
			throws SQLException {
	}
	@Override
	public void updateAsciiStream(String arg0, InputStream arg1)
			throws SQLException {
	}
	@Override
	public void updateAsciiStream(int arg0, InputStream arg1)
			throws SQLException {
	}
	@Override
	public void updateNCharacterStream(int arg0, Reader arg1)
			throws SQLException {
	}
	@Override
	public void updateNCharacterStream(String arg0, Reader arg1)
			throws SQLException {
	}
	@Override
	public void updateCharacterStream(String arg0, Reader arg1, long arg2)
			throws SQLException {
	}
	@Override
	public void updateCharacterStream(int arg0, Reader arg1, long arg2)
			throws SQLException {
	}
	@Override
	public void updateBinaryStream(String arg0, InputStream arg1, long arg2)
			throws SQLException {
	}
	@Override
	public void updateBinaryStream(int arg0, InputStream arg1, long arg2)
			throws SQLException {
	}
	@Override
	public void updateAsciiStream(String arg0, InputStream arg1, long arg2)
			throws SQLException {
	}
	@Override
	public void updateAsciiStream(int arg0, InputStream arg1, long arg2)
			throws SQLException {
	}
	@Override
	public void updateNCharacterStream(int arg0, Reader arg1, long arg2)
			throws SQLException {
	}
	@Override
	public void updateNCharacterStream(String arg0, Reader arg1, long arg2)
			throws SQLException {
	}
	@Override
	public Reader getNCharacterStream(int arg0) throws SQLException {
		return null;
	}
	@Override
	public Reader getNCharacterStream(String arg0) throws SQLException {
		return null;
	}
	@Override
	public String getNString(int arg0) throws SQLException {
		return null;
	}
	@Override
	public String getNString(String arg0) throws SQLException {
		return null;
	}
	@Override
	public void updateNString(int arg0, String arg1) throws SQLException {
	}
	@Override
	public void updateNString(String arg0, String arg1) throws SQLException {
	}
	@Override
	public void updateSQLXML(String arg0, SQLXML arg1) throws SQLException {
	}
	@Override
	public void updateSQLXML(int arg0, SQLXML arg1) throws SQLException {
	}
	@Override
	public SQLXML getSQLXML(String arg0) throws SQLException {
		return null;
	}
	@Override
	public SQLXML getSQLXML(int arg0) throws SQLException {
		return null;
	}
	@Override
	public NClob getNClob(String arg0) throws SQLException {
		return null;
	}
	@Override
	public NClob getNClob(int arg0) throws SQLException {
		return null;
	}
	@Override
	public boolean isClosed() throws SQLException {
		return false;
	}
	@Override
	public int getHoldability() throws SQLException {
		return 0;
	}
	@Override
	public void updateRowId(String arg0, RowId arg1) throws SQLException {
	}
	@Override
	public void updateRowId(int arg0, RowId arg1) throws SQLException {
	}
	@Override
	public RowId getRowId(int arg0) throws SQLException {
		return null;
	}
	@Override
	public RowId getRowId(String arg0) throws SQLException {
		return null;
	}
	@Override
	public boolean isWrapperFor(Class<?> arg0) throws SQLException {
		return false;
	}
	@Override
	public <T> T unwrap(Class<T> arg0) throws SQLException {
		return null;
	}
	@Override
	public void updateBlob(String arg0, InputStream arg1) throws SQLException {
	}
	@Override
	public <T> T getObject(int arg0, Class<T> type) throws SQLException {
		return null;
	}
	@Override
	public <T> T getObject(String arg0, Class<T> type) throws SQLException {
		return null;
	}

}
