/*
 * Every write and append path turns its input into a String and hands it to clob.setString at
 * position 1 with an offset and length. The writer holds no buffer, so flush only checks that it
 * is open. The append overloads go through write(String) or write(int), and close drops the
 * reference without closing the Clob.
 */
package com.pribedex.fnc;

import java.io.IOException;
import java.io.Writer;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Character writer into a Clob; every write is appended to it.
 */
public class ClobWriter extends Writer {
	private Clob clob = null;
	private static final Logger log = LoggerFactory.getLogger(ClobWriter.class);

	protected ClobWriter(Clob clob) {
		log.debug("ClobWriter constructor");
		this.clob = clob;
	}

	public void close() throws IOException {
		log.debug("ClobWriter.close");
		Validate.notNull(clob , "Try to close a Closed Writer" );
		// Only the reference is dropped; the Clob itself is not closed here.
		clob = null;
	}

	public void flush() throws IOException {
		log.debug("ClobWriter.flush");
		Validate.notNull(clob , "Try to flush a Closed Writer" );
	}

	public void write(String str, int offset, int length) throws IOException {
		log.debug("ClobWriter.write");
		Validate.notNull(clob , "Try to write a Closed Writer" );
		Validate.notNull(str);
		// A bad range is rejected with IndexOutOfBoundsException before the Clob is touched.
		if (offset < 0 || length < 0 || offset + length > str.length())
			throw new IndexOutOfBoundsException();
		try{
			// setString appends and only checks position 1, so each write follows on from the last.
			clob.setString(1, str, offset, length);
		}
		catch (SQLException e) {
			throw TeradataSqlException.convert(e);
		}
	}

	public void write(String str) throws IOException {
		log.debug("ClobWriter.write");
		Validate.notNull(clob , "Try to write a Closed Writer" );
		Validate.notNull(str);
		try{
			clob.setString(1, str, 0, str.length());
		}
		catch (SQLException e) {
			throw TeradataSqlException.convert(e);
		}
	}

	public void write(char[] buffer, int offset, int length) throws IOException {
		log.debug("ClobWriter.write");
		Validate.notNull(clob , "Try to write a Closed Writer" );
		Validate.notNull(buffer);
		if (offset < 0 || length < 0 || offset + length > buffer.length)
			throw new IndexOutOfBoundsException();
		String str;
		try{
			// The slice is copied into a new String first, so setString gets offset 0 and the
			// slice's own length.
			str  = new String(buffer, offset, length);
			clob.setString(1, str , 0, str.length());
		}
		catch (SQLException e) {
			throw TeradataSqlException.convert(e);
		}
	}

	public void write(char[] buffer) throws IOException {
		log.debug("ClobWriter.write");
		Validate.notNull(clob , "Try to write a Closed Writer" );
		Validate.notNull(buffer);
		String str;
		try{
			str = new String(buffer);
			clob.setString(1, str, 0, str.length());
		}
		catch (SQLException e) {
			throw TeradataSqlException.convert(e);
		}
	}

	public void write(int b) throws IOException {
		log.debug("ClobWriter.write");
		Validate.notNull(clob , "Try to write a Closed Writer" );
		try{
			char[] buffer = new char[1];
			// Only the low 16 bits of b are kept, as Writer.write(int) specifies.
			buffer[0] = (char) b;
			String str = new String(buffer);
			clob.setString(1, str, 0, 1);
		}
		catch (SQLException e){
			throw TeradataSqlException.convert(e);
		}
	}

	public Writer append(CharSequence csq) throws IOException {
		log.debug("ClobWriter.append");
		Validate.notNull(clob , "Try to append a Closed Writer" );
		Validate.notNull(csq);
		// A null csq fails the not-null check here, whereas Writer.append would write the text
		// "null".
		write(csq.toString());
		return this;
	}

	public Writer append(CharSequence csq, int start, int end)
			throws IOException {
		log.debug("ClobWriter.append");
		Validate.notNull(clob , "Try to append a Closed Writer" );
		Validate.notNull(csq);
		// subSequence checks start and end and throws IndexOutOfBoundsException for a bad range;
		// end is exclusive, so (csq, 2, 5) writes three characters.
		write(csq.subSequence(start, end).toString());
		return this;
	}

	public Writer append(char c) throws IOException {
		log.debug("ClobWriter.append");
		Validate.notNull(clob , "Try to append a Closed Writer" );
		// The char widens to int and goes through write(int), which keeps all 16 bits.
		write(c);
		return this;
	}
}
