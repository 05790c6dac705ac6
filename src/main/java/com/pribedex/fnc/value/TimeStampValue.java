/*
 * Converts a timestamp between java.sql.Timestamp and a 10-byte record: a 4-byte count of
 * microseconds within the minute, a 2-byte year, then month, day, hour and minute bytes. read
 * decodes through timeCalc on the shared Calendar, which leaves the sub-second microseconds in
 * nanos for read to apply. write encodes through CalMethod, or writes ten zero bytes for null.
 * Constructing an instance sets the JVM-wide default time zone to UTC, which the Calendar then
 * uses.
 */
package com.pribedex.fnc.value;

import java.nio.ByteBuffer;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.TimeZone;

import org.joda.time.chrono.ISOChronology;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimeStampValue extends Value {
	private static final Logger log = LoggerFactory.getLogger(TimeStampValue.class);
	private static final boolean trace = log.isTraceEnabled();


	private java.sql.Timestamp value;
	private int nanos;
	private final ISOChronology chronology;

	private TimeZone tz = null;
	private Calendar cal = null;

	public TimeStampValue(int size) {
		super(size);
		tz = TimeZone.getTimeZone("UTC");
		TimeZone.setDefault(tz);
		cal = Calendar.getInstance();
		chronology = ISOChronology.getInstance();
	}

	@Override
	public int estimateSize() {
		return size;
	}

	public java.sql.Timestamp getValue() {
		return value;
	}

	public void setValue(Timestamp value) {
		this.value = value;
		this.Null = null == value;
	}

	@Override
	public Object getObject() {
		return value;
	}

	/**
	 * Uses the shared Calendar, so the fields come out in its zone, UTC after construction.
	 */
	private void CalMethod(ByteBuffer buffer) {
		int sec = 0;
		int day, month, hour, min;
		short yr;
		cal.setTime(value);

		yr = (short) cal.get(Calendar.YEAR);
		month = (cal.get(Calendar.MONTH) + 1);
		day = cal.get(Calendar.DAY_OF_MONTH);
		hour = cal.get(Calendar.HOUR_OF_DAY);
		min = cal.get(Calendar.MINUTE);
		sec = cal.get(Calendar.SECOND) * 1000000;

		// Example: 12 seconds and 345,678,000 nanos give 12,000,000 + 345,678 = 12,345,678
		// microseconds.
		sec = (sec + (value.getNanos() / 1000));

		byte[] data = new byte[10];

		// Bytes are laid out little-endian by hand, lowest byte first, so they match read's getInt
		// and getShort only when the buffer is in little-endian order.
		for (int i = 0, shift = 24; i < 4; ++i, shift -= 8) {
			data[3 - i] = (byte) (0xFF & (sec >> shift));
		}

		data[5] = (byte) (0xFF & (yr >> 8));
		data[4] = (byte) (0xFF & (yr));
		data[6] = (byte) month;
		data[7] = (byte) day;
		data[8] = (byte) hour;
		data[9] = (byte) min;
		buffer.put(data);
	}

	/**
	 * sec is microseconds within the minute. Example: 12,345,678 gives second 12 and millisecond
	 * 345, and it leaves 345,678 in nanos, which read multiplies by 1000 to set 345,678,000
	 * nanoseconds.
	 */
	private long timeCalc(int year, int month, int day, int hour, int min, int sec) {
		int millisecond;
		int second = sec / 1000000;

		millisecond = sec - second * 1000000;
		millisecond = millisecond / 1000;

		// Calendar months are zero-based, so the 1-based month from the record is lowered by one.
		cal.set(year, month - 1, day, hour, min, second);
		cal.set(Calendar.MILLISECOND, millisecond);

		nanos = sec - second * 1000000;

		return cal.getTime().getTime();

	}

	@Override
	public void read(ByteBuffer buffer) {
		int sec = buffer.getInt();
		int second = sec / 1000000;

		short year = buffer.getShort();
		int month = buffer.get() & 0xff;
		int day = buffer.get() & 0xff;
		int hours = buffer.get() & 0xff;
		int min = buffer.get() & 0xff;

		// We want to consume data regardless value.Null is true or not.
		if (isNull())
			return;

		// timeCalc sets nanos as a side effect, so it must run before setNanos.
		java.sql.Timestamp temp = new Timestamp(timeCalc(year, month, day, hours, min, sec));
		temp.setNanos(nanos * 1000);

		value = temp;
	}

	@Override
	public void updateObject(Object object) {
		value = (java.sql.Timestamp) object;
	}

	@Override
	public void write(ByteBuffer buffer) {
		// A null still takes the full 10 bytes, so later columns stay at their offsets.
		if (isNull()) {
			buffer.putInt(0);
			buffer.putShort((short) 0);
			buffer.put((byte) 0);
			buffer.put((byte) 0);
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
		if (!(arg instanceof TimeStampValue))
			throw new MistmatchException();

		// Nulls sort first; non-null values compare by instant and nanoseconds.
		if (this.Null) {
			if (arg.Null)
				return 0;
			return -1;
		}
		if (arg.Null)
			return 1;

		TimeStampValue v = (TimeStampValue) arg;
		return value.compareTo(v.value);
	}
}
