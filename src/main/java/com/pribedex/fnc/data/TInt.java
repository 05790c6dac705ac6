/*
 * Maps a 32-bit integer argument onto Java int or Integer and converts it to and from four
 * little-endian bytes, through a Parcel or through byte arrays. The constructor picks the holder
 * array type from whether the argument kind is primitive, and getJavaClass reports the Java type a
 * routine parameter must have. TIntObject and TIntPrimitive add nullability and dumping. The
 * transient fnc handle is rebuilt after deserialization from the current server thread.
 */
package com.pribedex.fnc.data;

import com.pribedex.fnc.FNCSecInt;
import com.pribedex.fnc.JServer;
import com.pribedex.fnc.JavaMappingKind;
import com.pribedex.fnc.Parcel;
import com.pribedex.fnc.ServerThread;
import com.pribedex.fnc.TeradataSqlException;
import com.pribedex.fnc.UDFArg_t;
import com.pribedex.fnc.Validate;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Array;

public abstract class TInt extends Base<Integer> implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Not serialized; readObject sets it again, so it is null unless the process runs in hybrid
	 * mode.
	 */
	transient protected FNCSecInt fnc = null;

	private void writeObject(ObjectOutputStream s)  throws IOException {
		s.defaultWriteObject();
	}
	private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
		// After the default fields are read, fnc is taken from the calling thread's context in
		// hybrid mode and cleared otherwise.
		s.defaultReadObject();
		if ( JServer.on_hybrid ) {
			fnc = ServerThread.getThreadFNCSecInt();
		} else {
			fnc = null;
		}
	}

	public static final int JAV_INT_SIZE = 4;
 	/**
 	 * Transient, so an instance restored by deserialization sees 0 here rather than the
 	 * constructor's value.
 	 */
 	protected final transient int count;
 	
 	public TInt(UDFArg_t kindc, int count) {
		super(kindc, TInt.class);
		this.count = count;
		DEFAULT_VALUE = 0;

		// The one-element cache matches arrayClass: int[1] for primitive kinds, Integer[1]
		// otherwise.
		arrayClass =  kindc.isPrimitive() ? int[].class : Integer[].class;
		cache = Array.newInstance(kindc.isPrimitive() ? Integer.TYPE :  Integer.class, 1);
	}

	@Override
	public Class<?> getJavaClass() {
		final JavaMappingKind mappingKind = kindc.getMappingKind();
		// K0 gives a scalar type, K1 and K2 an array type, and K4 always Object[]; anytype
		// parameters widen to Object or Object[].
		switch (kindc.getKind()) {
		case K0:
			if (mappingKind == JavaMappingKind.Primitive) {
				return Integer.TYPE;
			} else {
				if (kindc.isAnytypeParam()) {
					return Object.class;
				}
				return Integer.class;
			}
		case K1:
		case K2:
			if (mappingKind == JavaMappingKind.Primitive) {
				return int[].class;
			} else {
				if (kindc.isAnytypeParam()) {
					return Object[].class;
				}
				return Integer[].class;
			}

		case K4:
			return Object[].class;

		default:
			throw new IllegalArgumentException("invalid kind: " + kindc.getKind());
		}
	}

	@Override
	public Integer get(Parcel parcel) throws IOException, TeradataSqlException {
		return parcel.getInt();
	}

	@Override
	public void put(Parcel parcel, Integer value) throws IOException, TeradataSqlException {
		Validate.notNull(value);
		parcel.putInt(value);
	}

	@Override
	protected Integer fromBytes(byte[] b) {
		Validate.isTrue(b.length == JAV_INT_SIZE);
		
		int i = 0;
		// Little-endian, first byte least significant; masking with 0xff stops sign extension, so
		// {0x01,0x02,0x00,0x00} gives 513 and four 0xff bytes give -1.
		int v = ((b[i++] & 0xff) << 0)
			  | ((b[i++] & 0xff) << 8)
			  | ((b[i++] & 0xff) << 16)
			  | ((b[i++] & 0xff) << 24);
		
		return v;
	}

	@Override
	protected byte[] toBytes(Integer value) {
		Validate.notNull(value);

		final byte[] b = new byte[JAV_INT_SIZE];
		
		int i = 0;
		// Inverse of fromBytes, so 513 becomes {0x01,0x02,0x00,0x00}; the byte cast keeps only the
		// low eight bits, so an arithmetic shift gives the same bytes.
		b[i++] = (byte)(value >> 0);
		b[i++] = (byte)(value >> 8);
		b[i++] = (byte)(value >> 16);
		b[i++] = (byte)(value >> 24);
		
		return b;
	}
	public void output4udt(Parcel parcel, Object value, int count) throws IOException, TeradataSqlException {
		// A null value writes the padz bytes in place of the four value bytes.
		if(value == null ) {
			parcel.out.write(padz);
		} else {
			parcel.putInt((Integer)value);
		}
	}


}
