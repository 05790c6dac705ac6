package com.pribedex.fnc.operator;

import com.pribedex.fnc.UDFParmPassMem;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** A frame buffer like the one the host shares with a server thread, for the row format tests. */
final class Frames {

	/** Row data goes from AT to END, past the frame header. */
	static final int AT = TblOpBase.LAST + 64, END = AT + 4000;

	/**
	 * Each call gives a fresh little-endian buffer, and the byte-level asserts of the row tests
	 * depend on that order.
	 */
	static UDFParmPassMem frame() {
		return new UDFParmPassMem(ByteBuffer.allocate(END + 64).order(ByteOrder.LITTLE_ENDIAN), 0);
	}
}
