package com.norsarel.teradata.fnc;

/**
* Provides methods for accessing information about Teradata and the version of
* the JTDJAG package.
*/
public class DbsInfo extends com.pribedex.fnc.DbsInfo {
	
	/**
	 * Deprecated alias constructor; every call simply runs the com.pribedex.fnc.DbsInfo
	 * constructor.
	 */
	@Deprecated
	public DbsInfo() {
		super();
	}

}
