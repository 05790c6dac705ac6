/*
 * Converts SQL Array values for a function server between Java objects and the native array
 * representation. MMF_fillTypeInfo reads this array type's record from shared memory (dimensions,
 * bounds, element handles and a packed element description) and builds elementDescriptor, the
 * per-element converter the write paths use. Incoming values arrive as a 4-byte UDT handle, which
 * get stores in the type info before filling it and then wraps in an Array. Outgoing values go
 * through put, which first tries to lay the elements out as blocks in shared UDF server memory and
 * otherwise falls back to putArray, which writes each element by native call. When fnc is null the
 * native calls go through FNCcall with byte buffers instead of the FNCSecInt variants.
 */
package com.pribedex.fnc.data;

import com.pribedex.fnc.AccessSharedMem;
import com.pribedex.fnc.ArgType;
import com.pribedex.fnc.ArrayProvider;
import com.pribedex.fnc.FNCSecInt;
import com.pribedex.fnc.FNCcall;
import com.pribedex.fnc.JServer;
import com.pribedex.fnc.JavaMappingKind;
import com.pribedex.fnc.Parcel;
import com.pribedex.fnc.ServerThread;
import com.pribedex.fnc.TeradataSqlException;
import com.pribedex.fnc.TeradataType;
import com.pribedex.fnc.UDFArg_t;
import com.pribedex.fnc.UDFParmPassMem;
import com.pribedex.fnc.UDTKind;
import com.pribedex.fnc.UdfType;
import com.pribedex.fnc.Validate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Date;
import java.sql.Struct;
import java.util.ArrayList;

