package com.pribedex.fnc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Server mode: the stand-in host stubs.ServerHost starts JServer.main() and runs
 * scalar functions from a jar built here on the server thread it starts. The host runs in a JVM
 * of its own, as JServer installs a security manager and keeps its state in statics.
 */
class JServerTest {
	@TempDir
	static Path dir;
	static Path jar;

	@BeforeAll
	static void buildJar() throws Exception {
		Path src = dir.resolve("demo/Fns.java");
		Files.createDirectories(src.getParent());
		Files.writeString(src, "package demo; public class Fns {"
				+ " public static int add(int a, int b) { return a + b; }"
				+ " public static int fail(int a) { throw new IllegalStateException(\"no value for \" + a); } }");
		// A result of 0 means the compile succeeded; the class file goes to dir/demo/Fns.class.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir.toString(), src.toString()));
		jar = dir.resolve("jarlib_fns.jar");
		try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
			out.putNextEntry(new JarEntry("demo/Fns.class"));
			out.write(Files.readAllBytes(dir.resolve("demo/Fns.class")));
		}
	}

	/** Runs the host on the jar with these calls and returns its lines. */
	static List<String> host(String... calls) throws Exception {
		List<String> cmd = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"),
				"-Djava.library.path=" + System.getProperty("java.library.path"), "stubs.ServerHost", jar.toString()));
		cmd.addAll(List.of(calls));
		// Only standard output is compared, so standard error is dropped. Reading output to its
		// end before waitFor keeps the child from blocking on a full pipe.
		Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD).start();
		List<String> lines = new String(p.getInputStream().readAllBytes()).lines().toList();
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		// The host's lines become the failure message.
		assertEquals(0, p.exitValue(), lines.toString());
		return lines;
	}

	@Test
	void errorComesBackAndServerThreadServesNextCall() throws Exception {
		// fail runs first, so add passing shows the same server thread serves a call after an
		// exception; -5 + 3 checks signed ints.
		assertEquals(List.of("demo.Fns.fail(7): SQLSTATE 38000 TD:A:java.lang.IllegalStateException (no value for 7)",
				"demo.Fns.add(-5, 3) = -2"), host("demo.Fns.fail", "7", "demo.Fns.add", "-5", "3"));
	}
}
