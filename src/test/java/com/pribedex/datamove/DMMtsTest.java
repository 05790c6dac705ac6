/*
 * Runs DMMts over a transfer buffer laid out as the host lays it out, with the DataMove class
 * picked through a proxied session, and checks what comes back in the frame. The anonymous
 * Semaphore plays the host. Each yield first collects the output rows written since the last
 * exchange into taken. It then resets the output area and writes the next batch of input rows,
 * marking the last one. Tests compare taken with expected row images, or read the error code and
 * message that a failing run leaves in the frame.
 */
package com.pribedex.datamove;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pribedex.fnc.SecCmdStat;
import com.pribedex.fnc.Semaphore;
import com.pribedex.fnc.UDFParmPassMem;
import com.pribedex.session.QueryBand;
import com.pribedex.session.Session;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

/** DMMts over a transfer buffer laid out as the host lays it out for MTS (C struct frameINFO). */
class DMMtsTest {
	private static final int F = UDFParmPassMem.P_UDFFrame;
	private static final int START = F + 868 + 128; // frame header, application name
	private static final int OUT = 1024; // output area, from START
	private static final int MARKER = -301994050;

	private ByteBuffer b;
	private UDFParmPassMem udf;
	private final List<byte[]> taken = new ArrayList<>();
	private int columns = 1; // VARCHAR(20) columns "A" in and out, all but the first null
	private byte[] mask = { 0 };

	/** A frame with the columns in and out; each exchange hands over one batch. */
	private DMMts dmmts(String[]... batches) throws Exception {
		// One 56-byte descriptor per column, for input and for output, after 16 bytes: one column
		// gives 16 + 2 * 56 = 128, nine columns give 1024, which still fits the 4000-byte output
		// area.
		int meta = 16 + 2 * columns * 56; // column descriptors head the output area
		b = ByteBuffer.allocate(START + 4096).order(ByteOrder.LITTLE_ENDIAN);
		udf = new UDFParmPassMem(b, 0x1000);
		b.putInt(16, 2); // operation code UDF_OP_EXECUTE
		b.putInt(F + 4, columns).putInt(F + 8, 64).putInt(F + 32, columns).putInt(F + 40, 64);
		b.putInt(F + 44, OUT).putInt(F + 48, 4000).putInt(F + 52, meta).putInt(F + 56, meta);
		// Every descriptor gets size 20 and name A, so each column reads back as A PclcharVar(20)
		// in the metadata row.
		for (int at = START + OUT + 16; at < START + OUT + meta; at += 56) {
			b.putShort(at, (short) 20).put(at + 4, (byte) 2).put(at + 12, (byte) 1).put(at + 16, (byte) 'A');
		}
		return new DMMts(udf, new Semaphore() {
			int next, sent;

			@Override
			public void yield() {
				// take the output rows
				int pos = START + OUT + b.getInt(F + 56);
				for (int n = b.getInt(F + 28); n > 0; n--) {
					assertEquals(MARKER, b.getInt(pos));
					// Row ids must equal the number of rows already taken, so the output sequence
					// has to run on across exchanges and not restart.
					assertEquals(taken.size(), b.getInt(pos + 4));
					// The size in the header leaves out the null mask, so it is added back here to
					// get the whole row image.
					byte[] row = new byte[mask.length + b.getInt(pos + 8)];
					b.get(pos + 12, row);
					taken.add(row);
					pos += 12 + row.length;
				}
				// Clearing the count and resetting both offsets to meta lets the next exchange
				// write its rows from the end of the descriptors again.
				b.putInt(F + 28, 0).putInt(F + 52, meta).putInt(F + 56, meta);
				if (next < batches.length) {
					int at = START;
					for (String s : batches[next]) {
						byte[] image = image(s);
						// sent keeps counting across batches, because nextRowBuf rejects any row
						// id out of sequence.
						b.putInt(at, MARKER).putInt(at + 4, sent++).putInt(at + 8, image.length - mask.length).put(at + 12, image);
						at += 12 + image.length;
					}
					b.putInt(F, batches[next].length).putInt(F + 16, at - START).putInt(F + 20, 0);
					// F + 64 becomes 1 only with the last batch; later yields hand over no input.
					b.putInt(F + 64, ++next == batches.length ? 1 : 0);
				}
			}

			@Override
			public void waitForEvent() {
			}
		}, false);
	}

