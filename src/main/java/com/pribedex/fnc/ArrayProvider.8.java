package com.pribedex.fnc;

import com.pribedex.fnc.data.DataType;
import com.pribedex.fnc.data.TArray;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;

/**
 * Holds an array's type descriptor and, once set, its value. The descriptor is always cast to
 * TArray, so it must be a TArray or every accessor fails with ClassCastException.
 */
public class ArrayProvider implements Serializable{
    private DataType arrayDescriptor = null;
    private Object arrayValue = null;
    
    //This method returns the number of dimensions of an Array
    public int get_NumDimensions() {
        // The cast assumes the descriptor is a TArray; the count comes straight from it.
        return ((com.pribedex.fnc.data.TArray)arrayDescriptor).numDimensions;
    }

    
    // Reads the type information of the array argument from the shared memory UDT area
    private static void getTypeInfo_MMF(AccessSharedMem sharedMem, UDFArg_t[] typeInfo, UdfType[] udfType, 
            byte[] udfPhase, int udtIndex)
            throws SQLException, IOException {
        int index = -1;
        int strNameOffset = 0;
        int teradataType = 0;
        boolean defaultNulls = false;

        udfType[0] = sharedMem.GetUdfType();
        udfPhase[0] = sharedMem.GetUdfPhase();
        int udtAreaOffset = sharedMem.GetUdtTypeOffset();
        if (udfType[0] != UdfType.MgcTTUDF && udfType[0] != UdfType.MgcTTUDFAggr
                && udfType[0] != UdfType.MgcTTExtSP) {
            throw new SQLException();
        }

        if (udtAreaOffset > 0) {
            sharedMem.Position(udtAreaOffset);
            sharedMem.GetInt();
            int numUdts = sharedMem.GetInt();
            sharedMem.GetInt();

            for (int i = 0; i < numUdts; i++) {
                // The UDT area starts with a 12-byte header of three ints, the middle one being
                // the record count. Records follow at a fixed 277-byte stride. For example, record
                // 2 starts at udtAreaOffset + 12 + 554, and its name offset sits 4 bytes further
                // on.
                sharedMem.Position(udtAreaOffset + 12 + (277 * i));
                index = sharedMem.GetInt();
                sharedMem.Position(udtAreaOffset + 12 + (277 * i) + 4);
                strNameOffset = sharedMem.GetInt();

                // The loop stops at the record whose index matches udtIndex. If none matches,
                // index and strNameOffset keep the values read from the last record.
                if (index == udtIndex) {
                    break;
                }
            }
            // Three ints are read at the name offset, and only the third is kept as the Teradata
            // type.
            sharedMem.Position(strNameOffset);
            sharedMem.GetInt();
            sharedMem.GetInt();
            teradataType = sharedMem.GetInt();
            // 532 bytes are skipped so that the next byte read is the default-nulls flag.
            sharedMem.GetBytes(532);
            defaultNulls = (sharedMem.GetByte() != 0);
        }

        // An aggregate UDF may only reach this point in phase 4; every other phase is rejected.
        if (udfType[0] == UdfType.MgcTTUDFAggr && udfPhase[0] != 4) {
            throw new SQLException();
        }

        typeInfo[0] = new UDFArg_t();
        typeInfo[0].setType(TeradataType.get(teradataType));        
        typeInfo[0].setIndex(index);
        typeInfo[0].setArrayDefaultNull(defaultNulls);
    }


