/*
 * Keeps the format attributes of one numbered stream as a map from attribute to value, and turns
 * them into and out of little-endian bytes. The byte-array constructor decodes a fixed record into
 * the map. setAttributes walks the map and calls setAttribute once for each entry. setAttribute
 * packs the direction byte, stream number, attribute code and value into a buffer, copies it into
 * session shared memory at a position from shmalloc, calls shrequest on that position and then
 * frees it.
 */
package com.pribedex.fnc.runtime;

import com.pribedex.fnc.FNCSecInt;
import com.pribedex.fnc.UDFParmPassMem;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

public class StreamFormat {
	/**
	 * The map given to the public constructor is kept by reference and getAttributeMap returns
	 * that same map, so changes the caller makes later are seen here.
	 */
	private Map<FormatAttribute, Object> formatattributes;
	/**
	 * Chooses the action byte that setAttribute writes first.
	 */
	private InputInfo.StreamDir dir;
	private int streamno;

	public enum FormatAttribute {
		RECFMT(0),
		INLINELOB(1),
		UDTXFORMS(2),
		PDTXFORMS(3),
		ARRAYXFORMS(4),
		AUXINFO(5),
		INPERC(6),
		INNAME(7),
		OUTNAME(8),
		TZTYPE(9),
		CHARSETFMT(10),
		REPUNSPTCHR(11),
		UBFMTATT(12);

		private final int value;
		FormatAttribute(int value) {
			this.value = value;
		}
		public int getFormatAttribute() {
			return value;
		}
		/**
		 * Byte count that setAttribute adds to its buffer size and writes into its trailing length
		 * field; AUXINFO and UBFMTATT fall to the default of 0.
		 */
		public int size() {
			int size = 0;
			switch(this) {
				case RECFMT:
					size = 4;
					break;
				case TZTYPE:
					size = 4;
					break;
				case INPERC:
					size = 4;
					break;
				case INLINELOB:
					size = 1;
					break;
				case CHARSETFMT:
					size = 4;
					break;
				case REPUNSPTCHR:
					size = 4;
					break;
				case UDTXFORMS:
					size = 1;
					break;
				case PDTXFORMS:
					size = 1;
					break;
				case ARRAYXFORMS:
					size = 1;
					break;
				case INNAME:
					size = 1;
					break;
				case OUTNAME:
					size = 1;
					break;
				default:
					size = 0;
			}
			return size;
		}
	}

	/**
	 * Codes 1 and 2 are the only RECFMT values that the byte-array constructor recognizes, and
	 * toBytes writes them back.
	 */
	public enum StreamFmt {
		INDICFMT1(1),
		INDICBUFFMT1(2);

		private final int value;
		StreamFmt(int value) { this.value = value; }
		public int getStreamFormat() { return value; }
	}

	// Time zone handling: raw time zone displacement or UTC
	public enum TZType {
		RAW(0),
		UTC(1);

		private final int value;
		TZType(int value) { this.value = value; }
		public int getTZType() { return value; }
	}

	public enum CharsetFmt {
		EVLDBC(0),
		EVLUTF16CHARSET(62),
		EVLUTF8CHARSET(63);

		private final int value;
		CharsetFmt(int value) { this.value = value; }
		public int getCharsetFormat() { return value; }
		/**
		 * Turns a raw code back into a constant; any code other than 0, 62 or 63 throws
		 * IllegalArgumentException, so the byte-array constructor fails on an unknown charset
		 * code.
		 */
		public static CharsetFmt valueOf(int value) {
			switch(value) {
				case 0:
					return EVLDBC;
				case 62:
					return EVLUTF16CHARSET;
				case 63:
					return EVLUTF8CHARSET;
				default:
					throw new IllegalArgumentException("invalid charsetformat value: " + value);
			}
		}
	}

	/**
	 * Stores the map as given; no defaults are added here, and setAttributes supplies INPERC later
	 * if it is missing.
	 */
	public StreamFormat(int streamno, InputInfo.StreamDir dir, Map<FormatAttribute, Object> formatattributes) {
		this.formatattributes = formatattributes;
        this.streamno = streamno;
		this.dir = dir;
	}

