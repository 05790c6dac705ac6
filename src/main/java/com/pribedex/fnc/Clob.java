/*
 * Presents a server-side lob, reached through a LobProvider, as a java.sql.Clob whose characters
 * are stored either as single Latin-1 bytes or as two-byte UTF-16LE units. getSubString, getBytes
 * and position share one sequential read context (ctxid) and a cursor: cur_pos, RequestedLobStart
 * and RequestedLobLength. getSubString and position also share a cached chunk whose characters
 * span buf_beg_pos..buf_end_pos. They move forward by reading and discarding bytes, and reopen
 * through open() when asked to go back. The stream getters open a fresh Clob over the same
 * provider, while setString and setBytes append through provider.append. After close() or free(),
 * every method guarded by CheckLobClosed throws, and serialization keeps only the encoding code
 * and the locator reference.
 */
package com.pribedex.fnc;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.sql.SQLException;
import java.text.MessageFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Positions are 1-based character positions throughout. For EVLUNICODE each character takes two
 * bytes at the provider, so character counts are doubled before provider calls and provider byte
 * lengths are halved.
 */
public class Clob implements java.sql.Clob , Serializable
{

    private final static Logger log = LoggerFactory.getLogger(Clob.class);

    private static final long serialVersionUID = 1L;

    /**
     * A negative value means no read context is open, which makes the read methods call open()
     * before reading. open() replaces it and closes any previous context.
     */
    private transient int ctxid = -1;            // Context ID of open Lob
    /**
     * Together with RequestedLobLength, this is the character range granted by the latest open().
     * RequestedLobStart + RequestedLobLength is one past the last readable character and bounds
     * every read.
     */
    private transient long RequestedLobStart = -1; // requested Lob start pos
    private transient long RequestedLobLength = 0; // requested Lob length
    /**
     * Inclusive character positions covered by buffer, or -1 for both while nothing is cached.
     */
    private transient long buf_beg_pos = -1;     // first char in buffer
    private transient long buf_end_pos = -1;     // end of buffer

    /**
     * Raw lob bytes for buf_beg_pos..buf_end_pos, one byte per character for Latin-1 and two for
     * Unicode.
     */
    private transient byte[] buffer = null;          // buffered data
    /**
     * Character position the next read or search starts from. While a chunk is cached, the
     * provider context sits just after buf_end_pos rather than at cur_pos.
     */
    private transient long cur_pos = -1;         // current open position.

    private final static long MaxLobLen       = 2097088000;

    /**
     * Byte cap for each chunk getSubString reads and the starting chunk size for position(). It is
     * even, so a Unicode chunk never splits a character: 64000 bytes hold 32000 Unicode or 64000
     * Latin-1 characters.
     */
    private final static long MaxBufSz        = 64000;        // max bytes read per chunk

    /**
     * Set to 1 by close() and free(). CheckLobClosed tests it, and free() uses it so that the
     * close runs only once.
     */
    private int CloseInvoked = 0;

    /**
     * Reported by userModified(). setString and writeObject set it, and clean() clears it.
     */
    private boolean UserModified = false;

    private Encoding LobCharSet;

    /**
     * Vendor codes used in the SQLExceptions below, each paired with the STR_ message of the same
     * name. Bad arguments use SQLState 22023, unsupported methods use 0A000, and other failures
     * use TS000.
     */
    protected static final int ERRUDFJAVALOBGET = 7851;
    protected static final int ERRUDFJAVALOBWRT = 7852;
    protected static final int ERRUDFJAVACLOBCHARSET = 7853;
    protected static final int ERRUDFJAVALOBREF = 7854;
    protected static final int ERRUDFJAVALOBLOC = 7855;
    protected static final int ERRUDFJAVAJVMOUTOFMEM = 7856;
    protected static final int ERRUDFJAVALOBACCESS = 7857;
    protected static final int ERRUDFJAVALOBFUNCNOTSUP = 7858;
    protected static final int ERRUDFJAVALOBFUNCINVPARAM = 7859;
    protected static final int ERRUDFJAVALOBCRTWITHNOLOBOUT = 7862;
    protected static final int ERRUDFJAVALOBCRTWRNUDFTYPE = 7863;
    protected static final int ERRUDFJAVALOBCRTWRNAGGRINVP = 7864;
    protected static final int ERRUDFJAVALOBCRTCTXNOTAVAIL = 7865;
    protected static final int ERRUDFJAVALOBCRTWRNLOBTYPE = 7866;
    protected static final int ERRUDFMETHODCALLAFTERLOBFREED = 7868;

    protected static final String STR_ERRUDFJAVALOBGET = "Java Blob/Clob/SQLXML methods in a Java XSP/UDF failed while reading lob data.";
    protected static final String STR_ERRUDFJAVALOBWRT = "Java Blob/Clob/SQLXML methods in a Java XSP/UDF failed while writing data into a lob.";
    protected static final String STR_ERRUDFJAVACLOBCHARSET = "Java Clob/SQLXML methods in a Java XSP/UDF failed because the character set is not supported.";
    protected static final String STR_ERRUDFJAVALOBREF = "Java XSP/UDF called a Java Blob/Clob/SQLXML method with invalid persistent object references.";
    protected static final String STR_ERRUDFJAVALOBLOC = "Java XSP/UDF called a Java Blob/Clob/SQLXML method with with invalid locators.";
    protected static final String STR_ERRUDFJAVAJVMOUTOFMEM = "Java XSP/UDF failed because available JVM heap memory has run out.";
    protected static final String STR_ERRUDFJAVALOBACCESS = "Java Blob/Clob/SQLXML methods in a Java XSP/UDF failed to open a lob for read and write.";
    protected static final String STR_ERRUDFJAVALOBFUNCNOTSUP = "Java XSP/UDF was calling a Blob/Clob/SQLXML method which is not supported in this release.";
    protected static final String STR_ERRUDFJAVALOBFUNCINVPARAM = "Java XSP/UDF called a Java Blob/Clob/SQLXML method with invalid parameters.";
    protected static final String STR_ERRUDFJAVALOBCRTWITHNOLOBOUT= "Blob.getUDFOutputBlob() or Clob.getUDFOutputClob() or SQLXML.getUDFOutputSQLXML was called in a Java UDF which doesn't return a lob.";
    protected static final String STR_ERRUDFJAVALOBCRTWRNUDFTYPE = "Blob.getUDFOutputBlob() or Clob.getUDFOutputClob() or SQLXML.getUDFOutputSQLXML was called from a Java XSP/UDF which is neither a scalar UDF nor an aggregate UDF.";
    protected static final String STR_ERRUDFJAVALOBCRTWRNAGGRINVP = "Blob.getUDFOutputBlob() or Clob.getUDFOutputClob() or SQLXML.getUDFOutputSQLXML was called in a Java aggregate UDF but the call is not in the AGR_FINAL phase.";
    protected static final String STR_ERRUDFJAVALOBCRTCTXNOTAVAIL = "Blob.getUDFOutputBlob() or Clob.getUDFOutputClob() or SQLXML.getUDFOutputSQLXML failed because its calling context is unknown due to Java UDF subsystem errors.";
    protected static final String STR_ERRUDFJAVALOBCRTWRNLOBTYPE = "Blob.getUDFOutputBlob() or Clob.getUDFOutputClob() or SQLXML.getUDFOutputSQLXML was called to get a lob object which is not of the correct lob type for return.";
    protected static final String STR_ERRUDFMETHODCALLAFTERLOBFREED= "Calling method on LOB after it has been freed.";

    /**
     * Carries out all server I/O for this lob: the locator, length, open, read, append and close
     * of read contexts.
     */
    LobProvider provider;

