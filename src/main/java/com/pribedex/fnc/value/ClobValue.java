/*
 * Holds a character large object argument by locator in the same way as blobs, but builds the Clob
 * with an Encoding looked up from the character set given at construction. read copies the
 * length-prefixed OID and wraps it through a LobProvider tied to the thread's security context.
 * estimateSize caches the OID's full length in actLen for write, so it must be called first on a
 * non-null value.
 */
package com.pribedex.fnc.value;

import com.pribedex.fnc.Clob;
import com.pribedex.fnc.Encoding;
import com.pribedex.fnc.FNCSecInt;
import com.pribedex.fnc.LobProvider;
import com.pribedex.fnc.ServerThread;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClobValue extends Value {
	private static final Logger log = LoggerFactory.getLogger(IntValue.class);
	private Clob value;
	public static final int sizeofLocator = 4;
	private byte[] OIDByte = null;

	byte[] byte4 = new byte[4];

	/**
	 * Character set code passed to Encoding.valueOf when read builds the Clob.
	 */
	int charSet;

	int actLen = 0;

	public ClobValue(int size, int charSet) {
		super(size);
		this.charSet = charSet;
	}

	public int estimateSize() {

		if (Null)
			return 2;
		else if (OIDByte != null) {
			ByteBuffer oidBB = ByteBuffer.wrap(OIDByte);
			oidBB.order(ByteOrder.LITTLE_ENDIAN);
			// Read little-endian from the stored prefix; a prefix of 20 yields actLen 22 to
			// include the 2 length bytes.
			actLen = oidBB.getShort();
			actLen += 2;
			return actLen;
		} else
			return 2;

	}

	public Clob getClob() {
		return value;
	}

	public Object getObject() {
		return value;
	}

	public void read(ByteBuffer in) throws IOException {
		short lobOIDLen = in.getShort();
		// go back 2 bytes to read OID as well
		in.position(in.position() - 2);
		OIDByte = new byte[lobOIDLen + 2];
		in.get(OIDByte);
		try {
			FNCSecInt secInt = ServerThread.getThreadFNCSecInt();
			LobProvider lobProvider = new LobProvider(OIDByte, secInt);
			value = new Clob(lobProvider, Encoding.valueOf(charSet));
		} catch (Exception e) {
			// Wraps an unknown character set or any provider failure as an IOException.
			throw new IOException(e);
		}
	}

	public void updateObject(Object object) {
		value = (Clob) object;
	}

	public void updateClob(Clob val) {
		value = val;
	}

	public void setOID(byte[] OIDByteArr) {
		if (!isNull()) {
			OIDByte = OIDByteArr;
		}
	}

	public void write(ByteBuffer to) {
		if (isNull()) {
			to.putShort((short) 0);
		} else {
			// Sends the stored OID bytes unchanged, prefix included, up to the cached length.
			to.put(OIDByte, 0, actLen);
		}
	}

	public int cmp(Value value) throws MistmatchException {
		throw new IllegalArgumentException("Comparing clobs is not supported.");
	}
}
