package com.pribedex.fnc;

import com.pribedex.fnc.data.DataType;
import com.pribedex.fnc.data.TArray;
import com.pribedex.fnc.operator.ArrayResultSet;
import com.pribedex.fnc.operator.ReadRecord;
import com.pribedex.fnc.value.Value;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ArrayProvider implements Serializable{
    
	private DataType arrayDescriptor = null;
	private Object arrayValue = null;
    protected ByteBuffer buffer;
	private transient FNCSecInt fnc = null;
	private transient int handle;
	private int pos = 0;
	
	private static final Logger log = LoggerFactory.getLogger(ArrayProvider.class);
	
	private Object get_in_elements_FNC(long elementIndex, int numElements) throws Exception{
		long resArraySize = 0;
		Object resArrayObject = null;
		
		
		// An index range is only honoured for 1-D arrays; any range on an N-D array returns null
		// instead of elements.
		if (((TArray) arrayDescriptor).numDimensions > 1) {
			if ((elementIndex > -1) || (numElements > -1)) {
				return null;
			}
		}

		// Output-only arrays have no input to read, so the value already held is returned
		// unchanged.
		if (arrayDescriptor.getTypeInfo().isOutputOnly()){
			return arrayValue;
		}
		
		int[] lenPerDimension = new int[10];
		int[] totalNumAElems = new int[1];
		int[] elemCountPerDim = new int[5];

		// A range is used only when both the index and the count are given; -1 in either means the
		// whole array.
		if ( (((TArray) arrayDescriptor).numDimensions == 1) && ((elementIndex != -1) && (numElements != -1))){
			lenPerDimension[0] = (int) elementIndex;
			// The upper bound is inclusive: index 3 with 4 elements gives bounds 3 and 6.
			lenPerDimension[1] = (int) (elementIndex + numElements - 1);
			resArraySize = numElements;
			
			// The check is against the length of the cached array, so it needs arrayValue to
			// already be set.
			if (elementIndex > java.lang.reflect.Array.getLength(arrayValue)) {
				throw new Exception();
			}
		}else{
			//either the requested range is not given
			//or numDimensions > 1
			if (fnc != null){
				fnc.FNC_GetArrayElementCount_V(handle,totalNumAElems,elemCountPerDim);
			}else{	
				// Without the FNCSecInt interface the counts come back as raw bytes: 4 for the
				// total and 20 for five 4-byte per-dimension counts, read back through Parcel.
				byte lenPerDimBArr[] = new byte[4];
				byte elemCountPerDimBBArr[] = new byte[20];
				FNCcall fnc = new FNCcall();
				fnc.FNC_GetArrayElementCount(handle,lenPerDimBArr,elemCountPerDimBBArr);

				Parcel p2 = new Parcel( new ByteArrayInputStream(lenPerDimBArr,0,lenPerDimBArr.length));
				totalNumAElems[0] = p2.getInt();
				
				p2 =  new Parcel(new ByteArrayInputStream(elemCountPerDimBBArr,0,elemCountPerDimBBArr.length));
				for(int i=0;i<(elemCountPerDimBBArr.length/4);i++){
					elemCountPerDim[i] = p2.getInt();
				}	
			}
			
			resArraySize = totalNumAElems[0];
			
			// The per-dimension bounds are only filled for 1-D arrays with elements; the N-D path
			// works from the total alone.
			if ( ((TArray) arrayDescriptor).numDimensions == 1 && resArraySize > 0){
				for (int i = 0, j = 0; i < ((TArray) arrayDescriptor).numDimensions; i++, j+=2) {
					// The stored lower bound keeps the even slot and the element count from FNC
					// goes in the odd slot.
					lenPerDimension[j] = ((TArray) arrayDescriptor).arrayScope[j];
					lenPerDimension[j + 1] = elemCountPerDim[i];
				}
			}
		}
		
		if (resArraySize > 0) {
			if (((TArray) arrayDescriptor).numDimensions == 1){
				resArrayObject = get_elements_FNC_1D(resArraySize,
						lenPerDimension);
			}else {
				resArrayObject =get_elements_FNC_ND(resArraySize);
			}
		}else {
			// An empty or unknown size still yields an empty array of the element type, not null.
			resArrayObject = initArrayValue(0);
		}
		
		return resArrayObject;
	}
	
	/**
	 * Convert db array to java array
	 */
	public Object get_Array(long elementIndex, int numElements)
		throws Exception {
		
		Object resArrayObject = null;
		// A memory-mapped buffer, when there is one, is read directly; otherwise the elements are
		// fetched through FNC calls.
		byte buf[] = this.get_Array_MMF();
		
		if (buf != null) {
			resArrayObject = get_in_elements_MEM(buf, elementIndex,
					numElements);
		} else {
			resArrayObject = get_in_elements_FNC(elementIndex,
					numElements);
		}
		
		return resArrayObject;
	}
	
	public ResultSet get_ResultSet(long elementIndex, int numElements) throws Exception{
		// The result set has only one index column, so it is limited to 1-D arrays.
		if (((TArray)arrayDescriptor).numDimensions > 1) {
			throw new SQLException("Array.get_ResultSet(long index, int count) cannot be called for N-D Arrays .",
"TS000",9743);   
		}          
		
		// Replaces the cached array with the requested slice, so later calls on this provider see
		// only that slice.
		arrayValue = get_Array(elementIndex, numElements);
		Object[] recs = null;
		ArgType type = ((TArray)arrayDescriptor).elementDescriptor.getTypeInfo().getType();
		int totalLen = 0;
		int i = 0;
		// The result set always has two columns, the element index as a 4-byte integer and the
		// element value typed like the array element.
		UDFArg_t[] coldef = new UDFArg_t[2];
		String[] names = new String[2];
		names[0] = new String("elementIndex");
		names[1] = new String("elementValue");
		coldef[0] = new UDFArg_t(ArgType.Pclint, 4, 0, 0);
		coldef[1] = ((TArray)arrayDescriptor).elementDescriptor.getTypeInfo();
		switch(type) {
			case Pclint:
				int len = 4;	
				recs = null;
				recs = (Integer[])arrayValue;
				totalLen = 0;
				// Each element takes a 4-byte index plus a 1-byte indicator and the 4-byte value,
				// 9 bytes per entry; 3 elements need 27 bytes.
				totalLen = recs.length*4 + recs.length*(1+len);
				buffer = ByteBuffer.wrap(new byte[totalLen]);
				for (i = 0; i < recs.length;i++) {
						toBytes1D(buffer, i,type, len, recs[i]);
				}
				break;
	  	    case Pclint16:
		   		recs = null;
				recs = (Short[])arrayValue;
				totalLen = 0;
				totalLen = recs.length*4 + recs.length*3;
				buffer = ByteBuffer.wrap(new byte[totalLen]);
				for (i = 0; i < recs.length;i++) {
						toBytes1D(buffer, i,type, 2, recs[i]);
				}
				break;
  		    case Pclint64:
		    	recs = null;
				recs = (Long[])arrayValue;
				totalLen = 0;
				// Each 64-bit element takes 4 bytes of index, one indicator byte and
				// UDFParmPassMem.CLongSz value bytes.
				totalLen = recs.length*4 + recs.length*(UDFParmPassMem.CLongSz+1);
				buffer = ByteBuffer.wrap(new byte[totalLen]);
				for ( i = 0; i < recs.length;i++) {
						toBytes1D(buffer, i,type, UDFParmPassMem.CLongSz, recs[i]);
				}
				break;
			case Pclint8:
			    recs = null;
				recs = (Byte[])arrayValue;
				totalLen = 0;
				totalLen = recs.length*4 + recs.length*2;
				buffer = ByteBuffer.wrap(new byte[totalLen]);
				for ( i = 0; i < recs.length;i++) {
						toBytes1D(buffer, i,type, 1, recs[i]);
				}
				break;
			case PclFloat:
				len = 8;
				recs = null;
				recs = (Double[])arrayValue;
				totalLen = 0;
				totalLen = recs.length*4 + recs.length*(1+len);
				buffer = ByteBuffer.wrap(new byte[totalLen]);
				for ( i = 0; i < recs.length;i++) {
						toBytes1D(buffer, i,type, len, recs[i]);
				}
				break;
			case PclNumber:
				recs = null;
				len = 24;
				recs = (java.math.BigDecimal[])arrayValue;
				totalLen = 0;
				totalLen = recs.length*4 + recs.length*(3+len);
				buffer = ByteBuffer.wrap(new byte[totalLen]);
				for ( i = 0; i < recs.length;i++) {
						toBytes1D(buffer, i,type, len, recs[i]);
				}
				break;
			case PclcharFix:
				recs = null;
				recs = (String[])arrayValue;
				totalLen = 0;
				// Fixed character elements take 7 bytes of overhead on top of the declared size;
				// varying ones take 9, which leaves room for a length prefix.
				totalLen = recs.length*(7+((TArray)arrayDescriptor).elementDescriptor.getTypeInfo().getSize());
				buffer = ByteBuffer.wrap(new byte[totalLen]);
				for (i = 0; i < recs.length;i++) {
						toBytes1D(buffer, i,type, ((TArray)arrayDescriptor).elementDescriptor.getTypeInfo().getSize(), recs[i]);
				}
				break;
			case PclcharVar:
				recs = null;
				recs = (String[])arrayValue;
				totalLen = 0;
				totalLen = recs.length*(9+((TArray)arrayDescriptor).elementDescriptor.getTypeInfo().getSize());
				buffer = ByteBuffer.wrap(new byte[totalLen]);
				for (i = 0; i < recs.length;i++) {
						toBytes1D(buffer, i,type, ((TArray)arrayDescriptor).elementDescriptor.getTypeInfo().getSize(), recs[i]);
				}
				break;
			case Pclansitimestamp:
				len = 10;
				// Date and time types replace the element descriptor with one whose length matches
				// the fixed encoded size written per row.
				coldef[1] = new UDFArg_t(type,len,0,0);
				recs = null;
				recs = (java.sql.Timestamp[])arrayValue;
				totalLen = 0;
				totalLen = recs.length*4 + recs.length*(1+len);
				buffer = ByteBuffer.wrap(new byte[totalLen]);
				for (i = 0; i < recs.length;i++) {
						toBytes1D(buffer, i, type, len, recs[i]);
				}
				break;
			case Pclansitimestampzone:
				len = 12;
				coldef[1] = new UDFArg_t(type,len,0,0);
				recs = null;
				recs = (java.sql.Timestamp[])arrayValue;
				totalLen = 0;
				totalLen = recs.length*4 + recs.length*(1+len);
				buffer = ByteBuffer.wrap(new byte[totalLen]);
				for (i = 0; i < recs.length;i++) {	
						toBytes1D(buffer, i, type, len, recs[i]);
				}
				break;
			case Pclansitime:
				len = 6;
				coldef[1] = new UDFArg_t(type,len,0,0);
				recs = null;
				recs = (java.sql.Time[])arrayValue;
				totalLen = 0;
				totalLen = recs.length*4 + recs.length*(1+len);
				buffer = ByteBuffer.wrap(new byte[totalLen]);
				for (i = 0; i < recs.length;i++) {	
						toBytes1D(buffer, i, type, len, recs[i]);
				}
				break;
			case Pclansitimezone:
				len = 8;
				coldef[1] = new UDFArg_t(type,len,0,0);
				recs = null;
				recs = (java.sql.Time[])arrayValue;
				totalLen = 0;
				totalLen = recs.length*4 + recs.length*(1+len);
				buffer = ByteBuffer.wrap(new byte[totalLen]);
				for (i = 0; i < recs.length;i++) {	
						toBytes1D(buffer, i, type, len, recs[i]);
				}
				break;
			case PclbyteFix:
				recs = null;
				byte[][] tarr = null;
				// The elements arrive as Object[], so each is cast to byte[] one at a time;
				// casting the array as a whole would fail.
				Object[] ret = (Object[])arrayValue;
				tarr = new byte[ret.length][];
				for (i = 0; i < ret.length;i++)
					tarr[i] = (byte[])ret[i];
				len = ((TArray)arrayDescriptor).elementDescriptor.getTypeInfo().getSize();
				buffer = ByteBuffer.wrap(new byte[tarr.length * (7+len)]);
				for (i = 0; i < tarr.length;i++) {	
						toBytes1D(buffer, i, type, len, tarr[i]);
				}
				break;
			case PclbyteVar:
				recs = null;
				tarr = null;
				ret = (Object[])arrayValue;
				tarr = new byte[ret.length][];
				for (i = 0; i < ret.length;i++)
					tarr[i] = (byte[])ret[i];
				len = ((TArray)arrayDescriptor).elementDescriptor.getTypeInfo().getSize();
				buffer = ByteBuffer.wrap(new byte[tarr.length * (9+len)]);
				for (i = 0; i < tarr.length;i++) {	
						toBytes1D(buffer, i, type, len, tarr[i]);
				}
				break;
			case Pcldate:
				len = 4;
				coldef[1] = new UDFArg_t(type, len,0,0);
				recs = null;
				recs = (java.sql.Date[])arrayValue;
				totalLen = 0;
				totalLen = recs.length*4 + recs.length*(1+len);
				buffer = ByteBuffer.wrap(new byte[totalLen]);
				for (i = 0; i < recs.length;i++) {	
						toBytes1D(buffer, i, type, len, recs[i]);
				}
				break;
			case Pcldec:
				len = ((TArray)arrayDescriptor).elementDescriptor.getTypeInfo().getSize();
				// swap precision and scale of the element descriptor
				int precision = coldef[1].getPrecision();
				// Precision and scale change places before they are handed to the result set
				// column definition.
				coldef[1].setPrecision((byte)coldef[1].getScale());
				coldef[1].setScale((byte)precision);
				recs = null;
				recs = (BigDecimal[])arrayValue;
				totalLen = 0;
				totalLen = recs.length*4 + recs.length*(3+len);
				buffer = ByteBuffer.wrap(new byte[totalLen]);
				for (i = 0; i < recs.length;i++) {
						toBytes1D(buffer, i, type, len, recs[i]);
				}
				break;
			case PclIntervalYTM:
			case	PclIntervalYear:
			case	PclIntervalMon:
			case	PclIntervalHour:
			case	PclIntervalDay:
			case	PclIntervalMin:
			case	PclIntervalSec:
			case	PclIntervalMTS:
			case	PclIntervalHTM:
			case	PclIntervalHTS:
			case	PclIntervalDTH:
			case	PclIntervalDTM:
			case	PclIntervalDTS:
			case	PclInterval:
					// The range code picks the encoded byte width of the interval; any code that
					// is not listed gives a width of 0.
					switch(((TArray)arrayDescriptor).elementDescriptor.getTypeInfo().getRange()) {
					case 0:
					case 17:
					case 34:
					case 51:
					case 68:
						len = 2;
					break;
					case 1:
					case 35:
					case 52:
						len = 4;
					break;
					case 36:
						len = 8;
					break;
					case 37:
						len = 10;
					break;
					case 53:
						len = 8;
					break;
					case 69:
					case 85:
						len = 6;
					break;
					default:
						len = 0;
					}
					coldef[1] = new UDFArg_t(type, len,0,0);
					recs = null;
					// Interval values are expected as strings in the array value.
					recs = (String[])arrayValue;
					totalLen = 0;
					totalLen = recs.length*4 + recs.length*(1+len);
					buffer = ByteBuffer.wrap(new byte[totalLen]);
					for (i = 0; i < recs.length;i++) {	
						toBytes1D(buffer, i, type, len, recs[i]);
					}
				break;
			case PclPeriod:
			case PclUdt:
					recs = null;
					recs = (java.sql.Struct [])arrayValue;
					int fix_buf_size = recs.length*4;
					int fh_size = 0;
					//receive complete structure length including its head
					for (i = 0; i < recs.length;i++) {
						// Struct sizes differ, so the buffer is sized by serializing each element
						// first; a null element takes 4 bytes.
						len = recs[i] != null ? StructProvider.serializeObject((Struct)recs[i]).length : 4;
						fh_size += 3+len;
					}
					// A buffer that is too small makes toBytes1D overflow, so these sizes must
					// match what it writes.
					buffer = ByteBuffer.allocate(fix_buf_size+fh_size);
					for (i = 0; i < recs.length;i++) {	
						toBytes1D(buffer, i, type, -1, recs[i]);
					}
				break;
			default:
		}
			
		// readRow reads from this position, so it must be reset before each new result set.
		pos = 0;
		return new ArrayResultSet(coldef, names, new ReadRecord(){
			/**
			 * Call back to get input row record
			 */
			public boolean next(Value[] values, int readCount, Value[] outputValues)
					throws SQLException {
				try {
					return readRow(values);
				} catch (SemaphoreError e) {
					throw new TeradataSqlException("ERROR", "internal error, ");
				} catch (IOException e) {
					log.error("",e);
					throw new TeradataSqlException("ERROR", "internal error, ");
				} catch(IllegalArgumentException e) {
					// The text of an IllegalArgumentException is passed on to the caller as it
					// stands.
					throw new TeradataSqlException("ERROR", e.getMessage());
				}
			}

      @Override
      public boolean next(Value[] values, int readCount, byte[] recordBuffer, int bufferSize,
          int[] inputLengths) throws SQLException {
        // This block and record-buffer form of next always reports no more rows.
        return false;
      }

			@Override
			public boolean first(int argtypesCnt) throws SQLException {
				throw new UnsupportedOperationException();
			}
			
   @Override
   public boolean nextBlock(Value[] values, int readCount, byte[] recordBuffer, int bufferSize,
       int[] inputLengths) throws SQLException {
     return false;
   }
    }
		
		);
	}
	
	/**
	 * Flattens nested Object[] arrays depth first into the list, keeping element order; non-array
	 * entries, null included, are added as they are.
	 */
	private void convertTo1DArray(Object[] flatArray, ArrayList<Object> convertedArrayList){
		for (int i = 0; i < flatArray.length; i++) {
			if (flatArray[i] instanceof Object[]) {
				convertTo1DArray((Object[]) flatArray[i], convertedArrayList);
			} else {
				convertedArrayList.add(flatArray[i]);
			}
		}
	}

}