    /**
     * Leaves provider and LobCharSet unset. setEncoding can supply the encoding later.
     */
    protected Clob() {
        // for empty clobs
    }

    public Clob(LobProvider provider, Encoding encoding) throws TeradataSqlException
    {
        this.provider = provider;
        LobCharSet = encoding;
        log.debug("ClobConstructor:  {}  with charset = {}",provider.getLocatorRef(), LobCharSet);
        // Only EVLUNICODE and EVLLATIN1 are accepted. EVLKANJI1, EVLSJIS and EVLGRAPHIC fail with
        // the charset error, and any other value fails with an IllegalArgumentException. The
        // stream getters rely on this check when they build their copies.
        switch (LobCharSet)
        {
	        case  EVLKANJI1:
	        case  EVLSJIS:
	        case  EVLGRAPHIC:
	            throw new TeradataSqlException("TS000", STR_ERRUDFJAVACLOBCHARSET);
	        case  EVLUNICODE:		
	        case  EVLLATIN1:
	            break;
	        default:
	            throw new IllegalArgumentException("unknown encoding: " + LobCharSet);
        }
    }

    /**  This is an internal Method. **/
    public int Locator() throws SQLException
    {
        // Fails with the freed-lob error once this lob is closed. Otherwise it returns the
        // provider's integer locator reference.
        CheckLobClosed();
        log.debug("Clob.Locator : {}", provider.getLocatorRef());
        return provider.getLocatorRef();
    }

    /**
     * Get locator reference bytes.
     */
    protected byte[] toLocator() {
        log.debug("ClobLocator2Ref: {}", provider.getLocatorRef());
        // writeObject writes the same loc2Ref bytes, and readObject reads them back as exactly 64
        // bytes.
        return provider.loc2Ref();
    }

    public static java.sql.Clob getUDFOutputClob() throws SQLException
    {
        // The created Clob comes entirely from LobFactory. No state of an existing object is
        // involved.
        return LobFactory.createClob();
    }

    public static java.sql.Clob getXSPInoutClobForNull(int index) throws Exception {

        // The server thread's FNCSecInt both opens the shared-memory access and goes into the new
        // provider. The locator for the parameter at index is fetched through that memory with the
        // false flag. The result is always built as a Unicode Clob.
        FNCSecInt fncSecInt = ServerThread.getThreadFNCSecInt();
        AccessSharedMem mem = new AccessSharedMem(fncSecInt);
        int locRef = LobFactory.getLocatorFromHandleorMMF(mem, index, false);
        return new Clob(new LobProvider(locRef, fncSecInt), Encoding.EVLUNICODE);
    }

    /**
     * Writes the encoding code as an int, followed by the locator bytes. The cursor and buffer
     * fields are transient and are not written, so a deserialized copy starts with no open
     * context.
     */
    private void writeObject(ObjectOutputStream out) throws IOException
    {
        out.writeInt(this.LobCharSet.code);
        out.write(provider.loc2Ref());
        UserModified = true;
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        // Reads in the same order writeObject writes: the encoding code first, then the reference.
        this.LobCharSet = Encoding.valueOf(in.readInt());
        // readFully throws EOFException if fewer than 64 bytes remain in the stream.
        byte[] ref = new byte[64];
        in.readFully(ref);
        this.provider = LobFactory.getProvider(ref);
        // Deserialization skips field initializers, so the transient fields would come back as 0.
        // A ctxid of 0 would pass the ctxid < 0 test as if a context were open, so the -1
        // sentinels are restored here.
        this.ctxid = -1;
        this.RequestedLobStart = -1;
        this.RequestedLobLength = 0;
        this.cur_pos = -1;
        resetBuffer();
    }

    /**
     * Drops only the cached chunk. cur_pos and the open read context stay as they are.
     */
    private final void resetBuffer() {
        buffer = null;
        buf_beg_pos = -1;
        buf_end_pos = -1;
    }

    /**
     * Clears the requested range, the modified flag and the buffer, but leaves ctxid and cur_pos
     * untouched.
     */
    private void clean()
    {
        RequestedLobStart = -1;
        RequestedLobLength = 0;
        UserModified = false;
        resetBuffer();
    }

    /**
     * Get a stream of Clob content as ASCII (Latin)
     *
     * @return an InputStream for the Clob content
     *
     * @throws SQLException
     */

    public InputStream getAsciiStream() throws SQLException
    {
        // Covers the whole lob: from the first character, length() characters.
        return getAsciiStream(1,  length());
    }
    
    public Reader getCharacterStream() throws SQLException
    {
        // Covers the whole lob, counted in characters.
        return getCharacterStream(1, length());
    }

    /**
     * Get a stream of Clob content as ASCII (Latin)
     *
     * @param pos - 1-based offset in characters into the Clob content.
     * @param length - length in characters from pos to retrieve.
     *
     * @return an InputStream for the Clob content
     *
     * @throws SQLException
     */
    protected InputStream getAsciiStream(long pos, long length) throws SQLException
    {
        // Builds a separate Clob over the same provider, so the stream has its own read context
        // and cursor and this object's getSubString and position state is left alone. open()
        // rejects a pos that is more than one past the end and clips length to the lob.
        CheckLobClosed();
        log.debug("Clob.getAsciiStream({}, {}) ", pos, length);
        Clob clob = new Clob(provider, LobCharSet);
        clob.open(pos, length);
        return new ClobAsciiInputStream(clob);
    }

    /**
     * Get a stream of Clob content as UTF-16.
     *
     * @param pos - 1-based offset in characters into the Clob content.
     * @param length - length in characters from pos to retrieve.
     *
     * @return a Reader for the Clob content
     *
     * @throws SQLException
     */
    public Reader getCharacterStream(long pos, long length) throws SQLException
    {
        // A closed lob fails here before any copy is made.
        CheckLobClosed();
        log.debug("Clob.getCharacterStream( {} , {} ) ",pos, length);
        // Same copy-and-open approach as getAsciiStream, with the copy's range fixed by open() and
        // handed to a ClobReader.
        Clob clob = new Clob(provider, LobCharSet);
        clob.open(pos, length);
        return new ClobReader(clob);
    }

    public InputStream getBinaryStream() throws SQLException{
    	// Covers the whole lob, counted in characters.
    	return getBinaryStream(1,length());
    }
    /**
     * Get a stream of Clob content.
     *
     * @param pos - 1-based offset in characters into the Clob content.
     * @param length - length in characters from pos to retrieve.
     *
     * @return an InputStream for the Clob content
     *
     * @throws SQLException
     */
    protected InputStream getBinaryStream(long pos, long length) throws SQLException
    {
        CheckLobClosed();
        log.debug("Clob.getAsciiStream({}, {}) ", pos, length);
        // The copy gets its own context, so reads through the returned stream do not move this
        // object's cursor.
        Clob clob = new Clob(provider, LobCharSet);
        clob.open(pos, length);
        return new ClobInputStream(clob);
    }

    /**
     * Every public read, write and stream method calls this first. A freed lob gives SQLState
     * TS000 with code 7868.
     */
    private void CheckLobClosed() throws SQLException {
        if(CloseInvoked == 1){
            throw new SQLException(STR_ERRUDFMETHODCALLAFTERLOBFREED,"TS000",ERRUDFMETHODCALLAFTERLOBFREED);
        }
    }

