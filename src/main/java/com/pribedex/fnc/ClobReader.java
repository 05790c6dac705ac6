/*
 * Character reader over a range of a Clob, built on clob.getSubString at clob.location() and
 * bounded by reqlobpos() + reqloblen(). read() and read(char[]) both go through read(char[], int,
 * int), which clamps the request, copies the substring into the caller's array and counts down the
 * mark budget. In read and skip, SQL failures become a plain IOException rather than going through
 * TeradataSqlException.convert. reset reopens at the mark without checking the budget.
 */
package com.pribedex.fnc;

import java.io.IOException;
import java.io.Reader;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClobReader extends Reader {
	private Clob clob = null;
	private long markpoint;
	private int markreadlimit = -1;
	private static final Logger log = LoggerFactory.getLogger(ClobReader.class);


	protected ClobReader(Clob clob) {
		log.debug("ClobReader constructor");
		this.clob = clob;
	}

	public void close() throws IOException {
		log.debug("ClobReader.close");
		Validate.notNull(clob , "Try to close a Closed ClobReader." );
		clob.close();
		clob = null;
	}

	public long size() throws IOException {
		log.debug("ClobReader.size");
		Validate.notNull(clob , "Size of a Closed ClobReader." );
		return clob.reqloblen();
	}

	public int available() throws IOException {
		log.debug("ClobReader.available");
		Validate.notNull(clob , "Call available on a Closed ClobReader." );
		return (int) clob.available();
	}

	public int read(char[] buffer, int offset, int length) throws IOException {
		log.debug("ClobReader.read");
		Validate.notNull(clob , "Read from a Closed ClobReader." );
		Validate.notNull(buffer);
		if (offset < 0 || length < 0 || offset + length > buffer.length )
			throw new IndexOutOfBoundsException();

		if(length == 0) return 0;
		if(clob.location() >= clob.reqlobpos() + clob.reqloblen())
			return -1;
		int readLen;
		// Clamped to the rest of the range: reqlobpos 1, reqloblen 50, location 48 and a length of
		// 8 give a readLen of 3.
		if(clob.location() + length > clob.reqlobpos() + clob.reqloblen())
			readLen = (int)(clob.reqlobpos() + clob.reqloblen() - clob.location());
		else
			readLen = length;

		String strTmp;
		try {
			strTmp = clob.getSubString(clob.location(), readLen);
			// A null or empty substring is taken as end of data.
			if ((strTmp == null) || (strTmp.length() <= 0)) return -1;
			char[] buftmp = strTmp.toCharArray();
			// A substring shorter than readLen fails the read instead of returning a partial
			// count.
			if ((buftmp == null) || (strTmp.length() != readLen)){
				throw new IOException("ClobReader.read : read failed");
			}
			System.arraycopy(buftmp, 0, buffer, offset, readLen);
			if(markreadlimit >= 0) markreadlimit -= readLen;
		} catch (SQLException e) {
			log.debug("ClobReader read(buf) exception");
			// The IOException is built without the SQLException as its cause.
			throw new IOException("ClobReader.read : read failed");
		}
		return readLen;
	}

	public int read(char[] buffer) throws IOException {
		log.debug("ClobReader.read");
		Validate.notNull(clob , "Read from a Closed ClobReader." );
		return read(buffer, 0, buffer.length);
	}

	public int read() throws IOException {
		log.debug("ClobReader.read");
		Validate.notNull(clob , "Read from a Closed ClobReader." );
		char[] buffer = new char[1];
		// Going through the array read gives the single-character path the same clamping and mark
		// counting.
		int rc = read(buffer, 0, 1);
		if(rc == -1) return -1;
		// A char widens to 0 to 65535, so a character can never be mistaken for -1.
		return (int)buffer[0];

	}

	/**
	 * Like Reader.skip, this returns 0 when nothing is left, but it only measures the substring
	 * without moving location here.
	 */
	public long skip(long n) throws IOException, IllegalArgumentException {
		log.debug("ClobReader.skip");
		Validate.notNull(clob , "Skip on a Closed ClobReader." );
		if ( n < 0 ) throw new IllegalArgumentException();
		try {
			// n is capped at Integer.MAX_VALUE because the length is passed as an int.
			String strTmp = clob.getSubString(clob.location(), (int)Math.min(n, Integer.MAX_VALUE));
			if ((strTmp == null) || (strTmp.length() <= 0)) return 0;
			return strTmp.length();
		}
		catch (SQLException e){
			throw new IOException("ClobReader.skip() : read failed");
		}
	}

	public boolean ready() throws IOException {
		log.debug("ClobReader.ready");
		Validate.notNull(clob , "Ready on a Closed ClobReader." );
		// Reports true whenever the reader is open; no other state is consulted.
		return true;
	}

	public boolean markSupported() {
		return true;
	}

	public void mark(int readlimit) throws IOException {
		log.debug("ClobReader.mark");
		Validate.notNull(clob , "Mark on a Closed ClobReader." );
		// A readlimit below 1 leaves any earlier mark in place.
		if(readlimit < 1) return;
		markpoint = clob.location();
		markreadlimit = readlimit;
	}

	public void reset() throws IOException {
		log.debug("ClobReader.reset");
		Validate.notNull(clob , "Reset a Closed ClobReader." );
		try {
			// Unlike the byte streams, there is no budget check here, so without a prior mark this
			// reopens at markpoint's default of 0.
			clob.open(markpoint, clob.length());
		}
		catch (SQLException e){
			throw TeradataSqlException.convert(e);
		}

	}

}
