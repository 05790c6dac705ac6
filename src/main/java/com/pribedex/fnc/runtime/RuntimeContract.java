/*
 * Lets a table operator exchange contract data with its host through a shared byte buffer. Almost
 * every method follows the same steps: reserve a region with shmalloc, write fields at offsets
 * from the returned handle into fnc.getUdf().Buffer, call shrequest with a numeric opcode, read a
 * status or reply from the same region, then release it with shfree. Payloads larger than shmavail
 * allows are sent or received in several chunks. Multi-byte values staged in local ByteBuffers are
 * little-endian. Column definitions are packed as an 8-byte header followed by a 1056-byte record
 * per column. The object also keeps the contract context bytes and the per-stream input and output
 * formats, and complete() sends defaults for any format or context that was never set.
 */
package com.pribedex.fnc.runtime;

import com.pribedex.fnc.FNCSecInt;
import com.pribedex.fnc.TeradataSqlException;
import com.pribedex.fnc.UDFParmPassMem;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each instance wraps one access object, its input description and a format table. Methods touch
 * that shared buffer without any locking, and isThreadSafe only reports the flag read at
 * construction.
 */
public class RuntimeContract {

    /**
     * The phases that getContractPhase can return. Each constant's integer is kept in a private
     * field, and the reply decoding uses its own switch instead of that field.
     */
    public static enum ContractPhase
    {
        FNC_CTRCT_GET_ALLCOLS_PHASE   (0),	/** Contract Phase is to get all the columns information */
        FNC_CTRCT_VALIDATE_PHASE      (1),	/** Contract Phase is to provide any specific columns information */
        FNC_CTRCT_COMPLETE_PHASE      (2),    /** Contract Phase is to complete and pass the results */
        FNC_CTRCT_DDL_PHASE           (3),    /** Contract Phase is to pass any Table DDL Phase details */
        FNC_CTRCT_DEFINE_SERVER_PHASE (4),    /** Contract Phase is to Define the target server type */
        FNC_CTRCT_NULL_PHASE          (5),    /** Reserved */
        FNC_CTRCT_OPT_PHASE           (7);    /** Optimization phase */

        private int value;
        private ContractPhase(int value)
        {
            this.value = value;
        }
    }

    /**
     * Remote server kinds. getValue adds one to the stored number before it is sent.
     */
    public static enum ServerType
    {
        ANSISQL(0),
        HADOOP (1);

        private int value;
        private ServerType(int value)
        {
            this.value = value;
        }
        /**
         * Worked numbers: ANSISQL reports 1 and HADOOP reports 2, and getExternalQuery writes
         * exactly this value into the request header.
         */
        public int getValue()
        {
            return value + 1;
        }
    }

    /**
     * Operations the remote side can evaluate. Each value is a bit position in the mask that
     * getAssembledValue builds, so values must stay below 64.
     */
    public static enum ExtOpSetType
    {
        Eq_ET(0),
        Ne_ET (1),

        /* ">" Operator */
        Gt_ET(2),

        /* "<=" Operator */
        Le_ET (3),

        /* "<" Operator */
        Lt_ET(4),
        /* "AND" Operator */
        And_ET (5),

        /* "OR" Operator */
        Or_ET(6),

        /* "NOT" Operator */
        Not_ET(7),

        /* "BETWEEN" Operator */
        Between_ET(8),

        /* "IN" Operator */
        In_ET(9),

        /* "NOT IN" Operator */
        NotIn_ET(10),

        /* ">=" Operator */
        Ge_ET (11),

        /* "LIKE" Operator */
        Like_ET (12),

        /* "OVERLAPS" Operator */
        Overlaps_ET (13),

        /* "IS_NULL" Operator */
        IsNULL_ET (14),

        /* "CURRENT_TIME" */
        CurrTime_ET (15),

        /* "CURRENT_TIMESTAMP" */
        CurrTimestamp_ET (16),

        /* "CURRENT_USER" */
        CurrUser_ET (17),

        /* "CASE" */
        Case_ET (18),

        /* "CAST" */
        Cast_ET (19),

        /* "WIDTH_BUCKET" */
        WidthBucket_ET (20),

        /* "ABS" */
        Abs_ET (21),

        /* "MOD" */
        Mod_ET (22),

        /* "EXTRACT" */
        Extract_ET (23),

        /* "LN" */
        Ln_ET (24),

        /* "LOG" */
        Log_ET (25),

        /* "OCTET_LENGTH" */
        Octet_Length_ET (26),

        /* "POSITION" */
        Position_ET (27),

        /* "SQRT" */
        Sqrt_ET (28),

        /* "||" - Concat op*/
        Concat_ET (29),

        /* "LOWER" */
        Lower_ET (30),

        /* "UPPER" */
        Upper_ET (31),

        /* "SUBSTRING" */
        Substring_ET (32),

        /* "TRIM" */
        Trim_ET (33),

        /* arithmetic-plus operator */
        AO_Plus_ET (34),

        /* arithmetic-minus operator */
        AO_Minus_ET (35),

        /* arithmetic-multi operator */
        AO_Mult_ET (36),

        /* arithmetic-divide operator */
        AO_Div_ET (37),

        /* Mark for adjustment */
        LastOp_ET (38);

        private int value;
        private ExtOpSetType(int value)
        {
            this.value = value;
        }
        public int getValue()
        {
            return value;
        }

        /**
         * Sets bit 1L << value for each listed operation by adding the bits, so {Eq_ET, Gt_ET}
         * gives 1 + 4 = 5 and an empty array gives 0. Duplicates are added twice: Eq_ET listed
         * twice gives 2, which is the bit of Ne_ET.
         */
        public static long getAssembledValue(ExtOpSetType[] opsettype)
        {
            long out = 0;
            for (int i = 0; i < opsettype.length; i++)
                out = out + (1L << opsettype[i].getValue()) ;
            return out;
        }
    }

    /**
     * Progress states sent to the host by setLQStatus. The host receives the integer from
     * getValue.
     */
    public static enum QueryStatus
    {
        /* Do not set a status. */
        STATUS_NONE(0), /* prior to any work */

        CONTRACT_VALIDATING_REMOTE_CONNECTION(1),

        CONTRACT_CONTACTING_REMOTE_FOR_METADATA(2), /* contacting remote for cols info and table ddl */

        CONTRACT_PREPARING_OUTPUT_COLDEF(3), /* getting all columns name and datatype */

        OPERATOR_SYNCHRONIZING(4), /* synchronizing with other AMPs */

        OPERATOR_ESTABLISHING_FOREIGN_CONNECTION(5), /* connecting to the remote DBMS */

        OPERATOR_WAITING_FOR_FOREIGN_COMMUNICATION_SETUP_TO_COMPLETE(6), /* connecting to the remote DBMS */

        OPERATOR_EXPORTING_DATA(7),

        OPERATOR_IMPORTING_DATA(8), /* import the table rows */

        OPERATOR_EXECUTING_FOREIGN_QUERY(9), /* query execution on the foreign system */

        OPERATOR_WAITING_FOR_FOREIGN_QUERY_TO_COMPLETE(10),

        OPERATOR_CLOSING_OR_CLEANING_UP(11); /* run-time termination */

        private int value;
        private QueryStatus(int value)
        {
            this.value = value;
        }
        public int getValue()
        {
            return value;
        }
    }

    /**
     * Bytes taken by each entry in the getBaseInfo reply. Entry i starts at i * 2200.
     */
    public final int UDTBASEINFOSIZE = 2200;

    /**
     * Input description given at construction and returned unchanged by getInputInfo.
     */
    private InputInfo InputInfoData;
    /**
     * Contract context bytes, without their 4-byte length prefix. This stays null until
     * initContractCtx or setContractCtx fills it, and complete() sends an empty context when it is
     * still null.
     */
    private byte[]    ContractData;
    private FNCSecInt fnc;

    /**
     * Format table indexed as [stream][direction], with direction 0 for input and 1 for output.
     * Only row 0 is read or written here, so the array passed in must have at least one row of
     * length 2.
     */
    private StreamFormat[][] format;
    /**
     * Copied once from the host at construction, and left false when no access object is given.
     */
    private boolean threadsafe = false;
    /**
     * Holds the UTF-8 bytes of the last text built by setExplainText.
     */
    private byte[] indatablock;
    private static final Logger log = LoggerFactory.getLogger(RuntimeContract.class);

    /**
     * The context is decoded before format is assigned, and decoding touches neither fnc nor
     * format. A null access object is accepted here, but every later call that uses fnc then needs
     * it to be non-null.
     */
    protected RuntimeContract(Object o,
                              FNCSecInt access,
                              InputInfo attrs,
                              byte[] rbCtx,
                              StreamFormat[][] attrsField) {
        fnc = access;
        InputInfoData = attrs;
        // A null rbCtx is skipped, so ContractData stays null until set later.
        initContractCtx(rbCtx);
        format = attrsField;
        if (fnc != null)
            threadsafe = fnc.getUdf().getEVLOpnFrameOp_threadsafe();
    }

    public boolean isThreadSafe() { return threadsafe; }

    public InputInfo getInputInfo() { return InputInfoData; }

