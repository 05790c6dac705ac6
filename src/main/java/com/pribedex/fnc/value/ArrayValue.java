/*
 * Carries an array argument between the server and Java in one of two modes fixed at construction.
 * When transforms are off, the object handed to the routine is an Array, and write sends only a
 * zero-filled placeholder of the declared size. Otherwise the raw bytes are kept and written back
 * unchanged. estimateSize and write follow the same mode flag, so changing it through
 * setisTransformsOff changes both together.
 */
package com.pribedex.fnc.value;

import com.pribedex.fnc.Array;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class represents array from/to server object
 */
public class ArrayValue extends Value {
	private static final Logger log = LoggerFactory.getLogger(ByteValue.class);
	private byte[] value;
	/**
	 * Set only by updateObject in transforms-off mode, and it is what getObject returns.
	 */
	private Array arrayObject;
	private boolean isTransformsOff;

	/**
	 * Creates new ArrayValue object
	 * 
	 * @param size
	 *            - defined length of octets in the array (when isTranformsOff)
	 *            otherwise it's 0
	 * @param isTransformsOff
	 *            - UDF running in TransformsOff mode( -JAVAUDFNOUDTTRANSF )
	 */
	public ArrayValue(int size, boolean isTransformsOff) {
		super(size);
		this.isTransformsOff = isTransformsOff;
	}

	public byte getValue()[] {
		return value;
	}

	public void setValue(byte[] value) {
		this.value = value;
	}

	public int estimateSize() {
		// Uses the real byte count only when raw bytes are kept; in transforms-off mode, or before
		// any value exists, the declared size is used.
		if (!isTransformsOff && value != null)
			return value.length;
		return size;

	}

	public Object getObject() {
		return arrayObject;

	}

	public void updateObject(Object object) {
		if (isTransformsOff)
			arrayObject = (Array) object;
		else
			value = (byte[]) object;
	}

	public void write(ByteBuffer out) {
		if (isTransformsOff) {
			byte[] bb = new byte[1];
			bb[0] = 0;

			// Writes a 2-byte size header followed by size - 2 zero bytes, so exactly size bytes
			// go out; with size 10 that is the header plus 8 zeros.
			out.putShort((short) size);

			for (int i = 0; i < size - 2; i++) {
				out.put(bb[0]);
			}
		} else
			out.put(value);

	}

	public int cmp(Value value) throws MistmatchException {
		if (value == null)
			throw new IllegalArgumentException(
					"Error calling cmp with null argument");

		if (!(value instanceof ArrayValue)) {
			throw new MistmatchException();
		}

		if (Null) {
			if (value.Null)
				return 0;
			return -1;
		} else if (value.Null)
			return 1;

		// Two non-null arrays are never found equal or greater here: the result is -1 whatever
		// their contents.
		return -1;
	}

	public boolean getisTransformsOff() {
		return isTransformsOff;
	}

	public void setisTransformsOff(boolean isTransformsOff) {
		this.isTransformsOff = isTransformsOff;
	}

}
