package com.pribedex.fnc.operator;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pribedex.fnc.ArgType;
import com.pribedex.fnc.UDFArg_t;
import com.pribedex.fnc.UDFParmPassMem;
import com.pribedex.fnc.data.DataType;
import com.pribedex.fnc.runtime.TblOpMetaData;
import com.pribedex.fnc.value.IntValue;
import com.pribedex.fnc.value.Value;

import java.nio.ByteBuffer;
import java.sql.SQLException;
import org.junit.jupiter.api.Test;

/** The row format TblOp writes to and reads from the frame buffer shared with the host. */
class TblOpTest {

	static final int AT = Frames.AT, END = Frames.END;

	final ByteBuffer buf;
	final TblOp op;
	final UDFArg_t[] types = { new UDFArg_t(ArgType.Pclint, 4, 0, 0), new UDFArg_t(ArgType.Pcldec, 8, 10, 2),
			new UDFArg_t(ArgType.PclcharVar, 10, 1, 0), new UDFArg_t(ArgType.Pcldate, 4, 0, 0) };
	final String[] names = { "a", "b", "c", "d" };
	final InputResultSet in;
	final OutputResultSet out;

	/**
	 * Output and input both span AT..END of one frame, so what out writes, in reads back.
	 */
	TblOpTest() throws Exception {
		UDFParmPassMem udf = Frames.frame();
		buf = udf.Buffer;
		op = new TblOp(udf, null, false, new TblOpMetaData());
		// the output area as the host describes it in the frame, relative to the frame header
		buf.putInt(TblOpBase.OFFSET_OUT_BUFFER_SIZE, END - AT);
		buf.putInt(TblOpBase.OFFSET_OUT_DATA_START, AT - TblOpBase.START);
		buf.putInt(TblOpBase.OFFSET_OUT_DATA_END, END - TblOpBase.START);
		op.initialize();
		// The input stream covers the same bytes the output writes, starting at AT.
		op.inp = new TblOpBase.StreamPositions[] { op.new StreamPositions(AT, END) };
		// the streams as TblOp.execute hands them to the routine
		in = new InputResultSet(0, types, new ReadRecord() {
			public boolean next(Value[] values, int i, Value[] trans) throws SQLException {
				try {
					return op.readRow(values, i, new DataType[values.length], trans);
				} catch (Exception e) {
					// Failures of the op are rethrown as SQLException, the only checked exception
					// next may throw.
					throw new SQLException(e.getMessage());
				}
			}

			public boolean next(Value[] values, int i, byte[] b, int off, int[] len) throws SQLException {
				try {
					return op.readIndicRow(values, i, b, off, len);
				} catch (Exception e) {
					throw new SQLException(e.getMessage());
				}
			}

			public boolean nextBlock(Value[] v, int i, byte[] b, int off, int[] len) {
				return false;
			}

			public boolean first(int i) {
				return false;
			}
		}, names);
		out = new OutputResultSet(types, new WriteRecord() {
			public void insertRow(Value[] values) throws SQLException {
				try {
					op.writeRow(values, null);
				} catch (Exception e) {
					throw new SQLException(e);
				}
			}

			public void insertRow(byte[] b, int off, int len) throws SQLException {
				try {
					op.writeIndicRow(b, off, len);
				} catch (Exception e) {
					throw new SQLException(e);
				}
			}
		}, names);
	}

	/** The input stream holds what is in the buffer at AT: count rows, len bytes. */
	private void stream(int count, int len) {
		// eof is set so that running out of counted rows ends the stream.
		op.inp[0].consume = AT;
		op.inp[0].count = count;
		op.inp[0].totalbytesize = len;
		op.inp[0].eof = true;
	}

