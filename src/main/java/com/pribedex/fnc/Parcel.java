/*
 * Encodes and decodes the little-endian binary messages exchanged with the native function
 * interface. A Parcel wraps either an input stream for reading or an output stream for writing;
 * the other stream field stays null, so only the matching half of its methods can be used. Writers
 * append ints, longs, shorts, doubles, single bytes, fixed-width zero-padded byte fields and
 * zero-terminated Latin or UTF-16LE strings to the output. Readers pull the same primitives back
 * off the input in the same order. Requests start with a one-byte operation code from
 * FNC_OP.code(), followed by that operation's arguments.
 */
package com.pribedex.fnc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.MessageFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Parcel {
	private static final Logger log = LoggerFactory.getLogger(Parcel.class);

	/**
	 * Shared source of zero bytes for padding in putByteData; its Short.MAX_VALUE length caps the
	 * padding a single call may add, which the Validate checks enforce.
	 */
	private static final byte[] ZERO = new byte[Short.MAX_VALUE];
	/**
	 * Trace level is sampled once at class load, so turning trace logging on later does not enable
	 * the byte dumps below.
	 */
	private static final boolean trace = log.isTraceEnabled();

	public ByteArrayInputStream in;
	public ByteArrayOutputStream out;

	/**
	 * Read-side parcel: out stays null, so any put method called on it fails with a
	 * NullPointerException.
	 */
	public Parcel(ByteArrayInputStream in) {
		this.in = in;

	}

	/**
	 * Write-side parcel: in stays null, so any get method called on it fails with a
	 * NullPointerException.
	 */
	public Parcel(ByteArrayOutputStream out) {
		this.out = out;

	}

	public void getBytes(byte[] buffer) throws IOException {
		in.read(buffer);
		if (trace) {
			log.trace("byte: {}", buffer);
		}
	}

	/**
	 * Allocates a new array of exactly size bytes and fills it from the input; a negative size
	 * throws NegativeArraySizeException.
	 */
	public byte[] getByteData(int size) throws IOException {
		byte[] buffer = new byte[size];
		in.read(buffer);
		if (trace) {
			log.trace("byte: {}", buffer);
		}
		return buffer;
	}

	public static final String DriverFile = "terajdbc4.jar"; 
	public static final Class JdbcGetClobLocatorParams[] = { java.sql.Clob.class };
	public static final Class JdbcGetBlobLocatorParams[] = { java.sql.Blob.class };
	public static final Class<?> JdbcGetSQLXMLLocatorParams[] = { Object.class };
	public static final String JdbcGetBlobLocatorMethod = "getBlobLocator";
	public static final String JdbcGetClobLocatorMethod = "getClobLocator";
	public static final String JdbcGetSQLXMLLocatorMethod = "getSQLXMLLocator";
	public static final String DriverName = "com.pribedex.jdbc.TeraDriver";

	static final int MAXERRORMSG = 200;
	public static final int sizeofJdbcOID	= 80;
	public static final int sizeofRepr		= 8;

	/**
	 * Operation codes sent as the first byte of each request; the wire value comes from the
	 * constant's position, so inserting or reordering constants changes the code of every later
	 * one.
	 */
	public enum FNC_OP {

		FNC_JSPLobOutPara_OP,
		FNC_JavaClientLocReq_OP,
		FNC_Trace_Write_OP,
		FNC_Trace_String_OP,
		FNC_UserAccount_OP,
		FNC_UserName_OP,
		FNC_UserId_OP,
		FNC_StatementNo_OP,
		FNC_Host_OP,
		FNC_SessionNo_OP,
		FNC_RequestNo_OP,
		FNC_GetPhase_OP,
		FNC_GetPhaseEx_OP,
		FNC_GetLobLength_OP,
		FNC_LobLoc2Ref_OP,
		FNC_LobRef2Loc_OP,
		FNC_LobClose_OP,
		FNC_LobCopy_OP,
		FNC_JavaClientLobCopy_OP,
		FNC_LobOpen_OP,
		FNC_LobRead_OP,
		FNC_LobAppend_OP,


		FNC_initTblCtx_OP,
		FNC_TblsetObject_OP,
		FNC_TblgetObject_OP,
		FNC_CtxsetObject_OP,
		FNC_CtxgetObject_OP,
		FNC_TblGetCtx_OP,
		FNC_GetContext_OP,


		FNC_AMPInfo_OP,
		FNC_TblGetNodeData_OP,
		FNC_initCtx_OP,
		FNC_Default_Connect_OP,			
		FNC_ReadPipe_OP,
		FNC_WritePipe_OP,
		FNC_TblFirstParticipant_OP,
		FNC_TblOptOut_OP,
		FNC_TblAbort_OP,
		FNC_TblGetColDefs_OP,
		FNC_TblGetColDef_OP,
		FNC_TblControl_OP,

		FNC_TblsetCtrlCtx_OP,
		FNC_TblgetCtrlCtx_OP,

		FNC_GetQueryBand_OP,
		FNC_GetQueryBandPairs_OP,
		FNC_GetQueryBandValue_OP,

		FNC_GetJavaUDFOutputLobCrtContext_OP,

		FNC_UserAccount_EON_OP,
		FNC_UserName_EON_OP,

		FNC_DownAMP_OP,
		FNC_StpNextOK_OP,
		FNC_ISParallelStp_OP,
		FNC_TblOpSetDynamicStats_OP,

		FNC_TblopSetBufSize_OP, 
		FNC_GetUDFInfo_OP, 

		FNC_GetDistinctValue_OP, 
		FNC_SetDistinctValue_OP, 
		FNC_GetInternalValue_OP, 
		FNC_SetInternalValue_OP, 
		FNC_GetStructuredAttributeCount_OP,
		FNC_GetStructuredAttributeInfoEON_OP,
		FNC_GetStructuredAttributeByNdx_OP,
		FNC_SetStructuredAttributeByNdx_OP,
		FNC_GetArrayTypeInfo_EON_OP,
		FNC_GetArrayElements_OP,
		FNC_SetArrayElementsWithMultiValues_OP,
		FNC_GetGeometryInfo_OP,
		FNC_GeomGetWKTSize_OP,
		FNC_GeomGetWKBSize_OP,
		FNC_GeomGetWKT_OP,
		FNC_GeomSetWKT_OP,			
		FNC_GeomGetWKTClob_OP,
		FNC_GeomGetResultWKTClob_OP,		
		FNC_GeomSetWKTClob_OP,			
		FNC_GeomGetWKB_OP,
		FNC_GeomSetWKB_OP,
		FNC_GeomGetWKBBlob_OP,
		FNC_GeomGetResultWKBBlob_OP,
		FNC_GeomSetWKBBlob_OP,
		FNC_GeomGetRSID_OP,
		FNC_MBRGetValue_OP,
		FNC_MBRSetValue_OP,
		FNC_MBBGetValue_OP,
		FNC_MBBSetValue_OP,

		FNC_GetXMLInfo_OP,
		FNC_GetXML_OP,
		FNC_SetXML_OP,
		FNC_GetXMLByte_OP,
		FNC_SetXMLByte_OP,
		FNC_GetXMLClob_OP,
		FNC_GetXMLResultClob_OP,
		FNC_SetXMLClob_OP,
		FNC_GetXMLBlob_OP,
		FNC_GetXMLResultBlob_OP,
		FNC_SetXMLBlob_OP,
		FNC_GetJSONInputLob_OP,
		FNC_GetJSONResultLob_OP,

		FNC_GetDatasetInputLob_OP,
		FNC_GetDatasetResultLob_OP,	
		FNC_SetDatasetLob_OP,

		FNC_ArrayRMOffsetToIndex_Internal_OP,
		FNC_GetArrayElementCount_OP,
		FNC_SetArrayElements_OP,

		FNC_GetUDTHandles_OP,
		/*
		 * Add all the new XSPs here
		 */
		FNC_XSPGetUDFSrvMem_OP, 
		FNC_XSPGetValueOfFreespace_OP,
		FNC_XSPGetEVLOpenFrameOp_UdtTypeOffset_OP,
		FNC_XSPGetEVLOpenFrameOp_UdtValueOffset_OP,
		FNC_XSPGetEVLOpenFrameOp_UdtOutValueOffset_OP,
		FNC_XSPGet_P_EVLOpenFrameOp_UdtOutValueOffset_OP, 
		FNC_XSPGetAllocateUDFSrvMemSize_OP,
		FNC_XSPGetIntFromMem_OP,
		FNC_XSPSetIntToMem_OP,
		FNC_XSPGetByteFromMem_OP, 
		FNC_XSPSetByteToMem_OP,
		FNC_XSPGetBytesFromMem_OP,
		FNC_XSPSetBytesToMem_OP,

		FNC_GetJavaUDFOutputFuncContext_Internal_OP, 

		FNC_GetDistinctInputLob_OP,
		FNC_GetDistinctResultLob_OP, 

		FNC_XSPGetEVLOpnFrameOp_resultUDTLOBLocator_OP,
		FNC_XSPGetEVLOpnFrameOp_resultUDTHandle_OP,
		FNC_XSPGetEVLOpnFrameOp_udfType_OP,
		FNC_XSPGetEVLOpnFrameOp_udfPhase_OP,
		FNC_XSPGetEVLOpnFrameOp_JXSPInoutUDTHandle_OP,
		FNC_XSPGet_P_EVLOpnFrameOp_resultUDTLOBLocator_OP,
		FNC_XSPGet_P_EVLOpnFrameOp_resultUDTHandle_OP,

		FNC_XSPGetStructuredInputLobAttributeByNdx_OP, 
		FNC_XSPGetStructuredResultLobAttributeByNdx_OP,

		FNC_DBSSessionAttrInfo_OP,

		;

		// ordinals above Byte.MAX_VALUE are folded into negative byte codes
		public byte code() { 
			int i = this.ordinal();
			// Ordinals up to 127 are sent unchanged; a larger one becomes the negated remainder of
			// division by 127, e.g. ordinal 130 gives -(130 % 127) = -3.
			return (byte) (i > Byte.MAX_VALUE ? -(i % Byte.MAX_VALUE) : this.ordinal());
		}
	}


	public static final int sizeofInt		= 4;
	public static final int sizeofHLAOID	= 52;

	/**
	 * Scratch array shared by getInt and putInt, so calls on one Parcel must not overlap.
	 */
	byte [] byte4 = new byte[4];
	public int getInt() throws IOException {
		int ret;
		byte[] b = this.byte4;
		in.read(b);
		// Little-endian: b[0] is the lowest byte, e.g. bytes 04 03 02 01 yield 0x01020304; masking
		// with 0xFF stops sign extension of bytes above 0x7F.
		ret =  (b[0]&0xFF)<<0  |  (b[1]&0xFF)<<8  | (b[2]&0xFF)<<16|(b[3]&0xFF)<<24;
		if (trace) {
			for (int i = 0; i<4; i++)
			log.trace("getInt byte[i]= {}", b[i]);
			log.trace("Int: {}", ret);
		}
		return ret;
	}

	/*
	 * put int to out byte
	 */
	public void putInt(int value) throws IOException {
		int value_ = value;
		byte[] b = this.byte4;
		// Fills b from the top down, so b[3] gets bits 24-31 and b[0] bits 0-7, the same layout
		// getInt reads.
		for (int i = 0, mask = 24; i < 4; i++, mask = mask - 8) {
			b[3 - i] = (byte) (0xFF & (value_ >> mask));
		}
		if (trace) {
			log.trace("Int: {}", value_);
			for ( int i = 0; i < 4; i++)
			log.trace("putInt byte[i]= {}", b[i]);
		}
		out.write(b);
	}

	/**
	 * Writes a field of exactly size bytes: a longer buffer is cut to its first size bytes, and a
	 * shorter one is followed by zeros, e.g. a 3-byte buffer with size 8 writes 3 data bytes and 5
	 * zeros.
	 */
	public void putByteData(byte[] buffer, int size) throws IOException {
		if (size <= buffer.length) {
			out.write(buffer, 0, size);
		} else {
			out.write(buffer);
			// padd zero based on size
			Validate.isTrue(size - buffer.length <= ZERO.length);
			out.write(ZERO, 0, size - buffer.length);
		}
	}


	public long getLong() throws IOException {
		long ret;
		byte[] b = new byte[8];
		in.read(b);
		// Same little-endian assembly as getInt, widened with 0xFFL so shifts of 32 and more stay
		// within a long.
		ret = (0xFFL&b[0])<<0  |  (0xFFL&b[1])<<8  | (0xFFL&b[2])<<16| (0xFFL&b[3])<<24
				| (0xFFL&b[4])<<32  |  (0xFFL&b[5])<<40  | (0xFFL&b[6])<<48| (0xFFL&b[7])<<56;
		if (trace) {
			for (int i = 0; i<8; i++)
				log.trace("getInt byte[i]= {}", b[i]);
			log.trace("Long: {}", ret);
		}
		return ret;
	}

	/*
	 * put long to out byte
	 */
	public void putLong(long value) throws IOException {
		long value_ = value;
		byte[] b = new byte[8];
		// Stores byte i of the value at b[i], so b[0] holds the lowest 8 bits, matching getLong.
		for (int i = 0, mask = 56; i < 8; i++, mask = mask - 8) {
			b[7 - i] = (byte) (0xFF & (value_ >> mask));
		}
		if (trace) {
			log.trace("long: {}", value_);
			for ( int i = 0; i < 8; i++)
				log.trace("putInt byte[i]= {}", b[i]);
		}
		out.write(b);
		log.debug("putLong done.");
	}




	/**
	 * Same fixed-width rule as the two-argument overload, counted from offset: with a 10-byte
	 * buffer, offset 4 and size 8, it writes bytes 4 to 9 and then 2 zeros; size - buffer.length +
	 * offset equals size minus the bytes available.
	 */
	public void putByteData(byte[] buffer, int offset, int size) throws IOException {
		if (size <= buffer.length-offset) {
			out.write(buffer, offset, size);
		} else {
			// padd zero based on size
			out.write(buffer, offset, buffer.length-offset);
			Validate.isTrue(size - (buffer.length-offset) <= ZERO.length);
			out.write(ZERO, 0, size - buffer.length+offset);
		}
	}

	public void skipBytes(int byteCount) throws IOException {
		// ByteArrayInputStream skips at most the bytes remaining, so skipping past the end leaves
		// the stream at its end.
		in.skip(byteCount);
	}


	/**
	 * Passes no charset, so the character width is taken from the current thread's UDF settings.
	 */
	public int putErrStr(String msg) throws IOException, TeradataSqlException {
		return putErrStr(msg, null);
	}

	// Put error message in 2 byte format if the function is running in unicode mode.
	public int putErrStr(String msg, Encoding charset) throws IOException, TeradataSqlException {
		// Character width in bytes: 1 for Latin, 2 when the charset is EVLUNICODE.
		int size = 1;
		// A null message writes nothing and reports 0 bytes.
		if (msg == null) return 0;
		if (charset == null) {
			// Get the session charset from the UDF info and compare with EVLUNICODE.
			FNCSecInt fncInt = ServerThread.getThreadFNCSecInt();
			// Without a thread FNC context, the message stays at one byte per character.
			if ((fncInt != null) && (fncInt.getUdf().getEVLOpnFrameOp_chartype() == Encoding.EVLUNICODE)) size = 2;
		} else {
			if (charset == Encoding.EVLUNICODE) size = 2;
		}
		// define MAXERRORMSG 200
		int putLen;
		if (msg.length() <= MAXERRORMSG) {
			putLen = putStr(msg, size, msg.length());
		} else {
			// Longer messages are cut to 199 characters while the allowed length stays 200, so the
			// length check in putStr passes.
			putLen = putStr(msg.substring(0,MAXERRORMSG-1), size,  MAXERRORMSG);
		}
		return putLen;
	}

	/**
	 * Writes sinput zero-terminated and returns the bytes written; lenVal is a character limit
	 * that unicode mode doubles. For example, "abc" in unicode writes 6 bytes plus a 2-byte
	 * terminator and returns 8, while in Latin it writes 3 bytes plus 1 and returns 4.
	 */
	public int putStr( String sinput, final int CharSet, int lenVal) throws IOException, TeradataSqlException { // 1:latin, 2:unicode
		int srcLen = 0;
		final byte[] NULLMARK = { 0x0, 0x0 };// terminator
		final int chtype = CharSet;

		// CharSet values above 2 write nothing and return 0; values below 1 reach the default
		// branch and return -1.
		if (chtype > 2) return 0;

		if (chtype == 2) lenVal = lenVal * 2;
		srcLen = sinput.length();

		/*
		 * if string length happen to be within MAXERRORMSG  for unicode,  
		 * truncation check is done in putErrStr  before this funtion is called.  
		 */
		if (srcLen > lenVal) { 
			// Writes lenVal zero bytes in place of the string, then throws.
			padding(lenVal);
			throw new TeradataSqlException("39001", "TD:F:");

		}

		if (log.isDebugEnabled())
			log.error(MessageFormat.format(
					"putStr CharSet={0}, length={1}({2}), nlen={3}",
					new Object[] {Integer.valueOf(CharSet), Integer.valueOf(sinput.length()),sinput,Integer.valueOf(srcLen)}));

		byte[] ucs2 ;
		switch (chtype) {
		case 1: // latin format
			// Latin text is first encoded as UTF-16LE at two bytes per char, which is why srcLen*2
			// bytes are handed to the translator.
			ucs2 = sinput.getBytes("UTF-16LE");
			byte[] latin = TeraTranslate.UnicodeToLatin(ucs2, 0, srcLen*2);
			out.write(latin);
			out.write(NULLMARK[0]);
			return srcLen + 1;
		case 2: // unicode format
			ucs2 = sinput.getBytes("UTF-16LE");
			out.write(ucs2, 0, srcLen*2);
			out.write(NULLMARK);
			return srcLen*2 + 2;
		default:
			return -1;
		}

	}

	public byte getByte() throws IOException {
		// At end of stream the -1 from read casts to the byte -1.
		return (byte) in.read();
	}

	public void putByte(byte value) throws IOException {
		byte[] b = new byte[1];
		b[0] = value;
		if (trace) {
			log.trace("putByte= {}", value);
		}
		out.write(b);
	}

	public short getShort() throws IOException {
		short ret;
		byte[] b = new byte[2];
		in.read(b);
		// Little-endian: b[0] is the low byte, the same order putShort writes.
		ret =  (short) ((b[0]&0xFF)<<0  |  (b[1]&0xFF)<<8);
		if (trace) {
			log.trace("Short: {}", ret);
		}
		return ret;
	}

	public void putShort(short value) throws IOException {
		if (trace) {
			log.trace("putShort: {}", value);
		}
		byte[] b = new byte[2];
		b[0] = (byte) (value >> 0);
		b[1] = (byte) (value >> 8);
		out.write(b);
	}

	public double getDouble() throws IOException {
		byte[] b = new byte[8];
		// Fails with IOException unless all 8 bytes were read.
		if (in.read(b)!=8)
			throw new IOException();
		long v = 0;
		for (int i = 0; i < 8; i++) {
			v |= (b[i]&0xFFL)<<(8*i);
		}
		return Double.longBitsToDouble(v);
	}

	public void putDouble(Double value) throws IOException {
		if (trace) {
			log.trace("putDouble: {}", value);
		}
		// Raw bits keep NaN bit patterns as they are; the bytes are then written lowest first,
		// like putLong.
		long l = Double.doubleToRawLongBits(value);
		byte[] b = new byte[8];
		for (int i=0; i< b.length; i++)
			b[i] = (byte) (l >> (i*8));
		out.write(b);
	}

	/**
	 * Writes roundUp zero bytes from a fresh zero-filled array; zero or negative counts write
	 * nothing.
	 */
	public void padding(int roundUp) throws IOException {
		if (roundUp > 0) {
			byte [] b = new byte[roundUp];
			out.write(b);
		}
	}

}
