package com.pribedex.fnc;

import com.pribedex.fnc.data.DataType;
import com.pribedex.fnc.data.ImmutableDate;
import com.pribedex.fnc.data.TArray;
import com.pribedex.fnc.data.TByte;
import com.pribedex.fnc.data.TByteFix;
import com.pribedex.fnc.data.TByteVar;
import com.pribedex.fnc.data.TDecimal;
import com.pribedex.fnc.data.TDoubleObject;
import com.pribedex.fnc.data.TIntObject;
import com.pribedex.fnc.data.TLong;
import com.pribedex.fnc.data.TPeriod;
import com.pribedex.fnc.data.TShort;
import com.pribedex.fnc.data.TTime;
import com.pribedex.fnc.data.TTimeStamp;
import com.pribedex.fnc.data.TUdt;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Date;
import java.util.Calendar;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.chrono.ISOChronology;

/**
 * Supplies array elements as Java objects for an ARRAY argument; the descriptor is serialized, but
 * the native accessor and handle are transient and are not carried across serialization.
 */
public class ArrayProvider implements Serializable {
    private DataType arrayDescriptor = null;
    private transient FNCSecInt fnc = null;
    private transient int handle;

    /**
     * Reads each element of a one-dimensional array of `length` elements through the native
     * accessor, converts it according to the element type, and returns the result from
     * convertToNDArray. A null element, or an element type with no case in the switch, leaves its
     * slot null.
     */
    private Object get_elements_FNC_ND(long length) throws Exception {
        int count = 10;
        byte[] bData = null;
        Object[] oData = new Object[1];
        Object[] oNullInd = new Object[1];
        byte[] bPositionRead = null;
        UDFArg_t argType = null;
        DataType elementDesc = null;
        // Holds the internal index tuple filled by FNC_ArrayRMOffsetToIndex_Internal_V, one entry
        // per possible dimension, ten in all.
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
        // NUMBER elements are always fetched with at least 24 bytes of buffer, the same length
        // used below when a distinct NUMBER value is fetched.
        if ((argType.getType() == ArgType.PclNumber) && (dataSize < 24))
            dataSize = 24;
        // Allocate data space for the array
        if ((argType.getUDTKind() == UDTKind.DistinctUDTKind)
                || (argType.getUDTKind() == UDTKind.StructuredUDTKind))
            lDataSize = 4;
        else {
            // Variable-length byte and char elements need 4 extra bytes on top of their data size,
            // e.g. a data size of 100 gives a 104-byte buffer.
            if ((elementType == ArgType.PclbyteVar)
                    || (elementType == ArgType.PclcharVar))
                lDataSize = dataSize + 4;
            else
                lDataSize = dataSize;
        }

        // The cast to int assumes the element count fits in an int; a larger count would wrap
        // before the array is sized.
        Object[] objects = new Object[(int) length];

        for (int index = 0; index < length; index++) {
            // With a native accessor, each element comes back as an object in oData and oNullInd.
            // Without one, FNCcall fills fresh byte buffers, which are then stored in oData and
            // oNullInd so that the code below reads both paths the same way.
            if (fnc != null) {
                fnc.FNC_ArrayRMOffsetToIndex_Internal_V(handle, index,
                        internalIndices);
                fnc.FNC_GetArrayElements_V(handle, internalIndices, oData,
                        lDataSize, oNullInd, nulllength, lLength);
                bData = (byte[]) oData[0];
            } else {
                // The position buffer is 40 bytes, which matches ten 4-byte indices, like
                // internalIndices.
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

            // A null state of 0 marks a null element. A state of 1 is the only value for which the
            // cases below decode data; any other value also yields null in most cases.
            int nullState = checkNullElement(oNullInd[0], 0, nulllength);
            if (nullState == 0) {
                objects[index] = null;
                continue;
            }

            switch (elementType) {
            case Pclint:
                if (nullState == 1) {
                    // The element descriptor is shared by every element, so any change to its UDT
                    // kind made here must be undone before the next element is read.
                    TIntObject intSubType = (TIntObject) ((TArray) arrayDescriptor).elementDescriptor;
                    byte[] bTempData = (byte[]) oData[0];
                    Parcel ta = new Parcel(new ByteArrayInputStream(bTempData));
                    int outcodeA = -1;

                    // Distinct UDT elements are read as their base type, the kind is restored afterwards
                    if (intSubType.getTypeInfo().getUDTKind() == UDTKind.DistinctUDTKind) {
                        // Only the distinct case can be reached, because the enclosing test
                        // already requires DistinctUDTKind; the other branches never run.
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

                        // Clears the kind so that inputOnly decodes the value as the base type. It
                        // is restored after the value is read, including on the non-distinct path,
                        // where outcodeA stays -1 and nothing is changed.
                        intSubType.getTypeInfo().setUDTKind((byte) 0x00);
                    }

                    Integer theInt;
                    if (outcodeA == 1) {
                        // The element buffer holds a distinct id, not the value itself; the value
                        // is fetched separately with its implementation length, which is 4 bytes
                        // for an int.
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
                            // This parcel wraps the buffer before the native call fills it. That
                            // still works because ByteArrayInputStream reads the array's current
                            // contents when read, not a copy taken at construction.
                            Parcel tparcel = new Parcel(
                                    new ByteArrayInputStream(bSecIntDis));
                            new FNCcall().FNC_GetDistinctValue_V(distinctId,
                                    bSecIntDis, implLen, vlenBuf);
                            theInt = intSubType.inputOnly(tparcel, 0);
                        }
                    } else {
                        // On the FNCcall path, bData and oData[0] are the same array, so this
                        // reparse sees the same bytes.
                        if (fnc == null)
                            ta = new Parcel(new ByteArrayInputStream(bData));
                        theInt = intSubType.inputOnly(ta, 0);
                    }
                    objects[index] = theInt;
                    // If inputOnly throws, this restore is skipped and the descriptor stays marked
                    // as a non-UDT for later calls.
                    if (outcodeA != -1)
                        intSubType.getTypeInfo().setUDTKind((byte) outcodeA);
                    break;
                }
                objects[index] = null;
                break;

            case PclFloat:
                if (nullState == 1) {
                    TDoubleObject floatSubType = (TDoubleObject) ((TArray) arrayDescriptor).elementDescriptor;
                    byte[] bTempData = (byte[]) oData[0];
                    Parcel ta = new Parcel(new ByteArrayInputStream(bTempData));
                    int outcodeA = -1;

                    // Reads the element the same way as the int case, using an 8-byte
                    // implementation length for a double.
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
                // Interval values are decoded into their text form; for example, a day-to-second
                // value prints as "d hh:mm:ss.fff".
                Parcel ta = new Parcel(new ByteArrayInputStream(bData));
                Parcel valueParcel;
                // A structured UDT leaves valueParcel null, so a non-null structured interval
                // element would fail when a field is read from it.
                if (argType.getUDTKind() == UDTKind.NonUDTKind)
                    valueParcel = ta;
                else
                    valueParcel = null;
                // For a null distinct element no id is resolved, and the parcel stays null. The
                // else branch below must therefore not skip on it, which the NonUDTKind check
                // ensures.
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
                    // The range code selects the field layout in the switch below. The precision
                    // splits into fractionNo = precision / 16 and qualifierNo = precision % 16;
                    // for example, 38 gives 2 and 6.
                    int Interval = ((TArray) arrayDescriptor).elementDescriptor
                            .getTypeInfo().getRange();
                    int precision = ((TArray) arrayDescriptor).elementDescriptor
                            .getTypeInfo().getPrecision();
                    int fractionNo = precision / 16;
                    int qualifierNo = precision % 16;

                    String dValue = "";

                    switch (Interval) {
                    case 0:
                    case 17:
                    case 34:
                    case 51:
                    case 68: {
                        // Single-field intervals are one signed 2-byte value.
                        short cShort = valueParcel.getShort();
                        dValue = "" + cShort;
                        break;
                    }
                    case 1: {
                        short cShort = valueParcel.getShort();
                        short cShort2 = valueParcel.getShort();
                        // Only the leading field keeps its sign; trailing fields print as absolute
                        // values padded to two digits, e.g. 3 and -7 give "3-07".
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
                        // Skips 2 trailing bytes after the three shorts, so that the element reads
                        // its full stored width.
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
                        // The field width counts the leading two digits, the point and the
                        // fraction digits, e.g. 6 fraction digits give a "%09.6f" field. With no
                        // fraction, the width is 2.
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
                        double aaa = cShort + (cInt / 1000000.00);

                        // Unlike the other cases, the field width here comes from fractionNo
                        // rather than a fixed two digits.
                        String precFormat = "%1$0" + fractionNo + "."
                                + qualifierNo + "f";

                        dValue = String.format(precFormat, new Double(aaa));
                        break;
                    }
                    default: {
                        // For an unknown range code, the stored bytes are skipped and the element
                        // raises SQL state 39001.
                        valueParcel.in.skip(((TArray) arrayDescriptor).elementDescriptor
                                .getTypeInfo().getDataSize());
                        throw new TeradataSqlException("39001",
                                "TD:3:Error 3 encountered.");
                    }
                    }

                    objects[index] = dValue;
                } else {
                    objects[index] = null;
                    // A null element still advances past its stored bytes when the data is read in
                    // place, so the parcel stays aligned.
                    if (argType.getUDTKind() == UDTKind.NonUDTKind) {
                        valueParcel.in.skip(((TArray) arrayDescriptor).elementDescriptor
                                .getTypeInfo().getDataSize());
                    }
                }
                break;
            }

            case PclNumber: {
                int exp[] = new int[1];
                // readNumberValue can report an exponent through exp; it is reset for each element
                // but not used afterwards.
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

            case PclPeriod:
                if (nullState == 1) {
                    // Period elements are decoded whole by the descriptor into a Struct; there is
                    // no distinct-UDT handling here.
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

            case PclUdt:
                if (nullState == 1) {
                    // UDT elements are handed to the descriptor's inputOnly without changing the
                    // UDT kind.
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
                    // The layout is 8 bytes of scaled seconds, then 1 byte of hour, 1 byte of
                    // minute and 2 bytes of zone, 12 bytes in all. The skip keeps the parcel
                    // positioned past the zone.
                    int second = (int) TDecimal.getDec(valueParcel, 8);
                    int hour = (valueParcel.getByteData(1))[0] & 0x000000ff;
                    int minute = (valueParcel.getByteData(1))[0] & 0x000000ff;
                    valueParcel.skipBytes(2);
                    // This changes the JVM-wide default zone to UTC, so the java.sql.Time value,
                    // and any later date conversion in this process, is interpreted in UTC.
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
                    // This decodes from the raw element bytes, not from valueParcel, so a distinct
                    // time's fetched value is not the one converted here.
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
                    // Seconds are scaled by 10^6. The fraction becomes nanos, e.g. 12345678 gives
                    // 345678 microseconds, or 345678000 ns. Year is 2 bytes little-endian,
                    // followed by month, day, hour and minute bytes.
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
                    // Must follow the constructor, because setNanos replaces the whole sub-second
                    // part of the millis computed by timeCalc.
                    theTimeStamp.setNanos((dec22 - dec22 / 1000000 * 1000000) * 1000);
                    objects[index] = theTimeStamp;
                    break;
                }
                if (argType.getUDTKind() == UDTKind.NonUDTKind)
                    valueParcel.skipBytes(12);
                objects[index] = null;
                break;
            }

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
                    // Same layout as the zoned timestamp but without the 2 zone bytes, 10 bytes in
                    // all.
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
                // Fixed and variable byte elements are parsed directly by their descriptors from
                // the fetched buffer.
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
                // Char elements pass the null state through, so the helper decides what a null
                // element becomes.
                objects[index] = getInputCharElementNDByFNC((byte[]) oData[0],
                        ((TArray) arrayDescriptor).elementDescriptor, nullState);
                break;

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
                            // On the native path, the distinct date arrives as an Integer rather
                            // than as bytes.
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
                    // A stored value of 0 maps to a fixed date built from the Joda-Time fields
                    // 1899, 11, 30.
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
                        // Years up to 1900 go through Calendar, in the default zone with its
                        // Julian/Gregorian cutover; later years use the ISO chronology in the
                        // current default zone.
                        if (year <= 1900) {
                            cal.clear();
                            cal.set(year, month - 1, day);
                            cal.set(Calendar.MILLISECOND, 0);
                            cal.set(Calendar.SECOND, 0);
                            cal.set(Calendar.MINUTE, 0);
                            // Calendar.HOUR is the 12-hour field; clear() has already zeroed the
                            // time, so this set changes nothing.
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

            case Pcldec:
                if (nullState == 1) {
                    byte[] bTempData = (byte[]) oData[0];
                    Parcel ta = new Parcel(new ByteArrayInputStream(bTempData));
                    BigDecimal decimal;
                    if (argType.getUDTKind() == UDTKind.DistinctUDTKind) {
                        int distinctId = ta.getInt();
                        // The implementation length for a distinct decimal comes from the
                        // element's size, not a fixed width.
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
                        // Like the int case, but with a 2-byte implementation length.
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
                        // Like the int case, but with the implementation length taken from
                        // UDFParmPassMem.CLongSz.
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
                        // Like the int case, but with a 1-byte implementation length.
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

            // Element types without a case leave their slot null.
            default:
                break;
            }
        }

        return convertToNDArray(objects);

    }

}
