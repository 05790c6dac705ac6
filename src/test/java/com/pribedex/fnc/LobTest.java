/*
 * Tests Blob and Clob reads against ArrayLob, an in-memory lob provider. Blob.getBytes must return
 * two ten-byte pieces at 1-based positions, an empty blob's stream must return -1 on its first
 * read, and a Latin-1 Clob's byte stream must yield its source bytes and then end. ArrayLob
 * answers each provider call from its array: open moves the cursor, and each read reports its byte
 * count through status[0].
 */
package com.pribedex.fnc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** Reading Blob and Clob data through their streams and getBytes. */
class LobTest {

	/** A lob held in a byte array; each open moves the read position to its offset. */
	static class ArrayLob extends LobProvider {
		final byte[] data;
		/**
		 * The read cursor into data: open sets it, and each read advances it by the number of
		 * bytes copied.
		 */
		int at;

		ArrayLob(byte[] data) {
			super(0, null);
			this.data = data;
		}

		@Override
		long getLength() {
			return data.length;
		}

		@Override
		long open(int[] locInfo, long offset, long length) {
			// For getBytes(11, 10) to yield data[10..20), the offset reaching here must already be
			// 0-based. The requested length is granted in full.
			at = (int) offset;
			return length;
		}

		@Override
		void close(int handle) {
		}

		@Override
		int read(int handle, byte[] b, long[] status) {
			return read(handle, b, 0, b.length, status);
		}

		@Override
		int read(int handle, byte[] b, int off, int len, long[] status) {
			// status[0] gets the byte count, capped by what remains. Once at reaches data.length
			// it is 0, which is the count an empty or exhausted lob reports, while the int return
			// stays 0.
			status[0] = Math.min(len, data.length - at);
			System.arraycopy(data, at, b, off, (int) status[0]);
			at += status[0];
			return 0;
		}
	}

	@Test
	void blobReadsInPiecesAndAnEmptyStreamEnds() throws Exception {
		byte[] data = new byte[20];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) (i + 1);
		Blob blob = new Blob(new ArrayLob(data));
		assertArrayEquals(Arrays.copyOfRange(data, 0, 10), blob.getBytes(1, 10));
		assertArrayEquals(Arrays.copyOfRange(data, 10, 20), blob.getBytes(11, 10));
		assertEquals(-1, new Blob(new ArrayLob(new byte[0])).getBinaryStream().read());
	}

	@Test
	@Timeout(value = 10, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	void latinClobStreamEnds() throws Exception {
		byte[] data = "abcde".getBytes("ISO-8859-1");
		Clob clob = new Clob(new ArrayLob(data), Encoding.EVLLATIN1);
		assertArrayEquals(data, clob.getBinaryStream().readAllBytes());
	}
}
