/*
 * Round-trips each Value subclass through a little-endian ByteBuffer. The value is written, the
 * test checks how far the position moved, then the buffer is flipped and read into a fresh value
 * for comparison. Where the layout is fixed, tests also pin exact bytes. Other tests cover the
 * range errors of the narrowing getters and setters, and check that time values follow the JVM
 * default zone. That zone is set to UTC before any test and restored after the one test that
 * changes it.
 */
package com.pribedex.fnc.value;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.pribedex.fnc.ArgType;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.TimeZone;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The column values a table operator reads from and writes to its row buffers (little-endian, as
 * TblOpBuffer sets them): each written value reads back the same, in the width the layout gives.
 */
class ValueWireTest {

	@BeforeAll
	static void utc() {
		// the timestamp values set the JVM's zone to UTC themselves; set it first so the order of
		// the tests does not matter
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
	}

	static ByteBuffer buf() {
		// 64 bytes holds every value here. Little-endian order makes multi-byte fields match the
		// expected byte arrays.
		return ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN);
	}

	/** Writes v, checks the width written, and reads it back into r. */
	static byte[] roundTrip(Value v, Value r, int width) throws Exception {
		ByteBuffer b = buf();
		v.write(b);
		assertEquals(width, b.position(), v.getClass().getSimpleName() + " width");
		b.flip();
		r.setNull(false);
		r.read(b);
		// The read must consume exactly the bytes that were written.
		assertEquals(width, b.position());
		// Returns the written bytes for byte-level checks. flip does not touch the backing array.
		return Arrays.copyOf(b.array(), width);
	}

	@Test
	void decimalsKeepSignInEachWidth() throws Exception {
		// Each width is tried in turn at scale 2, so -1.23 is stored as the unscaled -123.
		for (int size : new int[] { 1, 2, 4, 8, 16 }) {
			DecimalValue w = new DecimalValue(size, 2), r = new DecimalValue(size, 2);
			w.setValue(new BigDecimal("-1.23"));
			byte[] b = roundTrip(w, r, size);
			assertEquals(new BigDecimal("-1.23"), r.getValue());
			// -123 is 0x85 as a byte, and little-endian order puts the low byte first.
			assertEquals((byte) 0x85, b[0]);
			// Wider columns end in 0xFF from sign extension. With one byte, the first and last
			// byte are the same byte.
			assertEquals(size == 1 ? (byte) 0x85 : (byte) 0xFF, b[size - 1], "sign extended to the full width");
		}
		DecimalValue small = new DecimalValue(2, 0);
		small.setValue(new BigDecimal(40000));
		// 40000 is past 32767, the largest 2-byte signed value.
		assertThrows(IllegalArgumentException.class, () -> small.write(buf()));
	}

	@Test
	void numberIsLengthScaleMantissa() throws Exception {
		NumberValue w = new NumberValue(24), r = new NumberValue(24);
		// The value is unscaled -1500 at scale 0. The bytes hold -15 at scale -2 instead, and -15
		// × 10^2 = -1500.
		w.updateObject(new BigDecimal("-1.500E+3"));
		w.setNull(false);
		byte[] b = roundTrip(w, r, 4);
		// length 3 (scale + one mantissa byte), scale -2, mantissa -15
		assertArrayEquals(new byte[] { 3, (byte) 0xFE, (byte) 0xFF, (byte) 0xF1 }, b);
		// compareTo is used rather than equals, since the value read back may carry another scale.
		assertEquals(0, new BigDecimal("-1500").compareTo(r.getValue()));
		NumberValue n = new NumberValue(24);
		// A NumberValue that was never set is estimated and written as one byte.
		assertEquals(1, n.estimateSize());
		roundTrip(n, new NumberValue(24), 1);
	}

	@Test
	void intervalsReadBackAsWritten() throws Exception {
		// Each case gives the type, the text form and the expected width. The last two cases check
		// that a zero first field keeps its minus sign.
		Object[][] cases = { { ArgType.PclIntervalYear, "-12", 2 }, { ArgType.PclIntervalYTM, "-3-05", 4 },
				{ ArgType.PclIntervalDTH, "-2 07", 4 }, { ArgType.PclIntervalDTM, "-1 02:03", 8 },
				{ ArgType.PclIntervalDTS, "-1 02:03:04.50", 10 }, { ArgType.PclIntervalHTM, "-5:07", 4 },
				{ ArgType.PclIntervalHTS, "-5:07:08.25", 8 }, { ArgType.PclIntervalMTS, "-7:08.25", 6 },
				{ ArgType.PclIntervalSec, "12.50", 6 }, { ArgType.PclIntervalYTM, "-0-05", 4 },
				{ ArgType.PclIntervalDTH, "-0 07", 4 } };
		for (Object[] c : cases) {
			// Writer and reader share the type and the same numeric arguments, so both use one
			// layout.
			Interval w = new Interval((ArgType) c[0], 0, 2, 4), r = new Interval((ArgType) c[0], 0, 2, 4);
			w.setValue((String) c[1]);
			roundTrip(w, r, (Integer) c[2]);
			assertEquals(c[1], r.getValue(), c[0].toString());
		}
		Interval n = new Interval(ArgType.PclIntervalDTS, 0, 2, 4);
		n.setValue(null);
		// A null interval still takes its full 10 bytes, all of them zero.
		assertArrayEquals(new byte[10], roundTrip(n, new Interval(ArgType.PclIntervalDTS, 0, 2, 4), 10));
	}

	@Test
	void datesTimesAndTimestamps() throws Exception {
		DateValue d = new DateValue(4), dr = new DateValue(4);
		d.setValue(Date.valueOf("2024-03-15"));
		// 1240315 equals (2024 − 1900) × 10000 + 3 × 100 + 15.
		assertEquals(1240315, ByteBuffer.wrap(roundTrip(d, dr, 4)).order(ByteOrder.LITTLE_ENDIAN).getInt());
		assertEquals(Date.valueOf("2024-03-15"), dr.getValue());
		// A year before 1900 is checked only through its string form.
		d.setValue(Date.valueOf("1850-06-01"));
		roundTrip(d, dr, 4);
		assertEquals("1850-06-01", dr.getValue().toString());

		TimeValue t = new TimeValue(6), tr = new TimeValue(6);
		t.setValue(new Time(Timestamp.valueOf("1970-01-01 13:45:07.25").getTime()));
		byte[] b = roundTrip(t, tr, 6);
		// The first four bytes hold seconds in millionths, so 7.25 s is 7250000. Hour and minute
		// follow as single bytes.
		assertEquals(7250000, ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).getInt());
		assertEquals(13, b[4]);
		assertEquals(45, b[5]);
		assertEquals("13:45:07.250", String.format("%tT.%<tL", tr.getValue()));

		TimeStampValue s = new TimeStampValue(10), sr = new TimeStampValue(10);
		s.setValue(Timestamp.valueOf("2024-03-15 13:45:07.123456"));
		b = roundTrip(s, sr, 10);
		// Bytes 4 and 5 hold the year as a little-endian short.
		assertEquals(2024, (b[4] & 0xff) | (b[5] & 0xff) << 8);
		// The microseconds survive the round trip, so this checks precision below the millisecond.
		assertEquals(Timestamp.valueOf("2024-03-15 13:45:07.123456"), sr.getValue());
	}

	@Test
	void timesAreWrittenInTheDefaultZone() throws Exception {
		// This changes the JVM-wide zone. finally restores UTC, so later tests see the zone utc()
		// set.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
		try {
			Time tm = Time.valueOf("13:45:07");
			for (int size : new int[] { 6, 8 }) {
				Value v = size == 6 ? new TimeValue(size) : new TimeValueWTZ(size);
				// Checked before any write: building either class must leave the zone as it was
				// set.
				assertEquals("Asia/Kolkata", TimeZone.getDefault().getID(),
						v.getClass().getSimpleName() + " keeps the default zone");
				v.updateObject(tm);
				v.setNull(false);
				ByteBuffer b = buf();
				v.write(b);
				// Time.valueOf read 13:45 in the default zone, and the same 13 and 45 are written,
				// so no shift to UTC took place.
				assertEquals(13, b.get(4), v.getClass().getSimpleName());
				assertEquals(45, b.get(5), v.getClass().getSimpleName());
			}
		} finally {
			TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		}
	}

	@Test
	void zonedValuesKeepTheirOffset() throws Exception {
		for (String zone : new String[] { "Asia/Kolkata", "America/St_Johns" }) {
			TimeZone tz = TimeZone.getTimeZone(zone);
			// Timestamp.valueOf reads in UTC here. The zone set afterwards is what the round trip
			// must keep.
			TeradataTimestamp ts = new TeradataTimestamp(Timestamp.valueOf("2024-03-15 13:45:07").getTime());
			ts.setTimeZone(tz);
			TimeStampValueWTZ s = new TimeStampValueWTZ(12), sr = new TimeStampValueWTZ(12);
			s.updateObject(ts);
			s.setNull(false);
			roundTrip(s, sr, 12);
			// Both zones have an offset that is not a whole hour.
			assertEquals(tz.getRawOffset(), ((TeradataTimestamp) sr.getValue()).getTimeZone().getRawOffset(), zone);

			TeradataTime tm = new TeradataTime(Time.valueOf("13:45:07").getTime());
			tm.setTimeZone(tz);
			TimeValueWTZ t = new TimeValueWTZ(8), tr = new TimeValueWTZ(8);
			t.setValue(tm);
			roundTrip(t, tr, 8);
			assertEquals(tz.getRawOffset(), ((TeradataTime) tr.getValue()).getTimeZone().getRawOffset(), zone);
			// Besides the offset, the wall time must read back unchanged.
			assertEquals("13:45:07", tr.getValue().toString());
		}
	}

	@Test
	void charactersFitTheirColumn() throws Exception {
		// The column holds 5 characters at one byte each. Every write fills all 5 bytes, padding
		// with zeros.
		StringFixValue f = new StringFixValue(5, 1);
		ByteBuffer b = buf();
		f.setValue("abcde");
		f.write(b);
		f.setValue("xy");
		f.write(b);
		assertArrayEquals("abcdexy\0\0\0".getBytes("ISO-8859-1"), Arrays.copyOf(b.array(), 10),
				"a shorter value leaves nothing of the one before");
		// At two bytes per character in UTF-16LE, the 6 bytes hold 3 characters and the rest is
		// cut off.
		StringFixValue u = new StringFixValue(6, 2);
		u.setValue("h\u00e9llo");
		b = buf();
		u.write(b);
		assertArrayEquals("h\u00e9l".getBytes("UTF-16LE"), Arrays.copyOf(b.array(), 6), "cut to 3 characters");

		StringVarValue v = new StringVarValue(10, 2), vr = new StringVarValue(10, 2);
		v.setValue("h\u00e9llo");
		// 5 characters at 2 bytes each, plus a 2-byte length prefix.
		assertEquals(12, v.estimateSize());
		byte[] w = roundTrip(v, vr, 12);
		assertEquals(10, w[0], "prefix counts bytes");
		assertEquals("h\u00e9llo", vr.getValue());
		assertArrayEquals(w, roundTrip(v, vr, v.estimateSize()), "the same row written again");
		// A length prefix of 12 is more than the 10 bytes the column allows.
		ByteBuffer tooLong = buf().putShort((short) 12);
		tooLong.flip();
		assertThrows(IllegalArgumentException.class, () -> new StringVarValue(10, 2).read(tooLong));

		ByteVarValue bv = new ByteVarValue(8), bvr = new ByteVarValue(8);
		bv.setValue(new byte[] { 1, 2, 3 });
		// 3 data bytes plus a 2-byte length.
		roundTrip(bv, bvr, 5);
		assertArrayEquals(new byte[] { 1, 2, 3 }, bvr.getValue());
		ByteFixValue bf = new ByteFixValue(4), bfr = new ByteFixValue(4);
		bf.setValue(new byte[] { 9 });
		roundTrip(bf, bfr, 4);
		// A short value is padded with zeros to the column width.
		assertArrayEquals(new byte[] { 9, 0, 0, 0 }, bfr.getValue());
	}

	@Test
	void narrowingRefusesWhatDoesNotFit() throws Exception {
		IntValue i = new IntValue(4);
		i.updateInt(200);
		// 200 is above 127, the byte maximum.
		assertThrows(RangeException.class, i::getByte);
		i.updateInt(40000);
		assertThrows(RangeException.class, i::getShort);
		// 2^32 does not fit an int, and 2.5 has a fraction, so both updates throw.
		assertThrows(RangeException.class, () -> i.updateLong(1L << 32));
		assertThrows(RangeException.class, () -> i.updateDouble(2.5));
		LongValue l = new LongValue(8);
		// 2^31 is one past Integer.MAX_VALUE.
		l.updateLong(1L << 31);
		assertThrows(RangeException.class, l::getInt);
		ShortValue s = new ShortValue(2);
		assertThrows(RangeException.class, () -> s.updateInt(70000));
		s.updateShort((short) 300);
		assertThrows(RangeException.class, s::getByte);
		ByteValue by = new ByteValue(1);
		assertThrows(RangeException.class, () -> by.updateInt(300));
		DoubleValue d = new DoubleValue(8);
		d.updateDouble(3.0);
		// A whole double narrows to int. 3.5 would lose its fraction, so it is refused.
		assertEquals(3, d.getInt());
		d.updateDouble(3.5);
		assertThrows(RangeException.class, d::getInt);
		// A string value has no int reading at all, so it throws a mismatch rather than a range
		// error.
		assertThrows(MistmatchException.class, () -> new StringFixValue(2, 1).getInt());
	}
}
