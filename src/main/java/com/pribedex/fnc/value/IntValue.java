/*
 * Holds one int for a Value slot, stored as 4 bytes in a ByteBuffer, with null written as 0.
 * Getters widen freely and range-check when narrowing to byte or short. The updaters taking a
 * double or a long assign the truncated value first, then throw RangeException if it differs from
 * the input. cmp orders IntValues numerically, with nulls before any value.
 */
package com.pribedex.fnc.value;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IntValue extends Value {

	private final static Logger log = LoggerFactory.getLogger(IntValue.class);
	private int value;

	public IntValue(int size) {
		super(size);
	}

	@Override
	public int estimateSize() {
		return size;
	}

	@Override
	public boolean getBoolean(){return value != 0;}

	@Override
	public byte getByte() throws RangeException{
		// Explicit bounds are needed because casting an int to byte wraps silently, so 200 would
		// become -56.
		if(-128<=value&&value<=127){
			return (byte)value;
		} else {
			throw new RangeException();
		}
	}

	@Override
	public double getDouble(){return value;}

	@Override
	public int getInt() throws MistmatchException, RangeException {return value;}

	@Override
	public long getLong() throws MistmatchException, RangeException {return value;}

	@Override
	public Object getObject(){return value;}

	@Override
	public short getShort() throws RangeException{
		if(-32768<=value&&value<=32767){
			return (short)value;
		} else {
			throw new RangeException();
		}
	}

	@Override
	public void read(ByteBuffer bb){
		value = bb.getInt();

		if(log.isDebugEnabled()){
			log.debug("read int: {}",value);
		}
	}

	@Override
	public void updateByte(byte b){value = b;}

	@Override
	public void updateDouble(double b) throws RangeException{
		// The field is overwritten before the check, so after a RangeException it holds the
		// truncated value: 2.5 leaves 2 stored.
		value = (int)b;
		if(value!=b){
			throw new RangeException();
		}
	}

	@Override
	public void updateInt(int b){value = b;}

	@Override
	public void updateLong(long l) throws RangeException{
		// Same pattern for long: 4294967297 narrows to 1, which differs, so it throws with 1
		// already stored.
		value = (int)l;
		if(value!=l){
			throw new RangeException();
		}
	}

	@Override
	public void updateObject(Object o){value = (Integer)o;}

	@Override
	public void updateShort(short b) throws RangeException {value = b;}

	@Override
	public void write(ByteBuffer bb){
		if(isNull()) {
			bb.putInt(0);
		} else {
			bb.putInt(value);
		}
	}

	@Override
	public int cmp(Value val) throws MistmatchException {
		if(val == null)
			throw new IllegalArgumentException("Error calling cmp with null argument");
		if(!(val instanceof IntValue))
			throw new MistmatchException();
		if(this.Null){
			if(val.Null)
				return 0;
			else
				return -1;
		} else if(val.Null){
			return 1;
		}
		IntValue o = (IntValue)val;
		if(this.value < o.value) {
			return -1;
		} else if(this.value == o.value) {
			return 0;
		} else {
			return 1;
		}
	}

}
