package com.norsarel.teradata.fnc;

/**
 * UDFParmPassMem maintains a socket connection that can be used by unsandboxed "fnc" API functions
 * or for REXX communication from a UDF or stored proc with JVM to a server piece running in
 * non-root space.
 */
public class UDFParmPassMem extends com.pribedex.fnc.UDFParmPassMem {

	/**
	 * See {@link com.pribedex.fnc.UDFParmPassMem}.
	 * 
	 * @param key String
	 */
	public UDFParmPassMem(String key) {
		// The key passes straight through, and the superclass decides how it is used.
		super(key);
	}

	/**
	 * See {@link com.pribedex.fnc.UDFParmPassMem}.
	 * 
	 * @param key String
	 * @param infoId int
	 */
	public UDFParmPassMem(String key, int infoId) {
		// Same as the one-argument form, with infoId also passed through unchanged.
		super(key, infoId);
	}
}
