/*
 * Converts SQL TIME values, with or without a time zone, between their byte encoding and Java
 * objects: either a java.sql.Time or a Struct that holds a Time and a Calendar. The constructor
 * chooses the mapping from the argument kind and fixes the encoded size. get decodes from a
 * Parcel. put writes straight to a Parcel, while toBytes returns JAV_TIME_SIZE bytes that
 * fromBytes decodes again through get. put and toBytes write a 4-byte little-endian count of
 * seconds times one million plus microseconds, then an hour byte and a minute byte, then, when the
 * kind has a zone, an offset-hour byte and an offset-minute byte. For Struct values the stored
 * clock fields are in UTC and the Calendar's zone supplies the offset.
 */
package com.pribedex.fnc.data;

import com.pribedex.fnc.JServer;
import com.pribedex.fnc.JavaMappingKind;
import com.pribedex.fnc.Parcel;
import com.pribedex.fnc.ServerThread;
import com.pribedex.fnc.Struct;
import com.pribedex.fnc.StructProvider;
import com.pribedex.fnc.UDFArg_t;
import com.pribedex.fnc.Validate;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Array;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TTime extends Base<Object>
{
    private static final long serialVersionUID = 1L;

    private static final Logger log = LoggerFactory.getLogger( TTime.class );

    /**
     * Evaluated once when the class loads, so changing the logger level later does not switch
     * tracing in this class on or off.
     */
    private static final boolean trace = log.isTraceEnabled( );

    //Length in bytes of the encoded time:
    /* seconds and fraction: 4
     * + hours:1
     * + minutes:1
     * + timezone hours: 1 (with timezone only)
     * + timezone minutes: 1 (with timezone only)
     */
    public final int JAV_TIME_SIZE;

    //Indicates whether values are mapped to a Struct of time and calendar.
    private boolean isZoneStruct;

    /**
     * The Struct mapping always uses 8 bytes, even when kind.getTimezone() is 0. Otherwise the
     * size follows the zone flag: 8 bytes when it is 1 and 6 bytes for any other value. cache is a
     * one-element array of the same element class as arrayClass.
     */
    public TTime( UDFArg_t kind )
    {
        super( kind, TTime.class );

        if (kind.getMappingKind( )==JavaMappingKind.Struct)
        {
            this.isZoneStruct = true;
            this.JAV_TIME_SIZE = 8;
            Object values[] = new Object[2];
            values[0] = new Time( 0 );
            values[1] = java.util.Calendar.getInstance( TimeZone.getDefault( ) );
            // The default Struct pairs the epoch-millisecond Time with a Calendar in the JVM's
            // default zone.
            this.DEFAULT_VALUE = new Struct(new StructProvider( this, values ) );
            this.arrayClass = Struct[].class;
            this.cache = Array.newInstance(Struct.class, 1);
        }
        else
        {
            this.isZoneStruct = false;
            if (kind.getTimezone( ) == 1)
            {
                this.JAV_TIME_SIZE = 8;
            }
            else
            {
                this.JAV_TIME_SIZE = 6;
            }
            this.DEFAULT_VALUE = new Time( 0 );
            this.arrayClass = Time[].class;
            this.cache = Array.newInstance(Time.class, 1);
        }
    }

    private void readObject( ObjectInputStream in ) throws IOException, ClassNotFoundException
    {
        in.defaultReadObject( );

        if (JServer.on_hybrid)
            this.fnc = ServerThread.getThreadFNCSecInt();
        else
            this.fnc = null;
    }

    private void writeObject( ObjectOutputStream out ) throws IOException
    {
        out.defaultWriteObject( );
    }

    public String dump( Object o )
    {
        throw new UnsupportedOperationException( );
    }

    @Override
    public Class<?> getJavaClass()
    {
        // Every mapping kind other than Object is treated as a Struct mapping. Anytype parameters
        // get Object or Object[]. K1 and K2 give the same array classes, K4 always gives Object[],
        // and any other kind throws.
        boolean isObject = (kindc.getMappingKind() == JavaMappingKind.Object);

        switch(kindc.getKind())
        {
            case K0:
                if (isObject)
                {
                    if (kindc.isAnytypeParam())
                    {
                        return Object.class;
                    }
                    else
                    {
                        return java.sql.Time.class;
                    }
                }
                else
                {
                    if (kindc.isAnytypeParam())
                    {
                        return Object.class;
                    }
                    else
                    {
                        return java.sql.Struct.class;
                    }
                }
            case K1:
            case K2:
                if (isObject)
                {
                    if (kindc.isAnytypeParam())
                    {
                        return Object[].class;
                    }
                    else
                    {
                        return java.sql.Time[].class;
                    }
                }
                else
                {
                    if (kindc.isAnytypeParam())
                    {
                        return Object[].class;
                    }
                    else
                    {
                        return java.sql.Struct[].class;
                    }
                }
            case K4:
                return Object[].class;
            default:
                throw new IllegalArgumentException("invalid kind: " + kindc.getKind( ));
        }
    }

    /**
     * secs_nanosecs is seconds scaled by one million plus microseconds, not nanoseconds. For
     * example, 12345678 gives secs 12 and milli 345, and the last three digits are dropped. The
     * result is epoch milliseconds for that clock time in the default zone.
     */
    public static long timeCalc(int hour, int minutes, int secs_nanosecs)
    {
        Calendar cal = Calendar.getInstance();
        int secs, milli;
        secs = secs_nanosecs/1000000;
        if (trace)
            log.trace("timeCalc secs = ({})", secs);
        milli = (secs_nanosecs-(secs*1000000))/1000;
        if (trace)
            log.trace("timeCalc milli = ({})", milli);
        // Year 0, month 0 and day 0 are set. A lenient Calendar rolls day 0 back into the previous
        // month, so the date lies long before the epoch and only the time-of-day fields carry
        // meaning. This set leaves MILLISECOND at its value from the current instant, so the
        // millisecond must be set next.
        cal.set(0, 0, 0, hour, minutes, secs);
        if (trace)
            log.trace("timeCalc hour/min/sec = ({})", cal.getTime().getTime());
        cal.set(cal.MILLISECOND, milli);
        if (trace)
            log.trace("timeCalc total = ({})", cal.getTime().getTime());
        return cal.getTime().getTime();
    }

    @Override
    public Object get( Parcel data )
            throws IOException, Exception
    {
        int dby;
        // dby holds seconds times one million plus microseconds, the same value put encodes. The
        // hour and minute bytes are read unsigned.
        dby = (int) TDecimal.getDec(data, 8);
        int hours = (data.getByteData(1))[0] & 0xff;
        int mins = (data.getByteData(1))[0] & 0xff;
        int timezone_hours = 0;
        int timezone_minutes = 0;
        if (kindc.getbaseMappingType() == null)
        {
            // The offset bytes are consumed only when the zone flag is 1. Without a base mapping
            // type they are kept as raw signed values.
            if (kindc.getTimezone() == 1)
            {
                timezone_hours = (short) (data.getByteData(1))[0];
                timezone_minutes = (short) (data.getByteData(1))[0];
            }
        }
        else
        {
            if (kindc.getTimezone() == 1)
            {
                // With a base mapping type, hour values above 16 are positive hours plus 16 and
                // values 1 to 15 are negated, so 21 becomes +5 and 5 becomes -5. The values 0 and
                // 16 are left unchanged for the zone-name step below.
                timezone_hours =  (short) (data.getByteData(1))[0];
                if (timezone_hours != 0 & timezone_hours != 16)
                {
                    if (timezone_hours > 16)
                        timezone_hours = timezone_hours - 16;
                    else if (timezone_hours < 16)
                        timezone_hours = -1 * timezone_hours;
                }
                timezone_minutes = (short) (data.getByteData(1))[0];
            }
        }

        // the time is built in the default time zone
        if (trace)
            log.trace (MessageFormat.format ("initialize time: hour = ({0}) minutes = ({1}) seconds = ({2})", hours, mins, dby));
        // For a plain Time, any offset bytes read above are discarded and the clock fields are
        // taken as local time in the default zone.
        long time = timeCalc(hours, mins, dby);
        Time ret = new Time(time);
        if ( !isZoneStruct )
        {
            return ret;
        }
        else
        {
            Object[] values = new Object[2];

            // %+02d counts the sign in the width, so hour +5 with 30 minutes gives GMT+5:30 and
            // hour -3 with 30 minutes gives GMT-3:30.
            String timeZone = null;
            //0 and 16 stand for a zero hour offset with negative and positive sign
            if(timezone_hours == 0)
                timeZone = String.format("GMT-00:%02d", timezone_minutes);
            else if(timezone_hours == 16)
                timeZone = String.format("GMT+00:%02d", timezone_minutes);
            else
                timeZone = String.format("GMT%+02d:%02d", timezone_hours, timezone_minutes);

            values[1] = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone(timeZone));
            // The stored clock fields are treated as UTC: they are formatted with +0000, parsed to
            // an instant and then read in the target zone. For example, a stored 10:00:00.250 with
            // zone GMT+5:30 gives cal fields of 15:30:00.
            String data_str = String.format("1970-01-01 %02d:%02d:%02d.%03d +0000",
                              hours, mins, (dby/1000000), ((dby%1000000)/1000));
            Date dt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z").parse(data_str);
            Time ts = new Time(dt.getTime());
            Calendar cal = Calendar.getInstance(java.util.TimeZone.getTimeZone(timeZone));
            cal.setTime(ts);

            //Pad the fraction with zeroes to six digits to keep the microseconds
            data_str = String.format("1970-01-01 %02d:%02d:%02d.%06d",
                                     cal.get(cal.HOUR_OF_DAY), cal.get(cal.MINUTE),
                                     cal.get(cal.SECOND), (dby%1000000));
            // Timestamp.valueOf reads the string in the default zone, so values[0] shows the
            // zone's wall-clock time when formatted locally, with millisecond precision.
            Timestamp timestamp = Timestamp.valueOf(data_str);
            values[0] = new Time(timestamp.getTime());
            return new Struct(new StructProvider(this, values));
        }
    }

    public void put( Parcel out, Object in )
    throws IOException, SQLException, Exception
    {
        // The class checks below compare exact classes, so a subclass of Time or Struct is
        // rejected with IllegalArgumentException.
        Validate.notNull( in );

        if (in.getClass() == Struct.class )
        {
            // Attribute 0 must be a Time and attribute 1 a Calendar; other types fail the casts.
            Object[] vals = ((Struct) in).getAttributes();
            Time jts = (Time) vals[0];
            java.util.Calendar cal = (java.util.Calendar) vals[1];
            int kind_timezone = kindc.getTimezone();
            // A GMT-based ID keeps only its suffix, so GMT+05:30 gives +05:30 and a plain GMT
            // gives an empty string.
            String timezone;

            //Build a java compatible timezone string
            //We strip any "GMT" characters
            //If there is no GMT prefix, it should be formatted as "+/-HH:MM"
            if (cal.getTimeZone().getID().startsWith("GMT"))
                timezone = cal.getTimeZone().getID().substring(3);
            else
            {
                // The raw offset leaves out daylight saving. For example, 19800000 ms becomes
                // 19800 s and gives +05:30, and -18000000 ms gives -05:00. A zero offset falls
                // into the else branch and gives -00:00.
                int offset = cal.getTimeZone().getRawOffset();
                if(offset > 0)
                {
                    offset = offset/1000;
                    timezone = String.format("+%02d:%02d", (offset/3600), (offset-(offset/3600)*3600)/60 );
                }
                else
                {
                    offset = -1*offset/1000;
                    timezone = String.format("-%02d:%02d", (offset/3600), (offset-(offset/3600)*3600)/60 );
                }
            }

            // The colon is removed to suit the Z pattern: +05:30 becomes +0530, and an empty
            // suffix becomes +0000.
            String zoneOffset = timezone.isEmpty() ? "+0000" : timezone.split(":")[0] + timezone.split(":")[1];

            // The Time's fields, read in the default zone, are taken as wall-clock time in the
            // Calendar's zone, parsed to an instant and read back in UTC. For example,
            // 15:30:00.250 with +0530 yields hours 10, minutes 0 and secNanoSecs 250000.
            Calendar utc = java.util.Calendar.getInstance();
            utc.setTime(jts);

            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z");
            Date date = formatter.parse(String.format("1970-01-01 %02d:%02d:%02d.%03d ", 
                                                      utc.get(utc.HOUR_OF_DAY), utc.get(utc.MINUTE), 
                                                      utc.get(utc.SECOND), utc.get(utc.MILLISECOND))+zoneOffset); 

            Calendar local_cal = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"));
            local_cal.setTime(date); 

            byte hours;
            byte mins;
            int secNanoSecs;
            byte timezoneHours = 0;
            byte timezoneMins = 0;

            hours = (byte) local_cal.get(local_cal.HOUR_OF_DAY);
            mins = (byte) local_cal.get(local_cal.MINUTE);
            // A Time carries only milliseconds, so the last three digits of the scaled seconds are
            // always zero.
            secNanoSecs = local_cal.get(local_cal.SECOND) * 1000000 + local_cal.get(local_cal.MILLISECOND) * 1000;
            if ( timezone != null && !("".equals(timezone)) )
            {

                // The zone string becomes the offset bytes: +05:30 gives hours 21 and minutes 30;
                // -05:30 gives 5 and 30; -00:00 gives 0; +00:00 gives 16. Minutes are never
                // signed. A string without exactly one colon leaves both bytes at 0.
                String[] timeArray = timezone.split(":");
                if( timeArray == null || timeArray.length != 2 )
                {
                    timezoneHours = 0;
                    timezoneMins = 0;
                }
                else
                {
                    int signFlag = 1;
                    int timezoneHoursLength = timeArray[0].length( );

                    int i;
                    // Leading spaces and plus signs are skipped. The loop stops at the first other
                    // character and keeps a minus sign in place, so parseInt sees the negative
                    // value.
                    for ( i=0; i < timezoneHoursLength; i++ )
                    {
                        if ( timeArray[0].charAt( i ) == ' ' || timeArray[0].charAt( i ) == '+' )
                            continue;
                        if ( timeArray[0].charAt( i ) == '-' )
                            signFlag = -1;
                        break;
                    }
                    timeArray[0] = timeArray[0].substring( i );

                    byte byTimezoneHours;
                    if ( timeArray[0] != null && !("".equals( timeArray[0] )) )
                    {
                        byTimezoneHours = (byte) Integer.parseInt( timeArray[0] );
                    }
                    else
                    {
                        byTimezoneHours = 0;
                    }
                    if ( timeArray[1] != null && !("".equals( timeArray[1] )) )
                    {
                        timezoneMins = (byte) Integer.parseInt ( timeArray[1] );
                    }
                    else
                    {
                        timezoneMins = 0;
                    }
                    if ( byTimezoneHours < 0 )
                        timezoneHours = (byte) (-1 * byTimezoneHours);
                    else if ( byTimezoneHours > 0 )
                        timezoneHours = (byte) (byTimezoneHours + 16);
                    else if ( signFlag == -1 )
                        timezoneHours = 0;
                    else
                        timezoneHours = 16;
                }
            }

            byte[] dst;
            // A zone flag of 0 gives 6 bytes and any other value gives 8, but the offset bytes are
            // written only when the flag is 1.
            if (kind_timezone == 0)
                dst = new byte[6];
            else
                dst = new byte[8];
            // The bytes go in least-significant first: 250000, which is 0x0003D090, is written as
            // 90 D0 03 00.
            for (int i = 0, s = 24; i < 4; i++, s-=8)
                dst[3-i] = (byte) (0xff & (secNanoSecs >> s));
            dst[4] = hours;
            dst[5] = mins;
            if (kind_timezone == 1)
            {
                dst[6] = timezoneHours;
                dst[7] = timezoneMins;
            }
            out.out.write(dst);
        }
        else if (in.getClass() == Time.class )
        {
            // A plain Time is encoded from its fields in the default zone, with no UTC conversion.
            Time jts = (Time) in;
            byte hours;
            byte mins;
            int secNanoSecs;
            int kind_timezone = kindc.getTimezone();
            if (trace)
                log.trace("putTime= {}", jts);
            Calendar cal = java.util.Calendar.getInstance();
            cal.setTime(jts);
            hours = (byte) cal.get(cal.HOUR_OF_DAY);
            mins = (byte) cal.get(cal.MINUTE);
            secNanoSecs = cal.get(cal.SECOND) * 1000000 + cal.get(cal.MILLISECOND) * 1000;
            byte[] dst;
            if (kind_timezone == 0)
                dst = new byte[6];
            else
                dst = new byte[8];
            for (int i = 0, s = 24; i < 4; i++, s-=8)
                dst[3-i] = (byte) (0xff & (secNanoSecs >> s));
            dst[4] = hours;
            dst[5] = mins;
            if (kind_timezone == 1)
            {
                // A zero offset is written as 0 without a base mapping type and as 16 with one;
                // get reads both as a zero offset.
                if (kindc.getbaseMappingType() == null)
                {
                    dst[6] = 0;
                }
                else
                {
                    dst[6] = 16;
                }
                dst[7] = 0;
            }
            out.out.write(dst);
        }
        else
            throw new IllegalArgumentException("Invalid Class");
    }

    @Override
    protected byte[] toBytes(Object in)
            throws IOException, SQLException, Exception
    {
        Validate.notNull( in );

        // The size comes from JAV_TIME_SIZE rather than the zone flag, unlike put. With the Struct
        // mapping and no zone, bytes 6 and 7 stay zero. The encoding below repeats put's logic, so
        // a change to one must be matched in the other.
        byte[] dst = new byte[this.JAV_TIME_SIZE];

        if (in.getClass() == Struct.class )
        {
            Object[] vals = ((Struct) in).getAttributes();
            Time jts = (Time) vals[0];
            java.util.Calendar cal = (java.util.Calendar) vals[1];
            int kind_timezone = kindc.getTimezone();
            String timezone;

            // Build a java compatible timezone string
            // We strip any "GMT" characters
            // If there is no GMT prefix, it should be formatted as "+/-HH:MM"
            if (cal.getTimeZone().getID().startsWith("GMT"))
                timezone = cal.getTimeZone().getID().substring(3);
            else
            {
                int offset = cal.getTimeZone().getRawOffset();
                if(offset > 0)
                {
                    offset = offset/1000;
                    timezone = String.format("+%02d:%02d", (offset/3600), (offset-(offset/3600)*3600)/60 );
                }
                else
                {
                    offset = -1*offset/1000;
                    timezone = String.format("-%02d:%02d", (offset/3600), (offset-(offset/3600)*3600)/60 );
                }
            }

            String zoneOffset = timezone.isEmpty() ? "+0000" : timezone.split(":")[0] + timezone.split(":")[1];

            Calendar utc = java.util.Calendar.getInstance();
            utc.setTime(jts);

            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z");
            Date date = formatter.parse(String.format("1970-01-01 %02d:%02d:%02d.%03d ", 
                                                      utc.get(utc.HOUR_OF_DAY), utc.get(utc.MINUTE), 
                                                      utc.get(utc.SECOND), utc.get(utc.MILLISECOND))+zoneOffset);

            Calendar local_cal = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"));
            local_cal.setTime(date); 

            byte hours;
            byte mins;
            int secNanoSecs;
            byte timezoneHours = 0;
            byte timezoneMins = 0;

            hours = (byte) local_cal.get(local_cal.HOUR_OF_DAY);
            mins = (byte) local_cal.get(local_cal.MINUTE);
            secNanoSecs = local_cal.get(local_cal.SECOND) * 1000000 + local_cal.get(local_cal.MILLISECOND) * 1000;
            if ( timezone != null && !("".equals(timezone)) )
            {

                String[]timeArray = timezone.split(":");
                if( timeArray == null || timeArray.length != 2 )
                {
                    timezoneHours = 0;
                    timezoneMins = 0;
                }
                else
                {
                    int signFlag = 1;
                    int timezoneHoursLength = timeArray[0].length( );

                    int i;
                    for ( i=0; i < timezoneHoursLength; i++ )
                    {
                        if ( timeArray[0].charAt( i ) == ' ' || timeArray[0].charAt( i ) == '+' )
                            continue;
                        if ( timeArray[0].charAt( i ) == '-' )
                            signFlag = -1;
                        break;
                    }
                    timeArray[0] = timeArray[0].substring( i );

                    byte byTimezoneHours;
                    if ( timeArray[0] != null && !("".equals( timeArray[0] )) )
                    {
                        byTimezoneHours = (byte) Integer.parseInt ( timeArray[0] );
                    }
                    else
                    {
                        byTimezoneHours = 0;
                    }
                    if (timeArray[1] != null && !("".equals( timeArray[1] )) )
                    {
                        timezoneMins = (byte) Integer.parseInt ( timeArray[1] );
                    }
                    else
                    {
                        timezoneMins = 0;
                    }
                    if ( byTimezoneHours < 0 )
                        timezoneHours = (byte) (-1 * byTimezoneHours);
                    else if ( byTimezoneHours > 0 )
                        timezoneHours = (byte) (byTimezoneHours + 16);
                    else if ( signFlag == -1 )
                        timezoneHours = 0;
                    else
                        timezoneHours = 16;
                }
            }

            // The same little-endian layout as put: bytes 0 to 3 hold the scaled seconds, from the
            // least significant byte upward.
            for (int i = 0, s = 24; i < 4; i++, s-=8)
                dst[3-i] = (byte) (0xff & (secNanoSecs >> s));
            dst[4] = hours;
            dst[5] = mins;
            if (kind_timezone == 1)
            {
                dst[6] = timezoneHours;
                dst[7] = timezoneMins;
            }
        }
        else if (in.getClass() == Time.class )
        {
            Time jts = (Time) in;
            byte hours;
            byte mins;
            int secNanoSecs;
            int kind_timezone = kindc.getTimezone();
            if (trace)
                log.trace("putTime= {}", jts);
            Calendar cal = java.util.Calendar.getInstance();
            cal.setTime(jts);
            hours = (byte) cal.get(cal.HOUR_OF_DAY);
            mins = (byte) cal.get(cal.MINUTE);
            secNanoSecs = cal.get(cal.SECOND) * 1000000 + cal.get(cal.MILLISECOND) * 1000;
            for (int i = 0, s = 24; i < 4; i++, s-=8)
                dst[3-i] = (byte) (0xff & (secNanoSecs >> s));
            dst[4] = hours;
            dst[5] = mins;
            if (kind_timezone == 1)
            {
                if (kindc.getbaseMappingType() == null)
                {
                    dst[6] = 0;
                }
                else
                {
                    dst[6] = 16;
                }
                dst[7] = 0;
            }
        }
        else
            throw new IllegalArgumentException("Invalid Class");

        return dst;
    }

    @Override
    protected Object fromBytes(byte[] bytes) throws Exception
    {
        // The byte count must equal JAV_TIME_SIZE. With the Struct mapping and no zone, 8 bytes
        // are accepted, although get reads the offset bytes only when the zone flag is 1.
        Validate.isTrue( bytes.length == this.JAV_TIME_SIZE );

        return get( new Parcel( new ByteArrayInputStream( bytes ) ) );
    }

    @Override
    protected boolean isNullable( )
    {
        return true;
    }

    public void output4udt (Parcel out, Object value, int indicatorIndex)
        throws IOException, SQLException, Exception
    {
        // A null value writes the inherited padz bytes in place of an encoded time; any other
        // value goes through put.
        if (value == null)
            out.out.write(this.padz);
        else
            put(out, value);
    }
}
