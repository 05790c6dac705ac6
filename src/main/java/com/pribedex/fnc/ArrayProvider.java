/*
 * Holds the Java value of an SQL array argument or result and converts it between that value and
 * the byte forms used by shared memory, native element calls and row buffers. Reading starts in
 * get_Array: get_Array_MMF looks for the array's raw record in shared memory and
 * get_in_elements_MEM decodes it; otherwise get_in_elements_FNC fetches elements through native
 * calls with get_elements_FNC_1D or get_elements_FNC_ND. In every case arrayValue ends up as a
 * typed Java array, nested by convertToNDArray when there is more than one dimension. Writing goes
 * through set_Array, set_Array_nD, set_ResultSet and set_ResultSet_nD, which place values by
 * row-major offset using the index helpers near the end. get_ResultSet and get_ResultSet_nD
 * serialize arrayValue into buffer with the toBytes* writers and return a result set whose
 * callback reads it back with readRow. The writers and readRow share the byte cursor pos, so it
 * must be reset to 0 between writing and reading.
 */
package com.pribedex.fnc;

import com.pribedex.fnc.data.DataType;
import com.pribedex.fnc.data.ImmutableDate;
import com.pribedex.fnc.data.TArray;
import com.pribedex.fnc.data.TByte;
import com.pribedex.fnc.data.TByteFix;
import com.pribedex.fnc.data.TByteVar;
import com.pribedex.fnc.data.TDate;
import com.pribedex.fnc.data.TDecimal;
import com.pribedex.fnc.data.TDoubleObject;
import com.pribedex.fnc.data.TIntObject;
import com.pribedex.fnc.data.TInterval;
import com.pribedex.fnc.data.TLong;
import com.pribedex.fnc.data.TNumber;
import com.pribedex.fnc.data.TPeriod;
import com.pribedex.fnc.data.TShort;
import com.pribedex.fnc.data.TString;
import com.pribedex.fnc.data.TStringFix;
import com.pribedex.fnc.data.TStringVar;
import com.pribedex.fnc.data.TTime;
import com.pribedex.fnc.data.TTimeStamp;
import com.pribedex.fnc.data.TUdt;
import com.pribedex.fnc.operator.ArrayResultSet;
import com.pribedex.fnc.operator.ReadRecord;
import com.pribedex.fnc.value.DecimalValue;
import com.pribedex.fnc.value.NumberValue;
import com.pribedex.fnc.value.Value;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Objects;
import java.util.TimeZone;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.chrono.ISOChronology;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Receives array data from the operators' result sets and holds it as an
 * Object array of the element type [Integer[], String[] etc].
 */
