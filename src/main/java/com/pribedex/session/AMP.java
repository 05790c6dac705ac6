/*
 * Reports an AMP's id, the id of its node, and a lowest-on-node flag.
 */
package com.pribedex.session;

public interface AMP {
	public int getNodeId();

	public int getId();

	public boolean isLowestOnNode();
}
