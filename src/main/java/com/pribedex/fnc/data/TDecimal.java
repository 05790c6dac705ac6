/*
 * Converts BigDecimal values to and from the little-endian two's-complement integer form of a
 * fixed-point decimal, whose byte width follows its declared precision. get and fromBytes read the
 * unscaled integer and attach the declared scale. put and toBytes rescale to that scale, take the
 * unscaled big-endian bytes, reverse them, and sign-fill the rest of the width. Precision up to 18
 * goes through a long; wider values go through a 16-byte BigInteger.
 */
package com.pribedex.fnc.data;

import com.pribedex.fnc.JServer;
import com.pribedex.fnc.Parcel;
import com.pribedex.fnc.ServerThread;
import com.pribedex.fnc.TeradataSqlException;
import com.pribedex.fnc.UDFArg_t;
import com.pribedex.fnc.Validate;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.BigInteger;

public class TDecimal extends Base<BigDecimal>
{
	private static final long serialVersionUID = 1L;
	final public int JAV_BIGDEC_SIZE;
	BigDecimal zero;
	public TDecimal(UDFArg_t p_info) {
		super(p_info,TDecimal.class);
		JAV_BIGDEC_SIZE	= getLength(p_info.getPrecision()); 
		zero = new BigDecimal(0);
		this.DEFAULT_VALUE = new BigDecimal(0);
		this.arrayClass = BigDecimal[].class;
		this.cache = Array.newInstance(BigDecimal.class, 1);
	}
	
	private void readObject(ObjectInputStream ois)
		      throws IOException, ClassNotFoundException {
		ois.defaultReadObject();
		if ( JServer.on_hybrid ) 
		  fnc = ServerThread.getThreadFNCSecInt();
		else
		  fnc = null;
	}
			
	private void writeObject(ObjectOutputStream oos) throws IOException {
		  oos.defaultWriteObject();	
	}

	@Override
	public String dump(Object objarray) {
		throw new UnsupportedOperationException();
	}

	@Override
	protected boolean isNullable() {
		return true;
	}
	@Override
	public Class<?> getJavaClass() {
		switch (kindc.getKind())	{
		case K0:	{
			if (kindc.isAnytypeParam()) return Object.class;
			return BigDecimal.class; }
		case K1: 	
		case K2: 	{	
			if (kindc.isAnytypeParam()) return Object[].class;
			return BigDecimal[].class; }
		case K4: 	
			return Object[].class;
		default:	throw new IllegalArgumentException("invalid kind: " + kindc.getKind());
		}
	}
	/**
	 * Gives 1 byte up to precision 2, 2 bytes for 3 to 4, 4 bytes for 5 to 9, 8 bytes for 10 to
	 * 18, and 16 beyond that, so precision 7 takes 4 bytes.
	 */
	public static int getLength(int precLen) {
		int len = 0;
		if (precLen <= 2)
			len = 1;
		else if (precLen <= 4 && precLen >=3)
			len = 2;
		else if (precLen <= 9 && precLen >=5)
			len = 4;
		else if (precLen <= 18 && precLen >=10)
			len = 8;
		else len = 16;
		return len;
	}

	public static long getDec(final Parcel src, int precLen) throws IOException {
		//This is required to avoid sign flip in case of less than 8 bytes of input
		return getDecimal(src, getLength(precLen));
	}
	
	/**
	 * Reads len bytes low byte first into a long. When the top bit of the last byte is set, it
	 * fills the remaining high bytes with 0xFF so the sign carries over: a single byte 0xFE yields
	 * -2. Only the first 8 bytes can contribute.
	 */
	private static long getDecimal(final Parcel src, int len) throws IOException {
		final byte[] buff = new byte[len];
	    final byte[] inarry = src.getByteData(len);
    	long unscaled = 0;
    	for (int pos = 0, shift = 0; pos < 8; pos++, shift+=8) {
    		if (pos < inarry.length) {
    			unscaled += ((long)(inarry[pos] & 0xFF)) << shift;
    		} else if ((inarry[inarry.length - 1] & 0x80) == 0x80) {
    			unscaled += ((long)(0xFF)) << shift;
    		}
    	}
    	if (trace) log.trace("dec.len,unscaled:  {} , {}", len, unscaled);
    	return unscaled;
	}
	
