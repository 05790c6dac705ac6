package com.pribedex.fnc;

import com.pribedex.fnc.data.DataType;
import com.pribedex.fnc.data.TArray;
import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.List;

public class ArrayProvider implements Serializable {

	private DataType arrayDescriptor = null;

	private Object arrayValue = null;

	
	/**
	 * Set Array Value for nD dimension(n > 1)
	 * 
	 * @param value
	 *            - Native JAVA type object, used to hold the value of Array
	 *            object.
	 * @param startIndex
	 *            - Starting indices list of array attribute
	 * @param count
	 *            - Fetch count of array attribute
	 * @throws TeradataSqlException
	 *             - SqlState 39001: In case of modification attempted with
	 *             invalid indices
	 */
	public void set_Array_nD(Object value, List<Integer> startIndex,
			List<Integer> count) throws SQLException {

		// The descriptor must be a TArray here; any other DataType makes this cast throw
		// ClassCastException.
		TArray arrayRef = (TArray) this.arrayDescriptor;
		int RMOffset = 0;
		int nD = arrayRef.numDimensions;
		Object tJavaVal = null;

		ArgType tReflect = arrayRef.elementDescriptor.getTypeInfo()
				.getType();

		Integer[] indices = new Integer[nD];
		Integer[] tLimit = new Integer[nD];
		Integer[] mTLimit = new Integer[nD];
		Integer[] targetIndices = new Integer[nD];

		// A -1 anywhere in either list means the whole array is being supplied, so the value
		// replaces the stored array as is, with no index mapping or bounds check.
		if (startIndex.contains(-1) || count.contains(-1)) {
			this.arrayValue = value;
			return;
		}

		for (int i = 0; i < nD; i++) {
			tLimit[i] = startIndex.get(i);
			mTLimit[i] = count.get(i);
		}

		/* To get row major offset */
		unmappedToMappedIndex(mTLimit, targetIndices, true);

		RMOffset = indexToRMOffset(targetIndices);
		RMOffset++;

		// Only arrays of two or more dimensions are handled here; a one-dimensional descriptor
		// fails, but only after the offset has already been computed.
		if (nD == 1)
			throw new SQLException();

		
		// Position in the flat input array; it advances once per visited index, so value must hold
		// the elements in the same order that nextIndex walks them.
		int ind = 0;
		switch (tReflect) {
		case Pcldate:
			 {
				Date[] tVal = (Date[]) value;
				// The backing array is allocated only on the first call; later calls write into
				// the existing array, so its size stays fixed by the first call's counts.
				if (this.arrayValue == null)
					tJavaVal = this.arrayValue = new Date[RMOffset];
				else
					tJavaVal = (Date[]) this.arrayValue;
				// The do-while loop always writes at least one element, the one at the start
				// indices, before nextIndex reports whether more remain.
				do {
					unmappedToMappedIndex(tLimit, indices, true);
					((Date[]) tJavaVal)[indexToRMOffset(indices)] = tVal[ind];
					ind++;
				} while (nextIndex(tLimit, tLimit, startIndex, count) == 0);
			}
			break;

		case Pcldec:
			BigDecimal[] tVal = (BigDecimal[]) value;
			if (this.arrayValue == null)
				tJavaVal = this.arrayValue = new BigDecimal[RMOffset];
			else
				tJavaVal = (BigDecimal[]) this.arrayValue;
			do {
				unmappedToMappedIndex(tLimit, indices, true);
				((BigDecimal[]) tJavaVal)[indexToRMOffset(indices)] = tVal[ind];
				ind++;
			} while (nextIndex(tLimit, tLimit, startIndex, count) == 0);

			break;

		// All interval types are stored as their String form.
		case PclInterval:
		case PclIntervalYear:
		case PclIntervalMon:
		case PclIntervalDay:
		case PclIntervalHour:
		case PclIntervalMin:
		case PclIntervalSec:
		case PclIntervalYTM:
		case PclIntervalDTS:
		case PclIntervalDTM:
		case PclIntervalDTH:
		case PclIntervalHTS:
		case PclIntervalHTM:
		case PclIntervalMTS: {

			String[] sVal = (String[]) value;
			if (this.arrayValue == null) {
				tJavaVal = this.arrayValue = new String[RMOffset];
			} else {
				tJavaVal = (String[]) this.arrayValue;
			}
			do {
				unmappedToMappedIndex(tLimit, indices, true);
				((String[]) tJavaVal)[indexToRMOffset(indices)] = sVal[ind];
				ind++;
			} while (nextIndex(tLimit, tLimit, startIndex, count) == 0);
		}
			
			break;

		case Pclansitime: {
			Time[] timeVal = (Time[]) value;
			if (this.arrayValue == null) {
				tJavaVal = this.arrayValue = new Time[RMOffset];
			} else {
				tJavaVal = (Time[]) this.arrayValue;
			}

			do {
				unmappedToMappedIndex(tLimit, indices, true);
				((Time[]) tJavaVal)[indexToRMOffset(indices)] = timeVal[ind];
				ind++;
			} while (nextIndex(tLimit, tLimit, startIndex, count) == 0);
		}
			break;

		case Pclansitimezone: {
			Time[] timeZoneVal = (Time[]) value;
			if (this.arrayValue == null) {
				tJavaVal = this.arrayValue = new Time[RMOffset];
			} else {
				tJavaVal = (Time[]) this.arrayValue;
			}
			do {
				unmappedToMappedIndex(tLimit, indices, true);
				((Time[]) tJavaVal)[indexToRMOffset(indices)] = timeZoneVal[ind];
				ind++;
			} while (nextIndex(tLimit, tLimit, startIndex, count) == 0);
		}
			break;

		case Pclansitimestamp: {
			Timestamp[] timeStampVal = (Timestamp[]) value;
			if (this.arrayValue == null) {
				tJavaVal = this.arrayValue = new Timestamp[RMOffset];
			} else {
				tJavaVal = (Timestamp[]) this.arrayValue;
			}
			do {
				unmappedToMappedIndex(tLimit, indices, true);
				((Timestamp[]) tJavaVal)[indexToRMOffset(indices)] = timeStampVal[ind];
				ind++;
			} while (nextIndex(tLimit, tLimit, startIndex, count) == 0);
		}
			break;

		case Pclansitimestampzone: {
			Timestamp[] timestampZoneVal = (Timestamp[]) value;
			if (this.arrayValue == null) {
				tJavaVal = this.arrayValue = new Timestamp[RMOffset];
			} else {
				tJavaVal = (Timestamp[]) this.arrayValue;
			}

			do {
				unmappedToMappedIndex(tLimit, indices, true);
				((Timestamp[]) tJavaVal)[indexToRMOffset(indices)] = timestampZoneVal[ind];
				ind++;
			} while (nextIndex(tLimit, tLimit, startIndex, count) == 0);
		}

			break;

		// Period and UDT values share one representation as Struct elements.
		case PclPeriod:
		case PclUdt: {
			Struct[] structVal = (Struct[]) value;
			if (this.arrayValue == null) {
				tJavaVal = this.arrayValue = new Struct[RMOffset];
			} else {
				tJavaVal = (Struct[]) this.arrayValue;
			}
			do {
				unmappedToMappedIndex(tLimit, indices, true);
				((Struct[]) tJavaVal)[indexToRMOffset(indices)] = structVal[ind];
				ind++;
			} while (nextIndex(tLimit, tLimit, startIndex, count) == 0);
		}
			break;

		// Only the byte cases check bounds before writing; a mapped offset outside the declared
		// element count, or an input shorter than the walk, raises SqlState 39001.
		case PclbyteFix:
		case PclbyteVar:
		{
			if (this.arrayValue == null) {
				tJavaVal = this.arrayValue = new byte[RMOffset][];
			}
			else
				tJavaVal = this.arrayValue;

			int tmpind = 0;
			do {
				unmappedToMappedIndex(tLimit, indices, true);
				tmpind = indexToRMOffset(indices);
				if (tmpind >= arrayRef.totalNumElements
						|| ind >= ((byte[][]) value).length || tmpind < 0) {
					throw new TeradataSqlException("39001", 
						"The indices in Array.setArray_nD() are not correct.");
				}
				// The element being replaced is read but not used further.
				byte[] tmpbyte = (byte[]) ((Object[]) tJavaVal)[tmpind];
				((Object[]) tJavaVal)[tmpind] = (byte[]) ((Object[]) value)[ind];
				ind++;
			} while (nextIndex(tLimit, tLimit, startIndex, count) == 0);
		}
			break;

		case PclcharFix:
		case PclcharVar: {
			if (this.arrayValue == null) {
				tJavaVal = this.arrayValue = new String[RMOffset];
			} else {
				tJavaVal = this.arrayValue;
			}
			int tmpind = 0;
			do {
				unmappedToMappedIndex(tLimit, indices, true);
				tmpind = indexToRMOffset(indices);
				// The previous string at this slot is read but not used further.
				String tmpStr = (String) ((Object[]) tJavaVal)[tmpind];
				((Object[]) tJavaVal)[tmpind] = (String) ((Object[]) value)[ind];
				ind++;
			} while (nextIndex(tLimit, tLimit, startIndex, count) == 0);
		}
			break;
			

		case Pclint8:
		{
			Byte[] b8Val = (Byte[]) value;
			if (this.arrayValue == null) {
				tJavaVal = this.arrayValue = new Byte[RMOffset];
			} else
				tJavaVal = (Byte[]) this.arrayValue;
			do {
				unmappedToMappedIndex(tLimit, indices, true);
				((Byte[]) tJavaVal)[indexToRMOffset(indices)] = b8Val[ind];
				ind++;
			} while (nextIndex(tLimit, tLimit, startIndex, count) == 0);
		}
			break;

		case Pclint16:
		{
			Short[] int16Val = (Short[]) value;
			if (this.arrayValue == null) {
				tJavaVal = this.arrayValue = new Short[RMOffset];
			} else
				tJavaVal = (Short[]) this.arrayValue;
			do {
				unmappedToMappedIndex(tLimit, indices, true);
				((Short[]) tJavaVal)[indexToRMOffset(indices)] = int16Val[ind];
				ind++;
			} while (nextIndex(tLimit, tLimit, startIndex, count) == 0);
		}
			break;
			
		case PclFloat:
		{
			Double[] dVal = (Double[]) value;
			if (this.arrayValue == null) {
				tJavaVal = this.arrayValue = new Double[RMOffset];
			} else
				tJavaVal = (Double[]) this.arrayValue;

			do {
				unmappedToMappedIndex(tLimit, indices, true);
				((Double[]) tJavaVal)[indexToRMOffset(indices)] = dVal[ind];
				ind++;
			} while (nextIndex(tLimit, tLimit, startIndex, count) == 0);
		}
			break;

		case Pclint:
		{
			Integer[] int32Val = (Integer[]) value;
			if (this.arrayValue == null) {
				tJavaVal = this.arrayValue = new Integer[RMOffset];
			} else
				tJavaVal = (Integer[]) this.arrayValue;
			do {
				unmappedToMappedIndex(tLimit, indices, true);
				((Integer[]) tJavaVal)[indexToRMOffset(indices)] = int32Val[ind];
				ind++;
			} while (nextIndex(tLimit, tLimit, startIndex, count) == 0);
		}
			break;
			
		case PclNumber:
		{
			BigDecimal[] numVal = (BigDecimal[]) value;
			if (this.arrayValue == null)
				tJavaVal = this.arrayValue = new BigDecimal[RMOffset];
			else
				tJavaVal = (BigDecimal[]) this.arrayValue;

			do {
				unmappedToMappedIndex(tLimit, indices, true);
				((BigDecimal[]) tJavaVal)[indexToRMOffset(indices)] = numVal[ind];
				ind++;
			} while (nextIndex(tLimit, tLimit, startIndex, count) == 0);
		}
			break;
			
		case Pclint64: {
			Long[] int64Val = (Long[]) value;
			if (this.arrayValue == null) {
				tJavaVal = this.arrayValue = new Long[RMOffset];
			} else
				tJavaVal = (Long[]) this.arrayValue;

			do {
				unmappedToMappedIndex(tLimit, indices, true);
				((Long[]) tJavaVal)[indexToRMOffset(indices)] = int64Val[ind];
				ind++;
			} while (nextIndex(tLimit, tLimit, startIndex, count) == 0);
		}
			break;

		// Element types not listed here leave the stored array unchanged without raising an error.
		default:
			break;
		}

		// Only the local alias is cleared; the field arrayValue keeps the filled array.
		tJavaVal = null;
	}

	
}
