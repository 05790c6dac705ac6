package com.pribedex.fnc;

import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Exchanges aggregate data with other instances through the FNCSecInt shared-memory area. Every
 * address returned by shmalloc is used directly as a position in the udf Buffer, and each call
 * builds a message block there before issuing shrequest.
 */
public class FNCMessaging {

    private FNCSecInt fnc;

    @SuppressWarnings("unused")
    private static final Logger log = LoggerFactory.getLogger(FNCMessaging.class);

    /**
     * Constructs the FNCMessaging. Maintains a handle to the FNCSecInt.
     */
    public FNCMessaging() {         // get thread local FNCSecInt
        this.fnc = ServerThread.getThreadFNCSecInt();
    }

    public FNCMessaging(FNCSecInt fnc) {
        this.fnc = fnc;
    }

    /**
     * Synchronizes/Combines data with other aggregate instances.
     *
     * @param ctxbuf - Context buffer sent with the request.
     * @param resbuf - Result value to combine with received data.
     * @return Combined data serialized as a String
     */
    public String syncData(String ctxbuf, String resbuf) {

        int msgstruct, cmdbuf, cmdbuflen;
        int reslen, res, restart, remaining, status, offset;
        int mloff, mleng, statusoff;
        UDFParmPassMem udf = fnc.getUdf();

        String ret = null;
        byte[] cmdbytebuf, resbytebuf, dstbuf = null;
        // Block layout, with an 8-byte CLongSz as the example: flag byte at 0, command pointer at
        // 8, command length at 16, result pointer at 24, result length at 32, restart at 36,
        // remaining at 40, status at 44, a long at 48. The transfer pointer goes at 56, which ends
        // inside the 72 bytes.
        msgstruct = fnc.shmalloc(72);
        cmdbuflen = ctxbuf.getBytes().length;
        reslen = resbuf.getBytes().length;
        cmdbuf = fnc.shmalloc(cmdbuflen + 1);
        res = fnc.shmalloc(reslen + 1);

        offset = msgstruct;
        udf.Buffer.position(msgstruct);
        udf.Buffer.put((byte) 73);
        offset += UDFParmPassMem.CLongSz;
        udf.Buffer.position(offset);
        udf.Buffer.putLong(cmdbuf);
        offset += UDFParmPassMem.CLongSz;
        udf.Buffer.position(offset);
        udf.Buffer.putInt(cmdbuflen);
        offset += UDFParmPassMem.CLongSz;
        udf.Buffer.position(offset);
        udf.Buffer.putLong(res);
        offset += UDFParmPassMem.CLongSz;
        udf.Buffer.position(offset);
        udf.Buffer.putInt(reslen);
        offset += 4;
        mloff = offset;
        restart = 0;
        udf.Buffer.putInt(restart);
        offset += 4;
        mleng = offset;
        remaining = 0;
        udf.Buffer.putInt(remaining);
        offset += 4;
        statusoff = offset;
        status = 0;
        udf.Buffer.putInt(status);
        offset += 4;
        udf.Buffer.putLong(0L);

        //Copy input strings into byte arrays
        cmdbytebuf = new byte[cmdbuflen + 1];
        cmdbytebuf = ctxbuf.getBytes();
        resbytebuf = new byte[reslen + 1];
        resbytebuf = resbuf.getBytes();

        //Write command buffer to shared memory
        udf.Buffer.position(cmdbuf);
        udf.Buffer.put(cmdbytebuf);
        //Write result buffer to shared memory
        udf.Buffer.position(res);
        udf.Buffer.put(resbytebuf);

        //Request buffer to synchronize
        fnc.shrequest(2, (short) 54, msgstruct);

        //Read status and remaining
        udf.Buffer.position(statusoff);
        // The reply rewrites status and the total reply length. The length is read from the slot
        // at offset, which the putLong above had zeroed.
        status = udf.Buffer.getInt();
        udf.Buffer.position(offset);
        remaining = udf.Buffer.getInt();

        //Find bytes to allocate in shared memory
        int avail = fnc.shmavail(remaining + UDFParmPassMem.CPointerSz) - UDFParmPassMem.CPointerSz;
        int tomove = Math.min(avail, remaining);
        // This is allocated before status is checked, so the shfree below always has an address to
        // free.
        int dstbufadr = fnc.shmalloc(tomove);

        //Reset dst pointer back to shared memory
        offset += UDFParmPassMem.CLongSz;
        udf.Buffer.position(offset);
        udf.Buffer.putLong(dstbufadr);

        udf.Buffer.position(msgstruct);
        // The first byte is switched so the following code 54 requests fill the transfer buffer
        // instead of re-sending the input.
        udf.Buffer.put((byte) 79);

        //Read from shared memory and return the string
        if (status == 1) {

            //Allocate string buffer
            dstbuf = new byte[remaining];

            // Each pass sets the chunk length, requests, and copies from the transfer buffer at
            // restart. It then writes the new restart back, so the next request continues from
            // there.
            while (remaining > 0) {
                tomove = Math.min(remaining, avail);
                udf.Buffer.position(mleng);
                udf.Buffer.putInt(tomove);

                fnc.shrequest(2, (short) 54, msgstruct);
                udf.Buffer.position(dstbufadr);

                udf.Buffer.get(dstbuf, restart, tomove);
                restart += tomove;
                remaining -= tomove;
                udf.Buffer.position(mloff);
                udf.Buffer.putInt(restart);
            }
            ret = new String(dstbuf);
        }

        // All four blocks are freed on every path; when status is not 1, null is returned.
        fnc.shfree(dstbufadr);
        fnc.shfree(msgstruct);
        fnc.shfree(cmdbuf);
        fnc.shfree(res);
        return ret;
    }

