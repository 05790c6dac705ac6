/*
 * Provides a java.sql.Blob whose bytes live behind a LobProvider, reached through a locator. Reads
 * go through a provider read context that open() creates over a clipped 1-based range (the
 * requested window). The fields cur_pos, buffer, buf_beg_pos and buf_end_pos track how far that
 * context has been consumed. The code moves forward by reading and discarding bytes, and moves
 * backward by reopening the context. Writes append through provider.append. Java serialization
 * stores only the locator reference bytes and rebuilds the provider from them. After close() or
 * free(), every public method that calls CheckLobClosed throws.
 */
package com.pribedex.fnc;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.sql.SQLException;
import java.text.MessageFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation for Blob interface.
 */
public class Blob implements java.sql.Blob, Serializable
{
    private final static Logger log = LoggerFactory.getLogger(Blob.class);

    private static final long serialVersionUID = 1L;
    /**
     * A value of -1 means no read context is open; the read paths test ctxid >= 0 before reusing
     * the current context.
     */
    private transient int ctxid = -1; // lob context id
    /**
     * Together with RequestedLobLength this describes the window opened by open();
     * RequestedLobStart+RequestedLobLength is the first position past it, so a window starting at
     * 1 with length 10 covers positions 1 to 10 and ends at 11.
     */
    private transient long RequestedLobStart = -1;
    private transient long RequestedLobLength = 0;
    private transient long buf_beg_pos = -1; // first byte's absolute position of this buffer 
    private transient long buf_end_pos = -1; // last byte's absolute position of this buffer
    private transient byte[] buffer = null; // internal buffer 
    /**
     * Holds the 1-based position of the next byte the caller is at. When buffer is null, the
     * context has delivered bytes up to cur_pos - 1; when buffer is held, it has delivered bytes
     * up to buf_end_pos.
     */
    private transient long cur_pos = -1; // current read/write position of lob
    private final static long MaxLobLen = 2097088000;   // largest accepted read length
    private final static long MaxBufSz = 64000;  // chunksize for getBytes and position methods
    /**
     * Set to 1 by close(); CheckLobClosed then rejects further calls, and free() skips a second
     * close.
     */
    private int CloseInvoked = 0;
    private boolean UserModified = false; //true if user has this as OUT or INOUT param and called setxxx() on this
    /**
     * Not serialized: writeObject stores the locator reference instead, and readObject rebuilds
     * the provider from it.
     */
    private transient LobProvider provider;

    /**
     * Default Constructor
     */
    protected Blob() {}


    /**
     * Constructor for use by External Routine mostly
     */
    public Blob(LobProvider provider)
    {
        this.provider = provider;
        log.debug("Blob Constructor(Locator) : {}", provider);
    }

    /**
     * Constructor for UDFs
     */
    public static java.sql.Blob getUDFOutputBlob() throws SQLException
    {
        // Delegates creation to LobFactory, so the returned object need not be this class.
        return LobFactory.createBlob();
    }


     /**
     * Constructor for XSPs
     */
    public static java.sql.Blob getXSPInoutBlobForNull(int lobArrayIndex) throws Exception
    {
        // Derives a locator for the given lob array index from shared memory, using the current
        // server thread's FNCSecInt, and wraps it in a new provider.
        int loc;
        FNCSecInt tsi = ServerThread.getThreadFNCSecInt();
        AccessSharedMem asm = new AccessSharedMem(tsi);        
        loc = LobFactory.getLocatorFromHandleorMMF(asm, lobArrayIndex, true);
        return new Blob(new LobProvider(loc, tsi));
    }
    
    
    /**
     * Only the locator reference is written; all read state is transient. The object is also
     * flagged as user-modified.
     */
    private void writeObject(ObjectOutputStream out) throws IOException
    {
        out.write(provider.loc2Ref());
        UserModified = true;
    }

    /**
     * Expects exactly 64 handle bytes; readFully throws EOFException if the stream holds fewer.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        byte handle[] = new byte[64];

        in.readFully(handle);
        this.provider = LobFactory.getProvider(handle);

        // Transient fields come back as Java defaults on deserialization, so ctxid would be 0 and
        // pass the ctxid >= 0 checks; they are reset to their "nothing open" values here.
        this.ctxid = -1;
        this.RequestedLobStart = -1;
        this.RequestedLobLength = 0;
        this.cur_pos = -1;
        resetBuffer();
    }
    
    private void resetBuffer() {
        this.buffer = null;
        this.buf_beg_pos = -1;
        this.buf_end_pos = -1;
    }

    /**
     * Clears the window, the buffer and the user-modified flag, but leaves ctxid and cur_pos as
     * they are.
     */
    private void clean()
    {
        this.RequestedLobStart = -1;
        this.RequestedLobLength = 0;
        this.UserModified = false;
        resetBuffer();
    }
    
