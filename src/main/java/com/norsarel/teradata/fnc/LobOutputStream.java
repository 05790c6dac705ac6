package com.norsarel.teradata.fnc;

import com.pribedex.fnc.Blob;

/**
 * Implements a java.io.OutputStream that writes data to a Blob or Opaque.
 */
public class LobOutputStream extends com.pribedex.fnc.LobOutputStream {

	/**
	 * Deprecated constructor that only forwards the blob to the superclass.
	 */
	@SuppressWarnings("deprecation")
	@Deprecated
    public LobOutputStream(Blob blob) {
        super(blob);
    }

}
