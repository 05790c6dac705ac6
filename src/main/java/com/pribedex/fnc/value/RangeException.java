package com.pribedex.fnc.value;

/**
 * Thrown when a value does not fit the range of the requested type.
 * 
 */
@SuppressWarnings("serial")
public class RangeException extends Exception {
}
