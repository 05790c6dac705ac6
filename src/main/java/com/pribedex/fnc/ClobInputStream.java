/*
 * Raw byte stream over a range of a Clob. It reads through clob.getBytes at clob.location() and
 * stops at reqlobpos() + reqloblen(). It does no character conversion, but for EVLUNICODE encoding
 * it cuts each request to an even byte count. Mark and reset use the same scheme as the other Clob
 * readers: a saved location plus a read budget, with reset reopening the Clob at the saved point.
 */
package com.pribedex.fnc;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ClobInputStream extends InputStream {
	private Clob clob = null;
	private long markpoint;
	private int markreadlimit = -1;
	private static final Logger log = LoggerFactory.getLogger(ClobInputStream.class);

	ClobInputStream(Clob clob) {
		log.debug("ClobInputStream constructor");
		this.clob = clob;
	}

	public void close() throws IOException {
		log.debug("ClobInputStream.close");
		Validate.notNull(clob , "Try to close a Closed ClobAsciiInputStream." );
		clob.close();
		clob = null;
	}

	long size() throws IOException {
		log.debug("ClobInputStream.size");
		Validate.notNull(clob , "Size of a Closed ClobInputStream." );
		return clob.reqloblen();
	}

	public int available() throws IOException {
		log.debug("ClobInputStream.available");
		Validate.notNull(clob , "Call available on a Closed ClobInputStream." );
		return (int) clob.available();
	}


	public int read(byte[] buffer, int offset, int length) throws IOException {
		log.debug("ClobInputStream.read");
		Validate.notNull(clob , "Read from a Closed ClobInputStream." );
		Validate.notNull(buffer);
		// Like the other readers, this checks offset + length against buffer.length.
		if (offset < 0 || length < 0 || length > buffer.length - offset )
			throw new IndexOutOfBoundsException();

		if(length == 0) return 0;
		if(clob.location() >= clob.reqlobpos() + clob.reqloblen())
			return -1;
		int readLen;
		// Clamped to the rest of the range: reqlobpos 1, reqloblen 100, location 95 and a length
		// of 10 give a readLen of 6.
		if(clob.location() + length > clob.reqlobpos() + clob.reqloblen())
			readLen = (int)(clob.reqlobpos() + clob.reqloblen() - clob.location());
		else
			readLen = length;

		long rv;

		/* two-byte encoding: read only whole characters */
		switch(clob.getEncoding()){
		case EVLUNICODE:
			// A request clamped to 7 bytes becomes 6; a single remaining byte becomes 0, and
			// getBytes is then called with a zero length.
			if(readLen % 2 == 1)
				readLen -= 1;
			break;
		default:
			break;
		}

		try {
			// With offset 0, getBytes fills the caller's buffer directly. Otherwise it fills a
			// scratch array that is then copied in at offset, because the call used here takes no
			// destination offset.
			if (offset == 0) {
				rv = clob.getBytes(clob.location(), readLen, buffer);
			} else {
				byte[] buftmp = new byte[readLen];
				rv = clob.getBytes(clob.location(), readLen, buftmp);
				// Only rv bytes are copied, so a short fetch leaves the rest of the caller's range
				// untouched.
				if (rv > 0) System.arraycopy(buftmp, 0, buffer, offset, (int)rv);
			}
			// The budget counts the bytes actually fetched, not the bytes requested.
			if(markreadlimit >= 0) markreadlimit -= rv;
		} catch (SQLException e) {
			throw TeradataSqlException.convert(e);
		}
		return (int)rv;
	}


	public int read(byte[] buffer) throws IOException {
		log.debug("ClobInputStream.read");
		Validate.notNull(clob , "Read from a Closed ClobInputStream." );
		return read(buffer, 0, buffer.length);
	}

	public int read() throws IOException {
		log.debug("ClobInputStream.read");
		Validate.notNull(clob , "Read from a Closed ClobInputStream." );
		try {
			if(clob.location() >= clob.reqlobpos() + clob.reqloblen())
				return -1;
			byte[] buftmp = new byte[1];
			// If getBytes fills nothing, end of data is reported.
			buftmp[0] = (byte)0xFF;
			long rv = clob.getBytes(clob.location(), 1, buftmp);
			if(rv <= 0) return -1;
			if(markreadlimit >= 0) markreadlimit--;
			// Masking gives 0 to 255, as InputStream.read requires, so a 0xFF byte is not confused
			// with end of data.
			return buftmp[0] & 0xFF;
		}
		catch (SQLException e) {
			throw TeradataSqlException.convert(e);
		}
	}

	public long skip(long n) throws IOException {
		log.debug("ClobInputStream.skip");
		Validate.notNull(clob , "Skip operation on a Closed ClobInputStream." );
		if ( n < 0 ) return 0;
		long remaining = clob.reqlobpos() + clob.reqloblen() - clob.location();
		// When nothing is left, the result is zero skipped and no read is attempted.
		if ( remaining <= 0 ) return 0;
		long rv = read(new byte[(int)Math.min(Math.min(n, remaining), Integer.MAX_VALUE)]);
		return (rv == -1) ? 0 : rv;
	}

	public void reset() throws IOException {
		log.debug("ClobInputStream.reset");
		Validate.notNull(clob , "Reset a Closed ClobInputStream." );
		if(markreadlimit < 0){
			throw new IOException("Mark is not set or Readlimit is over.");
		}
		try{
			// Reopens at the marked location. The budget is left as it is, so another reset is
			// allowed while it stays non-negative.
			clob.open(markpoint, clob.length());
		}catch (SQLException e){
			throw TeradataSqlException.convert(e);
		}
	}

	public boolean markSupported() {
		return true;
	}

	public void mark(int readlimit) {
		log.debug("ClobInputStream.mark");
		if (clob == null) return;
		// A readlimit below 1 leaves any earlier mark in place.
		if(readlimit < 1) return;
		markpoint = clob.location();
		markreadlimit = readlimit;
	}
}
