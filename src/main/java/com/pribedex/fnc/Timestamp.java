package com.pribedex.fnc;

import java.util.Calendar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wrapper for timestamp value.
 * 
 */
public class Timestamp extends java.sql.Timestamp
{
    private static final Logger log = LoggerFactory.getLogger(Timestamp.class);
	private static final long serialVersionUID = 0x1;

	// Always returns the epoch timestamp; the arguments are ignored.
	protected static java.sql.Timestamp getSqlTimestamp(int yy, int MM, int dd, int hh,
			int mm, int ss, short tzdir, short tzhour)
	{
		return new java.sql.Timestamp(0L);
	}

	/**
	 * <p>
	 * Creates JDBC {@link java.sql.Timestamp} from specified number of
	 * milliseconds since January 1, 1970, 00:00:00 GMT.
	 * </p>
	 * 
	 * @param millis milliseconds since the epoch
	 */
	public Timestamp(long millis) {
		// The Calendar below is used only to log the millisecond field; it does not change the
		// stored value.
		super(millis);
		Calendar rightNow = Calendar.getInstance();
		rightNow.setTimeInMillis(this.getTime());
		log.debug("Timestamp(time) milli = ({})",rightNow.get(Calendar.MILLISECOND));
	}
}
