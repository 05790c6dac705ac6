package com.pribedex.fnc.data;

import com.pribedex.fnc.AccessSharedMem;
import com.pribedex.fnc.FNCcall;
import com.pribedex.fnc.JServer;
import com.pribedex.fnc.Parcel;
import com.pribedex.fnc.ServerThread;
import com.pribedex.fnc.TeradataSqlException;
import com.pribedex.fnc.UDFArg_t;
import com.pribedex.fnc.UDFParmPassMem;
import com.pribedex.fnc.UDTKind;
import com.pribedex.fnc.UdfType;
import com.pribedex.fnc.Validate;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;

public class TByteVar extends Base<byte[]>
{
	private static final long serialVersionUID = 1L;
	private final byte[][] cache = new byte[1][];
	private final byte[] empty = new byte[1];
	private final byte[] buffer;
	private final UdfType udftype;;
	private static final byte[] DEFAULTSBYTESVALUE = null;
	private static final int SIZEOFLOBFILE = 64000;

	public TByteVar(UdfType udftype, UDFArg_t arg)
	{
		super(arg, TByteVar.class);
		this.udftype = udftype;
		// The buffer keeps only the data part of the argument slot. putSerializeVarBytes writes it
		// out in full after its own 4-byte length.
		buffer = new byte[arg.getSize() - 4]; // subtract 4 bytes for VARBYTE length
		// cache is preallocated and NULL'ed to one element array so that we can
		// toggle the data on null when necessary
		// to avoid unnecessary clear()ing
		cache[0] = null;
	}

	private void writeObject(ObjectOutputStream out) throws IOException
	{
		out.defaultWriteObject();
	}

	private void readObject(ObjectInputStream in) throws IOException,
			ClassNotFoundException
	{
		in.defaultReadObject();
		// The fnc field is not restored by default deserialization. It is set again here, and left
		// null outside hybrid mode, where the calls use a new FNCcall instead.
		this.fnc = JServer.on_hybrid ? ServerThread.getThreadFNCSecInt()
				: null;
	}

	@Override
	protected boolean isNullable()
	{
		return true;
	}

	@Override
	public String dump(Object cc)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public Class<?> getJavaClass()
	{
		switch (kindc.getKind())
		{
			case K0:
			{
				if (kindc.isAnytypeParam())
				{
					return Object.class;
				}
				else
				{
					return byte[].class;
				}
			}
			case K1:
			case K2:
			{
				if (kindc.isAnytypeParam())
				{
					/**
					 * for varying length, we don't know the length of each byte
					 * array,claims can vary
					 */
					return Object[].class;
				}
				else
				{
					return byte[][].class;
				}
			}
			case K4:
			{
				if (kindc.isAnytypeParam())
				{
					/**
					 * for varying length, we don't know the length of each byte
					 * array,claims can vary
					 */
					return Object[].class;
				}
				else
				{
					return byte[][].class;
				}
			}
			default:
				throw new IllegalArgumentException("invalid kind: "
						+ kindc.getKind());
		}
	}

	@Override
	public void output(Parcel out, Object value, int PI) throws IOException,
			TeradataSqlException
	{
		// Output parameters must be the array returned by inputOutput; any other array is
		// rejected.
		Validate.isTrue(cache == value);

		returnValueHelper(out, PI);
	}

	@Override
	public void returns(Parcel out, Object value, int PI) throws IOException,
			TeradataSqlException
	{
		// The returned value is placed in the shared cache because returnValueHelper reads only
		// cache[0].
		cache[0] = (byte[]) value;
		returnValueHelper(out, PI);
	}

	@Override
	public byte[] inputOnly(Parcel in, int PI) throws IOException,
			TeradataSqlException
	{
		// get udt handle
		if ((kindc.getUDTKind() != UDTKind.NonUDTKind)
				&& (this.getTypeInfo().getSavedUdtHandle() != -1))
		{
			int handleValue = in.getInt();
			this.getTypeInfo().setSavedUdtHandle(handleValue);
			this.getTypeInfo().setudtHandle(handleValue);
		}
		return inputOutputParameterHelper(in, PI);
	}

