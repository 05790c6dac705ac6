package com.pribedex.fnc.operator;

import com.pribedex.fnc.ArgType;
import com.pribedex.fnc.TeradataSqlException;
import com.pribedex.fnc.UDFArg_t;
import com.pribedex.fnc.data.TypeFactory;
import com.pribedex.fnc.value.Value;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * Common base of the input and output result sets of a table operator. It holds one Value per
 * column, built from the argument types, and the column names. The methods taking a column label
 * look the label up with findColumn and call the matching column-index method of the subclass.
 * Rows are only ever visited once, in order, so the set is forward-only and refuses every
 * scrolling call.
 */
public abstract class TeradataResultSet implements ResultSet {

	/** Argument type per column, indexed with columnIndex - 1. */
	protected final ArgType[] args;
	/** Current row, one Value per column. */
	protected final Value[] values;
	/** One Value per column holding only the parcel value of UDT, Period and Array columns. */
	protected final Value[] transValues;
	/** Column names, searched by findColumn. */
	protected final String[] names;
	/** Column descriptions handed out by getMetaData. */
	protected final MetaData metaData;

	/**
	 * @param types argument type description per column
	 * @param names column name per column
	 */
	public TeradataResultSet(UDFArg_t[] types, String[] names) {
		this.args = new ArgType[types.length];
		this.values = new Value[types.length];
		this.transValues = new Value[types.length];
		// Each column gets two Values: the full one read by the getters, and one built with the
		// flag set that holds only the parcel form.
		for (int i = 0; i < types.length; i++) {
			args[i] = types[i].getType();
			values[i] = TypeFactory.createValue(types[i], false);
			transValues[i] = TypeFactory.createValue(types[i], true);
		}
		// The array is kept, not copied, so later changes the caller makes to it change what
		// findColumn finds.
		this.names = names;
		this.metaData = new MetaData(types, names);
	}

	/**
	 * Columns are 1-based as in JDBC, so a valid column lies between 1 and count. Any other
	 * column is reported as JT005.
	 */
	static void check(int column, int count) throws SQLException {
		// Both 0 and count + 1 are refused. With count 0 every column is refused.
		if (column < 1 || column > count) {
			throw new TeradataSqlException(Errors.INDEX, "column index " + column + " out of range 1 to " + count);
		}
	}

	/**
	 * Upper-cases the first letter, so "int" gives "Int" for the method names in messages. The
	 * letter is converted without a locale, so the result is the same everywhere.
	 */
	static String capitalize(String s) {
		// An empty string throws StringIndexOutOfBoundsException, so callers pass only non-empty
		// names.
		return Character.toUpperCase(s.charAt(0)) + s.substring(1);
	}

	/**
	 * Returns the 1-based index of the first column whose name matches the label, ignoring case as
	 * JDBC asks. A label that names no column is reported as JT002.
	 */
	@Override
	public int findColumn(String columnLabel) throws SQLException {
		// With duplicate names the lowest index wins. Null names are skipped, and a null label
		// matches nothing and ends in JT002.
		for (int i = 0; i < names.length; i++) {
			if (names[i] != null && names[i].equalsIgnoreCase(columnLabel)) {
				return i + 1;
			}
		}
		throw new TeradataSqlException(Errors.COLUMN_NOT_FOUND, "column " + columnLabel + " not found");
	}

	@Override
	public ResultSetMetaData getMetaData() throws SQLException {
		return metaData;
	}

	/**
	 * The set is forward-only: moving anywhere but to the next row, and asking for the position,
	 * is refused with JT001. InputResultSet gives first() its own meaning, a rewind of its stream.
	 */
	@Override
	public boolean first() throws SQLException {
		throw new TeradataSqlException(Errors.UNSUPPORTED, "first method unsupported for forward-only ResultSet");
	}

	@Override
	public boolean last() throws SQLException {
		throw new TeradataSqlException(Errors.UNSUPPORTED, "last method unsupported for forward-only ResultSet");
	}

