/*
 * Builds one jar in a shared temporary directory. It compiles a small source with the system
 * compiler, then packs the two resulting classes. run() starts JavaPtest's main in a child JVM,
 * with this JVM's classpath and with that directory as java.io.tmpdir. It returns the exit code
 * together with the merged output. The child-process tests and the direct JarManager and
 * checkJarFormat tests all read the same jar, built once in @BeforeAll.
 */
package com.pribedex.fnc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * JavaPtest's three modes run as a user runs them (main in a child JVM), then the method check's
 * error codes and the jar-format check's refusals.
 */
class JavaPtestTest {

	@TempDir
	static Path dir;
	static Path jar;

	/**
	 * Holds the exit code and all output of one child run.
	 */
	record Run(int code, String out) {}

	@BeforeAll
	static void buildJar() throws Exception {
		Path src = Files.createDirectories(dir.resolve("demo")).resolve("Funcs.java");
		// Funcs has a public static twice, an instance method inst, and a static out taking
		// byte[][], int and double. Hidden is package-private, so its public static twice sits in
		// a class that is not public.
		Files.writeString(src, "package demo; public class Funcs { public Funcs() { } public Funcs(int x) { }"
				+ " public static int twice(int x) { return x; }"
				+ " public int inst(int x) { return x; }"
				+ " public static void out(byte[][] o, int n, double d) { } }"
				+ " class Hidden { public static int twice(int x) { return x; } }");
		// run returns 0 when compiling succeeds. The null streams make the compiler use the
		// standard ones.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir.toString(), src.toString()));
		// The class files land under dir/demo, where jar() reads them by their entry name.
		jar = jar("demo_1.jar", "demo/Funcs.class", "demo/Hidden.class");
	}

	/** A jar of the given entries; those under demo/ hold the compiled class. */
	private static Path jar(String name, String... entries) throws Exception {
		Path p = dir.resolve(name);
		try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(p))) {
			for (String e : entries) {
				out.putNextEntry(new JarEntry(e));
				// Entries outside demo/ are written empty, which lets tests build jars with odd
				// names and no class bytes.
				if (e.startsWith("demo/"))
					out.write(Files.readAllBytes(dir.resolve(e)));
			}
		}
		return p;
	}

	private static Run run(Path cwd, String... args) throws Exception {
		List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-Djava.io.tmpdir=" + dir, "-cp", System.getProperty("java.class.path"), JavaPtest.class.getName()));
		cmd.addAll(List.of(args));
		// Stderr is merged into the stream that is read. Reading all of it before waitFor keeps
		// the child from blocking on a full pipe.
		Process p = new ProcessBuilder(cmd).directory(cwd.toFile()).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		return new Run(p.waitFor(), out);
	}

	@Test
	void noArgumentPrintsTheJvmVersions() throws Exception {
		Run r = run(dir);
		assertEquals(0, r.code());
		// The child is the same java binary, so its output must include this JVM's version.
		assertTrue(r.out().contains(System.getProperty("java.vm.version")), r.out());
	}

	@Test
	void jarFormatModeListsAGoodJarAndRefusesABrokenOne() throws Exception {
		Path good = Files.createDirectory(dir.resolve("good")), bad = Files.createDirectory(dir.resolve("bad"));
		// Given a jar and X, the child writes its listing to make.out in its working directory.
		assertEquals(0, run(good, jar.toString(), "X").code());
		String listing = Files.readString(good.resolve("make.out"));
		// Each entry name sits on its own line after a space.
		assertTrue(listing.contains(" demo/Funcs.class\n") && listing.contains(" demo/Hidden.class\n"), listing);

		Path broken = Files.writeString(dir.resolve("broken.jar"), "not a jar");
		// A file that is not a zip ends with exit code 6 and no make.out. The debug log in tmpdir
		// names that file.
		assertEquals(6, run(bad, broken.toString(), "X").code());
		assertFalse(Files.exists(bad.resolve("make.out")));
		assertTrue(Files.readString(dir.resolve("javfnc-debug.log")).contains("Checking the JAR: " + broken));
	}

	@Test
	void methodModeExitsWithTheLastCheck() throws Exception {
		Path cp = Files.writeString(dir.resolve("cp.txt"), jar.toString());
		// the first check fails (5); the last, a [[B parameter followed by I and D, is OK
		assertEquals(0, run(dir, jar.toString(), cp.toString(), "demo.Funcs.twice(I)J", "demo.Funcs.out([[BID)V").code());
	}

	@Test
	void checkMethodReportsEachFault() {
		// Each call passes the jar as both of the first two arguments and expects a different
		// Check.
		JarManager m = new JarManager(JarManager.Mode.PTEST);
		String j = jar.toString();
		Class<?>[] i = { int.class };
		assertEquals(JarManager.Check.NOCLASS, m.checkMethod(j, j, "demo.Nope", "twice", i, int.class));
		assertEquals(JarManager.Check.NOMETHOD, m.checkMethod(j, j, "demo.Funcs", "nope", i, int.class));
		// Hidden is not public, so even a matching method is refused on the class modifier.
		assertEquals(JarManager.Check.BADCLSMODIFIER, m.checkMethod(j, j, "demo.Hidden", "twice", i, int.class));
		// inst is public but not static.
		assertEquals(JarManager.Check.BADMEDMODIFIER, m.checkMethod(j, j, "demo.Funcs", "inst", i, int.class));
		// twice returns int, so asking for long gives the return-type fault.
		assertEquals(JarManager.Check.BADRETURNTYPE, m.checkMethod(j, j, "demo.Funcs", "twice", i, long.class));
	}

	@Test
	void jarFormatCheckRefusesBadClassEntriesAndNonJars() throws Exception {
		// checkJarFormat is static, hence invoke with a null target.
		Method check = JavaPtest.class.getDeclaredMethod("checkJarFormat", String.class);
		check.setAccessible(true);
		// All four must give BADJARFORMAT: an entry with a leading slash, one with a drive-like
		// prefix, a jar with no entries, and a path that does not exist.
		for (Path p : new Path[] { jar("abs.jar", "/demo/A.class"), jar("colon.jar", "c:/A.class"), jar("empty.jar"),
				dir.resolve("missing.jar") })
			assertEquals(JarManager.Check.BADJARFORMAT, check.invoke(null, p.toString()), p.toString());
	}
}
