/*
 * Carries a variable-length byte array framed on the wire by a 2-byte length and then the bytes.
 * write caps the payload at the declared size and estimateSize reports the same capped length plus
 * the header, so the two agree. cmp orders arrays by signed bytes and puts a shorter prefix first.
 */
package com.pribedex.fnc.value;

import java.nio.ByteBuffer;

/**
 * Class represents byte[] from/to server object
 */
public class ByteVarValue extends Value {
	private byte[] value = null;

	/**
	 * Creates new ByteVarValue object
	 * 
	 * @param size
	 *            - defined length of octets in the array
	 */
	public ByteVarValue(int size) {
		super(size);
	}

	public int estimateSize() {
		if (Null)
			return 2;
		else
			return 2 + Math.min(value.length, size);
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
		Null = (value == null);
	}

	public void read(ByteBuffer in) {
		int len = in.getShort();
		// Treats the length as unsigned, so a raw short of -1 becomes 65535 rather than a negative
		// array size.
		len &= 0xFFFF;
		// A null value with a zero length reads nothing and keeps the previous array.
		if (isNull() && (len == 0)) {
			return;
		}
		value = new byte[len];
		in.get(value, 0, len);
	}

	public void write(ByteBuffer out) {
		if (isNull())
			out.putShort((short) 0);
		else {
			// With size 8 and a 12-byte value, the header says 8 and only the first 8 bytes are
			// sent.
			int len = Math.min(value.length, size);
			out.putShort((short) len);
			out.put(value, 0, len);
		}
	}

	public void updateObject(Object object) {
		value = (byte[]) object;

	}

	public int cmp(Value value) throws MistmatchException {
		if (value == null)
			throw new IllegalArgumentException(
					"Error calling cmp with null argument");

		if (!(value instanceof ByteVarValue)) {
			throw new MistmatchException();
		}

		if (Null) {
			if (value.Null)
				return 0;
			return -1;
		} else if (value.Null)
			return 1;

		ByteVarValue db = (ByteVarValue) value;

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
