/*
 * Maps a 16-bit integer argument between Java and a Parcel. The constructor builds a one-element
 * cache array and picks short or Short types from the descriptor's primitive flag. get and put
 * move values through the Parcel, while toBytes and fromBytes convert to and from a two-byte
 * little-endian array. readObject sets fnc by the same hybrid-mode rule as the constructor.
 */
package com.pribedex.fnc.data;

import com.pribedex.fnc.JServer;
import com.pribedex.fnc.JavaMappingKind;
import com.pribedex.fnc.Parcel;
import com.pribedex.fnc.ServerThread;
import com.pribedex.fnc.TeradataSqlException;
import com.pribedex.fnc.UDFArg_t;
import com.pribedex.fnc.Validate;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Array;

public class TShort extends Base<Short> implements Serializable {
   
   private static final long serialVersionUID = 1L;
   
   private void writeObject(java.io.ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
   }
   private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// fnc is set again here rather than taken from the stream: it is the current thread's
		// handle in hybrid mode and null otherwise.
		if (JServer.on_hybrid)
			fnc = ServerThread.getThreadFNCSecInt();
		else
			fnc = null;
	}
	
	public TShort(int count, UDFArg_t kindc) {
		super(kindc, TShort.class);
		this.count = count;
		if (JServer.on_hybrid)
			fnc = ServerThread.getThreadFNCSecInt();
		else
			fnc = null;
		DEFAULT_VALUE = (short)0;
		// Both the array class and the cache element type follow isPrimitive, so a primitive
		// argument gets short[] and a boxed argument gets Short[].
		arrayClass = kindc.isPrimitive() ? short[].class : Short[].class;
		cache = Array.newInstance(kindc.isPrimitive() ? short.class : Short.class, 1);
	}
	
	public String dump(Object cache) {
		throw new UnsupportedOperationException();
	}
	
	public  Class<?> getJavaClass() {
		final JavaMappingKind jm = kindc.getMappingKind();
		// The Primitive mapping is checked before the anytype flag, so a K1 argument with
		// Primitive mapping yields short[] even when it is also an anytype parameter.
		switch(kindc.getKind()) {
		case K0:
			if (jm == JavaMappingKind.Primitive)
				return short.class;
			if (kindc.isAnytypeParam())
				return Object.class;
			else
				return Short.class;
		case K1:
		case K2:
			if (jm == JavaMappingKind.Primitive)
				return short[].class;
			if (kindc.isAnytypeParam())
				return Object[].class;
			else
				return Short[].class;
		case K4:
			return Object[].class;
		default:
			throw new IllegalArgumentException("invalid kind: "+ kindc.getKind());
		}
	}
	
	public Short get(Parcel p) throws IOException {
		return p.getShort();
	}
	
	public void put(Parcel p, Short v) throws IOException, TeradataSqlException {
		Validate.notNull(v);
		p.putShort(v.shortValue());
	}
	
	protected Short fromBytes(byte[] v) {
		Validate.isTrue(v.length == JAV_SHORT_SIZE);
		// v[0] is the low byte and v[1] the high byte: {0x34, 0x12} gives 0x1234. The 0xff mask
		// stops sign extension, so {0xFF, 0x00} gives 255 rather than -1.
		return (short)((short)((v[0] & 0xff) << 0) + (short)((v[1] & 0xff) << 8));
	}

	protected byte[] toBytes(Short v) {
		Validate.notNull(v);
		byte[] b = new byte[JAV_SHORT_SIZE];
		// The low byte goes first, which is the order fromBytes expects: 0x1234 becomes {0x34,
		// 0x12}.
		b[0] = (byte) (v.shortValue() >> 0);
		b[1] = (byte) (v.shortValue() >> 8);
		return b;
	}

	protected boolean isNullable() {
		// Only the boxed mapping can carry null, because a primitive short has no null value.
		return !kindc.isPrimitive();  
	}  
	
    public void output4udt(Parcel out, Object cache, int i) throws IOException, TeradataSqlException {
    	
    	// A null element writes padz instead of a value, so the output stays aligned.
    	if (cache == null) {
    		//this can happen if get index beyond range in java  
    		out.out.write(padz);  
    	}else {
    		out.putShort(((Short)cache).shortValue());
    	}
    }  
    
 	public static final int JAV_SHORT_SIZE = 2;
}