    /**
     * Streams the whole lob, from position 1 for length() bytes.
     */
    public InputStream getBinaryStream() throws SQLException
    {
        return getBinaryStream(1, length());
    }

    public InputStream getBinaryStream(long pos, long length) throws SQLException
    {
        CheckLobClosed();
        log.debug("Blob.getBinaryStream( {} , {} ) ", pos, length);

        // A separate Blob on the same provider gets its own read context and position, so reading
        // the stream does not move this object's cur_pos or buffer.
        Blob blob = new Blob(this.provider);
        /* try open lob for reading */ 
        blob.open(pos, length); 
        // you must close returned inputstream 
        return new LobInputStream(blob); 
    }

    private void CheckLobClosed() throws SQLException 
    {
        // Once closed, every later call fails with SQLState TS000 and code 7868; close() is also
        // called on read failures, so a failed read leaves the lob unusable.
        if(CloseInvoked == 1)
            throw new SQLException("Calling method on LOB after it has been freed.", "TS000", 7868);
    }

    /**
     * Returns up to N bytes from 1-based pos, or null when pos is past the end or N is 0. Reads
     * are clipped to the open window. Bytes already in the buffer are reused, and any surplus from
     * a chunk read stays buffered for the next call.
     */
    public byte[] getBytes(long pos, int N) throws SQLException 
    {
        CheckLobClosed();

	    log.debug("Blob.getBytes(): ctxid = {}", this.ctxid);
        ServerThread.addLob(this, "input");

        // check all illegal values
        if (pos < 1 || N < 0 || N > MaxLobLen) {
            // Rejects a zero or negative position, a negative count, and counts above MaxLobLen,
            // all with SQLState 22023.
            throw new SQLException("Java XSP/UDF called a Java Blob/Clob/SQLXML method with invalid parameters.", 
                    "22023", 7859);
        } 

        long [] i = new long[1]; 
        long N_ret = 0, H = 0;
        int ret = 0;
        // The buffer end is captured before any reopen, because open() resets buf_end_pos to -1.
        long H_buf_end_pos = buf_end_pos;

        // use existing buf to re_position or get more data if available
        if (this.ctxid >= 0 && pos >= cur_pos ) {
            // This is a sequential read: the context is already at pos, so no skip is needed.
            if (pos == cur_pos) {
                if (pos > length() || N == 0)
                    return null;
            }
            else if (pos >= RequestedLobStart+RequestedLobLength) {
                // When pos lies at or past the end of the window, the call either reports end of
                // data (leaving cur_pos at the window end) or opens a fresh window of N bytes at
                // pos.
                if (pos > length() || N == 0) {
                    cur_pos = RequestedLobStart+RequestedLobLength;
                    resetBuffer();
                    return null;
                }
                open(pos, N);
            }
            else {
                // pos lies ahead of cur_pos inside the window. Bytes before pos that are not yet
                // consumed must be read and thrown away, because the context only hands out bytes
                // in order.
                boolean reading = false;
                byte [] tmpb = null; // tmpb is always discarded
                // Example: with a buffer covering 1 to 10 and a target of pos 15, 15 - 10 - 1 = 4
                // bytes (11 to 14) are discarded, so the next read starts at 15. If pos is at most
                // buf_end_pos + 1, the buffer already covers it and no read happens.
                if (buffer != null && pos > H_buf_end_pos + 1) {
                    tmpb = new byte[(int)(pos - H_buf_end_pos  -1)];
                    if (tmpb == null) {
                        close();
                        throw new SQLException("Java XSP/UDF failed because available JVM heap memory has run out."
                               , "TS000", 7856);
                    }
                    reading = true;
                }
                else if (buffer == null) {
                    // With no buffer, the context is at cur_pos, so pos - cur_pos bytes are
                    // skipped.
                    tmpb = new byte[(int) (pos - cur_pos)];
                    if (tmpb == null) {
                        close();
                        throw new SQLException("Java XSP/UDF failed because available JVM heap memory has run out."
                               , "TS000", 7856);
                    }
                    reading = true;
                }

                if (reading == true) {
		            log.debug("FNC_LOBREAD repos: ctxid = {}", this.ctxid);
                    ret = provider.read(ctxid, tmpb, i);
                    log.debug("FNC_LOBREAD finished: N = {}", i[0]);
                    if (ret != 0 || tmpb.length != i[0]) {
                        this.close();
                        throw new SQLException("Java Blob/Clob/SQLXML methods in a Java XSP/UDF failed while reading lob data.", 
                            "TS000", 7851);
                    }
                    // The skipped bytes are gone, so any buffer no longer matches the context
                    // position.
                    resetBuffer();
                    cur_pos = pos;
                }
                else {
                    cur_pos = pos;
                }

                if (cur_pos > length() || N == 0)
                    return null;
            }
        } else  { //open a new lob ctx ...
            // Reached when there is no context or when pos is behind cur_pos; moving backward is
            // done by reopening. open() throws if pos exceeds length() + 1.
            open(pos, N);
            if (pos > length() || N == 0) {
                return null;
            }
        }

        // H_cur_pos advances as bytes are copied into ret_buf; cur_pos is updated only once all
        // copying is done.
        long H_cur_pos = cur_pos; // changeable temp cur_pos copy
        // When the request runs past the window, and the window ends before the lob does, the
        // window is reopened at cur_pos for N bytes. A window that already reaches the lob end is
        // not reopened; the result is then shortened instead.
        if (cur_pos + N > RequestedLobStart+RequestedLobLength
                && RequestedLobStart+RequestedLobLength <= length()) {
            open(cur_pos, N);
        }
        // Example: with length 100, a window of 1 to 100, cur_pos 95 and N 10, N_ret is 101, so
        // ret_buf holds 6 bytes (95 to 100).
        if (cur_pos + N > RequestedLobStart+RequestedLobLength) {
            N_ret = RequestedLobStart+RequestedLobLength;
        }
        else {
            N_ret = cur_pos + N;
        }
        byte [] ret_buf = new byte[(int)(N_ret - H_cur_pos)];
        if (ret_buf == null) {
            close();
            throw new SQLException("Java XSP/UDF failed because available JVM heap memory has run out."
                   , "TS000", 7856);
        }

        // check if we can copy data from cur buffer first
        if (buffer != null && H_cur_pos >= buf_beg_pos && H_cur_pos <= H_buf_end_pos
                && H_cur_pos < N_ret && H_cur_pos < H_buf_end_pos + 1 )
        {
            // Copies as much as the buffer holds from H_cur_pos onward, up to what the request
            // still needs.
            H = N_ret - H_cur_pos;
            if ( H > H_buf_end_pos + 1 - H_cur_pos)
                H = H_buf_end_pos + 1 - H_cur_pos;
            System.arraycopy ( buffer, (int)(H_cur_pos - buf_beg_pos), ret_buf, 0, (int)H );
            H_cur_pos += H;
        }
            
        // The request was met from the buffer alone. The buffer is kept only if it still has
        // unconsumed bytes past the new position.
        if (H_cur_pos == N_ret) {
            cur_pos = H_cur_pos;
            if (H_cur_pos > H_buf_end_pos) {
                resetBuffer();
            }
            return ret_buf;
        }
       
        // have to read more data to fill ret_buf
        while (H_cur_pos < N_ret) {
            // Each chunk is at most 64000 bytes and never goes past the window end. A chunk larger
            // than needed leaves its surplus buffered.
            int chunksize=(int)MaxBufSz;
            if (chunksize > RequestedLobStart+RequestedLobLength - H_cur_pos)
                chunksize = (int)(RequestedLobStart+RequestedLobLength - H_cur_pos);
            buffer = new byte [chunksize];
            if (buffer == null) {
                close();
                throw new SQLException("Java XSP/UDF failed because available JVM heap memory has run out."
                       , "TS000", 7856);
            }

            // Internal Buffer Read  ONCE MORE
		    log.debug("FNC_LOBREAD buf: ctxid = {}", this.ctxid);
	        // The read must fill the whole chunk. A short read or a non-zero status closes the lob
	        // and throws 7851.
	        ret = provider.read(ctxid, buffer, i);
		    log.debug("FNC_LOBREAD finished N = {}", i[0]);
	        if(ret != 0 || buffer.length != i[0]) {
                this.close();
                throw new SQLException("Java Blob/Clob/SQLXML methods in a Java XSP/UDF failed while reading lob data.", 
                        "TS000", 7851);
            }
            // Read successful -- let's copy data to ret_buf
            // pos is the lob position of ret_buf's first byte
            buf_beg_pos = H_cur_pos;
            // The chunk starts at the next unread position, so it covers H_cur_pos to H_cur_pos +
            // chunksize - 1 inclusive.
            buf_end_pos = H_cur_pos + chunksize -1;
            if (H_cur_pos < N_ret && H_cur_pos < buf_end_pos + 1) {
                H = N_ret - H_cur_pos;
                if ( H > buf_end_pos + 1 - H_cur_pos)
                    H = buf_end_pos + 1 - H_cur_pos;
                // The target offset is relative to pos, since ret_buf[0] holds the byte at pos.
                System.arraycopy ( buffer, 0, ret_buf, (int)(H_cur_pos-pos), (int)H );
                H_cur_pos += H;
            }
        } // end of while loop

        // we used global buffer to build ret_buf
        cur_pos = H_cur_pos;
        // Keeps the buffer only while it still holds bytes past cur_pos, which preserves the rule
        // stated for cur_pos.
        if (cur_pos > buf_end_pos) {
            resetBuffer();
        }
        return ret_buf; 
    }

