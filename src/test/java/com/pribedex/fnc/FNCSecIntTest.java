package com.pribedex.fnc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A host request that is answered after the server thread was aborted ends the routine. */
class FNCSecIntTest {

	@BeforeAll
	static void platform() {
		System.getProperties().putIfAbsent("ParmPassMemPltInfo", "2");
		System.getProperties().putIfAbsent("ParmPassMemJavFncPath", "");
		System.getProperties().putIfAbsent("JUDFDebuggingInfoSize", "0");
		System.getProperties().putIfAbsent("OpenUDFFrameOpSize", "224");
	}

	@Test
	void requestAfterAbortThrows() {
		int[] events = new int[1];
		Server host = (Server) Proxy.newProxyInstance(Server.class.getClassLoader(), new Class<?>[] { Server.class },
				(proxy, method, args) -> {
					events[0]++;
					return 0;
				});
		FNCSecInt fnc = new FNCSecInt(new UDFParmPassMem(ByteBuffer.allocate(1 << 16), 0), new byte[8], host);
		fnc.shrequest(2, (short) 1, 0);
		fnc.setAbort(true);
		assertThrows(Error.class, () -> fnc.shrequest(2, (short) 1, 0));
		assertEquals(4, events[0]);
	}
}