public class ArrayProvider implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Describes the array. Every method casts it to TArray, so it must be one. Its
     * elementDescriptor decides how elements are decoded and encoded. Its numDimensions,
     * maxDimSize, arrayScope and totalNumElements drive all of the index arithmetic.
     */
    private DataType arrayDescriptor = null;
    /**
     * The decoded value. It is a typed one-dimensional array such as Integer[] or String[], or
     * nested Object arrays after a multi-dimensional read, or a flat row-major array after
     * get_ResultSet_nD or the nD setters. Null means nothing has been fetched or set yet, and the
     * setters treat null as the cue to allocate.
     */
    private Object arrayValue = null;

    /**
     * Native access object. It is taken from the current server thread when JServer.on_hybrid is
     * set. When it is null, every native step creates an FNCcall instead. It is transient, so
     * readObject takes it again from the thread.
     */
    private transient FNCSecInt fnc = null;
    /**
     * Rows serialized by get_ResultSet or get_ResultSet_nD and consumed by readRow. Its limit
     * marks where the last row ends, because the char and byte writers lower the limit by every
     * byte they reserved but did not write.
     */
    protected ByteBuffer buffer;
    /**
     * Native array handle passed to every FNC call. It comes from the saved UDT handle of the
     * descriptor's type info, and readObject sets it to -1.
     */
    private transient int handle;
    /**
     * Byte cursor into buffer, shared by all toBytes* writers and by readRow. Each writer
     * positions the buffer at pos and advances pos by what it wrote. The result-set builders reset
     * pos to 0 before handing the buffer to the reader.
     */
    private int pos = 0;

    protected static final String ABORT = "ABORT";
    protected static final String SEMAPHORE = "ERROR";
    protected static final String BUFFER = "ERROR";

    private static final Logger log = LoggerFactory.getLogger(ArrayProvider.class);

    /**
     * Byte size declared for the PclIndex column that carries the index list in N-D result sets.
     */
    private static int arrayNDMaxIndexSize = 75;

    private final int LEN_LENGTH = 4;
    private final int LEN_SCALE = 2;
    private final int LEN_MANTISSA_MAX = 17;

    /**
     * Writes the default fields and then the descriptor and the value again as separate objects.
     * readObject reads them back in exactly this order, so the two methods must change together.
     */
    private void writeObject(ObjectOutputStream o) throws IOException {
        o.defaultWriteObject();
        o.writeObject(arrayDescriptor);
        o.writeObject(arrayValue);
    }

    /**
     * Restores what writeObject wrote, then fills the transient fields. fnc is taken from the
     * current thread again, and handle is set to -1, so a deserialized provider keeps its value
     * and descriptor but carries no native array handle.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException, Exception {
        in.defaultReadObject();
        arrayDescriptor = (DataType) in.readObject();
        // The placeholder is overwritten by the next read, which restores the value written by
        // writeObject.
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
     * Builds a provider for the array described by arrayDescriptor. With skipFetch nothing is
     * read: the descriptor's type info is completed and, if the array defaults to nulls,
     * arrayValue becomes a typed all-null array. get_XSPInOutArray and get_UDFOutputArray create
     * output arrays this way. Without skipFetch the whole array is fetched at once through
     * get_Array with index and count -1.
     */
    public ArrayProvider(DataType arrayDescriptor, boolean skipFetch) throws Exception {
        this.arrayDescriptor = arrayDescriptor;
        this.arrayValue = null;
        this.handle = arrayDescriptor.getTypeInfo().getSavedUdtHandle();
        this.pos = 0;

        // fnc must be set before get_Array runs, because both the shared-memory path and the
        // native path use it.
        if (JServer.on_hybrid) {
            fnc = ServerThread.getThreadFNCSecInt();
        } else {
            fnc = null;
        }

        // fillTypeInfo must run before setDefaultNullElements reads defaultNull and
        // totalNumElements.
        if (skipFetch == true) {
            ((TArray) this.arrayDescriptor).fillTypeInfo();

            if (((TArray) this.arrayDescriptor).defaultNull) {
                setDefaultNullElements();
            }
        } else {
            // An index and count of -1 request every element; see get_Array for how the source is
            // chosen.
            this.arrayValue = get_Array(-1L, -1);
        }
    }

    /**
     * Sets arrayValue to a typed array of totalNumElements nulls. The Java element class is the
     * one the readers produce for this element type, for example Integer[] for Pclint, String[]
     * for char and interval types, and Struct[] for UDT and Period. Element types with no case
     * here, such as Pcltime, leave arrayValue unchanged.
     */
    private void setDefaultNullElements() {
        int totalNoElements = ((TArray) this.arrayDescriptor).totalNumElements;
        UDFArg_t udfArgArrayElemType = ((TArray) this.arrayDescriptor).elementDescriptor.getTypeInfo();
        switch (udfArgArrayElemType.getType()) {

        // NUMBER and DECIMAL elements are both held as BigDecimal.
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
            // Each row is first allocated at the element's data size and then replaced by null, so
            // the stored value is an array of null rows.
            byte byteArrayData[][] = new byte[totalNoElements][udfArgArrayElemType.getDataSize()];
            for (int i = 0; i < totalNoElements; i++) {
                byteArrayData[i] = null;
            }
            this.arrayValue = byteArrayData;
            break;
        }
        // Fixed and varying char elements share String[].
        case PclcharVar:
        case PclcharFix: {
            String charArrayData[] = new String[totalNoElements];
            for (int i = 0; i < totalNoElements; i++) {
                charArrayData[i] = null;
            }
            this.arrayValue = charArrayData;
            break;
        }
        // Timestamps with zone use the same class as those without, java.sql.Timestamp.
        case Pclansitimestampzone: {

            java.sql.Timestamp timestampArrayData[] = new java.sql.Timestamp[totalNoElements];
            for (int i = 0; i < totalNoElements; i++) {
                timestampArrayData[i] = null;
            }
            this.arrayValue = timestampArrayData;
            break;
        }

        // Every interval kind is held as its formatted text, so its null array is String[].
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

        // Times with and without zone both map to java.sql.Time.
        case Pclansitime:
        case Pclansitimezone: {

            java.sql.Time timeArrayData[] = new java.sql.Time[totalNoElements];
            for (int i = 0; i < totalNoElements; i++) {
                timeArrayData[i] = null;
            }
            this.arrayValue = timeArrayData;
            break;
        }
        // The integer kinds use boxed classes (Byte, Short, Integer, Long) so that an element can
        // be null.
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

        // UDT elements are held as Struct.
        case PclUdt: {

            Struct udtArrayData[] = new Struct[totalNoElements];
            for (int i = 0; i < totalNoElements; i++) {
                udtArrayData[i] = null;
            }
            this.arrayValue = udtArrayData;
            break;
        }

        // Period elements are also held as Struct, matching what TPeriod.get returns when reading.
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

        // DATE elements are held as java.sql.Date.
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
     * Builds a provider whose value is decoded at once from a caller-supplied raw array record.
     * The record uses the layout that get_Array_MMF returns. The second parameter is that record,
     * not a native handle; the native handle still comes from the descriptor's saved UDT handle.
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

        // Index and count of -1 ask get_in_elements_MEM for every element.
        this.arrayValue = this.get_in_elements_MEM(handle, -1L, -1);
    }

    /**
     * Returns the value as currently held, without fetching anything.
     */
    public Object get_existing_Array() {
        return this.arrayValue;
    }

    /**
     * For a plain element type returns the SQL name of its ArgType. For any UDT kind returns the
     * UDT's own name.
     */
    public String get_BaseTypeName() {
        if (((TArray) this.arrayDescriptor).elementDescriptor.getTypeInfo().getUDTKind() == UDTKind.NonUDTKind)
            return ((TArray) this.arrayDescriptor).elementDescriptor.getTypeInfo().getType().getSqlName();
        else
            return ((TArray) this.arrayDescriptor).elementDescriptor.getTypeInfo().getUDTName();
    }

    /**
     * Returns the SQL type code of the element's ArgType.
     */
    public int get_BaseType() {
        return ((TArray) this.arrayDescriptor).elementDescriptor.getTypeInfo().getType().getSqlType();
    }

    /**
     * Reads one bit of a null bitmap that is packed with the most significant bit first. Element i
     * lives in byte i / 8 under mask 1 << (7 - i % 8). Returns -1 when i is negative or at or
     * beyond noOfElements * 8, since noOfElements counts bytes. Returns 1 when the bit is set and
     * 0 when it is clear, and every caller treats 1 as a present value and 0 as SQL NULL. Example:
     * i = 10 tests byte 1 with mask 0x20.
     */
    private int checkNullElement(Object nullRef, int i, long noOfElements) {
        int byteLength = 8;
        byte[] nullElementRef = (byte[]) nullRef;
        if (i >= noOfElements * byteLength || i < 0)
            return -1;
        else {
            int nullByteRepresentation = 1 << (byteLength - 1 - i % byteLength);
            // The byte is sign-extended, but the mask is one positive bit, so the result is 0 or
            // that bit, and bit 7 (mask 0x80) tests correctly.
            if ((nullElementRef[i / byteLength] & nullByteRepresentation) > 0)
                return 1;
            else
                return 0;
        }
    }

    /**
     * Looks up this array's raw record in shared memory. A zero UDT value offset means there is no
     * shared-memory copy. Null is returned then, and get_Array falls back to native element
     * fetches. Otherwise the area starts with three ints, the second being the number of entries,
     * followed by <type index, offset> pairs. The entry whose index equals the descriptor's
     * type-info index and whose offset is positive is used; when none matches, null is returned.
     */
    public byte[] get_Array_MMF() {
        AccessSharedMem mAccessMem = new AccessSharedMem(fnc);

        int handle, len;
        handle = mAccessMem.GetUdtValueOffset();

        if (0 == handle) {
            return null;
        }
        int handleType = this.arrayDescriptor.getTypeInfo().getIndex();
        mAccessMem.Position(handle);
        int numberFNCSecInt = 0;
        numberFNCSecInt = mAccessMem.GetInt();

        // Second header int: the number of <type index, offset> pairs that follow the three-int
        // header.
        int typeInfoLength = mAccessMem.GetInt();
        numberFNCSecInt = mAccessMem.GetInt();

        // Each type info entry is a pair <type index, offset>; look for this array's type
        for (int i = 0; i < typeInfoLength; i++) {
            numberFNCSecInt = mAccessMem.GetInt();// type index
            len = mAccessMem.GetInt();// offset

            // A matching index with a zero or negative offset is passed over like a mismatch.
            if (numberFNCSecInt == handleType && len > 0) {
                mAccessMem.Position(len);
                // The record begins with its own byte length. That length word is included in the
                // bytes copied below, because the copy starts at the record's first byte.
                int lenOfRawData = mAccessMem.GetInt();
                // The result is 4 bytes longer than the record. Its first 4 bytes are the raw
                // offset field of the matching entry, which get_in_elements_MEM reads back as the
                // base for all element offsets.
                byte[] byteResult = new byte[lenOfRawData + 4];
                // Rewinds to the header and walks the pairs again, only to reach the raw 4 bytes
                // of this entry's offset field.
                mAccessMem.Position(handle);
                numberFNCSecInt = mAccessMem.GetInt();
                numberFNCSecInt = mAccessMem.GetInt();
                numberFNCSecInt = mAccessMem.GetInt();

                // skip the entries before the matching one
                for (int j = 0; j < i; j++) {
                    numberFNCSecInt = mAccessMem.GetInt();
                    mAccessMem.GetInt();
                }

                // Type index of the matching pair. The 4 bytes read next are its offset field,
                // kept raw.
                numberFNCSecInt = mAccessMem.GetInt();
                byte[] resLenByte = mAccessMem.GetBytes(4);

                mAccessMem.Position(len);
                byte[] resByte = mAccessMem.GetBytes(lenOfRawData);
                // Final layout: offset field (4 bytes), then lenOfRawData bytes of the record,
                // starting with its own length word.
                System.arraycopy(resLenByte, 0, byteResult, 0, 4);
                System.arraycopy(resByte, 0, byteResult, 4, lenOfRawData);

                return byteResult;
            } else {
                continue;
            }

        }
        // Reached when no entry matches; the caller then uses native element calls.
        return null;

    }

    /**
     * Turns a flat row-major array into nested Object arrays, one nesting level per extra
     * dimension. Each pass, from the last dimension towards the first, groups consecutive entries
     * into rows of maxDimSize[i]; the size of dimension 0 is whatever remains. Example: 6 entries
     * with maxDimSize[1] = 3 give {e0,e1,e2} and {e3,e4,e5}. With sizes 2, 2, 3 and 12 entries,
     * the first pass builds 4 rows of 3 and the second 2 blocks of 2 rows. Every level is an
     * Object array, so the typed element class is not kept.
     */
    private Object[] convertToNDArray(Object[] objectToConvert) {
        TArray natTArray = (TArray) this.arrayDescriptor;
        Object returnObject[][] = null;
        int noDim = 1;

        // An empty input becomes an empty array with numDimensions levels, all of length 0,
        // instead of being grouped.
        if (objectToConvert.length == 0) {
            objectToConvert = (Object[]) java.lang.reflect.Array.newInstance(Object.class,
                    new int[natTArray.numDimensions]);
            return objectToConvert;
        }

        for (int i = natTArray.numDimensions - 1; i >= 1; i--) {
            int k = 0;
            // The row length for this pass is the declared size of dimension i.
            int maxIndexSize = natTArray.maxDimSize[i];
            int[] outerDims = new int[noDim + 1];
            // The number of rows is length / maxIndexSize rounded up: 7 entries in rows of 3 need
            // 3 rows, and the last row holds the single leftover.
            outerDims[0] = (objectToConvert.length + maxIndexSize - 1) / maxIndexSize;
            // Only the first length is set. The zero second length makes reflection create empty
            // inner arrays, which are replaced row by row below.
            returnObject = (Object[][]) java.lang.reflect.Array.newInstance(Object.class, outerDims);

            for (int j = 0; j < objectToConvert.length; j++) {
                // k is the column inside the current row and always equals j % maxIndexSize.
                if (k == (maxIndexSize)) {
                    k = 0;
                }

                // A new row starts at every multiple of the row length.
                if (j % maxIndexSize == 0) {
                    int[] rowDims = new int[noDim];
                    // Each row is sized to what remains, so a short last row holds only the
                    // leftover entries instead of trailing nulls.
                    rowDims[0] = Math.min(maxIndexSize, objectToConvert.length - j);
                    returnObject[j / maxIndexSize] = (Object[]) java.lang.reflect.Array
                            .newInstance(Object.class, rowDims);

                }

                returnObject[j / maxIndexSize][k] = objectToConvert[j];
                k++;
            }
            // The grouped result is the input of the next pass, which nests it one level deeper.
            objectToConvert = returnObject;
            noDim = noDim + 1;
        }
        return objectToConvert;
    }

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
        // Decodes a shared-memory array record. After the 4-byte base offset copied by
        // get_Array_MMF come two ints that are skipped, then the element count (checked by
        // readCount) and one absolute offset per element, where -1 marks a null element. Each
        // present element is a record: total length, a skipped int, payload length, payload. Each
        // type branch below rewinds and skips to an element, decodes the payload with the element
        // type's decoder and collects the results in a typed array. That array is returned as is
        // for one dimension and nested by convertToNDArray otherwise.
        TArray tarrayType = (TArray) arrayDescriptor;
        DataType elementType = tarrayType.elementDescriptor;

        UDFArg_t UDFArg = elementType.getTypeInfo();
        Object ret = null;

        // -1 for both means all elements. For a range, start is the 0-based first index and
        // numObjects the exclusive end. Example: startIndex 3 with numElements 2 gives start 2 and
        // numObjects 4, so elements 2 and 3 are read.
        long start = -1L;
        int numObjects = -1;
        if (startIndex != -1L && numElements != -1) {
            start = startIndex - 1L;
            numObjects = (int) (startIndex + numElements - 1);
        }

        // Every decoder reads through this one parcel. Elements are reached with in.reset()
        // followed by in.skip(), so each one is located from the start of data.
        Parcel inputArray = new Parcel(new ByteArrayInputStream(data, 0,
                data.length));

        // An output-only array has nothing stored to read, so the value already held is returned
        // unchanged.
        if (this.arrayDescriptor.getTypeInfo().isOutputOnly()) {
            return arrayValue;

        }

        // Each branch produces the Java class that setDefaultNullElements uses for the same type,
        // so read and default-null values agree.
        switch (UDFArg.getType()) {

        case Pclint: {
            // Distinct UDT elements are decoded as their base type. The kind on the shared type
            // info is cleared to 0 for the loop and restored afterwards. Inside this branch the
            // switch always sees DistinctUDTKind, so the saved number is 1; -1 means nothing was
            // changed.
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

            // The first int is the base offset written by get_Array_MMF. Element offsets are
            // absolute shared-memory positions, so subtracting the base maps them into this
            // buffer.
            offSet0 = inputArray.getInt();
            inputArray.getInt();
            inputArray.getInt();
            // readCount also rejects a range whose exclusive end lies beyond the element count.
            count = readCount(inputArray, data.length, numObjects);

            // A 1-based start beyond the count is rejected. For the all-elements call startIndex
            // is -1 and passes.
            if (startIndex > count) {

                throw new Exception();
            }

            // The result is always count long, even for a range, so entries after the copied range
            // stay null.
            arrayOfOffset = new int[count];
            arrayIntObject = new Integer[count];
            
            for (int i = 0; i < count; i++) {
                offSet = inputArray.getInt();
                // -1 is kept as is to mark a null element; any other value is rebased.
                if (offSet == -1) {
                    arrayOfOffset[i] = offSet;
                } else {
                    // Maps an absolute offset to a position in data. data[4] holds the byte at
                    // offSet0, hence the + 4. Example: with offSet0 = 1000, an element at 1040 is
                    // read from position 44.
                    arrayOfOffset[i] = (offSet - offSet0) + length;
                }
            }
         

            // The two loops differ only in which elements are visited and where results go.
            if (start == -1L && numObjects == -1) {
                for (int i = 0; i < count; i++) {
                    if (arrayOfOffset[i] == -1) {
                        arrayIntObject[i] = null;
                    }

                    else {
                        // Rewinding to the start and skipping by the mapped offset places the read
                        // at the element's record.
                        inputArray.in.reset();
                        inputArray.in.skip(arrayOfOffset[i]);
                        // Record layout: total length, an int not used here, payload length,
                        // payload. Whatever follows the payload within the total length is
                        // consumed below.
                        currentlength = inputArray.getInt();
                        inputArray.getInt();

                        int intObjL = inputArray.getInt();
                        byte[] intByte = inputArray.getByteData(intObjL);
                        Parcel intInput = new Parcel(new ByteArrayInputStream(
                                intByte));
                        // The payload gets its own parcel, so the decoder cannot read past the
                        // element.
                        arrayIntObject[i] = tint.inputOnly(intInput, 0);
                        // 12 is the three ints already read, so this consumes the rest of the
                        // record after the payload.
                        inputArray
                                .getByteData((int) (currentlength - (12 + intObjL)));
                                             
                    }
                }
            } else {
                // Range read: i walks source elements from start to the exclusive end, while j
                // fills the result from 0.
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

            // Restores the distinct kind cleared above, so the shared type info is unchanged for
            // later callers.
            if (UDTKindNumber != -1) {
                tint.getTypeInfo().setUDTKind((byte) UDTKindNumber);
            }

            // One dimension returns the typed array; more dimensions get nested Object arrays.
            if (tarrayType.numDimensions == 1) {
                return arrayIntObject;
            }
            return convertToNDArray((Object[]) arrayIntObject);

        }
        case Pclint8: {
            // Same record walk, range rules and kind handling as the Pclint branch, decoding each
            // payload to Byte with TByte.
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

            // Same range check as the Pclint branch: a 1-based start beyond the count throws.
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
                        // Each payload is decoded alone from its own parcel.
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

            // Restores the kind cleared for distinct elements.
            if (UDTKindNumber != -1) {
                theTByte.getTypeInfo().setUDTKind((byte) UDTKindNumber);
            }

            if (tarrayType.numDimensions == 1) {
                return arrayObject;
            }
            return convertToNDArray((Object[]) arrayObject);

        }
        case Pclint16: {
    
            // Same record walk as the Pclint branch, producing Short values through TShort.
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
            // Same record walk as the Pclint branch; 64-bit payloads are decoded to Long through
            // TLong.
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
            // NUMBER elements are decoded by TNumber into BigDecimal. The record walk and kind
            // handling match the Pclint branch.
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
            // FLOAT elements become Double through TDoubleObject. The record walk matches the
            // Pclint branch.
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

        // Period elements keep their struct form: TPeriod.get builds a Struct directly from each
        // payload, and no UDT kind is changed in this branch.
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
                      
                        
                        // The payload bytes are handed over directly, without a parcel.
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
            // Every interval kind decodes to its formatted String through TInterval. The record
            // walk matches the Pclint branch.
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
            // Pcltime elements are not decoded from shared memory; the caller receives null.
            return null;

        case Pclansitime: {
            // TIME elements decode directly to java.sql.Time through TTime.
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
                        // The decoder's result is cast to Time, so it must produce a Time for this
                        // type.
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
            // Leaves the switch; TIME WITH TIME ZONE is decoded by the code that follows it.
            break;

        case Pclansitimestamp: {
            // TIMESTAMP elements decode directly to java.sql.Timestamp through TTimeStamp.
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
            // For TIMESTAMP WITH TIME ZONE the decoder yields a Struct. Only its first attribute,
            // the Timestamp, is kept, so the zone part is not returned.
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
                        // The first attribute must be a Timestamp, otherwise the cast throws.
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
            // DECIMAL elements become BigDecimal through TDecimal. The record walk matches the
            // Pclint branch.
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
            // DATE elements become java.sql.Date through TDate.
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
            // Byte-string elements are parsed by getByteArrayValue from the same parcel, which
            // still sits at the start of data. start and numObjects carry the range.
            Object[] myObjArray = getByteArrayValue(
                    tarrayType.elementDescriptor, inputArray, start,
                    numObjects);
            if (tarrayType.numDimensions == 1) {
                return myObjArray;
            }
            return convertToNDArray(myObjArray);
        }

        case PclcharFix:
        case PclcharVar: {
            // Char elements are parsed by getStringArrayValueByMEM in the same way.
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
                // UDT elements are returned as Struct. The whole-array path builds each element
                // from its raw bytes through StructProvider; the range path decodes with
                // TUdt.inputOnly. An IOException is printed, and control then falls to the
                // time-with-zone decoder after the switch.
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
                // Same count check as every other branch.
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
                            // In this path only the total length is read before the raw copy
                            // below.
                            currentlength = inputArray.getInt(); // get Length

                            // Checks that the record fits inside data before copying, so a corrupt
                            // length or offset throws instead of copying past the buffer.
                            if (currentlength < 0 || arrayOfOffset[i] < 0
                                    || currentlength > data.length - arrayOfOffset[i]) {
                                throw new Exception();
                            }
                            // The element buffer is 4 bytes longer than the record, for the
                            // offset-table entry copied first.
                            final int TotalDataLength = currentlength + 4;
                            byte[] eachUDTobjByte = new byte[TotalDataLength];

                            // the element's offset entry, followed by its data
                            System.arraycopy(data, 4 * 4 + 4 * i, eachUDTobjByte,
                                    0, 4);
                            // Copies the record from its start, length word included, right after
                            // those 4 bytes. The 4 * 4 above skips the 16-byte header in front of
                            // the offset table.
                            System.arraycopy(data, arrayOfOffset[i],
                                    eachUDTobjByte, 4, currentlength);

                            // StructProvider receives the element descriptor and the element
                            // bytes; Struct wraps it.
                            theStructInstance = new StructProvider(
                                    elementType, eachUDTobjByte);
                            theUDTElement = new Struct(theStructInstance);

                            arrayObject[i] = theUDTElement;
                            
                          

                        }
                    }
                } else {
                    // Range path over UDT elements, filling the result from 0.
                    for (int i = (int) start, j = 0; i < numObjects; i++, j++) {
                        if (arrayOfOffset[i] == -1) {
                            arrayObject[j] = null;
                        }

                        else {
                            
                            inputArray.in.reset();
                            inputArray.in.skip(arrayOfOffset[i]);
                            currentlength = inputArray.getInt(); // get Length
                            inputArray.getInt();
                            // The third int is read as a count. The bytes left after inputOnly are
                            // skipped as the record length minus 12 minus 4 bytes per counted
                            // item.
                            final int expectedLength = inputArray.getInt();

                            // In this path the decoder reads from the main parcel, positioned at
                            // the element.
                            arrayObject[j] = (Struct) theUDT.inputOnly(
                                    inputArray, 0);
                            inputArray
                                    .getByteData(currentlength - (12 + 4 * expectedLength));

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
            // Element types with no branch decode to null.
            return null;
        }

        // Reached for Pclansitimezone and after a failed UDT read; each time
        // is taken from the first attribute of the decoded struct.
        TTime tTime = new TTime(UDFArg);
        // Same kind save-and-restore as the Pclint branch, applied to the time type.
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
        // Same count validation as the switch branches.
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

                    // For this type the decoder yields a Struct; its first attribute is the Time
                    // that is stored.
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

        // One dimension returns Time[]; more are nested.
        if (tarrayType.numDimensions == 1) {
            return timeObject;
        }
        return convertToNDArray((Object[]) timeObject);
    }

    /**
     * Reads the element count and checks it against the buffer. The count must be non-negative,
     * its offset table must fit in data, and it must be at least the exclusive end of a requested
     * range. Example: a 116-byte buffer allows at most (116 - 16) / 4 = 25 elements. A failure
     * throws a plain Exception.
     */
    private static int readCount(Parcel in, int dataLength, int numObjects)
            throws IOException, Exception {
        int count = in.getInt();
        // 16 header bytes followed by one 4-byte offset per element
        if (count < 0 || count > (dataLength - 16) / 4 || numObjects > count) {
            throw new Exception();
        }
        return count;
    }

    /**
     * Tells whether native element data for this type uses one fixed slot per element. NUMBER, the
     * varying char and byte types, Period and UDT answer false, and the native fetchers size those
     * separately.
     */
    private boolean isFixedSizeElement(ArgType type) {
        switch (type) {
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
            case Pcldate:
            case Pclansitime:
            case Pclansitimestamp:
            case Pclansitimestampzone:
            case Pclansitimezone:
            case Pcltime:
            case PclbyteFix:
            case PclcharFix:
            case Pcldec:
            case Pclint16:
            case Pclint64:
            case Pclint8:
            case Pclint:
            case PclFloat:
                return true;
            default:
                return false;
        }
    }

    /**
     * Decodes one NUMBER from the parcel and reports in stats[0] how many bytes it consumed, so
     * callers can skip the rest of a fixed 24-byte slot. Layout: a 4-byte little-endian byte
     * length, a 2-byte little-endian exponent used as the BigDecimal scale, then byteLength - 2
     * mantissa bytes in little-endian two's complement. Example: length 4, exponent 2 and mantissa
     * bytes 0x39 0x30 reverse to 0x3039 = 12345, giving 123.45 and 8 consumed bytes.
     */
    private BigDecimal readNumberValue(Parcel parcel, int[] stats) {
        // read the ByteLength: 4 bytes integer, little endian
        byte[] byteLengthBuffer = new byte[4];
        parcel.in.read(byteLengthBuffer, 0, 4);
        int byteLength = 0;
        // Assembles the little-endian length from the last byte down: bytes 05 00 00 00 give 5.
        for (int i = 3; i >= 0; --i) {
            byteLength <<= 8;
            byteLength |= (byteLengthBuffer[i] & 0xFF);
        }
        // The length word is counted even when the value turns out to be zero.
        stats[0] = 4;

        //if the ByteLength is 0, then the value is 0, but no bytes were
        //written for the other data values
        if (0 == byteLength) {
            // A zero length stands for 0 and consumes only the 4 length bytes.
            return BigDecimal.ZERO;
        }

        // read the Exp10: 2 bytes short, little endian
        byte[] exp10Buffer = new byte[2];
        parcel.in.read(exp10Buffer, 0, 2);
        short exp10 = 0;
        // The exponent is a signed short, so a negative value gives a negative scale, which
        // multiplies by a power of ten.
        for (int i = 1; i >= 0; --i) {
            exp10 <<= 8;
            exp10 |= (exp10Buffer[i] & 0xFF);
        }
        stats[0] += 2;

        // read the sign and Mantissa: ByteLength bytes - 2 (already parsed), little endian
        Validate.isTrue(byteLength > 2);
        // The Validate check above rejects a non-zero length of 1 or 2, which would leave no
        // mantissa bytes.
        int remaining = byteLength - 2;
        ByteArrayOutputStream mantissa = new ByteArrayOutputStream();
        // Copies the mantissa in chunks of at most 8192 bytes. Validate requires every read to
        // return the whole chunk, so a short stream fails instead of yielding a truncated number.
        byte[] chunk = new byte[Math.min(remaining, 8192)];
        while (remaining > 0) {
            int n = Math.min(remaining, chunk.length);
            Validate.isTrue(parcel.in.read(chunk, 0, n) == n);
            mantissa.write(chunk, 0, n);
            remaining -= n;
        }
        byte[] bb = mantissa.toByteArray();
        int len = bb.length;
        // BigInteger expects big-endian bytes, so the little-endian mantissa is reversed; its top
        // bit carries the sign.
        byte[] reversed = new byte[len];
        for (int i = 0; i < len; ++i) {
            reversed[i] = bb[len - 1 - i];
        }
        // Total consumed is 4 + byteLength: the length word, 2 exponent bytes and the mantissa.
        stats[0] += len;

        // constructing BigDecimal
        BigDecimal value = new BigDecimal(new BigInteger(reversed), exp10);
        return value;
    }

    /**
     * Decodes a DECIMAL stored as a signed integer of arg.getSize() bytes, scaled by
     * arg.getScale(). Sizes 1, 2, 4 and 8 use the parcel's primitive readers; 16 reads raw bytes
     * and reverses them, since they are stored least significant first. Any other size throws
     * IllegalArgumentException. Example: size 4 holding 12345 with scale 2 gives 123.45.
     */
    private BigDecimal readDecimalValue(Parcel parcel, UDFArg_t arg) throws IOException {
        BigDecimal value;
        switch (arg.getSize()) {
            case 1:
                value = BigDecimal.valueOf(parcel.getByte(), arg.getScale());
                break;

            case 2:
                value = BigDecimal.valueOf(parcel.getShort(), arg.getScale());
                break;

            case 4:
                value = BigDecimal.valueOf(parcel.getInt(), arg.getScale());
                break;

            case 8:
                value = BigDecimal.valueOf(parcel.getLong(), arg.getScale());
                break;

            // 16-byte values exceed a long, so they are built through BigInteger from the reversed
            // bytes.
            case 16:
                byte[] buf = new byte[16];
                byte[] bb = parcel.getByteData(16);

                int l = bb.length;
                byte[] reversed = new byte[l];
                for (int i = 0; i < l; ++i) {
                    reversed[i] = bb[l - 1 - i];
                }

                value = new BigDecimal(new BigInteger(reversed), arg.getScale());
                break;

            default:
                throw new IllegalArgumentException();
        }
        return value;
    }

 /** 
  * Reads the elements of a one-dimensional array at the given indices and converts
  * them to Java objects; null elements are returned as null.
  */

  private Object get_elements_FNC_1D(long sz,int[] indices) throws Exception
  {
    // Fetches a one-dimensional array with one native element call and converts it to a typed Java
    // array. The call returns all element data in cval and a null bitmap in hiddenS[0]. Each
    // branch below walks cval slot by slot; a distinct UDT element holds a 4-byte handle whose
    // value is fetched separately with FNC_GetDistinctValue_V. A final pass nulls every slot whose
    // bit is clear. indices carries the lower and upper positions to fetch.
    Object  array_values=null;

    // One bitmap bit per element, plus one spare byte: sz = 10 needs 2 bytes, and so does sz = 8.
    int nByteNeed = (int) (sz / 8 + 1);
    
    Object[]  array_value = new Object[1];
    // The current value travels to the fnc call in array_value[0], and the returned element bytes
    // replace it there.
    array_value[0] = this.arrayValue;
    
    Object[]  hiddenS = new Object[1];
    long[]   sLength = new long[1];
        
    int iPhysicalSize;
    int iLength = 0;
    byte[]   cval = null;
    long allocSz = 0;
    Object exProto=null;
    
    
    
    Object[] vs1d = null;
    Object[] tval = null;
    
    exProto    = ((TArray)this.arrayDescriptor).elementDescriptor;
    
    UDFArg_t Dt  = ((TArray)this.arrayDescriptor).elementDescriptor.getTypeInfo();
    ArgType dt = Dt.getType();
    UDTKind UdtKind = Dt.getUDTKind();
    
    boolean isFixedSize = isFixedSizeElement(dt);
    // Slot size per element, taken from the element's data size.
    iPhysicalSize = Dt.getDataSize();
    // NUMBER slots are at least 24 bytes, matching the 24-byte stride used when decoding them.
    if (dt == ArgType.PclNumber && iPhysicalSize < 24 )
    {
        iPhysicalSize = 24;
    }
    
    // Buffer size for sz elements: 4 bytes each for a distinct or structured UDT and for Period,
    // size + 4 for varying types other than NUMBER, otherwise the data size. Example: 5 Pclint
    // elements need 20 bytes; 5 varying chars of size 10 need 70.
    if (UdtKind == UDTKind.DistinctUDTKind ||
        UdtKind == UDTKind.StructuredUDTKind ||
        dt == ArgType.PclPeriod)
        allocSz = sz * 4;    // the place holder for the hidden memory
    else if (! isFixedSize && (Dt.getType() != ArgType.PclNumber))
        allocSz = sz *(iPhysicalSize + 4);
    else
        allocSz = sz * iPhysicalSize;
    
    // With fnc, the call fills cval and the bitmap. Without it, the bounds are serialized as ints
    // in a parcel and a new FNCcall fills preallocated buffers.
    if(fnc!=null)
    {
       fnc.FNC_GetArrayElements_V(handle, indices, array_value, allocSz,hiddenS, nByteNeed,  sLength);
       cval = (byte[])array_value[0];
    }
    else
    {
       // Preallocated at the computed size; the native call writes into it.
       cval = new  byte[(int)allocSz];
                              
       byte[] comprToBig=new byte[nByteNeed];
       ByteArrayOutputStream bytOut=new ByteArrayOutputStream();
       Parcel parcel =  new Parcel(bytOut);
       
       for(int lv=0;lv<indices.length;lv++)
       {
        parcel.putInt(indices[lv]);
       }
       new FNCcall().FNC_GetArrayElements(handle, parcel.out.toByteArray(), cval, allocSz, comprToBig, nByteNeed,  sLength); 
  
       //set result for hidden array 
       hiddenS[0]=comprToBig;
    }
    
    // The element count is recomputed from the size of the returned data with the same slot rules,
    // so decoding follows what the call delivered.
    if (Dt.getUDTKind() == UDTKind.DistinctUDTKind ||
        Dt.getUDTKind() == UDTKind.StructuredUDTKind ||
        dt == ArgType.PclPeriod )
        iLength = cval.length /4;    // the place holder for the hidden memory
    else if (! isFixedSize && (Dt.getType() != ArgType.PclNumber))
        iLength = cval.length /(iPhysicalSize + 4);
    else
        iLength = cval.length /iPhysicalSize;
    
    
    // Each case builds its typed array in vs1d, tval or a local and sets array_values to it.
    switch (dt)
    {
      case PclInterval:
      case PclIntervalYear:
      case PclIntervalYTM:
      case PclIntervalMon:
      case PclIntervalDay:
      case PclIntervalDTH:
      case PclIntervalDTM:
      case PclIntervalDTS:
      case PclIntervalHour:
      case PclIntervalMin:
      case PclIntervalSec:
      case PclIntervalHTM:
      case PclIntervalHTS:
      case PclIntervalMTS:
      {
        // Intervals are rendered as text. For a plain element valueToUse is the shared data
        // parcel. For a distinct UDT each slot holds a handle, and valueToUse is replaced by a
        // parcel over the fetched value.
        vs1d = new String[iLength];
        int interval = 0;
        Short[] val = new Short[3];
        Double dSec;
        int  precision;   
        ByteArrayInputStream bin1=new ByteArrayInputStream(cval);
        Parcel value=new Parcel(bin1);
        Parcel valueToUse=null;
        if(Dt.getUDTKind()==UDTKind.NonUDTKind)
        {
          valueToUse=value;
        }
        for(int lv= 0; lv < iLength ; lv++)
        {
          int itemIsNull=checkNullElement(hiddenS[0], lv, nByteNeed);
          // The handle is read for every distinct element, null or not, so the data parcel stays
          // aligned with the 4-byte slots.
          if (Dt.getUDTKind() == UDTKind.DistinctUDTKind)
          {
            interval = value.getInt(); 
              
            int actual = ((TArray)this.arrayDescriptor).elementDescriptor.getTypeInfo().getDataSize();
            int[] len = new int[1];
            Object[]  intvBytes=new  Object[1];
              
            if(itemIsNull==1)
            {
              if(fnc!=null)
              {
                fnc.FNC_GetDistinctValue_V(interval, intvBytes, actual, len);
                byte[] iBytes = (byte[]) intvBytes[0];
                valueToUse=new Parcel(new ByteArrayInputStream(iBytes));
              }
              else
              {
                // Without fnc the parcel is built over iBytes before the native call fills it;
                // ByteArrayInputStream reads the array it was given, so the filled bytes are seen.
                byte[] iBytes = new byte[actual];
                valueToUse=new Parcel(new ByteArrayInputStream(iBytes));
                new FNCcall().FNC_GetDistinctValue_V(interval, iBytes, actual, len);
              }
            }
            else
            {
              vs1d[lv]=null;
            }
          }
          
          if (itemIsNull==1)
          {
            // The range code picks the field layout. The precision packs two numbers: the high
            // nibble, precision / 16, is the total width for seconds-only intervals, and the low
            // nibble, iSc, is the number of fraction digits. Example: 0x26 gives width 2 and 6
            // fraction digits.
            int iDw = ((TArray)this.arrayDescriptor).elementDescriptor.getTypeInfo().getRange();
            int iSc = ((TArray)this.arrayDescriptor).elementDescriptor.getTypeInfo().getPrecision();
            iPhysicalSize = ((TArray)this.arrayDescriptor).elementDescriptor.getTypeInfo().getDataSize();
          
            precision = iSc / 16;
            iSc = iSc % 16;
            String strVal="";
            switch(iDw)
            {
              // Single-field layouts: one short, printed as is.
              case 0:
              case 17:
              case 34:
              case 51:
              case 68:
              {
                strVal = Short.toString(valueToUse.getShort());
                break;
              }
              case 1:
              {
                val[0] = valueToUse.getShort();
                val[1] = valueToUse.getShort();
                // Two fields joined by '-', the second printed as two digits of its absolute
                // value: shorts 3 and -5 give "3-05".
                strVal = String.format("%1$d-%2$02d", val[0], (short)Math.abs(val[1]));
                break;
              }
              case 35:
              {
                val[0] = valueToUse.getShort();
                val[1] = valueToUse.getShort();
                // Two fields joined by a space, in the same way.
                strVal = String.format("%1$d %2$02d", val[0], (short)Math.abs(val[1]) );
                break;
              }
              case 36:
              {
                val[0] = valueToUse.getShort();
                val[1] = valueToUse.getShort();
                val[2] = valueToUse.getShort();
                // Three shorts use 6 of the 8 bytes of this layout; the last 2 are skipped to
                // reach the next slot.
                valueToUse.in.skip(2);
                strVal = String.format("%1$d %2$02d:%3$02d", val[0], (short)Math.abs(val[1]), (short)Math.abs(val[2]));
                break;
              }
              case 37:
              {
                // Seconds come first as an int count of millionths, then three shorts. The seconds
                // width is iSc + 3 (two digits, the point and the fraction), or 2 when there is no
                // fraction: with iSc = 6, 5.25 prints as 05.250000.
                dSec = valueToUse.getInt() / 1E06;
                val[0] = valueToUse.getShort();
                val[1] = valueToUse.getShort();
                val[2] = valueToUse.getShort();
                Object[] values=new Object[4];
                values[0]=val[0];
                values[1]=(short)Math.abs(val[1]);
                values[2]=(short)Math.abs(val[2]);
                values[3]=Math.abs(dSec);
                strVal = String.format("%1$d %2$02d:%3$02d:%4$0" + ((iSc > 0) ? (iSc+3):(iSc+2)) + "." +  iSc + "f", values);
                break;
              }
              case 52:
              {
                val[0] = valueToUse.getShort();
                val[1] = valueToUse.getShort();
                // Two fields joined by ':'.
                strVal = String.format("%1$d:%2$02d", val[0],  (short)Math.abs(val[1]));
                break;
              }

              case 53:
              {
                val[0] = valueToUse.getShort();
                val[1] = valueToUse.getShort();
                // Two shorts, then the seconds as millionths, formatted like the layout above.
                dSec = valueToUse.getInt() / 1E06;
                Object[] values=new Object[3];
                values[0]=val[0];
                values[1]=(short)Math.abs(val[1]);
                values[2]=Math.abs(dSec);
                strVal = String.format("%1$d:%2$02d:%3$0" + ((iSc > 0) ? (iSc+3):(iSc+2)) + "." +  iSc + "f", values);
                break;
              }

              case 69:
              {
                // Seconds as millionths first, then one short for the leading field.
                dSec = valueToUse.getInt() / 1E06;
                val[0] = valueToUse.getShort();
                Object[] values=new Object[2];
                values[0]=val[0];
                values[1]=Math.abs(dSec);
                strVal = String.format("%1$d:%2$0" + ((iSc > 0) ? (iSc+3):(iSc+2)) + "." +  iSc + "f", values);
                break;
              }
              case 85:
              {
                // Seconds only: the short holds whole seconds and the int the millionths, so 12
                // and 500000 give 12.5. That value is formatted with the packed width and fraction
                // digits.
                dSec = valueToUse.getInt() / 1E06;
                dSec = valueToUse.getShort() + dSec;
                Object[] values=new Object[1];
                values[0]=dSec;
                strVal = String.format("%1$0" + precision + "." +  iSc + "f", values);
                break;
              }
              default:
              {
                // unrecognized vartype
                valueToUse.in.skip(((TArray)this.arrayDescriptor).elementDescriptor.getTypeInfo().getDataSize());
                // An unknown range code skips the slot and fails with SQL state 39001.
                throw new TeradataSqlException("39001", "TD:3:Error 3 encountered.");
              }
            }
            vs1d[lv] = strVal;
          }
          else
          {
            if (Dt.getUDTKind() == UDTKind.NonUDTKind)
            {
              // A null plain element still occupies its slot, so the slot is skipped to keep later
              // elements aligned.
              valueToUse.in.skip(((TArray)this.arrayDescriptor).elementDescriptor.getTypeInfo().getDataSize());
            }
          }
        }
        array_values = vs1d;    
        break;  
      }    
      case Pclint:
      {
      
        // Plain INTEGER slots are all decoded in order, null ones included, and the final pass
        // replaces the nulls. Distinct elements are fetched one by one through their 4-byte
        // handles, with the kind cleared to 0 meanwhile, as in get_in_elements_MEM.
        tval = new Integer[iLength];
        TIntObject exP   = (TIntObject) ((TArray)this.arrayDescriptor).elementDescriptor;
        ByteArrayInputStream bin1=new ByteArrayInputStream(cval);
        Parcel value=new Parcel(bin1);
        int ObjectTypeInfo = -1;
        if (Dt.getUDTKind() == UDTKind.DistinctUDTKind)
        {
          switch (exP.getTypeInfo().getUDTKind())
          {
            case DistinctUDTKind: ObjectTypeInfo = 1; break;
            case StructuredUDTKind: ObjectTypeInfo = 2; break;
            default: ObjectTypeInfo = 0;
          }        
          exP.getTypeInfo().setUDTKind((byte)0);
        }
        
        // Only the distinct path reads a handle per slot and checks the bitmap itself.
        if(ObjectTypeInfo == 1)
        {
          for(int lv= 0; lv < iLength ; lv++)
          {
            int itemIsNull=checkNullElement(hiddenS[0], lv, nByteNeed);
            int dtHndle = value.getInt();
            int[]  len = new int[1];
            len[0] = 0;
            int actual = 4;
            Object[]  dtValue=new  Object[1];
            if(itemIsNull==1)
            {
              if(fnc!=null)
              {
                fnc.FNC_GetDistinctValue_V(dtHndle, dtValue, actual, len);
                
                byte[] iArr=(byte[])dtValue[0];
                tval[lv] = exP.inputOnly(new Parcel(new ByteArrayInputStream(iArr)), 0);
              }
              else
              {

                byte[] iArr=new byte[actual];
                Parcel in=new Parcel(new ByteArrayInputStream(iArr));
                // The native call fills iArr in place after the parcel wraps it.
                new FNCcall().FNC_GetDistinctValue_V(dtHndle, iArr, actual, len);
                tval[lv] = exP.inputOnly(in, 0);
              }
            }
            else
            {
              tval[lv] = null;
            }
          }
        }
        else
        {
          for (int i = 0; i < iLength;  i++)
          {
              tval[i] = exP.inputOnly(value, 0);
          }
        }
        // Restores the kind cleared for distinct elements.
        if (ObjectTypeInfo != -1)
          exP.getTypeInfo().setUDTKind((byte)ObjectTypeInfo);
        array_values = tval;    
        break;        
      }
      case Pclint8:
      {
      
        // Same structure as the INTEGER case, with 1-byte values.
        tval = new Byte[iLength];
        TByte exP   = (TByte) ((TArray)this.arrayDescriptor).elementDescriptor;
        ByteArrayInputStream bin1=new ByteArrayInputStream(cval);
        Parcel value=new Parcel(bin1);
        int ObjectTypeInfo = -1;
        if (Dt.getUDTKind() == UDTKind.DistinctUDTKind)
        {
          switch (exP.getTypeInfo().getUDTKind())
          {
            case DistinctUDTKind: ObjectTypeInfo = 1; break;
            case StructuredUDTKind: ObjectTypeInfo = 2; break;
            default: ObjectTypeInfo = 0;
          }        
          exP.getTypeInfo().setUDTKind((byte)0);
        }
        
        if(ObjectTypeInfo == 1)
        {
          for(int lv= 0; lv < iLength ; lv++)
          {
            int itemIsNull=checkNullElement(hiddenS[0], lv, nByteNeed);
            int dtHndle = value.getInt();
            int[]  len = new int[1];
            len[0] = 0;
            int actual = 1;
            Object[]  dtValue=new  Object[1];
            if(itemIsNull==1)
            {
              if(fnc!=null)
              {
                fnc.FNC_GetDistinctValue_V(dtHndle, dtValue, actual, len);
                
                byte[] iArr=(byte[])dtValue[0];
                Byte elem = exP.inputOnly(new Parcel(new ByteArrayInputStream(iArr)), 0);
                tval[lv] = elem;
              }
              else
              {

                byte[] iArr=new byte[actual];
                Parcel in=new Parcel(new ByteArrayInputStream(iArr));
                new FNCcall().FNC_GetDistinctValue_V(dtHndle, iArr, actual, len);
                Byte elem = exP.inputOnly(in, 0);
                tval[lv] = elem;
              }
            }
            else
            {
              tval[lv] = null;
            }
          }
        }
        else
        {
          for (int i = 0; i < iLength;  i++)
          {
              Byte temp=exP.inputOnly(value, 0);
              tval[i] = temp;
          }
        }
        if (ObjectTypeInfo != -1)
          exP.getTypeInfo().setUDTKind((byte)ObjectTypeInfo);
        array_values = tval;    
        break;        
      }
      case Pclint16:
      {
      
        // Same structure as the INTEGER case, with 2-byte values.
        tval = new Short[iLength];
        TShort exP   = (TShort) ((TArray)this.arrayDescriptor).elementDescriptor;
        ByteArrayInputStream bin1=new ByteArrayInputStream(cval);
        Parcel value=new Parcel(bin1);
        int ObjectTypeInfo = -1;
        if (Dt.getUDTKind() == UDTKind.DistinctUDTKind)
        {
          switch (exP.getTypeInfo().getUDTKind())
          {
            case DistinctUDTKind: ObjectTypeInfo = 1; break;
            case StructuredUDTKind: ObjectTypeInfo = 2; break;
            default: ObjectTypeInfo = 0;
          }        
          exP.getTypeInfo().setUDTKind((byte)0);
        }
        
        if(ObjectTypeInfo == 1)
        {
          for(int lv= 0; lv < iLength ; lv++)
          {
            int itemIsNull=checkNullElement(hiddenS[0], lv, nByteNeed);
            int dtHndle = value.getInt();
            int[]  len = new int[1];
            len[0] = 0;
            int actual = 2;
            Object[]  dtValue=new  Object[1];
            if(itemIsNull==1)
            {
              if(fnc!=null)
              {
                fnc.FNC_GetDistinctValue_V(dtHndle, dtValue, actual, len);
                
                byte[] iArr=(byte[])dtValue[0];
                Short elem = exP.inputOnly(new Parcel(new ByteArrayInputStream(iArr)), 0);
                tval[lv] = elem;
              }
              else
              {

                byte[] iArr=new byte[actual];
                Parcel in=new Parcel(new ByteArrayInputStream(iArr));
                new FNCcall().FNC_GetDistinctValue_V(dtHndle, iArr, actual, len);
                Short elem = exP.inputOnly(in, 0);
                tval[lv] = elem;
              }
            }
            else
            {
              tval[lv] = null;
            }
          }
        }
        else
        {
          for (int i = 0; i < iLength;  i++)
          {
              Short temp=exP.inputOnly(value, 0);
              tval[i] = temp;
          }
        }
        if (ObjectTypeInfo != -1)
          exP.getTypeInfo().setUDTKind((byte)ObjectTypeInfo);
        array_values = tval;    
        break;        
      }
      case Pclint64:
      {
      
        // Same structure as the INTEGER case; distinct values are fetched with
        // UDFParmPassMem.CLongSz bytes.
        tval = new Long[iLength];
        TLong exP   = (TLong) ((TArray)this.arrayDescriptor).elementDescriptor;
        ByteArrayInputStream bin1=new ByteArrayInputStream(cval);
        Parcel value=new Parcel(bin1);
        int ObjectTypeInfo = -1;
        if (Dt.getUDTKind() == UDTKind.DistinctUDTKind)
        {
          switch (exP.getTypeInfo().getUDTKind())
          {
            case DistinctUDTKind: ObjectTypeInfo = 1; break;
            case StructuredUDTKind: ObjectTypeInfo = 2; break;
            default: ObjectTypeInfo = 0;
          }        
          exP.getTypeInfo().setUDTKind((byte)0);
        }
        
        if(ObjectTypeInfo == 1)
        {
          for(int lv= 0; lv < iLength ; lv++)
          {
            int itemIsNull=checkNullElement(hiddenS[0], lv, nByteNeed);
            int dtHndle = value.getInt();
            int[]  len = new int[1];
            len[0] = 0;
            int actual = UDFParmPassMem.CLongSz;
            Object[]  dtValue=new  Object[1];
            if(itemIsNull==1)
            {
              if(fnc!=null)
              {
                fnc.FNC_GetDistinctValue_V(dtHndle, dtValue, actual, len);
                
                byte[] iArr=(byte[])dtValue[0];
                Long elem = exP.inputOnly(new Parcel(new ByteArrayInputStream(iArr)), 0);
                tval[lv] = elem;
              }
              else
              {

                byte[] iArr=new byte[actual];
                Parcel in=new Parcel(new ByteArrayInputStream(iArr));
                new FNCcall().FNC_GetDistinctValue_V(dtHndle, iArr, actual, len);
                Long elem = exP.inputOnly(in, 0);
                tval[lv] = elem;
              }
            }
            else
            {
              tval[lv] = null;
            }
          }
        }
        else
        {
          for (int i = 0; i < iLength;  i++)
          {
              Long temp=exP.inputOnly(value, 0);
              tval[i] = temp;
          }
        }
        if (ObjectTypeInfo != -1)
          exP.getTypeInfo().setUDTKind((byte)ObjectTypeInfo);
        array_values = tval;    
        break;        
      }
      case PclFloat:
      {
      
        // Same structure as the INTEGER case, with 8-byte values.
        tval = new Double[iLength];
        TDoubleObject exP   = (TDoubleObject) ((TArray)this.arrayDescriptor).elementDescriptor;
        ByteArrayInputStream bin1=new ByteArrayInputStream(cval);
        Parcel value=new Parcel(bin1);
        int ObjectTypeInfo = -1;
        if (Dt.getUDTKind() == UDTKind.DistinctUDTKind)
        {
          switch (exP.getTypeInfo().getUDTKind())
          {
            case DistinctUDTKind: ObjectTypeInfo = 1; break;
            case StructuredUDTKind: ObjectTypeInfo = 2; break;
            default: ObjectTypeInfo = 0;
          }        
          exP.getTypeInfo().setUDTKind((byte)0);
        }
        if(ObjectTypeInfo == 1)
        {
          for(int lv= 0; lv < iLength ; lv++)
          {
            int itemIsNull=checkNullElement(hiddenS[0], lv, nByteNeed);
            int dtHndle = value.getInt();
            int[]  len = new int[1];
            len[0] = 0;
            int actual = 8;
            Object[]  dtValue=new  Object[1];
            if(itemIsNull==1)
            {
              if(fnc!=null)
              {
                fnc.FNC_GetDistinctValue_V(dtHndle, dtValue, actual, len);
                
                byte[] iArr=(byte[])dtValue[0];
                Double elem = exP.inputOnly(new Parcel(new ByteArrayInputStream(iArr)), 0);
                tval[lv] = elem;
              }
              else
              {

                byte[] iArr=new byte[actual];
                Parcel in=new Parcel(new ByteArrayInputStream(iArr));
                new FNCcall().FNC_GetDistinctValue_V(dtHndle, iArr, actual, len);
                Double elem = exP.inputOnly(in, 0);
                tval[lv] = elem;
              }
            }
            else
            {
              tval[lv] = null;
            }
          }
        }
        else
        {
          for (int i = 0; i< iLength;  i++)
          {
            tval[i] = exP.inputOnly(value, 0);
          }
        }
        if (ObjectTypeInfo != -1)
          exP.getTypeInfo().setUDTKind((byte)ObjectTypeInfo);
        array_values = tval;    
        break;        
      }
      case PclNumber:
      {
      
        int[]  len = new int[1];
        len[0] = 0;
        int actual = 0;
        // Distinct NUMBER values are fetched with 24 bytes.
        actual = 24;
        
        tval = new BigDecimal[iLength];
        ByteArrayInputStream bin1=new ByteArrayInputStream(cval);
        Parcel value=new Parcel(bin1);
        if (Dt.getUDTKind() == UDTKind.DistinctUDTKind)
        {
          for(int lv= 0; lv < iLength ; lv++)
          {
            int itemIsNull=checkNullElement(hiddenS[0], lv, nByteNeed);
            int dtHndle = value.getInt();
            int[]  len2 = new int[1];
            len2[0] = 0;
            Object[]  dtValue=new  Object[1];
            if(itemIsNull==1)
            {
              if(fnc!=null)
              {
                fnc.FNC_GetDistinctValue_V(dtHndle, dtValue, actual, len2);
                
                byte[] iA=(byte[])dtValue[0];
                // len only receives the consumed-byte count, which is not needed for a value that
                // has its own buffer.
                BigDecimal dt1=readNumberValue(new Parcel(new ByteArrayInputStream(iA)), len);
                tval[lv] = dt1;
              }
              else
              {

                byte[] iA=new byte[actual];
                new FNCcall().FNC_GetDistinctValue_V(dtHndle, iA, actual, len2);
                Parcel in=new Parcel(new ByteArrayInputStream(iA));
                BigDecimal dt1= readNumberValue(in, len);
                tval[lv] = dt1;
              }
            }
            else
            {
              tval[lv] = null;
            }
          }
        }
        else
        {
          // Plain NUMBER slots are 24 bytes. readNumberValue reports how much it used in len[0],
          // and the rest of the slot is skipped. Example: a value with byte length 5 uses 4 + 5 =
          // 9 bytes, so 15 are skipped; a null slot skips all 24.
          for (int lv = 0; lv < iLength;  lv++)
          {
            int lNULL=checkNullElement(hiddenS[0], lv, nByteNeed);
            len [0] = 0;
            
            if(lNULL==1)
              tval[lv] =  readNumberValue(value, len);
            else
              tval[lv] = null;
            value.in.skip(24 - len[0]);
          }
        }
        array_values = tval;    
        break;
      }
      
      case PclcharVar:
      case PclcharFix:
      {
        String    charElems[];
        boolean   nullBits[];

        // nullBits is the inverse of the bitmap: true marks a null element for the string parser.
        nullBits = new boolean[iLength];
        
        for (int i = 0; i < iLength;  i++)
        {
          if(checkNullElement(hiddenS[0], i, nByteNeed)==1)
          { 
            nullBits [i] = false;
          }
          else
          {
            nullBits [i] = true;
          }
        }
        // The char parser gets the whole returned buffer and the element count.
        charElems = getInputCharElement1D(cval, iLength, ((TArray)this.arrayDescriptor).elementDescriptor, nullBits);
        array_values = (Object[]) charElems;   
        break;
      }
      
      
      case PclbyteVar:
      case PclbyteFix:
      {
        Object     ByteElems;
        boolean    nullBits[];

        // The same inversion is used for byte strings; the parser returns rows wrapped in
        // Object[].
        nullBits = new boolean[iLength];
        
        for (int i = 0; i < iLength;  i++)
        {
          if(checkNullElement(hiddenS[0], i, nByteNeed)==1)
          { 
            nullBits [i] = false;
          }
          else
          {
            nullBits [i] = true;
          }
        }

        ByteElems = getInputByeElement1D(cval, iLength, ((TArray)this.arrayDescriptor).elementDescriptor, nullBits);
        array_values = ByteElems;   

        break;
      }
      case Pclansitime:
      {
        // TIME slots: the seconds value (read with TDecimal.getDec and length 8), then hour and
        // minute bytes. A null plain slot skips 6 bytes. Distinct elements read their value
        // through a handle, as in the interval case.
        tval = new java.sql.Time[iLength];
        ByteArrayInputStream bin1=new ByteArrayInputStream(cval);
        Parcel value=new Parcel(bin1);   
        Parcel valueToUse=null;
        if(Dt.getUDTKind()==UDTKind.NonUDTKind)
              valueToUse=value;
        for(int count= 0; count < iLength; count++)
        {                      
          int itemIsNull=checkNullElement(hiddenS[0], count, nByteNeed);
          if (Dt.getUDTKind() == UDTKind.DistinctUDTKind)
          {
            int dtHndle = value.getInt();
             
            int actual = 6;
            int[] len = new int[1];
            Object[]  dtValueO=new  Object[1];
              
            if(itemIsNull==1)
            {
              if(fnc!=null)
              {
                fnc.FNC_GetDistinctValue_V(dtHndle, dtValueO, actual, len);
                byte[] iBytes = (byte[]) dtValueO[0];
                valueToUse=new Parcel(new ByteArrayInputStream(iBytes));
              }
              else
              {
                byte[] iBytes = new byte[actual];
                valueToUse=new Parcel(new ByteArrayInputStream(iBytes));
                new FNCcall().FNC_GetDistinctValue_V(dtHndle, iBytes, actual, len);
              }
            }
            else
            {
              tval[count]=null;
            }
          }
          if (itemIsNull==1)
          {
            int fSeconds = (int) TDecimal.getDec(valueToUse, 8);

            int iHour   = valueToUse.getByteData(1)[0] & 0xFF;
            int iMinute = valueToUse.getByteData(1)[0] & 0xFF;
            
            // Sets the JVM-wide default time zone to UTC before building the Time, which changes
            // the default zone for everything else in the process.
            TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
            tval[count] = new java.sql.Time(TTime.timeCalc(iHour, iMinute, fSeconds));
            
          }
          else
          {
            if (Dt.getUDTKind() == UDTKind.NonUDTKind)
            {
              valueToUse.skipBytes(6);
            }
          }
        }// for
          
        array_values = tval;    
        break;
      }
      case Pclansitimezone:
      {
        // TIME WITH TIME ZONE slots are 8 bytes: the TIME fields plus 2 trailing bytes that are
        // skipped, so no zone is applied.
        tval = new java.sql.Time[iLength];
        ByteArrayInputStream bin1=new ByteArrayInputStream(cval);
        Parcel value=new Parcel(bin1);   
        Parcel valueToUse=null;
        if(Dt.getUDTKind()==UDTKind.NonUDTKind)
              valueToUse=value;
        for(int count= 0; count < iLength; count++)
        {                      
          int itemIsNull=checkNullElement(hiddenS[0], count, nByteNeed);        
          if (Dt.getUDTKind() == UDTKind.DistinctUDTKind)
          {
            int dtHndle = value.getInt();
            int actual = 8;
            int[] len = new int[1];
            Object[]  dtValueO=new  Object[1];
              
            if(itemIsNull==1)
            {
              if(fnc!=null)
              {
                fnc.FNC_GetDistinctValue_V(dtHndle, dtValueO, actual, len);
                byte[] iBytes = (byte[]) dtValueO[0];
                valueToUse=new Parcel(new ByteArrayInputStream(iBytes));
              }
              else
              {
                byte[] iBytes = new byte[actual];
                valueToUse=new Parcel(new ByteArrayInputStream(iBytes));
                new FNCcall().FNC_GetDistinctValue_V(dtHndle, iBytes, actual, len);
              }
            }
            else
            {
              tval[count]=null;
            }
          }
          if (itemIsNull==1)
          {
            int fSeconds = (int) TDecimal.getDec(valueToUse, 8);
            
   
            int iHour   = valueToUse.getByteData(1)[0] & 0xFF;
            int iMinute = valueToUse.getByteData(1)[0] & 0xFF;
             
            valueToUse.skipBytes(2);
            TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
            tval[count] = new java.sql.Time(TTime.timeCalc(iHour, iMinute, fSeconds));
            
          }
          else
          {
            if (Dt.getUDTKind() == UDTKind.NonUDTKind)
            {
              valueToUse.skipBytes(8);
            }
          }
        }// for
          
        array_values = tval;    
        break;
      }
      case Pclansitimestamp:
      {
        java.sql.Timestamp        tt;
        // TIMESTAMP slots are 10 bytes: the seconds value, a 2-byte little-endian year (bytes 0x01
        // 0x02 give 1 + 2 * 256 = 513), then month, day, hour and minute bytes.
        tval = new java.sql.Timestamp[iLength];
        ByteArrayInputStream bin1=new ByteArrayInputStream(cval);
        Parcel value=new Parcel(bin1);   
        Parcel valueToUse=null;
        if(Dt.getUDTKind()==UDTKind.NonUDTKind)
              valueToUse=value;
        for(int count= 0; count < iLength; count++)
        {                      
          int itemIsNull=checkNullElement(hiddenS[0], count, nByteNeed);       
          if (Dt.getUDTKind() == UDTKind.DistinctUDTKind)
          {
            int dtHndle = value.getInt();
 
            int actual = 10;    
            int[] len = new int[1];
            Object[]  dtValueO=new  Object[1];
              
            if(itemIsNull==1)
            {
              if(fnc!=null)
              {
                fnc.FNC_GetDistinctValue_V(dtHndle, dtValueO, actual, len);
                byte[] iBytes = (byte[]) dtValueO[0];
                valueToUse=new Parcel(new ByteArrayInputStream(iBytes));
              }
              else
              {
                byte[] iBytes = new byte[actual];
                valueToUse=new Parcel(new ByteArrayInputStream(iBytes));
                new FNCcall().FNC_GetDistinctValue_V(dtHndle, iBytes, actual, len);
              }
            }
            else
            {
              tval[count]=null;
            }
          }
          if (itemIsNull==1)
          {
            int fSeconds = (int) TDecimal.getDec(valueToUse, 8);
            
            byte[] tempY = valueToUse.getByteData(2);  
            
            int iYear   = ((tempY[0] & 0xFF) << 0) + ((tempY[1] & 0xFF) << 8);
            int iMonth  = valueToUse.getByteData(1)[0] & 0xFF;
            int iDay    = valueToUse.getByteData(1)[0] & 0xFF;
            int iHour   = valueToUse.getByteData(1)[0] & 0xFF;
            int iMinute = valueToUse.getByteData(1)[0] & 0xFF;
            int iSecond = 0;
            
            TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
            tt = new java.sql.Timestamp(TTimeStamp.timeCalc(iYear, iMonth, iDay, iHour, iMinute, fSeconds, iSecond));
            // Keeps the part of fSeconds below one million and multiplies it by 1000 for the
            // nanos: 5250000 leaves 250000, stored as 250000000.
            tt.setNanos((fSeconds - fSeconds/1000000 * 1000000) * 1000);
            tval[count] = tt;
          }
          else
          {
            if (Dt.getUDTKind() == UDTKind.NonUDTKind)
            {
              valueToUse.skipBytes(10);
            }
          }
        }// for
          
        array_values = tval;    
        break;
      }
      case Pclansitimestampzone:
      {
        java.sql.Timestamp        tt;
        // TIMESTAMP WITH TIME ZONE slots are 12 bytes. After the TIMESTAMP fields, 2 bytes are
        // skipped and a zero minute offset is passed to timeCalc.
        tval = new java.sql.Timestamp[iLength];
        ByteArrayInputStream bin1=new ByteArrayInputStream(cval);
        Parcel value=new Parcel(bin1);   
        Parcel valueToUse=null;
        if(Dt.getUDTKind()==UDTKind.NonUDTKind)
              valueToUse=value;
        for(int count= 0; count < iLength; count++)
        {                      
          int itemIsNull=checkNullElement(hiddenS[0], count, nByteNeed);   
          if (Dt.getUDTKind() == UDTKind.DistinctUDTKind)
          {
            int dtHndle = value.getInt();
            
            int actual = 12;  
            int[] len = new int[1];
            Object[]  dtValueO=new Object[1];
              
            if(itemIsNull==1)
            {
              if(fnc!=null)
              {
                fnc.FNC_GetDistinctValue_V(dtHndle, dtValueO, actual, len);
                byte[] iBytes = (byte[]) dtValueO[0];
                valueToUse=new Parcel(new ByteArrayInputStream(iBytes));
              }
              else
              {
                byte[] iBytes = new byte[actual];
                valueToUse=new Parcel(new ByteArrayInputStream(iBytes));
                new FNCcall().FNC_GetDistinctValue_V(dtHndle, iBytes, actual, len);
              }
            }
            else
            {
              tval[count]=null;
            }
          }
          if (itemIsNull==1)
          {
            int fSeconds = (int) TDecimal.getDec(valueToUse, 8);
            
            byte[] tempY = valueToUse.getByteData(2);  
            
            int iYear   = ((tempY[0] & 0xFF) << 0) + ((tempY[1] & 0xFF) << 8);
            int iMonth  = valueToUse.getByteData(1)[0] & 0xFF;
            int iDay    = valueToUse.getByteData(1)[0] & 0xFF;
            int iHour   = valueToUse.getByteData(1)[0] & 0xFF;
            int iMinute = valueToUse.getByteData(1)[0] & 0xFF;
   
            int iUTCHour   = 0;
            int iUTCMinute = 0;
            
            valueToUse.skipBytes(2);
            TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
            tt = new java.sql.Timestamp(TTimeStamp.timeCalc(iYear, iMonth, iDay, iHour, iMinute, fSeconds, (60 * iUTCHour + iUTCMinute)));
            tt.setNanos((fSeconds - fSeconds/1000000 * 1000000) * 1000);
            tval[count] = tt;
            
          }
          else
          {
            if (Dt.getUDTKind() == UDTKind.NonUDTKind)
            {
              valueToUse.skipBytes(12);
            }
          }
        }// for
          
        array_values = tval;    
        break;
      }
      case PclUdt:
      {
        java.sql.Struct[]  tval1;
        // UDT slots: a present element is decoded by TUdt.inputOnly from the data parcel, and a
        // null one only consumes its 4-byte slot.
        tval1 = new java.sql.Struct[iLength];
        TUdt TUdtExP = (TUdt) ((TArray)this.arrayDescriptor).elementDescriptor;
 
        ByteArrayInputStream bin1=new ByteArrayInputStream(cval);
        Parcel value=new Parcel(bin1);
        for (int i = 0; i< iLength;  i++)
        {
          boolean itemIsNull = checkNullElement(hiddenS[0], i, nByteNeed)==1;
          if(itemIsNull)
          {
             tval1[i] = TUdtExP.inputOnly(value, 0);
          }
          else
          {
             tval1[i] = null;
             value.getInt();
          }
        }
        array_values = (Object[]) tval1; 
        break;
      }
 
      case PclPeriod:
      {
        Struct[]  tvalS;
        // Period slots follow the same rule and decode with TPeriod.get.
        tvalS = new Struct[iLength];
        

        ByteArrayInputStream bin1=new ByteArrayInputStream(cval);
        Parcel value=new Parcel(bin1);
        
        for (int i = 0; i< iLength;  i++)
        {
           boolean itemIsNull = checkNullElement(hiddenS[0], i, nByteNeed)==1;
           TPeriod TPeriodExP = (TPeriod) (exProto);
           if(itemIsNull)
           {
              tvalS[i] = TPeriodExP.get(value);
           }
           else
           {
              tvalS[i] = null;
              value.getInt();
           }
        }
        array_values = (Object[]) tvalS; 
        break;
      }

      case Pcldate:
      {
        int iDt;
        // DATE slots hold an int. A distinct element's slot is a handle, and with fnc its value
        // comes back as an Integer. A plain null slot is skipped.
        Date[] dates=new  Date[iLength]; 
        
        ByteArrayInputStream bin1=new ByteArrayInputStream(cval);
        Parcel value=new Parcel(bin1);
        
        for (int i = 0; i< iLength;  i++)
        {
          boolean itemIsNull = checkNullElement(hiddenS[0], i, nByteNeed)==1;
          if (Dt.getUDTKind() == UDTKind.DistinctUDTKind)
          {
            int dtHndle = value.getInt();
            iDt=0;
            int actual = 4;
            int[]  len = new int[1];
            Object[]  dtValueO=new  Object[1];
            if (itemIsNull)
            {
              if(fnc!=null)
              {
                fnc.FNC_GetDistinctValue_V(dtHndle, dtValueO, actual, len);
                iDt=(Integer)dtValueO[0];
              }
              else
              {
                byte[] tempI = new byte[actual];
                new FNCcall().FNC_GetDistinctValue_V(dtHndle, tempI, actual, len);
                iDt=new Parcel(new ByteArrayInputStream(tempI)).getInt();
              }
            }
            else
            {
              dates[i] = null;
            }
          }
          else
          {
            if(itemIsNull)
              iDt = value.getInt();
            else
            {
              iDt = 0;
              value.skipBytes(4);
            }
          }
          if (itemIsNull)
          {

            Calendar ca = Calendar.getInstance();

            // 0 maps to the fixed DateTime built from the literal fields 1899, 11, 30.
            if (iDt == 0)
            {
              dates[i] = new ImmutableDate ((new DateTime(1899, 11, 30, 0, 0, 0, 0)).getMillis());
            }
            else
            {
              // Adding 19000000 turns the stored value into one number whose last two digits are
              // the day, the two before them the month, and the rest the year. The stored form
              // counts years from 1900, as the encoder in toBytesElementValue shows.
              iDt += 19000000;
                            
              int iD = iDt % 100;
              int iM = (iDt / 100) % 100;
              int iY = iDt / 10000;
              log.debug("Date Value Non-UDT:", iD, iM);
                                 
              // Zero month or day fields are raised to 1 before building the date.
              if (iM == 0) iM = 1;
              if (iD == 0) iD = 1;
 
              // Years up to 1900 are built with a cleared java.util.Calendar in the default zone.
              // Later years use the ISO chronology of the default zone.
              if (iY <= 1900)
              {
                ca.clear();
                ca.set(iY, iM-1, iD);
                ca.set(Calendar.MILLISECOND,0);
                ca.set(Calendar.SECOND,0);
                ca.set(Calendar.MINUTE, 0);
                ca.set(Calendar.HOUR, 0);		                               
                dates[i] = new Date(ca.getTimeInMillis());
              }
              else
              {
                ISOChronology dtChr = ISOChronology.getInstance(DateTimeZone.forTimeZone(TimeZone.getDefault()));
                dates[i] = new Date(dtChr.getDateTimeMillis(iY, iM, iD, 0));
              }
            }
          }
        }
        
        array_values = (Object[]) dates;    
        break;
      }

      case Pcldec:
      {
        // DECIMAL slots have the element's size. Plain ones are decoded in order and nulled by the
        // final pass; distinct ones are fetched by handle with that size.
        BigDecimal   decs[] = null;
        decs  =  new BigDecimal[iLength];

       
        ByteArrayInputStream bin1=new ByteArrayInputStream(cval);
        Parcel value=new Parcel(bin1);
        
        if (Dt.getUDTKind() == UDTKind.DistinctUDTKind)
        {
          for (int i = 0; i< iLength;  i++)
          {
            int itemIsNull=checkNullElement(hiddenS[0], i, nByteNeed);
            int dtHndle = value.getInt();
 
            int actual = Dt.getSize();
            int[] len = new int[1];
            Object[]  dtValueO=new  Object[1];
              
            if(itemIsNull==1)
            {
              if(fnc!=null)
              {
                fnc.FNC_GetDistinctValue_V(dtHndle, dtValueO, actual, len);
                byte[] iBytes = (byte[]) dtValueO[0];
                decs[i]=readDecimalValue(new Parcel(new ByteArrayInputStream(iBytes)), Dt);
              }
              else
              {
                byte[] iBytes = new byte[actual];
                new FNCcall().FNC_GetDistinctValue_V(dtHndle, iBytes, actual, len);
                decs[i]=readDecimalValue(new Parcel(new ByteArrayInputStream(iBytes)), Dt);
              }
            }
            else
            {
              decs[i]=null;
            }
          }
        }
        else
        {
          for (int i = 0; i< iLength;  i++)
          {
            decs[i]=readDecimalValue(value, Dt);
          }
        }
        array_values = (Object[]) decs;    
       
        break;
      }
      default:
      {
        array_values = null;
      }
    }
    
    
    // Final pass over all sz requested elements: any element whose bitmap bit is clear becomes
    // null. This covers the types decoded without checking the bitmap.
    for(int lv2=0;lv2<sz;lv2++)
        {
           if(checkNullElement(hiddenS[0], lv2, nByteNeed)==0)
           {
              switch (dt)
              {
                case PclNumber:
                case Pcldec:
                  ((BigDecimal[])array_values)[lv2] =null;
                  break;
                
                case Pclint:
                  ((Integer[])array_values)[lv2] = null;
                  break;
                  
                case Pclint16:
                  ((Short[])array_values)[lv2] = null;
                  break;
                  
                case Pclint64:
                  ((Long[])array_values)[lv2] = null;
                  break;
                  
                case Pclint8:
                  ((Byte[])array_values)[lv2] = null;
                  break;
                
		case PclPeriod:
		case PclUdt:
                  ((java.sql.Struct[])array_values)[lv2] = null;
                  break;		  
                  
                case PclbyteVar:
		case PclbyteFix:
                {
                  byte[][] b = new byte[((Object[])array_values).length][];
                  for(int i=0;i<((Object[])array_values).length; i++)
                  {
                    b[i]= (byte[])((Object[])array_values)[i];
                  }
                  b[lv2] = null;
                  break;
                }
                case PclcharVar:
		case PclcharFix:
                  ((String[])array_values)[lv2] = null;
                  break;
                  
                case Pclansitime:
                  ((java.sql.Time[])array_values)[lv2] = null;
                  break;
                case Pclansitimestamp:
                  ((java.sql.Timestamp[])array_values)[lv2] = null;
                  break;
                case Pclansitimezone:
                  ((java.sql.Time[])array_values)[lv2] = null;
                  break;
                case Pclansitimestampzone:
                  ((java.sql.Timestamp[])array_values)[lv2] = null;
                  break;
                case Pcldate:
                  ((Date[])array_values)[lv2] = null;
                  break;
                case PclFloat:
                  ((Double[])array_values)[lv2] =null;
                  break;
                case PclIntervalYear:
	  	case PclIntervalYTM:
	  	case PclIntervalMon:
	  	case PclIntervalDay:
	  	case PclIntervalDTH:
	  	case PclIntervalDTM:
	  	case PclIntervalDTS:
	  	case PclIntervalHour:
	  	case PclIntervalMin:
	  	case PclIntervalSec:
	  	case PclIntervalHTM:
	  	case PclIntervalHTS:
	  	case PclIntervalMTS:
	  	case PclInterval:
                  ((String[])array_values)[lv2] =null;
                  break;
                default:
                  break;
              }
           }
        }
        
     return array_values;
  }

    /**
     * Fetches a multi-dimensional array one element at a time, in row-major order. For each offset
     * the native layer turns the offset into its internal index list and returns that element's
     * data and a 1-byte null indicator; bit 7 of that byte (mask 0x80) set means present. Present
     * elements are decoded as in get_elements_FNC_1D, and the flat result is nested by
     * convertToNDArray.
     */
    private Object get_elements_FNC_ND(long length) throws Exception {
        int count = 10;
        byte[] bData = null;
        Object[] oData = new Object[1];
        Object[] oNullInd = new Object[1];
        byte[] bPositionRead = null;
        UDFArg_t argType = null;
        DataType elementDesc = null;
        // Index buffer of 10 ints; the native path uses the matching 40-byte array.
        int internalIndices[] = new int[count];
        int nulllength = 1;
        long[] lLength = new long[1];
        long lDataSize = 0;

        elementDesc = ((TArray) arrayDescriptor).elementDescriptor;
        ArgType elementType = ((TArray) arrayDescriptor).elementDescriptor
                .getTypeInfo().getType();
        argType = ((TArray) arrayDescriptor).elementDescriptor
                .getTypeInfo();
        isFixedSizeElement(elementType);
        long dataSize = ((TArray) arrayDescriptor).elementDescriptor
                .getTypeInfo().getDataSize();
        // Per-element buffer: 4 bytes for a distinct or structured UDT handle, size + 4 for
        // varying char and byte, otherwise the data size (at least 24 for NUMBER).
        if ((argType.getType() == ArgType.PclNumber) && (dataSize < 24))
            dataSize = 24;
        // Allocate data space for the array
        if ((argType.getUDTKind() == UDTKind.DistinctUDTKind)
                || (argType.getUDTKind() == UDTKind.StructuredUDTKind))
            lDataSize = 4;
        else {
            if ((elementType == ArgType.PclbyteVar)
                    || (elementType == ArgType.PclcharVar))
                lDataSize = dataSize + 4;
            else
                lDataSize = dataSize;
        }

        // Holds results in row-major order, one per offset.
        Object[] objects = new Object[(int) length];

        for (int index = 0; index < length; index++) {
            // With fnc, the data and null byte come back in oData and oNullInd. Without it they
            // are written into new arrays that are stored in the same holders, so the code below
            // reads both paths the same way.
            if (fnc != null) {
                fnc.FNC_ArrayRMOffsetToIndex_Internal_V(handle, index,
                        internalIndices);
                fnc.FNC_GetArrayElements_V(handle, internalIndices, oData,
                        lDataSize, oNullInd, nulllength, lLength);
                bData = (byte[]) oData[0];
            } else {
                bPositionRead = new byte[40];
                FNCcall mFNCcall = new FNCcall();
                mFNCcall.FNC_ArrayRMOffsetToIndex_Internal(handle, index,
                        bPositionRead);
                bData = new byte[(int) lDataSize];
                byte bNull[] = new byte[nulllength];
                FNCcall mFNCcall1 = new FNCcall();
                mFNCcall1.FNC_GetArrayElements(handle, bPositionRead, bData,
                        lDataSize, bNull, nulllength, lLength);
                oData[0] = bData;
                oNullInd[0] = bNull;
            }

            // A bitmap of 1 byte and element 0: tests the top bit of the indicator.
            int nullState = checkNullElement(oNullInd[0], 0, nulllength);
            if (nullState == 0) {
                objects[index] = null;
                continue;
            }

            switch (elementType) {
            // INTEGER element: plain data is decoded from the element bytes. A distinct element
            // reads its handle and fetches a 4-byte value, with the kind cleared meanwhile.
            case Pclint:
                if (nullState == 1) {
                    TIntObject intSubType = (TIntObject) ((TArray) arrayDescriptor).elementDescriptor;
                    byte[] bTempData = (byte[]) oData[0];
                    Parcel ta = new Parcel(new ByteArrayInputStream(bTempData));
                    int outcodeA = -1;

                    // Distinct UDT elements are read as their base type, the kind is restored afterwards
                    if (intSubType.getTypeInfo().getUDTKind() == UDTKind.DistinctUDTKind) {
                        switch (intSubType.getTypeInfo().getUDTKind()) {
                        case DistinctUDTKind:
                            outcodeA = 1;
                            break;

                        case StructuredUDTKind:
                            outcodeA = 2;
                            break;

                        default:
                            outcodeA = 0;
                            break;
                        }

                        intSubType.getTypeInfo().setUDTKind((byte) 0x00);
                    }

                    Integer theInt;
                    if (outcodeA == 1) {
                        int distinctId = ta.getInt();
                        int implLen = 4;
                        int[] vlenBuf = new int[1];
                        Object[] vintBuf = new Object[1];

                        if (fnc != null) {
                            fnc.FNC_GetDistinctValue_V(distinctId, vintBuf,
                                    implLen, vlenBuf);
                            byte[] trim = (byte[]) vintBuf[0];
                            theInt = intSubType.inputOnly(new Parcel(
                                    new ByteArrayInputStream(trim)), 0);
                        } else {
                            byte bSecIntDis[] = new byte[implLen];
                            Parcel tparcel = new Parcel(
                                    new ByteArrayInputStream(bSecIntDis));
                            new FNCcall().FNC_GetDistinctValue_V(distinctId,
                                    bSecIntDis, implLen, vlenBuf);
                            theInt = intSubType.inputOnly(tparcel, 0);
                        }
                    } else {
                        // On the native path bData and oData[0] are the same array, so this builds
                        // an equivalent parcel.
                        if (fnc == null)
                            ta = new Parcel(new ByteArrayInputStream(bData));
                        theInt = intSubType.inputOnly(ta, 0);
                    }
                    objects[index] = theInt;
                    if (outcodeA != -1)
                        intSubType.getTypeInfo().setUDTKind((byte) outcodeA);
                    break;
                }
                objects[index] = null;
                break;

            // FLOAT follows the INTEGER pattern, with 8-byte distinct values.
            case PclFloat:
                if (nullState == 1) {
                    TDoubleObject floatSubType = (TDoubleObject) ((TArray) arrayDescriptor).elementDescriptor;
                    byte[] bTempData = (byte[]) oData[0];
                    Parcel ta = new Parcel(new ByteArrayInputStream(bTempData));
                    int outcodeA = -1;

                    if (floatSubType.getTypeInfo().getUDTKind() == UDTKind.DistinctUDTKind) {
                        switch (floatSubType.getTypeInfo().getUDTKind()) {
                        case DistinctUDTKind:
                            outcodeA = 1;
                            break;

                        case StructuredUDTKind:
                            outcodeA = 2;
                            break;

                        default:
                            outcodeA = 0;
                            break;
                        }

                        floatSubType.getTypeInfo().setUDTKind((byte) 0x00);
                    }

                    Double theDouble;
                    if (outcodeA == 1) {
                        int distinctId = ta.getInt();
                        int implLen = 8;
                        int[] vlenBuf = new int[1];
                        Object[] vintBuf = new Object[1];

                        if (fnc != null) {
                            fnc.FNC_GetDistinctValue_V(distinctId, vintBuf,
                                    implLen, vlenBuf);
                            byte[] trim = (byte[]) vintBuf[0];
                            theDouble = floatSubType.inputOnly(new Parcel(
                                    new ByteArrayInputStream(trim)), 0);
                        } else {
                            byte bSecIntDis[] = new byte[implLen];
                            Parcel tparcel = new Parcel(
                                    new ByteArrayInputStream(bSecIntDis));
                            new FNCcall().FNC_GetDistinctValue_V(distinctId,
                                    bSecIntDis, implLen, vlenBuf);
                            theDouble = floatSubType.inputOnly(tparcel, 0);
                        }
                    } else {
                        if (fnc == null)
                            ta = new Parcel(new ByteArrayInputStream(bData));
                        theDouble = floatSubType.inputOnly(ta, 0);
                    }
                    objects[index] = theDouble;
                    if (outcodeA != -1)
                        floatSubType.getTypeInfo().setUDTKind((byte) outcodeA);
                    break;
                }
                objects[index] = null;
                break;

            case PclIntervalDTH:
            case PclIntervalDTM:
            case PclIntervalDTS:
            case PclIntervalDay:
            case PclIntervalHTM:
            case PclIntervalHTS:
            case PclIntervalHour:
            case PclIntervalMTS:
            case PclIntervalMin:
            case PclIntervalMon:
            case PclIntervalSec:
            case PclIntervalYTM:
            case PclIntervalYear:
            case PclInterval: {
                // Intervals decode to text as in get_elements_FNC_1D, one element per call.
                // valueParcel is the element data, or for a distinct UDT the value fetched by
                // handle.
                Parcel ta = new Parcel(new ByteArrayInputStream(bData));
                Parcel valueParcel;
                if (argType.getUDTKind() == UDTKind.NonUDTKind)
                    valueParcel = ta;
                else
                    valueParcel = null;
                if (argType.getUDTKind() == UDTKind.DistinctUDTKind) {
                    int distinctId = ta.getInt();
                    int implLen = ((TArray) arrayDescriptor).elementDescriptor
                            .getTypeInfo().getDataSize();
                    int[] vlenBuf = new int[1];
                    Object[] vintBuf = new Object[1];

                    if (nullState == 1) {
                        if (fnc != null) {
                            fnc.FNC_GetDistinctValue_V(distinctId, vintBuf,
                                    implLen, vlenBuf);
                            valueParcel = new Parcel(new ByteArrayInputStream(
                                    (byte[]) vintBuf[0]));
                        } else {
                            byte bSecIntDis[] = new byte[implLen];
                            new FNCcall().FNC_GetDistinctValue_V(distinctId,
                                    bSecIntDis, implLen, vlenBuf);
                            valueParcel = new Parcel(new ByteArrayInputStream(
                                    bSecIntDis));
                        }
                    } else
                        objects[index] = null;
                }
                if (nullState == 1) {
                    int Interval = ((TArray) arrayDescriptor).elementDescriptor
                            .getTypeInfo().getRange();
                    int precision = ((TArray) arrayDescriptor).elementDescriptor
                            .getTypeInfo().getPrecision();
                    // High nibble of the precision is the seconds-only width, low nibble the
                    // fraction digits; the 1-D decoder shows worked values.
                    int fractionNo = precision / 16;
                    int qualifierNo = precision % 16;

                    String dValue = "";

                    switch (Interval) {
                    case 0:
                    case 17:
                    case 34:
                    case 51:
                    case 68: {
                        short cShort = valueParcel.getShort();
                        dValue = "" + cShort;
                        break;
                    }
                    case 1: {
                        short cShort = valueParcel.getShort();
                        short cShort2 = valueParcel.getShort();
                        dValue = String.format("%1$d-%2$02d",
                                new Short(cShort),
                                new Short((short) Math.abs(cShort2)));
                        break;
                    }
                    case 35: {
                        short cShort = valueParcel.getShort();
                        short cShort2 = valueParcel.getShort();
                        dValue = String.format("%1$d %2$02d",
                                new Short(cShort),
                                new Short((short) Math.abs(cShort2)));
                        break;
                    }
                    case 36: {
                        short cShort = valueParcel.getShort();
                        short cShort2 = valueParcel.getShort();
                        short cShort3 = valueParcel.getShort();
                        // Skips the 2 bytes that follow three shorts in this 8-byte layout.
                        valueParcel.in.skip(2L);
                        dValue = String.format("%1$d %2$02d:%3$02d",
                                new Short(cShort),
                                new Short((short) Math.abs(cShort2)),
                                new Short((short) Math.abs(cShort3)));
                        break;
                    }
                    case 37: {
                        int cInt = valueParcel.getInt();
                        short cShort = valueParcel.getShort();
                        short cShort2 = valueParcel.getShort();
                        short cShort3 = valueParcel.getShort();
                        String precFormat = "";
                        if (qualifierNo > 0)
                            precFormat = "%1$d %2$02d:%3$02d:%4$0"
                                    + (qualifierNo + 3) + "." + qualifierNo
                                    + "f";
                        else
                            precFormat = "%1$d %2$02d:%3$02d:%4$0"
                                    + (qualifierNo + 2) + "." + qualifierNo
                                    + "f";
                        dValue = String.format(precFormat,
                                new Short(cShort),
                                new Short((short) Math.abs(cShort2)),
                                new Short((short) Math.abs(cShort3)),
                                new Double(Math.abs(cInt / 1000000.00)));
                        break;
                    }
                    case 52: {
                        short cShort = valueParcel.getShort();
                        short cShort2 = valueParcel.getShort();
                        dValue = String.format("%1$d:%2$02d",
                                new Short(cShort),
                                new Short((short) Math.abs(cShort2)));
                        break;
                    }
                    case 53: {
                        short cShort = valueParcel.getShort();
                        short cShort2 = valueParcel.getShort();
                        int cInt = valueParcel.getInt();
                        String precFormat = "";
                        if (qualifierNo > 0)
                            precFormat = "%1$d:%2$02d:%3$0"
                                    + (qualifierNo + 3) + "." + qualifierNo
                                    + "f";
                        else
                            precFormat = "%1$d:%2$02d:%3$0"
                                    + (qualifierNo + 2) + "." + qualifierNo
                                    + "f";
                        dValue = String.format(precFormat,
                                new Short(cShort),
                                new Short((short) Math.abs(cShort2)),
                                new Double(Math.abs(cInt / 1000000.00)));
                        break;
                    }
                    case 69: {
                        int cInt = valueParcel.getInt();
                        short cShort = valueParcel.getShort();
                        String precFormat = "";
                        if (qualifierNo > 0)
                            precFormat = "%1$d:%2$0"
                                    + (qualifierNo + 3) + "." + qualifierNo
                                    + "f";
                        else
                            precFormat = "%1$d:%2$0"
                                    + (qualifierNo + 2) + "." + qualifierNo
                                    + "f";
                        dValue = String.format(precFormat,
                                new Short(cShort),
                                new Double(Math.abs(cInt / 1000000.00)));
                        break;
                    }

                    case 85: {
                        int cInt = valueParcel.getInt();
                        short cShort = valueParcel.getShort();
                        // Whole seconds plus millionths, for example 12 and 500000 give 12.5.
                        double aaa = cShort + (cInt / 1000000.00);

                        String precFormat = "%1$0" + fractionNo + "."
                                + qualifierNo + "f";

                        dValue = String.format(precFormat, new Double(aaa));
                        break;
                    }
                    default: {
                        valueParcel.in.skip(((TArray) arrayDescriptor).elementDescriptor
                                .getTypeInfo().getDataSize());
                        // Unknown range codes fail with SQL state 39001.
                        throw new TeradataSqlException("39001",
                                "TD:3:Error 3 encountered.");
                    }
                    }

                    objects[index] = dValue;
                } else {
                    objects[index] = null;
                    if (argType.getUDTKind() == UDTKind.NonUDTKind) {
                        valueParcel.in.skip(((TArray) arrayDescriptor).elementDescriptor
                                .getTypeInfo().getDataSize());
                    }
                }
                break;
            }

            // NUMBER elements: plain data is read straight from the element buffer, and distinct
            // ones by handle with 24 bytes. exp only collects the consumed-byte count, which is
            // not used here.
            case PclNumber: {
                int exp[] = new int[1];
                exp[0] = 0;
                int numberLen = 24;
                if (nullState == 1) {
                    byte[] bTempData = (byte[]) oData[0];
                    Parcel ta = new Parcel(new ByteArrayInputStream(bTempData));
                    BigDecimal number;
                    if (argType.getUDTKind() == UDTKind.DistinctUDTKind) {
                        int distinctId = ta.getInt();
                        int implLen = numberLen;
                        int[] vlenBuf = new int[1];
                        Object[] vintBuf = new Object[1];

                        if (fnc != null) {
                            fnc.FNC_GetDistinctValue_V(distinctId, vintBuf,
                                    implLen, vlenBuf);
                            byte[] rBytes = (byte[]) vintBuf[0];
                            number = readNumberValue(new Parcel(
                                    new ByteArrayInputStream(rBytes)), exp);
                        } else {
                            byte bSecIntDis[] = new byte[implLen];
                            Parcel tparcel = new Parcel(
                                    new ByteArrayInputStream(bSecIntDis));
                            new FNCcall().FNC_GetDistinctValue_V(distinctId,
                                    bSecIntDis, implLen, vlenBuf);
                            number = readNumberValue(tparcel, exp);
                        }
                    } else if (fnc != null) {
                        number = readNumberValue(ta, exp);
                    } else {
                        number = readNumberValue(new Parcel(
                                new ByteArrayInputStream(bData)), exp);
                    }
                    objects[index] = number;
                    break;
                }
                objects[index] = null;
                break;
            }

            // Period elements decode to Struct through TPeriod.get on the element bytes.
            case PclPeriod:
                if (nullState == 1) {
                    TPeriod period = (TPeriod) elementDesc;
                    Struct struct;
                    if (fnc != null) {
                        byte[] bTempData = (byte[]) oData[0];
                        struct = period.get(new Parcel(
                                new ByteArrayInputStream(bTempData)));
                    } else {
                        struct = period.get(new Parcel(
                                new ByteArrayInputStream(bData)));
                    }
                    objects[index] = struct;
                    break;
                }
                objects[index] = null;
                break;

            // UDT elements decode to Struct through TUdt.inputOnly.
            case PclUdt:
                if (nullState == 1) {
                    TUdt udtSubType = (TUdt) ((TArray) arrayDescriptor).elementDescriptor;
                    byte[] bTempData = (byte[]) oData[0];
                    Parcel ta = new Parcel(new ByteArrayInputStream(bTempData));
                    if (fnc == null)
                        ta = new Parcel(new ByteArrayInputStream(bData));
                    objects[index] = udtSubType.inputOnly(ta, 0);
                    break;
                }
                objects[index] = null;
                break;

            // TIME WITH TIME ZONE: seconds, hour, minute and 2 skipped bytes, with the default
            // zone set to UTC first, as in the 1-D decoder.
            case Pclansitimezone: {
                Parcel ta = new Parcel(new ByteArrayInputStream(bData));
                Parcel valueParcel;
                if (argType.getUDTKind() == UDTKind.NonUDTKind)
                    valueParcel = ta;
                else
                    valueParcel = null;
                if (argType.getUDTKind() == UDTKind.DistinctUDTKind) {
                    int distinctId = ta.getInt();
                    int implLen = 8;
                    int[] vlenBuf = new int[1];
                    Object[] vintBuf = new Object[1];

                    if (nullState == 1) {
                        if (fnc != null) {
                            fnc.FNC_GetDistinctValue_V(distinctId, vintBuf,
                                    implLen, vlenBuf);
                            valueParcel = new Parcel(new ByteArrayInputStream(
                                    (byte[]) vintBuf[0]));
                        } else {
                            byte bSecIntDis[] = new byte[implLen];
                            new FNCcall().FNC_GetDistinctValue_V(distinctId,
                                    bSecIntDis, implLen, vlenBuf);
                            valueParcel = new Parcel(new ByteArrayInputStream(
                                    bSecIntDis));
                        }
                    } else
                        objects[index] = null;
                }
                if (nullState == 1) {
                    int second = (int) TDecimal.getDec(valueParcel, 8);
                    int hour = (valueParcel.getByteData(1))[0] & 0x000000ff;
                    int minute = (valueParcel.getByteData(1))[0] & 0x000000ff;
                    valueParcel.skipBytes(2);
                    TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
                    objects[index] = new java.sql.Time(TTime.timeCalc(hour,
                            minute, second));
                    break;
                }
                if (argType.getUDTKind() == UDTKind.NonUDTKind)
                    valueParcel.skipBytes(8);
                objects[index] = null;
                break;
            }

            // TIME: the same field order without the trailing 2 bytes.
            case Pclansitime: {
                Parcel ta = new Parcel(new ByteArrayInputStream(bData));
                Parcel valueParcel;
                if (argType.getUDTKind() == UDTKind.NonUDTKind)
                    valueParcel = ta;
                else
                    valueParcel = null;
                if (argType.getUDTKind() == UDTKind.DistinctUDTKind) {
                    int distinctId = ta.getInt();
                    int implLen = 6;
                    int[] vlenBuf = new int[1];
                    Object[] vintBuf = new Object[1];

                    if (nullState == 1) {
                        if (fnc != null) {
                            fnc.FNC_GetDistinctValue_V(distinctId, vintBuf,
                                    implLen, vlenBuf);
                            valueParcel = new Parcel(new ByteArrayInputStream(
                                    (byte[]) vintBuf[0]));
                        } else {
                            byte bSecIntDis[] = new byte[implLen];
                            new FNCcall().FNC_GetDistinctValue_V(distinctId,
                                    bSecIntDis, implLen, vlenBuf);
                            valueParcel = new Parcel(new ByteArrayInputStream(
                                    bSecIntDis));
                        }
                    } else
                        objects[index] = null;
                }
                if (nullState == 1) {
                    Parcel timeParcel = new Parcel(new ByteArrayInputStream(bData));
                    int second = (int) TDecimal.getDec(timeParcel, 8);
                    int hour = (timeParcel.getByteData(1))[0] & 0x000000ff;
                    int minute = (timeParcel.getByteData(1))[0] & 0x000000ff;
                    TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
                    objects[index] = new java.sql.Time(TTime.timeCalc(hour,
                            minute, second));
                    break;
                }
                if (argType.getUDTKind() == UDTKind.NonUDTKind)
                    valueParcel.skipBytes(6);
                objects[index] = null;
                break;
            }

            // TIMESTAMP WITH TIME ZONE: seconds, little-endian year, month, day, hour, minute and
            // 2 skipped bytes. The fraction below one million becomes the nanos.
            case Pclansitimestampzone: {
                Parcel ta = new Parcel(new ByteArrayInputStream(bData));
                Parcel valueParcel;
                if (argType.getUDTKind() == UDTKind.NonUDTKind)
                    valueParcel = ta;
                else
                    valueParcel = null;
                if (argType.getUDTKind() == UDTKind.DistinctUDTKind) {
                    int distinctId = ta.getInt();
                    int implLen = 12;
                    int[] vlenBuf = new int[1];
                    Object[] vintBuf = new Object[1];

                    if (nullState == 1) {
                        if (fnc != null) {
                            fnc.FNC_GetDistinctValue_V(distinctId, vintBuf,
                                    implLen, vlenBuf);
                            valueParcel = new Parcel(new ByteArrayInputStream(
                                    (byte[]) vintBuf[0]));
                        } else {
                            byte bSecIntDis[] = new byte[implLen];
                            new FNCcall().FNC_GetDistinctValue_V(distinctId,
                                    bSecIntDis, implLen, vlenBuf);
                            valueParcel = new Parcel(new ByteArrayInputStream(
                                    bSecIntDis));
                        }
                    } else
                        objects[index] = null;
                }
                if (nullState == 1) {
                    int dec22 = (int) TDecimal.getDec(valueParcel, 8);
                    byte[] year = valueParcel.getByteData(2);
                    int first1 = ((year[0] & 0x000000ff) << 0)
                            + ((year[1] & 0x000000ff) << 8);
                    int first2 = (valueParcel.getByteData(1))[0] & 0x000000ff;
                    int first3 = (valueParcel.getByteData(1))[0] & 0x000000ff;
                    int first4 = (valueParcel.getByteData(1))[0] & 0x000000ff;
                    int inttime = (valueParcel.getByteData(1))[0] & 0x000000ff;
                    int calcFlag = 0;
                    valueParcel.skipBytes(2);

                    TimeZone.setDefault(TimeZone.getTimeZone("UTC"));

                    java.sql.Timestamp theTimeStamp = new java.sql.Timestamp(
                            TTimeStamp.timeCalc(first1, first2, first3,
                                    first4, inttime, dec22, calcFlag));
                    theTimeStamp.setNanos((dec22 - dec22 / 1000000 * 1000000) * 1000);
                    objects[index] = theTimeStamp;
                    break;
                }
                if (argType.getUDTKind() == UDTKind.NonUDTKind)
                    valueParcel.skipBytes(12);
                objects[index] = null;
                break;
            }

            // TIMESTAMP: the same fields without the trailing 2 bytes.
            case Pclansitimestamp: {
                Parcel ta = new Parcel(new ByteArrayInputStream(bData));
                Parcel valueParcel;
                if (argType.getUDTKind() == UDTKind.NonUDTKind)
                    valueParcel = ta;
                else
                    valueParcel = null;
                if (argType.getUDTKind() == UDTKind.DistinctUDTKind) {
                    int distinctId = ta.getInt();
                    int implLen = 10;
                    int[] vlenBuf = new int[1];
                    Object[] vintBuf = new Object[1];

                    if (nullState == 1) {
                        if (fnc != null) {
                            fnc.FNC_GetDistinctValue_V(distinctId, vintBuf,
                                    implLen, vlenBuf);
                            valueParcel = new Parcel(new ByteArrayInputStream(
                                    (byte[]) vintBuf[0]));
                        } else {
                            byte bSecIntDis[] = new byte[implLen];
                            new FNCcall().FNC_GetDistinctValue_V(distinctId,
                                    bSecIntDis, implLen, vlenBuf);
                            valueParcel = new Parcel(new ByteArrayInputStream(
                                    bSecIntDis));
                        }
                    } else
                        objects[index] = null;
                }
                if (nullState == 1) {
                    int dec22 = (int) TDecimal.getDec(valueParcel, 8);
                    byte[] year = valueParcel.getByteData(2);
                    int first1 = ((year[0] & 0x000000ff) << 0)
                            + ((year[1] & 0x000000ff) << 8);
                    int first2 = (valueParcel.getByteData(1))[0] & 0x000000ff;
                    int first3 = (valueParcel.getByteData(1))[0] & 0x000000ff;
                    int first4 = (valueParcel.getByteData(1))[0] & 0x000000ff;
                    int inttime = (valueParcel.getByteData(1))[0] & 0x000000ff;
                    int calcFlag = 0;

                    TimeZone.setDefault(TimeZone.getTimeZone("UTC"));

                    java.sql.Timestamp theTimeStamp = new java.sql.Timestamp(
                            TTimeStamp.timeCalc(first1, first2, first3,
                                    first4, inttime, dec22, calcFlag));
                    theTimeStamp.setNanos((dec22 - dec22 / 1000000 * 1000000) * 1000);
                    objects[index] = theTimeStamp;
                    break;
                }
                if (argType.getUDTKind() == UDTKind.NonUDTKind)
                    valueParcel.skipBytes(10);
                objects[index] = null;
                break;
            }

            case PclbyteFix:
                // Byte strings are parsed by the element type from the element bytes, and only
                // when present.
                objects[index] = nullState == 1
                        ? ((TByteFix) ((TArray) arrayDescriptor).elementDescriptor)
                                .parseOneElementInNDArrayByFNC((byte[]) oData[0])
                        : null;
                break;

            case PclbyteVar:
                objects[index] = nullState == 1
                        ? ((TByteVar) ((TArray) arrayDescriptor).elementDescriptor)
                                .parseOneElementInNDArrayByFNC((byte[]) oData[0])
                        : null;
                break;

            case PclcharFix:
            case PclcharVar:
                // Char elements are parsed by getInputCharElementNDByFNC, which returns null
                // unless nullState is 1.
                objects[index] = getInputCharElementNDByFNC((byte[]) oData[0],
                        ((TArray) arrayDescriptor).elementDescriptor, nullState);
                break;

            // DATE: the int comes from the element bytes or through the distinct handle and is
            // then converted as in the 1-D decoder.
            case Pcldate: {
                Parcel ta = new Parcel(new ByteArrayInputStream(bData));
                int dateValue = 0;

                if (argType.getUDTKind() == UDTKind.DistinctUDTKind) {
                    int distinctId = ta.getInt();
                    int implLen = 4;
                    int[] vlenBuf = new int[1];
                    Object[] vintBuf = new Object[1];

                    if (nullState == 1) {
                        if (fnc != null) {
                            fnc.FNC_GetDistinctValue_V(distinctId, vintBuf,
                                    implLen, vlenBuf);
                            dateValue = (Integer) vintBuf[0];
                        } else {
                            byte bSecIntDis[] = new byte[implLen];
                            new FNCcall().FNC_GetDistinctValue_V(distinctId,
                                    bSecIntDis, implLen, vlenBuf);
                            dateValue = new Parcel(new ByteArrayInputStream(
                                    bSecIntDis)).getInt();
                        }
                    } else
                        objects[index] = null;
                } else if (nullState == 1) {
                    dateValue = ta.getInt();
                } else {
                    ta.skipBytes(4);
                    objects[index] = null;
                }
                if (nullState == 1) {
                    Calendar cal = Calendar.getInstance();
                    Date execDate;
                    if (dateValue == 0) {
                        execDate = new ImmutableDate(
                                new DateTime(1899, 11, 30, 0, 0, 0, 0)
                                        .getMillis());
                    } else {
                        // Teradata stores dates as (year - 1900) * 10000 + month * 100 + day
                        int fullDate = dateValue + 19000000;
                        int day = fullDate % 100;
                        int month = fullDate / 100 % 100;
                        int year = fullDate / 10000;

                        if (month == 0)
                            month = 1;
                        if (day == 0)
                            day = 1;
                        if (year <= 1900) {
                            cal.clear();
                            cal.set(year, month - 1, day);
                            cal.set(Calendar.MILLISECOND, 0);
                            cal.set(Calendar.SECOND, 0);
                            cal.set(Calendar.MINUTE, 0);
                            cal.set(Calendar.HOUR, 0);
                            execDate = new Date(cal.getTimeInMillis());
                        } else {
                            ISOChronology isoChrono = ISOChronology
                                    .getInstance(DateTimeZone
                                            .forTimeZone(TimeZone
                                                    .getDefault()));

                            execDate = new Date(isoChrono.getDateTimeMillis(
                                    year, month, day, 0));
                        }
                    }
                    objects[index] = execDate;
                }
                break;
            }

            // DECIMAL uses readDecimalValue with the element's size and scale; distinct values are
            // fetched with that size.
            case Pcldec:
                if (nullState == 1) {
                    byte[] bTempData = (byte[]) oData[0];
                    Parcel ta = new Parcel(new ByteArrayInputStream(bTempData));
                    BigDecimal decimal;
                    if (argType.getUDTKind() == UDTKind.DistinctUDTKind) {
                        int distinctId = ta.getInt();
                        int implLen = argType.getSize();
                        int[] vlenBuf = new int[1];
                        Object[] vintBuf = new Object[1];

                        if (fnc != null) {
                            fnc.FNC_GetDistinctValue_V(distinctId, vintBuf,
                                    implLen, vlenBuf);
                            byte[] trim = (byte[]) vintBuf[0];
                            decimal = readDecimalValue(new Parcel(
                                    new ByteArrayInputStream(trim)), argType);
                        } else {
                            byte bSecIntDis[] = new byte[implLen];
                            Parcel tparcel = new Parcel(
                                    new ByteArrayInputStream(bSecIntDis));
                            new FNCcall().FNC_GetDistinctValue_V(distinctId,
                                    bSecIntDis, implLen, vlenBuf);
                            decimal = readDecimalValue(tparcel, argType);
                        }
                    } else if (fnc != null) {
                        decimal = readDecimalValue(ta, argType);
                    } else {
                        decimal = readDecimalValue(new Parcel(
                                new ByteArrayInputStream(bData)), argType);
                    }
                    objects[index] = decimal;
                    break;
                }
                objects[index] = null;
                break;

            // Same as the INTEGER case, with 2-byte values.
            case Pclint16:
                if (nullState == 1) {
                    TShort shortSubType = (TShort) ((TArray) arrayDescriptor).elementDescriptor;
                    byte[] bTempData = (byte[]) oData[0];
                    Parcel ta = new Parcel(new ByteArrayInputStream(bTempData));
                    int outcodeA = -1;

                    if (shortSubType.getTypeInfo().getUDTKind() == UDTKind.DistinctUDTKind) {
                        switch (shortSubType.getTypeInfo().getUDTKind()) {
                        case DistinctUDTKind:
                            outcodeA = 1;
                            break;

                        case StructuredUDTKind:
                            outcodeA = 2;
                            break;

                        default:
                            outcodeA = 0;
                            break;
                        }

                        shortSubType.getTypeInfo().setUDTKind((byte) 0x00);
                    }

                    Short theShort;
                    if (outcodeA == 1) {
                        int distinctId = ta.getInt();
                        int implLen = 2;
                        int[] vlenBuf = new int[1];
                        Object[] vintBuf = new Object[1];

                        if (fnc != null) {
                            fnc.FNC_GetDistinctValue_V(distinctId, vintBuf,
                                    implLen, vlenBuf);
                            byte[] trim = (byte[]) vintBuf[0];
                            theShort = shortSubType.inputOnly(new Parcel(
                                    new ByteArrayInputStream(trim)), 0);
                        } else {
                            byte bSecIntDis[] = new byte[implLen];
                            Parcel tparcel = new Parcel(
                                    new ByteArrayInputStream(bSecIntDis));
                            new FNCcall().FNC_GetDistinctValue_V(distinctId,
                                    bSecIntDis, implLen, vlenBuf);
                            theShort = shortSubType.inputOnly(tparcel, 0);
                        }
                    } else {
                        if (fnc == null)
                            ta = new Parcel(new ByteArrayInputStream(bData));
                        theShort = shortSubType.inputOnly(ta, 0);
                    }
                    objects[index] = theShort;
                    if (outcodeA != -1)
                        shortSubType.getTypeInfo().setUDTKind((byte) outcodeA);
                    break;
                }
                objects[index] = null;
                break;

            // Same as the INTEGER case; distinct values use UDFParmPassMem.CLongSz bytes.
            case Pclint64:
                if (nullState == 1) {
                    TLong longSubType = (TLong) ((TArray) arrayDescriptor).elementDescriptor;
                    byte[] bTempData = (byte[]) oData[0];
                    Parcel ta = new Parcel(new ByteArrayInputStream(bTempData));
                    int outcodeA = -1;

                    if (longSubType.getTypeInfo().getUDTKind() == UDTKind.DistinctUDTKind) {
                        switch (longSubType.getTypeInfo().getUDTKind()) {
                        case DistinctUDTKind:
                            outcodeA = 1;
                            break;

                        case StructuredUDTKind:
                            outcodeA = 2;
                            break;

                        default:
                            outcodeA = 0;
                            break;
                        }

                        longSubType.getTypeInfo().setUDTKind((byte) 0x00);
                    }

                    Long theLong;
                    if (outcodeA == 1) {
                        int distinctId = ta.getInt();
                        int implLen = UDFParmPassMem.CLongSz;
                        int[] vlenBuf = new int[1];
                        Object[] vintBuf = new Object[1];

                        if (fnc != null) {
                            fnc.FNC_GetDistinctValue_V(distinctId, vintBuf,
                                    implLen, vlenBuf);
                            byte[] trim = (byte[]) vintBuf[0];
                            theLong = longSubType.inputOnly(new Parcel(
                                    new ByteArrayInputStream(trim)), 0);
                        } else {
                            byte bSecIntDis[] = new byte[implLen];
                            Parcel tparcel = new Parcel(
                                    new ByteArrayInputStream(bSecIntDis));
                            new FNCcall().FNC_GetDistinctValue_V(distinctId,
                                    bSecIntDis, implLen, vlenBuf);
                            theLong = longSubType.inputOnly(tparcel, 0);
                        }
                    } else {
                        if (fnc == null)
                            ta = new Parcel(new ByteArrayInputStream(bData));
                        theLong = longSubType.inputOnly(ta, 0);
                    }
                    objects[index] = theLong;
                    if (outcodeA != -1)
                        longSubType.getTypeInfo().setUDTKind((byte) outcodeA);
                    break;
                }
                objects[index] = null;
                break;

            // Same as the INTEGER case, with 1-byte values.
            case Pclint8:
                if (nullState == 1) {
                    TByte byteSubType = (TByte) ((TArray) arrayDescriptor).elementDescriptor;
                    byte[] bTempData = (byte[]) oData[0];
                    Parcel ta = new Parcel(new ByteArrayInputStream(bTempData));
                    int outcodeA = -1;

                    if (byteSubType.getTypeInfo().getUDTKind() == UDTKind.DistinctUDTKind) {
                        switch (byteSubType.getTypeInfo().getUDTKind()) {
                        case DistinctUDTKind:
                            outcodeA = 1;
                            break;

                        case StructuredUDTKind:
                            outcodeA = 2;
                            break;

                        default:
                            outcodeA = 0;
                            break;
                        }

                        byteSubType.getTypeInfo().setUDTKind((byte) 0x00);
                    }

                    Byte theByte;
                    if (outcodeA == 1) {
                        int distinctId = ta.getInt();
                        int implLen = 1;
                        int[] vlenBuf = new int[1];
                        Object[] vintBuf = new Object[1];

                        if (fnc != null) {
                            fnc.FNC_GetDistinctValue_V(distinctId, vintBuf,
                                    implLen, vlenBuf);
                            byte[] trim = (byte[]) vintBuf[0];
                            theByte = byteSubType.inputOnly(new Parcel(
                                    new ByteArrayInputStream(trim)), 0);
                        } else {
                            byte bSecIntDis[] = new byte[implLen];
                            Parcel tparcel = new Parcel(
                                    new ByteArrayInputStream(bSecIntDis));
                            new FNCcall().FNC_GetDistinctValue_V(distinctId,
                                    bSecIntDis, implLen, vlenBuf);
                            theByte = byteSubType.inputOnly(tparcel, 0);
                        }
                    } else {
                        if (fnc == null)
                            ta = new Parcel(new ByteArrayInputStream(bData));
                        theByte = byteSubType.inputOnly(ta, 0);
                    }
                    objects[index] = theByte;
                    if (outcodeA != -1)
                        byteSubType.getTypeInfo().setUDTKind((byte) outcodeA);
                    break;
                }
                objects[index] = null;
                break;

            // Element types with no case leave their slot null.
            default:
                break;
            }
        }

        // The flat row-major list becomes nested Object arrays.
        return convertToNDArray(objects);

    }

	/**
	 * Native-call path of get_Array. A multi-dimensional array with any index or count other than
	 * -1 returns null, and an output-only array returns the value it holds. Otherwise the bounds
	 * to fetch are worked out and the 1-D or N-D fetcher is called. An array with no elements gets
	 * an empty typed array from initArrayValue.
	 */
	private Object get_in_elements_FNC(long elementIndex, int numElements) throws Exception{
		long resArraySize = 0;
		Object resArrayObject = null;
		
		
		if (((TArray) arrayDescriptor).numDimensions > 1) {
			if ((elementIndex > -1) || (numElements > -1)) {
				return null;
			}
		}

		if (arrayDescriptor.getTypeInfo().isOutputOnly()){
			return arrayValue;
		}
		
		// Bounds are passed as [lower, upper] pairs. Up to 5 per-dimension counts come back from
		// the native count call.
		int[] lenPerDimension = new int[10];
		int[] totalNumAElems = new int[1];
		int[] elemCountPerDim = new int[5];

		if ( (((TArray) arrayDescriptor).numDimensions == 1) && ((elementIndex != -1) && (numElements != -1))){
			// A 1-D range becomes inclusive bounds: index 3 with count 4 asks for positions 3 to
			// 6.
			lenPerDimension[0] = (int) elementIndex;
			lenPerDimension[1] = (int) (elementIndex + numElements - 1);
			resArraySize = numElements;
			
			// The start is checked against the length of the value already held, so arrayValue
			// must be an array at this point.
			if (elementIndex > java.lang.reflect.Array.getLength(arrayValue)) {
				throw new Exception();
			}
		}else{
			//either the requested range is not given
			//or numDimensions > 1
			if (fnc != null){
				// Without a range, the total element count and per-dimension counts come from the
				// native layer: 4 bytes for the total and 20 bytes holding five ints.
				fnc.FNC_GetArrayElementCount_V(handle,totalNumAElems,elemCountPerDim);
			}else{	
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
			
			// For one dimension the bounds run from the scope's lower bound to the returned
			// element count: lower bound 1 with 5 elements gives [1, 5].
			if ( ((TArray) arrayDescriptor).numDimensions == 1 && resArraySize > 0){
				for (int i = 0, j = 0; i < ((TArray) arrayDescriptor).numDimensions; i++, j+=2) {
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
			// No elements: an empty array of the element's Java class.
			resArrayObject = initArrayValue(0);
		}
		
		return resArrayObject;
	}
	
	/**
	 * Convert db array to java array
	 */
	public Object get_Array(long elementIndex, int numElements)
		throws Exception {
		
		// Shared memory is tried first. When it holds no copy of this array, the elements are
		// fetched through native calls. Index and count of -1 mean the whole array; otherwise the
		// index is 1-based.
		Object resArrayObject = null;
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
	
	/**
	 * Returns the elements of a one-dimensional array as a result set with columns elementIndex
	 * (1-based INTEGER) and elementValue. The requested range is fetched into arrayValue. Every
	 * element is then written to buffer as a 4-byte index, a null byte and the value from
	 * toBytesElementValue. The returned ArrayResultSet reads the rows back through readRow.
	 */
	public ResultSet get_ResultSet(long elementIndex, int numElements) throws Exception{
		if (((TArray)arrayDescriptor).numDimensions > 1) {
			throw new SQLException("Array.get_ResultSet(long index, int count) cannot be called for N-D Arrays .",
"TS000",9743);   
		}          
		
		// The fetched range replaces the held value.
		arrayValue = get_Array(elementIndex, numElements);
		Object[] recs = null;
		ArgType type = ((TArray)arrayDescriptor).elementDescriptor.getTypeInfo().getType();
		int totalLen = 0;
		int i = 0;
		UDFArg_t[] coldef = new UDFArg_t[2];
		String[] names = new String[2];
		names[0] = new String("elementIndex");
		names[1] = new String("elementValue");
		// The index column is a 4-byte INTEGER. The value column starts as the element's own type
		// info and is replaced below for time, date and interval types.
		coldef[0] = new UDFArg_t(ArgType.Pclint, 4, 0, 0);
		coldef[1] = ((TArray)arrayDescriptor).elementDescriptor.getTypeInfo();
		switch(type) {
			case Pclint:
				int len = 4;	
				recs = null;
				recs = (Integer[])arrayValue;
				totalLen = 0;
				// Per element: 4 index bytes, 1 null byte and 4 value bytes, so 3 elements need 27
				// bytes.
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
				// Per element: 4 + 1 + 2 bytes.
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
				// Per element: 4 + 1 + CLongSz bytes.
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
				// Per element: 4 + 1 + 1 bytes.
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
				// Per element: 4 + 1 + 8 bytes.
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
				// Per element: 4 index bytes, 1 null byte, a 2-byte length and a 24-byte NUMBER
				// slot.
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
				// Per element: 4 index bytes, 1 null byte, a 2-byte length and the fixed size. A
				// null element writes only its null byte and lowers the buffer limit by the rest,
				// so the limit ends at the last written byte.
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
				// Varying chars reserve 4 + 1 + 2 + 2 bytes plus the maximum size. The writer
				// lowers the limit by the unused part of each element.
				totalLen = recs.length*(9+((TArray)arrayDescriptor).elementDescriptor.getTypeInfo().getSize());
				buffer = ByteBuffer.wrap(new byte[totalLen]);
				for (i = 0; i < recs.length;i++) {
						toBytes1D(buffer, i,type, ((TArray)arrayDescriptor).elementDescriptor.getTypeInfo().getSize(), recs[i]);
				}
				break;
			case Pclansitimestamp:
				len = 10;
				// The value column is replaced by a 10-byte TIMESTAMP descriptor, matching what
				// the writer emits.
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
				// The value column is replaced by a 12-byte TIMESTAMP WITH TIME ZONE descriptor.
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
				// The value column is replaced by a 6-byte TIME descriptor.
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
				// The value column is replaced by an 8-byte TIME WITH TIME ZONE descriptor.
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
				// Byte-string elements arrive as Object[]; each one is cast to byte[] before
				// writing.
				Object[] ret = (Object[])arrayValue;
				tarr = new byte[ret.length][];
				for (i = 0; i < ret.length;i++)
					tarr[i] = (byte[])ret[i];
				len = ((TArray)arrayDescriptor).elementDescriptor.getTypeInfo().getSize();
				// Same reservation as fixed chars: 4 + 1 + 2 + size per element.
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
				// Same reservation as varying chars.
				buffer = ByteBuffer.wrap(new byte[tarr.length * (9+len)]);
				for (i = 0; i < tarr.length;i++) {	
						toBytes1D(buffer, i, type, len, tarr[i]);
				}
				break;
			case Pcldate:
				len = 4;
				// DATE values are written as a 4-byte int, and the value column says so.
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
				coldef[1].setPrecision((byte)coldef[1].getScale());
				coldef[1].setScale((byte)precision);
				recs = null;
				recs = (BigDecimal[])arrayValue;
				totalLen = 0;
				// Per element: 4 + 1 + 2 bytes plus the decimal size.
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
					// Value size per range code, matching the byte layouts written by
					// toBytesElementValue; an unknown code gives 0.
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
					// UDT and Period sizes vary, so each element is serialized once to learn its
					// length. A null element counts 4 bytes, the placeholder the writer emits.
					int fix_buf_size = recs.length*4;
					int fh_size = 0;
					//receive complete structure length including its head
					for (i = 0; i < recs.length;i++) {
						len = recs[i] != null ? StructProvider.serializeObject((Struct)recs[i]).length : 4;
						fh_size += 3+len;
					}
					// allocate gives a zero-filled heap buffer, like wrap over a new array.
					buffer = ByteBuffer.allocate(fix_buf_size+fh_size);
					for (i = 0; i < recs.length;i++) {	
						toBytes1D(buffer, i, type, -1, recs[i]);
					}
				break;
			default:
		}
			
		// Writing moved pos to the end, so reading must start again from 0.
		pos = 0;
		return new ArrayResultSet(coldef, names, new ReadRecord(){
			/**
			 * Call back to get input row record
			 */
			public boolean next(Value[] values, int readCount, Value[] outputValues)
					throws SQLException {
				try {
					// Each call copies the next serialized row into values; false means the buffer
					// is used up.
					return readRow(values);
				} catch (SemaphoreError e) {
					throw new TeradataSqlException("ERROR", "internal error, ");
				} catch (IOException e) {
					log.error("",e);
					throw new TeradataSqlException("ERROR", "internal error, ");
				} catch(IllegalArgumentException e) {
					throw new TeradataSqlException("ERROR", e.getMessage());
				}
			}

      @Override
      public boolean next(Value[] values, int readCount, byte[] recordBuffer, int bufferSize,
          int[] inputLengths) throws SQLException {
        // Block and raw-buffer reads are not supported and report no rows.
        return false;
      }

			@Override
			public boolean first(int argtypesCnt) throws SQLException {
				// Rewinding to the first row is not supported.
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
	 * Flattens nested Object arrays depth-first into the list, which gives row-major order for
	 * arrays built by convertToNDArray. A leaf that is itself an Object[] is flattened further.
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

	/**
	 * Returns the elements of a multi-dimensional array as rows of (index list, value). The whole
	 * array is fetched and flattened into arrayValue, and the requested box becomes row-major
	 * start and end offsets. Each selected element is written to buffer with its index through
	 * toBytesND, and the index moves one row-major step at a time.
	 */
	public ResultSet get_ResultSet_nD(
			List<Integer> lowerBounds,
			List<Integer> upperBounds,
			boolean elementSubset) throws Exception {

		//Validation
		if (((TArray)arrayDescriptor).numDimensions <= 1)	{throw new SQLException("ArrayProvider.get_ResultSet_nD(List<Integer> lowerBounds, List<Integer> upperBounds, boolean elementSubset) cannot be called for 1-D Arrays.", "TS000", 9743);}

		//flatten the array into a 1-D list and keep it as arrayValue
		ArrayList<Object> arrList = new ArrayList<Object>();
		convertTo1DArray((Object[])get_Array(-1,-1), arrList);
		// From here on, arrayValue is the flat row-major array, not the nested one.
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
		// Without a subset the bounds come from arrayScope, whose even entries are lower bounds
		// and odd entries upper bounds.
		if (!elementSubset) {
			for (int i= 0, j= 0; i < ((TArray)arrayDescriptor).numDimensions;  i++, j+=2) {
				indexArrIn[i] = ((TArray)arrayDescriptor).arrayScope[j];//lbound
				indexArrOut[i] = ((TArray)arrayDescriptor).arrayScope[j + 1];//ubound
			}
		} 
		else {
			for (int i = 0; i < ((TArray)arrayDescriptor).numDimensions; i++) {
				indexArrIn[i] = lowerBounds.get(i); //lbound
				indexArrOut[i] = upperBounds.get(i); //ubound
			}
		}
		Integer mappedIndexIn [] = new Integer [indexArrIn.length];
		Integer mappedIndexOut [] = new Integer [indexArrOut.length];
		// Mapping subtracts the lower bounds and checks each index against maxDimSize, throwing
		// SQLException when one is out of range.
		unmappedToMappedIndex(indexArrIn, mappedIndexIn, true);
		unmappedToMappedIndex(indexArrOut, mappedIndexOut, true);
		Integer[] currMappedIndex = mappedIndexIn;
		// Row-major offsets of the two corners. Example: maxDimSize {2, 3} with lower bounds 1
		// maps index {2, 3} to {1, 2}, which is offset 1 * 3 + 2 = 5.
		int posStart = indexToRMOffset(mappedIndexIn);
		int posEnd = indexToRMOffset(mappedIndexOut);


		colNames[0] = new String("elementIndex");
		colNames[1] = new String("elementValue");
		// The index column carries the index list and is sized by arrayNDMaxIndexSize.
		args_t[0] = new UDFArg_t(ArgType.PclIndex		, arrayNDMaxIndexSize, 0, 0);
		args_t[1] = ((TArray)arrayDescriptor).elementDescriptor.getTypeInfo();

		/*
		 * (STEP 2) Serialize the selected elements with their indices into buffer
		 */
		switch (elementType) {
		case PclcharFix:
			// Fixed chars reserve the size plus the null byte; the 2-byte length is added by
			// getCharResultSet_ND.
			getCharResultSet_ND(elementSubset, elementType, currMappedIndex, posStart, posEnd, ((TArray)arrayDescriptor).elementDescriptor.getTypeInfo().getSize() + 1);
			break;
		case PclcharVar:
			// Varying chars also reserve the 2-byte value length.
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
				// A subset copies offsets from posStart up to but not including posEnd. Without a
				// subset every element is written.
				entrySet1 = new Double[posEnd - posStart];
				for (int i = posStart, j = 0; i < posEnd; i++, j++)	{entrySet1[j] = dArray1[i];}
			}
			else {entrySet1 = dArray1;}
			// Per element: a 2-byte index count, 4 bytes per dimension, a null byte and an 8-byte
			// value.
			buffer = ByteBuffer.wrap(new byte [(2 + 4 * ((TArray)arrayDescriptor).numDimensions) * entrySet1.length + 9 * entrySet1.length]);
			for (int i = 0; i < entrySet1.length; i++) {
				// The index is written in declared form, with lower bounds added back.
				toBytesND(buffer, elementType, 8, entrySet1[i], mappedToUnmappedIndex(currMappedIndex));
				int posPre = indexToRMOffset(currMappedIndex);
				// Moves the index one row-major step: offset + 1 converted back with
				// RMOffsetToIndex.
				currMappedIndex = RMOffsetToIndex(posPre + 1);
			}
			break;
		case PclNumber	:
			outTypeSize = 24;
			// NUMBER values are written as 24-byte slots after a 2-byte length, so the value
			// column size is set to 24.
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
			// Per element: the index header, a null byte and a 4-byte INTEGER.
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
			// Per element: the index header, a null byte and a 2-byte value.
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
			// Per element: the index header, a null byte and CLongSz bytes.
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
			// Per element: the index header, a null byte and a 1-byte value.
			buffer = ByteBuffer.wrap(new byte [(2 + 4 * ((TArray)arrayDescriptor).numDimensions) * entrySet9.length + 2 * entrySet9.length]);
			for (int i = 0; i < entrySet9.length; i++) {toBytesND(buffer, elementType, 1, entrySet9[i], mappedToUnmappedIndex(currMappedIndex));	int posPre = indexToRMOffset(currMappedIndex); currMappedIndex = RMOffsetToIndex(posPre + 1);}
			break;
		case Pcldate	:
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
			// DATE values take the index header, a null byte and 4 bytes.
			buffer = ByteBuffer.wrap(new byte [(2 + 4 * ((TArray)arrayDescriptor).numDimensions) * entrySet3.length + 5 * entrySet3.length]);
			for (int i = 0; i < entrySet3.length; i++) {
				toBytesND(buffer, elementType, 4, entrySet3[i], mappedToUnmappedIndex(currMappedIndex));
				int posPre = indexToRMOffset(currMappedIndex);
				currMappedIndex = RMOffsetToIndex(posPre + 1);
			}
			break;
		case Pcldec	:
			// The DECIMAL value size comes from the element precision through TDecimal.getLength
			// and is recorded on the value column.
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
			buffer = ByteBuffer.wrap(new byte [(2 + 4 * ((TArray)arrayDescriptor).numDimensions) * entrySet5.length + (outTypeSize + 1) * entrySet5.length]);
			for (int i = 0; i < entrySet5.length; i++) {
				toBytesND(buffer, elementType, outTypeSize, entrySet5[i], mappedToUnmappedIndex(currMappedIndex));
				int posPre = indexToRMOffset(currMappedIndex);
				currMappedIndex = RMOffsetToIndex(posPre + 1);
			}
			break;
		case Pclansitime		:
			// TIME values take 6 bytes after the null byte.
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
			// TIMESTAMP values take 10 bytes after the null byte.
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
			// TIME WITH TIME ZONE values take 8 bytes.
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
			// TIMESTAMP WITH TIME ZONE values take 12 bytes.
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
			// Per element: the index header (2 + 4 per dimension), 3 bytes for null flag and
			// length, and the serialized struct.
			int bufsiz = entrySetS.length * (2 + 4 * ((TArray)arrayDescriptor).numDimensions);
			//Calculate the buffer size to hold all entries.
			int udtSize = 0;
			for (int i = 0; i < entrySetS.length; i++) {udtSize += StructProvider.serializeObject(entrySetS[i]).length;}
			buffer = ByteBuffer.allocate(bufsiz + udtSize + entrySetS.length * 3);

			byte [] temp_udt;
			pos = 0;
			for (int i = 0; i < entrySetS.length; i++) {
				//Order in buffer: index count, indices, null flag, value length, value
				buffer.position(pos);
				short entryLen = (short) currMappedIndex.length;
				buffer.putShort(entryLen);
				pos += 2;
				buffer.position(pos);
				for (int j = 0; j < ((TArray)arrayDescriptor).numDimensions; j++) {buffer.putInt(mappedToUnmappedIndex(currMappedIndex)[j]);}
				pos += 4 * ((TArray)arrayDescriptor).numDimensions; 

				temp_udt = StructProvider.serializeObject(entrySetS[i]);
				// The null flag is 1 for a null struct, and the serialized form is still written
				// after it.
				buffer.put((byte) (entrySetS[i] == null ? 1 : 0));
				buffer.putShort((short)temp_udt.length);
				buffer.put(temp_udt);
				// pos tracks the null flag, the 2-byte length and the serialized bytes.
				pos += temp_udt.length + 2 + 1;

				int posPre = indexToRMOffset(currMappedIndex);
				currMappedIndex = RMOffsetToIndex(posPre+1);
			}
			break;
		default			: break;
		}
		// Resets the shared cursor so readRow starts at the first row.
		pos = 0;
		return new ArrayResultSet(args_t, colNames, new ReadRecord() {

			@Override
			public boolean next(Value[] row, int maxLength, Value[] reuse) throws SQLException {
				try {
					// Same row callback as in get_ResultSet.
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
				throw new UnsupportedOperationException();
			}

			@Override
			public boolean nextBlock(Value[] row, int maxRows, byte[] blockMap, int maxLength, int[] rowCount)
					throws SQLException {
				return false;
			}

			@Override
			public boolean next(Value[] row, int maxLength, byte[] blockMap, int maxRows, int[] rowCount)
					throws SQLException {
				return false;
			}
		});
	}

    //This method returns the number of dimensions of an Array
    public int get_NumDimensions() {
        return ((com.pribedex.fnc.data.TArray)arrayDescriptor).numDimensions;
    }

    
    // Reads the type information of the array argument from the shared memory UDT area
    private static void getTypeInfo_MMF(AccessSharedMem sharedMem, UDFArg_t[] typeInfo, UdfType[] udfType, 
            byte[] udfPhase, int udtIndex)
            throws SQLException, IOException {
        // Reads the type of an array argument from the shared-memory UDT area into typeInfo[0],
        // and the routine type and phase into udfType[0] and udfPhase[0]. Only scalar UDF,
        // aggregate UDF and external stored procedure calls are accepted, and an aggregate only in
        // phase 4; otherwise a plain SQLException is thrown.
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
                // Entries are 277 bytes each after a 12-byte header. Their first int is the UDT
                // index and the next is the offset of its type record. The loop stops at the
                // matching index; if none matches, the last entry read is used.
                sharedMem.Position(udtAreaOffset + 12 + (277 * i));
                index = sharedMem.GetInt();
                sharedMem.Position(udtAreaOffset + 12 + (277 * i) + 4);
                strNameOffset = sharedMem.GetInt();

                if (index == udtIndex) {
                    break;
                }
            }
            // Type record: two skipped ints, the type code, 532 skipped bytes, then a byte that is
            // non-zero when elements default to null.
            sharedMem.Position(strNameOffset);
            sharedMem.GetInt();
            sharedMem.GetInt();
            teradataType = sharedMem.GetInt();
            sharedMem.GetBytes(532);
            defaultNulls = (sharedMem.GetByte() != 0);
        }

        if (udfType[0] == UdfType.MgcTTUDFAggr && udfPhase[0] != 4) {
            throw new SQLException();
        }

        typeInfo[0] = new UDFArg_t();
        typeInfo[0].setType(TeradataType.get(teradataType));        
        typeInfo[0].setIndex(index);
        typeInfo[0].setArrayDefaultNull(defaultNulls);
    }


    /**
     * Fills the same outputs as getTypeInfo_MMF from the fixed 548-byte type record returned by
     * the native type-info call, reading single bytes at the offsets below. With fncSecInt the
     * routine type comes from its UDF object and udfPhase is left as passed. Without it, both come
     * from the output function context. No routine check is made here.
     */
    private static void getTypeInfo_FNC(FNCSecInt fncSecInt, UDFArg_t[] typeInfo, UdfType[] udfType,
            byte[] udfPhase)
            throws SQLException, IOException{

        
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

        

        if (fncSecInt != null){
            udfType[0] = fncSecInt.getUdf().getEVLOpnFrameOp_udftype();
            fncSecInt.FNC_GetArrayTypeInfo_EON_V(i, objStatus, udtInfo);
            arrayValue = (byte[]) objStatus[0];
        } else {
            arrayValue = new byte[548];

            byte[] extendArg = new byte[40];

            FNCcall fncCall = new FNCcall();
            FNCcall.ArrayFuncContext arrayFuncContext;
            
            arrayFuncContext = fncCall.FNC_GetJavaUDFOutputFuncContext_Internal();
            udfType[0] = arrayFuncContext.udftype;
            udfPhase[0] = arrayFuncContext.phase;
            new FNCcall().FNC_GetArrayTypeInfo_EON(i, arrayValue, extendArg);
            
            Parcel parcel = new Parcel(new ByteArrayInputStream(extendArg, 0, extendArg.length));
            // The 40-byte extension is read as ten ints into udtInfo.
            for (i = 0; i < extendArg.length / 4; i++) {
               udtInfo[i] = parcel.getInt();
            }
        }

        // get type information
        type = arrayValue[BYTE_OFFSET+TYPE_OFFSET];
        ArgType.get(type);
        udtKind = arrayValue[BYTE_OFFSET+UDT_KIND_OFFSET];
        // Data size, precision and scale are single bytes, so values above 127 read as negative.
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

        // Native UDT kind codes are remapped: 1 becomes 2, 2 becomes 1, 3 stays 3, and 4 or any
        // other code becomes 0.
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
     * Creates an empty array for an output or in-out argument with the given UDT index. The type
     * comes from shared memory when it has a UDT area, otherwise from the native type call. The
     * provider is built with skipFetch, so nothing is read and the value is null or all-null,
     * depending on the default-null flag.
     */
    public static Array get_XSPInOutArray(int udtIndex)
    throws Exception {
        
        UDFArg_t typeInfo[] = new UDFArg_t[1];
        UdfType udfType[] = new UdfType[1];
        byte[] udfPhase = new byte[1];
        
        FNCSecInt fncSecInt =  ServerThread.getThreadFNCSecInt();
        com.pribedex.fnc.AccessSharedMem sharedMem =  new com.pribedex.fnc.AccessSharedMem(fncSecInt);

        if (sharedMem.GetUdtTypeOffset() > 0)
            getTypeInfo_MMF(sharedMem, typeInfo, udfType, udfPhase, udtIndex);
        else
            getTypeInfo_FNC(fncSecInt, typeInfo, udfType, udfPhase);


        // Repeats the routine check here because the native-call path does not make it.
        if (udfType[0] != UdfType.MgcTTUDF && udfType[0] != UdfType.MgcTTUDFAggr
                && udfType[0] != UdfType.MgcTTExtSP
                || ( udfType[0] == UdfType.MgcTTUDFAggr && udfPhase[0] != 4))
            throw new SQLException("Array.getUDFOutputArray() Can only create Output Arrays in Scalar UDF, XSP and on the final phase of Aggregate UDF.", "TS000",9743);

        TArray arrayDesc = new TArray(udfType[0],typeInfo[0], 0);
        ArrayProvider arrayProvider = new ArrayProvider(arrayDesc, true);
        return new Array(arrayProvider);
    }

    /**
     * Creates the output array of a scalar UDF or of the final phase of an aggregate UDF; external
     * stored procedures use get_XSPInOutArray instead. It throws SQLException when not called on a
     * UDF thread.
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
        // Converts declared indices to 0-based ones by subtracting each dimension's lower bound
        // from arrayScope. With validate, an index below 0 or at or past maxDimSize throws
        // SQLException. Example: lower bound 1 and size 3 accept 1 to 3 and map them to 0 to 2.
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
        // Adds the lower bounds back, without checks; it reverses unmappedToMappedIndex.
        Integer[] unmappedIndex = new Integer[src.length];
        for (int i=0, scopeoffset=0; i<((com.pribedex.fnc.data.TArray)arrayDescriptor).numDimensions; i++, scopeoffset+=2) {
            unmappedIndex[i] = src[i] + ((com.pribedex.fnc.data.TArray)arrayDescriptor).arrayScope[scopeoffset];
        }
        return unmappedIndex;
    }

    // This function copies the current index into nextIndex and advances it by one
    // in row-major order; it returns -1 when the index wraps past the last element
    private int nextIndex(Integer[] curIndex, Integer[] nextIndex, List<Integer> minndx, List<Integer> maxndx) {
        // Odometer step starting at the last dimension: a dimension at its maximum resets to its
        // minimum and carries into the one before. With minimum {1, 1} and maximum {2, 2}, {1,1}
        // becomes {1,2}, then {2,1}, then {2,2}, and the next step returns -1. curIndex and
        // nextIndex may be the same array.
        for (int i=0; i<curIndex.length; i++)
            nextIndex[i] = curIndex[i];
        for(int i = ((com.pribedex.fnc.data.TArray)arrayDescriptor).numDimensions - 1; i >= 0; i--) {
            // Objects.equals compares Integer values, so large boxed indices still match by value.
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
        // Row-major offset: each index is weighted by the product of the sizes of all later
        // dimensions. Example: sizes {2, 3, 4} and index {1, 2, 3} give 1 * 12 + 2 * 4 + 3 = 23.
        // Indices must already be 0-based.
        int rmOffset = 0, dimMultiplier = 1;
        for (int i = ((com.pribedex.fnc.data.TArray)arrayDescriptor).numDimensions - 1; i >= 0; i--) {
            rmOffset += (index[i] * dimMultiplier);
            dimMultiplier *= ((com.pribedex.fnc.data.TArray)arrayDescriptor).maxDimSize[i];
        }
        return rmOffset;
    }

    // This function returns an integer array that represents the index of the input RM offset
    private Integer[] RMOffsetToIndex(int rmOffset) {
        // Reverses indexToRMOffset by taking dimensions from the first. With sizes {2, 3, 4} (24
        // elements), offset 23 gives 23 / 12 = 1 remainder 11, then 11 / 4 = 2 remainder 3, then
        // 3, so {1, 2, 3}. totalNumElements must equal the product of maxDimSize, and the result
        // is 0-based.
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
        // Stores values into a one-dimensional array. Index and count of -1 replace the whole
        // value with the given object. Otherwise count elements are copied to 1-based positions
        // index to index + count - 1, after the range is checked against totalNumElements. Char
        // and byte strings go through helpers that allocate the full array; the other types
        // allocate only index + count - 1 slots when nothing is held yet.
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
        
        if(index > totalNumElements) {
            throw new SQLException();
        }
        
        if((index + count - 1) > totalNumElements) {
            throw new SQLException();
        }
        
                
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
                    // Example: index 3 with count 2 allocates 4 slots and writes positions 2 and 3
                    // from value[0] and value[1].
                    stringArrayValue = new String[(int)(index + count - 1)];
                    this.arrayValue = stringArrayValue;
                }
                else
                    stringArrayValue = (String [])this.arrayValue;
                // The j bound stops the copy after count elements.
                for(int i = 0, j = (int)index - 1 ; i < (int)(index + count - 1) && j < (int)index + count - 1 ; i++, j++) {
                    stringArrayValue[j] = stringArr[i];
                }
                break;
            case PclPeriod:
            case PclUdt:
                // UDT and Period elements are copied as Struct references.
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
                // The remaining cases repeat the same allocate-then-copy pattern for their own
                // Java class.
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

		// Stores values into a multi-dimensional array held as a flat row-major array. Any -1 in
		// the start or count list replaces the whole value. Otherwise startIndex is the first
		// corner and count the last corner, both inclusive declared indices. The box between them
		// is walked in row-major order with nextIndex, and value is consumed in order. When
		// nothing is held yet, the flat array is made just long enough to reach the last corner.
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

		// The last corner's offset plus one is the allocation size: for sizes {2, 3} with lower
		// bounds 1, corner {2, 3} maps to offset 5, so 6 slots.
		RMOffset = indexToRMOffset(targetIndices);
		RMOffset++;

		// The one-dimension check runs only after the corner has been validated.
		if (nD == 1)
			throw new SQLException();

		
		int ind = 0;
		switch (tReflect) {
		case Pcldate:
			 {
				Date[] tVal = (Date[]) value;
				if (this.arrayValue == null)
					tJavaVal = this.arrayValue = new Date[RMOffset];
				else
					tJavaVal = (Date[]) this.arrayValue;
				// Walks, for example, start {1, 2} to corner {2, 3} as {1,2}, {1,3}, {2,2}, {2,3},
				// writing value[0] to value[3] at offsets 1, 2, 4 and 5. tLimit is both the
				// current and the next index.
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
				// Byte strings also check the offset and the input length, failing with SQL state
				// 39001.
				if (tmpind >= arrayRef.totalNumElements
						|| ind >= ((byte[][]) value).length || tmpind < 0) {
					throw new TeradataSqlException("39001", 
						"The indices in Array.setArray_nD() are not correct.");
				}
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

		default:
			break;
		}

		tJavaVal = null;
	}

	/**
	 * Reads a one-dimensional array from rows of (1-based index, value).
	 * 
	 * @param rsp
	 *            result set holding the index in column 1 and the value in column 2
	 * @throws SQLException
	 *             if the array is not one-dimensional or an index is invalid
	 */
	public void set_ResultSet(ResultSet rsp) throws SQLException {
		// Loads a one-dimensional array from a result set whose column 1 is the 1-based element
		// index and column 2 the value. A typed array of totalNumElements is allocated when
		// nothing is held, and each row fills its slot. The value is then cut to end at the last
		// row's index, unless the array defaults to nulls.
		int startPos = 0;
		ResultSet rs = rsp;
		Object[] arr = null;
		int dimension = ((TArray) this.arrayDescriptor).numDimensions;
		ArgType dataType = ((TArray) this.arrayDescriptor)
				.elementDescriptor.getTypeInfo().getType();
		UDFArg_t desc = ((TArray) this.arrayDescriptor)
				.elementDescriptor.getTypeInfo();
		if (dimension != 1)
			throw new SQLException();
		switch (dataType) {
		case Pclint8:
			if (arrayValue == null)
				arrayValue = arr = new Byte[((TArray) this.arrayDescriptor)
						.totalNumElements];
			else
				arr = (Byte[]) arrayValue;
			break;
		case Pclint16:
			if (arrayValue == null)
				arrayValue = arr = new Short[((TArray) this.arrayDescriptor)
						.totalNumElements];
			else
				arr = (Short[]) arrayValue;
			break;
		case Pclint:
			if (arrayValue == null)
				arrayValue = arr = new Integer[((TArray) this.arrayDescriptor)
						.totalNumElements];
			else
				arr = (Integer[]) arrayValue;
			break;
		case Pclint64:
			if (arrayValue == null)
				arrayValue = arr = new Long[((TArray) this.arrayDescriptor)
						.totalNumElements];
			else
				arr = (Long[]) arrayValue;
			break;
		case PclFloat:
			if (arrayValue == null)
				arrayValue = arr = new Double[((TArray) this.arrayDescriptor)
						.totalNumElements];
			else
				arr = (Double[]) arrayValue;
			break;
		case Pcldec:
			if (arrayValue == null)
				arrayValue = arr = new BigDecimal[((TArray) this.arrayDescriptor)
						.totalNumElements];
			else
				arr = (BigDecimal[]) arrayValue;
			break;
		case PclNumber:
			if (arrayValue == null)
				arrayValue = arr = new BigDecimal[((TArray) this.arrayDescriptor)
						.totalNumElements];
			else
				arr = (BigDecimal[]) arrayValue;
			break;
		case Pcldate:
			if (arrayValue == null)
				arrayValue = arr = new Date[((TArray) this.arrayDescriptor)
						.totalNumElements];
			else
				arr = (Date[]) arrayValue;
			break;
		case PclcharFix:
		case PclcharVar:
			if (arrayValue == null)
				arrayValue = arr = new String[((TArray) this.arrayDescriptor)
						.totalNumElements];
			else
				arr = (String[]) arrayValue;
			break;
		case PclbyteFix:
		case PclbyteVar:
			if (arrayValue == null)
				arrayValue = arr = new byte[((TArray) this.arrayDescriptor)
						.totalNumElements][((TArray) this.arrayDescriptor)
						.getTypeInfo().getDataSize()];
			else
				arr = (byte[][]) arrayValue;
			break;
		case PclPeriod:
		case PclUdt:
			if (arrayValue == null)
				arrayValue = arr = new Struct[((TArray) this.arrayDescriptor)
						.totalNumElements];
			else
				arr = (Struct[]) arrayValue;
			break;
		case PclIntervalDTH:
		case PclIntervalDTM:
		case PclIntervalDTS:
		case PclIntervalDay:
		case PclIntervalHTM:
		case PclIntervalHTS:
		case PclIntervalHour:
		case PclIntervalMTS:
		case PclIntervalMin:
		case PclIntervalMon:
		case PclIntervalSec:
		case PclIntervalYTM:
		case PclIntervalYear:
			if (arrayValue == null)
				arrayValue = arr = new String[((TArray) this.arrayDescriptor)
						.totalNumElements];
			else
				arr = (String[]) arrayValue;
			break;
		case Pclansitimezone:
			if (arrayValue == null)
				arrayValue = arr = new java.sql.Time[((TArray) this.arrayDescriptor)
						.totalNumElements];
			else
				arr = (java.sql.Time[]) arrayValue;
			break;
		case Pclansitime:
			if (arrayValue == null)
				arrayValue = arr = new java.sql.Time[((TArray) this.arrayDescriptor)
						.totalNumElements];
			else
				arr = (java.sql.Time[]) arrayValue;
			break;
		case Pclansitimestampzone:
			if (arrayValue == null)
				arrayValue = arr = new java.sql.Timestamp[((TArray) this.arrayDescriptor)
						.totalNumElements];
			else
				arr = (java.sql.Timestamp[]) arrayValue;
			break;
		case Pclansitimestamp:
			if (arrayValue == null)
				arrayValue = arr = new java.sql.Timestamp[((TArray) this.arrayDescriptor)
						.totalNumElements];
			else
				arr = (java.sql.Timestamp[]) arrayValue;
			break;
		case PclInterval:
			if (arrayValue == null)
				arrayValue = arr = new String[((TArray) this.arrayDescriptor)
						.totalNumElements];
			else
				arr = (String[]) arrayValue;
			break;
		default:
			break;
		}
		while (rs.next()) {
			startPos = rs.getInt(1);
			// A null index or one past the array throws SQLException. wasNull here refers to
			// column 1, since getInt(1) was the last read.
			if (startPos-1 > ((TArray) this.arrayDescriptor)
					.totalNumElements||rs.wasNull())
				throw new SQLException();
			switch (dataType) {
			case Pclint8:
				byte b = rs.getByte(2);
				arr[startPos - 1] = rs.wasNull() ? null : b;
				break;
			case Pclint16:
				short s = rs.getShort(2);
				arr[startPos - 1] = rs.wasNull() ? null : s;
				break;
			case Pclint:
				int i = rs.getInt(2);
				arr[startPos - 1] = rs.wasNull() ? null : i;
				break;
			case Pclint64:
				long l = rs.getLong(2);
				arr[startPos - 1] = rs.wasNull() ? null : l;
				break;
			case PclFloat:
				double d = rs.getDouble(2);
				arr[startPos - 1] = rs.wasNull() ? null : d;
				break;
			case Pcldec:
				BigDecimal raw = rs.getBigDecimal(2);
				// DECIMAL values are rebuilt from the unscaled long with the element's own scale:
				// an unscaled 12345 with scale 2 becomes 123.45, whatever scale the column
				// reported.
				BigDecimal bd = raw == null ? null : BigDecimal.valueOf(
						raw.unscaledValue().longValue(),
						desc.getScale());
				arr[startPos - 1] = rs.wasNull() ? null : bd;
				break;
			case PclNumber:
				// NUMBER values need ArrayResultSet.getNumber, so this case requires the result
				// set to be an ArrayResultSet.
				BigDecimal obd = ((ArrayResultSet)rs).getNumber(2);
				arr[startPos - 1] = rs.wasNull() ? null : obd;
				break;
			case Pcldate:
				Date dt = rs.getDate(2);
				arr[startPos - 1] = rs.wasNull() ? null : dt;
				break;
			case PclcharFix:
			case PclcharVar:
				String str = rs.getString(2);
				arr[startPos - 1] = rs.wasNull() ? null : str;
				break;
			case PclbyteFix:
			case PclbyteVar:
				byte[] byt = rs.getBytes(2);
				arr[startPos - 1] = rs.wasNull() ? null : byt;
				break;
			case PclPeriod:
			case PclUdt:
				Object o = rs.getObject(2);
				arr[startPos - 1] = rs.wasNull() ? null : (Struct)(o);
				break;
			case PclIntervalDTH:
			case PclIntervalDTM:
			case PclIntervalDTS:
			case PclIntervalDay:
			case PclIntervalHTM:
			case PclIntervalHTS:
			case PclIntervalHour:
			case PclIntervalMTS:
			case PclIntervalMin:
			case PclIntervalMon:
			case PclIntervalSec:
			case PclIntervalYTM:
			case PclIntervalYear:
				String stri = rs.getString(2);
				arr[startPos - 1] = rs.wasNull() ? null : stri;
				break;
			case Pclansitimezone:
			case Pclansitime:
				Object o1 = rs.getObject(2);
				arr[startPos - 1] = rs.wasNull() ? null : o1;
				break;
			case Pclansitimestampzone:
			case Pclansitimestamp:
				Object o3 = rs.getObject(2);
				arr[startPos - 1] = rs.wasNull() ? null : o3;
				break;
			case PclInterval:
				String sr = rs.getString(2);
				arr[startPos - 1] = rs.wasNull() ? null : sr;
				break;
			default:
				break;
			}
		}
		// The kept length is the last row's index minus the lower bound plus one: lower bound 1
		// and last index 4 keep 4 elements. With no rows startPos stays 0.
		Object[] result = new Object[startPos - ((TArray) this.arrayDescriptor).arrayScope[0] + 1];
		if (!((TArray) this.arrayDescriptor).defaultNull) {
			for (int l = 0; l < startPos - ((TArray) this.arrayDescriptor).arrayScope[0] + 1; l++) {
				result[l] = arr[l];
			}
		} else
			result = arr;
		arrayValue = result;
	}

	/**
	 * Reads a multi-dimensional array from rows of (index list, value), placing
	 * each value at the row-major offset of its mapped index.
	 * 
	 * @param resultSet
	 *            result set holding the index list in column 1 and the value in column 2
	 * @throws SQLException
	 *             if the array is one-dimensional or there are too many rows
	 */
	public void set_ResultSet_nD(ResultSet resultSet) throws SQLException {
		// Multi-dimensional counterpart of set_ResultSet. Column 1 holds the index list as a
		// List<Integer> of declared indices; it is mapped, validated and turned into the row-major
		// offset that receives the value in column 2. More rows than totalNumElements throw
		// SQLException.
		int count = 0;
		ResultSet rs = resultSet;
		Object[] arr = null;
		int dimension = ((TArray) this.arrayDescriptor).numDimensions;
		ArgType dataType = ((TArray) this.arrayDescriptor)
				.elementDescriptor.getTypeInfo().getType();
		UDFArg_t desc = ((TArray) this.arrayDescriptor)
				.elementDescriptor.getTypeInfo();
		if (dimension == 1)
			throw new SQLException();
		switch (dataType) {
		case Pclint8:
			if (arrayValue == null)
				arrayValue = arr = new Byte[((TArray) this.arrayDescriptor)
						.totalNumElements];
			else
				arr = (Byte[]) arrayValue;
			break;
		case Pclint16:
			if (arrayValue == null)
				arrayValue = arr = new Short[((TArray) this.arrayDescriptor)
						.totalNumElements];
			else
				arr = (Short[]) arrayValue;
			break;
		case Pclint:
			if (arrayValue == null)
				arrayValue = arr = new Integer[((TArray) this.arrayDescriptor)
						.totalNumElements];
			else
				arr = (Integer[]) arrayValue;
			break;
		case Pclint64:
			if (arrayValue == null)
				arrayValue = arr = new Long[((TArray) this.arrayDescriptor)
						.totalNumElements];
			else
				arr = (Long[]) arrayValue;
			break;
		case PclFloat:
			if (arrayValue == null)
				arrayValue = arr = new Double[((TArray) this.arrayDescriptor)
						.totalNumElements];
			else
				arr = (Double[]) arrayValue;
			break;
		case Pcldec:
			if (arrayValue == null)
				arrayValue = arr = new BigDecimal[((TArray) this.arrayDescriptor)
						.totalNumElements];
			else
				arr = (BigDecimal[]) arrayValue;
			break;
		case PclNumber:
			if (arrayValue == null)
				arrayValue = arr = new BigDecimal[((TArray) this.arrayDescriptor)
						.totalNumElements];
			else
				arr = (BigDecimal[]) arrayValue;
			break;
		case Pcldate:
			if (arrayValue == null)
				arrayValue = arr = new Date[((TArray) this.arrayDescriptor)
						.totalNumElements];
			else
				arr = (Date[]) arrayValue;
			break;
		case PclcharFix:
		case PclcharVar:
			if (arrayValue == null)
				arrayValue = arr = new String[((TArray) this.arrayDescriptor)
						.totalNumElements];
			else
				arr = (String[]) arrayValue;
			break;
		case PclbyteFix:
		case PclbyteVar:
			if (arrayValue == null)
				arrayValue = arr = new byte[((TArray) this.arrayDescriptor)
						.totalNumElements][((TArray) this.arrayDescriptor)
						.getTypeInfo().getDataSize()];
			else {
				// copy the stored values into a fresh byte[][] working array
				Object[] values = (Object[]) arrayValue;
				byte[][] bytes = new byte[values.length][];
				for (int j = 0; j < values.length; j++)
					bytes[j] = (byte[]) values[j];
				arr = bytes;
			}
			break;
		case PclPeriod:
		case PclUdt:
			if (arrayValue == null)
				arrayValue = arr = new Struct[((TArray) this.arrayDescriptor)
						.totalNumElements];
			else
				arr = (Struct[]) arrayValue;
			break;
		case PclIntervalDTH:
		case PclIntervalDTM:
		case PclIntervalDTS:
		case PclIntervalDay:
		case PclIntervalHTM:
		case PclIntervalHTS:
		case PclIntervalHour:
		case PclIntervalMTS:
		case PclIntervalMin:
		case PclIntervalMon:
		case PclIntervalSec:
		case PclIntervalYTM:
		case PclIntervalYear:
			if (arrayValue == null)
				arrayValue = arr = new String[((TArray) this.arrayDescriptor)
						.totalNumElements];
			else
				arr = (String[]) arrayValue;
			break;
		case Pclansitimezone:
			if (arrayValue == null)
				arrayValue = arr = new java.sql.Time[((TArray) this.arrayDescriptor)
						.totalNumElements];
			else
				arr = (java.sql.Time[]) arrayValue;
			break;
		case Pclansitime:
			if (arrayValue == null)
				arrayValue = arr = new java.sql.Time[((TArray) this.arrayDescriptor)
						.totalNumElements];
			else
				arr = (java.sql.Time[]) arrayValue;
			break;
		case Pclansitimestampzone:
			if (arrayValue == null)
				arrayValue = arr = new java.sql.Timestamp[((TArray) this.arrayDescriptor)
						.totalNumElements];
			else
				arr = (java.sql.Timestamp[]) arrayValue;
			break;
		case Pclansitimestamp:
			if (arrayValue == null)
				arrayValue = arr = new java.sql.Timestamp[((TArray) this.arrayDescriptor)
						.totalNumElements];
			else
				arr = (java.sql.Timestamp[]) arrayValue;
			break;

		case PclInterval:
			if (arrayValue == null)
				arrayValue = arr = new String[((TArray) this.arrayDescriptor)
						.totalNumElements];
			else
				arr = (String[]) arrayValue;
			break;
		default:
			break;
		}
		while (rs.next()) {
			count++;
			Integer[] index = ((List<Integer>) rs.getObject(1)).toArray(new Integer[0]);
			Integer[] remIndex=new Integer[index.length];
			// Declared indices are checked against the array bounds here, so a bad index throws
			// before anything is stored.
			this.unmappedToMappedIndex(index,remIndex,true) ;
			int unmappedToMappedIndex = this.indexToRMOffset( remIndex);
			if(count>((TArray) this.arrayDescriptor)
					.totalNumElements)
				throw new SQLException();
			switch (dataType) {
			case Pclint8:
				byte b = rs.getByte(2);
				arr[unmappedToMappedIndex] = rs.wasNull() ? null : b;
				break;
			case Pclint16:
				short s = rs.getShort(2);
				arr[unmappedToMappedIndex] = rs.wasNull() ? null : s;
				break;
			case Pclint:
				int i = rs.getInt(2);
				arr[unmappedToMappedIndex] = rs.wasNull() ? null : i;
				break;
			case Pclint64:
				long l = rs.getLong(2);
				arr[unmappedToMappedIndex] = rs.wasNull() ? null : l;
				break;
			case PclFloat:
				double d = rs.getDouble(2);
				arr[unmappedToMappedIndex] = rs.wasNull() ? null : d;
				break;
			case Pcldec:
				BigDecimal raw = rs.getBigDecimal(2);
				BigDecimal bd = raw == null ? null : BigDecimal.valueOf(
						raw.unscaledValue().longValue(),
						desc.getScale());
				arr[unmappedToMappedIndex] = rs.wasNull() ? null : bd;
				break;
			case PclNumber:
				BigDecimal obd = ((ArrayResultSet)rs).getNumber(2);
				arr[unmappedToMappedIndex] = rs.wasNull() ? null : obd;
				break;
			case Pcldate:
				Date dt = rs.getDate(2);
				arr[unmappedToMappedIndex] = rs.wasNull() ? null : dt;
				break;
			case PclcharFix:
			case PclcharVar:
				String str = rs.getString(2);
				arr[unmappedToMappedIndex] = rs.wasNull() ? null : str;
				break;
			case PclbyteFix:
			case PclbyteVar:
				byte[] byt = rs.getBytes(2);
				arr[unmappedToMappedIndex] = rs.wasNull() ? null : byt;
				break;
			case PclPeriod:
			case PclUdt:
				Object o = rs.getObject(2);
				arr[unmappedToMappedIndex] = rs.wasNull() ? null : o;
				break;
			case PclIntervalDTH:
			case PclIntervalDTM:
			case PclIntervalDTS:
			case PclIntervalDay:
			case PclIntervalHTM:
			case PclIntervalHTS:
			case PclIntervalHour:
			case PclIntervalMTS:
			case PclIntervalMin:
			case PclIntervalMon:
			case PclIntervalSec:
			case PclIntervalYTM:
			case PclIntervalYear:
				String stri = rs.getString(2);
				arr[unmappedToMappedIndex] = rs.wasNull() ? null : stri;
				break;
			case Pclansitimezone:
			case Pclansitime:
				Object o1 = rs.getObject(2);
				arr[unmappedToMappedIndex] = rs.wasNull() ? null : o1;
				break;
			case Pclansitimestampzone:
			case Pclansitimestamp:
				Object o3 = rs.getObject(2);
				arr[unmappedToMappedIndex] = rs.wasNull() ? null : o3;
				break;
			case PclInterval:
				String sr = rs.getString(2);
				arr[unmappedToMappedIndex] = rs.wasNull() ? null : sr;
				break;
			default:
				break;
			}
		}
		// The kept length is the number of rows read, not the highest offset written.
		Object[] result = new Object[count];
		if (!((TArray) this.arrayDescriptor).defaultNull) {
			for (int l = 0; l < count; l++) {
				result[l] = arr[l];
			}
		} else
			result = arr;
		arrayValue = result;
	}

    /**
     * Drops every reference and resets the handle and cursor. Most methods cast arrayDescriptor,
     * so the provider cannot be used afterwards.
     */
    public void free() throws SQLException
    {
        arrayDescriptor = null;
        arrayValue = null;
        fnc = null;
        buffer = null;
        handle = 0;
        pos = 0;
    }

    /**
     * Copies the next serialized row from buffer into values, index first and element second, and
     * moves pos past it. Returns false when pos has reached the buffer limit or when values is not
     * a pair. Rows must have been written by get_ResultSet or get_ResultSet_nD, with pos reset to
     * 0 before the first call.
     */
    public boolean readRow(Value[] values) throws Abort, SemaphoreError,
            IOException
    {
        short length = 0;
        if (buffer.limit() <= pos)
        {
            return false;
        }
        buffer.position(pos);

        ((TArray) arrayDescriptor).elementDescriptor.getTypeInfo();

        ArgType elementType = ((TArray) arrayDescriptor).elementDescriptor
                .getTypeInfo().getType();

        if (values.length != 2)
        {
            return false;
        }
        
        values[0].setNull(false);
        // values[0].read consumes the index part, and pos is then taken from the buffer.
        values[0].read(buffer);
        pos = buffer.position();

        byte isNull = buffer.get();
        pos++;

        boolean bNull = (isNull == 1);
        values[1].setNull(bNull);

        switch (elementType)
        {

        case PclInterval:
        case PclIntervalYear:
        case PclIntervalMon:
        case PclIntervalDay:
        case PclIntervalHour:
        case PclIntervalMin:
        case PclIntervalSec:
        case PclIntervalYTM:
        case PclIntervalDTH:
        case PclIntervalDTM:
        case PclIntervalDTS:
        case PclIntervalHTM:
        case PclIntervalHTS:
        case PclIntervalMTS:
        case Pcldate:
        case Pcltime:
        case Pclansitime:
        case Pclansitimezone:
        case Pclansitimestamp:
        case Pclansitimestampzone:
        case Pclint:
        {
            // For these types pos moves by this fixed length after the value is read, not by what
            // the read consumed.
            length = 4;
            break;
        }
        case Pclint16:
            length = 2;
            break;
        case Pclint8:
            length = 1;
            break;
        case PclFloat:
            length = 8;
            break;

        case Pclint64:
            length = (short) UDFParmPassMem.CLongSz;
            break;


        case PclNumber:
        case Pcldec:
            // NUMBER and DECIMAL rows carry a 2-byte length before the value.
            length = buffer.getShort();
            pos = pos + 2;
            break;
        case PclcharFix:
        case PclbyteFix:
        case PclcharVar:
        case PclbyteVar:
        {
            // A null char or byte row was written as its null byte alone, so nothing more is read.
            if (bNull)
            {
                // A null value is set and nothing more is read
                values[1].updateObject(null);
                return true;
            }
            length = buffer.getShort();
            pos = pos + 2;
            break;
        }
        case PclPeriod:
        case PclUdt:
        {
            // The UDT or Period length is peeked and the position restored, because values[1].read
            // reads the length itself; pos then skips the 2 length bytes and the value.
            int firstpos = buffer.position();
            length = buffer.getShort();
            buffer.position(firstpos);
            break;
        }
        default:
        {
            break;
        }
        }

        values[1].read(buffer);
        if (elementType == ArgType.PclPeriod || elementType == ArgType.PclUdt)
        {
            pos = pos + 2;
        }
        pos = pos + length;
        return true;
    }

    /**
     * Writes one element at pos as a null byte (1 = null) followed by its value in the layout
     * readRow and the native decoders expect, and advances pos. Integers and floats use
     * ByteBuffer's default big-endian order; interval and time fields are packed little-endian by
     * hand.
     */
    private void toBytesElementValue(ByteBuffer destBuffer,
            ArgType elementType, int fixedLength, Object objectBytes)
            throws Exception
    {
        switch (elementType)
        {
        case Pclint:
        {
            destBuffer.position(pos);
            if (objectBytes == null)
            {
                destBuffer.put((byte) 1);
                destBuffer.putInt(Integer.valueOf(0));
            }
            else
            {
                destBuffer.put((byte) 0);
                destBuffer.putInt(((Integer) objectBytes).intValue());
            }
            pos++;
            pos += fixedLength;
            break;
        }
        case PclInterval:
        case PclIntervalYear:
        case PclIntervalMon:
        case PclIntervalDay:
        case PclIntervalHour:
        case PclIntervalMin:
        case PclIntervalSec:
        case PclIntervalYTM:
        case PclIntervalDTH:
        case PclIntervalDTM:
        case PclIntervalDTS:
        case PclIntervalHTM:
        case PclIntervalHTS:
        case PclIntervalMTS:

        {
            destBuffer.position(pos);
            if (objectBytes == null)
            {
                destBuffer.put((byte) 1);
                destBuffer.putInt(Integer.valueOf(0));
            }
            else
            {
                destBuffer.put((byte) 0);
                boolean neg = false;
                byte[] arr = null;

                String intervalVal = (String) objectBytes;

                // the layout of the encoded interval depends on its range code
                switch (((TArray) arrayDescriptor).elementDescriptor
                        .getTypeInfo().getRange())
                {

                // Single field: "-12" is parsed as a short and stored low byte first.
                case 0:
                case 17:
                case 34:
                case 51:
                case 68:
                {
                    arr = new byte[2];
                    short val = Short.parseShort(intervalVal);
                    arr[0] = (byte) (val >> 0);
                    arr[1] = (byte) (val >> 8);
                    break;
                }
                // "3-05" gives 3 and 5, stored as 03 00 05 00. A leading minus on the first field
                // makes the second negative too.
                case 1:
                {
                    arr = new byte[4];
                    String val1 = intervalVal.substring(0, intervalVal
                            .lastIndexOf('-'));
                    if (val1.charAt(0) == '-')
                    {
                        neg = true;
                    }
                    short val2 = Short.parseShort(val1);
                    short val = Short.parseShort(intervalVal.substring(
                            intervalVal.lastIndexOf('-') + 1, intervalVal
                                    .length()));
                    if (neg)
                    {
                        val = (short) (val * -1);
                    }
                    arr[0] = (byte) (val2 >> 0);
                    arr[1] = (byte) (val2 >> 8);
                    arr[2] = (byte) (val >> 0);
                    arr[3] = (byte) (val >> 8);
                    break;
                }
                // Same as above with a space separator, for example "4 07".
                case 35:
                {
                    arr = new byte[4];
                    String val1 = intervalVal.substring(0, intervalVal
                            .indexOf(' '));
                    if (val1.charAt(0) == '-')
                    {
                        neg = true;
                    }
                    short val2 = Short.parseShort(val1);
                    short val = Short.parseShort(intervalVal.substring(
                            intervalVal.indexOf(' ') + 1, intervalVal.length()));
                    if (neg)
                    {
                        val = (short) (val * -1);
                    }
                    arr[0] = (byte) (val2 >> 0);
                    arr[1] = (byte) (val2 >> 8);
                    arr[2] = (byte) (val >> 0);
                    arr[3] = (byte) (val >> 8);
                    break;
                }
                // Same with a colon separator.
                case 52:
                {
                    arr = new byte[4];
                    String val1 = intervalVal.substring(0, intervalVal
                            .indexOf(':'));
                    if (val1.charAt(0) == '-')
                    {
                        neg = true;
                    }
                    short val2 = Short.parseShort(val1);
                    short val = Short.parseShort(intervalVal.substring(
                            intervalVal.indexOf(':') + 1, intervalVal.length()));
                    if (neg)
                    {
                        val = (short) (val * -1);
                    }
                    arr[0] = (byte) (val2 >> 0);
                    arr[1] = (byte) (val2 >> 8);
                    arr[2] = (byte) (val >> 0);
                    arr[3] = (byte) (val >> 8);
                    break;
                }
                // "1 02:03" gives the shorts 1, 2 and 3, followed by 2 zero pad bytes.
                case 36:
                {
                    arr = new byte[8];
                    String val1 = intervalVal.substring(0, intervalVal
                            .indexOf(' '));
                    if (val1.charAt(0) == '-')
                    {
                        neg = true;
                    }
                    short val2 = Short.parseShort(val1);
                    short val3 = Short.parseShort(intervalVal.substring(
                            intervalVal.indexOf(' ') + 1, intervalVal
                                    .indexOf(':')));
                    short val = Short.parseShort(intervalVal.substring(
                            intervalVal.indexOf(':') + 1, intervalVal.length()));
                    if (neg)
                    {
                        val = (short) (val * -1);
                        val3 = (short) (val3 * -1);
                    }
                    arr[0] = (byte) (val2 >> 0);
                    arr[1] = (byte) (val2 >> 8);
                    arr[2] = (byte) (val3 >> 0);
                    arr[3] = (byte) (val3 >> 8);
                    arr[4] = (byte) (val >> 0);
                    arr[5] = (byte) (val >> 8);
                    arr[6] = 0;
                    arr[7] = 0;
                    break;
                }
                // "1 02:03:04.5" gives the shorts 1, 2 and 3 and the seconds rounded to
                // millionths, 4500000, which is written first as a little-endian int.
                case 37:
                {
                    arr = new byte[10];
                    String val1 = intervalVal.substring(0, intervalVal
                            .indexOf(' '));
                    if (val1.charAt(0) == '-')
                    {
                        neg = true;
                    }
                    short val2 = Short.parseShort(val1);
                    short val3 = Short.parseShort(intervalVal.substring(
                            intervalVal.indexOf(' ') + 1, intervalVal
                                    .indexOf(':')));
                    short val = Short.parseShort(intervalVal.substring(
                            intervalVal.indexOf(':') + 1, intervalVal
                                    .indexOf(':', intervalVal.indexOf(':') + 1)));
                    int val4 = (int) Math
                            .round(Double.parseDouble(intervalVal
                                    .substring(intervalVal.indexOf(':',
                                            intervalVal.indexOf(':') + 1) + 1))
                                    * 1000000);
                    if (neg)
                    {
                        val = (short) (val * -1);
                        val3 = (short) (val3 * -1);
                        val4 = val4 * -1;
                    }
                    arr[0] = (byte) (val4 >> 0);
                    arr[1] = (byte) (val4 >> 8);
                    arr[2] = (byte) (val4 >> 16);
                    arr[3] = (byte) (val4 >> 24);
                    arr[4] = (byte) (val2 >> 0);
                    arr[5] = (byte) (val2 >> 8);
                    arr[6] = (byte) (val3 >> 0);
                    arr[7] = (byte) (val3 >> 8);
                    arr[8] = (byte) (val >> 0);
                    arr[9] = (byte) (val >> 8);
                    break;
                }
                // Leading field and seconds: "5:30.25" gives 5 and 30250000, with the seconds
                // first.
                case 69:
                {
                    arr = new byte[6];
                    String val1 = intervalVal.substring(0, intervalVal
                            .indexOf(':'));
                    if (val1.charAt(0) == '-')
                    {
                        neg = true;
                    }
                    short val2 = Short.parseShort(val1);
                    int val4 = (int) Math.round(Double.parseDouble(intervalVal
                            .substring(intervalVal.indexOf(':') + 1,
                                    intervalVal.length())) * 1000000);
                    if (neg)
                    {
                        val4 = -1 * val4;
                    }
                    arr[0] = (byte) (val4 >> 0);
                    arr[1] = (byte) (val4 >> 8);
                    arr[2] = (byte) (val4 >> 16);
                    arr[3] = (byte) (val4 >> 24);
                    arr[4] = (byte) (val2 >> 0);
                    arr[5] = (byte) (val2 >> 8);
                    break;
                }
                // "2:03:04.5" gives the shorts 2 and 3 first and 4500000 last, the reverse of the
                // order above.
                case 53:
                {
                    arr = new byte[8];
                    String val1 = intervalVal.substring(0, intervalVal
                            .indexOf(':'));
                    if (val1.charAt(0) == '-')
                    {
                        neg = true;
                    }
                    short val2 = Short.parseShort(val1);
                    int val = (int) Math.round(Double.parseDouble(intervalVal
                            .substring(intervalVal.indexOf(':',
                                    intervalVal.indexOf(':') + 1) + 1,
                                    intervalVal.length())) * 1000000);
                    short val3 = Short.parseShort(intervalVal.substring(
                            intervalVal.indexOf(':')+1, intervalVal
                                    .indexOf(':', intervalVal.indexOf(':') + 1)));
                    if (neg)
                    {
                        val = val * -1;
                        val3 = (short) (val3 * -1);
                    }
                    arr[0] = (byte) (val2 >> 0);
                    arr[1] = (byte) (val2 >> 8);
                    arr[2] = (byte) (val3 >> 0);
                    arr[3] = (byte) (val3 >> 8);
                    arr[4] = (byte) (val >> 0);
                    arr[5] = (byte) (val >> 8);
                    arr[6] = (byte) (val >> 16);
                    arr[7] = (byte) (val >> 24);
                    break;
                }
                // Seconds only: "12.5" gives 500000 millionths and 12 whole seconds. Text without
                // a point gets zero millionths.
                case 85:
                {
                    arr = new byte[6];
                    if (intervalVal.indexOf('.') >= 0)
                    {
                        double val1 = Double.parseDouble(intervalVal);
                        short val2 = (short) (int) ((long) (val1 * 1000000) / 1000000);
                        int val4 = (int) ((long) (val1 * 1000000) % 1000000);
                        arr[0] = (byte) (val4 >> 0);
                        arr[1] = (byte) (val4 >> 8);
                        arr[2] = (byte) (val4 >> 16);
                        arr[3] = (byte) (val4 >> 24);
                        arr[4] = (byte) (val2 >> 0);
                        arr[5] = (byte) (val2 >> 8);
                    }
                    else
                    {
                        short val2 = Short.parseShort(intervalVal);
                        arr[0] = 0;
                        arr[1] = 0;
                        arr[2] = 0;
                        arr[3] = 0;
                        arr[4] = (byte) (val2 >> 0);
                        arr[5] = (byte) (val2 >> 8);
                    }
                    break;
                }
                }

                // pos counts the null byte and the interval bytes.
                destBuffer.put(arr);
                pos++;
                pos += arr.length;
            }
            break;
        }

        case PclFloat:
        {
            destBuffer.position(pos);
            if (objectBytes == null)
            {
                destBuffer.put((byte) 1);
                destBuffer.putDouble(Double.valueOf(0.0));
            }
            else
            {
                destBuffer.put((byte) 0);
                destBuffer.putDouble(((Double) objectBytes).doubleValue());
            }
            pos++;
            pos += fixedLength;
            break;

        }
        case Pclint8:
        {
            destBuffer.position(pos);
            if (objectBytes == null)
            {
                destBuffer.put((byte) 1);
                destBuffer.put((byte) 0);
            }
            else
            {
                destBuffer.put((byte) 0);
                destBuffer.put(((Byte) objectBytes).byteValue());
            }
            pos++;
            pos += fixedLength;
            break;

        }
        case Pclint16:
        {
            destBuffer.position(pos);
            if (objectBytes == null)
            {
                destBuffer.put((byte) 1);
                destBuffer.putShort((short) 0);
            }
            else
            {
                destBuffer.put((byte) 0);
                destBuffer.putShort(((Short) objectBytes).shortValue());
            }
            pos++;
            pos += fixedLength;
            break;

        }
        case Pclint64:
        {
            destBuffer.position(pos);
            if (objectBytes == null)
            {
                destBuffer.put((byte) 1);
                destBuffer.putLong(0l);
            }
            else
            {
                destBuffer.put((byte) 0);
                destBuffer.putLong(((Long) objectBytes).longValue());
            }
            pos++;
            pos += fixedLength;
            break;

        }

        case Pclansitimestamp:
        case Pclansitimestampzone:
        {
            destBuffer.position(pos);

            if (objectBytes == null)
            {
                destBuffer.put((byte) 1);
                destBuffer.putDouble(Double.valueOf(0.0));
            }
            else
            {
                destBuffer.put((byte) 0);
                byte[] arr = null;
                // A Struct carries the Timestamp as its first attribute, which is read in UTC; a
                // plain Timestamp is read in the default zone.
                if (objectBytes.getClass() == Struct.class)
                {
                    arr = new byte[10];
                    Object[] oArr = ((Struct) objectBytes).getAttributes();
                    java.sql.Timestamp timestamp = (java.sql.Timestamp) oArr[0];

                    Calendar cal = Calendar.getInstance();
                    cal.setTimeZone(TimeZone.getTimeZone("UTC"));
                    cal.setTime(timestamp);
                    short year = (short) cal.get(Calendar.YEAR);
                    byte month = (byte) (cal.get(Calendar.MONTH) + 1);
                    byte day = (byte) cal.get(Calendar.DAY_OF_MONTH);
                    byte hour = (byte) cal.get(Calendar.HOUR_OF_DAY);
                    byte minute = (byte) cal.get(Calendar.MINUTE);
                    // Seconds and fraction become one count of millionths: 7 s and 250000000 ns
                    // give 7250000. It is stored little-endian in bytes 0 to 3, followed by the
                    // year (little-endian), month, day, hour and minute.
                    int micros = cal.get(Calendar.SECOND) * 1000000
                            + timestamp.getNanos() / 1000;

                    for (int i = 0, s = 24; i < 4; i++, s -= 8)
                    {
                        arr[3 - i] = (byte) ((micros >> s) & 0xFF);
                    }

                    arr[5] = (byte) ((year >> 8) & 0xFF);
                    arr[4] = (byte) (year & 0xFF);
                    arr[6] = month;
                    arr[7] = day;
                    arr[8] = hour;
                    arr[9] = minute;
                }
                else if (objectBytes.getClass() == java.sql.Timestamp.class)
                {
                    arr = new byte[10];
                    java.sql.Timestamp timestamp = (java.sql.Timestamp) objectBytes;

                    Calendar cal = Calendar.getInstance();
                    cal.setTime(timestamp);
                    short year = (short) cal.get(Calendar.YEAR);
                    byte month = (byte) (cal.get(Calendar.MONTH) + 1);
                    byte day = (byte) cal.get(Calendar.DAY_OF_MONTH);
                    byte hour = (byte) cal.get(Calendar.HOUR_OF_DAY);
                    byte minute = (byte) cal.get(Calendar.MINUTE);
                    int micros = cal.get(Calendar.SECOND) * 1000000
                            + timestamp.getNanos() / 1000;

                    for (int i = 0, s = 24; i < 4; i++, s -= 8)
                    {
                        arr[3 - i] = (byte) ((micros >> s) & 0xFF);
                    }

                    arr[5] = (byte) ((year >> 8) & 0xFF);
                    arr[4] = (byte) (year & 0xFF);
                    arr[6] = month;
                    arr[7] = day;
                    arr[8] = hour;
                    arr[9] = minute;
                }
                destBuffer.put(arr);
                pos++;
                pos += arr.length;
            }
            break;

        }

        case Pclansitime:
        case Pclansitimezone:
        {
            destBuffer.position(pos);
            if (objectBytes == null)
            {
                destBuffer.put((byte) 1);
                destBuffer.putDouble(Double.valueOf(0.0));
            }
            else
            {
                destBuffer.put((byte) 0);
                byte[] arr = null;
                // TIME values: millionths of the second (from seconds and milliseconds) in bytes 0
                // to 3, then hour and minute. Classes other than Struct or Time throw
                // IllegalArgumentException.
                if (objectBytes.getClass() == Struct.class)
                {
                    arr = new byte[6];
                    Object[] oArr = ((Struct) objectBytes).getAttributes();
                    java.sql.Time timeObj = (java.sql.Time) oArr[0];

                    Calendar cal = Calendar.getInstance();
                    cal.setTimeZone(TimeZone.getTimeZone("UTC"));
                    cal.setTime(timeObj);
                    byte hour = (byte) cal.get(Calendar.HOUR_OF_DAY);
                    byte minute = (byte) cal.get(Calendar.MINUTE);
                    int micros = cal.get(Calendar.SECOND) * 1000000
                            + cal.get(Calendar.MILLISECOND) * 1000;

                    for (int i = 0, s = 24; i < 4; i++, s -= 8)
                    {
                        arr[3 - i] = (byte) ((micros >> s) & 0xFF);
                    }

                    arr[4] = hour;
                    arr[5] = minute;

                }
                else if (objectBytes.getClass() == java.sql.Time.class)
                {
                    arr = new byte[6];
                    java.sql.Time timeObj = (java.sql.Time) objectBytes;

                    Calendar cal = Calendar.getInstance();
                    cal.setTime(timeObj);
                    byte hour = (byte) cal.get(Calendar.HOUR_OF_DAY);
                    byte minute = (byte) cal.get(Calendar.MINUTE);
                    int micros = cal.get(Calendar.SECOND) * 1000000
                            + cal.get(Calendar.MILLISECOND) * 1000;

                    for (int i = 0, s = 24; i < 4; i++, s -= 8)
                    {
                        arr[3 - i] = (byte) ((micros >> s) & 0xFF);
                    }

                    arr[4] = hour;
                    arr[5] = minute;
                }
                else
                {
                    throw new IllegalArgumentException("Invalid Class");
                }

                destBuffer.put(arr);
                pos++;
                pos += arr.length;
            }
            break;

        }
        case Pcldate:
        {
            destBuffer.position(pos);
            if (objectBytes == null)
            {
                destBuffer.put((byte) 1);
                destBuffer.putInt(0);
            }
            else
            {
                destBuffer.put((byte) 0);
                // Stored as (year - 1900) * 10000 + month * 100 + day, with the calendar's 0-based
                // month raised by 1; years before 1900 give negative values.
                Calendar cal = Calendar.getInstance();
                cal.setTime((Date) objectBytes);
                cal.set(Calendar.MILLISECOND, 0);
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.HOUR, 0);
                destBuffer.putInt((cal.get(Calendar.YEAR) - 1900) * 10000
                        + (cal.get(Calendar.MONTH) + 1) * 100
                        + cal.get(Calendar.DAY_OF_MONTH));
                pos++;
                pos += 4;
            }
            break;

        }
        case PclNumber:
        {
            // NUMBER always writes a 24-byte slot after a 2-byte length, even for null; readRow
            // and the buffer sizes in the result-set builders depend on that.
            BigDecimal numparm = (BigDecimal) objectBytes;
            destBuffer.position(pos);
            destBuffer.put((byte) (objectBytes == null ? 1 : 0));
            int allocLength = 24;
            NumberValue numval = new NumberValue(allocLength);

            destBuffer.putShort((short) allocLength);
            numval.setValue(numparm);
            numval.updateObject(numparm);
            numval.write(destBuffer);

            pos++;
            pos += 2;
            pos += allocLength;
            break;
        }
        case Pcldec:
        {
            // DECIMAL writes fixedLength bytes after a 2-byte length, with the element's precision
            // given to DecimalValue.
            BigDecimal decparm = (BigDecimal) objectBytes;
            destBuffer.position(pos);
            destBuffer.put((byte) (objectBytes == null ? 1 : 0));

            UDFArg_t arg = ((TArray) arrayDescriptor).elementDescriptor
                    .getTypeInfo();

            int decLength = fixedLength;

            destBuffer.putShort((short) decLength);

            DecimalValue val = new DecimalValue(decLength, arg.getPrecision());
            val.setValue(decparm);
            val.write(destBuffer);

            pos++;
            pos += 2;
            pos += decLength;
            break;
        }
        case PclbyteFix:
        {
            toBytesFixByteElement(destBuffer, objectBytes);
            break;

        }
        case PclbyteVar:
        {
            toBytesVarByteElement(destBuffer, objectBytes);
            break;
        }
        case PclcharFix:
        {
            toBytesFixCharElement(destBuffer, objectBytes);
            break;

        }
        case PclcharVar:
        {
            toBytesVarCharElement(destBuffer, objectBytes);
            break;
        }
        case PclPeriod:
        case PclUdt:
        {
            // A null struct is written as a 4-byte placeholder with length 4, matching the size
            // the buffer builders reserve for it.
            Struct structVal = (Struct) objectBytes;

            byte[] val;
            int valLength;

            if (objectBytes == null)
            {
                destBuffer.put((byte) 1);
                destBuffer.putShort((short) 4);
                destBuffer.putInt(Integer.valueOf(0));
                destBuffer.limit(destBuffer.limit() - 4 + 4);
                valLength = 4;

            }
            else
            {
                destBuffer.put((byte) 0);
                val = StructProvider.serializeObject(structVal);
                valLength = val.length;
                destBuffer.putShort((short) valLength);
                destBuffer.put(val);
            }
            pos++;
            pos += 2;
            pos += valLength;
            break;

        }

        default:
        {
            break;
        }
        }

    }

    /**
     * Writes one row of a 1-D result set: the 1-based index (count + 1) as a 4-byte int, then the
     * element.
     */
    private boolean toBytes1D(ByteBuffer destbuffer, int count,
            ArgType elementType, int fixedBytesLength, Object objectArray)
            throws Exception
    {
        destbuffer.position(pos);
        destbuffer.putInt(count + 1);
        pos += 4;

        toBytesElementValue(destbuffer, elementType, fixedBytesLength,
                objectArray);

        return true;
    }

	/**
	 * Writes one row of an N-D result set: the number of indices as a short, one int per
	 * dimension, then the element. index must have numDimensions entries.
	 */
	private boolean toBytesND(ByteBuffer buffer, ArgType arg, int indMode, Object arrayValue, Integer[] index) throws Exception {
		/*write the element's index header followed by the element value*/
		buffer.position(this.pos);
		buffer.putShort((short)index.length);
		this.pos += 2;
		buffer.position(this.pos);
		for (int i = 0; i < ((TArray)this.arrayDescriptor).numDimensions; i++) {
			buffer.putInt(index[i]);
			this.pos += 4;
		}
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
		// Parses every char element from the fetched buffer with the element's string type.
		// indMode is the element count here, and _NULLELEMENT marks nulls with true. Element types
		// other than fixed or varying strings throw.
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
	
	/**
	 * Byte-string counterpart: the parsed byte[][] is copied into Object[] so it is handled like
	 * the other element arrays.
	 */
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
			
		// Parses one char element for the N-D fetcher; indMode 1 means present and anything else
		// gives null. A distinct UDT element starts with an int that is passed to
		// getDistinctUDTValueByFNC, and the returned bytes are parsed as the value.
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

	/**
	 * Copies arrayLength strings to 1-based positions from startIndex onward, allocating a full
	 * totalNumElements array when nothing is held. It rejects a non-positive start or length, a
	 * range past the end, and input that is not a String[].
	 */
	private void setCharArrayElements(Object charArray, long startIndex, int arrayLength) throws TeradataSqlException {
		int numOfElements = ((TArray)arrayDescriptor).totalNumElements;
		String[] tArray = null;
		if ((startIndex <= 0) || (arrayLength <= 0) || ((startIndex + arrayLength - 1) > numOfElements) || !(charArray instanceof String[]))
			throw new TeradataSqlException("ERROR", "Wrong inputs");
		else {
			if (this.arrayValue == null) {
				this.arrayValue = new String[numOfElements];
				tArray = (String[])this.arrayValue;
			}
			else {
				tArray = (String[])this.arrayValue;
			}
			for (int i = 0; i < numOfElements; i++) {
				if (i < arrayLength)
					tArray[(int)startIndex + i - 1] = ((String[])charArray)[i];
			}
			if (this.arrayValue == null)
				this.arrayValue = tArray;
		}
	}
	
	/**
	 * Byte-string counterpart of setCharArrayElements. The input must be byte[][], and so must the
	 * held value if there is one.
	 */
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
	
	/**
	 * Returns -1 when the type is not a distinct UDT. Otherwise it clears the kind to 0 first,
	 * then maps the kind read back: 1 for distinct, 2 for structured, 0 otherwise.
	 */
	private byte getAndSetUDTKind(DataType sqlType)
	{
		if (sqlType.getTypeInfo().getUDTKind() == UDTKind.DistinctUDTKind)
		{
			sqlType.getTypeInfo().setUDTKind((byte)0);
		}
		else
		{
			return -1;
		}
		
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
	
	/**
	 * Parses char elements from a shared-memory record in the layout described in
	 * get_in_elements_MEM: base offset, 8 skipped bytes, the count, one offset per element (-1 for
	 * null), then records of total length, a skipped int, payload length and payload. startIndex
	 * and arrayLength are the 0-based start and exclusive end computed by the caller, or -1 for
	 * all elements.
	 */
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
				// Same rebasing as get_in_elements_MEM: the absolute offset minus the base, plus
				// 4.
				offset[i] = offset[i] - startLoc + 4;
			}
		}
		
		// get all the elements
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
					result[i] = ((TString)elementDescriptor).parseOneArrayElementByMEM(_mem.getByteData(elementLen));
					// Consumes the rest of the record after the payload, 12 being the three ints
					// read.
					_mem.skipBytes(valueLen - (12 + elementLen));
				}
			}
		}else{// get elements from startIndex to arrayLength
			int k = 0;
			// For a range, results are packed from index 0, while the result array stays count
			// long.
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
	
	/**
	 * Byte-string counterpart of getStringArrayValueByMEM. Each payload is parsed by TByteFix or
	 * TByteVar and stored as a byte[] in an Object[].
	 */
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
		// Serializes char elements of the flat arrayValue for an N-D result set. It cuts them to
		// [startIndex, arrayLength) when isRange is set, sizes buffer, and writes each element
		// with toBytesND while allIndexes moves one row-major offset at a time.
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
		// Per element: 2 + 4 per dimension for the index header, plus 2 and the element size
		// passed by the caller. The char writers lower the limit for nulls and short values.
		this.buffer = ByteBuffer.wrap(indexes);
		
		//Copy each element into the buffer; after writing one element allIndexes is moved to the next element
		for (int k = 0; k < arrayOfValues.length; k++) {
			// The char writers size elements from the descriptor, so the 4 passed here does not
			// affect them.
			toBytesND(this.buffer, arg, 4, arrayOfValues[k], allIndexes);
			//Move to the next element
			int i = indexToRMOffset(allIndexes);
			i++;
			allIndexes = RMOffsetToIndex(i);
		}
	}
		
	/**
	 * Byte-string counterpart of getCharResultSet_ND.
	 */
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
		// Writes a varying char element: null byte, a 2-byte total length (value length + 2), the
		// 2-byte value length and the encoded bytes. The limit drops by the unused part of the
		// reservation, 4 + maxLen for a null element and maxLen - valueLen otherwise, so after all
		// elements it sits right after the last byte.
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

			// The encoded length comes from getValueInBytes and the bytes from getByteBuffer, so
			// these two calls must stay in this order.
			int valueLen = elementDescriptor.getValueInBytes((String)data);
			totalLen = (short)(valueLen + 2);

			buffer.putShort(totalLen);
			buffer.putShort((short)valueLen); 
			buffer.put(elementDescriptor.getByteBuffer(),0,valueLen);  
			buffer.limit(buffer.limit() - maxLen + valueLen) ;

			// pos covers the null byte and the two length words (3 + 2) plus the value bytes.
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
		// Writes a fixed char element: null byte, a 2-byte length equal to the declared size, and
		// the encoded bytes. A null element writes only its null byte and lowers the limit by 2 +
		// size.
		TStringFix elementDescriptor = (TStringFix)((TArray)this.arrayDescriptor).elementDescriptor;
		int totalLen = elementDescriptor.getTypeInfo().getSize();
		buffer.position(this.pos);
		// write null indicator and length information
		if(data == null){
			buffer.put((byte)1);
			buffer.limit(buffer.limit() - 2 - totalLen) ;
			this.pos += 1;
		}else{	
			buffer.put((byte)0);

			buffer.putShort((short) elementDescriptor.getTypeInfo().getSize());
			elementDescriptor.getValueInBytes((String)data);
			// The whole descriptor buffer is written, so it must be exactly the declared size for
			// pos to stay in step.
			buffer.put(elementDescriptor.getByteBuffer());
			
			this.pos += 1;
			this.pos += 2;
			this.pos += totalLen;
		}
	}
	
	/**
	 * Byte-string counterpart of toBytesVarCharElement: raw bytes with the same length words and
	 * limit trimming.
	 */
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
			buffer.limit(buffer.limit() - maxLen + len) ;
			this.pos += 3;
			this.pos += 2 + len;
		}
	}
	
	/**
	 * Writes a fixed byte element: null byte, the 2-byte declared size and the bytes. pos assumes
	 * the bytes are exactly the declared size.
	 */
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
		// Creates an empty typed array of len elements for the element type, used when the array
		// has no elements. Pcltime and unknown types give null. A negative len returns Boolean
		// false instead of an array.
		Object obj = null;
		if (len < 0)
			return false;
		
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