    /**
     * Reads exactly len bytes from pos straight into buf at off, without the internal buffer. It
     * returns the count read, or 0 at end of data or when len is 0. Any short read closes the lob
     * and throws.
     */
    protected int getBytes(long pos, byte [] buf, int off, int len) throws SQLException 
    {
        if(buf == null) {
            close();
            throw new SQLException("Java XSP/UDF failed because available JVM heap memory has run out."
                   , "TS000", 7856);
        }
        CheckLobClosed();

        log.debug("Blob.getBytes(): ctxid = {}", this.ctxid);
        ServerThread.addLob(this, "input");

        // check all illegal values
        if (pos < 1 || len < 0 || len > MaxLobLen) {
            throw new SQLException("Java XSP/UDF called a Java Blob/Clob/SQLXML method with invalid parameters.", 
                    "22023", 7859);
        } 

        long [] i = new long[1];
        int ret;

        // use existing buf to re_position or get more data if available
        if (ctxid >= 0 && pos >= cur_pos ) { 
            if (pos == cur_pos) {
                if (pos > length() || len == 0)
                    return 0;
            }
            else if (pos >= RequestedLobStart+RequestedLobLength) {
                // A target at or past the window end is reported as end of data, with cur_pos
                // parked at the window end and no reopen.
                this.cur_pos = RequestedLobStart+RequestedLobLength;
                this.resetBuffer();
                return 0;
            }

            else {
                byte [] tmpb = null;
                // Skips pos - cur_pos bytes forward. This assumes no buffer is held, since the
                // context position is taken to be cur_pos.
                tmpb = new byte[(int)(pos - cur_pos)];
                // no need to check if tmpb == null
		log.debug("FNC_LOBREAD repos: ctxid = {}", this.ctxid);
                ret = provider.read(ctxid, tmpb, i);
		log.debug("FNC_LOBREAD finished: N = {}", i[0]);
                if(ret != 0 || tmpb.length != i[0]) {
                    this.close();
                    throw new SQLException("Java Blob/Clob/SQLXML methods in a Java XSP/UDF failed while reading lob data.", 
                            "TS000", 7851);
                }
                cur_pos = pos;

                if (cur_pos > length() || len == 0)
                    return 0;
            }
        } else { //open a new lob ctx ...
            // Covers the cases with no context and with pos behind cur_pos; the window opened is
            // len bytes at pos, clipped to the lob.
            open(pos, len);
            if (pos > length() || len == 0)
                return 0;
        }

	    log.debug("FNC_LOBREAD buf: ctxid = {}", this.ctxid);
        // The provider is asked for exactly len bytes at offset off of the caller's array.
        ret = provider.read(ctxid, buf, off, len, i);
        // mostly, read successful -- let's copy data and return
	    log.debug("FNC_LOBREAD finished N = {}", i[0]);
	    // Success only when the full len arrives; cur_pos then advances by that count.
	    if(ret == 0 && len == i[0]) {
		    cur_pos += i[0];
		    return (int)i[0];
	    }
	    else {
            close();
            throw new SQLException("Java Blob/Clob/SQLXML methods in a Java XSP/UDF failed while reading lob data.", 
                    "TS000", 7851);
        }
    }
    // Desc : length follows Teradata definition that lob/blob length starts from 1
    public long length() throws SQLException
    {
        // Fails on a closed lob; otherwise the provider supplies the length.
        CheckLobClosed();
        return provider.getLength();
    }