    /**
     * Returns up to length characters from lstart, clipped at the end of the opened range. It
     * returns null when lstart is past the end or length is 0. Forward calls reuse the open
     * context and the cached chunk, so reading a lob piece by piece in order costs no reopen.
     */
    public String getSubString(long lstart, int length) throws SQLException
    {
        CheckLobClosed();

        long lstop;                                  // for reading from Lob to local Lob buffer
        long[] N = new long[1];                    // Amount of data being read
        int  rc = 0;

        log.debug("Clob.getSubString(): ctxid = {}", ctxid);

        // Registers this lob with the server thread as input on every call, even before the
        // arguments are checked.
        ServerThread.addLob(this,"input");

        if ((lstart < 1) || (length < 0))
        {
            throw new SQLException(STR_ERRUDFJAVALOBFUNCINVPARAM,"22023",ERRUDFJAVALOBFUNCINVPARAM);
        }

        // Repositioning logic:
        // 1) If no lob context is open or lstart precedes the current position,
        //    reopen the lob at lstart.
        // 2) Otherwise, if lstart is beyond the current position, skip forward to it.
        // 3) From the current position, copy from the buffer and read further data
        //    in chunks of at most MaxBufSz bytes until the request is satisfied.

        if (ctxid < 0 || lstart < cur_pos)
        {
            // Opens from lstart to the end of the lob. For example, lstart 3 on a 10-character lob
            // opens 8 characters. open() throws if lstart is more than one past the end; one past
            // the end, or length 0, returns null below.
            open(lstart, length() - lstart + (long)1);
            // This check comes after open(), which accepts lstart one past the end. A request at
            // the end therefore still opens an empty context and leaves cur_pos there before
            // returning null.
            if (( lstart > length() ) || (length == 0) ){
                return null;
            }
        }
        else if ((lstart > cur_pos) || (lstart == cur_pos))
        {
            if (lstart != cur_pos)
            {
                // Example: a range opened at 1 with length 10 ends before 11, so lstart 11 or more
                // yields null, and cur_pos is parked at 11.
                if (lstart >= (RequestedLobStart + RequestedLobLength))
                {
                    // reached end of the requested lob; keep the lob positioned at its end
                    cur_pos = RequestedLobStart + RequestedLobLength;
                    resetBuffer();
                    return null;
                }
                else
                {
                    boolean read_flag = false;
                    byte[] buf_tmp = null;

                    if ( (buffer != null) && (lstart > (buf_end_pos + 1)) )
                    {
	                    // Skip the characters between the end of the buffer and lstart.

                        if (LobCharSet == Encoding.EVLUNICODE) {
                        	// Example: with a Unicode buffer over 1..100 and lstart 150, the 49
                        	// characters 101..149 are skipped by reading 98 bytes.
                        	buf_tmp = new byte[(int) ((lstart - buf_end_pos - 1) * 2)];
						}
						else {
                        	buf_tmp = new byte[(int) (lstart - buf_end_pos - 1)];
						}

                        if (buf_tmp == null)
                        {
                            close();
                            throw new SQLException(STR_ERRUDFJAVAJVMOUTOFMEM,
                            "TS000",ERRUDFJAVAJVMOUTOFMEM);
                        }
                        read_flag = true;
                    }
                    else if (buffer == null && (cur_pos < lstart))
                    {
						// We don't have any data cached; skip the characters
						// between the current position and lstart.
                        if (LobCharSet == Encoding.EVLUNICODE) {
                        	// With no cache, the context sits at cur_pos. Example: cur_pos 10 and
                        	// lstart 15 on a Latin-1 lob skip 5 bytes.
                        	buf_tmp = new byte[(int) ((lstart - cur_pos) * 2)];
						}
						else {
                        	buf_tmp = new byte[(int) (lstart - cur_pos)];
						}

                        if (buf_tmp == null)
                        {
                            close();
                            throw new SQLException(STR_ERRUDFJAVAJVMOUTOFMEM,
                            "TS000",ERRUDFJAVAJVMOUTOFMEM);
                        }
                        read_flag = true;
                    }
                    if (read_flag)
                    {
                        log.debug("FNC_LOBREAD repos: ctxid = {}", ctxid);
                        // read fills the whole array and reports the bytes it got in N[0]. A short
                        // read counts as failure: the lob is closed, which marks it freed, and the
                        // read error is thrown.
                        rc = provider.read(ctxid, buf_tmp, N);
                        log.debug("FNC_LOBREAD finished: N = {}", N[0]);

                        if ((rc != 0) || (buf_tmp.length != N[0]))
                        {
                            close();
                            throw new SQLException(STR_ERRUDFJAVALOBGET,
                                "TS000",ERRUDFJAVALOBGET);
                        }

                        //  update global vars
                        resetBuffer();
                        cur_pos = lstart;
                    }
                    else
                    {
						// the requested start is within or right after the buffered data
		                cur_pos = lstart;
                    }

					if (( lstart > length() ) || (length == 0) ){
						return null;
                     }
                }
            }
            else
            {
                // lstart equals cur_pos here, so nothing needs to move and only the end-of-lob and
                // zero-length cases are checked.
                if (( lstart > length() ) || (length == 0) ){
                    return null;
                }
            }
        }

        // lstop is the exclusive end of what will be returned. Example: range 1..10 makes the end
        // 11, so cur_pos 8 with length 5 gives 13 > 11, lstop becomes 11, and 3 characters are
        // returned.
        if (((cur_pos + length) > (RequestedLobStart + RequestedLobLength)))
            lstop = (RequestedLobStart + RequestedLobLength);	// last-pos + 1
        else
            lstop = (cur_pos + length);							// last-pos + 1

 		byte[] thebuffer = null;             // the data to return ...

        if (LobCharSet == Encoding.EVLUNICODE) {
            // Sizes the result in bytes: twice the character count for Unicode. Index 0 of
            // thebuffer always corresponds to lstart.
            thebuffer = new byte[(int)  ((lstop - cur_pos)* 2)];
		}
		else {
            thebuffer = new byte[(int) (lstop - cur_pos)];
		}

        if (thebuffer == null)
        {
            close();
            throw new SQLException(STR_ERRUDFJAVAJVMOUTOFMEM,
            	"TS000",ERRUDFJAVAJVMOUTOFMEM);
        }

	    // Every path above leaves cur_pos equal to lstart, so the cached part goes to offset 0 of
	    // the result. Example: Unicode buffer 1..100, cur_pos 40, lstop 60: 20 characters are
	    // copied from byte 78.
	    if ( (buffer != null)
			&&  (cur_pos >= buf_beg_pos)
	        &&  (cur_pos <= buf_end_pos)
	        &&  (cur_pos <  lstop)
	        &&	(cur_pos < (buf_end_pos + 1)))
        {
			// Copy whatever part of the request is already buffered.
            long cur_length = lstop - cur_pos;
			if (cur_length > (buf_end_pos + 1 - cur_pos)){
				// limit to what the buffer holds
				cur_length = buf_end_pos + 1 - cur_pos;
			}
            if (LobCharSet == Encoding.EVLUNICODE) {
	            System.arraycopy(buffer,
	                             (int) ((((cur_pos - buf_beg_pos)) * 2)),
	                             thebuffer,
	                             0,
	                             (int) (cur_length * 2));
			}
			else {
	            System.arraycopy(buffer,
	                            (int) (cur_pos - buf_beg_pos),
	                            thebuffer,
	                            0,
	                            (int) (cur_length));
			}
            cur_pos = cur_pos + cur_length;
		}

        // A chunk that has been read to its end no longer helps. Resetting lets the loop and later
        // calls tell cached from uncached data; with no buffer, buf_end_pos is -1 and the reset
        // changes nothing.
        if (cur_pos == lstop && cur_pos > buf_end_pos)
            resetBuffer();

        // Each chunk covers the rest of the opened range, capped at MaxBufSz bytes, not just the
        // bytes requested, so the unused tail stays cached for the next sequential call. Example:
        // Latin-1 range 1..100000 read from 1 fetches 64000 bytes, and the buffer spans 1..64000.
        while (cur_pos < lstop)
        {
            int amount = 0;
            int buf_amount = 0;

            // Check how much buffer space is needed
            if (LobCharSet == Encoding.EVLUNICODE) {
	            amount =  (int) (((RequestedLobStart + RequestedLobLength - cur_pos)* 2));
	            if (amount > MaxBufSz)
	                amount = (int)MaxBufSz;
	            // MaxBufSz and the Unicode range byte counts are even, so halving the bytes gives
	            // a whole number of characters.
	            buf_amount =  amount / 2; // chars held in the buffer
 			}
			else {
 	            amount =  (int) ((RequestedLobStart + RequestedLobLength - cur_pos));
 	            if (amount > MaxBufSz)
 	                amount = (int) MaxBufSz;
 	            buf_amount =  amount;
			}

			//Allocate new buffer
            buffer = new byte[amount];

            if (buffer == null)
            {
                close();
                throw new SQLException(STR_ERRUDFJAVAJVMOUTOFMEM,
            		"TS000",ERRUDFJAVAJVMOUTOFMEM);
            }

            log.debug("FNC_LOBREAD buf: ctxid = {}", ctxid);

            rc = provider.read( ctxid, buffer,N);
            log.debug("FNC_LOBREAD finished N = {}", N[0]);
            // Anything short of a full chunk is treated as a read error, which closes the lob.
            if ((rc != 0) || (buffer.length != N[0]))
            {
                close();
                throw new SQLException(STR_ERRUDFJAVALOBGET,
                "TS000",ERRUDFJAVALOBGET);
            }

			// Setup buffer positions
            buf_beg_pos =  cur_pos;

            // buf_end_pos is inclusive. Example: cur_pos 1 with 64000 characters gives 64000.
            buf_end_pos =  (cur_pos + buf_amount - 1);

			// copy the newly read data into the result

            if (cur_pos < lstop)
            {
                if (cur_pos < (buf_end_pos + 1)){
                    long cur_length2 = 0;

                    // Copies whichever is smaller: the characters still wanted, or the characters
                    // in the new chunk.
                    if (( lstop - cur_pos) > (buf_end_pos + 1 - cur_pos)){
						cur_length2 = buf_end_pos + 1 - cur_pos;
					} 
					else { cur_length2 = (lstop - cur_pos); }

                    if (LobCharSet == Encoding.EVLUNICODE) {
			            // The destination offset is measured from lstart, because thebuffer starts
			            // at lstart and earlier chunks or the cached part have already filled the
			            // front.
			            System.arraycopy(buffer,
		    	                        0,
		        	                    thebuffer,
		            	                (int)(2 * (cur_pos - lstart)),
		                    	        (int)(2 * cur_length2));
					}
					else {
			            System.arraycopy(buffer,
		    	                        0,
		        	                    thebuffer,
		            	                (int)((cur_pos - lstart)),
		                    	        (int)(cur_length2));
					}

                    cur_pos = cur_pos + cur_length2;
                }
            }
        }

        // A fully consumed chunk is dropped so that the next call reads fresh data after it.
        if (cur_pos > buf_end_pos)
            resetBuffer();

        String subStr;

        try
        {
            switch (LobCharSet)
            {
	            case EVLLATIN1:
	                // Latin-1 bytes are first widened to UTF-16LE by LatinToUnicode and then
	                // decoded. Unicode bytes are decoded directly.
	                byte[] UnicodeArray = TeraTranslate.LatinToUnicode(thebuffer, 0, thebuffer.length);
	                subStr = new String(UnicodeArray, "UTF-16LE");
	                break;
	            case EVLUNICODE:
	                subStr = new String(thebuffer,"UTF-16LE");
	                break;
	            default:
	                throw new SQLException(STR_ERRUDFJAVACLOBCHARSET,
	                "TS000",ERRUDFJAVACLOBCHARSET);
            }
        }
        catch (UnsupportedEncodingException e)
        {
            // UTF-16LE is one of the charsets every Java platform must support, so this maps an
            // exception that is not expected to occur onto the charset error.
            throw new SQLException(STR_ERRUDFJAVACLOBCHARSET,"TS000",
            	ERRUDFJAVACLOBCHARSET);
        }

        log.debug("fncClob getSubString string: {}", subStr);
        return subStr;
    }