	@Override
	public void beforeFirst() throws SQLException {
		throw new TeradataSqlException(Errors.UNSUPPORTED, "beforeFirst method unsupported for forward-only ResultSet");
	}

	@Override
	public void afterLast() throws SQLException {
		throw new TeradataSqlException(Errors.UNSUPPORTED, "afterLast method unsupported for forward-only ResultSet");
	}

	@Override
	public boolean absolute(int row) throws SQLException {
		throw new TeradataSqlException(Errors.UNSUPPORTED, "absolute method unsupported for forward-only ResultSet");
	}

	@Override
	public boolean relative(int rows) throws SQLException {
		throw new TeradataSqlException(Errors.UNSUPPORTED, "relative method unsupported for forward-only ResultSet");
	}

	@Override
	public boolean previous() throws SQLException {
		throw new TeradataSqlException(Errors.UNSUPPORTED, "previous method unsupported for forward-only ResultSet");
	}

	@Override
	public boolean isBeforeFirst() throws SQLException {
		throw new TeradataSqlException(Errors.UNSUPPORTED, "isBeforeFirst method unsupported for forward-only ResultSet");
	}

	@Override
	public boolean isAfterLast() throws SQLException {
		throw new TeradataSqlException(Errors.UNSUPPORTED, "isAfterLast method unsupported for forward-only ResultSet");
	}

	@Override
	public boolean isFirst() throws SQLException {
		throw new TeradataSqlException(Errors.UNSUPPORTED, "isFirst method unsupported for forward-only ResultSet");
	}

	@Override
	public boolean isLast() throws SQLException {
		throw new TeradataSqlException(Errors.UNSUPPORTED, "isLast method unsupported for forward-only ResultSet");
	}

	@Override
	public int getRow() throws SQLException {
		// JDBC lets a forward-only set answer 0 here, but this set throws JT001, so callers must
		// not use getRow to count rows.
		throw new TeradataSqlException(Errors.UNSUPPORTED, "getRow method unsupported for forward-only ResultSet");
	}

	@Override
	public int getType() throws SQLException {
		// This agrees with the refusals above. A subclass that allows scrolling must change both.
		return ResultSet.TYPE_FORWARD_ONLY;
	}

	/**
	 * Only the output set takes updates, which it appends through insertRow.
	 */
	@Override
	public int getConcurrency() throws SQLException {
		// This is decided by class, not by a flag. Every input set, ArrayResultSet included,
		// reports read-only.
		return this instanceof OutputResultSet ? ResultSet.CONCUR_UPDATABLE : ResultSet.CONCUR_READ_ONLY;
	}

	/**
	 * Rows always come forward; any other direction is refused with JT001.
	 */
	@Override
	public void setFetchDirection(int direction) throws SQLException {
		// FETCH_FORWARD is accepted without effect. FETCH_REVERSE and FETCH_UNKNOWN are both
		// refused.
		if (direction != ResultSet.FETCH_FORWARD) {
			throw new TeradataSqlException(Errors.UNSUPPORTED, "fetch direction unsupported for forward-only ResultSet");
		}
	}

	@Override
	public int getFetchDirection() throws SQLException {
		return ResultSet.FETCH_FORWARD;
	}

	/**
	 * The fetch size is only a hint; rows arrive as the server buffers them, so it is ignored and
	 * reported as 0.
	 */
	@Override
	public void setFetchSize(int rows) throws SQLException {
	}

	@Override
	public int getFetchSize() throws SQLException {
		return 0;
	}

	/**
	 * No warnings are ever recorded.
	 */
	@Override
	public SQLWarning getWarnings() throws SQLException {
		return null;
	}

	@Override
	public void clearWarnings() throws SQLException {
	}

	@Override
	public String getCursorName() throws SQLException {
		throw new TeradataSqlException(Errors.UNSUPPORTED, "getCursorName method unsupported for table operators");
	}