    /**
     * Returns the 1-based position of the first occurrence of pattern at or after start, or -1.
     * The search works on chunks of the lob. Between chunks it keeps the last pattern.length - 1
     * bytes, so a match that spans two chunks is still found. A match leaves the buffer in place
     * for later calls.
     */
    public long position(byte pattern[], long start) throws SQLException 
    {
        long i[] = new long[1];
        CheckLobClosed();
	log.debug("Blob.position(byteArray)");
        ServerThread.addLob(this, "input");

        // check all illegal values
        if (pattern == null || start < 1) {
            throw new SQLException("Java XSP/UDF called a Java Blob/Clob/SQLXML method with invalid parameters.", 
                    "22023", 7859);
        }
        // An empty pattern, or one longer than the bytes from start to the end, cannot match;
        // cur_pos is moved to length() + 1. For example, with length 10, start 8 and a 4-byte
        // pattern, 4 > 10 - 8 + 1 = 3.
        if (pattern.length > length()-start+ 1 || pattern.length == 0) 
        {
            resetBuffer();
            this.cur_pos = length()+1;
            return -1;
        } 

        int ret;
        // The chunk size is 64000, or twice the pattern length for longer patterns, or the current
        // buffer's length if that is larger.
        int chunksize_local = (int)MaxBufSz;
        if (pattern.length > chunksize_local) {
            chunksize_local = pattern.length * 2;
        }
        if (this.buffer != null && this.buffer.length > chunksize_local) {
            chunksize_local = this.buffer.length;
        }

        // The steps below place the context at start and set up the buffer state, whether by
        // reusing, skipping or reopening, before the search loop runs.
        if (this.ctxid < 0) { 
            open(start, length()-start+1);
        }
        else if (this.buffer == null) {
            // first check if we can reuse the buffer
            if (start > cur_pos ) {
                // The buffer field is used as a scratch area to discard start - cur_pos bytes,
                // then cleared.
                this.buffer = new byte[(int)(start - cur_pos)];
                if (this.buffer == null) {
                    close();
                    throw new SQLException("Java XSP/UDF failed because available JVM heap memory has run out."
                           , "TS000", 7856);
                }
		        ret = provider.read(ctxid, this.buffer, i);
		        if(ret != 0 || this.buffer.length != i[0]) {
                    close();
                    throw new SQLException("Java Blob/Clob/SQLXML methods in a Java XSP/UDF failed while reading lob data.", 
                            "TS000", 7851);
                }
                resetBuffer();
                cur_pos = start;
            }
            else if (start < cur_pos) {
                open(start, length()-start+1);
            }
            // else we reuse the buffer
        }
        // valid buffer
        else if (start < buf_beg_pos) 
                open(start, length()-start+1);
        else if (start == buf_end_pos + 1) {
            // we reuse buffer
            resetBuffer();
            // start is the first byte after the buffer, which is exactly where the context stands,
            // so the buffer is dropped without any read.
            this.cur_pos = start;
        }
        else if (start > buf_end_pos + 1) {
            // Discards the gap between the buffer end and start. Example: buffer 1 to 100 and
            // start 150 gives 150 - 100 - 1 = 49 bytes (101 to 149).
            this.buffer = new byte[(int)(start - buf_end_pos -1)];
            if (this.buffer == null) {
                close();
                throw new SQLException("Java XSP/UDF failed because available JVM heap memory has run out."
                       , "TS000", 7856);
            }
            ret = provider.read(ctxid, this.buffer, i);
            if(ret != 0 || this.buffer.length != i[0]) {
                close();
                throw new SQLException("Java Blob/Clob/SQLXML methods in a Java XSP/UDF failed while reading lob data.", 
                        "TS000", 7851);
            }
            resetBuffer();
            this.cur_pos = start;
        }
        else if ( start >= buf_beg_pos && start <= buf_end_pos )
        {
            // here start is between buf_beg_pos and buf_end_pos, check if buffer need to expand
            // otherwise, buffer is good for rock!! reuse
            if (start + pattern.length -1 > buf_end_pos)
            {
                // start is inside the buffer, but the pattern would run past its end. A new buffer
                // is built that starts at start, keeps the buffered bytes from start onward, and
                // reads the rest. Its size is the smaller of the remaining lob and the chunk size.
                long tmplen = length() - start + 1;
                if (tmplen > chunksize_local)
                    tmplen = chunksize_local;
                byte[] tmpb = new byte[(int)tmplen];
                if (tmpb == null) {
                    close();
                    throw new SQLException("Java XSP/UDF failed because available JVM heap memory has run out."
                           , "TS000", 7856);
                }
                // The buffered bytes start to buf_end_pos go to the front of the new buffer; the
                // following read fills the remainder, which picks up where the context stands
                // (buf_end_pos + 1).
                System.arraycopy(buffer, (int)(start - buf_beg_pos), tmpb, 0, 
                        (int)(buf_end_pos - start + 1));
                if (tmpb.length > buf_end_pos -start + 1) {
                    this.buffer = new byte[(int)(tmpb.length - buf_end_pos + start - 1)];
                    if (this.buffer == null) {
                        close();
                        throw new SQLException("Java XSP/UDF failed because available JVM heap memory has run out."
                               , "TS000", 7856);
                    }
                    ret = provider.read(ctxid, this.buffer, i);
                    if(ret != 0 || this.buffer.length != i[0]) {
                        close();
                        throw new SQLException("Java Blob/Clob/SQLXML methods in a Java XSP/UDF failed while reading lob data.", 
                                "TS000", 7851);
                    }
                    System.arraycopy (this.buffer, 0, tmpb, (int)(buf_end_pos - start +1) , this.buffer.length);
                }
                // The rebuilt buffer now begins at start.
                buffer = tmpb;
                buf_beg_pos = start;
                buf_end_pos = start + buffer.length - 1;
                cur_pos = start;
            }
            else { // start+pattern.length <=  buf_end_pos
                cur_pos = start; // Do nothing;
            }
        }
        long lol = length();
        if (buffer == null) {
            // Fills a fresh buffer from cur_pos, sized to the smaller of the remaining bytes and
            // the chunk size.
            long tmplen = lol - cur_pos + 1;
            if (tmplen > chunksize_local)
                tmplen = chunksize_local;
            byte[] tmpb = new byte[(int)tmplen];
            if (tmpb == null) {
                close();
                throw new SQLException("Java XSP/UDF failed because available JVM heap memory has run out."
                       , "TS000", 7856);
            }
            ret = provider.read(ctxid, tmpb, i);
            if(ret != 0 || tmpb.length != i[0]) {
                close();
                throw new SQLException("Java Blob/Clob/SQLXML methods in a Java XSP/UDF failed while reading lob data.", 
                        "TS000", 7851);
            }
            this.buffer = tmpb;
            buf_beg_pos = cur_pos;
            buf_end_pos = cur_pos + (buffer.length -1);
        } // end -- if (buffer == null)

        byte[] tmpb_local;
        while (true) { // run pattern match loop until current total read buffer size > lol
            // The search begins at the offset of cur_pos within the buffer, so bytes before start
            // are never matched.
            i[0] = searchPattern(buffer, pattern, (int)(cur_pos - buf_beg_pos));
            if (i[0] >= 0) { // pattern found
                // let's not change buffer now
                cur_pos = buf_beg_pos + i[0];
                return cur_pos;
            }
            // No match, and the buffer already holds the last byte, so the pattern does not occur.
            if (buf_end_pos >= lol) // lol == total length
            {
                cur_pos = lol+1;
                resetBuffer();
                return -1L;
            }
            // i[0] is the length from the kept tail (pattern.length - 1 bytes) to the end of the lob
            i[0] = lol - (buf_end_pos - pattern.length+2) +1;
            if (i[0] < pattern.length) { 
                cur_pos = lol+1;
                resetBuffer();
                return -1;
            }
            if (i[0] > chunksize_local)
                i[0] = chunksize_local;
            tmpb_local = new byte[(int)i[0]];
            if (tmpb_local == null) {
                close();
                throw new SQLException("Java XSP/UDF failed because available JVM heap memory has run out."
                       , "TS000", 7856);
            }
            // The last pattern.length - 1 bytes are the only ones that could start a match that
            // runs into the next chunk.
            System.arraycopy (buffer, buffer.length-pattern.length+1, tmpb_local, 0, pattern.length-1);
            buffer = new byte[(int)(i[0] - pattern.length+1)];
            if (buffer == null) {
                close();
                throw new SQLException("Java XSP/UDF failed because available JVM heap memory has run out."
                       , "TS000", 7856);
            }
            ret = provider.read(ctxid, buffer, i);
            if(ret != 0 || buffer.length != i[0]) {
                close();
                throw new SQLException("Java Blob/Clob/SQLXML methods in a Java XSP/UDF failed while reading lob data.", 
                        "TS000", 7851);
            }
            System.arraycopy (buffer, 0, tmpb_local, pattern.length-1, buffer.length);
            buffer = tmpb_local;
            // The new buffer starts at the kept tail. The search resumes from its beginning,
            // because the tail has not yet been tested as a match start.
            buf_beg_pos = buf_end_pos - pattern.length +2;
            buf_end_pos = buf_beg_pos + buffer.length - 1;
            cur_pos = buf_beg_pos; // no copy happens in this case
        } // end of while loop
    }  // end of position(byte [], start) 