    /**
     * Sends currentAttrData to the host under one opcode and stream, in as many chunks as shared
     * memory allows. Each chunk region has a header of the verb byte at the handle, then five ints
     * from handle + 4: stream, offset into the data, total size, chunk size, and a status slot at
     * handle + 20, followed by the chunk bytes. The first chunk uses requestVerb and later chunks
     * use byte 32. A nonzero status frees the region and throws. Example: with 5000 bytes and 4000
     * bytes available, one request carries bytes 0 to 3999 and a second carries 1000 bytes from
     * offset 4000.
     */
    private void writeAttribute(char requestVerb, byte[] currentAttrData, int streamID, int opcode) throws SQLException
    {
        // The 26 bytes are subtracted from what shmavail reports so that header and data fit
        // together in the region.
        int shmuserhdrsz = 26;
        int attrSize = currentAttrData.length;
        int amisize = fnc.shmavail(attrSize + shmuserhdrsz) - shmuserhdrsz;
        int chunksize = amisize;
        int attrOffset = chunksize;
        int shhandle = fnc.shmalloc(amisize);
        int ptr = shhandle;
        // The host writes its result into the fifth header int, 20 bytes past the handle, and it
        // is read there after shrequest returns.
        int statusPtr = shhandle + 4 + 4 + 4 + 4 + 4;
        com.pribedex.fnc.UDFParmPassMem p = fnc.getUdf();
        p.Buffer.position(ptr);
        // Only one byte is written, and the stream id starts at handle + 4, so bytes 1 to 3 are
        // left as they were.
        p.Buffer.put((byte) requestVerb);
        ptr += 4;
        p.Buffer.position(ptr);
        p.Buffer.putInt(streamID);
        p.Buffer.putInt(0);
        p.Buffer.putInt(attrSize);
        p.Buffer.putInt(chunksize);
        p.Buffer.putInt(0);
        p.Buffer.put(currentAttrData, 0, chunksize);
        // The 2 passed to every shrequest call in this class stays the same, while the opcode
        // selects the operation. Here the caller's opcode is used for the first chunk and for each
        // continuation chunk.
        fnc.shrequest(2, (short) opcode, shhandle);
        if (com.pribedex.fnc.UDFParmPassMem.CPlatform == 0)
            p.Buffer.position(shhandle + 4 + com.pribedex.fnc.UDFParmPassMem.CPointerSz
                    + com.pribedex.fnc.UDFParmPassMem.CLongSz * 2);
        else
            p.Buffer.position(shhandle + 8 + com.pribedex.fnc.UDFParmPassMem.CPointerSz
                    + com.pribedex.fnc.UDFParmPassMem.CLongSz * 2);

        p.Buffer.position(statusPtr);
        // the status of the first chunk is checked the same way as for continuation chunks
        int firstStatus = p.Buffer.getInt();
        // The region is freed before the exception is thrown, so a failed request does not keep
        // its shared memory.
        if (firstStatus != 0)
        {
            fnc.shfree(shhandle);
            throw new SQLException("setOutputInfo", "shrequest: (" + firstStatus + ")");
        }
        fnc.shfree(shhandle);

        // The loop ends only when attrOffset equals attrSize exactly. Each pass sends the rest or
        // as much as currently fits.
        while (attrOffset != attrSize)
        {
            // A zero or negative chunk size would make no progress, so it is reported as an
            // SQLException and the loop stops.
            chunksize = fnc.shmavail(attrSize - attrOffset + shmuserhdrsz) - shmuserhdrsz;
            if (chunksize <= 0)
                throw new SQLException("setOutputInfo", "shmavail: (" + chunksize + ")");

            shhandle = fnc.shmalloc(chunksize);
            ptr = shhandle;
            statusPtr = shhandle + 4 + 4 + 4 + 4 + 4;
            p.Buffer.position(ptr);
            // Byte 32 marks a continuation chunk. The offset field below tells the host where
            // these bytes go.
            p.Buffer.put((byte) 32);
            ptr += 4;
            p.Buffer.position(ptr);
            p.Buffer.putInt(streamID);
            p.Buffer.putInt(attrOffset);
            p.Buffer.putInt(attrSize);
            p.Buffer.putInt(chunksize);
            p.Buffer.putInt(0);
            p.Buffer.put(currentAttrData, attrOffset, chunksize);
            fnc.shrequest(2, (short) opcode, shhandle);

            if (com.pribedex.fnc.UDFParmPassMem.CPlatform == 0)
                p.Buffer.position(shhandle + 4 + com.pribedex.fnc.UDFParmPassMem.CPointerSz
                        + com.pribedex.fnc.UDFParmPassMem.CLongSz * 2);
            else
                p.Buffer.position(shhandle + 8 + com.pribedex.fnc.UDFParmPassMem.CPointerSz
                        + com.pribedex.fnc.UDFParmPassMem.CLongSz * 2);

            p.Buffer.position(statusPtr);
            int reqStatus = p.Buffer.getInt();
            if (reqStatus != 0)
            {
                fnc.shfree(shhandle);
                throw new SQLException("setOutputInfo", "shrequest: (" + reqStatus + ")");
            }
            // The offset advances only after a zero status, so a failure never counts the chunk as
            // delivered.
            attrOffset += chunksize;
            fnc.shfree(shhandle);
        }
    }

    /**
     * Space given to one serialized column definition in every column message in this class.
     */
    final int COLUMNSIZE     = 1056;
    final int SizeOfTblOpMeta_t  = 1;
    final int QRWSTAT              = 32;

    /**
     * Writes the column header and records into colbytes and returns colInfo.length. When colStart
     * is 0 it first writes size - 8 and the column count. Column colStart + k then goes to offset
     * 8 + k * 1056, and only if the record fits in the buffer's capacity. Example: 3 columns with
     * size 3176 write 3168 and 3, then records at 8, 1064 and 2120. The curattrdata argument is
     * not read.
     */
    private int col2bytes(ColumnDefinition[] colInfo, ByteBuffer colbytes, int colStart, int size, byte[] curattrdata) throws TeradataSqlException
    {
        if (colStart == 0)
        {
            colbytes.putInt(size - 8);
            colbytes.putInt(colInfo.length);
        }
        int col = 1;
        int collimit = colInfo.length;
        int i = colStart;
        for (; i < collimit; i++, col++)
        {
            // col * COLUMNSIZE + 8 is the end of this record. Records that would end past capacity
            // are skipped instead of overflowing the buffer.
            if((col*COLUMNSIZE + 8) <= colbytes.capacity())
                colInfo[i].toByte(colbytes, col * COLUMNSIZE + 8 - COLUMNSIZE);
        }
        return i;
    }

    /**
     * Declares the operator's output columns: packs all definitions with col2bytes and sends them
     * with verb 'A' on opcode 40, using streamCount as the stream field.
     */
    public void setOutputInfo(int streamCount, ColumnDefinition[] colInfo) throws SQLException, TeradataSqlException
    {
        // One 8-byte header plus 1056 bytes per column, so 2 columns need 2120 bytes and an empty
        // array needs 8.
        int currentAttrDataSize = 8 + colInfo.length * COLUMNSIZE;
        byte[] b = new byte[currentAttrDataSize];
        ByteBuffer colbytes = ByteBuffer.wrap(b);
        colbytes.order(java.nio.ByteOrder.LITTLE_ENDIAN);

        col2bytes(colInfo, colbytes, 0, currentAttrDataSize, b);
        writeAttribute('A', b, streamCount, 40);
    }

    /**
     * Sends the output columns from index 1 onward through its own chunk loop on opcode 40. The
     * first request uses byte 65, the same value as the 'A' verb used by setOutputInfo, and later
     * requests use byte 32. Status is read from handle + 20 after each request, and a nonzero
     * value frees the region and throws.
     */
    protected void setOutputInfox(int streamCount, ColumnDefinition[] colInfo) throws SQLException
    {
        int shmuserhdrsz = 26;
        // The size leaves out one column record, matching the start at index 1. An empty colInfo
        // array gives a size of 8 - 1056.
        int currentAttrDataSize = 8 + (colInfo.length -1) * COLUMNSIZE;
        int amisize = fnc.shmavail(currentAttrDataSize + shmuserhdrsz) - shmuserhdrsz;
        int colStart = 1;
        int chunksize = amisize;
        int attrOffset = chunksize;

        int shhandle = fnc.shmalloc(chunksize);
        int ptr = shhandle;
        com.pribedex.fnc.UDFParmPassMem p = fnc.getUdf();
        p.Buffer.position(ptr);
        p.Buffer.put((byte) 65);
        ptr += 4;
        p.Buffer.position(ptr);
        p.Buffer.putInt(streamCount);
        p.Buffer.putInt(0);
        p.Buffer.putInt(currentAttrDataSize);
        p.Buffer.putInt(chunksize);
        p.Buffer.putInt(0);
        byte[] b = new byte[currentAttrDataSize];
        ByteBuffer colbytes = ByteBuffer.wrap(b);
        colbytes.order(java.nio.ByteOrder.LITTLE_ENDIAN);
        // With a start index other than 0, col2bytes writes no 8-byte header and places the first
        // record at offset 8 of the local buffer.
        colStart = col2bytes(colInfo, colbytes, colStart, currentAttrDataSize, b);
        colbytes.position(0);
        p.Buffer.put(colbytes);
        fnc.shrequest(2, (short) 40, shhandle);

        if (com.pribedex.fnc.UDFParmPassMem.CPlatform == 0)
            p.Buffer.position(shhandle + 4 + com.pribedex.fnc.UDFParmPassMem.CPointerSz
                    + com.pribedex.fnc.UDFParmPassMem.CLongSz * 2);
        else
            p.Buffer.position(shhandle + 8 + com.pribedex.fnc.UDFParmPassMem.CPointerSz
                    + com.pribedex.fnc.UDFParmPassMem.CLongSz * 2);
        // the status slot is at handle + 20, as in writeAttribute
        p.Buffer.position(shhandle + 20);
        int reqStatus = p.Buffer.getInt();
        if (reqStatus != 0)
        {
            fnc.shfree(shhandle);
            throw new SQLException("setOutputInfo", "shrequest: (" + reqStatus + ")");
        }
        fnc.shfree(shhandle);

        // Each later chunk is rebuilt from a new buffer using the column index that col2bytes
        // returned last time.
        while (attrOffset != currentAttrDataSize)
        {
            chunksize = fnc.shmavail(currentAttrDataSize - attrOffset + shmuserhdrsz) - shmuserhdrsz;
            if (chunksize <= 0)
                throw new SQLException("setOutputInfo", "shmavail: (" + chunksize + ")");
            shhandle = fnc.shmalloc(chunksize);
            ptr = shhandle;
            p.Buffer.position(ptr);
            p.Buffer.put((byte) 32);
            ptr += 4;
            p.Buffer.position(ptr);
            p.Buffer.putInt(streamCount);
            p.Buffer.putInt(attrOffset);
            p.Buffer.putInt(currentAttrDataSize);
            p.Buffer.putInt(chunksize);
            p.Buffer.putInt(0);
            byte[] b1 = new byte[currentAttrDataSize];
            colbytes = ByteBuffer.wrap(b1);
            colbytes.order(java.nio.ByteOrder.LITTLE_ENDIAN);
            colStart = col2bytes(colInfo, colbytes, colStart, currentAttrDataSize, b1);
            p.Buffer.put(colbytes);
            fnc.shrequest(2, (short) 40, shhandle);

            if (com.pribedex.fnc.UDFParmPassMem.CPlatform == 0)
                p.Buffer.position(shhandle + 4 + com.pribedex.fnc.UDFParmPassMem.CPointerSz
                        + com.pribedex.fnc.UDFParmPassMem.CLongSz * 2);
            else
                p.Buffer.position(shhandle + 8 + com.pribedex.fnc.UDFParmPassMem.CPointerSz
                        + com.pribedex.fnc.UDFParmPassMem.CLongSz * 2);
            p.Buffer.position(shhandle + 20);
            reqStatus = p.Buffer.getInt();
            if (reqStatus != 0)
            {
                fnc.shfree(shhandle);
                throw new SQLException("setOutputInfo", "shrequest: (" + reqStatus + ")");
            }
            attrOffset += chunksize;
            fnc.shfree(shhandle);
        }
    }

