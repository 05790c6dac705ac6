package com.norsarel.teradata.fnc;

import com.pribedex.fnc.Blob;

/**
 * Implements a java.io.InputStream that reads data from a Blob or Opaque.
 */
public class LobInputStream extends com.pribedex.fnc.LobInputStream {

	/**
	 * Deprecated constructor that only forwards the blob to the superclass.
	 */
	@SuppressWarnings("deprecation")
    @Deprecated
    public LobInputStream(Blob blob) {
        super(blob);
    }

}
