/*
 * Collects one output row as typed column values and hands it to a WriteRecord. Each update method
 * passes the 1-based column index to the inherited check, looks up the column's declared ArgType
 * in args, and stores the Java value into the matching Value holder in values. A Java type that
 * does not fit the column's SQL type raises a JT004 error built by mismatch. insertRow passes the
 * whole values array to write, while insertIndicRow and insertIndicBlock forward already-encoded
 * bytes and never touch values. Read-side methods throw JT001, and close releases the holders, so
 * it must follow the last update and insert.
 */
package com.pribedex.fnc.operator;

import com.pribedex.fnc.ArgType;
import com.pribedex.fnc.TeradataSqlException;
import com.pribedex.fnc.UDFArg_t;
import com.pribedex.fnc.value.BlobValue;
import com.pribedex.fnc.value.ByteFixValue;
import com.pribedex.fnc.value.ByteVarValue;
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
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class represents the output Result Set. It has same structure as the
 * TeradataResultSet plus the writer interface to write the records by using
 * TNS. It has the methods of updateXXX().
 */
public final class OutputResultSet  extends TeradataResultSet{
	
	/** Logger */
    private static final Logger log = LoggerFactory.getLogger(OutputResultSet.class);

	/** write record of TNS. @see WriteRecord*/
	public final WriteRecord write;
	
	private boolean close;
	/**
	 * Cached once in the constructor so each update tests a field instead of querying the logger;
	 * a log level changed later is not seen by this instance.
	 */
	private final boolean debug;

	/**
	 * ndtypes and names go to TeradataResultSet, which supplies the args, values and names arrays
	 * used below; write is the sink that every insert method calls.
	 */
	public OutputResultSet(UDFArg_t[] ndtypes, WriteRecord write, String[] names) {
		super(ndtypes, names);
		this.debug = log.isDebugEnabled();
		this.write = write;
	}

	@Override
	public boolean next() throws SQLException {
		// An output set has no cursor: rows are built with the update methods and pushed with
		// insertRow, so forward navigation is refused with JT001.
		throw new TeradataSqlException("JT001", "next method unsupported for output ResultSet");
	}

	@Override
	public void close() throws SQLException {
		// Character holders get clearValues before the slot is dropped, while other types only
		// lose the reference. The guard skips the loop when values is null or empty.
		close = true;
		if (values != null && values.length > 0) {
			for (int i = 0; i < values.length; i++) {
				ArgType type = args[i];
				switch (type) {
				case PclcharFix:
				case PclcharVar:
					((StringValue) values[i]).clearValues();
					break;
				default:
					break;
				}
				// After this every slot is null, so any later update or insertRow on this instance
				// would dereference a null holder.
				values[i] = null;
			}
		}
	}

	@Override
	public boolean wasNull() throws SQLException {
		// Null state is write-only here: updateNull and updateObject(null) set it, but it can
		// never be read back.
		throw new TeradataSqlException("JT001", "wasNull method unsupported for output ResultSet");
	}

	@Override
	public String getString(int columnIndex) throws SQLException {
		// Each getter for a column throws JT001 with the same message, so a caller that needs a
		// written value must keep its own copy.
		throw new TeradataSqlException("JT001", "get* methods unsupported for output ResultSet");
	}

	@Override
	public boolean getBoolean(int columnIndex) throws SQLException {
		throw new TeradataSqlException("JT001", "get* methods unsupported for output ResultSet");
	}

	@Override
	public byte getByte(int columnIndex) throws SQLException {
		throw new TeradataSqlException("JT001", "get* methods unsupported for output ResultSet");
	}

	@Override
	public short getShort(int columnIndex) throws SQLException {
		throw new TeradataSqlException("JT001", "get* methods unsupported for output ResultSet");
	}

	@Override
	public int getInt(int columnIndex) throws SQLException {
		throw new TeradataSqlException("JT001", "get* methods unsupported for output ResultSet");
	}

	@Override
	public long getLong(int columnIndex) throws SQLException {
		throw new TeradataSqlException("JT001", "get* methods unsupported for output ResultSet");
	}