    /**
     * Reads raw lob bytes into bytearray from index 0 and returns the byte count the provider
     * reports. It shares ctxid and cur_pos with getSubString but never fills the chunk cache. A
     * null array closes this lob and throws the out-of-memory error, even before the freed check.
     */
    protected long getBytes(long lstart, int length, byte[] bytearray) throws SQLException
    {
        long[] N = new long[1];                    // Amount of data being read
        int  rc = 0;
        if (bytearray == null) {
            close();
            throw new SQLException(STR_ERRUDFJAVAJVMOUTOFMEM,"TS000", ERRUDFJAVAJVMOUTOFMEM);
        }

        CheckLobClosed();

        log.debug("Clob.getBytes(): ctxid = {}", ctxid);

        // Registers this lob as input, like getSubString, before the arguments are validated.
        ServerThread.addLob(this,"input");

        if ((lstart < 1) || (length < 0))
        {
            throw new SQLException(STR_ERRUDFJAVALOBFUNCINVPARAM,"22023",ERRUDFJAVALOBFUNCINVPARAM);
        }

        // Repositioning logic:
        // 1) If no lob context is open or lstart precedes the current position,
        //    reopen the lob at lstart.
        // 2) Otherwise, if lstart is beyond the current position, skip forward to it.
        // 3) Read the requested bytes from the current position.

        if (ctxid < 0 || lstart < cur_pos)
        {
            // Opens from lstart to the end of the lob, so later forward calls can reuse the
            // context.
            open(lstart, length() - lstart + (long)1);
            if (( lstart > length() ) || (length == 0) ){
                return 0;
            }
        }
        else if ((lstart > cur_pos) || (lstart == cur_pos))
        {
            if (lstart != cur_pos)
            {
                if (lstart >= (RequestedLobStart + RequestedLobLength))
                {
                    // reached end of the requested lob; keep the lob positioned at its end
                    cur_pos = RequestedLobStart + RequestedLobLength;
                    resetBuffer();
                    return 0;
                }
                else
                {
                    byte[] buf_tmp = null;

                    // skip forward to lstart
                    buf_tmp = new byte[(int) (lstart - cur_pos)];
                    log.debug("FNC_LOBREAD repos: ctxid = {}",ctxid);
                    rc = provider.read(ctxid, buf_tmp, N);
                    log.debug("FNC_LOBREAD finished: N = {}", N[0]);
                    if ((rc != 0) || (buf_tmp.length != N[0]))
                    {
                        close();
                        throw new SQLException(STR_ERRUDFJAVALOBGET,
                            "TS000",ERRUDFJAVALOBGET);
                    }

                    //  update global vars
                    cur_pos = lstart;

					if (( lstart > length() ) || (length == 0) ){
						return 0;
                     }
                }
            }
            else
            {
                if (( lstart > length() ) || (length == 0) ){
                    return 0;
                }
            }
        }

        log.debug("FNC_LOBREAD buf: ctxid = {}", ctxid);

        // Asks for up to length bytes. Unlike the other reads, a short read is accepted: only a
        // nonzero status is an error, and N[0] tells how many bytes arrived.
        rc = provider.read( ctxid, bytearray, 0, length, N);
        log.debug("FNC_LOBREAD finished N = {}", N[0]);
        if (rc != 0)
        {
            close();
            throw new SQLException(STR_ERRUDFJAVALOBGET,
            "TS000",ERRUDFJAVALOBGET);
        }
        // Moves the cursor by the number of bytes actually read.
        cur_pos = cur_pos + N[0];
        return N[0];
    }