    private static void getTypeInfo_FNC(FNCSecInt fncSecInt, UDFArg_t[] typeInfo, UdfType[] udfType,
            byte[] udfPhase)
            throws SQLException, IOException{

        
        // These are byte offsets into the 548-byte type-info block. Each field read below is a
        // single byte taken at its offset, so wider values are truncated to their low-order byte.
        final int BYTE_OFFSET = 0;
        final int TYPE_OFFSET = 8;
        final int UDT_KIND_OFFSET = 12;
        final int DATA_SIZE_OFFSET = 528;
        final int PREC_OFFSET = 532;
        final int SCALE_OFFSET = 534;
        final int CHARSET_OFFSET = 536;
        final int STR_NULLS_OFFSET = 544;

       
        Object[] objStatus = new Object[1];

        int i = 0;
        int[] udtInfo = new int[10];
        byte[] arrayValue = null;

        byte type = 0;
        byte udtKind = 0;
        byte dataSize = 0;
        byte scale = 0;
        byte precision  = 0;
        byte charSet = 0;
        boolean stringNulls = false;

        

        // There are two sources. With a security interface, the type info and UDT info come back
        // through objStatus and udtInfo. Without one, a fresh 548-byte buffer and a 40-byte
        // extension are filled by FNCcall. Only that second path sets udfPhase.
        if (fncSecInt != null){
            udfType[0] = fncSecInt.getUdf().getEVLOpnFrameOp_udftype();
            fncSecInt.FNC_GetArrayTypeInfo_EON_V(i, objStatus, udtInfo);
            arrayValue = (byte[]) objStatus[0];
        } else {
            // 548 bytes covers the highest offset read, STR_NULLS_OFFSET at 544.
            arrayValue = new byte[548];

            byte[] extendArg = new byte[40];

            FNCcall fncCall = new FNCcall();
            FNCcall.ArrayFuncContext arrayFuncContext;
            
            arrayFuncContext = fncCall.FNC_GetJavaUDFOutputFuncContext_Internal();
            udfType[0] = arrayFuncContext.udftype;
            udfPhase[0] = arrayFuncContext.phase;
            new FNCcall().FNC_GetArrayTypeInfo_EON(i, arrayValue, extendArg);
            
            Parcel parcel = new Parcel(new ByteArrayInputStream(extendArg, 0, extendArg.length));
            // The 40-byte extension is decoded as 40 / 4 = 10 ints, which exactly fills udtInfo.
            for (i = 0; i < extendArg.length / 4; i++) {
               udtInfo[i] = parcel.getInt();
            }
        }

        // get type information
        type = (byte)arrayValue[BYTE_OFFSET+TYPE_OFFSET];
        // The result is discarded, so this call has effect only if ArgType.get raises on an
        // unknown type byte.
        ArgType.get((byte)type);
        udtKind = (byte) arrayValue[BYTE_OFFSET+UDT_KIND_OFFSET];
        // dataSize is one byte, so it is used as both size and data size with a range of
        // -128..127.
        dataSize= arrayValue[BYTE_OFFSET+DATA_SIZE_OFFSET];
        precision = arrayValue[BYTE_OFFSET+PREC_OFFSET];
        scale = arrayValue[BYTE_OFFSET+SCALE_OFFSET];
        charSet = arrayValue[BYTE_OFFSET+CHARSET_OFFSET];
        stringNulls = (arrayValue[BYTE_OFFSET+STR_NULLS_OFFSET] != 0)? true:false;

        UDFArg_t argExt = new UDFArg_t();
        argExt.setTeradataType(TeradataType.get(type));
        argExt.setSize(dataSize);
        argExt.setDataSize(dataSize);
        argExt.setScale(scale);
        argExt.setPrecision(precision);
        argExt.setCharset(charSet);
        argExt.setType(TeradataType.get(type));
        argExt.setArrayDefaultNull(stringNulls);

        // The incoming UDT kind is renumbered: 1 becomes 2, 2 becomes 1, 3 stays 3, and 4 or any
        // unknown value becomes 0.
        switch(udtKind){
        case 1: argExt.setUDTKind((byte)2);
        break;
        case 2: argExt.setUDTKind((byte)1);
        break;
        case 3: argExt.setUDTKind((byte)3);
        break;
        case 4: argExt.setUDTKind((byte)0);
        break;
        default: argExt.setUDTKind ((byte)0);
        break;
        }
        argExt.setKind((byte)0);
        argExt.setMappingKind(JavaMappingKind.Object);
        typeInfo[0] = argExt;
   }
   
    public DataType getElementDesc(){
        return ((com.pribedex.fnc.data.TArray)arrayDescriptor).elementDescriptor;
    }

