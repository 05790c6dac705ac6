package com.pribedex.fnc;

import com.pribedex.fnc.data.DataType;
import com.pribedex.fnc.data.TArray;
import com.pribedex.fnc.data.TDecimal;
import com.pribedex.fnc.operator.ArrayResultSet;
import com.pribedex.fnc.operator.ReadRecord;
import com.pribedex.fnc.value.Value;
import java.io.IOException;
import java.io.Serializable;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Supplies the contents of an array value to SQL as rows. Each row pairs an element's index with
 * the element's value, and the rows are read from a byte buffer that this class fills.
 */
public class ArrayProvider implements Serializable {

	private DataType arrayDescriptor = null;
	private Object arrayValue = null;
	protected ByteBuffer buffer;
	private int pos = 0;
	private static final Logger log = LoggerFactory.getLogger(ArrayProvider.class);
	/**
	 * This is the declared size of the elementIndex column, which holds the index of a
	 * multi-dimensional element.
	 */
	private static int arrayNDMaxIndexSize = 75;

	public ResultSet get_ResultSet_nD(
			List<Integer> lowerBounds,
			List<Integer> upperBounds,
			boolean elementSubset) throws Exception {

		//Validation
		if (((TArray)arrayDescriptor).numDimensions <= 1)	{throw new SQLException("ArrayProvider.get_ResultSet_nD(List<Integer> lowerBounds, List<Integer> upperBounds, boolean elementSubset) cannot be called for 1-D Arrays.", "TS000", 9743);}

		//flatten the array into a 1-D list and keep it as arrayValue
		ArrayList<Object> arrList = new ArrayList<Object>();
		// The full array is fetched and flattened into one list. arrayValue is then overwritten
		// with that flat array, so the offsets computed below index straight into it.
		convertTo1DArray((Object[])get_Array(-1,-1), arrList);
		arrayValue = arrList.toArray();

		//Process
		Object data = null;
		ArgType elementType;
		elementType = ((TArray)arrayDescriptor).elementDescriptor.getTypeInfo().getType();

		/* 
		 * (STEP 1) Construct the column descriptors of the result set
		 */

		/*
		 * Example MTR of the returned RS
		 * cell text values
		 * col names: elementIndex, elementValue
		 * col types: PclIndex, PclByteFix
		 * col typesize: 75, <size of the arr element> 
		 */
		int outTypeSize = 0;
		String colNames[] = new String[2];
		UDFArg_t args_t[] = new UDFArg_t[2];
		Integer indexArrIn [] = null, indexArrOut [] = null;

		//Compute scope of the ND array
		indexArrIn = new Integer [((TArray)arrayDescriptor).numDimensions];
		indexArrOut = new Integer [((TArray)arrayDescriptor).numDimensions];
		if (!elementSubset) {
			// arrayScope holds the bounds in pairs, lower then upper, for each dimension in turn.
			// For example, a 2x3 array with scope {1,2,1,3} gives indexArrIn {1,1} and indexArrOut
			// {2,3}.
			for (int i= 0, j= 0; i < ((TArray)arrayDescriptor).numDimensions;  i++, j+=2) {
				indexArrIn[i] = ((TArray)arrayDescriptor).arrayScope[j];//lbound
				indexArrOut[i] = ((TArray)arrayDescriptor).arrayScope[j + 1];//ubound
			}
		} 
		else {
			for (int i = 0; i < ((TArray)arrayDescriptor).numDimensions; i++) {
				// Both lists must hold at least numDimensions entries, or get throws.
				indexArrIn[i] = lowerBounds.get(i); //lbound
				indexArrOut[i] = upperBounds.get(i); //ubound
			}
		}
		Integer mappedIndexIn [] = new Integer [indexArrIn.length];
		Integer mappedIndexOut [] = new Integer [indexArrOut.length];
		// The declared bounds are mapped before the start and end positions are turned into
		// offsets into the flat array.
		unmappedToMappedIndex(indexArrIn, mappedIndexIn, true);
		unmappedToMappedIndex(indexArrOut, mappedIndexOut, true);
		// This starts at the first index of the range. After each entry it is moved on by one flat
		// offset, so every entry is written with its own index.
		Integer[] currMappedIndex = mappedIndexIn;
		// The subset branches copy offsets from posStart up to, but not including, posEnd.
		int posStart = indexToRMOffset(mappedIndexIn);
		int posEnd = indexToRMOffset(mappedIndexOut);


		colNames[0] = new String("elementIndex");
		colNames[1] = new String("elementValue");
		args_t[0] = new UDFArg_t(ArgType.PclIndex		, arrayNDMaxIndexSize, 0, 0);
		args_t[1] = ((TArray)arrayDescriptor).elementDescriptor.getTypeInfo();

		/*
		 * (STEP 2) Serialize the selected elements with their indices into buffer
		 */
		switch (elementType) {
		// The buffer sizes below give each entry a 2-byte index count, then 4 bytes per dimension,
		// then a 1-byte null flag, then the value.
		case PclcharFix:
			// For fixed-length text, the value size is the element size plus 1 byte for the null
			// flag.
			getCharResultSet_ND(elementSubset, elementType, currMappedIndex, posStart, posEnd, ((TArray)arrayDescriptor).elementDescriptor.getTypeInfo().getSize() + 1);
			break;
		case PclcharVar:
			// For variable-length text, the value size is the element size plus 2 bytes for the
			// length and 1 byte for the null flag.
			getCharResultSet_ND(elementSubset, elementType, currMappedIndex, posStart, posEnd, ((TArray)arrayDescriptor).elementDescriptor.getTypeInfo().getSize() + 2 + 1);
			break;
		case PclbyteFix:
			getByteResultSet_ND(elementSubset, elementType, currMappedIndex, posStart, posEnd, ((TArray)arrayDescriptor).elementDescriptor.getTypeInfo().getSize() + 1);
			break;
		case PclbyteVar:
			getByteResultSet_ND(elementSubset, elementType, currMappedIndex, posStart, posEnd, ((TArray)arrayDescriptor).elementDescriptor.getTypeInfo().getSize() + 2 + 1);
			break;
		case PclFloat	:
			data = null;
			Object[] oArray1 = (Object[]) arrayValue;
			Double[] dArray1 = new Double [oArray1.length];
			for (int i = 0; i < oArray1.length; i++)	{dArray1[i] = (Double)oArray1[i];}
			Double[] entrySet1;
			if (elementSubset) {
				entrySet1 = new Double[posEnd - posStart];
				for (int i = posStart, j = 0; i < posEnd; i++, j++)	{entrySet1[j] = dArray1[i];}
			}
			else {entrySet1 = dArray1;}
			// Each entry takes 2 + 4*numDimensions bytes for its index plus 9 bytes for the flag
			// and the 8-byte double. For a 2-D array that is 10 + 9 = 19 bytes per entry.
			buffer = ByteBuffer.wrap(new byte [(2 + 4 * ((TArray)arrayDescriptor).numDimensions) * entrySet1.length + 9 * entrySet1.length]);
			for (int i = 0; i < entrySet1.length; i++) {
				toBytesND(buffer, elementType, 8, entrySet1[i], mappedToUnmappedIndex(currMappedIndex));
				// The next index is found by converting the current index to a flat offset, adding
				// one, and converting back.
				int posPre = indexToRMOffset(currMappedIndex);
				currMappedIndex = RMOffsetToIndex(posPre + 1);
			}
			break;
		case PclNumber	:
			// NUMBER values are written at a fixed 24 bytes, and the result column is resized to
			// match.
			outTypeSize = 24;
			args_t[1].setSize(outTypeSize);
			data = null;
			Object[] oArray = (Object[]) arrayValue;
			BigDecimal[] vArray = new BigDecimal [oArray.length];
			for (int i = 0; i < oArray.length; i++)	{vArray[i] = (BigDecimal)oArray[i];}
			BigDecimal[] entrySet;
			if (elementSubset) {
				entrySet = new BigDecimal[posEnd - posStart];
				for (int i = posStart, j = 0; i < posEnd; i++, j++) {entrySet[j] = vArray[i];}
			}
			else {entrySet = vArray;}
			// Each NUMBER entry adds 3 bytes on top of the 24-byte value, as in the DECIMAL case.
			buffer = ByteBuffer.wrap(new byte [(2 + 4 * ((TArray)arrayDescriptor).numDimensions) * entrySet.length + (3 + outTypeSize) * entrySet.length]);
			for (int i = 0; i < entrySet.length; i++) {
				toBytesND(buffer, elementType, outTypeSize, entrySet[i], mappedToUnmappedIndex(currMappedIndex));
				int posPre = indexToRMOffset(currMappedIndex);
				currMappedIndex = RMOffsetToIndex(posPre + 1);
			}
			break;
		case Pclint		:
			data = null;
			Object[] oArray7 = (Object[]) arrayValue;
			Integer[] dArray7 = new Integer[oArray7.length];
			for (int i = 0; i < oArray7.length; i++)	{dArray7[i] = (Integer)oArray7[i];}
			Integer[] entrySet7;
			if (elementSubset) {
				entrySet7 = new Integer[posEnd - posStart];
				for (int i = posStart, j = 0; i < posEnd; i++, j++)	{entrySet7[j] = dArray7[i];}
			}
			else {entrySet7 = dArray7;}
			buffer = ByteBuffer.wrap(new byte [(2 + 4 * ((TArray)arrayDescriptor).numDimensions) * entrySet7.length + 5 * entrySet7.length]);
			for (int i = 0; i < entrySet7.length; i++) {toBytesND(buffer, elementType, 4, entrySet7[i], mappedToUnmappedIndex(currMappedIndex));	int posPre = indexToRMOffset(currMappedIndex); currMappedIndex = RMOffsetToIndex(posPre + 1);}
			break;
		case Pclint16	:
			data = null;
			Object[] oArray8 = (Object[]) arrayValue;
			Short[] dArray8 = new Short[oArray8.length];
			for (int i = 0; i < oArray8.length; i++)	{dArray8[i] = (Short)oArray8[i];}
			Short[] entrySet8;
			if (elementSubset) {
				entrySet8 = new Short[posEnd - posStart];
				for (int i = posStart, j = 0; i < posEnd; i++, j++)	{entrySet8[j] = dArray8[i];}
			}
			else {entrySet8 = dArray8;}
			buffer = ByteBuffer.wrap(new byte [(2 + 4 * ((TArray)arrayDescriptor).numDimensions) * entrySet8.length + 3 * entrySet8.length]);			
			for (int i = 0; i < entrySet8.length; i++) {toBytesND(buffer, elementType, 2, entrySet8[i], mappedToUnmappedIndex(currMappedIndex));	int posPre = indexToRMOffset(currMappedIndex); currMappedIndex = RMOffsetToIndex(posPre + 1);}
			break;
		case Pclint64	:
			data = null;
			Object[] oArray2 = (Object[]) arrayValue;
			Long[] dArray2 = new Long [oArray2.length];
			for (int i = 0; i < oArray2.length; i++)	{dArray2[i] = (Long)oArray2[i];}
			Long[] entrySet2;
			if (elementSubset) {
				entrySet2 = new Long[posEnd - posStart];
				for (int i = posStart, j = 0; i < posEnd; i++, j++)	{entrySet2[j] = dArray2[i];}
			}
			else {entrySet2 = dArray2;}
			buffer = ByteBuffer.wrap(new byte [(2 + 4 * ((TArray)arrayDescriptor).numDimensions) * entrySet2.length + (UDFParmPassMem.CLongSz + 1) * entrySet2.length]);
			for (int i = 0; i < entrySet2.length; i++) {toBytesND(buffer, elementType, UDFParmPassMem.CLongSz, entrySet2[i], mappedToUnmappedIndex(currMappedIndex));	int posPre = indexToRMOffset(currMappedIndex); currMappedIndex = RMOffsetToIndex(posPre + 1);}
			break;
		case Pclint8	:
			data = null;
			Object[] oArray9 = (Object[]) arrayValue;
			Byte[] dArray9 = new Byte[oArray9.length];
			for (int i = 0; i < oArray9.length; i++)	{dArray9[i] = (Byte)oArray9[i];}
			Byte[] entrySet9;
			if (elementSubset) {
				entrySet9 = new Byte[posEnd - posStart];
				for (int i = posStart, j = 0; i < posEnd; i++, j++)	{entrySet9[j] = dArray9[i];}
			}
			else {entrySet9 = dArray9;}
			buffer = ByteBuffer.wrap(new byte [(2 + 4 * ((TArray)arrayDescriptor).numDimensions) * entrySet9.length + 2 * entrySet9.length]);
			for (int i = 0; i < entrySet9.length; i++) {toBytesND(buffer, elementType, 1, entrySet9[i], mappedToUnmappedIndex(currMappedIndex));	int posPre = indexToRMOffset(currMappedIndex); currMappedIndex = RMOffsetToIndex(posPre + 1);}
			break;
		case Pcldate	:
			// Dates are exposed as a 4-byte column, whatever the element descriptor says.
			args_t[1] = new UDFArg_t(elementType, 4, 0, 0);
			data = null;
			Object[] oArray3 = (Object[]) arrayValue;
			Date[] dArray3 = new Date [oArray3.length];
			for (int i = 0; i < oArray3.length; i++) {dArray3[i] = (Date)oArray3[i];}
			Date[] entrySet3;
			if (elementSubset) {
				entrySet3 = new Date[posEnd - posStart];
				for (int i = posStart, j = 0; i < posEnd; i++, j++) {
					entrySet3[j] = dArray3[i];
				}
			}
			else {entrySet3 = dArray3;}
			buffer = ByteBuffer.wrap(new byte [(2 + 4 * ((TArray)arrayDescriptor).numDimensions) * entrySet3.length + 5 * entrySet3.length]);
			for (int i = 0; i < entrySet3.length; i++) {
				toBytesND(buffer, elementType, 4, entrySet3[i], mappedToUnmappedIndex(currMappedIndex));
				int posPre = indexToRMOffset(currMappedIndex);
				currMappedIndex = RMOffsetToIndex(posPre + 1);
			}
			break;
		case Pcldec	:
			// The DECIMAL byte width comes from the element's precision. Both the column size and
			// the per-entry buffer space use it.
			outTypeSize = TDecimal.getLength(args_t[1].getPrecision());
			args_t[1].setSize(outTypeSize);
			data = null;
			Object[] oArray4 = (Object[]) arrayValue;
			BigDecimal[] vArray4 = new BigDecimal [oArray4.length];
			for (int i = 0; i < oArray4.length; i++)	{vArray4[i] = (BigDecimal)oArray4[i];}
			BigDecimal[] entrySet4;
			if (elementSubset) {
				entrySet4 = new BigDecimal[posEnd - posStart];
				for (int i = posStart, j = 0; i < posEnd; i++, j++) {entrySet4[j] = vArray4[i];}
			}
			else {entrySet4 = vArray4;}
			buffer = ByteBuffer.wrap(new byte [(2 + 4 * ((TArray)arrayDescriptor).numDimensions) * entrySet4.length + (3 + outTypeSize) * entrySet4.length]);
			for (int i = 0; i < entrySet4.length; i++) {
				toBytesND(buffer, elementType, outTypeSize, entrySet4[i], mappedToUnmappedIndex(currMappedIndex));
				int posPre = indexToRMOffset(currMappedIndex);
				currMappedIndex = RMOffsetToIndex(posPre + 1);
			}
			break;
		case PclIntervalYear	: 
		case PclIntervalMon		:
		case PclIntervalDay		:
		case PclIntervalHour	:
		case PclIntervalMin		:
		case PclIntervalSec		:
		case PclInterval		: 
		case PclIntervalYTM		: 
		case PclIntervalDTH		: 
		case PclIntervalDTM		: 
		case PclIntervalDTS		: 
		case PclIntervalHTM		: 
		case PclIntervalHTS		: 
		case PclIntervalMTS		: 
			// The size depends on the interval's range code.
			switch (((TArray)arrayDescriptor).elementDescriptor.getTypeInfo().getRange()) {
			case 0 	:
			case 17	:
			case 34	:
			case 51	:
			case 68	: outTypeSize = 2;
			case 1	:
			case 35	:
			case 52	: outTypeSize = 4;
			case 36	: outTypeSize = 8;
			case 37	: outTypeSize = 10;
			case 53	: outTypeSize = 8;
			case 69	:
			case 85	: outTypeSize = 6;	break;
			default	: break;
			}
			outTypeSize = 0;
			args_t[1] = new UDFArg_t(elementType, outTypeSize, 0, 0);
			data = null;
			Object[] oArray5 = (Object[]) arrayValue;
			String[] dArray5 = new String [oArray5.length];
			for (int i = 0; i < oArray5.length; i++) {dArray5[i] = (String)oArray5[i];}
			String[] entrySet5;
			if (elementSubset) {
				entrySet5 = new String[posEnd - posStart];
				for (int i = posStart, j = 0; i < posEnd; i++, j++) {entrySet5[j] = dArray5[i];}
			}
			else {entrySet5 = dArray5;}
			// The space for each interval entry follows from outTypeSize as it stands at this
			// point.
			buffer = ByteBuffer.wrap(new byte [(2 + 4 * ((TArray)arrayDescriptor).numDimensions) * entrySet5.length + (outTypeSize + 1) * entrySet5.length]);
			for (int i = 0; i < entrySet5.length; i++) {
				toBytesND(buffer, elementType, outTypeSize, entrySet5[i], mappedToUnmappedIndex(currMappedIndex));
				int posPre = indexToRMOffset(currMappedIndex);
				currMappedIndex = RMOffsetToIndex(posPre + 1);
			}
			break;
		case Pclansitime		:
			// TIME is written as 6 bytes, TIMESTAMP as 10, TIME WITH ZONE as 8 and TIMESTAMP WITH
			// ZONE as 12. Each entry also takes 1 more byte for the null flag.
			outTypeSize = 6;
			args_t[1] = new UDFArg_t(elementType, outTypeSize, 0, 0);
			data = null;
			Object[] oArray11 = (Object[]) arrayValue;
			java.sql.Time[] tOArray11 = new java.sql.Time[oArray11.length];
			for (int i = 0; i < oArray11.length; i++) {tOArray11[i] = (java.sql.Time)oArray11[i];}
			java.sql.Time[] entrySet11;
			if (elementSubset) {
				entrySet11 = new java.sql.Time[posEnd - posStart];
				for (int i = posStart, j = 0; i < posEnd; i++, j++) {entrySet11[j] = tOArray11[i];}
			}
			else {entrySet11 = tOArray11;}
			buffer = ByteBuffer.wrap(new byte [(2 + 4 * ((TArray)arrayDescriptor).numDimensions) * entrySet11.length + (outTypeSize + 1) * entrySet11.length]);
			for (int i = 0; i < entrySet11.length; i++) {
				toBytesND(buffer, elementType, outTypeSize, entrySet11[i], mappedToUnmappedIndex(currMappedIndex));
				int posPre = indexToRMOffset(currMappedIndex);
				currMappedIndex = RMOffsetToIndex(posPre + 1);
			}
			break;
		case Pclansitimestamp	:
			outTypeSize = 10;
			args_t[1] = new UDFArg_t(elementType, outTypeSize, 0, 0);
			data = null;
			Object[] oArray13 = (Object[]) arrayValue;
			java.sql.Timestamp[] tOArray13 = new java.sql.Timestamp[oArray13.length];
			for (int i = 0; i < oArray13.length; i++) {tOArray13[i] = (java.sql.Timestamp)oArray13[i];}
			java.sql.Timestamp[] entrySet13;
			if (elementSubset) {
				entrySet13 = new java.sql.Timestamp[posEnd - posStart];
				for (int i = posStart, j = 0; i < posEnd; i++, j++) {entrySet13[j] = tOArray13[i];}
			}
			else {entrySet13 = tOArray13;}
			buffer = ByteBuffer.wrap(new byte [(2 + 4 * ((TArray)arrayDescriptor).numDimensions) * entrySet13.length + (outTypeSize + 1) * entrySet13.length]);
			for (int i = 0; i < entrySet13.length; i++) {
				toBytesND(buffer, elementType, outTypeSize, entrySet13[i], mappedToUnmappedIndex(currMappedIndex));
				int posPre = indexToRMOffset(currMappedIndex);
				currMappedIndex = RMOffsetToIndex(posPre + 1);
			}
			break;
		case Pclansitimezone	:
			outTypeSize = 8;
			args_t[1] = new UDFArg_t(elementType, outTypeSize, 0, 0);
			data = null;
			Object[] oArray12 = (Object[]) arrayValue;
			java.sql.Time[] tzOArray12 = new java.sql.Time[oArray12.length];
			for (int i = 0; i < oArray12.length; i++) {tzOArray12[i] = (java.sql.Time)oArray12[i];}
			java.sql.Time[] entrySet12;
			if (elementSubset) {
				entrySet12 = new java.sql.Time[posEnd - posStart];
				for (int i = posStart, j = 0; i < posEnd; i++, j++)	{entrySet12[j] = tzOArray12[i];}
			}
			else {entrySet12 = tzOArray12;}
			buffer = ByteBuffer.wrap(new byte [(2 + 4 * ((TArray)arrayDescriptor).numDimensions) * entrySet12.length + (outTypeSize + 1) * entrySet12.length]);
			for (int i = 0; i < entrySet12.length; i++) {
				toBytesND(buffer, elementType, outTypeSize, entrySet12[i], mappedToUnmappedIndex(currMappedIndex));
				int posPre = indexToRMOffset(currMappedIndex);
				currMappedIndex = RMOffsetToIndex(posPre + 1);
			}
			break;
		case Pclansitimestampzone	:
			outTypeSize = 12;
			args_t[1] = new UDFArg_t(elementType, outTypeSize, 0, 0);
			data = null;
			Object[] oArray14 = (Object[]) arrayValue;
			java.sql.Timestamp[] tzOArray14 = new java.sql.Timestamp[oArray14.length];
			for (int i = 0; i < oArray14.length; i++) {tzOArray14[i] = (java.sql.Timestamp)oArray14[i];}
			java.sql.Timestamp[] entrySet14;
			if (elementSubset) {
				entrySet14 = new java.sql.Timestamp[posEnd-posStart];
				for (int i = posStart, j = 0; i < posEnd; i++, j++)	{entrySet14[j] = tzOArray14[i];}
			}
			else {entrySet14 = tzOArray14;}
			buffer = ByteBuffer.wrap(new byte [(2 + 4 * ((TArray)arrayDescriptor).numDimensions) * entrySet14.length + (outTypeSize + 1) * entrySet14.length]);
			for (int i = 0; i < entrySet14.length; i++) {
				toBytesND(buffer, elementType, outTypeSize, entrySet14[i], mappedToUnmappedIndex(currMappedIndex));
				int posPre = indexToRMOffset(currMappedIndex);
				currMappedIndex = RMOffsetToIndex(posPre+1);
			}
			break;
		case PclPeriod 		: 
		case PclUdt			: 
			data = null;
			Object[] oArrayS = (Object[]) arrayValue;
			Struct[] dArrayS = new Struct[oArrayS.length];
			for (int i = 0; i < oArrayS.length; i++) {dArrayS[i] = (Struct)oArrayS[i];}
			Struct[] entrySetS;
			if (elementSubset) {
				entrySetS = new Struct[posEnd - posStart];
				for (int i = posStart, j = 0; i < posEnd; i++, j++) {entrySetS[j] = dArrayS[i];}
			}
			else {entrySetS = dArrayS;}
			// UDT and PERIOD values have no fixed size, so the buffer is sized from the serialized
			// length of every entry. The index part is counted here, 3 bytes per entry are added
			// for the flag and the length, and then the serialized bytes themselves.
			int bufsiz = entrySetS.length * (2 + 4 * ((TArray)arrayDescriptor).numDimensions);
			//Calculate the buffer size to hold all entries.
			int udtSize = 0;
			// Each value is serialized here to measure it and again when it is written below. Both
			// passes must give the same length, or the buffer will not fit the data.
			for (int i = 0; i < entrySetS.length; i++) {udtSize += StructProvider.serializeObject(entrySetS[i]).length;}
			buffer = ByteBuffer.allocate(bufsiz + udtSize + entrySetS.length * 3);

			byte [] temp_udt;
			// Here pos is the write cursor for this buffer. It is reset again before the rows are
			// read.
			pos = 0;
			for (int i = 0; i < entrySetS.length; i++) {
				//Order in buffer: index count, indices, null flag, value length, value
				buffer.position(pos);
				// The index count is the number of dimensions, stored as a short.
				short entryLen = (short) currMappedIndex.length;
				buffer.putShort(entryLen);
				pos += 2;
				buffer.position(pos);
				for (int j = 0; j < ((TArray)arrayDescriptor).numDimensions; j++) {buffer.putInt(mappedToUnmappedIndex(currMappedIndex)[j]);}
				pos += 4 * ((TArray)arrayDescriptor).numDimensions; 

				temp_udt = StructProvider.serializeObject(entrySetS[i]);
				// The flag is 1 for a null entry and 0 otherwise. The serialized bytes and their
				// length are written in either case.
				buffer.put((byte) (entrySetS[i] == null ? 1 : 0));
				// The length is cast to a short, so a serialized value must fit in a signed 16-bit
				// count.
				buffer.putShort((short)temp_udt.length);
				buffer.put(temp_udt);
				// Adds the value bytes, the 2-byte length and the 1-byte flag.
				pos += temp_udt.length + 2 + 1;

				int posPre = indexToRMOffset(currMappedIndex);
				currMappedIndex = RMOffsetToIndex(posPre+1);
			}
			break;
		default			: break;
		}
		// The shared cursor returns to the start of the buffer so that reading begins with the
		// first entry.
		pos = 0;
		return new ArrayResultSet(args_t, colNames, new ReadRecord() {

			@Override
			public boolean next(Value[] row, int maxLength, Value[] reuse) throws SQLException {
				try {
					return readRow(row);
				} catch (SemaphoreError e) {
					throw new TeradataSqlException("ERROR", "internal error, ");
				} catch (IOException e) {
					log.error("", e);
					throw new TeradataSqlException("ERROR", "internal error, ");
				} catch (IllegalArgumentException e) {
					throw new TeradataSqlException("ERROR", e.getMessage());
				}
			}

			@Override
			public boolean first(int maxLength) throws SQLException {
				// Repositioning to the first row is not supported.
				throw new UnsupportedOperationException();
			}

			@Override
			public boolean nextBlock(Value[] row, int maxRows, byte[] blockMap, int maxLength, int[] rowCount)
					throws SQLException {
				// Block reads are not supported and always report no rows.
				return false;
			}

			@Override
			public boolean next(Value[] row, int maxLength, byte[] blockMap, int maxRows, int[] rowCount)
					throws SQLException {
				return false;
			}
		});
	}

}
