/*
 * Maps a fixed run of doubles, six for PclMBB arguments and four otherwise, either as double[] or,
 * under Object mapping, as text like "(1.0, 2.0, 3.0, 4.0)". Values travel as little-endian IEEE
 * doubles. On input the value is looked up in a shared-memory row table, or else fetched through a
 * saved handle. On output it is serialized into a newly allocated shared-memory block, or set
 * through the handle if that fails. inputOnly and inputOutput store the handle read from the
 * parcel before getDistinctUDTParameter uses it, while output and returns use the handle saved on
 * kindc.
 */
package com.pribedex.fnc.data;

import com.pribedex.fnc.AccessSharedMem;
import com.pribedex.fnc.ArgType;
import com.pribedex.fnc.FNCcall;
import com.pribedex.fnc.JServer;
import com.pribedex.fnc.JavaMappingKind;
import com.pribedex.fnc.Parcel;
import com.pribedex.fnc.ServerThread;
import com.pribedex.fnc.TeradataSqlException;
import com.pribedex.fnc.UDFArg_t;
import com.pribedex.fnc.UDTKind;
import com.pribedex.fnc.Validate;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Array;

public class TMBX extends Base<Object> implements Serializable {
	private static final long serialVersionUID = 1L;
	
	/**
	 * True when kindc maps to Object, selecting the String form; otherwise values are double[].
	 */
	private final boolean objMap;
	/**
	 * Byte size of one value: 48 for PclMBB (six doubles), 32 for any other type (four doubles).
	 */
	public final int JAV_MB_SIZE;

	public TMBX(UDFArg_t kindc) {
		super(kindc, TMBX.class);

		objMap = kindc.getMappingKind() == JavaMappingKind.Object;
		arrayClass = objMap ?  String[].class : double[][].class;

		JAV_MB_SIZE = (kindc.getType() == ArgType.PclMBB)?(4*12):(4*8);
		// Default is an empty string or a zeroed double array of JAV_MB_SIZE/8 elements.
		DEFAULT_VALUE = objMap ? "" : new double[JAV_MB_SIZE/8];

		// One-element holder of String or double[] that inputOutput reuses across calls.
		cache = Array.newInstance( (objMap ? String.class : double[].class), 1);
		sb = new StringBuilder();
	}

