/*
 * Stand-in for the database engine (the host) in its in-process stored procedure mode: running a
 * procedure and releasing its jar. It does the host's part and no more: it files the jar where
 * Resolver looks for it (<library path>tdbs_<dbid>/<jar>), builds the request as Unpack reads it,
 * calls XSP.processRequest, decodes the reply (the OUT values, or the SQLSTATE and message) and
 * prints it, then drops the jar with XSP.ReleaseJar. XSP loads the host's native library, here the
 * stand-in libjil.so built from stubs/jil.c.
 */
package stubs;

import com.pribedex.fnc.XSP;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

/**
 * Usage: {@code XspHost JAR CLASS METHOD [MODE:TYPE[=VALUE]]...} with MODE IN, INOUT or OUT and TYPE
 * INTEGER, BIGINT, FLOAT or VARCHAR(n); an IN or INOUT parameter without a value is NULL. INTEGER,
 * BIGINT and FLOAT map to int, long and double (arrays of one for INOUT and OUT), VARCHAR to String.
 * Exit code 0 when the procedure returned, 1 when the reply holds an error or nothing.
 */
public class XspHost {
	/** Routine type MgcTTExtSP, as UdfType reads it. */
	static final byte EXTSP = 27;
	/** The database id the jar is filed under. */
	public static final int DBID = 1;
	/** Latin (Encoding code 1), the character set of the error text. */
	static final short LATIN = 1;

	/** One parameter of the call: its kind, type, slot sizes and value. */
	public static class Param {
		final String spec;
		/** Kind code: 0 IN, 1 INOUT, 2 OUT. */
		final byte kind;
		/** ArgType code: Pclint 11, Pclint64 10, PclFloat 1, PclcharVar 4. */
		final byte type;
		final int dataSize;
		/** The bytes the parameter takes in the data, 8-byte aligned. */
		final int size;
		/** The value as text; null is NULL. */
		final String value;

		public Param(String spec) {
			this.spec = spec;
			int colon = spec.indexOf(':'), eq = spec.indexOf('=');
			kind = (byte) List.of("IN", "INOUT", "OUT").indexOf(spec.substring(0, colon).toUpperCase());
			String t = spec.substring(colon + 1, eq < 0 ? spec.length() : eq).toUpperCase();
			value = eq < 0 ? null : spec.substring(eq + 1);
			if (kind < 0)
				throw new IllegalArgumentException("mode is IN, INOUT or OUT: " + spec);
			if (t.startsWith("VARCHAR(")) {
				type = 4;
				dataSize = Integer.parseInt(t.substring(8, t.length() - 1));
				size = (dataSize + 8) & ~7; // room for the terminating zero
			} else {
				type = (byte) (t.equals("INTEGER") ? 11 : t.equals("BIGINT") ? 10 : t.equals("FLOAT") ? 1 : -1);
				if (type < 0)
					throw new IllegalArgumentException("type is INTEGER, BIGINT, FLOAT or VARCHAR(n): " + spec);
				dataSize = type == 11 ? 4 : 8;
				size = 8;
			}
		}

		/** The parameter's slot in the data: the value little-endian, or Latin text and a zero. */
		byte[] slot() {
			ByteBuffer b = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
			if (value != null && kind != 2) {
				switch (type) {
				case 11: b.putInt(Integer.parseInt(value)); break;
				case 10: b.putLong(Long.parseLong(value)); break;
				case 1: b.putDouble(Double.parseDouble(value)); break;
				default: b.put(value.getBytes(StandardCharsets.ISO_8859_1));
				}
			}
			return b.array();
		}

		/** Reads the value in the slot at {@code at}. */
		String read(ByteBuffer b, int at) {
			switch (type) {
			case 11: return Integer.toString(b.getInt(at));
			case 10: return Long.toString(b.getLong(at));
			case 1: return Double.toString(b.getDouble(at));
			default:
				int end = at;
				while (end < at + size && b.get(end) != 0)
					end++;
				return "'" + new String(b.array(), at, end - at, StandardCharsets.ISO_8859_1) + "'";
			}
		}
	}

	/** The offset of the SQLSTATE in the output data and the reply: OUT slots, then 8-byte null indicators. */
	static int sqlStateOffset(Param[] params) {
		int offset = 0;
		for (Param p : params)
			offset += p.kind == 0 ? 0 : p.size + 8;
		return offset;
	}

