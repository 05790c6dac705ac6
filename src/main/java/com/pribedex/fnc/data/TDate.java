/*
 * Converts between java.sql.Date values and an integer date form, (year-1900)*10000 + month*100 +
 * day, carried as four bytes through Parcel or raw byte arrays. Decoding adds START and splits out
 * the digits. It then builds the date with the instance Calendar for years up to 1900, and with
 * the default-zone ISOChronology for later years. Encoding picks the Calendar or the chronology by
 * whether the date falls before CENTURY20. The calendar field is mutable state shared by every
 * conversion on an instance.
 */
package com.pribedex.fnc.data;

import com.pribedex.fnc.JServer;
import com.pribedex.fnc.Parcel;
import com.pribedex.fnc.ServerThread;
import com.pribedex.fnc.TeradataSqlException;
import com.pribedex.fnc.UDFArg_t;
import com.pribedex.fnc.Validate;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Array;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.chrono.ISOChronology;

public class TDate extends Base<Date> {
	private static final long 	serialVersionUID 		= 1L;

	final public static int 	JAV_DATE_SIZE			= 4;
	/**
	 * Returned by convert(int) for a stored zero instead of decoding it; built in the default time
	 * zone.
	 */
	final public static java.sql.Date 	EPOCH 			= new ImmutableDate(new DateTime(1899,11,30,0,0,0,0).getMillis());
	/**
	 * Split point for encoding in put and output4udt: dates before the start of 1900 in UTC go
	 * through the Calendar, later ones through the ISO chronology.
	 */
	public final static java.sql.Date 	CENTURY20		= new ImmutableDate(
			                                              new DateTime(1900,1,1,0,0,0,0,DateTimeZone.forTimeZone(TimeZone.getTimeZone("UTC"))).getMillis());
	
	/**
	 * Added back before a stored value is split into fields, because stored values count years
	 * from 1900.
	 */
	public final static int 	START					= 1900 * 10000;
	
	private final ISOChronology chronology;
    private final ISOChronology	utc_chronology;
    private final DateTimeZone	zone						= DateTimeZone.forTimeZone(TimeZone.getDefault());
	private final Calendar 		calendar;
	private final Calendar		utc_calendar;
	

	/**
	 * Decodes by text: 1000101 plus START gives 20000101, which splits into year 2000, month 1,
	 * day 1 and is parsed from the string 2000-1-1. It has no zero-field or early-year handling.
	 */
	static java.sql.Date convertDbDate(int db_value) {
		db_value += TDate.START;
        
        int day 		= (db_value % 100);
        int month 		= (db_value /100) % 100;
        int year 		= (db_value) / 10000;
        
        String dts = new String(year+"-"+month+"-"+day);
        java.sql.Date sqlDate = java.sql.Date.valueOf(dts);
        if (trace) { log.trace("sql.Date: {}",sqlDate);	}
        return sqlDate;
    }

	public TDate(UDFArg_t info) {
		super(info,TDate.class);
		chronology = ISOChronology.getInstance(zone);
		calendar = Calendar.getInstance();
		utc_chronology = ISOChronology.getInstance(DateTimeZone.forTimeZone(TimeZone.getTimeZone("UTC")));
		utc_calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

		this.DEFAULT_VALUE = new java.sql.Date(0L);
		this.arrayClass = java.sql.Date[].class;
		cache = Array.newInstance(java.sql.Date.class, 1);
	}

	/**
	 * Restores default fields, then sets fnc from the deserializing server thread when
	 * JServer.on_hybrid is set, or clears it otherwise.
	 */
	private void readObject(ObjectInputStream ois) 
		      throws IOException, ClassNotFoundException {
		ois.defaultReadObject();
		if ( JServer.on_hybrid ) 
		  fnc = ServerThread.getThreadFNCSecInt();
		else
		  fnc = null;
	}
		
	private void writeObject(ObjectOutputStream oos) throws IOException {
		oos.defaultWriteObject();
	}
	
	@Override
	public String dump(Object objarray) {
		String s = "{";
		final Date[] colarray = (java.sql.Date[]) objarray;
		s += colarray[0];
		s += "}";
		return s;
	}
	
    @Override
	public Class<?> getJavaClass() {
		// K0 maps to one date, K1 and K2 to date arrays, and K4 to Object[]; anytype parameters
		// widen the element to Object.
		switch (kindc.getKind())	{
		case K0:	{ 
			if (kindc.isAnytypeParam()) return Object.class;
			return java.sql.Date.class; }
		case K1: 	
		case K2: 	{	
			if (kindc.isAnytypeParam()) return Object[].class;
			return java.sql.Date[].class; }
		case K4: 	
			return Object[].class;

		default:	throw new IllegalArgumentException("invalid kind: " + kindc.getKind());
		}
	}

    @Override
	public void writeNullIndicator(Parcel arg, Object arrayobj_) throws IOException {
		Date[] arrayobj = (java.sql.Date []) arrayobj_;
		
		//check for null indicator
    	arg.out.write(arrayobj[0] == null ? NULL_RESULT:NOT_NULL_RESULT);
	}

