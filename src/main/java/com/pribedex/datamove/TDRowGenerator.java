package com.pribedex.datamove;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class TDRowGenerator {

    public static int OK = 0;
    public static int FAIL = -1;
    public static int EOF_REACHED = 2;

    private int _maxrows = 1000000;
    private long _startseq = 0;
    private int _genroww = 500;
    private int _fieldlen = 0;
    private int _rowheader = 3;
    private int _nrows = 0;
    private boolean _eof_reached = false;
    private int bigintsz = 8;

    public TDRowGenerator() {

        _fieldlen = _genroww - bigintsz;
    }

    public TDRowGenerator(int maxRows, long startSeq, int rowLegth) {

        _maxrows = maxRows;
        _startseq = startSeq;
        _genroww = rowLegth;
        _fieldlen = _genroww - bigintsz;
    }

    // Set maxrows
    public void SetMaxRows(int maxRows) {
        _maxrows = maxRows;
    }

    // Set startseq
    public void SetStartSeq(long startSeq) {
        _startseq = startSeq;
    }

    // Set Row length
    public void SetRowLength(int rowLength) {
        _genroww = rowLength;
        _fieldlen = _genroww - bigintsz;
    }

    // Get maxrows to export
    public int GetMaxRows() {
        return _maxrows;
    }

    // Get start seq
    public long GetStartSeq() {
        return _startseq;
    }

    // Get row length
    public int GetRowLength() {
        return _genroww;
    }

    // Get row header size
    public int GetRowHeader() {
        return _rowheader;
    }

    // Get row data col length
    public int GetRowDataColLen() {
        return _fieldlen;
    }

    // Get row idx col len
    public int GetRowIdxColLen() {
        return bigintsz;
    }

    // Returns true once max rows have been generated
    public boolean IsEOF() {
        return _eof_reached;
    }

    // Set EOF to false. Used to regenerte data
    public void SeekToBOF() {
        _eof_reached = false;
    }

    // Reset row counter to generate new sequence
    public void ResetRowCount() {
        _nrows = 0;
    }

    // populate rows with data
    public int PopulateRows(TDRowData rows) {

        if (_eof_reached == true) {
            return EOF_REACHED;
        }

        // A row takes the row width plus a 3-byte header, e.g. width 500 needs 503 bytes.
        int validaterowsize = _genroww + _rowheader;
        int totalbytes = rows.getRowBuflen();
        int remainingbytes;
        // Each row's length field is the width plus 1, counting the zero byte after it.
        short datalen = (short) (_genroww + 1);
        ByteBuffer wrappedByte = ByteBuffer.wrap(rows.getRowBuf(), 0, rows.getRowBuflen());
        // Rows are written in native byte order, not the network order ByteBuffer uses by default.
        wrappedByte.order(ByteOrder.nativeOrder());
        // The loop writes only while strictly more than one full row of space remains, so a buffer
        // of exactly one row's size gets none.
        while (wrappedByte.remaining() > validaterowsize && _eof_reached != true) {
            // EOF is set only on the call after the last row fits, so that call returns OK with
            // zero new rows.
            if (_maxrows == _nrows) {
                _eof_reached = true;
                break;
            }
            wrappedByte.putShort(datalen);                       
            wrappedByte.put((byte) 0);
            // The 8-byte sequence is the start value plus the running row count, e.g. start 100
            // gives 100, 101, and so on.
            wrappedByte.putLong(_startseq + _nrows);             
            for (int i = 0; i < _fieldlen; i++) {
                wrappedByte.put((byte) i);
            }
            _nrows++;
            rows.setRowCnt(rows.getRowCnt() + 1);
        }
        
        remainingbytes = wrappedByte.remaining();

        // The row length becomes the bytes actually filled, replacing the capacity passed in.
        rows.setRowBuflen(totalbytes - remainingbytes);

        return OK;
    }
}