	@Override
	public Object inputOutput(Parcel in, int PI) throws IOException,
			TeradataSqlException
	{
		if (kindc.getUDTKind() != UDTKind.NonUDTKind)
		{
			int HandleValue = in.getInt();
			this.getTypeInfo().setSavedUdtHandle(HandleValue);
			this.getTypeInfo().setudtHandle(HandleValue);
		}
		/**
		 * cache is shared among all invocations of this operation. always set
		 * its value first.
		 */
		cache[0] = inputOutputParameterHelper(in, PI);
		return cache;
	}

	@Override
	public void clean(Object dummy)
	// dummy: previously return/output []
	{
		// Only the element is cleared. The cache array stays the same instance because output()
		// compares by identity.
		cache[0] = null;
	}

	@Override
	public void advance(Parcel in, int PI)
	{
		if (kindc.getUDTKind() != UDTKind.NonUDTKind)
		{
			/*
			 * RF0 UDT2 of VARBYTE(kindc.getSize() bytes through pass-by-handle
			 * method
			 */
			in.in.skip(4);
		}
		else
		{
			if (PI == -1)
			{
				// row reading is done, ready to read the next call;
				// we can safely skip the entire buffer.
				// why not just call clear()? Because these buffers are reused
				// and
				// needs only skip as much as we have extracted.
				in.in.skip(kindc.getSize());
			}
			else
			{
				// Skips what was left after the fields already read. The 4 bytes taken off are the
				// length prefix.
				in.in.skip(kindc.getSize() - kindc.getDataSize() - 4);
			}
		}
	}

	private byte[] inputOutputParameterHelper(Parcel in, int PI)
			throws IOException, TeradataSqlException
	{
		byte[] returnValue;
		if (kindc.getUDTKind() == UDTKind.NonUDTKind)
		{
			if (PI == 0)
			{
				returnValue = parseVarBytes(in);
			}
			else
			{
				returnValue = DEFAULTSBYTESVALUE;
			}
		}
		else
		{
			if (PI == 0)
			{
				if (this.getTypeInfo().isOutputOnly())
				{
					// does not sent VARBYTE value in PI=0, just saved handle
					// value to udthandle
					if (this.getTypeInfo().getSavedUdtHandle() <= 0)
					{
						int HandleValue = in.getInt();
						this.getTypeInfo().setudtHandle(HandleValue);
						this.getTypeInfo().setSavedUdtHandle(HandleValue);
					}
					return DEFAULTSBYTESVALUE;// RP0
				}

				switch (kindc.getUDTKind())
				{
					case DistinctUDTKind: // RF1 UDT1 of UDT (VARBYTE(kindc.getSize() bytes)
					{
						// A saved handle of -1 means no handle was read for this argument, so the
						// value is treated as NULL.
						if (this.getTypeInfo().getSavedUdtHandle() != -1)
						{
							returnValue = getUDTValueByMMForHandle(in);
							if (returnValue != null)
							{
								in = new Parcel(
										new ByteArrayInputStream(returnValue));
								returnValue = parseVarBytes(in);
							}
						}
						else
						{
							returnValue = DEFAULTSBYTESVALUE;
						}
						break;
					}
					case BSONKind: // RF6 UDT6 of internal type
					case UBJSONKind:
					case XMLKind:
					case ST_GeometryKind:
					case DatasetAvroKind: // RFA UDT10 Avro of internal type
					{
						returnValue = getUDTValueByMMForHandle(in);
						break;
					}
					default:
					{
						throw new TeradataSqlException("39001",
								"TD: UDT type mapping error in TByteFix.java");
					}
				}
			}
			else
			{
				// save only in PI=0
				returnValue = DEFAULTSBYTESVALUE;// RP1
			}
		}

		return returnValue;
	}

