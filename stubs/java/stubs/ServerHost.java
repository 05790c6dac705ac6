/*
 * Stand-in for the database engine (the host) in server mode, where it starts the server and runs
 * scalar functions on it. It does the host's part and no more: it sets the properties the host
 * starts the JVM with, writes the command segment (exec, control and log paths, one vproc with one
 * thread) and the control and exec files as UDFParmPassMem reads them, files the jar where Resolver
 * looks for it (<library path>tdbs_<dbid>/<jar>), calls JServer.main() on a thread of its own,
 * answers the start handshake (UDF_OP_INIT_HYBRID, then UDF_OP_INIT, which starts a ServerThread on
 * the exec file), then for each call writes a scalar function's frame (MgcTTUDF, INTEGER arguments
 * and result) into the exec file, sends UDF_OP_EXECUTE and prints the result or the SQLSTATE and
 * message read back from the same file. Field offsets are UDFParmPassMem's own. Events go through
 * the stand-in libjil.so (stubs/jil.c), which holds both sides' event natives.
 */
package stubs;

import com.pribedex.fnc.JServer;
import com.pribedex.fnc.UDFParmPassMem;

import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

/**
 * Usage: {@code ServerHost JAR pkg.Class.method [INTEGER]... [pkg.Class.method [INTEGER]...]...};
 * each routine is a {@code public static int} method taking as many ints as follow it. All calls
 * go to the one server thread the host starts. Prints one line per call.
 */
public class ServerHost {
	/** The size of each shared file: the 256 KiB block UDFParmPassMem maps. */
	static final int FILE_SIZE = 256 << 10;
	static final int VPROC = 1;
	/** The server index the host asks UDF_OP_INIT for; it names the exec file. */
	static final int SRV_INDEX = 1;
	/** The database id the jar is filed under. */
	static final int DBID = 1;
	/** UdfType MgcTTUDF, ArgType Pclint, Encoding EVLLATIN1. */
	static final byte SCALAR = 16, PCLINT = 11, LATIN = 1;
	/** SecCmdStat SEC_RQST and SEC_RESP. */
	static final int RQST = 3, RESP = 4;
	/** OperationCode UDF_OP_INIT, UDF_OP_EXECUTE and UDF_OP_INIT_HYBRID. */
	static final int OP_INIT = 1, OP_EXECUTE = 2, OP_INIT_HYBRID = 7;
	/** How long the host waits for an answer. */
	static final int WAIT_SECONDS = 60;

	static {
		System.loadLibrary("jil");
	}

	/** Sets the event for the server (stubs/jil.c). */
	static native int eventSet(byte[] ev);

	/** Waits for the server's event: 0 answered, 1 timed out. */
	static native int eventWait(byte[] ev, int seconds);

	private final String jarName;
	private final MappedByteBuffer control;
	private final MappedByteBuffer exec;
	private final byte[] controlEvent = event(0x43000000 | VPROC);
	private final byte[] execEvent = event(0x45000000 | SRV_INDEX);
	/** The address the server mapped the exec file at; frame pointers are made from it. */
	private long base;

	/**
	 * Writes the shared files in dir and files the jar. The properties are the ones the host
	 * starts the JVM with: LINUX64 layout (2), and sizes of the two host structures that
	 * UDFParmPassMem leaves open; 248 holds every frame field it reads (the thread-safe flag ends
	 * there).
	 */
	ServerHost(Path dir, Path jar) throws IOException, ReflectiveOperationException {
		Path cmdFile = dir.resolve("cmd.smf"), ctl = dir.resolve("ctl"), ex = dir.resolve("exec");
		Path lib = dir.resolve("lib"), log = dir.resolve("log");
		for (Path p : new Path[] {ctl, ex, log, lib.resolve("tdbs_" + DBID)})
			Files.createDirectories(p);
		jarName = jar.getFileName().toString();
		Files.copy(jar, lib.resolve("tdbs_" + DBID).resolve(jarName));
		System.setProperty("ParmPassMemPltInfo", "2");
		System.setProperty("ParmPassMemJavFncPath", dir + "/");
		System.setProperty("JUDFDebuggingInfoSize", "64");
		System.setProperty("OpenUDFFrameOpSize", "248");
		System.setProperty("memfile", cmdFile.toString());
		System.setProperty("memfd", "0");

		MappedByteBuffer cmd = map(cmdFile);
		putString(cmd, off("P_UDFServerMemPath"), ex + "/");
		putString(cmd, off("P_JSVServerMemPath"), ctl + "/");
		putString(cmd, off("P_JLogPath"), log + "/");
		// counts and vproc entries are stored backwards from the end of the block
		int end = off("UDFServSFMemSize");
		cmd.putInt(end - 4, 1); // threads per vproc
		cmd.putInt(end - 8, 1); // vprocs
		cmd.putInt(end - 12, VPROC); // its descriptor, at end - 16, stays 0

		control = map(ctl.resolve(String.format("hyb_%06djc.smf", VPROC)));
		control.put(eventOffset(), controlEvent);
		exec = map(ex.resolve(String.format("sec_%06d_%03d.smf", VPROC, SRV_INDEX)));
		exec.put(eventOffset(), execEvent);
		putString(exec, off("P_JavaLibraryPath"), lib + "/");
	}

