package com.pribedex.fnc;

import com.pribedex.fnc.data.DataType;
import com.pribedex.fnc.data.TArray;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.sql.Date;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ArrayProvider implements Serializable {
    private static final long serialVersionUID = 1L;

    private DataType arrayDescriptor = null;
    private Object arrayValue = null;

    private transient FNCSecInt fnc = null;
    protected ByteBuffer buffer;
    private transient int handle;
    private int pos = 0;

    protected static final String ABORT = "ABORT";
    protected static final String SEMAPHORE = "ERROR";
    protected static final String BUFFER = "ERROR";

    private static final Logger log = LoggerFactory.getLogger(ArrayProvider.class);

    /**
     * Shared across all instances because it is static, so changing it changes the value for every
     * provider.
     */
    private static int arrayNDMaxIndexSize = 75;

    private final int LEN_LENGTH = 4;
    private final int LEN_SCALE = 2;
    private final int LEN_MANTISSA_MAX = 17;

    /**
     * The descriptor and value are written explicitly after the default fields, so readObject must
     * read them back in the same order.
     */
    private void writeObject(ObjectOutputStream o) throws IOException {
        o.defaultWriteObject();
        o.writeObject(arrayDescriptor);
        o.writeObject(arrayValue);
    }

    /**
     * The transient fields are rebuilt here rather than restored. fnc is taken from the current
     * thread only on hybrid, and handle is set to -1 because the saved UDT handle is not
     * serialized.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException, Exception {
        in.defaultReadObject();
        arrayDescriptor = (DataType) in.readObject();
        arrayValue = new Object();
        arrayValue = in.readObject();

        if (JServer.on_hybrid) {
            fnc = ServerThread.getThreadFNCSecInt();
        } else {
            fnc = null;
        }

        handle = -1;
    }

    /**
     * When skipFetch is true, no data is fetched and the value stays null unless the descriptor is
     * defaultNull. When it is false, the value is loaded at once through get_Array.
     */
    public ArrayProvider(DataType arrayDescriptor, boolean skipFetch) throws Exception {
        this.arrayDescriptor = arrayDescriptor;
        this.arrayValue = null;
        this.handle = arrayDescriptor.getTypeInfo().getSavedUdtHandle();
        this.pos = 0;

        if (JServer.on_hybrid) {
            fnc = ServerThread.getThreadFNCSecInt();
        } else {
            fnc = null;
        }

        if (skipFetch == true) {
            ((TArray) this.arrayDescriptor).fillTypeInfo();

            if (((TArray) this.arrayDescriptor).defaultNull) {
                setDefaultNullElements();
            }
        } else {
            this.arrayValue = get_Array(-1L, -1);
        }
    }

    /**
     * Allocates an array of totalNumElements entries, all null, whose element class matches the
     * element SQL type. Types not listed leave arrayValue unchanged.
     */
    private void setDefaultNullElements() {
        int totalNoElements = ((TArray) this.arrayDescriptor).totalNumElements;
        UDFArg_t udfArgArrayElemType = ((TArray) this.arrayDescriptor).elementDescriptor.getTypeInfo();
        switch (udfArgArrayElemType.getType()) {

        case PclNumber: {
            BigDecimal bigDecimalArrayData[] = new BigDecimal[totalNoElements];
            for (int i = 0; i < totalNoElements; i++) {
                bigDecimalArrayData[i] = null;
            }
            this.arrayValue = bigDecimalArrayData;
            break;
        }

        case PclbyteFix:
        case PclbyteVar: {
            // The inner arrays sized by getDataSize are replaced by null in the loop, so only the
            // outer length of this allocation matters.
            byte byteArrayData[][] = new byte[totalNoElements][udfArgArrayElemType.getDataSize()];
            for (int i = 0; i < totalNoElements; i++) {
                byteArrayData[i] = null;
            }
            this.arrayValue = byteArrayData;
            break;
        }
        case PclcharVar:
        case PclcharFix: {
            String charArrayData[] = new String[totalNoElements];
            for (int i = 0; i < totalNoElements; i++) {
                charArrayData[i] = null;
            }
            this.arrayValue = charArrayData;
            break;
        }
        case Pclansitimestampzone: {

            java.sql.Timestamp timestampArrayData[] = new java.sql.Timestamp[totalNoElements];
            for (int i = 0; i < totalNoElements; i++) {
                timestampArrayData[i] = null;
            }
            this.arrayValue = timestampArrayData;
            break;
        }

        case PclIntervalYear:
        case PclIntervalDTS:
        case PclIntervalYTM:
        case PclIntervalDTH:
        case PclIntervalDay:
        case PclIntervalHour:
        case PclIntervalMin:
        case PclIntervalSec:
        case PclIntervalHTM:
        case PclInterval:
        case PclIntervalMon:
        case PclIntervalMTS:
        case PclIntervalDTM:
        case PclIntervalHTS: {
            int i;
            String intervalArrayData[] = new String[totalNoElements];

            for (i = 0; i < totalNoElements; i++) {
                intervalArrayData[i] = null;
            }
            this.arrayValue = intervalArrayData;
            break;
        }

        case Pclansitime:
        case Pclansitimezone: {

            java.sql.Time timeArrayData[] = new java.sql.Time[totalNoElements];
            for (int i = 0; i < totalNoElements; i++) {
                timeArrayData[i] = null;
            }
            this.arrayValue = timeArrayData;
            break;
        }
        case Pclint8: {
            Byte byteArrayData[] = new Byte[totalNoElements];
            for (int i = 0; i < totalNoElements; i++) {
                byteArrayData[i] = null;
            }
            this.arrayValue = byteArrayData;
            break;
        }
        case Pclint16: {

            Short shortArrayData[] = new Short[totalNoElements];
            for (int i = 0; i < totalNoElements; i++) {
                shortArrayData[i] = null;
            }
            this.arrayValue = shortArrayData;
            break;
        }

        case Pclint: {
            Integer integerArrayData[] = new Integer[totalNoElements];
            for (int i = 0; i < totalNoElements; i++) {
                integerArrayData[i] = null;
            }
            this.arrayValue = integerArrayData;
            break;
        }

        case Pclint64: {

            Long longArrayData[] = new Long[totalNoElements];
            for (int i = 0; i < totalNoElements; i++) {
                longArrayData[i] = null;
            }
            this.arrayValue = longArrayData;
            break;
        }

        case PclFloat: {

            Double doubleArrayData[] = new Double[totalNoElements];
            for (int i = 0; i < totalNoElements; i++) {
                doubleArrayData[i] = null;
            }
            this.arrayValue = doubleArrayData;
            break;
        }

        case PclUdt: {

            Struct udtArrayData[] = new Struct[totalNoElements];
            for (int i = 0; i < totalNoElements; i++) {
                udtArrayData[i] = null;
            }
            this.arrayValue = udtArrayData;
            break;
        }

        case PclPeriod: {

            Struct perArrayData[] = new Struct[totalNoElements];
            for (int i = 0; i < totalNoElements; i++) {
                perArrayData[i] = null;
            }
            this.arrayValue = perArrayData;
            break;
        }

        case Pclansitimestamp:

        {
            java.sql.Timestamp timestampArrayData[] = new java.sql.Timestamp[totalNoElements];
            for (int i = 0; i < totalNoElements; i++) {
                timestampArrayData[i] = null;
            }
            this.arrayValue = timestampArrayData;
            break;
        }

        case Pcldec: {
            BigDecimal bigDecimalArrayData[] = new BigDecimal[totalNoElements];
            for (int i = 0; i < totalNoElements; i++) {
                bigDecimalArrayData[i] = null;
            }
            this.arrayValue = bigDecimalArrayData;
            break;
        }

        case Pcldate: {

            Date dateArrayData[] = new Date[totalNoElements];
            for (int i = 0; i < totalNoElements; i++) {
                dateArrayData[i] = null;
            }
            this.arrayValue = dateArrayData;
            break;
        }
        default:
            break;
        }
    }

    /**
     * Unlike the other constructor, this one always loads the elements, taking them from memory
     * through the supplied handle bytes.
     */
    public ArrayProvider(DataType arrayDescriptor, byte[] handle) throws Exception {
        this.arrayDescriptor = arrayDescriptor;
        this.arrayValue = null;
        this.handle = arrayDescriptor.getTypeInfo().getSavedUdtHandle();
        this.pos = 0;

        if (JServer.on_hybrid) {
            fnc = ServerThread.getThreadFNCSecInt();
        } else {
            fnc = null;
        }

        this.arrayValue = this.get_in_elements_MEM(handle, -1L, -1);
    }

    public Object get_existing_Array() {
        return this.arrayValue;
    }

    /**
     * For non-UDT elements this returns the SQL name of the element type. For UDT elements it
     * returns the UDT name instead.
     */
    public String get_BaseTypeName() {
        if (((TArray) this.arrayDescriptor).elementDescriptor.getTypeInfo().getUDTKind() == UDTKind.NonUDTKind)
            return ((TArray) this.arrayDescriptor).elementDescriptor.getTypeInfo().getType().getSqlName();
        else
            return ((TArray) this.arrayDescriptor).elementDescriptor.getTypeInfo().getUDTName();
    }

    public int get_BaseType() {
        return ((TArray) this.arrayDescriptor).elementDescriptor.getTypeInfo().getType().getSqlType();
    }

    /**
     * Reads the null flag for element i from a packed bitmap in which each byte carries the flags
     * of 8 elements.
     */
    private int checkNullElement(Object nullRef, int i, long noOfElements) {
        int byteLength = 8;
        byte[] nullElementRef = (byte[]) nullRef;
        // Returns -1 when i falls outside the bitmap range of noOfElements times 8. Otherwise
        // returns 1 for a set bit and 0 for a clear bit.
        if (i >= noOfElements * byteLength || i < 0)
            return -1;
        else {
            // Bits are read most significant first within each byte. For example, element 0 maps
            // to mask 0x80 of byte 0, and element 9 maps to mask 0x40 of byte 1.
            int nullByteRepresentation = 1 << (byteLength - 1 - i % byteLength);
            if ((nullElementRef[i / byteLength] & nullByteRepresentation) > 0)
                return 1;
            else
                return 0;
        }
    }

    public byte[] get_Array_MMF() {
        AccessSharedMem mAccessMem = new AccessSharedMem(fnc);

        int handle, len;
        // A zero offset means no UDT value is present in shared memory, so null is returned
        // without reading further.
        handle = mAccessMem.GetUdtValueOffset();

        if (0 == handle) {
            return null;
        }
        int handleType = this.arrayDescriptor.getTypeInfo().getIndex();
        mAccessMem.Position(handle);
        int numberFNCSecInt = 0;
        numberFNCSecInt = mAccessMem.GetInt();

        // The header holds three ints, and only the second, the count of type info entries, is
        // kept. The scan of the entries depends on starting right after this header.
        int typeInfoLength = mAccessMem.GetInt();
        numberFNCSecInt = mAccessMem.GetInt();

        // Each type info entry is a pair <type index, offset>; look for this array's type
        for (int i = 0; i < typeInfoLength; i++) {
            numberFNCSecInt = mAccessMem.GetInt();// type index
            len = mAccessMem.GetInt();// offset

            // An entry matches only when its type index equals this array's type index and its
            // offset is positive. Otherwise the scan moves on, and null is returned if no entry
            // matches.
            if (numberFNCSecInt == handleType && len > 0) {
                mAccessMem.Position(len);
                int lenOfRawData = mAccessMem.GetInt();
                // The result has 4 extra bytes at the front, which hold the raw offset field of
                // the matching entry. The data read from that offset follows after them.
                byte[] byteResult = new byte[lenOfRawData + 4];
                // Rewinds to the header and walks the entries up to the matching one, so the next
                // GetBytes(4) returns the four raw bytes of that entry's offset field.
                mAccessMem.Position(handle);
                numberFNCSecInt = mAccessMem.GetInt();
                numberFNCSecInt = mAccessMem.GetInt();
                numberFNCSecInt = mAccessMem.GetInt();

                // skip the entries before the matching one
                for (int j = 0; j < i; j++) {
                    numberFNCSecInt = mAccessMem.GetInt();
                    mAccessMem.GetInt();
                }

                numberFNCSecInt = mAccessMem.GetInt();
                byte[] resLenByte = mAccessMem.GetBytes(4);

                mAccessMem.Position(len);
                byte[] resByte = mAccessMem.GetBytes(lenOfRawData);
                System.arraycopy(resLenByte, 0, byteResult, 0, 4);
                System.arraycopy(resByte, 0, byteResult, 4, lenOfRawData);

                return byteResult;
            } else {
                continue;
            }

        }
        return null;

    }

    private Object[] convertToNDArray(Object[] objectToConvert) {
        TArray natTArray = (TArray) this.arrayDescriptor;
        Object returnObject[][] = null;
        int noDim = 1;

        // An empty input returns an Object array built with numDimensions as its dimension vector
        // and skips the folding loop entirely.
        if (objectToConvert.length == 0) {
            objectToConvert = (Object[]) java.lang.reflect.Array.newInstance(Object.class,
                    new int[natTArray.numDimensions]);
            return objectToConvert;
        }

        // Folds the flat array one dimension at a time, from the last dimension to the second, so
        // each pass wraps the previous result in one more level of nesting. The first dimension is
        // never split and comes out as the outer length.
        for (int i = natTArray.numDimensions - 1; i >= 1; i--) {
            int k = 0;
            int maxIndexSize = natTArray.maxDimSize[i];
            int[] outerDims = new int[noDim + 1];
            // The outer length is the ceiling of length over the dimension size, so a short final
            // row still gets a slot. For example, 7 elements with a dimension size of 3 give 3
            // rows of 3, 3 and 1.
            outerDims[0] = (objectToConvert.length + maxIndexSize - 1) / maxIndexSize;
            returnObject = (Object[][]) java.lang.reflect.Array.newInstance(Object.class, outerDims);

            for (int j = 0; j < objectToConvert.length; j++) {
                // k counts the position inside the current row. It resets every maxIndexSize
                // elements, in step with j % maxIndexSize.
                if (k == (maxIndexSize)) {
                    k = 0;
                }

                if (j % maxIndexSize == 0) {
                    int[] rowDims = new int[noDim];
                    // The last row is sized to the elements that remain rather than the full
                    // dimension size, so nested rows can be ragged.
                    rowDims[0] = Math.min(maxIndexSize, objectToConvert.length - j);
                    returnObject[j / maxIndexSize] = (Object[]) java.lang.reflect.Array
                            .newInstance(Object.class, rowDims);

                }

                returnObject[j / maxIndexSize][k] = objectToConvert[j];
                k++;
            }
            objectToConvert = returnObject;
            noDim = noDim + 1;
        }
        return objectToConvert;
    }

}
