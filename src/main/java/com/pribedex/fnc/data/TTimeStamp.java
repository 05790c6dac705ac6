/*
 * Converts SQL timestamp values between a binary parcel record and Java values, either a
 * java.sql.Timestamp or a Struct that pairs a Timestamp with a zone Calendar. The constructor uses
 * the argument's mapping kind and time zone flag to set the record size (10 bytes, or 12 when zone
 * bytes are carried), the default value and the array class. get decodes one record from a parcel.
 * put writes a record straight to the parcel, and toBytes builds the same bytes in memory.
 * fromBytes sends a byte array back through get. In the layout that put and toBytes write, bytes
 * 0-3 hold whole seconds times one million plus microseconds, bytes 4-5 the year, then month, day,
 * hour and minute, and optionally zone hour and zone minute.
 */
package com.pribedex.fnc.data;

import com.pribedex.fnc.JServer;
import com.pribedex.fnc.JavaMappingKind;
import com.pribedex.fnc.Parcel;
import com.pribedex.fnc.ServerThread;
import com.pribedex.fnc.Struct;
import com.pribedex.fnc.StructProvider;
import com.pribedex.fnc.TeradataSqlException;
import com.pribedex.fnc.UDFArg_t;
import com.pribedex.fnc.UdfType;
import com.pribedex.fnc.Validate;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Array;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Each instance is configured once from its kindc descriptor, which then drives record size, Java
 * mapping and zone encoding in every method.
 */