    @SuppressWarnings("deprecation")
	private java.sql.Date convert(int db_Date) {
    	// A stored zero skips decoding and yields EPOCH.
    	java.sql.Date retval = (db_Date == 0) ? EPOCH : convert(chronology,db_Date);
    	if (trace) { log.trace("data: db {} ->java: {}", db_Date, retval);	}
    	return retval;
	}

    private java.sql.Date convert(ISOChronology chronology, int db_Date) {
        db_Date 		+= TDate.START;
        int day 		= (db_Date % 100);
        int month 		= (db_Date /100) % 100;
        int year 		= (db_Date) / 10000;
        // Zero month or day fields are raised to 1 so the fields still form a valid date.
        if (month == 0)							month = 1;
        if (day == 0)							day = 1;
        // Years through 1900 are built with the Calendar, cleared first so no fields from earlier
        // calls remain; later years use the chronology at midnight in its zone.
        if (year <= 1900) {
           calendar.clear();
        	calendar.set(year, month-1, day);
    		calendar.set(Calendar.MILLISECOND, 0);
           	calendar.set(Calendar.SECOND, 0);
    		calendar.set(Calendar.MINUTE, 0);
    		calendar.set(Calendar.HOUR, 0);
        	return new java.sql.Date(calendar.getTimeInMillis());
        } else {
        	return new java.sql.Date(chronology.getDateTimeMillis(year, month, day, 00));
        }
	}

    /**
     * Zeroes the time fields, then reads the date fields; MONTH is zero-based, hence the +1. Year
     * 2000, MONTH 0, day 1 gives 100*10000 + 1*100 + 1 = 1000101.
     */
    static int convert(Calendar calendar, Date date) {
    	calendar.setTime(date);
    	
		calendar.set(Calendar.MILLISECOND, 0);
    	calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MINUTE,0);
		calendar.set(Calendar.HOUR,0);
		
		return 
			(calendar.get(Calendar.YEAR)-1900)*10000 +
			(calendar.get(Calendar.MONTH)+1)*100 +
			calendar.get(Calendar.DAY_OF_MONTH);
	}

    /**
     * Reads the fields of the instant in the chronology's zone; monthOfYear is already 1-based, so
     * no +1 is needed.
     */
    static int convert(ISOChronology chronology, Date date) {
		long t = date.getTime();
		return 
			(chronology.year().get(t)-1900)*10000 +
			chronology.monthOfYear().get(t)*100 +
			chronology.dayOfMonth().get(t);
	}

	@Override
	public java.sql.Date get(Parcel src) throws IOException {
		return convert(src.getInt());
	} 
	
	@Override
	public void put(final Parcel dst, final Date obj) throws IOException {
		Validate.notNull(obj);
		// Dates before CENTURY20 go through the Calendar and later ones through the default-zone
		// chronology; either way the encoded int is written as four bytes.
		int num_obj = (obj.before(CENTURY20)) ? convert(calendar, obj) : convert(chronology, obj);
		if (trace) { log.trace("data: java {} -> db: {}", obj, num_obj); }
		dst.putInt(num_obj);
	}
	
	@Override
	protected java.sql.Date fromBytes(final byte[] bytes) {
		Validate.isTrue(bytes.length == JAV_DATE_SIZE);
		// Assembles the int low byte first, then decodes it the same way get does.
		int db_Date = 	((bytes[0] & 0xFF) << 0 ) +
				 		((bytes[1] & 0xFF) << 8 ) +
				 		((bytes[2] & 0xFF) << 16 ) +
				 		((bytes[3] & 0xFF) << 24 );
		return convert(db_Date);
	}

	@Override
	protected byte[] toBytes(final Date d) {
		Validate.notNull(d);
		byte[] retval = new byte[JAV_DATE_SIZE];
		// Encodes every date through the Calendar, whatever its year, and stores the int low byte
		// first.
		int num_d = convert(calendar, d);
		retval[0] = (byte) (num_d >>  0); 
		retval[1] = (byte) (num_d >>  8);
		retval[2] = (byte) (num_d >>  16); 
		retval[3] = (byte) (num_d >>  24);
		return retval;
	}
	
	@Override
	protected boolean isNullable() {
		return true;
	}

	public void output4udt(Parcel dst, Object obj_arg, int nr_elem)	throws IOException, TeradataSqlException {
		
		if (obj_arg == null) {
    		dst.out.write(padz);
    	} else {
    		final java.sql.Date obj = (java.sql.Date) obj_arg;
    		Validate.notNull(obj);
    		// Encodes in the default zone, as put does, so the day is the local calendar day of
    		// the instant.
    		int num_obj = (obj.before(CENTURY20)) ? convert(calendar, obj) : convert(chronology, obj);
    		if (trace) { log.trace("data: java {} -> db: {}", obj, num_obj); }
    		dst.putInt(num_obj);
    	}
	}
}
