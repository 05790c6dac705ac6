/*
 * Connects a table operator, run through a reflective call, to a shared exchange buffer whose
 * cursors, counters and flags live in fields used by execute and the read/write methods. execute
 * reads query-band settings, wraps each input stream and the single output stream in result-set
 * adapters whose callbacks route back into this class, and then invokes the session's method with
 * those adapters. Row calls (readRow, writeRow) decode and encode records made of a header, a null
 * bitmap and column values, while raw calls (readBuf, writeBuf) copy byte spans. When a stream
 * runs dry or output is pending, exchange() hands the buffer to the other side, with transfer-mode
 * and refill flags set before it and reset after it. Inline-LOB reading adds a message/parcel
 * parser over readBuf that can resume, keeping its position in fields so one row can span many
 * calls.
 */
package com.pribedex.fnc.operator;

import com.pribedex.fnc.AMPInfo;
import com.pribedex.fnc.Abort;
import com.pribedex.fnc.Application;
import com.pribedex.fnc.JServer;
import com.pribedex.fnc.QueryBand;
import com.pribedex.fnc.Semaphore;
import com.pribedex.fnc.SemaphoreError;
import com.pribedex.fnc.TeradataSqlException;
import com.pribedex.fnc.UDFParmPassMem;
import com.pribedex.fnc.Validate;
import com.pribedex.fnc.diagnostics.EAHRequest;
import com.pribedex.fnc.runtime.Meta;
import com.pribedex.fnc.runtime.RuntimeContract;
import com.pribedex.fnc.runtime.SingleInputStreamMeta;
import com.pribedex.fnc.runtime.StreamFormat;
import com.pribedex.fnc.runtime.TblOpMetaData;
import com.pribedex.fnc.value.Value;
import com.pribedex.session.Session;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fields such as inp, outp, buffer and udf, and the methods exchange, write and writeBool, are
 * declared outside this class; every method here moves the cursors of those shared buffers.
 */
public class TblOpBuffer extends TblOpBase implements Application {

	private static final Logger log = LoggerFactory.getLogger(TblOpBuffer.class);
	/**
	 * Raw reads and writes increment exeTimeCnt, and once it exceeds execTimeThreshold
	 * JServer.setThreadExecutionTime is called and the counter restarts. With the threshold at 10
	 * this happens on every 11th call.
	 */
	protected int exeTimeCnt = 0;
	protected int execTimeThreshold = 10;
	private int totInRowCnt = 0;
	/**
	 * When true, raw reads leave the consume cursor in place so commitLastRead must advance it,
	 * and raw writes set the output transfer mode before each exchange.
	 */
	private boolean isStreamMode = false;
	private boolean isDebug = false;
	/**
	 * The value -1 means the query band did not set it. ampNo, skipAfterNo and skipBlocksNo drive
	 * block skipping in writeBuf, and ampId is the local value that ampNo is compared with.
	 */
	private int ampNo = -1;
	private int skipAfterNo = -1;
	private int skipBlocksNo = -1;
	private int ampId = -1;
	private int blockCount = 0;
	/**
	 * Running total of bytes placed in the output buffer, written to OFFSET_INTEGRITY_COUNT after
	 * every raw write.
	 */
	private long localIntegrityCount = 0;

	// by default, set isSnapshot = true
	private boolean isSnapshot = true;

	boolean isNextRowCalled = false;
	boolean isFirstAllowNextRowCalled = false;
	/**
	 * Holds the input consume position at the start of the row most recently granted by
	 * allowNextRow, and -1 before the first one. A changed consume position shows that a new row
	 * can begin.
	 */
	long rowCursor = -1;
	/**
	 * Set by hasNextRowBlock. While it is set, readNextRowBlock returns as soon as it decodes a
	 * DATAROWEND parcel instead of continuing into the next row.
	 */
	boolean isNextRowBlockCalled = false;
	// Messages or Protocol Data Units can be one of the following
	private enum MsgType {
		/**
		 * The code is the first little-endian int of each inline-LOB message.
		 */
		ROWCOMPLETE(11), ROWINCOMPLETE(12);

		private final int value;

		private MsgType(int value) {
			this.value = value;
		}

		private int getMsgType() {
			return value;
		}

		/**
		 * Any value other than 11 or 12 throws, which ends the current readNextRowBlock call with
		 * an SQLException.
		 */
		public static MsgType toMsgType(int number) throws SQLException {
			switch (number) {
			case 11:
				return ROWCOMPLETE;
			case 12:
				return ROWINCOMPLETE;
			default:
				throw new SQLException("Unknown Message Type");
			}
		}
	}

	/**
	 * A null msgState or a zero msgLen means that header field has not been read yet. Both reset
	 * whenever the stream's pending bytes reach zero, so the bytes that follow a refill begin a
	 * new message header.
	 */
	private MsgType msgState = null;
	private int msgLen = 0;

	// Parcels can be one of the following
	private enum PclType {
		/**
		 * Each parcel begins with this code. Only the first three types are followed by a length
		 * and payload.
		 */
		DATAROWSTART(21), INLINELOBSTART(22), INLINELOBDATA(23), INLINELOBEND(24), DATAROWEND(25);

		private final int value;

		private PclType(int value) {
			this.value = value;
		}

		private int getPclType() {
			return value;
		}

		public static PclType toParcelType(int number) throws SQLException {
			switch (number) {
			case 21:
				return DATAROWSTART;
			case 22:
				return INLINELOBSTART;
			case 23:
				return INLINELOBDATA;
			case 24:
				return INLINELOBEND;
			case 25:
				return DATAROWEND;
			default:
				throw new SQLException("Unknown Parcel Type");
			}
		}
	}

