/*
 * Base for character columns: it keeps the Java string and three scratch arrays, all sized to the
 * field byte size and reused across rows. Subclasses fill bytes from the buffer and call convert,
 * or call java2db to fill out before writing it. Charset 1 maps each byte to one char and charset
 * 2 uses UTF-16LE; any other charset throws UnsupportedOperationException. cmp compares the
 * strings with nulls first.
 */
package com.pribedex.fnc.value;

import java.io.UnsupportedEncodingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StringValue extends Value {
	private static final Logger log = LoggerFactory.getLogger(StringValue.class);
	/**
	 * Read once when the class loads, so later changes to the log level do not switch trace output
	 * on or off.
	 */
	private static final boolean trace = log.isTraceEnabled();

	String value;
	byte[] out;
	protected byte[] bytes;
	char[] chars;
	int charSet;

	public StringValue(int size,int charSet) {
		super(size);
		this.charSet=charSet;
		bytes = new byte[size];
		out = new byte[size];
		chars = new char[size];
	log.debug("String length= {} ,CharSet={}", size, this.charSet);
	}

	@Override
	public int estimateSize() {
		return size;
	}

	/**
	 * Keeps the null flag in step with the string; updateObject sets only the string and leaves
	 * Null as it was.
	 */
	public void setValue(String value) {
		this.value = value;
		this.Null = null == value;
	}
	
	/**
	 * Call only when no more reads or writes follow, since convert and java2db index these arrays.
	 */
	public void clearValues() {
		bytes=null;
		out=null;
		chars=null;
	}

	protected String convert(int len) throws UnsupportedEncodingException {
		String output=null;
		switch(charSet)
        {
                case 1: // single-byte Latin
                        // Masking with 0xff maps signed bytes to 0-255, so byte -23 becomes char
                        // 233 rather than a negative value.
                        for (int i=0; i<len; ++i)
                                chars[i]=(char)((int)bytes[i]&0xff);
                        output = new String(chars,0,len);
                        break;
                case 2: // UTF-16
                        // len counts bytes here, so n UTF-16 characters need 2n bytes.
                        output = new String(bytes,0,len,"UTF-16LE");
                        break;
                default:
                      throw new UnsupportedOperationException("unsupported charset: "+charSet);

        }
        if (trace)
            log.trace("string:  -> java {} ", output);
		return output;
	}

	@Override
	public Object getObject() {
		return value;
	}

	void java2db(String str, final int len) throws UnsupportedEncodingException {
		switch(charSet)
                {
                        case 1: // single-byte Latin
                                // Each char is cast to a byte, which keeps only its low 8 bits.
                                // Requires len to be at most both the string length and the field
                                // size.
                                str.getChars(0,len,chars,0);
                                for(int index=0;index < len; ++index)
                                        out[index] = (byte)chars[index];
                                break;
                        case 2: // UTF-16
                        	// UTF-16LE encoding adds no byte-order mark, so the first len bytes
                        	// hold the first len/2 characters; len must not exceed the encoded
                        	// length.
                        	System.arraycopy(str.getBytes("UTF-16LE"),  0, out, 0, len);
                        	str = null;
                                break;
                        default:
                                throw new UnsupportedOperationException("unsupported charset: "+charSet);
                }
	}

	@Override
	public void updateObject(Object object) {
		value = (String) object;
	}

	public String getValue() {
		return value;
	}

	@Override
	public int cmp(Value arg) throws MistmatchException {
		if (arg == null)
			throw new IllegalArgumentException("Error calling cmp with null argument");
		if (!(arg instanceof StringValue))
			throw new MistmatchException();

		if (this.Null) {
			if (arg.Null) 
				return 0;
			return -1; 
		}
		if (arg.Null)
			return 1;

		StringValue v = (StringValue) arg;
		// String.compareTo orders by UTF-16 char values, not by any locale.
		return value.compareTo(v.value);
	}
}
