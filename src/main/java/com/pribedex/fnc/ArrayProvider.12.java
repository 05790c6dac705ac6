package com.pribedex.fnc;

import com.pribedex.fnc.data.DataType;
import com.pribedex.fnc.data.TArray;
import com.pribedex.fnc.data.TByteFix;
import com.pribedex.fnc.data.TByteVar;
import com.pribedex.fnc.data.TString;
import com.pribedex.fnc.data.TStringFix;
import com.pribedex.fnc.data.TStringVar;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.sql.Date;
import java.util.Arrays;

/**
 * Holds one array value and its descriptor and serializes its elements into a row-major byte
 * buffer; pos is the shared write cursor that every toBytes helper advances, so helpers must run
 * strictly in element order.
 */
public class ArrayProvider implements Serializable {
	
	private DataType arrayDescriptor = null;
	private Object arrayValue = null;
	protected ByteBuffer buffer;
	private int pos = 0;
	
	/**
	 * Header layout: a 2-byte dimension count, then one 4-byte index per dimension, then the
	 * element value. With 2 dimensions the header is 2 + 4*2 = 10 bytes. The loop runs to
	 * numDimensions, so index must hold at least that many entries.
	 */
	private boolean toBytesND(ByteBuffer buffer, ArgType arg, int indMode, Object arrayValue, Integer[] index) throws Exception {
		/*write the element's index header followed by the element value*/
		buffer.position(this.pos);
		buffer.putShort((short)index.length);
		// buffer.position is reset from pos before each write, so pos, not the buffer's own
		// position, is the authority for where the next byte goes.
		this.pos += 2;
		buffer.position(this.pos);
		for (int i = 0; i < ((TArray)this.arrayDescriptor).numDimensions; i++) {
			buffer.putInt(index[i]);
			this.pos += 4;
		}
		// Always returns true; failures surface only as exceptions from the element writer.
		toBytesElementValue(buffer, arg, indMode, arrayValue);
		return true;
	};
	
	// Get types
	
	/** Parse the char elements of a 1D input array 
	 * 
	 * @param byteProcessed
	 * @param indMode
	 * @param elementDescriptor
	 * @param _NULLELEMENT
	 * @return
	 * @throws IOException
	 * @throws TeradataSqlException */
	private String [] getInputCharElement1D(byte[] byteProcessed, int indMode, DataType elementDescriptor, boolean[] _NULLELEMENT) throws IOException, TeradataSqlException {
		TString se = null;
		byte[] value = null;
		if (elementDescriptor instanceof TStringFix)
			se = (TStringFix)elementDescriptor;
		else if (elementDescriptor instanceof TStringVar)
			se = (TStringVar)elementDescriptor;
		else
			throw new TeradataSqlException("ERROR", "Wrong TString class");
		return se.parseCharArrayElements(byteProcessed, indMode, _NULLELEMENT);
	}
	
	private Object getInputByeElement1D(byte[] byteProcessed, int indMode, DataType elementDescriptor, boolean[] _NULLELEMENT) throws IOException, TeradataSqlException {
		byte[][] value = null;
		if (elementDescriptor instanceof TByteFix) {
			TByteFix _te = (TByteFix)elementDescriptor;
			value = _te.parseByteArrayElements(byteProcessed, indMode, _NULLELEMENT);
		}
		else if (elementDescriptor instanceof TByteVar) {
			TByteVar _te = (TByteVar)elementDescriptor;
			value = _te.parseByteArrayElements(byteProcessed, indMode, _NULLELEMENT);
		}
		else
			throw new TeradataSqlException("ERROR", "Wrong TByteFix/Var class");
		
		//Convert value from type byte[][] to Object[]
		Object[] finalResult = new Object[value.length];
		for (int i = 0; i < value.length; i++) {
			finalResult[i] = value[i];
		}
		return finalResult;
	}
	
	/***
	 * Helper function to parse indirect input char[] buffer
	 * @param dataRM
	 * @param elementDescription
	 * @param indMode
	 * @return
	 */
	private String getInputCharElementNDByFNC(byte[] dataRM, DataType elementDescription, int indMode) throws TeradataSqlException, IOException{
			
		if (indMode == 1) {
			TString se = null;
			byte[] value = null;
			if (elementDescription instanceof TStringFix)
				se = (TStringFix)elementDescription;
			else if (elementDescription instanceof TStringVar)
				se = (TStringVar)elementDescription;
			else
				throw new TeradataSqlException("ERROR", "Wrong TString class");
			
			if (elementDescription.getTypeInfo().getUDTKind() == UDTKind.DistinctUDTKind){
				Parcel p = new Parcel(new ByteArrayInputStream(dataRM));
				int offsetInTotalBuffer = p.getInt();
			    return se.getValueFromInputStream(new Parcel(new ByteArrayInputStream(se.getDistinctUDTValueByFNC(offsetInTotalBuffer))).in);
			}else{
				return se.parseOneElementInNDArrayByFNC(dataRM);
			}
			
		}
		return null;
	}

