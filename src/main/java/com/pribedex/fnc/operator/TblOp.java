package com.pribedex.fnc.operator;

import com.pribedex.fnc.Abort;
import com.pribedex.fnc.Application;
import com.pribedex.fnc.ArgType;
import com.pribedex.fnc.FNCSecInt;
import com.pribedex.fnc.Semaphore;
import com.pribedex.fnc.ServerThread;
import com.pribedex.fnc.TeradataSqlException;
import com.pribedex.fnc.TeradataType;
import com.pribedex.fnc.UDFArg_t;
import com.pribedex.fnc.UDFParmPassMem;
import com.pribedex.fnc.Validate;
import com.pribedex.fnc.data.DataType;
import com.pribedex.fnc.data.TArray;
import com.pribedex.fnc.data.TPeriod;
import com.pribedex.fnc.data.TUdt;
import com.pribedex.fnc.data.TypeFactory;
import com.pribedex.fnc.diagnostics.EAHRequest;
import com.pribedex.fnc.runtime.Meta;
import com.pribedex.fnc.runtime.RuntimeContract;
import com.pribedex.fnc.runtime.SingleInputStreamMeta;
import com.pribedex.fnc.runtime.TblOpMetaData;
import com.pribedex.fnc.runtime.UDTBaseInfo;
import com.pribedex.fnc.value.ArrayValue;
import com.pribedex.fnc.value.BlobValue;
import com.pribedex.fnc.value.ClobValue;
import com.pribedex.fnc.value.StructValue;
import com.pribedex.fnc.value.Value;
import com.pribedex.session.Session;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Array;
import java.sql.SQLException;
import java.sql.Struct;
import java.text.MessageFormat;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * TblOp controls data transfer between server and client.
 * For table operator execution,
 * - TblOp reads N input streams and writes one output stream
 * - After initialization, execute UDF and data transfer
 *
 */
public class TblOp extends TblOpBase implements Application {
    
    /**
     * Class-wide logger; IOException causes inside the read callbacks are logged here before being
     * rethrown as SQL errors.
     */
    private static final Logger log = LoggerFactory.getLogger(TblOp.class);
    
    /**
     * TblOp constructor
     * 
     * @param udf entry point for running in server or diagnostic mode
     * @param semaphore
     * @param serverMode
     * @param metadata
     * @throws IOException
     */
    public TblOp(UDFParmPassMem udf, Semaphore semaphore, boolean serverMode, TblOpMetaData metadata) throws IOException {
        super(udf, semaphore, serverMode, metadata);   
    }
    
