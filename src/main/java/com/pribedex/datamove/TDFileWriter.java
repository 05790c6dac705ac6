/*
 * Writes row buffers to a file that is recreated at construction, counting the bytes written.
 */
package com.pribedex.datamove;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;

public class TDFileWriter {
	private int _totalWrites;
	public static int OK = 0;
	public static int FAIL = -1;
	public static int EOF_REACHED = 2;
	private RandomAccessFile _fd;
	private String _filename;
	public long GetTotalWriteBytes() {
		return _totalWrites;
	}

	public TDFileWriter(String filename) throws FileNotFoundException, Exception {
		_totalWrites = 0;
		_fd = null;
		_filename = null;
		try {
			_filename = filename;
			// An existing file is deleted first because RandomAccessFile in "rw" mode does not
			// truncate, so a shorter new output would keep old trailing bytes. The null device is
			// left alone, and a failed delete throws.
			if (!_filename.equals("/dev/null")) {
				File fn = new File(_filename);
				if (fn.exists() && 
					!fn.delete()) {
					String message = "Delete: deletion failed for " + _filename;
					throw new Exception(message);
				}
			}
			_fd = new RandomAccessFile(_filename, "rw");
		} catch (FileNotFoundException ex) {
			System.out.println("ERROR: Open file " + _filename + ex);
			throw ex;
		}
	}

	public int WriteBuffer(TDRowData inRows) {
		int status;
		status = OK;
		// Missing or empty buffers return FAIL instead of writing nothing.
		if (inRows.getRowBuf() == null || inRows.getRowBuflen() == 0) {
			return FAIL;
		}
		try {
			// Writes the first getRowBuflen bytes of the array.
			_fd.write(inRows.getRowBuf(), 0, inRows.getRowBuflen());
			_totalWrites += inRows.getRowBuflen();
		} catch (Exception e) {
			System.err.println("ERROR: Write failed for file " + _filename + e);
			status = FAIL;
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