	/**
	 * The set is not produced by a Statement, so there is none to return.
	 */
	@Override
	public Statement getStatement() throws SQLException {
		// Callers that walk from a result set back to its statement must be ready for null.
		return null;
	}

	/**
	 * Rows are never changed in place, so none is seen as updated, inserted or deleted.
	 */
	@Override
	public boolean rowUpdated() throws SQLException {
		return false;
	}

	@Override
	public boolean rowInserted() throws SQLException {
		return false;
	}

	@Override
	public boolean rowDeleted() throws SQLException {
		return false;
	}

	/**
	 * The column-label getters from here down resolve the label with findColumn and call the
	 * column-index getter.
	 */
	@Override
	public String getString(String columnLabel) throws SQLException {
		// An unknown label fails in findColumn with JT002 before the column-index getter is
		// reached.
		return getString(findColumn(columnLabel));
	}

	@Override
	public boolean getBoolean(String columnLabel) throws SQLException {
		return getBoolean(findColumn(columnLabel));
	}

	@Override
	public byte getByte(String columnLabel) throws SQLException {
		return getByte(findColumn(columnLabel));
	}

	@Override
	public short getShort(String columnLabel) throws SQLException {
		return getShort(findColumn(columnLabel));
	}

	@Override
	public int getInt(String columnLabel) throws SQLException {
		return getInt(findColumn(columnLabel));
	}

	@Override
	public long getLong(String columnLabel) throws SQLException {
		return getLong(findColumn(columnLabel));
	}

	@Override
	public float getFloat(String columnLabel) throws SQLException {
		return getFloat(findColumn(columnLabel));
	}

	@Override
	public double getDouble(String columnLabel) throws SQLException {
		return getDouble(findColumn(columnLabel));
	}

	@Override
	public BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException {
		// The deprecated scale overload keeps its scale when it is passed on.
		return getBigDecimal(findColumn(columnLabel), scale);
	}

	@Override
	public byte[] getBytes(String columnLabel) throws SQLException {
		return getBytes(findColumn(columnLabel));
	}

	@Override
	public Date getDate(String columnLabel) throws SQLException {
		return getDate(findColumn(columnLabel));
	}

	@Override
	public Time getTime(String columnLabel) throws SQLException {
		return getTime(findColumn(columnLabel));
	}

	@Override
	public Timestamp getTimestamp(String columnLabel) throws SQLException {
		return getTimestamp(findColumn(columnLabel));
	}

	@Override
	public InputStream getAsciiStream(String columnLabel) throws SQLException {
		return getAsciiStream(findColumn(columnLabel));
	}

	@Override
	public InputStream getUnicodeStream(String columnLabel) throws SQLException {
		return getUnicodeStream(findColumn(columnLabel));
	}

	@Override
	public InputStream getBinaryStream(String columnLabel) throws SQLException {
		return getBinaryStream(findColumn(columnLabel));
	}

	@Override
	public Object getObject(String columnLabel) throws SQLException {
		return getObject(findColumn(columnLabel));
	}

	@Override
	public Reader getCharacterStream(String columnLabel) throws SQLException {
		return getCharacterStream(findColumn(columnLabel));
	}

	@Override
	public BigDecimal getBigDecimal(String columnLabel) throws SQLException {
		return getBigDecimal(findColumn(columnLabel));
	}

	@Override
	public Ref getRef(String columnLabel) throws SQLException {
		return getRef(findColumn(columnLabel));
	}

	@Override
	public Blob getBlob(String columnLabel) throws SQLException {
		return getBlob(findColumn(columnLabel));
	}

	@Override
	public Clob getClob(String columnLabel) throws SQLException {
		return getClob(findColumn(columnLabel));
	}

	@Override
	public Array getArray(String columnLabel) throws SQLException {
		return getArray(findColumn(columnLabel));
	}

	@Override
	public Date getDate(String columnLabel, Calendar cal) throws SQLException {
		return getDate(findColumn(columnLabel), cal);
	}

	@Override
	public Time getTime(String columnLabel, Calendar cal) throws SQLException {
		return getTime(findColumn(columnLabel), cal);
	}

