/*
 * Extends java.sql.Time with a time zone that callers set and read back; the zone is only stored
 * and does not change the millisecond value.
 */
package com.pribedex.fnc.value;

import java.sql.Time;
import java.util.TimeZone;

public class TeradataTime extends Time {

	TimeZone timeZone = null;

	public TeradataTime(long date) {
		super(date);
	}

	public void setTimeZone(TimeZone tz) {
		this.timeZone = tz;
	}

	public TimeZone getTimeZone() {
		return timeZone;
	}


}
