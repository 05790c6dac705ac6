package com.pribedex.datamove;

//**********************************************************************************
// Buffer data used by tdclient sock
//**********************************************************************************

public class TDRowData {

	private byte[] data = null;
	private int datalen = 0;
	private int rows = 0;
    private int offset = 0;
    
	/**
	 * Row length doubles as buffer capacity on input and received or filled length on output.
	 */
	public TDRowData() {
	}

	public TDRowData(byte[] buffer, int len, int nrows) {
		data = buffer;
		datalen = len;
		rows = nrows;
	}

	// Returns row data 
	public byte[] getRowBuf() {
		return data;
	}
    
    //Set TD row data 
	public void getRowBuf(byte[] dataBuf) {
		data = dataBuf;
	}	
    
	// Returns data buffer len
	public int getRowBuflen() {
		return datalen;
	}

	// Set row data buffer len
	public void setRowBuflen(int len) 
    {
		datalen = len;
	}
    
	// Returns row offset
	public int getRowOffset() {
		return offset;
	}

	// Set row offset
	public void setRowOffset(int off) 
    {
		offset = off;
	}    
    
	// Returns row cnt
	public int getRowCnt() {
		return rows;
	}

	// Set row cnt
	public void setRowCnt(int nrows) 
    {
		rows = nrows;
	}
}
