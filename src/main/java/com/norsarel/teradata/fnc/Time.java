package com.norsarel.teradata.fnc;

/**
 * This class is designed to identify Teradata TIME types. Java SQL does not
 * distinguish between these types. Currently allows both Teradata TIME and
 * TIME_PRECISE.
 */
public class Time extends com.pribedex.fnc.Time {

    /**
     * Fixed serial version; no fields are added, so the serialized form matches the parent's.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Instantiate the Time object and assign the specified value.
     * 
     * @param value the time value to assign
     */
    public Time(long value) {
        // The value is handed to the parent unchanged; this class does no conversion or range
        // check.
        super(value);
    }

}
