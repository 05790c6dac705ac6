/*
 * Tests QueryBandJava against a fake host whose session character set is fixed per instance.
 * Requests must be sent zero-terminated in that character set, replies are decoded with it, and a
 * missing band must be told apart from an empty one. Host records what each of the three query
 * band calls receives, answers with preset bytes, and counts the calls, so a test can check that
 * no request was made. ServerSession's query band is checked to go through the same host.
 */
package com.pribedex.fnc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.pribedex.fnc.operator.ServerSession;

import java.nio.ByteBuffer;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The query band as the server reads it through the host: what is sent in the session's character
 * set, and how the host's replies become strings, pair maps and counts.
 */
class QueryBandJavaTest {

	/** The host's side of the three query band requests: records what it is sent, answers reply. */
	static class Host extends FNCSecInt {
		/**
		 * band answers FNC_GetQueryBand_V, and reply answers both the pairs request and the value
		 * request. sentPairs keeps whichever band or key was last sent, and sentName keeps the
		 * name buffer.
		 */
		byte[] band, reply, sentPairs, sentName;
		int calls;

		Host(Encoding enc) {
			// The parameter memory is overridden only to report enc as the session character set,
			// which decides how requests are encoded and replies decoded.
			super(new UDFParmPassMem(ByteBuffer.allocate(1 << 16), 0) {
				@Override
				Encoding getEVLOpnFrameOp_chartype() {
					return enc;
				}
			}, null, null);
		}

		@Override
		public byte[] FNC_GetQueryBand_V(int maxSZ) {
			calls++;
			return band;
		}

		@Override
		public byte[] FNC_GetQueryBandPairs_V(byte[] pairs, int len, int[] pResult) {
			calls++;
			sentPairs = pairs;
			// The count is fixed at 2, which getQueryBandNumPairs must pass on unchanged.
			pResult[0] = 2;
			return reply;
		}

		@Override
		public byte[] FNC_GetQueryBandValue_V(byte[] key, int len, byte[] pResult) {
			calls++;
			sentPairs = key;
			// pResult carries the name QueryBandJava sends, so it is recorded rather than filled
			// in.
			sentName = pResult;
			return reply;
		}
	}

	static byte[] latin(String s) throws Exception {
		return s.getBytes("ISO-8859-1");
	}

	static byte[] utf16(String s) throws Exception {
		return s.getBytes("UTF-16LE");
	}

	@Test
	void requestsAreTerminatedInTheSessionCharset() throws Exception {
		Host h = new Host(Encoding.EVLLATIN1);
		QueryBandJava qb = new QueryBandJava(h);
		// In Latin-1 the character é is one byte, so the sent band and name each end in a single
		// zero byte.
		h.reply = latin("v\u00e9");
		assertEquals("v\u00e9", qb.getQueryBandValue("k=v\u00e9;", 0, "k"));
		assertArrayEquals(latin("k=v\u00e9;\0"), h.sentPairs);
		assertArrayEquals(latin("k\0"), h.sentName);

		h = new Host(Encoding.EVLUNICODE);
		qb = new QueryBandJava(h);
		// In UTF-16LE the terminator is two zero bytes, as utf16("k\0") shows.
		h.reply = utf16("v\u20ac");
		assertEquals("v\u20ac", qb.getQueryBandValue("k=v\u20ac;", 0, "k"));
		assertArrayEquals(utf16("k=v\u20ac;\0"), h.sentPairs);
		assertArrayEquals(utf16("k\0"), h.sentName);

		// with no band given, the session's own band is what is searched
		h.band = utf16("a=b;\0");
		// A null band makes QueryBandJava fetch the session band from the host and send those
		// bytes, already terminated, as they are.
		qb.getQueryBandValue(null, 0, "a");
		assertArrayEquals(h.band, h.sentPairs);
		assertEquals("v\u20ac", new ServerSession(h, null, null, null, null).getQueryBand().get(0, "a"));
		int calls = h.calls;
		assertNull(qb.getQueryBandValue(0, null));
		assertEquals(calls, h.calls, "no name, no request");
	}

	@Test
	void pairsComeBackAsAMap() throws Exception {
		for (Encoding enc : new Encoding[] { Encoding.EVLLATIN1, Encoding.EVLUNICODE }) {
			Host h = new Host(enc);
			QueryBandJava qb = new QueryBandJava(h);
			String reply = "job\0nightly\0user\0\u00e9mile\0";
			h.reply = enc == Encoding.EVLLATIN1 ? latin(reply) : utf16(reply);
			h.band = h.reply;
			// The reply is a run of zero-terminated strings, taken in order as key, value, key,
			// value.
			Map<String, String> pairs = qb.getQueryBandPairs("job=nightly;user=\u00e9mile;", 24608, new int[1]);
			assertEquals(Map.of("job", "nightly", "user", "\u00e9mile"), pairs, enc.toString());
			// Types 1 and 2 re-encode the same reply as Latin-1 or UTF-16LE whatever the session
			// character set is, and type 3 gives null.
			assertArrayEquals(latin(reply), qb.getQueryBandPairs(null, 1), "type 1 answers Latin bytes");
			assertArrayEquals(utf16(reply), qb.getQueryBandPairs(null, 2), "type 2 answers UTF-16 bytes");
			assertNull(qb.getQueryBandPairs(null, 3));
			assertEquals(2, qb.getQueryBandNumPairs(1), "the count is what the host reports");
			h.reply = new byte[0];
			assertEquals(Map.of(), qb.getQueryBandPairs(24608, new int[1]));
		}
	}

	@Test
	void noBandIsToldFromAnEmptyOne() throws Exception {
		Host h = new Host(Encoding.EVLUNICODE);
		QueryBandJava qb = new QueryBandJava(h);
		assertNull(qb.getQueryBand());
		// With no band the length is -1, while "a=b;" later counts 4 characters rather than its 8
		// UTF-16 bytes.
		assertEquals(-1, qb.getQueryBandLen(24608));
		assertNull(qb.getQueryBandValue(0, "a"));
		h.band = new byte[0];
		assertEquals("", qb.getQueryBand());
		h.band = utf16("a=b;");
		assertEquals("a=b;", qb.getQueryBand());
		assertEquals(4, qb.getQueryBandLen(24608), "counted in characters");
	}
}
