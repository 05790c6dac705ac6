package com.norsarel.teradata.fnc;

import com.pribedex.fnc.Clob;

/**
 * Implements a java.io.OutputStream that writes data to a Clob client character object.
 */
public class ClobAsciiOutputStream extends com.pribedex.fnc.ClobAsciiOutputStream {

	/**
	 * Deprecated like its superclass constructor, whose warning the suppression silences.
	 */
	@SuppressWarnings("deprecation")
    @Deprecated
    public ClobAsciiOutputStream(Clob clob) {
        super(clob);
    }

}