	/** Starts the server as the host does and answers the start handshake. */
	void start() throws ReflectiveOperationException {
		// A daemon thread, so the process ends when the host is done; the server's threads inherit it.
		Thread server = new Thread(JServer::main, "host");
		server.setDaemon(true);
		server.start();
		control.putInt(off("P_HybridServerPid"), (int) ProcessHandle.current().pid());
		command(control, controlEvent, OP_INIT_HYBRID);
		control.put(off("P_SecSrvIndex"), (byte) SRV_INDEX);
		command(control, controlEvent, OP_INIT);
		// the server wrote its own address of the exec file there when it mapped it
		base = exec.getLong(off("P_ServBaseAddr"));
	}

	/**
	 * Runs the scalar function routine (pkg.Class.method) on the server thread: its INTEGER
	 * arguments and result as the frame carries them. Returns the result, or the SQLSTATE and
	 * message.
	 */
	String call(String routine, List<Integer> args) throws ReflectiveOperationException {
		int dot = routine.lastIndexOf('.');
		String cls = routine.substring(0, dot), method = routine.substring(dot + 1);
		int n = args.size(), numargs = n + 1, last = 2 * numargs;
		int frame = off("P_UDFFrame");
		// Offsets from the frame: the pointer slots, the input data (values, then an 8-byte
		// null/locator record per input, then the procedure name), and the output data (result,
		// null indicator, SQLSTATE, message text).
		int in = 8 * (last + 7), procNm = in + 12 * n, out = procNm + 8, sqlstate = out + 16;
		int size = sqlstate + 8 + 256;
		// argument types, class and class path follow the frame
		int types1 = frame + size, types2 = types1 + 8 * numargs, name = types2 + 8 * numargs;
		int path = name + cls.length() + 1;
		exec.position(frame).put(new byte[path + jarName.length() + 1 - frame]);

		for (int i = 0; i < n; i++)
			exec.putInt(frame + in + 4 * i, args.get(i)); // their null records stay 0: not null
		putString(exec, frame + sqlstate, "00000");
		putPointer(frame + 8 * last, frame + sqlstate);
		putPointer(frame + 8 * (last + 1), frame + procNm);
		putPointer(frame + 8 * (last + 4), name);
		putPointer(frame + 8 * (last + 5), path);
		putPointer(frame + 8 * (last + 6), types2);
		exec.putLong(off("P_udfargsoffset"), types1);
		for (int i = 0; i < numargs; i++) {
			// kind (0 input, 2 the result), base type unknown, size 4, mapping Primitive
			exec.position(types1 + 6 * i).put(new byte[] {(byte) (i < n ? 0 : 2), (byte) 0xFF, 4, 0, 0, 0});
			exec.position(types2 + 8 * i).put(new byte[] {0, PCLINT, 4, 0, 0, 0, 0, 0});
		}
		putString(exec, name, cls);
		putString(exec, path, jarName);

		exec.put(off("P_EVLOpnFrameOp_udftype"), SCALAR);
		exec.putShort(off("P_EVLOpnFrameOp_dbid") + 2, (short) DBID); // low half
		exec.putInt(off("P_EVLOpnFrameOp_framesize"), size);
		exec.putInt(off("P_EVLOpnFrameOp_outdataoffset"), out);
		exec.putInt(off("P_EVLOpnFrameOp_indataoffset"), in);
		exec.putShort(off("P_EVLOpnFrameOp_numargs"), (short) numargs);
		exec.putShort(off("P_EVLOpnFrameOp_chartype"), LATIN);
		exec.position(off("P_EVLOpnFrameOp_cfunction")).put(new byte[35]);
		putString(exec, off("P_EVLOpnFrameOp_cfunction"), method);
		command(exec, execEvent, OP_EXECUTE);

		String call = routine + args.toString().replace('[', '(').replace(']', ')');
		String state = getString(frame + sqlstate);
		if (!state.equals("00000"))
			return call + ": SQLSTATE " + state + " " + getString(frame + sqlstate + 8).trim();
		return call + " = " + (exec.getLong(frame + out + 4) != 0 ? "NULL" : exec.getInt(frame + out));
	}

