package com.norsarel.teradata.fnc;

/**
* Provides a UDx access to Teradata Node Information.
*/
public class NodeInfo extends com.pribedex.fnc.NodeInfo {
	
	/**
	 * Deprecated alias constructor; all work is done by the com.pribedex.fnc.NodeInfo constructor.
	 */
	@Deprecated
	public NodeInfo() {
		super();
	}
}