	/**
	 * Builds the request as Unpack reads it: type, phase, context; the eleven ints; class, method,
	 * class path, library path and function path; 6 and 8 descriptor bytes per parameter as UDFArg_t
	 * reads them; the character set; then the input data (IN slots, then an 8-byte null indicator
	 * for each) and the output data (INOUT and OUT slots, then their indicators).
	 */
	public static byte[] request(String className, String method, String libPath, String classpath, Param[] params) throws IOException {
		ByteArrayOutputStream in = new ByteArrayOutputStream(), inInfo = new ByteArrayOutputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream(), outInfo = new ByteArrayOutputStream();
		for (Param p : params) {
			(p.kind == 0 ? in : out).write(p.slot());
			(p.kind == 0 ? inInfo : outInfo).write(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(p.value == null ? -1 : 0).array());
		}
		byte[][] text = { className.getBytes(), method.getBytes(), classpath.getBytes(), libPath.getBytes(), libPath.getBytes() };
		int inDataSize = in.size() + inInfo.size();
		ByteBuffer b = ByteBuffer.allocate(2 + 8 + 11 * 4 + Stream.of(text).mapToInt(s -> s.length).sum() + 14 * params.length + 2
				+ inDataSize + out.size() + outInfo.size()).order(ByteOrder.LITTLE_ENDIAN);
		b.put(EXTSP).put((byte) 0).putLong(0);
		for (byte[] s : text)
			b.putInt(s.length);
		// input data size, procedure name offset (just past the IN null indicators), SQLSTATE offset,
		// database id, no data access, parameter count
		b.putInt(inDataSize).putInt(inDataSize).putInt(sqlStateOffset(params)).putInt(DBID).putInt(0).putInt(params.length);
		for (byte[] s : text)
			b.put(s);
		for (Param p : params) // kind, base mapping type PclUnknown, slot size, mapping kind (Primitive 0, Object 1), unused
			b.put(p.kind).put((byte) 255).putShort((short) p.size).put((byte) (p.type == 4 ? 1 : 0)).put((byte) 0);
		for (Param p : params) // unused, type, data size, character set (Latin) or precision, scale, unused
			b.put((byte) 0).put(p.type).putShort((short) p.dataSize).put((byte) (p.type == 4 ? 1 : 0)).put((byte) 0).putShort((short) 0);
		b.putShort(LATIN);
		b.put(in.toByteArray()).put(inInfo.toByteArray()).put(out.toByteArray()).put(outInfo.toByteArray());
		return b.array();
	}

	/**
	 * Decodes the reply: the INOUT and OUT slots and their null indicators, or, past the SQLSTATE
	 * offset, the SQLSTATE and the zero-terminated message. The first line starts with "SQLSTATE"
	 * or "no reply" when the call failed.
	 */
	public static List<String> decode(byte[] reply, Param[] params) {
		List<String> lines = new ArrayList<>();
		int offset = sqlStateOffset(params);
		if (reply == null || reply.length < offset) {
			lines.add("no reply (" + (reply == null ? "null" : reply.length + " bytes") + ")");
		} else if (reply.length > offset) {
			int end = offset + 8;
			while (end < reply.length && reply[end] != 0)
				end++;
			lines.add("SQLSTATE " + new String(reply, offset, 5, StandardCharsets.ISO_8859_1) + ": "
					+ new String(reply, offset + 8, end - offset - 8, StandardCharsets.ISO_8859_1));
		} else {
			ByteBuffer b = ByteBuffer.wrap(reply).order(ByteOrder.LITTLE_ENDIAN);
			int at = 0, indicator = offset - 8 * (int) Stream.of(params).filter(p -> p.kind != 0).count();
			for (int i = 0; i < params.length; i++) {
				Param p = params[i];
				if (p.kind == 0)
					continue;
				lines.add("parameter " + (i + 1) + " " + p.spec.replaceFirst("=.*", "") + " = " + (b.getInt(indicator) == -1 ? "NULL" : p.read(b, at)));
				at += p.size;
				indicator += 8;
			}
			if (lines.isEmpty())
				lines.add("empty reply (no OUT parameters)");
		}
		return lines;
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 3) {
			System.err.println("usage: XspHost JAR CLASS METHOD [IN|INOUT|OUT:INTEGER|BIGINT|FLOAT|VARCHAR(n)[=VALUE]]...");
			System.exit(2);
		}
		// The host starts the JVM with its platform code; 2 is 64-bit Linux.
		if (System.getProperty("ParmPassMemPltInfo") == null)
			System.setProperty("ParmPassMemPltInfo", "2");
		Param[] params = new Param[args.length - 3];
		for (int i = 0; i < params.length; i++)
			params[i] = new Param(args[i + 3]);

		// The host files a jar under the library path, per database, with a version suffix.
		Path lib = Files.createTempDirectory("xsp");
		String name = Paths.get(args[0]).getFileName().toString().replaceFirst("\\.jar$", "") + "_1.jar";
		Path jar = Files.createDirectories(lib.resolve("tdbs_" + DBID)).resolve(name);
		Files.copy(Paths.get(args[0]), jar);

		byte[] reply = XSP.processRequest(request(args[1], args[2], lib + File.separator, name, params));
		List<String> lines = decode(reply, params);
		lines.forEach(System.out::println);

		XSP.ReleaseJar(jar.toString());
		System.out.println("released " + jar);
		try (Stream<Path> files = Files.walk(lib)) {
			files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
		}
		System.exit(!lines.isEmpty() && (lines.get(0).startsWith("SQLSTATE") || lines.get(0).startsWith("no reply")) ? 1 : 0);
	}
}
