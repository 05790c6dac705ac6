/*
 * Checks the column addressing that InputResultSet and OutputResultSet share: 1-based indexes,
 * labels matched regardless of case, and the SQLSTATE for a bad index or an unknown label. Each
 * result set gets a hand-made ReadRecord or WriteRecord, so no frame buffer is involved.
 */
package com.pribedex.fnc.operator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pribedex.fnc.ArgType;
import com.pribedex.fnc.UDFArg_t;
import com.pribedex.fnc.value.Value;

import java.sql.SQLException;
import org.junit.jupiter.api.Test;

/** The column rules that InputResultSet and OutputResultSet share. */
class TeradataResultSetTest {

	private final UDFArg_t[] types = { new UDFArg_t(ArgType.Pclint, 4, 0, 0), new UDFArg_t(ArgType.PclcharVar, 10, 1, 0) };
	private final String[] names = { "id", "name" };

	@Test
	void outputColumnsByIndexAndLabel() throws Exception {
		// A one-slot holder lets the anonymous WriteRecord hand back the row that insertRow passes
		// it.
		Value[][] written = new Value[1][];
		OutputResultSet out = new OutputResultSet(types, new WriteRecord() {
			public void insertRow(Value[] v) {
				written[0] = v;
			}

			public void insertRow(byte[] bufferRows, int rowNum, int retryCnt) {
			}
		}, names);
		// The label 'ID' finds the column named 'id'.
		out.updateInt("ID", 42);
		out.updateString(2, "ann");
		out.insertRow();
		assertEquals(42, written[0][0].getInt());
		assertEquals("ann", written[0][1].getObject());

		// Indexes 3 and 0 fall outside the two 1-based columns and give JT005, while an unknown
		// label gives JT002.
		assertEquals("JT005", assertThrows(SQLException.class, () -> out.updateInt(3, 1)).getSQLState());
		assertEquals("JT005", assertThrows(SQLException.class, () -> out.updateInt(0, 1)).getSQLState());
		assertEquals("JT002", assertThrows(SQLException.class, () -> out.updateInt("age", 1)).getSQLState());
	}

	@Test
	void inputColumnByLabel() throws SQLException {
		InputResultSet in = new InputResultSet(0, types, new ReadRecord() {
			int rows = 1;

			// Fills column 1 with 7 and returns true while rows, starting at 1, is still positive,
			// so only the first call reports a row.
			public boolean next(Value[] inputs, int ndiff, Value[] outputs) throws SQLException {
				try {
					inputs[0].updateInt(7);
					inputs[0].setNull(false);
				} catch (Exception e) {
					throw new SQLException(e);
				}
				return rows-- > 0;
			}

			public boolean next(Value[] inputs, int ndiff, byte[] indics, int off, int[] len) {
				return false;
			}

			public boolean nextBlock(Value[] inputs, int ndiff, byte[] indics, int off, int[] len) {
				return false;
			}

			public boolean first(int ndiff) {
				return false;
			}
		}, names);
		assertTrue(in.next());
		// 'Id' also finds the column named 'id' on the input side.
		assertEquals(7, in.getInt("Id"));
	}
}