    /**
     * Searching with a Blob pattern is not supported; it always throws SQLState 0A000 after the
     * closed check.
     */
    public long position(java.sql.Blob pattern, long start) throws SQLException 
    {
        CheckLobClosed();
	    log.debug("Unsupported Blob.position()");
        throw new SQLException("Java XSP/UDF was calling a Blob/Clob/SQLXML method which is not supported in this release."
               , "0A000", 7858);
    }

    /**
     * Only pos < 1 is rejected; the stream writes through this object.
     */
    public OutputStream setBinaryStream(long pos) throws SQLException
    {
        CheckLobClosed();
        log.debug("Blob.setBinaryStream()");
        
        if (pos < 1) {
            throw new SQLException("Java XSP/UDF called a Java Blob/Clob/SQLXML method with invalid parameters.", 
                    "22023", 7859);
        }
    
        return new LobOutputStream(this);
    }

    /**
     * A null array or a position below 1 is rejected before the call is delegated with off 0 over
     * the whole array.
     */
    public int setBytes(long pos, byte[] barray) throws SQLException
    {
        CheckLobClosed();
        log.debug("Blob.setbytes(array)");
        if (barray == null || pos < 1) {
            throw new SQLException("Java XSP/UDF called a Java Blob/Clob/SQLXML method with invalid parameters.", 
                    "22023", 7859);
        }

        return setBytes(pos, barray, 0, barray.length );
    }

