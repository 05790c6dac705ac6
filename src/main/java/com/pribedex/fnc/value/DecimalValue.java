/*
 * Converts fixed-point decimals between BigDecimal and a scaled integer of 1, 2, 4, 8 or 16 bytes,
 * with the scale fixed at construction. Sizes up to 8 go through a long using the buffer's own
 * byte order. Size 16 uses two preallocated arrays and handles the bytes as little-endian two's
 * complement, reversing them by hand. Any other size below 16 throws IllegalArgumentException on
 * read and on write.
 */
package com.pribedex.fnc.value;

import com.pribedex.fnc.Validate;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DecimalValue extends Value {
	private static final Logger log = LoggerFactory
			.getLogger(DecimalValue.class);
	/**
	 * Allocated only for size 16 and reused on each read and write, so one instance must not be
	 * used by two threads at once.
	 */
	private final byte[] bytes;
	private final byte[] reverse;
	private BigDecimal value;
	private int scale;

	public DecimalValue(int size, int scale) {
		super(size);
		this.scale = scale;

		if (size != 16) {
			bytes = null;
			reverse = null;
		} else {
			bytes = new byte[size];
			reverse = new byte[size];
		}
	}

	public int estimateSize() {
		return size;
	}

	public BigDecimal getValue() {
		return value;
	}

	public void setValue(BigDecimal value) {
		this.value = value;
		Null = (value == null);
	}

	public Object getObject() {
		return value;
	}

	public void read(ByteBuffer in) throws IOException {
		if (size < 16) {
			long l = 0;
			switch (size) {
			case 1:
				l = in.get();
				break;
			case 2:
				l = in.getShort();
				break;
			case 4:
				l = in.getInt();
				break;
			case 8:
				l = in.getLong();
				break;
			default:
				throw new IllegalArgumentException();
			}
			// The raw integer is the unscaled value: 12345 with scale 2 gives 123.45.
			value = BigDecimal.valueOf(l, scale);
			log.debug("read decimal: {} {}", value);
		} else {
			// Taken as raw bytes, so this path is little-endian whatever order the buffer is set
			// to.
			in.get(bytes);
			// revers bytes to big endian
			for (int i = 0; i < bytes.length; i++) {
				reverse[i] = bytes[bytes.length - 1 - i];
			}

			// BigInteger reads the reversed bytes as big-endian two's complement, so a top bit of
			// 1 yields a negative value.
			BigInteger bi = new BigInteger(reverse);
			value = new BigDecimal(bi, scale);
			log.debug("read decimal: {}", value);
		}
	}

	public void updateObject(Object object) {
		value = (BigDecimal) object;

	}

	public void write(ByteBuffer out) {
		if (isNull()) {
			for (int i = 0; i < size; i++)
				out.put((byte) 0);
			return;
		}
		// The scale of the stored BigDecimal is not adjusted here; only its unscaled digits are
		// written.
		BigInteger bi = value.unscaledValue();
		if (size < 16) {
			long value = 0;
			switch (size) {
			case 1:
				value = bi.longValue();
				// Checks that the unscaled value fits a byte before the narrowing byteValue call.
				Validate.isTrue(value >= Byte.MIN_VALUE
						&& value <= Byte.MAX_VALUE);
				out.put(bi.byteValue());
				break;
			case 2:
				value = bi.longValue();
				Validate.isTrue(value >= Short.MIN_VALUE
						&& value <= Short.MAX_VALUE);
				out.putShort(bi.shortValue());
				break;
			case 4:
				value = bi.longValue();
				Validate.isTrue(value >= Integer.MIN_VALUE
						&& value <= Integer.MAX_VALUE);
				out.putInt(bi.intValue());
				break;
			case 8:
				value = bi.longValue();
				out.putLong(value);
				break;
			default:
				throw new IllegalArgumentException();
			}

		} else {

			// allways signed.
			byte[] bs = bi.toByteArray();
			Validate.isTrue(bs.length <= 16, "decimal value out of range");
			// toByteArray returns the minimal two's-complement form, so shorter values leave high
			// bytes to fill.
			int pad = 16 - bs.length;
			int j = 0;
			// reverse to little endian, then sign-extend
			for (j = 0; j < bs.length; j++)
				bytes[j] = bs[bs.length - 1 - j];
			for (int i = 0; i < pad; i++, j++) {
				// Sign extension: -1 gives the single byte 0xFF, and the 15 pad bytes also become
				// 0xFF, keeping the 16-byte number at -1.
				if (bi.signum() == -1)
					bytes[j] = (byte) 0xFF;
				else
					bytes[j] = (byte) 0x00;
			}

			out.put(bytes);
		}
	}

	public int cmp(Value value) throws MistmatchException {
		if (value == null)
			throw new IllegalArgumentException(
					"Error calling cmp with null argument");

		if (!(value instanceof DecimalValue)) {
			throw new MistmatchException();
		}

		if (Null) {
			if (value.Null)
				return 0;
			return -1;
		} else if (value.Null)
			return 1;

		DecimalValue dv = (DecimalValue) value;

		// BigDecimal.compareTo ignores scale, so 1.0 and 1.00 compare as equal.
		return this.value.compareTo(dv.value);
	}

}
