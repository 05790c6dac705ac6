/*
 * Presents a range of a Clob as a byte stream by fetching substrings and encoding them as
 * US-ASCII. The readable range starts at clob.reqlobpos() and spans clob.reqloblen() positions,
 * and each read compares clob.location() with its end; this class never moves location itself.
 * mark saves the location and a read budget that later reads count down. reset reopens the Clob at
 * the saved point, and only while that budget is still zero or more.
 */
package com.pribedex.fnc;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClobAsciiInputStream extends InputStream {
	private Clob clob = null;
	private long markpoint;
	/**
	 * Stays -1 until mark is called. Reads subtract from it, and reset refuses once it is below
	 * zero.
	 */
	private int markreadlimit = -1;
	private static final Logger log = LoggerFactory.getLogger(ClobAsciiInputStream.class);

	protected ClobAsciiInputStream(Clob clob) {
		log.debug("ClobAsciiInputStream constructor");
		this.clob = clob;
	}

	public void close() throws IOException {
		log.debug("ClobAsciiInputStream.close");
		Validate.notNull(clob , "Try to close a Closed ClobAsciiInputStream." );
		clob.close();
		clob = null;
	}

	long size() throws IOException {
		log.debug("ClobAsciiInputStream.size");
		Validate.notNull(clob , "Size of a Closed ClobAsciiInputStream." );
		return clob.reqloblen();
	}

	public int available() throws IOException {
		log.debug("ClobAsciiInputStream.available");
		Validate.notNull(clob , "Call available on a Closed ClobAsciiInputStream." );
		return (int) clob.available();
	}


	public int read(byte[] buffer, int offset, int length) throws IOException {
		log.debug("ClobAsciiInputStream.read");
		Validate.notNull(clob , "Read from a Closed ClobAsciiInputStream." );
		Validate.notNull(buffer);
		if (offset < 0 || length < 0 || offset + length > buffer.length)
			throw new IndexOutOfBoundsException();

		if(length == 0) return 0;
		// At or past the end of the range the stream reports end of data.
		if(clob.location() >= clob.reqlobpos() + clob.reqloblen())
			return -1;
		int readLen;
		// Clamps to what is left of the range: with reqlobpos 1, reqloblen 100 and location 95, a
		// request for 10 reads 6.
		if(clob.location() + length > clob.reqlobpos() + clob.reqloblen())
			readLen = (int) (clob.reqlobpos() + clob.reqloblen() - clob.location());
		else
			readLen = length;

		String strTmp;
		try {
			strTmp = clob.getSubString(clob.location(), readLen);
			if (strTmp == null) return -1;
			byte [] buftmp = strTmp.getBytes("US-ASCII");
			// If the encoded length differs from readLen, the whole read fails instead of
			// returning fewer bytes.
			if ((buftmp == null) || (readLen != buftmp.length)){
				throw new IOException("ClobAsciiInputStream.read() Failed.");
			}
			System.arraycopy(buftmp, 0, buffer, offset, readLen);
			// Once the budget drops below zero it stops counting, and reset will refuse from then
			// on.
			if(markreadlimit >= 0){
				markreadlimit -= readLen;
			}
		} catch (SQLException e) {
			// SQL failures are rethrown as whatever TeradataSqlException.convert builds from them.
			throw TeradataSqlException.convert(e);
		}
		return readLen;
	}


	public int read(byte[] buffer) throws IOException {
		log.debug("ClobAsciiInputStream.read");
		Validate.notNull(clob , "Read from a Closed ClobAsciiInputStream." );
		return read(buffer, 0, buffer.length);
	}

	public int read() throws IOException {
		log.debug("ClobAsciiInputStream.read");
		Validate.notNull(clob , "Read from a Closed ClobAsciiInputStream." );
		if(clob.location() >= clob.reqlobpos() + clob.reqloblen())
			return -1;
		try {
			String strBuf = clob.getSubString(clob.location(), 1);
			if (strBuf == null || strBuf.length() == 0) return -1;
			byte[] buftmp = strBuf.getBytes("US-ASCII");
			Validate.notNull(buftmp);
			if(markreadlimit >= 0) markreadlimit--;
			// US-ASCII encoding yields only values 0 to 127, with unmappable characters becoming
			// '?', so the plain cast never returns a negative value.
			return (int) buftmp[0];
		} catch (SQLException e) {
			throw TeradataSqlException.convert(e);
		}
	}

	/**
	 * Skips by reading into a scratch array of at most the bytes left in the requested range, and
	 * end of data counts as zero skipped.
	 */
	public long skip(long n) throws IOException {
		log.debug("ClobAsciiInputStream.skip");
		Validate.notNull(clob , "Skip operation on a Closed ClobAsciiInputStream." );
		if ( n < 0 ) return 0;
		// left is clamped at zero, so past the end the read gets a zero-length array and returns
		// 0, not -1.
		long left = Math.max(0, clob.reqlobpos() + clob.reqloblen() - clob.location());
		long rv = read(new byte[(int)Math.min(Math.min(n, left), Integer.MAX_VALUE)]);
		return (rv == -1) ? 0 : rv;
	}

	public void reset() throws IOException {
		log.debug("ClobAsciiInputStream.reset");
		Validate.notNull(clob , "Reset a Closed ClobAsciiInputStream." );
		if(markreadlimit < 0){
			throw new IOException("Mark is not set or Readlimit is over.");
		}
		try{
			// Reopening from markpoint to clob.length() moves the position back. The budget is not
			// restored, so further resets work while it stays non-negative.
			clob.open(markpoint, clob.length());
		}
		catch (SQLException e){
			throw TeradataSqlException.convert(e);
		}
	}

	public boolean markSupported() {
		return true;
	}

	public void mark(int readlimit) {
		log.debug("ClobAsciiInputStream.mark");
		if (clob == null) return;
		// A readlimit below 1 leaves any earlier mark in place.
		if(readlimit < 1) return;
		markpoint = clob.location();
		markreadlimit = readlimit;
	}
}