    /**
     * Appends len bytes taken from barray at off through the provider and returns the count
     * written. Success sets the user-modified flag; a partial or failed append throws 7852.
     */
    public int setBytes(long pos, byte[] barray, int off, int len)
            throws SQLException
    {
        CheckLobClosed();        
    	log.debug("Blob.setbytes(array with off/len) :  {} / {}", off, len);
        ServerThread.addLob(this, "output");

        if (barray == null || pos < 1 || off < 0 || len < 0 || 
                off+len > barray.length) 
        {
            throw new SQLException("Java XSP/UDF called a Java Blob/Clob/SQLXML method with invalid parameters.", 
                    "22023", 7859);
        }
        
        int ret;
        long [] i = new long[1];
        
        // Because off + len cannot exceed barray.length, len >= barray.length occurs only when off
        // is 0 and len covers the whole array. A zero len passes the array with a count of 0.
        if (len == 0 || len >= barray.length) // whole array (or nothing) is appended without a copy
        {
            log.debug("wrap_lob_append LOC = {}", provider.getLocatorRef());
 	        ret = provider.append(barray, len, i);
	        log.debug("lob_append status & written =  {} & {}", ret, i[0]);
        }
        else {
            // A partial slice is copied into its own array, since append takes an array and a
            // length with no offset.
            byte [] tbarray = new byte[len];
            if (tbarray == null) {
                throw new SQLException("Java XSP/UDF failed because available JVM heap memory has run out."
                       , "TS000", 7856);
            }           
            System.arraycopy(barray, off, tbarray, 0, len);

            log.debug("wrap_lob_append LOC = {}", provider.getLocatorRef());
            ret = provider.append(tbarray, len, i);
            log.debug("lob_append status & written =  {} & {}", ret, i[0]);
        }
        // The write counts only when the provider reports status 0 and all len bytes written.
        if (len == i[0] && ret == 0) {
            log.debug("Blob.setbytes() with {} bytes.", i[0]);
            this.UserModified = true;
            return (int)i[0];
        }
        else {
            throw new SQLException("Java Blob/Clob/SQLXML methods in a Java XSP/UDF failed while writing data into a lob.", 
                "TS000", 7852);
        }
    }

