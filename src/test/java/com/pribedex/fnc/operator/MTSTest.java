package com.pribedex.fnc.operator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pribedex.fnc.UDFParmPassMem;
import com.pribedex.fnc.value.IntValue;
import com.pribedex.fnc.value.StringVarValue;
import com.pribedex.fnc.value.Value;

import java.nio.ByteBuffer;
import org.junit.jupiter.api.Test;

/** The row format of the MTS application: a null column takes no bytes. */
class MTSTest {

	@Test
	void rowsCarryOnlyTheColumnsThatAreNotNull() throws Exception {
		int at = Frames.AT;
		UDFParmPassMem udf = Frames.frame();
		ByteBuffer buf = udf.Buffer;
		MTS mts = new MTS(udf, null, false);

		// marker, row id, data length, null mask, then the values of the columns not null
		buf.position(at);
		// Mask 0x40 marks the second column null, so only the int 9 follows, and the data length
		// is 4.
		buf.putInt(MTS.MARKER).putInt(0).putInt(4).put((byte) 0x40).putInt(9);
		mts.inp = mts.new StreamPositions(at, at + 100);
		mts.inp.consume = at;
		mts.inp.count = 1;
		// 17 = 4 marker + 4 row id + 4 length + 1 mask + 4 int.
		mts.inp.rowSize = 17;
		Value[] v = { new IntValue(4), new StringVarValue(10, 1) };
		assertTrue(mts.readRow(v));
		assertEquals(9, v[0].getInt());
		assertTrue(v[1].isNull());
		// consume moves on by exactly the 17 bytes read.
		assertEquals(at + 17, mts.inp.consume);

		((StringVarValue) v[1]).setValue("x");
		mts.outp = mts.new StreamPositions(at + 200, at + 400);
		mts.outp.produce = mts.outp.consume = at + 200;
		mts.writeRow(v);
		buf.position(at + 200);
		assertEquals(MTS.MARKER, buf.getInt());
		assertEquals(0, buf.getInt());
		// 7 = 4 for the int + 2 for the string length + 1 for 'x'.
		assertEquals(7, buf.getInt());
		assertEquals(0, buf.get());
		assertEquals(9, buf.getInt());
		assertEquals(1, buf.getShort());
		assertEquals('x', buf.get());

		// read back; past the last row that fits the input starts over
		mts.inp = mts.new StreamPositions(at + 200, at + 230);
		mts.inp.consume = at + 200;
		mts.inp.count = 1;
		mts.inp.rowSize = 17;
		// The row just written is 20 bytes. After it only 10 of the 30 remain, which is less than
		// a 17-byte row, so consume goes back to the start.
		assertTrue(mts.readRow(v));
		assertEquals("x", v[1].getObject());
		assertEquals(at + 200, mts.inp.consume);

		// a null column is left out of the written row
		v[1].setNull(true);
		mts.outp = mts.new StreamPositions(at + 200, at + 400);
		mts.outp.produce = mts.outp.consume = at + 200;
		mts.writeRow(v);
		// Offset 8 skips the marker and the row id. The length again counts only the int, and the
		// row ends 17 bytes in.
		buf.position(at + 208);
		assertEquals(4, buf.getInt());
		assertEquals(0x40, buf.get());
		assertEquals(at + 217, mts.outp.produce);
	}
}
