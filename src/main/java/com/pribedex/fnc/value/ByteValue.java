/*
 * Carries a single signed byte and converts it to and from wider Java types. The getters widen
 * without checks. The update methods narrow with a cast and throw RangeException when the cast
 * changed the number, and on the wire the value takes one byte, with null written as 0.
 */
package com.pribedex.fnc.value;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class represents byte from/to server object
 */
public class ByteValue extends Value {
	private static final Logger log = LoggerFactory.getLogger(ByteValue.class);
	private byte value;

	public ByteValue(int size) {
		super(size);
	}

	public byte getValue() {
		return value;
	}

	public int estimateSize() {
		return size;

	}

	public boolean getBoolean() {
		return value != 0;
	}

	public byte getByte() throws MistmatchException, RangeException {
		return value;
	}

	public double getDouble() {
		// Widening to double is exact for every byte value.
		return value;
	}

	public int getInt() throws MistmatchException, RangeException {
		return value;
	}

	public long getLong() throws MistmatchException, RangeException {
		return value;
	}

	public Object getObject() {
		return Byte.valueOf(value);
	}

	public short getShort() throws MistmatchException, RangeException {
		return value;
	}

	public void read(ByteBuffer in) {
		value = in.get();
		if (log.isDebugEnabled())
			log.debug("read byte: {}", value);
	}

	public void updateByte(byte val) {
		value = val;
	}

	public void updateDouble(double val) throws RangeException {
		// The field already holds the cast result when the check fails: updateDouble(1.5) stores 1
		// and then throws, because 1 != 1.5, so fractions are rejected as well as out-of-range
		// numbers.
		value = (byte) val;
		if (value != val)
			throw new RangeException();
	}

	public void updateInt(int val) throws RangeException {
		// For example, 200 casts to -56, which differs from 200, so RangeException follows and -56
		// stays stored.
		value = (byte) val;
		if (value != val)
			throw new RangeException();
	}

	public void updateLong(long val) throws RangeException {
		value = (byte) val;
		if (value != val)
			throw new RangeException();
	}

	public void updateObject(Object object) {
		// Expects a Byte; any other type fails the cast.
		value = ((Byte) object).byteValue();
	}

	public void updateShort(short val) throws RangeException {
		value = (byte) val;
		if (value != val)
			throw new RangeException();
	}

	public void write(ByteBuffer out) {
		if (isNull()) {
			// Null and a stored zero produce the same byte on the wire.
			out.put((byte) 0);
		} else
			out.put(value);
	}

	public int cmp(Value value) throws MistmatchException {
		if (value == null)
			throw new IllegalArgumentException(
					"Error calling cmp with null argument");

		if (!(value instanceof ByteValue)) {
			throw new MistmatchException();
		}

		if (Null) {
			if (value.Null)
				return 0;
			return -1;
		} else if (value.Null)
			return 1;

		ByteValue bv = (ByteValue) value;
		if (this.value < bv.value)
			return -1;
		if (this.value == bv.value)
			return 0;
		return 1;
	}
}
