/*
 * Wraps a java.sql.Date whose millisecond value is fixed at construction; each overridden setter
 * throws IllegalArgumentException instead of changing it.
 */
package com.pribedex.fnc.data;

import java.sql.Date;

/**
 * Immutable data type to represent a date.
 */
public class ImmutableDate extends Date {

    /**
     * The value is milliseconds since the epoch, passed unchanged to java.sql.Date.
     */
    public ImmutableDate(final long date) {
        super(date);
    }

    @Override
    public void setTime(long time) {
	throw new IllegalArgumentException();
    }

    @Override
    public void setYear(int x) {
	throw new IllegalArgumentException();
    }

    @Override
    public void setMonth(int x) {
	throw new IllegalArgumentException();
    }

    @Override
    public void setDate(int x) {
	throw new IllegalArgumentException();
    }

}
