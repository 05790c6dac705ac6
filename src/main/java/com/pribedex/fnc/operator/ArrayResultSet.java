package com.pribedex.fnc.operator;

import com.pribedex.fnc.UDFArg_t;

import java.math.BigDecimal;
import java.sql.SQLException;

/**
 * Read-only result set over the elements of a Java array, as built by the ArrayProvider classes.
 * Rows come from the given ReadRecord exactly as for a table operator input stream, always as
 * stream 0.
 */
public class ArrayResultSet extends InputResultSet {

	public ArrayResultSet(UDFArg_t[] types, String[] names, ReadRecord read) {
		// The superclass takes the stream number first and the names last, in a different order
		// from this constructor.
		super(0, types, read, names);
	}

	/**
	 * Reads a NUMBER column, which getBigDecimal refuses, as its BigDecimal. Goes through
	 * getObject, so the index is checked and wasNull is set for the caller.
	 */
	public BigDecimal getNumber(int columnIndex) throws SQLException {
		return (BigDecimal) getObject(columnIndex);
	}
}