	private void returnValueHelper(Parcel out, int PI) throws IOException,
			TeradataSqlException
	{

		// A NULL result writes only the padding and no length.
		if (cache[0] == null)
		{
			out.out.write(padz);
			return;
		}

		switch (kindc.getUDTKind())
		{
			case DistinctUDTKind:// RP1 UDT1 of UDT (VARBYTE(kindc.getSize() bytes)
				setUDTValueByMMForHandle(PI);
				out.out.write(padz);
				break;

			case BSONKind: // RP6 UDT6 of internal type
			case UBJSONKind:
			case XMLKind:
			case ST_GeometryKind:
			case DatasetAvroKind: // RPA UDT10 Avro of internal type
				setUDTValueByMMForHandle(PI);
				out.out.write(padz);
				break;

			case NonUDTKind:
				putSerializeVarBytes(out, cache[0]);
				break;

			default:
				throw new TeradataSqlException("39001",
						"TD: UDT type mapping error in TByteFix.java");
		}

	}

	private byte[] getUDTValueByMMForHandle(Parcel in)
			throws IOException, TeradataSqlException
	{
		int MapSize = 0;
		byte[] udtdata = null;
		int readPosition;

		AccessSharedMem sharedMem = new AccessSharedMem(this.fnc);

		// Get the offset to the UDT input map
		// A non-positive result indicates that the UDT values are passed by
		// handle
		int RowUdtMapOffs = sharedMem.GetUdtValueOffset();
		// A positive offset means values sit in the shared input map. The 4-byte global header is
		// skipped before the index map is searched.
		if (RowUdtMapOffs > 0)
		{
			// UDT values are passed through AllocMgr and server byte
			// order, start after the global header.
			readPosition = RowUdtMapOffs + 4;
			int ArgNo = this.getTypeInfo().getIndex();

			readPosition = getDataBlockOffset(readPosition, ArgNo);

			udtdata = getDataValue(readPosition, sharedMem);
		}
		else
		{
			// UDT values are passed by handle
			udtdata = getValueUsingUDTHandle(in);
		}
		return udtdata;
	}

	private void setUDTValueByMMForHandle(int PI) throws TeradataSqlException
	{
		byte[] UdtData;
		int UdtDataLen;

		switch (kindc.getUDTKind())
		{
			case BSONKind: // RP6 UDT6 of internal type
			case UBJSONKind:
				if (SerializeUDTByValueMethod(cache[0], cache[0].length, PI) < 0)
				{
					// UDT data write to server using pass-by-handle method
					if (fnc != null)
					{
						fnc.FNC_SetInternalValue_V(
								this.getTypeInfo().getudtHandle(), cache[0],
								cache[0].length);
					}
					else
					{
						new FNCcall().FNC_SetInternalValue_V(
								this.getTypeInfo().getudtHandle(), cache[0],
								cache[0].length);
					}
				}
				break;
			case ST_GeometryKind:
				if (SerializeUDTByValueMethod(cache[0], cache[0].length, PI) < 0)
				{
					// returned UDT values through pass-by-handle method
					if (fnc != null)
					{
						fnc.FNC_GeomSetWKB_V(kindc.getSavedUdtHandle(),
								cache[0], 0);
					}
					else
					{
						new FNCcall().FNC_GeomSetWKB(kindc.getSavedUdtHandle(),
								cache[0], 0);
					}
				}
				break;
			case DatasetAvroKind: // RPA UDT10 Avro of internal type
				if (SerializeUDTByValueMethod(cache[0], cache[0].length, PI) < 0)
				{// "RP9 UDT10 Avro of internal type through pass-by-handle method";
					if (fnc != null)
					{
						fnc.FNC_SetInternalValue_V(kindc.getSavedUdtHandle(),
								cache[0], cache[0].length);
					}
					else
					{
						new FNCcall().FNC_SetInternalValue_V(
								kindc.getSavedUdtHandle(), cache[0],
								cache[0].length);
					}
				}
				break;
			case DistinctUDTKind:
			{
				// The distinct value is cut to the declared UDT size before the length prefix is
				// added, so it never goes past the slot the handle refers to.
				UdtDataLen = Math.min(kindc.getUdtSize(), cache[0].length);
				UdtData = serializeVarBytes(cache[0], UdtDataLen);

				if (SerializeUDTByValueMethod(UdtData, UdtData.length, PI) < 0)
				{
					// returned UDT values through pass-by-handle method
					if (fnc == null)
					{
						new FNCcall().FNC_SetDistinctValue_V(
								kindc.getSavedUdtHandle(), UdtData,
								UdtData.length);
					}
					else
					{
						fnc.FNC_SetDistinctValue_V(kindc.getSavedUdtHandle(),
								UdtData, UdtData.length);
					}
				}
			}
				break;
			case XMLKind: // RP7 UDT7 of internal type
			{
				if (SerializeUDTByValueMethod(cache[0], cache[0].length, PI) < 0)
				{
					// returned UDT values through pass-by-handle method
					if (fnc != null)
					{
						fnc.FNC_SetXMLByte_V(kindc.getSavedUdtHandle(),
								cache[0]);
					}
					else
					{
						new FNCcall().FNC_SetXMLByte(kindc.getSavedUdtHandle(),
								cache[0]);
					}
				}
			}
				break;
			default:
				throw new TeradataSqlException("39001",
						"TD: UDT type mapping error in TByteFix.java");
		}
	}