	public Map<FormatAttribute, Object> getAttributeMap() {
		return this.formatattributes;
	}

	/**
	 * Reads the record in field order: an int record format, one byte each for inline LOB and the
	 * UDT, period and array flags, 112 skipped bytes, an int INPERC, name-in and name-out bytes,
	 * an int time zone type, an int charset code and a replace byte, 135 bytes in all; a shorter
	 * array throws BufferUnderflowException.
	 */
	protected StreamFormat(int streamNo, InputInfo.StreamDir dir, byte[] sp) {
		this.formatattributes = new HashMap<StreamFormat.FormatAttribute, Object>();
		ByteBuffer byteBuf = ByteBuffer.wrap(sp);
		byteBuf.order(ByteOrder.LITTLE_ENDIAN);

		int rec_format = byteBuf.getInt();
		// A record format other than 1 or 2 leaves RECFMT out of the map, so setAttributes never
		// sends it.
		if (rec_format == 1) {
			formatattributes.put(FormatAttribute.RECFMT, StreamFmt.INDICFMT1);
		} else if (rec_format == 2) {
			formatattributes.put(FormatAttribute.RECFMT, StreamFmt.INDICBUFFMT1);
		}

		// The signed byte is widened and stored as an Integer, while each flag byte below becomes
		// a Boolean that is true only when the byte is exactly 1.
		int inlinelob = byteBuf.get();
		formatattributes.put(FormatAttribute.INLINELOB, inlinelob);

		byte isUdt = byteBuf.get();
		formatattributes.put(FormatAttribute.UDTXFORMS, isUdt == 1 ? true : false); /*   UDT xform */

		byte isPeriod = byteBuf.get();
		formatattributes.put(FormatAttribute.PDTXFORMS, isPeriod == 1 ? true : false); /*   Period xform */

		byte isArray = byteBuf.get();
		formatattributes.put(FormatAttribute.ARRAYXFORMS, isArray == 1 ? true : false); /*   Array xform */

		// Steps over the 112 bytes between the array flag and INPERC without storing them.
		byteBuf.get(new byte[112]);

		int inPerc = byteBuf.getInt();
		formatattributes.put(FormatAttribute.INPERC, inPerc);

		byte nameStreamIn = byteBuf.get();
		formatattributes.put(FormatAttribute.INNAME, nameStreamIn == 1 ? true : false);

		byte nameStreamOut = byteBuf.get();
		formatattributes.put(FormatAttribute.OUTNAME, nameStreamOut == 1 ? true : false);

		// Any value other than 1, including 0, maps to RAW.
		int isTimezoneAttr = byteBuf.getInt();
		if (isTimezoneAttr == 0) {
			formatattributes.put(FormatAttribute.TZTYPE, TZType.RAW);
		} else if (isTimezoneAttr == 1) {
			formatattributes.put(FormatAttribute.TZTYPE, TZType.UTC);
		}else{
			formatattributes.put(FormatAttribute.TZTYPE, TZType.RAW);
		}

		int charsetFormat = byteBuf.getInt();
		formatattributes.put(FormatAttribute.CHARSETFMT, StreamFormat.CharsetFmt.valueOf(charsetFormat));

		byte replaceUnspt = byteBuf.get();
		formatattributes.put(FormatAttribute.REPUNSPTCHR, replaceUnspt == 1 ? true : false);
	}

