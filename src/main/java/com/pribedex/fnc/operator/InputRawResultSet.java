/*
 * Presents one numbered stream as a result set over a shared ReadBufferRecord: each read, row and
 * block call forwards to that record, passing this object's streamno, so several instances can
 * read separately from one record. getResultSet returns the InputResultSet supplied at
 * construction.
 */
package com.pribedex.fnc.operator;

public class InputRawResultSet extends BaseRawResultSet
{
	private InputResultSet rsin = null;
	ReadBufferRecord readbuffRec;
	private int totRowCnt = 0;
	protected int streamno;
	/**
	 * Package-private, so only this package creates instances, and the stream number fixed here
	 * selects the stream for every later call.
	 */
	InputRawResultSet (int streamno, InputResultSet inrs, ReadBufferRecord rbr)
	{
		rsin = inrs;
		readbuffRec = rbr;
		this.streamno = streamno;
	}
	public void setStreamMode(boolean m)
		throws java.sql.SQLException
	{
		// Stream mode and commitRead are passed without streamno, so they act on the record as a
		// whole, not only on this stream.
		readbuffRec.setStreamMode(m);
	}
	public int read(byte a[])
		throws java.sql.SQLException
	{
		return readbuffRec.read(streamno, a);
	}
	public boolean nextRow()
		throws java.sql.SQLException
	{
		return readbuffRec.nextRow(streamno);
	}
	public boolean hasNextBlock()
		throws java.sql.SQLException
	{
		return readbuffRec.hasNextBlock(streamno);
	}
	public int readNextBlock(byte dst[], int blocksize, int dstcap)
		throws java.sql.SQLException
	{
		return readbuffRec.readNextBlock (streamno, dst, blocksize, dstcap);
	}
	public int read(byte dst[], int offset, int len)
		throws java.sql.SQLException
	{
		return readbuffRec.read(streamno, dst, offset, len);
	}
	public java.sql.ResultSet getResultSet()
	{
		return rsin;
	}

	public void commitRead() throws java.sql.SQLException
	{
		readbuffRec.commitRead();
	}
}
