/*
 * Tests FNCSecInt and ServerThread against hosts the test builds itself. Two tests pass a dynamic
 * proxy as the Server: its handler either counts calls or reads the request block out of the
 * UDFParmPassMem buffer and writes an answer back. The other two tests build a ServerThread on a
 * Host subclass of JServer. That Host is made with Unsafe.allocateInstance, so no JServer
 * constructor runs. serverThread() fills the host and thread fields that those two tests use, so
 * each of them must call it first.
 */
package com.pribedex.fnc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.pribedex.fnc.value.IntValue;

import sun.misc.Unsafe;

/**
 * A host request that is answered after the server thread was aborted ends the routine; a hash
 * lookup hands the host every argument with its type; the server thread creates the application
 * named in its parameter memory.
 */
class FNCSecIntTest {

	@Test
	void requestAfterAbortThrows() {
		// A one-element array lets the lambda count. Every proxied call bumps the count whatever
		// the method, and the handler answers 0.
		int[] events = new int[1];
		Server host = (Server) Proxy.newProxyInstance(Server.class.getClassLoader(), new Class<?>[] { Server.class },
				(proxy, method, args) -> {
					events[0]++;
					return 0;
				});
		FNCSecInt fnc = new FNCSecInt(new UDFParmPassMem(ByteBuffer.allocate(1 << 16), 0), new byte[8], host);
		// The first request runs before the abort flag is set and is expected to return normally.
		fnc.shrequest(2, (short) 1, 0);
		fnc.setAbort(true);
		assertThrows(Error.class, () -> fnc.shrequest(2, (short) 1, 0));
		// The handler saw four Server calls over the two shrequest calls together.
		assertEquals(4, events[0]);
	}

	@Test
	void hashLookupSendsEachArgumentWithItsType() {
		UDFParmPassMem udf = new UDFParmPassMem(ByteBuffer.allocate(1 << 16), 0);
		// block is the offset the handler reads the request from: getfreespace() plus one C
		// pointer width. ptr is that width, used as a step inside the request.
		int block = udf.getfreespace() + UDFParmPassMem.CPointerSz, ptr = UDFParmPassMem.CPointerSz;
		List<Integer> types = new ArrayList<>();
		// The host adds up the int arguments and answers right after the last one's data.
		Server host = (Server) Proxy.newProxyInstance(Server.class.getClassLoader(), new Class<?>[] { Server.class },
				(proxy, method, args) -> {
					// Only eventWait does any work. By then the request holds a long at block that
					// points to the first argument slot, and an int count at block + ptr.
					if (method.getName().equals("eventWait")) {
						ByteBuffer b = udf.Buffer;
						int sum = 0, end = 0;
						// The bound is read again on each pass, straight from the argument count
						// in the buffer.
						for (int n = 0; n < b.getInt(block + ptr); n++) {
							// Slots lie at a fixed stride from the address stored at block. Each
							// slot begins with the offset of its data, stored as a long.
							int slot = (int) b.getLong(block) + n * (1056 + 4 + ptr), data = (int) b.getLong(slot);
							types.add(b.getInt(slot + ptr));
							sum += b.getInt(data);
							// end becomes the data offset plus an int read further into the slot.
							// For the last argument, that gives where the sum is written.
							end = data + b.getInt(slot + ptr + 1032 + 2 * ptr);
						}
						b.putInt(end, sum);
					}
					return 0;
				});
		Object[] args = new Object[3];
		for (int n = 0; n < args.length; n++) {
			IntValue v = new IntValue(4);
			// The arguments are 1, 2 and 3, each a 4-byte IntValue, so the host writes 6.
			v.updateInt(n + 1);
			args[n] = v;
		}
		assertEquals(6, new FNCSecInt(udf, new byte[8], host).FNC_GetHashAmp(args));
		// All three int arguments must reach the host with the same type code, 9.
		assertEquals(List.of(9, 9, 9), types);
	}

	@Test
	void abortReachesRequestOfServerThread() throws Exception {
		FNCSecInt fnc = serverThread().getFnc();
		// The abort goes to the ServerThread, but the request is made on the FNCSecInt taken from
		// it, so the flag has to reach that same object.
		thread.abort();
		assertThrows(Error.class, () -> fnc.shrequest(2, (short) 1, 0));
	}

	@Test
	void createsApplicationNamedAfterMtsHeader() throws Exception {
		serverThread();
		// exec is only set in createSharedBuffer, so this line relies on building the threads
		// having mapped a buffer.
		host.exec.position(UDFParmPassMem.P_UDFFrame + 868).put(App.class.getName().getBytes()); // MTS's frame header, then the name
		// The method is called by reflection, since the test cannot call it directly.
		Method create = ServerThread.class.getDeclaredMethod("createApplication", FNCSecInt.class);
		create.setAccessible(true);
		create.invoke(thread, thread.getFnc());
		// created is static, so once set it stays true for any later test in the same JVM.
		assertTrue(App.created);
	}

	private Host host;
	private ServerThread thread;

	/** JServer's constructor needs the real host, so the stand-in is made without it. */
	private ServerThread serverThread() throws ReflectiveOperationException {
		// allocateInstance makes a Host without running any constructor, so exec stays null until
		// createSharedBuffer runs.
		Field unsafe = Unsafe.class.getDeclaredField("theUnsafe");
		unsafe.setAccessible(true);
		host = (Host) ((Unsafe) unsafe.get(null)).allocateInstance(Host.class);
		// Both threads get the same host. The ServerThread is kept for the tests that abort it or
		// call into it.
		return thread = new ServerThread(new ControlThread(0, 0, 1, 0, host, null), 0, 0, 0, host, null);
	}

	/** Maps each shared file from a temporary file; the natives answer 0. */
	static class Host extends JServer {
		/**
		 * Holds the buffer mapped last, so a test can write what the code under test reads.
		 */
		MappedByteBuffer exec;

		public MappedByteBuffer createSharedBuffer(String name, int size) {
			// DELETE_ON_CLOSE removes the file when try closes the channel, but a mapping stays
			// valid after its channel closes. The map is 1 << 18 bytes whatever size is asked for.
			try (FileChannel ch = FileChannel.open(Files.createTempFile("fnc", ".smf"), StandardOpenOption.READ,
					StandardOpenOption.WRITE, StandardOpenOption.DELETE_ON_CLOSE)) {
				return exec = ch.map(FileChannel.MapMode.READ_WRITE, 0, 1 << 18);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}

		/**
		 * Each native-facing method answers a fixed 0 or an empty string.
		 */
		public long getBufferAddress(MappedByteBuffer buffer) { return 0; }
		public String controlFileName(int id) { return ""; }
		public String execFileName(int id, int index) { return ""; }
		public int getExecTimes(byte[] field0, RSSObject msg) { return 0; }
		public int eventReqSet(byte[] ev) { return 0; }
		public int eventWait(byte[] ev) { return 0; }
	}

	static class App implements ApplicationFactory {
		static boolean created;

		public Application create(Server server, UDFParmPassMem udf, FNCSecInt fns, byte[] code) {
			created = true;
			return null;
		}
	}
}