	/**
	 * Parser state kept across readNextRowBlock calls, so a parcel cut off by a small caller block
	 * resumes where it stopped.
	 */
	private PclType pclState = null;
	private boolean isPclTypeRead = false;
	private boolean isPclLenRead = false;
	private int curPclTotalLength = 0;
	private int curPclUsedLength = 0;

	private boolean isRowStartFound = false;
	/**
	 * Set once DATAROWEND is decoded. It makes hasNextRowBlock return false and is cleared when
	 * allowNextRow starts the next row.
	 */
	private boolean isRowEndFound = false;

	protected int streamno;

	public TblOpBuffer(UDFParmPassMem parm, Semaphore sem, boolean isPart, TblOpMetaData tmeta) throws IOException {
		super(parm, sem, isPart, tmeta);
	}

	/**
	 * Parses the query band into a map. Only the text after the last space is used, and it is
	 * split into name=value pairs on ';'. An empty or null band gives an empty map, and a
	 * non-empty band with no space gives null. For example "a=1; debug=true;ampno=3;" yields
	 * debug→true and ampno→3, and a=1 is dropped.
	 */
	private Map<String, String> getQBNameValues() {
		// Return the query band map
		Map<String, String> qbmap = new HashMap<String, String>();

		QueryBand qbinfo = new QueryBand();
		String qb = qbinfo.getQueryBand();
		if (qb != null && qb.length() > 0) {
			int idx = qb.lastIndexOf(' ');
			if (idx < 0) {
				return null;
			}
			// The substring keeps the leading space, which trim then removes.
			qb = qb.substring(idx);
			qb = qb.trim();
			// Retrieve individual name-value pairs
			String[] pairs = qb.split(";");
			if (pairs != null) {
				// Parse name-value pair using '=' as the separator
				for (String pair : pairs) {
					String name;
					String value;
					if (pair != null) {
						pair.trim();
						idx = pair.indexOf('=');
						// idx > 0 requires a non-empty name, so pairs with no '=' or with a
						// leading '=' are skipped. For a repeated name the later pair wins.
						if (idx > 0) {
							name = pair.substring(0, idx);
							value = pair.substring(idx + 1);
							qbmap.put(name, value);
						}
					}
				}
			}
		}
		return qbmap;
	}