	/******* Handling other Platform UDT Objects ****/
	public int getDataBlockOffset(int readPosition, int ArgNo)
	{

		AccessSharedMem sharedMem = new AccessSharedMem(this.fnc);
		sharedMem.Position(readPosition);
		int max_index = sharedMem.GetInt();

		readPosition += 8; // the index map starts 8 bytes after the count

		int index = 0;

		while (index < max_index)
		{
			sharedMem.Position(readPosition);
			readPosition += 4;

			if (ArgNo == sharedMem.GetInt())
			{
				sharedMem.Position(readPosition);
				return sharedMem.GetInt();
			}
			else
			{
				index++;
				readPosition += 4;
			}
		}
		return -1;
	}

	/**
	 * Reads the UDT value stored by the Allocation Manager in the given data
	 * block.
	 */
	private byte[] getDataValue(int readPosition, AccessSharedMem sharedMem)
	{
		// The block layout matches what buildDataBlock writes: the length is at +8 and the bytes
		// start at +12.
		sharedMem.Position(readPosition + 8); // offset to allocated memory
		byte[] dataInputs = new byte[sharedMem.GetInt()]; // the length of data

		sharedMem.Position(readPosition + 12);
		dataInputs = sharedMem.GetBytes(dataInputs.length);

		return dataInputs;
	}

	/**
	 * A fully built UDT value is written to Allocation Manager. First it finds
	 * the index map, then jumps to the correct offset, then builds a data block
	 * in Allocation Manager that includes a header (needed before the value)
	 * that serves 2 important purposes: 1) Gives the length of the data block
	 * (size plus the header itself). 2) Aligns the UDT value to where it needs
	 * to be when reading back from Allocation Manager.
	 */
	public int SerializeUDTByValueMethod(byte[] values, int len, int PI)
	{

		// Get the offset to the UDT output map
		AccessSharedMem sharedMem = new AccessSharedMem(this.fnc);

		int OutUdtMapOffs = sharedMem.GetUdtOutValueOffset();

		if (OutUdtMapOffs == 0)
		{
			return -1;
		}

		int OutUdtMap = OutUdtMapOffs; // UDT values are passed to Allocation
		// Mgr and server byte order.
		// Get the location to where in the index map the UDT value needs to be

		int readpos = OutUdtMap + 12 + PI * 8; // index map starts after
		// the header

		// Get the correct index from the index map
		sharedMem.Position(readpos); // Point at index
		// The entry must carry this PI. If it does not, the value is not written here and the
		// caller falls back to the pass-by-handle call.
		if (sharedMem.GetInt() != PI)
		{
			// there is a problem
			return -1;
		}

		return buildDataBlock(values, len, readpos);

	}

