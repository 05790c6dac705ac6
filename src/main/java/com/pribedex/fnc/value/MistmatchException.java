package com.pribedex.fnc.value;

/**
 * The java type cast exception when reading from / writing to 
 * a content block does not match expected type for SQL type
 *
 */
@SuppressWarnings("serial")
public class MistmatchException extends Exception {
	
	/**
	 * Carries no message or cause, so callers learn only that the types differed.
	 */
	public MistmatchException() {
		super();
	}
}