    /**
     * TblOp executes UDF with multiple input resultsets and one output resultset
     */
    public void execute(final Session session) {
        
        Exception exc = null;
        EAHRequest request = null;
        // Stays -1 when udf is null, so the finally block never stops a diagnostics run that was
        // never started.
        byte appCat = -1;
        
        if (udf != null) {
            appCat = udf.getAppCat();
            // application category 8 runs with diagnostics
            if (appCat == 8) {
                request = new EAHRequest ();
                request.set_phase((byte) 1);

                startDiagnostics(request);
            }
        }
        // The total timer is stopped in the finally block, so it covers every exit path, including
        // abort and errors.
        total.start();
        try {
            initialize();
            ServerSession sess = (ServerSession) session;
            Method method = sess.method;
            
            // One InputResultSet is built per input stream; the stream index i is also the index
            // into inp, inbuffer and inputOffset.
            int incount = metadata.InputInfoData.getIncount();
            final InputResultSet[] inp = new InputResultSet[incount];
            
            SingleInputStreamMeta[] inStreamMetas = metadata.InputInfoData.getStreamsMeta();
            
            for (int i = 0; i < incount; i++) {
                Meta metaInfo = inStreamMetas[i].getColDefMeta();
                final DataType[] dt = inStreamMetas[i].getTypeClass();
                // Each callback receives the stream index again as a parameter and works on
                // TblOp.this.inp, not on the local array being filled here.
                inp[i] = new InputResultSet(i, metaInfo.types, new ReadRecord() {

                    public boolean next(Value[] values, int i, Value types[]) throws SQLException {
                        try {
                            //mark the partition stream as opened for cogroup
                            if (outp.needcogroup && TblOp.this.inp[i].isPart) {
                                TblOp.this.inp[i].ispartitionopened = true;
                            }
                            //Close any read lobs 
                            ServerThread.closeReadLobs();
                            // Clearing neverRead lets the rerun check after the UDF returns see
                            // that this stream was actually consumed.
                            TblOp.this.inp[i].neverRead = false;
                            //If stale is set, it can mean either, we have read all rows within a partition
                            //or there are no rows within the partition. The stale row is returned
                            //from the context of previous partition. We have to exchange the server 
                            //to repopulate the stream buffers.
                            if(TblOp.this.inp[i].stale) {
                                //exchange with the server and populate the stream buffers for the next available partition.
                                while(!TblOp.this.readRow(values, i, dt, types));
                                TblOp.this.inp[i].stale = false;
                            }
                            return TblOp.this.readRow(values, i, dt, types);
                        } catch (com.pribedex.fnc.SemaphoreError e) {
                            // SemaphoreError and IOException carry no detail to the UDF; only
                            // IllegalArgumentException passes its message through.
                            throw new TeradataSqlException("ERROR", "internal error, ");
                        } catch (IOException e) {
                            log.error("", e);
                            throw new TeradataSqlException("ERROR", "internal error, ");
                        } catch (IllegalArgumentException e) {
                            throw new TeradataSqlException("ERROR", e.getMessage());
                        }
                    }
                    // Indicator-mode variant: the row is copied as raw bytes into b at offset, and
                    // its length is returned in pars[0].
                    public boolean next(Value[] values, int i, byte[] b, int offset, int[] pars) throws SQLException {
                        try {
                            //mark the partition stream as opened for cogroup
                            if (outp.needcogroup && TblOp.this.inp[i].isPart) {
                                TblOp.this.inp[i].ispartitionopened = true;
                            }
                            //Close any read lobs
                            ServerThread.closeReadLobs();
                            TblOp.this.inp[i].neverRead = false;
                            //If stale is set, it can mean either, we have read all rows within a partition
                            //or there are no rows within the partition. The stale row is returned
                            //from the context of previous partition. We have to exchange the server
                            //to repopulate the stream buffers.
                            if(TblOp.this.inp[i].stale) {
                                //exchange with the server and populate the stream buffers for the next available partition.
                                while(!TblOp.this.readIndicRow(values, i, b, offset, pars));
                                TblOp.this.inp[i].stale = false;
                            }
                            return TblOp.this.readIndicRow(values, i, b, offset, pars);
                        } catch (com.pribedex.fnc.SemaphoreError e) {
                            throw new TeradataSqlException("ERROR", "internal error, ");
                        } catch (IOException e) {
                            log.error("", e);
                            throw new TeradataSqlException("ERROR", "internal error, ");
                        } catch (IllegalArgumentException e) {
                            throw new TeradataSqlException("ERROR", e.getMessage());
                        }
                    }
                    // Block variant: it packs as many whole rows as fit into b from offset onward,
                    // and carries over any row that does not fit.
                    public boolean nextBlock(Value[] values, int i, byte[] b, int offset, int[] pars) throws SQLException {
                        try {
                            //mark the partition stream as opened for cogroup
                            if (outp.needcogroup && TblOp.this.inp[i].isPart) {
                                TblOp.this.inp[i].ispartitionopened = true;
                            }
                            //Close any read lobs
                            ServerThread.closeReadLobs();
                            TblOp.this.inp[i].neverRead = false;
                            //If stale is set, it can mean either, we have read all rows within a partition
                            //or there are no rows within the partition. The stale row is returned
                            //from the context of previous partition. We have to exchange the server
                            //to repopulate the stream buffers.
                            if(TblOp.this.inp[i].stale) {
                                //exchange with the server and populate the stream buffers for the next available partition.
                                while(!TblOp.this.readIndicRowBlock(values, i, b, offset, pars));
                                TblOp.this.inp[i].stale = false;
                            }
                            return TblOp.this.readIndicRowBlock(values, i, b, offset, pars);
                        } catch (com.pribedex.fnc.SemaphoreError e) {
                            throw new TeradataSqlException("ERROR", "internal error, ");
                        } catch (IOException e) {
                            log.error("", e);
                            throw new TeradataSqlException("ERROR", "internal error, ");
                        } catch (IllegalArgumentException e) {
                            throw new TeradataSqlException("ERROR", e.getMessage());
                        }
                    }

                    // Rewinds stream i through reOpen; it is the only callback that does not touch
                    // the cogroup or stale flags.
                    public boolean first(int i) throws SQLException {
                        try {
                            return TblOp.this.reOpen(i);
                        } catch (com.pribedex.fnc.SemaphoreError e) {
                            throw new TeradataSqlException("ERROR", "internal error, ");
                        } catch (IOException e) {
                            log.error("", e);
                            throw new TeradataSqlException("ERROR", "internal error, ");
                        } catch (IllegalArgumentException e) {
                            throw new TeradataSqlException("ERROR", e.getMessage());
                        }
                    }
                }, metaInfo.names);
            }
            Meta metaInfo = metadata.InputInfoData.getOutColMeta();
            final DataType[] outdt = metadata.InputInfoData.getOutputDataTypes();
            // A single output stream. Each row written closes its write LOBs right after, so LOB
            // handles never outlive a row.
            OutputResultSet out = new OutputResultSet(metaInfo.types,new WriteRecord() {
                public void insertRow(Value[] values) throws TeradataSqlException {
                    try {
                        TblOp.this.writeRow(values, outdt);
                        ServerThread.closeWriteLobs();
                    } catch (com.pribedex.fnc.SemaphoreError e) {
                        throw new TeradataSqlException("ERROR", "internal error, ");
                    } catch (UnsupportedEncodingException e) {
                        throw new TeradataSqlException("", "internal error, ");
                    } catch (IOException e) {
                        throw new TeradataSqlException("", "internal error, ");
                    } catch (IllegalArgumentException e) {
                        throw new TeradataSqlException("ERROR", e.getMessage());
                    } catch (Exception e) {
                        throw new TeradataSqlException("", e.getMessage());
                    }
                }
                public void insertRow(byte[] values, int offset, int length) throws TeradataSqlException {
                    try {
                        TblOp.this.writeIndicRow(values, offset, length);
                        ServerThread.closeWriteLobs();
                    } catch (com.pribedex.fnc.SemaphoreError e) {
                        throw new TeradataSqlException("ERROR", "internal error, ");
                    } catch (UnsupportedEncodingException e) {
                        throw new TeradataSqlException("", "internal error, ");
                    } catch (IOException e) {
                        throw new TeradataSqlException("", "internal error, ");
                    } catch (IllegalArgumentException e) {
                        throw new TeradataSqlException("ERROR", e.getMessage());
                    }
                }
            }, metaInfo.names);
            
            // Column indexes in metaData are 1-based, while metaInfo.types is 0-based; this is why
            // i - 1 is used below.
            for (int i = 1; i < out.metaData.getColumnCount() + 1; i++) {
                TeradataType ttype = TeradataType.get(out.metaData.getTeradataColumnType(i));
                // Each LOB-like output column adds to outLOBCnt. writeRow expects exactly this
                // many OIDs back from the LOB wrap-up on every row.
                if ((ttype == TeradataType.CLOB_REFERENCE_DT) || 
                    (ttype == TeradataType.BLOB_REFERENCE_DT) || 
                    (ttype == TeradataType.XML_DT) ||
                    (ttype == TeradataType.ST_GEOMETRY_DT) || 
                    (ttype == TeradataType.DATASET_AVRO_DT) || 
                    (ttype == TeradataType.DATASET_CSV_DT) || 
                    (ttype == TeradataType.JSON_DT)) {

                    outLOBPresent = true;
                    outLOBCnt++;
                }
                // A UDT column whose transform type is a CLOB or BLOB reference counts as a LOB
                // column too.
                if (ttype == TeradataType.UDT_DT) {
                    UDTBaseInfo udtBaseInfo = metaInfo.types[i - 1].getUdtBaseInfo();
                    if (udtBaseInfo != null) {
                        TeradataType transformType = udtBaseInfo.getTransformType();
                        if ((transformType == TeradataType.CLOB_REFERENCE_DT)
                                || (transformType == TeradataType.BLOB_REFERENCE_DT)) {
                            outLOBPresent = true;
                            outLOBCnt++;
                        }
                    }
                }
            }

            // Slot 0 holds the runtime contract. Slots 1 and 2 are overwritten with the input and
            // output result sets before the UDF is invoked reflectively.
            Object[] runtimeParms = ((ServerSession) session).values;
            RuntimeContract runtimeContractObject = (RuntimeContract) runtimeParms[0];
            boolean firstTime = false;
            
            OutputResultSet[] oc = new OutputResultSet[1];
            oc[0] = out;
            
            runtimeParms[1] = inp;
            runtimeParms[2] = oc;

            ServerThread.startLobWatch();
            // The UDF is invoked once per partition group. The loop repeats while some partition
            // stream still has unread rows.
            do {
                /*-----------------
                 * run the UDF
                 */
                for (int i = 0; i < incount; i++) {
                    // The end-of-partition flags are reset before each call, so eop reflects only
                    // what this invocation saw.
                    if(TblOp.this.inp[i].isPart) {
                        TblOp.this.inp[i].eop = false;
                        TblOp.this.inp[i].FirstPart_eop = false;
                    }
                }
                method.invoke(((ServerSession) session).Obj, runtimeParms);

                for (int i = 0; i < incount; i++) {
                    // A partition stream that reached end of partition with rows still buffered is
                    // marked stale. The next read must then first skip past the pending row of the
                    // previous partition.
                    if(TblOp.this.inp[i].isPart && TblOp.this.inp[i].eop && TblOp.this.inp[i].count != 0) {
                        TblOp.this.inp[i].stale = true;
                    }
                }
                //For CoGroup, the condition boils down to: there is rows in any partition, in any stream
                //that needs to be processed. There is no other criteria at this point.
                firstTime = false;
                // Rerun when any partition stream has buffered rows and was read at least once.
                // Under cogroup, suppressed streams are excluded.
                for (int i = 0; i < incount; i++) {
                    if(outp.needcogroup) {
                        if(TblOp.this.inp[i].isPart && !TblOp.this.inp[i].suppressed 
                                && TblOp.this.inp[i].count > 0 && !TblOp.this.inp[i].neverRead) {
                            firstTime = true;
                            break;
                        }
                    } else {
                    if ((TblOp.this.inp[i].isPart && TblOp.this.inp[i].count > 0 && !TblOp.this.inp[i].neverRead)) {
                            firstTime = true;
                            break;
                        }
                    }
                }

                // Dimension streams are rewound before the next invocation, so every partition
                // sees the full dimension data again.
                if (!outp.needcogroup && firstTime) {
                    /*----------------------------------------------
                     * If rows remain, reset the input data stream.
                     *---------------------------------------------*/
                    for (int i = 0; i < incount; ++i) {
                        if (TblOp.this.inp[i].isDimension) {
                            if (!outp.bufferRefill) {
                                // A large dimension table has been refilled from the server, so
                                // the rewind resets the server-side row id and EOF slots and asks
                                // the server for a reopen.
                                if (TblOp.this.inp[i].largeDimTbl) {
                                    /*--- reset the data stream and request a reopen from the server ---*/
                                    TblOp.this.inp[i].sequence = 0;
                                    TblOp.this.inp[i].isReOpen = true;
                                    write(inbuffer[i].OFFSET_IN_ROWID, 0);
                                    writeBool(inbuffer[i].OFFSET_READEOF, false);
                                    writeBool(inbuffer[i].OFFSET_ISREOPEN, true);
                                } else {
                                    /*--- reset the data stream in process ---*/
                                    TblOp.this.inp[i].isReOpen = true;
                                    writeBool(inbuffer[i].OFFSET_ISREOPEN, true);
                                    // A small dimension table fits in the buffer: the pointers
                                    // move back to the stream start, and the saved row and byte
                                    // counts are restored.
                                    TblOp.this.inp[i].produce = inputOffset[i] + TblOp.this.START;
                                    TblOp.this.inp[i].consume = inputOffset[i] + TblOp.this.START;
                                    TblOp.this.inp[i].sequence = 0;
                                    TblOp.this.inp[i].count = TblOp.this.inp[i].saved_in_count;
                                    TblOp.this.inp[i].totalbytesize = TblOp.this.inp[i].saved_in_data_bytes;
                                }
                            }
                        }
                    }
                }
            } while (firstTime);

            // Under cogroup, output EOF is set only if every partition stream reached EOF and none
            // was suppressed. With no partition streams at all, it is true.
            if (outp.needcogroup) {
                firstTime = true;
                for (int i = 0; i < incount; i++) {
                    if(TblOp.this.inp[i].isPart) {
                        //For CoGroup, the criteria to determine EndOfStream of output 
                        //is that EndOfStream of input is reached for all input streams
                        if(!TblOp.this.inp[i].suppressed) {
                            firstTime = firstTime && TblOp.this.inp[i].eof;
                        } else {
                            firstTime = false;
                            break;
                        }
                    }
                }
                if(firstTime) {
                    outp.eof = true;
                } else{
                    outp.eof = false;
                }
            } else {
                outp.eof = true;
            }  
            updateBefore();
        } catch (Abort e) {
            exc = e;
            log.info("application terminated by abort signal from the server");
        } catch (InvocationTargetException ite) {
            exc = ite;
            // A security failure in the UDF is reported as 7810. SQL exceptions use 7825 when the
            // SQLSTATE is a 5-character 38xxx class, and 7827 otherwise.
            if (ite.getTargetException() instanceof SecurityException) {
                reportError("7810", createErrorMessage(ite, true).toString());
            } else if (ite.getTargetException() instanceof SQLException) {
                FNCSecInt fncSecInt = ServerThread.getThreadFNCSecInt();
                SQLException exception = (SQLException)ite.getTargetException();
                String sqlState = exception.getSQLState();
                String mText = exception.getMessage();
                
                if(sqlState != null && sqlState.length() == 5 && sqlState.startsWith("38"))
                    fncSecInt.FNC_TblOpErrorCodeSnd_t(7825, sqlState, mText);
                else
                    fncSecInt.FNC_TblOpErrorCodeSnd_t(7827, sqlState, mText);
            }
            else if (!(ite.getTargetException() instanceof SQLException) && ite.getTargetException() instanceof Exception){
                FNCSecInt fncSecInt = ServerThread.getThreadFNCSecInt();
                Exception exception = (Exception) ite.getTargetException();
                String mText = exception.getClass().getName();
                String sqlState = ""; 
                
                // Other checked or runtime exceptions send code 7828 with only the exception class
                // name. Note that the argument order here differs from the 7825 and 7827 calls.
                fncSecInt.FNC_TblOpErrorCodeSnd_t(7828, mText, sqlState);
            } else if (ite.getTargetException() instanceof Error) {
                reportError("7810", createErrorMessage(ite.getTargetException(), false).toString());
            }
        } catch (Exception e) {
            exc = e;
            log.error("", e);
            reportError("7810", createErrorMessage(e, true).toString());
        } finally {
            // Diagnostics were started only for app category 8, so they are stopped under the same
            // test.
            if (appCat == 8) {
                stopDiagnostics (exc, request);
            }
            ServerThread.stopLobWatch();
            // The transfer is closed here only without cogroup.
            if(!outp.needcogroup) {
               closeTransfer();
            }
            total.stop();
            report();
        }
    }

