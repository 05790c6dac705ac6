package com.pribedex.fnc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.XspHost;

/**
 * Jobs 4 and 5: the stand-in host's request for a procedure in a jar, through XSP.processRequest,
 * its reply, and XSP.ReleaseJar.
 */
class XspProcessRequestTest {

	@TempDir
	static Path lib;

	@BeforeAll
	static void platform() {
		// the host starts the JVM with its platform code (64-bit Linux)
		if (System.getProperty("ParmPassMemPltInfo") == null)
			System.setProperty("ParmPassMemPltInfo", "2");
	}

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
		return XspHost.decode(XSP.processRequest(XspHost.request("sp.Calc", method, lib + File.separator, jar, params)), params);
	}

	@Test
	void outValueIsComputedFromInValuesAndReleaseDropsTheJar() throws Exception {
		String add = "public static void add(int a, String s, int[] r) { r[0] = a %s s.length(); }";
		String[] args = { "IN:INTEGER=40", "IN:VARCHAR(20)=hello", "OUT:INTEGER" };
		jar("calc_1.jar", String.format(add, "+"));
		assertEquals(List.of("parameter 3 OUT:INTEGER = 45"), call("calc_1.jar", "add", args));
		// a replaced jar is seen only once the old one is released
		jar("calc_1.jar", String.format(add, "*"));
		assertEquals(List.of("parameter 3 OUT:INTEGER = 45"), call("calc_1.jar", "add", args));
		XSP.ReleaseJar(lib.resolve("tdbs_" + XspHost.DBID).resolve("calc_1.jar").toString());
		assertEquals(List.of("parameter 3 OUT:INTEGER = 200"), call("calc_1.jar", "add", args));
	}

	@Test
	void procedureErrorComesBackInTheReply() throws Exception {
		jar("fail_1.jar", "public static void fail(String state, int[] r) throws java.sql.SQLException {"
				+ " throw new java.sql.SQLException(\"refused\", state); }");
		// a class 38 state other than 38000 is passed on as raised, any other as 39001 naming it
		assertEquals(List.of("SQLSTATE 38U01: refused"), call("fail_1.jar", "fail", "IN:VARCHAR(5)=38U01", "OUT:INTEGER"));
		assertEquals(List.of("SQLSTATE 39001: TD:C:22012: refused"), call("fail_1.jar", "fail", "IN:VARCHAR(5)=22012", "OUT:INTEGER"));
	}
}
