/*
 * Encodes a BigDecimal as a variable-length record: one length byte, a two-byte little-endian
 * scale, then the unscaled value's two's-complement bytes in reverse order. updateObject, or
 * setValue through it, computes the record length that estimateSize reports and that write sizes
 * its array by. A value must therefore pass through updateObject before write. read decodes the
 * same layout; a zero length byte leaves a null untouched and otherwise yields zero. cmp delegates
 * to BigDecimal.compareTo, with nulls first.
 */
package com.pribedex.fnc.value;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NumberValue extends Value {

	private final static Logger log = LoggerFactory.getLogger(NumberValue.class);
	private BigDecimal value;

	private final int LEN_LENGTH = 1;
	private final int LEN_SCALE = 2;
	private final int LEN_MANTISSA_MAX = 17;
	private final int MAX_DEC_SIZE = 24;
	private int totLength = 0;

	public NumberValue(int size) {
		super(size);
	}

	@Override
	public int estimateSize() {
		return Null ? 1 : totLength;
	}

	public BigDecimal getValue(){return value;}

	public void setValue(BigDecimal val){
		updateObject(val);
		Null = val == null;
	}

	@Override
	public Object getObject(){return value;}

	@Override
	public void read(ByteBuffer bb) throws IOException {
		int recSize = 0;
		byte[] rec = new byte[LEN_LENGTH];
		bb.get(rec);
		int shft = 0;
		for (int i = rec.length - 1; i >= 0; i--) {
			recSize |= ((rec[i]) & 0xFF) << shft;
			shft += 8;
		}

		if(recSize == 0){
			if(isNull()) return;
			value = BigDecimal.ZERO;
		} else {
			short scale = 0;
			rec = new byte[LEN_SCALE];
			bb.get(rec);
			// scale is stored little-endian
			for (int i = rec.length - 1; i >= 0; i--) {
				scale = (short) ((scale << 8) | ((rec[i]) & 0xFF));
			}
			// The length byte counts the scale plus the mantissa, so the mantissa is recSize minus
			// 2 bytes. Reversing it restores the big-endian order BigInteger expects.
			byte[] mantissa = new byte[recSize - LEN_SCALE];
			int mantlen = mantissa.length;
			bb.get(mantissa);
			byte[] revmantissa = new byte[mantlen];
			for (int i = 0; i < mantlen; i++) {
				revmantissa[i] = mantissa[mantlen - 1 - i];
			}

			value = new BigDecimal(new BigInteger(revmantissa), scale);
		}
	}

	@Override
	public void updateObject(Object obj){
		value = (BigDecimal)obj;
		if(value != null) {
			// Trailing zeros are stripped so the mantissa is minimal, matching what write emits.
			// 12.50 becomes unscaled 125 at scale 1, which is one mantissa byte, for a total of 4
			// bytes.
			byte[] mantissa = value.stripTrailingZeros().unscaledValue().toByteArray();
			totLength = LEN_SCALE + mantissa.length + LEN_LENGTH;
		}
	}

	@Override
	public void write(ByteBuffer bb){
		if(isNull()){
			bb.put((byte)0);
		} else {
			BigDecimal dec = value.stripTrailingZeros();
			byte[] mantissa = dec.unscaledValue().toByteArray();
			int recLength = LEN_SCALE + mantissa.length;
			int scale = dec.scale();
			byte[] rec = new byte[totLength];

			// For 12.5 the record is 3, then scale bytes 1 and 0, then 0x7D; read turns that back
			// into 125 at scale 1.
			rec[0] = (byte) recLength;
			rec[LEN_SCALE] = (byte) (scale >>> 8);
			rec[1] = (byte) (scale);
			for (int i = 0, n = LEN_LENGTH + LEN_SCALE,
				 mantlen = mantissa.length; i < mantlen; i++) {
				rec[i + n] = mantissa[mantlen - 1 - i];
			}
			bb.put(rec);
		}
	}

	@Override
	public int cmp(Value val) throws MistmatchException {
		if(val == null)
			throw new IllegalArgumentException("Error calling cmp with null argument");
		if(!(val instanceof NumberValue))
			throw new MistmatchException();
		if(this.Null){
			if(val.Null)
				return 0;
			else
				return -1;
		} else if(val.Null){
			return 1;
		}
		NumberValue o = (NumberValue)val;
		return this.value.compareTo(o.value);
	}

}