	/**
	 * Prepares the operator's I/O and runs it. Diagnostics start for category 8, the total timer
	 * starts, the query-band settings are applied, the adapters are built and stored into the
	 * session arguments, and the method is invoked. Every outcome, including an abort, ends in the
	 * finally block, which closes the transfer and reports.
	 */
	@Override
	public void execute(Session session) {
		Exception error = null;
		EAHRequest eah_in = null;
		// Starting at -1 makes the finally block skip stopDiagnostics when udf is null.
		byte cat = -1;

		if (udf != null) {
			cat = udf.getAppCat();

			// diagnostics are only collected for application category 8
			if (cat == 8) {
				eah_in = new EAHRequest();
				eah_in.set_phase((byte) 1);

				startDiagnostics(eah_in);
			}
		}

		total.start();
		try {
			initialize();
			String qbddebug = null;
			String qbdampno = null;
			String qbdskip_after = null;
			String qbdskip_blocks = null;
			String qbdsnapshot = null;
			Map<String, String> qbnamevalues = getQBNameValues();
			if (qbnamevalues != null) {
				qbddebug = qbnamevalues.get("debug");
				qbdampno = qbnamevalues.get("ampno");
				qbdskip_after = qbnamevalues.get("skip_after");
				qbdskip_blocks = qbnamevalues.get("skip_blocks");
				qbdsnapshot = qbnamevalues.get("snapshot");
				if (qbddebug != null && qbddebug.length() > 0) {
					if (qbddebug.equals("true")) {
						isDebug = true;
					}
				}
				if (qbdampno != null && qbdampno.length() > 0) {
					// A value that is not numeric throws NumberFormatException, which the general
					// catch below reports as error 7810.
					ampNo = Integer.parseInt(qbdampno);
				}
				if (qbdskip_after != null && qbdskip_after.length() > 0) {
					skipAfterNo = Integer.parseInt(qbdskip_after);
				}
				if (qbdskip_blocks != null && qbdskip_blocks.length() > 0) {
					skipBlocksNo = Integer.parseInt(qbdskip_blocks);
				}
				if (qbdsnapshot != null && qbdsnapshot.length() > 0) {
					if (qbdsnapshot.equals("false")) {
						isSnapshot = false;
					}
				}
				// ampId is only looked up when a query-band map exists. Otherwise ampNo also stays
				// -1, so writeBuf never counts blocks.
				AMPInfo ampinfo = new AMPInfo();
				ampId = ampinfo.getAMPId();
			}
			// Written before the invoke so the other side of the buffer sees the flag for the
			// whole run.
			writeBool(OFFSET_ISSNAPSHOT, isSnapshot);
			ServerSession serverSession = (ServerSession) session;

			Method method = serverSession.method;

			int nins = metadata.InputInfoData.getIncount();

			InputResultSet[] inputResultSets = new InputResultSet[nins];

			SingleInputStreamMeta[] inMetas = metadata.InputInfoData.getStreamsMeta();
			for (int i = 0; i < nins; i++) {
				Meta inMeta = inMetas[i].getColDefMeta();
				// Row-level callbacks for stream i. first() returns reOpen's false, next() decodes
				// one row with readRow, and the string and block variants return false. Checked
				// failures become SQL exceptions with a generic message.
				inputResultSets[i] = new InputResultSet(i, inMeta.types, new ReadRecord() {
					public boolean first(int streamno) throws SQLException {
						try {
							return reOpen();
						} catch (SemaphoreError e) {
							throw new TeradataSqlException("ERROR", "internal error, ");
						} catch (IOException e) {
							log.error("", e);
							throw new TeradataSqlException("ERROR", "internal error, ");
						} catch (IllegalArgumentException e) {
							throw new TeradataSqlException("ERROR", e.getMessage());
						}
					}

					public boolean next(Value[] row, int streamno, Value[] mark) throws SQLException {
						try {
							// An IllegalArgumentException from readRow's row-number check is not
							// caught here and propagates out of next().
							return TblOpBuffer.this.readRow(row, streamno);
						} catch (SemaphoreError e) {
							throw new TeradataSqlException("ERROR", "internal error, ");
						} catch (IOException e) {
							log.error("", e);
							throw new TeradataSqlException("ERROR", "internal error, ");
						}
					}

					public boolean next(Value[] row, int streamno, byte[] outbuf, int maxstr, int[] strDataLengths)
							throws SQLException {
						return false;
					}

					public boolean nextBlock(Value[] row, int streamno, byte[] block, int offset, int[] blockDataLengths)
							throws SQLException {
						return false;
					}

				}, inMeta.names);
			}

			Meta outMeta = metadata.InputInfoData.getOutColMeta();
			// Output adapter whose Value[] form of insertRow encodes the row into the output
			// buffer through writeRow.
			OutputResultSet outputResultSet = new OutputResultSet(outMeta.types, new WriteRecord() {
				public void insertRow(byte[] block, int startPos, int endPos) throws TeradataSqlException {
				}

				public void insertRow(Value[] row) throws TeradataSqlException {
					try {
						TblOpBuffer.this.writeRow(row);
					} catch (SemaphoreError e) {
						throw new TeradataSqlException("ERROR", "internal error, ");
					} catch (UnsupportedEncodingException e) {
						throw new TeradataSqlException("", "internal error, ");
					} catch (IOException e) {
						throw new TeradataSqlException("", "internal error, ");
					}
				}
			}, outMeta.names);

			InputRawResultSet[] inputRawResultSets = new InputRawResultSet[nins];
			for (int i = 0; i < nins; i++) {
				// Raw adapters wrap the row adapters and add byte-level reads, commit and
				// stream-mode control, and the inline-LOB row and block callbacks, all for stream
				// i.
				inputRawResultSets[i] = new InputRawResultSet(i, inputResultSets[i], new ReadBufferRecord() {
					public int read(int streamno, byte[] buf) throws TeradataSqlException {
						try {
							return TblOpBuffer.this.readBuf(buf, streamno);
						} catch (SemaphoreError e) {
							throw new TeradataSqlException("ERROR", "internal error, ");
						} catch (IOException e) {
							log.error("", e);
							throw new TeradataSqlException("ERROR", "internal error, ");
						}
					}

					// The four-argument read goes to the readBuf overload that converts its own
					// failures, so no catch is needed here.
					public int read(int streamno, byte[] buf, int offset, int len) throws TeradataSqlException {
						return TblOpBuffer.this.readBuf(streamno, buf, offset, len);
					}

					// Any failure is rethrown as an SQLException that keeps only the message.
					public void commitRead() throws SQLException {
						try {
							TblOpBuffer.this.commitLastRead();
						} catch (Exception e) {
							throw new SQLException(e.getMessage());
						}
					}

					public void setStreamMode(boolean mode) throws SQLException {
						try {
							TblOpBuffer.this.setInputStreamMode(mode);
						} catch (Exception e) {
							throw new SQLException(e.getMessage());
						}

					}

					public boolean nextRow(int streamno) throws SQLException {
						return TblOpBuffer.this.allowNextRow(streamno);
					}

					public boolean hasNextBlock(int streamno) throws SQLException {
						return TblOpBuffer.this.hasNextRowBlock(streamno);
					}

					public int readNextBlock(int streamno, byte[] block, int offset, int insize) throws SQLException {
						return TblOpBuffer.this.readNextRowBlock(streamno, block, offset, insize);
					}

				});
			}
			// write(block, insize) places a block in one piece, and write(block, offset, insize)
			// splits it into chunks of at most outBufferSz bytes.
			OutputRawResultSet outputRawResultSet = new OutputRawResultSet(outputResultSet, new WriteBufferRecord() {
				public void write(byte[] block, int insize) throws TeradataSqlException {
					try {
						TblOpBuffer.this.writeBuf(block, insize);
					} catch (SemaphoreError e) {
						throw new TeradataSqlException("ERROR", "internal error, ");
					} catch (IOException e) {
						log.error("", e);
						throw new TeradataSqlException("ERROR", "internal error, ");
					}
				}

				public void write(byte[] block, int offset, int insize) throws TeradataSqlException {
					try {
						TblOpBuffer.this.writeBuf(block, offset, insize);
					} catch (SemaphoreError e) {
						throw new TeradataSqlException("ERROR", "internal error, ");
					} catch (IOException e) {
						log.error("", e);
						throw new TeradataSqlException("ERROR", "internal error, ");
					}
				}
			});

			// args[0] must hold the runtime context. Slots 1 and 2 are overwritten with the input
			// and output adapter arrays, which the invoked method receives in that order.
			Object[] args = ((ServerSession) session).values;

			RuntimeContract context = (RuntimeContract) args[0];

			OutputRawResultSet[] outputRawResultSets = new OutputRawResultSet[] { outputRawResultSet };

			args[1] = inputRawResultSets;
			args[2] = outputRawResultSets;

			// Partitioned input is rejected before the operator runs. The SQLException reaches the
			// general catch and is reported as 7810.
			if (inp != null && inp.length > 0 && inp[0] != null && inp[0].isPart) {
				throw new SQLException("Partition is not support for buffered mode.");
			}

			method.invoke(serverSession.Obj, args);
			// eof is set only after the operator returns normally, before updateBefore runs.
			outp.eof = true;

			updateBefore();

		} catch (Abort e) {
			error = e;
			log.info("application terminated by abort signal from the server");
		} catch (InvocationTargetException e) {
			error = e;
			reportError("7810", createErrorMessage(e.getTargetException(), false).toString());
		} catch (Exception e) {
			error = e;
			log.error("", e);
			reportError("7810", createErrorMessage(e, true).toString());
		} finally {
			if (cat == 8)
				stopDiagnostics(error, eah_in);
			closeTransfer();
			total.stop();
			report();
		}

	}