    public long length() throws SQLException
    {
        CheckLobClosed();
        // The provider reports bytes. Unicode halves them, so 20 bytes are 10 characters, while
        // Latin-1 uses the count as is. Any other encoding gives the charset error.
        switch (LobCharSet)
        {
	        case EVLLATIN1:
	            return provider.getLength();
	        case EVLUNICODE:
	            return ((provider.getLength())/2);
	        default:
	            throw new SQLException(STR_ERRUDFJAVACLOBCHARSET,
	                            "TS000",ERRUDFJAVACLOBCHARSET);
        }
    }

	//SQL3 - searchStr is a character *LITERAL*. (not hex!)
    public long position(String searchStr, long lstart) throws SQLException
    {
        if (log.isDebugEnabled())
        {
            log.debug("Clob.position(String)");
        }

        long[] N = new long[1];
        int rc = 0;
        long lstop;

        CheckLobClosed();

        // Registers this lob as input before the arguments are checked.
        ServerThread.addLob(this,"input");

        if (searchStr == null || lstart < 1)
        {
            throw new SQLException(STR_ERRUDFJAVALOBFUNCINVPARAM,"22023",ERRUDFJAVALOBFUNCINVPARAM);
        }

        // An empty string, or one longer than the characters left from lstart, cannot match.
        // Example: a lob of length 10 searched from 8 has 3 characters left, so a 4-character
        // string returns -1.
        if ((searchStr.length() > (length() - lstart) + 1) || (searchStr.length() == 0))
        {
            resetBuffer();
            cur_pos = length() + 1;
            return -1;
        }

       	// The chunk size in bytes starts at MaxBufSz and grows to the current buffer's size if
       	// that is larger.
       	long lobChunkSize = MaxBufSz;

		// get whatever is the biggest.
		if( buffer != null && buffer.length > lobChunkSize) lobChunkSize=buffer.length;

		// make room for at least twice the search string
        if (LobCharSet == Encoding.EVLUNICODE) {
        	// A search string too long for a chunk doubles the chunk to twice its byte size.
        	// Example: a 40000-character Unicode string is 80000 bytes, which exceeds 64000, so
        	// chunks become 160000 bytes.
        	if( (searchStr.length() * 2) > lobChunkSize ) lobChunkSize=(2 * searchStr.length() * 2);
		}
		else {
        	if( (searchStr.length()) > lobChunkSize ) lobChunkSize=(2 * searchStr.length());
		}

		// Position the lob at lstart, reopening, skipping forward
		// or reusing the buffered data as appropriate.

        if (ctxid < 0)
        {
            // With no context yet, open() positions the lob at lstart.
            open(lstart, length() - lstart + (long)1);
        }
        else if (buffer == null) // must buffer
        {
            // With no cache, the context sits at cur_pos. A later lstart is reached by reading and
            // discarding the gap, an earlier one needs a reopen, and an equal one needs nothing.
            if (lstart > cur_pos)
            {
				//allocate new buffer
                if (LobCharSet == Encoding.EVLUNICODE) {
                	buffer = new byte[(int) (lstart- cur_pos) * 2];
				}
				else {
                	buffer = new byte[(int) ((lstart- cur_pos))];
				}

                if (buffer == null)
                {
                    close();
                    throw new SQLException(STR_ERRUDFJAVAJVMOUTOFMEM,
                    "TS000",ERRUDFJAVAJVMOUTOFMEM);
                }

                rc = provider.read(ctxid, buffer, N);

                if ((rc != 0) || (buffer.length != N[0]))
                {
                    close();
                    throw new SQLException(STR_ERRUDFJAVALOBGET,
                    "TS000",ERRUDFJAVALOBGET);
                }
                resetBuffer();
                cur_pos = lstart;
            }
            else if (lstart < cur_pos)
            {
                open(lstart, length() - lstart + (long)1);
            }

        }
        else if (lstart < buf_beg_pos)// seek to before the buffer
        {
            // The context is already past the buffer and cannot move back, so reaching an earlier
            // position takes a reopen.
            open(lstart, length() - lstart + (long)1);
        }
        else if (lstart == buf_end_pos + 1) // right after the buffer
        {
           	// The context already sits at buf_end_pos + 1, so dropping the cache is enough to
           	// continue from lstart.
           	resetBuffer();
            cur_pos = lstart;
        }
        else if (lstart > buf_end_pos + 1) // beyond the buffer
        {
            if (LobCharSet == Encoding.EVLUNICODE) {
            	// Skips the characters between the buffer end and lstart, 2 bytes each for
            	// Unicode. The buffer field is only used as scratch and is reset afterwards.
            	buffer = new byte[(int) ((lstart - buf_end_pos - 1)) * 2];
			}
			else {
            	buffer = new byte[(int) ((lstart - buf_end_pos - 1))];
			}

            if (buffer == null)
            {
                close();
                throw new SQLException(STR_ERRUDFJAVAJVMOUTOFMEM,
                "TS000",ERRUDFJAVAJVMOUTOFMEM);
            }

            rc = provider.read(ctxid, buffer, N);

            if ((rc != 0) || (buffer.length != N[0]))
            {
                close();
                throw new SQLException(STR_ERRUDFJAVALOBGET,
                "TS000",ERRUDFJAVALOBGET);
            }

            resetBuffer();
            cur_pos = lstart;
        }
		else if ((lstart + searchStr.length() - 1) <= buf_end_pos){
			// the search string may start and end within the buffer
            cur_pos = lstart;
		}
		else{
            // lstart is inside the cache, but a match could run past its end. A new chunk is built
            // that starts at lstart: the cached tail is copied forward, then more is read until
            // the chunk size or the lob end. Example: Latin-1 cache 1..64000, lstart 63990, a
            // 20-character search, lob length 100000. Then lstop is 36011, 11 bytes are copied and
            // 36000 are read, so the new chunk spans 63990..100000.
            byte[] tmp_buffer = null;

            // otherwise keep the buffered tail and read more after it:

            if (LobCharSet == Encoding.EVLUNICODE) {
            	lstop = (length() - lstart + 1) * 2;
			}
			else {
            	lstop = (length() - lstart + 1);
			}

            if(lstop > lobChunkSize)
                lstop = lobChunkSize;

            tmp_buffer = new byte[(int)lstop];

            if (tmp_buffer == null)
            {
                close();
                throw new SQLException(STR_ERRUDFJAVAJVMOUTOFMEM,
                "TS000",ERRUDFJAVAJVMOUTOFMEM);
            }

            long copied;

			// copy the buffer part forward
            if (LobCharSet == Encoding.EVLUNICODE) {
	            System.arraycopy(buffer,
		                         (int) ((lstart - buf_beg_pos)
		                          * 2),
		                         tmp_buffer,
		                         0,
		                         (int) ((buf_end_pos - lstart + 1)
		                            * 2));
	            // copied counts bytes already taken from the old cache. The read below fills the
	            // rest of tmp_buffer right after them.
	            copied = (buf_end_pos - lstart + 1) * 2;
            }
            else {
	            System.arraycopy(buffer,
		                         (int) ((lstart - buf_beg_pos)
		                          ),
		                         tmp_buffer,
		                         0,
		                         (int) ((buf_end_pos - lstart + 1)
		                            ));
	            copied = buf_end_pos - lstart + 1;
            }

            // now do the read and add it after the copied part

            if(lstop > copied)
            {
                buffer = new byte[(int) (lstop - copied)];

                if (buffer == null)
                {
                    close();
                    throw new SQLException(STR_ERRUDFJAVAJVMOUTOFMEM,
                    "TS000",ERRUDFJAVAJVMOUTOFMEM);
                }

                rc = provider.read(ctxid, buffer, N);

                if ((rc != 0) || (buffer.length != N[0]))
                {
                    close();
                    throw new SQLException(STR_ERRUDFJAVALOBGET,
                    "TS000",ERRUDFJAVALOBGET);
                }

                // Because the context sat right after the old cache, the newly read bytes continue
                // the copied tail without a gap.
                System.arraycopy(buffer, 0,
                                 tmp_buffer, (int) copied,
                                 buffer.length);
            }

            buffer = tmp_buffer;

			// the buffer now starts at lstart
            buf_beg_pos = lstart;
            if (LobCharSet == Encoding.EVLUNICODE) {
	            buf_end_pos = (buf_beg_pos
	                           + (buffer.length / 2) - 1);
			}
			else {
	            buf_end_pos = (buf_beg_pos
	                           + (buffer.length ) - 1);
			}
            cur_pos = buf_beg_pos;

		}

        boolean found = false;

        // last_pos is the last character position of the lob. A chunk reaching it means nothing is
        // left to read.
        long last_pos =  length();

        if (buffer == null) {

	        // No buffered data: read the next chunk from the current position.

            if (LobCharSet == Encoding.EVLUNICODE) {
	            // The first chunk runs from cur_pos to the lob end, capped at lobChunkSize bytes.
	            // Example: Latin-1 length 1000 from 1 reads 1000 bytes, and the buffer spans
	            // 1..1000.
	            lstop =  (length() - cur_pos + 1) *2; // bytes left in lob for unicode.
			}
			else {
	            lstop =  (length() - cur_pos + 1); // bytes left in lob for latin1.
			}

			if( lstop > lobChunkSize ) {
	            lstop = lobChunkSize;
			}

			//allocate new buffer
			buffer = new byte[(int)lstop];

			if (buffer == null)
	        {
        	    close();
            	throw new SQLException(STR_ERRUDFJAVAJVMOUTOFMEM,
	                "TS000",ERRUDFJAVAJVMOUTOFMEM);
	        }

	        // read the buffer.
    	    rc = provider.read(ctxid, buffer, N);

        	if ((rc != 0) || (buffer.length != N[0]))
	        {
    	        close();
        	    throw new SQLException(STR_ERRUDFJAVALOBGET,
            		"TS000",ERRUDFJAVALOBGET);
	        }
			// Setup buffer positions
	        buf_beg_pos =  cur_pos;

            if (LobCharSet == Encoding.EVLUNICODE) {
    	        buf_end_pos =  (cur_pos + (buffer.length/2) -1);
			}
			else {
    	        buf_end_pos =  (cur_pos + (buffer.length) -1);
			}
		}

        while (found == false)
        {
            // Each pass decodes the chunk from cur_pos to its end and searches that text.
            int _pos = -1;
            String subString = null;

            try
            {
                //check buffer to see if we have a matching string
                switch (LobCharSet)
                {
                       case EVLLATIN1:
                           // The whole Latin-1 chunk is widened, so the UTF-16LE offset and length
                           // are twice the character counts measured from buf_beg_pos.
                           byte[] UnicodeArray = TeraTranslate.LatinToUnicode(buffer, 0, buffer.length);
                           subString = new String(UnicodeArray, (int) ((cur_pos - buf_beg_pos)
                                                                    * 2), (int) ((buffer.length - (cur_pos - buf_beg_pos))
                                                                    * 2), "UTF-16LE");

                           break;

                       case EVLUNICODE:
                           subString = new String(buffer, (int) ((cur_pos - buf_beg_pos)
                                                                    * 2), (int) (buffer.length - ((cur_pos - buf_beg_pos)
                                                                    * 2)), "UTF-16LE");
                           break;
                   default:
                       throw new SQLException(STR_ERRUDFJAVACLOBCHARSET,
                           "TS000",ERRUDFJAVACLOBCHARSET);
                }
            }
            catch (UnsupportedEncodingException e)
            {
                throw new SQLException(STR_ERRUDFJAVACLOBCHARSET,
                "TS000",ERRUDFJAVACLOBCHARSET);
            }

            _pos = subString.indexOf(searchStr);

            if(_pos >= 0){
                found = true;
                // _pos is a character index within text that begins at cur_pos. Example: cur_pos
                // 100 and _pos 5 give 105.
                cur_pos = _pos + cur_pos;
                break;
            }

            // not found in this chunk; stop at the end of the lob
            if (buf_end_pos >= last_pos)
            {
				break;
            }

            if (LobCharSet == Encoding.EVLUNICODE) {
	            // The next window starts at buf_end_pos - searchStr.length() + 2, keeping the last
	            // length - 1 characters. lstop is the byte count from there to last_pos. Example:
	            // Latin-1 chunk 1..64000, a 5-character search and a lob length of 100000 give a
	            // start of 63997 and lstop 36004.
	            lstop = ((last_pos - (buf_end_pos - searchStr.length() + 2 ) + 1) * 2); //bytes
                // Fewer remaining characters than the search string holds means no match is
                // possible.
                if (lstop < searchStr.length() * 2) // < strlen in bytes
                    break; //exit
			}
			else {
	            lstop = ((last_pos - (buf_end_pos - searchStr.length() + 2 ) + 1)); //bytes
                if (lstop < searchStr.length()) // < strlen in bytes
                    break; //exit
			}

			// Example, continuing the window above: 36004 stays under the cap, while a lob ending
			// past 127996 would be cut to 64000 bytes.
			if( lstop > lobChunkSize ) { lstop=lobChunkSize; }

			byte[] newbuffer = null;
 			newbuffer = new byte[(int)lstop];

			if (newbuffer == null)
	        {
    	        close();
        	    throw new SQLException(STR_ERRUDFJAVAJVMOUTOFMEM,
		                "TS000",ERRUDFJAVAJVMOUTOFMEM);
	        }
            // keep the last (searchStr.length() - 1) chars so matches across chunks are found
            if (LobCharSet == Encoding.EVLUNICODE) {
	            // Carries the overlap into the front of the new window. For a 1-character search,
	            // nothing is carried.
	            System.arraycopy(buffer,
	                             buffer.length - (searchStr.length() - 1) * 2,
	                             newbuffer,
	                             0,
	                             (searchStr.length() - 1) * 2);
	            buffer = new byte[(int) (lstop - (searchStr.length() - 1) * 2)];
			}
			else {
	            System.arraycopy(buffer,
	                             (buffer.length - searchStr.length() + 1),
	                             newbuffer,
	                             0,
	                             (searchStr.length() - 1));
	            buffer = new byte[(int) ((lstop - searchStr.length() + 1) )];
			}

            if (buffer == null)
            {
                close();
                throw new SQLException(STR_ERRUDFJAVAJVMOUTOFMEM,
                    "TS000",ERRUDFJAVAJVMOUTOFMEM);
            }

            // The fresh bytes continue right after the old chunk's end, where the context sits.
            rc = provider.read(ctxid, buffer, N);

            if ((rc != 0) || (buffer.length != N[0]))
            {
                close();
                throw new SQLException(STR_ERRUDFJAVALOBGET,
                "TS000",ERRUDFJAVALOBGET);
            }

            if (LobCharSet == Encoding.EVLUNICODE) {
	            System.arraycopy(buffer,
	                             0,
	                             newbuffer,
	                             (searchStr.length() - 1) * 2,
	                             buffer.length);

			}
			else {
	            System.arraycopy(buffer,
	                             0,
	                             newbuffer,
	                             (searchStr.length() - 1),
	                             buffer.length);
			}


            buffer = newbuffer;

            /* slide the buffer window forward */

            buf_beg_pos = (buf_end_pos - searchStr.length() + 2);
            cur_pos = buf_beg_pos;
            if (LobCharSet == Encoding.EVLUNICODE) {
                buf_end_pos = buf_beg_pos + buffer.length / 2 - 1;
            }
            else {
                buf_end_pos = buf_beg_pos + buffer.length - 1;
            }

        }

        // A miss leaves the lob positioned one past its end with no cache. A later search from an
        // earlier lstart must reopen.
        if (!found){
            resetBuffer();
            cur_pos = length() + 1;
            return -1;
        }
        else
            return(cur_pos);
    }

