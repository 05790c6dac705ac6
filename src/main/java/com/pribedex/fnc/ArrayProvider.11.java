package com.pribedex.fnc;

import com.pribedex.fnc.data.DataType;
import com.pribedex.fnc.data.TArray;
import com.pribedex.fnc.value.DecimalValue;
import com.pribedex.fnc.value.NumberValue;
import com.pribedex.fnc.value.Value;
import java.io.IOException;
import java.io.Serializable;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.sql.Date;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Holds one array value and its type descriptor, reading it out one element per readRow call and
 * writing elements at a shared cursor, pos, that each write advances by exactly the bytes it
 * emitted.
 */
public class ArrayProvider implements Serializable
{
    private DataType arrayDescriptor = null;
    private Object arrayValue = null;
    private transient FNCSecInt fnc = null;

    protected ByteBuffer buffer;
    private transient int handle;
    private int pos = 0;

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
     * Reads one element into values, with values[0] taking the index and values[1] the element;
     * returns false once pos reaches the limit or when values does not hold exactly two entries.
     */
    public boolean readRow(Value[] values) throws Abort, SemaphoreError,
            IOException
    {
        short length = 0;
        if (buffer.limit() <= pos)
        {
            return false;
        }
        // The buffer position is restored from pos on each call, so reads made through the buffer
        // between calls do not shift where the next element starts.
        buffer.position(pos);

        ((TArray) arrayDescriptor).elementDescriptor.getTypeInfo();

        ArgType elementType = ((TArray) arrayDescriptor).elementDescriptor
                .getTypeInfo().getType();

        // This check runs after the position is set but before anything is read, so a wrong-length
        // array leaves pos unchanged.
        if (values.length != 2)
        {
            return false;
        }
        
        values[0].setNull(false);
        values[0].read(buffer);
        // The index is read first, and pos is synced from the buffer because its encoded width is
        // known only to values[0].
        pos = buffer.position();

        // A single flag byte follows the index, and only the value 1 means null; any other byte
        // counts as not null.
        byte isNull = buffer.get();
        pos++;

        boolean bNull = (isNull == 1);
        values[1].setNull(bNull);

        // The length chosen here is only used to advance pos afterwards; values[1].read does the
        // actual decoding.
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
            // Intervals, dates, times and timestamps are all advanced by 4 bytes here, whatever
            // size the element reader consumes.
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
            // Number and decimal elements carry a two-byte length prefix, which is counted into
            // pos separately from the payload.
            length = buffer.getShort();
            pos = pos + 2;
            break;
        case PclcharFix:
        case PclbyteFix:
        case PclcharVar:
        case PclbyteVar:
        {
            // For null character and byte elements the length prefix and payload are never read,
            // so pos stays just after the null flag.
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
            // The length of a period or UDT is peeked and the position rewound, so values[1].read
            // sees the prefix itself; the two bytes are added to pos after the read.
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
     * Writes one element at pos as a null flag byte, with 1 meaning null and 0 not null, followed
     * by its encoding; on null a zero placeholder is written instead of the value.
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
            // The flag byte plus fixedLength are added, so fixedLength has to match the 4 bytes
            // written above or later elements will be misplaced.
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
                case 1:
                {
                    arr = new byte[4];
                    String val1 = intervalVal.substring(0, intervalVal
                            .lastIndexOf('-'));
                    // The sign of the leading field is carried onto the trailing field, so for
                    // example "-3-05" stores -3 and -5.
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
                    // The seconds field is scaled to microseconds and rounded, so "12.5" is stored
                    // as 12500000.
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
                    // In this layout the microseconds come first and the larger units after them.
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
                        val = (int) (val * -1);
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
                case 85:
                {
                    arr = new byte[6];
                    if (intervalVal.indexOf('.') >= 0)
                    {
                        double val1 = Double.parseDouble(intervalVal);
                        // The seconds are split into a whole part and a microsecond part; for
                        // example, 3.25 becomes 3 and 250000, with the fraction truncated through
                        // the long cast.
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

                // An unmatched range code leaves arr null, and put then throws before pos is
                // advanced.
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

            // In the null case 8 placeholder bytes are written but pos is not advanced, and the
            // next element is written starting at this same pos.
            if (objectBytes == null)
            {
                destBuffer.put((byte) 1);
                destBuffer.putDouble(Double.valueOf(0.0));
            }
            else
            {
                destBuffer.put((byte) 0);
                byte[] arr = null;
                if (objectBytes.getClass() == Struct.class)
                {
                    arr = new byte[10];
                    Object[] oArr = ((Struct) objectBytes).getAttributes();
                    java.sql.Timestamp timestamp = (java.sql.Timestamp) oArr[0];

                    Calendar cal = Calendar.getInstance();
                    // Struct attributes are read in UTC, while bare Timestamp values use the
                    // default time zone.
                    cal.setTimeZone(TimeZone.getTimeZone("UTC"));
                    cal.setTime(timestamp);
                    short year = (short) cal.get(Calendar.YEAR);
                    byte month = (byte) (cal.get(Calendar.MONTH) + 1);
                    byte day = (byte) cal.get(Calendar.DAY_OF_MONTH);
                    byte hour = (byte) cal.get(Calendar.HOUR_OF_DAY);
                    byte minute = (byte) cal.get(Calendar.MINUTE);
                    // Seconds and the fraction are combined into microseconds; for example, 5 s
                    // and 250000000 ns give 5250000, stored low byte first in arr[0..3].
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
                // If the object is neither a Struct nor a Timestamp, arr stays null and put throws
                // here.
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
                    // Only millisecond precision is kept here; for example, 7.123 s becomes
                    // 7123000 microseconds.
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
                    // This exception is thrown after the not-null flag has already been written to
                    // the buffer.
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
                Calendar cal = Calendar.getInstance();
                // HOUR is cleared rather than HOUR_OF_DAY; only year, month and day go into the
                // value, as (year-1900)*10000 + month*100 + day, so 2001-03-04 becomes 1010304.
                cal.setTime((Date) objectBytes);
                cal.set(Calendar.MILLISECOND, 0);
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.HOUR, 0);
                destBuffer.putInt((cal.get(Calendar.YEAR) - 1900) * 10000
                        + (cal.get(Calendar.MONTH) + 1) * 100
                        + cal.get(Calendar.DAY_OF_MONTH));
                // pos is advanced only on the non-null path, so a null date leaves pos at the flag
                // byte.
                pos++;
                pos += 4;
            }
            break;

        }
        case PclNumber:
        {
            BigDecimal numparm = (BigDecimal) objectBytes;
            destBuffer.position(pos);
            destBuffer.put((byte) (objectBytes == null ? 1 : 0));
            // Number elements always take a fixed slot of 24 bytes after a two-byte length prefix,
            // whatever the value, so pos advances by 1 + 2 + 24.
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
            BigDecimal decparm = (BigDecimal) objectBytes;
            destBuffer.position(pos);
            destBuffer.put((byte) (objectBytes == null ? 1 : 0));

            UDFArg_t arg = ((TArray) arrayDescriptor).elementDescriptor
                    .getTypeInfo();

            // The declared length is written as the prefix and also sizes the encoding, so it has
            // to match what DecimalValue.write emits.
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
            Struct structVal = (Struct) objectBytes;

            byte[] val;
            int valLength;

            if (objectBytes == null)
            {
                destBuffer.put((byte) 1);
                // A null UDT or period writes a 4-byte zero payload with a prefix of 4, keeping
                // the same prefix-plus-payload shape as a non-null one.
                destBuffer.putShort((short) 4);
                destBuffer.putInt(Integer.valueOf(0));
                // This sets the limit to its current value, so the limit does not change.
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
     * Writes count + 1 as a 4-byte header at pos and then encodes objectArray as a single element,
     * always returning true.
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

}
