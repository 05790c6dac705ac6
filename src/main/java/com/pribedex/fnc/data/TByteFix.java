package com.pribedex.fnc.data;

import com.pribedex.fnc.AccessSharedMem;
import com.pribedex.fnc.FNCcall;
import com.pribedex.fnc.JServer;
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

public class TByteFix extends Base<byte[]> {
	private static final long serialVersionUID = 1L;

	@SuppressWarnings("FieldCanBeLocal")
	private final byte[][] cache = new byte[1][];
	private final byte[] zero;
	private byte[] input;
	private static final byte[] DEFAULTSBYTESVALUE = null; // default value for UDT return value is set to NULL

	//Constructor
	public TByteFix(UDFArg_t kindc) {
		super(kindc, TByteFix.class);
		// Buffers are sized from the declared data size for plain types and from the UDT size for
		// UDTs; zero stays all zero bytes and is what clean installs.
		zero = new byte[kindc.getUDTKind() == UDTKind.NonUDTKind ? kindc.getDataSize() : kindc.getUdtSize()];
		input = new byte[kindc.getUDTKind() == UDTKind.NonUDTKind ? kindc.getDataSize() : kindc.getUdtSize()];
		cache[0] = new byte[kindc.getUDTKind() == UDTKind.NonUDTKind ? kindc.getDataSize() : kindc.getUdtSize()];
	}

