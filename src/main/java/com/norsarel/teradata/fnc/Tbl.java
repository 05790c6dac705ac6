package com.norsarel.teradata.fnc;

/**
 * This class contains methods for streaming data into and out of UDFs.
 */
public class Tbl extends com.pribedex.fnc.Tbl {
	/**
	 * Deprecated alias constructor that only runs the com.pribedex.fnc.Tbl constructor.
	 */
	@Deprecated
	public Tbl() {
		super();
	}
}