	@Override
	public BigDecimal get(final Parcel src)	throws IOException {
		final int prec 	= kindc.getPrecision();
		final int scale = kindc.getScale();
		BigDecimal retval = null;
		// Up to precision 18 the value fits a long. Wider values are read as 16 bytes and
		// reversed, because BigInteger expects big-endian two's complement.
		if ( prec <= 18 )
			retval = BigDecimal.valueOf(getDec(src, prec), scale);
		else {
			byte[] inarray = new byte[16];//8+8 bytes
			inarray = src.getByteData(16);
		    
		    byte[] outarry = new byte[inarray.length];//do not assume getByteData returns EXACT 8/16 bytes
			for(int k=0; k < outarry.length; k++) {
				outarry[k] = inarray[(outarry.length) - 1 - k];
			}			
			retval = new BigDecimal(new BigInteger(outarry),scale);
		}
		if (trace) { log.trace("getBigDecimal.floatvalue: {}", retval); }
		return retval;
	}
	@Override
	public void put(final Parcel dst, final BigDecimal w) throws IOException, TeradataSqlException {
		Validate.notNull(w);
		final int prec 	= kindc.getPrecision();
		final int scale = kindc.getScale();
		final byte[] buff;
		if (trace) { log.trace("putDec.floatvalue: {}", w); }
	    // Rejects values with more integer digits than the declared type allows: for precision 5
	    // and scale 2, the value 1234.5 has 5-1 = 4 integer digits against 3. A zeroed field of
	    // the declared data size is written before the exception is thrown.
	    if (( w.precision() - w.scale() ) > ( prec - scale )){
			buff = new byte[kindc.getDataSize()];
	    	dst.out.write(buff);
	    	throw new TeradataSqlException("39001", "TD:D:" + count);
	    }
	    else {
			BigDecimal v = w;
			// Rounds half up to the declared scale, so 1.005 at scale 2 becomes 1.01.
			if (v.scale() != scale) {
				v = v.setScale(scale, BigDecimal.ROUND_HALF_UP);
			}
			int putLen = 16;
			if ( prec <= 2 )
				putLen = 1;
			else if (prec <= 4 && prec >=3)
				putLen = 2;
			else if (prec <= 9 && prec >= 5)
				putLen = 4;
			else if ( prec <=18 && prec >=10)
				putLen = 8;
			
			final byte[] arr = v.unscaledValue().toByteArray();
			int inputLen = arr.length;
	        buff = new byte[putLen];

	        // Negative values prefill with 0xFF so the bytes past the unscaled value keep the
	        // sign: -2 at 4 bytes becomes FE FF FF FF.
	        if (v.signum() == -1) {
	           for(int k=0; k<putLen; k++)
	                buff[k] =  (byte)0xFF; 
	        }
	        // Copies the big-endian bytes in reverse, which puts the low byte first.
	        for(int k=0; k<inputLen; k++) {
	        	buff[k] = arr[(arr.length) - 1 - k];

	        }
	        dst.out.write(buff);
	    }
	}	

	@Override
	public byte[] toBytes(final BigDecimal w) {
		Validate.notNull(w);
		final byte[] retval = new byte[JAV_BIGDEC_SIZE];

		BigDecimal v = w;
		if (v.scale() != kindc.getScale()) {
			v = v.setScale(kindc.getScale(), BigDecimal.ROUND_HALF_UP);
		}
		final byte[] arr = v.unscaledValue().toByteArray();
		int inputLen = arr.length;
		// The unscaled value must fit the width derived from the declared precision.
		Validate.isTrue(inputLen <= JAV_BIGDEC_SIZE);

        // Same sign fill and byte reversal as put, but into a fixed JAV_BIGDEC_SIZE array; the
        // only range check is the width test above.
        if (v.signum() == -1) {
           for(int k=0; k<JAV_BIGDEC_SIZE; k++)
        	   retval[k] =  (byte)0xFF; 
        }
        for(int k=0; k<inputLen; k++)
        	retval[k] = arr[(arr.length) - 1 - k];
		
        return retval;
	}
	
	@Override
	protected BigDecimal fromBytes(final byte[] bytes) {
		Validate.isTrue(bytes.length == JAV_BIGDEC_SIZE);
		int prec 	= kindc.getPrecision();
		int scale 	= kindc.getScale();
		
		// Mirrors get: a sign-extended little-endian long up to precision 18, otherwise a reversed
		// byte copy read as a BigInteger.
		if ( prec <= 18) {
			long unscaled = 0;
	    	for (int pos = 0, shift = 0; pos < 8; pos++, shift+=8) {
	    		if (pos < bytes.length) {
	    			unscaled += ((long)(bytes[pos] & 0xFF)) << shift;
	    		} else if ((bytes[bytes.length - 1] & 0x80) == 0x80) {
	    			unscaled += ((long)(0xFF)) << shift;
	    		}
	    	}
			return BigDecimal.valueOf(unscaled, scale);
		} else {
			int length = bytes.length;		
			byte[] converted = new byte[length];
			for(int k=0; k < length; k++)
				converted[k] = bytes[(length) - 1 - k];
			return new BigDecimal(new BigInteger(converted),scale);
		}
	}

	public void output4udt(Parcel dst, Object obj_arg, int nr_elem) throws IOException, TeradataSqlException {
		// A null element writes padz; other values go through put, including its integer-digit
		// check.
		if (obj_arg == null) {
    		dst.out.write(padz);
    	} else {
    		final BigDecimal obj = (BigDecimal) obj_arg;
    		put(dst,obj);
    	}
	}
	
}
