/*
 * Holds a binary large object argument as a locator: read copies the length-prefixed OID from the
 * buffer and wraps it in a Blob backed by a LobProvider bound to the current thread's security
 * context. estimateSize decodes the OID length and caches it in actLen, and write later sends
 * exactly actLen bytes. estimateSize therefore has to run on a non-null value before write,
 * otherwise actLen is still 0.
 */
package com.pribedex.fnc.value;

import com.pribedex.fnc.Blob;
import com.pribedex.fnc.FNCSecInt;
import com.pribedex.fnc.LobProvider;
import com.pribedex.fnc.ServerThread;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BlobValue extends Value {
	private static final Logger log = LoggerFactory.getLogger(IntValue.class);
	private com.pribedex.fnc.Blob value;
	public static final int sizeofLocator = 4;

	private byte[] OIDByte = null;

	byte[] byte4 = new byte[4];

	int charSet;

	int actLen = 0;

	public BlobValue(int size) {
		super(size);
	}

	public int estimateSize() {

		if (Null)
			return 2;
		else if (OIDByte != null) {
			ByteBuffer oidBB = ByteBuffer.wrap(OIDByte);
			oidBB.order(ByteOrder.LITTLE_ENDIAN);
			// The prefix is decoded little-endian whatever the order of the buffer it came from;
			// prefix bytes 0x10 0x00 give 16, plus 2 for the prefix, so 18.
			actLen = oidBB.getShort();
			actLen += 2;
			return actLen;
		} else
			return 2;
	}

	public Blob getBlob() {
		return value;
	}

	public Object getObject() {
		return value;
	}

	public void setOID(byte[] OIDByteArr) {
		// A null value keeps whatever OID it had, so setting one has no effect until the value is
		// non-null.
		if (!isNull()) {
			OIDByte = OIDByteArr;
		}
	}

	public void read(ByteBuffer in) throws IOException {
		short lobOIDLen = in.getShort();
		// go back 2 bytes to read OID as well
		in.position(in.position() - 2);
		// The stored array includes the 2-byte prefix, which lets write send it back as-is.
		OIDByte = new byte[lobOIDLen + 2];
		in.get(OIDByte);
		try {
			FNCSecInt secInt = ServerThread.getThreadFNCSecInt();
			LobProvider lobProvider = new LobProvider(OIDByte, secInt);
			value = new Blob(lobProvider);
		} catch (Exception e) {
			// Any failure to build the LOB provider or Blob surfaces as an IOException wrapping
			// the cause.
			throw new IOException(e);
		}
	}

	public void updateObject(Object object) {
		value = (Blob) object;
	}

	public void updateBlob(Blob val) {
		value = val;
	}

	public void write(ByteBuffer to) {
		if (isNull())
			to.putShort((short) 0);
		else
			to.put(OIDByte, 0, actLen);
	}

	public int cmp(Value value) throws MistmatchException {
		throw new IllegalArgumentException("Comparing blobs is not supported.");
	}

}