    /**
     * Builds an output Array for a scalar UDF, an XSP, or the final phase of an aggregate UDF.
     * udtIndex selects the UDT record when the shared-memory area is present.
     */
    public static Array get_XSPInOutArray(int udtIndex)
    throws Exception {
        
        UDFArg_t typeInfo[] = new UDFArg_t[1];
        UdfType udfType[] = new UdfType[1];
        byte[] udfPhase = new byte[1];
        
        FNCSecInt fncSecInt =  ServerThread.getThreadFNCSecInt();
        com.pribedex.fnc.AccessSharedMem sharedMem =  new com.pribedex.fnc.AccessSharedMem(fncSecInt);

        // A positive UDT offset means the type info is read from shared memory. Otherwise it comes
        // from the FNC interface, where udtIndex is not used.
        if (sharedMem.GetUdtTypeOffset() > 0)
            getTypeInfo_MMF(sharedMem, typeInfo, udfType, udfPhase, udtIndex);
        else
            getTypeInfo_FNC(fncSecInt, typeInfo, udfType, udfPhase);


        // Unlike get_UDFOutputArray, this check also accepts MgcTTExtSP. The aggregate check
        // applies only to aggregate UDFs, and only phase 4 passes.
        if (udfType[0] != UdfType.MgcTTUDF && udfType[0] != UdfType.MgcTTUDFAggr
                && udfType[0] != UdfType.MgcTTExtSP
                || ( udfType[0] == UdfType.MgcTTUDFAggr && udfPhase[0] != 4))
            throw new SQLException("Array.getUDFOutputArray() Can only create Output Arrays in Scalar UDF, XSP and on the final phase of Aggregate UDF.", "TS000",9743);

        TArray arrayDesc = new TArray(udfType[0],typeInfo[0], 0);
        ArrayProvider arrayProvider = new ArrayProvider(arrayDesc, true);
        return new Array(arrayProvider);
    }

    /**
     * Must run on a thread that carries an FNCSecInt; otherwise it fails immediately with
     * SQLException 9743.
     */
    public static Array get_UDFOutputArray()
    throws Exception {
        UDFArg_t typeInfo[] = new UDFArg_t[1];
        UdfType udfType[] = new UdfType[1];
        byte[] udfPhase = new byte[1];


        FNCSecInt fncSecInt =  ServerThread.getThreadFNCSecInt();
        if (fncSecInt == null)
            throw new SQLException("Array.getUDFOutputArray() can be only called from a UDF.", "TS000",9743);

        com.pribedex.fnc.AccessSharedMem sharedMem =  new com.pribedex.fnc.AccessSharedMem(fncSecInt);

        // the output array is the last argument of the UDF
        if (sharedMem.GetUdtTypeOffset() > 0)
            getTypeInfo_MMF(sharedMem, typeInfo, udfType, udfPhase, sharedMem.udf.getEVLOpnFrameOp_numargs() - 1);
        else
            getTypeInfo_FNC(fncSecInt, typeInfo, udfType, udfPhase);

        // XSP is not accepted here, only scalar UDFs and phase 4 of an aggregate UDF.
        if (udfType[0] != UdfType.MgcTTUDF && udfType[0] != UdfType.MgcTTUDFAggr
                || ( udfType[0] == UdfType.MgcTTUDFAggr && udfPhase[0] != 4))
            throw new SQLException("Array.getUDFOutputArray() Can only create Output Arrays in Scalar UDF and on the final phase of Aggregate UDF.", "TS000",9743);

        TArray arrayDesc = new TArray(udfType[0],typeInfo[0], 0);
        ArrayProvider arrayProvider = new ArrayProvider(arrayDesc, true);
        return new Array(arrayProvider);
    }

    //Function to convert unmapped index to mapped index. 
    private void unmappedToMappedIndex(Integer[] src, Integer[] dst, boolean validate) 
    throws SQLException {
        // arrayScope stores a pair per dimension, and only the even slots (the lower bounds) are
        // used here. For example, with lower bound 5, index 7 maps to 2. When validate is true,
        // each mapped index must lie in 0..maxDimSize-1.
        for (int i=0, scopeoffset=0; i<((com.pribedex.fnc.data.TArray)arrayDescriptor).numDimensions; i++, scopeoffset+=2) {
            dst[i] = src[i] - ((com.pribedex.fnc.data.TArray)arrayDescriptor).arrayScope[scopeoffset];
            if(validate) {
                if(dst[i] < 0 || dst[i] > ((com.pribedex.fnc.data.TArray)arrayDescriptor).maxDimSize[i]-1)
                    throw new SQLException();
            }   
        }
    }

    // Function to convert mapped index to unmapped index. 
    private Integer[] mappedToUnmappedIndex(Integer[] src) {
        // This is the inverse of unmappedToMappedIndex: the lower bound of each dimension is added
        // back.
        Integer[] unmappedIndex = new Integer[src.length];
        for (int i=0, scopeoffset=0; i<((com.pribedex.fnc.data.TArray)arrayDescriptor).numDimensions; i++, scopeoffset+=2) {
            unmappedIndex[i] = src[i] + ((com.pribedex.fnc.data.TArray)arrayDescriptor).arrayScope[scopeoffset];
        }
        return unmappedIndex;
    }