	/**
	 * Returns the aligned block size on success and -1 on failure. A negative result makes every
	 * caller use the handle path instead.
	 */
	private int buildDataBlock(byte[] values, int len, int readpos)
	{

		AccessSharedMem sharedMem = new AccessSharedMem(this.fnc);

		// From readposition the correct offset is stored that gives the starting
		// point of the data block
		// Get a new data block in the Allocation Manager
		int DataSrvSize = 12 + len; // This is the size we need. Enough for data
		// and header
		int[] requestedSize = new int[1];
		int[] RecoverOffset = new int[1];

		// Get a new data block from Allocation Mgr
		sharedMem.GetUDFSrvMem(DataSrvSize, requestedSize, RecoverOffset);

		if (requestedSize[0] > 0)
		{
			int AligSrvSize = sharedMem.GetAllocateUDFSrvMemSize(requestedSize[0]);

			// Update so we have reference to the allocated data block
			sharedMem.Position(readpos + 4);
			sharedMem.PutInt(requestedSize[0]);

			// Same offset as for the data block (length included)
			sharedMem.Position(requestedSize[0]);

			sharedMem.PutInt(AligSrvSize);
			sharedMem.PutInt(UDTKind.getInt(kindc.getUDTKind()));
			sharedMem.PutInt(len);

			sharedMem.PutBytes(values, 0, len);

			return AligSrvSize;
		}

		return -1;
	}

	public byte[] parseOneArrayElement(byte[] udtBytes) throws IOException
	{
		Parcel in = new Parcel(new ByteArrayInputStream(udtBytes));
		// Each element takes 4 bytes of length plus getUdtSize() bytes, however short its data is.
		int REALEND = in.getInt();
		byte[] data = new byte[REALEND];
		in.getBytes(data);
		// skip the rest of the array
		in.skipBytes(kindc.getUdtSize() - data.length);
		return data;
	}

	/**
	 * parse udt byte array element in ndarray by value or through fnc
	 * 
	 * @param udtBytes
	 *            the element bytes, or the handle for a distinct UDT
	 * @return the element value, or null for other UDT kinds
	 * @throws IOException
	 * @throws TeradataSqlException
	 */
	public byte[] parseOneElementInNDArrayByFNC(byte[] udtBytes)
			throws IOException, TeradataSqlException
	{
		if (getTypeInfo().getUDTKind() == UDTKind.DistinctUDTKind)
		{
			// For a distinct UDT, the element bytes hold a little-endian handle and not the value
			// itself.
			int index = littleEndianToInt(udtBytes);
			udtBytes = getDistinctUDTValueByFNC(index);

			return parseOneArrayElement(udtBytes);
		}
		else if (getTypeInfo().getUDTKind() == UDTKind.NonUDTKind)
		{
			return parseOneArrayElement(udtBytes);
		}

		return null;

	}

	public byte[][] parseByteArrayElements(byte[] udtBytes, int length,
			boolean[] isNull) throws IOException, TeradataSqlException
	{

		Parcel in = new Parcel(new ByteArrayInputStream(udtBytes));

		byte[][] data = new byte[length][];

		if (getTypeInfo().getUDTKind() == UDTKind.NonUDTKind)
		{
			for (int i = 0; i < length; i++)
			{
				if (isNull[i])
				{
					data[i] = null;
					// A NULL element still takes up its full slot of 4 plus getUdtSize() bytes.
					in.in.skip(kindc.getUdtSize() + 4);
				}
				else
				{
					int varbytelen = in.getInt();
					byte[] varbyte = new byte[varbytelen];
					in.getBytes(varbyte);
					in.skipBytes(kindc.getUdtSize() - varbyte.length);
					data[i] = varbyte;
				}
			}
		}
		else if (getTypeInfo().getUDTKind() == UDTKind.DistinctUDTKind)
		{ // UDT also = Array elements holds the Index into AllocationMgr
			// When
			// reading it, we first get the index and then fetches the data
			// from
			// there !
			int dataLen = 0;
			int SegData = 0;
			int startPosition = 0;

			for (int i = 0; i < length; i++)
			{
				// The handle is read even for NULL elements so that the stream stays aligned to
				// the next element.
				int indexValue = in.getInt();
				if (isNull[i])
				{
					data[i] = null;
				}
				else
				{
					byte[] valByte = getDistinctUDTValueByFNC(indexValue);
					// putByteData allocates correct size

					Parcel inTemp = new Parcel(
							new ByteArrayInputStream(valByte));
					dataLen = inTemp.getInt();
					data[i] = inTemp.getByteData(dataLen);
				}
			}
		}

		return data;
	}