    /**
     * Searching with another Clob is not supported. After the freed check, it always throws
     * SQLState 0A000.
     */
    public long position(java.sql.Clob searchClob, long lstart) throws SQLException
    {
    	CheckLobClosed();
        if (log.isDebugEnabled()){
            log.debug("Unsupported Clob.position()");
        }
        throw new SQLException(STR_ERRUDFJAVALOBFUNCNOTSUP,"0A000",
                   ERRUDFJAVALOBFUNCNOTSUP);
    }

    /**
     * Get a stream for loading ASCII data into this Clob.
     *
     * @param lstart - 1-based offset into the Clob content.
     *
     * @return a java.OutputStream for the Clob.
     *
     * @throws SQLException
     */
    public OutputStream setAsciiStream(long lstart) throws SQLException
    {
        // lstart is only validated. The stream is built from this object itself, not from a copy,
        // so writes through it act on this Clob.
        CheckLobClosed();
        if (log.isDebugEnabled())
        {
            log.debug("Clob.setAsciiStream");
        }

        if (lstart < 1)
        {
            throw new SQLException(STR_ERRUDFJAVALOBFUNCINVPARAM,"22023",ERRUDFJAVALOBFUNCINVPARAM);
        }

        return new ClobAsciiOutputStream(this) ;
    }