	private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
		s.defaultReadObject();
		// fnc is re-bound from the calling thread in hybrid mode, otherwise cleared.
		if ( JServer.on_hybrid ) {
			fnc = ServerThread.getThreadFNCSecInt();
		} else {
			fnc = null;
		}
	}

	private void writeObject(ObjectOutputStream s)  throws IOException {
		s.defaultWriteObject();
	}

	
	@Override
	public String dump(Object value) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Class<?> getJavaClass() {
		final JavaMappingKind mappingKind = kindc.getMappingKind();
 		// K0 gives String under Object mapping and double[] under Array mapping, K1 and K2 give
 		// arrays of those, and anytype parameters widen to Object or Object[].
 		switch (kindc.getKind()) {
		case K0:
			if (mappingKind == JavaMappingKind.Object) {
				if (kindc.isAnytypeParam()) {
					return Object.class;
				}
				return String.class;
			} else if (mappingKind == JavaMappingKind.Array) {
				if (kindc.isAnytypeParam()) {
					return Object.class;
				}
				return double[].class;
			}
		case K1:
		case K2:
			if (mappingKind == JavaMappingKind.Object) {
				if (kindc.isAnytypeParam()) {
					return Object[].class;
				}
				return String[].class;
			} else {
				if (kindc.isAnytypeParam()) {
					return Object[].class;
				}
				return double[][].class;
			}

		case K4:
			return Object[].class;

		default:
			throw new IllegalArgumentException("invalid kind: " + kindc.getKind());
		}
	}

	private void fncSet(int index, double[] v) {
		// Uses the thread-bound fnc when present, otherwise a fresh FNCcall per call; types other
		// than PclMBB and PclMBR throw.
		switch (kindc.getType()) {
		case PclMBB:
			if (fnc != null) {
				fnc.FNC_MBBSetValue_V(index, v);				
			} else {
				final FNCcall fncCall = new FNCcall();
				fncCall.FNC_MBBSetValue(index, v);	
			}
			break;
		case PclMBR:
			if (fnc != null) {
				fnc.FNC_MBRSetValue_V(index, v);
			} else {
				final FNCcall fncCall = new FNCcall();
				fncCall.FNC_MBRSetValue(index, v);
			}
			break;
		default:
			throw new IllegalArgumentException("Invalid MBB/MBR Type");	
		}
	}

	private double[] fncGet(int index) {
		// Same dispatch as fncSet, for reading the values behind a handle.
		switch (kindc.getType()) {
		case PclMBB:
			if (fnc != null) {
				return fnc.FNC_MBBGetValue_V(index);				
			} else {
				final FNCcall fncCall = new FNCcall();
				return fncCall.FNC_MBBGetValue(index);
			}
		case PclMBR:
			if (fnc != null) {
				return fnc.FNC_MBRGetValue_V(index);
			} else {
				final FNCcall fncCall = new FNCcall();
				return fncCall.FNC_MBRGetValue(index);
			}
		default:
			throw new IllegalArgumentException("Invalid MBB/MBR Type");
		}	
	}

	/**
	 * One buffer shared by every getMappingTypeValue call on this instance.
	 */
	private final StringBuilder sb;
	private Object getMappingTypeValue(double[] values) {
		if (objMap) {
			// Builds "(a, b, ..., z)", so {1.0, 2.0, 3.0, 4.0} becomes "(1.0, 2.0, 3.0, 4.0)"; the
			// array here is never empty because its length is JAV_MB_SIZE/8.
			sb.setLength(0);
			sb.append("(");
			for (int i=0; i<values.length-1;i++) {
				sb.append(Double.toString(values[i])+ ", ");
			}
			sb.append(values[values.length-1]+ ")");
			return sb.toString();
		}
		// Under array mapping the doubles are returned as they are.
		return values;
	}

	public Object getMBXObjectFromHandle(int index) {
		return getMappingTypeValue(fncGet(index));
	}

	private double[] getDoubleValues(Object value) {
		double[] values = new double[JAV_MB_SIZE/8];
		if (objMap) { // take STRING
			final String text = (String)value;
			// The character class splits on '(', ',', ')' and also '|', so "(1.0, 2.0)" yields "",
			// "1.0", " 2.0". Blank tokens are skipped and parseDouble ignores surrounding spaces.
			// Unfilled slots stay 0.0, and more numbers than slots throw
			// ArrayIndexOutOfBoundsException.
			final String[] data = text.split("[\\(|,|\\)]");
			int j=0;
			for (String data1 : data) {
				if (data1.trim().equals("")) {
					continue;
				}
				values[j++] = Double.parseDouble(data1);
			}
		} else { // take double[]
			// The caller's array replaces the zeroed one and is used directly; its length is not
			// checked here.
			values = (double[])value;
		}
		return values;
	}
	@Override
	public Object inputOnly(Parcel is, int count) throws IOException,	TeradataSqlException {
		
		// A saved handle of -1 means none is expected, so nothing is read from the parcel and
		// count 0 gets the default value.
		if ((getTypeInfo().getSavedUdtHandle()) != -1) {
			// The handle comes first in the parcel and is stored so getDistinctUDTParameter can
			// use it; a nonzero count returns null.
			final int ind = is.getInt();
			getTypeInfo().setSavedUdtHandle(ind);

			return count == 0 ? getDistinctUDTParameter(is, count): null;
		} else {
			return (count == 0) ? DEFAULT_VALUE : null;
		}
	}

	@Override
	public Object inputOutput(Parcel is, int count) throws IOException,	TeradataSqlException {
		Validate.isTrue(arrayClass.isArray());
		// The handle is read and saved on every call, even when the value is then discarded.
		final int ind = is.getInt();
		getTypeInfo().setSavedUdtHandle(ind);

		if (count != 0) {
			// For a nonzero count the holder slot is cleared to null and returned.
			Array.set(arrayClass.cast(cache), 0, null);
			return cache;
		}

		Object value = DEFAULT_VALUE;
		if (count == 0){
			// Output-only parameters receive the default value without reading the parameter data.
			if (getTypeInfo().isOutputOnly()) {
				Array.set(arrayClass.cast(cache), 0, value);
				return cache;
			}
			value = getDistinctUDTParameter(is, count);
		}

		Array.set(arrayClass.cast(cache), 0, value);
		return cache;
	}

	@Override
	public Object getDistinctUDTParameter(Parcel is, int count) throws TeradataSqlException, IOException {
		
		Object val = DEFAULT_VALUE;

		final AccessSharedMem aShm = new AccessSharedMem(fnc);
		
		// Lookup order is the shared-memory row table first, then the handle through fncGet; with
		// no handle the default value is returned.
		if ((getTypeInfo().getSavedUdtHandle()) != -1) {
			final int udtParameter = aShm.GetUdtValueOffset();
			if (udtParameter > 0) {
				final int  rowTo = getTypeInfo().getIndex();
				int rows = 0;
				int length = 0;
				int offset = 0;

				// The table header is three ints (next, row count, index offset), followed by one
				// (row, offset) pair per row.
				aShm.Position(udtParameter);
				aShm.GetInt();			// next
				rows = aShm.GetInt(); 	// number of rows
				aShm.GetInt();			// index offset
				// Only a row equal to this argument's index leaves offset set; every other pair
				// resets it to 0, so offset stays 0 when no row matches.
				for (int i =0; i < rows; i++) {
					final int row = aShm.GetInt();
					offset  = aShm.GetInt(); 
					if (row == rowTo) {
						break;
					}
					offset = 0; 
				}
				 
				if (offset > 0) {
					// The block starts with its total length; the position is reset so the bytes
					// read include that header, which getMemDistinctUDTObject skips.
					aShm.Position(offset); 
					length = aShm.GetInt();	

					aShm.Position(offset);
					final byte[] byteArray = aShm.GetBytes(length);
					return getMemDistinctUDTObject(byteArray);
				}
			}
				
			return getMappingTypeValue(fncGet(getTypeInfo().getSavedUdtHandle()));
		}
		return val;
	}

	@Override
	public void output(Parcel os, Object value, int count) throws IOException, TeradataSqlException {
		this.count = count;
		Validate.isTrue(arrayClass.isArray());
	
		final int kindcHandle;
		kindcHandle = kindc.getSavedUdtHandle();
		// value is a holder array whose first element is the result.
		final Object[] t = (Object[]) value;
		if (t[0] == null) {
			// Null is serialized as padz; if that fails the handle receives a zeroed double array.
			if (SerializeDistinctValue(padz, padz.length, count) < 0) {
				fncSet(kindcHandle,new double[JAV_MB_SIZE/8]);
			}
		} else {
			final byte[] b = toBytes(t[0]);
			// A negative return means no shared-memory slot was used, so the values are set
			// through the handle instead.
			if (SerializeDistinctValue(b, b.length, count) < 0) {
				fncSet(kindcHandle,getDoubleValues(t[0]));
			}
		}
		// padz goes to the parcel in every case, because the value itself travels through shared
		// memory or the handle.
		os.out.write(padz);
	}

	@Override
	public void returns(Parcel os, Object value, int count) throws IOException, TeradataSqlException {
		this.count = count;
		final int kindcHandle;
		kindcHandle = kindc.getSavedUdtHandle();
		// A null return value sets nothing; only padz is written.
		if (value == null) {
			if (trace) {
				log.trace("skip null. getSize= {}", kindc.getSize());
			}
		} else {
			final byte[] b = toBytes(value);
			if (SerializeDistinctValue(b, b.length, count) < 0) {
				fncSet(kindcHandle,getDoubleValues(value));
			}
		}

		os.out.write(padz);
	}

	@Override
	public int SerializeDistinctValue(byte[] content, int size, int count) {
		
		// 12 bytes of table header and 8 bytes per row entry, matching the layout read in
		// getDistinctUDTParameter.
		final int  hdrlen = 12;
		final int  rowlen = 8;
		int  newOffset=0;
		int[] rcode=new int[1];
		int[] doffset= new int[1];

		final AccessSharedMem aShm = new AccessSharedMem(fnc);
		final int udtOffset = aShm.GetUdtOutValueOffset();
		if (udtOffset == 0) {
			return -1;
		}
		// Row slot for count: with udtOffset 1000 and count 2 the slot is at 1000 + 12 + 16 =
		// 1028, holding the row number and then the data offset.
		final int index = udtOffset + hdrlen + (rowlen * count);
		aShm.Position(index);
		
		// The slot must already carry this row number; otherwise -1 makes the caller fall back to
		// the handle.
		if (aShm.GetInt() != count) {
			return -1;
		}

		// Requests room for a 12-byte block header plus the content, so 44 bytes for 32 content
		// bytes; the size actually allocated is then taken from GetAllocateUDFSrvMemSize.
		int ulen = hdrlen+size;
		aShm.GetUDFSrvMem(ulen, rcode, doffset);
		newOffset = rcode[0];

		if (newOffset > 0) {
			ulen = aShm.GetAllocateUDFSrvMemSize(newOffset);
			// Records the new block's offset in the slot's second int, then writes the block as
			// length, kind, content size and content, returning the positive length.
			aShm.Position(index + 4);
			aShm.PutInt(newOffset);	
			aShm.Position(newOffset);
			aShm.PutInt(ulen);	
			aShm.PutInt(UDTKind.getInt(kindc.getType() == ArgType.PclMBB ? UDTKind.MBBKind : UDTKind.MBRKind));
			aShm.PutInt(size);	
			aShm.PutBytes(content,0,size);	
			return ulen;
		}
		return -1;
	}

	@Override
	protected Object getMemDistinctUDTObject(byte[] buf) throws IOException, TeradataSqlException {
		final Parcel p = new Parcel(new ByteArrayInputStream(buf, 0, buf.length));
		// These three ints are the header that SerializeDistinctValue writes.
		p.getInt(); // skip header: length, kind, size
		p.getInt();
		p.getInt();
		return get(p);
	}

	@Override
	public void put(Parcel parcel, Object value) throws IOException {
		parcel.out.write(toBytes(value));
	}

	@Override
	public Object get(Parcel parcel) throws IOException {
		return fromBytes(parcel.getByteData(JAV_MB_SIZE));
	}

	@Override
	protected Object fromBytes(byte[] b) {
		// Each 8-byte little-endian group becomes one double from its IEEE bit pattern; bytes 00
		// 00 00 00 00 00 F0 3F give 1.0.
		double[] values = new double[JAV_MB_SIZE/8];
		Validate.isTrue(b.length == JAV_MB_SIZE);
		
		int i = 0;
		int k = 0;
		while(i<b.length) {
			final long v = ((b[i++] & 0xffL) << 0)
					 	 | ((b[i++] & 0xffL) << 8)
					 	 | ((b[i++] & 0xffL) << 16)
					 	 | ((b[i++] & 0xffL) << 24)
					 	 | ((b[i++] & 0xffL) << 32)
					 	 | ((b[i++] & 0xffL) << 40)
					 	 | ((b[i++] & 0xffL) << 48)
					 	 | ((b[i++] & 0xffL) << 56);
			values[k++]=Double.longBitsToDouble(v);
		}
		
		// The doubles are turned into the String form or left as double[], per the mapping.
		return getMappingTypeValue(values);
	}

	@Override
	protected byte[] toBytes(Object value) {
		final byte[] buffer = new byte[JAV_MB_SIZE];
		// Accepts either form through getDoubleValues and writes each double in the byte order
		// fromBytes reads.
		final double[] t = getDoubleValues(value);
		int i = 0;
		for(double values : t) {
			final long v = Double.doubleToLongBits(values);
			buffer[i++] = (byte) (v >>> 0);
			buffer[i++] = (byte) (v >>> 8);
			buffer[i++] = (byte) (v >>> 16);
			buffer[i++] = (byte) (v >>> 24);
			buffer[i++] = (byte) (v >>> 32);
			buffer[i++] = (byte) (v >>> 40);
			buffer[i++] = (byte) (v >>> 48);
			buffer[i++] = (byte) (v >>> 56);
		}
		
		return buffer;
	}

	@Override
	protected boolean isNullable() {		
		return true;
	}
	public void output4udt(Parcel parcel, Object value, int count) throws IOException, TeradataSqlException {
		// Null writes padz; otherwise the raw JAV_MB_SIZE bytes go straight into the parcel, with
		// no shared memory or handle involved.
		if(value == null ) {
			parcel.out.write(padz);
		} else {
			parcel.out.write(toBytes(value));
		}
	}


}