	/** null mask, then the VARCHAR: length, bytes */
	private byte[] image(String s) {
		return ByteBuffer.allocate(mask.length + 2 + s.length()).order(ByteOrder.LITTLE_ENDIAN).put(mask)
				.putShort((short) s.length()).put(s.getBytes()).array();
	}

	private static Session session(String className) {
		Map<String, String> band = Map.of("classname", className, "classpath", System.getProperty("java.io.tmpdir"));
		ClassLoader loader = DMMtsTest.class.getClassLoader();
		// Any QueryBand call answers with the map entry for its second argument, and any Session
		// call returns qb, so only classname and classpath are looked up.
		QueryBand qb = (QueryBand) Proxy.newProxyInstance(loader, new Class<?>[] { QueryBand.class }, (p, m, a) -> band.get(a[1]));
		return (Session) Proxy.newProxyInstance(loader, new Class<?>[] { Session.class }, (p, m, a) -> qb);
	}

	/**
	 * Reads a zero-terminated string from the frame.
	 */
	private String text(int at) {
		int end = at;
		while (b.get(end) != 0) {
			end++;
		}
		byte[] s = new byte[end - at];
		b.get(at, s);
		return new String(s);
	}

	public static class Echo implements DataMove {
		@Override
		public void execute(InputBufferStream in, OutputBufferStream out) throws SQLException {
			byte[] row = new byte[TDAMBase.TCPBLKSZ];
			// Echo copies each row image back unchanged until read returns -1, then adds one row
			// holding the metadata text and the input row count.
			for (int n; (n = in.read(row)) != -1;) {
				out.write(row, n);
			}
			String s = out.metadata() + in.rowCount();
			out.writeRow(s.getBytes(), (short) s.length());
		}
	}

	public static class Fails implements DataMove {
		@Override
		public void execute(InputBufferStream in, OutputBufferStream out) throws SQLException {
			throw new SQLException("Specify a valid confuguration name.");
		}
	}

	public static class NotAMove {
	}

	@Test
	void rowsTravelBetweenFrameAndDataMove() throws Exception {
		dmmts(new String[] { "alpha", "beta" }, new String[] { "gamma" }).execute(session(Echo.class.getName()));
		// Three input rows over two batches give the count 3 at the end of the last row.
		String[] expected = { "alpha", "beta", "gamma", "input=A PclcharVar(20);output=A PclcharVar(20);3" };
		assertEquals(expected.length, taken.size());
		for (int i = 0; i < expected.length; i++) {
			assertArrayEquals(image(expected[i]), taken.get(i));
		}
		assertEquals(1, b.getInt(F + 68)); // write EOF
		assertEquals(1, b.getInt(F + 72)); // close
		assertEquals(SecCmdStat.SEC_RESP, udf.getSecCmdStat());
	}

	@Test
	void nullMaskOfNineColumnsTakesTwoBytes() throws Exception {
		columns = 9;
		// With nine columns the mask takes ((9 - 1) / 8) + 1 = 2 bytes.
		mask = new byte[] { 0x7F, (byte) 0x80 }; // columns 2 to 9 null
		dmmts(new String[] { "alpha" }).execute(session(Echo.class.getName()));
		assertEquals(2, taken.size());
		assertArrayEquals(image("alpha"), taken.get(0));
		// Only the two mask bytes are compared, since insertRow builds that mask itself with every
		// column but the first null.
		assertArrayEquals(mask, Arrays.copyOf(taken.get(1), 2));
	}

	@Test
	void failuresAreReportedInTheFrame() throws Exception {
		// With no batches, the DataMove's own SQLException is reported in the frame with its
		// message and a failed status.
		dmmts().execute(session(Fails.class.getName()));
		assertEquals("38092", text(F + 84));
		assertTrue(text(F + 90).startsWith("Specify a valid confuguration name."));
		assertEquals(SecCmdStat.SEC_FAIL, udf.getSecCmdStat());

		// A class that does not implement DataMove is refused before anything runs, with its own
		// code and message.
		dmmts().execute(session(NotAMove.class.getName()));
		assertEquals("38091", text(F + 84));
		assertEquals("Class " + NotAMove.class.getName() + " does not implement interface " + DataMove.class.getName(), text(F + 90));
	}
}
