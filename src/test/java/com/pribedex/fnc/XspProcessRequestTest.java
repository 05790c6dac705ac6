package com.pribedex.fnc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static stubs.ServerHost.off;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.XspHost;

/**
 * The stand-in host's request for a procedure in a jar, through XSP.processRequest, its reply, and
 * XSP.ReleaseJar; and the server's side of the same: a procedure's frame, and jar release.
 */
class XspProcessRequestTest {

	@TempDir
	static Path lib;

	/** Files a jar holding class sp.Calc with the given members where Resolver looks for it. */
	private static void jar(String name, String members) throws Exception {
		Path src = Files.createDirectories(lib.resolve("sp")).resolve("Calc.java");
		Files.writeString(src, "package sp; public class Calc { " + members + " }");
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", lib.toString(), src.toString()));
		Path jar = Files.createDirectories(lib.resolve("tdbs_" + XspHost.DBID)).resolve(name);
		try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
			out.putNextEntry(new JarEntry("sp/Calc.class"));
			out.write(Files.readAllBytes(lib.resolve("sp/Calc.class")));
		}
	}

	private static List<String> call(String jar, String method, String... specs) throws Exception {
		XspHost.Param[] params = Stream.of(specs).map(XspHost.Param::new).toArray(XspHost.Param[]::new);
		// The library path is given with a trailing separator.
		return XspHost.decode(XSP.processRequest(XspHost.request("sp.Calc", method, lib + File.separator, jar, params)), params);
	}

	@Test
	void outValueIsComputedFromInValuesAndReleaseDropsTheJar() throws Exception {
		// %s is the operator: "+" gives 40 + 5 = 45, "*" gives 40 * 5 = 200.
		String add = "public static void add(int a, String s, int[] r) { r[0] = a %s s.length(); }";
		String[] args = { "IN:INTEGER=40", "IN:VARCHAR(20)=hello", "OUT:INTEGER" };
		jar("calc_1.jar", String.format(add, "+"));
		assertEquals(List.of("parameter 3 OUT:INTEGER = 45"), call("calc_1.jar", "add", args));
		// a replaced jar is seen only once the old one is released
		jar("calc_1.jar", String.format(add, "*"));
		// Still 45: the jar loaded first is kept until released.
		assertEquals(List.of("parameter 3 OUT:INTEGER = 45"), call("calc_1.jar", "add", args));
		String path = lib.resolve("tdbs_" + XspHost.DBID).resolve("calc_1.jar").toString();
		// The release is keyed by the jar's full path.
		XSP.ReleaseJar(path);
		assertEquals(List.of("parameter 3 OUT:INTEGER = 200"), call("calc_1.jar", "add", args));
		// the host loads a class from the jar as well: jar first, then class name
		assertEquals("sp.Calc", XSP.loadClass(path, "sp.Calc", false).getName());
	}

	@Test
	void procedureErrorComesBackInTheReply() throws Exception {
		jar("fail_1.jar", "public static void fail(String state, int[] r) throws java.sql.SQLException {"
				+ " throw new java.sql.SQLException(\"refused\", state); }");
		// a class 38 state other than 38000 is passed on as raised, any other as 39001 naming it
		assertEquals(List.of("SQLSTATE 38U01: refused"), call("fail_1.jar", "fail", "IN:VARCHAR(5)=38U01", "OUT:INTEGER"));
		assertEquals(List.of("SQLSTATE 39001: TD:C:22012: refused"), call("fail_1.jar", "fail", "IN:VARCHAR(5)=22012", "OUT:INTEGER"));
	}

	@Test
	void serverReleaseDropsTheJar() throws Exception {
		// as a server thread does: UDF mode, its name giving the jar's key a thread id
		JarManager manager = new JarManager(JarManager.Mode.UDF);
		String name = Thread.currentThread().getName(), get = "public static int get() { return %d; }";
		String path = lib.resolve("tdbs_" + XspHost.DBID).resolve("jarlib_rel_1.jar").toString();
		Callable<Object> call = () -> {
			// Resolving before each load lets a released jar be opened afresh.
			manager.resolveClassPathJars(new String[] { path }, false, "sp.Calc", false);
			return manager.loadClass("sp.Calc", path, false).getMethod("get").invoke(null);
		};
		// Restored in finally, so later tests on this thread see their own name.
		Thread.currentThread().setName("Exec_1-1_1");
		try {
			jar("jarlib_rel_1.jar", String.format(get, 1));
			assertEquals(1, call.call());
			jar("jarlib_rel_1.jar", String.format(get, 2));
			assertEquals(1, call.call());
			manager.release(path);
			assertEquals(2, call.call());
		} finally {
			Thread.currentThread().setName(name);
		}
	}

	/** The server's path: the frame read by packJavaStatck, then JXSPExecution, which replies the procedure's state. */
	@Test
	void procedureErrorComesBackInServerMode() throws Exception {
		jar("srv_1.jar", "public static void fail() throws java.sql.SQLException { throw new java.sql.SQLException(\"refused\", \"38U01\"); }"
				+ "public static void end() throws java.sql.SQLException { throw new java.sql.SQLException(\"no more data\", \"02000\"); }");
		// a procedure's frame as the host writes it: no parameters, the SQLSTATE first in the output data
		ByteBuffer b = ByteBuffer.allocate(1 << 16).order(ByteOrder.LITTLE_ENDIAN);
		UDFParmPassMem frame = new UDFParmPassMem(b, 0);
		// in and out are offsets from the frame. The name and jar strings sit past the frame at f
		// + 256 and 16 bytes later, room enough for "sp.Calc".
		int f = UDFParmPassMem.P_UDFFrame, in = 64, out = 128, name = f + 256, path = name + 16;
		// The dbid goes 2 bytes into its field.
		b.put(off("P_EVLOpnFrameOp_udftype"), (byte) 27).putShort(off("P_EVLOpnFrameOp_dbid") + 2, (short) XspHost.DBID);
		b.putInt(off("P_EVLOpnFrameOp_framesize"), 256).putInt(off("P_EVLOpnFrameOp_indataoffset"), in);
		b.putInt(off("P_EVLOpnFrameOp_outdataoffset"), out).putShort(off("P_EVLOpnFrameOp_chartype"), (short) 1);
		// These pointers hold positions in b itself, not offsets from the frame.
		b.putLong(f, f + out).putLong(f + 8, f + in).putLong(f + 32, name).putLong(f + 40, path); // SQLSTATE, name, class, jar
		// No NUL is written after "fail"; the zeroed buffer ends it.
		b.put(name, "sp.Calc".getBytes()).put(path, "srv_1.jar".getBytes()).put(off("P_EVLOpnFrameOp_cfunction"), "fail".getBytes());
		b.put(off("P_JavaLibraryPath"), (lib + File.separator).getBytes());
		Request request = new Request();
		Cache cache = new Cache();
		// The frame is read again after each change; the request does not follow the buffer by
		// itself.
		frame.packJavaStatck(request, cache);
		byte[] reply = new JXSPExecution(request, new JarManager(JarManager.Mode.UDF), cache, frame, null, null, null, null).processit();
		assertEquals("38U01", new String(reply, 0, 5));
		// a routine's end of data comes back as end of data, not as a failure
		b.put(off("P_EVLOpnFrameOp_cfunction"), "end\0".getBytes());
		frame.packJavaStatck(request, cache);
		reply = new JXSPExecution(request, new JarManager(JarManager.Mode.UDF), cache, frame, null, null, null, null).processit();
		assertEquals("02000", new String(reply, 0, 5));
		b.put(off("P_EVLOpnFrameOp_dataaccess"), (byte) 1);
		frame.packJavaStatck(request, cache);
		assertTrue(request.dataaccess);
	}
}
