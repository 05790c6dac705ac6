/*
 * Converts a time of day between java.sql.Time and a 6-byte record: a 4-byte count of microseconds
 * within the minute, then hour and minute bytes. read rebuilds the time through timeCalc, and
 * write extracts its fields in CalMethod; both use the shared Calendar set to the current default
 * zone. A null becomes six zero bytes. It does not set the default zone itself, so results follow
 * whatever default the JVM has when each call runs.
 */
package com.pribedex.fnc.value;

import java.nio.ByteBuffer;
import java.sql.Time;
import java.util.Calendar;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimeValue extends Value {
	private static final Logger log = LoggerFactory.getLogger(TimeValue.class);
	private static final boolean trace = log.isTraceEnabled();
	
	private java.sql.Time value;
	private TimeZone tz = null;
	private Calendar cal = null;

	public TimeValue(int size) {
		super(size);
		tz = TimeZone.getTimeZone("UTC");
		cal = Calendar.getInstance();
	}

	@Override
	public int estimateSize() {
		return size;
	}

	public java.sql.Time getValue() {
		return value;
	}

	public void setValue(Time value) {
		this.value = value;
		this.Null = null == value;
	}

	@Override
	public Object getObject() {
		return value;
	}

	/**
	 * Only the time fields vary; the zero date fields are normalized by the lenient Calendar to
	 * one fixed date.
	 */
	private long timeCalc(int hour,int min,int sec) {
        int millisecond;

        // Example: 12,345,678 microseconds give millisecond 345 and second 12; the microseconds
        // below a millisecond are dropped, since java.sql.Time holds milliseconds.
        millisecond = sec - (sec/1000000)*1000000;
		millisecond = millisecond / 1000;
        sec = sec / 1000000;

        cal.setTimeZone(TimeZone.getDefault());
        cal.set(0,0,0,hour,min,sec);
        cal.set(Calendar.MILLISECOND,millisecond);

        return cal.getTime().getTime();
	}

	private void CalMethod(ByteBuffer buffer)
	{
		int sec = 0;
            	int hour,min;
            	cal.setTimeZone(TimeZone.getDefault());
            	cal.setTime(value);
            	hour = cal.get(Calendar.HOUR_OF_DAY);
            	min = cal.get(Calendar.MINUTE);
            	sec = cal.get(Calendar.SECOND) * 1000000;
            	// Example: 12 s and 345 ms give 12,345,000 microseconds.
            	sec += cal.get(Calendar.MILLISECOND) * 1000;

            	byte[] data = new byte[6];

            	// Written little-endian by hand, so read's getInt matches only on a little-endian
            	// buffer.
            	for (int i=0, shift=24; i<4; ++i,shift-=8) {
                	data[3-i] = (byte)(0xFF & (sec >> shift)) ;
            	}

            	data[4] = (byte)hour;
            	data[5] = (byte)min;
            	buffer.put(data);
	}

	@Override
	public void read(ByteBuffer buffer) {
		int sec = buffer.getInt();
        int second = sec/1000000;
        int millsecond = (sec%1000000);
        millsecond = millsecond / 1000;
		
		int hours = buffer.get() & 0xff;
		int min = buffer.get() & 0xff;

		// We want to consume data regardless value.Null is true or not.
		if (isNull())
			return;
			
		this.value = new java.sql.Time(timeCalc(hours,min,sec));
	}

	/**
	 * Unlike the timestamp values, updating the object here also keeps the null flag in step.
	 */
	@Override
	public void updateObject(Object object) {
		value = (java.sql.Time) object;
		this.Null = null == value;
	}

	@Override
	public void write(ByteBuffer buffer) {
		if (isNull()) {
			buffer.putInt(0);
			buffer.put((byte) 0);
			buffer.put((byte) 0);
		} else {
			CalMethod(buffer);
		}
	}

	@Override
	public int cmp(Value arg) throws MistmatchException {
		if (arg == null)
			throw new IllegalArgumentException("Error calling cmp with null argument");
		if (!(arg instanceof TimeValue))
			throw new MistmatchException();

		// Nulls sort first; non-null times compare by their millisecond value.
		if (this.Null) {
			if (arg.Null) 
				return 0;
			return -1; 
		}
		if (arg.Null)
			return 1;

		TimeValue v = (TimeValue) arg;
		return value.compareTo(v.value);
	}
}
