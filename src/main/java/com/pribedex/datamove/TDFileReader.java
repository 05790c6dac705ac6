/*
 * Reads a file of rows, each a 2-byte native-order length followed by that many bytes, into a
 * caller's TDRowData buffer in chunks. ReadBuffer fills the buffer, trims it back to the last
 * complete row, counts the rows and seeks the file back so a cut-off row is read again on the next
 * call. Once end of file has been hit with no partial row pending, a later call returns
 * EOF_REACHED.
 */
package com.pribedex.datamove;

import java.io.FileNotFoundException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class TDFileReader {
	private int _totalReads;
	private boolean _eof;
	public static int OK = 0;
	public static int FAIL = -1;
	public static int EOF_REACHED = 2;
	private RandomAccessFile _fd;
	private String _filename;

	public boolean IsEOF() {
		return _eof;
	}

	public long GetTotalReadBytes() {
		return _totalReads;
	}

	public TDFileReader(String filename) throws FileNotFoundException, Exception {
		_totalReads = 0;
		_eof = false;
		_fd = null;
		_filename = null;
		try {
			_filename = filename;
			_fd = new RandomAccessFile(_filename, "r");
		} catch (FileNotFoundException ex) {
			System.out.println("ERROR:" + _filename + ex);
			throw ex;
		}
	}

	// Counts the complete rows (2-byte length prefix + data) in the buffer and
	// returns the number of trailing bytes that belong to an incomplete row.
	private int FillRows(TDRowData outRows) {
		int remaining;
		int off;
		int rdsz;
		int lenPrefixSz;
		remaining = outRows.getRowBuflen();
		off = 0;
		lenPrefixSz = 2;
		rdsz = 0;
		ByteBuffer data_buffer = ByteBuffer.wrap(outRows.getRowBuf(), 0, outRows.getRowBuflen());
		// Example: if 10 bytes start with prefix 3, the first row is 5 bytes. A next prefix of 4
		// needs 6 bytes but only 5 remain, so the loop stops, the length becomes 5 and 5 is
		// returned.
		while (remaining > 2) {
			data_buffer.order(ByteOrder.nativeOrder());
			rdsz = data_buffer.getShort();
			rdsz += lenPrefixSz;
			// A row is counted only when its prefix and all its bytes fit.
			if (remaining < rdsz) {
				break;
			}
			off += rdsz;
			data_buffer.position(off);
			remaining -= rdsz;
			outRows.setRowCnt(outRows.getRowCnt() + 1);
		}
		outRows.setRowBuflen(outRows.getRowBuflen() - remaining);
		return remaining;
	}

	/**
	 * Fills the row buffer from the file and leaves its length set to the bytes read. A -1 from
	 * read sets _eof and gives EOF_REACHED, and an exception gives FAIL.
	 */
	private int Read(TDRowData outRows) {
		int off;
		int rdsz;
		off = 0;
		int status = OK;
		try {
			while (off < outRows.getRowBuflen()) {
				rdsz = _fd.read(outRows.getRowBuf(), off, outRows.getRowBuflen());
				if (rdsz < 0) {
					_eof = true;
					status = EOF_REACHED;
					break;
				}
				off += rdsz;
				_totalReads += rdsz;
				outRows.setRowBuflen(outRows.getRowBuflen() - rdsz);
			}
			outRows.setRowBuflen(off);
		} catch (Exception e) {
			System.out.println("ERROR:" + _filename + " read failed. " + e);
			status = FAIL;
		}
		return status;
	}

	public int ReadBuffer(TDRowData outRows) {
		int status;
		int remaining = 0;
		long pos = 0L;
		status = OK;
		// The buffer's current length is used as the read capacity, so a missing or empty buffer
		// fails.
		if (outRows.getRowBuf() == null || outRows.getRowBuflen() == 0) {
			return FAIL;
		}
		if (_eof) {
			return EOF_REACHED;
		}
		if (Read(outRows) == FAIL) {
			outRows.setRowBuflen(0);
			status = FAIL;
		} else {
			remaining = FillRows(outRows);
			if (remaining > 0) {
				// rewind so the incomplete row is read again next time
				try {
					pos = _fd.getFilePointer() - remaining;
					_fd.seek(pos);
					// End of file is cleared because the rewound bytes still have to be read.
					if (_eof) {
						_eof = false;
					}
				} catch (Exception ex) {
					System.out.println("ERROR: Seeking" + _filename + "to pos " + pos);
					status = FAIL;
				}
			}
		}
		return status;
	}

	public void Close() {
		try {
			if (_fd != null) {
				_fd.close();
			}
		} catch (Exception ex) {
			System.err.println("ERROR:" + _filename + " close failed.");
		}
	}
}
