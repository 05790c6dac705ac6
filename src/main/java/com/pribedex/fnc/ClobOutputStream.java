/*
 * Passes bytes straight to clob.setBytes at position 1 with no conversion or buffering, so flush
 * only checks that the stream is open. close clears the reference without closing the Clob, and
 * every later call then fails its not-null check.
 */
package com.pribedex.fnc;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes raw bytes into the Clob, each write appended to it.
 */
class ClobOutputStream extends OutputStream {
	private Clob clob = null;
	private static final Logger log = LoggerFactory.getLogger(ClobOutputStream.class);

	ClobOutputStream(Clob clob) {
		log.debug("Clob ClobOutputStream constructor");
		this.clob = clob;
	}

	public void close() throws IOException {
		log.debug("ClobOutputStream.close");
		Validate.notNull(clob , "Try to Close a Closed ClobOutputStream" );
		// Only the reference is dropped; the Clob itself is not closed here.
		clob = null;
	}

	public void write(byte[] buffer, int offset, int length) throws IOException {
		log.debug("ClobOutputStream.write");
		Validate.notNull(clob , "Try to write a Closed ClobOutputStream" );
		Validate.notNull(buffer);
		// A bad range is rejected here with IndexOutOfBoundsException before the Clob is touched.
		if (offset < 0 || length < 0 || offset + length > buffer.length)
			throw new IndexOutOfBoundsException();
		try{
			// setBytes appends and only checks position 1, so each write follows on from the last.
			clob.setBytes(1, buffer, offset, length);
		}
		catch (SQLException e) {
			throw TeradataSqlException.convert(e);
		}
	}

	public void write(byte[] buffer) throws IOException {
		log.debug("ClobOutputStream.write");
		Validate.notNull(clob , "Try to write a Closed ClobOutputStream" );
		Validate.notNull(buffer);
		try{
			// The whole array is written; there is no range to check.
			clob.setBytes(1, buffer);
		}
		catch (SQLException e) {
			throw TeradataSqlException.convert(e);
		}
	}

	public void write(int b) throws IOException {
		log.debug("ClobOutputStream.write");
		Validate.notNull(clob , "Try to write a Closed ClobOutputStream" );
		try{
			byte[] buftmp = new byte[1];
			// Only the low 8 bits of b are kept, as the OutputStream contract says.
			buftmp[0] = (byte)b;
			clob.setBytes(1, buftmp);
		}
		catch (SQLException e){
			throw TeradataSqlException.convert(e);
		}

	}

	public void flush() throws IOException {
		log.debug("ClobOutputStream.flush");
		Validate.notNull(clob , "Try to flush a Closed ClobOutputStream" );
	}
}