	/**
	 * Renders bytes as two lowercase hex digits each, with a space after every eighth byte. Adding
	 * 0x100 forces three digits and substring(1) drops the leading 1, so 0x0A gives 266 → "10a" →
	 * "0a" and -1 gives 511 → "1ff" → "ff".
	 */
	public static String toHexString(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < b.length; i++) {
			sb.append(Integer.toString((b[i] & 0xff) + 0x100, 16).substring(1));
			if (i % 8 == 7) {
				sb.append(' ');
			}
		}
		return sb.toString();
	}

	/**
	 * True when no buffered rows remain and a row of rowSize would not fit before total, which
	 * makes readRow wrap consume back to start. For example consume 900, rowSize 200 and total
	 * 1000 give 1100, which is not below 1000, so it returns true.
	 */
	private boolean inputBufferEnd(int streamno) {
		boolean ret = false;
		if (inp[streamno].count > 0) {
			ret = false;
		} else if (inp[streamno].consume + inp[streamno].rowSize < inp[streamno].total) {
			ret = false;
		} else {
			ret = true;
		}
		return ret;
	}

	/**
	 * Always returns false, so first() on an input adapter returns false.
	 */
	public boolean reOpen() throws Abort, SemaphoreError, IOException {
		return false;
	}

	/**
	 * Decodes one record at the consume cursor into row: a magic int, the row number, two shorts,
	 * the stored size, a null bitmap of (n-1)/8+1 bytes (10 columns → 2), and then the columns in
	 * order. It returns false only when the stream is empty and at eof.
	 */
	public boolean readRow(Value[] row, int streamno) throws Abort, SemaphoreError, IOException {
		if (abort)
			throw new Abort();
		int bmlen = (row.length - 1) / 8 + 1;
		Validate.isTrue(row.length == row.length);
		// Refills only when no rows are buffered. If the stream is still empty after the refill
		// and at eof, there is nothing left to read.
		if (inp[streamno].count == 0 && !inp[streamno].eof)
			exchange();
		if (inp[streamno].count == 0 && inp[streamno].eof) {
			return false;
		}
		read.start();
		buffer.position(inp[streamno].consume);

		// record header magic number
		Validate.isTrue(buffer.getInt() == TBLOPNEWROW);

		// Row Number
		int rn = buffer.getInt();
		// The sequence advances even on a mismatch, so the message subtracts one to show the
		// expected value.
		if (rn != inp[streamno].sequence++) {
			throw new IllegalArgumentException(
					"expected rowid " + (inp[streamno].sequence - 1) + " actual rowid " + rn);
		}
		// last row flag
		buffer.getShort();
		// system record delete flag
		buffer.getShort();
		// stored size minus 8
		int rowSize = buffer.getInt() - 8;
		if (log.isDebugEnabled())
			log.debug("row size: {}", rowSize);

		byte[] bm = new byte[bmlen];
		buffer.get(bm);
		// A set bit marks a null column, and read is still called for every column, null or not.
		BitArray bmValue = new BitArray(row.length, bm);

		for (int i = 0; i < row.length; i++) {
			if (bmValue.get(i))
				row[i].setNull(true);
			else
				row[i].setNull(false);
			row[i].read(buffer);
		}
		if (abort)
			throw new Abort();
		// The decoded bytes must match the header exactly. The cursor then moves 8 bytes beyond
		// the payload, so each record takes ROW_HEADER_SZ + rowSize + 8 bytes, which is the amount
		// removed from totalbytesize.
		Validate.isTrue(inp[streamno].consume + rowSize + ROW_HEADER_SZ == buffer.position());
		inp[streamno].consume = buffer.position() + 8;

		inp[streamno].count--;
		inp[streamno].totalbytesize -= (ROW_HEADER_SZ + rowSize + 8);
		if (inputBufferEnd(streamno)) {
			inp[streamno].consume = inp[streamno].start;
		}
		read.stop();
		return true;
	}

	/**
	 * Pending output bytes plus the next record reach the buffer size. For example produce 900,
	 * consume 100 and a 300-byte record against 1024 gives 1100, so the buffer is full.
	 */
	private boolean outBufferFull(int estimateRow) {
		return (outp.produce - outp.consume + estimateRow >= outBufferSz);
	}

	/**
	 * Returns the position after this record, or start when a further record of rowSize would not
	 * fit before total.
	 */
	private int outBufferPos(int estimateRow) {
		if (outp.produce + estimateRow + outp.rowSize < outp.total) {
			return outp.produce + estimateRow;
		}
		return outp.start;

	}

	/**
	 * Encodes one row at the produce cursor. It first estimates the record size from each column's
	 * estimateSize plus the bitmap, and flushes the buffer with exchange when that size would not
	 * fit.
	 */
	public void writeRow(Value[] row) throws Abort, SemaphoreError, IOException {
		if (abort)
			throw new Abort();

		int bmlen = (row.length - 1) / 8 + 1;
		int estimated = bmlen;
		for (int i = 0; i < row.length; i++)
			estimated += row[i].estimateSize();

		// size of the record including its 16-byte header
		int recordSize = ROW_HEADER_SZ + estimated;

		if (log.isDebugEnabled()) {
			outp.dump("row: ");
		}

		// produce is reset to start before the exchange, so the record after the flush is written
		// from the beginning of the buffer.
		if (outBufferFull(recordSize)) {
			outp.produce = outp.start;
			exchange();
		}
		write.start();

		if (log.isDebugEnabled()) {
			String log_msg = MessageFormat.format(
					"write row: produce={0} / consume={1} / count={2} / estimate={3}", outp.produce, outp.consume,
					outp.count, estimated);
			log.debug(log_msg);
		}

		int rn = outp.sequence++;

		buffer.position(outp.produce);
		buffer.putInt(TBLOPNEWROW);
		// Row Number
		buffer.putInt(rn);

		// last row flag, system record delete flag
		buffer.putShort(PARCL_FLAVOUR);
		buffer.putShort((short)0x0000);

		// row size
		buffer.putInt(estimated + 8);

		BitArray bmValue = new BitArray(row.length);
		for (int i = 0; i < row.length; i++)
			bmValue.set(i, row[i].isNull());

		byte[] buffbm = bmValue.toByteArray();
		buffer.put(buffbm);

		for (int i = 0; i < row.length; i++)
			row[i].write(buffer);
		if (log.isDebugEnabled())
			log.debug("output estimate: {}, actual: {}", outp.produce + estimated + buffbm.length + 12,
					buffer.position());
		// Each column's estimateSize must equal the bytes its write puts, or this check fails and
		// the row is not counted.
		Validate.isTrue(outp.produce + recordSize == buffer.position());
		outp.produce = outBufferPos(recordSize);

		outp.totalbytesize += recordSize;
		outp.count++;

		write.stop();
		return;
	}

	/**
	 * Copies every pending byte of the stream into buf from index 0, so buf must be at least
	 * totalbytesize long or buffer.get throws. It refills in input transfer mode when empty,
	 * returns -1 only when the stream is empty and at eof, and otherwise returns the byte count.
	 */
	public int readBuf(byte[] buf, int streamno) throws SemaphoreError, Abort, IOException {
		int totalrcvd = 0;
		if (inp[streamno].totalbytesize == 0 && !inp[streamno].eof) {
			write(inbuffer[streamno].OFFSET_TRANSFER_MODE, INPUT_TRANSFER_MODE);
			exchange();
		}
		if ((inp[streamno].totalbytesize == 0 && inp[streamno].eof)) {
			return -1;
		}

		totInRowCnt = totInRowCnt + inp[streamno].count;
		totalrcvd = inp[streamno].totalbytesize;

		buffer.position(inp[streamno].consume);
		buffer.get(buf, 0, totalrcvd);

		inp[streamno].count = 0;
		inp[streamno].totalbytesize -= totalrcvd;
		// Outside stream mode the read is committed at once by moving consume to produce. In
		// stream mode consume stays until commitLastRead runs.
		if (isStreamMode == false) {
			inp[streamno].consume = buffer.position();
			inp[streamno].consume = inp[streamno].produce;
		}
		exeTimeCnt++;
		if (exeTimeCnt > execTimeThreshold) {
			JServer.setThreadExecutionTime(udf);
			exeTimeCnt = 0;
		}
		return totalrcvd;
	}

	/**
	 * Commits the last raw read of stream 0 only, moving its consume cursor to produce.
	 */
	public void commitLastRead() throws Exception {
		inp[0].consume = inp[0].produce;
	}
	
	public void setInputStreamMode(boolean mode) throws Exception {
		isStreamMode = mode;
	}

	/**
	 * Places the whole of buf in one piece, without splitting. If output from an earlier call is
	 * still pending, that output is first exchanged with the refill flags set. totalbytesize is
	 * replaced, not added to, so at most one block is pending at a time.
	 */
	public void writeBuf(byte[] buf, int totalbytesize) throws SemaphoreError, Abort, IOException {
		if (outp.totalbytesize > 0) {
			if (isStreamMode) {
				write(OFFSET_TRANSFER_MODE2, OUTPUT_TRANSFER_MODE);
			}
			// flag the transfer as coming from the table operator
			writeBool(OFFSET_CALLEDFROM_TBLOP_TRANSFERDATA, true);
			// The refill stream number is set to the input count, an index one past the last input
			// stream.
			write(OFFSET_REFILLSTREAMNO, metadata.InputInfoData.getIncount());
			outp.bufferRefill = true;

			// Blocks are counted only when ampNo is set and equals this ampId. With skip_after=2
			// and skip_blocks=3 under debug, blocks 3, 4 and 5 are not exchanged, yet produce is
			// still reset below, so their bytes are replaced by the next block.
			if (ampNo == ampId && ampNo != -1)
				blockCount++;
			if (isDebug) {
				// in debug mode the configured blocks on the selected AMP are skipped
				if (ampNo == ampId && (blockCount > skipAfterNo && blockCount <= (skipAfterNo + skipBlocksNo)))
					;
				else
					exchange();
			} else
				exchange();
			outp.bufferRefill = false;
			// reset the table operator transfer flag
			writeBool(OFFSET_CALLEDFROM_TBLOP_TRANSFERDATA, false);
			write(OFFSET_REFILLSTREAMNO, -1);

			outp.produce = outp.consume;
		}

		buffer.position(outp.produce);
		if (log.isDebugEnabled())
			log.debug("mts_WriteBuf placing data at " + (outputOffset + START));
		buffer.put(buf, 0, totalbytesize);

		outp.produce += totalbytesize;
		outp.totalbytesize = totalbytesize;
		localIntegrityCount += outp.totalbytesize;
		writeLong(OFFSET_INTEGRITY_COUNT, localIntegrityCount);
		
		outp.count = 0;
		exeTimeCnt++;
		if (exeTimeCnt > execTimeThreshold) {
			JServer.setThreadExecutionTime(udf);
			exeTimeCnt = 0;
		}
	}

	/**
	 * Logs the throwable and returns its message, or its toString when the message is null.
	 */
	private StringBuilder createErrorMessage(Throwable e) {
		log.error("", e);

		StringBuilder buf = new StringBuilder();
		buf.append(e.getMessage() != null ? e.getMessage() : e.toString());

		return buf;
	}

	/**
	 * Only sets the flag. readRow and writeRow throw Abort at their next check of it.
	 */
	public void abort() {
		log.debug("abort signal received");
		abort = true;
	}

	/**
	 * True when the output format's INLINELOB attribute is nonzero. All three inline-LOB methods
	 * require it.
	 */
	public boolean isInlineLob() {
		boolean bLobActive = false;
		int retlob = ((Integer) metadata.InputInfoData.getOutputFormat().get(StreamFormat.FormatAttribute.INLINELOB))
				.intValue();
		if (retlob == 0)
			bLobActive = false;
		else
			bLobActive = true;
		return bLobActive;
	}

	/**
	 * Moves to the next inline-LOB row. It returns false when the stream is empty and at eof. It
	 * returns true at once when consume has moved since the last row start and the parser sits at
	 * a row boundary. Otherwise it reads and discards the rest of the current row in 65535-byte
	 * blocks, and then returns true unless the stream is exhausted.
	 */
	public boolean allowNextRow(int streamno) throws SQLException {
		int maxlen = 65535;
		if (!isInlineLob())
			throw new SQLException("INLINELOB format attribute is not set");
		isNextRowCalled = true;
		if (inp[streamno].totalbytesize == 0 && inp[streamno].eof) {
			return false;
		} else if (rowCursor != inp[streamno].consume && (pclState == null || pclState == PclType.DATAROWEND)) {
			rowCursor = inp[streamno].consume;
			isRowEndFound = false;
			return true;
		} else {
			// skip the rest of the current row
			byte[] inData = new byte[maxlen];
			isRowEndFound = false;
			// Stops at DATAROWEND, where hasNextRowBlock turns false, or at eof, where
			// readNextRowBlock returns -1.
			while (hasNextRowBlock(streamno)) {
				int readCount = readNextRowBlock(streamno, inData, 0, inData.length);
				if (readCount == -1) {
					break;
				}
			}
			rowCursor = inp[streamno].consume;
			isRowEndFound = false;
			if (inp[streamno].totalbytesize == 0 && inp[streamno].eof) {
				return false;
			} else {
				return true;
			}
		}
	}

	/**
	 * Returns false only after DATAROWEND has been decoded. Setting isNextRowBlockCalled makes
	 * readNextRowBlock stop at that parcel.
	 */
	public boolean hasNextRowBlock(int streamno) throws SQLException {
		if (!isInlineLob())
			throw new SQLException("INLINELOB format attribute is not set");
		isNextRowBlockCalled = true;
		if (isRowEndFound) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Bytes 0 to 3 : Message Type : 11 (row complete) or 12 (row incomplete).
	 * Bytes 4 to 7 : Message Length. Bytes 8 to 11 : Parcel Type : 21 (Data Row
	 * Start), 22 (Inline LOB Start), 23 (Inline LOB Data), 24 (Inline LOB End)
	 * or 25 (Data Row End). Bytes 12 to 15 : Parcel Length : length of the
	 * parcel data. Bytes 16 to x : Parcel Data.
	 */
	private int readNextRowBlock(int streamno, byte[] block, int offset, int blockSize) throws SQLException {
		if (!isInlineLob())
			throw new SQLException("INLINELOB format attribute is not set");
		int iret = 0;
		int pos = offset;

		// blockSize is clamped to the room after offset. For example length 100, offset 90 and
		// blockSize 50 leave 10.
		if (block == null) {
			throw new SQLException("Block array is null");
		} else if (block.length < offset + blockSize) {
			blockSize = block.length - offset;
		}

		// At least one 4-byte header field has to fit, or the parser could make no progress.
		int minsize = 4;
		if (blockSize < minsize) {
			throw new SQLException("insufficient space, should be able to accommodate at least " + minsize + " bytes");
		}
		// p tracks the same header bytes as pos and starts at offset, so headers are decoded from index
		// p of the array; both advance by the same amounts on every read.
		int p = offset;
		// Header fields are first copied into the caller's block and then decoded from it in
		// place, so the bytes returned to the caller include the message and parcel headers.
		ByteBuffer tmpbuffer = ByteBuffer.wrap(block);
		// header fields are read in little-endian order
		tmpbuffer.order(ByteOrder.LITTLE_ENDIAN);
		// The loop is bounded by offset + blockSize rather than the whole array length, so a call
		// never fills past offset + blockSize.
		while ((offset + blockSize - pos) > 0) {
			// Stage 1 reads the message type. Whenever fewer than 4 bytes of room remain, the call
			// returns the bytes filled so far and the saved state resumes the parse on the next
			// call.
			if (msgState == null) {
				if (offset + blockSize - pos < 4) {
					iret = pos - offset;
					break;
				}
				// A -1 from readBuf means the stream is at eof and is returned to the caller
				// as-is.
				if (readBuf(streamno, block, pos, 4) == -1) {
					return -1;
				}
				pos = pos + 4;
				tmpbuffer.position(p);
				int msgType = tmpbuffer.getInt();
				p = p + 4;
				msgState = MsgType.toMsgType(msgType);

				if (offset + blockSize - pos < 4) {
					iret = pos - offset;
					break;
				}
			}

			// Stage 2 reads the message length.
			if (msgState != null && msgLen == 0) {
				if (offset + blockSize - pos < 4) {
					iret = pos - offset;
					break;
				}

				if (readBuf(streamno, block, pos, 4) == -1) {
					return -1;
				}
				pos = pos + 4;
				tmpbuffer.position(p);
				msgLen = tmpbuffer.getInt();
				p = p + 4;

				if (offset + blockSize - pos < 4) {
					iret = pos - offset;
					break;
				}
			}

			if (isBufferEnd(streamno)) {
				msgLen = 0;
				msgState = null;
			}

			// Stage 3 reads the parcel type and sets the row flags from it.
			if (!isPclTypeRead && msgState != null && msgLen != 0) {
				if (offset + blockSize - pos < 4) {
					iret = pos - offset;
					break;
				}
				if (readBuf(streamno, block, pos, 4) == -1) {
					return -1;
				}
				pos = pos + 4;
				tmpbuffer.position(p);
				int parcelTyp = tmpbuffer.getInt();
				p = p + 4;
				pclState = PclType.toParcelType(parcelTyp);

				switch (pclState) {
				case DATAROWSTART:
					isRowEndFound = false;
					isRowStartFound = true;
					isPclTypeRead = true;
					break;
				case INLINELOBSTART:
					isPclTypeRead = true;
					break;
				case INLINELOBDATA:
					isPclTypeRead = true;
					break;
				case INLINELOBEND:
					isPclTypeRead = true;
					break;
				// DATAROWEND clears all parcel state. When hasNextRowBlock was called first, it
				// also clears pclState and returns straight away, so a block never mixes the end
				// of one row with the next.
				case DATAROWEND:
					isRowEndFound = true;
					isRowStartFound = false;
					curPclTotalLength = 0;
					curPclUsedLength = 0;
					isPclTypeRead = false;
					isPclLenRead = false;
					if (isNextRowBlockCalled) {
						isNextRowBlockCalled = false;
						pclState = null;
						iret = pos - offset;
						return iret;
					}
					break;
				default:
					throw new SQLException("Unknown Parcel Type");
				}
				if (offset + blockSize - pos < 4) {
					iret = pos - offset;
					break;
				}
			}

			if (isBufferEnd(streamno)) {
				msgLen = 0;
				msgState = null;
			}

			// Stage 4 reads a length only for the three parcel types that carry a payload.
			// INLINELOBEND leaves curPclTotalLength at 0, so the reset below treats it as
			// finished.
			if (pclState != null && !isPclLenRead && msgState != null && msgLen != 0) {
				if (offset + blockSize - pos < 4) {
					iret = pos - offset;
					break;
				}

				switch (pclState) {
				case DATAROWSTART:
				case INLINELOBSTART:
				case INLINELOBDATA:
					if (readBuf(streamno, block, pos, 4) == -1) {
						return -1;
					}
					pos = pos + 4;
					tmpbuffer.position(p);
					int parcelLen = tmpbuffer.getInt();
					p = p + 4;
					curPclTotalLength = parcelLen;
					isPclLenRead = true;
					break;
				}
			}

			if (offset + blockSize - pos <= 0) {
				iret = pos - offset;
				break;
			}

			if (isBufferEnd(streamno)) {
				msgLen = 0;
				msgState = null;
			}

			// Stage 5 copies payload, limited to the smallest of the unread parcel bytes, the room
			// left in block and the bytes buffered. For example 500 unread, 200 room and 1000
			// buffered copy 200, and the next call resumes with 200 already used.
			if (pclState != null && (curPclTotalLength - curPclUsedLength) > 0 && isPclLenRead && isPclTypeRead
					&& msgState != null && msgLen != 0) {
				int rem = curPclTotalLength - curPclUsedLength;
				int bsize = inp[streamno].totalbytesize;
				int tbytes = (offset + blockSize - pos);
				int totreqsize = 0;
				if (rem < tbytes) {
					totreqsize = rem;
				} else {
					totreqsize = (offset + blockSize - pos);
				}
				if (totreqsize > bsize) {
					totreqsize = bsize;
				}

				int bytesreadfromblock = readBuf(streamno, block, pos, totreqsize);
				if (bytesreadfromblock == -1) {
					return -1;
				}
				pos = pos + bytesreadfromblock;
				p = p + bytesreadfromblock;
				curPclUsedLength = curPclUsedLength + bytesreadfromblock;
			}

			// The parcel is complete, or had no payload, so the next pass starts with a parcel
			// type.
			if ((curPclTotalLength - curPclUsedLength) == 0) {
				isPclTypeRead = false;
				isPclLenRead = false;
				curPclTotalLength = 0;
				curPclUsedLength = 0;
			}

			if (isBufferEnd(streamno)) {
				msgLen = 0;
				msgState = null;
			}
		}
		// iret is zero when the loop ended because the room ran out instead of through a break, so
		// the filled length is computed here.
		if (iret == 0) {
			iret = pos - offset;
		}
		return iret;
	}

	/**
	 * True when no bytes of the stream are pending. The parser then discards its message header
	 * state.
	 */
	private boolean isBufferEnd(int streamno) {
		boolean ret = false;
		if (inp[streamno].totalbytesize == 0) {
			ret = true;
		} else {
			ret = false;
		}
		return ret;
	}

	/**
	 * Copies at most maxlength pending bytes into buf at offset and returns the count, or -1 when
	 * the stream is empty and at eof. For example 1000 pending and maxlength 300 return 300 and
	 * leave 700. An empty stream is refilled with the refill flags naming this stream.
	 */
	public int readBuf(int streamno, byte[] buf, int offset, int maxlength) throws TeradataSqlException {
		int totalrcvd = 0;
		if (inp[streamno].totalbytesize == 0 && !inp[streamno].eof) {
			write(inbuffer[streamno].OFFSET_TRANSFER_MODE, INPUT_TRANSFER_MODE);
			try {
				// flag the refill as coming from the table operator
				writeBool(OFFSET_CALLEDFROM_TBLOP_TRANSFERDATA, true);
				write(OFFSET_REFILLSTREAMNO, streamno);
				outp.bufferRefill = true;

				exchange();
				outp.bufferRefill = false;
				inp[streamno].largeDimTbl = true;
				// reset the table operator transfer flag
				writeBool(OFFSET_CALLEDFROM_TBLOP_TRANSFERDATA, false);
				write(OFFSET_REFILLSTREAMNO, -1);
			} catch (Abort e) {
				log.info("application terminated by abort signal from the server");
			} catch (SemaphoreError e) {
				throw new TeradataSqlException("ERROR", "internal error, ");
			} catch (IOException e) {
				log.error("", e);
				throw new TeradataSqlException("ERROR", "internal error, ");
			}
		}
		if ((inp[streamno].totalbytesize == 0 && inp[streamno].eof)) {
			return -1;
		}

		totInRowCnt = totInRowCnt + inp[streamno].count;
		int actualsize = (inp[streamno].totalbytesize);
		if (maxlength < actualsize) {
			actualsize = maxlength;
		} else {
			actualsize = (inp[streamno].totalbytesize);
		}
		buffer.position(inp[streamno].consume);
		buffer.get(buf, offset, actualsize);

		inp[streamno].count = 0;
		inp[streamno].totalbytesize -= actualsize;
		// Outside stream mode consume follows the bytes read and snaps to produce once the stream
		// is drained.
		if (isStreamMode == false) {
			inp[streamno].consume = buffer.position();
			if (inp[streamno].totalbytesize == 0) {
				inp[streamno].consume = inp[streamno].produce;
			}
		}
		exeTimeCnt++;
		if (exeTimeCnt > execTimeThreshold) {
			JServer.setThreadExecutionTime(udf);
			exeTimeCnt = 0;
		}

		return actualsize;
	}

	/**
	 * Writes maxlength bytes in chunks of at most outBufferSz. Each pass first exchanges the chunk
	 * left pending by the previous pass or call, then places the next one. For example 2500 bytes
	 * with a 1024-byte buffer give chunks of 1024, 1024 and 452, and the last stays pending until
	 * the next write or the close. A length of zero writes nothing.
	 */
	public void writeBuf(byte[] buf, int offset, int maxlength) throws SemaphoreError, Abort, IOException {
		int maxbuffersize = outBufferSz;
		int remlength = maxlength;
		while (remlength != 0) {
			if (outp.totalbytesize > 0) {
				if (isStreamMode) {
					write(OFFSET_TRANSFER_MODE2, OUTPUT_TRANSFER_MODE);
				}
				// flag the transfer as coming from the table operator
				writeBool(OFFSET_CALLEDFROM_TBLOP_TRANSFERDATA, true);
				write(OFFSET_REFILLSTREAMNO, metadata.InputInfoData.getIncount());
				outp.bufferRefill = true;
				exchange();
				outp.bufferRefill = false;
				// reset the table operator transfer flag
				writeBool(OFFSET_CALLEDFROM_TBLOP_TRANSFERDATA, false);
				write(OFFSET_REFILLSTREAMNO, -1);
				// After the exchange the output is empty again, so the next chunk starts at the
				// consume cursor.
				outp.produce = outp.consume;
				exeTimeCnt++;
				if (exeTimeCnt > execTimeThreshold) {
					JServer.setThreadExecutionTime(udf);
					exeTimeCnt = 0;
				}
			}

			buffer.position(outp.produce);
			if (log.isDebugEnabled())
				log.debug("mts_WriteBuf placing data at " + (outputOffset + START));

			if (remlength > maxbuffersize) {
				buffer.put(buf, offset, maxbuffersize);
				outp.produce += maxbuffersize;
				outp.totalbytesize = maxbuffersize;
				offset = offset + maxbuffersize;
				remlength = remlength - maxbuffersize;
			} else {
				buffer.put(buf, offset, remlength);
				outp.produce += remlength;
				outp.totalbytesize = remlength;
				offset = offset + remlength;
				remlength = 0;
			}
			// The integrity count grows by each chunk and is published after every chunk, not only
			// at the end of the call.
			localIntegrityCount += outp.totalbytesize;
			writeLong(OFFSET_INTEGRITY_COUNT, localIntegrityCount);
			
			outp.count = 0;
		}
	}
}