public class TTimeStamp
        extends Base<Object>
{
    private static final long serialVersionUID = 1L;

    /**
     * Record length in bytes: 12 for Struct mapping or when the time zone flag is 1, otherwise 10.
     * fromBytes requires exactly this length, and an output-only get skips exactly this many
     * bytes.
     */
    public final int JAV_TIMESTAMP_SIZE ;
    /**
     * True only for Struct mapping; it makes get return a zone-adjusted Struct instead of a plain
     * Timestamp.
     */
    private boolean isZoneStruct;
    /**
     * Microsecond part of the seconds field, overwritten by each non-Struct get before it is
     * scaled into the Timestamp's nanos.
     */
    private int nanos;

    public TTimeStamp(UDFArg_t kindc)
    {
        super(kindc,TTimeStamp.class);
        // Struct mapping always reserves the two zone bytes, whatever the time zone flag says.
        if(kindc.getMappingKind() == JavaMappingKind.Struct)
        {
            isZoneStruct = true;
            JAV_TIMESTAMP_SIZE = 12;
            invalidBytes = new byte[JAV_TIMESTAMP_SIZE];
            // The Struct default pairs the epoch with a Calendar in the JVM default zone at
            // construction time; put and toBytes compare values against it with equals to detect
            // an untouched output.
            DEFAULT_VALUE = new Struct(new StructProvider(this, new Object[]{new Timestamp(0), Calendar.getInstance(TimeZone.getDefault())}));
            arrayClass = Struct[].class;
            cache = Array.newInstance(Struct.class, 1);
        } else
        {
            isZoneStruct = false;
            // Without Struct mapping, the zone bytes exist only when the time zone flag is 1.
            if(kindc.getTimezone() == 1)
            {
                JAV_TIMESTAMP_SIZE = 12;
                invalidBytes = new byte[JAV_TIMESTAMP_SIZE];
            } else {
                JAV_TIMESTAMP_SIZE = 10;
                invalidBytes = new byte[JAV_TIMESTAMP_SIZE];
            }
            DEFAULT_VALUE = new Timestamp(0);
            arrayClass = Timestamp[].class;
            cache = Array.newInstance(Timestamp.class, 1);
        }
        // Marks the placeholder record by setting both year bytes to 0xFF, which get would read as
        // year 65535; all other bytes stay zero.
        invalidBytes[4] = (byte)0xFF;
        invalidBytes[5] = (byte)0xFF;
    }

    /**
     * Rebinds fnc to the current server thread when running hybrid, otherwise clears it,
     * since fnc is not restored from the serialized form.
     */
    private void readObject(ObjectInputStream in)throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();
        if (JServer.on_hybrid)
            fnc = ServerThread.getThreadFNCSecInt();
        else
            fnc = null;

    }

    private void writeObject(ObjectOutputStream out) throws IOException
    {
        out.defaultWriteObject();
    }

    public String dump(Object value)
    {
        throw new UnsupportedOperationException();
    }

    public Class<?> getJavaClass()
    {
        // Any mapping other than Object reports java.sql.Struct types, and anytype parameters
        // widen to Object or Object[] under either mapping.
        boolean objectMapping = kindc.getMappingKind() == JavaMappingKind.Object;
        switch (kindc.getKind())
        {
            case K0:
                if (objectMapping)
                {
                    if (kindc.isAnytypeParam())
                        return Object.class;
                    return Timestamp.class;
                }
                if (kindc.isAnytypeParam())
                    return Object.class;
                return java.sql.Struct.class;
            // K1 and K2 share the array form, while K4 is Object[] regardless of mapping.
            case K1:
            case K2:
                if (objectMapping)
                {
                    if (kindc.isAnytypeParam())
                        return Object[].class;
                    return Timestamp[].class;
                }
                if (kindc.isAnytypeParam())
                    return Object[].class;
                return java.sql.Struct[].class;
            case K4:
                return Object[].class;
            default:
                throw new IllegalArgumentException("invalid kind: " + kindc.getKind());
        }
    }

    /**
     * Turns timestamp fields into epoch milliseconds using a Calendar in the JVM default zone. ss
     * is whole seconds times one million plus microseconds, so ss = 12345678 gives 12 seconds and
     * 345 milliseconds, and the sub-millisecond part is dropped. MM is 1-based and is converted to
     * Calendar's 0-based month.
     */
    public static long timeCalc(int yy, int MM, int dd, int HH, int mm, int ss, int SSS)
    {
        java.util.Calendar c = java.util.Calendar.getInstance();

            int Secs = ss / 1000000;
            if(trace){
                log.trace("timeCalc secs = ({})",Secs);
            }
            int milli = (ss - (Secs * 1000000)) / 1000;
            if(trace){
                log.trace("timeCalc milli = ({})",milli);
            }
            c.set(yy,MM - 1 ,dd ,HH ,mm ,Secs);
            c.set(java.util.Calendar.MILLISECOND,milli);
            if(trace){
                log.trace("timeCalc total = ({})",c.getTime().getTime());
            }
            // This nanos value only feeds the trace; the returned value carries millisecond
            // precision.
            int nanos = ss - (Secs* 1000000);
            if(trace){
                log.trace(MessageFormat.format("timeCalc nanos ({0})=({1})-({2})-({3})", nanos, ss, Secs*1000000, milli*1000));
            }
            return  c.getTime().getTime();
    }

    
    
    public Object get(Parcel prcl) throws java.io.IOException, Exception
    {
        int yy   = 0;
        int MM  = 0;
        int dd    = 0;
        int HH   = 0;
        int mm = 0;
        int Secs = 0;
        short lzn = 0;
        short rzn = 0;
        // Output-only arguments carry no input value, so the record is consumed unread and the
        // default value is returned in its place.
        if (this.kindc.isOutputOnly())
        {
            prcl.skipBytes(JAV_TIMESTAMP_SIZE);
            return DEFAULT_VALUE;
        }
        java.sql.Timestamp    ts =  null;
        long        ms = -1;

        // Seconds field: whole seconds times one million plus microseconds, the same value put
        // stores in bytes 0-3.
        long        rddl = TDecimal.getDec(prcl,8);
        Secs    = (int)rddl;

        byte[] yearBytes = prcl.getByteData(2);
        yy      = ((yearBytes[0] & 0x00FF)<<0)
                + ((yearBytes[1] & 0x00FF)<<8);
// month start with 1
        MM     = 0xFF&prcl.getByteData(1)[0];
// day start with 1
        dd      = 0xFF&prcl.getByteData(1)[0];
// hour start with 0
        HH     = 0xFF&prcl.getByteData(1)[0];
        mm = 0xFF&prcl.getByteData(1)[0];

        // the zone hour byte is read signed
        if(kindc.getbaseMappingType() == null )
        {
            if(kindc.getTimezone() == 1)
            {
                lzn = (short)prcl.getByteData(1)[0];
                rzn = (short)prcl.getByteData(1)[0];
            }
        } else
        {
            // With a base mapping type, the zone hour uses an offset-by-16 code: 16 is +00, 0 is
            // -00, codes above 16 are positive hours (21 gives +5) and 1 to 15 are negative hours
            // (8 gives -8). The minute byte is read unsigned.
            if(kindc.getTimezone() == 1)
            {
                lzn = (short)prcl.getByteData(1)[0];
                if(lzn != 0 && lzn != 16)
                {
                    if (lzn > 16) lzn = (short)(lzn - 16);
                    else if(lzn < 16) lzn = (short)(-1 * lzn);
                }
                rzn = (short)(0xFF&prcl.getByteData(1)[0]);
            }
        }

        // Sets the JVM-wide default zone to UTC, so the Calendar in timeCalc and the later
        // Timestamp.valueOf read the fields as UTC. This also changes the default zone for every
        // other user in the process.
        TimeZone.setDefault(java.util.TimeZone.getTimeZone("UTC"));
        if(trace){
            String traceStr=MessageFormat.format("init timestamp() year = ({0}) month = ({1}) day = ({2}) hour = ({3}) minute = ({4})seconds = ({5})",
                yy, MM, dd, HH,mm,Secs);
            log.trace(traceStr);
        }
        ms = timeCalc(yy, MM, dd, HH, mm, Secs, nanos);
        ts = new java.sql.Timestamp( ms );
        if(!this.isZoneStruct)
        {   
             // Replaces the millisecond fraction from timeCalc with full microsecond precision:
             // Secs = 12345678 gives nanos 345678 and Timestamp nanos 345678000.
             nanos = Secs - (Secs / 1000000) * 1000000;
             ts.setNanos( nanos * 1000 );
             
             if(trace){
                log.trace("Timestamp init = ({})", Secs);
             }

             if(trace){
                log.trace("sql.Timestamp: {}",ts);
             }
             return ts;
        } else{
            // Struct path: parses the stored fields as a UTC instant, then re-reads that instant
            // in the record's zone, so the returned Timestamp holds that zone's local wall-clock
            // fields.
            SimpleDateFormat sdfFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z");
            int sec = Secs / 1000000;
            int microsec = Secs %1000000;
            int msec = microsec / 1000;

            Date date = sdfFormat.parse(String.format("%04d-%02d-%02d %02d:%02d:%02d.%03d +0000", yy, MM, dd, HH, mm, sec, msec));
            java.sql.Timestamp currentTs =new java.sql.Timestamp(date.getTime());
            String strZone;
            // Zero hour codes need an explicit sign because %+d cannot print -00 or +00; other
            // codes give IDs such as GMT+5:30 or GMT-8:00.
            if (lzn == 0)
            {
                strZone = String.format("GMT-00:%02d", rzn);
            } else if (lzn == 16)
            {
                strZone = String.format("GMT+00:%02d", rzn);
            } else
            {
                strZone = String.format("GMT%+02d:%02d", lzn, rzn);
            }
            Calendar calZone = Calendar.getInstance(TimeZone.getTimeZone(strZone));
            calZone.setTime(currentTs);
            // Example: a stored 2020-01-01 10:00:00 with zone +05:30 gives a Timestamp of
            // 2020-01-01 15:30:00 plus a Calendar in that zone. The microseconds come from the raw
            // field, not from the calendar.
            return new Struct(new StructProvider(this, new Object[]{java.sql.Timestamp.valueOf(String.format("%04d-%02d-%02d %02d:%02d:%02d.%06d", calZone.get(Calendar.YEAR), calZone.get(Calendar.MONTH)+1,calZone.get(Calendar.DATE),calZone.get(Calendar.HOUR_OF_DAY), calZone.get(Calendar.MINUTE), calZone.get(Calendar.SECOND),microsec)), Calendar.getInstance(TimeZone.getTimeZone(strZone))}));
        }
    }

    /**
     * Writes one record straight to the parcel; the array length here follows the time zone flag
     * rather than JAV_TIMESTAMP_SIZE.
     */
    public void put(Parcel prcl, Object val)
    throws java.io.IOException, SQLException, Exception
    {
        Validate.notNull( val );
        // An untouched output-only default is written as the invalidBytes marker. Inside a table
        // function (fnc bound and the frame type MgcTTUDFTblFnc), the default falls through and is
        // encoded like any other value.
        if(val.equals(DEFAULT_VALUE) && this.kindc.isOutputOnly())
        {
            if(this.fnc == null)
            {
                prcl.out.write(this.invalidBytes);
                return;
            } else
            {
                if(fnc.getUdf().getEVLOpnFrameOp_udftype() != UdfType.MgcTTUDFTblFnc)
                {
                     prcl.out.write(this.invalidBytes);
                     return;
                }
            }
        }
        // The Timestamp's wall-clock fields are taken as local time in the Calendar's zone and
        // converted to UTC before encoding.
        if(val.getClass() == Struct.class)
        {
            Object attrs[] = ((Struct)val).getAttributes();
            int timezone = kindc.getTimezone();
            Timestamp currentTime= (Timestamp)attrs[0];
            Calendar currentCal = (Calendar)attrs[1];
            String strOffset = "";
            // Custom GMT IDs already carry the offset text, so GMT+05:30 gives +05:30. Other zones
            // fall back to the raw offset, which excludes daylight saving.
            if(currentCal.getTimeZone().getID().startsWith("GMT") && currentCal.getTimeZone().getID().length() > 3)
                strOffset = currentCal.getTimeZone().getID().substring(3);
            else
            {
                int offsetInMss = currentCal.getTimeZone().getRawOffset();
                 // Example: 19800000 ms is 19800 s, so 5 hours and (19800 - 18000) / 60 = 30
                 // minutes, giving +05:30. A zero offset takes the else branch and becomes -00:00.
                 if(offsetInMss > 0) {
                     int offsetHrs = offsetInMss / 1000;
                     int offsetMins = offsetInMss / 1000;
                     offsetHrs = offsetHrs / 3600;
                     offsetMins =(offsetMins - (offsetHrs * 3600)) / 60;
                     strOffset = String.format("+%02d:%02d", offsetHrs, offsetMins);
                 } else {
                     int offsetHrs = offsetInMss * -1;
                     offsetHrs /= 1000;
                     int offsetMins = offsetHrs;
                      offsetHrs = offsetHrs / 3600;
                      offsetMins = (offsetMins - (offsetHrs * 3600)) / 60;
                      strOffset = String.format("-%02d:%02d", offsetHrs, offsetMins);
                 }
            }
            String offsetArr[] =  strOffset.split(":");
            // Drops the colon so the offset takes the +0530 form that the Z pattern parses below.
            String formattedOffset = offsetArr[0] + offsetArr[1];
            Calendar cal=Calendar.getInstance();
            // Fields are read in the JVM default zone and then reinterpreted at the Struct's
            // offset.
            cal.setTime(currentTime);
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z");
            String formatted = String.format("%04d-%02d-%02d %02d:%02d:%02d.%03d ",
                        cal.get(Calendar.YEAR), cal.get(Calendar.MONTH)+1,
                        cal.get(Calendar.DATE),cal.get(Calendar.HOUR_OF_DAY),
                        cal.get(Calendar.MINUTE),
                        cal.get(Calendar.SECOND),
                        cal.get(Calendar.MILLISECOND) );
            
            // Example: a wall time of 15:30:00.000 with +0530 parses to the instant 10:00:00 UTC,
            // which newCal then splits into fields.
            Date date = fmt.parse(formatted + formattedOffset);
            TimeZone utc=TimeZone.getTimeZone("UTC");
            Calendar newCal=Calendar.getInstance(utc);
            newCal.setTime(date);
            short year =  (short)newCal.get(Calendar.YEAR);
            byte month = (byte)(newCal.get(Calendar.MONTH) + 1);
            byte date_day = (byte)newCal.get(Calendar.DATE);
            byte hour = (byte)newCal.get(Calendar.HOUR_OF_DAY);
            byte minutes = (byte)newCal.get(Calendar.MINUTE);
            int secs = newCal.get(Calendar.SECOND) * 1000000;
            // Only whole seconds come from the calendar; the fraction is the Timestamp's nanos cut
            // to microseconds, so 12 s and 345678900 ns give 12345678.
            secs += (currentTime.getNanos() / 1000);
            byte lzn = 0;
            byte rzn = 0;
            // Encodes the zone with the same offset-by-16 code that get decodes: -08 becomes 8,
            // +05 becomes 21, +00 becomes 16, -00 stays 0, and rzn keeps the minutes.
            if(strOffset!=null && !strOffset.equals(""))
            {
                offsetArr = strOffset.split(":");
                if(offsetArr!=null && offsetArr.length ==2)
                {
                    byte sign = 1;
                    int len = offsetArr[0].length();
                    int i;
                    // skip leading blanks and '+'; a '-' stays part of the hour
                    for(i=0;i<len;i++)
                    {
                        if (offsetArr[0].charAt(i) == ' ' || offsetArr[0].charAt(i) == '+' ) { continue;} 
			else if (offsetArr[0].charAt(i) == '-') {sign = -1;}
			break;
                    }
                     offsetArr[0] = offsetArr[0].substring(i);
                    if(offsetArr[0]!=null && !offsetArr[0].equals("")) lzn = (byte)Integer.parseInt(offsetArr[0]);
                    if(offsetArr[1]!=null && !offsetArr[1].equals("")) rzn = (byte)Integer.parseInt(offsetArr[1]);
                    if(lzn<0)
                    {
                        lzn = (byte)(lzn * (-1));
                    } else if (lzn > 0) {lzn = (byte)(lzn + 16);
                    } else { 
							if(sign == -1) {lzn = 0; }
							else { lzn = 16;}
						   }
                }
            } 
            byte []data_tm = null;
            // A zero time zone flag gives a 10-byte record, so lzn and rzn are computed but not
            // written.
            if (timezone == 0) {
		data_tm =new byte[10] ;
            } else {
                    data_tm =new byte[12] ;
            }
            int idx = 0;
            // ix = 24 puts the top byte of secs into byte 3, down to ix = 0 putting the low byte
            // into byte 0.
            for(int ix = 24; ix >= 0; ix -= 8)
                data_tm[3-idx++]  = (byte)(0xFF&(secs>>ix));
            data_tm[5] = (byte)(0xFF&(year>>8));
            data_tm[4] = (byte)(0xFF&year);
            data_tm[6]  = month;
            data_tm[7]  = date_day;
            data_tm[8]  = hour;
            data_tm[9]  = minutes;
            // zone bytes only when the time zone field is present
            if (timezone == 1) {
                data_tm[10] = lzn;
                data_tm[11] = rzn;
            }

            prcl.out.write(data_tm);
        }else if(val.getClass() == Timestamp.class)
        {
            // Plain Timestamps are encoded from their default-zone wall-clock fields with no zone
            // conversion.
            int timezone = kindc.getTimezone();
            
            Timestamp currentTime= (Timestamp)val;
            if(trace){
                log.trace("putTimestamp= {}", currentTime);
            }
            Calendar cal = Calendar.getInstance();
            cal.setTime(currentTime);
            short year =  (short)cal.get(Calendar.YEAR);
            byte month = (byte)(cal.get(Calendar.MONTH) + 1);
            byte date = (byte)cal.get(Calendar.DATE);
            byte hour = (byte)cal.get(Calendar.HOUR_OF_DAY);
            byte minutes = (byte)cal.get(Calendar.MINUTE);
            int secs = cal.get(Calendar.SECOND) * 1000000;
            secs += (currentTime.getNanos() / 1000);
            byte []data_tm = null;
            if (timezone == 0) {
		data_tm =new byte[10] ;
            } else {
                    data_tm =new byte[12] ;
            }

            int idx = 0;
            for(int ix = 24; ix >= 0; ix -= 8)
                data_tm[3-idx++]  = (byte)(0xFF&(secs>>ix));
            data_tm[5] = (byte)(0xFF&(year>>8));
            data_tm[4] = (byte)(0xFF&year);
            data_tm[6]  = month;
            data_tm[7]  = date;
            data_tm[8]  = hour;
            data_tm[9]  = minutes;
            // zone bytes only when the time zone field is present
            if (timezone == 1) {
                // The zone is written as +00: a raw 0 without a base mapping type, or code 16 in
                // the offset-by-16 scheme with one.
                if(kindc.getbaseMappingType() == null)
                    data_tm[10] = 0;
                else
                    data_tm[10] = (byte)16;
                data_tm[11] = 0;
            }
            prcl.out.write(data_tm);
        }else{
            throw new IllegalArgumentException("Invalid Class");
        }


    }

    /**
     * Builds the same record as put, but in an array of JAV_TIMESTAMP_SIZE bytes. With Struct
     * mapping and a zero time zone flag, the last two bytes stay zero.
     */
    protected byte[] toBytes(Object val)
    throws java.io.IOException, SQLException, Exception
    {
        Validate.notNull( val );
        // Same marker rule as put; the shared invalidBytes array itself is returned, not a copy.
        if(val.equals(DEFAULT_VALUE) && this.kindc.isOutputOnly())
        {
            if(this.fnc == null)
                return invalidBytes;
            else
            {
                if(fnc.getUdf().getEVLOpnFrameOp_udftype() != UdfType.MgcTTUDFTblFnc)
                     return invalidBytes;
            }
        }
        byte []data_tm = new byte[JAV_TIMESTAMP_SIZE] ;

        if(val.getClass() == Struct.class)
        {
            Object attrs[] = ((Struct)val).getAttributes();
            int timezone = kindc.getTimezone();
            Timestamp currentTime= (Timestamp)attrs[0];
            Calendar currentCal = (Calendar)attrs[1];
            String strOffset = "";
            if(currentCal.getTimeZone().getID().startsWith("GMT") && currentCal.getTimeZone().getID().length() > 3)
                strOffset = currentCal.getTimeZone().getID().substring(3);
            else
            {
                int offsetInMss = currentCal.getTimeZone().getRawOffset();
                 if(offsetInMss > 0) {
                     int offsetHrs = offsetInMss / 1000;
                     int offsetMins = offsetInMss / 1000;
                     offsetHrs = offsetHrs / 3600;
                     offsetMins =(offsetMins - (offsetHrs * 3600)) / 60;
                     strOffset = String.format("+%02d:%02d", offsetHrs, offsetMins);
                 } else {
                     int offsetHrs = offsetInMss * -1;
                     offsetHrs /= 1000;
                     int offsetMins = offsetHrs;
                      offsetHrs = offsetHrs / 3600;
                      offsetMins = (offsetMins - (offsetHrs * 3600)) / 60;
                      strOffset = String.format("-%02d:%02d", offsetHrs, offsetMins);
                 }
            }
            String offsetArr[] =  strOffset.split(":");
            String formattedOffset = offsetArr[0] + offsetArr[1];
            Calendar cal=Calendar.getInstance();
            cal.setTime(currentTime);
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z");
            String formatted = String.format("%04d-%02d-%02d %02d:%02d:%02d.%03d ",
                        cal.get(Calendar.YEAR), cal.get(Calendar.MONTH)+1,
                        cal.get(Calendar.DATE),cal.get(Calendar.HOUR_OF_DAY),
                        cal.get(Calendar.MINUTE),
                        cal.get(Calendar.SECOND),
                        cal.get(Calendar.MILLISECOND) );
            
            Date date = fmt.parse(formatted + formattedOffset);
            TimeZone utc=TimeZone.getTimeZone("UTC");
            Calendar newCal=Calendar.getInstance(utc);
            newCal.setTime(date);
            short year =  (short)newCal.get(Calendar.YEAR);
            byte month = (byte)(newCal.get(Calendar.MONTH) + 1);
            byte date_day = (byte)newCal.get(Calendar.DATE);
            byte hour = (byte)newCal.get(Calendar.HOUR_OF_DAY);
            byte minutes = (byte)newCal.get(Calendar.MINUTE);
            int secs = newCal.get(Calendar.SECOND) * 1000000;
            secs += (currentTime.getNanos() / 1000);
            byte lzn = 0;
            byte rzn = 0;
            if(strOffset!=null && !strOffset.equals(""))
            {
                offsetArr = strOffset.split(":");
                if(offsetArr!=null && offsetArr.length ==2)
                {
                    byte sign = 1;
                    int len = offsetArr[0].length();
                    int i;
                    // skip leading blanks and '+'; a '-' stays part of the hour
                    for(i=0;i<len;i++)
                    {
                        if (offsetArr[0].charAt(i) == ' ' || offsetArr[0].charAt(i) == '+' ) { continue;} 
			else if (offsetArr[0].charAt(i) == '-') {sign = -1;}
			break;
                    }
                     offsetArr[0] = offsetArr[0].substring(i);
                    if(offsetArr[0]!=null && !offsetArr[0].equals("")) lzn = (byte)Integer.parseInt(offsetArr[0]);
                    if(offsetArr[1]!=null && !offsetArr[1].equals("")) rzn = (byte)Integer.parseInt(offsetArr[1]);
                    if(lzn<0)
                    {
                        lzn = (byte)(lzn * (-1));
                    } else if (lzn > 0) {lzn = (byte)(lzn + 16);
                    } else { 
							if(sign == -1) {lzn = 0; }
							else { lzn = 16;}
						   }
                }
            } 
            int idx = 0;
            for(int ix = 24; ix >= 0; ix -= 8)
                data_tm[3-idx++]  = (byte)(0xFF&(secs>>ix));
            data_tm[5] = (byte)(0xFF&(year>>8));
            data_tm[4] = (byte)(0xFF&year);
            data_tm[6]  = month;
            data_tm[7]  = date_day;
            data_tm[8]  = hour;
            data_tm[9]  = minutes;
            // zone bytes only when the time zone field is present
            if (timezone == 1) {
                data_tm[10] = lzn;
                data_tm[11] = rzn;
            }
        } else if(val.getClass() == Timestamp.class)
        {
            int timezone = kindc.getTimezone();
            
            Timestamp currentTime= (Timestamp)val;
            if(trace){
                log.trace("putTimestamp= {}", currentTime);
            }
            Calendar cal = Calendar.getInstance();
            cal.setTime(currentTime);
            short year =  (short)cal.get(Calendar.YEAR);
            byte month = (byte)(cal.get(Calendar.MONTH) + 1);
            byte date = (byte)cal.get(Calendar.DATE);
            byte hour = (byte)cal.get(Calendar.HOUR_OF_DAY);
            byte minutes = (byte)cal.get(Calendar.MINUTE);
            int secs = cal.get(Calendar.SECOND) * 1000000;
            secs += (currentTime.getNanos() / 1000);

            int idx = 0;
            for(int ix = 24; ix >= 0; ix -= 8)
                data_tm[3-idx++]  = (byte)(0xFF&(secs>>ix));
            data_tm[5] = (byte)(0xFF&(year>>8));
            data_tm[4] = (byte)(0xFF&year);
            data_tm[6]  = month;
            data_tm[7]  = date;
            data_tm[8]  = hour;
            data_tm[9]  = minutes;
            // zone bytes only when the time zone field is present
            if (timezone == 1) {
                if(kindc.getbaseMappingType() == null)
                    data_tm[10] = 0;
                else
                    data_tm[10] = (byte)16;
                data_tm[11] = 0;
            }
        }
        return data_tm;
    }

    protected java.lang.Object fromBytes(byte[] buf)
        throws java.io.IOException, TeradataSqlException, Exception
    {
        // Only arrays of exactly JAV_TIMESTAMP_SIZE bytes are accepted. Decoding goes through get,
        // including get's switch of the default zone to UTC.
        Validate.isTrue(buf.length == JAV_TIMESTAMP_SIZE);
        return get(new Parcel(new ByteArrayInputStream(buf)));
    }
    /**
     * Placeholder record for untouched output-only values; the constructor sets its size and its
     * year marker.
     */
    private final byte invalidBytes[];
    protected boolean isNullable()
    {
        return true;
    }

    /**
     * For a null attribute of a user-defined type this writes padz, since put's notNull check
     * would reject null; any other value is handed to put.
     */
    public void output4udt(Parcel prcl,  Object obj, int index)
       throws java.io.IOException, SQLException, Exception
    {
       if(obj == null) prcl.out.write(padz);
       else{
           put(prcl,obj);
       } 

    }
}