	private void writeObject(ObjectOutputStream out) throws IOException { out.defaultWriteObject(); }

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// fnc is not restored by default deserialization, so it is re-bound to the current
		// thread's interface in hybrid mode and left null otherwise, which makes later calls use
		// FNCcall.
		fnc = (JServer.on_hybrid) ? ServerThread.getThreadFNCSecInt() : null;
	}

	@Override
	public String dump(Object value) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Class<?> getJavaClass() {
		Class<?> callParmMap = null;

		switch (kindc.getKind()) {
			case K0:
				if (kindc.isAnytypeParam()) {
					callParmMap = Object.class;
				} else {
					callParmMap = byte[].class;
				}
				break;
			case K1:
			case K2:
				if (kindc.isAnytypeParam()) {
					callParmMap = Object[].class;
				} else {
					callParmMap = byte[][].class;
				}
				break;
			case K4:
				if (kindc.isAnytypeParam()) {
					callParmMap = Object[].class;
				} else {
					callParmMap = byte[][].class;
				}
				break;
			default:
				throw new IllegalArgumentException("invalid kind: " + kindc.getKind());
		}
		return callParmMap;
	}

	// Return value
	@Override
	public void output(Parcel out, Object data, int dataSize) throws IOException, TeradataSqlException {
		// Output parameters must come back as the same holder returned by inputOutput; the value
		// is read from cache[0], not from data.
		Validate.isTrue(cache.equals(data));
		returnValueHelper(out, dataSize);
	}

	// Return value
	@Override
	public void returns(Parcel out, Object data, int dataSize) throws IOException, TeradataSqlException {
		cache[0] = (byte[]) data;
		returnValueHelper(out, dataSize);
	}

	// Input only parameter
	@Override
	public byte[] inputOnly(Parcel in, int dataSize) throws IOException, TeradataSqlException {
		//get up the handle, which is handle/or pointer of the distinct type, the value will be set/update through this handle
		if (kindc.getUDTKind() == UDTKind.DistinctUDTKind) {
			// The handle is read from the parcel only when a saved handle is already set; at -1
			// nothing is consumed and the helper later returns null for Distinct UDTs.
			if (getTypeInfo().getSavedUdtHandle() != -1) {
				getTypeInfo().setSavedUdtHandle(in.getInt());
			}
		}
		return inputOutputParameterHelper(in, dataSize);
	}

	private void returnValueHelper(Parcel out, int dataSize) throws IOException, TeradataSqlException {
		// A null result, including a null returned by the UDF, writes only the null indicator and
		// no data bytes.
		if (cache[0] == null) {
			out.out.write(padz);
			return;
		}
		switch (kindc.getUDTKind()) {
			case DistinctUDTKind:
				// UDT values go to shared memory or through the handle, so the parcel carries only
				// the indicator; dataSize is passed on as the output entry index.
				setUDTValueByMMForHandle(dataSize);
				// always write NULL indicators for UDT parameters
				out.out.write(padz);
				break;
			case BSONKind:
			case UBJSONKind:
				setUDTValueByMMForHandle(dataSize);
				// always write NULL indicators for UDT parameters
				out.out.write(padz);
				break;
			case NonUDTKind: // Regular scalar types, such as CHAR, not UDTs
				putBytesToOutputStream(out, cache[0]);
				// Plain types write their data followed by the padd indicator.
				out.out.write(padd);
				break;
			default:
				throw new TeradataSqlException("39001", "TD: UDT type mapping error in TByteFix.java");
		}
	}

	// Input/Output Parameter
	@Override
	public Object inputOutput(Parcel in, int argNum) throws IOException, TeradataSqlException {
		if (kindc.getUDTKind() == UDTKind.DistinctUDTKind) {
			//get up the handle, which is handle/or pointer of the distinct type, the value will be set/update through this handle
			getTypeInfo().setSavedUdtHandle(in.getInt());
		}
		cache[0] = inputOutputParameterHelper(in, argNum);
		// The holder is returned rather than the bytes so the UDF can swap in a new array that
		// output later writes back.
		return cache;
	}

	private byte[] inputOutputParameterHelper(Parcel in, int dataSize) throws IOException, TeradataSqlException {
		byte[] value = DEFAULTSBYTESVALUE;
		// Regular scalar types, such as CHAR, not UDTs
		if (kindc.getUDTKind() == UDTKind.NonUDTKind) {
			// A nonzero dataSize leaves the value null. Input-only plain values reuse the shared
			// input buffer, so the returned array is overwritten by the next call.
			if (dataSize == 0) {
				if (kindc.isInputOnly()) {
					Validate.isTrue(in.in.read(input) == input.length);
					value = input;
				} else {
					value = in.getByteData(kindc.getDataSize());
				}
			}
		} else {                // UDT type is input/output paramether
			// outputOnly parameters do not receive any value.
			if (dataSize == 0 && !getTypeInfo().isOutputOnly()) {
				switch (kindc.getUDTKind()) {
					case DistinctUDTKind:
						if (getTypeInfo().getSavedUdtHandle() != -1) {
							value = getUDTValueByMMForHandle(in);
						} else {
							value = DEFAULTSBYTESVALUE;
						}
						break;
					case BSONKind:
					case UBJSONKind:
						value = getUDTValueByMMForHandle(in);
						break;
					default:
						throw new TeradataSqlException("39001", "TD: UDT type mapping error in TByteFix.java");
				}
			}
		}
		return value;
	}

	@Override
	public void clean(Object data) {
		// Resetting to the zero buffer stops a stale array from the previous call being reused.
		cache[0] = zero;    //No return value, so always assign default value
	}

	@Override
	protected boolean isNullable() {
		return true;
	}

	private byte[] getUDTValueByMMForHandle(Parcel parcel) throws IOException, TeradataSqlException {
		byte[] UDTValueBytes = null;
		AccessSharedMem sm = new AccessSharedMem(fnc);
		int UDTValueOffset = sm.GetUdtValueOffset();
		// A positive offset means values were placed in shared memory; otherwise the value is
		// fetched through the saved handle.
		if (UDTValueOffset > 0) {
			UDTValueOffset += 4;    //skip the number of UDT in this block
			int handle = getTypeInfo().getIndex();
			int UDTDataBlockOffset = getDataBlockOffset(UDTValueOffset, handle);
			UDTValueBytes = getDataValue(UDTDataBlockOffset, sm);
		} else {                                 //No value in shared memory, so this value is passed by handle
			UDTValueBytes = getValueUsingUDTHandle(parcel);
		}

		//The value must have exactly the declared UDT size
		if (UDTValueBytes != null && UDTValueBytes.length == kindc.getUdtSize()) {
			return UDTValueBytes;
		} else {
			throw new TeradataSqlException("39001", "TbyteFix gets nothing or more bytes than expected through pass-by-value method");
		}
	}

	protected byte[] getValueUsingUDTHandle(Parcel in)
			throws IOException, TeradataSqlException {
		byte[] UDTValueBytes = null;
		if (kindc.getUDTKind() == UDTKind.DistinctUDTKind) {
			UDTValueBytes = getDistinctUDTValueByFNC(getTypeInfo().getSavedUdtHandle());
		} else {
			throw new TeradataSqlException("39001", "Wrong data type in TByteFix.java:getValueUsingUDTHandle()");
		}
		return UDTValueBytes;
	}

	private byte[] getDistinctUDTValueByFNC(int distinctHandle) throws TeradataSqlException{
		byte[] UDTValueBytes = null;
		if (fnc == null) {
			FNCcall fncall = new FNCcall();
			int[] actualSize = new int[1];
			UDTValueBytes = new byte[kindc.getUdtSize()];
			// The native path fills a preallocated buffer of the UDT size; actualSize is not
			// checked here.
			fncall.FNC_GetDistinctValue_V(distinctHandle, UDTValueBytes, kindc.getUdtSize(), actualSize);
		} else {
			int[] actualSize = new int[1];
			Object[] value = new Object[1];
			fnc.FNC_GetDistinctValue_V(distinctHandle, value, kindc.getUdtSize(), actualSize);
			if (value[0] != null && ((byte[]) value[0]).length == kindc.getUdtSize()) {
				UDTValueBytes = (byte[]) value[0];
			} else {
				throw new TeradataSqlException("39001", "TbyteFix gets nothing or less or more bytes than expected through pass-by-handle method");
			}
		}
		return UDTValueBytes;
	}

	private void setUDTValueByMMForHandle(int handle) throws TeradataSqlException {
		int length = cache[0].length;
		switch (kindc.getUDTKind()) {
			case DistinctUDTKind:
				// A negative result means no shared-memory slot was written, so the value is set
				// through the handle call instead.
				if (SerializeUDTByValueMethod(cache[0], length, handle) < 0) {      // the UDT value will be set through the unique ID/handle
					if (fnc == null) {
						FNCcall fncall = new FNCcall();
						fncall.FNC_SetDistinctValue_V(kindc.getSavedUdtHandle(), cache[0], length);
					} else {
						fnc.FNC_SetDistinctValue_V(kindc.getSavedUdtHandle(), cache[0], length);
					}
				}
				break;
			case BSONKind:
			case UBJSONKind:
				if (SerializeUDTByValueMethod(cache[0], length, handle) < 0) {
					//always update internal value of the UDTParameter
					if (fnc != null) {
						fnc.FNC_SetInternalValue_V(getTypeInfo().getudtHandle(), cache[0], length);
					} else {
						FNCcall fncall = new FNCcall();
						fncall.FNC_SetInternalValue_V(getTypeInfo().getudtHandle(), cache[0], length);
					}
				}
				break;
			default:
				throw new TeradataSqlException("39001", "TD: UDT type mapping error in TByteFix.java");
		}
	}

	public int getDataBlockOffset(int sharedMemBlockOffset, int handle) {
		int dataBlockOffset = 0;
		AccessSharedMem sm = new AccessSharedMem(fnc);

		sm.Position(sharedMemBlockOffset);
		int totalCount = sm.GetInt();               //the number of UDTs

		//Find the offset of bytes which contains data
		sm.Position(sharedMemBlockOffset + 8);
		int count = 0;
		// The entry table starts 8 bytes into the block, with 8-byte entries, a handle then an
		// offset. For count 2, the handle is read at offset + 8 + 16 and its data offset from the
		// next int.
		while ((count < totalCount) && (handle != sm.GetInt())) {
			count++;
			sm.Position(sharedMemBlockOffset + 8 + (2 * count * 4));
		}
		//Setup target offset of data, which is in the data block
		if (count < totalCount) {
			dataBlockOffset = sm.GetInt();
			return dataBlockOffset;
		} else { //Invalid Block Offset
			// -1 marks a handle not present in the table.
			return -1;
		}
	}

	private byte[] getDataValue(int dataBlockOffset, AccessSharedMem sm) {
		// Data block layout: size int, UDT kind int, length int, then the raw bytes starting at
		// 12.
		sm.Position(dataBlockOffset + 8);       //Skip block size and UDT kind
		byte[] dataBytes = new byte[sm.GetInt()];
		//Get raw data of bytes
		sm.Position(dataBlockOffset + 3 * 4);
		return (sm.GetBytes(dataBytes.length));
	}

	public int SerializeUDTByValueMethod(byte[] value, int length, int handle) {
		AccessSharedMem sm = new AccessSharedMem(fnc);

		int UDTOffsetOutValue = sm.GetUdtOutValueOffset();
		if (UDTOffsetOutValue != 0) {
			// get the UDT data   from the block;
			int offset = UDTOffsetOutValue + 4 + 8;             // skip the block size (int) and pass handle
			offset += handle * 8;                               // jump to the offset of entry that match the handle
			sm.Position(offset);
			int pos = sm.GetInt();
			if (pos != handle) {
				return -1;
			}
			return buildDataBlock(value, length, offset);
		} else {
			return -1;
		}
	}

	private int buildDataBlock(byte[] value, int length, int offset) {
		int allocatedOffset;
		int[] blockSize = new int[1];
		int[] retCode = new int[1];
		AccessSharedMem sm = new AccessSharedMem(fnc);

		// Requests the 12-byte header plus the value bytes; a nonpositive result means nothing was
		// allocated.
		sm.GetUDFSrvMem(3 * 4 + length, blockSize, retCode);

		if (blockSize[0] <= 0) {
			return -1;
		} else {
			// Note : blockSize[0] contains Oflset value
			allocatedOffset = sm.GetAllocateUDFSrvMemSize(blockSize[0]);
			sm.Position(offset + 4);
			// Stores the new block's offset in the second int of the matching entry.
			sm.PutInt(blockSize[0]);
			sm.Position(blockSize[0]);
			sm.PutInt(allocatedOffset);             //Save size of data block
			sm.PutInt(UDTKind.getInt(kindc.getUDTKind()));             //save type of udt in the data block
			sm.PutInt(length);                      //save size of raw data bytes in the data block
			sm.PutBytes(value, 0, length);          //save UDT value in the data block
			return allocatedOffset;
		}
	}

	protected void putBytesToOutputStream(Parcel out, byte[] data) throws IOException, TeradataSqlException {
		out.putByteData(data, kindc.getDataSize());
	}

	public byte[] parseOneArrayElement(byte[] data) throws IOException {
		Parcel in = new Parcel(new ByteArrayInputStream(data));
		byte[] UDTValueByte = new byte[kindc.getUdtSize()];
		in.getBytes(UDTValueByte);
		return UDTValueByte;
	}

	public byte[] parseOneElementInNDArrayByFNC(byte[] handle) throws TeradataSqlException{
		byte[] UDTValueBytes = null;
		if (getTypeInfo().getUDTKind() == UDTKind.DistinctUDTKind) {
			UDTValueBytes = getDistinctUDTValueByFNC(littleEndianToInt(handle));
		} else if (getTypeInfo().getUDTKind() == UDTKind.NonUDTKind) {
			UDTValueBytes = handle;
		}
		return UDTValueBytes;
	}

	/*
	 * Parse byte array which contains UDT byte array elements:
	 *           if this UDT is Distinct Type, then read the handle (int) and fetch its value;
	 *           if does not have corresponding handle, then just return value of bytes
	 * For Example: UDT is Bitstring(256), the size of element of array should be 32,
	 *           then if have byte array having 4 elements, we should be able to parse them to 4 elements
	 */
	public byte[][] parseByteArrayElements(byte[] udtArrayData, int arrayLength, boolean [] isNull) throws IOException, TeradataSqlException {
		Parcel in = new Parcel(new ByteArrayInputStream(udtArrayData));
		byte[][] udtElements = new byte[arrayLength][];

		// Get the value directly since the handle is data itself
		if (getTypeInfo().getUDTKind() == UDTKind.NonUDTKind) {
			for (int i = 0; i < arrayLength; i++) {
				if (isNull[i]) {
					udtElements[i] = null;
					// Null elements still occupy UDT-size bytes in the stream and must be skipped
					// to keep later elements aligned.
					in.in.skip(kindc.getUdtSize());
				} else {
					udtElements[i] = in.getByteData(kindc.getUdtSize());
				}
			}
		} else if (getTypeInfo().getUDTKind() == UDTKind.DistinctUDTKind) {
			int distinctHandle = 0;
			for (int i = 0; i < arrayLength; i++) {
				// Each Distinct element is a 4-byte handle, read even for null elements so the
				// stream stays aligned.
				distinctHandle = in.getInt();
				if (isNull[i]) {
					udtElements[i] = null;
				} else {
					udtElements[i] = new Parcel(new ByteArrayInputStream(getDistinctUDTValueByFNC(distinctHandle)))
							.getByteData(kindc.getUdtSize());
				}
			}
		}
		return udtElements;
	}

	public void setDistcintValueByFNC(int distinctUDTHandle, byte[] UDTValueData) {
		if (UDTValueData != null) {
			if (fnc != null) {
				fnc.FNC_SetDistinctValue_V(distinctUDTHandle, UDTValueData, UDTValueData.length);
			} else {
				FNCcall fncall = new FNCcall();
				fncall.FNC_SetDistinctValue_V(distinctUDTHandle, UDTValueData, UDTValueData.length);
			}
		}
	}

	public void output4udt(Parcel out, Object value, int dataSize)
			throws IOException, TeradataSqlException {
		if (value == null) {			
			out.out.write(padz);
		} else {
			out.putByteData(((byte[])value), ((byte[])value).length);
		}
	}
}