	@Override
	public Timestamp getTimestamp(String columnLabel, Calendar cal) throws SQLException {
		return getTimestamp(findColumn(columnLabel), cal);
	}

	@Override
	public URL getURL(String columnLabel) throws SQLException {
		return getURL(findColumn(columnLabel));
	}

	/**
	 * The column-label updates from here down resolve the label with findColumn and call the
	 * column-index update.
	 */
	@Override
	public void updateNull(String columnLabel) throws SQLException {
		// The label is resolved first, so a lookup failure comes before anything the column-index
		// update would report.
		updateNull(findColumn(columnLabel));
	}

	@Override
	public void updateBoolean(String columnLabel, boolean x) throws SQLException {
		updateBoolean(findColumn(columnLabel), x);
	}

	@Override
	public void updateByte(String columnLabel, byte x) throws SQLException {
		updateByte(findColumn(columnLabel), x);
	}

	@Override
	public void updateShort(String columnLabel, short x) throws SQLException {
		updateShort(findColumn(columnLabel), x);
	}

	@Override
	public void updateInt(String columnLabel, int x) throws SQLException {
		updateInt(findColumn(columnLabel), x);
	}

	@Override
	public void updateLong(String columnLabel, long x) throws SQLException {
		updateLong(findColumn(columnLabel), x);
	}

	@Override
	public void updateFloat(String columnLabel, float x) throws SQLException {
		updateFloat(findColumn(columnLabel), x);
	}

	@Override
	public void updateDouble(String columnLabel, double x) throws SQLException {
		updateDouble(findColumn(columnLabel), x);
	}

	@Override
	public void updateBigDecimal(String columnLabel, BigDecimal x) throws SQLException {
		updateBigDecimal(findColumn(columnLabel), x);
	}

	@Override
	public void updateString(String columnLabel, String x) throws SQLException {
		updateString(findColumn(columnLabel), x);
	}

	@Override
	public void updateBytes(String columnLabel, byte[] x) throws SQLException {
		updateBytes(findColumn(columnLabel), x);
	}

	@Override
	public void updateDate(String columnLabel, Date x) throws SQLException {
		updateDate(findColumn(columnLabel), x);
	}

	@Override
	public void updateTime(String columnLabel, Time x) throws SQLException {
		updateTime(findColumn(columnLabel), x);
	}

	@Override
	public void updateTimestamp(String columnLabel, Timestamp x) throws SQLException {
		updateTimestamp(findColumn(columnLabel), x);
	}

	@Override
	public void updateAsciiStream(String columnLabel, InputStream x, int length) throws SQLException {
		updateAsciiStream(findColumn(columnLabel), x, length);
	}

	@Override
	public void updateBinaryStream(String columnLabel, InputStream x, int length) throws SQLException {
		updateBinaryStream(findColumn(columnLabel), x, length);
	}

	@Override
	public void updateCharacterStream(String columnLabel, Reader reader, int length) throws SQLException {
		updateCharacterStream(findColumn(columnLabel), reader, length);
	}

	@Override
	public void updateObject(String columnLabel, Object x, int scaleOrLength) throws SQLException {
		updateObject(findColumn(columnLabel), x, scaleOrLength);
	}

	@Override
	public void updateObject(String columnLabel, Object x) throws SQLException {
		updateObject(findColumn(columnLabel), x);
	}

	@Override
	public void updateRef(String columnLabel, Ref x) throws SQLException {
		updateRef(findColumn(columnLabel), x);
	}

	@Override
	public void updateBlob(String columnLabel, Blob x) throws SQLException {
		updateBlob(findColumn(columnLabel), x);
	}

	@Override
	public void updateClob(String columnLabel, Clob x) throws SQLException {
		updateClob(findColumn(columnLabel), x);
	}

	@Override
	public void updateArray(String columnLabel, Array x) throws SQLException {
		updateArray(findColumn(columnLabel), x);
	}
}