    /**
     * Initializes the context between aggregate instances.
     *
     * @return A boolean indicating if the synchronization was successful or not.
     */
    public boolean initMsgCtx() {

        UDFParmPassMem udf = fnc.getUdf();
        int status;

        // The 4-byte block receives the status written by the code 60 request.
        int rcdptr = fnc.shmalloc(4);

        fnc.shrequest(2, (short) 60, rcdptr);

        udf.Buffer.position(rcdptr);
        status = udf.Buffer.getInt();
        // Only a status of exactly 1 counts as success.
        if (status == 1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reads combined data.
     *
     * @return A stream of bytes indicating the value of combined data.
     */
    public byte[] readCombinedData() {

        UDFParmPassMem udf = fnc.getUdf();
        int tblop, mlng, mloff, toread;
        int avail, tomove, remaining, restart, dstbufadr;
        int mleng, mbufptr;
        byte[] dstBuf;

        // Block layout: flag byte at 0, total length at 4, read offset at 8, chunk length at 12,
        // transfer pointer at 16, ending at 24.
        tblop = fnc.shmalloc(24);
        mlng = tblop + 4;
        mloff = mlng + 4;
        mleng = mloff + 4;
        mbufptr = mleng + 4;

        //Initialize msg
        udf.Buffer.position(tblop);
        udf.Buffer.put((byte) 79);
        udf.Buffer.position(mlng);
        udf.Buffer.putInt(0);
        udf.Buffer.position(mloff);
        toread = 0;
        udf.Buffer.putInt(toread);
        udf.Buffer.putInt(0);
        udf.Buffer.position(mbufptr);
        udf.Buffer.putLong(0L);

        fnc.shrequest(2, (short) 61, tblop);
        udf.Buffer.position(mlng);
        remaining = udf.Buffer.getInt();

        // Nothing to read: the block is freed and null is returned, not an empty array.
        if (remaining == 0) {
            fnc.shfree(tblop);
            return null;
        }

        avail = fnc.shmavail(remaining + UDFParmPassMem.CPointerSz) - UDFParmPassMem.CPointerSz;
        tomove = Math.min(avail, remaining);

        //Allocate transfer buffer in shared memory
        dstbufadr = fnc.shmalloc(tomove);
        udf.Buffer.position(mbufptr);
        udf.Buffer.putLong(dstbufadr);

        dstBuf = new byte[remaining];

        udf.Buffer.position(tblop);
        // The first byte is switched so that later code 61 requests deliver data into the transfer
        // buffer.
        udf.Buffer.put((byte) 32);
        restart = 0;

        // Same chunked loop as syncData: the offset written at mloff tells the next request where
        // to resume.
        while (remaining > 0) {
            tomove = Math.min(remaining, avail);
            udf.Buffer.position(mleng);
            udf.Buffer.putInt(tomove);
            fnc.shrequest(2, (short) 61, tblop);
            udf.Buffer.position(dstbufadr);
            udf.Buffer.get(dstBuf, restart, tomove);

            restart += tomove;
            remaining -= tomove;
            udf.Buffer.position(mloff);
            udf.Buffer.putInt(restart);
        }

        fnc.shfree(dstbufadr);
        fnc.shfree(tblop);
        return dstBuf;
    }

    /**
     * Writes combined data transmitted from other instances.
     *
     * @param data - Array of bytes representing the data to be combined.
     * @param rowCount - Indicates number of rows in the data.
     * @param dataSize - Indicates size of the data.
     * @return Returns an indicator whether the operation was successful or not.
     * @throws SQLException
     */
    public int writeCombinedData(byte[] data, int rowCount, int dataSize)
            throws SQLException {
        UDFParmPassMem udf = fnc.getUdf();

        int tblop, offset, tomove, toread, sent = 0;
        int dstbufadr, remaining;
        int mloff, mleng, statusoff;

        // Block layout, with an 8-byte CLongSz: flag byte at 0, rowCount at 4, dataSize at 8,
        // total length at 12, sent offset at 16, chunk length at 20, status at 24, transfer
        // pointer at 32, ending at 40.
        tblop = fnc.shmalloc(40);
        offset = tblop;
        udf.Buffer.position(tblop);
        udf.Buffer.put((byte) 73);

        offset += 4;
        udf.Buffer.position(offset);
        udf.Buffer.putInt(rowCount);

        udf.Buffer.putInt(dataSize);
        offset += 8;
        udf.Buffer.position(offset);
        // The length sent is data.length; dataSize is passed through as a separate field.
        remaining = data.length;
        udf.Buffer.putInt(remaining);
        offset += 4;
        mloff = offset;
        toread = 0;
        udf.Buffer.position(offset);
        udf.Buffer.putInt(toread);

        offset += 4;
        mleng = offset;
        udf.Buffer.position(offset);
        toread = 0;
        udf.Buffer.putInt(toread);

        offset += 4;
        statusoff = offset;
        udf.Buffer.position(offset);
        udf.Buffer.putInt(0);

        int avail = fnc.shmavail(remaining + UDFParmPassMem.CPointerSz) - UDFParmPassMem.CPointerSz;
        tomove = Math.min(avail, remaining);
        dstbufadr = fnc.shmalloc(tomove);
        offset += UDFParmPassMem.CLongSz;
        udf.Buffer.position(offset);
        udf.Buffer.putLong(dstbufadr);

        while (remaining > 0) {
            tomove = Math.min(remaining, avail);
            udf.Buffer.position(mleng);
            udf.Buffer.putInt(tomove);

            // Unlike the reads, each chunk is copied into shared memory before the request.
            udf.Buffer.position(dstbufadr);
            udf.Buffer.put(data, sent, tomove);

            fnc.shrequest(2, (short) 62, tblop);
            udf.Buffer.position(statusoff);
            int sstatus = udf.Buffer.getInt();
            // Any nonzero status stops the transfer, frees both blocks and throws with the status
            // in the message.
            if (sstatus != 0) {
                fnc.shfree(dstbufadr);
                fnc.shfree(tblop);
                throw new SQLException("TblOpWriteCombinedData",
                        "shrequest: (" + sstatus + ")");
            }
            sent += tomove;
            remaining -= tomove;
            udf.Buffer.position(mloff);
            udf.Buffer.putInt(sent);
            udf.Buffer.position(tblop);
            // After the first chunk the first byte is switched, so later requests continue the
            // same transfer.
            udf.Buffer.put((byte) 32);
        }

        // For empty data the loop never runs, no request is made, and the status read here is the
        // 0 written above.
        udf.Buffer.position(statusoff);
        int status = udf.Buffer.getInt();
        fnc.shfree(dstbufadr);
        fnc.shfree(tblop);
        if (status != 0) {
            throw new SQLException("TblOpWriteCombinedData", "shrequest: ("
                    + status + ")");
        }
        return status;
    }

    /**
     * Deallocates memory used for the purpose of writing/syncing/reading combined data.
     */
    public void cleanupMsgCtx() {

        fnc.getUdf();

        // The code 63 request is sent with a fresh 4-byte block.
        int rcdptr = fnc.shmalloc(4);
        fnc.shrequest(2, (short) 63, rcdptr);
    }
}
