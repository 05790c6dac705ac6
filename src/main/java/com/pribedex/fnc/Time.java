package com.pribedex.fnc;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wrapper for time value.
 */
public class Time extends java.sql.Time
{
    private static final Logger log = LoggerFactory.getLogger(Time.class);
	private static final long serialVersionUID = 0x1;

	// Always returns the epoch time; the arguments are ignored.
    protected static java.sql.Time getSqlTime(int hh, int mm,
			 int ss, short tzdir, short tzhour) {
		return new java.sql.Time(0L);
	}

	/**
	 * <p>
	 * Creates JDBC {@link java.sql.Time} from specified number of
	 * milliseconds since January 1, 1970, 00:00:00 GMT.
	 * </p>
	 * 
	 * @param millis milliseconds since the epoch
	 */
	public Time(long millis) {
		// The millisecond value is passed unchanged to java.sql.Time; no time zone adjustment is
		// applied here.
		super(millis);
		log.debug("Time Init {}",millis);
	}
}
