package com.norsarel.teradata.fnc;

/**
 * Provides a UDx access to Teradata AMP Information.  
 * 
 */

public class AMPInfo extends com.pribedex.fnc.AMPInfo {

	/**
	 * Kept only so code written against the com.norsarel package name still compiles; all behaviour
	 * comes from com.pribedex.fnc.AMPInfo.
	 */
	@Deprecated
	public AMPInfo()
	{
		super();
	}
}