    /**
     * Returns the stored array itself, not a copy.
     */
    public byte[] getContractCtx() { return ContractData; }

    /**
     * Deserializes ContractData with Java object serialization. This is the counterpart of
     * setContractCtx(Object), and the class of the stored object must be on the classpath or
     * ClassNotFoundException is thrown.
     */
    public Object getContractObject() throws IOException, ClassNotFoundException
    {
        ByteArrayInputStream inputstream = new ByteArrayInputStream(ContractData);
        ObjectInputStream objectinputstream = new ObjectInputStream(inputstream);

        return objectinputstream.readObject();
    }

    /**
     * Stores the bytes and sends them to the host with a 4-byte little-endian length in front, as
     * verb 'C' on opcode 43 and stream 0.
     */
    public void setContractCtx(byte[] contractCtx) throws SQLException
    {
        ContractData = contractCtx;
        // Example: a 3-byte context becomes a 7-byte block whose first int is 3. This is the same
        // layout that initContractCtx reads back.
        ByteBuffer colbytes = ByteBuffer.wrap(new byte[ContractData.length + 4]);
        colbytes.order(java.nio.ByteOrder.LITTLE_ENDIAN);
        colbytes.putInt(ContractData.length);
        colbytes.put(ContractData);
        writeAttribute('C', colbytes.array(), 0, 43);
    }

    /**
     * Reads the length-prefixed block that setContractCtx sends. The first little-endian int is
     * the length, and that many following bytes become ContractData.
     */
    protected void initContractCtx(byte[] contractCtx)
    {
        if(contractCtx == null)
            return;

        ByteBuffer colbytes = ByteBuffer.wrap(contractCtx);
        colbytes.order(java.nio.ByteOrder.LITTLE_ENDIAN);
        // A length larger than the remaining bytes makes the bulk get throw
        // BufferUnderflowException, and a negative length fails when the array is created.
        int dataLen = colbytes.getInt();
        ContractData = new byte[dataLen];
        colbytes.get(ContractData);
    }

    /**
     * Serializes the object with ObjectOutputStream and sends the result through
     * setContractCtx(byte[]). getContractObject reverses this.
     */
    public void setContractCtx(Object contractObj) throws IOException, SQLException
    {
        ByteArrayOutputStream outputstream = new ByteArrayOutputStream();
        ObjectOutputStream objectoutputstream = new ObjectOutputStream(outputstream);

        objectoutputstream.writeObject(contractObj);
        objectoutputstream.close();
        setContractCtx(outputstream.toByteArray());
    }

    /**
     * Builds new input and output formats for stream 0 from Attrs and pushes both to the host at
     * once. Earlier formats in row 0 are replaced.
     */
    public void setFormat(
            int streamId,
            com.pribedex.fnc.runtime.InputInfo.StreamDir dir,
            java.util.Map<com.pribedex.fnc.runtime.StreamFormat.FormatAttribute, Object> Attrs)
    {
        // Only stream 0 is used; the same attributes apply to input and output.
        format[0][0] =
                new StreamFormat(0, com.pribedex.fnc.runtime.InputInfo.StreamDir.StreamIn, Attrs);
        format[0][1] =
                new StreamFormat(0, com.pribedex.fnc.runtime.InputInfo.StreamDir.StreamOut, Attrs);
        format[0][0].setAttributes(fnc);
        format[0][1].setAttributes(fnc);
    }

    /**
     * Asks the host which contract phase is running through a 4-byte region on opcode 47, reads
     * the int reply, and maps it to a constant.
     */
    public ContractPhase getContractPhase()
    {
        int shandle = fnc.shmalloc(0 + 4);
        fnc.shrequest(2, (short) 47, shandle);
        fnc.getUdf().Buffer.position(shandle);
        int phase = fnc.getUdf().Buffer.getInt();
        fnc.shfree(shandle);

        // Replies 0 to 5 map to the constant with that number, and 8 maps to FNC_CTRCT_OPT_PHASE.
        switch(phase) {
            case 0:
                return ContractPhase.FNC_CTRCT_GET_ALLCOLS_PHASE;
            case 1:
                return ContractPhase.FNC_CTRCT_VALIDATE_PHASE;
            case 2:
                return ContractPhase.FNC_CTRCT_COMPLETE_PHASE;
            case 3:
                return ContractPhase.FNC_CTRCT_DDL_PHASE;
            case 4:
                return ContractPhase.FNC_CTRCT_DEFINE_SERVER_PHASE;
            case 5:
                return ContractPhase.FNC_CTRCT_NULL_PHASE;
            case 8:
                return ContractPhase.FNC_CTRCT_OPT_PHASE;
            // Any other reply, for example 6, 7 or a negative value, is reported as
            // FNC_CTRCT_GET_ALLCOLS_PHASE instead of raising an error.
            default:
                return ContractPhase.FNC_CTRCT_GET_ALLCOLS_PHASE;
        }
    }

    public int getHashAmp(Object[] vars)
    {
        return fnc.FNC_GetHashAmp(vars);
    }

    /**
     * Finishes the contract. A format slot that is still null gets a default with RECFMT set to 1,
     * each format is pushed to the host with setAttributes, and an empty context is sent when none
     * was set.
     */
    public void complete()
    {
        // Both branches call setAttributes, so a format created by setFormat is sent to the host a
        // second time here.
        if(format[0][0] == null)
        {
            java.util.Map<StreamFormat.FormatAttribute, Object> FixedFormatOne =
                    new HashMap<StreamFormat.FormatAttribute, Object>();
            FixedFormatOne.put(StreamFormat.FormatAttribute.RECFMT, 1);
            format[0][0] = new StreamFormat(0, InputInfo.StreamDir.StreamIn, FixedFormatOne);
            format[0][0].setAttributes(fnc);
        }
        else
            format[0][0].setAttributes(fnc);

        if(format[0][1] == null)
        {
            java.util.Map<StreamFormat.FormatAttribute, Object> FixedFormatOne =
                    new HashMap<StreamFormat.FormatAttribute, Object>();
            FixedFormatOne.put(StreamFormat.FormatAttribute.RECFMT, 1);
            format[0][1] = new StreamFormat(0, InputInfo.StreamDir.StreamOut, FixedFormatOne);
            format[0][1].setAttributes(fnc);
        }
        else
            format[0][1].setAttributes(fnc);

        // Send an empty contract context if none has been set.
        if(ContractData == null){
            // The empty context is a length of 1 followed by one zero byte: 5 bytes, written as
            // verb 'C' on opcode 43 like setContractCtx.
            ByteBuffer emptyDataBuf = ByteBuffer.wrap(new byte[5]);
            emptyDataBuf.order(java.nio.ByteOrder.LITTLE_ENDIAN);
            emptyDataBuf.putInt(1);
            emptyDataBuf.put((byte)0);
            try{
                writeAttribute('C', emptyDataBuf.array(), 0, 43);
            }catch(SQLException se){
                // A failed send is only printed, so complete() returns normally even when the host
                // rejected the context.
                se.printStackTrace();
            }
        }
    }

