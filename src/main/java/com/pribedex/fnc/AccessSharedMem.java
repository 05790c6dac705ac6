/*
 * Reads and writes ints, bytes and byte arrays in a memory area through one of two back ends: a
 * local UDFParmPassMem whose Buffer is used directly, or an FNCcall wrapper used when udf is null.
 * Every accessor branches on udf. In wrapper mode the object keeps its own position in
 * currentOffset and moves it past the bytes just read or written; in local mode the buffer's
 * position plays that role. Relative Get/Put calls continue from that position, and serialization
 * carries only currentOffset and rebuilds the back end on arrival.
 */
package com.pribedex.fnc;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class AccessSharedMem implements Serializable
{

	// Presence indicates local. Null indicates the FNCcall wrapper is used
	protected transient UDFParmPassMem udf;
	/**
	 * The constructor and readObject assign fnccall only when they leave udf null, and every
	 * method uses fnccall only in that case.
	 */
	transient FNCcall fnccall;

	private static final long serialVersionUID = 1L;

	/**
	 * Stays -1 until Position or an absolute call sets it. Only the wrapper branches read or
	 * advance it, so a relative wrapper call made first would use -1.
	 */
	int currentOffset = -1;

	/**
	 * One-element holders that the wrapper fills in place. Getters read element 0 right after the
	 * call, so each call overwrites the previous value.
	 */
	transient int[] intVal;
	transient byte[] byteVal;

	/**
	 * currentOffset is not transient, so defaultWriteObject already writes it. The extra writeInt
	 * puts it in the stream a second time, and readObject must read that int back in the same
	 * order.
	 */
	private void writeObject(ObjectOutputStream out)
			throws IOException
	{
		out.defaultWriteObject();
		out.writeInt(currentOffset);
	}

	private void readObject(ObjectInputStream in)
			throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		currentOffset = in.readInt();
		// The back end is chosen from the receiving JVM's JServer.on_hybrid, not from anything in
		// the stream.
		if (JServer.on_hybrid)
		{
			udf = ServerThread.getThreadFNCSecInt().getUdf();
			fnccall = null;
		}
		else
		{
			udf = null;
			fnccall = new FNCcall();
		}
		// Transient fields come back null after deserialization, so the holders are recreated here
		// as they are in the constructor.
		intVal = new int[1];
		byteVal = new byte[1];
	}

	public AccessSharedMem(FNCSecInt fns)
	{
		// A null interface selects wrapper mode.
		if (fns == null)
		{
			udf = null;
			fnccall = new FNCcall();
		}
		else
		{
			udf = fns.getUdf();
			fnccall = null;
		}
		intVal = new int[1];
		byteVal = new byte[1];
	}

	/**
	 * Retrieves the UDF server memory information for the given offset.
	 */
	public void GetUDFSrvMem(int offset, int[] internalPtr,
			int[] bytecount)
	{
		if (udf != null)
			udf.getUDFSrvGetMem(offset, internalPtr, bytecount);
		else
			fnccall.FNC_XSPGetUDFSrvMem(offset, internalPtr, bytecount);
	}

	/**
	 * Returns the value of the free space.
	 */
	public int GetValueOfFreespace()
	{
		if (udf != null)
			return intVal[0] = udf.getfreespace();
		else
		{
			fnccall.FNC_XSPGetValueOfFreespace(intVal);
			return intVal[0];
		}
	}

	/**
	 * Sets the current read/write position.
	 * 
	 * @param offset
	 *            the new position
	 */
	public void Position(int offset)
	{
		// Only the active mode's position changes. In local mode currentOffset is left as it was,
		// and Position() reports the buffer's position instead.
		if (udf == null)
			currentOffset = offset;
		else
			udf.Buffer.position(offset);
	}

	public int Position()
	{
		if (udf == null)
			return currentOffset;
		return udf.Buffer.position();
	}

	public int GetUdtTypeOffset()
	{
		if (udf != null)
			return udf.getEVLOpnFrameOp_udttypeoffset();
		else
		{
			fnccall.FNC_XSPGetEVLOpenFrameOp_UdtTypeOffset(intVal);
			return intVal[0];
		}
	}

	public int GetUdtValueOffset()
	{
		if (udf != null)
			return udf.getEVLOpnFrameOp_udtvalueoffset();
		else
		{
			fnccall.FNC_XSPGetEVLOpenFrameOp_UdtValueOffset(intVal);
			return intVal[0];
		}
	}

	public int GetUdtOutValueOffset()
	{
		if (udf != null)
			return udf.getEVLOpnFrameOp_udtoutvalueoffset();
		else
		{
			fnccall.FNC_XSPGetEVLOpenFrameOp_UdtOutValueOffset(intVal);
			return intVal[0];
		}
	}

	public UdfType GetUdfType()
			throws IOException
	{
		if (udf == null)
			return UdfType.valueOf(fnccall.FNC_XSPGetEVLOpenFrameOp_udftype());

		else
			return udf.getEVLOpnFrameOp_udftype();
	}

	public byte GetUdfPhase()
			throws IOException
	{
		if (udf == null)
			return fnccall.FNC_XSPGetEVLOpenFrameOp_udfPhase();
		else
			return udf.getPhase();
	}

	public int GetResultUDTLOBLocator()
			throws IOException
	{
		if (udf == null)
			return fnccall.FNC_XSPGetEVLOpnFrameOp_resultUDTLOBLocator();
		else
			return udf.getEVLOpnFrameOp_resultUDTLOBLocator();
	}

	public int GetResultUDTHandle()
			throws IOException
	{
		if (udf == null)
			return fnccall.FNC_XSPGetEVLOpnFrameOp_resultUDTHandle();
		else
			return udf.getEVLOpnFrameOp_resultUDTHandle();
	}

	public int GetJXSPInoutUDTHandle(int inputIndex)
			throws IOException
	{
		if (udf == null)
			return fnccall.FNC_XSPGetEVLOpnFrameOp_JXSPInoutUDTHandle(inputIndex);
		else
			return udf.getEVLOpnFrameOp_resultUDTHandle();
	}

	public int Get_P_UdtOutValueOffset()
	{
		if (udf != null)
			return udf.get_P_EVLOpnFrameOp_udtoutvalueoffset();
		else
		{
			fnccall.FNC_XSPGet_P_EVLOpenFrameOp_UdtOutValueOffset(intVal);
			return intVal[0];
		}
	}

	public int Get_P_resultUDTLOBLocator()
	{
		if (udf != null)
			return udf.get_P_EVLOpnFrameOp_resultUDTLOBLocator();
		else
		{
			fnccall.FNC_XSPGet_P_EVLOpnFrameOp_resultUDTLOBLocator(intVal);
			return intVal[0];
		}
	}

	public int Get_P_resultUDTHandle()
	{
		if (udf != null)
			return udf.get_P_EVLOpnFrameOp_resultUDTHandle();
		else
		{
			fnccall.FNC_XSPGet_P_EVLOpnFrameOp_resultUDTHandle(intVal);
			return intVal[0];
		}
	}

	public int GetAllocateUDFSrvMemSize(int idx)
	{
		if (udf != null)
			return udf.getAllocatedUDFSrvMemSize(idx);
		else
		{
			fnccall.FNC_XSPGetAllocateUDFSrvMemSize(idx, intVal);
			return intVal[0];
		}
	}

	/**
	 * Reads an int at the given offset; the position advances past the value.
	 */
	public int GetInt(int offset)
	{
		// Both modes end up 4 bytes past offset. For example, GetInt(8) followed by GetInt() reads
		// at 8 and then at 12. GetByte, PutInt and PutByte follow the same pattern with 1 or 4
		// bytes.
		if (udf != null)
		{
			udf.Buffer.position(offset);
			return udf.Buffer.getInt();
		}
		else
		{
			fnccall.FNC_XSPGetIntFromMem(offset, intVal);
			currentOffset = offset + 4;
			return intVal[0];
		}
	}

	public int GetInt()
	{
		if (udf != null)
			return udf.Buffer.getInt();
		else
		{
			fnccall.FNC_XSPGetIntFromMem(currentOffset, intVal);
			currentOffset += 4;
			return intVal[0];
		}
	}

	public byte GetByte(int offset)
	{
		if (udf != null)
		{
			udf.Buffer.position(offset);
			return udf.Buffer.get();
		}
		else
		{
			fnccall.FNC_XSPGetByteFromMem(offset, byteVal);
			currentOffset = offset + 1;
			return byteVal[0];
		}
	}

	public byte GetByte()
	{
		if (udf != null)
			return udf.Buffer.get();
		else
		{
			fnccall.FNC_XSPGetByteFromMem(currentOffset, byteVal);
			currentOffset += 1;
			return byteVal[0];
		}
	}

	public void PutInt(int offset, int val)
	{
		if (udf != null)
		{
			udf.Buffer.position(offset);
			udf.Buffer.putInt(val);
		}
		else
		{
			fnccall.FNC_XSPSetIntToMem(offset, val);
			currentOffset = offset + 4;
		}
	}

	public void PutInt(int val)
	{
		if (udf != null)
			udf.Buffer.putInt(val);
		else
		{
			fnccall.FNC_XSPSetIntToMem(currentOffset, val);
			currentOffset += 4;
		}
	}

	public void PutByte(int offset, byte b)
	{
		if (udf != null)
		{
			udf.Buffer.position(offset);
			udf.Buffer.put(b);
		}
		else
		{
			fnccall.FNC_XSPSetByteToMem(offset, b);
			currentOffset = offset + 1;
		}
	}

	public void PutByte(byte b)
	{
		if (udf != null)
			udf.Buffer.put(b);
		else
		{
			fnccall.FNC_XSPSetByteToMem(currentOffset, b);
			currentOffset += 1;
		}
	}

	/**
	 * A new array of len bytes is filled. GetBytes(16, 10) leaves the position at 26, len 0
	 * returns an empty array, and a negative len throws NegativeArraySizeException.
	 */
	public byte[] GetBytes(int offset, int len)
	{
		byte[] rc = new byte[len];
		if (udf != null)
		{
			udf.Buffer.position(offset);
			udf.Buffer.get(rc);
		}
		else
		{
			fnccall.FNC_XSPGetBytesFromMem_OP(offset, len, rc);
			currentOffset = offset + len;
		}
		return rc;
	}

	public byte[] GetBytes(int len)
	{
		byte[] rc = new byte[len];
		if (udf != null)
			udf.Buffer.get(rc);
		else
		{
			fnccall.FNC_XSPGetBytesFromMem_OP(currentOffset, len, rc);
			currentOffset = currentOffset + len;
		}
		return rc;
	}

	public void PutBytes(int offset, byte[] buf, int startpos, int len)
	{
		// Bad ranges are ignored rather than rejected: a negative or out-of-range startpos, or a
		// len of 0 or less, writes nothing and leaves the position unchanged. An overlong len is
		// clipped, so a 10-byte buf with startpos 6 and len 8 writes 4 bytes and moves the
		// position to offset + 4.
		if (startpos < 0 || startpos >= buf.length || len <= 0)
			return;
		if (startpos + len > buf.length)
			len = buf.length - startpos;
		if (udf != null)
		{
			udf.Buffer.position(offset);
			udf.Buffer.put(buf, startpos, len);
		}
		else
		{
			fnccall.FNC_XSPSetBytesToMem(offset, buf, startpos, len);
			currentOffset = offset + len;
		}
	}

	/**
	 * Uses the same range checks and clipping as the absolute overload, starting at the current
	 * position.
	 */
	public void PutBytes(byte[] buf, int startpos, int len)
	{
		if (startpos < 0 || startpos >= buf.length || len <= 0)
			return;
		if (startpos + len > buf.length)
			len = buf.length - startpos;
		if (udf != null)
			udf.Buffer.put(buf, startpos, len);
		else
		{
			fnccall.FNC_XSPSetBytesToMem(currentOffset, buf, startpos, len);
			currentOffset += len;
		}
	}
}
