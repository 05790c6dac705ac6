package com.norsarel.teradata.fnc;

import com.pribedex.fnc.Clob;

/**
 * Implements a java.io.Reader that reads data from a Clob client character object.
 */
public class ClobReader extends com.pribedex.fnc.ClobReader {

	/**
	 * Deprecated constructor that only forwards the clob to the superclass.
	 */
	@SuppressWarnings("deprecation")
    @Deprecated
    public ClobReader(Clob clob) {
        super(clob);
    }

}
