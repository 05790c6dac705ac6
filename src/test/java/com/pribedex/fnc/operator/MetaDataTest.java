/*
 * Checks how MetaData describes UDFArg_t columns through JDBC metadata. Plain columns are
 * described by their ArgType. UDT columns are described by their VARCHAR transform, or as STRUCT
 * when transforms are off. Nullability and precision follow the same column descriptors.
 */
package com.pribedex.fnc.operator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.pribedex.fnc.ArgType;
import com.pribedex.fnc.TeradataType;
import com.pribedex.fnc.UDFArg_t;
import com.pribedex.fnc.runtime.UDTBaseInfo;

import java.nio.ByteBuffer;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import org.junit.jupiter.api.Test;

/** How the columns of a table operator's streams are described to the routine. */
class MetaDataTest {

	/**
	 * Builds a UDT argument whose transform is a VARCHAR in character set 2. transformsOff decides
	 * whether MetaData reports the transform or the UDT itself.
	 */
	private static UDFArg_t udt(short indicator, boolean transformsOff) {
		UDTBaseInfo info = new UDTBaseInfo(ByteBuffer.allocate(2000), 0);
		info.setUdtIndicator(indicator);
		info.setTransformType(TeradataType.VARCHAR_DT);
		info.setTransformCharset(2);
		UDFArg_t arg = new UDFArg_t(ArgType.PclUdt, 20, 0, 0);
		arg.setUDTBaseInfo(info);
		arg.setUdtTransformsOff(transformsOff);
		return arg;
	}

	@Test
	void columnsAreDescribedByTheirTypeOrTheirTransform() throws SQLException {
		UDFArg_t id = new UDFArg_t(ArgType.Pclint, 4, 0, 0);
		id.setTeradataType(TeradataType.INTEGER_DT);
		// Columns 4 and 5 are the same UDT, so they differ only in whether transforms are off.
		MetaData md = new MetaData(new UDFArg_t[] { id, new UDFArg_t(ArgType.PclcharVar, 10, 2, 0),
				new UDFArg_t(ArgType.Pcldec, 8, 10, 2), udt((short) 2, false), udt((short) 2, true) },
				new String[] { "a", "b", "c", "d", "e" });

		assertEquals(Types.INTEGER, md.getColumnType(1));
		assertEquals(Types.VARCHAR, md.getColumnType(4));
		assertEquals(Types.STRUCT, md.getColumnType(5));
		// only the fixed-width numbers are NOT NULL
		assertEquals(ResultSetMetaData.columnNoNulls, md.isNullable(1));
		assertEquals(ResultSetMetaData.columnNullable, md.isNullable(3));
		// a character column's precision is its character set, also through a transform
		assertEquals(2, md.getPrecision(2));
		assertEquals(10, md.getPrecision(3));
		assertEquals(2, md.getPrecision(4));
		assertEquals(9, md.getTeradataColumnType(1));
		// Only column 1 was given a Teradata type, and the VARCHAR column without one is expected
		// to report -1.
		assertEquals(-1, md.getTeradataColumnType(2));
	}
}
