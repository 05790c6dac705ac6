/*
 * Checks BitArray's bit order and bounds. Bit i lives in byte i/8, counted from that byte's high
 * bit, so setting bits 0 and 9 of a ten-bit array gives the bytes 0x80 and 0x40.
 */
package com.pribedex.fnc.operator;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The null bitmap at the head of every row of the table operator and MTS formats. */
class BitArrayTest {

	@Test
	void bitsRunFromTheHighBitOfEachByte() {
		BitArray bits = new BitArray(10);
		bits.set(0, true);
		bits.set(9, true);
		bits.set(3, true);
		bits.set(3, false);
		assertArrayEquals(new byte[] { (byte) 0x80, 0x40 }, bits.toByteArray());
		assertTrue(bits.get(9));
		assertFalse(bits.get(8));

		// 0xA0 is 1010 0000, which means bits 0 and 2 are set and bit 1 is clear.
		BitArray read = new BitArray(3, new byte[] { (byte) 0xA0 });
		assertTrue(read.get(0));
		assertFalse(read.get(1));
		assertTrue(read.get(2));
		// Bit 3 exists in the byte but lies past the three-bit length, so the bound comes from the
		// length and not the byte count.
		assertThrows(ArrayIndexOutOfBoundsException.class, () -> read.get(3));
		assertThrows(ArrayIndexOutOfBoundsException.class, () -> bits.set(-1, true));
		assertThrows(IllegalArgumentException.class, () -> new BitArray(0));
	}
}
