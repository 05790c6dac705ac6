/*
 * Extends java.sql.Timestamp with a stored time zone; TimeStampValueWTZ attaches the decoded zone
 * on read and reads it back when writing.
 */
package com.pribedex.fnc.value;

import java.sql.Timestamp;
import java.util.TimeZone;

public class TeradataTimestamp extends Timestamp {
	TimeZone timeZone = null;

	public TeradataTimestamp(long date) {
		super(date);
	}

	public void setTimeZone(TimeZone tz) {
		this.timeZone = tz;
	}

	public TimeZone getTimeZone() {
		return timeZone;
	}
}
