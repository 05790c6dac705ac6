/*
 * Tests request decoding. Unpack.create reads a little-endian byte layout field by field into a
 * Request. UDFArg_t decodes one argument from a 6-byte entry of one table and an 8-byte entry of
 * another. The first test builds the layout by hand, giving each field a distinct value. The
 * second reads four arguments from shared tables at their offsets and checks direction, null
 * indicator, type and sizes.
 */
package com.pribedex.fnc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The request layout Unpack reads, and the argument descriptors UDFArg_t reads from it. */
class UnpackTest {

	@Test
	void fieldsAreReadInOrderAndTheRestIsData() throws Exception {
		// Two header bytes, an 8-byte context, 11 ints, 15 name bytes, the 6-byte and 8-byte type
		// tables, a short, then 3 bytes of data.
		ByteBuffer b = ByteBuffer.allocate(2 + 8 + 44 + 15 + 6 + 8 + 2 + 3).order(ByteOrder.LITTLE_ENDIAN);
		b.put((byte) 27).put((byte) 3).putLong(0x1122334455667788L);
		for (int v : new int[] { 1, 2, 3, 4, 5, 40, 24, 16, 7, 1, 1 })
			b.putInt(v);
		// The five strings have no separators: the ints 1 to 5 written above are their lengths, so
		// the 15 bytes split into C, mm, cp;, lib/ and fnc/x.
		b.put("Cmmcp;lib/fnc/x".getBytes());
		b.put(new byte[] { 2, -1, 8, 0, 0, 0 }).put(new byte[] { 0, 11, 4, 0, 0, 0, 0, 0 }).putShort((short) 1);
		b.put(new byte[] { 9, 8, 7 });
		Request r = Unpack.create(b.array());
		assertEquals(UdfType.MgcTTExtSP, r.udftype);
		assertEquals(3, r.aggregatePhase);
		assertEquals(0x1122334455667788L, r.ctx);
		assertEquals(List.of("C", "mm", "cp;", "lib/", "fnc/x"), List.of(r.classname, r.methodname, r.classpath, r.javaLibraryPath, r.javFncPath));
		// The next five ints fill these fields in order, and the last int, 1, becomes dataaccess =
		// true.
		assertEquals(List.of(40, 24, 16, 7, 1), List.of(r.indatasize, r.procNmoffset, r.sqlstateoffset, r.dbid, r.numargs));
		assertTrue(r.dataaccess);
		assertArrayEquals(new byte[] { 2, -1, 8, 0, 0, 0 }, r.argstype1);
		assertArrayEquals(new byte[] { 0, 11, 4, 0, 0, 0, 0, 0 }, r.argstype2);
		assertEquals(1, r.xspchartype);
		// Everything after the fixed fields is taken as data.
		assertArrayEquals(new byte[] { 9, 8, 7 }, r.data);
	}

	@Test
	void descriptorsGiveDirectionTypeAndSizes() {
		// per argument: kind, base mapping type, size (little-endian), mapping kind, unused
		byte[] s = { 0, -1, 8, 0, 0, 0, 1, -1, 0x10, 0x01, 1, 0, 2, -1, 8, 0, 0, 0, 3, -1, 0, 0, 1, 0 };
		// and: unused, type, data size (little-endian), character set or precision, scale or range, unused
		byte[] a = { 0, 11, 8, 0, 0, 0, 0, 0, 0, 4, 0x10, 0x01, 1, 0, 0, 0, 0, 11, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
		// Each argument sits 6 bytes further into s and 8 further into a, and the number after the
		// offsets is its position.
		UDFArg_t in = new UDFArg_t(s, 0, a, 0, 0, UdfType.MgcTTExtSP);
		assertTrue(in.isInputOnly() && !in.isOutputOnly() && !in.hasNullIndicator() && in.isPrimitive());
		// an INTEGER with no base mapping that reports 8 bytes holds 4
		assertEquals(ArgType.Pclint, in.getType());
		assertEquals(4, in.getDataSize());
		// Entry two has kind 1 and size bytes 0x10 0x01, which is 272 little-endian, with mapping
		// kind 1. Its second-table entry gives type 4, data size 272 and character set 1.
		UDFArg_t inout = new UDFArg_t(s, 6, a, 8, 1, UdfType.MgcTTExtSP);
		assertFalse(inout.isInputOnly() || inout.isOutputOnly() || inout.isPrimitive());
		assertEquals(JavaMappingKind.Object, inout.getMappingKind());
		assertTrue(inout.hasNullIndicator());
		assertEquals(ArgType.PclcharVar, inout.getType());
		assertEquals(List.of(272, 272, 1), List.of(inout.getSize(), inout.getDataSize(), inout.getCharSet()));
		// Kind 2 is output only and, like kind 1, carries a null indicator.
		UDFArg_t out = new UDFArg_t(s, 12, a, 16, 2, UdfType.MgcTTExtSP);
		assertTrue(out.isOutputOnly() && out.hasNullIndicator() && !out.isInputOnly());
		// a result set takes no type from the second table
		assertEquals(ArgType.PclResultSet, new UDFArg_t(s, 18, a, 24, 3, UdfType.MgcTTExtSP).getType());
		// A kind byte of 5 is not accepted, so the constructor throws.
		s[0] = 5;
		assertThrows(IllegalArgumentException.class, () -> new UDFArg_t(s, 0, a, 0, 0, UdfType.MgcTTExtSP));
	}
}
