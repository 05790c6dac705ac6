package com.norsarel.teradata.fnc;

import com.pribedex.fnc.Clob;

/**
 * Implements a java.io.Writer that writes data to a Clob client character object.
 */
public class ClobWriter extends com.pribedex.fnc.ClobWriter {

	/**
	 * Deprecated constructor that only forwards the clob to the superclass.
	 */
	@SuppressWarnings("deprecation")
	@Deprecated
    public ClobWriter(Clob clob) {
        super(clob);
    }

}
