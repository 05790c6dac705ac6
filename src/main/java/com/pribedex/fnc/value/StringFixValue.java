/*
 * Reads and writes a fixed-width character column. read always consumes as many bytes as the field
 * size, and write always emits exactly size bytes: the string is truncated to actsz characters and
 * zero-padded after that.
 */
package com.pribedex.fnc.value;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StringFixValue extends StringValue {
	private static final Logger log = LoggerFactory.getLogger(StringFixValue.class);

	/**
	 * Capacity in characters: size bytes for charset 1, and size/2 for UTF-16, so size 20 allows
	 * 10 characters.
	 */
	int actsz = 0;
	public StringFixValue(int size,int charSet) {
		super(size,charSet);
		this.actsz=size;
		// charset 2 is UTF-16: two bytes per character
		if(charSet==2) {
			this.actsz=size/2;
		}
	}

	@Override
	public void read(ByteBuffer buffer) throws IOException {
		buffer.get(bytes);
		value = convert(bytes.length);
		log.debug("read char: {}", value);
	}


	
	@Override
	public void write(ByteBuffer buffer) throws UnsupportedEncodingException {
		if (isNull()) {
			for (int i = 0; i < size; ++i)
				buffer.put((byte)0);
		}
		else {
			int len = Math.min(value.length(),actsz);
			if(charSet==2) {
				// Turns the character count into a byte count: 7 UTF-16 characters occupy 14 bytes
				// of out.
				len=len*2;
			}
			java2db(value, len);
			// out is reused for every row: clear what a longer earlier value left past len
			java.util.Arrays.fill(out, len, size, (byte) 0);
			if (log.isDebugEnabled())
				log.debug("write varchar: {}", new String(out, 0, len));
			buffer.put(out);
		}
	}
}