	private void setCharArrayElements(Object charArray, long startIndex, int arrayLength) throws TeradataSqlException {
		int numOfElements = ((TArray)arrayDescriptor).totalNumElements;
		String[] tArray = null;
		// startIndex is 1-based. The range startIndex .. startIndex + arrayLength - 1 must fit
		// inside totalNumElements. Example: 10 elements, start 9, length 2 is accepted; start 10,
		// length 2 is rejected.
		if ((startIndex <= 0) || (arrayLength <= 0) || ((startIndex + arrayLength - 1) > numOfElements) || !(charArray instanceof String[]))
			throw new TeradataSqlException("ERROR", "Wrong inputs");
		else {
			// The backing array is created lazily at full size, and later calls overwrite only
			// their own slice, so partial writes accumulate.
			if (this.arrayValue == null) {
				this.arrayValue = new String[numOfElements];
				tArray = (String[])this.arrayValue;
			}
			else {
				tArray = (String[])this.arrayValue;
			}
			// Loops over all elements but copies only the first arrayLength entries of the source.
			for (int i = 0; i < numOfElements; i++) {
				if (i < arrayLength)
					tArray[(int)startIndex + i - 1] = ((String[])charArray)[i];
			}
			if (this.arrayValue == null)
				this.arrayValue = tArray;
		}
	}
	
	private void setByteArrayElements(Object byteArray, long startIndex, int arrayLength) throws TeradataSqlException {
		int numOfElements = ((TArray)arrayDescriptor).totalNumElements;
		byte[][] tArray = null;
		if ((startIndex <= 0) || (arrayLength <= 0) || ((startIndex + arrayLength - 1) > numOfElements) || !(byteArray instanceof byte[][]))
			throw new TeradataSqlException("ERROR", "Wrong inputs");
		else {
			if (this.arrayValue == null) {
				this.arrayValue = new byte[numOfElements][];
				tArray = (byte[][])this.arrayValue;
			}
			else
				tArray = (byte[][])this.arrayValue;
			for (int i = 0; i < numOfElements; i++) {
				if (i < arrayLength)
					tArray[(int)startIndex + i - 1] = ((byte[][])byteArray)[i];
			}
			if (this.arrayValue == null)
				this.arrayValue = tArray;
		}
	}
	
	private byte getAndSetUDTKind(DataType sqlType)
	{
		// Only a distinct UDT kind is cleared to 0 and falls through to the switch; every other
		// kind returns -1 and is left unchanged.
		if (sqlType.getTypeInfo().getUDTKind() == UDTKind.DistinctUDTKind)
		{
			sqlType.getTypeInfo().setUDTKind((byte)0);
		}
		else
		{
			return -1;
		}
		
		// After the reset above the kind is 0, so the result here depends on how 0 maps to a
		// UDTKind constant.
		switch (sqlType.getTypeInfo().getUDTKind())
		{
			case DistinctUDTKind:
				return 1;

			case StructuredUDTKind:
				return 2;

			default:
				return 0;
		}
	}
	
