/*
 * Tests the data package's wire codecs one type at a time. Each case builds an input argument with
 * arg, writes a value with put, returns or toBytes into a Parcel over a byte stream, and reads it
 * back with get, input or fromBytes. The assertions fix byte widths, little-endian layouts,
 * rounding, padding, null slots, and the SQLSTATE 39001 raised for values a column cannot hold.
 * Every test depends on the default zone being UTC, which is set once before all of them.
 */
package com.pribedex.fnc.data;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.pribedex.fnc.ArgType;
import com.pribedex.fnc.JavaMappingKind;
import com.pribedex.fnc.Parcel;
import com.pribedex.fnc.StructProvider;
import com.pribedex.fnc.TeradataSqlException;
import com.pribedex.fnc.UDFArg_t;
import com.pribedex.fnc.UDTKind;
import com.pribedex.fnc.UdfType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Struct;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The argument types' wire forms as the server reads and writes them: what put writes, get reads
 * back, and the widths, signs, zones and refusals the host relies on.
 */
class DataTypeWireTest {

	@BeforeAll
	static void utc() {
		// reading a timestamp or a period sets the JVM's zone to UTC; set it first so the order of
		// the tests does not matter
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
	}

	/** An input argument of the given type, mapped to a Java object. */
	static UDFArg_t arg(ArgType t, int size, int cs, int rs) {
		// size is the wire width, and cs and rs are passed as they stand; the decimal tests put
		// precision in cs and scale in rs.
		UDFArg_t a = new UDFArg_t(t, size, cs, rs);
		a.setOutput(false);
		a.setMappingKind(JavaMappingKind.Object);
		// Marks the argument as not a UDT; only the period tests replace this with a period kind.
		a.setUDTKind(UDTKind.getByte(UDTKind.NonUDTKind));
		return a;
	}

	static Parcel in(byte[] b) {
		return new Parcel(new ByteArrayInputStream(b));
	}

