package com.pribedex.fnc.data;

import com.pribedex.fnc.AccessSharedMem;
import com.pribedex.fnc.FNCcall;
import com.pribedex.fnc.JServer;
import com.pribedex.fnc.Loader;
import com.pribedex.fnc.Parcel;
import com.pribedex.fnc.TeradataSqlException;
import com.pribedex.fnc.UDFArg_t;
import com.pribedex.fnc.Validate;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;

/**
 * NUMBER
 * 
 */
public class TNumber extends Base<BigDecimal> {

	private final BigDecimal[] cache = new BigDecimal[1];

	BigDecimal zero = new BigDecimal(0);

	protected ByteBuffer extradata = null;

	private static final long serialVersionUID = 1L;

	protected AccessSharedMem asm = new AccessSharedMem(fnc);

	/*
	 * Maximum size of Number in Teradata
	 */
	private final static int MAXSIZEOFNUMBER = 24;
	private final int LEN_LENGTH = 4; // 4 bytes for length
	private final int LEN_SCALE = 2; // 2 bytes for scale
	private final int LEN_MANTISSA_MAX = 17; // max mantissa is 17 bytes

	/**
	 * Writes out the non-static and non-transient fields to the stream.
	 * 
	 * @serialData Only the non-static non-transient fields in this class are
	 *             written out to the stream.
	 */
	private void writeObject(java.io.ObjectOutputStream out)
	throws java.io.IOException {
		out.defaultWriteObject();
	}

	/**
	 * Reads the fields from the stream and restores the thread's FNC
	 * interface on hybrid servers.
	 */
	private void readObject(java.io.ObjectInputStream in)
	throws java.io.IOException, java.lang.ClassNotFoundException {
		in.defaultReadObject();
		if (JServer.on_hybrid) {
			fnc = com.pribedex.fnc.ServerThread
			.getThreadFNCSecInt();
		} else {
			fnc = null;
		}
	}

	public TNumber(UDFArg_t type) {
		super(type, TNumber.class);
		DEFAULT_VALUE = new BigDecimal(0);

		arrayClass = BigDecimal[].class;
		super.cache = Array.newInstance(BigDecimal.class, 1);
	}

	public String dump(Object o) {
		throw new UnsupportedOperationException();
	}

	public Class<?> getJavaClass() {
		switch (kindc.getKind()) {
		case K0:
			return kindc.isAnytypeParam() ? Object.class : BigDecimal.class;
		case K1:
		case K2:
			return kindc.isAnytypeParam() ? Object[].class : BigDecimal[].class;
		case K4:
			return Object[].class;
		default:
			throw new IllegalArgumentException("invalid kind: "
					+ kindc.getKind());
		}
	}

	/**
	 * Reads in NUMBER from network
	 * 
	 * @return object to userdefined function
	 * @throws IOException
	 */
	public BigDecimal get(Parcel req) throws IOException {
		BigDecimal o = null;
		// check length
		byte[] buf = new byte[LEN_LENGTH];
		req.in.read(buf, 0, LEN_LENGTH);
		int length = 0;
		for (int i = buf.length - 1; i >= 0; i--) {
			// Length is four bytes, least significant first; e.g. bytes 05 00 00 00 give 5, a
			// two-byte scale plus a three-byte mantissa.
			length = (length << 8) | (buf[i] & 0xFF);
		}
		if (Loader.debug)
			log.debug("NUMBER length: " + length);
		// length so far: 4
		if (length == 0) {
			// A zero length stands for zero, which toBytes writes as an all-zero cell, so no scale
			// or mantissa bytes are read.
			return BigDecimal.ZERO;
		}
		// A nonzero length must cover the two scale bytes and at most 17 mantissa bytes, so valid
		// lengths run from 2 to 19.
		if (length < LEN_SCALE || length > LEN_SCALE + LEN_MANTISSA_MAX) {
			throw new IOException("invalid NUMBER length: " + length);
		}

		// check scale
		buf = new byte[LEN_SCALE];
		req.in.read(buf, 0, LEN_SCALE);
		short scale = 0;
		for (int i = buf.length - 1; i >= 0; i--) {
			// Scale is a signed 16-bit little-endian value; the cast keeps bytes FF FF as -1, so
			// values like 1.5E+3 keep their negative scale.
			scale = (short) ((scale << 8) | (buf[i] & 0xFF));
		}
		if (Loader.debug)
			log.debug("NUMBER scale: " + scale);
		// length so far 6

		// the length field counts the scale bytes and the mantissa
		buf = new byte[length - LEN_SCALE];
		final int mantissa_len = buf.length;

		int readCount = req.in.read(buf, 0, mantissa_len);
		// The mantissa must arrive in a single read; a short read fails here instead of decoding a
		// partial number.
		Validate.isTrue(readCount == buf.length);

		// BigDecimal.unscaledValue() in BD constructor is big endian
		byte[] beBytes = new byte[mantissa_len];
		for (int i = 0; i < beBytes.length; i++) {
			// The wire mantissa is little-endian, but BigInteger expects big-endian, so the bytes
			// are reversed first.
			beBytes[i] = buf[buf.length - 1 - i];
		}

		// E.g. mantissa bytes 7B 00 with scale 2 reverse to 00 7B, which is 123, giving 1.23.
		o = new BigDecimal(new BigInteger(beBytes),// mantissa, two's complement
				scale);

		if (Loader.debug)
			log.debug("TNumber.get NUMBER: " + o.toString());

		return o;

	}

