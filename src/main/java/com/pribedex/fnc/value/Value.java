/*
 * Base for typed column values: it keeps a null flag, which starts as null, and a fixed encoded
 * size, and supplies defaults that subclasses override. Every typed getter and updater, and cmp,
 * throws MistmatchException unless overridden, and read and write throw
 * UnsupportedOperationException. equals and hashCode are built on cmp and getObject, so they work
 * for any subclass that implements those.
 */
package com.pribedex.fnc.value;

import com.pribedex.fnc.Blob;
import com.pribedex.fnc.Clob;
import com.pribedex.fnc.TeradataType;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

public abstract class Value {
	/**
	 * Scale factors for subclasses: encoded time fields store seconds times MICRO and milliseconds
	 * times MILLI.
	 */
	protected static final int MICRO = 1000000;
	protected static final int MILLI = 1000;
	protected boolean Null = true;
	/**
	 * Encoded width in bytes; estimateSize reports 0 for a null value unless a subclass overrides
	 * it.
	 */
	final int size;

	private TeradataType tdType = null;
	
	public Value(int size) {
		this.size = size;
	}

	public void setTDType(TeradataType tdType) {
		this.tdType = tdType;
	}

	public TeradataType getTDType() {
		return this.tdType;
	}
	
	public int estimateSize() {
		return Null ? 0 : size;
	}

	public byte getByte() throws MistmatchException, RangeException {
		throw new MistmatchException();
	}

	public int getInt() throws MistmatchException, RangeException {
		throw new MistmatchException();
	}

	public long getLong() throws MistmatchException, RangeException {
		throw new MistmatchException();
	}

	public abstract Object getObject();

	public short getShort() throws MistmatchException, RangeException {
		throw new MistmatchException();
	}

	public boolean getBoolean() throws MistmatchException {
		throw new MistmatchException();
	}
	public double getDouble() throws MistmatchException {
		throw new MistmatchException();
	}
	
	public Blob getBlob() throws MistmatchException {
		throw new MistmatchException();
	}
	
	public Clob getClob() throws MistmatchException {
		throw new MistmatchException();
	}
	
	public byte[] getBytes() throws MistmatchException, RangeException{
		throw new MistmatchException();
	}
	
	public boolean isNull() {
		return Null;
	}

	public void read(ByteBuffer buf) throws IOException {
		throw new UnsupportedOperationException();
	}

	public void setNull(boolean Null) {
		this.Null = Null;
	}

	public void updateByte(byte x) throws MistmatchException {
		throw new MistmatchException();
	}

	public void updateDouble(double d) throws MistmatchException,
			RangeException {
		throw new MistmatchException();
	}

	public void updateInt(int x) throws MistmatchException, RangeException {
		throw new MistmatchException();
	}

	public void updateLong(long x) throws MistmatchException, RangeException {
		throw new MistmatchException();
	}

	public abstract void updateObject(Object x);

	public void updateShort(short x) throws MistmatchException, RangeException {
		throw new MistmatchException();
	}

	public void write(ByteBuffer buf) throws UnsupportedEncodingException {
		throw new UnsupportedOperationException();
	}
	
	// update value based on a blob.
	public void updateBlob(Blob x) throws MistmatchException {
		throw new MistmatchException();
	}
	
	// update value based on a Clob
	public void updateClob(Clob x) throws MistmatchException {
		throw new MistmatchException();
	}

	public int cmp(Value rhs) throws MistmatchException {
		throw new MistmatchException();
	}

	public boolean equals(Object rhs) {
		if (rhs instanceof Value) {
			Value typed_rhs = (Value) rhs;
			boolean result;
			try {
				// A cmp that throws MistmatchException, as the base default or a different
				// subclass does, counts as unequal rather than failing.
				result = this.cmp(typed_rhs) == 0;
			} catch (MistmatchException e) {
				result = false;
			}
			return result;
		}

		return false;
	}

	public int hashCode() {
		Object obj_value = getObject();
		int hashCode = 0;
		// A null object hashes to 0, in line with subclasses such as TimeValueWTZ whose cmp treats
		// two nulls as equal.
		if (obj_value == null) {
			hashCode = 0;
		} else {
			hashCode = obj_value.hashCode();
		}

		return hashCode;
	}
}
