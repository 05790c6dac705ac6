/*
 * Mirrors a shared frame buffer (`udf.Buffer`) that carries a header of fixed-offset control
 * fields and one control block per input stream. The Java side tracks each input stream and the
 * single output stream in `StreamPositions` objects that hold absolute buffer indexes.
 * `initialize` must run first: it lays out the stream blocks, reads their data windows and loads
 * current positions. Each `exchange` then does three steps in order. `updateBefore` writes Java
 * positions into the frame, `transferData` hands control over through the semaphore and waits, and
 * `updateAfter` reads the new positions back. Errors go into the frame through `reportError`, and
 * `startDiagnostics`/`stopDiagnostics` record timing and byte totals.
 */
package com.pribedex.fnc.operator;

import com.pribedex.fnc.AMPInfo;
import com.pribedex.fnc.Abort;
import com.pribedex.fnc.DbsInfo;
import com.pribedex.fnc.Dump;
import com.pribedex.fnc.ErrorCode;
import com.pribedex.fnc.OperationCode;
import com.pribedex.fnc.SecCmdStat;
import com.pribedex.fnc.Semaphore;
import com.pribedex.fnc.SemaphoreError;
import com.pribedex.fnc.ServerThread;
import com.pribedex.fnc.Timer;
import com.pribedex.fnc.UDFParmPassMem;
import com.pribedex.fnc.diagnostics.EAHControl;
import com.pribedex.fnc.diagnostics.EAHRequest;
import com.pribedex.fnc.runtime.Meta;
import com.pribedex.fnc.runtime.SingleInputStreamMeta;
import com.pribedex.fnc.runtime.TblOpMetaData;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.Calendar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class  TblOpBase {

	static final int TBLOPMAXSTREAMS = 16;
	static final int SENTINAL_SIZE = 4;
	static final int ROWID_LENGTH_SIZE = 4;

	static final int PCL_FLAVOUR_SIZE = 2;
	static final int PCL_RESERVE_SIZE = 2;
	static final int PCL_LENGTH_SIZE = 4;
	/**
	 * Per-row header length is 4+4+2+2+4 = 16 bytes; `initialize` adds this to every computed
	 * `rowSize`.
	 */
	static final int ROW_HEADER_SZ = SENTINAL_SIZE + ROWID_LENGTH_SIZE + PCL_FLAVOUR_SIZE + PCL_RESERVE_SIZE + PCL_LENGTH_SIZE;
	static final int MARKER=0xEDFFEFBE;
    static final int TBLOPNEWROW=0xBEEFFFED;
	static final int TBLOPNEWPART=0xDEADFEED; 	//This parcel is the start of a new partition
	static final int TBLOPSAMEPART=0xFEEDDEAD; 	//This parcel is a continuation of a partition
	static final int INPUT_TRANSFER_MODE = 73;	// 'I'
	static final int OUTPUT_TRANSFER_MODE= 79;	// 'O'
	static final short PARCL_FLAVOUR = (short) 0x8010;
	static final int PCLMINEXTLENGTH = 8;

	protected static final Logger log = LoggerFactory.getLogger( TblOpBase.class );

	/**
	 * Input-stream control blocks begin here, and every data offset read from the frame is
	 * relative to this point (see `START`).
	 */
	protected static final int OFFSET_HEADER = UDFParmPassMem.P_UDFFrame;
	protected InputBuffer[] inbuffer;

	/**
	 * Output fields sit a fixed 5632 bytes past the header, so all per-stream blocks laid out by
	 * `initialize_inbuffer` must fit inside that span or they overlap these fields.
	 */
	protected static final int OFFSET_OUT_COUNT = OFFSET_HEADER + 5632;
	protected static final int OFFSET_OUT_COLUMN_COUNT = OFFSET_OUT_COUNT + 4 ;//sizeof(int)
	protected static final int OFFSET_OUT_ROWID = OFFSET_OUT_COLUMN_COUNT + 4;
	protected static final int OFFSET_OUT_CURRENT_PUT	= OFFSET_OUT_ROWID + 4;	//OUTPUT BUFFER
	protected static final int OFFSET_OUT_CURRENT_GET	= OFFSET_OUT_CURRENT_PUT + 4;
	protected static final int OFFSET_OUT_DATA_START= OFFSET_OUT_CURRENT_GET + 4;
	protected static final int OFFSET_OUT_DATA_END= OFFSET_OUT_DATA_START + 4;
	protected static final int OFFSET_OUT_DATABYTES = OFFSET_OUT_DATA_END + 4;
	protected static final int OFFSET_OUT_BUFFER_SIZE = OFFSET_OUT_DATABYTES + 4; //size of out buffer

	protected static final int OFFSET_VERSION = OFFSET_OUT_BUFFER_SIZE + 4;
	protected static final int OFFSET_ISABORT2 = OFFSET_VERSION + 4;//nIsAbort
	protected static final int OFFSET_ISPART2 = OFFSET_ISABORT2 + 1;//nIsPart
	protected static final int OFFSET_ISREOPEN2= OFFSET_ISPART2 + 1;//nIsReOpen
	protected static final int OFFSET_READEOF2 = OFFSET_ISREOPEN2 + 1;
	protected static final int OFFSET_CLOSE2 = OFFSET_READEOF2 + 1;	//nFinalCall
	protected static final int OFFSET_HASSERIALIZEDUDTS2 = OFFSET_CLOSE2 + 1;

	/**
	 * The six one-byte flags from `OFFSET_ISABORT2` on plus 2 padding bytes take eight bytes,
	 * which keeps the next int 4-byte aligned relative to `OFFSET_ISABORT2`.
	 */
	protected static final int OFFSET_TRANSFER_MODE2 = OFFSET_HASSERIALIZEDUDTS2 + 1 +2;

	protected static final int OFFSET_READ_PERC = OFFSET_TRANSFER_MODE2 + 4;

	protected static final int OFFSET_SQL_CODE = OFFSET_READ_PERC + 4;
	/**
	 * The SQL code slot is 5 characters plus one byte; `outs` reads these 6 bytes and shows the
	 * first 5.
	 */
	protected static final int OFFSET_ERR_MSG = OFFSET_SQL_CODE + 5+1;
	protected static final int ERROR_MSG_LENGTH = 257;

	/**
	 * The message area takes `ERROR_MSG_LENGTH` bytes plus one more before the trace fields start.
	 */
	protected static final int OFFSET_TRACE_DBID = OFFSET_ERR_MSG+ ERROR_MSG_LENGTH +1;
	protected static final int OFFSET_TRACE_ID = OFFSET_TRACE_DBID + 4;//nLegacyTraceId
	protected static final int OFFSET_MASK_STR_LEN = OFFSET_TRACE_ID + 4;
	protected static final int OFFSET_MASK_STRING = OFFSET_MASK_STR_LEN + 2;
	protected static final int OFFSET_NEEDCOGROUP = OFFSET_MASK_STRING + 512;//nNeedCogroup
	protected static final int OFFSET_CALLEDFROM_TBLOP_TRANSFERDATA = OFFSET_NEEDCOGROUP + 1;
	protected static final int OFFSET_REFILLSTREAMNO = OFFSET_CALLEDFROM_TBLOP_TRANSFERDATA+1;
	protected static final int OFFSET_INTEGRITY_COUNT= OFFSET_REFILLSTREAMNO+4;
	protected static final int OFFSET_ISSNAPSHOT= OFFSET_INTEGRITY_COUNT+8;
	protected static final int OFFSET_IN_ROW_SIZE= OFFSET_ISSNAPSHOT+1;

	protected static final int LAST = OFFSET_IN_ROW_SIZE+4;
	/**
	 * Length of the header region from `OFFSET_HEADER` up to the end of `OFFSET_IN_ROW_SIZE`.
	 */
	protected static final int HEADER_SIZE= LAST - OFFSET_HEADER;
	protected static final int START= OFFSET_HEADER;
	protected static final String ABORT = "ABORT";
    protected static final String SEMAPHORE = "ERROR";
    protected static final String BUFFER = "ERROR";
	/**
	 * One entry per input stream, indexed the same way as `inbuffer`; positions are absolute
	 * buffer indexes, i.e. `START` plus the frame's relative offset.
	 */
	protected StreamPositions[] inp;
	protected StreamPositions outp;

	protected final UDFParmPassMem udf;
	protected final Semaphore semaphore;
	protected final ByteBuffer buffer;

	protected TblOpMetaData metadata;

	/**
	 * Output data-start offset as read from the frame, relative to `START`;
	 * `updateBefore`/`updateAfter` add or subtract it to convert positions.
	 */
	protected int outputOffset;
	protected int inputOffset[];

	protected int inBufferSz[], outBufferSz;

	/**
	 * Null unless dumping was enabled in the constructor; `exchange` checks for null before
	 * writing.
	 */
	protected final Dump dump;

	protected boolean outLOBPresent = false;
	protected int outLOBCnt = 0;

	final protected Timer total;
	/**
	 * Measures only the time spent waiting in `transferData`; `report` shows it as the semaphore
	 * share of `total`.
	 */
	final protected Timer sem;
	final protected Timer read;
	final protected Timer write;

	final static protected String SQL_CODE2 = "7810";

	/**
	 * Volatile so a value set by another thread is seen; `exchange` checks it right after each
	 * `transferData` and throws `Abort`.
	 */
	protected volatile boolean abort;

	/**
	 * Grows by the output byte count on every `updateBefore`; `totalByteSend` grows by each input
	 * stream's byte count on every `updateAfter`. `stopDiagnostics` turns both into rates.
	 */
	protected long totalByteRecv = 0;
	protected long totalByteSend = 0;

   	/**
   	 * Only keeps references and optionally dumps the frame as received; no layout is read here, so
   	 * `initialize` must be called before `exchange` or `reOpen`.
   	 */
   	public TblOpBase(UDFParmPassMem aUdf, Semaphore aSemaphore, boolean enableDump, TblOpMetaData aMetadata) throws IOException {

		log.debug("server base address 0x{}", Long.toHexString(aUdf.serverBaseAddress));

		total = new Timer();
		sem = new Timer();
		read = new Timer();
		write = new Timer();
		if (enableDump) {
			dump = new Dump( Dump.Type.MTS );
			dump.write(aUdf.Buffer, aUdf.serverBaseAddress);
		} else {
			dump = null;
		}

		udf = aUdf;
		semaphore = aSemaphore;
		metadata = aMetadata;
		buffer = udf.Buffer;
	}

	/**
	 * DUMPS OUT COUNTS TO LOG FILE
	 * @param baseAddress - UDFParmPassMem.serverBaseAddress
	 */
	final void dump(long baseAddress, String marker) {
		log.debug("frame offset: {} 0x{}", UDFParmPassMem.P_UDFFrame, Long.toHexString(UDFParmPassMem.P_UDFFrame));

		log.debug("================================== {} ========================================", marker);
		log.debug("OFFSET_HEADER:   {} 0x{}", OFFSET_HEADER, Long.toHexString(OFFSET_HEADER));

		for (int n = 0; n < metadata.InputInfoData.getIncount(); n++) {
			log.debug("Stream: {}", n);
			outi("OFFSET_IN_COUNT          ", inbuffer[n].OFFSET_IN_COUNT, false);
			outi("OFFSET_IN_COLUMN_COUNT   ", inbuffer[n].OFFSET_IN_COLUMN_COUNT, false);
			outi("OFFSET_IN_ROWID          ", inbuffer[n].OFFSET_IN_ROWID, false);
			outi("OFFSET_IN_TOTAL_SIZE     ", inbuffer[n].OFFSET_IN_CURRENT_PUT, false);
			outi("OFFSET_IN_CURRENT_GET    ", inbuffer[n].OFFSET_IN_CURRENT_GET, false);
			log.debug("\n\n");
		}


		log.debug("\n\n");
		outi("OFFSET_OUT_COUNT         ", OFFSET_OUT_COUNT, false);

		outi("OFFSET_OUT_DATA_END      ", OFFSET_OUT_DATA_END, true);
		outi("OFFSET_OUT_CURRENT_PUT   ", OFFSET_OUT_CURRENT_PUT, false);
		outi("OFFSET_OUT_CURRENT_GET   ", OFFSET_OUT_CURRENT_GET, true);
		log.debug("\n\n");

		outi("OFFSET_CLOSE2             ", OFFSET_CLOSE2, false);
		outi("OFFSET_HASSERIALIZEDUDTS2 ", OFFSET_HASSERIALIZEDUDTS2, false);
		log.debug("\n\n");
		outi("OFFSET_READ_PERC         ", OFFSET_READ_PERC, false);
		outs("OFFSET_SQL_CODE          ", OFFSET_SQL_CODE);
		outi("OFFSET_ERR_MSG           ", OFFSET_ERR_MSG, false);
		outi("OFFSET_TRACE_DBID        ", OFFSET_TRACE_DBID, false);
		outi("OFFSET_TRACE_ID          ", OFFSET_TRACE_ID, false);
		outi("OFFSET_MASK_STR_LEN      ", OFFSET_MASK_STR_LEN, false);
		outi("OFFSET_MASK_STRING       ", OFFSET_MASK_STRING, false);
		outi("OFFSET_NEEDCOGROUP       ", OFFSET_NEEDCOGROUP, false);
		outi("OFFSET_CALLEDFROM_TBLOP_TRANSFERDATA       ", OFFSET_CALLEDFROM_TBLOP_TRANSFERDATA, false);
		outi("OFFSET_REFILLSTREAMNO    ", OFFSET_REFILLSTREAMNO, false);
		outi("OFFSET_INTEGRITY_COUNT   ", OFFSET_INTEGRITY_COUNT, false);
		outi("OFFSET_ISSNAPSHOT        ", OFFSET_ISSNAPSHOT, false);
		log.debug("\n\n");
		log.debug("OFFSET_HEADER_SIZE + OFFSET_HEADER: {}", START);
		log.debug("===========================================================================");
	}

	/**
	 * Reads 6 bytes at the offset and prints the first 5 as text in the platform charset, matching
	 * the 5+1 width of the SQL code slot.
	 */
	protected void outs(String name, int offset) {
		buffer.position(offset);
		byte[] b = new byte[6];
		buffer.get(b);
		String msg = MessageFormat.format("{0} (0x{3}): ''{1}''\t\t\t at offset: {2}", name, new String(b, 0, b.length - 1), offset, Long.toHexString(offset));
		log.debug(msg);
	}

	/**
	 * Outputs offset value using offset from start of UDF frame buffer
	 * @param name
	 * @param offset offset
	 * @param inHex format value as Hex or not
	 */
	protected void outi(String name, int offset, boolean inHex) {
		buffer.position(offset);
		int value = buffer.getInt();
		String msg = MessageFormat.format("{0} [0x{3} / {2}]:  {1}", name, inHex ? "0x"+Integer.toHexString(value):Integer.toString(value), Integer.toString(offset), Long.toHexString(offset));
		log.debug(msg);
	}

	/**
	 * Outputs offset value using offset from start of UDF frame buffer
	 * @param name
	 * @param offset offset
	 * @param base base address to be printed
	 */
	protected void outl(String name, int offset, long base) {
		buffer.position(offset);
		long value=buffer.getLong();
		String msg = MessageFormat.format("{0} [0x{1} / {4}]:  {2}\t{3}", name, Long.toHexString(offset), value - base , Long.toHexString(value), Integer.toString(offset));
		log.debug(msg);
	}

	/**
	 * These write helpers all set an absolute position first, so no caller depends on the buffer's
	 * position left over from earlier calls.
	 */
	protected void write(int offset, int value) {
		buffer.position(offset);
		buffer.putInt(value);
	}

	protected void writeBool(int offset, boolean value) {
		buffer.position(offset);
		buffer.put((byte) (value ? 1:0));
	}

	protected void writeByte(int offset, byte value) {
		buffer.position(offset);
		buffer.put(value);
	}

	protected void writeLong(int offset, long value) {
		buffer.position(offset);
		buffer.putLong(value);
	}

	/**
	 * Appends one block per thread to a file only when `Timer.enable` is set; locking on it
	 * serializes threads writing to the same file. Each share is `timer/total*100`; for example,
	 * total 2.0 and read 0.5 print 25%. The "...." line is time not covered by the read, write and
	 * semaphore timers. When total is 0, nothing is printed, which avoids dividing by zero.
	 */
	protected void report() {
		if (Timer.enable) {

		synchronized (Timer.enable) {
			try {
				PrintStream ps = new PrintStream(new FileOutputStream("/tmp/mts-time.log", true));
				double tt =total.getTime();
				if (tt != 0) {
					ps.println("-------------------------- " + Thread.currentThread().getName() + " ----------------------------");
					for (int i = 0; i < metadata.InputInfoData.getIncount(); ++i) {
						ps.printf("input  rows: %10d\n", inp[i].sequence);
						ps.printf("\n\n");
					}
					ps.printf("output rows: %10d\n", outp.sequence);
					ps.printf("timers: total     =%8.3f 100%%\n", tt);
					ps.printf("timers: read      =%8.3f  %02d%%\n", read.getTime(), (int)(read.getTime()/tt*100));
					ps.printf("timers: write     =%8.3f  %02d%%\n", write.getTime(), (int)(write.getTime()/tt*100));
					ps.printf("timers: semaphore =%8.3f  %02d%%\n", sem.getTime(), (int)(sem.getTime()/tt*100));
					double other =tt-sem.getTime()-read.getTime()-write.getTime();
					ps.printf("timers: ....      =%8.3f  %02d%%\n\n", other, (int)(other/tt*100));
					ps.flush();
				}
			} catch (FileNotFoundException e) {
				log.error("", e);
			}
		}

		}
	}

	/**
	 * Gives one bit per column rounded up to whole bytes, plus the sum of the type sizes. For
	 * example, 9 columns give 1+(8/8) = 2 bytes, plus their sizes. Null or empty metadata yields
	 * 0.
	 */
	protected int CalulateRowSize(Meta aMetadata) {
		int Size = 0;
		if (aMetadata == null) return Size;
		if (aMetadata.types != null && aMetadata.types.length > 0) {
			Size += 1 + (aMetadata.types.length - 1) / Byte.SIZE;
			for (int cnt = 0; cnt < aMetadata.types.length; cnt++) {
				Size += aMetadata.types[cnt].getSize();
			}
		}
		return Size;
	}

	/**
	 * Lays out the stream control blocks back to back from `OFFSET_HEADER`, each starting right
	 * after the previous block's `OFFSET_PARTFLDRETS` plus 8 bytes. The field order here must
	 * match the frame exactly.
	 */
	protected void initialize_inbuffer() {
		int cnt = metadata.InputInfoData.getIncount();
		int offset = OFFSET_HEADER;
		inbuffer = new InputBuffer[cnt];
		for(int n = 0; n < cnt; n++) {
			inbuffer[n] = new InputBuffer();
			inbuffer[n].OFFSET_IN_COUNT = offset;
			inbuffer[n].OFFSET_IN_COLUMN_COUNT = inbuffer[n].OFFSET_IN_COUNT + 4 ;//sizeof(int)
			inbuffer[n].OFFSET_IN_ROWID = inbuffer[n].OFFSET_IN_COLUMN_COUNT + 4;
			inbuffer[n].OFFSET_IN_CURRENT_PUT	= inbuffer[n].OFFSET_IN_ROWID + 4;
			inbuffer[n].OFFSET_IN_CURRENT_GET	= inbuffer[n].OFFSET_IN_CURRENT_PUT + 4;
			inbuffer[n].OFFSET_IN_DATA_START= inbuffer[n].OFFSET_IN_CURRENT_GET + 4;
			inbuffer[n].OFFSET_IN_DATA_END= inbuffer[n].OFFSET_IN_DATA_START + 4;
			inbuffer[n].OFFSET_IN_DATABYTES = inbuffer[n].OFFSET_IN_DATA_END + 4;
			inbuffer[n].OFFSET_IN_BUFFER_SIZE = inbuffer[n].OFFSET_IN_DATABYTES + 4;
			inbuffer[n].OFFSET_SAVED_IN_CNT = inbuffer[n].OFFSET_IN_BUFFER_SIZE + 4;//int
			inbuffer[n].OFFSET_SAVED_IN_DATA_BYTES = inbuffer[n].OFFSET_SAVED_IN_CNT + 4;
			inbuffer[n].OFFSET_ISABORT = inbuffer[n].OFFSET_SAVED_IN_DATA_BYTES + 4;
			inbuffer[n].OFFSET_ISPART = inbuffer[n].OFFSET_ISABORT + 1;
			inbuffer[n].OFFSET_ISREOPEN = inbuffer[n].OFFSET_ISPART + 1;
			inbuffer[n].OFFSET_READEOF = inbuffer[n].OFFSET_ISREOPEN + 1;
			inbuffer[n].OFFSET_CLOSE = inbuffer[n].OFFSET_READEOF + 1;
			inbuffer[n].OFFSET_HASSERIALIZEDUDTS = inbuffer[n].OFFSET_CLOSE + 1;
			inbuffer[n].OFFSET_IHEADER_LENGTH = inbuffer[n].OFFSET_HASSERIALIZEDUDTS + 1+2;
			inbuffer[n].OFFSET_TRANSFER_MODE = inbuffer[n].OFFSET_IHEADER_LENGTH + 4;
			inbuffer[n].OFFSET_ISDIMENSION = inbuffer[n].OFFSET_TRANSFER_MODE + 4;
			inbuffer[n].OFFSET_ASNAME = inbuffer[n].OFFSET_ISDIMENSION + 1;
			inbuffer[n].OFFSET_NEVER_OPENED=inbuffer[n].OFFSET_ASNAME+InputBuffer.SIZEOF_ASNAME;
			inbuffer[n].OFFSET_NEVER_READ=inbuffer[n].OFFSET_NEVER_OPENED+1;
			inbuffer[n].OFFSET_SUPPRESSED=inbuffer[n].OFFSET_NEVER_READ+1;
			inbuffer[n].OFFSET_ISPARTITIONOPENED=inbuffer[n].OFFSET_SUPPRESSED+1;
			// Skips five 4-byte ints after the one-byte partition flag.
			inbuffer[n].OFFSET_PARTFLDRETS = inbuffer[n].OFFSET_ISPARTITIONOPENED + 1 + 5 * 4;
			offset=	inbuffer[n].OFFSET_PARTFLDRETS+ 2 * 4;
		}
	}

	/**
	 * Reads each stream's buffer size and data window and turns the relative start and end into
	 * absolute indexes. For dimension streams it keeps the original row count and byte count,
	 * which `updateBefore` restores when it rewinds them. As a worked case, 3 columns of 4-byte
	 * types give `rowSize` 16+1+12 = 29. It ends with `updateAfter`, so positions are loaded
	 * before the first exchange.
	 */
	protected void initialize() throws Abort, SemaphoreError {

		initialize_inbuffer();

		if (log.isDebugEnabled()) dump(udf.serverBaseAddress, "INITIALIZE");

		int incount = metadata.InputInfoData.getIncount();
		SingleInputStreamMeta[] Streams_Meta = metadata.InputInfoData.getStreamsMeta();

		inBufferSz = new int[incount];
		inputOffset = new int[incount];
		inp = new StreamPositions[incount];
		for (int n =0; n<incount; n++) {
			inBufferSz[n] = readInt(inbuffer[n].OFFSET_IN_BUFFER_SIZE);
			inputOffset[n] = readInt(inbuffer[n].OFFSET_IN_DATA_START);		// The actual offset into inbuffer where input data is
			readBool(inbuffer[n].OFFSET_NEVER_OPENED);
			readBool(inbuffer[n].OFFSET_NEVER_READ);
			inp[n] = new StreamPositions(inputOffset[n]+ START, readInt(inbuffer[n].OFFSET_IN_DATA_END) + START);
			inp[n].rowSize = ROW_HEADER_SZ + CalulateRowSize(Streams_Meta[n].getColDefMeta());
			inp[n].isPart = readBool(inbuffer[n].OFFSET_ISPART);
			inp[n].isDimension = readBool(inbuffer[n].OFFSET_ISDIMENSION);
			if (inp[n].isDimension) {
				inp[n].saved_in_count = readInt(inbuffer[n].OFFSET_IN_COUNT);
				inp[n].saved_in_data_bytes = readInt(inbuffer[n].OFFSET_IN_DATABYTES);
			}
			inp[n].hasSerializedUDTs = readBool(inbuffer[n].OFFSET_HASSERIALIZEDUDTS);
		}
		outBufferSz = readInt(OFFSET_OUT_BUFFER_SIZE);
		outputOffset  = readInt(OFFSET_OUT_DATA_START);		// The actual offset into outbuffer where the output data is.
		outp = new StreamPositions(outputOffset + START, readInt(OFFSET_OUT_DATA_END) + START);
		outp.rowSize = ROW_HEADER_SZ + CalulateRowSize(metadata.InputInfoData.getOutColMeta());
		updateAfter();
	}

	/**
	 * The read helpers also set an absolute position before reading.
	 */
	protected int readInt(int offset) {
		buffer.position(offset);
		return buffer.getInt();
	}

	/**
	 * `get()` returns a signed byte, so only 1 to 127 count as true; 0 and values with the high
	 * bit set read as false.
	 */
	protected boolean readBool(int offset) {
		buffer.position(offset);
		return (buffer.get()>0) ? true : false;
	}

	/**
	 * Adding 0x100 and then dropping the first digit gives a zero-padded pair, e.g. 0x0A becomes
	 * "10a" and then "0a". A space follows every eighth byte.
	 */
	protected static String toHexString(byte[] array) {
	    StringBuilder sb = new StringBuilder();
	    for(int i=0; i < array.length; i++) {
	        sb.append(Integer.toString((array[i] & 0xff) + 0x100, 16).substring(1));
	        if (i % 8 == 7) {
	        	sb.append(" ");
	        }
	    }
	    return sb.toString();
	}

	/**
	 * The order matters: positions must be written before control is handed over, and they are
	 * read back only after it returns. If `abort` is set, `Abort` is thrown before the frame dump
	 * and before `updateAfter`, so the Java positions keep their pre-exchange values.
	 */
	protected void exchange() throws IOException, Abort, SemaphoreError {

		if (log.isDebugEnabled()) outp.dump("before");

		updateBefore();

		if (log.isDebugEnabled()) dump(udf.serverBaseAddress, "BEFORE");

		transferData();

		if (abort)
			throw new Abort();

		if (dump != null) dump.write(udf.Buffer, udf.serverBaseAddress);

		if (log.isDebugEnabled()) dump(udf.serverBaseAddress, "AFTER");

		updateAfter();

		if (log.isDebugEnabled()) outp.dump("after");
	}

	/**
	 * Turns absolute positions into frame-relative ones. For example, with `START+inputOffset` =
	 * 1000 and `produce` = 1240, PUT is written as 240.
	 */
	protected void updateBefore() throws Abort, SemaphoreError {

		for (int n =0; n < metadata.InputInfoData.getIncount(); n++) {
			write(inbuffer[n].OFFSET_IN_CURRENT_PUT, inp[n].produce - (START + inputOffset[n]));
			write(inbuffer[n].OFFSET_IN_CURRENT_GET, inp[n].consume - (START + inputOffset[n]));
			write(inbuffer[n].OFFSET_IN_COUNT, inp[n].count);
			write(inbuffer[n].OFFSET_IN_DATABYTES, inp[n].totalbytesize);
			writeBool(inbuffer[n].OFFSET_ISREOPEN, inp[n].isReOpen);

			// Under cogroup, when no refill is in progress, each dimension stream is rewound so
			// its rows are read again. A large table has its row id reset to 0 and EOF cleared, so
			// it is read from the start. A small table has PUT/GET reset to 0 and the counts saved
			// by `initialize` restored, so the rows already buffered are reused. These writes must
			// come after the loop's earlier PUT/GET/count writes, which they overwrite.
			if (outp.needcogroup) {
				writeBool(inbuffer[n].OFFSET_ISPARTITIONOPENED, inp[n].ispartitionopened);

				if (inp[n].isDimension) {
					if (!outp.bufferRefill) {
						if (inp[n].largeDimTbl) {
							inp[n].sequence = 0;
							inp[n].isReOpen = true;
							write(inbuffer[n].OFFSET_IN_ROWID, 0);
							writeBool(inbuffer[n].OFFSET_READEOF, false);
							writeBool(inbuffer[n].OFFSET_ISREOPEN, true);
						} else {
							inp[n].isReOpen = true;
							writeBool(inbuffer[n].OFFSET_ISREOPEN, true);
							write(inbuffer[n].OFFSET_IN_CURRENT_PUT, 0);
							write(inbuffer[n].OFFSET_IN_CURRENT_GET, 0);
							inp[n].sequence=0;
							write(inbuffer[n].OFFSET_IN_ROWID, 0);
							write(inbuffer[n].OFFSET_IN_COUNT, inp[n].saved_in_count);
							write(inbuffer[n].OFFSET_IN_DATABYTES, inp[n].saved_in_data_bytes);
						}
					}
				}
			}
		}
		write(OFFSET_OUT_COUNT, outp.count);
		write(OFFSET_OUT_DATABYTES, outp.totalbytesize);
		// Output positions are converted the same way, relative to `outputOffset + START`.
		write(OFFSET_OUT_CURRENT_PUT, (outp.produce - outputOffset - START));
		write(OFFSET_OUT_CURRENT_GET, (outp.consume - outputOffset - START));
		writeBool(OFFSET_CLOSE2, outp.eof);
		writeBool(OFFSET_HASSERIALIZEDUDTS2, outp.hasSerializedUDTs);

		readInt(OFFSET_OUT_COUNT);
		readInt(OFFSET_OUT_DATABYTES);
		readInt(OFFSET_OUT_CURRENT_PUT);
		readInt(OFFSET_OUT_CURRENT_GET);
		readBool(OFFSET_CLOSE2);
		readInt(OFFSET_SQL_CODE);

		totalByteRecv += outp.totalbytesize;
	}

	/**
	 * Inverse of `updateBefore`: it adds `START` and each data-start offset back to rebuild
	 * absolute positions.
	 */
	protected void updateAfter() throws Abort, SemaphoreError {

		for (int n =0; n< metadata.InputInfoData.getIncount(); n++) {
			inp[n].count = readInt(inbuffer[n].OFFSET_IN_COUNT);
			inp[n].produce = inputOffset[n] + readInt(inbuffer[n].OFFSET_IN_CURRENT_PUT) + START;
			inp[n].consume = inputOffset[n] + readInt(inbuffer[n].OFFSET_IN_CURRENT_GET) + START;
			inp[n].eof = readBool(inbuffer[n].OFFSET_READEOF);
			inp[n].totalbytesize = readInt(inbuffer[n].OFFSET_IN_DATABYTES);
			inp[n].isReOpen = readBool(inbuffer[n].OFFSET_ISREOPEN);
			inp[n].suppressed = readBool(inbuffer[n].OFFSET_SUPPRESSED);
			inp[n].ispartitionopened = readBool(inbuffer[n].OFFSET_ISPARTITIONOPENED);
			inp[n].hasSerializedUDTs = readBool(inbuffer[n].OFFSET_HASSERIALIZEDUDTS);
			totalByteSend += inp[n].totalbytesize;
		}

		outp.count = readInt(OFFSET_OUT_COUNT);
		outp.produce = outputOffset + readInt(OFFSET_OUT_CURRENT_PUT) + START;
		outp.consume = outputOffset + readInt(OFFSET_OUT_CURRENT_GET) + START;
		outp.totalbytesize = readInt(OFFSET_OUT_DATABYTES);
		outp.needcogroup = readBool(OFFSET_NEEDCOGROUP);

		// Under cogroup it takes the output sequence from the output row id. For each partitioned
		// input stream, it reads the int 8 bytes past that stream's GET position, which throws if
		// that lies beyond the buffer's limit.
		if(outp.needcogroup) {
			outp.sequence = readInt(OFFSET_OUT_ROWID);

			for (int n =0; n< metadata.InputInfoData.getIncount(); n++) {
				if (inp[n].isPart) {
					buffer.position(inp[n].consume+8);
					inp[n].sequence=buffer.getInt();
				}
			}
		}
	}

	/**
	 * The next `updateBefore` rewrites this byte from `outp.eof`, so this flag lasts only until
	 * then unless `eof` is also true.
	 */
	protected void closeTransfer() {
		writeBool(OFFSET_CLOSE2, true);
	}

	/**
	 * Yields the semaphore and then sleeps until the status word reads `SEC_CONT` or `SEC_XCMD`.
	 * Any wake-up with another status just waits again.
	 */
	private void receiveSignal() throws SemaphoreError {
		semaphore.yield();
		while(udf.getSecCmdStat() != SecCmdStat.SEC_CONT && udf.getSecCmdStat() != SecCmdStat.SEC_XCMD ) {
			semaphore.waitForEvent();
		}
	}

	/**
	 * Marks the response as ready and blocks until the other side continues, with the wait timed
	 * by `sem`. Any operation code other than `UDF_OP_EXECUTE`, or the frame's abort byte being
	 * set, ends in `Abort`.
	 */
	protected void transferData() throws Abort, SemaphoreError {
		udf.putSecCmdStat(SecCmdStat.SEC_RESP);

		sem.start();

		receiveSignal();

		sem.stop();
		if (udf.getOperationCode() == OperationCode.UDF_OP_NULL ) {
			log.info("transferData ABORT\n");
			throw new Abort();
		}

		if(udf.getOperationCode() != OperationCode.UDF_OP_EXECUTE) {
			log.info("transferData ABORT\n");
			throw new Abort();
		}
		if(readBool(OFFSET_ISABORT2) == true) {
			log.info("BufferCtx abort is set to true on the DBS side.\n");
			throw new Abort();
		}
	}

	/**
	 * @param index - stream table ID
	 */
	public boolean reOpen(int index) throws Abort, SemaphoreError, IOException {
		inp[index].isReOpen=true; 		 //indicate that we need the entire dimension table again.
		inp[index].sequence = 0;
		write(inbuffer[index].OFFSET_IN_ROWID, 0);

		writeBool(OFFSET_CALLEDFROM_TBLOP_TRANSFERDATA, true);
		write(OFFSET_REFILLSTREAMNO, index);

		exchange();

		writeBool(OFFSET_CALLEDFROM_TBLOP_TRANSFERDATA, false);
		write(OFFSET_REFILLSTREAMNO, -1);

		return true;
	}

	/**
	 * Stores provided error into Frame buffer (sqlcode and message)
	 * and reports the same error to the server thread
	 *
	 * @param sqlcode SQL error code
	 * @param message SQL error message
	 */
	protected void reportError(String sqlcode, String message) {
		ServerThread.getThreadFNCSecInt().FNC_TblOpErrorCodeSnd_t(Integer.parseInt(sqlcode),"TblOp",message);
		buffer.position(OFFSET_SQL_CODE);
		buffer.put(sqlcode.getBytes());
		buffer.position(OFFSET_ERR_MSG);
		log.debug("put error message: {} {}", sqlcode, message);
		byte[] msg=message.getBytes();
		buffer.put(msg,0,Math.min(msg.length,ERROR_MSG_LENGTH-1));
		buffer.put((byte)0);
		udf.putErrorReturn(ErrorCode.Return.ERROR);
	}

	/**
	 * Creates string of maximum 256 characters (257 including zero byte at the end)
	 * for displaying in Teradata SQL Assistant or via
	 * selecting sqlstate and sqlmessage to temp table
	 *
	 * @param e Exception
	 * @param enableTrace append stack trace elements while they fit
	 * @return String description of error/exception stored into e
	 */
	protected StringBuilder createErrorMessage(Throwable e, boolean enableTrace) {

		log.error("", e);

		StringBuilder sb = new StringBuilder();
		sb.append(e.getMessage() != null ? e.getMessage() : e.toString());
		if (enableTrace) {
			StackTraceElement[] stack=e.getStackTrace();
			for (StackTraceElement element:stack) {
				String s=element.toString();
				if(sb.length()+s.length()+2 < ERROR_MSG_LENGTH) {
					sb.append("\n"+s);
				}
			}
		}
		return sb;
	}

	/**
	 * Uses `display` as the SLF4J pattern with the value as its argument; the short is
	 * sign-extended to int on return.
	 */
	protected int readShort(int offset,String display) {
		buffer.position(offset);
		short value=buffer.getShort();
		log.debug(display,value);
		return value;
	}

	/**
	 * Registers the session and request as active in phase 1, then copies the same ids, the AMP
	 * id, the node id and the start time into the request.
	 */
	protected void startDiagnostics(EAHRequest request) {
		long session = DbsInfo.getSessionNo();
		long requestId = DbsInfo.getRequestNo();
		EAHControl eahControlObj = EAHControl.getInstance();

		eahControlObj.setEAHSession(session,requestId,(byte) 1);
		eahControlObj.addActiveRequest(session,requestId,(byte) 1);

		request.set_sessionId(session);
		request.set_requestId(requestId);
		int ampId = new AMPInfo().getAMPId();
		request.set_ampId(ampId);
		request.set_phase((byte) 1);
		request.set_nodeId(eahControlObj.getNodeId());
		request.set_startTime(new Timestamp(Calendar.getInstance().getTimeInMillis()));
	}

	/**
	 * Marks the request as no longer active and, on failure, records it as failed. For an
	 * `InvocationTargetException` the message and trace are taken from its target, except in the
	 * `SecurityException` case, which keeps the wrapper. Rates are bytes per second: for example,
	 * 2,000,000 bytes over 2500 ms gives 800000. At zero elapsed time the raw totals are stored
	 * instead.
	 */
	protected void stopDiagnostics(Throwable ex, EAHRequest request) {
		double elapsedTime;
		request.set_endTime(new Timestamp(Calendar.getInstance().getTimeInMillis()));
		EAHControl eahControlObj = EAHControl.getInstance();
		eahControlObj.decrementActiveRequest(request.get_sessionId(), request.get_requestId(),(byte) 1);
		if (ex != null) {
			eahControlObj.addFailedRequest(request.get_sessionId(), request.get_requestId(),(byte) 1);
			if (ex instanceof java.lang.reflect.InvocationTargetException) {
				 java.lang.reflect.InvocationTargetException e = (java.lang.reflect.InvocationTargetException)ex;
				if (e.getTargetException() instanceof java.lang.SecurityException) {
					request.set_error(createErrorMessage(ex, false).toString());
					request.set_stackTrace(ex);
				} else if (e.getTargetException() instanceof java.sql.SQLException) {
					java.sql.SQLException sException = (java.sql.SQLException)e.getTargetException();
					request.set_error(createErrorMessage(sException, false).toString());
					request.set_stackTrace(sException);
				} else {
					java.lang.Exception sException = (java.lang.Exception)e.getTargetException();
					request.set_error(createErrorMessage(sException, false).toString());
					request.set_stackTrace(sException);
				}
			} else {
				request.set_error(createErrorMessage(ex, false).toString());
				request.set_stackTrace(ex);
			}

		}
		elapsedTime = request.get_endTime().getTime() - request.get_startTime().getTime();
		elapsedTime = elapsedTime / 1000.00;
		if (elapsedTime != 0) {
			request.set_readTransferRate ((totalByteSend * 1.0f)/ elapsedTime);
			request.set_writeTransferRate((totalByteRecv * 1.0f)/ elapsedTime);
		}
		else {
			request.set_readTransferRate (totalByteSend);
			request.set_writeTransferRate(totalByteRecv);
		}
		eahControlObj.setEAHRequest(request);
	}

	/**
	 * Tracks one stream. `start` and `total` are the absolute begin and end of its data window,
	 * fixed at construction. `consume`/`produce` are absolute GET/PUT indexes refreshed by
	 * `updateAfter` and written back by `updateBefore`. In the shown code, `needcogroup` and
	 * `bufferRefill` are read only on `outp`, and `largeDimTbl` picks the rewind path in
	 * `updateBefore`.
	 */
	public class StreamPositions {
		final int start;
		final int total;
		int consume; //GET
		int produce; //PUT
		int totalbytesize =0;
		public int rowSize;
		@Deprecated // obsolete; to be removed
		private int last;

		int count = 0;
		boolean eof = false;

		boolean isPart = false;
		boolean isReOpen = false;

		public boolean neverRead = true;

		boolean eop = false; //end-of-partition is reached, this is the last group record for the partition in our hands
		boolean stale=false;
		boolean isDimension = false;
		int saved_in_count = 0;
		int saved_in_data_bytes = 0;

		boolean suppressed = false;
		boolean ispartitionopened = false;

		boolean needcogroup = false;
		boolean FirstPart_eop = false;
		boolean bufferRefill = false;

		boolean largeDimTbl = false;

		boolean hasSerializedUDTs = false;
		int sequence = 0;
		int[] parcelSizes= new int[2];
		boolean partialRow=false;
		/**
		 * Each instance allocates this 70000-byte block up front.
		 */
		byte[] tempBlock=new byte[70000];
		int tempBlockLen=0;

		StreamPositions(int start, int total) {
			this.start = start;
			this.total = total;

			log.debug("start={} total={}", start, total);
		}

		/**
		 * Logs the sequence, row count, GET/PUT positions and row size under the given label.
		 */
		public void dump(String msg) {
			log.debug(MessageFormat.format("{0}: [id={1}]: count={2} consume={3} produce={4} rowSize={5}", msg, sequence, count, consume ,produce ,rowSize));
		}
	}
}
