/*
 * Uses the same layout as the plain timestamp value plus two bytes for a time-zone offset, 12
 * bytes in all. read decodes the date through timeCalc, picks a zone whose raw offset matches the
 * offset bytes and wraps the result in a TeradataTimestamp. write encodes through CalMethod,
 * taking the offset from a TeradataTimestamp or writing the pair 0x10, 0 otherwise. Construction
 * sets the JVM default zone to UTC, and timeCalc passes the sub-second microseconds to read
 * through nanos.
 */
package com.pribedex.fnc.value;

import java.nio.ByteBuffer;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.chrono.ISOChronology;

public class TimeStampValueWTZ extends Value {

	private java.sql.Timestamp value;

	private TimeZone tz = null;
	private Calendar cal = null;
	private int nanos;
	private final ISOChronology chronology;

	public TimeStampValueWTZ(int size) {
		super(size);
		tz = TimeZone.getTimeZone("UTC");
		TimeZone.setDefault(tz);
		cal = Calendar.getInstance();
		chronology = ISOChronology.getInstance();
	}

	public java.sql.Timestamp getValue() {
		return value;
	}

	@Override
	public int estimateSize() {
		return size;
	}

	public void setValue(Timestamp value) {
		this.value = value;
		this.Null = null == value;
	}

	@Override
	public Object getObject() {
		return value;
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
		int timeZoneHours = buffer.get() & 0xff;
		int timeZoneMinutes = buffer.get() & 0xff;

		if (isNull())
			return;
		TeradataTimestamp temp = new TeradataTimestamp(
				timeCalc(year, month, day, hours, min, sec));

		// low nibble holds the offset hours, a value of 16 or more marks a positive offset
		int Offset = timeZoneMinutes * 60 * 1000 + (timeZoneHours % 16 * 60 * 60 * 1000);
		// Example: hour byte 21 and minute byte 30 give 5 h 30 min, or 19,800,000 ms, positive
		// because 21/16 is 1; hour byte 5 gives -19,800,000. The first ID listed for that raw
		// offset is used, and GMT is used when none matches.
		String[] IDs = TimeZone.getAvailableIDs((timeZoneHours / 16) > 0 ? Offset : Offset * -1);
		if (IDs.length > 0)
			temp.setTimeZone(TimeZone.getTimeZone(IDs[0]));
		else
			temp.setTimeZone(TimeZone.getTimeZone("GMT"));
		// nanos was set by the timeCalc call above, so this order must be kept.
		temp.setNanos(nanos * 1000);
		value = temp;

	}

	@Override
	public void write(ByteBuffer buffer) {
		// A null writes 12 zero bytes, the date part plus both offset bytes.
		if (isNull()) {
			buffer.putInt(0);
			buffer.putShort((short) 0);
			buffer.put((byte) 0);
			buffer.put((byte) 0);
			buffer.put((byte) 0);
			buffer.put((byte) 0);
			buffer.put((byte) 0);
			buffer.put((byte) 0);
		} else {
			CalMethod(buffer);
		}
	}

	private void DateMethod(ByteBuffer buffer) {
		int sec = 0;
		int day, month, hour, min;
		short yr;
		DateTime date = new DateTime(value);
		yr = (short) date.getYear();
		month = date.getMonthOfYear();
		day = date.getDayOfMonth();
		hour = date.getHourOfDay();
		min = date.getMinuteOfHour();
		sec = date.getMillisOfSecond() * 1000;
		sec += date.getSecondOfMinute() * 1000000;

		buffer.putInt(sec);
		buffer.putShort(yr);
		buffer.put((byte) month);
		buffer.put((byte) day);
		buffer.put((byte) hour);
		buffer.put((byte) min);
		buffer.put((byte) 0);
		buffer.put((byte) 0);
	}

	/**
	 * sec is microseconds within the minute. The millisecond goes to the Calendar and the full
	 * microsecond remainder to nanos for read.
	 */
	private long timeCalc(int year, int month, int day, int hour, int min, int sec) {
		int millisecond;
		int second = sec / 1000000;

		millisecond = sec - second * 1000000;
		millisecond = millisecond / 1000;

		cal.set(year, month - 1, day, hour, min, second);
		cal.set(Calendar.MILLISECOND, millisecond);

		nanos = sec - second * 1000000;

		return cal.getTime().getTime();

	}

	/**
	 * Bytes 0-9 follow the plain timestamp layout, little-endian by hand; bytes 10 and 11 carry
	 * the offset.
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

		sec = (sec + (value.getNanos() / 1000));

		byte[] data = new byte[12];

		for (int i = 0, shift = 24; i < 4; ++i, shift -= 8) {
			data[3 - i] = (byte) (0xFF & (sec >> shift));
		}

		data[5] = (byte) (0xFF & (yr >> 8));
		data[4] = (byte) (0xFF & (yr));
		data[6] = (byte) month;
		data[7] = (byte) day;
		data[8] = (byte) hour;
		data[9] = (byte) min;

		if (this.value instanceof TeradataTimestamp) {
			// Only the raw offset is used, so daylight saving is not reflected. Example: +5:30
			// gives hours 5 and minutes 30, stored as 21 and 30; -3:30 gives hours -3 and minutes
			// -30, stored as 3 and 30.
			int milliseconds = ((TeradataTimestamp) value).getTimeZone().getRawOffset();
			int hours = (milliseconds / 1000) / 60 / 60;
			int Minutes = ((milliseconds / 1000) / 60) % 60;
			data[10] = (byte) ((hours > 0) ? hours + 16 : hours * -1);
			// minutes are stored unsigned, as read expects; the sign rides on the hour byte
			data[11] = (byte) Math.abs(Minutes);
		} else {
			// 0x10 marks a positive offset of zero hours, so a timestamp without a zone reads back
			// with a zero offset.
			data[10] = 0x10;
			data[11] = 0x00;
		}
		buffer.put(data);
	}

	@Override
	public void updateObject(Object object) {
		// Casting to TeradataTimestamp means a plain Timestamp throws ClassCastException here,
		// while setValue accepts either.
		value = (TeradataTimestamp) object;
	}

	@Override
	public int cmp(Value arg) throws MistmatchException {
		if (arg == null)
			throw new IllegalArgumentException("Error calling cmp with null argument");
		if (!(arg instanceof TimeStampValueWTZ))
			throw new MistmatchException();

		if (this.Null) {
			if (arg.Null)
				return 0;
			return -1;
		}
		if (arg.Null)
			return 1;

		// Timestamp.compareTo compares instant and nanoseconds only, so the attached zone does not
		// affect ordering.
		TimeStampValueWTZ v = (TimeStampValueWTZ) arg;
		return value.compareTo(v.value);
	}
}