    /*
     * getExternalQuery gets the query string that is to be executed on the remote DBMS.
     * Following are its parameters:
     *  - colDefs: The output column definitions of the Contract UDF; may be null.
     *  - extDbmsType: The remote DBMS type: Hadoop or ANSI SQL.
     *  - extOpSetTypes: The code for all the advanced SQL operations supported by the remote DBMS.
     *  - interfaceVersion: A two-element array. The first element is the caller's interface
     * version and needs to be set while calling the method. The second one receives the interface
     * version returned by the DBS.
     */
    public String getExternalQuery(ColumnDefinition[] colDefs,
                                   ServerType extDbmsType,
                                   ExtOpSetType[] extOpSetTypes,
                                   int[] interfaceVersion) throws SQLException
    {
        // The method runs only when CPlatform equals 2, and with any other value it throws before
        // touching shared memory.
        if (com.pribedex.fnc.UDFParmPassMem.CPlatform != 2)
        {
            throw new SQLException("getExternalQuery", "This method is only supported on Linux 64-bit platform.");
        }

        if (extOpSetTypes == null)
        {
            throw new SQLException("getExternalQuery", "extOpSetTypes should not be null.");
        }

        if (interfaceVersion == null)
        {
            throw new SQLException("getExternalQuery", "interfaceVersion should not be null.");
        }

        com.pribedex.fnc.UDFParmPassMem p = fnc.getUdf();
        int ptrsz = com.pribedex.fnc.UDFParmPassMem.CPointerSz;
        int mmsgsize = 0;
        int mmsgaccepted = 0;
        int mmsghandle = 0;
        int mmsgsent = 0;
        // Control block: 40 bytes plus two long-sized slots. It holds the verb, server type,
        // version slot, operation mask, sizes, offset, error, total reply size and the data
        // handle.
        int mmsgallocsz = 40 + 2 * com.pribedex.fnc.UDFParmPassMem.CLongSz;
        int hrdhandle = fnc.shmalloc(mmsgallocsz);
        // With no column definitions, mmsgsize stays 0 and no data region is allocated, so
        // mmsghandle stays 0.
        if (colDefs != null)
        {
            mmsgsize = 8 + colDefs.length * COLUMNSIZE;
            // The chunk size is what shared memory can take minus a pointer size, capped at the
            // message size. Example: a 2120-byte message with 1000 bytes available is sent in
            // parts of 1000, 1000 and 120.
            mmsgaccepted = Math.min(fnc.shmavail(mmsgsize + ptrsz) - ptrsz, mmsgsize);
            mmsghandle = fnc.shmalloc(mmsgaccepted);
        }

        p.Buffer.position(hrdhandle);
        // Byte 73 marks the first send request. After each accepted part it is replaced by byte
        // 32.
        p.Buffer.put((byte) 73); //interface

        p.Buffer.position(hrdhandle + 4);
        // The stored number plus one, so ANSISQL sends 1 and HADOOP sends 2.
        int serverType = extDbmsType.getValue();
        p.Buffer.putInt(serverType); //server type

        // The version slot is long-sized. The caller's version goes in as an int, and the host's
        // version is read from the same place afterwards.
        int versionPtr = hrdhandle + 8;
        p.Buffer.putInt(interfaceVersion[0]); //interface version

        // The mask starts one long past the version slot. The message size written next follows it
        // directly, and the offset, part size, error, total size and handle slots come after in
        // that order.
        p.Buffer.position(versionPtr + com.pribedex.fnc.UDFParmPassMem.CLongSz);
        long bitmask = ExtOpSetType.getAssembledValue(extOpSetTypes);
        p.Buffer.putLong(bitmask); //supported operations

        p.Buffer.putInt(mmsgsize); //message size

        // Each pointer kept here is used later to update or read one slot of the control block
        // between requests.
        int curOffsetPtr = versionPtr + 2 * com.pribedex.fnc.UDFParmPassMem.CLongSz + 4;
        p.Buffer.putInt(mmsgsent); //curOffset

        int partSizePtr = curOffsetPtr + 4;
        p.Buffer.putInt(0); //part size

        int errorPtr = partSizePtr + 4;
        p.Buffer.putInt(0); //error

        int totalSizePtr = errorPtr + 4;
        p.Buffer.putLong(0); //totalSize

        int handlePtr = totalSizePtr + com.pribedex.fnc.UDFParmPassMem.CLongSz;
        p.Buffer.putLong(mmsghandle);


        // An empty array when there are no columns. The send loop is then skipped and only the
        // handshake request below goes out.
        byte[] b = new byte[mmsgsize];
        // get all data of colDefs (colnum + all column definitions) to bytes buffer
        if (colDefs != null)
        {
            ByteBuffer colbytes = ByteBuffer.wrap(b);
            colbytes.order(java.nio.ByteOrder.LITTLE_ENDIAN);
            col2bytes(colDefs, colbytes, 0, mmsgsize, b);
        }

        // request ExtOperatorContext call with no mmsg handle and size to initiate handshake process.
        if(mmsgsize == 0){
            // With nothing to send, one request on opcode 49 still runs so the host can fill in
            // the version and the reply size.
            fnc.shrequest(2, (short) 49, hrdhandle);
        }

        // request ExtOperatorContext call with mmsg handle and size ready until all the data sent over
        int currentPartSize = 0;
        int bytesRemain = mmsgsize;
        // Each pass copies the next part into the data region, sets the part size, and issues
        // opcode 49. The offset slot then moves forward, so the host places each part after the
        // previous one.
        while(bytesRemain > 0){
            currentPartSize = Math.min(bytesRemain, mmsgaccepted);

            p.Buffer.position(partSizePtr);
            p.Buffer.putInt(currentPartSize);
            p.Buffer.position(mmsghandle);
            // mmsgsent is the running count of bytes already accepted and is used as the source
            // offset in b.
            p.Buffer.put(b, mmsgsent, currentPartSize); //mmsghandle
            fnc.shrequest(2, (short) 49, hrdhandle);

            p.Buffer.position(errorPtr);
            int reqStatus = p.Buffer.getInt();
            if (reqStatus != 0)
            {
                fnc.shfree(mmsghandle);
                fnc.shfree(hrdhandle);
                throw new SQLException("TblOpGetExternalQuery", "shrequest: (" + reqStatus + ")");
            }

            mmsgsent += currentPartSize;
            p.Buffer.position(curOffsetPtr);
            p.Buffer.putInt(mmsgsent); //curOffset

            bytesRemain -= currentPartSize;

            // After a part is accepted the verb becomes byte 32, so later requests continue the
            // same message.
            p.Buffer.position(hrdhandle);
            p.Buffer.put((byte) 32);
        }

        // The host's interface version goes into the second element of the caller's array, which
        // therefore needs at least two elements.
        p.Buffer.position(versionPtr);
        interfaceVersion[1] = p.Buffer.getInt();

        // The reply length is read as a long and cast to int, and it sets the size of the buffer
        // for the query text.
        p.Buffer.position(totalSizePtr);
        int outMsgSize = (int) p.Buffer.getLong(); //totalSize

        b = new byte[outMsgSize];

        if(mmsgsize > 0){
            fnc.shfree(mmsghandle);
        }
        // A new data region sized for the reply, capped by available shared memory. Its handle is
        // written into the control block so the host writes the reply there.
        int mmgsizelimit = Math.min(
                fnc.shmavail(outMsgSize + ptrsz) - ptrsz, outMsgSize);
        mmsghandle = fnc.shmalloc(mmgsizelimit);
        p.Buffer.position(handlePtr);
        p.Buffer.putLong(mmsghandle); //mmsghandle

        p.Buffer.position(hrdhandle);
        // Byte 79 switches the control block from sending to receiving, and the offset slot is
        // reset to 0 below.
        p.Buffer.put((byte) 79);

        // request ExtOperatorContext call until all the data received
        int currentMsgSent = 0;
        p.Buffer.position(curOffsetPtr);
        p.Buffer.putInt(currentMsgSent);
        bytesRemain = outMsgSize;
        // Each pass asks for the next part, copies it out of the data region into b at the running
        // offset, then checks the error slot. A nonzero error frees both regions and throws.
        while(bytesRemain > 0){
            currentPartSize = Math.min(bytesRemain, mmgsizelimit);

            p.Buffer.position(partSizePtr);
            p.Buffer.putInt(currentPartSize);

            fnc.shrequest(2, (short) 49, hrdhandle);
            p.Buffer.position(mmsghandle);
            // The bytes are copied before the error slot is read, so on failure b holds a partial
            // reply that is discarded with the exception.
            p.Buffer.get(b, currentMsgSent, currentPartSize); // mmsghandle

            p.Buffer.position(errorPtr);
            int reqStatus = p.Buffer.getInt();
            if (reqStatus != 0)
            {
                fnc.shfree(mmsghandle);
                fnc.shfree(hrdhandle);
                throw new SQLException("TblOpGetExternalQuery", "shrequest: (" + reqStatus + ")");
            }

            currentMsgSent += currentPartSize; //mmsgsent

            p.Buffer.position(curOffsetPtr);
            p.Buffer.putInt(currentMsgSent);
            bytesRemain -= currentPartSize;
        }

        // The region is freed when a send region or a reply region was allocated. If both sizes
        // are 0, nothing was allocated here and nothing is freed.
        if(outMsgSize != 0 || mmsgsize != 0){
            fnc.shfree(mmsghandle);
        }

        fnc.shfree(hrdhandle);

        // A zero-length reply returns null. Otherwise the bytes are decoded as UTF-8, so an empty
        // string is never returned.
        return (outMsgSize == 0 ) ? null : new String(b, java.nio.charset.Charset.forName("UTF8"));
    }
    /**
     * @param opCode        - UDF Stream id
     * @param colDefs       - A list of ColumnDefinition defining table columns that are imported
     * to the UDF operator
     * @throws SQLException
     */
    public void setInputColTypes(int opCode, ColumnDefinition[] colDefs) throws SQLException
    {
        // The method runs only when CPlatform equals 2, like the other platform-gated methods.
        if (com.pribedex.fnc.UDFParmPassMem.CPlatform != 2)
        {
            throw new SQLException("setInputColTypes", "This method is only supported on Linux 64-bit platform.");
        }

        if (colDefs == null)
        {
            throw new SQLException("setInputColTypes", "colDefs should not be null.");
        }
        // convert all colDefs data(including colnum) to a bytes buffer.
        int currentAttrDataSize = 8 + colDefs.length * COLUMNSIZE;
        byte[] b = new byte[currentAttrDataSize];
        ByteBuffer colbytes = ByteBuffer.wrap(b);
        colbytes.order(java.nio.ByteOrder.LITTLE_ENDIAN);

        // The 8-byte header plus one 1056-byte record per column, the same packing as
        // setOutputInfo. The block is then sent with verb 'I' on opcode 50, with opCode used as
        // the stream field.
        col2bytes(colDefs, colbytes, 0, currentAttrDataSize, b);

        // send common data with "writeAttribute" method.
        writeAttribute('I', b, opCode, 50);
    }

    /**
     * Requires CPlatform 2, then returns the result of FNC_TblOpSync unchanged.
     */
    public int sync() throws SQLException
    {
        if (com.pribedex.fnc.UDFParmPassMem.CPlatform != 2)
        {
            throw new SQLException("sync", "This method is only supported on Linux 64-bit platform.");
        }
        return fnc.FNC_TblOpSync();
    }
    /**
     * Updates the number of bytes read/written by this TableOp.
     * 
     * @param Read      - the number of bytes read
     * @param Written   - the number of bytes written
     * @throws SQLException
     */
    public void bytesTransferred(long Read, long Written) throws SQLException {
        if (com.pribedex.fnc.UDFParmPassMem.CPlatform != 2)
        {
            throw new SQLException("bytesTransferred",
                                   "This method is only supported on Linux 64-bit platform.");
        }
        // Two long-sized slots, read and then written, sent on opcode 52. No status is read back.
        com.pribedex.fnc.UDFParmPassMem p = fnc.getUdf();
        int amisize = com.pribedex.fnc.UDFParmPassMem.CLongSz*2;
        int hrdhandle = fnc.shmalloc( amisize);
        int ptr = hrdhandle;
        p.Buffer.position(ptr);
        p.Buffer.putLong(Read);
        ptr+=com.pribedex.fnc.UDFParmPassMem.CLongSz;
        p.Buffer.position(ptr);
        p.Buffer.putLong(Written);
        fnc.shrequest(2, (short) 52, hrdhandle);
        fnc.shfree(hrdhandle);
    }

