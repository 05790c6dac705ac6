/*
 * Carries a structured column in one of two forms, chosen by isTransformsOff. With transforms off
 * it keeps a Struct object, and write emits only a zero-filled placeholder of the field size.
 * Otherwise it keeps serialized bytes, which are written as a 16-bit length plus the bytes and
 * turned back into an object through StructProvider by getObject.
 */
package com.pribedex.fnc.value;

import com.pribedex.fnc.Struct;
import com.pribedex.fnc.StructProvider;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StructValue extends Value {

	private static final Logger log = LoggerFactory.getLogger(ByteValue.class);
	private byte[] value;
	private Struct structObject;
	private boolean isVariableSized;
	private boolean isTransformsOff;

	public StructValue(int size, boolean isVariableSized, boolean isTransformsOff) {
		super(size);
		this.isVariableSized = isVariableSized;
		this.isTransformsOff = isTransformsOff;
	}

	public byte[] getValue() {
		return value;
	}

	@Override
	public int estimateSize() {
		return size;
	}

	@Override
	public Object getObject() {
		if (isTransformsOff)
			return structObject;
		// Deserializes on every call; the result is not cached.
		return StructProvider.deserializeObject(value);
	}

	@Override
	public void read(ByteBuffer buffer) {
		int len = buffer.getShort() & 0xffff;
		// A null with length zero leaves value unchanged. A null with a nonzero length still
		// consumes its bytes, so the buffer stays aligned with the next column.
		if (isNull() && len == 0)
			return;
		value = new byte[len];
		buffer.get(value, 0, len);
	}

	@Override
	public void updateObject(Object o) {
		if (isTransformsOff)
			structObject = (Struct) o;
		else
			value = (byte[]) o;
	}

	@Override
	public void write(ByteBuffer buffer) {
		byte[] temp = new byte[1];
		// Example: size 10 and variable sized gives a length prefix of 10, then 8 zero bytes, so
		// 10 bytes in all.
		int len = size;
		temp[0] = (byte) 0;
		if (isTransformsOff) {
			if (isVariableSized) {
				buffer.putShort((short) size);
				len = len - 2;
			}
			for (int i = 0; i < len; ++i)
				buffer.put(temp[0]);
		}
		else {
			int n = (value == null) ? 0 : value.length;
			// The length is cast to short, so lengths above 32767 look negative to a signed
			// reader; read masks with 0xffff to recover them.
			buffer.putShort((short) n);
			if (value != null)
				buffer.put(value);
		}
	}

	@Override
	public int cmp(Value arg) throws MistmatchException {
		if (arg == null)
			throw new IllegalArgumentException("Error calling cmp with null argument");
		if (!(arg instanceof StructValue))
			throw new MistmatchException();

		// Nulls sort first, as in the other value types.
		if (this.Null) {
			if (arg.Null)
				return 0;
			return -1;
		}
		if (arg.Null)
			return 1;

		return -1;

	}

	/**
	 * @return the isTransformsOff
	 */
	public boolean getisTransformsOff() {
		return isTransformsOff;
	}

	/**
	 * @param isTransformsOff
	 *            the isTransformsOff to set
	 */
	public void setisTransformsOff(boolean isTransformsOff) {
		this.isTransformsOff = isTransformsOff;
	}

}
