package com.pribedex.fnc;

import com.pribedex.fnc.data.DataType;
import com.pribedex.fnc.data.TArray;
import com.pribedex.fnc.data.TByte;
import com.pribedex.fnc.data.TDate;
import com.pribedex.fnc.data.TDecimal;
import com.pribedex.fnc.data.TDoubleObject;
import com.pribedex.fnc.data.TIntObject;
import com.pribedex.fnc.data.TInterval;
import com.pribedex.fnc.data.TLong;
import com.pribedex.fnc.data.TNumber;
import com.pribedex.fnc.data.TPeriod;
import com.pribedex.fnc.data.TShort;
import com.pribedex.fnc.data.TTime;
import com.pribedex.fnc.data.TTimeStamp;
import com.pribedex.fnc.data.TUdt;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.math.BigDecimal;

public class ArrayProvider
implements Serializable{

    private DataType arrayDescriptor;

    private Object arrayValue = null;

    /**
     *
     * @param data
     *            byte[] - the data of the type TArray
     * @param startIndex
     *            long - the start index
     * @param numElements
     *            int - the number of elements
     * @return Object - the array object
     * @throws IOException
     * @throws Exception
     */
    private Object get_in_elements_MEM(byte[] data, long startIndex,
            int numElements) throws IOException, Exception {
        TArray tarrayType = (TArray) arrayDescriptor;
        DataType elementType = tarrayType.elementDescriptor;

        UDFArg_t UDFArg = elementType.getTypeInfo();
        Object ret = null;

        long start = -1L;
        int numObjects = -1;
        if (startIndex != -1L && numElements != -1) {
            start = startIndex - 1L;
            numObjects = (int) (startIndex + numElements - 1);
        }

        Parcel inputArray = new Parcel(new ByteArrayInputStream(data, 0,
                data.length));

        if (this.arrayDescriptor.getTypeInfo().isOutputOnly()) {
            return arrayValue;

        }

        switch (UDFArg.getType()) {

        case Pclint: {
            TIntObject tint = new TIntObject(0, UDFArg);
            int UDTKindNumber = -1;
            if (tint.getTypeInfo().getUDTKind() == UDTKind.DistinctUDTKind) {
                switch (tint.getTypeInfo().getUDTKind()) {
                case DistinctUDTKind:
                    UDTKindNumber = 1;
                    break;
                case StructuredUDTKind:
                    UDTKindNumber = 2;
                    break;
                default:
                    UDTKindNumber = 0;
                }
                tint.getTypeInfo().setUDTKind((byte) 0);
            }
            long currentlength;
            int length = 4;
            int count, offSet0, offSet;
            int[] arrayOfOffset;
            Integer[] arrayIntObject;

            offSet0 = inputArray.getInt();
            inputArray.getInt();
            inputArray.getInt();
            count = readCount(inputArray, data.length, numObjects);

            if (startIndex > count) {

                throw new Exception();
            }

            arrayOfOffset = new int[count];
            arrayIntObject = new Integer[count];
            
            for (int i = 0; i < count; i++) {
                offSet = inputArray.getInt();
                if (offSet == -1) {
                    arrayOfOffset[i] = offSet;
                } else {
                    arrayOfOffset[i] = (offSet - offSet0) + length;
                }
            }
         

            if (start == -1L && numObjects == -1) {
                for (int i = 0; i < count; i++) {
                    if (arrayOfOffset[i] == -1) {
                        arrayIntObject[i] = null;
                    }

                    else {
                        inputArray.in.reset();
                        inputArray.in.skip(arrayOfOffset[i]);
                        currentlength = inputArray.getInt();
                        inputArray.getInt();

                        int intObjL = inputArray.getInt();
                        byte[] intByte = inputArray.getByteData(intObjL);
                        Parcel intInput = new Parcel(new ByteArrayInputStream(
                                intByte));
                        arrayIntObject[i] = tint.inputOnly(intInput, 0);
                        inputArray
                                .getByteData((int) (currentlength - (12 + intObjL)));
                                             
                    }
                }
            } else {
                for (int i = (int) start, j = 0; i < numObjects; i++, j++) {
                    if (arrayOfOffset[i] == -1) {
                        arrayIntObject[j] = null;
                    }

                    else {
                        inputArray.in.reset();
                        inputArray.in.skip(arrayOfOffset[i]);
                        currentlength = inputArray.getInt();
                        inputArray.getInt();

                        int intObjL = inputArray.getInt();
                        byte[] intByte = inputArray.getByteData(intObjL);
                        Parcel intInput = new Parcel(new ByteArrayInputStream(
                                intByte));
                        arrayIntObject[j] = tint.inputOnly(intInput, 0);
                        inputArray
                                .getByteData((int) (currentlength - (12 + intObjL)));
                    }
                }

            }

            if (UDTKindNumber != -1) {
                tint.getTypeInfo().setUDTKind((byte) UDTKindNumber);
            }

            if (tarrayType.numDimensions == 1) {
                return arrayIntObject;
            }
            return convertToNDArray((Object[]) arrayIntObject);

        }
        case Pclint8: {
            TByte theTByte = new TByte(0, UDFArg);
            int UDTKindNumber = -1;
            if (theTByte.getTypeInfo().getUDTKind() == UDTKind.DistinctUDTKind) {
                switch (theTByte.getTypeInfo().getUDTKind()) {
                case DistinctUDTKind:
                    UDTKindNumber = 1;
                    break;
                case StructuredUDTKind:
                    UDTKindNumber = 2;
                    break;
                default:
                    UDTKindNumber = 0;
                }
                theTByte.getTypeInfo().setUDTKind((byte) 0);
            }
            long currentlength;
            int length = 4;
            int count, offSet0, offSet;
            int[] arrayOfOffset;
            Byte[] arrayObject;

            offSet0 = inputArray.getInt();
            inputArray.getInt();
            inputArray.getInt();
            count = readCount(inputArray, data.length, numObjects);

            if (startIndex > count) {

                throw new Exception();
            }

            arrayOfOffset = new int[count];
            arrayObject = new Byte[count];
            

            for (int i = 0; i < count; i++) {
                offSet = inputArray.getInt();
                if (offSet == -1) {
                    arrayOfOffset[i] = offSet;
                } else {
                    arrayOfOffset[i] = (offSet - offSet0) + length;
                }
            }
          

            if (start == -1L && numObjects == -1) {
                for (int i = 0; i < count; i++) {
                    if (arrayOfOffset[i] == -1) {
                        arrayObject[i] = null;
                    }

                    else {
                        inputArray.in.reset();
                        inputArray.in.skip(arrayOfOffset[i]);
                        currentlength = inputArray.getInt();
                        inputArray.getInt();

                        int objL = inputArray.getInt();
                        byte[] objByte = inputArray.getByteData(objL);
                        Parcel theInput = new Parcel(new ByteArrayInputStream(
                                objByte));
                        arrayObject[i] = theTByte.inputOnly(theInput, 0);
                        inputArray
                                .getByteData((int) (currentlength - (12 + objL)));
                    }
                }
            } else {
                for (int i = (int) start, j = 0; i < numObjects; i++, j++) {
                    if (arrayOfOffset[i] == -1) {
                        arrayObject[j] = null;
                    }

                    else {
                        inputArray.in.reset();
                        inputArray.in.skip(arrayOfOffset[i]);
                        currentlength = inputArray.getInt();
                        inputArray.getInt();

                        int objL = inputArray.getInt();
                        byte[] objByte = inputArray.getByteData(objL);
                        Parcel theInput = new Parcel(new ByteArrayInputStream(
                                objByte));
                        arrayObject[j] = theTByte.inputOnly(theInput, 0);
                        inputArray
                                .getByteData((int) (currentlength - (12 + objL)));
                    }
                }

            }

            if (UDTKindNumber != -1) {
                theTByte.getTypeInfo().setUDTKind((byte) UDTKindNumber);
            }

            if (tarrayType.numDimensions == 1) {
                return arrayObject;
            }
            return convertToNDArray((Object[]) arrayObject);

        }
        case Pclint16: {
    
            TShort theTShort = new TShort(0, UDFArg);
            int UDTKindNumber = -1;
            if (theTShort.getTypeInfo().getUDTKind() == UDTKind.DistinctUDTKind) {
                switch (theTShort.getTypeInfo().getUDTKind()) {
                case DistinctUDTKind:
                    UDTKindNumber = 1;
                    break;
                case StructuredUDTKind:
                    UDTKindNumber = 2;
                    break;
                default:
                    UDTKindNumber = 0;
                }
                theTShort.getTypeInfo().setUDTKind((byte) 0);
            }
            long currentlength;
            int length = 4;
            int count, offSet0, offSet;
            int[] arrayOfOffset;
            Short[] shortObject;

            offSet0 = inputArray.getInt();
            inputArray.getInt();
            inputArray.getInt();
            count = readCount(inputArray, data.length, numObjects);

            if (startIndex > count) {

                throw new Exception();
            }

            arrayOfOffset = new int[count];
            shortObject = new Short[count];
           

            for (int i = 0; i < count; i++) {
                offSet = inputArray.getInt();
                if (offSet == -1) {
                    arrayOfOffset[i] = offSet;
                } else {
                    arrayOfOffset[i] = (offSet - offSet0) + length;
                }
            }
            

            if (start == -1L && numObjects == -1) {
                for (int i = 0; i < count; i++) {
                    if (arrayOfOffset[i] == -1) {
                        shortObject[i] = null;
                    }

                    else {
                        inputArray.in.reset();
                        inputArray.in.skip(arrayOfOffset[i]);
                        currentlength = inputArray.getInt();
                        inputArray.getInt();

                        int objL = inputArray.getInt();
                        byte[] objByte = inputArray.getByteData(objL);
                        Parcel theInput = new Parcel(new ByteArrayInputStream(
                                objByte));
                        shortObject[i] = theTShort.inputOnly(theInput, 0);
                        inputArray
                                .getByteData((int) (currentlength - (12 + objL)));
                    }
                }
            } else {
                for (int i = (int) start, j = 0; i < numObjects; i++, j++) {
                    if (arrayOfOffset[i] == -1) {
                        shortObject[j] = null;
                    }

                    else {
                        inputArray.in.reset();
                        inputArray.in.skip(arrayOfOffset[i]);
                        currentlength = inputArray.getInt();
                        inputArray.getInt();

                        int objL = inputArray.getInt();
                        byte[] objByte = inputArray.getByteData(objL);
                        Parcel theInput = new Parcel(new ByteArrayInputStream(
                                objByte));
                        shortObject[j] = theTShort.inputOnly(theInput, 0);
                        inputArray
                                .getByteData((int) (currentlength - (12 + objL)));
                    }
                }

            }

            if (UDTKindNumber != -1) {
                theTShort.getTypeInfo().setUDTKind((byte) UDTKindNumber);
            }

            if (tarrayType.numDimensions == 1) {
                return shortObject;
            }
            return convertToNDArray((Object[]) shortObject);

        }
        case Pclint64: {
            TLong theTLong = new TLong(0, UDFArg);
            int UDTKindNumber = -1;
            if (theTLong.getTypeInfo().getUDTKind() == UDTKind.DistinctUDTKind) {
                switch (theTLong.getTypeInfo().getUDTKind()) {
                case DistinctUDTKind:
                    UDTKindNumber = 1;
                    break;
                case StructuredUDTKind:
                    UDTKindNumber = 2;
                    break;
                default:
                    UDTKindNumber = 0;
                }
                theTLong.getTypeInfo().setUDTKind((byte) 0);
            }
            long currentlength;
            int length = 4;
            int count, offSet0, offSet;
            int[] arrayOfOffset;
            Long[] longObject;

            offSet0 = inputArray.getInt();
            inputArray.getInt();
            inputArray.getInt();
            count = readCount(inputArray, data.length, numObjects);

            if (startIndex > count) {
          
                throw new Exception();
            }

            arrayOfOffset = new int[count];
            longObject = new Long[count];
           

            for (int i = 0; i < count; i++) {
                offSet = inputArray.getInt();
                if (offSet == -1) {
                    arrayOfOffset[i] = offSet;
                } else {
                    arrayOfOffset[i] = (offSet - offSet0) + length;
                }
            }
           

            if (start == -1L && numObjects == -1) {
                for (int i = 0; i < count; i++) {
                    if (arrayOfOffset[i] == -1) {
                        longObject[i] = null;
                    }

                    else {
                        inputArray.in.reset();
                        inputArray.in.skip(arrayOfOffset[i]);
                        currentlength = inputArray.getInt();
                        inputArray.getInt();

                        int longObjL = inputArray.getInt();
                        byte[] longObjByte = inputArray.getByteData(longObjL);
                        Parcel longObjInput = new Parcel(
                                new ByteArrayInputStream(longObjByte));
                        longObject[i] = theTLong.inputOnly(longObjInput, 0);
                        inputArray
                                .getByteData((int) (currentlength - (12 + longObjL)));
                    }
                }
            } else {
                for (int i = (int) start, j = 0; i < numObjects; i++, j++) {
                    if (arrayOfOffset[i] == -1) {
                        longObject[j] = null;
                    }

                    else {
                        inputArray.in.reset();
                        inputArray.in.skip(arrayOfOffset[i]);
                        currentlength = inputArray.getInt();
                        inputArray.getInt();

                        int longObjL = inputArray.getInt();
                        byte[] longObjByte = inputArray.getByteData(longObjL);
                        Parcel longObjInput = new Parcel(
                                new ByteArrayInputStream(longObjByte));
                        longObject[j] = theTLong.inputOnly(longObjInput, 0);
                        inputArray
                                .getByteData((int) (currentlength - (12 + longObjL)));
                    }
                }

            }

            if (UDTKindNumber != -1) {
                theTLong.getTypeInfo().setUDTKind((byte) UDTKindNumber);
            }

            if (tarrayType.numDimensions == 1) {
                return longObject;
            }
            return convertToNDArray((Object[]) longObject);

        }
        case PclNumber: {
            TNumber theTNumber = new TNumber(UDFArg);
            int UDTKindNumber = -1;
            if (theTNumber.getTypeInfo().getUDTKind() == UDTKind.DistinctUDTKind) {
                switch (theTNumber.getTypeInfo().getUDTKind()) {
                case DistinctUDTKind:
                    UDTKindNumber = 1;
                    break;
                case StructuredUDTKind:
                    UDTKindNumber = 2;
                    break;
                default:
                    UDTKindNumber = 0;
                }
                theTNumber.getTypeInfo().setUDTKind((byte) 0);
            }
            long currentlength;
            int length = 4;
            int count, offSet0, offSet;
            int[] arrayOfOffset;
            BigDecimal[] bigDecimalObject;

            offSet0 = inputArray.getInt();
            inputArray.getInt();
            inputArray.getInt();
            count = readCount(inputArray, data.length, numObjects);

            if (startIndex > count) {

                throw new Exception();
            }

            arrayOfOffset = new int[count];
            bigDecimalObject = new BigDecimal[count];
           

            for (int i = 0; i < count; i++) {
                offSet = inputArray.getInt();
                if (offSet == -1) {
                    arrayOfOffset[i] = offSet;
                } else {
                    arrayOfOffset[i] = (offSet - offSet0) + length;
                }
            }
           

            if (start == -1L && numObjects == -1) {
                for (int i = 0; i < count; i++) {
                    if (arrayOfOffset[i] == -1) {
                        bigDecimalObject[i] = null;
                    }

                    else {
                        inputArray.in.reset();
                        inputArray.in.skip(arrayOfOffset[i]);
                        currentlength = inputArray.getInt();
                        inputArray.getInt();

                        int bigDecimalObjL = inputArray.getInt();
                        byte[] bigDecimalObjByte = inputArray
                                .getByteData(bigDecimalObjL);
                        Parcel bigDecimalObjInput = new Parcel(
                                new ByteArrayInputStream(bigDecimalObjByte));
                        bigDecimalObject[i] = theTNumber.inputOnly(
                                bigDecimalObjInput, 0);
                        inputArray
                                .getByteData((int) (currentlength - (12 + bigDecimalObjL)));
                    }
                }
            } else {
                for (int i = (int) start, j = 0; i < numObjects; i++, j++) {
                    if (arrayOfOffset[i] == -1) {
                        bigDecimalObject[j] = null;
                    }

                    else {
                        inputArray.in.reset();
                        inputArray.in.skip(arrayOfOffset[i]);
                        currentlength = inputArray.getInt();
                        inputArray.getInt();

                        int bigDecimalObjL = inputArray.getInt();
                        byte[] bigDecimalObjByte = inputArray
                                .getByteData(bigDecimalObjL);
                        Parcel bigDecimalObjInput = new Parcel(
                                new ByteArrayInputStream(bigDecimalObjByte));
                        bigDecimalObject[j] = theTNumber.inputOnly(
                                bigDecimalObjInput, 0);
                        inputArray
                                .getByteData((int) (currentlength - (12 + bigDecimalObjL)));
                    }
                }

            }

            if (UDTKindNumber != -1) {
                theTNumber.getTypeInfo().setUDTKind((byte) UDTKindNumber);
            }

            if (tarrayType.numDimensions == 1) {
                return bigDecimalObject;
            }
            return convertToNDArray((Object[]) bigDecimalObject);

        }

        case PclFloat: {
            TDoubleObject theTDouble = new TDoubleObject(0, UDFArg);
            int UDTKindNumber = -1;
            if (theTDouble.getTypeInfo().getUDTKind() == UDTKind.DistinctUDTKind) {
                switch (theTDouble.getTypeInfo().getUDTKind()) {
                case DistinctUDTKind:
                    UDTKindNumber = 1;
                    break;
                case StructuredUDTKind:
                    UDTKindNumber = 2;
                    break;
                default:
                    UDTKindNumber = 0;
                }
                theTDouble.getTypeInfo().setUDTKind((byte) 0);
            }
            long currentlength;
            int length = 4;
            int count, offSet0, offSet;
            int[] arrayOfOffset;
            Double[] doubleObject;

            offSet0 = inputArray.getInt();
            inputArray.getInt();
            inputArray.getInt();
            count = readCount(inputArray, data.length, numObjects);

            if (startIndex > count) {
         
                throw new Exception();
            }

            arrayOfOffset = new int[count];
            doubleObject = new Double[count];
           
            for (int i = 0; i < count; i++) {
                offSet = inputArray.getInt();
                if (offSet == -1) {
                    arrayOfOffset[i] = offSet;
                } else {
                    arrayOfOffset[i] = (offSet - offSet0) + length;
                }
            }
          

            if (start == -1L && numObjects == -1) {
                for (int i = 0; i < count; i++) {
                    if (arrayOfOffset[i] == -1) {
                        doubleObject[i] = null;
                    }

                    else {
                        inputArray.in.reset();
                        inputArray.in.skip(arrayOfOffset[i]);
                        currentlength = inputArray.getInt();
                        inputArray.getInt();

                        int doubleObjL = inputArray.getInt();
                        byte[] doubleObjByte = inputArray
                                .getByteData(doubleObjL);
                        Parcel doubleObjInput = new Parcel(
                                new ByteArrayInputStream(doubleObjByte));
                        doubleObject[i] = theTDouble.inputOnly(doubleObjInput, 0);
                        inputArray
                                .getByteData((int) (currentlength - (12 + doubleObjL)));
                    }
                }
            } else {
                for (int i = (int) start, j = 0; i < numObjects; i++, j++) {
                    if (arrayOfOffset[i] == -1) {
                        doubleObject[j] = null;
                    }

                    else {
                        inputArray.in.reset();
                        inputArray.in.skip(arrayOfOffset[i]);
                        currentlength = inputArray.getInt();
                        inputArray.getInt();

                        int doubleObjL = inputArray.getInt();
                        byte[] doubleObjByte = inputArray
                                .getByteData(doubleObjL);
                        Parcel doubleObjInput = new Parcel(
                                new ByteArrayInputStream(doubleObjByte));
                        doubleObject[j] = theTDouble.inputOnly(doubleObjInput, 0);
                        inputArray
                                .getByteData((int) (currentlength - (12 + doubleObjL)));
                    }
                }

            }

            if (UDTKindNumber != -1) {
                theTDouble.getTypeInfo().setUDTKind((byte) UDTKindNumber);
            }

            if (tarrayType.numDimensions == 1) {
                return doubleObject;
            }
            return convertToNDArray((Object[]) doubleObject);

        }

        case PclPeriod: {
            long currentlength;
            int length = 4;
            int count, offSet0, offSet;
            int[] arrayOfOffset;
            Struct[] structObject;

            offSet0 = inputArray.getInt();
            inputArray.getInt();
            inputArray.getInt();
            count = readCount(inputArray, data.length, numObjects);

            if (startIndex > count) {
          
                throw new Exception();
            }

            arrayOfOffset = new int[count];
            structObject = new Struct[count];
           

            for (int i = 0; i < count; i++) {
                offSet = inputArray.getInt();
                if (offSet == -1) {
                    arrayOfOffset[i] = offSet;
                } else {
                    arrayOfOffset[i] = (offSet - offSet0) + length;
                }
            }
           

            if (start == -1L && numObjects == -1) {
                for (int i = 0; i < count; i++) {
                    if (arrayOfOffset[i] == -1) {
                        structObject[i] = null;
                    }

                    else {
                        inputArray.in.reset();
                        inputArray.in.skip(arrayOfOffset[i]);
                        currentlength = inputArray.getInt();
                        inputArray.getInt();

                        int structObjL = inputArray.getInt();
                        byte[] structObjByte = inputArray
                                .getByteData(structObjL);
                      
                        
                        structObject[i] = ((TPeriod) elementType)
                                .get(structObjByte);
                        inputArray
                                .getByteData((int) (currentlength - (12 + structObjL)));
                    }
                }
            } else {
                for (int i = (int) start, j = 0; i < numObjects; i++, j++) {
                    if (arrayOfOffset[i] == -1) {
                        structObject[j] = null;
                    }

                    else {
                        inputArray.in.reset();
                        inputArray.in.skip(arrayOfOffset[i]);
                        currentlength = inputArray.getInt();
                        inputArray.getInt();

                        int structObjL = inputArray.getInt();
                        byte[] structObjByte = inputArray
                                .getByteData(structObjL);
                        
                        structObject[j] = ((TPeriod) elementType)
                                .get(structObjByte);
                        inputArray
                                .getByteData((int) (currentlength - (12 + structObjL)));
                    }
                }

            }

            if (tarrayType.numDimensions == 1) {
                return structObject;
            }
            return convertToNDArray((Object[]) structObject);

        }
        case PclInterval:
        case PclIntervalSec:
        case PclIntervalMin:

        case PclIntervalMon:
        case PclIntervalDay:
        case PclIntervalYear:
        case PclIntervalHour:

        case PclIntervalHTM:
        case PclIntervalHTS:
        case PclIntervalDTM:
        case PclIntervalDTH:
        case PclIntervalDTS:
        case PclIntervalMTS:
        case PclIntervalYTM: {
            TInterval theTInterval = new TInterval(UDFArg);
            int UDTKindNumber = -1;
            if (theTInterval.getTypeInfo().getUDTKind() == UDTKind.DistinctUDTKind) {
                switch (theTInterval.getTypeInfo().getUDTKind()) {
                case DistinctUDTKind:
                    UDTKindNumber = 1;
                    break;
                case StructuredUDTKind:
                    UDTKindNumber = 2;
                    break;
                default:
                    UDTKindNumber = 0;
                }
                theTInterval.getTypeInfo().setUDTKind((byte) 0);
            }
            long currentlength;
            int length = 4;
            int count, offSet0, offSet;
            int[] arrayOfOffset;
            String[] strObject;

            offSet0 = inputArray.getInt();
            inputArray.getInt();
            inputArray.getInt();
            count = readCount(inputArray, data.length, numObjects);

            if (startIndex > count) {

                throw new Exception();
            }

            arrayOfOffset = new int[count];
            strObject = new String[count];
            

            for (int i = 0; i < count; i++) {
                offSet = inputArray.getInt();
                if (offSet == -1) {
                    arrayOfOffset[i] = offSet;
                } else {
                    arrayOfOffset[i] = (offSet - offSet0) + length;
                }
            }
         

            if (start == -1L && numObjects == -1) {
                for (int i = 0; i < count; i++) {
                    if (arrayOfOffset[i] == -1) {
                        strObject[i] = null;
                    }

                    else {
                        inputArray.in.reset();
                        inputArray.in.skip(arrayOfOffset[i]);
                        currentlength = inputArray.getInt();
                        inputArray.getInt();

                        int strObjL = inputArray.getInt();
                        byte[] strObjByte = inputArray.getByteData(strObjL);
                        Parcel strObjInput = new Parcel(
                                new ByteArrayInputStream(strObjByte));
                        strObject[i] = theTInterval.inputOnly(strObjInput, 0);
                        inputArray
                                .getByteData((int) (currentlength - (12 + strObjL)));
                    }
                }
            } else {
                for (int i = (int) start, j = 0; i < numObjects; i++, j++) {
                    if (arrayOfOffset[i] == -1) {
                        strObject[j] = null;
                    }

                    else {
                        inputArray.in.reset();
                        inputArray.in.skip(arrayOfOffset[i]);
                        currentlength = inputArray.getInt();
                        inputArray.getInt();

                        int strObjL = inputArray.getInt();
                        byte[] strObjByte = inputArray.getByteData(strObjL);
                        Parcel strObjInput = new Parcel(
                                new ByteArrayInputStream(strObjByte));
                        strObject[j] = theTInterval.inputOnly(strObjInput, 0);
                        inputArray
                                .getByteData((int) (currentlength - (12 + strObjL)));
                    }
                }

            }

            if (UDTKindNumber != -1) {
                theTInterval.getTypeInfo().setUDTKind((byte) UDTKindNumber);
            }

            if (tarrayType.numDimensions == 1) {
                return strObject;
            }
            return convertToNDArray((Object[]) strObject);

        }

        case Pcltime:
            return null;

        case Pclansitime: {
            TTime tTime = new TTime(UDFArg);
            int UDTKindNumber = -1;
            if (tTime.getTypeInfo().getUDTKind() == UDTKind.DistinctUDTKind) {
                switch (tTime.getTypeInfo().getUDTKind()) {
                case DistinctUDTKind:
                    UDTKindNumber = 1;
                    break;
                case StructuredUDTKind:
                    UDTKindNumber = 2;
                    break;
                default:
                    UDTKindNumber = 0;
                }
                tTime.getTypeInfo().setUDTKind((byte) 0);
            }
            long currentlength;
            int length = 4;
            int count, offSet0, offSet;
            int[] arrayOfOffset;
            java.sql.Time[] timeObject;

            offSet0 = inputArray.getInt();
            inputArray.getInt();
            inputArray.getInt();
            count = readCount(inputArray, data.length, numObjects);

            if (startIndex > count) {
           
                throw new Exception();
            }

            arrayOfOffset = new int[count];
            timeObject = new java.sql.Time[count];
           

            for (int i = 0; i < count; i++) {
                offSet = inputArray.getInt();
                if (offSet == -1) {
                    arrayOfOffset[i] = offSet;
                } else {
                    arrayOfOffset[i] = (offSet - offSet0) + length;
                }
            }
          

            if (start == -1L && numObjects == -1) {
                for (int i = 0; i < count; i++) {
                    if (arrayOfOffset[i] == -1) {
                        timeObject[i] = null;
                    }

                    else {
                        inputArray.in.reset();
                        inputArray.in.skip(arrayOfOffset[i]);
                        currentlength = inputArray.getInt();
                        inputArray.getInt();

                        int timeObjL = inputArray.getInt();
                        byte[] timeObjByte = inputArray.getByteData(timeObjL);
                        Parcel timeObjInput = new Parcel(
                                new ByteArrayInputStream(timeObjByte));
                        timeObject[i] = (java.sql.Time) tTime.inputOnly(
                                timeObjInput, 0);
                        inputArray
                                .getByteData((int) (currentlength - (12 + timeObjL)));
                    }
                }
            } else {
                for (int i = (int) start, j = 0; i < numObjects; i++, j++) {
                    if (arrayOfOffset[i] == -1) {
                        timeObject[j] = null;
                    }

                    else {
                        inputArray.in.reset();
                        inputArray.in.skip(arrayOfOffset[i]);
                        currentlength = inputArray.getInt();
                        inputArray.getInt();

                        int timeObjL = inputArray.getInt();
                        byte[] timeObjByte = inputArray.getByteData(timeObjL);
                        Parcel timeObjInput = new Parcel(
                                new ByteArrayInputStream(timeObjByte));
                        timeObject[j] = (java.sql.Time) tTime.inputOnly(
                                timeObjInput, 0);
                        inputArray
                                .getByteData((int) (currentlength - (12 + timeObjL)));
                    }
                }

            }

            if (UDTKindNumber != -1) {
                tTime.getTypeInfo().setUDTKind((byte) UDTKindNumber);
            }

            if (tarrayType.numDimensions == 1) {
                return timeObject;
            }
            return convertToNDArray((Object[]) timeObject);

        }

        case Pclansitimezone:
            break;

        case Pclansitimestamp: {
            TTimeStamp ansitTS = new TTimeStamp(UDFArg);
            int UDTKindNumber = -1;
            if (ansitTS.getTypeInfo().getUDTKind() == UDTKind.DistinctUDTKind) {
                switch (ansitTS.getTypeInfo().getUDTKind()) {
                case DistinctUDTKind:
                    UDTKindNumber = 1;
                    break;
                case StructuredUDTKind:
                    UDTKindNumber = 2;
                    break;
                default:
                    UDTKindNumber = 0;
                }
                ansitTS.getTypeInfo().setUDTKind((byte) 0);
            }
            long currentlength;
            int length = 4;
            int count, offSet0, offSet;
            int[] arrayOfOffset;
            java.sql.Timestamp[] timeStampObject;

            offSet0 = inputArray.getInt();
            inputArray.getInt();
            inputArray.getInt();
            count = readCount(inputArray, data.length, numObjects);

            if (startIndex > count) {

                throw new Exception();
            }

            arrayOfOffset = new int[count];
            timeStampObject = new java.sql.Timestamp[count];
            

            for (int i = 0; i < count; i++) {
                offSet = inputArray.getInt();
                if (offSet == -1) {
                    arrayOfOffset[i] = offSet;
                } else {
                    arrayOfOffset[i] = (offSet - offSet0) + length;
                }
            }
         

            if (start == -1L && numObjects == -1) {
                for (int i = 0; i < count; i++) {
                    if (arrayOfOffset[i] == -1) {
                        timeStampObject[i] = null;
                    }

                    else {
                        inputArray.in.reset();
                        inputArray.in.skip(arrayOfOffset[i]);
                        currentlength = inputArray.getInt();
                        inputArray.getInt();

                        int timeStampObjL = inputArray.getInt();
                        byte[] timeStampObjByte = inputArray
                                .getByteData(timeStampObjL);
                        
                        Parcel timeStampObjInput = new Parcel(
                                new ByteArrayInputStream(timeStampObjByte));
                        timeStampObject[i] = (java.sql.Timestamp) ansitTS
                                .inputOnly(timeStampObjInput, 0);
                        inputArray
                                .getByteData((int) (currentlength - (12 + timeStampObjL)));
                    }
                }
            } else {
                for (int i = (int) start, j = 0; i < numObjects; i++, j++) {
                    if (arrayOfOffset[i] == -1) {
                        timeStampObject[j] = null;
                    }

                    else {
                        inputArray.in.reset();
                        inputArray.in.skip(arrayOfOffset[i]);
                        currentlength = inputArray.getInt();
                        inputArray.getInt();

                        int timeStampObjL = inputArray.getInt();
                        byte[] timeStampObjByte = inputArray
                                .getByteData(timeStampObjL);
                        Parcel timeStampObjInput = new Parcel(
                                new ByteArrayInputStream(timeStampObjByte));

                        timeStampObject[j] = (java.sql.Timestamp) ansitTS
                                .inputOnly(timeStampObjInput, 0);
                        inputArray
                                .getByteData((int) (currentlength - (12 + timeStampObjL)));
                    }
                }

            }

            if (UDTKindNumber != -1) {
                ansitTS.getTypeInfo().setUDTKind((byte) UDTKindNumber);
            }

            if (tarrayType.numDimensions == 1) {
                return timeStampObject;
            }
            return convertToNDArray((Object[]) timeStampObject);

        }
        case Pclansitimestampzone: {
            TTimeStamp ansitTS = new TTimeStamp(UDFArg);
            int UDTKindNumber = -1;
            if (ansitTS.getTypeInfo().getUDTKind() == UDTKind.DistinctUDTKind) {
                switch (ansitTS.getTypeInfo().getUDTKind()) {
                case DistinctUDTKind:
                    UDTKindNumber = 1;
                    break;
                case StructuredUDTKind:
                    UDTKindNumber = 2;
                    break;
                default:
                    UDTKindNumber = 0;
                }
                ansitTS.getTypeInfo().setUDTKind((byte) 0);
            }
            long currentlength;
            int length = 4;
            int count, offSet0, offSet;
            int[] arrayOfOffset;
            java.sql.Timestamp[] timeStampObject;

            offSet0 = inputArray.getInt();
            inputArray.getInt();
            inputArray.getInt();
            count = readCount(inputArray, data.length, numObjects);

            if (startIndex > count) {

                throw new Exception();
            }

            arrayOfOffset = new int[count];
            timeStampObject = new java.sql.Timestamp[count];
           

            for (int i = 0; i < count; i++) {
                offSet = inputArray.getInt();
                if (offSet == -1) {
                    arrayOfOffset[i] = offSet;
                } else {
                    arrayOfOffset[i] = (offSet - offSet0) + length;
                }
            }
         

            if (start == -1L && numObjects == -1) {
                for (int i = 0; i < count; i++) {
                    if (arrayOfOffset[i] == -1) {
                        timeStampObject[i] = null;
                    }

                    else {
                        inputArray.in.reset();
                        inputArray.in.skip(arrayOfOffset[i]);
                        currentlength = inputArray.getInt();
                        inputArray.getInt();

                        int timeStampObjL = inputArray.getInt();
                        byte[] timeStampObjByte = inputArray
                                .getByteData(timeStampObjL);
                        Parcel timeStampObjInput = new Parcel(
                                new ByteArrayInputStream(timeStampObjByte));

                        Struct structTimeStamp = (Struct) ansitTS.inputOnly(
                                timeStampObjInput, 0);
                        Object[] objectTimeStamp = structTimeStamp
                                .getAttributes();
                        timeStampObject[i] = (java.sql.Timestamp) objectTimeStamp[0];
                        inputArray
                                .getByteData((int) (currentlength - (12 + timeStampObjL)));
                    }
                }
            } else {
                for (int i = (int) start, j = 0; i < numObjects; i++, j++) {
                    if (arrayOfOffset[i] == -1) {
                        timeStampObject[j] = null;
                    }

                    else {
                        inputArray.in.reset();
                        inputArray.in.skip(arrayOfOffset[i]);
                        currentlength = inputArray.getInt();
                        inputArray.getInt();

                        int timeStampObjL = inputArray.getInt();
                        byte[] timeStampObjByte = inputArray
                                .getByteData(timeStampObjL);
                        Parcel timeStampObjInput = new Parcel(
                                new ByteArrayInputStream(timeStampObjByte));

                        Struct structTimeStamp = (Struct) ansitTS.inputOnly(
                                timeStampObjInput, 0);
                        Object[] objectTimeStamp = structTimeStamp
                                .getAttributes();
                        timeStampObject[j] = (java.sql.Timestamp) objectTimeStamp[0];
                        inputArray
                                .getByteData((int) (currentlength - (12 + timeStampObjL)));
                    }
                }

            }

            if (UDTKindNumber != -1) {
                ansitTS.getTypeInfo().setUDTKind((byte) UDTKindNumber);
            }

            if (tarrayType.numDimensions == 1) {
                return timeStampObject;
            }
            return convertToNDArray((Object[]) timeStampObject);

        }

        case Pcldec: {
            TDecimal theTDecimal = new TDecimal(UDFArg);
            int UDTKindNumber = -1;
            if (theTDecimal.getTypeInfo().getUDTKind() == UDTKind.DistinctUDTKind) {
                switch (theTDecimal.getTypeInfo().getUDTKind()) {
                case DistinctUDTKind:
                    UDTKindNumber = 1;
                    break;
                case StructuredUDTKind:
                    UDTKindNumber = 2;
                    break;
                default:
                    UDTKindNumber = 0;
                }
                theTDecimal.getTypeInfo().setUDTKind((byte) 0);
            }
            long currentlength;
            int length = 4;
            int count, offSet0, offSet;
            int[] arrayOfOffset;
            BigDecimal[] bigDecimalObject;

            offSet0 = inputArray.getInt();
            inputArray.getInt();
            inputArray.getInt();
            count = readCount(inputArray, data.length, numObjects);

            if (startIndex > count) {
            
                throw new Exception();
            }

            arrayOfOffset = new int[count];
            bigDecimalObject = new BigDecimal[count];
            

            for (int i = 0; i < count; i++) {
                offSet = inputArray.getInt();
                if (offSet == -1) {
                    arrayOfOffset[i] = offSet;
                } else {
                    arrayOfOffset[i] = (offSet - offSet0) + length;
                }
            }
           

            if (start == -1L && numObjects == -1) {
                for (int i = 0; i < count; i++) {
                    if (arrayOfOffset[i] == -1) {
                        bigDecimalObject[i] = null;
                    }

                    else {
                        inputArray.in.reset();
                        inputArray.in.skip(arrayOfOffset[i]);
                        currentlength = inputArray.getInt();
                        inputArray.getInt();

                        int bigDecimalObjL = inputArray.getInt();
                        byte[] bigDecimalObjByte = inputArray
                                .getByteData(bigDecimalObjL);
                        Parcel bigDecimalObjInput = new Parcel(
                                new ByteArrayInputStream(bigDecimalObjByte));
                        bigDecimalObject[i] = theTDecimal.inputOnly(
                                bigDecimalObjInput, 0);
                        inputArray
                                .getByteData((int) (currentlength - (12 + bigDecimalObjL)));
                    }
                }
            } else {
                for (int i = (int) start, j = 0; i < numObjects; i++, j++) {
                    if (arrayOfOffset[i] == -1) {
                        bigDecimalObject[j] = null;
                    }

                    else {
                        inputArray.in.reset();
                        inputArray.in.skip(arrayOfOffset[i]);
                        currentlength = inputArray.getInt();
                        inputArray.getInt();

                        int bigDecimalObjL = inputArray.getInt();
                        byte[] bigDecimalObjByte = inputArray
                                .getByteData(bigDecimalObjL);
                        Parcel bigDecimalObjInput = new Parcel(
                                new ByteArrayInputStream(bigDecimalObjByte));
                        bigDecimalObject[j] = theTDecimal.inputOnly(
                                bigDecimalObjInput, 0);
                        inputArray
                                .getByteData((int) (currentlength - (12 + bigDecimalObjL)));
                    }
                }

            }

            if (UDTKindNumber != -1) {
                theTDecimal.getTypeInfo().setUDTKind((byte) UDTKindNumber);
            }

            if (tarrayType.numDimensions == 1) {
                return bigDecimalObject;
            }
            return convertToNDArray((Object[]) bigDecimalObject);

        }

        case Pcldate: {
            TDate theTDate = new TDate(UDFArg);
            int UDTKindNumber = -1;
            if (theTDate.getTypeInfo().getUDTKind() == UDTKind.DistinctUDTKind) {
                switch (theTDate.getTypeInfo().getUDTKind()) {
                case DistinctUDTKind:
                    UDTKindNumber = 1;
                    break;
                case StructuredUDTKind:
                    UDTKindNumber = 2;
                    break;
                default:
                    UDTKindNumber = 0;
                }
                theTDate.getTypeInfo().setUDTKind((byte) 0);
            }
            long currentlength;
            int length = 4;
            int count, offSet0, offSet;
            int[] arrayOfOffset;
            java.sql.Date[] dateObject;

            offSet0 = inputArray.getInt();
            inputArray.getInt();
            inputArray.getInt();
            count = readCount(inputArray, data.length, numObjects);

            if (startIndex > count) {

                throw new Exception();
            }

            arrayOfOffset = new int[count];
            dateObject = new java.sql.Date[count];
           

            for (int i = 0; i < count; i++) {
                offSet = inputArray.getInt();
                if (offSet == -1) {
                    arrayOfOffset[i] = offSet;
                } else {
                    arrayOfOffset[i] = (offSet - offSet0) + length;
                }
            }
           

            if (start == -1L && numObjects == -1) {
                for (int i = 0; i < count; i++) {
                    if (arrayOfOffset[i] == -1) {
                        dateObject[i] = null;
                    }

                    else {
                        inputArray.in.reset();
                        inputArray.in.skip(arrayOfOffset[i]);
                        currentlength = inputArray.getInt();
                        inputArray.getInt();

                        int dateObjL = inputArray.getInt();
                        byte[] dateObjByte = inputArray.getByteData(dateObjL);
                        Parcel dateObjInput = new Parcel(
                                new ByteArrayInputStream(dateObjByte));
                        dateObject[i] = (java.sql.Date) theTDate.inputOnly(
                                dateObjInput, 0);
                        inputArray
                                .getByteData((int) (currentlength - (12 + dateObjL)));
                    }
                }
            } else {
                for (int i = (int) start, j = 0; i < numObjects; i++, j++) {
                    if (arrayOfOffset[i] == -1) {
                        dateObject[j] = null;
                    }

                    else {
                        inputArray.in.reset();
                        inputArray.in.skip(arrayOfOffset[i]);
                        currentlength = inputArray.getInt();
                        inputArray.getInt();

                        int dateObjL = inputArray.getInt();
                        byte[] dateObjByte = inputArray.getByteData(dateObjL);
                        Parcel dateObjInput = new Parcel(
                                new ByteArrayInputStream(dateObjByte));
                        dateObject[j] = (java.sql.Date) theTDate.inputOnly(
                                dateObjInput, 0);
                        inputArray
                                .getByteData((int) (currentlength - (12 + dateObjL)));
                    }
                }

            }

            if (UDTKindNumber != -1) {
                theTDate.getTypeInfo().setUDTKind((byte) UDTKindNumber);
            }

            if (tarrayType.numDimensions == 1) {
                return dateObject;
            }
            return convertToNDArray((Object[]) dateObject);

        }
        case PclbyteFix:
        case PclbyteVar: {
            Object[] myObjArray = getByteArrayValue(
                    tarrayType.elementDescriptor, inputArray, start,
                    numObjects);
            if (tarrayType.numDimensions == 1) {
                return myObjArray;
            }
            return convertToNDArray((Object[]) myObjArray);
        }

        case PclcharFix:
        case PclcharVar: {
            String[] thisarray = getStringArrayValueByMEM(
                    tarrayType.elementDescriptor, inputArray, start,
                    numObjects);
            if (tarrayType.numDimensions == 1) {
                return thisarray;
            }
            return convertToNDArray((Object[]) thisarray);
        }
        case PclUdt:
            //Default is STRUCT
            try {
                TUdt theUDT = new TUdt(null, null, false,
                        ((TArray) arrayDescriptor).udftype, UDFArg, -1);

                int currentlength;
                int length = 4;
                int count, offSet0, offSet;
                int[] arrayOfOffset;
                Struct[] arrayObject;

                offSet0 = inputArray.getInt();
                inputArray.getInt();
                inputArray.getInt();
                count = readCount(inputArray, data.length, numObjects);

                if (startIndex > count) {

                    throw new Exception();
                }

                arrayOfOffset = new int[count];
                arrayObject = new Struct[count];
               

                for (int i = 0; i < count; i++) {
                    offSet = inputArray.getInt();
                    if (offSet == -1) {
                        arrayOfOffset[i] = offSet;
                    } else {
                        arrayOfOffset[i] = (offSet - offSet0) + length;
                    }
                }
              

                if (start == -1L && numObjects == -1) {
                    for (int i = 0; i < count; i++) {
                        if (arrayOfOffset[i] == -1) {
                            arrayObject[i] = null;
                        }

                        else {
                            Struct theUDTStruct = null;
                            Object[] attr = null;

                            Struct theUDTElement;
                            
                            StructProvider theStructInstance;
                         
                            inputArray.in.reset();
                            inputArray.in.skip(arrayOfOffset[i]);
                            currentlength = inputArray.getInt(); // get Length

                            if (currentlength < 0 || arrayOfOffset[i] < 0
                                    || currentlength > data.length - arrayOfOffset[i]) {
                                throw new Exception();
                            }
                            final int TotalDataLength = currentlength + 4;
                            byte[] eachUDTobjByte = new byte[TotalDataLength];

                            // the element's offset entry, followed by its data
                            System.arraycopy(data, 4 * 4 + 4 * i, eachUDTobjByte,
                                    0, 4);
                            System.arraycopy(data, arrayOfOffset[i],
                                    eachUDTobjByte, 4, currentlength);

                            theStructInstance = new StructProvider(
                                    elementType, eachUDTobjByte);
                            theUDTElement = new Struct(theStructInstance);

                            arrayObject[i] = theUDTElement;
                            
                          

                        }
                    }
                } else {
                    for (int i = (int) start, j = 0; i < numObjects; i++, j++) {
                        if (arrayOfOffset[i] == -1) {
                            arrayObject[j] = null;
                        }

                        else {
                            
                            inputArray.in.reset();
                            inputArray.in.skip(arrayOfOffset[i]);
                            currentlength = inputArray.getInt(); // get Length
                            inputArray.getInt();
                            final int expectedLength = inputArray.getInt();

                            arrayObject[j] = (Struct) theUDT.inputOnly(
                                    inputArray, 0);
                            inputArray
                                    .getByteData((int) (currentlength - (12 + 4 * expectedLength)));

                        }
                    }

                }

                if (tarrayType.numDimensions == 1) {
                    return arrayObject;
                }
                return convertToNDArray((Object[]) arrayObject);

            }

            catch (IOException e1) {
                e1.printStackTrace();
                ret = null;
            }
            break;

        default:
            return null;
        }

        // Reached for Pclansitimezone and after a failed UDT read; each time
        // is taken from the first attribute of the decoded struct.
        TTime tTime = new TTime(UDFArg);
        int UDTKindNumber = -1;
        if (tTime.getTypeInfo().getUDTKind() == UDTKind.DistinctUDTKind) {
            switch (tTime.getTypeInfo().getUDTKind()) {
            case DistinctUDTKind:
                UDTKindNumber = 1;
                break;
            case StructuredUDTKind:
                UDTKindNumber = 2;
                break;
            default:
                UDTKindNumber = 0;
            }
            tTime.getTypeInfo().setUDTKind((byte) 0);
        }
        long currentlength;
        int length = 4;
        int count, offSet0, offSet;
        int[] arrayOfOffset;
        java.sql.Time[] timeObject;

        offSet0 = inputArray.getInt();
        inputArray.getInt();
        inputArray.getInt();
        count = readCount(inputArray, data.length, numObjects);

        if (startIndex > count) {

            throw new Exception();
        }

        arrayOfOffset = new int[count];
        timeObject = new java.sql.Time[count];
       

        for (int i = 0; i < count; i++) {
            offSet = inputArray.getInt();
            if (offSet == -1) {
                arrayOfOffset[i] = offSet;
            } else {
                arrayOfOffset[i] = (offSet - offSet0) + length;
            }
        }
     

        if (start == -1L && numObjects == -1) {
            for (int i = 0; i < count; i++) {
                if (arrayOfOffset[i] == -1) {
                    timeObject[i] = null;
                }

                else {
                    inputArray.in.reset();
                    inputArray.in.skip(arrayOfOffset[i]);
                    currentlength = inputArray.getInt();
                    inputArray.getInt();

                    int timeObjL = inputArray.getInt();
                    byte[] timeObjByte = inputArray.getByteData(timeObjL);
                    Parcel timeObjInput = new Parcel(
                            new ByteArrayInputStream(timeObjByte));

                    Struct structTime = (Struct) tTime
                            .inputOnly(timeObjInput, 0);
                    Object[] objectTime = structTime.getAttributes();
                    timeObject[i] = (java.sql.Time) objectTime[0];
                    inputArray
                            .getByteData((int) (currentlength - (12 + timeObjL)));
                }
            }
        } else {
            for (int i = (int) start, j = 0; i < numObjects; i++, j++) {
                if (arrayOfOffset[i] == -1) {
                    timeObject[j] = null;
                }

                else {
                    inputArray.in.reset();
                    inputArray.in.skip(arrayOfOffset[i]);
                    currentlength = inputArray.getInt();
                    inputArray.getInt();

                    int timeObjL = inputArray.getInt();
                    byte[] timeObjByte = inputArray.getByteData(timeObjL);
                    Parcel timeObjInput = new Parcel(
                            new ByteArrayInputStream(timeObjByte));

                    Struct structTime = (Struct) tTime
                            .inputOnly(timeObjInput, 0);
                    Object[] objectTime = structTime.getAttributes();
                    timeObject[j] = (java.sql.Time) objectTime[0];
                    inputArray
                            .getByteData((int) (currentlength - (12 + timeObjL)));
                }
            }

        }

        if (UDTKindNumber != -1) {
            tTime.getTypeInfo().setUDTKind((byte) UDTKindNumber);
        }

        if (tarrayType.numDimensions == 1) {
            return timeObject;
        }
        return convertToNDArray((Object[]) timeObject);
    }

    private static int readCount(Parcel in, int dataLength, int numObjects)
            throws IOException, Exception {
        int count = in.getInt();
        // 16 header bytes followed by one 4-byte offset per element
        if (count < 0 || count > (dataLength - 16) / 4 || numObjects > count) {
            throw new Exception();
        }
        return count;
    }

   
}