    /**
     * Get the result column display sizes for a client based on the Requester Type ('R' for Export,
     * or 'W' for Import).
     * 
     * @param ReqType   - 'R' for export; 'W' for import
     * @param colDefs   - output parameter, returns the modified column definitions.
     * @throws SQLException
     */
    public void setDisplayLength( char           ReqType, 
                                  ColumnDefinition[] colDefs) throws SQLException {
        if (com.pribedex.fnc.UDFParmPassMem.CPlatform != 2)
        {
            throw new SQLException("setDisplayLength",
                                   "This method is only supported on Linux 64-bit platform.");
        }

        if (colDefs == null)
        {
            throw new SQLException("setDisplayLength", "colDefs should not be null.");
        }
        if (ReqType != 'R' && ReqType != 'W')
        {
            throw new SQLException("setDisplayLength",
                                   "Invalid direction, accepted values: 'R' for export; 'W'" +
                                           " for import");
        }
        // Sends the column definitions for the chosen direction, then fetches the same number of
        // bytes back from the host and decodes them into the caller's ColumnDefinition objects in
        // place.
        com.pribedex.fnc.UDFParmPassMem p = fnc.getUdf();
        // convert all colDefs data(including colnum) to a bytes buffer.
        int currentAttrDataSize = 8 + colDefs.length * COLUMNSIZE;
        byte[] b = new byte[currentAttrDataSize];
        ByteBuffer colbytes = ByteBuffer.wrap(b);
        colbytes.order(java.nio.ByteOrder.LITTLE_ENDIAN);

        col2bytes(colDefs, colbytes, 0, currentAttrDataSize, b);
        
        // 'R' sends 1 and 'W' sends 0 in the stream field of writeAttribute. The verb byte is the
        // character itself.
        int Direction = 0;
        if ( ReqType == 'R'){
            Direction = 1;
        }else if (ReqType == 'W'){
            Direction = 0;
        }
        // send common data with "writeAttribute" method.
        writeAttribute(ReqType, b, Direction, 55);
        // The reply is fetched with the same 26-byte header allowance and the same per-chunk
        // header as writeAttribute, here with verb 79 and stream 0.
        int CHUNKHDRSZ = 26;
        byte[] newcolinfo = new byte[currentAttrDataSize];

        int curSize = 0;
        // The loop ends when exactly currentAttrDataSize bytes have arrived, since the reply must
        // be the same size as what was sent.
        while (curSize != currentAttrDataSize)
        {
            int currentPartSize = fnc.shmavail(currentAttrDataSize - curSize + CHUNKHDRSZ) - CHUNKHDRSZ;
            if (currentPartSize <= 0)
                throw new SQLException("setDisplayLength", "shmavail: (" + currentPartSize + ")");

            int hrdhandle = fnc.shmalloc(currentPartSize);
            int ptr = hrdhandle;
            int statusPtr = hrdhandle + 4 + 4 + 4 + 4 + 4;
            p.Buffer.position(ptr);
            p.Buffer.put((byte) 79);
            ptr += 4;
            p.Buffer.position(ptr);
            p.Buffer.putInt(0);
            p.Buffer.putInt(curSize);
            p.Buffer.putInt(currentAttrDataSize);
            p.Buffer.putInt(currentPartSize);
            p.Buffer.putInt(0);
            fnc.shrequest(2, (short) 55, hrdhandle);
            //get reply;
            p.Buffer.position(hrdhandle + 8 + com.pribedex.fnc.UDFParmPassMem.CPointerSz
                    + com.pribedex.fnc.UDFParmPassMem.CLongSz * 2);

            // Reading the status int at handle + 20 leaves the position at handle + 24, where the
            // reply bytes start, and the copy below relies on that position.
            p.Buffer.position(statusPtr);
            int reqStatus = p.Buffer.getInt();
            if (reqStatus != 0)
            {
                fnc.shfree(hrdhandle);
                throw new SQLException("setDisplayLength",
                        "shrequest: (" + reqStatus + ")" + " when receiving modified coldef from DBS side.");
            }
            p.Buffer.get(newcolinfo, curSize, currentPartSize);

            curSize += currentPartSize;
            fnc.shfree(hrdhandle);
        }
        colbytes = ByteBuffer.wrap(newcolinfo);
        colbytes.order(java.nio.ByteOrder.LITTLE_ENDIAN);
        // The first int excludes the 8-byte header, so 8 is added back before the size is compared
        // with what was sent.
        int totalSize = colbytes.getInt()+ 8;
        int numCols = colbytes.getInt();
        if( totalSize != currentAttrDataSize || numCols != colDefs.length)
        {
            throw new SQLException("setDisplayLength",
                    "wrong coldef bytes number or colnum received for modified coldef from DBS side.");
        }
        // Each definition is refreshed from its own 1056-byte record after the header, in the same
        // order as colDefs.
        for(int i =0; i< numCols; i++)
        {
            colDefs[i].fromBytes(colbytes, 8 + i * COLUMNSIZE);
        }
    }

    /** 
      * Returns the contract context created by another Table Operator, or null if there is none.
      *
      * @return byte[] buffer
      * @throws SQLException 
      */
    public byte[] getInnerContractCtx() throws SQLException
    {
        if (com.pribedex.fnc.UDFParmPassMem.CPlatform != 2)
        {
            throw new SQLException("getInnerContractCtx",
                                   "This method is only supported on Linux 64-bit platform.");
        }

        // Fetches a context block from the host on opcode 58. Its control block holds totalSize,
        // current offset, part size and error as ints at offsets 0, 4, 8 and 12, followed by the
        // data handle.
        com.pribedex.fnc.UDFParmPassMem p = fnc.getUdf();
        int ptrsz = com.pribedex.fnc.UDFParmPassMem.CPointerSz;
        int mmsghandle = 0;
        int mmsgallocsz = 4 * 4 + com.pribedex.fnc.UDFParmPassMem.CLongSz;
        int hrdhandle = fnc.shmalloc(mmsgallocsz);
        // The data region is sized from what shmavail reports for a 200000-byte request, minus a
        // pointer size. Larger contexts take several requests.
        int mmsgaccepted = fnc.shmavail(200000) - ptrsz;
        mmsghandle = fnc.shmalloc(mmsgaccepted);

        int ptr = hrdhandle;
        p.Buffer.position(hrdhandle);
        p.Buffer.putInt(0); //totalSize

        p.Buffer.putInt(0); //curSize
        p.Buffer.putInt(mmsgaccepted); //part size
        p.Buffer.putInt(0); //error

        p.Buffer.putLong(mmsghandle); //mmsghandle

        // get data first time
        fnc.shrequest(2, (short) 58, hrdhandle);

        // The error slot is checked after the first request, before any size is read.
        p.Buffer.position(ptr+4+4+4);
        int error = p.Buffer.getInt();
        // An error of -2 means there is no context to fetch. Both regions are freed and null is
        // returned instead of throwing.
        if (error == -2)
        {
            fnc.shfree(mmsghandle);
            fnc.shfree(hrdhandle);
            return null;
        }

        // The first reply gives the total size in slot 0 and the bytes delivered so far in the
        // part-size slot.
        p.Buffer.position(ptr);
        int totalSize = p.Buffer.getInt();

        p.Buffer.position(ptr+4+4);
        int msgSize = p.Buffer.getInt();
        byte[] b = new byte[totalSize];

        p.Buffer.position(mmsghandle);
        p.Buffer.get(b, 0, msgSize); // get first mmsghandle data
        int currentMsgSent = msgSize;
        int bytesRemain = totalSize - currentMsgSent;
        // Each later request sets the offset and the part size, copies the part out, and then
        // checks the error slot. Example: 5000 bytes with 2000 delivered first and a 2000-byte
        // region take parts of 2000 and 1000.
        while(bytesRemain > 0)
        {
            int partSize = Math.min(bytesRemain, mmsgaccepted);

            p.Buffer.position(ptr+4);
            p.Buffer.putInt(currentMsgSent);

            p.Buffer.position(ptr+4+4);
            p.Buffer.putInt(partSize);

            fnc.shrequest(2, (short) 58, hrdhandle);

            p.Buffer.position(mmsghandle);
            p.Buffer.get(b, currentMsgSent, partSize); // mmsghandle

            p.Buffer.position(ptr+4+4+4);
            error = p.Buffer.getInt();
            if (error != 0)
            {
                fnc.shfree(mmsghandle);
                fnc.shfree(hrdhandle);
                throw new SQLException("TblOpGetInnerContract", "shrequest: (" + error + ")");
            }

            currentMsgSent += partSize; //mmsgsent
            bytesRemain -= partSize;
        }

        fnc.shfree(mmsghandle);
        fnc.shfree(hrdhandle);

        // A total size of 0 returns null, the same result as the no-context case.
        return (totalSize == 0) ? null : b;
    }

    /** Sends the EXPLAIN texts, prefixed by their count and their lengths.
     * 
     * @param texts    -an array of ANSI text strings within the accessed server to be used in EXPLAIN request
     * @throws SQLException
     */
    public void setExplainText(String[] texts) throws SQLException {
        // Builds the count and each text's length separated by spaces, then a space, then all
        // texts joined. {"ab","cde"} gives "2 2 3 abcde". The lengths are String.length()
        // character counts, not UTF-8 byte counts.
        StringBuilder sb = new StringBuilder();
        sb.append(Integer.toString(texts.length));
        for (int i = 0; i < texts.length; i++) {
            sb.append(" ");
            sb.append(Integer.toString(texts[i].length()));
        }
        sb.append(" ");
        for (int i = 0; i < texts.length; i++) {
            sb.append(texts[i]);
        }
        String allTxt = sb.toString();
        try {
            // The encoded text is kept in indatablock as well as being sent.
            indatablock = allTxt.getBytes("UTF-8");
        } catch (UnsupportedEncodingException ex) {
            throw new TeradataSqlException("39001", ex.getMessage());
        }
        // Length-prefixed like a contract context and sent with verb 'C', but on opcode 53 instead
        // of 43.
        ByteBuffer colbytes = ByteBuffer.wrap(new byte[indatablock.length + 4]);
        colbytes.order(java.nio.ByteOrder.LITTLE_ENDIAN);
        colbytes.putInt(indatablock.length);
        colbytes.put(indatablock);
        writeAttribute('C', colbytes.array(), 0, 53);
    }