    /**
     * To convert the input byte[] array to Hex format.
     *
     * @param b byte[] to be converted to Hex format.
     */
    public static String toHexString(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < b.length; i++) {
            // Adding 0x100 forces three hex digits, and substring(1) keeps the low two, so every
            // byte prints with two digits. For example, 0x0A becomes "10a", which is cut to "0a".
            // A space follows every eighth byte.
            sb.append(Integer.toString((b[i] & 0xFF) + 0x100, 16).substring(1));
            if (i % 8 == 7) {
                sb.append(" ");
            }
        }
        return sb.toString();
    }
    /**
     * TblOp read row from server
     * @param values
     * @return true if the row is read successfully from server
     * @throws Abort
     * @throws com.pribedex.fnc.SemaphoreError
     * @throws IOException
     */
    public boolean readRow(Value[] values, int i, DataType[] dt, Value[] serializedValues) throws Abort, com.pribedex.fnc.SemaphoreError, IOException {
        if (abort) {
            throw new Abort();
        }
        
        // Size of the null bitmap in bytes, one bit per column rounded up. For example, 9 columns
        // give (9-1)/8+1 = 2 bytes.
        int nn = (values.length - 1) / 8 + 1;
        Validate.isTrue(values.length == values.length);
        
        //If end of partition is reached for a stream, when the data is exhausted,
        //we should return from here.
        if(outp.needcogroup && (this.inp[i].isPart) && (this.inp[i].FirstPart_eop) && (this.inp[i].count == 0)) {
            return false;
        } else if(this.inp[i].count == 0 && !this.inp[i].eof) {
            if (this.inp[i].totalbytesize != 0)
                throw new IllegalArgumentException("Invalid buffer state.");

            write(this.inbuffer[i].OFFSET_TRANSFER_MODE, INPUT_TRANSFER_MODE); // Op is TblOp (I)
            writeBool(OFFSET_CALLEDFROM_TBLOP_TRANSFERDATA, true);
            write(OFFSET_REFILLSTREAMNO, i);
            outp.bufferRefill = true;

            // Exchange
            exchange();
            // The stream is flagged as a large dimension table once it has needed a refill, so a
            // later rewind must ask the server to reopen it.
            outp.bufferRefill = false;
            this.inp[i].largeDimTbl = true;
            writeBool(OFFSET_CALLEDFROM_TBLOP_TRANSFERDATA, false);
            write(OFFSET_REFILLSTREAMNO, -1);
        }

        // After any refill, an empty buffer is valid only if the stream is at EOF.
        if (this.inp[i].count == 0 && this.inp[i].eof) {
            return false;
        } else if (this.inp[i].count == 0 && !this.inp[i].eof) {
            throw new IllegalArgumentException("Input resultset is empty but the stream is not closed.");
        }
        /*-------------------------------------------------------------------------
         * For cogroup, keep a partition stream open while its last row is pending.
         -------------------------------------------------------------------------*/
        if(outp.needcogroup && (this.inp[i].isPart) && (this.inp[i].eof)&& (this.inp[i].count == 1))
            this.inp[i].eof = false;

        /*-------------------------------------------------------------------------
         * Then if suppresed flag is set up, skip this partition.
         *------------------------------------------------------------------------*/
        if (outp.needcogroup && this.inp[i].suppressed)
            return false;

        read.start();
        this.buffer.position(this.inp[i].consume);

        // TBLOPSAMEPART and TBLOPNEWPART mark rows followed by 4 pad bytes,
        // TBLOPNEWROW marks a plain row
        int sentinel = this.buffer.getInt();
        int totalEopLen = 0;
        // The two padded sentinels carry 4 extra bytes, which is why totalEopLen is 4. The
        // TBLOPNEWPART sentinel seen while eop is set marks the start of the next partition.
        if (sentinel == TBLOPSAMEPART
                || sentinel == TBLOPNEWPART) {
            if ((sentinel == TBLOPNEWPART) && this.inp[i].eop == true) {
                this.inp[i].eop = false;
                //This flag is set to true only during the very first invocation for the very first partition.
                //Setting it again during the read of subsequent partition's very first (end of partition) row.
                this.inp[i].FirstPart_eop = true;
                // Under cogroup, the partition-boundary row is consumed here and its values are
                // overwritten, but the call still reports no row. Without cogroup, consume is left
                // as is, so the same row is read again next time.
                if (outp.needcogroup) {
                    /*---------------------
                     * end of partition.
                     *---------------------*/
                    int eopLen = 4;

                    // Skips the 4 pad bytes plus the row id, flags and transaction-info fields,
                    // which total 12 bytes.
                    byte[] eopTemp = new byte[12];
                    buffer.get(eopTemp);

                    int rowlen = this.buffer.getInt() - 8;

                    byte[] nullbitmapBytes = new byte[nn];
                    buffer.get(nullbitmapBytes);
                    BitArray nullbitmapInt = new BitArray(values.length, nullbitmapBytes);

                    for (int s = 0; s < values.length; s++) {
                        if (nullbitmapInt.get(s)) {
                            values[s].setNull(true);

                        } else {
                            values[s].setNull(false);
                        }
                        values[s].read(buffer);
                    }
                    this.inp[i].consume = this.buffer.position();
                    this.inp[i].count--;
                    // The 16 header bytes are sentinel, row id, two shorts and length. The length
                    // field counts the row plus 8, so 8 is subtracted above.
                    this.inp[i].totalbytesize -= ROW_HEADER_SZ + rowlen + eopLen;
                    read.stop();
                }
                return false;
            } else {
                this.inp[i].eop = true;
                totalEopLen = 4;
                /*
                 * skip the pad bytes after the sentinel
                 */
                this.buffer.getInt();
            }
        } else if (sentinel != TBLOPNEWROW) {
            throw new IllegalArgumentException("Invalid row sentinal (" + sentinel + ") received.");
        }
        int rowId = this.buffer.getInt();
        // Row ids must arrive in strict sequence from 0. The counter is advanced even when the
        // check fails.
        if (rowId != this.inp[i].sequence++) {
            throw new IllegalArgumentException("expected rowid " + (this.inp[i].sequence - 1) + " actual rowid " + rowId);
        }
        this.buffer.getShort();
        this.buffer.getShort();
        int rowlen = this.buffer.getInt() - 8;
        log.debug("row size: {}", rowlen);
        byte[] nullbitmapBytes = new byte[nn];
        this.buffer.get(nullbitmapBytes);
        BitArray nullbitmapInt = new BitArray(values.length, nullbitmapBytes);

        for (int s = 0; s < values.length; s++) {
            if (nullbitmapInt.get(s)) {
                values[s].setNull(true);
            } else {
                values[s].setNull(false);
            }
            // Columns whose UDT, period or array transforms are off are read into serializedValues
            // when the stream carries serialized UDTs. Their object form is rebuilt from the
            // trailer after the row.
            boolean isSpecialSerializedUDT = false;
            if(dt[s] != null) {
                ArgType argType = dt[s].getTypeInfo().getType();
                UDFArg_t outArg = dt[s].getTypeInfo();
                UDTBaseInfo udtBase = dt[s].getTypeInfo().getUdtBaseInfo();
                if (argType == ArgType.PclUdt &&
                    outArg.getUdtTransformsOff()==true &&
                    (udtBase != null && udtBase.getUdtIndicator()==2)) {
                    isSpecialSerializedUDT = true;
                    } else if (argType == ArgType.PclPeriod &&
                        outArg.getPdtTransformsOff()==true) {
                    isSpecialSerializedUDT = true;
                    } else if (argType == ArgType.PclArray &&
                        outArg.getArrayTransformsOff()==true) {
                    isSpecialSerializedUDT = true;
                       }
                     }
            if(inp[i].hasSerializedUDTs && dt[s] != null && isSpecialSerializedUDT)
                 serializedValues[s].read(buffer);
            else 
                 values[s].read(buffer);
        }
        if (abort) {
            throw new Abort();
        }

        // Checks that the columns consumed exactly the length the server declared. For example,
        // with rowlen 20 and no pad, the new position must be consume + 36.
        if (this.inp[i].consume + rowlen + ROW_HEADER_SZ + totalEopLen != this.buffer.position()) {
            throw new IllegalArgumentException("Invalid row size received.");
        }
        this.inp[i].consume = this.buffer.position();
        this.inp[i].count--;
        this.inp[i].totalbytesize -= (rowlen + totalEopLen + ROW_HEADER_SZ);

        // check if we have serialized UDTs stored at the end of the data
        // treat new bytes count as last column and eat it up
        if(this.inp[i].hasSerializedUDTs) {
            int newBytesStartPos = this.buffer.position();
            int numBytes = this.buffer.getInt(newBytesStartPos);

            if(numBytes > 0) {
                byte[] udtBuffer = new byte[numBytes];
                this.buffer.position(newBytesStartPos);
                this.buffer.get(udtBuffer);
                this.inp[i].totalbytesize -= numBytes;

                // convert all transform off serialized udts to their object forms
                for(int s=0;s < values.length;s++) {
                    if(dt[s] != null && !values[s].isNull()) {
                        boolean isSpecialSerializedUDT = false;
                        ArgType argType = dt[s].getTypeInfo().getType();
                        UDFArg_t outArg = dt[s].getTypeInfo();
                        UDTBaseInfo udtBase = dt[s].getTypeInfo().getUdtBaseInfo();
                        if (argType == ArgType.PclUdt &&
                            outArg.getUdtTransformsOff()==true &&
                            (udtBase != null && udtBase.getUdtIndicator()==2)) {
                            isSpecialSerializedUDT = true;
                            } else if (argType == ArgType.PclPeriod &&
                                outArg.getPdtTransformsOff()==true) {
                            isSpecialSerializedUDT = true;
                            } else if (argType == ArgType.PclArray &&
                                outArg.getArrayTransformsOff()==true) {
                                isSpecialSerializedUDT = true;
                                }


                        if(isSpecialSerializedUDT) {
                            try {
                                // deserialize data out of udtBuffer
                                Object returnObj = TypeFactory.TblOpDeserializeUDTVal(s, dt[s], udtBuffer);
                                // A column that fails to deserialize is reported as an error
                                // instead of keeping the value read from the row.
                                values[s].updateObject(returnObj);
                            } catch (Exception e) {
                                throw new IllegalArgumentException("Cannot deserialize value for column " + s + ".", e);
                            }
                        }
                    }
                }
            }
            this.inp[i].consume = this.buffer.position();
        }
        read.stop();
        return true;
    }
    
    /**
     * Header-only reader: it checks the sentinel and row id and reports the payload length in
     * parcelSz[0] and the pad length in parcelSz[1]. The buffer is left at the payload for fillBuf
     * to copy.
     */
    private boolean readIndicRowV(Value[] values, int i, int parcelSz[]) throws Abort, com.pribedex.fnc.SemaphoreError, IOException {
        boolean isEOP = false;
        if (abort) {
            throw new Abort();
        }
        
        int nn = (values.length - 1) / 8 + 1;
        Validate.isTrue(values.length == values.length);
        
        //If end of partition is reached for a stream, when the data is exhausted,
        //we should return from here.
        if(outp.needcogroup && (this.inp[i].isPart) && (this.inp[i].FirstPart_eop) && (this.inp[i].count == 0)) {
            return false;
        } else if(this.inp[i].count == 0 && !this.inp[i].eof) {
            if (this.inp[i].totalbytesize != 0)
                throw new IllegalArgumentException("Invalid buffer state.");

            write(this.inbuffer[i].OFFSET_TRANSFER_MODE, INPUT_TRANSFER_MODE); // Op is TblOp (I)
            writeBool(OFFSET_CALLEDFROM_TBLOP_TRANSFERDATA, true);
            write(OFFSET_REFILLSTREAMNO, i);
            outp.bufferRefill = true;

            // Exchange
            exchange();
            outp.bufferRefill = false;
            this.inp[i].largeDimTbl = true;
            writeBool(OFFSET_CALLEDFROM_TBLOP_TRANSFERDATA, false);
            write(OFFSET_REFILLSTREAMNO, -1);
        }

        if (this.inp[i].count == 0 && this.inp[i].eof) {
            return false;
        } else if (this.inp[i].count == 0 && !this.inp[i].eof) {
            throw new IllegalArgumentException("Input resultset is empty but the stream is not closed.");
        }
        /*-------------------------------------------------------------------------
         * For cogroup, keep a partition stream open while its last row is pending.
         -------------------------------------------------------------------------*/
        if(outp.needcogroup && (this.inp[i].isPart) && (this.inp[i].eof)&& (this.inp[i].count == 1))
            this.inp[i].eof = false;

        /*-------------------------------------------------------------------------
         * Then if suppresed flag is set up, skip this partition.
         *------------------------------------------------------------------------*/
        if (outp.needcogroup && this.inp[i].suppressed)
            return false;

        read.start();
        this.buffer.position(this.inp[i].consume);

        // TBLOPSAMEPART and TBLOPNEWPART mark rows followed by 4 pad bytes,
        // TBLOPNEWROW marks a plain row
        int sentinel = this.buffer.getInt();
        if (sentinel == TBLOPSAMEPART
                || sentinel == TBLOPNEWPART) {
            if ((sentinel == TBLOPNEWPART) && this.inp[i].eop == true) {
                this.inp[i].eop = false;
                //This flag is set to true only during the very first invocation for the very first partition.
                //Setting it again during the read of subsequent partition's very first (end of partition) row.
                this.inp[i].FirstPart_eop = true;
                if (outp.needcogroup) {
                    /*---------------------
                     * end of partition.
                     *---------------------*/
                    int eopLen = 4;

                    byte[] eopTemp = new byte[12];
                    buffer.get(eopTemp);

                    int rowlen = this.buffer.getInt() - 8;

                    byte[] nullbitmapBytes = new byte[nn];
                    buffer.get(nullbitmapBytes);
                    BitArray nullbitmapInt = new BitArray(values.length, nullbitmapBytes);

                    for (int s = 0; s < values.length; s++) {
                        if (nullbitmapInt.get(s)) {
                            values[s].setNull(true);

                        } else {
                            values[s].setNull(false);
                        }
                        values[s].read(buffer);
                    }
                    this.inp[i].consume = this.buffer.position();
                    this.inp[i].count--;
                    this.inp[i].totalbytesize -= ROW_HEADER_SZ + rowlen + eopLen;
                    read.stop();
                }
                return false;
            } else {
                this.inp[i].eop = true;
                isEOP = true;
                /*
                 * skip the pad bytes after the sentinel
                 */
                this.buffer.getInt();
            }
        } else if (sentinel != TBLOPNEWROW) {
            throw new IllegalArgumentException("Invalid row sentinal (" + sentinel + ") received.");
        }
        int rowId = this.buffer.getInt();
        if (rowId != this.inp[i].sequence++) {
            throw new IllegalArgumentException("expected rowid " + (this.inp[i].sequence - 1) + " actual rowid " + rowId);
        }
        this.buffer.getShort();
        this.buffer.getShort();
        // parcelSz[0] is the length field minus 8; parcelSz[1] is 4 only for padded, row-bearing
        // sentinels.
        parcelSz[0] = this.buffer.getInt() - 8;
        parcelSz[1] = isEOP ? 4: 0;
        read.stop();
        return true;
    }
    
    /**
     * Fill the output buffer with row contents.
     * 
     * @param i input resultset index 
     * @param outBuf output buffer to fill 
     * @param offset offset in the buffer at which data is added
     * @return size of data added in the buffer
     * @throws Abort
     * @throws com.pribedex.fnc.SemaphoreError
     * @throws IOException
     */
    private int fillBuf(int i, byte[] outBuf, int offset) throws Abort, com.pribedex.fnc.SemaphoreError, IOException {
        int pos1 = offset;
        int rowlen = this.inp[i].parcelSizes[0];
        int lenAdded = this.inp[i].parcelSizes[0] + 2;
        // Only the low 16 bits of rowlen are stored, so the format assumes rows shorter than 65536
        // bytes.
        outBuf[pos1++] = (byte) (rowlen & 0xFF);
        outBuf[pos1++] = (byte) ((rowlen >> 8) & 0xFF);
        buffer.get(outBuf, pos1, this.inp[i].parcelSizes[0]);
        if (abort) {
            throw new Abort();
        }
        
        if (this.inp[i].consume + rowlen + ROW_HEADER_SZ + this.inp[i].parcelSizes[1] != buffer.position()) {
            throw new IllegalArgumentException("Invalid row size received.");
        }
        this.inp[i].consume = this.buffer.position();
        this.inp[i].count--;
        this.inp[i].totalbytesize -= (ROW_HEADER_SZ + rowlen + this.inp[i].parcelSizes[1]);
        return lenAdded;
    }
    
    /**
     * TblOp readIndicRow reads a single row from server
     * 
     * @param values
     * @param i
     * @param outBuf
     * @param offset
     * @param lenAdded
     * @throws Abort
     * @throws com.pribedex.fnc.SemaphoreError
     * @throws IOException
     */
    public boolean readIndicRow(Value[] values, int i, byte[] outBuf, int offset, int[] lenAdded) throws Abort, com.pribedex.fnc.SemaphoreError, IOException {
        
        // parcelSizes must already be allocated, since readIndicRowV writes the header sizes into
        // it.
        if (outBuf == null || this.inp[i].parcelSizes == null) {
            throw new IllegalArgumentException("Invalid indic output row buffer."); 
        }
        boolean ret = readIndicRowV(values, i, this.inp[i].parcelSizes);
        if(!ret)
            return ret;
        // row is already pulled in by readIndicRowV. fill outBuf
        lenAdded[0] = fillBuf(i, outBuf, offset);
        return ret;
    }
    
    /**
     * TblOp readIndicRow to read a block of rows from server depends on buffer size
     * 
     * @param values
     * @param i
     * @param outBuf
     * @param offset
     * @param lenAdded
     * @throws Abort
     * @throws com.pribedex.fnc.SemaphoreError
     * @throws IOException
     */
    public boolean readIndicRowBlock(Value[] values, int i, byte[] outBuf, int offset, int[] lenAdded) throws Abort, com.pribedex.fnc.SemaphoreError, IOException {
        
        // A row left over from the previous call is placed at offset, before any new rows.
        int len = outBuf.length - offset;
        boolean ret = false;
        int numRows = 0;
        if(this.inp[i].partialRow) {
            if (len < this.inp[i].tempBlockLen) {
                throw new IllegalArgumentException("User byte array is too small to transfer row.");
            }
            System.arraycopy(this.inp[i].tempBlock, 0, outBuf, offset, this.inp[i].tempBlockLen);
            lenAdded[0] += this.inp[i].tempBlockLen;
            len -= this.inp[i].tempBlockLen;
            offset += this.inp[i].tempBlockLen;
            this.inp[i].partialRow = false;
            this.inp[i].tempBlockLen = 0;
            numRows += 1;           
        }
        
        while(len > 0) {
            ret = readIndicRowV(values, i, this.inp[i].parcelSizes);
            if(!ret)
                break;
            numRows += 1;
            int sz = this.inp[i].parcelSizes[0] + 2;
            // A row is copied directly only if it is strictly smaller than the remaining space.
            // Otherwise it is parked in tempBlock and delivered on the next call.
            if (len > sz) {
                lenAdded[0] += fillBuf(i, outBuf, offset);
                len -= sz;
                offset += sz;
            } else {
                this.inp[i].tempBlockLen += fillBuf(i, this.inp[i].tempBlock, 0);
                this.inp[i].partialRow = true;
                // break out of the loop
                break;
            }
        }
        // The call returns true if at least one row was placed or parked in this call.
        if(!ret && numRows <= 0)
            return false;
        else
            return true;
    }


    /**
     * The buffer counts as full when the used bytes plus the pending entry would reach
     * outBufferSz, so an entry never runs right up to the limit.
     */
    private boolean outBufferFull(int fullBufferLimit) {
        return ((outp.produce - outp.start) + (fullBufferLimit)) >= outBufferSz;
    }

    private int outBufferPos(int lenWritten) {
        return outp.produce + lenWritten;
    }

    /**
     * TblOp write row to server
     * 
     * @param values
     * @throws Abort
     * @throws com.pribedex.fnc.SemaphoreError
     * @throws IOException
     * @throws TeradataSqlException
     * @throws Exception
     */
    public void writeRow(Value[] values, DataType[] dt) throws Abort, com.pribedex.fnc.SemaphoreError, IOException,
            TeradataSqlException, Exception {
        if (abort) {
            throw new Abort();
        }
        
        StructValue val = null;
        FNCSecInt fncSecInt = null;
        int numUDTs = 0;
        // Fixed 1000-byte scratch area for the serialized-UDT trailer.
        byte[] buf =  new byte[1000];
        int bufLen = 0;
        
        int incount = metadata.InputInfoData.getIncount();
        
        if (this.outLOBPresent) {
            fncSecInt = ServerThread.getThreadFNCSecInt();
        }

        int nn = (values.length - 1) / 8 + 1;
        BitArray a = new BitArray(values.length);
        
        for (int i = 0; i < values.length; i++) {
            a.set(i, values[i].isNull());
            // A null LOB column still has its locator set, because the wrap-up below expects
            // outLOBCnt entries.
            if (values[i].isNull() && ((values[i] instanceof ClobValue) || (values[i] instanceof BlobValue))) {
                fncSecInt.FNC_LobCol2Loc_V(0, i);
            }
            if (values[i] instanceof StructValue || values[i] instanceof ArrayValue) {
                numUDTs++;
                }
        }
        byte[] nb = a.toByteArray();
        
        if (this.outLOBPresent) {
            ArrayList<byte[]> oidList = new ArrayList<byte[]>();
            // OIDs are assigned in column order to the CLOB and BLOB values. The list must hold
            // exactly outLOBCnt entries.
            if (fncSecInt.FNCLobWrapupOutput(0, this.outLOBCnt, nb, oidList, false) != 0) {
                throw new IllegalArgumentException("FNCLobWrapupOutput failed for row.");
            }
            if (oidList.size() != (this.outLOBCnt)) {
                throw new IllegalArgumentException("FNCLobWrapupOutput OID count doesn't match the number of LOB columns.");
            }
            int i2 = 0;
            for (int i = 0; i < values.length; i++) {
                if (values[i] instanceof ClobValue) {
                    ((ClobValue) values[i]).setOID(oidList.get(i2++));
            } else if (values[i] instanceof BlobValue) {
                    ((BlobValue) values[i]).setOID(oidList.get(i2++));
                }
            }
        }

        if(numUDTs > 0) {
            int count = 0;
            int[] udtIndices = new int[numUDTs];
            Object[] udtObjs = new Object[numUDTs];

            for (int i = 0; i < values.length; i++) {
                if (values[i] instanceof StructValue || values[i] instanceof ArrayValue) {
                    udtIndices[count] = i;
                    udtObjs[count++] = values[i].getObject();
                }
            }
    
            if (count != numUDTs) throw new TeradataSqlException("ERROR", "Incorrect UDT count");
    
            // header: total size, UDT count, a reserved int, then an index/offset pair per UDT
            int origSize = 3 * 4;
            int numInts = 2*numUDTs;
            // The header is 12 bytes plus 8 per UDT. For example, 2 UDTs put the data at byte 12 +
            // 16 = 28.
            int udtBufOffset = origSize + (numInts) * 4;
            int[] startOffset = new int[1],len = new int[1];
            
            TypeFactory.getMemFromByteBuffer(buf, udtBufOffset, 0, startOffset, len);
            if (len[0] <= 0)
                throw new TeradataSqlException("ERROR", "Cannot serialize UDT");
    
            int i = 0;

            // placeholder for the total size, set after the UDTs are written
            TypeFactory.putInt(0, buf, i);
            i+=4;
    
            TypeFactory.putInt(numUDTs, buf, i);
            i+=4;
    
            TypeFactory.putInt(0, buf, i);
            i+=4;
    
            for(int j=0;j<numUDTs;j++) {
                TypeFactory.putInt(udtIndices[j], buf, i);
                i+=4;
                // Each pair's offset starts as -1 and is filled in by the serializer at
                // udtValOffset.
                TypeFactory.putInt(-1, buf, i);
                i+=4;
            }
    
            // copy udtBufs
            bufLen += len[0];
            for(int j=0;j < numUDTs;j++) {
                int index = udtIndices[j];
                int udtValOffset = origSize + (2*j+1) * 4;
                if(dt[index] instanceof TPeriod) {
                    int udtWrittenBytes = ((TPeriod)dt[index]).serializePeriod4TabOpTransformOff((Struct)udtObjs[j], buf, startOffset[0], startOffset, udtValOffset);
                    if(udtWrittenBytes == -1)
                        throw new Exception("Cannot serialize Period Value");
                    bufLen += udtWrittenBytes;
                } else if(dt[index] instanceof TUdt) {
                    int udtWrittenBytes = ((TUdt)dt[index]).serializeUDT4TabOpTransformOff((Struct)udtObjs[j], buf, startOffset[0], startOffset, udtValOffset);
                    if(udtWrittenBytes == -1)
                        throw new Exception("Cannot serialize UDT Value");
                    bufLen += udtWrittenBytes;
                } else if(dt[index] instanceof TArray) {
                    int udtWrittenBytes = ((TArray)dt[index]).serializeArray4TabOpTransformOff((Array)udtObjs[j], buf, startOffset[0], startOffset, udtValOffset);
                    if(udtWrittenBytes == -1)
                        throw new Exception("Cannot serialize Array Value");
                    bufLen += udtWrittenBytes;
                }
            }
            // update total size of buf
            TypeFactory.putInt(startOffset[0], buf, 0);

        }

        int datalength = nn;
        for (int i = 0; i < values.length; i++) {
            datalength += values[i].estimateSize();
        }
        
        // The 16 header bytes are sentinel, row id, two shorts and length, followed by the bitmap
        // and column data, plus the trailer.
        int totalExpectedEntrySize = 8 + 4 + 4 + datalength + bufLen;
       
       if (log.isDebugEnabled()) {
            outp.dump("row: ");
        }
        if (outBufferFull(totalExpectedEntrySize)) {
            // The output is flushed with mode 79 and stream number incount, which lies one past
            // the input streams. The server must have drained it, so count and byte total come
            // back as zero.
            this.outp.produce = this.outp.start;
            write(this.OFFSET_TRANSFER_MODE2, OUTPUT_TRANSFER_MODE);
            writeBool(OFFSET_CALLEDFROM_TBLOP_TRANSFERDATA, true);
            write(OFFSET_REFILLSTREAMNO, incount);
            outp.bufferRefill = true;
            exchange();
            outp.bufferRefill = false;
            /*---------------------------------------------------------------------
             * Return back to here after flushing the output buffer.
             *---------------------------------------------------------------------*/
            writeBool(OFFSET_CALLEDFROM_TBLOP_TRANSFERDATA, false);
            write(OFFSET_REFILLSTREAMNO, -1);
            if (outp.count != 0 || outp.totalbytesize != 0) {
                throw new IllegalArgumentException("Output buffer not drained correctly");
            }
        }
        write.start();
        if (log.isDebugEnabled()) {
            String msg = MessageFormat.format("write row: produce={0} / consume={1} / count={2} / estimate={3}",
                    outp.produce, outp.consume, outp.count, datalength);
            log.debug(msg);
        }
        int sentinel = TBLOPNEWROW;
        int rowid = outp.sequence++;
        
        this.buffer.position(outp.produce);

        /*
         * write the row sentinel
         */
        this.buffer.putInt(sentinel);
        /*
         * write the rowid
         */
        this.buffer.putInt(rowid);
        /*
         * set the row flags
         */
        this.buffer.putShort(PARCL_FLAVOUR);
        /*
         * set transaction info to zero
         */
        this.buffer.putShort((short) 0);
        /*
         * write out length - 4 for row length itself + 4 for transaction info
         */
        this.buffer.putInt(datalength + 8);
        /*
         * write out the null bit map
         */
        this.buffer.put(nb);
        
        for (int i = 0; i < values.length; i++) {
            values[i].write(buffer);
        }
        
        if(bufLen > 0) {
            this.buffer.put(buf, 0, bufLen);
            outp.hasSerializedUDTs = true;
        }
        
        if (log.isDebugEnabled()) {
            log.debug("output estimate: {}, actual: {}", (outp.produce + datalength + nb.length + 12), buffer.position());
        }
        // The declared size must match the bytes actually written; otherwise the produce pointer
        // would drift.
        Validate.isTrue(outp.produce + totalExpectedEntrySize == buffer.position());
        /*
         * adjust produce pointer and writeoffset
         */
        outp.produce = outBufferPos(totalExpectedEntrySize);
        
        outp.totalbytesize += totalExpectedEntrySize;

        outp.count++;
        write.stop();
    }
    
    /**
     * TblOp writeIndicRow to write a row to server
     * 
     * @param values
     * @param offset
     * @param len
     * @throws Abort
     * @throws com.pribedex.fnc.SemaphoreError
     * @throws IOException
     */
    public void writeIndicRow(byte[] values, int offset, int len) throws Abort, com.pribedex.fnc.SemaphoreError, IOException {
        if (abort) {
            throw new Abort();
        }
        
        byte[] buf =  values;
        int incount = metadata.InputInfoData.getIncount();
        
        // The incoming row starts with a 2-byte length prefix, which is not copied. For example,
        // len 30 writes 28 payload bytes in a 44-byte entry.
        len = len - 2;
        int totalExpectedEntrySize = ROW_HEADER_SZ + len;
       
       if (log.isDebugEnabled()) {
            outp.dump("row: ");
        }
        if (outBufferFull(totalExpectedEntrySize)) {
            this.outp.produce = this.outp.start;
            write(this.OFFSET_TRANSFER_MODE2, OUTPUT_TRANSFER_MODE);
            writeBool(OFFSET_CALLEDFROM_TBLOP_TRANSFERDATA, true);
            write(OFFSET_REFILLSTREAMNO, incount);
            outp.bufferRefill = true;
            exchange();
            outp.bufferRefill = false;
            /*---------------------------------------------------------------------
             * Return back to here after flushing the output buffer.
             *---------------------------------------------------------------------*/
            writeBool(OFFSET_CALLEDFROM_TBLOP_TRANSFERDATA, false);
            write(OFFSET_REFILLSTREAMNO, -1);
            if (outp.count != 0 || outp.totalbytesize != 0) {
                throw new IllegalArgumentException("Output buffer not drained correctly");
            }
        }
        write.start();
        if (log.isDebugEnabled()) {
            String msg = MessageFormat.format("write row: produce={0} / consume={1} / count={2} / estimate={3}",
                    outp.produce, outp.consume, outp.count, len);
            log.debug(msg);
        }
        int sentinel = TBLOPNEWROW;
        int rowid = outp.sequence++;
        
        this.buffer.position(outp.produce);

        /*
         * write the row sentinel
         */
        this.buffer.putInt(sentinel);
        /*
         * write the rowid
         */
        this.buffer.putInt(rowid);
        /*
         * set the row flags
         */
        this.buffer.putShort(PARCL_FLAVOUR);
        /*
         * set transaction info to zero
         */
        this.buffer.putShort((short) 0);
        /*
         * write out length - 4 for row length itself + 4 for transaction info
         */
        this.buffer.putInt(len + 8);
        
        /*
         * write out the row, skipping its 2-byte length prefix
         */
        this.buffer.put(buf, offset + 2, len);
        
        if (log.isDebugEnabled()) {
            log.debug("output estimate: {}, actual: {}", (outp.produce + len + 12), buffer.position());
        }
        Validate.isTrue(outp.produce + totalExpectedEntrySize == buffer.position());
        /*
         * adjust produce pointer and writeoffset
         */
        outp.produce = outBufferPos(totalExpectedEntrySize);
        
        outp.totalbytesize += totalExpectedEntrySize;

        outp.count++;
        write.stop();
    }
    
    /**
     * Abort the UDF
     */
    public void abort() {
        log.debug("abort signal received");
        // Only sets the flag. Reads and writes check it and throw Abort at their next entry or
        // checkpoint.
        abort = true;
    }
}