	public void setDistcintValueByFNC(int index, byte[] value)
	{
		if (value != null)
		{
			// The value is stored with a 4-byte little-endian length prefix. A null value is not
			// written at all.
			byte[] validVal = new byte[value.length + 4];
			byte[] len = TArray.toLittleEndian(value.length);
			System.arraycopy(len, 0, validVal, 0, len.length);
			System.arraycopy(value, 0, validVal, len.length, value.length);
			if (fnc != null)
			{
				fnc.FNC_SetDistinctValue_V(index, validVal, validVal.length);
			}
			else
			{
				new FNCcall().FNC_SetDistinctValue_V(index, validVal,
						validVal.length);
			}
		}
	}

	private byte[] getValueUsingUDTHandle(Parcel in)
			throws IOException, TeradataSqlException
	{
		byte[] udtValues = null;
		int Handle = 0;

		if (kindc.getUDTKind() == UDTKind.DistinctUDTKind)
		{
			return getDistinctUDTValueByFNC(this.getTypeInfo()
					.getSavedUdtHandle());
		}
		else
		{
			int MapSize = -1;
			Object[] udtData = new Object[1];
			int[] dataLen = new int[1];

			byte[] bData = new byte[1];
			if (udftype == UdfType.MgcTTUDFAggr && this.fnc != null)
			{

				UDFParmPassMem fnc_udf = this.fnc.getUdf();
				// no UDT value is read in these aggregate phases
				if (fnc_udf.getPhase() == 4
						|| fnc_udf.getPhase() == 3
						|| fnc_udf.getPhase() == 5)
				{
					return udtValues;
				}
			}

			Handle = this.getTypeInfo().getSavedUdtHandle(); // or udthandle
			switch (kindc.getUDTKind())
			{
				case BSONKind:
				case UBJSONKind:
				case DatasetAvroKind:

					if (this.fnc != null)
					{
						this.fnc.FNC_GetInternalValue_V(Handle, udtData,
								SIZEOFLOBFILE, dataLen);
						bData = (byte[]) udtData[0];
					}
					else
					{
						// Without fnc, the value is read into a fixed 64000-byte buffer and
						// trimmed to the length the server reports.
						byte[] interData = new byte[SIZEOFLOBFILE];
						new FNCcall().FNC_GetInternalValue(Handle, interData,
								interData.length, dataLen);
						bData = Arrays.copyOf(interData, dataLen[0]);
					}

					udtValues = bData;
					break;
				case XMLKind:
					udtValues = this.fnc == null
							? new FNCcall().FNC_GetXMLByte(Handle)
							: fnc.FNC_GetXMLByte_V(Handle);
					break;
				case ST_GeometryKind:
					int[] srid = new int[1];

					udtValues = this.fnc == null
							? new FNCcall().FNC_GeomGetWKB(Handle, srid)
							: fnc.FNC_GeomGetWKB_V(Handle, srid);
					break;
				default:
					throw new TeradataSqlException("39001",
							"Wrong data type mapping happens in TByteVar.java");
			}
		}
		return udtValues;
	}