    /**
     * Truncation is not supported; it always throws SQLState 0A000 after the closed check.
     */
    public void truncate(long len) throws SQLException
    {
        CheckLobClosed();
        log.debug("Unsupported Blob.truncate()");
        throw new SQLException("Java XSP/UDF was calling a Blob/Clob/SQLXML method which is not supported in this release."
               , "0A000", 7858);
    }

    /**
     * Opens a new read context over the 1-based range from startPos for length bytes. The range is
     * clipped to the lob, and the length reported by the provider is returned. Any previous
     * context is replaced, the buffer is dropped and cur_pos is set to startPos.
     */
    protected long open(long startPos, long length) throws SQLException 
    {
        log.debug("Blob Open");
        long originalPos = startPos;
        int[] ctx = new int[1];
        long l;
        long lob_length = this.length();

        // Positions are 1-based; the start may be one past the end and the requested range is
        // clipped to the lob. The provider takes a 0-based start.
        if (startPos < 1 || startPos > lob_length + 1)
            throw new SQLException("Java XSP/UDF called a Java Blob/Clob/SQLXML method with invalid parameters.", 
                    "22023", 7859);
        // Example: length 100 with open(95, 10) clips to 6 bytes, so the provider gets 0-based
        // start 94 and length 6. open(101, 10) gives a 0-length window at the end.
        if (startPos+length-1 > lob_length)
            length = lob_length - startPos + 1;

        // l is what the provider reports for the window, and it becomes RequestedLobLength; -1
        // signals failure.
        l = provider.open(ctx, startPos-1, length);
        if (l == -1) { // lob open failed 
            log.debug("Blob.Open Failed.");
            throw new SQLException("Java Blob/Clob/SQLXML methods in a Java XSP/UDF failed to open a lob for read and write.", 
                "TS000", 7857);
        }

        // first close this.ctxid if opened before
        if (this.ctxid >= 0)
            provider.close(ctxid);
        // The old context is closed only after the new one opens, so a failed open leaves the
        // previous context in place.
        this.ctxid = ctx[0];
        if (log.isDebugEnabled()) {
            log.debug(MessageFormat.format("Blob Open for ( startpos = {0},  length = {1},  ctxid = {2} ) ", 
                originalPos, l, this.ctxid));
        }
        // The window and position use the caller's 1-based start, not the 0-based value passed to
        // the provider.
        this.RequestedLobStart = originalPos;
        this.RequestedLobLength = l;
        resetBuffer();
        this.cur_pos = originalPos;
        return this.RequestedLobLength;
    }

