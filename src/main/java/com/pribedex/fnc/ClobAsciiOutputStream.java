/*
 * Every write hands its text to clob.setString at position 1 after decoding the bytes as US-ASCII.
 * The stream keeps no buffer or position, so flush only checks that it is open. close only
 * detaches the Clob and does not close it.
 */
package com.pribedex.fnc;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each write converts bytes to a US-ASCII string and appends it to the Clob.
 */
public class ClobAsciiOutputStream extends OutputStream {
	private Clob clob = null;
	private static final Logger log = LoggerFactory.getLogger(ClobAsciiOutputStream.class);

	protected ClobAsciiOutputStream(Clob clob) {
		log.debug("Clob AsciiOutputStream constructor");
		this.clob = clob;
	}

	public void close() throws IOException {
		log.debug("ClobAsciiOutputStream.close");
		Validate.notNull(clob , "Try to Close a Closed AsciiOutputStream" );
		// Only the reference is dropped; unlike the input streams, this does not call
		// clob.close().
		clob = null;
	}

	public void write(byte[] buffer, int offset, int length) throws IOException {
		log.debug("ClobAsciiOutputStream.write");
		Validate.notNull(clob , "Try to write a Closed AsciiOutputStream" );
		Validate.notNull(buffer);
		if (offset < 0 || length < 0 || offset + length > buffer.length)
			throw new IndexOutOfBoundsException();
		String strBuf;
		try{
			// Bytes above 127 are not valid US-ASCII and decode to the replacement character, so
			// they do not reach the Clob as the same values.
			strBuf = new String(buffer, offset, length, "US-ASCII");
			// setString appends and only checks position 1, so no offset is kept between calls.
			clob.setString(1, strBuf);
		}
		catch (SQLException e) {
			throw TeradataSqlException.convert(e);
		}
	}

	public void write(byte[] buffer) throws IOException {
		log.debug("ClobAsciiOutputStream.write");
		Validate.notNull(clob , "Try to write a Closed AsciiOutputStream" );
		Validate.notNull(buffer);
		String strBuf;
		try{
			// Same as the ranged write over the whole array; no bounds check is needed because the
			// range is the array itself.
			strBuf = new String(buffer, 0, buffer.length, "US-ASCII");
			clob.setString(1, strBuf);
		}
		catch (SQLException e){
			throw TeradataSqlException.convert(e);
		}
	}

	public void write(int b) throws IOException {
		log.debug("ClobAsciiOutputStream.write");
		Validate.notNull(clob , "Try to write a Closed AsciiOutputStream" );
		try{
			byte[] buftmp = new byte[1];
			// Only the low 8 bits of b are kept, as the OutputStream contract says.
			buftmp[0] = (byte)b;
			String strBuf = new String(buftmp, 0, 1, "US-ASCII");
			clob.setString(1, strBuf);
		}
		catch (SQLException e){
			throw TeradataSqlException.convert(e);
		}
	}

	public void flush() throws IOException {
		log.debug("ClobAsciiOutputStream.flush");
		Validate.notNull(clob , "Try to flush a Closed AsciiOutputStream" );
	}
}
