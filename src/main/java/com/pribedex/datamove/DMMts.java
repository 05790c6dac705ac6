package com.pribedex.datamove;

import com.pribedex.fnc.Abort;
import com.pribedex.fnc.Semaphore;
import com.pribedex.fnc.SemaphoreError;
import com.pribedex.fnc.TeradataSqlException;
import com.pribedex.fnc.UDFParmPassMem;
import com.pribedex.fnc.Validate;
import com.pribedex.fnc.operator.BitArray;
import com.pribedex.fnc.operator.MTS;
import com.pribedex.session.Session;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The DataMove counterpart of {@link MTS}: the frame and the row exchange with the host are MTS's,
 * but the class named in the query band is a {@link DataMove}, and it reads and writes whole row
 * images instead of typed values.
 * <p>
 * A row image is a row as the transfer buffer holds it after its 12-byte header (marker, row id,
 * size): the null mask, one bit a column, then the values of the columns that are not null.
 */
public class DMMts extends MTS implements ReadBuffer, WriteBuffer {

	/**
	 * Failures of an exchange are logged here and reach the caller only as a SEMAPHORE error whose
	 * message carries no detail.
	 */
	private static final Logger log = LoggerFactory.getLogger(DMMts.class);

	/**
	 * @param udf the shared memory of the server thread
	 * @param semaphore hands the buffer to the host and waits for it back
	 * @param dumpEnabled dumps the buffer on every exchange
	 * @throws IOException the dump file can't be opened
	 */
	public DMMts(UDFParmPassMem udf, Semaphore semaphore, boolean dumpEnabled) throws IOException {
		super(udf, semaphore, dumpEnabled);
	}

	/**
	 * Creates the DataMove named in the query band and runs it over this buffer.
	 */
	@Override
	protected boolean run(String className, String classPath, Session session) throws Exception {
		DataMove move = createInstance(className, classPath, session, DataMove.class);
		if (move == null) {
			return false;
		}
		// Both streams wrap this same object, so reads and writes share the one transfer buffer
		// and its exchanges.
		move.execute(new InputBufferStream(this), new OutputBufferStream(this));
		return true;
	}

	/**
	 * Copies the next input row image to the start of bytes, asking the host for more rows when
	 * those it sent are used up.
	 *
	 * @return the length of the row image, -1 once the host has sent its last row
	 */
	@Override
	public int nextRowBuf(byte[] bytes) throws SQLException {
		try {
			if (abort) {
				throw new Abort();
			}
			// Ask the host for more only when this batch is used up and the host has not yet
			// flagged its last one. An exchange can still bring no rows with eof set, and the next
			// test then ends the input.
			if (inp.count == 0 && !inp.eof) {
				exchange();
			}
			if (inp.count == 0 && inp.eof) {
				return -1;
			}
			buffer.position(inp.consume);
			Validate.isTrue(buffer.getInt() == MARKER);
			int rowId = buffer.getInt();
			// Row ids run from 0 upward across all batches, so a gap or a repeat stops the read.
			// The counter has already moved on when the check fails, so the message prints
			// sequence - 1.
			if (rowId != inp.sequence++) {
				throw new IllegalArgumentException("expected rowid " + (inp.sequence - 1) + " actual rowid " + rowId);
			}
			// the size in the header leaves out the null mask
			int length = buffer.getInt() + maskLength(input.types.length);
			buffer.get(bytes, 0, length);

			inp.consume = buffer.position();
			inp.count--;
			// After the last row of this batch the next read starts again at inp.start, where the
			// following batch will be placed.
			if (inputBufferEnd()) {
				inp.consume = inp.start;
			}
			return length;
		} catch (SemaphoreError | IOException e) {
			log.error("", e);
			throw new TeradataSqlException(SEMAPHORE, "internal error, ");
		}
	}

	/**
	 * @return the number of input rows read so far
	 */
	@Override
	public int rowCount() {
		return inp.sequence;
	}

	/**
	 * Appends the row image of rowLen bytes at the start of rowBuf as an output row.
	 */
	@Override
	public void insertRowBuf(byte[] rowBuf, int rowLen) throws SQLException {
		put(new byte[0], rowBuf, rowLen);
	}

	/**
	 * Appends an output row whose first column, a VARCHAR or VARBYTE, holds the rowLen bytes at the
	 * start of rowBuf; any other column is null.
	 */
	@Override
	public void insertRow(byte[] rowBuf, short rowLen) throws SQLException {
		int columns = output.types.length;
		BitArray mask = new BitArray(columns);
		// A set bit marks a null column. Bit 0, the first column, stays clear because it carries
		// the value.
		for (int i = 1; i < columns; i++) {
			mask.set(i, true);
		}
		// The mask is followed by the 2-byte VARCHAR/VARBYTE length, written in the buffer's own
		// byte order so the host reads it as it reads its own rows.
		ByteBuffer head = ByteBuffer.allocate(maskLength(columns) + 2).order(buffer.order());
		head.put(mask.toByteArray()).putShort(rowLen);
		put(head.array(), rowBuf, rowLen);
	}

	/**
	 * Describes the input and the output columns, each as name, parcel type and size in bytes, e.g.
	 * "input=ID Pclint(4),NAME PclcharVar(20);output=RESULT PclcharVar(200);". The parcel type,
	 * unlike the SQL type name, tells apart every layout a value can have in a row image.
	 */
	@Override
	public String metadata() {
		return "input=" + columns(input) + ";output=" + columns(output) + ";";
	}

	private static String columns(Meta meta) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < meta.types.length; i++) {
			if (i > 0) {
				sb.append(',');
			}
			sb.append(meta.names[i]).append(' ').append(meta.types[i].getType()).append('(')
					.append(meta.types[i].getSize()).append(')');
		}
		return sb.toString();
	}

	private static int maskLength(int columns) {
		// One bit a column, rounded up to whole bytes: 1 to 8 columns take 1 byte, 9 take 2, 17
		// take 3. Integer division rounds toward zero, so 0 columns also give 1.
		return ((columns - 1) / Byte.SIZE) + 1;
	}

	/**
	 * Writes an output row made of head and the first length bytes of data, first handing the
	 * buffer to the host when it is full.
	 */
	private void put(byte[] head, byte[] data, int length) throws SQLException {
		try {
			if (abort) {
				throw new Abort();
			}
			int size = ROWLENGTHSIZE + head.length + length;
			// Fullness is checked before this row is written. When the area is full, its rows go
			// to the host and this row then starts at outp.start.
			if (outBufferFull()) {
				outp.produce = outp.start;
				exchange();
			}
			buffer.position(outp.produce);
			buffer.putInt(MARKER);
			buffer.putInt(outp.sequence++);
			// As on input, the size field leaves out the null mask. For example, insertRow with 9
			// columns and rowLen 5 writes 2 + 2 + 5 - 2 = 7, which is the length prefix plus the 5
			// bytes.
			buffer.putInt(head.length + length - maskLength(output.types.length));
			buffer.put(head);
			buffer.put(data, 0, length);

			outp.produce = outBufferPos(size);
			outp.count++;
		} catch (SemaphoreError | IOException e) {
			log.error("", e);
			throw new TeradataSqlException(SEMAPHORE, "internal error, ");
		}
	}
}