	@Override
	public float getFloat(int columnIndex) throws SQLException {
		throw new TeradataSqlException("JT001", "get* methods unsupported for output ResultSet");
	}

	@Override
	public double getDouble(int columnIndex) throws SQLException {
		throw new TeradataSqlException("JT001", "get* methods unsupported for output ResultSet");
	}

	@Override
	public BigDecimal getBigDecimal(int columnIndex, int scale)
			throws SQLException {
		throw new TeradataSqlException("JT001", "get* methods unsupported for output ResultSet");
	}

	@Override
	public byte[] getBytes(int columnIndex) throws SQLException {
		throw new TeradataSqlException("JT001", "get* methods unsupported for output ResultSet");
	}

	@Override
	public Date getDate(int columnIndex) throws SQLException {
		throw new TeradataSqlException("JT001", "get* methods unsupported for output ResultSet");
	}

	@Override
	public Time getTime(int columnIndex) throws SQLException {
		throw new TeradataSqlException("JT001", "get* methods unsupported for output ResultSet");
	}

	@Override
	public Timestamp getTimestamp(int columnIndex) throws SQLException {
		throw new TeradataSqlException("JT001", "get* methods unsupported for output ResultSet");
	}

	@Override
	public InputStream getAsciiStream(int columnIndex) throws SQLException {
		throw new TeradataSqlException("JT001", "get* methods unsupported for output ResultSet");
	}

	@Override
	public InputStream getUnicodeStream(int columnIndex) throws SQLException {
		throw new TeradataSqlException("JT001", "get* methods unsupported for output ResultSet");
	}

	@Override
	public InputStream getBinaryStream(int columnIndex) throws SQLException {
		throw new TeradataSqlException("JT001", "get* methods unsupported for output ResultSet");
	}

	@Override
	public Object getObject(int columnIndex) throws SQLException {
		throw new TeradataSqlException("JT001", "get* methods unsupported for output ResultSet");
	}

	@Override
	public Reader getCharacterStream(int columnIndex) throws SQLException {
		throw new TeradataSqlException("JT001", "get* methods unsupported for output ResultSet");
	}