	/**
	 * Writes the value as one 4-byte int at offset and returns 4 so the caller can advance:
	 * booleans become 1 or 0 and enums become their codes. RECFMT accepts either a StreamFmt or an
	 * Integer. AUXINFO and UBFMTATT write nothing and return 0. A value of the wrong type throws
	 * ClassCastException.
	 */
	private int toBytes(final ByteBuffer byteBuf, int offset, FormatAttribute attr, Object value) {
		switch(attr) {
		case RECFMT:
			byteBuf.position(offset);
			if (value.getClass() == StreamFmt.class)
				byteBuf.putInt(((StreamFmt)value).getStreamFormat());
			else
				byteBuf.putInt((int) value);
			return 4;
		case TZTYPE:
			byteBuf.position(offset);
			byteBuf.putInt(((TZType) value).getTZType());
			return 4;
		case INPERC:
			byteBuf.position(offset);
			byteBuf.putInt((int) value);
			return 4;
		case INLINELOB:
			byteBuf.position(offset);
			byteBuf.putInt((int) value);
			return 4;
		case CHARSETFMT:
			byteBuf.position(offset);
			byteBuf.putInt(((CharsetFmt)value).getCharsetFormat());
			return 4;
		case REPUNSPTCHR:
			byteBuf.position(offset);
			byteBuf.putInt((boolean) value ? 1 : 0);
			return 4;
		case UDTXFORMS:
			byteBuf.position(offset);
			byteBuf.putInt((boolean) value ? 1 : 0);
			return 4;
		case PDTXFORMS:
			byteBuf.position(offset);
			byteBuf.putInt((boolean) value ? 1 : 0);
			return 4;
		case ARRAYXFORMS:
			byteBuf.position(offset);
			byteBuf.putInt((boolean) value ? 1 : 0);
			return 4;
		case INNAME:
			byteBuf.position(offset);
			byteBuf.putInt((boolean) value ? 1 : 0);
			return 4;
		case OUTNAME:
			byteBuf.position(offset);
			byteBuf.putInt((boolean) value ? 1 : 0);
			return 4;
		default:
			break;
		}
		return 0;
	}

	protected void setAttribute(FNCSecInt session, FormatAttribute attribute, Object value) {
		int offset = 0;
		// Size is 40 + attribute.size() + 164; for example, RECFMT gives 40 + 4 + 164 = 208 bytes
		// and INLINELOB gives 205.
		int total = 10*4 + attribute.size() + 164;

		byte[] sp = new byte[total];
		final ByteBuffer byteBuf = ByteBuffer.wrap(sp);
		byteBuf.order(ByteOrder.LITTLE_ENDIAN);

		UDFParmPassMem udfparm = session.getUdf();

		// The buffer's first byte is 'R' for StreamIn and 'r' for any other direction; the next
		// three bytes stay zero because offset jumps to 4.
		char action = (this.dir == InputInfo.StreamDir.StreamIn) ? 'R' : 'r';
		byteBuf.put((byte) action);
		offset += 4;

		byteBuf.position(offset);
		byteBuf.putInt(this.streamno);
		offset += 4;

		byteBuf.putInt(attribute.getFormatAttribute());
		offset += 4;

		offset += toBytes(byteBuf, offset, attribute, value);
		// Skips 124 bytes after the value, so the size int lands at 12 + 4 + 124 = 140 for every
		// attribute that toBytes writes.
		offset += 31*4;
		byteBuf.position(offset);

		byteBuf.putInt(attribute.size());
		byteBuf.putInt(0);

		// The rewind to position 0 is needed because the buffer's position sits past the trailing
		// zero; without it, put would copy nothing into the session buffer before request 2 with
		// code 44 runs on pos.
		int pos = session.shmalloc(total);
		udfparm.Buffer.position(pos);
		byteBuf.position(0);
		udfparm.Buffer.put(byteBuf);

		session.shrequest(2, (short) 44, pos);

		session.shfree(pos);
	}

	/**
	 * Sends one request per map entry in HashMap iteration order, then sends INPERC as -1 if the
	 * map has no INPERC key; the byte-array constructor always stores INPERC, so this default only
	 * applies to maps given to the public constructor.
	 */
	protected void setAttributes(FNCSecInt session) {
		for(Map.Entry<FormatAttribute, Object> entry : this.getAttributeMap().entrySet()) {
			this.setAttribute(session, entry.getKey(), entry.getValue());
		}
		if(!this.getAttributeMap().containsKey(FormatAttribute.INPERC)) {
			this.setAttribute(session, FormatAttribute.INPERC, new Integer(-1));
		}
	}
}