	/** Sends op through buf and its event and waits for the answer, as host and server agree. */
	private void command(MappedByteBuffer buf, byte[] ev, int op) throws ReflectiveOperationException {
		buf.putInt(off("P_ErrorReturn"), 0);
		buf.putInt(off("P_SecCmdStat"), RQST);
		buf.putInt(off("P_OperationCode"), op);
		eventSet(ev);
		if (eventWait(ev, WAIT_SECONDS) != 0)
			throw new IllegalStateException("no answer to operation " + op);
		int status = buf.getInt(off("P_SecCmdStat")), rc = buf.getInt(off("P_ErrorReturn"));
		if (status != RESP || rc != 0)
			throw new IllegalStateException("operation " + op + ": status " + status + ", return " + rc);
	}

	/** An offset of UDFParmPassMem's layout. */
	public static int off(String field) throws ReflectiveOperationException {
		Field f = UDFParmPassMem.class.getDeclaredField(field);
		f.setAccessible(true);
		return f.getInt(null);
	}

	/** Where getSecSrvEvnt and getSemID read the event: just past the frame's first byte, 4-aligned. */
	private static int eventOffset() throws ReflectiveOperationException {
		return (off("P_UDFFrame") + 1 + 3) & ~3;
	}

	/** A 4-byte event id, low byte first as the server reads it. */
	private static byte[] event(int id) {
		return new byte[] {(byte) id, (byte) (id >> 8), (byte) (id >> 16), (byte) (id >> 24)};
	}

	private void putPointer(int slot, int offset) {
		exec.putLong(slot, base + offset);
	}

	private static void putString(MappedByteBuffer buf, int offset, String s) {
		buf.position(offset).put(s.getBytes(StandardCharsets.ISO_8859_1)).put((byte) 0);
	}

	private String getString(int offset) {
		int end = offset;
		while (exec.get(end) != 0)
			end++;
		byte[] b = new byte[end - offset];
		exec.get(offset, b);
		return new String(b, StandardCharsets.ISO_8859_1);
	}

	private static MappedByteBuffer map(Path file) throws IOException {
		try (FileChannel ch = FileChannel.open(file, StandardOpenOption.CREATE, StandardOpenOption.READ,
				StandardOpenOption.WRITE)) {
			MappedByteBuffer buf = ch.map(FileChannel.MapMode.READ_WRITE, 0, FILE_SIZE);
			buf.order(ByteOrder.LITTLE_ENDIAN);
			return buf;
		}
	}

	public static void main(String[] args) throws Exception {
		PrintStream out = System.out; // JServer ties System.out to its log
		if (args.length < 2 || args[1].indexOf('.') < 0) {
			System.err.println("usage: ServerHost JAR pkg.Class.method [INTEGER]... [pkg.Class.method [INTEGER]...]...");
			System.exit(2);
		}
		Path dir = Files.createTempDirectory("serverhost");
		try {
			ServerHost host = new ServerHost(dir, Paths.get(args[0]));
			host.start();
			for (int i = 1; i < args.length;) {
				String routine = args[i++];
				List<Integer> in = new ArrayList<>();
				while (i < args.length && args[i].matches("-?\\d+"))
					in.add(Integer.parseInt(args[i++]));
				out.println(host.call(routine, in));
			}
		} finally {
			try (Stream<Path> files = Files.walk(dir)) {
				files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
			}
		}
	}
}
