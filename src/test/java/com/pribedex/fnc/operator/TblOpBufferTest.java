package com.pribedex.fnc.operator;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pribedex.fnc.UDFParmPassMem;
import com.pribedex.fnc.runtime.TblOpMetaData;
import com.pribedex.fnc.value.IntValue;
import com.pribedex.fnc.value.StringVarValue;
import com.pribedex.fnc.value.Value;

import java.nio.ByteBuffer;
import org.junit.jupiter.api.Test;

/** The record format of the buffered table operator, row by row and in raw blocks. */
class TblOpBufferTest {

	static final int AT = Frames.AT;

	final ByteBuffer buf;
	final TblOpBuffer op;
	final Value[] row = { new IntValue(4), new StringVarValue(10, 1) };
	/**
	 * Counts calls to exchange, the hand-over of written rows to the host.
	 */
	int exchanges;

	TblOpBufferTest() throws Exception {
		UDFParmPassMem udf = Frames.frame();
		buf = udf.Buffer;
		// the host's side of each hand-over is left out; only the hand-overs are counted
		op = new TblOpBuffer(udf, null, false, new TblOpMetaData()) {
			@Override
			protected void exchange() {
				exchanges++;
			}
		};
		// The output ring is 50 bytes, and each record written here is 23 bytes.
		op.outp = op.new StreamPositions(AT, AT + 50);
		op.outp.produce = op.outp.consume = AT;
		op.outp.rowSize = 23;
		op.outBufferSz = 4000;
		op.inp = new TblOpBase.StreamPositions[] { op.new StreamPositions(AT, AT + 70) };
		op.inp[0].rowSize = 23;
	}

	@Test
	void recordsGoRoundTheRing() throws Exception {
		row[0].updateInt(3);
		row[0].setNull(false);
		op.writeRow(row);
		buf.position(AT);
		assertEquals(0xBEEFFFED, buf.getInt());
		assertEquals(0, buf.getInt());
		assertEquals((short) 0x8010, buf.getShort());
		assertEquals(0, buf.getShort());
		// 15 = 7 data bytes (mask, int, 2-byte string length) + 8. With the 16-byte header the
		// record is 23 bytes.
		assertEquals(1 + 4 + 2 + 8, buf.getInt());
		assertEquals(0x40, buf.get());
		assertEquals(AT + 23, op.outp.produce);
		// no room left for this record and one more row: the next one starts the ring again
		op.outp.produce = AT + 31;
		op.writeRow(row);
		assertEquals(AT, op.outp.produce);
		assertEquals(2, op.outp.count);
		// 46 = two records of 23 bytes.
		assertEquals(46, op.outp.totalbytesize);

		// on input 8 bytes follow each record; past the last row that fits, reading wraps too
		op.inp[0].consume = AT;
		op.inp[0].count = 2;
		// 62 = two input records of 31 bytes, each a 23-byte record plus the 8 bytes that follow
		// it.
		op.inp[0].totalbytesize = 62;
		op.inp[0].eof = true;
		Value[] in = { new IntValue(4), new StringVarValue(10, 1) };
		assertTrue(op.readRow(in, 0));
		assertEquals(3, in[0].getInt());
		assertTrue(in[1].isNull());
		assertEquals(AT + 31, op.inp[0].consume);
		assertTrue(op.readRow(in, 0));
		// AT + 62 leaves less than 31 bytes before AT + 70, so consume wraps to AT.
		assertEquals(AT, op.inp[0].consume);
		assertEquals(0, op.inp[0].totalbytesize);
		// Both counted rows are read and eof is set, so no row follows.
		assertFalse(op.readRow(in, 0));

		op.inp[0].count = 1;
		// Two reads have moved the expected row id to 2, but the record at AT still carries 0.
		assertEquals("expected rowid 2 actual rowid 0",
				assertThrows(IllegalArgumentException.class, () -> op.readRow(in, 0)).getMessage());
		// A zeroed sentinel is refused as well.
		buf.putInt(AT, 0);
		assertThrows(IllegalArgumentException.class, () -> op.readRow(in, 0));

		// with room for one row only, the rows written so far are handed over before each next one
		op.outBufferSz = 40;
		// 40 is less than 2 × 23, so the second and third writes each cause one exchange.
		for (int i = 0; i < 3; i++)
			op.writeRow(row);
		assertEquals(2, exchanges);
	}

	@Test
	void rawBlocksPassWholeAndTheBytesSentAreCounted() throws Exception {
		buf.position(AT);
		buf.put(new byte[] { 1, 2, 3, 4, 5 });
		op.inp[0].consume = AT;
		op.inp[0].produce = AT + 5;
		op.inp[0].totalbytesize = 5;
		op.inp[0].eof = true;
		byte[] b = new byte[6];
		// Only the 5 bytes present are returned, not the 6 asked for. b[5] keeps its 0.
		assertEquals(5, op.readBuf(b, 0));
		assertArrayEquals(new byte[] { 1, 2, 3, 4, 5, 0 }, b);
		assertEquals(AT + 5, op.inp[0].consume);
		// Returns -1 once nothing is left and eof is set.
		assertEquals(-1, op.readBuf(b, 0));

		// in stream mode at most the length asked for, and the read is kept until committed
		op.setInputStreamMode(true);
		op.inp[0].consume = AT;
		op.inp[0].totalbytesize = 5;
		// Bytes 1, 2, 3 go to b[1..3]. b[0] and b[4] keep the 1 and 5 from the first read.
		assertEquals(3, op.readBuf(0, b, 1, 3));
		assertArrayEquals(new byte[] { 1, 1, 2, 3, 5, 0 }, b);
		assertEquals(2, op.inp[0].totalbytesize);
		assertEquals(AT, op.inp[0].consume);
		op.commitLastRead();
		assertEquals(AT + 5, op.inp[0].consume);

		op.writeBuf(new byte[] { 7, 8, 9 }, 3);
		assertEquals(AT + 3, op.outp.produce);
		assertEquals(3, op.outp.totalbytesize);
		assertEquals(7, buf.get(AT));
		// The integrity count in the frame header totals the bytes written, here 3.
		assertEquals(3, buf.getLong(TblOpBase.OFFSET_INTEGRITY_COUNT));
	}
}
