/*
 * Reads and writes a variable-length character column as an unsigned 16-bit byte count followed by
 * that many bytes. actsz caps the string in characters. estimateSize applies the same truncation
 * as write, so it predicts exactly the bytes write emits.
 */
package com.pribedex.fnc.value;

import com.pribedex.fnc.Validate;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StringVarValue extends StringValue {
	private static final Logger log = LoggerFactory.getLogger(StringVarValue.class);

	int actsz = 0;
	public StringVarValue(int size,int charSet) {
		super(size,charSet);
		this.actsz=size;
		// charset 2 is UTF-16: two bytes per character
		if(charSet==2) {
			this.actsz=size/2;
		}
	}

	@Override
	public int estimateSize() {
		if (Null)
			return 2;

		// Example: UTF-16 with size 20 gives actsz 10; a 15-character string is cut to 10
		// characters, which is 20 bytes, and the 2-byte prefix makes 22.
		int len = Math.min(value.length(),actsz);
		if(charSet==2) {
				len=len*2;
		}
		len += 2;

		return len;
	}

	@Override
	public void read(ByteBuffer buffer) throws UnsupportedEncodingException {
		// This local shadows the field size. Masking reads the prefix as unsigned, 0 to 65535. The
		// charset check then bounds it by the column capacity before it is used to fill bytes.
		int size = buffer.getShort() & 0xffff;
		switch(charSet)
                {
                        case 1:
                        	Validate.isTrue( 0 <= size && size <= actsz);
                                break;
                        case 2:
                                Validate.isTrue( 0 <= size  && size <= 2 * actsz);
                                break;
                        default:
                                throw new IllegalArgumentException("unsupported encoding: "+charSet);
                }
		buffer.get(bytes, 0, size);
		value = convert(size);
		log.debug("read varchar: {}", value);
	}
	
	@Override
	public void write(ByteBuffer buffer) throws UnsupportedEncodingException {
		// A null is written as a zero length with no payload bytes.
		if (isNull())
			buffer.putShort((short) 0);
		else {
			int len = Math.min(value.length(),actsz);
			if(charSet == 2) {
				len=len*2;
			}
			java2db(value, len);
			// The prefix is a byte count, not a character count.
			buffer.putShort((short) (len & 0xffff));
			buffer.put(out, 0, len);
			if (log.isDebugEnabled())
				log.debug("write varchar: {}", new String(out, 0, len));
		}
	}
}
