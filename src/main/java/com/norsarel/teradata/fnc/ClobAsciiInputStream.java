package com.norsarel.teradata.fnc;

import com.pribedex.fnc.Clob;

/**
 * Implements a java.io.InputStream that reads data from a Clob client character object.
 */
public class ClobAsciiInputStream extends com.pribedex.fnc.ClobAsciiInputStream {

    /**
     * The constructor is deprecated, and the suppression keeps the superclass's deprecated
     * constructor from raising a warning here.
     */
    @SuppressWarnings("deprecation")
	@Deprecated
    public ClobAsciiInputStream(Clob clob) {
        super(clob);
    }

}