    /** Returns the hash value by AMP, with the distribution of hash values among the AMPs. 
     * 
     * @param hashbyamphash
     */
    public void getAmpHash(int[][] hashbyamphash)
    {
        // The host fills the caller's array. The shape it needs is set by FNC_GetAmpHash.
        fnc.FNC_GetAmpHash(hashbyamphash);
    }

    /** This method sets the HASH BY columns of a stream.
     *
     * @param StreamId   - the UDF stream identifier to set hash-by on
     * @param HashBy     - the column names to hash by
     * @throws SQLException 
     */
    public void setHashBy(int StreamId, String[] HashBy) throws SQLException {
        // Each name takes a 4-byte length, a 4-byte zero and the name bytes in the platform
        // default charset. {"id"} gives 10 bytes of payload and a 14-byte block once the 4-byte
        // total is added.
        int currentAttrDataSize = 0;
        int HashCount = HashBy.length;
        for(int i=0; i<HashCount;i++)
        {
            int HashBySize = HashBy[i].getBytes().length;
            currentAttrDataSize +=8;  //for hash column length & constant ORDER info
            currentAttrDataSize +=HashBySize;
            // Names longer than 509 bytes are refused, since the length plus 4 must stay
            // within 513.
            if(HashBySize+4 >513)
                throw new SQLException("TblOpSetHashBy", "Column name too large in index"+i);
        }
        // The leading int carries the payload size without itself. The block is then sent with
        // verb 'h' on opcode 41 for the given stream.
        byte[] data = new byte[currentAttrDataSize + 4];
        ByteBuffer colbytes = ByteBuffer.wrap(data);
        colbytes.order(java.nio.ByteOrder.LITTLE_ENDIAN);
        colbytes.putInt(currentAttrDataSize );
        for(int i=0;i<HashCount;i++)
        {
            colbytes.putInt(HashBy[i].getBytes().length);
            colbytes.putInt(0);
            colbytes.put(HashBy[i].getBytes());
        }
        writeAttribute('h', colbytes.array(), StreamId, 41);
    }

    /** Serializes the given statistics objects.
     * 
     * @param staticStats
     * @throws java.io.IOException 
     */

    public byte[] getBytes(ArrayList<QrwStatsT> staticStats) throws IOException{
              // Writes every statistics object into one ObjectOutputStream and returns the bytes.
              // The finally block flushes and closes the streams after the bytes are taken.
              ObjectOutputStream os = null;
        ByteArrayOutputStream bos = null;
        try {
            bos = new ByteArrayOutputStream();
            os = new ObjectOutputStream(bos);
            for (QrwStatsT s : staticStats) {
            os.writeObject(s);

            }
            return bos.toByteArray();
        } catch (IOException ex) {
            throw(ex);
        } finally {
            os.flush();
            os.close();
            bos.close();
        }
    }

    /**
     * Sends the static statistics on opcode 73: an 8-byte header whose first 4 bytes hold the
     * entry count, then one 32-byte entry per item.
     */
    public void setStaticStats(ArrayList<QrwStatsT> staticStats) throws IOException, SQLException {
        com.pribedex.fnc.UDFParmPassMem p = fnc.getUdf();
        if (staticStats == null)
            {
                throw new SQLException("setStaticStats", "static stats should not be null");
            }
        int size = staticStats.size();
        // Four 8-byte slots per entry plus the header, so 2 entries need 72 bytes. An empty list
        // sends only a count of 0.
        int bufsize = 32 * size + 8;

        int hrdhandle = fnc.shmalloc(bufsize);
        int ptr = hrdhandle;
        int nStreams = -1;
        p.Buffer.position(ptr);
        // Only 4 bytes are written, and the header still takes 8, so entries start at handle + 8.
        p.Buffer.putInt(size); // number of entries
        ptr = ptr + 8;
        p.Buffer.position(ptr);
        for(QrwStatsT ss:staticStats){
            p.Buffer.putDouble(ss.getRowCount()); // nRows
            ptr = ptr + 8;
            p.Buffer.position(ptr);
            p.Buffer.putDouble(ss.getRowSize()); // rowSizeBytes
            ptr = ptr + 8;
            p.Buffer.position(ptr);
            // The confidence value is a 2-byte short, but it is given a full 8-byte slot so the
            // next double stays 8-byte aligned.
            p.Buffer.putShort(ss.getCnfLvl()); // cnf
            ptr = ptr + 8;
            p.Buffer.position(ptr);
            p.Buffer.putDouble(ss.getElapsedSecs()); // tableScanTimeSecs
            ptr = ptr + 8;
            p.Buffer.position(ptr);
        }
        fnc.shrequest(2, (short) 73, hrdhandle);
        fnc.shfree(hrdhandle);
    }
    /**
     * Uses the same header and 32-byte entry layout as setStaticStats, sent on opcode 79 instead
     * of 73.
     */
    public void setTblOpStats(ArrayList<QrwStatsT> AttachedConsumerQRW) throws IOException, SQLException {
        com.pribedex.fnc.UDFParmPassMem p = fnc.getUdf();
        if (AttachedConsumerQRW == null)
            {
                throw new SQLException("setStaticStats", "static stats should not be null");
            }
        int size = AttachedConsumerQRW.size();
        int bufsize = 32 * size + 8;

        int hrdhandle = fnc.shmalloc(bufsize);
        int ptr = hrdhandle;
        int nStreams = -1;
        p.Buffer.position(ptr);
        p.Buffer.putInt(size); // number of entries
        ptr = ptr + 8;
        p.Buffer.position(ptr);
        for(QrwStatsT qrw:AttachedConsumerQRW){
            p.Buffer.putDouble(qrw.getRowCount()); // nRows
            ptr = ptr + 8;
            p.Buffer.position(ptr);
            p.Buffer.putDouble(qrw.getRowSize()); // rowSizeBytes
            ptr = ptr + 8;
            p.Buffer.position(ptr);
            p.Buffer.putShort(qrw.getCnfLvl()); // cnf
            ptr = ptr + 8;
            p.Buffer.position(ptr);
            p.Buffer.putDouble(qrw.getElapsedSecs()); // tableScanTimeSecs
            ptr = ptr + 8;
            p.Buffer.position(ptr);
        }
        fnc.shrequest(2, (short) 79, hrdhandle);
        fnc.shfree(hrdhandle);
    }
    /**
     * Sends two shorts followed by three NUL-terminated strings on opcode 74: text generator
     * library, text generator function and remote database name.
     */
    public void setConnSupp(ConnSupp connsupp) {
        com.pribedex.fnc.UDFParmPassMem p = fnc.getUdf();
        // 4 bytes of shorts plus three 513-byte string slots gives 1543 bytes. Each string starts
        // at the beginning of its own slot.
        int size = 2 + 2 + 3 * 0x201;
        int hrdhandle = fnc.shmalloc(size);
        int ptr = hrdhandle;
        p.Buffer.position(ptr);
        p.Buffer.putShort(connsupp.getIsStaticPlan());
        ptr += 2;
        p.Buffer.putShort(connsupp.getIsDelayedFetchAvailable());
        ptr += 2;
        // The NUL is appended before encoding, so each slot holds the string's default-charset
        // bytes followed by one zero byte.
        String connLib = connsupp.getTextGeneratorLibrary() + '\000';
        p.Buffer.put(connLib.getBytes());
        ptr += 0x201;
        p.Buffer.position(ptr);
        String connFunc = connsupp.getTextGeneratorFunc() + '\000';
        p.Buffer.put(connFunc.getBytes());
        ptr += 0x201;
        p.Buffer.position(ptr);
        String remotDBName = connsupp.getRemoteDBName() + '\000';
        p.Buffer.put(remotDBName.getBytes());
        ptr += 0x201;
        p.Buffer.position(ptr);
        fnc.shrequest(2, (short) 74, hrdhandle);
        fnc.shfree(hrdhandle);
    }

    /**
     * Sends one statistics entry on opcode 75, tagged with an operation type.
     */
    public void setDynStats(int opType, QrwStatsT dynStats) throws IOException, SQLException {
        com.pribedex.fnc.UDFParmPassMem p = fnc.getUdf();
        if (dynStats == null)
            {
                throw new SQLException("setDynamicStats", "Dyn stats should not be null");
            }
        int size = opType;
        // One 8-byte slot for the type plus the 32-byte entry layout used by setStaticStats.
        int bufsize = 40;

        int hrdhandle = fnc.shmalloc(bufsize);
        int ptr = hrdhandle;
        int nStreams = -1;
        p.Buffer.position(ptr);
        // The variable named size holds opType, written as a 4-byte int in the first 8-byte slot.
        p.Buffer.putInt(size); // opType
        ptr = ptr + 8;
        p.Buffer.position(ptr);
        p.Buffer.putDouble(dynStats.getRowCount()); // nRows
        ptr = ptr + 8;
        p.Buffer.position(ptr);
        p.Buffer.putDouble(dynStats.getRowSize()); // rowSizeBytes
        ptr = ptr + 8;
        p.Buffer.position(ptr);
        p.Buffer.putShort(dynStats.getCnfLvl()); // cnf
        ptr = ptr + 8;
        p.Buffer.position(ptr);
        p.Buffer.putDouble(dynStats.getElapsedSecs()); // tableScanTimeSecs
        ptr = ptr + 8;
        p.Buffer.position(ptr);
        fnc.shrequest(2, (short) 75, hrdhandle);
        fnc.shfree(hrdhandle);
    }

