/*
 * Holds one double for a Value slot and moves it to and from a ByteBuffer as 8 bytes. It hands the
 * value out as a narrower numeric type only when no information is lost. read fills the field from
 * the buffer and the update methods store their argument into it. write emits the value back,
 * putting 0.0 in place of a null so the slot keeps its width. cmp orders it against another
 * DoubleValue, with nulls first.
 */
package com.pribedex.fnc.value;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DoubleValue extends Value {

	private final static Logger log = LoggerFactory.getLogger(DoubleValue.class);
	/**
	 * The debug level is sampled once when the object is built, so a later change of log level
	 * does not affect read.
	 */
	private final boolean debug = log.isDebugEnabled();
	private double value;

	public DoubleValue(int size) {
		super(size);
	}

	@Override
	public int estimateSize() {
		return size;
	}

	@Override
	public boolean getBoolean(){return value != 0;}

	@Override
	public byte getByte() throws MistmatchException, RangeException{
		byte n;
		// Casting and comparing back rejects both fractions and out-of-range values. 3.5 casts to
		// 3, which differs, and 300.0 narrows to 44, which also differs, so both throw
		// RangeException.
		if((n = (byte)value) == value){
			return n;
		} else {
			throw new RangeException();
		}
	}

	@Override
	public double getDouble(){return value;}

	@Override
	public int getInt() throws MistmatchException, RangeException {
		int n;
		if((n = (int)value) == value){
			return n;
		} else {
			throw new RangeException();
		}
	}

	@Override
	public long getLong() throws MistmatchException, RangeException {
		long n;
		if((n = (long)value) == value){
			return n;
		} else {
			throw new RangeException();
		}
	}

	@Override
	public Object getObject(){return value;}

	@Override
	public short getShort() throws MistmatchException, RangeException {
		short n;
		if((n = (short)value) == value){
			return n;
		} else {
			throw new RangeException();
		}
	}

	@Override
	public void read(ByteBuffer bb){
		value = bb.getDouble();

		if(debug){
			log.debug("read double: {}",value);
		}
	}

	@Override
	public void updateByte(byte b){value = b;}

	@Override
	public void updateDouble(double b) throws RangeException{ value = b;}

	@Override
	public void updateLong(long b){value = b;}

	@Override
	public void updateShort(short b){value = b;}

	@Override
	public void updateObject(Object obj){value = (Double)obj;}

	@Override
	public void write(ByteBuffer bb){
		if(isNull()) {
			bb.putDouble(0.0d);
		} else {
			bb.putDouble(value);
		}
	}

	@Override
	public void updateInt(int b) throws MistmatchException, RangeException {value = b;}

	@Override
	public int cmp(Value val) throws MistmatchException {
		if (val == null) {
			throw new IllegalArgumentException("Error calling cmp with null argument");
		}
		if (!(val instanceof DoubleValue)) {
			throw new MistmatchException();
		}
		// A null sorts below any non-null value, and two nulls compare equal.
		if(this.Null){
			if(val.Null)
				return 0;
			else
				return -1;
		} else if(val.Null){
			return 1;
		}
		DoubleValue o = (DoubleValue) val;
		if (this.value < o.value) {
			return -1;
		} else if (this.value == o.value) {
			return 0;
		} else {
			return 1;
		}
	}

}