public class TArray extends Base<Array> implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Per-element converter chosen from the element type code in MMF_fillTypeInfo; it stays null
     * until then, and serializeArray takes it from the Array itself in that case.
     */
    public DataType elementDescriptor;
    /**
     * Element count read from the type record in shared memory; it sizes handleArray, so it must
     * be set before the handle loop reads that many ints.
     */
    public int totalNumElements;
    /**
     * Values above 1 make the write paths flatten nested Java arrays into one row-major list
     * before writing.
     */
    public int numDimensions;
    /**
     * Set to true only at the end of MMF_fillTypeInfo; putArray checks it to load the type info
     * lazily.
     */
    private boolean gotTypeInfo;
    /**
     * Lower and upper bound per dimension at indexes 2*i and 2*i+1; MMF_fillTypeInfo replaces it
     * with an array of exactly numDimensions*2 ints.
     */
    public int[] arrayScope = new int[10];
    public final UdfType udftype;
    /**
     * Offset of this type's record in shared memory, found by matching the type index in the UDT
     * type table; MMF_fillTypeInfo reads the dimensions, bounds and handles from here.
     */
    public int udftype_memoffset;
    /**
     * Element count per dimension, upper minus lower bound plus one, filled for the first
     * numDimensions entries only.
     */
    public int[] maxDimSize = new int[5];
    /**
     * Starts from the argument descriptor's flag and is overwritten by the byte read from the type
     * record in MMF_fillTypeInfo.
     */
    public boolean defaultNull = false;

    /**
     * Writes the fields after the default ones in a fixed order that readObject reads back one for
     * one; changing the order or count here without changing readObject breaks deserialization.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        out.writeInt(totalNumElements);
        out.writeInt(numDimensions);
        out.writeInt(udftype_memoffset);
        out.writeBoolean(gotTypeInfo);
        out.writeBoolean(defaultNull);
        out.writeObject(elementDescriptor);
        // The byte count is written before the bytes so that readObject knows how many bytes of
        // the null vector follow.
        out.writeInt(nullVecBufSize);

        for (int i = 0; i < nullVecBufSize; i++) {
            out.writeByte(nullBitVector[i]);
        }
        for (int i = 0; i < arrayScope.length; i++) {
            out.writeInt(arrayScope[i]);
        }
        for (int i = 0; i < maxDimSize.length; i++) {
            out.writeInt(maxDimSize[i]);
        }
        // Loop counts come from the arrays' current lengths, so readObject reads back exactly as
        // many ints as were written here.
        for (int i = 0; i < handleArray.length; i++) {
            out.writeInt(handleArray[i]);
        }
        out.writeObject(cache[0]);
    }

    /**
     * Reads the extra fields in the same order writeObject wrote them, then rebuilds the transient
     * padding and the native interface reference.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        totalNumElements = in.readInt();
        numDimensions = in.readInt();
        udftype_memoffset = in.readInt();
        gotTypeInfo = in.readBoolean();
        defaultNull = in.readBoolean();
        elementDescriptor = (DataType) in.readObject();
        nullVecBufSize = in.readInt();

        for (int i = 0; i < nullVecBufSize; i++) {
            nullBitVector[i] = in.readByte();
        }
        for (int i = 0; i < arrayScope.length; i++) {
            arrayScope[i] = in.readInt();
        }
        for (int i = 0; i < maxDimSize.length; i++) {
            maxDimSize[i] = in.readInt();
        }
        for (int i = 0; i < handleArray.length; i++) {
            handleArray[i] = in.readInt();
        }
        cache[0] = (Array) in.readObject();
        // padnullz is transient, so it has to be recreated here as eight zero bytes.
        padnullz = new byte[8];
        // On a hybrid server the native interface is taken from the current thread; otherwise fnc
        // stays null, which makes every native call below go through FNCcall.
        if (JServer.on_hybrid) {
            fnc = ServerThread.getThreadFNCSecInt();
        } else {
            fnc = null;
        }
    }

    /**
     * Null bit vector for elements; its byte length is kept in nullVecBufSize.
     */
    private byte[] nullBitVector = null;
    private int nullVecBufSize;

    /**
     * Eight zero bytes written by returns in place of a null array result.
     */
    transient byte[] padnullz = new byte[8];
    /**
     * One-slot holder returned by inputOutput; output checks by identity that it receives this
     * same holder back.
     */
    private final Array[] cache = new Array[1];

    /**
     * Only records the descriptors; the type record in shared memory is read later, on the first
     * fillTypeInfo call.
     */
    public TArray(UdfType udftype, UDFArg_t kindc, int RmSize) {
		super(kindc, TArray.class);
		totalNumElements = 0;
		gotTypeInfo = false;
		udftype_memoffset = 0;
		this.udftype = udftype;
		cache[0] = null;
        this.defaultNull = kindc.isArrayDefaultNull();
	}

	/**
	 * Drops the cached in-out value so a later output cannot write a stale array.
	 */
	@Override
	public void clean(Object obj) {
		cache[0] = null;
	}

	@Override
	public String dump(Object obj) {
		return null;
	}

	/**
	 * Chooses the Java class by argument kind: K0 maps to one Array, K1 and K2 to an Array[], K4
	 * to Object[]; the anytype check only applies when the mapping kind is not Primitive.
	 */
	@Override
	public Class<?> getJavaClass() {
		final JavaMappingKind s = kindc.getMappingKind();
		switch (kindc.getKind()) {
		case K0: // Array
			if (s == JavaMappingKind.Primitive)
				return Array.class;
			if (kindc.isAnytypeParam())
				return Object.class;
			return Array.class;

		case K1: // Array[]
		case K2: // Array[]
			if (s == JavaMappingKind.Primitive)
				return Array[].class;
			if (kindc.isAnytypeParam())
				return Object[].class;
			return Array[].class;

		case K4:
			return Object[].class;
		default:
			break;
		}
		// Any kind not handled above ends here, so adding a new kind needs a case in the switch.
		throw new IllegalArgumentException("invalid kind: " + kindc.getKind());
	}

	/**
	 * Reads bit i from a big-endian bit vector, counting from the most significant bit of each
	 * byte; returns 1 when the bit is set, 0 when clear and -1 when i is outside the vector.
	 */
	private int checkNullElement(Object nullBitVec,int i,long numElements){
		final int BYTESIZE =8;
		byte[] inBitVec = (byte[])nullBitVec;
		// numElements here is the vector length in bytes, so valid bit positions run from 0 to
		// numElements*8-1; with 2 bytes, i = 16 gives -1.
		if(i>=numElements*BYTESIZE||i<0)
			return -1;
		// Example: i = 10 selects byte 10/8 = 1 and mask 1 << (7 - 2) = 0x20.
		int mask = 1<<BYTESIZE-1-(i%BYTESIZE);
		byte tempValue = inBitVec[i/BYTESIZE];
		if((tempValue & mask) > 0)
			return 1;
		return 0;
	}
	/**
	 * Element UDT handles read from the type record by MMF_fillTypeInfo, one per element; the
	 * period path passes them to putPDT.
	 */
	int[] handleArray = null;
	/**
	 * Fetches all elements in the index range with one native call and decodes the returned buffer
	 * as consecutive 4-byte handles into rst_handle, which must hold at least buffer length / 4
	 * entries.
	 */
	private void getPDTHandles_FNC_1D(int UDTHandle, long numElements,
									  int[] index, int[] rst_handle) throws Exception {
		byte[] tempArray = null;
		// One null bit per element rounded up by a whole byte, e.g. 10 elements give 10/8+1 = 2
		// bytes.
		int nullVecBufSize = (int) (numElements / 8 + 1);
		Object[] p_data = new Object[1];//byte[][]
		Object[] p_nullvect = new Object[1];//byte[][]
		long[] p_valueBuflen = new long[1];
		int numBytesRead = 0;
		int size = 0;
		// Each element is a 4-byte handle, so 10 elements need a 40-byte buffer.
		long p_bufsize = numElements * 4;
		// The FNCSecInt variant returns the data buffer through p_data, while the FNCcall variant
		// fills the preallocated tempArray.
		if (fnc != null)
		{
			fnc.FNC_GetArrayElements_V(UDTHandle, index, p_data, p_bufsize, p_nullvect, nullVecBufSize, p_valueBuflen);
			tempArray = (byte[]) p_data[0];
		} else
		{
			tempArray = new byte[(int) p_bufsize];
			byte[] bytes_nullvect = new byte[nullVecBufSize];
			Parcel out = new Parcel(new ByteArrayOutputStream());
			// The FNCcall variant takes the index as a serialized buffer of 4-byte ints instead of
			// an int array.
			for (int i = 0; i < index.length; i++) {
				out.putInt(index[i]);
			}
			new FNCcall().FNC_GetArrayElements(UDTHandle,
					out.out.toByteArray(), tempArray, p_bufsize,
					bytes_nullvect, nullVecBufSize, p_valueBuflen);
		}
		// The handle count is taken from the buffer length, not from numElements.
		numBytesRead = tempArray.length;
		size = numBytesRead / 4;
		Parcel in = new Parcel(new ByteArrayInputStream(tempArray));
		for (int i = 0; i < size; i++) {
			rst_handle[i] = in.getInt();
		}
	}

	/**
	 * the parameter value returned from Array.getArray() should be translated to UDT
	 * handle for PDT.
	 */
	private void getPDTHandles_FNC_ND(int UDTHandle, long numElements, int[] rst_handle)
			throws Exception {
		// Reads the elements one at a time: each row-major offset is turned into an index, then
		// one 4-byte element and a one-byte null vector are fetched for it.
		byte[] tempArray = null;
		// Ten ints hold the index returned by the offset-to-index conversion; the FNCcall path
		// uses the same size as a 40-byte buffer.
		int[] index = new int[10];
		int vecBufSize = 1;
		Object[] p_data = new Object[1];
		int iter = 0;
		byte[] bytes = null;
		byte[] bytes_nullvect = null;

		Object[] p_nullvect = new Object[1];
		long[] p_valueBuflen = new long[1];
		long p_bufsize = 4;
		for (iter = 0; iter < numElements; iter++) {
			if (fnc != null) {
				fnc.FNC_ArrayRMOffsetToIndex_Internal_V(UDTHandle, iter, index);
				fnc.FNC_GetArrayElements_V(UDTHandle,index,p_data,p_bufsize,p_nullvect,vecBufSize,p_valueBuflen);
			} else {
				// 40 bytes carry the ten 4-byte index values written by the conversion.
				bytes = new byte[40];
				new FNCcall().FNC_ArrayRMOffsetToIndex_Internal(UDTHandle, iter, bytes);
				tempArray = new byte[(int) p_bufsize];
				bytes_nullvect = new byte[vecBufSize];
				new FNCcall().FNC_GetArrayElements(UDTHandle, bytes, tempArray,
						p_bufsize, bytes_nullvect, vecBufSize, p_valueBuflen);
				p_data[0] = tempArray;
				p_nullvect[0] = bytes_nullvect;
			}
			// A clear bit 0 in the element's null vector is recorded as handle -1; otherwise the
			// first four data bytes are decoded as the handle.
			if (checkNullElement(p_nullvect[0], 0, vecBufSize) == 0) {
				rst_handle[iter] = -1;
			} else {
				Parcel out = null;
				if (fnc != null) {
					tempArray = (byte[]) p_data[0];
					out = new Parcel(new ByteArrayInputStream(tempArray));
				} else {
					out = new Parcel(new ByteArrayInputStream(tempArray));
				}
				// pdt handle is 4 bytes
				rst_handle[iter] = out.getInt();
			}
		}
	}

	/**
	 * the parameter value returned from Array.getArray() should be translated to UDT
	 * handle for PDT.
	 */
	private void getPDTHandles_FNC(int UDTHandle, Struct[] obj,
								   int[] rst_handle) throws Exception {
		// Queries the array's dimension information, builds a bound pair for the one-dimensional
		// case and dispatches to the range fetch or the per-element fetch.
		int[] scope_index = new int[10];
		int iter = 0;
		int i = 0;
		int numElementsPDTObjects = 0;
		int[] p_numArrayDims = new int[1];
		// Room for up to five dimension sizes; the FNCcall path decodes the same five from a
		// 20-byte buffer.
		int[] p_arrayDimSize = new int[5];
		if(fnc != null)
		{
			fnc.FNC_GetArrayElementCount_V(UDTHandle,p_numArrayDims,p_arrayDimSize);
		} else
		{
			byte[] bytes_numArrayDims = new byte[4];
			byte[] bytes_arrayDimSize = new byte[20];
			new FNCcall().FNC_GetArrayElementCount(UDTHandle,bytes_numArrayDims,bytes_arrayDimSize);
			Parcel out = new Parcel(new ByteArrayInputStream(bytes_numArrayDims,0,bytes_numArrayDims.length));
			p_numArrayDims[0] = out.getInt();
			out = new Parcel(new ByteArrayInputStream(bytes_arrayDimSize,0,bytes_arrayDimSize.length));
			// 20 bytes divided by 4 gives the five dimension-size ints.
			for(i=0;i<bytes_arrayDimSize.length/4;i++) {
				p_arrayDimSize[i] = out.getInt();
			}
		}
		// The first value returned by the element-count call is used as the element count for the
		// fetches below.
		numElementsPDTObjects = p_numArrayDims[0];
		// For one dimension the range is the stored lower bound from arrayScope[0] up to the size
		// reported by the native call; with no elements the range stays all zeros.
		if (numDimensions == 1 && numElementsPDTObjects >0 )
		{
			for(i=0, iter = 0; i< numDimensions; i++, iter+=2){
				scope_index[iter] = arrayScope[iter];
				scope_index[iter+1] = p_arrayDimSize[i];
			}
		}
		if (numDimensions == 1) {
			getPDTHandles_FNC_1D(UDTHandle, numElementsPDTObjects,
					scope_index, rst_handle);
		} else {
			getPDTHandles_FNC_ND(UDTHandle, numElementsPDTObjects,
					rst_handle);
		}
	}

 	/**
 	 * Writes the bytes collected in out as the element at row-major offset iter of the native
 	 * array; nullVector is -1 for a null element and 0 otherwise, and the caller must reset and
 	 * refill out before each call.
 	 */
 	private void setIntoDestinationArray(int udtHandle, int[] idx, int nullVector, int iter, ByteArrayOutputStream out) {
		byte[] p_value = null;
		p_value = out.toByteArray();
		if (fnc != null) {
			// The offset-to-index conversion writes the index into idx, which the following set
			// call then uses as the element position.
			fnc.FNC_ArrayRMOffsetToIndex_Internal_V(udtHandle, iter, idx);
			fnc.FNC_SetArrayElements_V(udtHandle, idx, p_value, nullVector, p_value.length);
		} else {
			byte[] bytes = new byte[40];
			new FNCcall().FNC_ArrayRMOffsetToIndex_Internal(udtHandle, iter, bytes);
			new FNCcall().FNC_SetArrayElements(udtHandle, bytes, p_value, nullVector, p_value.length);
		}
	}

	/**
	 * Flattens nested Object[] arrays depth first, so {{1,2},{3}} becomes [1,2,3]; a null
	 * sub-array is not an Object[] and is added as one null element.
	 */
	private void convertTo1DArray(Object[] obj, ArrayList<Object> dummy) {
		for (int i = 0; i < obj.length; i++) {
			if (obj[i] instanceof Object[])
				convertTo1DArray((Object[]) obj[i], dummy);
			else
				dummy.add(obj[i]);
		}
	}

	/**
	 * Fallback writer used by put: flattens the Java array, loads type info if needed, obtains
	 * per-element handles for distinct UDT elements and writes each element through
	 * setIntoDestinationArray; inside this method fnc refers to the parameter, which put passes as
	 * the field.
	 */
	private void putArray(TArray td, Parcel out, Array tdArrayObject, FNCSecInt fnc) throws Exception {

		int UDTHandle = 0;
		int idx[] = new int[10];
		// Filled only for distinct UDT elements, with one handle per element.
		Integer tempUDTHandleObj[] = null;

		// A null Array or a null result from getArray writes nothing.
		if (tdArrayObject == null)
			return;
		// Destination handle saved in the type info by get or inputOutput.
		UDTHandle = getTypeInfo().getSavedUdtHandle();
		Object objArray = null;
		objArray = tdArrayObject.getArray();
		if (objArray == null)
			return;
		Object[] tempObj = (Object[])objArray;
		// The native array is addressed by row-major offset, so nested input is flattened first.
		if (this.numDimensions > 1) {
			ArrayList<Object> tempStorage = new ArrayList<Object>();
			convertTo1DArray((Object[]) objArray, tempStorage);
			tempObj = tempStorage.toArray();
		}
		if(gotTypeInfo == false){
			fillTypeInfo();
		}

		ByteArrayOutputStream out1 = new ByteArrayOutputStream();
		Parcel out2 = new Parcel(out1);
		// Distinct elements need one handle each: the native call fills a buffer of 4 bytes per
		// element, which is decoded into tempUDTHandleObj.
		if(this.elementDescriptor.getTypeInfo().getUDTKind() == UDTKind.DistinctUDTKind)
		{
			Object[] p_UDTHandle = new Object[1];
			int[] p_dim=new int[1];
			p_dim[0] = tempObj.length;
			// Example: 3 elements need 3 * 4 = 12 bytes of handles.
			long p_bufsize = p_dim[0] * 4;
			byte [] tempArrayInByte = null;
			tempArrayInByte = new byte[(int)p_bufsize];

			p_UDTHandle[0] = tempArrayInByte;
			// An empty distinct array returns here without writing any element.
			if(p_dim[0] == 0)
				return;
			if (fnc != null) {

				fnc.FNC_GetUDTHandles_V(UDTHandle,p_dim[0],p_UDTHandle,p_bufsize);
				tempArrayInByte = (byte[])p_UDTHandle[0];
			} else {
				new FNCcall().FNC_GetUDTHandles(UDTHandle,p_dim[0],tempArrayInByte,p_bufsize);
				p_UDTHandle[0] = tempArrayInByte;
			}

			Parcel in = null;
			in = new Parcel(new ByteArrayInputStream(tempArrayInByte));
			tempUDTHandleObj = new Integer[p_dim[0]];
			for(int j=0;j<p_dim[0];j++)
			{
				tempUDTHandleObj[j]= in.getInt();
			}
		}

        // 1 means distinct UDT elements; each case below then writes the element's handle to the
        // stream and sets its value separately through FNC_SetDistinctValue_V.
        int distinct = this.elementDescriptor.getTypeInfo().getUDTKind() == UDTKind.DistinctUDTKind ? 1 : -1;

        // Each case casts the elements to the Java type its descriptor expects; an element of a
        // different class fails with a ClassCastException here.
        switch (this.elementDescriptor.getTypeInfo().getType()) {
			case Pclansitimestamp:
			case Pclansitimestampzone:
				TTimeStamp time = (TTimeStamp) this.elementDescriptor;
				Object[] tempTimeStamp = new Object[tempObj.length];
				for (int i = 0; i < tempObj.length; i++) {
					tempTimeStamp[i] = tempObj[i];
				}
				// Timestamp value length comes from the descriptor's data size.
				int timeByteSize = time.getTypeInfo().getDataSize();
				for (int i = 0; i < tempTimeStamp.length; i++) {
					int nullVector = 0;
					if (tempTimeStamp[i] == null)
						nullVector = -1;
					// The stream is shared by all elements, so it is reset before each one is
					// written.
					out2.out.reset();
					// Distinct path: the handle goes into the stream via a TIntObject, and a
					// non-null value is converted to bytes and set on that handle; a null value
					// only sets nullVector.
					if (distinct == 1) {
						new TIntObject(i, this.elementDescriptor.getTypeInfo()).output4udt(out2, tempUDTHandleObj[i], 0);
                        if (nullVector == 0) {
                            byte[] tempTimeStampInBytes = new byte[timeByteSize];
                            tempTimeStampInBytes = time.toBytes(tempTimeStamp[i]);
                            if (fnc != null) {
                                fnc.FNC_SetDistinctValue_V(tempUDTHandleObj[i], tempTimeStampInBytes,timeByteSize);
                            } else {
                                new FNCcall().FNC_SetDistinctValue_V(tempUDTHandleObj[i],tempTimeStampInBytes, timeByteSize);
                            }
                        }
                    } else {
						time.output4udt(out2, tempTimeStamp[i], 0);
					}
					// Null elements are still passed here with nullVector -1, so every offset of
					// the array is written.
					setIntoDestinationArray(UDTHandle, idx, nullVector, i, out1);
				}
				break;
			case Pcldec:
				TDecimal tDecimal = (TDecimal) this.elementDescriptor;
				BigDecimal[] tempDec = new BigDecimal[tempObj.length];
				// Byte length for the distinct decimal value comes from the descriptor's size.
				int tDecSize = ((TDecimal) elementDescriptor).getTypeInfo().getSize();
				for (int i = 0; i < tempObj.length; i++) {
					tempDec[i] = (BigDecimal) tempObj[i];
				}
				for (int i = 0; i < tempDec.length; i++) {
					int nullVector = 0;
					if (tempDec[i] == null)
						nullVector = -1;
					out2.out.reset();
					if (distinct == 1) {
						new TIntObject(i, this.elementDescriptor.getTypeInfo()).output4udt(out2, tempUDTHandleObj[i], 0);
						if (nullVector == 0) {
							byte[] tempDecInBytes = new byte[tDecSize];
							// The decimal bytes are produced by serializing into a separate parcel
							// so the shared stream keeps only the handle.
							Parcel internalparcel = new Parcel(new ByteArrayOutputStream());
							tDecimal.output4udt(internalparcel, tempDec[i], 0);
							tempDecInBytes = internalparcel.out.toByteArray();
							if (fnc != null) {
								fnc.FNC_SetDistinctValue_V(tempUDTHandleObj[i], tempDecInBytes, tDecSize);
							} else {
								new FNCcall().FNC_SetDistinctValue_V(tempUDTHandleObj[i], tempDecInBytes, tDecSize);
							}
						}
					} else {
						tDecimal.output4udt(out2, tempDec[i], 0);
					}
					setIntoDestinationArray(UDTHandle,idx , nullVector, i, out1);
				}
				break;
			// Integer elements are written as 4-byte values.
			case Pclint:
				TIntObject tIntObject = (TIntObject) this.elementDescriptor;
				Integer[] tempInt = new Integer[tempObj.length];
                for (int i = 0; i < tempObj.length; i++) {
					tempInt[i] = (Integer) (tempObj[i]);
				}
				for (int i = 0; i < tempInt.length; i++) {
					int nullVector = 0;
					if (tempInt[i] == null)
						nullVector = -1;
					out2.out.reset();
					if (distinct == 1) {
						new TIntObject(i,this.elementDescriptor.getTypeInfo()).output4udt(out2, tempUDTHandleObj[i],0);
                        if (nullVector == 0) {
                            int tIntObjectSize = 4;
                            byte[] tempIntInBytes = new byte[tIntObjectSize];
                            tempIntInBytes = tIntObject.toBytes(tempInt[i]);
                            if (fnc != null) {
                                fnc.FNC_SetDistinctValue_V(tempUDTHandleObj[i], tempIntInBytes, tIntObjectSize);
                            } else {
                                new FNCcall().FNC_SetDistinctValue_V(tempUDTHandleObj[i],tempIntInBytes, tIntObjectSize);
                            }
                        }
                    } else {
						tIntObject.output4udt(out2, tempInt[i], 0);
					}
					setIntoDestinationArray(UDTHandle, idx, nullVector, i, out1);
				}
				break;
			// Double elements are written as 8-byte values.
			case PclFloat:
				TDoubleObject doubleObject = (TDoubleObject) this.elementDescriptor;
				Double[] tempFloat = new Double[tempObj.length];
				for (int i = 0; i < tempObj.length; i++) {
					tempFloat[i] = (Double) (tempObj[i]);
				}
				for (int i = 0; i < tempFloat.length; i++) {
					int nullVector = 0;
					if (tempFloat[i] == null)
						nullVector = -1;
					out2.out.reset();
					if(distinct == 1)
					{
						new TIntObject(i,this.elementDescriptor.getTypeInfo()).output4udt(out2, tempUDTHandleObj[i],0);

                        if(nullVector == 0)
                        {
                            int tFloatlenth=8;
                            byte[] tempFloatInBytes = new byte[tFloatlenth];
                            tempFloatInBytes = doubleObject.toBytes(tempFloat[i]);
                            if(fnc != null)
                            {
                                fnc.FNC_SetDistinctValue_V(tempUDTHandleObj[i],tempFloatInBytes,tFloatlenth);
                            }else{
                                new FNCcall().FNC_SetDistinctValue_V(tempUDTHandleObj[i],tempFloatInBytes,tFloatlenth);
                            }
                        }
                    }
					else
					{
						doubleObject.output4udt(out2, tempFloat[i], 0);
					}
					setIntoDestinationArray(UDTHandle, idx, nullVector, i, out1);
				}
				break;
			// Date elements are written as 4-byte values.
			case Pcldate:
				TDate date = (TDate) this.elementDescriptor;
				Date[] tempDate = new Date[tempObj.length];
				for (int i = 0; i < tempObj.length; i++) {
					tempDate[i] = (Date) (tempObj[i]);
				}
				Date[] temp_dateArray = new Date[1];
				for (int i = 0; i < tempDate.length; i++) {
					int nullVector = 0;
					if (tempDate[i] == null)
						nullVector = -1;

					out2.out.reset();
					if(distinct == 1)
					{
						new TIntObject(i,this.elementDescriptor.getTypeInfo()).output4udt(out2, tempUDTHandleObj[i],0);

						if (nullVector ==0)
						{
							int tempDateLength = 4;
							byte[] dateInBytes = new byte[tempDateLength];
							dateInBytes = date.toBytes(tempDate[i]);
							if (fnc != null) {
								fnc.FNC_SetDistinctValue_V(tempUDTHandleObj[i], dateInBytes,tempDateLength);
							}else{
								new FNCcall().FNC_SetDistinctValue_V(tempUDTHandleObj[i],
										dateInBytes, tempDateLength);
							}
						}

					}
					else
					{
						date.output4udt(out2,tempDate[i] ,0);
					}
					setIntoDestinationArray(UDTHandle,idx ,nullVector,i,out1);
				}

				break;
			case PclInterval:
				TInterval interval = (TInterval) this.elementDescriptor;
				String[] tempInterval = new String[tempObj.length];
				// Interval value length comes from the descriptor's data size.
				int tInterval_len = interval.getTypeInfo().getDataSize();
				for (int i = 0; i < tempObj.length; i++) {
					tempInterval[i] = (String) (tempObj[i]);
				}
				for (int i = 0; i < tempInterval.length; i++) {
					int nullVector = 0;
					if (tempInterval[i] == null)
						nullVector = -1;

					out2.out.reset();
					if (distinct == 1) {
						new TIntObject(i,this.elementDescriptor.getTypeInfo()).output4udt(out2, tempUDTHandleObj[i],0);

						if (nullVector == 0) {
							byte[] tempIntervalInBytes = new byte[tInterval_len];

							tempIntervalInBytes =  interval.toBytes(tempInterval[i]);

							if (fnc != null) {
								fnc.FNC_SetDistinctValue_V(tempUDTHandleObj[i],
										tempIntervalInBytes, tInterval_len);
							}
							else
							{
								new FNCcall().FNC_SetDistinctValue_V(tempUDTHandleObj[i],tempIntervalInBytes, tInterval_len);
							}
						}
					}
					else
					{
						interval.output4udt(out2, tempInterval[i], 0);
					}
					setIntoDestinationArray(UDTHandle,idx,nullVector,i,out1);
				}
				break;
			// Elements given as Integer are narrowed with byteValue, so 300 is stored as 44.
			case Pclint8:
				TByte tByte = (TByte) this.elementDescriptor;
				Byte[] tempTByte = new Byte[tempObj.length];
				int tByte_len = 1;
				for (int i = 0; i < tempObj.length; i++)
				{
					if (tempObj[i] instanceof Integer)
						tempTByte[i] = ((Integer) tempObj[i]).byteValue();
					else
						tempTByte[i] = (Byte)tempObj[i];
				}

				for (int i = 0; i < tempTByte.length; i++)
				{
					int nullVector = 0;

					if(tempTByte[i] == null)
						nullVector=-1;

					out2.out.reset();
					if(distinct == 1)
					{
						new TIntObject(i,this.elementDescriptor.getTypeInfo()).output4udt(out2, tempUDTHandleObj[i],0);

						if (nullVector == 0)
						{
							byte[] tempTByteinBytes = new byte[tByte_len];
							tempTByteinBytes = tByte.toBytes(tempTByte[i]);
							if(fnc != null) {
								fnc.FNC_SetDistinctValue_V(tempUDTHandleObj[i],
										tempTByteinBytes, tByte_len);
							} else {
								new FNCcall().FNC_SetDistinctValue_V(tempUDTHandleObj[i],
										tempTByteinBytes, tByte_len);
							}
						}
					}else
					{
						tByte.output4udt(out2, tempTByte[i], 0);
					}
					setIntoDestinationArray(UDTHandle, idx, nullVector, (i), out1);
				}
				break;
			// Elements given as Integer are narrowed with shortValue, so 70000 is stored as 4464.
			case Pclint16:
				TShort tShort = (TShort) this.elementDescriptor;
				Short[] tempShort = new Short[tempObj.length];
				int tShort_len = 2;
				for(int i=0;i<tempObj.length;i++)
                {
                    if (tempObj[i] instanceof Integer)
                        tempShort[i] = ((Integer)tempObj[i]).shortValue();
                    else
                        tempShort[i] = (Short)tempObj[i];
                }

				for(int i=0;i<tempShort.length;i++)
				{
					int nullVector = 0;

					if(tempShort[i] == null)
						nullVector=-1;

					out2.out.reset();
					if(distinct == 1)
					{
						new TIntObject(i,this.elementDescriptor.getTypeInfo()).output4udt(out2, tempUDTHandleObj[i],0);
						if (nullVector==0) {
							byte[] tempShortInBytes = new byte[tShort_len];
							tempShortInBytes =  tShort.toBytes(tempShort[i]);
							if(fnc != null) {
								fnc.FNC_SetDistinctValue_V(tempUDTHandleObj[i],
										tempShortInBytes,tShort_len);
							} else
							{
								new FNCcall().FNC_SetDistinctValue_V(tempUDTHandleObj[i],
										tempShortInBytes, tShort_len);
							}
						}
					}
					else
					{
						tShort.output4udt(out2, tempShort[i],0);
					}
					setIntoDestinationArray(UDTHandle,idx ,nullVector ,i,out1);
				}
				break;
			case Pclint64:
				TLong tLong = (TLong) this.elementDescriptor;
				Long[] tempLong = new Long[tempObj.length];
                for (int i = 0; i < tempLong.length; i++) {
					tempLong[i] = (Long)(tempObj[i]);
				}
				// Length of a long value as defined by UDFParmPassMem.
				int tLongLength = UDFParmPassMem.CLongSz;
				for(int i=0;i<tempLong.length;i++)
				{
					int nullVector = 0;
					if(tempLong[i] == null)
						nullVector = -1;
					out2.out.reset();

					if(distinct == 1)
					{
						new TIntObject(i,this.elementDescriptor.getTypeInfo()).output4udt(out2, tempUDTHandleObj[i],0);
						if(nullVector ==0 )
						{
							byte[] tempLongInBytes = new byte[tLongLength];
							tempLongInBytes = tLong.toBytes(tempLong[i]);
							if(fnc != null) {
								fnc.FNC_SetDistinctValue_V(tempUDTHandleObj[i],
										tempLongInBytes, tLongLength);
							} else {
								new FNCcall().FNC_SetDistinctValue_V(tempUDTHandleObj[i],
										tempLongInBytes,tLongLength);
							}
						}
					}
					else
					{
						tLong.output4udt(out2, tempLong[i], 0);
					}
					setIntoDestinationArray(UDTHandle,idx,nullVector ,i,out1);
				}
				break;
			// Byte and character elements are written by the helpers below, which handle the
			// non-UDT and distinct cases themselves.
			case PclbyteFix:
			case PclbyteVar:
				putByteArrayElements(tempObj, out2, UDTHandle, tempUDTHandleObj, idx, out1);
				break;
			case PclcharFix:
			case PclcharVar:
				putCharArrayElements(tempObj, out2, UDTHandle, tempUDTHandleObj, idx, out1);
				break;

			// Time values use the descriptor's data size, which covers both the plain and the
			// time-zone variant.
			case Pclansitimezone:
			case Pclansitime:
				TTime tTime = (TTime)elementDescriptor;
				int tTimeLength = tTime.getTypeInfo().getDataSize();
				Object[] tTimeObj = new Object[tempObj.length];
				for(int i=0;i<tempObj.length;i++){
					tTimeObj[i] = tempObj[i];
				}

				for(int i=0;i<tTimeObj.length;i++)
				{
					int nullVector = 0;
					if(tTimeObj[i] == null)
						nullVector = -1;

					out2.out.reset();

					if(distinct == 1)
					{
						new TIntObject(i,this .elementDescriptor.getTypeInfo()).output4udt(out2,tempUDTHandleObj[i],0);
						if(nullVector == 0)
						{
							byte[] tempTimeByte = new byte[tTimeLength];
							tempTimeByte = tTime.toBytes(tTimeObj[i]);
							if(fnc != null) {
								fnc.FNC_SetDistinctValue_V(tempUDTHandleObj[i],
										tempTimeByte, tTimeLength);
							} else
							{
								new FNCcall().FNC_SetDistinctValue_V(tempUDTHandleObj[i],
										tempTimeByte,tTimeLength);
							}
						}
					}
					else
					{
						tTime.output4udt(out2, tTimeObj[i],0);
					}
					setIntoDestinationArray(UDTHandle,idx,nullVector,i, out1);
				}
				break;

			case PclNumber:
				TNumber tNumber = (TNumber) this.elementDescriptor;
				// Number values are set on their handles with a length of 24 bytes.
				int tNumberLength = 24;
				BigDecimal[] tempNumber = new BigDecimal[tempObj.length];
				for (int i = 0; i < tempObj.length; i++) {
					tempNumber[i] = (BigDecimal) tempObj[i];
				}
				for (int i = 0; i < tempNumber.length; i++) {
					int nullVector = 0;
					if (tempNumber[i] == null)
						nullVector = -1;
					out2.out.reset();
					if (distinct == 1) {
						new TIntObject(i, this.elementDescriptor.getTypeInfo()).output4udt(out2, tempUDTHandleObj[i], 0);
						if (nullVector == 0) {
							byte[] tempNumberInBytes = new byte[tNumberLength];
							tempNumberInBytes = tNumber.toBytes(tempNumber[i]);
							if (fnc != null) {
								fnc.FNC_SetDistinctValue_V(tempUDTHandleObj[i], tempNumberInBytes, tNumberLength);
							} else {
								new FNCcall().FNC_SetDistinctValue_V(tempUDTHandleObj[i], tempNumberInBytes, tNumberLength);
							}
						}
					} else {
						tNumber.output4udt(out2, tempNumber[i], 0);
					}
					setIntoDestinationArray(UDTHandle, idx, nullVector, i, out1);
				}
				break;

			// Structured UDT elements: put writes the struct and returns the element handle in
			// p_UDTHandle[0], which is then appended to the stream as the element's value.
			case PclUdt:
				TUdt tUdt = (TUdt) this.elementDescriptor;
                int[] p_UDTHandle=new int[1];
				Struct[] tempStruct = new Struct[tempObj.length];
				for (int j = 0; j < tempObj.length; j++)
					tempStruct[j]=(Struct)tempObj[j];
				for (int i=0; i<tempStruct.length;i++) {

					int nullVector = 0;
					if ( tempStruct[i] == null )
						nullVector = -1;
					out2.out.reset();
					tUdt.put(out2, tempStruct[i],0, p_UDTHandle);
					out2.putInt(p_UDTHandle[0]);
					setIntoDestinationArray(UDTHandle,idx,nullVector,i, out1);
				}

				break;

			// Period elements reuse the handles read into handleArray by MMF_fillTypeInfo; the
			// native fetch is only attempted when no handles were loaded.
			case PclPeriod:
				TPeriod tpdtObj = (TPeriod) this.elementDescriptor;
				Struct[] tpdtStruct = new Struct[tempObj.length];
				for (int i = 0; i < tempObj.length; i++) {
					tpdtStruct[i] = (Struct)tempObj[i];
				}
				if (handleArray == null) {
					getPDTHandles_FNC(UDTHandle, tpdtStruct, handleArray);
				}

				for (int i = 0; i < tpdtStruct.length; i++) {
					int nullVector = 0;
					if (tpdtStruct[i] == null) {
						nullVector = -1;
					}
					// Only non-null periods are written into their handle; a null one is passed on
					// with nullVector -1.
					if (nullVector==0) {
						out2.out.reset();
						tpdtObj.putPDT(handleArray[i], tpdtStruct[i]);
						out2.putInt(handleArray[i]);
					}
					setIntoDestinationArray(UDTHandle, idx, nullVector, i, out1);
				}
				break;

			// Element types not listed here write nothing.
			default:
				break;
		}
	}

	/**
	 * Writes character elements: non-UDT values go into the stream directly, while distinct values
	 * write the little-endian handle and set the string bytes on that handle.
	 */
	private void putCharArrayElements(Object[] tempObj, Parcel parcel, int udtHandle,
									  Integer[] tempUDTHandleObj, int[] idx, ByteArrayOutputStream out1)
			throws TeradataSqlException, IOException {

		TString tString = (TString) this.elementDescriptor;

		for (int i = 0; i < tempObj.length; i++) {
			int nullVector = 0;
			if (tempObj[i] == null) {
				nullVector = -1;
			}
			parcel.out.reset();
			// Other UDT kinds leave the stream empty but still write the element with its null
			// indicator.
			if (this.elementDescriptor.getTypeInfo().getUDTKind() == UDTKind.NonUDTKind) {
				if (tempObj[i] == null) {
					// A null non-UDT string is written as the descriptor's padz bytes.
					parcel.out.write(tString.padz);
				} else {
					// getValueInBytes encodes the string into tString.out and returns how many of
					// its bytes are valid.
					int size = tString.getValueInBytes((String) tempObj[i]);
					parcel.out.write(tString.out, 0, size);
				}
			} else if (this.elementDescriptor.getTypeInfo().getUDTKind() == UDTKind.DistinctUDTKind) {
				parcel.out.write(toLittleEndian(tempUDTHandleObj[i].intValue()));
				if (tempObj[i] != null) {
					int size = tString.getValueInBytes((String) tempObj[i]);
					if (fnc != null) {
						fnc.FNC_SetDistinctValue_V(tempUDTHandleObj[i],
								tString.out, size);
					} else {
						new FNCcall().FNC_SetDistinctValue_V(tempUDTHandleObj[i], tString.out, size);
					}
				}
			}
			// Recomputed from the element, giving the same -1 or 0 as at the top of the loop.
			nullVector = tempObj[i] == null ? -1 : 0;
			setIntoDestinationArray(udtHandle, idx, nullVector, i, out1);
		}
	}

	/**
	 * Writes byte-array elements: non-UDT values as length-prefixed data from putByteData,
	 * distinct values as a little-endian handle plus a value set through the fixed or variable
	 * byte descriptor.
	 */
	private void putByteArrayElements(Object[] tempObj, Parcel parcel, int udtHandle,
									  Integer[] tempUDTHandleObj, int[] idx, ByteArrayOutputStream out1)
			throws TeradataSqlException, IOException {
		final String PROP_WRONG_TBYTE_CLASS = "Wrong TByte class";

		for (int i = 0; i < tempObj.length; i++) {
			int nullVector = 0;
			if (tempObj[i] == null) {
				nullVector = -1;
			}
			parcel.out.reset();
			if (this.elementDescriptor.getTypeInfo().getUDTKind() == UDTKind.NonUDTKind) {
				if (tempObj[i] == null) {
					// A null non-UDT element is written as padz.
					parcel.out.write(this.padz);
				} else {
					parcel.putByteData((byte[]) tempObj[i],((byte[]) (tempObj[i])).length);
				}
			} else if (this.elementDescriptor.getTypeInfo().getUDTKind() == UDTKind.DistinctUDTKind) {
				parcel.out.write(toLittleEndian(tempUDTHandleObj[i].intValue()));
				// Only fixed and variable byte descriptors can set a distinct value; any other
				// descriptor throws.
				if (this.elementDescriptor instanceof TByteFix) {
					((TByteFix) this.elementDescriptor).setDistcintValueByFNC(tempUDTHandleObj[i], (byte[]) tempObj[i]);
				} else if (this.elementDescriptor instanceof TByteVar) {
					((TByteVar) this.elementDescriptor).setDistcintValueByFNC(tempUDTHandleObj[i], (byte[]) tempObj[i]);
				} else {
					throw new TeradataSqlException("ERROR", PROP_WRONG_TBYTE_CLASS);
				}

			}
			setIntoDestinationArray(udtHandle, idx, nullVector, i, out1);
		}
	}

	/**
	 * Adds the allocated block size to totalSize[0] and returns 0, or returns -1 when no shared
	 * memory could be allocated.
	 */
	private int checkAndSetEltBlock(AccessSharedMem shm, int n, int udtKind, byte[] data,
			ByteArrayOutputStream out, int[] p_memoffset, int[] p_memsize, int[] totalSize) {
		int retVal = setEltBlock(shm, n, udtKind, data, out, p_memoffset, p_memsize);
		if (retVal != -1)
			totalSize[0] += retVal;
		else
			return -1;
		return 0;
	}

	/**
	 * Allocates a block of 12 header bytes plus the payload, stores its offset into the slot at n,
	 * and writes allocated size, udtKind and payload length ahead of the payload; returns the
	 * allocated size or -1.
	 */
	private int setEltBlock(AccessSharedMem shm, int n, int udtKind, byte[] data,
			ByteArrayOutputStream out, int[] p_memoffset, int[] p_memsize) {
		int size = 0;
        byte[] bytes = out.toByteArray();
        // Example: a 4-byte integer payload requests 12 + 4 = 16 bytes.
        shm.GetUDFSrvMem(12 + bytes.length, p_memoffset, p_memsize);
		int memoffset = p_memoffset[0];
		if (memoffset > 0) {
			// The recorded size is the size actually allocated, which may exceed the request, and
			// it is what gets added to the total.
			int maxsize = shm.GetAllocateUDFSrvMemSize(memoffset);
			// The slot in the array header must point at the element block before the block itself
			// is filled.
			shm.Position(n);
			shm.PutInt(memoffset);
			shm.Position(memoffset);
			shm.PutInt(maxsize);
			shm.PutInt(udtKind);
			shm.PutInt(bytes.length);
			shm.PutBytes(bytes, 0, bytes.length);
			size += maxsize;
			return size;
		}
		return -1;
	}

	/**
	 * Serializes the element at index field into a fresh stream stored in byteArrayOutput[0];
	 * returns false without touching the output when the element is null.
	 */
	private boolean serializeNonStructArrayElement(int field, Object[] objArray,
			ByteArrayOutputStream[] byteArrayOutput, int udtKind) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Parcel parcel = new Parcel(out);
		// The null check comes before the switch, so the converters below never see a null
		// element.
		if (objArray[field] == null)
			return false;
		switch (this.elementDescriptor.getTypeInfo().getType()) {
		case Pclint:
			TIntObject obj = (TIntObject) this.elementDescriptor;
			// For distinct elements the descriptor's UDT kind is set to udtKind before writing,
			// which changes the shared type info of elementDescriptor for later calls too.
			if (obj.getTypeInfo().getUDTKind() == UDTKind.DistinctUDTKind) {
				obj.getTypeInfo().setUDTKind((byte) udtKind);
			}
			obj.output4udt(parcel, objArray[field], 0);
			break;
		case PclbyteFix:
			TByteFix objTByteFix = (TByteFix) this.elementDescriptor;
			byte[] obj1 = (byte[]) objArray[field];
			if (this.elementDescriptor.getTypeInfo().getUDTKind() == UDTKind.DistinctUDTKind) {
				objTByteFix.getTypeInfo().setUDTKind((byte) udtKind);
			}
			objTByteFix.output4udt(parcel, obj1, obj1.length);
			break;
		case PclbyteVar:
			TByteVar objTByteVar = (TByteVar) this.elementDescriptor;
			byte[] obj2 = (byte[]) objArray[field];
			if (this.elementDescriptor.getTypeInfo().getUDTKind() == UDTKind.DistinctUDTKind) {
				objTByteVar.getTypeInfo().setUDTKind((byte) udtKind);
				objTByteVar.output4udt(parcel, obj2, obj2.length);
			} else if (this.elementDescriptor.getTypeInfo().getUDTKind() == UDTKind.NonUDTKind) {
				// Non-UDT variable byte values are written as raw bytes with no length prefix;
				// other UDT kinds write nothing.
				parcel.out.write(obj2);
			}
			break;
		case PclcharFix:
		case PclcharVar:
			TString objTString = (TString) this.elementDescriptor;
			objTString.output4udt(parcel, (String) objArray[field], 0);
			break;
		case PclPeriod:
			TPeriod objTPeriod = (TPeriod) this.elementDescriptor;
			// The whole array is cast to Struct for each call, although only element field is
			// written.
			final Struct[] structArr = new Struct[objArray.length];
			for (int i = 0; i < objArray.length; i++) {
				structArr[i] = (Struct) objArray[i];
			}
			objTPeriod.put(parcel, structArr[field]);
			break;
		case PclNumber:
			TNumber objTNumber = (TNumber) this.elementDescriptor;
			if (this.elementDescriptor.getTypeInfo().getUDTKind() == UDTKind.DistinctUDTKind) {
				objTNumber.getTypeInfo().setUDTKind((byte) udtKind);
			}
			objTNumber.output4udt(parcel, objArray[field], 0);
			break;
		case PclInterval:
			TInterval objTInterval = (TInterval) this.elementDescriptor;
			if (this.elementDescriptor.getTypeInfo().getUDTKind() == UDTKind.DistinctUDTKind) {
				objTInterval.getTypeInfo().setUDTKind((byte) udtKind);
			}
			objTInterval.output4udt(parcel, objArray[field], 0);
			break;
		case Pcldate:
			TDate objDate = (TDate) this.elementDescriptor;
			if (this.elementDescriptor.getTypeInfo().getUDTKind() == UDTKind.DistinctUDTKind) {
				objDate.getTypeInfo().setUDTKind((byte) udtKind);
			}
			objDate.output4udt(parcel, objArray[field], 0);
			break;
		case Pclansitime:
		case Pclansitimezone:
			TTime objTime = (TTime) this.elementDescriptor;
			if (this.elementDescriptor.getTypeInfo().getUDTKind() == UDTKind.DistinctUDTKind) {
				objTime.getTypeInfo().setUDTKind((byte) udtKind);
			}
			objTime.output4udt(parcel, objArray[field], 0);
			break;
		case Pclansitimestamp:
		case Pclansitimestampzone:
			TTimeStamp objTimeStamp = (TTimeStamp) this.elementDescriptor;
			if (this.elementDescriptor.getTypeInfo().getUDTKind() == UDTKind.DistinctUDTKind) {
				objTimeStamp.getTypeInfo().setUDTKind((byte) udtKind);
			}
			objTimeStamp.output4udt(parcel, objArray[field], 0);
			break;
		case PclFloat:
			TDoubleObject objTFloat = (TDoubleObject) this.elementDescriptor;
			if (this.elementDescriptor.getTypeInfo().getUDTKind() == UDTKind.DistinctUDTKind) {
				objTFloat.getTypeInfo().setUDTKind((byte) udtKind);
			}
			objTFloat.output4udt(parcel, objArray[field], 0);
			break;
		case Pclint64:
			TLong objTLong = (TLong) this.elementDescriptor;
			if (this.elementDescriptor.getTypeInfo().getUDTKind() == UDTKind.DistinctUDTKind) {
				objTLong.getTypeInfo().setUDTKind((byte) udtKind);
			}
			objTLong.output4udt(parcel, objArray[field], 0);
			break;
		case Pclint16:
			TShort objTShort = (TShort) this.elementDescriptor;
			if (this.elementDescriptor.getTypeInfo().getUDTKind() == UDTKind.DistinctUDTKind) {
				objTShort.getTypeInfo().setUDTKind((byte) udtKind);
			}
			// Integer elements are narrowed with shortValue before writing, as in putArray.
			if (objArray[field] instanceof Integer)
				objTShort.output4udt(parcel, ((Integer) objArray[field]).shortValue(), 0);
			else
				objTShort.output4udt(parcel, objArray[field], 0);
			break;
		case Pclint8:
			TByte objTByte = (TByte) this.elementDescriptor;
			if (this.elementDescriptor.getTypeInfo().getUDTKind() == UDTKind.DistinctUDTKind) {
				objTByte.getTypeInfo().setUDTKind((byte) udtKind);
			}
			if (objArray[field] instanceof Integer)
				objTByte.output4udt(parcel, ((Integer) objArray[field]).byteValue(), 0);
			else
				objTByte.output4udt(parcel, objArray[field], 0);
			break;
		case Pcldec:
			TDecimal objTDecimal = (TDecimal) this.elementDescriptor;
			if (this.elementDescriptor.getTypeInfo().getUDTKind() == UDTKind.DistinctUDTKind) {
				objTDecimal.getTypeInfo().setUDTKind((byte) udtKind);
			}
			objTDecimal.output4udt(parcel, objArray[field], 0);
			break;
		// Unlisted element types leave the stream empty, yet the method still reports success.
		default:
			break;
		}
		// The caller reads the serialized bytes from this slot.
		byteArrayOutput[0] = out;
		return true;
	}

	/**
	 * Lays the array out in shared memory: a header block of (3 + n) ints holding total size,
	 * array kind, element count and one slot per element, with each slot pointing at an element
	 * block or holding -1 for a null element.
	 */
	private int serializeArray(Array udtObj, int tdArrayObjectMemOffset)
            throws Exception {
		int numElements = 0;
		// A null Array or null content returns 0, which put treats as success with nothing added
		// to the total.
		if (udtObj == null){
			return 0;
		}
		int[] p_memoffset = new int[1];
		int[] p_memsize = new int[1];
		AccessSharedMem shm = new AccessSharedMem(fnc);
		byte[] bytesInbuf = null;
		Object obj = null;
		obj = udtObj.getArray();
		if (obj == null)
			return 0;
		else
		{
			// getArray must return a Java array, otherwise Validate fails.
			Validate.isTrue(obj.getClass().isArray());
			Object[] objArray = (Object[])obj;
			// Nested arrays are flattened so one slot exists per element in row-major order.
			if (this.numDimensions > 1) {
                ArrayList<Object> tempStorage = new ArrayList<Object>();
    			convertTo1DArray(objArray, tempStorage);
                objArray = tempStorage.toArray();
			}
			numElements = java.lang.reflect.Array.getLength(objArray);
			int[] totalSize = new int[1];
			// Example: 3 elements request (3 + 3) * 4 = 24 bytes, with slots at memoffset + 12, +
			// 16 and + 20.
			shm.GetUDFSrvMem((3+numElements)*4, p_memoffset, p_memsize);
			int memoffset = p_memoffset[0];
			int n = 0;
			int i = 0;
			if (memoffset > 0) {
				// The running total starts with the header's allocated size and grows by each
				// element block's size.
				totalSize[0] = shm.GetAllocateUDFSrvMemSize(memoffset);
				// The parameter's pointer is cleared first and only set to the header once all
				// elements are written, so a failure part way leaves it at 0.
				shm.Position(tdArrayObjectMemOffset);
				shm.PutInt(0);
				shm.Position(memoffset);
				shm.PutInt(0);
				shm.PutInt(UDTKind.getInt(UDTKind.ArrayKind));
				shm.PutInt(numElements);
				// All slots start at 0 before any element is written.
				for (i = 0; i < numElements; i++) {
					shm.PutInt(0);
				}
				// first element slot follows the three header ints
				n = memoffset + 12;
				byte udtKind = 0;
				// When type info has not been loaded, the descriptor is taken from the Array
				// itself, which must then be a com.pribedex.fnc.Array.
				if (this.elementDescriptor == null)
					this.elementDescriptor = ((com.pribedex.fnc.Array) (udtObj)).getElemDesc();
				// Distinct elements tag their blocks with the distinct kind; other elements use 0.
				if (this.elementDescriptor.getTypeInfo().getUDTKind() == UDTKind.DistinctUDTKind)
				    udtKind = (byte) (UDTKind.getInt(UDTKind.DistinctUDTKind));
				ByteArrayOutputStream[] p_byteArrays = new ByteArrayOutputStream[1];
				for (int j = 0; j < numElements; j++) {
					// Structured elements are serialized by the UDT descriptor into the slot at n;
					// a -1 result marks the slot as -1 and the loop goes on.
					if (this.elementDescriptor.getTypeInfo().getType() == ArgType.PclUdt) {
						TUdt o = (TUdt) this.elementDescriptor;
						int retValue = 0;
						final Struct[] structArr = new Struct[objArray
								.length];
						for (int k = 0; k < objArray.length; k++) {
							structArr[k] = (Struct) objArray[k];
						}
						if(structArr[j] != null) {
							retValue = o.serializeUDT(structArr[j], n);
							if (retValue == -1) {
								shm.Position(n);
								shm.PutInt(-1);
							} else {
								totalSize[0] += retValue;
							}
						}
						else// marker for null case to handle null element case
						{
							shm.Position(n);
							shm.PutInt(-1);// put -1 when is null
						}
					} else {
						// Any other element is serialized to bytes and copied into its own block;
						// an allocation failure aborts the whole array with -1.
						if(objArray[j] != null) {
							this.serializeNonStructArrayElement(j, objArray, p_byteArrays, udtKind);
							if (checkAndSetEltBlock(shm, n, udtKind, bytesInbuf,
									p_byteArrays[0], p_memoffset, p_memsize,
									totalSize) == -1) {
								return -1;
							}
						}
						else// marker for null case to handle null element case
						{
							shm.Position(n);
							shm.PutInt(-1);
						}
					}
					// Moves to the next 4-byte slot in the header.
					n+=4;
				}

				// Links the header to the parameter and writes the final total as the header's
				// first int.
				if (memoffset > 0) {
					shm.Position(tdArrayObjectMemOffset);
					shm.PutInt(memoffset);
					shm.Position(memoffset);
					shm.PutInt(totalSize[0]);
					return totalSize[0];
				}
				return -1;
			} else {
				return -1;
			}
		}
	}


	/**
	 * Tries the shared-memory layout first and sets processInParcel to fall back to putArray when
	 * the output area is missing, its entry does not match or serialization fails.
	 */
	public void put(Parcel out, Array obj, int nullInd) throws Exception {
		boolean processInParcel = false;
		AccessSharedMem shm = new AccessSharedMem(fnc);

		// offset of the UDT output value area
		int ParamMemOffset = shm.GetUdtOutValueOffset();
		int beginningOffset = 0;
		if (ParamMemOffset > 0) {
			// Each entry after the three-int header is two ints; example: ParamMemOffset 100 and
			// nullInd 1 give 100 + (3 + 2) * 4 = 120.
			beginningOffset = ParamMemOffset + (3 + (nullInd * 2)) * 4;
			shm.Position(beginningOffset);
			// The entry's first int must equal nullInd before its second int is used as the slot
			// for the array's offset.
			if (shm.GetInt() == nullInd) {
				beginningOffset += 4;
				if (beginningOffset != -1 && beginningOffset > 0) {
					int totalSizeInc = this.serializeArray(obj,
							beginningOffset);
					// The array's size is added to the running total stored at ParamMemOffset.
					if (totalSizeInc >= 0) {
						shm.Position(ParamMemOffset);
						totalSizeInc += shm.GetInt();
						shm.Position(ParamMemOffset);
						shm.PutInt(totalSizeInc);
					} else {
						processInParcel = true;
					}
				} else {
					processInParcel = true;
				}
			} else {
				processInParcel = true;
			}
		} else {
			processInParcel = true;
		}

		// putArray writes through native calls instead of shared memory.
		if (processInParcel) {
			this.putArray(this, out, obj, fnc);
		}

	}

	/**
	 * Loads the element type, dimensions, bounds and element handles from shared memory and sets
	 * elementDescriptor; get and putArray call it before they use those fields.
	 */
	public int fillTypeInfo()throws IOException, TeradataSqlException {
		return MMF_fillTypeInfo();
	}

	/**
	 * Finds this type's record in the UDT type table, then parses it in order: dimensions, element
	 * count, element description block, default-null byte, bounds and handles, and finally the
	 * extra size.
	 */
	private int MMF_fillTypeInfo() throws IOException, TeradataSqlException {
		int p_dataSize = 0;

		// The element name field in the description block is 514 bytes long.
		final int UDTNAMEMAXSIZE = 512+2;
		int scope_index = 0;
		byte[] bytes = new byte[UDTNAMEMAXSIZE];
		int udtOffset = 0;
		int i = 0;
		int j = 0;

		AccessSharedMem shm = new AccessSharedMem(fnc);
		udtOffset = shm.GetUdtTypeOffset();

		// When the table is missing or no entry matches, udftype_memoffset keeps its earlier value
		// and the record is read from there.
		if (udtOffset > 0) {
			// header of three ints, the second one is the number of UDT types
			shm.Position(udtOffset);
			shm.GetInt();
			int n = shm.GetInt();
			shm.GetInt();
			// Entries are compared by their first int against the argument's index; a match
			// supplies the record offset from its second int.
			for (j = 0; j < n; j++) {
				// Compute Memory offset for our UDT type
				shm.Position(udtOffset + 12 + 277 * j);
				if (shm.GetInt() == kindc.getIndex()){
					udftype_memoffset = shm.GetInt();
					break;
				}
			}
		}


        // number of dimensions and total number of elements
		shm.Position(udftype_memoffset);
		// The record starts with the dimension count and the total element count.
		numDimensions = shm.GetInt();
		totalNumElements = shm.GetInt();
		scope_index = numDimensions*2;
		int[] a = new int[scope_index];
		// One handle per element, read further down from the same record.
		handleArray = new int[totalNumElements];

		// Element description block, decoded later from its own parcel.
		byte[] bytesIn = shm.GetBytes(536);
		// Any nonzero byte means true; the three bytes after it are skipped.
		defaultNull = shm.GetByte() == (byte)0 ? false:true;
		byte[] dummy = shm.GetBytes(3);
		// Two bound ints per dimension, lower then upper.
		for (i = 0; i < numDimensions*2; i++) {
			a[i] = (shm.GetInt());
		}
		arrayScope = a;
		// Each element handle follows the bounds in order.
		for (i = 0; i < totalNumElements; i++) {
			handleArray[i] = shm.GetInt();
		}
		// Data size handed to the structured UDT descriptor below.
		int extra_size = shm.GetInt();

		Parcel in = new Parcel(new ByteArrayInputStream(bytesIn));

		final UDFArg_t ka = new UDFArg_t();
		// The description starts with the element type code and a 2-byte UDT kind, followed by the
		// element name.
		int arrayElemType = in.getInt();
		int arrayElemSize = 0;
		short arrayElemUDTKind = in.getShort();

		in.getBytes(bytes);
		// Trailing padding is trimmed so the name can be compared with the internal period names
		// below.
		String s = new String(bytes, "UTF-8").trim();
		arrayElemSize = in.getInt();

		// Internal period names are replaced by a period type code, a fixed element size and a
		// readable UDT name; any other name is kept as the UDT name.
		if (s.equals("InternalPeriodDateType")) {
			arrayElemType = TeradataType.PERIOD_DT.getValue();
			arrayElemSize = 8;
			ka.setUDTName("PERIOD(DATE)");
		} else if (s.equals("InternalPeriodTimeType")) {
			arrayElemType = TeradataType.PERIOD_DT.getValue();
			arrayElemSize = 12;
			ka.setUDTName("PERIOD(TIME)");
		} else if (s.equals("InternalPeriodTimeStampType")) {
			arrayElemType = TeradataType.PERIOD_DT.getValue();
			arrayElemSize = 20;
			ka.setUDTName("PERIOD(TIMESTAMP)");
		} else if (s.equals("InternalPeriodTimeWTZType")) {
			arrayElemType = TeradataType.PERIOD_DT.getValue();
			arrayElemSize = 16;
			ka.setUDTName("PERIOD(TIME WITH TIME ZONE)");
		} else if (s.equals("InternalPeriodTimeStampWTZType")) {
			arrayElemType = TeradataType.PERIOD_DT.getValue();
			arrayElemSize = 24;
			ka.setUDTName("PERIOD(TIMESTAMP WITH TIME ZONE)");
		} else {
			ka.setUDTName(s);
		}

		// Precision, scale, character set and subtype follow the size in the description block.
		short precision = in.getShort();
		short scale = in.getShort();
		int charset = in.getInt();
		byte subtype = in.getByte();

		// Size, data size and UDT size all start from the element size; the string and byte cases
		// reset the UDT size from the size below.
		ka.setTeradataType(TeradataType.get(arrayElemType));
		ka.setSize(arrayElemSize);
		ka.setDataSize(arrayElemSize);
		ka.setUdtSize(arrayElemSize);
		ka.setScale((byte) scale);
		ka.setPrecision((byte) precision);
		// interval types
		if (ka.getTeradataType().getValue() >= 18
				&& ka.getTeradataType().getValue() <= 30) {
			// Interval types pack both values into one byte as precision * 16 + scale; precision 2
			// and scale 6 give 38.
			ka.setPrecision((byte) (precision * 16+ scale));
		}
		ka.setCharset((byte) charset);
		ka.setType(TeradataType.get(arrayElemType));

		// Maps the stored UDT kind to the UDTKind value; kind 3 is further split by the subtype
		// byte, and unknown values fall back to 0.
		switch (arrayElemUDTKind) {
		case 0:
			ka.setUDTKind((byte) 0);
			break;
		case 1:
			ka.setUDTKind((byte) UDTKind.getInt(UDTKind.StructuredUDTKind));
			break;
		case 2:
			ka.setUDTKind((byte) UDTKind.getInt(UDTKind.DistinctUDTKind));
			break;
		case 3:
			switch (subtype) {
			case 1	:
				ka.setUDTKind((byte) UDTKind.getInt(UDTKind.PeriodDateKind));
				break;
			case 2	:
				ka.setUDTKind((byte) UDTKind.getInt(UDTKind.PeriodTimeKind));
				break;
			case 4	:
				ka.setUDTKind((byte) UDTKind.getInt(UDTKind.PeriodTimestampKind));
				break;
			case 3	:
				ka.setUDTKind((byte) UDTKind.getInt(UDTKind.PeriodTimeWithTimeZoneKind));
				break;
			case 5	:
				ka.setUDTKind((byte) UDTKind.getInt(UDTKind.PeriodTimestampWithTimeZoneKind));
				break;
			default:
				ka.setUDTKind((byte) 0);
				break;
			}
			break;
		case 4:
			ka.setUDTKind((byte) 0);
			break;
		default:
			ka.setUDTKind((byte) 0);
			break;
		}

		// The element is described as a single value mapped to a Java object.
		ka.setKind((byte) 0);
		ka.setMappingKind(JavaMappingKind.Object);

		Base elem = null;

		TUdt obj = null;
		// A structured element type builds a TUdt from the first element handle and loads its own
		// type info; this needs at least one element handle.
		switch (ka.getUDTKind()) {
		case StructuredUDTKind:
			int temp = handleArray[0];
			ka.setSavedUdtHandle(temp);
			//the index for normal UDT is -1, since normal udt don't have index
			ka.setIndex(-1);
			p_dataSize = extra_size;

			obj = new TUdt(null,
					null,
					false,
					this.udftype,
					ka,
					p_dataSize);
			obj.MMF_fillTypeInfo();
			break;
		default:
			break;
		}

		// Picks the converter class by element type; the time and timestamp cases also set mapping
		// kind and time-zone flag for their zone variants.
		switch (ka.getType()) {
		case Pclint:
			elem = new TIntObject(0, ka);
			break;
		case PclcharFix:
			ka.setUdtSize(ka.getSize());
			elem = new TStringFix(this.udftype, ka);
			break;
		case PclFloat:
			elem = new TDoubleObject(0, ka);
			break;
		case Pclint8:
			elem = new TByte(0, ka);
			break;
		case Pclint16:
			elem = new TShort(0, ka);
			break;
		case Pclint64:
			elem = new TLong(0, ka);
			break;
		case PclNumber:
			elem = new TNumber(ka);
			break;
		case Pclansitimestamp:
		case Pclansitimestampzone:
			if (ka.getType() == ArgType.Pclansitimestampzone) {
				ka.setMappingKind(JavaMappingKind.Struct);
				ka.setTimezone((byte) 1);
				ka.setbaseMappingType(ArgType.Pclansitimestampzone);
			} else {
				ka.setMappingKind(JavaMappingKind.Object);
				ka.setTimezone((byte) 0);
				ka.setbaseMappingType(ArgType.Pclansitimestamp);
			}
			elem = new TTimeStamp(ka);
			break;
		case Pclansitimezone:
		case Pclansitime:
			if (ka.getType() == ArgType.Pclansitimezone) {
				ka.setMappingKind(JavaMappingKind.Struct);
				ka.setTimezone((byte)1);
				ka.setbaseMappingType(ArgType.Pclansitimezone);
			} else {
				ka.setMappingKind(JavaMappingKind.Object);
				ka.setTimezone((byte)0);
				ka.setbaseMappingType(ArgType.Pclansitime);
			}
			elem = new TTime(ka);
			break;
		case Pcldate:
			elem = new TDate(ka);
			break;
		case Pcldec:
			elem = new TDecimal(ka);
			break;
		// Each interval type code sets its own range byte before the TInterval is built; unlisted
		// codes leave the range unset.
		case PclInterval:
			switch (ka.getTeradataType()) {
			case INTERVAL_YEAR_DT:
				ka.setRange((byte) 0);
				break;
			case INTERVAL_YTM_DT:
				ka.setRange((byte) 1);
				break;
			case INTERVAL_MONTH_DT:
				ka.setRange((byte) 17);
				break;
			case INTERVAL_DAY_DT:
				ka.setRange((byte) 34);
				break;
			case INTERVAL_DTH_DT:
				ka.setRange((byte) 35);
				break;
			case INTERVAL_DTM_DT:
				ka.setRange((byte) 36);
				break;
			case INTERVAL_DTS_DT:
				ka.setRange((byte) 37);
				break;
			case INTERVAL_HOUR_DT:
				ka.setRange((byte) 51);
				break;
			case INTERVAL_HTM_DT:
				ka.setRange((byte) 52);
				break;
			case INTERVAL_HTS_DT:
				ka.setRange((byte) 53);
				break;
			case INTERVAL_MINUTE_DT:
				ka.setRange((byte) 68);
				break;
			case INTERVAL_MTS_DT:
				ka.setRange((byte) 69);
				break;
			case INTERVAL_SECOND_DT:
				ka.setRange((byte) 85);
				break;
			default:
				break;
			}
			elem = new TInterval(ka);
			break;
		// Set only when the UDT kind was structured; otherwise this is null.
		case PclUdt:
			elem = obj;
			break;
		case PclbyteFix:
			ka.setUdtSize(ka.getSize());
			elem = new TByteFix(ka);
			break;
		case PclbyteVar:
			ka.setUdtSize(ka.getSize());
			elem = new TByteVar(this.udftype, ka);
			break;
		case PclcharVar:
			ka.setUdtSize(ka.getSize());
			elem = new TStringVar(this.udftype,ka);
		    break;
		case PclPeriod:
		    elem = new TPeriod(ka);
		    break;
		// Unlisted element types leave elementDescriptor null.
		default:
			elem = null;
			break;
		}
		// Bound pairs become element counts per dimension, e.g. bounds 2 and 5 give 4.
		elementDescriptor = elem;
		//size of each dimension, e.g. [1:3] gives 3
		int k = 0;
		for (i = 0; i < numDimensions; i++) {
			k = i*2;
			maxDimSize[i] = arrayScope[k+1] - arrayScope[k] + 1;
		}
		// Marks the type info as loaded so putArray does not load it again.
		gotTypeInfo = true;
		return 0;
	}

    /**
     * Reads the array's UDT handle from the parcel, saves it in the type info and loads the type
     * record before wrapping this descriptor in an Array.
     */
    @Override
	public Array get(Parcel in) throws Exception {
        int UDTHandle = in.getInt();
		// The handle must be saved before fillTypeInfo runs.
		getTypeInfo().setSavedUdtHandle(UDTHandle);
		fillTypeInfo();

		// The mem offset was taken while filling the type info
		final ArrayProvider array = new ArrayProvider(this, false);
		return new com.pribedex.fnc.Array(array);
	}

	/**
	 * Writes an in-out value: val must be the cache holder returned by inputOutput, whose array is
	 * written by put followed by padd twice.
	 */
	@Override
	public void output(Parcel out, Object val, int nullInd) throws Exception {
		Validate.isTrue(val == this.cache);
		this.put(out, this.cache[0], nullInd);
		out.out.write(padd);
		out.out.write(padd);
	}

	/**
	 * A null result writes the eight zero bytes of padnullz and does not touch shared memory.
	 */
	@Override
	public void returns(Parcel out, Object obj, int nullInd) throws Exception {
		Array val = (Array) obj;
		if (val != null)
			this.put(out, val, nullInd);
		else {
			out.out.write(padnullz);
			return;
		}
	}

	/**
	 * A saved handle of -1 means no handle is in the parcel, so nothing is read; a null value with
	 * a handle skips its 4 bytes.
	 */
	@Override
	public Array inputOnly(Parcel in, int nullInd) throws Exception {

		if (getTypeInfo().getSavedUdtHandle() != -1) {
			if (nullInd == 0) {
				return this.get(in);
			} else {
				// skip the UDT handle
				in.skipBytes(4);
			}
		}
		return null;
	}

	/**
	 * Returns the cache holder in every case, with the array or null in its slot, so that output
	 * can later check it by identity.
	 */
	@Override
	public Object inputOutput(Parcel in, int nullInd) throws Exception {
		if (getTypeInfo().getSavedUdtHandle() != -1) {
			if (nullInd == 0) {
                this.cache[0] = get(in);
				return cache;
			} else {
				// For a null value the type info is loaded first and the handle is read from the
				// parcel afterwards and saved for the output.
				fillTypeInfo();
				int tempU = in.getInt();
				getTypeInfo().setSavedUdtHandle(tempU);
                this.cache[0] =  null;
				return cache;
			}
		} else {
            this.cache[0] =  null;
			return cache;
		}
	}

	@Override
	protected boolean isNullable() {
		return true;
	}

	/**
	 * Looks up this type's record offset in the UDT type table like MMF_fillTypeInfo, but uses the
	 * current thread's native interface and the type info's index.
	 */
	public void SetMemoffset() {
		// Reset first so that a missing table or an unmatched index leaves the offset at 0.
		this.udftype_memoffset = 0;
		int udtTypeOffset = 0;
		FNCSecInt fnc = ServerThread.getThreadFNCSecInt();
		AccessSharedMem shm = new AccessSharedMem(fnc);
		udtTypeOffset = shm.GetUdtTypeOffset();
		if (udtTypeOffset > 0) {
			shm.Position(udtTypeOffset);
			int UdtTypeSize = shm.GetInt();
			int n = shm.GetInt();
			shm.GetInt();
			// Entries are 277 bytes apart after the three-int header, the same layout
			// MMF_fillTypeInfo walks.
			for (int j = 0; j < n; j++) {
				shm.Position(udtTypeOffset + 12 + 277 * j);
				int key = shm.GetInt();
				if (key == this.getTypeInfo().getIndex()) {
					this.udftype_memoffset = shm.GetInt();
					break;
				}
			}
		}
	}

	/**
	 * Writes the array into a byte buffer with the same header and element-block layout as
	 * serializeArray, using TypeFactory for memory and ints; the header goes at offset and
	 * memory_offset receives the header's offset.
	 */
	public int serializeArray4TabOpTransformOff(Array udtObj, byte[] buf,
			int offset, int[] memAddr, int memory_offset) throws Exception {
		final int SIZEOFINT =	4;
		int numElements = 0;
		byte[] bytes = null;
		// A null Array returns 0, but null content returns -1.
		if (udtObj == null) {
			return 0;
		}
		int[] p_memoffset = new int[1];
		int[] p_memsize = new int[1];
		int[] totalSize = new int[1];
		totalSize[0] = 0;
		Object[] objArray = null;
		Object obj = udtObj.getArray();
		if (obj == null)
			return -1;
		else
		{
			Validate.isTrue(obj.getClass().isArray());
			// Unlike serializeArray, this path does not flatten nested arrays, so the count is the
			// top-level length.
			numElements = java.lang.reflect.Array.getLength(obj);

			p_memoffset[0] = 0;
			p_memsize[0] = 0;
			int arrayOffset = offset;
			// Example: 2 elements request (3 + 2) * 4 = 20 bytes, with slots at offset + 12 and
			// offset + 16.
			TypeFactory.getMemFromByteBuffer(buf, (3 + numElements) * SIZEOFINT, offset, p_memoffset, p_memsize);

			if (p_memsize[0] > 0) {
				totalSize[0] = p_memsize[0];
				// The caller's pointer is cleared before the header is written and set at the end.
				TypeFactory.putInt(0, buf, memory_offset);
				TypeFactory.putInt(0, buf, arrayOffset);
				TypeFactory.putInt(UDTKind.getInt(UDTKind.ArrayKind), buf, arrayOffset + 4);
				TypeFactory.putInt(numElements, buf, arrayOffset + 8);
				for (int i = 0; i < numElements; i++) {
					TypeFactory.putInt(0, buf, arrayOffset + 4 * (3 + i));
				}
				// first element slot follows the three header ints
				int n = arrayOffset + 12;
				objArray = (Object[]) obj;
				byte udtKind = 0;
				if (this.elementDescriptor.getTypeInfo().getUDTKind() == UDTKind.DistinctUDTKind)
					udtKind = (byte) (UDTKind.getInt(UDTKind.DistinctUDTKind));
				ByteArrayOutputStream[] p_byteArrays = new ByteArrayOutputStream[1];
				for (int j = 0; j < numElements; j++) {
					// Each element starts allocation from the offset reported by the previous
					// allocation, kept in offset1.
					p_byteArrays[0] = null;
					int offset1 = p_memoffset[0];
					p_memoffset[0] = 0;
					p_memsize[0] = 0;
					if (this.elementDescriptor.getTypeInfo().getType() == ArgType.PclUdt) {
						TUdt o = (TUdt) this.elementDescriptor;
						int retValue = 0;
						// The cast needs getArray() to return a com.pribedex.fnc.Struct[]
						// directly; this path does not flatten multi-dimensional input.
						com.pribedex.fnc.Struct[] structArr = (com.pribedex.fnc.Struct[]) obj;
						// A structured element is written by the UDT descriptor into the buffer;
						// any negative result aborts the whole array with -1.
						if(objArray[j] != null) {
							retValue = o.serializeUDT4TabOpTransformOff(structArr[j], buf, offset1, p_memoffset, n);
							if (retValue < 0) {
								return -1;
							}
							totalSize[0] += retValue;
						}
						else
						{
							// put -1 when is null
							TypeFactory.putInt(-1, buf, n);
						}
					}
					else {
						// Other elements get a block of 12 header bytes plus payload: allocated
						// size, udtKind and payload length, then the bytes, with the slot at n
						// pointing at the block.
						if(objArray[j] != null) {
							this.serializeNonStructArrayElement(j, objArray, p_byteArrays, udtKind);
							int memoffset = offset1;
							bytes = p_byteArrays[0].toByteArray();
							// Allocation failure, a size of 0 or less, aborts the array with -1.
							TypeFactory.getMemFromByteBuffer(buf, 12 + bytes.length, offset1, p_memoffset, p_memsize);
							if (p_memsize[0] <= 0) {
								return -1;
							}

							TypeFactory.putInt(memoffset, buf, n);
							TypeFactory.putInt(p_memsize[0], buf, memoffset);
							TypeFactory.putInt(udtKind, buf, memoffset + 4);
							TypeFactory.putInt(bytes.length, buf, memoffset + 8);
							System.arraycopy(bytes, 0, buf, memoffset + 12, bytes.length);

							totalSize[0] += p_memsize[0];
						}
						else
						{
							// put -1 when is null
							TypeFactory.putInt(-1, buf, n);
						}
					}
					// Moves to the next 4-byte slot in the header.
					n+=4;
				}

				// Links the header to memory_offset, stores the total and returns the last
				// reported offset through memAddr for the caller's next allocation.
				if (arrayOffset >= 0) {
					TypeFactory.putInt(arrayOffset, buf, memory_offset);
					TypeFactory.putInt(totalSize[0], buf, arrayOffset);
					memAddr[0] = p_memoffset[0];
					return totalSize[0];
				}
				return -1;
			} else {
				return -1;
			}
		}
	}

}