    /**
     * Joins every entry as key=value; in the map's iteration order, so {a=1, b=2} gives
     * "a=1;b=2;". The text is sent NUL-terminated after a 4-byte length on opcode 76.
     */
    public void setOverride(Map optAttrs) throws IOException, SQLException {
        if (optAttrs == null) {
            throw new SQLException("getOverride", "Map should not be null");
        }
        String optStrings = "";
        Set set = optAttrs.entrySet();
        if (set == null) {
            throw new SQLException("getQGAttr", "no attributes defined");
        }
        Iterator it = set.iterator();
        if (it != null) {
            // toString is called on each key and value, so a null key or value throws
            // NullPointerException.
            while (it.hasNext()) {
                if(optStrings == null)
                    optStrings = new String("");
                Map.Entry me = (Map.Entry) it.next();
                String key = me.getKey().toString();
                String value = me.getValue().toString();
                optStrings += key + '=' + value + ';';
            }
        }
        if(optStrings == null)
            return;
        // The region holds a 4-byte length and 4096 bytes of text, whatever the size of the map.
        int optSize = 4096;
        int size = optSize + 4;
        int hrdhandle = fnc.shmalloc(size);
        com.pribedex.fnc.UDFParmPassMem p = fnc.getUdf();

        p.Buffer.position(hrdhandle);
        // An empty map still sends a single zero byte with a length of 1.
        String nullStr = optStrings + '\000';
        p.Buffer.putInt(nullStr.getBytes().length); // length
        int ptr = hrdhandle + 4;
        p.Buffer.position(ptr);
        p.Buffer.put(nullStr.getBytes());
        fnc.shrequest(2, (short) 76, hrdhandle);
        fnc.shfree(hrdhandle);
    }
    /**
     * Sends a single int on opcode 78 and reads nothing back.
     */
    public void tblopSetBufSize(int row) throws SQLException {
        com.pribedex.fnc.UDFParmPassMem p = fnc.getUdf();
        int size = 4;
        int hrdhandle = fnc.shmalloc(size);
        int ptr = hrdhandle;
        p.Buffer.position(ptr);
        p.Buffer.putInt(row);
        fnc.shrequest(2, (short) 78, hrdhandle);
        fnc.shfree(hrdhandle);
    }

    /** This method sets the ORDER BY clause
     * 
     * @param StreamId   - the UDF stream identifier to set order by on
     * @param Orderby    - An array of column names ordered as per user order by
     * @throws SQLException 
     */
    public void setOrderBy(int StreamId, String[] Orderby) throws SQLException {
        // Each name takes 4 bytes of length, 2 order bytes and the name's bytes. Names longer than
        // 513 bytes are refused.
        int currentAttrDataSize = 0;
        int OrderbyCount = Orderby.length;
        for(int i=0; i<OrderbyCount;i++)
        {
            int OrderBySize=Orderby[i].getBytes().length;
            currentAttrDataSize +=4;  //for order by column length
            currentAttrDataSize +=2;  // For ASC/DESC MD
            currentAttrDataSize +=OrderBySize;
            if(OrderBySize >513)
            throw new SQLException("TblOpSetOrderBy", "Column name too large in index" + i);

        }
        // The leading int carries the payload size without itself. Example: {"id"} gives 4 + 2 + 2
        // = 8 bytes and a 12-byte block.
        byte[] data = new byte[currentAttrDataSize + 4];
        ByteBuffer colbytes = ByteBuffer.wrap(data);
        colbytes.order(java.nio.ByteOrder.LITTLE_ENDIAN);
        colbytes.putInt(currentAttrDataSize );
        for(int i=0;i<OrderbyCount;i++)
        {
            colbytes.putInt(Orderby[i].getBytes().length);
            // Every column gets the same two bytes, 'A' then 'F'. The array supplies no per-column
            // direction.
            colbytes.put((byte)'A');
            colbytes.put((byte)'F');
            colbytes.put(Orderby[i].getBytes());
            
        }
        // Sent with verb 'o' on opcode 42 for the given stream.
        writeAttribute('o', colbytes.array(), StreamId, 42);
    }
    
    /**Sets the number of rows exported for a stream of this TableOp
     * 
     * @param streamID  - The stream
     * @param rows      - The row count
     */
    public void setActivityCount(int streamID, long rows) throws java.sql.SQLException {
        // A negative stream or row count throws before any shared memory is used.
        if (streamID >= 0 && rows >= 0) {
            // The stream id takes the first long-sized slot as a 4-byte int, and the row count
            // fills the second slot, sent on opcode 57.
            int hrdhandle = fnc.shmalloc(com.pribedex.fnc.UDFParmPassMem.CLongSz * 2);
            fnc.getUdf().Buffer.position(hrdhandle);
            fnc.getUdf().Buffer.putInt(streamID);
            fnc.getUdf().Buffer.position(hrdhandle + com.pribedex.fnc.UDFParmPassMem.CLongSz);
            fnc.getUdf().Buffer.putLong(rows);
            fnc.shrequest(2, (short) 57, hrdhandle);
            fnc.shfree(hrdhandle);
        } else {
            throw new SQLException("TblOpSetActivityCount: Stream and/or rows exported out of range");
        }
    }

    /**
     * Sends the column definitions on opcode 59, then fetches one 2200-byte base-info entry per
     * column. It returns null when the host reports an empty reply.
     */
    public UDTBaseInfo[] getBaseInfo( ColumnDefinition[] udtcols ) throws SQLException
    {
        if (com.pribedex.fnc.UDFParmPassMem.CPlatform != 2)
        {
            throw new SQLException("getBaseInfo","This method is only supported on Linux 64-bit platform.");
        }

        if (udtcols == null)
        {
            throw new SQLException("getBaseInfo","colDefs should not be null.");

        }

        int ptrsz = com.pribedex.fnc.UDFParmPassMem.CPointerSz;
        com.pribedex.fnc.UDFParmPassMem p = fnc.getUdf();
        // A 32-byte control block: verb, message size, offset, part size, error and reply-size
        // ints at 0, 4, 8, 12, 16 and 20, then the data handle at 24.
        int hrdhandle = fnc.shmalloc(32);

        //get col_info message
        int col_info_sz = 8+udtcols.length*COLUMNSIZE;
        // The column message uses the same 8 + 1056-per-column packing as the other column
        // methods. Its chunk size is the available shared memory capped at the message size.
        int msgAvail = fnc.shmavail(col_info_sz + ptrsz) - ptrsz;
        int msgAccepted = Math.min(msgAvail, col_info_sz);
        int mmgHandle = fnc.shmalloc(msgAccepted);

        p.Buffer.position(hrdhandle);
        // Byte 73 marks the first send, byte 32 marks later sends, and byte 79 marks the receive
        // requests.
        p.Buffer.put((byte) 73);

        p.Buffer.position(hrdhandle + 4);
        p.Buffer.putInt(col_info_sz);

        int offsetPtr = hrdhandle + 8;
        int currentSent = 0;
        p.Buffer.putInt(currentSent);

        int partSizePtr = offsetPtr + 4;
        p.Buffer.putInt(0);

        int errorPtr = partSizePtr + 4;
        p.Buffer.putInt(0);

        int replySizePtr = errorPtr + 4;
        p.Buffer.putInt(0);

        int handlePtr = replySizePtr + 4;
        p.Buffer.putLong(mmgHandle);

        //fill up col_info message to byte[]
        byte[] b = new byte[col_info_sz];
        ByteBuffer colbytes = ByteBuffer.wrap(b);
        colbytes.order(java.nio.ByteOrder.LITTLE_ENDIAN);
        col2bytes(udtcols, colbytes, 0, col_info_sz, b);


        int bytesRemain = col_info_sz;
        // Each pass copies the next part into the data region, issues opcode 59, checks the error
        // slot, and moves the offset forward.
        while ( bytesRemain > 0 )
        {
            int minSize = Math.min(bytesRemain, msgAccepted);

            p.Buffer.position(partSizePtr);
            p.Buffer.putInt(minSize);

            p.Buffer.position(mmgHandle);
            p.Buffer.put(b,currentSent,minSize);

            //request handshake
            fnc.shrequest(2, (short) 59, hrdhandle);

            p.Buffer.position(errorPtr);
            int error = p.Buffer.getInt();
            if (error != 0)
            {
                fnc.shfree(mmgHandle);
                fnc.shfree(hrdhandle);
                throw new SQLException("TblOpGetBaseInfo", "shrequest: (" + error + ")");
            }

            currentSent += minSize;
            p.Buffer.position(offsetPtr);
            p.Buffer.putInt(currentSent);
            bytesRemain -= minSize;

            p.Buffer.position(hrdhandle);
            p.Buffer.put((byte) 32);
        }

        //now try to get base info
        p.Buffer.position(replySizePtr);
        // The reply size reported by the last send request sets how many bytes are fetched back. A
        // size of zero skips the receive loop and ends in a null return.
        int info_sz = (int) p.Buffer.getLong();

        b = new byte[info_sz];

        UDTBaseInfo[] udtinfos = new UDTBaseInfo[udtcols.length];

        // The data region is reallocated for the reply only when the reply is larger and the
        // earlier region was smaller than what shmavail reported. The new handle is written into
        // the control block.
        if(info_sz > msgAccepted && msgAccepted < msgAvail)
        {
            fnc.shfree(mmgHandle);
            msgAccepted = Math.min(
                    fnc.shmavail(info_sz + ptrsz) - ptrsz, info_sz);
            mmgHandle = fnc.shmalloc(msgAccepted);
            p.Buffer.position(handlePtr);
            p.Buffer.putLong(mmgHandle);
        }

        // The control block is switched to receive mode, and the offset slot is reset to 0 below.
        p.Buffer.position(hrdhandle);
        p.Buffer.put((byte) 79);

        int currentReceived = 0;
        p.Buffer.position(offsetPtr);
        p.Buffer.putInt(currentReceived);
        bytesRemain = info_sz;
        while ( bytesRemain > 0 )
        {
            int partSize = Math.min(bytesRemain, msgAccepted);

            p.Buffer.position(partSizePtr);
            p.Buffer.putInt(partSize);

            //request handshake
            fnc.shrequest(2, (short) 59, hrdhandle);

            // The part is copied out before the error slot is checked. A nonzero error frees both
            // regions and throws.
            p.Buffer.position(mmgHandle);
            p.Buffer.get(b,currentReceived,partSize);

            p.Buffer.position(errorPtr);
            int error = p.Buffer.getInt();
            if (error != 0)
            {
                fnc.shfree(mmgHandle);
                fnc.shfree(hrdhandle);
                throw new SQLException("TblOpGetBaseInfo", "shrequest: (" + error + ")");

            }

            currentReceived += partSize;
            p.Buffer.position(offsetPtr);
            p.Buffer.putInt(currentReceived);
            bytesRemain -= partSize;
        }

        fnc.shfree(mmgHandle);
        fnc.shfree(hrdhandle);

        // The null return comes after both regions are freed. The array allocated above is not
        // returned.
        if(info_sz == 0)
            return null;

        colbytes = ByteBuffer.wrap(b);
        colbytes.order(java.nio.ByteOrder.LITTLE_ENDIAN);
        for(int i = 0; i< udtcols.length; i++)
        {
            // Entries are read at a fixed 2200-byte stride, one per input column, so the reply
            // must hold udtcols.length * 2200 bytes.
            udtinfos[i] = new UDTBaseInfo(colbytes, i * UDTBASEINFOSIZE);
        }

        return udtinfos;
    }