	/**
	 * Writes out NUMBER to network
	 * 
	 * @param req
	 * @param o
	 * @throws IOException
	 * @throws TeradataSqlException
	 */
	@Override
	public void put(Parcel req, BigDecimal o) throws IOException,
	TeradataSqlException {
		byte[] cell = toBytes(o);
		Validate.notNull(cell);

		req.out.write(cell);

	}

	protected BigDecimal fromBytes(byte[] a) throws IOException {
		Parcel req = new Parcel(new ByteArrayInputStream(a));

		return get(req);
	}

	public byte[] toBytes(BigDecimal o) throws TeradataSqlException {
		byte[] cell = null;

		if (o == null || (o instanceof BigDecimal == false)) {
			throw new TeradataSqlException("39001",
			"TD: Internal error. Dynamic casting error in TNumber.");
		}
		else {

			BigDecimal bd = o;
			// Stripping trailing zeros keeps the mantissa as short as it can be; 1.500 becomes 15
			// with scale 1.
			bd = bd.stripTrailingZeros();

			if (Loader.debug)
				log.debug("TNumber.put NUMBER: " + bd.toString());

			// zero is written as all-zero bytes
			if (bd.equals(BigDecimal.ZERO)) {
				// The zero cell has getDataSize() bytes, so its length field reads as 0, which get
				// decodes as zero.
				cell = new byte[kindc.getDataSize()];
				return cell;
			}

			BigInteger mantissa = bd.unscaledValue();
			byte[] beBytes = mantissa.toByteArray(); // big endian array


			// Seventeen bytes is the largest mantissa that get accepts, so longer values are
			// rejected before anything is written.
			if (beBytes.length > LEN_MANTISSA_MAX)
				throw new TeradataSqlException("39001", "TD:D");


			final int mantissa_len = beBytes.length;
			final int length = LEN_SCALE + mantissa_len;
			final int scale = bd.scale();

			if (Loader.debug)
				log.debug("NUMBER length: " + length);
			if (Loader.debug)
				log.debug("NUMBER scale: " + scale);


			// cell has extra 4+2 bytes for length and scale
			cell = new byte[LEN_LENGTH + LEN_SCALE + mantissa_len];

			// Length and scale are written least significant byte first, mirroring the decoding in
			// get.
			cell[3] = (byte) (length >>> 24);
			cell[2] = (byte) (length >>> 16);
			cell[1] = (byte) (length >>> 8);
			cell[0] = (byte) length;

			cell[5] = (byte) (scale >>> 8);
			cell[4] = (byte) scale;

			for (int i = 0; i < beBytes.length; i++) {
				// The mantissa is written reversed, which makes it little-endian, the byte order
				// get expects.
				cell[i + LEN_LENGTH + LEN_SCALE] = beBytes[beBytes.length - 1 - i];
			}

			// pad to kindc.getDataSize() bytes
			if (kindc.getDataSize() > cell.length) {
				// append extra zero bytes
				byte[] arrayBytes = new byte[kindc.getDataSize()];
				// Trailing zero bytes fill the cell out to its fixed size and lie beyond the
				// length field, so get never reads them.
				System.arraycopy(cell, 0, arrayBytes, 0, cell.length);
				cell = arrayBytes;
			}
			return cell;
		}
	}

	@Override
	protected boolean isNullable() {
		return true;
	}

	public void output4udt(Parcel req, Object o, int dataLen)
	throws IOException, TeradataSqlException {

		if (o == null) {
			req.out.write(padz);
		} else {
			put(req, (BigDecimal) o);
		}
	}

	public BigDecimal getDistinctUDTParameter(Parcel req, int arg)
	throws Exception {
		BigDecimal fnc_value = DEFAULT_VALUE;

		byte[] buf = new byte[MAXSIZEOFNUMBER];
		Object barray[] = new Object[1];
		int blen[] = new int[1];

		// thread local
		AccessSharedMem asm = new AccessSharedMem(fnc);

		if (getTypeInfo().getSavedUdtHandle() != -1) {
			int offset = 0, next_offset = 0;
			/*
			 * We get the global for value conversion once and then use local thread here.
			 */
			offset = asm.GetUdtValueOffset();
			if( offset > 0 ) {
				boolean found = false;

				int fiid = getTypeInfo().getIndex();

				asm.Position(offset);
				asm.GetInt();
				// The count sits between two header ints that are skipped, and entries after it
				// come in pairs of a type index and a data offset.
				int nmsg = asm.GetInt();
				asm.GetInt();
				for(int n = 0; n < nmsg; n++) {
					int nfiid = asm.GetInt();
					next_offset = asm.GetInt();
					if(nfiid == fiid) {
						offset = next_offset;
						found = true;
						break;
					}
				}

				if(found) {
					if( offset > 0 ) {
						asm.Position(offset);
						// The length is read only to size the copy; the position is reset so the
						// copy begins at that length field.
						int dataLen = asm.GetInt();
						// Extract/receive value from shared memory
						asm.Position(offset);
						buf = asm.GetBytes(dataLen);
						fnc_value = getMemDistinctUDTObject(buf);
						return fnc_value;
					}
				}
			}
			/*
			 * Use FNC if legacy or any error, Default handling too
			 */
			int savedUdtHandle = getTypeInfo().getSavedUdtHandle();
			// When fnc is missing, the value is read through a new FNCcall into buf directly
			// rather than through barray.
			if (fnc != null) {
				fnc.FNC_GetDistinctValue_V(savedUdtHandle, barray,
						buf.length, blen);
				buf = (byte[]) barray[0];
			} else {
				FNCcall rfnc = new FNCcall();
				rfnc.FNC_GetDistinctValue_V(savedUdtHandle, buf,
						buf.length, blen);
			}



			fnc_value = fromBytes(buf);

		}
		return fnc_value;

	}

}