	@Override
	public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
		throw new TeradataSqlException("JT001", "get* methods unsupported for output ResultSet");
	}

	@Override
	public void updateNull(int columnIndex) throws SQLException {
		// Only the holder's null flag changes; the stored payload stays in place and is ignored
		// while the flag is set.
		check(columnIndex, values.length);
		values[columnIndex - 1].setNull(true);
	}

	@Override
	public void updateBoolean(int columnIndex, boolean x) throws SQLException {
		// No ArgType maps to boolean, so this always fails with JT003 naming "boolean", whatever
		// the column.
		throw new TeradataSqlException("JT003", MessageFormat.format("data type {0} is not supported for table operators", boolean.class.getName()));
	}
	
	@Override
	public void updateByte(int columnIndex, byte x) throws SQLException {
		// The holder's updateByte does the conversion itself; unlike the wider numeric updates, no
		// RangeException is handled here.
		check(columnIndex, values.length);
		if (debug) {
			log.debug("update byte [{}]={}", columnIndex, x);
		}
		try {
			values[columnIndex - 1].updateByte(x);
			// setNull(false) runs only after the store succeeds, so a failed conversion leaves the
			// column's null flag as it was before the call.
			values[columnIndex - 1].setNull(false);
		} catch (MistmatchException e) {
			throw mismatch(Byte.class, columnIndex);
		}
	}

	@Override
	public void updateShort(int columnIndex, short x) throws SQLException {
		check(columnIndex, values.length);
		if (debug) {
			log.debug("update short [{}]={}", columnIndex, x);
		}
		try {
			values[columnIndex - 1].updateShort(x);
			values[columnIndex - 1].setNull(false);
		} catch (MistmatchException e) {
			throw mismatch(Short.class, columnIndex);
		} catch (RangeException e) {
			// A value the holder cannot represent becomes JT006 with an empty message, so neither
			// the column nor the value appears in the error.
			throw new TeradataSqlException("JT006", "");
		}
	}

	@Override
	public void updateInt(int columnIndex, int x) throws SQLException {
		check(columnIndex, values.length);
		if (debug) {
			log.debug("update int [{}]={}", columnIndex, x);
		}
		try {
			values[columnIndex - 1].updateInt(x);
			values[columnIndex - 1].setNull(false);
		} catch (MistmatchException e) {
			throw mismatch(Integer.class, columnIndex);
		} catch (RangeException e) {
			throw new TeradataSqlException("JT006", "");
		}
	}

	@Override
	public void updateLong(int columnIndex, long x) throws SQLException {
		check(columnIndex, values.length);
		if (debug) {
			log.debug("update long [{}]={}", columnIndex, x);
		}
		try {
			values[columnIndex - 1].updateLong(x);
			values[columnIndex - 1].setNull(false);
		} catch (MistmatchException e) {
			throw mismatch(Long.class, columnIndex);
		} catch (RangeException e) {
			throw new TeradataSqlException("JT006", "");
		}
	}

	@Override
	public void updateFloat(int columnIndex, float x) throws SQLException {
		check(columnIndex, values.length);
		if (debug) {
			log.debug("update float [{}]={}", columnIndex, x);
		}
		try {
			// The float is widened to double and stored through updateDouble, and a mismatch is
			// reported as Double: for column 3 the message starts "updateDouble for column 3", not
			// updateFloat.
			values[columnIndex - 1].updateDouble(x);
			values[columnIndex - 1].setNull(false);
		} catch (MistmatchException e) {
			throw mismatch(Double.class, columnIndex);
		} catch (RangeException e) {
			throw new TeradataSqlException("JT006", "");
		}
	}

	@Override
	public void updateDouble(int columnIndex, double x) throws SQLException {
		check(columnIndex, values.length);
		if (debug) {
			log.debug("update double [{}]={}", columnIndex, x);
		}
		try {
			values[columnIndex - 1].updateDouble(x);
			values[columnIndex - 1].setNull(false);
		} catch (MistmatchException e) {
			throw mismatch(Double.class, columnIndex);
		} catch (RangeException e) {
			throw new TeradataSqlException("JT006", "");
		}
	}

	@Override
	public void updateBigDecimal(int columnIndex, BigDecimal x)
			throws SQLException {
		check(columnIndex, values.length);
		if (debug) {
			log.debug("update decimal [{}]={}", columnIndex, x);
		}
		// Unlike the numeric updates, this dispatches on the declared ArgType rather than on the
		// holder, and only Pcldec is accepted. This path makes no setNull call of its own.
		ArgType type = args[columnIndex - 1];
		switch (type) {
		case Pcldec:
			DecimalValue db = (DecimalValue) values[columnIndex - 1];
			db.setValue(x);
			break;
		default:
			throw mismatch(BigDecimal.class, columnIndex);
		}
	}

	@Override
	public void updateString(int columnIndex, String x) throws SQLException {
		check(columnIndex, values.length);
		if (debug) {
			log.debug("update string [{}]={}", columnIndex, x);
		}
		ArgType type = args[columnIndex - 1];
		// Strings are accepted only for fixed and varying character columns; any other declared
		// type goes to mismatch before the holder is touched.
		switch (type) {
		case PclcharFix:
		case PclcharVar:
			StringValue sv = (StringValue) values[columnIndex - 1];
			sv.setValue(x);
			break;
		default:
			throw mismatch(String.class, columnIndex);
		}
	}

	@Override
	public void updateBytes(int columnIndex, byte[] x) throws SQLException {
		check(columnIndex, values.length);
		if (debug) {
			log.debug("update byte array [{}]={}", columnIndex, x);
		}
		ArgType type = args[columnIndex - 1];
		// Fixed and varying byte columns use their own holder classes. Any other type is reported
		// with Byte.class, so the message reads "updateByte ... java type java.lang.Byte" for a
		// byte[] call.
		switch (type) {
		case PclbyteFix:
			ByteFixValue bf = (ByteFixValue) values[columnIndex - 1];
			bf.setValue(x);
			break;
		case PclbyteVar:
			ByteVarValue bv = (ByteVarValue) values[columnIndex - 1];
			bv.setValue(x);
			break;
		default:
			throw mismatch(Byte.class, columnIndex);
		}
	}

	@Override
	public void updateDate(int columnIndex, Date x) throws SQLException {
		check(columnIndex, values.length);
		if (debug) {
			log.debug("update date [{}]={}", columnIndex, x);
		}
		ArgType type = args[columnIndex - 1];
		// Only Pcldate takes a java.sql.Date; a date sent to a timestamp column is refused rather
		// than converted.
		switch (type) {
		case Pcldate:
			DateValue dv = (DateValue) values[columnIndex - 1];
			dv.setValue(x);
			break;
		default:
			throw mismatch(Date.class, columnIndex);
		}
	}

	@Override
	public void updateTime(int columnIndex, Time x) throws SQLException {
		check(columnIndex, values.length);
		if (debug) {
			log.debug("update time [{}]={}", columnIndex, x);
		}
		ArgType type = args[columnIndex - 1];
		// Only Pclansitime takes a java.sql.Time, following the same type-dispatch pattern as
		// updateDate.
		switch (type) {
		case Pclansitime:
			TimeValue tv = (TimeValue) values[columnIndex - 1];
			tv.setValue(x);
			break;
		default:
			throw mismatch(Time.class, columnIndex);
		}
	}

	@Override
	public void updateTimestamp(int columnIndex, Timestamp x)
			throws SQLException {
		check(columnIndex, values.length);
		if (debug) {
			log.debug("update timestamp [{}]={}", columnIndex, x);
		}
		ArgType type = args[columnIndex - 1];
		// Only Pclansitimestamp takes a java.sql.Timestamp; the value goes to
		// TimeStampValue.setValue unchanged.
		switch (type) {
		case Pclansitimestamp:
			TimeStampValue tsv = (TimeStampValue) values[columnIndex - 1];
			tsv.setValue(x);
			break;
		default:
			throw mismatch(Timestamp.class, columnIndex);
		}
	}

	@Override
	public void updateBlob(int columnIndex, Blob x) throws SQLException {
		check(columnIndex, values.length);
		if (debug) {
			log.debug("update blob [{}]={}", columnIndex, x);
		}
		ArgType type = args[columnIndex - 1];
		// A Blob is handed to BlobValue.updateObject rather than a typed setter, and only PclBlob
		// columns accept it.
		switch (type) {
		case PclBlob:
			BlobValue bv = (BlobValue) values[columnIndex - 1];
			bv.updateObject(x);
			break;
		default:
			throw mismatch(Blob.class, columnIndex);
		}
	}

	@Override
	public void updateAsciiStream(int columnIndex, InputStream x, int length)
			throws SQLException {
		// Length-bounded stream updates are refused with JT003 naming the runtime class of x. x is
		// dereferenced for the message, so a null x gives a NullPointerException instead.
		throw new TeradataSqlException("JT003", MessageFormat.format("data type {0} is not supported for table operators", x.getClass().getName()));
	}

	@Override
	public void updateBinaryStream(int columnIndex, InputStream x, int length)
			throws SQLException {
		throw new TeradataSqlException("JT003", MessageFormat.format("data type {0} is not supported for table operators", x.getClass().getName()));
	}

	@Override
	public void updateCharacterStream(int columnIndex, Reader x, int length)
			throws SQLException {
		throw new TeradataSqlException("JT003", MessageFormat.format("data type {0} is not supported for table operators", x.getClass().getName()));
	}

	@Override
	public void updateObject(int columnIndex, Object x, int scaleOrLength)
			throws SQLException {
		// This overload fails with an unchecked UnsupportedOperationException, not a SQLException,
		// so callers catching SQLException will not intercept it.
		throw new UnsupportedOperationException();
	}
	
	@Override
	public void updateObject(int columnIndex, Object x) throws SQLException {
		check(columnIndex, values.length);
		if (debug) {
			log.debug("update object [{}]={}", columnIndex, x);
		}
		ArgType type = args[columnIndex - 1];
		// A null argument marks the column null without any type check, so it works for every
		// declared type.
		if (x == null) {
			values[columnIndex - 1].setNull(true);
		} else if (type.getJavaClass().isAssignableFrom(x.getClass())
				|| type.isUDTType()) {
			// The value is accepted when the column's Java class is the same as, or a supertype
			// of, x's class. For example, a column mapped to java.util.Date would accept a
			// java.sql.Timestamp. For UDT columns the value goes to the holder with no class test.
			values[columnIndex - 1].updateObject(x);
			values[columnIndex - 1].setNull(false);
		} else {
			// The mismatch message uses x's runtime class, so the prefix becomes, for instance,
			// "updateInteger" for an Integer argument.
			throw mismatch(x.getClass(), columnIndex);
		}
	}

	@Override
	public void insertRow() throws SQLException{
		// The same values array is handed to write on every call, so the next row is built in the
		// same holders.
		write.insertRow(values);
		for(Value value : values){
		}
	}
	
	public void insertIndicRow(byte[] records, int off, int len) throws SQLException{
		// Pre-encoded indicator-format bytes go straight to write; values and all type checks are
		// bypassed, and off and len select the slice of records.
		write.insertRow(records, off, len);
	}
	
	/**
	 * Splits a block into rows, each prefixed by a two-byte length in native
	 * byte order, and inserts them one by one.
	 */
	public void insertIndicBlock(byte[] records, int off, int len) throws SQLException{
		// The buffer's position starts at off and its limit is off + len. Native order must match
		// the order in which the length prefixes were written, or sizes are misread.
		ByteBuffer buffer = ByteBuffer.wrap(records, off, len);
		buffer.order(ByteOrder.nativeOrder());
		int remaining = len;
		while(remaining > 0){
			// The mask turns the signed short into 0..65535, so a prefix read as -1 means a
			// 65535-byte row rather than a negative length.
			int size = (buffer.getShort() & 0xffff);
			// Each row is passed to write together with its two-byte prefix. Example: len 10
			// holding prefixes 3 and 3 gives rows [off, off+5) and [off+5, off+10), with remaining
			// going 10, then 5, then 0.
			int totallen = size + 2;
			write.insertRow(records, off, totallen);
			off += totallen;
			// Skipping the payload lines the next getShort up with the next prefix, keeping the
			// buffer position equal to off.
			buffer.position(buffer.position() + size);
			// The loop expects the prefixed rows to fill exactly len bytes; an empty block (len 0)
			// sends nothing to write.
			remaining -= totallen;
		}
	}
	
	@Override
	public void updateRow() throws SQLException {
		// Row navigation and in-place modification are not available: the only way to emit data is
		// building values and calling an insert method.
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
		// Map-based, labelled and Calendar getters also throw JT001, matching the getters by index
		// above.
		throw new TeradataSqlException("JT001",
				"get* methods unsupported for output ResultSet");
	}

	@Override
	public Ref getRef(int columnIndex) throws SQLException {
		throw new TeradataSqlException("JT001",
				"get* methods unsupported for output ResultSet");
	}

	@Override
	public Blob getBlob(int columnIndex) throws SQLException {
		throw new TeradataSqlException("JT001",
				"get* methods unsupported for output ResultSet");
	}

	@Override
	public Clob getClob(int columnIndex) throws SQLException {
		throw new TeradataSqlException("JT001",
				"get* methods unsupported for output ResultSet");
	}

	@Override
	public Array getArray(int columnIndex) throws SQLException {
		throw new TeradataSqlException("JT001",
				"get* methods unsupported for output ResultSet");
	}

	@Override
	public Object getObject(String columnLabel, Map<String, Class<?>> map)
			throws SQLException {
		throw new TeradataSqlException("JT001",
				"get* methods unsupported for output ResultSet");
	}

	@Override
	public Date getDate(int columnIndex, Calendar cal) throws SQLException {
		throw new TeradataSqlException("JT001",
				"get* methods unsupported for output ResultSet");
	}

	@Override
	public Time getTime(int columnIndex, Calendar cal) throws SQLException {
		throw new TeradataSqlException("JT001",
				"get* methods unsupported for output ResultSet");

	}

	@Override
	public Timestamp getTimestamp(int columnIndex, Calendar cal)
			throws SQLException {
		throw new TeradataSqlException("JT001",
				"get* methods unsupported for output ResultSet");

	}

	@Override
	public URL getURL(int columnIndex) throws SQLException {
		throw new TeradataSqlException("JT001",
				"get* methods unsupported for output ResultSet");
	}

	@Override
	public void updateRef(int columnIndex, Ref x) throws SQLException {
		// Ref, Clob and Array values are refused with JT003 naming x's runtime class; a null x
		// fails with NullPointerException while that message is being built.
		throw new TeradataSqlException("JT003", MessageFormat.format("data type {0} is not supported for table operators", x.getClass().getName()));
	}

	@Override
	public void updateClob(int columnIndex, Clob x) throws SQLException {
		throw new TeradataSqlException("JT003", MessageFormat.format("data type {0} is not supported for table operators", x.getClass().getName()));
	}

	@Override
	public void updateArray(int columnIndex, Array x) throws SQLException {
		throw new TeradataSqlException("JT003", MessageFormat.format("data type {0} is not supported for table operators", x.getClass().getName()));
	}

	private TeradataSqlException mismatch(Class<?> clazz, int index) {
		// Builds the exception without throwing it; every caller uses it with throw. A null column
		// name is shown as an empty string.
		String colname = names[index - 1];
		String name = colname == null ? "" : colname;
		ArgType type = args[index - 1];
		// The simple class name is joined after "update", so Long.class produces "updateLong",
		// matching the JDBC method name.
		String jtypename = capitalize(clazz.getSimpleName());
		String msg = MessageFormat
				.format("update{0} for column {1}(name=''{2}'') failed: can not convert java type {3} to sql type {4}",
						jtypename, index, name, clazz.getName(),
						type.getSqlName());
		// MessageFormat turns '' into a single quote and formats the index with locale grouping.
		// Example: column 2 named qty with Long gives "updateLong for column 2(name='qty') failed:
		// can not convert java type java.lang.Long to sql type " followed by type.getSqlName().
		return new TeradataSqlException("JT004", msg);
	}

	/**
	 * These overloads have empty bodies, so calling them changes no column and raises no error.
	 */
	@Override
	public void updateNClob(int columnIndex, NClob nClob) throws SQLException {
	}

	@Override
	public void updateNClob(String columnLabel, NClob nClob) throws SQLException {
	}

	@Override
	public void updateNClob(String columnLabel, Reader reader)
			throws SQLException {
	}

	@Override
	public void updateNClob(String columnLabel, Reader reader, long length)
			throws SQLException {
	}

	@Override
	public void updateNClob(int columnIndex, Reader reader) throws SQLException {
	}

	@Override
	public void updateNClob(int columnIndex, Reader reader, long length)
			throws SQLException {
	}

	@Override
	public void updateClob(String columnLabel, Reader reader)
			throws SQLException {
	}

	@Override
	public void updateClob(int columnIndex, Reader reader) throws SQLException {
	}

	@Override
	public void updateBlob(String columnLabel, InputStream inputStream)
			throws SQLException {
	}

	@Override
	public void updateBlob(int columnIndex, InputStream inputStream)
			throws SQLException {
	}

	@Override
	public void updateClob(String columnLabel, Reader reader, long length)
			throws SQLException {
	}

	@Override
	public void updateClob(int columnIndex, Reader reader, long length)
			throws SQLException {
	}

	@Override
	public void updateBlob(String columnLabel, InputStream inputStream,
			long length) throws SQLException {
	}

	@Override
	public void updateBlob(int columnIndex, InputStream inputStream, long length)
			throws SQLException {
	}

	@Override
	public void updateCharacterStream(String columnLabel, Reader reader)
			throws SQLException {
	}

	@Override
	public void updateCharacterStream(int columnIndex, Reader reader)
			throws SQLException {
	}

	@Override
	public void updateBinaryStream(String columnLabel, InputStream inputStream)
			throws SQLException {
	}

	@Override
	public void updateBinaryStream(int columnIndex, InputStream inputStream)
			throws SQLException {
	}

	@Override
	public void updateAsciiStream(String columnLabel, InputStream inputStream)
			throws SQLException {
	}

	@Override
	public void updateAsciiStream(int columnIndex, InputStream inputStream)
			throws SQLException {
	}

	@Override
	public void updateNCharacterStream(int columnIndex, Reader x)
			throws SQLException {
	}

	@Override
	public void updateNCharacterStream(String columnLabel, Reader reader)
			throws SQLException {
	}

	@Override
	public void updateCharacterStream(String columnLabel, Reader reader,
			long length) throws SQLException {
	}

	@Override
	public void updateCharacterStream(int columnIndex, Reader reader,
			long length) throws SQLException {
	}

	@Override
	public void updateBinaryStream(String columnLabel, InputStream inputStream,
			long length) throws SQLException {
	}

	@Override
	public void updateBinaryStream(int columnIndex, InputStream inputStream,
			long length) throws SQLException {
	}

	@Override
	public void updateAsciiStream(String columnLabel, InputStream inputStream,
			long length) throws SQLException {
	}

	@Override
	public void updateAsciiStream(int columnIndex, InputStream inputStream,
			long length) throws SQLException {
	}

	@Override
	public void updateNCharacterStream(int columnIndex, Reader x, long length)
			throws SQLException {
	}

	@Override
	public void updateNCharacterStream(String columnLabel, Reader reader,
			long length) throws SQLException {
	}

	/**
	 * These getters return null without checking the column index.
	 */
	@Override
	public Reader getNCharacterStream(int columnIndex) throws SQLException {
		return null;
	}

	@Override
	public Reader getNCharacterStream(String columnLabel) throws SQLException {
		return null;
	}

	@Override
	public String getNString(int columnIndex) throws SQLException {
		return null;
	}

	@Override
	public String getNString(String columnLabel) throws SQLException {
		return null;
	}

	@Override
	public void updateNString(int columnIndex, String nString)
			throws SQLException {
	}

	@Override
	public void updateNString(String columnLabel, String nString)
			throws SQLException {
	}

	@Override
	public void updateSQLXML(String columnLabel, SQLXML xmlObject)
			throws SQLException {
	}

	@Override
	public void updateSQLXML(int columnIndex, SQLXML xmlObject)
			throws SQLException {
	}

	@Override
	public SQLXML getSQLXML(String columnLabel) throws SQLException {
		return null;
	}

	@Override
	public SQLXML getSQLXML(int columnIndex) throws SQLException {
		return null;
	}

	@Override
	public NClob getNClob(String columnLabel) throws SQLException {
		return null;
	}

	@Override
	public NClob getNClob(int columnIndex) throws SQLException {
		return null;
	}

	/**
	 * The result is a constant false and does not read the close flag.
	 */
	@Override
	public boolean isClosed() throws SQLException {
		return false;
	}

	@Override
	public int getHoldability() throws SQLException {
		return 0;
	}

	@Override
	public void updateRowId(String columnLabel, RowId x) throws SQLException {
	}

	@Override
	public void updateRowId(int columnIndex, RowId x) throws SQLException {
	}

	@Override
	public RowId getRowId(int columnIndex) throws SQLException {
		return null;
	}

	@Override
	public RowId getRowId(String columnLabel) throws SQLException {
		return null;
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		// No wrapped interfaces are reported, and unwrap below returns null for every interface.
		return false;
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		return null;
	}

	@Override
	public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
		return null;
	}

	@Override
	public <T> T getObject(String columnLabel, Class<T> type)
			throws SQLException {
		return null;
	}
}
