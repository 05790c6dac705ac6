package com.pribedex.fnc;

/**
 * The argument checks the project calls (isTrue, notNull), handed on to Commons Lang's Validate:
 * a failed check throws IllegalArgumentException with the message and value.
 */
public class Validate extends org.apache.commons.lang.Validate {
}
