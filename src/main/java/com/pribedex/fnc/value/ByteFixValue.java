/*
 * Carries a fixed-length byte array whose wire form is always exactly size bytes, with no length
 * prefix. read fills a new array of the declared size, write pads or cuts to that size, and cmp
 * orders values byte by byte. setValue keeps the null flag in step with the array, while
 * updateObject replaces the array alone.
 */
package com.pribedex.fnc.value;

import java.nio.ByteBuffer;

/**
 * Class represents byte[] from/to server object
 */
public class ByteFixValue extends Value {
	private byte[] value = null;

	/**
	 * Creates new ByteFixValue object
	 * 
	 * @param size
	 *            - defined length of octets in the array
	 */
	public ByteFixValue(int size) {
		super(size);
	}

	public int estimateSize() {
		return size;

	}

	public byte[] getValue() {
		return value;
	}

	public byte[] getBytes() throws MistmatchException, RangeException {
		return value;
	}

	public Object getObject() {
		return value;
	}

	public void setValue(byte[] value) {
		this.value = value;
		// Keeps the inherited null flag consistent, so passing null makes write emit size zero
		// bytes.
		Null = (value == null);
	}

	public void read(ByteBuffer in) {
		value = new byte[size];
		in.get(value, 0, size);
	}

	/**
	 * Always writes exactly size bytes, zero-padded; a value longer than size is cut to size.
	 */
	public void write(ByteBuffer out) {
		if (isNull()) {
			for (int i = 0; i < size; i++)
				out.put((byte) 0);
		} else {
			out.put(value, 0, Math.min(value.length, size));
			// When the value is longer than size this is negative and the padding loop does not
			// run.
			int padLen = size - value.length;
			for (int i = 0; i < padLen; i++) {
				out.put((byte) 0);
			}
		}
	}

	public void updateObject(Object object) {
		value = (byte[]) object;

	}

	public int cmp(Value value) throws MistmatchException {
		if (value == null)
			throw new IllegalArgumentException(
					"Error calling cmp with null argument");

		if (!(value instanceof ByteFixValue)) {
			throw new MistmatchException();
		}

		if (Null) {
			if (value.Null)
				return 0;
			return -1;
		} else if (value.Null)
			return 1;

		ByteFixValue db = (ByteFixValue) value;

		// Bytes compare as signed Java bytes, so 0x80 sorts below 0x01. A value that is a strict
		// prefix of the other sorts first and gets -1.
		for (int i = 0; i < this.value.length; i++) {
			if (db.value.length <= i)
				return 1;

			if (this.value[i] < db.value[i])
				return -1;

			if (this.value[i] > db.value[i])
				return 1;
		}

		if (this.value.length == db.value.length)
			return 0;
		else
			return -1;
	}
}