	private String[] getStringArrayValueByMEM(DataType elementDescriptor, Parcel _mem, long startIndex, int arrayLength) throws Exception{
		if(!(elementDescriptor instanceof TString)){
			throw new TeradataSqlException("39001", "The TClass is not a class type");
		}
		
		int startLoc = _mem.getInt(); //read 4byte, get the offset of ArrayHeader
		_mem.skipBytes(8);
		
		int count = _mem.getInt();
		
		//the startIndex should not be out of total number of elements
		if(startIndex > count){
			throw new Exception();
		}
		int[] offset = new int[count];
		String[] result = new String[count];
		for(int i = 0; i < count; i++){
			offset[i] = _mem.getInt();
			if(offset[i] != -1){
				// Offsets are relative to the header start; the +4 rebases them onto the stream.
				// Header at 100 and element at 140 gives 140 - 100 + 4 = 44.
				offset[i] = offset[i] - startLoc + 4;
			}
		}
		
		// get all the elements
		if(startIndex == -1 && arrayLength == -1){
			for(int i = 0; i < count; i++){
				if(offset[i] == -1){
					result[i] = null;
				}else{
					// Each element is reached by resetting the stream to its mark and skipping to
					// the element offset, so elements may be read in any order regardless of
					// storage order.
					_mem.in.reset();
					_mem.in.skip(offset[i]);
					int valueLen = _mem.getInt();
					// Element record: 4-byte total length, 4 skipped bytes, 4-byte data length,
					// then the data. The trailing skip of valueLen - (12 + elementLen) consumes
					// any padding.
					_mem.skipBytes(4);
					int elementLen = _mem.getInt();
					result[i] = ((TString)elementDescriptor).parseOneArrayElementByMEM(_mem.getByteData(elementLen));
					_mem.skipBytes(valueLen - (12 + elementLen));
				}
			}
		}else{// get elements from startIndex to arrayLength
			int k = 0;
			// Here arrayLength acts as an exclusive end index, not a count. The result is still
			// sized to count, so trailing slots stay null.
			for(int i = (int)startIndex; i < arrayLength; i++){
				if(offset[i] == -1){
					result[k] = null;
				}else{
					_mem.in.reset();
					_mem.in.skip(offset[i]);
					int valueLen = _mem.getInt();
					_mem.skipBytes(4);
					int elementLen = _mem.getInt();
					result[k] = ((TString)elementDescriptor).parseOneArrayElementByMEM(_mem.getByteData(elementLen));
					_mem.skipBytes(valueLen - (12 + elementLen));
				}
				k++;
			}
		}
		
		return result;
	}
	
	private Object[] getByteArrayValue(DataType elementDescriptor, Parcel _mem, long startIndex, int arrayLength) throws Exception{
		if(!(elementDescriptor instanceof TByteFix || elementDescriptor instanceof TByteVar)){
			throw new TeradataSqlException("39001", "The TClass is not a class type");
		}
		
		int startLoc = _mem.getInt(); //read 4byte, get the offset of ArrayHeader
		_mem.skipBytes(8);
		
		int count = _mem.getInt();
		
		//the startIndex should not be out of total number of elements
		if(startIndex > count){
			throw new Exception();
		}
		int[] offset = new int[count];
		Object[] result = new Object[count];
		// dataBuffer and its size come from the type info but are never read below.
		byte[] dataBuffer = new byte[elementDescriptor.getTypeInfo().getDataSize()];
		byte[] b;
		for(int i = 0; i < count; i++){
			offset[i] = _mem.getInt();
			if(offset[i] != -1){
				offset[i] = offset[i] - startLoc + 4;
			}
		}
		
		if(startIndex == -1 && arrayLength == -1){
			for(int i = 0; i < count; i++){
				if(offset[i] == -1){
					result[i] = null;
				}else{
					_mem.in.reset();
					_mem.in.skip(offset[i]);
					int valueLen = _mem.getInt();
					_mem.skipBytes(4);
					int elementLen = _mem.getInt();
					if(elementDescriptor instanceof TByteFix)
						b = ((TByteFix)elementDescriptor).parseOneArrayElement(_mem.getByteData(elementLen));
					else
						b = ((TByteVar)elementDescriptor).parseOneArrayElement(_mem.getByteData(elementLen));
					_mem.skipBytes(valueLen - (12 + elementLen));
					result[i] = b;
				}
			}
		}else{
			int k = 0;
			for(int i = (int)startIndex; i < arrayLength; i++){
				if(offset[i] == -1){
					result[k] = null;
				}else{
					_mem.in.reset();
					_mem.in.skip(offset[i]);
					int valueLen = _mem.getInt();
					_mem.skipBytes(4);
					int elementLen = _mem.getInt();
					if(elementDescriptor instanceof TByteFix)
						b = ((TByteFix)elementDescriptor).parseOneArrayElement(_mem.getByteData(elementLen));
					else
						b = ((TByteVar)elementDescriptor).parseOneArrayElement(_mem.getByteData(elementLen));
					_mem.skipBytes(valueLen - (12 + elementLen));
					result[k] = b;
				}
				k++;
			}
		}
		return result;
	}
	
	
	// Set types
	