	/** Runs put, returning the bytes written. */
	@SuppressWarnings("unchecked")
	static <T> byte[] put(Base<T> type, Object v) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// The unchecked cast lets each test pass whatever value its codec takes without naming T.
		type.put(new Parcel(bos), (T) v);
		return bos.toByteArray();
	}

	static int le(byte[] b, int off) {
		// Builds an int from four bytes, low byte first, so { -2, -1, -1, -1 } gives -2.
		return (b[off] & 0xff) | (b[off + 1] & 0xff) << 8 | (b[off + 2] & 0xff) << 16 | (b[off + 3] & 0xff) << 24;
	}

	@Test
	void decimalsTakeTheWidthOfTheirPrecision() throws Exception {
		// precision, scale, value, width
		Object[][] cases = { { 2, 0, "-2", 1 }, { 4, 0, "-2", 2 }, { 9, 3, "-123456.789", 4 },
				{ 18, 2, "9999999999999999.99", 8 }, { 38, 4, "-1234567890123456789012345678.9012", 16 } };
		// Each width is the smallest listed that holds the precision: 2 digits in 1 byte, 4 in 2,
		// 9 in 4, 18 in 8 and 38 in 16.
		for (Object[] c : cases) {
			TDecimal d = new TDecimal(arg(ArgType.Pcldec, (Integer) c[3], (Integer) c[0], (Integer) c[1]));
			byte[] b = put(d, new BigDecimal((String) c[2]));
			assertEquals(c[3], b.length);
			assertEquals(new BigDecimal((String) c[2]), d.get(in(b)));
			assertEquals(new BigDecimal((String) c[2]), d.fromBytes(d.toBytes(new BigDecimal((String) c[2]))));
		}
		TDecimal d = new TDecimal(arg(ArgType.Pcldec, 4, 5, 2));
		// -2 at scale 0 is a two's-complement little-endian int: 0xFE, then three 0xFF.
		assertArrayEquals(new byte[] { (byte) 0xFE, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF },
				put(new TDecimal(arg(ArgType.Pcldec, 4, 9, 0)), new BigDecimal(-2)));
		// At scale 2, 1.005 rounds half up to 1.01 rather than to the even 1.00.
		assertEquals(new BigDecimal("1.01"), d.get(in(put(d, new BigDecimal("1.005")))), "rounded half up");
		assertEquals(new BigDecimal("1.50"), d.fromBytes(d.toBytes(new BigDecimal("1.5"))), "taken to the column's scale");
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// 1000 needs 4 integer digits, but precision 5 with scale 2 leaves only 3. put therefore
		// throws 39001, yet still writes 4 zeroed bytes.
		TeradataSqlException e = assertThrows(TeradataSqlException.class,
				() -> d.put(new Parcel(bos), new BigDecimal("1000")));
		assertEquals("39001", e.getSQLState());
		assertEquals(4, bos.size(), "the field is still written, zeroed");
	}

	@Test
	void numberCellIsLengthScaleMantissa() throws Exception {
		TNumber n = new TNumber(arg(ArgType.PclNumber, 24, 0, 0));
		// The bytes show a length of 3 covering two scale bytes FE FF, which is -2, and one
		// mantissa byte F1, which is -15, so -15 at scale -2 is -1500. The cell is then padded to
		// 24 bytes.
		byte[] b = n.toBytes(new BigDecimal("-1.500E+3"));
		assertEquals(24, b.length);
		assertArrayEquals(new byte[] { 3, 0, 0, 0, (byte) 0xFE, (byte) 0xFF, (byte) 0xF1 }, Arrays.copyOf(b, 7));
		assertEquals(0, new BigDecimal(-1500).compareTo(n.get(in(b))));
		assertEquals(BigDecimal.ZERO, n.get(in(n.toBytes(new BigDecimal("0.000")))));
		// A length of 20 with no bytes behind it cannot be read, so get fails with IOException.
		assertThrows(IOException.class, () -> n.get(in(new byte[] { 20, 0, 0, 0 })));
		// 45 digits do not fit the number cell, so toBytes refuses it.
		assertThrows(TeradataSqlException.class, () -> n.toBytes(new BigDecimal("7".repeat(45))));
	}

	@Test
	void slotsCarryPaddingAndNulls() throws Exception {
		UDFArg_t a = arg(ArgType.Pclint, 8, 0, 0);
		// The slot is 8 bytes but the value is 4, so each output puts 4 zero bytes after the int.
		a.setDataSize(4);
		TIntObject obj = new TIntObject(1, a);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// A null output fills the whole 8-byte slot with zeros, and the null indicator written
		// afterwards is DataType.NULL_RESULT.
		obj.output(new Parcel(bos), new Integer[] { null }, 1);
		obj.output(new Parcel(bos), new Integer[] { -2 }, 1);
		obj.writeNullIndicator(new Parcel(bos), new Integer[] { null });
		byte[] b = bos.toByteArray();
		assertArrayEquals(new byte[8], Arrays.copyOf(b, 8), "a null fills the whole slot");
		assertArrayEquals(new byte[] { -2, -1, -1, -1, 0, 0, 0, 0 }, Arrays.copyOfRange(b, 8, 16));
		assertArrayEquals(DataType.NULL_RESULT, Arrays.copyOfRange(b, 16, 24));

		Parcel p = in(Arrays.copyOf(b, 16));
		// input's second argument is the null indicator. -1 yields null but still consumes a slot,
		// so the next read at 0 finds -2.
		assertNull(obj.input(p, -1));
		assertEquals(-2, obj.input(p, 0));
		assertEquals(0, p.in.available(), "each read moves a whole slot");
		UDFArg_t pa = arg(ArgType.Pclint, 4, 0, 0);
		pa.setMappingKind(JavaMappingKind.Primitive);
		TeradataSqlException e = assertThrows(TeradataSqlException.class,
				() -> new TIntPrimitive(1, pa).input(in(new byte[4]), -1));
		assertEquals("39001", e.getSQLState(), "a primitive cannot take a null");

		assertEquals(0x01020304, Base.littleEndianToInt(Base.toLittleEndian(0x01020304)));
		assertEquals(0x01020304, Base.bigEndianToInt(new byte[] { 1, 2, 3, 4 }));
		assertArrayEquals(new byte[] { 1, 2, 3, 4 }, Base.toBigEndian(0x01020304));
		assertThrows(TeradataSqlException.class, () -> Base.littleEndianToInt(new byte[3]));
	}

	@Test
	void datesAreYearsSince1900() throws Exception {
		TDate d = new TDate(arg(ArgType.Pcldate, 4, 0, 0));
		byte[] b = put(d, Date.valueOf("2024-03-15"));
		// 2024-03-15 is stored as (2024 - 1900) * 10000 + 3 * 100 + 15 = 1240315.
		assertEquals(1240315, le(b, 0));
		assertEquals(Date.valueOf("2024-03-15"), d.get(in(b)));
		// 1899-12-31 gives a negative year part, -10000 + 1231 = -8769, and dates on both sides of
		// 1900 must round-trip.
		for (String s : new String[] { "1900-01-01", "1899-12-31" }) {
			assertEquals(s, d.get(in(put(d, Date.valueOf(s)))).toString());
			assertEquals(s, d.fromBytes(d.toBytes(Date.valueOf(s))).toString());
		}
		assertEquals(TDate.EPOCH, d.get(in(new byte[4])));
	}

	@Test
	void timesCarryMicrosecondsAndZone() throws Exception {
		TTime t = new TTime(arg(ArgType.Pclansitime, 6, 6, 0));
		Time tm = new Time(Timestamp.valueOf("1970-01-01 13:45:07.25").getTime());
		// 13:45:07.25 is written as seconds times a million, 7250000, in the first 4 bytes, then
		// hour 13 and minute 45.
		byte[] b = put(t, tm);
		assertEquals(6, b.length);
		assertEquals(7250000, le(b, 0));
		assertEquals(13, b[4]);
		assertEquals(45, b[5]);
		assertEquals("13:45:07.250", String.format("%tT.%<tL", t.get(in(b))));

		UDFArg_t za = arg(ArgType.Pclansitime, 8, 6, 0);
		za.setTimezone((byte) 1);
		za.setbaseMappingType(ArgType.Pclansitime);
		// With a zone the width is 8 and bytes 6 and 7 carry the zone. A plain Time has no zone,
		// so those bytes are 16 and 0, the form for +00:00.
		assertArrayEquals(new byte[] { 16, 0 }, Arrays.copyOfRange(put(new TTime(za), tm), 6, 8), "no zone is +00:00");
		za.setMappingKind(JavaMappingKind.Struct);
		TTime zt = new TTime(za);
		// zone, wire hour byte, wire hour and minute of 10:00 local
		Object[][] zones = { { "GMT+05:30", 21, 4, 30 }, { "GMT-08:00", 8, 18, 0 } };
		for (Object[] z : zones) {
			Struct s = new com.pribedex.fnc.Struct(new StructProvider(zt, new Object[] { Time.valueOf("10:00:00"),
					Calendar.getInstance(TimeZone.getTimeZone((String) z[0])) }));
			b = put(zt, s);
			assertArrayEquals(new byte[] { (byte) (int) z[2], (byte) (int) z[3], (byte) (int) z[1], (byte) (int) z[3] },
					Arrays.copyOfRange(b, 4, 8), (String) z[0]);
			Object[] back = ((Struct) zt.get(in(b))).getAttributes();
			assertEquals("10:00:00", back[0].toString());
			assertEquals(TimeZone.getTimeZone((String) z[0]).getRawOffset(), ((Calendar) back[1]).getTimeZone().getRawOffset());
		}
	}

	@Test
	void timestampsCarryMicrosecondsAndZone() throws Exception {
		TTimeStamp t = new TTimeStamp(arg(ArgType.Pclansitimestamp, 10, 6, 0));
		Timestamp ts = Timestamp.valueOf("2024-03-15 13:45:07.123456");
		byte[] b = put(t, ts);
		// Bytes 4 to 9 are the year as a little-endian short (0x07E8 = 2024), then month, day,
		// hour and minute. The first 4 bytes carry seconds times a million, 7123456.
		assertArrayEquals(new byte[] { (byte) 0xE8, 7, 3, 15, 13, 45 }, Arrays.copyOfRange(b, 4, 10));
		assertEquals(7123456, le(b, 0));
		assertEquals(ts, t.get(in(b)));
		assertEquals(ts, t.fromBytes(t.toBytes(ts)));

		UDFArg_t za = arg(ArgType.Pclansitimestamp, 12, 6, 0);
		za.setTimezone((byte) 1);
		za.setbaseMappingType(ArgType.Pclansitimestamp);
		za.setMappingKind(JavaMappingKind.Struct);
		TTimeStamp zt = new TTimeStamp(za);
		for (String zone : new String[] { "GMT+05:30", "GMT-03:30" }) {
			Struct s = new com.pribedex.fnc.Struct(new StructProvider(zt,
					new Object[] { Timestamp.valueOf("2024-03-15 01:00:00.5"), Calendar.getInstance(TimeZone.getTimeZone(zone)) }));
			// The zoned struct must come back as the same local timestamp with the same raw
			// offset, for a negative half-hour zone as well.
			Object[] back = ((Struct) zt.get(in(put(zt, s)))).getAttributes();
			assertEquals(Timestamp.valueOf("2024-03-15 01:00:00.5"), back[0], zone);
			assertEquals(TimeZone.getTimeZone(zone).getRawOffset(), ((Calendar) back[1]).getTimeZone().getRawOffset());
		}

		UDFArg_t out = arg(ArgType.Pclansitimestamp, 10, 6, 0);
		out.setOutput(true);
		TTimeStamp o = new TTimeStamp(out);
		// An unset output timestamp is all zeros except -1 in the two year bytes.
		assertArrayEquals(new byte[] { 0, 0, 0, 0, -1, -1, 0, 0, 0, 0 }, put(o, o.DEFAULT_VALUE), "unset output is marked invalid");
	}

	@Test
	void intervalsReadBackAsWritten() throws Exception {
		// range code, text, width; precision 2 leading and 2 fractional digits
		Object[][] cases = { { 0, "-12" }, { 1, "-3-05" }, { 35, "-2 07" }, { 36, "-1 02:03" },
				{ 37, "-1 02:03:04.50" }, { 52, "-5:07" }, { 53, "-5:07:08.25" }, { 69, "-7:08.25" }, { 85, "-12.50" } };
		// Each text must be written at its width, read back from the stream with no bytes left
		// over, and decoded again by fromBytes.
		int[] widths = { 2, 4, 4, 8, 10, 4, 8, 6, 6 };
		for (int i = 0; i < cases.length; i++) {
			UDFArg_t a = arg(ArgType.PclInterval, widths[i], 0, 0);
			a.setRange((byte) (int) (Integer) cases[i][0]);
			a.setPrecision((byte) 0x22);
			TInterval t = new TInterval(a);
			String v = (String) cases[i][1];
			byte[] b = put(t, v);
			assertEquals(widths[i], b.length, v);
			assertArrayEquals(b, t.toBytes(v), v);
			Parcel p = in(b);
			assertEquals(v, t.get(p));
			assertEquals(0, p.in.available(), v);
			assertEquals(v, t.fromBytes(b));
		}
		UDFArg_t a = arg(ArgType.PclInterval, 4, 0, 0);
		a.setRange((byte) 1);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// Range 1 takes the form "-3-05", so "3 05" is refused with 39001, though its 4 bytes are
		// still written.
		TeradataSqlException e = assertThrows(TeradataSqlException.class, () -> new TInterval(a).put(new Parcel(bos), "3 05"));
		assertEquals("39001", e.getSQLState());
		assertEquals(4, bos.size(), "the field is still written");
		a.setRange((byte) 2);
		// A range code of 2 is refused as soon as the codec is built.
		assertThrows(TeradataSqlException.class, () -> new TInterval(a));
	}

	@Test
	void periodsHoldTwoBounds() throws Exception {
		Object[][] cases = {
				{ UDTKind.PeriodDateKind, 8, Date.valueOf("1850-06-01"), Date.valueOf("2024-03-15") },
				{ UDTKind.PeriodTimeKind, 12, Time.valueOf("08:30:00"), Time.valueOf("17:05:09") },
				{ UDTKind.PeriodTimestampKind, 20, Timestamp.valueOf("2024-03-15 08:30:00.123456"),
						Timestamp.valueOf("2025-01-02 17:05:09.5") } };
		for (Object[] c : cases) {
			// Each period is twice its bound: dates 2 × 4 bytes, times 2 × 6 and timestamps 2 ×
			// 10. The 1850 date checks a bound before 1900.
			UDFArg_t a = arg(ArgType.PclPeriod, (Integer) c[1], 6, 0);
			a.setUDTKind(UDTKind.getByte((UDTKind) c[0]));
			TPeriod p = new TPeriod(a);
			byte[] b = put(p, new com.pribedex.fnc.Struct(new StructProvider(p, new Object[] { c[2], c[3] })));
			assertEquals(c[1], b.length);
			Object[] back = p.get(b).getAttributes();
			assertEquals(c[2].toString(), back[0].toString(), c[0].toString());
			assertEquals(c[3].toString(), back[1].toString(), c[0].toString());
		}
		// zoned bounds whose zone is named plain "GMT", with no offset in the name
		Object[][] zoned = { { UDTKind.PeriodTimeWithTimeZoneKind, 16, Time.valueOf("08:30:00") },
				{ UDTKind.PeriodTimestampWithTimeZoneKind, 24, Timestamp.valueOf("2024-03-15 08:30:00.5") } };
		for (Object[] c : zoned) {
			UDFArg_t a = arg(ArgType.PclPeriod, (Integer) c[1], 6, 0);
			a.setUDTKind(UDTKind.getByte((UDTKind) c[0]));
			TPeriod p = new TPeriod(a);
			// Each zoned bound is a struct holding a value and a GMT calendar, so a period takes 2
			// × 8 bytes for times or 2 × 12 for timestamps.
			Struct bound = new com.pribedex.fnc.Struct(new StructProvider(p.attributeInfo,
					new Object[] { c[2], Calendar.getInstance(TimeZone.getTimeZone("GMT")) }));
			byte[] b = put(p, new com.pribedex.fnc.Struct(new StructProvider(p, new Object[] { bound, bound })));
			assertEquals(c[1], b.length, c[0].toString());
		}
	}

	@Test
	void bytesCarryLengthAndPadding() throws Exception {
		UDFArg_t va = arg(ArgType.PclbyteVar, 12, 0, 0);
		va.setDataSize(8);
		// The varchar slot is 12 bytes: a 4-byte length followed by 8 bytes of data.
		TByteVar v = new TByteVar(UdfType.MgcTTUDF, va);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// The longer value written before the reset checks that a shorter second value leaves none
		// of it behind: length 2, the two bytes, then six zeros.
		v.returns(new Parcel(bos), new byte[] { 1, 2, 3, 4, 5 }, 0);
		bos.reset();
		v.returns(new Parcel(bos), new byte[] { 9, 8 }, 0);
		byte[] b = bos.toByteArray();
		assertArrayEquals(new byte[] { 2, 0, 0, 0, 9, 8, 0, 0, 0, 0, 0, 0 }, b, "length, then the slot, cleared");
		Parcel p = in(b);
		assertArrayEquals(new byte[] { 9, 8 }, (byte[]) v.input(p, 0));
		assertEquals(0, p.in.available());

		UDFArg_t fa = arg(ArgType.PclbyteFix, 6, 0, 0);
		fa.setDataSize(4);
		bos.reset();
		// A fixed byte field has no length prefix and is padded with zeros to its full 6 bytes.
		new TByteFix(fa).returns(new Parcel(bos), new byte[] { 7 }, 0);
		assertArrayEquals(new byte[] { 7, 0, 0, 0, 0, 0 }, bos.toByteArray());
	}

	@Test
	void charactersFillTheirColumn() throws Exception {
		// type, size in bytes, charset, value, bytes written
		Object[][] cases = { { ArgType.PclcharFix, 5, 1, "h\u00e9", "h\u00e9\0\0\0".getBytes("ISO-8859-1") },
				{ ArgType.PclcharVar, 8, 1, "h\u00e9llo", "h\u00e9llo\0\0\0".getBytes("ISO-8859-1") },
				{ ArgType.PclcharVar, 10, 2, "h\u20acl", "h\u20acl\0\0".getBytes("UTF-16LE") } };
		for (Object[] c : cases) {
			UDFArg_t a = arg((ArgType) c[0], (Integer) c[1], (Integer) c[2], 0);
			TString s = c[0] == ArgType.PclcharFix ? new TStringFix(UdfType.MgcTTUDF, a)
					: new TStringVar(UdfType.MgcTTUDF, a);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// Writing the 4-character wxyz first checks that the case value then fills its column
			// with zeros, leaving nothing of wxyz. In UTF-16 the 10 bytes hold 3 characters and 4
			// zero bytes.
			s.returns(new Parcel(bos), "wxyz", 0);
			bos.reset();
			s.returns(new Parcel(bos), c[3], 0);
			assertArrayEquals((byte[]) c[4], bos.toByteArray(), (String) c[3]);
			String back = (String) s.input(in(bos.toByteArray()), 0);
			// A fixed column reads back with its padding, so the zeros are stripped before
			// comparing.
			assertEquals(c[3], c[0] == ArgType.PclcharFix ? back.replace("\0", "") : back);
			// Eleven characters exceed each column here, at most 8 Latin-1 bytes or 5 UTF-16
			// characters, so returns throws 39001.
			TeradataSqlException e = assertThrows(TeradataSqlException.class,
					() -> s.returns(new Parcel(new ByteArrayOutputStream()), "x".repeat(11), 0));
			assertEquals("39001", e.getSQLState());
		}
	}
}
