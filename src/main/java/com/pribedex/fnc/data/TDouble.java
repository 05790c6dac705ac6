/*
 * Base for double mappings, moving each value as the 8 bytes of its IEEE 754 bit pattern, low byte
 * first, through Parcel streams or byte arrays. Subclasses supply dump and nullability, and
 * info.isPrimitive() picks boxed or primitive arrays. get and put share the byte8 scratch buffer,
 * so an instance serves one conversion at a time.
 */
package com.pribedex.fnc.data;

import com.pribedex.fnc.JavaMappingKind;
import com.pribedex.fnc.Kind;
import com.pribedex.fnc.Parcel;
import com.pribedex.fnc.TeradataSqlException;
import com.pribedex.fnc.UDFArg_t;
import com.pribedex.fnc.Validate;

import java.io.IOException;
import java.lang.reflect.Array;

public abstract class TDouble extends Base<Double> {
	private static final long serialVersionUID = 1L; 
	
	public final static int JAV_DOUBLE_SIZE				= 8;
	
	protected final int count;
	
	/**
	 * Scratch buffer reused by get and put on every call instead of a new allocation.
	 */
	byte[] byte8 					= new byte[JAV_DOUBLE_SIZE];
	
	
	public TDouble(UDFArg_t info, int count) {
		super(info,TDouble.class);
		this.count = count;
		this.DEFAULT_VALUE = 0d;
		// Primitive arguments use double[] and a double cache slot; all others use Double[] and
		// Double.
		this.arrayClass = (info.isPrimitive() ? double[].class : Double[].class);
		this.cache = Array.newInstance(info.isPrimitive() ? double.class : Double.class, 1);
	}
	
	@Override
	public Class<?> getJavaClass() {
		Kind kind = kindc.getKind(); JavaMappingKind mt = kindc.getMappingKind();
		// A primitive mapping returns double or double[] before the anytype check, so anytype only
		// widens boxed mappings.
		switch (kindc.getKind())	{
		case K0:	{ 
			if (mt == JavaMappingKind.Primitive) {
				return double.class; 
			} else {
				if (kindc.isAnytypeParam()) return Object.class;
				return Double.class;
			} }
		case K1: 	
		case K2: 	{	
			if (mt == JavaMappingKind.Primitive) {
				return double[].class; 
			} else {
				if (kindc.isAnytypeParam()) return Object[].class;
				return Double[].class;
			} }
			
		case K4: 	
			return Object[].class;
			
		default:	throw new IllegalArgumentException("invalid kind: " + kind);
		}
	}

	@Override
	public Double get(final Parcel src) throws IOException {
		// Rebuilds the long bits low byte first: 1.0 arrives as 00 00 00 00 00 00 F0 3F, which is
		// 0x3FF0000000000000.
		src.in.read(byte8);
		double result = Double.longBitsToDouble(
					((byte8[0] & 0xFFL) << 0 ) +
	 		        ((byte8[1] & 0xFFL) << 8 ) +
	 		        ((byte8[2] & 0xFFL) << 16 ) +
	 		        ((byte8[3] & 0xFFL) << 24 ) +
	 		        ((byte8[4] & 0xFFL) << 32 ) +
	 		        ((byte8[5] & 0xFFL) << 40 ) +
	 		        ((byte8[6] & 0xFFL) << 48 ) +
	 		        ((byte8[7] & 0xFFL) << 56 )
	 		        );
		if (trace) { log.trace("getDouble: {}", result); }
		return result;
	}
	
	@Override
	public void put(final Parcel dst, final Double d) throws IOException {
		Validate.notNull(d);
		if (trace) { log.trace("putDouble: {}", d); }
		// doubleToLongBits collapses every NaN to one canonical pattern before the bytes are split
		// out.
		long bits = Double.doubleToLongBits(d);
		byte8[0] = (byte)(bits >> 0);
		byte8[1] = (byte)(bits >> 8);
		byte8[2] = (byte)(bits >> 16);
		byte8[3] = (byte)(bits >> 24);
		byte8[4] = (byte)(bits >> 32);
		byte8[5] = (byte)(bits >> 40);
		byte8[6] = (byte)(bits >> 48);
		byte8[7] = (byte)(bits >> 56);
		dst.out.write(byte8);
	}
	@Override
	protected Double fromBytes(final byte[] bytes) {
		Validate.isTrue(bytes.length == JAV_DOUBLE_SIZE);
		return Double.longBitsToDouble(
				((bytes[0] & 0xFFL) << 0 ) +
		 		((bytes[1] & 0xFFL) << 8 ) +
		 		((bytes[2] & 0xFFL) << 16 ) +
		 		((bytes[3] & 0xFFL) << 24 ) +
		 		((bytes[4] & 0xFFL) << 32 ) +
		 		((bytes[5] & 0xFFL) << 40 ) +
		 		((bytes[6] & 0xFFL) << 48 ) +
		 		((bytes[7] & 0xFFL) << 56 ));
	}

	@Override
	protected byte[] toBytes(final Double d) {
		Validate.notNull(d);
		final byte[] retval = new byte[JAV_DOUBLE_SIZE];
		long bits = Double.doubleToLongBits(d);
		retval[0] = (byte)(bits >> 0);
		retval[1] = (byte)(bits >> 8);
		retval[2] = (byte)(bits >> 16);
		retval[3] = (byte)(bits >> 24);
		retval[4] = (byte)(bits >> 32);
		retval[5] = (byte)(bits >> 40);
		retval[6] = (byte)(bits >> 48);
		retval[7] = (byte)(bits >> 56);
		return retval;
	}

	public void output4udt(Parcel dst, Object obj_arg, int nr_elem) throws IOException, TeradataSqlException {
		// A null element writes padz; other values are written by Parcel.putDouble rather than by
		// put.
		if (obj_arg == null) {
    		dst.out.write(padz);
    	} else {
    		final Double obj = (Double) obj_arg;
    		dst.putDouble(obj);
    	}
	}
}