    /** Sets up the current table operator to run solo without any
     * co-group.
     */
    public void disableCoGroup(){
      // Issues opcode 65 with handle 0. No shared region is allocated or freed.
      fnc.shrequest(2,(short) 65,0);
    }
    public void disableProjectionRewrite(boolean disable) throws SQLException {
      if(com.pribedex.fnc.UDFParmPassMem.CPlatform != 2)
          throw new SQLException("disableProjectionRewrite",
                  "This method is only supported on Linux 64-bit platform.");
      com.pribedex.fnc.UDFParmPassMem p = fnc.getUdf();
      int hdl =  fnc.shmalloc(4);
      // The flag is sent as the int 1 or 0 on opcode 66.
      int disabled = 0;
      if(disable)
        disabled = 1;
      p.Buffer.position(hdl);
      p.Buffer.putInt(disabled);
      fnc.shrequest(2, (short) 66, hdl);
      fnc.shfree(hdl);
    }

    /**
     * Returns the current session database name.
     *
     */
    public String getCurrentSessionDatabase() throws SQLException
    {
        if (com.pribedex.fnc.UDFParmPassMem.CPlatform != 2)
        {
            throw new SQLException("getCurrentSessionDatabase",
                                   "This method is only supported on Linux 64-bit platform.");
        }

        com.pribedex.fnc.UDFParmPassMem p = fnc.getUdf();
        // The host writes a 4-byte length followed by the name bytes into a 516-byte region on
        // opcode 67.
        int hrdhandle = fnc.shmalloc(516);
        fnc.shrequest(2, (short) 67, hrdhandle);
        p.Buffer.position(hrdhandle);
        // The length read here sets how many bytes are copied out, starting right after the length
        // int.
        int currentddlsize = p.Buffer.getInt();
        byte[] b = new byte[currentddlsize];
        p.Buffer.get(b, 0, currentddlsize);
        fnc.shfree(hrdhandle);
        // If decoding throws, the trace is printed and null is returned.
        String ddl = null;
        try
        {
            ddl = new String(b, java.nio.charset.Charset.forName("UTF8"));
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return ddl;
    }

    /** Returns the internal table operator ID for the current table operator
     * call.
     *
     * @return The internal table operator ID for the current table operator 
     *         call.
     **/

    public short getUniqTblOpID () {
        return fnc.FNC_TblOpGetUniqID_V();
    }

    /**
     * Returns transaction mode
     *
     */
    public byte getTxnMode()
    {
        return fnc.FNC_GetTxnMode_V();
    }

    /**
     * Returns the IPGTW Port setting.
     *
     */
    public int getIpgtwPort()
    {
        return fnc.FNC_GetIpgtwPort_V();
    }

    /**
     * Returns the IPGTW Address setting.
     *
     */
    public String getIpgtwAddr()
    {
        return fnc.FNC_GetIpgtwAddr_V();
    }

    /**
     * Returns the Socket Timeout setting.
     *
     */
    public short getSocketTimeout() throws SQLException
    {
        return fnc.FNC_GetSocketTimeout_V();
    }

    /**
     * Returns the query identifier of the current query.
     *
     * @return A 2-element long array: the first element is read as an unsigned 32-bit value,
     *         the second as a signed 32-bit value.
     *
     */
    public long[] getQueryID() throws SQLException
    {
        if(com.pribedex.fnc.UDFParmPassMem.CPlatform != 2)
            throw new SQLException("getQueryID",
                    "This method is only supported on Linux 64-bit platform.");

        com.pribedex.fnc.UDFParmPassMem p = fnc.getUdf();
        int hrdhandle = fnc.shmalloc(8);
        fnc.shrequest(2, (short) 68, hrdhandle);

        long[] queryid = new long[2];
        p.Buffer.position(hrdhandle);
        // Masking keeps the first int as unsigned: a raw -1 becomes 4294967295. The second int is
        // sign-extended, so -1 stays -1.
        queryid[0] = p.Buffer.getInt() & 0xffffffffl;
        queryid[1] = p.Buffer.getInt();
        fnc.shfree(hrdhandle);
        return queryid;
    }

    /**
     * Sets the query status of the current query of the table operator.
     *
     * @param status query status
     *
     */
    public void setLQStatus(QueryStatus status) throws SQLException
    {
        if(com.pribedex.fnc.UDFParmPassMem.CPlatform != 2)
            throw new SQLException("getQueryID",
                    "This method is only supported on Linux 64-bit platform.");

        com.pribedex.fnc.UDFParmPassMem p = fnc.getUdf();
        int hrdhandle = fnc.shmalloc(4);
        // The enum's integer is sent as a 4-byte int on opcode 69.
        int s = status.getValue();
        p.Buffer.position(hrdhandle);
        p.Buffer.putInt(s);
        fnc.shrequest(2, (short) 69, hrdhandle);
        fnc.shfree(hrdhandle);
    }

    /**
     * Sets the host id, session number, request number and record key of the request.
     *
     */
    public void setRQIdent(
            short hostId, int sessionNumber, int rqSN, long recKey)
            throws SQLException
    {
        if(com.pribedex.fnc.UDFParmPassMem.CPlatform != 2)
            throw new SQLException("getQueryID",
                    "This method is only supported on Linux 64-bit platform.");

        com.pribedex.fnc.UDFParmPassMem p = fnc.getUdf();
        // Layout: record key as a long at 0, then host id widened to an int, session number and
        // request number, filling 20 of the 24 bytes, sent on opcode 70.
        int hrdhandle = fnc.shmalloc(24);
        p.Buffer.position(hrdhandle);
        p.Buffer.putLong(recKey);
        p.Buffer.putInt(hostId);
        p.Buffer.putInt(sessionNumber);
        p.Buffer.putInt(rqSN);
        fnc.shrequest(2, (short) 70, hrdhandle);
        fnc.shfree(hrdhandle);
    }

    /**
     * Sets the logon source, query band and the RSPC counters of the request.
     *
     */
    public void setRQIdent1600(String LogonSource, String QueryBandData,
                               int RSPCAbortCounter, int RSPCRetryCount,
                               short IsPIQuery, int RSPCTotalExecTime,
                               int RSPCNoOfHosts, long RSPCNoOfRows)
            throws SQLException
    {
        if(com.pribedex.fnc.UDFParmPassMem.CPlatform != 2)
            throw new SQLException("getQueryID",
                    "This method is only supported on Linux 64-bit platform.");

    // Two 513-byte slots for the logon source and query band, each written as default-charset
    // bytes followed by a NUL.
    int WideVarSize  = 513 * 2;
    // The fixed fields written below take 8 + 4 + 4 + 2 + 4 + 4 = 26 bytes, which is 18 + CLongSz
    // when CLongSz is 8. The whole region is then 1052 bytes.
    int FixeddatSize = 18 + com.pribedex.fnc.UDFParmPassMem.CLongSz;
        int size = WideVarSize + FixeddatSize;

        com.pribedex.fnc.UDFParmPassMem p = fnc.getUdf();
        int hrdhandle = fnc.shmalloc(size);
        int ptr = hrdhandle;

        p.Buffer.position(ptr);

        // Each string starts at the beginning of its own slot, because the position is reset to
        // the next slot after each put.
        String LogOn = LogonSource +'\000';
        p.Buffer.put(LogOn.getBytes());
        ptr += WideVarSize/2;

        p.Buffer.position(ptr);
        String QryBand = QueryBandData +'\000';
        p.Buffer.put(QryBand.getBytes());
        ptr += WideVarSize/2;
        p.Buffer.position(ptr);

        // The row count comes first after the strings, followed by the abort and retry counters,
        // the 2-byte flag, total execution time and host count, sent on opcode 77.
        p.Buffer.putLong(RSPCNoOfRows);
        ptr += 8;

        p.Buffer.position(ptr);
        p.Buffer.putInt(RSPCAbortCounter);
        ptr += 4;

        p.Buffer.position(ptr);
        p.Buffer.putInt(RSPCRetryCount);
        ptr += 4;

        p.Buffer.position(ptr);
        p.Buffer.putShort(IsPIQuery);
        ptr += 2;

        p.Buffer.position(ptr);
        p.Buffer.putInt(RSPCTotalExecTime);
        ptr += 4;

        p.Buffer.position(ptr);
        p.Buffer.putInt(RSPCNoOfHosts);
        ptr += 4;

        fnc.shrequest(2, (short) 77, hrdhandle);
        fnc.shfree(hrdhandle);

    }

    /**
     * Reads a session-attribute text from the host on opcode 80 and decodes it as UTF-8. If
     * decoding throws, the trace is printed and null is returned.
     */
    public String getDBSSessionAttrInfo () throws SQLException{
        int BUFFER_LENGTH = 32000;
        int dwlen = 0;
        com.pribedex.fnc.UDFParmPassMem p = fnc.getUdf();
        int CPointer_Sz =  com.pribedex.fnc.UDFParmPassMem.CPointerSz;
        // A 4-byte length, a pointer-sized slot, the 32000-byte text area and 4 more bytes.
        int alloc_size = 4 + CPointer_Sz + BUFFER_LENGTH +4;
        int hrdhandle=0;
        hrdhandle = fnc.shmalloc(alloc_size);
        fnc.shrequest(2, (short) 80, hrdhandle);
        p.Buffer.position(hrdhandle);
        dwlen = p.Buffer.getInt();
        // The text starts after the length, the pointer slot and one more int. With 8-byte
        // pointers that is offset 16 from the handle.
        int textptr  = hrdhandle + 4 +CPointer_Sz+ 4 ;
        p.Buffer.position(textptr);
        byte[] b = new byte[dwlen];
        p.Buffer.get(b, 0, dwlen);
        fnc.shfree(hrdhandle);
        // The length read from offset 0 decides how many bytes are copied from the text area.
        String out = null;
        try {
            out = new String(b, java.nio.charset.Charset.forName("UTF8"));
        } catch (Exception e ) {
            e.printStackTrace();
        }
        return out;
    }
}