    /**
     * Get a java.io.Writer for updating the contents of this Clob.  
     * This method makes it easier to write and use data in Unicode character format.
     * 
     * @param pos - 1-based offset into the Clob content.
     */
    public Writer setCharacterStream( long  pos ) throws SQLException 
    {
        // pos is only checked to be at least 1. The ClobWriter receives this same object.
        CheckLobClosed();
        if (log.isDebugEnabled())
        {
            log.debug("Clob.setCharacterStream");
        }

        if (pos < 1)
        {
            throw new SQLException(STR_ERRUDFJAVALOBFUNCINVPARAM,"22023",ERRUDFJAVALOBFUNCINVPARAM);
        }

        return new ClobWriter(this) ;
    }

    /**
     * Get a byte stream for updating the contents of this Clob.
     *
     * @param lstart - 1-based position into the Clob content.
     *
     * @return an OutputStream for the Clob content.
     *
     * @throws SQLException
     */
    public OutputStream setBinaryStream(long lstart) throws SQLException
    {
    	// lstart is only validated before the ClobOutputStream is created over this object.
    	CheckLobClosed();
        if (log.isDebugEnabled())
        {
            log.debug("Clob.setByteStream");
        }

        if (lstart < 1)
        {
            throw new SQLException(STR_ERRUDFJAVALOBFUNCINVPARAM,"22023",ERRUDFJAVALOBFUNCINVPARAM);
        }

        return new ClobOutputStream(this);
    }

    /**
     * Appends a string to the clob.
     *
     * @param pos 1-based position, must be at least 1
     * @param str string to write
     * @return value is the number of bytes written
     * @exception SQLException if the parameters are invalid or the write fails
     */
    public int setString(long pos, String str) throws SQLException
    {
        CheckLobClosed();

        if (log.isDebugEnabled())
        {
            log.debug("Clob.setString(String)");
        }

        // Registers this lob as output before the arguments are checked.
        ServerThread.addLob(this,"output");

        if (str == null || pos < 1)
        {
            throw new SQLException(STR_ERRUDFJAVALOBFUNCINVPARAM,
                "22023",ERRUDFJAVALOBFUNCINVPARAM);
        }

        // Writes the whole string: offset 0 and its full length.
        return setString(pos, str, 0, str.length());
    }

    public int setString(long pos, String str, int offset, int length) throws SQLException
    {
        CheckLobClosed();
        if (log.isDebugEnabled())
        {
            log.debug("Clob.setbytes(array with off/len) " + offset + " " + length);
        }

        // Rejects a null string, a pos below 1, and negative offset or length, all as invalid
        // parameters.
        if (str == null || pos < 1 || offset < 0 || length < 0)
        {
            throw new SQLException(STR_ERRUDFJAVALOBFUNCINVPARAM,"22023",ERRUDFJAVALOBFUNCINVPARAM);
        }

        // The slice must lie inside the string. Example: offset 3 and length 5 on a 6-character
        // string fail because 8 > 6.
        if (offset + length > str.length())
        {
            throw new SQLException(STR_ERRUDFJAVALOBFUNCINVPARAM,"22023",ERRUDFJAVALOBFUNCINVPARAM);
        }

        byte[] thebuffer = null;

        try
        {
            String substr = null;

            if (offset == 0 && length == str.length())
            {
                substr = str;
            }
            else
            {
                substr = str.substring(offset, offset + length);
            }

            if (substr == null || substr.length() == 0)
            {
                thebuffer = null;
            }
            else
            {
                // The slice always goes to UTF-16LE first. For Latin-1 lobs it is then narrowed by
                // UnicodeToLatin, so one byte per character is appended.
                byte[] UTF16SubArray = substr.getBytes("UTF-16LE");

                switch (LobCharSet)
                {
	            case EVLLATIN1:
	                thebuffer = TeraTranslate.UnicodeToLatin(UTF16SubArray, 0, UTF16SubArray.length);
	                break;
	            case EVLUNICODE:
	                thebuffer = UTF16SubArray;
	                break;
	            default:

	                throw new SQLException(STR_ERRUDFJAVACLOBCHARSET,"TS000",ERRUDFJAVACLOBCHARSET);
                }
            }

            if (thebuffer == null)
            {
                //string passed by user is empty so we do not
                //send anything to the lob, but we set the user
                //modified flag so the empty value is seen later
                UserModified = true;
                return 0;
            }

            log.debug("call wrap_lob_append LOC = {}", provider.getLocatorRef());
            long[] written_data = new long[1];
            // The data is appended at the lob's current end.
            int status = provider.append(thebuffer, thebuffer.length, written_data);
            log.debug("lob_append status & written =  {}  & {}",status, written_data[0]);

            // Any partial append or nonzero status is a write error. On success the return value
            // is in bytes, so "abc" returns 6 on a Unicode lob and 3 on a Latin-1 one.
            if (thebuffer.length != written_data[0] || status != 0)
            {
                throw new SQLException(STR_ERRUDFJAVALOBWRT, "TS000",ERRUDFJAVALOBWRT);
            }
            else
            {
                log.debug("Clob.setbytes() with  {} bytes.",written_data[0]);
                UserModified = true;
                return (int) written_data[0];
            }
        }
        catch (UnsupportedEncodingException e)
        {
            throw new SQLException(STR_ERRUDFJAVALOBWRT, "TS000",ERRUDFJAVALOBWRT);
        }
    }




    /**
     * Registers this lob as output, then writes the whole array through the four-argument form.
     */
    public int setBytes(long lstart, byte[] bytearray) throws SQLException
    {
        CheckLobClosed();

        if (log.isDebugEnabled())
        {
            log.debug("Clob.setString(String)");
        }

        ServerThread.addLob(this,"output");

        if (bytearray == null || lstart < 1)
        {
            throw new SQLException(STR_ERRUDFJAVALOBFUNCINVPARAM,"22023",ERRUDFJAVALOBFUNCINVPARAM);
        }

        return setBytes(lstart, bytearray, 0, bytearray.length);
    }