	@Test
	void rowWrittenIsReadBackWithItsNulls() throws Exception {
		out.updateInt(1, 7);
		out.updateNull(2);
		out.updateString(3, "ab");
		out.updateNull(4);
		out.insertRow();

		// sentinel, row id, flags 0x8010, 0, length (data + 8), null bitmap (columns 2 and 4),
		// then every column at its width: a null one as zeros
		buf.position(AT);
		assertEquals(0xBEEFFFED, buf.getInt());
		assertEquals(0, buf.getInt());
		assertEquals((short) 0x8010, buf.getShort());
		assertEquals(0, buf.getShort());
		// 29 = data 21 (mask 1, int 4, decimal 8, 'ab' as a 2-byte length plus 2 bytes, date 4) +
		// 8.
		assertEquals(1 + 4 + 8 + 4 + 4 + 8, buf.getInt());
		// 0x50 = 0x40 | 0x10, bits 1 and 3, with the high bit standing for column 1.
		assertEquals(0x50, buf.get());
		assertEquals(7, buf.getInt());
		assertEquals(0, buf.getLong());
		assertEquals(2, buf.getShort());
		// what the host is told before it takes the rows
		op.updateBefore();
		// 37 = 16-byte header + 21 data bytes. The put position and the byte count are both
		// measured from AT.
		assertEquals(37, buf.getInt(TblOpBase.OFFSET_OUT_CURRENT_PUT));
		assertEquals(37, buf.getInt(TblOpBase.OFFSET_OUT_DATABYTES));
		assertEquals(1, buf.getInt(TblOpBase.OFFSET_OUT_COUNT));

		stream(1, 37);
		assertTrue(in.next());
		assertEquals(7, in.getInt(1));
		assertFalse(in.wasNull());
		assertNull(in.getBigDecimal(2));
		assertTrue(in.wasNull());
		assertEquals("ab", in.getString(3));
		assertNull(in.getDate(4));
		assertTrue(in.wasNull());
		// consume moves on by the 37 bytes of the row.
		assertEquals(AT + 37, op.inp[0].consume);
		assertEquals(0, op.inp[0].totalbytesize);
		assertFalse(in.next());

		// a second row whose character column is null
		out.updateNull(3);
		out.insertRow();
		// The new row lies at AT + 37 with row id 1, right where consume and the expected id
		// stand.
		op.inp[0].count = 1;
		assertTrue(in.next());
		assertNull(in.getString(3));
		assertTrue(in.wasNull());
		// getString also gives an int column as its text.
		assertEquals("7", in.getString(1));
		assertFalse(in.wasNull());
	}

	@Test
	void indicatorRowsKeepTheirBytesAndLosePrefixOnTheWay() throws Exception {
		// each row of a block starts with its 2-byte length; the frame row carries none
		out.insertIndicBlock(new byte[] { 9, 3, 0, 1, 2, 3, 1, 0, 4 }, 1, 8);
		byte[] frame = new byte[19];
		buf.position(AT);
		buf.get(frame);
		// 11 = 3 data bytes + 8, and the record is 16 header bytes + 3 = 19.
		assertArrayEquals(new byte[] { (byte) 0xED, (byte) 0xFF, (byte) 0xEF, (byte) 0xBE, 0, 0, 0, 0, 0x10, (byte) 0x80,
				0, 0, 11, 0, 0, 0, 1, 2, 3 }, frame);
		assertEquals(2, op.outp.count);
		// The second record is 16 header bytes + its 1 data byte = 17.
		assertEquals(19 + 17, op.outp.totalbytesize);

		// and read back (at the offset given), the length in front again
		stream(2, 36);
		byte[] row = new byte[6];
		// Returns 5, the 2-byte length included, written from row[1]. row[0] is untouched.
		assertEquals(5, in.nextIndicRow(row, 1));
		assertArrayEquals(new byte[] { 0, 3, 0, 1, 2, 3 }, row);
		assertEquals(3, in.nextIndicRow(row, 0));
		assertArrayEquals(new byte[] { 1, 0, 4 }, new byte[] { row[0], row[1], row[2] });
		// Returns -1 after the two counted rows.
		assertEquals(-1, in.nextIndicRow(row, 0));
	}