	private byte[] getDistinctUDTValueByFNC(int handle)
			throws TeradataSqlException
	{
		byte[] valueByte = null;
		if (this.fnc == null)
		{
			// The size allows for the 4-byte length prefix in front of the distinct value.
			valueByte = new byte[kindc.getUdtSize() + 4];
			int[] dataLen = new int[1];
			new FNCcall().FNC_GetDistinctValue_V(handle, valueByte,
					kindc.getUdtSize() + 4, dataLen);
		}
		else
		{
			int[] dataLen = new int[1];
			Object[] destData = new Object[1];
			this.fnc.FNC_GetDistinctValue_V(handle, destData,
					kindc.getUdtSize() + 4, dataLen);
			// A value that is missing, or longer than the UDT size plus its prefix, is rejected
			// instead of being parsed.
			if (destData[0] != null
					&& ((byte[]) destData[0]).length <= kindc.getUdtSize() + 4)
			{
				valueByte = (byte[]) destData[0];
			}
			else
			{
				throw new TeradataSqlException("39001",
						"TbyteVar gets nothing or more bytes than expected through pass-by-handle method");
			}
		}

		return valueByte;
	}

	/**
	 * Writes the length, then the whole reused buffer. The value is cut to getDataSize(), and any
	 * bytes past it are zeroed so nothing from an earlier, longer row is sent.
	 */
	private void putSerializeVarBytes(Parcel out, byte[] b) throws IOException
	{
		int dataSize = kindc.getDataSize();
		int sizeWritten = Math.min(dataSize, b.length);
		out.putInt(sizeWritten);
		// copy the new value to the internal buffer.
		System.arraycopy(b, 0, buffer, 0, sizeWritten);
		// zero out the remaining buffer
		Arrays.fill(buffer, sizeWritten, buffer.length, (byte) 0x0);

		// write the whole buffer back, __not__ only the new portion of the data.
		out.out.write(buffer);

	}

	/**
	 * Builds a little-endian length prefix followed by the data. For a length of 5 the prefix is
	 * 05 00 00 00, so 9 bytes are returned in all.
	 */
	private byte[] serializeVarBytes(byte[] data, int UdtDataLen)
	{

		// 4-byte little-endian length prefix followed by the data
		byte[] result = new byte[UdtDataLen + 4];
		for (int i = 0; i < 4; i++)
		{
			// Byte i of the prefix takes bits 8*i to 8*i+7 of the length, so the least significant
			// byte comes first.
			result[3 - i] = (byte) ((UdtDataLen >> (3 - i) * 8) & 0xFF);
		}
		System.arraycopy(data, 0, result, 4, UdtDataLen);
		return result;
	}

	/**
	 * Reads a 4-byte length and then that many bytes, then skips the rest of the fixed data area,
	 * so the stream always advances by 4 plus getDataSize(). A length of zero or less yields a
	 * one-byte array rather than null, so an empty VARBYTE is not read as NULL.
	 */
	public byte[] parseVarBytes(Parcel in) throws IOException
	{
		byte[] tmp = null;
		int len = in.getInt();
		if (trace)
		{
			log.trace("getVarbyte len= {}", len);
		}
		if (len > 0)
		{
			tmp = new byte[len];
			in.in.read(tmp);
			if (trace)
			{
				for (int i = 0; i < 3 && i < len; ++i)
				{
					log.trace("varbyte[i]= {}", tmp[i]);
				}
			}
			// skip unused bytes
			// User defined UDT block of memory is not a 4-byte aligned block,
			// skip unused
			// bytes in UDF parameter buffer
			int sizeLeftOover = kindc.getDataSize() - len;
			in.in.skip(sizeLeftOover);
		}
		else
		{
			tmp = new byte[1];
			in.in.skip(kindc.getDataSize());
		}
		return tmp;
	}

	public void output4udt(Parcel out, Object val, int PI)
			throws IOException, TeradataSqlException
	{
		if (val == null)
		{ // NULL
			out.out.write(padz);
		}
		else
		{
			// Non-null values are written as a length followed by exactly that many bytes, with no
			// padding to the declared size.
			out.putInt(((byte[]) val).length);
			out.putByteData(((byte[]) val),
					((byte[]) val).length);
		}
	}

}