    /**
     * Appends length bytes from bytearray starting at offset and returns the bytes written. Unlike
     * setString, it does not set UserModified.
     */
    public int setBytes(long lstart, byte[] bytearray, int offset, int length) throws SQLException
    {
        CheckLobClosed();
        if (log.isDebugEnabled())
        {
            log.debug("Clob.setBytes(array with off/len) " + offset + " " + length );
        }

        if (bytearray == null || lstart < 1 || offset < 0 || length < 0)
        {
            throw new SQLException(STR_ERRUDFJAVALOBFUNCINVPARAM,"22023",ERRUDFJAVALOBFUNCINVPARAM);
        }

        if (offset + length > bytearray.length)
        {
            throw new SQLException(STR_ERRUDFJAVALOBFUNCINVPARAM,"22023",ERRUDFJAVALOBFUNCINVPARAM);
        }

        try
        {
            long[] written_data = new long[1];

            byte[] temp_buf = null;
            int status;

            log.debug("call wrap_lob_append LOC = {}", provider.getLocatorRef());

            // The range check above means the else branch runs only for length 0 or for the whole
            // array with offset 0. That is why the untouched array can be passed there.
            if (length != 0 && length < bytearray.length)
            {
	            temp_buf = new byte[length];

	            if (temp_buf == null)
	            {
                    throw new SQLException(STR_ERRUDFJAVAJVMOUTOFMEM,"TS000",ERRUDFJAVAJVMOUTOFMEM);
	            }

	            // A partial slice is copied into its own array so that append starts at its first
	            // byte.
	            System.arraycopy(bytearray, offset, temp_buf, 0, length);

	            log.debug("wrap_lob_append LOC = {}", provider.getLocatorRef());
	            status = provider.append(temp_buf, length, written_data);
	            log.debug("lob_append status & written =  {} & {}",status, written_data[0]);
            }
            else
            {
	            log.debug("wrap_lob_append LOC = {}", provider.getLocatorRef());
	            status = provider.append( bytearray, length, written_data);
	            log.debug("lob_append status & written =  {} & {}",status, written_data[0]);
            }

            log.debug("lob_append status & written =  {}  & {}", status, written_data[0]);

            // A zero-length call succeeds and returns 0 if the provider reports 0 written.
            if ((length != written_data[0]) || (status != 0))
            {
	            throw new SQLException(STR_ERRUDFJAVALOBWRT, "TS000",ERRUDFJAVALOBWRT);
            }
            else
            {
                    log.debug("Clob.setbytes() with  {} bytes.",written_data[0]);
                    return (int) written_data[0];
            }
        }
        catch (Exception e)
        {
            throw new SQLException(STR_ERRUDFJAVALOBWRT, "TS000",ERRUDFJAVALOBWRT);
        }
    }

    /**
     * Truncation is not supported. After the freed check, it always throws SQLState 0A000.
     */
    public void truncate(long len) throws SQLException
    {
    	CheckLobClosed();
        if (log.isDebugEnabled())
        {
            log.debug("Unsupported Clob.truncate()");
        }
        throw new SQLException(STR_ERRUDFJAVALOBFUNCNOTSUP,"0A000",ERRUDFJAVALOBFUNCNOTSUP);
    }

    /**
     * Opens a new read context covering characters lstart..lstart+length-1 and returns the
     * character count granted. lstart may be one past the end, and the range is clipped to the
     * lob. Character positions are
     * converted to a 0-based byte offset: for Unicode, lstart 3 and length 5 give byte offset 4
     * and byte length 10.
     */
    protected long open(long lstart, long length ) throws SQLException
    {
        log.debug("Clob Open");

        long tot_cnt = length();

        // lstart may be one past the end, which yields an empty range. Anything else out of range
        // is an invalid parameter.
        if ((lstart < 1) || (lstart > tot_cnt + 1))
        {
            throw new SQLException(STR_ERRUDFJAVALOBFUNCINVPARAM,"22023",ERRUDFJAVALOBFUNCINVPARAM);
        }
        // Clips to the lob end. Example: 10 characters total, lstart 8 and length 5 become length
        // 3.
        if ((lstart + length - 1) > tot_cnt)
            length = tot_cnt - lstart + 1;

	long[] N = new long[1];
        int[] ctx = new int[1];

        switch (LobCharSet)
        {
        case EVLLATIN1:
            // For Latin-1 the 0-based byte offset equals the character offset.
            N[0] = provider.open(ctx, lstart-1, length);
            break;
        case EVLUNICODE:
            N[0] = provider.open(ctx, (lstart - 1)*2, length * 2);
            break;
        default:
            throw new SQLException(STR_ERRUDFJAVACLOBCHARSET,"TS000",ERRUDFJAVACLOBCHARSET);
        }

        // -1 from the provider signals a failed open. The existing context stays open and the
        // access error is thrown.
        if (N[0] == -1)
        {
            log.debug("Clob.Open() Failed.");
            throw new SQLException(STR_ERRUDFJAVALOBACCESS,"TS000",ERRUDFJAVALOBACCESS);
        }
        else
        {
	// The old context is closed only after the new one opened, so a failed open leaves the
	// previous context usable.
	if (ctxid >= 0) provider.close(ctxid);
            ctxid = ctx[0];
            if (log.isDebugEnabled())
            {
                log.debug(MessageFormat.format("Clob Open for ( startpos = {0},  length = {1},  ctxid = {2} ) ", lstart, N[0], ctxid));
            }

            //initialise global variables
            RequestedLobStart = lstart; // requested lob start point.
            cur_pos = lstart; // current position
            resetBuffer();

            if (LobCharSet == Encoding.EVLUNICODE) {
	            // Uses the length the provider granted, not the requested one, halved into Unicode
	            // characters.
	            RequestedLobLength = N[0]/2; // # of unicode chars.
			}
			else
			{
            	RequestedLobLength = N[0]; // # of latin chars.
			}
            
            return RequestedLobLength;
        }

    }

    /**
     * Marks the lob freed, so every guarded method throws from now on. It releases any read
     * context and clears the cursor, but leaves the ctxid value as it was.
     */
    protected void close()
    {
        log.debug("Clob.close( {} )", ctxid );
        CloseInvoked = 1;

        if (ctxid >= 0) provider.close(ctxid);
        	
        RequestedLobStart = -1;
        RequestedLobLength = 0;
        resetBuffer();
        cur_pos = -1;
    }

    @Override
    public void free()
    {
        // Only the first call closes the lob. Later calls do nothing.
        if (CloseInvoked == 0)
        {
            CloseInvoked = 1;
            close();
        }
    }

    protected long available()
    {
        // Characters left in the opened range. Example: start 5 and length 10 with cur_pos 8 leave
        // 7.
        return (RequestedLobLength - (cur_pos - RequestedLobStart));
    }

    protected long location()
    {
        // Current 1-based character position, or -1 before any open or after close.
        return cur_pos;
    }

    protected long reqloblen()
    {
        // Character count granted by the latest open(), or 0 after close.
        return RequestedLobLength;
    }

    protected long reqlobpos()
    {
        // Start of the latest opened range, or -1 after close.
        return RequestedLobStart;
    }

    public boolean userModified()
    {
        // True after a setString write, an empty one included, or after serialization.
        return UserModified;
    }

    public Encoding getEncoding()
    {
        return LobCharSet;
    }

    public void setEncoding(Encoding encoding)
    {
        // Unlike the constructor, any value is accepted here. length(), open() and getSubString
        // then throw the charset error for an encoding other than EVLLATIN1 or EVLUNICODE.
        this.LobCharSet = encoding;
    }
}
