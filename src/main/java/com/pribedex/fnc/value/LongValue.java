/*
 * Holds one long for a Value slot as 8 bytes in a ByteBuffer, writing 0 for a null. Narrowing
 * getters check the long against the target type's bounds and throw RangeException outside them.
 * updateDouble keeps the truncated value even when it then throws. cmp orders LongValues
 * numerically, with nulls first.
 */
package com.pribedex.fnc.value;

import java.nio.ByteBuffer;

public class LongValue extends Value {

	private long value;

	public LongValue(int size) {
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
		if(-128<=value&&value<=127){
			return (byte)value;
		} else {
			throw new RangeException();
		}
	}

	@Override
	public double getDouble(){return value;}

	@Override
	public int getInt() throws RangeException{
		// Example: 3000000000 is above Integer.MAX_VALUE and throws, while -5 comes back as -5.
		if(Integer.MIN_VALUE<=value&&value<=Integer.MAX_VALUE){
			return (int)value;
		} else {
			throw new RangeException();
		}
	}

	@Override
	public long getLong() throws MistmatchException{return value;}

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
		value = bb.getLong();
	}

	@Override
	public void updateByte(byte b){value = b;}

	@Override
	public void updateDouble(double b) throws RangeException{
		// The truncated value is stored before the comparison, so 7.9 leaves 7 in the field and
		// throws RangeException.
		value = (long)b;
		if(value!=b){
			throw new RangeException();
		}
	}

	@Override
	public void updateInt(int b){value = b;}

	@Override
	public void updateLong(long b){value = b;}

	@Override
	public void updateObject(Object obj){value = (Long)obj;}

	@Override
	public void updateShort(short b){value = b;}

	@Override
	public void write(ByteBuffer bb){
		if(isNull()) {
			bb.putLong(0);
		} else {
			bb.putLong(value);
		}
	}

	@Override
	public int cmp(Value val) throws MistmatchException {
		if(val == null)
			throw new IllegalArgumentException("Error calling cmp with null argument");
		if(!(val instanceof LongValue))
			throw new MistmatchException();
		// Two nulls are equal, and a null sorts below any present value.
		if(this.Null){
			if(val.Null)
				return 0;
			else
				return -1;
		} else if(val.Null){
			return 1;
		}
		LongValue o = (LongValue)val;
		if(this.value < o.value){
			return -1;
		} else if(this.value == o.value){
			return 0;
		} else {
			return 1;
		}
	}

}
