package com.pribedex.session;

/**
 * Exposes the node and AMP numbers as integer arrays.
 */
public interface Node {
	public int[] getNodes();

	public int[] getAmps();
}
