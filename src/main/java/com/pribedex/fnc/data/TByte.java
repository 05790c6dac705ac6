/*
 * Moves one byte value of a UDF argument between a Parcel stream and Java, as primitive byte or
 * boxed Byte depending on kindc. getJavaClass picks the Java parameter class from the argument
 * kind, get and put read and write through the Parcel, and fromBytes and toBytes convert to and
 * from a one-byte array.
 */
package com.pribedex.fnc.data;

import com.pribedex.fnc.JavaMappingKind;
import com.pribedex.fnc.Parcel;
import com.pribedex.fnc.TeradataSqlException;
import com.pribedex.fnc.UDFArg_t;
import com.pribedex.fnc.Validate;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Array;

public class TByte extends Base<Byte> implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Byte.SIZE is 8 bits, so this is 1.
	 */
	private static final int JAV_BYTE_SIZE = (Byte.SIZE / 8);

	//Constructor
	public TByte(int size, UDFArg_t kindc) {
		super(kindc, TByte.class);
		this.count = size;
		DEFAULT_VALUE = (byte) 0;
		// Primitive arguments use byte arrays, while others use Byte arrays so that elements can
		// hold null.
		arrayClass = (kindc.isPrimitive() ? byte[].class : Byte[].class);
		cache = Array.newInstance((kindc.isPrimitive() ? byte.class : Byte.class), 1);
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
	}

	@Override
	public String dump(Object value) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Class<?> getJavaClass() {
		Class<?> callParmMap = null;
		JavaMappingKind javaMappingKind = kindc.getMappingKind();
		// K0 yields a scalar class and K1 or K2 an array class, with anytype parameters widened to
		// Object. K4 is always Object[] and any other kind throws.
		switch (kindc.getKind()) {
			case K0:
				if (javaMappingKind == JavaMappingKind.Primitive) {
					callParmMap = byte.class;
				} else {
					//which is Type.ANYTYPE
					if (kindc.isAnytypeParam()) {
						callParmMap = Object.class;
					} else {
						callParmMap = Byte.class;
					}
				}
				break;
			case K1:
			case K2:
				if (javaMappingKind == JavaMappingKind.Primitive) {
					callParmMap = byte[].class;
				} else {
					if (kindc.isAnytypeParam()) {
						callParmMap = Object[].class;
					} else {
						callParmMap = Byte[].class;
					}
				}
				break;
			case K4:
				callParmMap = Object[].class;
				break;
			default:
				throw new IllegalArgumentException("invalid kind: " + kindc.getKind());
		}
		return callParmMap;
	}

	@Override
	public Byte get(Parcel in) throws IOException {
		return in.getByte();
	}

	@Override
	public void put(Parcel out, Byte data) throws IOException, TeradataSqlException {
		// Null is rejected here; output4udt writes padz for a null value instead.
		Validate.notNull(data);
		out.putByte(data);
	}

	/**
	 * Convert a byte array to Byte.
	 */
	@Override
	protected Byte fromBytes(byte[] bytes) {
		// Only the first byte is used and any extra bytes are ignored, so {5, 9} gives 5.
		Validate.isTrue(bytes.length >= JAV_BYTE_SIZE);
		return bytes[0];
	}

	/**
	 * Convert Byte to Java byte array.
	 */
	@Override
	protected byte[] toBytes(Byte value) {
		Validate.notNull(value);
		byte[] result = new byte[JAV_BYTE_SIZE];
		result[0] = value.byteValue();
		return result;
	}

	@Override
	protected boolean isNullable() {
		// Only the boxed Byte mapping can carry null.
		return !kindc.isPrimitive();
	}

	public void output4udt(Parcel out, Object value, int dataSize)
			throws IOException, TeradataSqlException {
		if (value == null) {
			out.out.write(padz);
		} else {
			out.putByte((Byte)value);
		}
	}
}