    // This function copies the current index into nextIndex and advances it by one
    // in row-major order; it returns -1 when the index wraps past the last element
    private int nextIndex(Integer[] curIndex, Integer[] nextIndex, List<Integer> minndx, List<Integer> maxndx) {
        for (int i=0; i<curIndex.length; i++)
            nextIndex[i] = curIndex[i];
        for(int i = ((com.pribedex.fnc.data.TArray)arrayDescriptor).numDimensions - 1; i >= 0; i--) {
            // Objects.equals is needed because the values are boxed Integers, and == would compare
            // references for values outside the small cache.
            if (Objects.equals(curIndex[i], maxndx.get(i))) {
                nextIndex[i] = minndx.get(i);
                if (i == 0)
                    return -1;
            } else {
                nextIndex[i]++;
                break;
            }
        }
        return 0;
    }

    // This function takes an array of integers(usually the current index) 
    // and returns the row major offset of that index
    private int indexToRMOffset(Integer[] index) {
        int rmOffset = 0, dimMultiplier = 1;
        for (int i = ((com.pribedex.fnc.data.TArray)arrayDescriptor).numDimensions - 1; i >= 0; i--) {
            rmOffset += (index[i] * dimMultiplier);
            dimMultiplier *= ((com.pribedex.fnc.data.TArray)arrayDescriptor).maxDimSize[i];
        }
        return rmOffset;
    }

    // This function returns an integer array that represents the index of the input RM offset
    private Integer[] RMOffsetToIndex(int rmOffset) {
        // This is the inverse of indexToRMOffset. It relies on totalNumElements equalling the
        // product of maxDimSize. For example, with [3,4] (total 12), offset 6 gives 6/4 = 1
        // remainder 2, so the index is [1,2].
        int dimMultiplier = ((com.pribedex.fnc.data.TArray)arrayDescriptor).totalNumElements;
        Integer[] index = new Integer[((com.pribedex.fnc.data.TArray)arrayDescriptor).numDimensions];
        for(int i = 0; i < ((com.pribedex.fnc.data.TArray)arrayDescriptor).numDimensions; i++) {
            dimMultiplier /= ((com.pribedex.fnc.data.TArray)arrayDescriptor).maxDimSize[i];
            index[i] = rmOffset / dimMultiplier;
            rmOffset -= (index[i] * dimMultiplier);
        }
        return index;
    }