	/***
	 * getCharResultSet_ND:		copy the char elements of the array value to the buffer; RM format 
	 * @param isRange			copy only the elements from startIndex to arrayLength
	 * @param arg
	 * @param allIndexes		index of the first element
	 * @param startIndex
	 * @param arrayLength
	 * @param elementDataSize
	 * @throws Exception
	 */
	private void getCharResultSet_ND(boolean isRange, ArgType arg, Integer[] allIndexes, int startIndex, int arrayLength, int elementDataSize) throws Exception {
		//Copy all elements from arrayValue
		Object[] temp;
		temp = (Object[])this.arrayValue;
		String[] arrayOfValues = new String[temp.length];
		for(int i = 0; i < temp.length; i++)
			arrayOfValues[i] = (String)temp[i];
		
		//In case of generating result set function, available allocated memory may be reduced 
		if (isRange) {
			arrayOfValues =  Arrays.copyOfRange(arrayOfValues, startIndex, arrayLength);
		}
		//Allocate memory for the elements including their index headers in Row major order
		byte[] indexes = new byte[arrayOfValues.length*(2 + (4 * ((TArray)this.arrayDescriptor).numDimensions)) + arrayOfValues.length*(2 + elementDataSize)];
		this.buffer = ByteBuffer.wrap(indexes);
		
		//Copy each element into the buffer; after writing one element allIndexes is moved to the next element
		for (int k = 0; k < arrayOfValues.length; k++) {
			// allIndexes must already point at the first copied element; each element's header
			// carries its own index.
			toBytesND(this.buffer, arg, 4, arrayOfValues[k], allIndexes);
			//Move to the next element
			int i = indexToRMOffset(allIndexes);
			i++;
			allIndexes = RMOffsetToIndex(i);
		}
	}
		
	private void getByteResultSet_ND(boolean isRange, ArgType arg, Integer[] allIndexes, int startIndex, int arrayLength, int elementDataSize) throws Exception {
		//Extract byte[] from Object[] and save into byte[][]
		Object[] temp = (Object[])this.arrayValue;
		byte[][] arrayOfValues = new byte[temp.length][];
		for(int i = 0; i < temp.length; i++)
			arrayOfValues[i] = (byte[])temp[i];
		
		//In case of generating result set function, available allocated memory may be reduced 
		if (isRange) {
			arrayOfValues =  Arrays.copyOfRange(arrayOfValues, startIndex, arrayLength);
		}
		//Allocate memory for the elements including their index headers in Row major order
		byte[] indexes = new byte[arrayOfValues.length*(2 + (4 * ((TArray)this.arrayDescriptor).numDimensions)) + arrayOfValues.length*(2 + elementDataSize)];
		this.buffer = ByteBuffer.wrap(indexes);
		for (int k = 0; k < arrayOfValues.length; k++) {
			toBytesND(this.buffer, arg, 4, arrayOfValues[k], allIndexes);
			//Move to the next element
			int i = indexToRMOffset(allIndexes);
			i++;
			allIndexes = RMOffsetToIndex(i);
		}
	}
	
	/***
	 * 
	 * StringVar: 		2B + data
	 * @param buffer
	 * @param data
	 * @throws Exception
	 */
	private void toBytesVarCharElement(ByteBuffer buffer, Object data) throws Exception{
		TStringVar elementDescriptor = (TStringVar)((TArray)this.arrayDescriptor).elementDescriptor;
		int maxLen = elementDescriptor.getTypeInfo().getSize();
		short totalLen = 0;
		buffer.position(this.pos);
		// write null indicator and length information
		if(data == null){
			buffer.put((byte)1);// write nullability indicator
			buffer.limit(buffer.limit() - 4 - maxLen) ;
			this.pos += 1;
		}else{
			buffer.put((byte)0);

			int valueLen = elementDescriptor.getValueInBytes((String)data);
			// The first short counts the inner 2-byte length plus the data. For 5 bytes of value
			// it writes 7, then 5, then the 5 bytes.
			totalLen = (short)(valueLen + 2);

			buffer.putShort(totalLen);
			buffer.putShort((short)valueLen); 
			buffer.put(elementDescriptor.getByteBuffer(),0,valueLen);  
			// Shrinks the limit by the slack between the maximum and the actual length. This
			// relies on the allocation having reserved maxLen bytes for each element.
			buffer.limit(buffer.limit() - maxLen + valueLen) ;

			// pos advances by 1 indicator + 2 outer length + 2 inner length + valueLen, matching
			// the bytes written.
			this.pos += 3;
			this.pos += 2 + valueLen;
		}
	}
	
