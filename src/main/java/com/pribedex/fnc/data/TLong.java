/*
 * Maps a 64-bit integer argument onto Java long or Long, encoded as eight little-endian bytes. The
 * static getLong and putLong work on plain streams. The get, put, toBytes and fromBytes overrides
 * use Parcels and byte arrays with the same byte order. Nullability follows whether the argument
 * kind is primitive, and the transient fnc handle is restored from the current server thread after
 * deserialization.
 */
package com.pribedex.fnc.data;

import com.pribedex.fnc.JServer;
import com.pribedex.fnc.JavaMappingKind;
import com.pribedex.fnc.Parcel;
import com.pribedex.fnc.ServerThread;
import com.pribedex.fnc.TeradataSqlException;
import com.pribedex.fnc.UDFArg_t;
import com.pribedex.fnc.Validate;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;

public class TLong extends Base<Long> {
	private static final long serialVersionUID = 1L;

	public static final int JAV_LONG_SIZE = 8;

	/**
	 * Reads eight bytes and assembles them least significant first; 0xFFL widens each masked byte
	 * to a long so that shifts past 31 bits keep their value.
	 */
	public static long getLong(InputStream f) throws IOException {
		byte[] l = new byte[JAV_LONG_SIZE];
		f.read(l);
		// Example: {0x00,0x01,0,0,0,0,0,0} gives 256, and {0,0,0,0,0x01,0,0,0} gives 4294967296.
		long v = ((l[0] & 0xFFL) << 0)
			   | ((l[1] & 0xFFL) << 8)
			   | ((l[2] & 0xFFL) << 16)
			   | ((l[3] & 0xFFL) << 24)		
			   | ((l[4] & 0xFFL) << 32)
			   | ((l[5] & 0xFFL) << 40)
			   | ((l[6] & 0xFFL) << 48)
			   | ((l[7] & 0xFFL) << 56);

		if (trace) {
			log.trace("getLong: {} {}", v, Long.toHexString(v));
		}
		return v;
	}

	private void writeObject(ObjectOutputStream s)  throws IOException {
		s.defaultWriteObject();
	}
	
	private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
		s.defaultReadObject();
		// fnc is re-bound from the calling thread in hybrid mode, otherwise cleared.
		if ( JServer.on_hybrid ) {
			fnc = ServerThread.getThreadFNCSecInt();
		} else {
			fnc = null;
		}
	}

	public static void putLong(OutputStream f, long v) throws IOException {
		if (trace) {
			log.trace("putLong: {} {}", v, Long.toHexString(v));
		}
		byte[] l = new byte[JAV_LONG_SIZE];
		// Byte k holds bits 8k to 8k+7, so 256 is written as {0x00,0x01,0,0,0,0,0,0}.
		l[0] = (byte) (v >>> 0);
		l[1] = (byte) (v >>> 8);
		l[2] = (byte) (v >>> 16);
		l[3] = (byte) (v >>> 24);
		l[4] = (byte) (v >>> 32);
		l[5] = (byte) (v >>> 40);
		l[6] = (byte) (v >>> 48);
		l[7] = (byte) (v >>> 56);
		f.write(l);
	}

	public TLong(int count, UDFArg_t kindc) {
		super(kindc, TLong.class);		
		this.count = count;
		this.DEFAULT_VALUE = 0L;
		// The one-element cache is long[1] for primitive kinds and Long[1] otherwise, matching
		// arrayClass.
		arrayClass = kindc.isPrimitive() ? long[].class : Long[].class;
		cache = Array.newInstance(kindc.isPrimitive() ? Long.TYPE : Long.class, 1);
	}

	@Override
	public String dump(Object value) {
		// dump is not supported for this type and always throws.
		throw new UnsupportedOperationException();
	}

	@Override
	public Class<?> getJavaClass() {
		final JavaMappingKind mappingKind = kindc.getMappingKind();
		// Same mapping as TInt: K0 scalar, K1 and K2 arrays, K4 Object[], with anytype parameters
		// widened to Object or Object[].
		switch (kindc.getKind()) {
		case K0:
			if (mappingKind == JavaMappingKind.Primitive) {
				return Long.TYPE;
			} else {
				if (kindc.isAnytypeParam()) {
					return Object.class;
				}
				return Long.class;
			}
		case K1:
		case K2:
			if (mappingKind == JavaMappingKind.Primitive) {
				return long[].class;
			} else {
				if (kindc.isAnytypeParam()) {
					return Object[].class;
				}
				return Long[].class;
			}

		case K4:
			return Object[].class;

		default:
			throw new IllegalArgumentException("invalid kind: " + kindc.getKind());
		}
	}

	@Override
	public Long get(Parcel parcel) throws IOException, TeradataSqlException {
		byte[] l = new byte[JAV_LONG_SIZE];
	 	parcel.in.read(l);
	 	
		// Decodes inline with the same byte order as getLong and fromBytes rather than calling
		// them.
		long v = ((l[0] & 0xFFL) << 0)
			   | ((l[1] & 0xFFL) << 8)
			   | ((l[2] & 0xFFL) << 16)
			   | ((l[3] & 0xFFL) << 24)		
			   | ((l[4] & 0xFFL) << 32)
			   | ((l[5] & 0xFFL) << 40)
			   | ((l[6] & 0xFFL) << 48)
			   | ((l[7] & 0xFFL) << 56);

		if (trace) {
			log.trace("getLong: {} {}", v, Long.toHexString(v));
		}
		return v;
	}

	@Override
	public void put(Parcel parcel, Long value) throws IOException, TeradataSqlException {
		// Null is rejected here; output4udt is the path that writes padz for null.
		Validate.notNull(value);
		
		if (trace) {
			log.trace("putLong: {} {}", value, Long.toHexString(value));
		}
		
		parcel.out.write(toBytes(value));
	}

	@Override
	protected byte[] toBytes(Long value) {
		Validate.notNull(value);

		final byte[] b = new byte[JAV_LONG_SIZE];
		
		int i = 0;
		b[i++] = (byte) (value >>> 0);
		b[i++] = (byte) (value >>> 8);
		b[i++] = (byte) (value >>> 16);
		b[i++] = (byte) (value >>> 24);
		b[i++] = (byte) (value >>> 32);
		b[i++] = (byte) (value >>> 40);
		b[i++] = (byte) (value >>> 48);
		b[i++] = (byte) (value >>> 56);
		
		return b;
	}

	@Override
	protected Long fromBytes(byte[] b) {
		// Accepts exactly eight bytes and decodes them in the order toBytes writes.
		Validate.isTrue(b.length == JAV_LONG_SIZE);
		
		int i = 0;
		long v = ((b[i++] & 0xffL) << 0)
			   | ((b[i++] & 0xffL) << 8)
			   | ((b[i++] & 0xffL) << 16)
			   | ((b[i++] & 0xffL) << 24)
			   | ((b[i++] & 0xffL) << 32)
			   | ((b[i++] & 0xffL) << 40)
			   | ((b[i++] & 0xffL) << 48)
			   | ((b[i++] & 0xffL) << 56);
		
		if (trace) {
			log.trace("getLong: {} {}", v, Long.toHexString(v));
		}
		
		return v;
	}
	@Override
	protected boolean isNullable() {
		// A Long object can carry null; a primitive long cannot.
		return (!kindc.isPrimitive()) ;
	}
	
	public void output4udt(Parcel parcel, Object value, int count) throws IOException, TeradataSqlException {
		// Null writes the padz bytes; otherwise putLong writes the eight value bytes.
		if(value == null ) {
			parcel.out.write(padz);
		} else {
			putLong(parcel.out, (Long)value);
		}
	}

}