    //Function to set the array.
    public void set_Array(Object arrayValue, long index, int count) throws SQLException {
        int numDimensions = ((com.pribedex.fnc.data.TArray)arrayDescriptor).numDimensions;
        int totalNumElements = ((com.pribedex.fnc.data.TArray)arrayDescriptor).totalNumElements;
        ArgType type = ((com.pribedex.fnc.data.TArray)arrayDescriptor).elementDescriptor.getTypeInfo().getType();
        
        if(numDimensions != 1 ) {
            throw new SQLException();
        }
        //Index of -1 means the method is called with Full array instead of part of the array.
        if(index == -1 && count == -1) {
            this.arrayValue = arrayValue;
            return;
        }
        
        // Bounds are checked against totalNumElements using 1-based positions. index + count - 1
        // is the last position written. For example, index 3 with count 2 writes positions 3 and
        // 4.
        if(index > totalNumElements) {
            throw new SQLException();
        }
        
        if((index + count - 1) > totalNumElements) {
            throw new SQLException();
        }
        
                
        // Each element type expects a matching boxed or object array, so a mismatched type fails
        // with ClassCastException. Byte and char types go to separate helpers. Types with no case
        // leave the value unchanged.
        switch(type) {
            case PclbyteFix:
            case PclbyteVar:
                setByteArrayElements(arrayValue, index, count);
                break;
            case PclInterval:
            case PclIntervalYear:
            case PclIntervalYTM:
            case PclIntervalMon:
            case PclIntervalDay:
            case PclIntervalDTH:
            case PclIntervalDTM:
            case PclIntervalDTS:
            case PclIntervalHour:
            case PclIntervalHTM:
            case PclIntervalHTS:
            case PclIntervalMin:
            case PclIntervalMTS:
            case PclIntervalSec:
                String stringArr[] = (String [])arrayValue;
                String stringArrayValue [] = null;
                if(this.arrayValue == null) {
                    // The first partial set allocates exactly index + count - 1 slots, enough to
                    // reach the last position written. For example, index 3 with count 2 gives
                    // length 4. Later calls reuse the existing array and are not resized.
                    stringArrayValue = new String[(int)(index + count - 1)];
                    this.arrayValue = stringArrayValue;
                }
                else
                    stringArrayValue = (String [])this.arrayValue;
                // j walks the zero-based target slots index-1 through index+count-2, while i reads
                // the source from position 0. In effect, count elements are copied.
                for(int i = 0, j = (int)index - 1 ; i < (int)(index + count - 1) && j < (int)index + count - 1 ; i++, j++) {
                    stringArrayValue[j] = stringArr[i];
                }
                break;
            case PclPeriod:
            case PclUdt:
                Struct structArr[] = (Struct [])arrayValue;
                Struct structValue [] = null;
                if(this.arrayValue == null) {
                    structValue = new Struct[(int)(index + count - 1)];
                    this.arrayValue = structValue;
                }
                else
                    structValue = (Struct [])this.arrayValue;
                for(int i = 0, j = (int)index - 1 ; i < (int)(index + count - 1) && j < (int)index + count - 1 ; i++, j++) {
                    structValue[j] = structArr[i];
                }
                break;
            case PclcharFix:
            case PclcharVar:
                setCharArrayElements(arrayValue, index, count);
                break;
            case Pclint8:
                Byte byte_array[] = (Byte[])arrayValue;
                Byte byteArrayValue[] = null;
                if(this.arrayValue == null) {
                    byteArrayValue = new Byte[(int)(index + count - 1)];
                    this.arrayValue = byteArrayValue;
                }
                else
                    byteArrayValue = (Byte [])this.arrayValue;
                for(int i = 0, j = (int)index - 1 ; i < (int)(index + count - 1) && j < (int)index + count - 1 ; i++, j++) {
                    byteArrayValue[j] = byte_array[i];
                }
                break;
            case Pclint16:
                Short shortArr[] = (Short[])arrayValue;
                Short shortArrayValue[] = null;
                if(this.arrayValue == null) {
                    shortArrayValue = new Short[(int)(index + count - 1)];
                    this.arrayValue = shortArrayValue;
                }
                else
                    shortArrayValue = (Short[])this.arrayValue;
                for(int i = 0, j = (int)index - 1 ; i < (int)(index + count - 1) && j < (int)index + count - 1 ; i++, j++) {
                    shortArrayValue[j] = shortArr[i];
                }
                break;    
            case Pclint:
                Integer intArr[] = (Integer[])arrayValue;
                Integer intArrayValue[] = null;
                if(this.arrayValue == null) {
                    intArrayValue = new Integer[(int)(index + count - 1)];
                    this.arrayValue = intArrayValue;
                }
                else
                    intArrayValue = (Integer[])this.arrayValue;
                for(int i = 0, j = (int)index - 1 ; i < (int)(index + count - 1) && j < (int)index + count - 1 ; i++, j++) {
                    intArrayValue[j] = intArr[i];
                }
                break;
            case Pclint64:
                Long longArr[] = (Long[])arrayValue;
                Long longArrayValue[] = null;
                if(this.arrayValue == null) {
                    longArrayValue = new Long[(int)(index + count - 1)];
                    this.arrayValue = longArrayValue;
                }
                else
                    longArrayValue = (Long[])this.arrayValue;
                for(int i = 0, j = (int)index - 1 ; i < (int)(index + count - 1) && j < (int)index + count - 1 ; i++, j++) {
                    longArrayValue[j] = longArr[i];
                }
                break; 
            case Pcldec:
                BigDecimal bigDecimalObjectArr[] = (BigDecimal[])arrayValue;
                BigDecimal bigDecimalArrayValue[] = null;
                if(this.arrayValue == null) {
                    bigDecimalArrayValue = new BigDecimal[(int)(index + count - 1)];
                    this.arrayValue = bigDecimalArrayValue;
                }
                else
                    bigDecimalArrayValue = (BigDecimal[])this.arrayValue;
                for(int i = 0, j = (int)index - 1 ; i < (int)(index + count - 1) && j < (int)index + count - 1 ; i++, j++) {
                    bigDecimalArrayValue[j] = bigDecimalObjectArr[i];
                }
                
                break;
                
            case PclNumber:
                BigDecimal bigDecimalArr[] = (BigDecimal[])arrayValue;
                BigDecimal bigDecimalValue[] = null;
                if(this.arrayValue == null) {
                    bigDecimalValue = new BigDecimal[(int)(index + count - 1)];
                    this.arrayValue = bigDecimalValue;
                }
                else
                    bigDecimalValue = (BigDecimal[])this.arrayValue;
                for(int i = 0, j = (int)index - 1 ; i < (int)(index + count - 1) && j < (int)index + count - 1 ; i++, j++) {
                    bigDecimalValue[j] = bigDecimalArr[i];
                }
                
                break;
            case PclFloat:
                Double doubleArr[] = (Double[])arrayValue;
                Double doubleValue[] = null;
                if(this.arrayValue == null) {
                    doubleValue = new Double[(int)(index + count - 1)];
                    this.arrayValue = doubleValue;
                }
                else
                    doubleValue = (Double[])this.arrayValue;
                for(int i = 0, j = (int)index - 1 ; i < (int)(index + count - 1) && j < (int)index + count - 1 ; i++, j++) {
                    doubleValue[j] = doubleArr[i];
                }
                
                break;
            case Pcldate:
                Date dateObjectArr[] = (Date[]) arrayValue;
                Date dateArrayValue[] = null;
                if(this.arrayValue == null) {
                    dateArrayValue = new Date[(int)(index + count - 1)];
                    this.arrayValue = dateArrayValue;
                }
                else
                    dateArrayValue = (Date [])this.arrayValue;
                
                for(int i = 0, j = (int)index - 1 ; i < (int)(index + count - 1) && j < (int)index + count - 1 ; i++, j++) {
                    dateArrayValue[j] = dateObjectArr[i];
                }
                break;
            case Pclansitime:     
                java.sql.Time timeObjectArr[] = (java.sql.Time[]) arrayValue;
                java.sql.Time timeArrayValue[] = null;
                if(this.arrayValue == null) {
                    timeArrayValue = new java.sql.Time[(int)(index + count - 1)];
                    this.arrayValue = timeArrayValue;
                }
                else
                    timeArrayValue = (java.sql.Time [])this.arrayValue;
                
                for(int i = 0, j = (int)index - 1 ; i < (int)(index + count - 1) && j < (int)index + count - 1 ; i++, j++) {
                    timeArrayValue[j] = timeObjectArr[i];
                }
                break;
            case Pclansitimezone:
                java.sql.Time timeZoneObjectArr[] = (java.sql.Time[]) arrayValue;
                java.sql.Time timeZoneArrayValue[] = null;
                if(this.arrayValue == null) {
                    timeZoneArrayValue = new java.sql.Time[(int)(index + count - 1)];
                    this.arrayValue = timeZoneArrayValue;
                }
                else
                    timeZoneArrayValue = (java.sql.Time [])this.arrayValue;
                
                for(int i = 0, j = (int)index - 1 ; i < (int)(index + count - 1) && j < (int)index + count - 1 ; i++, j++) {
                    timeZoneArrayValue[j] = timeZoneObjectArr[i];
                }
                break;
                
            case Pclansitimestamp:
                java.sql.Timestamp timeStampObjectArr[] = (java.sql.Timestamp[]) arrayValue;
                java.sql.Timestamp timeStampArrayValue[] = null;
                if(this.arrayValue == null) {
                    timeStampArrayValue = new java.sql.Timestamp[(int)(index + count - 1)];
                    this.arrayValue = timeStampArrayValue;
                }
                else
                    timeStampArrayValue = (java.sql.Timestamp [])this.arrayValue;
                
                for(int i = 0, j = (int)index - 1 ; i < (int)(index + count - 1) && j < (int)index + count - 1 ; i++, j++) {
                    timeStampArrayValue[j] = timeStampObjectArr[i];
                }
            
                break;
            
            case Pclansitimestampzone:
                java.sql.Timestamp timeStampZoneObjectArr[] = (java.sql.Timestamp[]) arrayValue;
                java.sql.Timestamp timeStampZoneArrayValue[] = null;
                if(this.arrayValue == null) {
                    timeStampZoneArrayValue = new java.sql.Timestamp[(int)(index + count - 1)];
                    this.arrayValue = timeStampZoneArrayValue;
                }
                else
                    timeStampZoneArrayValue = (java.sql.Timestamp [])this.arrayValue;
                
                for(int i = 0, j = (int)index - 1 ; i < (int)(index + count - 1) && j < (int)index + count - 1 ; i++, j++) {
                    timeStampZoneArrayValue[j] = timeStampZoneObjectArr[i];
                }
                
                break;
               
                
            default:
                break;
        }
    }
}