	/**
	 * 
	 * StringFix: 		2B + fixed-size data
	 * @param buffer
	 * @param data
	 * @throws Exception
	 */
	private void toBytesFixCharElement(ByteBuffer buffer, Object data) throws Exception{
		TStringFix elementDescriptor = (TStringFix)((TArray)this.arrayDescriptor).elementDescriptor;
		int totalLen = elementDescriptor.getTypeInfo().getSize();
		buffer.position(this.pos);
		// write null indicator and length information
		if(data == null){
			buffer.put((byte)1);
			// A null fixed element keeps only its indicator; the 2-byte length and the fixed-size
			// data are dropped from the limit.
			buffer.limit(buffer.limit() - 2 - totalLen) ;
			this.pos += 1;
		}else{	
			buffer.put((byte)0);

			buffer.putShort((short) elementDescriptor.getTypeInfo().getSize());
			elementDescriptor.getValueInBytes((String)data);
			// Writes the whole byte buffer held by the descriptor, not a length-bounded slice,
			// while pos advances by exactly the declared size.
			buffer.put(elementDescriptor.getByteBuffer());
			
			this.pos += 1;
			this.pos += 2;
			this.pos += totalLen;
		}
	}
	
	private void toBytesVarByteElement(ByteBuffer buffer, Object dataBytes) {
		int maxLen = ((TArray)this.arrayDescriptor).elementDescriptor.getTypeInfo().getSize();
		short totalLen = 0;
		buffer.position(this.pos);
		// write null indicator and length information
		if(dataBytes == null){
			buffer.put((byte)1);// write nullability indicator
			buffer.limit(buffer.limit() - 4 - maxLen) ;
			this.pos += 1;
		}else{
			buffer.put((byte)0);
			int len = ((byte[])dataBytes).length;
			totalLen = (short)(len + 2);
			buffer.putShort(totalLen);
			buffer.putShort((short)len);
			buffer.put((byte[]) dataBytes);
			// Same layout and limit arithmetic as a variable char element, taking the length from
			// the byte array itself.
			buffer.limit(buffer.limit() - maxLen + len) ;
			this.pos += 3;
			this.pos += 2 + len;
		}
	}
	
	private void toBytesFixByteElement(ByteBuffer buffer, Object dataBytes) {
		int totalLen = ((TArray)this.arrayDescriptor).elementDescriptor.getTypeInfo().getSize();
		buffer.position(this.pos);
		// write null indicator and length information
		if(dataBytes == null){
			buffer.put((byte)1);// write nullability indicator
			buffer.limit(buffer.limit() - 2 - totalLen) ;
			this.pos += 1;
		}else{
			buffer.put((byte)0);
			buffer.putShort((short) totalLen);
			// Writes the array as given, but pos advances by the declared size, so the data is
			// expected to be exactly totalLen bytes.
			buffer.put((byte[]) dataBytes);
			this.pos += 1;
			this.pos += 2;
			this.pos += totalLen;
		}
	}
	
	/**
	 * Initialize array value based on types
	 */
	private Object initArrayValue(int len) {
		Object obj = null;
		// A negative length returns Boolean false, not null, so callers must type-check the result
		// before casting.
		if (len < 0)
			return false;
		
		// The Java element type is chosen from the element's parcel type. Interval types are held
		// as String, and UDT and Period types as Struct.
		switch(((TArray)this.arrayDescriptor).elementDescriptor.getTypeInfo().getType()) {
			case PclbyteFix:
			case PclbyteVar:
				obj = new byte[len][];
				break;
			case PclcharFix:
			case PclcharVar:
				obj = new String[len];
				break;
			case Pclint8:
				obj = new Byte[len];
				break;
			case Pclint16:
				obj = new Short[len];
				break;
			case Pclint:
				obj = new Integer[len];
				break;
			case Pclint64:
				obj = new Long[len];
				break;
			case PclFloat:
				obj = new Double[len];
				break;
			case Pclansitime:
			case Pclansitimezone:
				obj = new java.sql.Time[len];
				break;
			// Pcltime, like an unknown type, yields null and leaves no array allocated.
			case Pcltime:
				obj = null;
				break;
			case Pclansitimestamp:
			case Pclansitimestampzone:
				obj = new java.sql.Timestamp[len];
				break;
			case Pcldate:
				obj = new Date[len];
				break;
			case PclInterval:
			case PclIntervalDay:
			case PclIntervalHour:
			case PclIntervalMin:
			case PclIntervalMon:
			case PclIntervalSec:
			case PclIntervalYear:
			case PclIntervalDTH:
			case PclIntervalDTM:
			case PclIntervalDTS:
			case PclIntervalHTM:
			case PclIntervalHTS:
			case PclIntervalMTS:
			case PclIntervalYTM:	
				obj = new String[len];
				break;
			case Pcldec:
				obj = new BigDecimal[len];
				break;
			case PclNumber:
				obj = new BigDecimal[len];
				break;
			case PclUdt:
				obj = new Struct[len];
				break;
			case PclPeriod:
				obj = new Struct[len];
				break;
			default:
				obj = null;
				break;
		}
		return obj;
	}

}
