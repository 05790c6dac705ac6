/*
 * Holds one signed 16-bit value and moves it through a ByteBuffer as two bytes in the buffer's
 * byte order. The numeric getters and updaters of Value convert to and from it: narrowing ones
 * cast first and throw RangeException when the cast changed the number, and widening ones just
 * return it. cmp orders nulls before any value.
 */
package com.pribedex.fnc.value;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShortValue extends Value {
	private static final Logger log = LoggerFactory.getLogger(ShortValue.class);
	private short value;

	public ShortValue(int size) {
		super(size);
	}

	@Override
	public int estimateSize() {
		return size;
	}

	@Override
	public boolean getBoolean() {
		return value != 0;
	}

	@Override
	public byte getByte() throws MistmatchException, RangeException {
		// Casting to byte and comparing back detects loss: 300 becomes 44 as a byte, 44 differs
		// from 300, so RangeException is thrown; -5 survives the round trip and is returned.
		if ((byte) value != value)
			throw new RangeException();
		return (byte) value;
	}

	@Override
	public double getDouble() {
		return (double) value;
	}

	@Override
	public int getInt() throws MistmatchException, RangeException {
		return (int) value;
	}

	@Override
	public long getLong() throws MistmatchException, RangeException {
		return value;
	}

	@Override
	public Object getObject() {
		return value;
	}

	@Override
	public short getShort() throws RangeException {
		return value;
	}

	@Override
	public void read(ByteBuffer buffer) {
		value = buffer.getShort();
		if (log.isDebugEnabled())
			log.debug("read short: {}", value);
	}

	@Override
	public void updateByte(byte val) {
		value = val;
	}

	@Override
	public void updateDouble(double val) throws RangeException {
		// The cast truncates and wraps, so 1.5 stores 1 and then throws because 1 differs from
		// 1.5; the field already holds the cast result when RangeException is thrown, as in
		// updateInt and updateLong.
		value = (short) val;
		if (value != val)
			throw new RangeException();
	}

	@Override
	public void updateInt(int val) throws RangeException {
		value = (short) val;
		if ((int) value != val)
			throw new RangeException();
	}

	@Override
	public void updateLong(long val) throws RangeException {
		value = (short) val;
		if ((long) value != val)
			throw new RangeException();
	}

	@Override
	public void updateObject(Object val) {
		value = (Short) val;
	}

	@Override
	public void updateShort(short val) {
		value = val;
	}

	@Override
	public void write(ByteBuffer buffer) {
		// A null is written as a zero short so that the column keeps its two-byte width in the
		// record.
		if (isNull())
			buffer.putShort((short) 0);
		else
			buffer.putShort(value);
	}

	@Override
	public int cmp(Value arg) throws MistmatchException {
		if (arg == null)
			throw new IllegalArgumentException("Error calling cmp with null argument");
		if (!(arg instanceof ShortValue))
			throw new MistmatchException();

		// Nulls sort first: two nulls are equal, and a null is less than any non-null value.
		if (this.Null) {
			if (arg.Null) 
				return 0;
			return -1; 
		}
		if (arg.Null)
			return 1;

		ShortValue v = (ShortValue) arg;
		if (value < v.value)
			return -1;
		else if (value == v.value)
			return 0;
		else
			return 1;
	}
}