	@Test
	void blockReadCarriesARowThatDidNotFitToTheNextCallsOffset() throws Exception {
		out.insertIndicBlock(new byte[] { 3, 0, 1, 2, 3, 1, 0, 4 }, 0, 8);
		stream(2, 36);
		Value[] v = new Value[types.length];
		byte[] b = new byte[8];
		int[] len = { 0 };
		// the first row (5 bytes with its length) fits, the second (3) is left over
		assertTrue(op.readIndicRowBlock(v, 0, b, 0, len));
		assertEquals(5, len[0]);
		len[0] = 0;
		// The carried row goes to offset 5, which rebuilds the block as it was written.
		assertTrue(op.readIndicRowBlock(v, 0, b, 5, len));
		assertEquals(3, len[0]);
		assertArrayEquals(new byte[] { 3, 0, 1, 2, 3, 1, 0, 4 }, b);
	}

	/** Puts a one-int row at AT: the sentinel (and pad), the header, the bitmap and the int. */
	private void row(int sentinel, int rowid, int len) {
		buf.position(AT);
		buf.putInt(sentinel);
		// Every sentinel other than 0xBEEFFFED is followed by 4 pad bytes.
		if (sentinel != 0xBEEFFFED) {
			buf.putInt(0);
		}
		buf.putInt(rowid).putShort((short) 0x8010).putShort((short) 0).putInt(len).put((byte) 0).putInt(5);
	}

	@Test
	void readChecksTheSentinelRowIdLengthAndPartitionMarks() throws Exception {
		Value[] v = { new IntValue(4) };
		DataType[] dt = new DataType[1];

		// a row ending a partition carries 4 pad bytes after its sentinel
		row(0xFEEDDEAD, 0, 13);
		// 25 = 4 sentinel + 4 pad + 12 header + 1 bitmap + 4 int. Length 13 = 5 data bytes + 8.
		stream(1, 25);
		assertTrue(op.readRow(v, 0, dt, null));
		assertEquals(5, v[0].getInt());
		assertTrue(op.inp[0].eop);
		assertEquals(AT + 25, op.inp[0].consume);
		assertEquals(0, op.inp[0].totalbytesize);

		// the first row of the next partition is left for the next call
		row(0xDEADFEED, 1, 13);
		stream(1, 25);
		assertFalse(op.readRow(v, 0, dt, null));
		assertFalse(op.inp[0].eop);
		// consume stays at AT, so the next call reads this row first.
		assertEquals(AT, op.inp[0].consume);

		// The sequence is reset so the row-id check expects 0 again.
		op.inp[0].sequence = 0;
		row(0x12345678, 0, 13);
		stream(1, 21);
		assertEquals("Invalid row sentinal (305419896) received.",
				assertThrows(IllegalArgumentException.class, () -> op.readRow(v, 0, dt, null)).getMessage());
		row(0xBEEFFFED, 4, 13);
		assertEquals("expected rowid 0 actual rowid 4",
				assertThrows(IllegalArgumentException.class, () -> op.readRow(v, 0, dt, null)).getMessage());
		op.inp[0].sequence = 0;
		// Length 14 claims 6 data bytes, but a one-int row has 5.
		row(0xBEEFFFED, 0, 14);
		assertEquals("Invalid row size received.",
				assertThrows(IllegalArgumentException.class, () -> op.readRow(v, 0, dt, null)).getMessage());

		// no rows but bytes still counted, found before any exchange with the host
		stream(0, 21);
		op.inp[0].eof = false;
		assertEquals("Invalid buffer state.",
				assertThrows(IllegalArgumentException.class, () -> op.readRow(v, 0, dt, null)).getMessage());
		op.inp[0].totalbytesize = 0;
		op.inp[0].eof = true;
		assertFalse(op.readRow(v, 0, dt, null));
	}
}