    /**
     * Closing also marks the object closed, so calling it after a read error makes every later
     * checked call fail.
     */
    protected void close()  
    {
        log.debug("Blob.close({})", this.ctxid);
        this.CloseInvoked = 1;
        if (this.ctxid >= 0)
            provider.close(ctxid);
        this.ctxid = -1;
        this.RequestedLobStart = -1;
        this.RequestedLobLength = 0;
        resetBuffer();
        this.cur_pos = -1;
    }

    /**
     * The close happens only once; repeated free() calls do nothing.
     */
    public void free()
    {
        if(this.CloseInvoked == 0) {
            this.CloseInvoked = 1;
            close();
        }
    }

    /**
     * Bytes left in the window from cur_pos. Example: window start 1, length 10 and cur_pos 4 give
     * 10 - 3 = 7.
     */
    protected long available()
    {
        return RequestedLobLength-(cur_pos-RequestedLobStart);
    }

    protected long location ()
    {
        return cur_pos;
    }

    /**
     * Expose the current window's length and 1-based start.
     */
    protected long reqloblen () {return RequestedLobLength;}
    protected long reqlobpos() {return RequestedLobStart;}

    // returns 0 based ith matching location with in haystack byte array.
    private int searchPattern(byte[] haystack, byte[] needle, int fr_pos)
    {
      // A plain left-to-right scan starting at fr_pos; an index is tried only while the whole
      // needle fits. Example: a 10-byte haystack with a 3-byte needle tests indices fr_pos to 7.
      for (int i=fr_pos; i<haystack.length-needle.length+1; i++)
      {
          boolean found = true;
          for (int j=0; j<needle.length; j++)
          {
            if (haystack[i+j] != needle[j])
            {
              found = false;
              break;
            }
          }
          if (found == true) // first is found
             return i;
       }
       return -1;
    }
	
    /**
     * Delegates to the provider's locator reference.
     */
    public int getLocatorRef() {
	    return this.provider.getLocatorRef();
    }

    /**
     * True after a successful setBytes or after serialization, until clean() resets it.
     */
    public boolean userModified() {
        return UserModified;
    }
}
