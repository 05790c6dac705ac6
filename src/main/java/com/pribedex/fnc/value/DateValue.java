/*
 * Converts dates between java.sql.Date and an integer server encoding of (year - 1900) * 10000 +
 * month * 100 + day. Reading adds START to recover an eight-digit year-month-day number; 0 maps to
 * EPOCH, and year 1900 or earlier goes through the Date constructor instead of Joda-Time. Writing
 * chooses a Calendar-based or chronology-based split depending on whether the value is before
 * CENTURY20, so each direction uses a different calendar path on either side of that boundary.
 */
package com.pribedex.fnc.value;

import com.pribedex.fnc.data.ImmutableDate;

import java.nio.ByteBuffer;
import java.sql.Date;
import java.util.Calendar;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.chrono.ISOChronology;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class represents date from/to server object
 */

public class DateValue extends Value {
	public static final Date EPOCH = new ImmutableDate(new DateTime(1899, 11,
			30, 0, 0, 0, 0).getMillis());

	public static final Date CENTURY20 = new ImmutableDate(new DateTime(1900,
			1, 1, 0, 0, 0, 0, DateTimeZone.forTimeZone(TimeZone
					.getTimeZone("UTC"))).getMillis());

	/**
	 * Adding 19,000,000 to the stored value turns (year - 1900) * 10000 into the full year times
	 * 10000, so the year, month and day can be split out by division.
	 */
	static final int START = 19 * 1000 * 1000;

	private static final Logger log = LoggerFactory.getLogger(DateValue.class);

	/**
	 * Sampled once when the class loads, so raising the log level later does not enable the trace
	 * lines.
	 */
	private static final boolean trace = log.isTraceEnabled();

	private final ISOChronology chronology;

	/**
	 * The JVM default time zone when the instance is created; the chronology below is bound to it.
	 */
	private final DateTimeZone zone = DateTimeZone.forTimeZone(TimeZone
			.getDefault());

	private final Calendar calendar;

	private Date value;

	static Date convert(final ISOChronology chronology, final int value) {
		final int date = value + START;
		int day = date % 100;
		int month = date / 100 % 100;
		final int year = date / 10000;
		// Month or day digits of 00 are raised to 1 instead of being rejected.
		if (month == 0)
			month = 1;
		if (day == 0)
			day = 1;

		if (year <= 1900) {
			// dates up to 1900 are built with the Date constructor instead
			// of Joda-Time
			return new Date(year - 1900, month - 1, day);
		}
		return new Date(chronology.getDateTimeMillis(year, month, day, 0));
	}

	public DateValue(int size) {
		super(size);
		chronology = ISOChronology.getInstance(zone);
		calendar = Calendar.getInstance();
	}

	public int estimateSize() {
		return size;
	}

	public Date getValue() {
		return value;
	}

	public void setValue(Date value) {
		this.value = value;
		Null = (value == null);
	}

	public Object getObject() {
		return value;
	}

	public void read(ByteBuffer in) {
		value = convert(in.getInt());
		log.debug("read date: {}", value);
	}

	private Date convert(int i) {
		Date v;
		if (i == 0) {
			v = EPOCH;
		} else {
			v = convert(chronology, i);
		}
		if (trace)
			log.trace("data: db {} ->java: {}", i, v);
		return v;
	}

	public void updateObject(Object object) {
		value = (Date) object;

	}

	public void write(ByteBuffer out) {
		if (isNull()) {
			out.putInt(0);
		} else {
			int i;
			// Values before CENTURY20 use the Calendar fields, matching the read side's use of the
			// Date constructor for early years; later values use the zone-bound chronology.
			if (value.before(CENTURY20)) {
				i = convert(calendar, value);
			} else {
				i = convert(chronology, value);
			}
			if (trace)
				log.trace("data: java {} -> db: {}", value, i);
			out.putInt(i);
		}
	}

	public int cmp(Value value) throws MistmatchException {
		if (value == null)
			throw new IllegalArgumentException(
					"Error calling cmp with null argument");

		if (!(value instanceof DateValue)) {
			throw new MistmatchException();
		}

		if (Null) {
			if (value.Null)
				return 0;
			return -1;
		} else if (value.Null)
			return 1;

		DateValue db = (DateValue) value;

		return this.value.compareTo(db.value);
	}

	static int convert(Calendar calendar, final java.util.Date date) {
		calendar.setTime(date);
		// Month is zero-based in Calendar, hence the + 1 before multiplying by 100.
		return (calendar.get(Calendar.YEAR) - 1900) * 10000
				+ (calendar.get(Calendar.MONTH) + 1) * 100
				+ calendar.get(Calendar.DAY_OF_MONTH);
	}

	static int convert(final ISOChronology chronology,
			final java.util.Date date) {
		final long instant = date.getTime();
		return (chronology.year().get(instant) - 1900) * 10000
				+ chronology.monthOfYear().get(instant) * 100
				+ chronology.dayOfMonth().get(instant);
	}

}
