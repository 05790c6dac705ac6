/*
 * Presents a Blob as an InputStream, reading through Blob.getBytes at the blob's current location
 * and stopping at the window end reqlobpos() + reqloblen(). Closing closes the blob and nulls the
 * field, after which every call but mark and markSupported fails through Validate.notNull. Mark
 * and reset keep a position and a byte budget that reads decrement; reset reopens the blob at the
 * marked position.
 */
package com.pribedex.fnc;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LobInputStream extends InputStream
{
	private static final Logger log = LoggerFactory.getLogger(LobInputStream.class);

    private Blob blob = null;
	private long markpoint;
    /**
     * -1 means no mark is set; reads subtract from it, and reset refuses once it is negative.
     */
    private int markreadlimit = -1;

    protected LobInputStream(Blob blob)
    {
    	log.debug("LobInputStream constructor");

    	this.blob = blob;
    }
	public long size () throws IOException
	{
    	log.debug("LobInputStream.size()");
		Validate.notNull(blob, "Size of a Closed LobInputStream.");
	    return blob.reqloblen();
	}
	public void close () throws IOException
	{
    	log.debug("LobInputStream.close()");
		Validate.notNull(blob, "Try to close a Closed LobInputStream.");
		blob.close();
		blob = null;
	}
	public int available() throws IOException
	{
    	log.debug("LobInputStream.available()");
		Validate.notNull(blob, "Call available on a Closed LobInputStream.");

		return (int)blob.available();
	}
    /**
     * Example: reqlobpos 0, reqloblen 100, location 90 and len 20 trim the request to 10 bytes; at
     * location 100 it returns -1. The count returned is what getBytes reports, not the requested
     * length.
     */
    public int read (byte[] b, int offset, int len) throws IOException, IndexOutOfBoundsException
	{
	    log.debug("LobInputStream read bytes");

	    Validate.notNull(blob, "Read from a Closed LobInputStream.");
		Validate.notNull(b);
		if( offset < 0 || len < 0 || offset + len > b.length )
		{
			throw new IndexOutOfBoundsException();
		}

		if( len == 0 ){
			return 0;
		}

		if(blob.location() >= (blob.reqlobpos() + blob.reqloblen()))
		{
			return -1;
		}
		else
		{

			int reqlen = len;

			if(blob.location() + len > (blob.reqlobpos() + blob.reqloblen()))
			{
			 	 reqlen = (int)((blob.reqlobpos()+blob.reqloblen())-blob.location());
			}

			long readlen = 0;
			try
			{
				readlen = blob.getBytes(blob.location(), b, offset, reqlen);

				// Counts only while a mark is set; mark(16) followed by reading 20 bytes leaves
				// -4, and reset then throws.
				if(markreadlimit >= 0)
				{
					markreadlimit-=readlen;
				}

			}
			catch(SQLException e)
			{
				throw TeradataSqlException.convert(e);
			}

			return (int)readlen;
		}
	}
	public int read(byte[] b) throws IOException
    {
        Validate.notNull(blob, "Read from a Closed LobInputStream.");
		return read(b, 0, b.length);
	}

	public int read() throws IOException
	{
        Validate.notNull(blob, "Read from a Closed LobInputStream.");
		byte[] b = new byte[1];

		int rb = read(b, 0, 1);
		if( rb == -1 )
			return -1;
		// Masking gives a value from 0 to 255, so a byte of 0xFF is not mistaken for the -1
		// end-of-stream result.
		return b[0] & 0xFF;
	}
    public long skip(long n) throws IOException
    {
        Validate.notNull(blob, "Skip on a Closed LobInputStream.");
		if( n < 0 )
			return 0;

		// skips by reading into a scratch buffer
		return super.skip(n);
	}
    public void reset() throws IOException
    {
    	Validate.notNull(blob, "Reset a Closed LobInputStream.");

    	if(markreadlimit<0)
    	{
    		throw new IOException("Mark is not set or Readlimit is over.");
    	}
    	try
    	{
			// Reopens from markpoint through blob.length(); markreadlimit is not restored, so the
			// budget keeps counting reads made after the reset.
			blob.open(markpoint, blob.length());
		}
    	catch(SQLException e)
		{
			throw TeradataSqlException.convert(e);
		}
	}
    public boolean markSupported()
    {
		return true;
	}
    public void mark(int readlimit)
	{
		if(blob == null)
			return;

		// A readlimit below 1 leaves any earlier mark and budget in place.
		if(readlimit < 1)
		{
			return;
		}
    	markpoint=blob.location();
		markreadlimit = readlimit;
	}
}
