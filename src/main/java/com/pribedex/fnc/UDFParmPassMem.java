/*
 * Maps a shared-memory parameter block, laid out as a C struct, onto a ByteBuffer and reads and
 * writes its fields at absolute byte offsets. Class initialisation reads the platform code, two
 * embedded struct sizes and a path from system properties. It then picks the C type sizes for that
 * platform and computes each field offset in declaration order, padding to the field's alignment.
 * An instance binds the buffer to the server's base address, and the inner Pointer type converts
 * raw addresses stored in the block into offsets from that base and back. Most accessors move the
 * buffer's single position before they read or write. packJavaStatck gathers a call frame into a
 * Request, and putJavaStackForOutput writes the result bytes back.
 */
package com.pribedex.fnc;

import com.pribedex.fnc.operator.MTS;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.text.MessageFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UDFParmPassMem {
	private static final Logger log = LoggerFactory.getLogger(UDFParmPassMem.class);
	/**
	 * Captured once when the class loads, so changing the logger level later does not affect the
	 * calls guarded by this flag.
	 */
	private static final boolean debug = log.isDebugEnabled();

	private static final int ALIGNMENTSZ = 8;

	static final int PHASE_NONE = 0;
	static final int PHASE = 1;
	static final int PHASE_EX = 2;

	/**
	 * Numbered codes; the LOB and UDT groups further down restart their numbering at zero, so the
	 * same integer value appears in several groups.
	 */
	private static final int SRV_NULL = 0;
	private static final int SRV_INT = 1;
	public final static int SRV_FNC = 2;
	public final static int SRV_LOB = 3;
	public final static int SRV_UDT = 4;
	static final int SRV_APP = 5;

	private final static int FNCNULL = 0;
	static final int FNCDBSInfo = 1;
	static final int FNCTrcStr = 2;
	static final int FNCTrcWrtI = 3;
	static final int FNCTrcWrtX = 4;
	static final int FNCTblControl = 5;
	static final int FNCTblAllocCtrlCtx = 6;
	static final int FNCTblAllocCtx = 7;
	static final int FNCTblOptOut = 8;
	static final int FNCTblAbort = 9;
	static final int FNCTblGetNodeData = 10;
	static final int FNCTblFirstParticipant = 11;
	static final int FNCErrorExit = 12;
	static final int FNCTrcWrtPEX = 13;
	private final static int FNCCallSP = 14;
	private final static int FNCDfltCnct = 15;
	private final static int FNCTblGetColDef = 16;
	static final int FNCGetQueryBand = 17;
	static final int FNCGetQueryBandPairs = 18;
	static final int FNCGetQueryBandValue = 19;
	private final static int FNCPMAPIMsg = 20;
	private final static int FNCPMAPISend = 21;
	private final static int FNCPMAPIReceive = 22;
	private final static int FNCGetTDWMGDOSize = 23;
	private final static int FNCReadTDWMGDO = 24;
	private final static int FNCTblGetPhase = 25;
	static final int FNCTblGetPhaseEx = 26;
	public final static int FNCGlopReader = 27;
	public final static int FNCGetGlopMap = 28;
	public final static int FNCGlopMapPage = 29;
	public final static int FNCGlopLock = 30;
	public final static int FNCGlopUnlock = 31;
	public final static int FNCGlopCopy = 32;
	public final static int FNCWhereAmI = 33;
	public final static int FNCGetUDFConfigGDO = 34;
	public final static int FNCGLOPDepend = 35;
	public final static int FNCALCGetLength = 36;
	public final static int FNCALCGetBufLen = 37;
	public final static int FNCALCSetLength = 38;
	public final static int FNCGetAnyTypeParamInfo = 39;
	public final static int FNCTblOpSetColdef = 40;
	public final static int FNCTblOpSetHashBy = 41;

	public final static int FNCTblOpSetOrderBy = 42;
	public final static int FNCTblOpSetContract = 43;
	public final static int FNCTblOpSetFormat = 44;
	public final static int FNCTblOpErrorCodeSnd = 45;
	static final int FNCDBSInfoEON = 46;
	public final static int FNCTblOpGetContractPhase = 47;
	public final static int FNCGetHashAmp = 48;

	public final static int FNCTblOpGetExternalQuery = 49;
	public final static int FNCTblOpSetInputColTypes = 50;
	public final static int FNCTblOpSync = 51;
	public final static int FNCTblOpBytesTransferred = 52;
	public final static int FNCTblOpSetExplainText = 53;
	public final static int FNCTblOpSyncData = 54;
	public final static int FNCTblOpSetDisplayLength = 55;
	public final static int FNCGetAmpHash = 56;
	public final static int FNCSetActivityCount = 57;
	public final static int FNCTblOpGetInnerContract = 58;
	public final static int FNCTblOpGetBaseInfo = 59;
	public final static int FNCTblOpInitMsgCtx = 60;
	public final static int FNCTblOpReadCombinedData = 61;
	public final static int FNCTblOpWriteCombinedData = 62;
	public final static int FNCTblOpCleanupMsgCtx = 63;
	public final static int FNCDownAMP = 64;
	public static final int FNCTblOpDisableCoGroup = 65;
	public static final int FNCTblOpDisableProjectionRewrite = 66;
	public static final int FNCGetCurrentSessionDatabase = 67;
	public static final int FNCGetQueryID = 68;
	public static final int FNCTblOpSetLQStatus = 69;
	public static final int FNCTblOpSetRQIdent = 70;
	public static final int FNCStpNextOK = 71;
	public static final int FNCISParallelStp = 72;
	public static final int FNCTblOpSetStaticStats = 73;
	public static final int FNCTblOpSetConnSupp = 74;
	public static final int FNCTblOpSetDynamicStats = 75;
	public static final int FNCTblOpGetOverride = 76;
	public static final int FNCTblOpSetRQIdent1600 = 77;
	public static final int FNCTblopSetBufSize = 78;
	public static final int FNCTblOpSetStats = 79;
	public static final int FNCDbsSessionAttrInfo = 80;

	/**
	 * LOB group, numbered from zero again; no constant in this group has the value 15, so the
	 * sequence jumps from 14 to 16.
	 */
	private final static int FNCLobNull = 0;
	static final int FNCLobGetLength = 1;
	static final int FNCLobOpen = 2;
	public final static int FNCLobRead = 3;
	static final int FNCLobClose = 4;
	static final int FNCLobAppend = 5;
	static final int FNCLobCopy = 6;
	static final int FNCJSPLobOutPara = 7;
	private final static int FNCJavaClientLobCopy = 8;
	static final int FNCLobLoc2Ref = 9;
	static final int FNCLobRef2Loc = 10;
	private final static int FNCJavaClientLocReq = 11;
	static final int FNCLobOpenCL = 12;
	static final int FNCLobCol2Loc = 13;
	static final int FNCLobWrapupOutput = 14;
	static final int FNCLobGetLengthCL = 16;

	static final int FNCUdtNull = 0;
	static final int FNCGetDistinctValue = 1;
	static final int FNCSetDistinctValue = 2;
	static final int FNCGetStructuredAttribute = 3;
	static final int FNCSetStructuredAttribute = 4;
	static final int FNCGetDistinctInputLob = 5;
	static final int FNCGetDistinctResultLob = 6;
	static final int FNCGetStructuredInputLobAttribute = 7;
	static final int FNCGetStructuredResultLobAttribute = 8;
	static final int FNCGetInternalValue = 9;
	static final int FNCSetInternalValue = 10;
	static final int FNCStructInternalTypeAttrSize = 11;
	static final int FNCStructInternalTypeAttrSerializeToLob = 12;
	static final int FNCStructInternalTypeAttrDeserializeFromLob = 13;
	static final int FNCGetStructuredAttributeCount = 14;
	static final int FNCGetStructuredAttributeInfo = 15;
	static final int FNCGetStructuredAttributeByNdx = 16;
	static final int FNCSetStructuredAttributeByNdx = 17;
	static final int FNCGetStructuredInputLobAttributeByNdx = 18;
	static final int FNCGetStructuredResultLobAttributeByNdx = 19;
	static final int FNCStructInternalTypeAttrSizeByNdx = 20;
	static final int FNCStructInternalTypeAttrSerializeToLobByNdx = 21;
	static final int FNCStructInternalTypeAttrDeserializeFromLobByNdx = 22;
	static final int FNCGetArrayNumDimensions = 23;
	static final int FNCGetArrayElementCount = 24;
	static final int FNCGetArrayTypeInfo = 25;
	static final int FNCGetArrayElements = 26;
	static final int FNCSetArrayElements = 27;
	static final int FNCSetArrayElementsWithMultiValues = 28;
	static final int FNCGetUDTHandles = 29;
	static final int FNCGetArrayTypeInfoEON = 30;
	static final int FNCGetStructuredAttributeInfoEON = 31;
	static final int FNCGetJSONInfo = 32;
	static final int FNCGetJSONInputLob = 33;
	static final int FNCGetJSONResultLob = 34;
	static final int FNCUdtSerializeSupported = 35;
	static final int FNCUdtGetSerializeSize = 36;
	static final int FNCUdtSerialize = 37;
	static final int FNCUdtDeserialize = 38;
	static final int FNCGetGeometryInfo = 39;
	static final int FNCGeomGetWKTSize = 40;
	static final int FNCGeomGetWKBSize = 41;
	static final int FNCGeomGetWKT = 42;
	static final int FNCGeomSetWKT = 43;
	static final int FNCGeomGetWKTClob = 44;
	static final int FNCGeomGetResultWKTClob = 45;
	static final int FNCGeomSetWKTClob = 46;
	static final int FNCGeomGetWKB = 47;
	static final int FNCGeomSetWKB = 48;
	static final int FNCGeomGetWKBBlob = 49;
	static final int FNCGeomGetResultWKBBlob = 50;
	static final int FNCGeomSetWKBBlob = 51;
	static final int FNCMBRGetValue = 52;
	static final int FNCMBRSetValue = 53;
	static final int FNCMBBGetValue = 54;
	static final int FNCMBBSetValue = 55;
	static final int FNCGetXMLInfo = 56;
	static final int FNCGetXML = 57;
	static final int FNCSetXML = 58;
	static final int FNCGetXMLLob = 59;
	static final int FNCGetXMLResultLob = 60;
	static final int FNCSetXMLLob = 61;
	static final int FNCGetUDTInfo = 62;
	static final int FNCArrayRMOffsetToIndex_Internal = 63;
	static final int FNCGeomGetSRID = 64;
	static final int FNCGetDatasetInfo = 65;
	static final int FNCGetDatasetSchema = 66;
	static final int FNCGetDatasetSchemaLob = 67;
	static final int FNCGetDatasetInputLob = 68;
	static final int FNCGetDatasetResultLob = 69;
	static final int FNCSetDatasetLob = 70;

	static final int FIGPROCTYPESAMP = 1;
	static final int FIGPROCTYPESIFP = 2;
	private final static int FIGPROCTYPESGTW = 3;
	private final static int FIGPROCTYPESRSG = 4;
	private final static int FIGNULLPROCTYPES = 0;

	static final int FNCAMP = 1;
	static final int FNCPE = 2;

	/**
	 * Each value is a distinct power of two (1, 2, 4, 8, 16), so several can be ORed into one mask
	 * and tested with a bitwise AND.
	 */
	static final int FNCAGR = 1;
	static final int FNCSCLR = 2;
	static final int FNCTABL = 4;
	static final int FNCXSP = 8;
	static final int FNCSTAT = 16;

	/**
	 * Also distinct powers of two, from 1 up to 128, so all eight fit in the low byte of a mask.
	 */
	static final int FNCGEN = 1;
	static final int FNCSQL = 2;
	static final int FNCJAVA = 4;
	private final static int FNCPRM1 = 8;
	private final static int FNCPRM2 = 16;
	private final static int FNCPRM3 = 32;
	static final int FNCPROTC = 64;  /* EXTERNAL SECURITY PROTECTED */
	static final int FNCNOTPRO = 128;  /* EXTERNAL SECURITY NOT PROTECTED */

	static final int EvlUDFNotProtected = 0;
	private final static int EvlUDFProtected = 1;
	private final static int EvlUDFSecureDefiner = 2;
	private final static int EvlUDFSecureInvoker = 3;

	/**
	 * Type codes; EVLDECIMAL128 (20) is declared out of numeric order, and EVLKINDTOPVAL has the
	 * same value as the highest code, EVLNUMBER (26).
	 */
	private final static int EVLOLDINTEGER = 0;
	static final int EVLREAL = 1;
	private final static int EVLOLDDECIMAL = 2;
	static final int EVLCHARFIX = 3;
	static final int EVLCHARVAR = 4;
	static final int EVLBYTEFIX = 5;
	static final int EVLBYTEVAR = 6;
	private final static int EVLOLDDATE = 7;
	static final int EVLINTEGER8 = 8;
	static final int EVLINTEGER16 = 9;
	static final int EVLINTEGER64 = 10;
	static final int EVLINTEGER = 11;
	static final int EVLDECIMAL = 12;
	static final int EVLDATE = 13;
	static final int EVLTIME = 14;
	private final static int EVLGRAPHC = 15;
	private final static int EVLVARGRAPHIC = 16;
	static final int EVLANSITIME = 17;
	static final int EVLANSITIMESTAMP = 18;
	static final int EVLANSIINTERVAL = 19;
	static final int EVLBLOB = 21;
	static final int EVLCLOB = 22;
	static final int EVLUDT = 23;
	private final static int EVLBLOBLOCATOR = 24;
	private final static int EVLCLOBLOCATOR = 25;
	private final static int EVLNUMBER = 26;
	private final static int EVLKINDTOPVAL = 26;
	private final static int EVLDECIMAL128 = 20;
	private final static int UNKNOWN_TYPE = 255;
	private final static int EVLNONCHAR = 0;

	static final int EvlLobNone = 0;

	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms; getExecutionTime subtracts this from Integer.MAX_VALUE
	 * to decide when to reset the timer.
	 */
	static final int ExecutionTimeThreshold = 24 * 60 * 60 * 1000; // 24 hours
																	// in
																	// millisec

	// Maximum length of the filename string portion of a full path name
	private final static int SYSMAXUDFFILENAME = 34;
	// Maximum length of the file mask portion of a full path name
	static final int SYSMAXUDFMASKSTRLEN = 256;

	/* Maximum size for interim (scratchpad) buffer of aggregate functions and
	 maximum size for parameter passed into or out of FNC functions */
	static final int MAXINTERIMSIZE = 64000;

	/* Query Banding related definitions */

	/* Maximum length for Query Band concatenating name-value pairs */
	static final int QRYBANDMAXCONCATLEN = 12304;

	/**
	 * Exactly twice QRYBANDMAXCONCATLEN (2 * 12304 = 24608).
	 */
	static final int QRYBANDUNIMAXCONCATLEN = 24608;

	/* Maximum length for individual name/value in Query Band */
	static final int QRYBANDMAXVALLEN = 256;

	static final int FNCMAXNAMELEN = 30;

	static final int OK = 0;

	static final int FNCMAXNAMELEN_EON = 513;

	/* max length is 45 characters plus null terminator */
	private final static int MAXIPGTWADDRSTR_LEN = 46;

	private final static byte StyleJava = 74;

	/**
	 * 256 << 10 = 262,144 bytes; UDFServSFMemSize is derived from it.
	 */
	private final static int Num_256K = 256 << 10;

	// Length of the jar name field
	private final static int MAXJARNAMELEN = 300;
	// Length of each path field
	private final static int MAXPATHLEN = 255;

	// Cplatform definitions

	public final static int WIN32 = 0;
	public final static int WIN64 = 1;
	public final static int LINUX64 = 2;

	/**
	 * Set from the ParmPassMemPltInfo system property in the static block below; it selects the C
	 * sizes that every computed offset depends on.
	 */
	public static final int CPlatform;

	public static final int CShortSz = 2;
	public static final int CIntSz = 4;
	public static final int CCharSz = 1;
	public static final int CDblSz = 8;
	private final static int CPadByteSz = 1;
	/**
	 * Not final because the static block assigns it per platform: 4 on both Windows targets, 8 on
	 * LINUX64.
	 */
	public static int CLongSz;
	public static int CPointerSz;
	public static final int CDoubleSz = 8;
	public static final int FNC_ARRAYMAXDIMENSIONS = 5;
	/**
	 * Added to the output position in putJavaStackForOutput for UDF types outside its list; its
	 * value is 40, 56 or 72 bytes depending on the platform.
	 */
	public static int sizeofContxt;
	private static int eventObjSize;
	private static int semIdSize;

	/**
	 * Held only in this Java object and never read from or written to the shared buffer.
	 */
	private byte outputLobCharType;

	/**
	 * Read when the class loads; if the property is missing, getProperty returns null and class
	 * initialisation fails. packJavaStatck copies this path into every request.
	 */
	final static private byte[] JavFncPath = System.getProperty("ParmPassMemJavFncPath").getBytes();

	static {
		// Integer.parseInt throws if the property is absent or not a number. Static initialisers
		// run in textual order, so this block must stay above the offset fields that use CLongSz
		// and CPointerSz.
		CPlatform = Integer.parseInt(System.getProperty("ParmPassMemPltInfo"));

		switch (CPlatform) {

		case WIN32: {
			CLongSz = 4;
			CPointerSz = 4;
			sizeofContxt = 40;
			eventObjSize = 72;
			semIdSize = 4;
			break;
		}
		case WIN64: {
			CLongSz = 4;
			CPointerSz = 8;
			sizeofContxt = 56;
			eventObjSize = 80;
			semIdSize = 8;

			break;
		}

		case LINUX64: {
			CLongSz = 8;
			CPointerSz = 8;
			sizeofContxt = 72; /* fncctx_t size in linux */
			eventObjSize = 68;
			semIdSize = 4;
			break;
		}

		default:
			// An unknown code aborts class initialisation, so no instance can be created and no
			// offset is ever computed with unset sizes.
			throw new UnsupportedOperationException("unknown platform: " + CPlatform);
		}
	}

	/**
	 * Shared by every accessor; each one repositions it, so two threads sharing one instance would
	 * interleave their positions.
	 */
	public final ByteBuffer Buffer;
	/**
	 * Captured from the buffer's capacity at construction.
	 */
	final int BufferSize;
	/**
	 * The server base address held as a 9-byte Pointer; diffPointer subtracts it to turn stored
	 * addresses into buffer offsets.
	 */
	final Pointer ServBaseAddr;
	/**
	 * Highest buffer offset reached by packJavaStatck's reads; it only grows, via Math.max, across
	 * calls.
	 */
	int last;

	/**
	 * On LINUX64 this is 262144 - 8 = 262136. The counts read by getNumThreads and getNumVPROCs
	 * sit just below this end.
	 */
	static final int UDFServSFMemSize = Num_256K - CPointerSz;
	private static final int P_ErrorReturn = 0;
	private static final int P_PipeSeqNo = P_ErrorReturn + CIntSz;
	/**
	 * Pads the end of the previous field up to a multiple of the field's alignment. For example,
	 * PipeSeqNo ends at 4 + 2 = 6, and 6 % 4 = 2, so SecCmdStat starts at 6 + (4 - 2) = 8.
	 */
	private static int P_SecCmdStat = ((P_PipeSeqNo + CShortSz) % CIntSz == 0) ?
		(P_PipeSeqNo + CShortSz) : (P_PipeSeqNo + CShortSz + (CIntSz - (P_PipeSeqNo + CShortSz) % CIntSz));

	private static final int P_OsErrorCode = P_SecCmdStat + CIntSz;
	private static final int P_OperationCode = P_OsErrorCode + CIntSz;
	private static final int P_ServerReqCode = P_OperationCode + CIntSz;
	// A request code is an int class followed by a short kind, padded to a multiple of 4
	private static final int ReqCodeSz = ((CIntSz + CShortSz) % CIntSz == 0) ?
		(CIntSz + CShortSz) : (CIntSz + CShortSz + (CIntSz - (CIntSz + CShortSz) % CIntSz));
	/**
	 * A request code takes 4 + 2 = 6 bytes, padded to 8. ServerReqCode starts at 20, so AppReqCode
	 * lands at 28, which is already a multiple of 4, and ReqErrorCode at 36.
	 */
	private static int P_AppReqCode = ((P_ServerReqCode + ReqCodeSz) % CIntSz == 0) ?
		(P_ServerReqCode + ReqCodeSz) : (P_ServerReqCode + ReqCodeSz + (CIntSz - (P_ServerReqCode + ReqCodeSz) % CIntSz));
	private static int P_ReqErrorCode = ((P_AppReqCode + ReqCodeSz) % CIntSz == 0) ?
		(P_AppReqCode + ReqCodeSz) : (P_AppReqCode + ReqCodeSz + (CIntSz - (P_AppReqCode + ReqCodeSz) % CIntSz));
	/**
	 * Aligned to the pointer size, so on 64-bit the 4-byte ReqErrorCode ending at 40 needs no
	 * padding, while on WIN32 the alignment is 4.
	 */
	private static int P_JUDFDebuggingInfo = ((P_ReqErrorCode + CIntSz) % CPointerSz == 0) ?
		(P_ReqErrorCode + CIntSz) : (P_ReqErrorCode + CIntSz + (CPointerSz - (P_ReqErrorCode + CIntSz) % CPointerSz));

	/**
	 * The size of the embedded debugging block comes from a system property, so every offset from
	 * here on moves with it.
	 */
	private static final int JUDFDebuggingInfoSize = Integer.parseInt(System.getProperty("JUDFDebuggingInfoSize"));
	private static int P_OpCodeDataOffset = ((P_JUDFDebuggingInfo + JUDFDebuggingInfoSize) % CPointerSz == 0) ?
		(P_JUDFDebuggingInfo + JUDFDebuggingInfoSize) : (P_JUDFDebuggingInfo + JUDFDebuggingInfoSize + (CPointerSz - (P_JUDFDebuggingInfo + JUDFDebuggingInfoSize) % CPointerSz));
	/**
	 * These pointer-width slots hold offsets; the getters below read 4 bytes on WIN32 and
	 * otherwise 8 bytes truncated to int.
	 */
	private static final int P_AuxDataOffset = P_OpCodeDataOffset + CPointerSz;
	private static final int P_ReqDataOffset = P_AuxDataOffset + CPointerSz;

	private static final int P_AppReqDataOffset = P_ReqDataOffset + CPointerSz;
	private static final int P_ExactInfo = P_AppReqDataOffset + CPointerSz;

	/**
	 * Four consecutive one-byte flags with no padding between them.
	 */
	private static final int P_AbortPosted = P_ExactInfo + CCharSz;
	private static final int P_FreeMallocs = P_AbortPosted + CCharSz;
	private static final int P_PipeReqActive = P_FreeMallocs + CCharSz;
	private static final int P_DebugAbort = P_PipeReqActive + CCharSz;
	/**
	 * After DebugAbort, skips a pad byte, a short and an int: 1 + 1 + 2 + 4 = 8 bytes.
	 */
	private static final int P_AppCat = P_DebugAbort + CCharSz + CPadByteSz + CShortSz + CIntSz;

	/**
	 * Pads past the one-byte AppCat to the next pointer boundary.
	 */
	private static int P_LibHandle = ((P_AppCat + CCharSz) % CPointerSz == 0) ?
		(P_AppCat + CCharSz) : (P_AppCat + CCharSz + (CPointerSz - (P_AppCat + CCharSz) % CPointerSz));

	private static final int P_JarName = P_LibHandle + CPointerSz;
	/**
	 * The jar name occupies a fixed 300 bytes, and the function address is then realigned to the
	 * pointer size.
	 */
	private static int P_FunctionAddr = ((P_JarName + MAXJARNAMELEN) % CPointerSz == 0) ?
		(P_JarName + MAXJARNAMELEN) : (P_JarName + MAXJARNAMELEN + (CPointerSz - (P_JarName + MAXJARNAMELEN) % CPointerSz));

	// Holds the UDF execution time.
	private static final int P_executiontime = P_FunctionAddr + CPointerSz;
	// Holds the UDF UTIME time.
	public static int P_udtime = P_executiontime + CIntSz;
	// Holds the UDF STIME time.
	public static int P_sdtime = P_udtime + CIntSz;

	/**
	 * prfgrp follows the three int time fields; ServBaseAddr is then realigned to a pointer
	 * boundary.
	 */
	private static final int P_prfgrp = P_sdtime + CIntSz;
	private static int P_ServBaseAddr = ((P_prfgrp + CIntSz) % CPointerSz == 0) ?
		(P_prfgrp + CIntSz) : (P_prfgrp + CIntSz + (CPointerSz - (P_prfgrp + CIntSz) % CPointerSz));

	/**
	 * Two pointer-sized values, read as a pair by getInterim.
	 */
	private static final int P_Interim = P_ServBaseAddr + CPointerSz;

	/**
	 * Skips the two Interim pointers; freespace holds the next free offset for the bump allocator
	 * in getUDFSrvGetMem.
	 */
	private static final int P_freespace = P_Interim + CPointerSz + CPointerSz;
	private static final int P_UDFMallocList = P_freespace + CPointerSz;
	private static final int P_UDFCurMalloc= P_UDFMallocList + CPointerSz;
	private static final int P_NodeNum = P_UDFCurMalloc + CIntSz;
	private static final int P_vtype = P_NodeNum + CIntSz;
	private static int P_EVLOpnFrameOp = ((P_vtype + CIntSz) % CPointerSz == 0) ?
		(P_vtype + CIntSz) : (P_vtype + CIntSz + (CPointerSz - (P_vtype + CIntSz) % CPointerSz));

	/**
	 * The frame-op struct's size also comes from a property; the P_EVLOpnFrameOp_* offsets further
	 * down locate fields inside that struct.
	 */
	private static final int OpenUDFFrameOpSize = Integer.parseInt(System.getProperty("OpenUDFFrameOpSize"));
	private static int P_udfargsoffset = ((P_EVLOpnFrameOp + OpenUDFFrameOpSize) % CPointerSz == 0) ?
		(P_EVLOpnFrameOp + OpenUDFFrameOpSize) : (P_EVLOpnFrameOp + OpenUDFFrameOpSize + (CPointerSz - (P_EVLOpnFrameOp + OpenUDFFrameOpSize) % CPointerSz));

	/**
	 * Pin starts right after the pointer-width udfargsoffset slot.
	 */
	private final static int P_Pin = P_udfargsoffset + CPointerSz;
	private static int P_Pout;
	private static int P_fpustatusw;

	static {
		log.debug("Pin = {}", P_Pin);
		// On LINUX64, Pin and Pout each occupy an int; on both Windows targets each takes a
		// pointer width. This block has to run before P_SrvUid, which reads P_fpustatusw.
		if (CPlatform == LINUX64) {
			P_Pout = P_Pin + CIntSz;
			P_fpustatusw = P_Pout + CIntSz;
		} else {
			P_Pout = P_Pin + CPointerSz;
			P_fpustatusw = P_Pout + CPointerSz;
		}
	}

	/**
	 * fpustatusw is a short, so SrvUid is padded to the next multiple of 4.
	 */
	private static int P_SrvUid = ((P_fpustatusw + CShortSz) % CIntSz == 0) ?
		(P_fpustatusw + CShortSz) : (P_fpustatusw + CShortSz + (CIntSz - (P_fpustatusw + CShortSz) % CIntSz));
	private final static int P_SrvIndex = P_SrvUid + CIntSz;
	private final static int P_ThreadId = P_SrvIndex + CIntSz;

	private final static int P_JVersion = P_ThreadId + CIntSz;
	private final static int P_JBaseDebugPort = P_JVersion + CIntSz;
	/**
	 * Aligned to CLongSz, which is 4 on Windows and 8 on LINUX64, because MallocLimit is a C long.
	 */
	private static int P_MallocLimit = ((P_JBaseDebugPort + CIntSz) % CLongSz == 0) ?
		(P_JBaseDebugPort + CIntSz) : (P_JBaseDebugPort + CIntSz + (CLongSz - (P_JBaseDebugPort + CIntSz) % CLongSz));

	/**
	 * Five fixed 255-byte path fields follow one another: log path, JVM path, environment file,
	 * library path and server memory path.
	 */
	private final static int P_JLogPath = P_MallocLimit + CLongSz;
	// path to JVM
	private final static int P_JJvmPath = P_JLogPath + CCharSz * MAXPATHLEN;
	private final static int P_JEnvFile = P_JJvmPath + CCharSz * MAXPATHLEN;
	// System.Property java.library.path
	private final static int P_JavaLibraryPath = P_JEnvFile + CCharSz * MAXPATHLEN;
	private final static int P_UDFServerMemPath = P_JavaLibraryPath + CCharSz * MAXPATHLEN;
	private static int P_SecSrvIndex = ((P_UDFServerMemPath + CCharSz * MAXPATHLEN) % CIntSz == 0) ?
		(P_UDFServerMemPath + CCharSz * MAXPATHLEN) : (P_UDFServerMemPath + CCharSz * MAXPATHLEN + (CIntSz - (P_UDFServerMemPath + CCharSz * MAXPATHLEN) % CIntSz));

	private static final int P_VprocId = P_SecSrvIndex + CIntSz;
	private static final int P_WrkTskIndex = P_VprocId + CShortSz;
	private static int P_HybridServerPid = ((P_WrkTskIndex + CShortSz) % CIntSz == 0) ?
		(P_WrkTskIndex + CShortSz) : (P_WrkTskIndex + CShortSz + (CIntSz - (P_WrkTskIndex + CShortSz) % CIntSz));

	private static final int P_JSVServerMemPath = P_HybridServerPid + CIntSz;
	private static int P_SrvCurQASeq = ((P_JSVServerMemPath + CCharSz * MAXPATHLEN) % CIntSz == 0) ?
		(P_JSVServerMemPath + CCharSz * MAXPATHLEN) : (P_JSVServerMemPath + CCharSz * MAXPATHLEN + (CIntSz - (P_JSVServerMemPath + CCharSz * MAXPATHLEN) % CIntSz));

	/**
	 * UserInfo is 32 bytes, and Glop_Info after it is realigned to a pointer boundary.
	 */
	private static int P_UserInfo = ((P_SrvCurQASeq + CIntSz) % CShortSz == 0) ?
		(P_SrvCurQASeq + CIntSz) : (P_SrvCurQASeq + CIntSz + (CShortSz - (P_SrvCurQASeq + CIntSz) % CShortSz));

	private static int P_Glop_Info = ((P_UserInfo + 32) % CPointerSz == 0) ?
		(P_UserInfo + 32) : (P_UserInfo + 32 + (CPointerSz - (P_UserInfo + 32) % CPointerSz));

	/**
	 * On WIN32 the Glop_Info block spans 16 bytes; on LINUX64 and WIN64 it spans 24 before workid.
	 */
	private static int P_workid = (CPlatform != LINUX64 && CPlatform != WIN64) ?
		(((P_Glop_Info + 16) % CShortSz == 0) ? (P_Glop_Info + 16) : (P_Glop_Info + 16 + (CShortSz - (P_Glop_Info + 16) % CShortSz))) :
			(((P_Glop_Info + 16 + 8) % CShortSz == 0) ? (P_Glop_Info + 16 + 8) : (P_Glop_Info + 16 + 8 + (CShortSz - (P_Glop_Info + 16 + 8) % CShortSz)));

	/**
	 * workid reserves 20 bytes; getWorkId reads nine shorts and one byte, which is 19 of them.
	 */
	private static int P_UDFServMemSize = ((P_workid + 20) % CIntSz == 0) ? (P_workid + 20)
		: (P_workid + 20 + (CIntSz - (P_workid + 20) % CIntSz));

	/**
	 * Aligning to CCharSz (1) never adds padding, since any offset % 1 is 0; the same holds for
	 * each one-byte alignment below.
	 */
	private static int P_AbtDiagOn = ((P_UDFServMemSize + CIntSz) % CCharSz == 0) ?
		(P_UDFServMemSize + CIntSz) : (P_UDFServMemSize + CIntSz + (CCharSz - (P_UDFServMemSize + CIntSz) % CCharSz));

	// timeout
	private static int P_timeout = ((P_AbtDiagOn + CCharSz) % CCharSz == 0) ?
		(P_AbtDiagOn + CCharSz) : (P_AbtDiagOn + CCharSz + (CCharSz - (P_AbtDiagOn + CCharSz) % CCharSz));

	//subclass id
	private static int P_subClass = ((P_timeout + CCharSz) % CShortSz == 0) ?
		(P_timeout + CCharSz) : (P_timeout + CCharSz + (CShortSz - (P_timeout + CCharSz) % CShortSz));

	private static int P_logicalhostid = ((P_subClass + CShortSz) % CShortSz == 0) ?
		(P_subClass + CShortSz) : (P_subClass + CShortSz + (CShortSz - (P_subClass + CShortSz) % CShortSz));

	//socket timeout
	private static int P_SocketTimeout = ((P_logicalhostid + CShortSz) % CShortSz == 0) ?
		(P_logicalhostid + CShortSz) : (P_logicalhostid + CShortSz + (CShortSz - (P_logicalhostid + CShortSz) % CShortSz));

	//session no
	private static int P_SessionNo = ((P_SocketTimeout + CShortSz) % CIntSz == 0) ?
		(P_SocketTimeout + CShortSz) : (P_SocketTimeout + CShortSz + (CIntSz - (P_SocketTimeout + CShortSz) % CIntSz));

	private static int P_UDFIdleWaitTime = ((P_SessionNo + CIntSz) % CCharSz == 0) ?
		(P_SessionNo + CIntSz) : (P_SessionNo + CIntSz + (CCharSz - (P_SessionNo + CIntSz) % CCharSz));

	private static int P_UDFMemUsage = ((P_UDFIdleWaitTime + CIntSz) % CCharSz == 0) ?
		(P_UDFIdleWaitTime + CIntSz) : (P_UDFIdleWaitTime + CIntSz + (CCharSz - (P_UDFIdleWaitTime + CIntSz) % CCharSz));

	private static int P_VMPeak = ((P_UDFMemUsage + CIntSz) % CShortSz == 0) ?
		(P_UDFMemUsage + CIntSz) : (P_UDFMemUsage + CIntSz + (CShortSz - (P_UDFMemUsage + CIntSz) % CShortSz));

	private static int P_VMData = ((P_VMPeak + CIntSz) % CShortSz == 0) ?
		(P_VMPeak + CIntSz) : (P_VMPeak + CIntSz + (CShortSz - (P_VMPeak + CIntSz) % CShortSz));

	private static int P_isDBQLEnabled = ((P_VMData + CIntSz) % CCharSz == 0) ?
		(P_VMData + CIntSz) : (P_VMData + CIntSz + (CCharSz - (P_VMData + CIntSz) % CCharSz));

	private static int P_dummy = ((P_isDBQLEnabled + CCharSz) % CPointerSz == 0) ?
		(P_isDBQLEnabled + CCharSz) : (P_isDBQLEnabled + CCharSz + (CPointerSz - (P_isDBQLEnabled + CCharSz) % CPointerSz));

	/**
	 * P_dummy is pointer-aligned, so P_UDFFrame is too. It is slot 0 of the pointer array that
	 * readOffset indexes.
	 */
	public final static int P_UDFFrame = P_dummy + CPointerSz;
	/**
	 * The frame-op fields are laid out from the start of the embedded struct at P_EVLOpnFrameOp.
	 */
	private final static int P_EVLOpnFrameOp_op = P_EVLOpnFrameOp;
	private final static int P_EVLOpnFrameOp_udftype = P_EVLOpnFrameOp_op + CShortSz;
	private static int P_EVLOpnFrameOp_oplen = ((P_EVLOpnFrameOp_udftype + CCharSz) % CShortSz == 0) ?
		(P_EVLOpnFrameOp_udftype + CCharSz) : (P_EVLOpnFrameOp_udftype + CCharSz + (CShortSz - (P_EVLOpnFrameOp_udftype + CCharSz) % CShortSz));

	private final static int P_EVLOpnFrameOp_dbid = P_EVLOpnFrameOp_oplen + CShortSz;
	private final static int P_EVLOpnFrameOp_udfid = P_EVLOpnFrameOp_dbid + CIntSz;
	private final static int P_EVLOpnFrameOp_debugoffset = P_EVLOpnFrameOp_udfid + CIntSz;
	private static int P_EVLOpnFrameOp_librevision = ((P_EVLOpnFrameOp_debugoffset + CShortSz) % CIntSz == 0) ?
		(P_EVLOpnFrameOp_debugoffset + CShortSz) : (P_EVLOpnFrameOp_debugoffset + CShortSz + (CIntSz - (P_EVLOpnFrameOp_debugoffset + CShortSz) % CIntSz));

	private final static int P_EVLOpnFrameOp_framesize = P_EVLOpnFrameOp_librevision + CIntSz;
	private final static int P_EVLOpnFrameOp_outdataoffset = P_EVLOpnFrameOp_framesize + CIntSz;
	private final static int P_EVLOpnFrameOp_indataoffset = P_EVLOpnFrameOp_outdataoffset + CIntSz;
	private final static int P_EVLOpnFrameOp_udttypeoffset = P_EVLOpnFrameOp_indataoffset + CIntSz;
	private final static int P_EVLOpnFrameOp_udtvalueoffset = P_EVLOpnFrameOp_udttypeoffset + CIntSz;
	private final static int P_EVLOpnFrameOp_udtoutvalueoffset = P_EVLOpnFrameOp_udtvalueoffset + CIntSz;
	private final static int P_EVLOpnFrameOp_resultUDTLOBLocator = P_EVLOpnFrameOp_udtoutvalueoffset + CIntSz;
	private final static int P_EVLOpnFrameOp_resultUDTHandle = P_EVLOpnFrameOp_resultUDTLOBLocator + CIntSz;
	/**
	 * lobinfo is pointer-aligned; getEVLOpnFrameOp_lobinfo_resultlobtype reads the int that
	 * follows its first pointer.
	 */
	private static int P_EVLOpnFrameOp_lobinfo = ((P_EVLOpnFrameOp_resultUDTHandle + CIntSz) % CPointerSz == 0) ?
		(P_EVLOpnFrameOp_resultUDTHandle + CIntSz) : (P_EVLOpnFrameOp_resultUDTHandle + CIntSz + (CPointerSz - (P_EVLOpnFrameOp_resultUDTHandle + CIntSz) % CPointerSz));

	/**
	 * lobinfo spans two ints and two pointers: 2*4 + 2*8 = 24 bytes on 64-bit, 16 on WIN32.
	 */
	private static int P_EVLOpnFrameOp_udfindex = ((P_EVLOpnFrameOp_lobinfo + 2*CIntSz + 2*CPointerSz) % CShortSz == 0) ?
		(P_EVLOpnFrameOp_lobinfo + 2*CIntSz + 2*CPointerSz) :
			(P_EVLOpnFrameOp_lobinfo + 2*CIntSz + 2*CPointerSz + (CShortSz - (P_EVLOpnFrameOp_lobinfo + 2*CIntSz + 2*CPointerSz) % CShortSz));

	private final static int P_EVLOpnFrameOp_numargs = P_EVLOpnFrameOp_udfindex + CShortSz;
	private final static int P_EVLOpnFrameOp_numoutargs = P_EVLOpnFrameOp_numargs + CShortSz;
	private final static int P_EVLOpnFrameOp_numlocators = P_EVLOpnFrameOp_numoutargs + CShortSz;
	private final static int P_EVLOpnFrameOp_numrsltlocators = P_EVLOpnFrameOp_numlocators + CShortSz;
	private final static int P_EVLOpnFrameOp_numUdts = P_EVLOpnFrameOp_numrsltlocators + CShortSz;
	private final static int P_EVLOpnFrameOp_GenFlags = P_EVLOpnFrameOp_numUdts + CShortSz;
	private final static int P_EVLOpnFrameOp_phase = P_EVLOpnFrameOp_GenFlags + CShortSz;
	private final static int P_EVLOpnFrameOp_paramstyle = P_EVLOpnFrameOp_phase + CCharSz;
	private final static int P_EVLOpnFrameOp_appcat = P_EVLOpnFrameOp_paramstyle + CCharSz;
	private final static int P_EVLOpnFrameOp_dataaccess = P_EVLOpnFrameOp_appcat + CCharSz;
	private final static int P_EVLOpnFrameOp_executemode = P_EVLOpnFrameOp_dataaccess + CCharSz;
	private final static int P_EVLOpnFrameOp_txnmode = P_EVLOpnFrameOp_executemode + CCharSz;
	private static int P_EVLOpnFrameOp_chartype = ((P_EVLOpnFrameOp_txnmode + CCharSz) % CShortSz == 0) ?
		(P_EVLOpnFrameOp_txnmode + CCharSz) : (P_EVLOpnFrameOp_txnmode + CCharSz + (CShortSz - (P_EVLOpnFrameOp_txnmode + CCharSz) % CShortSz));

	private final static int P_EVLOpnFrameOp_fncctxoffset = P_EVLOpnFrameOp_chartype + CShortSz;
	private final static int P_EVLOpnFrameOp_nameoffset = P_EVLOpnFrameOp_fncctxoffset + CShortSz;
	private final static int P_EVLOpnFrameOp_spfcnameoffset = P_EVLOpnFrameOp_nameoffset + CShortSz;
	private final static int P_EVLOpnFrameOp_packoffset = P_EVLOpnFrameOp_spfcnameoffset + CShortSz;
	private final static int P_EVLOpnFrameOp_traceoffset = P_EVLOpnFrameOp_packoffset + CShortSz;
	private final static int P_EVLOpnFrameOp_extoffset = P_EVLOpnFrameOp_traceoffset + CShortSz;
	private final static int P_EVLOpnFrameOp_tracedbid = P_EVLOpnFrameOp_extoffset + CShortSz;
	private final static int P_EVLOpnFrameOp_traceid = P_EVLOpnFrameOp_tracedbid + CIntSz;
	private final static int P_EVLOpnFrameOp_authorizationid = P_EVLOpnFrameOp_traceid + CIntSz;
	private final static int P_EVLOpnFrameOp_authversion = P_EVLOpnFrameOp_authorizationid + CIntSz;
	private final static int P_EVLOpnFrameOp_retnull = P_EVLOpnFrameOp_authversion + CShortSz;
	private final static int P_EVLOpnFrameOp_cfunction = P_EVLOpnFrameOp_retnull + CCharSz;
	/**
	 * cfunction holds a 34-character name plus a terminator (35 bytes), and argsoffset is then
	 * aligned to 2.
	 */
	private static int P_EVLOpnFrameOp_argsoffset = ((P_EVLOpnFrameOp_cfunction + SYSMAXUDFFILENAME + CCharSz) % CShortSz == 0) ?
		(P_EVLOpnFrameOp_cfunction + SYSMAXUDFFILENAME + CCharSz) : (P_EVLOpnFrameOp_cfunction + SYSMAXUDFFILENAME + CCharSz + (CShortSz - (P_EVLOpnFrameOp_cfunction + SYSMAXUDFFILENAME + CCharSz) % CShortSz));

	private final static int P_EVLOpnFrameOp_ipgtwPort = P_EVLOpnFrameOp_argsoffset + CShortSz;
	private final static int P_EVLOpnFrameOp_ipgtwAddr = P_EVLOpnFrameOp_ipgtwPort + CShortSz;
	/**
	 * The gateway address field is a fixed 46 bytes.
	 */
	private static int P_EVLOpnFrameOp_uniqtblopid = ((P_EVLOpnFrameOp_ipgtwAddr + MAXIPGTWADDRSTR_LEN) % CShortSz == 0) ?
		(P_EVLOpnFrameOp_ipgtwAddr + MAXIPGTWADDRSTR_LEN) : (P_EVLOpnFrameOp_ipgtwAddr + MAXIPGTWADDRSTR_LEN + (CShortSz - (P_EVLOpnFrameOp_ipgtwAddr + MAXIPGTWADDRSTR_LEN) % CShortSz));

	private final static int P_EVLOpnFrameOp_numcclocators = P_EVLOpnFrameOp_uniqtblopid + CShortSz;
	private final static int P_EVLOpnFrameOp_udtReservedBytes = P_EVLOpnFrameOp_numcclocators + CShortSz;

	/**
	 * getEVLOpnFrameOp_threadsafe counts forward from this offset.
	 */
	private static final int P_EVLOpnFrameOp_unused = P_EVLOpnFrameOp_udtReservedBytes + 3;

	/**
	 * Reads the short stored at the debugoffset field of the frame op.
	 */
	private short getEVLOpnFrameOp_debugoffset() {
		this.Buffer.position(P_EVLOpnFrameOp_debugoffset);
		short GetVal = this.Buffer.getShort();
		if (debug) log.debug("EVLOpnFrameOp_debugoffset: Position =  {}  GetVal = {}", P_EVLOpnFrameOp_debugoffset, GetVal);
		return (GetVal);
	}

	/**
	 * These two are absolute offsets, not derived from the computed layout. They must be kept in
	 * step by hand if fields before them change size. The application name is read where MTS lays
	 * it out, after its frame header.
	 */
	private static final int OFFSET_TRACESTR_LEN = 2650;
	/**
	 * Starts 2 bytes after OFFSET_TRACESTR_LEN, just past the short that holds the length.
	 */
	private static final int OFFSET_TRACESTR_VAL = 2652;

	/**
	 * Reads a fixed 128-byte field and trims trailing zero bytes; the result is null if the whole
	 * field is zero.
	 */
	public String getApplicationName() {
		Buffer.position(MTS.OFFSET_APPLICATION_NAME);
		byte[] buf = new byte[128]; /* MAXAPPNMLEN */
		Buffer.get(buf);
		return toJavaString(buf);
	}

	/**
	 * The value is signed, so a stored length above 32767 comes back negative.
	 */
	public short getTraceStrLen() {
		Buffer.position(OFFSET_TRACESTR_LEN);
		return Buffer.getShort();
	}

	/**
	 * Copies len bytes starting at buf[0], so buf must hold at least the stored length; a zero or
	 * negative length leaves buf untouched.
	 */
	public void getTraceStrVal(byte[] buf) {
		int len = getTraceStrLen();
		if (len <= 0)
			return;
		Buffer.position(OFFSET_TRACESTR_VAL);
		Buffer.get(buf, 0, len);
	}

	/**
	 * buf must be non-empty. For {'A',0,0}, i steps back from 2 to 0, stops at the non-zero byte
	 * and returns "A". An all-zero buffer drives i to -1 and returns null.
	 */
	static String toJavaString(byte[] buf) {
		int len = buf.length;
		/* Remove trailing nulls */
		int i = len - 1;
		while (buf[i] == 0 && i-- > 0);
		return i < 0 ? null : new String(buf, 0, i + 1);
	}

	/**
	 * Holds an address big-endian in val[1..8] with val[0] kept at zero, so BigInteger reads it as
	 * a non-negative magnitude.
	 */
	class Pointer {
		private final byte[] val;

		/**
		 * Starts at zero; callers fill it with getPointer or copyPointer.
		 */
		private Pointer(){
			val = new byte[9];
		}

		/**
		 * Stores the long's eight bytes most significant first in val[1..8]; val[0] stays zero as
		 * a sign guard.
		 */
		private Pointer(long i){
			val = new byte[9];
			val[8] = (byte) (i & 0xff);
			val[7] = (byte) ((i >> 8) & 0xff);
			val[6] = (byte) ((i >> 16) & 0xff);
			val[5] = (byte) ((i >> 24) & 0xff);
			val[4] = (byte) ((i >> 32) & 0xff);
			val[3] = (byte) ((i >> 40) & 0xff);
			val[2] = (byte) ((i >> 48) & 0xff);
			val[1] = (byte) ((i >> 56) & 0xff);
			val[0] = 0 ;
		}

		/**
		 * The int is widened with sign extension, so a negative value sets the upper bytes to 0xff
		 * and becomes 2^64 minus its magnitude, because val[0] stays zero.
		 */
		private Pointer(int i){
			long j = i;
			val = new byte[9];
			val[8] = (byte) (j & 0xff);
			val[7] = (byte) ((j >> 8) & 0xff);
			val[6] = (byte) ((j >> 16) & 0xff);
			val[5] = (byte) ((j >> 24) & 0xff);
			val[4] = (byte) ((j >> 32) & 0xff);
			val[3] = (byte) ((j >> 40) & 0xff);
			val[2] = (byte) ((j >> 48) & 0xff);
			val[1] = (byte) ((j >> 56) & 0xff);
			val[0] = 0 ;
		}

		private void resetPointer(){
			for ( int i=0 ; i < 9 ; i++ )
				val[i]=0;
		}

		/**
		 * Reads CPointerSz bytes from the current buffer position, lowest byte first, into val[8]
		 * backwards, then clears the unused high bytes. With 4-byte pointers val[0..4] end up
		 * zero.
		 */
		private void getPointer(){

			for ( int i= 1 ; i<= CPointerSz ; i++ )
				val[9-i]  = Buffer.get();

			for ( int i= 9-CPointerSz-1 ; i>= 0 ; i-- )
				val[i]  = 0;
		}

		/**
		 * Writes the low CPointerSz bytes at the current position, lowest byte first, mirroring
		 * getPointer.
		 */
		private void putPointer(){
			for ( int i= 1 ; i<= CPointerSz ; i++ )
				Buffer.put(val[9-i]);
		}

		/**
		 * A stored value of zero returns 0 instead of subtracting the base; otherwise it returns
		 * this - base truncated to int. For example, base 0x1000 and value 0x1040 give 64.
		 */
		private int diffPointer(Pointer ServBaseAddr){
			BigInteger bi1 = new BigInteger (val);
			if (bi1.longValue() == 0L ) return 0;
			BigInteger bi2 = new BigInteger (ServBaseAddr.val);
			BigInteger diff = bi1.subtract(bi2);
			return diff.intValue();
		}

		/**
		 * Subtracts through BigInteger and right-aligns the result's bytes into the 9-byte array,
		 * zero-filling the bytes in front.
		 */
		private void subPointer(int addr){
			Pointer pt = new Pointer(addr);
			BigInteger bi2 = new BigInteger (pt.val);
			BigInteger bi1 = new BigInteger (this.val);
			BigInteger diff = bi1.subtract(bi2);
			byte[] buf = diff.toByteArray();
			int k = 9 -buf.length;

			for ( int i= 0 ; i< k ; i++ )
				val[i]  = 0;
			for ( int i= k ; i< 9 ; i++ )
				val[i]=buf[i-k];
		}

		/**
		 * Same right-aligned copy as subPointer but with a sum; putOffsetAsAddress and
		 * putOffsetAsPointer use it to turn a base plus an offset into an address.
		 */
		private void incPointer(int addr){
			Pointer pt = new Pointer(addr);
			BigInteger bi2 = new BigInteger (pt.val);
			BigInteger bi1 = new BigInteger (this.val);
			BigInteger sum = bi1.add(bi2);
			byte[] buf = sum.toByteArray();
			int k = 9 -buf.length;

			for ( int i= 0 ; i< k ; i++ )
				val[i]  = 0;
			for ( int i= k ; i< 9 ; i++ )
				val[i]=buf[i-k];
		}

		private void copyPointer(Pointer pt){

			for ( int i= 0 ; i< 9 ; i++ )
				val[i]=pt.val[i];
		}

		long getAddressInLong(){
			return getLongVal();
		}

		/**
		 * Returns the low CPointerSz bytes with the lowest byte first, the same order putPointer
		 * writes.
		 */
		private byte[]  getAddressInByteAry(){
			byte[] buf = new byte[CPointerSz];
			for ( int i= 1 ; i<= CPointerSz ; i++ )
				buf[i-1]  = val[9-i];
			return buf;
		}

		/**
		 * These return the low 8, 32 and 64 bits of the value as BigInteger's narrowing
		 * conversions do; higher bits are dropped.
		 */
		private byte getByteVal(){
			return new BigInteger (val).byteValue();
		}

		private int getIntVal(){
			return new BigInteger (val).intValue();
		}

		private long getLongVal(){
			return new BigInteger (val).longValue();
		}

		/**
		 * For debugging purpose
		 */
		@Override
		public String toString() {
			// With 9 bytes only one row prefix, "0000 - ", is emitted, followed by each byte as
			// two hex digits.
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < val.length; i++) {
				if ((i % 16) == 0)
					sb.append(Integer.toHexString((i & 0xFFFF) | 0x10000).substring(1, 5) + " - ");
				sb.append(Integer.toHexString((val[i] & 0xFF) | 0x100).substring(1, 3) + " ");
			}
			return sb.toString();
		}
	}

	/**
	 * Reads two consecutive pointer-width values. Off WIN32 each is a Pointer narrowed to its low
	 * 32 bits; on WIN32 each is a plain int.
	 */
	public int[] getInterim() {
		int[] s = new int[2];
		this.Buffer.position(P_Interim);

		if (CPlatform != WIN32) {
			Pointer buf1 = new Pointer();
			Pointer buf2	= new Pointer();
			buf1.getPointer();
			buf2.getPointer();

			s[0]= buf1.getIntVal();
			s[1]= buf2.getIntVal();
		}else{
			s[0]= this.Buffer.getInt();
			s[1]= this.Buffer.getInt();
		}
		if (debug) log.debug(MessageFormat.format("UDFParmPassMem_t.Interim: Position = {0} \nInterim1 = {1} \nInterim2 = {2}", P_Interim, s[0], s[1]));
		return (s);
	}

	/**
	 * Reads the base address from its slot in the buffer, not from ServBaseAddr, adds the offset
	 * and writes the address at dest.
	 */
	private void putOffsetAsAddress(int offset,int dest){
		Pointer buf1 = new Pointer();
		this.Buffer.position(P_ServBaseAddr);
		buf1.getPointer();
		buf1.incPointer(offset);
		this.Buffer.position(dest);


		buf1.putPointer();
	}

	/**
	 * Refreshes the in-memory ServBaseAddr from the buffer slot that the constructor filled.
	 */
	private void getServBaseAddr(){
		Buffer.position(P_ServBaseAddr);
		this.ServBaseAddr.getPointer();
	}


	/**
	 * An offset relative to P_UDFFrame; putJavaStackForOutput adds it to P_UDFFrame to find where
	 * results go.
	 */
	private int getEVLOpnFrameOp_outdataoffset(){

		this.Buffer.position(P_EVLOpnFrameOp_outdataoffset);
		int GetVal = this.Buffer.getInt();
		if (debug) log.debug("EVLOpnFrameOp_outdataoffset: Position =  {}  GetVal = {}", P_EVLOpnFrameOp_outdataoffset, GetVal);
		return GetVal;
	}


	private int getEVLOpnFrameOp_indataoffset(){

		this.Buffer.position(P_EVLOpnFrameOp_indataoffset);
		int GetVal = this.Buffer.getInt();
		if (debug) log.debug("EVLOpnFrameOp_indataoffset: Position =  {}  GetVal = {}", P_EVLOpnFrameOp_indataoffset, GetVal);
		return GetVal;
	}


	public int getEVLOpnFrameOp_udttypeoffset(){

		this.Buffer.position(P_EVLOpnFrameOp_udttypeoffset);
		int GetVal = this.Buffer.getInt();
		if (debug) log.debug("EVLOpnFrameOp_udttypeoffset: Position =  {}  GetVal = {}", P_EVLOpnFrameOp_udttypeoffset, GetVal);
		return GetVal;
	}


	public int getEVLOpnFrameOp_udtvalueoffset() {

		this.Buffer.position(P_EVLOpnFrameOp_udtvalueoffset);
		int GetVal = this.Buffer.getInt();
		if (debug) log.debug("EVLOpnFrameOp_udtvalueoffset: Position =  {}  GetVal = {}", P_EVLOpnFrameOp_udtvalueoffset, GetVal);
		return GetVal;
	}


	public int getEVLOpnFrameOp_udtoutvalueoffset() {

		this.Buffer.position(P_EVLOpnFrameOp_udtoutvalueoffset);
		int GetVal = this.Buffer.getInt();
		if (debug) log.debug("EVLOpnFrameOp_udtoutvalueoffset: Position = {} GetVal = {}", P_EVLOpnFrameOp_udtoutvalueoffset, GetVal);
		return GetVal ;
	}

	/**
	 * Returns the fixed layout offset of the field, not the value stored there.
	 */
	public int get_P_EVLOpnFrameOp_udtoutvalueoffset() {
		return P_EVLOpnFrameOp_udtoutvalueoffset ;
	}

	/**
	 * A bump allocator over the free-space field. For example, with free = 100 and nsize = 13,
	 * lob_address[0] = 100 and byteact[0] = 113 rounded up to 120, which becomes the new free
	 * offset. If nsize does not fit, lob_address[0] = 0 and byteact[0] holds the unchanged free
	 * offset.
	 */
	public void getUDFSrvGetMem(int nsize, int[] lob_address, int[] byteact) {
		int reserved_cio = getfreespace();

		if (nsize >= (getUDFServMemSize() - reserved_cio)) {
			lob_address[0] = 0;
			byteact[0] = reserved_cio;
			return;
		}
		/* Allocate 8-byte aligned memory */
		lob_address[0] = reserved_cio;

		nsize += reserved_cio;
		// Adding 7 and clearing the low three bits rounds up to a multiple of 8; 113 becomes 120,
		// and 120 stays 120.
		nsize = (nsize + 7) & (~7);
		byteact[0] = nsize;
		putfreespace(nsize);
	}

	/**
	 * Same allocation as the array form, but it returns the old free offset or 0 when the request
	 * is at least the remaining space.
	 */
	public int getUDFSrvGetMem(int nSrvBytes) {
		int reserved_cio = getfreespace();

		int totalUDFServSFMemsize = getUDFServMemSize();
		//If total request is going to exceed the UDFServSFMemSize in free space
		if (nSrvBytes >= (totalUDFServSFMemsize - reserved_cio))
			return 0;
		else {
			int ret_reserved_cio = reserved_cio;
			/* Allocate 8-byte aligned memory */
			reserved_cio += nSrvBytes;
			reserved_cio = (reserved_cio + 7) & (~7);
			putfreespace(reserved_cio);
			return (ret_reserved_cio);
		}
	}

	/**
	 * The distance from an offset returned by getUDFSrvGetMem to the current free offset, which
	 * includes the rounding to 8.
	 */
	public int getAllocatedUDFSrvMemSize(int serv_address_offset) {
		return (getfreespace() - serv_address_offset);
	}

	public int getEVLOpnFrameOp_resultUDTLOBLocator() {
		Buffer.position(P_EVLOpnFrameOp_resultUDTLOBLocator);
		return Buffer.getInt() ;
	}

	public void setEVLOpnFrameOp_resultUDTLOBLocator(int resultUDTLOBLocator) {
		Buffer.position(P_EVLOpnFrameOp_resultUDTLOBLocator) ;
		Buffer.putInt(resultUDTLOBLocator);
	}

	public int get_P_EVLOpnFrameOp_resultUDTLOBLocator() {
		return P_EVLOpnFrameOp_resultUDTLOBLocator ;
	}

	public int getEVLOpnFrameOp_resultUDTHandle() {
		Buffer.position(P_EVLOpnFrameOp_resultUDTHandle);
		return Buffer.getInt() ;
	}

	public void setEVLOpnFrameOp_resultUDTHandle(int resultUDTHandle) {
		Buffer.position(P_EVLOpnFrameOp_resultUDTHandle) ;
		Buffer.putInt(resultUDTHandle);
	}

	public int get_P_EVLOpnFrameOp_resultUDTHandle() {
		return P_EVLOpnFrameOp_resultUDTHandle ;
	}


	/**
	 * Pointer-width slot: 4 bytes on WIN32, otherwise a long narrowed to int.
	 */
	private int getudfargsoffset(){
		this.Buffer.position(P_udfargsoffset);
		int GetVal;
		if (CPlatform == WIN32) {
			GetVal = this.Buffer.getInt();
		}
		else
		{
			GetVal =(int) this.Buffer.getLong();
		}
		if (debug) log.debug("UDFParmPassMem_t.udfargsoffset: Position =  {}  GetVal = {}", P_udfargsoffset, GetVal);
		return GetVal ;
	}

	/**
	 * The second pointer slot of the frame, converted to an offset from ServBaseAddr; a stored
	 * zero yields 0.
	 */
	public int getFncCtxOffset() {
		Pointer buf1 = new Pointer();
		this.Buffer.position(P_UDFFrame + CPointerSz);
		buf1.getPointer();
		return buf1.diffPointer(ServBaseAddr);
	}

	/**
	 * The raw base address; readPointer subtracts it directly without going through the Pointer
	 * helper.
	 */
	public final long serverBaseAddress;

	/**
	 * Writes the base address into its buffer slot straight away, so putOffsetAsAddress, which
	 * reads that slot, works from the first call.
	 */
	public UDFParmPassMem(ByteBuffer Buffer, long serverBaseAddress) {
		this.Buffer = Buffer;
		this.serverBaseAddress = serverBaseAddress;
		this.ServBaseAddr = new Pointer(serverBaseAddress);
		this.Buffer.position(P_ServBaseAddr);
		this.ServBaseAddr.putPointer();
		if (debug) log.debug("Server2 baseAddress = {} {}",
				serverBaseAddress, Log.toHexString(this.ServBaseAddr.val, this.ServBaseAddr.val.length));
		this.BufferSize = Buffer.capacity();
	}

	/**
	 * Gets an array a specified length from the buffer beginning from the
	 * specified start position.
	 *
	 *@param	position The start position (in bytes) of the field inside the struct
	 *@param	dst The destination buffer
	 *@param	offset The offset inside the destination array
	 *@param	length Number of bytes to transfer
	 */
	private void getBytes(int position, byte[] dst, int offset, int length) {
		Buffer.position(position);
		Buffer.get(dst, offset, length);
	}

	/**
	 * The caller gives an absolute buffer offset; a stored zero pointer comes back as 0.
	 */
	int getOffsetFromPointer(int position) {
		Pointer buf1 = new Pointer();
		this.Buffer.position(position);
		buf1.getPointer();
		return buf1.diffPointer(ServBaseAddr);
	}

	/**
	 * Writes at the current buffer position, so the caller must position the buffer first.
	 */
	void putOffsetAsPointer(int offset) {
		Pointer ptr = new Pointer();
		ptr.copyPointer(ServBaseAddr);
		ptr.incPointer(offset);
		ptr.putPointer();
	}


	/**
	 * Scans for the terminator to get a length that excludes it. With kind 1, "AB\0" gives 2;
	 * otherwise whole 2-byte units are read, so "A\0B\0\0\0" gives 4.
	 */
	byte[] getCStrBytes(int offset, int kind) {
		final int NPAIR = 2;
		int i;

		byte[] msgbuf = new byte[NPAIR];

		/* Position to the string data */
		Buffer.position(offset);
		if (kind != 1) {
			/* Calculate the length of the two-byte string */
			i = 0;
			Buffer.get(msgbuf);

			/* Read characters up to the two-byte terminator */
			while (msgbuf[0] != 0 || msgbuf[1] != 0) {
				Buffer.get(msgbuf);
				i = i + 2; /* Increment the length by 2 bytes */
			}
		} else {
			/* Calculate the length of the single-byte string */
			i = 0;
			byte get = Buffer.get();

			/* Read characters up to the null terminator */
			while (get != 0) {
				get = Buffer.get();
				i = i + 1; /* Increment the length by 1 byte */
			}
		}

		/*
		 * Get the string from the shared memory
		 */
		byte[] byteary2 = new byte[i];
		// Rewinds to the start, because the length scan moved the position past the terminator.
		Buffer.position(offset);
		Buffer.get(byteary2);

		return byteary2;
	}

	/**
	 * Reads a fixed-width field and cuts it at the first zero byte; a field with no zero is
	 * returned at full length.
	 */
	private byte[] getLatinStrBytes(int Offset1, int Length1) {
		/* Get the string field from the shared memory */
		byte[] byteArray0 = new byte[Length1];
		int i;
		Buffer.position(Offset1);
		Buffer.get(byteArray0);

		/* the field may not end with NULL character */
		for (i = 0; i < Length1; i++) {
			if (byteArray0[i] != 0) {
			} else
				break;
		}

		/* Copy the string into a side array */
		byte[] byteArray1 = new byte[i];
		System.arraycopy(byteArray0, 0, byteArray1, 0, i);

		return byteArray1;
	}

	private int getErrorReturn() {
		this.Buffer.position(P_ErrorReturn);
		int GetVal = this.Buffer.getInt();
		log.debug("UDFParmPassMem_t.ErrorReturn: Position =  {}  GetVal = {}", P_ErrorReturn, GetVal);
		return GetVal;
	}

	/**
	 * The buffer holds only the numeric code of the enum.
	 */
	public void putErrorReturn(ErrorCode.Return returnCode) {
		this.Buffer.position(P_ErrorReturn);
		this.Buffer.putInt(returnCode.code);
		if (debug) log.debug("UDFParmPassMem_t.ErrorReturn: Position =  {}  SetVal = {}", P_ErrorReturn, returnCode);
	}

	/**
	 * The stored int is mapped back to an enum constant through SecCmdStat.valueOf.
	 */
	public SecCmdStat getSecCmdStat() {
		this.Buffer.position(P_SecCmdStat);
		int getVal = this.Buffer.getInt();
		if (debug) log.debug("UDFParmPassMem_t.SecCmdStat: Position =  {}  GetVal = {}", P_SecCmdStat, getVal);
		return SecCmdStat.valueOf(getVal);
	}

	public void putSecCmdStat(SecCmdStat stat) {
		this.Buffer.position(P_SecCmdStat);
		this.Buffer.putInt(stat.code);
		if (debug) log.debug("UDFParmPassMem_t.SecCmdStat: Position =  {}  SetVal = {}", P_SecCmdStat, stat);
	}

	private int getOsErrorCode() {
		this.Buffer.position(P_OsErrorCode);
		int GetVal = this.Buffer.getInt();
		if (debug) log.debug("UDFParmPassMem_t.OsErrorCode: Position =  {}  GetVal = {}", P_OsErrorCode, GetVal);
		return GetVal;
	}

	private void putOsErrorCode(int OsErrorCode) {
		this.Buffer.position(P_OsErrorCode);
		this.Buffer.putInt(OsErrorCode);
		if (debug) log.debug("UDFParmPassMem_t.OsErrorCode: Position =  {}  SetVal = {}", P_OsErrorCode, OsErrorCode);
	}

	public OperationCode getOperationCode() {
		this.Buffer.position(P_OperationCode);
		int i = this.Buffer.getInt();
		if (debug) log.debug("UDFParmPassMem_t.OsErrorCode: Position =  {}  GetVal = {}", P_OperationCode, i);
		return OperationCode.valueOf(i);
	}

	private void putOperationCode(int OperationCode) {
		this.Buffer.position(P_OperationCode);
		this.Buffer.putInt(OperationCode);
		if (debug) log.debug("UDFParmPassMem_t.OperationCode: Position =  {}  SetVal = {}", P_OperationCode, OperationCode);
	}

	/**
	 * A request code is an int class followed by a short kind 4 bytes later; the two halves are
	 * read and written separately.
	 */
	private int getServerReqCodeCls() {
		this.Buffer.position(P_ServerReqCode);
		int getVal = this.Buffer.getInt();
		if (debug) log.debug("ServerReqCode: Position =  {}  getCls = {}",	P_ServerReqCode, getVal);
		return getVal;
	}

	private short getServerReqCodeKind() {
		this.Buffer.position(P_ServerReqCode + CIntSz);
		short getVal = this.Buffer.getShort();
		log.debug("ServerReqCode: Position =  {}  getKind = {}", P_ServerReqCode, getVal);
		return getVal;
	}

	void putServerReqCodeCls(int gtwCls) {
		this.Buffer.position(P_ServerReqCode);
		this.Buffer.putInt(gtwCls);
		if (debug) log.debug("ServerReqCode: Position =  {}  putCls = {}", P_ServerReqCode, gtwCls);
	}

	void putServerReqCodeKind(short gtwKind) {
		this.Buffer.position(P_ServerReqCode + CIntSz);
		this.Buffer.putShort(gtwKind);
		if (debug) log.debug("ServerReqCode: Position =  {}  putKind = {}", P_ServerReqCode, gtwKind);
	}

	/**
	 * Pointer-width slots again: an int on WIN32, a long narrowed to int elsewhere, so offsets
	 * above the int range are truncated.
	 */
	private int getReqDataOffset() {
		this.Buffer.position(P_ReqDataOffset);

		if (CPlatform == WIN32)
			return (this.Buffer.getInt());
		else
			return (int) (this.Buffer.getLong());
	}

	void putReqDataOffset(int offset) {
		this.Buffer.position(P_ReqDataOffset);

		if (CPlatform == WIN32)
			this.Buffer.putInt(offset);
		else
			this.Buffer.putLong(offset);
	}

	private int getAppReqDataOffset() {
		this.Buffer.position(P_AppReqDataOffset);
		if (CPlatform == WIN32)
			return (this.Buffer.getInt());
		else
			return (int) (this.Buffer.getLong());
	}

	private void putAppReqDataOffset(int offset) {
		this.Buffer.position(P_AppReqDataOffset);
		if (CPlatform == WIN32)
			this.Buffer.putInt(offset);
		else
			this.Buffer.putLong(offset);
	}

	public int getAuxDataOffset() {
		this.Buffer.position(P_AuxDataOffset);

		if (CPlatform == WIN32)
			return (this.Buffer.getInt());
		else
			return (int) (this.Buffer.getLong());
	}

	public void putAuxDataOffset(int offset) {
		this.Buffer.position(P_AuxDataOffset);

		if (CPlatform == WIN32)
			this.Buffer.putInt(offset);
		else
			this.Buffer.putLong(offset);
	}

	/**
	 * Writes one byte at an absolute offset supplied by the caller, leaving the position just past
	 * it.
	 */
	void putAuxDataOffsetByte(byte value, int offset) {
		this.Buffer.position(offset);
		this.Buffer.put(value);
	}

	/**
	 * Decodes a structure at offset into data, which needs at least 15 entries. With 8-byte
	 * pointers and offset 1000, the 12-byte header ends at 1012, the first pointer sits at 1016
	 * and its int at 1024, the next pointer at 1032, and so on; the final byte's position, 1068,
	 * is returned.
	 */
	int getFNCTblSrvWithGetPhase(int[] data, int offset) {
		this.Buffer.position(offset);
		data[0] = (this.Buffer.get() & 0xFF);
		data[1] = (this.Buffer.get() & 0xFF);
		data[2] = (this.Buffer.getShort() & 0xFFFF);
		data[3] = (this.Buffer.getShort() & 0xFFFF);
		data[4] = (this.Buffer.getShort() & 0xFFFF);
		data[5] = (this.Buffer.getInt());
		// The header is 1 + 1 + 2 + 2 + 2 + 4 = 12 bytes, then padded to the pointer size.
		offset = offset + 12;
		if (offset % CPointerSz != 0) {
			offset = offset + (CPointerSz - (offset % CPointerSz));
		}

		// readPointer with zeroIsNull true maps a zero pointer to 0 and leaves the position right
		// after the pointer, where the next int is read.
		data[6] = readPointer(offset, true);
		offset = offset + CPointerSz;
		data[7] = (this.Buffer.getInt());

		offset = offset + CIntSz;
		if (offset % CPointerSz != 0) {
			offset = offset + (CPointerSz - (offset % CPointerSz));
		}
		data[8] = readPointer(offset, true);
		offset = offset + CPointerSz;
		data[9] = (this.Buffer.getInt());

		offset = offset + CIntSz;
		if (offset % CPointerSz != 0) {
			offset = offset + (CPointerSz - (offset % CPointerSz));
		}
		data[10] = readPointer(offset, true);
		data[11] = (this.Buffer.getInt());
		data[12] = (this.Buffer.getInt());
		data[13] = (this.Buffer.getInt());

		// Records where the trailing byte sits before reading it; that position is what the method
		// returns.
		offset = this.Buffer.position();
		data[14] = (this.Buffer.get() & 0xFF);
		return offset;
	}

	/**
	 * Same layout as getFNCTblSrvWithGetPhase without the trailing byte; pointers go through
	 * Pointer.diffPointer, and data needs 14 entries.
	 */
	void getFNCTblSrvCtx(int[] data, int offset) {
		Pointer buf1 = new Pointer();
		this.Buffer.position(offset);
		data[0] = (this.Buffer.get() & 0xFF);
		data[1] = (this.Buffer.get() & 0xFF);
		data[2] = (this.Buffer.getShort() & 0xFFFF);
		data[3] = (this.Buffer.getShort() & 0xFFFF);
		data[4] = (this.Buffer.getShort() & 0xFFFF);
		data[5] = (this.Buffer.getInt());
		offset = offset + 12;
		if (offset % CPointerSz != 0) {
			offset = offset + (CPointerSz - (offset % CPointerSz));
		}

		this.Buffer.position(offset);
		buf1.getPointer();
		data[6] = buf1.diffPointer(ServBaseAddr);

		offset = offset + CPointerSz;
		data[7] = (this.Buffer.getInt());

		offset = offset + CIntSz;
		if (offset % CPointerSz != 0) {
			offset = offset + (CPointerSz - (offset % CPointerSz));
		}
		this.Buffer.position(offset);
		buf1.getPointer();
		data[8] = buf1.diffPointer(ServBaseAddr);

		offset = offset + CPointerSz;
		data[9] = (this.Buffer.getInt());

		offset = offset + CIntSz;
		if (offset % CPointerSz != 0) {
			offset = offset + (CPointerSz - (offset % CPointerSz));
		}
		this.Buffer.position(offset);
		buf1.getPointer();
		data[10] = buf1.diffPointer(ServBaseAddr);

		data[11] = (this.Buffer.getInt());
		data[12] = (this.Buffer.getInt());
		data[13] = (this.Buffer.getInt());
	}

	/**
	 * The next free offset of the allocator in getUDFSrvGetMem, stored pointer-width.
	 */
	int getfreespace() {
		this.Buffer.position(P_freespace);

		if (CPlatform == WIN32)
			return (this.Buffer.getInt());
		else
			return (int) (this.Buffer.getLong());
	}


	void putfreespace(int freespace) {
		this.Buffer.position(P_freespace);

		if (CPlatform == WIN32) {
			this.Buffer.putInt(freespace);
		} else {

			this.Buffer.putLong(freespace);
		}
	}

	int getReqErrorCode (){
		Buffer.position(P_ReqErrorCode);
		int GetVal = Buffer.getInt();
		if (debug) log.debug ("UDFParmPassMem_t.ReqErrorCode: Position =  {}  GetVal = {}", P_ReqErrorCode, GetVal);
		return GetVal ;
	}

	void putReqErrorCode (int reqErrorCode){
		Buffer.position(P_ReqErrorCode);
		Buffer.putInt(reqErrorCode);
		if (debug) log.debug ("UDFParmPassMem_t.ReqErrorCode: Position =  {}  SetVal = {}", P_ReqErrorCode, reqErrorCode);
	}

	public byte getAppCat() {
		Buffer.position(P_AppCat);
		byte GetVal = Buffer.get();
		if (debug) log.debug("UDFParmPassMem_t.AppCat: Position =  {}  GetVal = {}", P_AppCat, GetVal);
		return GetVal;
	}

	/**
	 * A 300-byte fixed field cut at the first zero.
	 */
	byte[] getJarName() {
		byte[] Name = getLatinStrBytes(P_JarName, MAXJARNAMELEN);
		if (debug) {
			String GetVal = new String(Name, 0, Name.length);
			log.debug("UDFParmPassMem_t.JarName: Position =  {}  GetVal = {}", P_JarName, GetVal);
		}
		return Name;
	}

	private int getexecutiontime() {
		Buffer.position(P_executiontime);
		int GetVal = Buffer.getInt();
		log.debug("UDFParmPassMem_t.executiontime: Position =  {}  GetVal = {}",
				P_executiontime, GetVal);
		return GetVal;
	}

	/**
	 * Logged on every call, not only when debug is enabled.
	 */
	public void putexecutiontime( int executiontime){
		Buffer.position(P_executiontime);
		this.Buffer.putInt(executiontime);
		log.debug("UDFParmPassMem_t.executiontime: Position =  {}  SetVal = {}",
				P_executiontime,executiontime);
	}

	protected int getprfgrp() {
		Buffer.position(P_prfgrp);
		int GetVal = Buffer.getInt();
		if (debug) log.debug("UDFParmPassMem_t.prfgrp: Position =  {}  GetVal = {}", P_prfgrp, GetVal);
		return GetVal;
	}

	private void putprfgrp(int prfgrp) {
		Buffer.position(P_prfgrp);
		this.Buffer.putInt(prfgrp);
		log.debug("UDFParmPassMem_t.prfgrp: Position =  {}  SetVal = {}", P_prfgrp, prfgrp);
	}

	int getvtype() {
		Buffer.position(P_vtype);
		int GetVal = Buffer.getInt();
		if (debug) log.debug("UDFParmPassMem_t.vtype: Position =  {}  GetVal = {}", P_vtype, GetVal);
		return GetVal;
	}

	private int getPin() {
		Buffer.position(P_Pin);
		int GetVal = Buffer.getInt();
		log.debug("UDFParmPassMem_t.Pin: Position =  {}  GetVal = {}", P_Pin, GetVal);
		return GetVal;
	}

	private int getPout() {
		Buffer.position(P_Pout);
		int GetVal = Buffer.getInt();
		log.debug("UDFParmPassMem_t.Pout: Position =  {}  GetVal = {}", P_Pout, GetVal);
		return GetVal;
	}

	private int getJVersion() {
		Buffer.position(P_JVersion);
		int GetVal = Buffer.getInt();
		log.debug("UDFParmPassMem_t.JVersion: Position =  {}  GetVal = {}", P_JVersion, GetVal);
		return GetVal;
	}

	public byte[] getJavaLibraryPath() {
		byte[] Name = getLatinStrBytes(P_JavaLibraryPath, MAXPATHLEN);
		if (debug) {
			String GetVal = new String(Name, 0, Name.length);
			log.debug("UDFParmPassMem_t.JavaLibraryPath: Position =  {}  GetVal = {}", P_JavaLibraryPath, GetVal);
		}
		return Name;
	}

	/**
	 * Total size the allocator may hand out; getUDFSrvGetMem compares requests against this minus
	 * the free offset.
	 */
	protected int getUDFServMemSize() {
		Buffer.position(P_UDFServMemSize);
		int GetVal = Buffer.getInt();
		if (Loader.debug) log.debug("UDFParmPassMem_t.UDFServMemSize: Position = " + P_UDFServMemSize + " GetVal = " + GetVal);
		return GetVal;
	}

	/**
	 * Reads a short and sign-extends it, so stored values above 32767 come back negative.
	 */
	protected int getVprocId() {
		Buffer.position(P_VprocId);
		short GetVal = Buffer.getShort();
		if (Loader.debug) log.debug("UDFParmPassMem_t.Vprocid: Position = " + P_VprocId + " GetVal = " + GetVal);
		return GetVal;
	}

	protected byte getAbtDiagOn() {
		Buffer.position(P_AbtDiagOn);
		byte GetVal = Buffer.get();
		if (Loader.debug) log.debug("UDFParmPassMem_t.AbtDiagOn: Position = " + P_AbtDiagOn + " GetVal = " + GetVal);
		return GetVal;
	}

	protected short getsubClass() {
		Buffer.position(P_subClass);
		short GetVal = Buffer.getShort();
		if (Loader.debug) log.debug("UDFParmPassMem_t.subClass: Position = " + P_subClass + " GetVal = " + GetVal);
		return GetVal;
	}
	
	protected short getlogicalhostid() {
		Buffer.position(P_logicalhostid);
		short GetVal = Buffer.getShort();
		if (Loader.debug) log.debug("UDFParmPassMem_t.logicalhostid: Position = " + P_logicalhostid + " GetVal = " + GetVal);
		return GetVal;
	}

	protected int getSessionNo() {
		Buffer.position(P_SessionNo);
		int GetVal = Buffer.getInt();
		if (Loader.debug) log.debug("UDFParmPassMem_t.SessionNo: Position = " + P_SessionNo + " GetVal = " + GetVal);
		return GetVal;
	}

	protected byte gettimeout() {
		Buffer.position(P_timeout);
		byte GetVal = Buffer.get();
		if (Loader.debug) log.debug("UDFParmPassMem_t.timeout: Position = " + P_timeout + "  GetVal = " + GetVal);
		return GetVal;
	}

	public short getSocketTimeout() {
		Buffer.position(P_SocketTimeout);
		short GetVal = Buffer.getShort();
		if (Loader.debug) log.debug("UDFParmPassMem_t.SocketTimeout: Position = " + P_SocketTimeout + " GetVal = " + GetVal);
		return GetVal;
	}

	protected byte getIsDBQLEnabled() {
		Buffer.position(P_isDBQLEnabled);
		return Buffer.get();
	}

	/**
	 * Reads nine shorts and one byte in sequence, relying on each relative get advancing the
	 * position.
	 */
	public sysworkid_t  getWorkId() {
		Buffer.position(P_workid);
		return new sysworkid_t(Buffer.getShort(), Buffer.getShort(),Buffer.getShort(), Buffer.getShort(),Buffer.getShort(),
				Buffer.getShort(),Buffer.getShort(), Buffer.getShort(),Buffer.getShort(), Buffer.get());
	}

	public int getUDFIdleWaitTime() {
		Buffer.position(P_UDFIdleWaitTime);
		return Buffer.getInt();
	}

	// ==============================================
	//
	// UDFParmPassMem_t.EVLOpnFrameOp
	//
	// ==============================================
	private int getEVLOpnFrameOp_op(){
		this.Buffer.position(P_EVLOpnFrameOp_op);
		// Reads only the first byte of the op field, masked to 0..255.
		int GetVal = this.Buffer.get() & 0xFF;
		if (debug) log.debug("EVLOpnFrameOp_op: Position =  {}  GetVal = {}", P_EVLOpnFrameOp_op, GetVal);
		return GetVal;
	}


	public UdfType getEVLOpnFrameOp_udftype() {
		this.Buffer.position(P_EVLOpnFrameOp_udftype);
		byte getVal = this.Buffer.get();
		if(debug) log.debug("EVLOpnFrameOp_udftype: Position =  {}  GetVal = {}", P_EVLOpnFrameOp_udftype, getVal);
		return UdfType.valueOf(getVal);
	}

	private int[] getEVLOpnFrameOp_dbid(){
		int [] s=new int[2];
		short [] ul = new short[2];
		this.Buffer.position(P_EVLOpnFrameOp_dbid);
		ul[0] = this.Buffer.getShort();
		ul[1] = this.Buffer.getShort();
		s[0] = ul[0] & 0xFFFF;
		s[1] = ul[1] & 0xFFFF;

		if (debug) log.debug(MessageFormat.format("EVLOpnFrameOp_dbid: Position = {0} GetVal = {1},{2}", P_EVLOpnFrameOp_dbid, s[0], s[1]));
		return (s);
	}

	/**
	 * Joins the two unsigned shorts high half first: 0x0001 and 0x0002 give 0x10002 = 65538.
	 */
	public int getEVLOpnFrame_dbid(){
		int [] s = getEVLOpnFrameOp_dbid();
		return s[1] + (s[0] << 16);
	}

	private int[] getEVLOpnFrameOp_udfid(){
		int [] s = new int[2];
		short [] ul = new short[2];
		this.Buffer.position(P_EVLOpnFrameOp_udfid);

		ul[0] = this.Buffer.getShort();
		ul[1] = this.Buffer.getShort();
		s[0] = ul[0] & 0xFFFF;
		s[1] = ul[1] & 0xFFFF;

		if (debug) log.debug(MessageFormat.format("EVLOpnFrameOp_udfid: Position = {0} GetVal = {1},{2}", P_EVLOpnFrameOp_udfid, s[0], s[1]));
		return (s);
	}


	private int getEVLOpnFrameOp_framesize(){

		this.Buffer.position(P_EVLOpnFrameOp_framesize);
		int GetVal = this.Buffer.getInt();
		if (debug) log.debug("EVLOpnFrameOp_framesize: Position =  {}  GetVal = {}", P_EVLOpnFrameOp_framesize, GetVal);
		return GetVal;
	}


	public short getEVLOpnFrameOp_numargs(){
		this.Buffer.position(P_EVLOpnFrameOp_numargs);
		short GetVal = this.Buffer.getShort();
		if (debug) log.debug("EVLOpnFrameOp_numargs: Position =  {}  GetVal = {}", P_EVLOpnFrameOp_numargs, GetVal);
		return GetVal;
	}

	private short getEVLOpnFrameOp_numoutargs(){
		this.Buffer.position( P_EVLOpnFrameOp_numoutargs);
		short GetVal = this.Buffer.getShort();
		if (debug) log.debug("EVLOpnFrameOp_numoutargs: Position =  {}  GetVal = {}", P_EVLOpnFrameOp_numoutargs, GetVal);
		return GetVal;
	}

	public short getEVLOpnFrameOp_uniqtblopid() {
		this.Buffer.position(P_EVLOpnFrameOp_uniqtblopid);
		short GetVal = this.Buffer.getShort();
		if (debug) log.debug("P_EVLOpnFrameOp_uniqtblopid: Position =  {}  GetVal = {}", P_EVLOpnFrameOp_uniqtblopid, GetVal);
		return GetVal;
	}

	/**
	 * Keeps the low 16 bits; the returned short is sign-extended, so 0x18001 is stored as 0x8001
	 * and returned as -32767.
	 */
	int setEVLOpnFrameOp_GenFlags(int flag ) {
		short gFlags = (short) (flag & 0xffff);
		this.Buffer.position( P_EVLOpnFrameOp_GenFlags);
		this.Buffer.putShort(gFlags);
		if (Loader.debug) Loader.log("EVLOpnFrameOp_GenFlags: Position = " + P_EVLOpnFrameOp_GenFlags + " PutVal = " + gFlags);
		return gFlags;

	}

	/**
	 * Masked to 0..65535, unlike the setter's signed return.
	 */
	int getEVLOpnFrameOp_GenFlags() {
		this.Buffer.position( P_EVLOpnFrameOp_GenFlags);
		int GetVal = this.Buffer.getShort() & 0xffff;
		if (debug) log.debug("EVLOpnFrameOp_GenFlags: Position =  {}  GetVal = {}", P_EVLOpnFrameOp_GenFlags, GetVal);
		return GetVal;
	}

	
	private byte getEVLOpnFrameOp_phase(){
		this.Buffer.position( P_EVLOpnFrameOp_phase);
		byte GetVal = this.Buffer.get();
		if (debug) log.debug("EVLOpnFrameOp_phase: Position =  {}  GetVal = {}", P_EVLOpnFrameOp_phase, GetVal);
		return GetVal;
	}
	

	//---------------------------------------------------------------------------
	int getEVLOpnFrameOp_lobinfo_resultlobtype () {
		// Skips the first pointer of lobinfo and reads the int after it.
		int offsetLobinfo = P_EVLOpnFrameOp_lobinfo + CPointerSz;

		this.Buffer.position(offsetLobinfo);
		int GetVal = this.Buffer.getInt();
		if (debug) log.debug("EVLOpnFrameOp_lobinfo_resultlobtype: Position =  {}  GetVal = {}", offsetLobinfo, GetVal);
		return (GetVal);
	}// end of getEVLOpnFrameOp_lobinfo_resultlobtype ____________________________

	public byte getEVLOpnFrameOp_paramstyle() {
		this.Buffer.position( P_EVLOpnFrameOp_paramstyle);
		byte GetVal = this.Buffer.get();
		if (debug) log.debug("EVLOpnFrameOp_paramstyle: Position =  {}  GetVal = {}", P_EVLOpnFrameOp_paramstyle, GetVal);
		return GetVal;
	}

	private byte getEVLOpnFrameOp_appcat(){
		this.Buffer.position( P_EVLOpnFrameOp_appcat);
		byte GetVal = this.Buffer.get();
		if (debug) log.debug("EVLOpnFrameOp_appcat: Position =  {}  GetVal = {}", P_EVLOpnFrameOp_appcat, GetVal);
		return GetVal;
	}

	private byte getEVLOpnFrameOp_dataaccess(){
		this.Buffer.position( P_EVLOpnFrameOp_dataaccess);
		byte GetVal = this.Buffer.get();
		if (debug) log.debug("EVLOpnFrameOp_dataaccess: Position =  {}  GetVal = {}", P_EVLOpnFrameOp_dataaccess, GetVal);
		return GetVal;
	}

	byte getEVLOpnFrameOp_executemode(){
		this.Buffer.position( P_EVLOpnFrameOp_executemode);
		byte GetVal = this.Buffer.get();
		if (debug) log.debug("EVLOpnFrameOp_executemode: Position =  {}  GetVal = {}", P_EVLOpnFrameOp_executemode, GetVal);
		return GetVal;
	}

	/**
	 * The signed short is handed to Encoding.valueOf.
	 */
	Encoding getEVLOpnFrameOp_chartype(){
		this.Buffer.position( P_EVLOpnFrameOp_chartype);
		short s = this.Buffer.getShort();
		if (debug) log.debug("EVLOpnFrameOp_chartype: Position =  {}  GetVal = {}", P_EVLOpnFrameOp_chartype, s );
		return Encoding.valueOf(s);
	}


	/**
	 * The first element is the first short read as unsigned; the second element is always 0xffff,
	 * whatever the second short holds.
	 */
	int[] getEVLOpnFrameOp_tracedbid() {
		this.Buffer.position( P_EVLOpnFrameOp_tracedbid);

		int [] s=new int[2];
		short [] shortAry = new short[2] ;

		shortAry[0] = this.Buffer.getShort();
		shortAry[1] = this.Buffer.getShort();
		s[0] = shortAry[0] & 0xffff;
		s[1] = 0xffff;

		if (debug) log.debug(MessageFormat.format("EVLOpnFrameOp_tracedbid: Position = {0} GetVal = {1},{2}", P_EVLOpnFrameOp_tracedbid, s[0], s[1]));
		return (s);
	}

	private int[] getEVLOpnFrameOp_traceid(){
		int [] s=new int[2];
		short [] ul = new short[2];
		this.Buffer.position(P_EVLOpnFrameOp_traceid);
		ul[0] = this.Buffer.getShort();
		ul[1] = this.Buffer.getShort();
		s[0] = ul[0] & 0xFFFF;
		s[1] = ul[1] & 0xFFFF;

		if (debug) log.debug(MessageFormat.format("EVLOpnFrameOp_traceid: Position = {0} GetVal = {1},{2}", P_EVLOpnFrameOp_traceid, s[0], s[1]));
		return (s);
	}

	/**
	 * Field width is 34 + 1 = 35 bytes, cut at the first zero.
	 */
	public byte[]  getEVLOpnFrameOp_cfunction(){
		byte[] name = getLatinStrBytes(P_EVLOpnFrameOp_cfunction, SYSMAXUDFFILENAME + CCharSz);
		if (debug) {
			String GetVal = new String(name, 0, name.length);
			log.debug("EVLOpnFrameOp_cfunction: Position =  {}  GetVal = {}", P_EVLOpnFrameOp_cfunction, GetVal);
		}
		return name;
	}

	byte getEVLOpnFrameOp_txnmode(){
		this.Buffer.position( P_EVLOpnFrameOp_txnmode);
		byte GetVal = this.Buffer.get();
		if (debug) log.debug("EVLOpnFrameOp_txnmode: Position =  {}  GetVal = {}", P_EVLOpnFrameOp_txnmode, GetVal);
		return GetVal;
	}

	/**
	 * Masked so port numbers up to 65535 stay positive.
	 */
	public int getEVLOpnFrameOp_ipgtwPort(){
		this.Buffer.position( P_EVLOpnFrameOp_ipgtwPort);
		int GetVal = this.Buffer.getShort() & 0xffff;
		if (debug) log.debug("getEVLOpnFrameOp_ipgtwPort: Position =  {}  GetVal = {}", P_EVLOpnFrameOp_ipgtwPort, GetVal);

		return GetVal;
	}

	public byte[] getEVLOpnFrameOp_ipgtwAddr() {
		byte[] Addr = getLatinStrBytes(P_EVLOpnFrameOp_ipgtwAddr, MAXIPGTWADDRSTR_LEN);

		if (debug) {
			String GetVal = new String(Addr, 0, Addr.length);
			log.debug("getEVLOpnFrameOp_ipgtwAddr: Position =  {}  GetVal = {}", P_EVLOpnFrameOp_ipgtwAddr, GetVal);
		}
		return Addr;
	}


	/**
	 * Skips one byte past the unused offset plus 22 more bytes; only an int equal to exactly 1
	 * counts as true.
	 */
	public boolean getEVLOpnFrameOp_threadsafe() {
		int offset = P_EVLOpnFrameOp_unused + CCharSz;
		// skip to the thread-safe flag
		offset += 22;

		this.Buffer.position(offset);
		return Buffer.getInt() == 1 ;
	}

	/**
	 * Reads a pointer-width value at the frame start and keeps only its low byte.
	 */
	public byte getPhase() {
		this.Buffer.position(P_UDFFrame);
		Pointer buf2 = new Pointer();
		buf2.getPointer();
		if (debug) log.debug("getPhase: Position =  {}   Val = {}" , P_UDFFrame, buf2.getByteVal());
		return buf2.getByteVal();
	}

	/**
	 * The phase is written as a full pointer-width value, so the upper bytes of that slot are
	 * overwritten too.
	 */
	private void putPhase(byte phase) {
		this.Buffer.position(P_UDFFrame);
		Pointer buf2 = new Pointer(phase);
		buf2.putPointer();
		log.debug("putPhase: Position =  {}   Val = {}" ,P_UDFFrame,buf2.getByteVal());
	}

	/**
	 * Returns eventObjSize bytes (72, 80 or 68, by platform) read from just after the frame start.
	 */
	byte[] getSecSrvEvnt() {
		byte[] eventobj = new byte[eventObjSize];

		if (debug ) {
			log.debug( "P_JSVServerMemPath = {}",P_JSVServerMemPath);
			log.debug( "P_UserInfo = {}",P_UserInfo);
			log.debug( "P_Glop_Info = {}", P_Glop_Info);
			log.debug( "P_dummy = {}", P_dummy);
			log.debug( "UDFFrame = {}", P_UDFFrame);
		}
		// P_UDFFrame is pointer-aligned, so P_UDFFrame + 1 is never a multiple of CPointerSz and
		// this branch always positions the buffer. It rounds up to semIdSize: from frame F, +1
		// becomes F + 4 on LINUX64 and F + 8 on WIN64.
		int  nextoffset = P_UDFFrame + CCharSz ;
		if (nextoffset % CPointerSz != 0) {
			nextoffset +=( semIdSize - nextoffset % semIdSize);
			this.Buffer.position(nextoffset);
		}
		if (debug ) {
			log.debug( "UDFFrame = {}", P_UDFFrame);
			log.debug( "nextoffset = {}",nextoffset);
			log.debug( "CPointerSz = {}",CPointerSz);
			log.debug( "nextoffset = {}",nextoffset);
		}
		this.Buffer.get(eventobj);

		return eventobj;
	}


	/**
	 * Uses the same start offset as getSecSrvEvnt but reads only semIdSize bytes.
	 */
	byte[] getSemID() {
		byte[] semID = new byte[semIdSize];

		int  nextoffset = P_UDFFrame + CCharSz ;

		if (nextoffset % CPointerSz != 0) {
			nextoffset +=( semIdSize - nextoffset % semIdSize);
			this.Buffer.position(nextoffset);
		}
		if (debug ) {
			log.debug( "UDFFrame = {}", P_UDFFrame);
			log.debug( "nextoffset = {}",nextoffset);
			log.debug( "CPointerSz = {}",CPointerSz);
			log.debug( "nextoffset = {}",nextoffset);
		}
		this.Buffer.get(semID);

		return semID;
	}

	private int getPDEResetSem() {
		int id = getprfgrp();
		log.debug( "resetID = {}",id);
		return id;
	}

	/**
	 * Delegates to getHybridThreadId, which reads a single byte.
	 */
	int getSecSrvID(){
		return getHybridThreadId();
	}

	/**
	 * Reads only the first byte of the int-sized SecSrvIndex field and sign-extends it.
	 */
	private int getHybridThreadId() {
		this.Buffer.position(P_SecSrvIndex);
		byte getval = this.Buffer.get();
		log.debug("HybridThreadId:  position =  {}  getVal = {}", P_SecSrvIndex, getval);
		return getval;
	}


	int getHybridServerPid() {
		this.Buffer.position(P_HybridServerPid);
		return this.Buffer.getInt() ;
	}

	void putHybridServerPid(int HybridServerPid) {
		this.Buffer.position(P_HybridServerPid);
		this.Buffer.putInt(HybridServerPid);
	}

	// Packs a 16-bit integer, low byte first.
	private void packShort( byte[] buf, int offset, short val ) {
		buf[offset] = (byte) ((val) & 0xff);
		buf[offset+1] = (byte) ((val>>8) & 0xff);

	}
	// Packs a 32-bit integer, low byte first.
	private void packInt( byte[] buf, int offset, int val ) {
		buf[offset] = (byte) ((val) & 0xff);
		buf[offset+1] = (byte) ((val>>8) & 0xff);
		buf[offset+2] = (byte) ((val>>16) & 0xff);
		buf[offset+3] = (byte) ((val>>24) & 0xff);
	}

	// Packs a 64-bit long, low byte first.
	private void packLong( byte[] buf, int offset, long val ) {
		buf[offset]   = (byte) ((val) & 0xff);
		buf[offset+1] = (byte) ((val>>8) & 0xff);
		buf[offset+2] = (byte) ((val>>16) & 0xff);
		buf[offset+3] = (byte) ((val>>24) & 0xff);
		buf[offset+4] = (byte) ((val>>32) & 0xff);
		buf[offset+5] = (byte) ((val>>40) & 0xff);
		buf[offset+6] = (byte) ((val>>48) & 0xff);
		buf[offset+7] = (byte) ((val>>56) & 0xff);
	}



	// Packs a message for the Java stored procedure executable
	public void packJavaStatck( Request request, Cache cache ) throws IOException {

		// Later steps size arrays from this count: 6 bytes per argument for argstype1 and 8 for
		// argstype2.
		short numargs = this.getEVLOpnFrameOp_numargs();
		Validate.isTrue(numargs <= 256);

		UdfType udftype = getEVLOpnFrameOp_udftype() ;
		int outdataoffset = getEVLOpnFrameOp_outdataoffset();
		int indataoffset = getEVLOpnFrameOp_indataoffset();

		// For table functions the phase comes from the current thread's TblFactory entry, and
		// phase 0x14 empties the cache before the call proceeds.
		if (udftype == UdfType.MgcTTUDFTblFnc) {
			request.tablePhase = TblFactory.get(Thread.currentThread()).getCurrentPhase(); // integer phase code
			if (request.tablePhase == 0x14)
				cache.clear();
		}

		request.udftype = udftype ;

		if (debug) {
			log.debug("base address = {}", Long.toHexString(serverBaseAddress));
			log.debug("Server3 baseAddress = {}", this.ServBaseAddr);
			log.debug("numargs: {}", numargs) ;
			log.debug("udftype: {}" ,udftype);
		}


		int datasz;

		/* REMAINING BYTES */
		datasz = getEVLOpnFrameOp_framesize() - indataoffset;  // udfsf_t frame size
		int nargdisp ;

		// These types start their pointer slots at index 0; all other types have two extra leading
		// slots.
		if (( udftype == UdfType.MgcTTUDF) ||
				(udftype == UdfType.MgcTTUDT) ||
				(udftype == UdfType.MgcTTUDM) ||
				(udftype == UdfType.MgcTTUDFTblFnc) ||
				(udftype == UdfType.MgcTTUDFTblOp) ||
				(udftype == UdfType.MgcTTUDFTblContract) ||
				(udftype == UdfType.MgcTTExtSP) ) {
			nargdisp = 0;
		}else{
			nargdisp = 2;
		}


		// Index of the first pointer slot after the argument pairs. For example, 3 arguments and
		// nargdisp 0 give 6, so classname is in slot 10, at P_UDFFrame + 80 with 8-byte pointers.
		int last_para_idx = nargdisp+2*numargs;

		byte[] buf32 = new byte[32];

		// Starts 16 bytes before slot last_para_idx + 4.
		int memOffset =(last_para_idx+4) * CPointerSz + P_UDFFrame-16;

		this.Buffer.position(memOffset);

		this.Buffer.get(buf32);


		// Slots last + 4 and last + 5 point at zero-terminated single-byte strings; readOffset
		// turns each address into a buffer offset.
		byte[] classname = getCStrBytes(this.readOffset(last_para_idx+4), 1 /* kind = 1 */);
		byte[] classpath = getCStrBytes(this.readOffset(last_para_idx+5), 1 /* kind = 1 */);
		byte[] methodname = getEVLOpnFrameOp_cfunction();
		byte[] javaLibPath	= getJavaLibraryPath();

		// Low byte of the pointer-width value at the frame start.
		request.aggregatePhase = getPhase();

		Buffer.position(P_UDFFrame + CPointerSz);
		// The input area runs from indataoffset up to outdataoffset.
		request.indatasize = outdataoffset - indataoffset ;

		// Slot last + 1 is converted from an absolute buffer offset into one relative to the input
		// data start.
		int paramoffset = this.readOffset(last_para_idx+1)
		- P_UDFFrame
		- indataoffset
		;

		// This list leaves out TblOp and TblContract, so those types, and any type not listed,
		// also lose one pointer width. That matches the data copy below, which skips the first
		// CPointerSz bytes for the same types.
		if ((udftype != UdfType.MgcTTUDF) && (udftype != UdfType.MgcTTUDT) && (udftype != UdfType.MgcTTUDM) && (udftype != UdfType.MgcTTUDFTblFnc) && (udftype != UdfType.MgcTTExtSP) ) {
			paramoffset = paramoffset - CPointerSz;
		}

		request.procNmoffset = paramoffset;

		// Slot last_para_idx, made relative to the output data area.
		request.sqlstateoffset = this.readOffset(last_para_idx)
				- P_UDFFrame
				- outdataoffset;

		int[] dbid = getEVLOpnFrameOp_dbid();

		// Same high-and-low join as getEVLOpnFrame_dbid.
		request.dbid = dbid[1] + (dbid[0] << 16) ;

		request.dataaccess = getEVLOpnFrameOp_dataaccess() != 0;
		// The absolute getShort leaves the buffer position unchanged.
		request.xspchartype = Buffer.getShort(P_EVLOpnFrameOp_chartype);

		request.numargs = numargs;
		request.classname = new String(classname);
		request.methodname = new String(methodname);
		request.classpath = new String(classpath);
		request.javaLibraryPath = new String(javaLibPath);
		request.javFncPath = new String(JavFncPath);
		// Each argument has a 6-byte entry in the first table and an 8-byte entry in the second.
		final int argstype1Len = 6 * numargs;
		final int argstype2Len = 8 * numargs;

		// Existing arrays are reused when their lengths already match, avoiding a new allocation
		// per call.
		if (request.argstype1 == null || request.argstype1.length != argstype1Len)
			request.argstype1 = new byte[argstype1Len];
		if (request.argstype2 == null || request.argstype2.length != argstype2Len)
			request.argstype2 = new byte[argstype2Len];

		int udfargsoffset = this.getudfargsoffset();
		this.getBytes(udfargsoffset, request.argstype1, 0, argstype1Len);
		// Tracks the furthest byte read so far.
		last = Math.max(last, udfargsoffset + argstype1Len);

		// Slot last + 6 points at the 8-byte-per-argument table; getLobOutputRepr reads the last
		// argument's entry from it.
		int argstype2 = this.readOffset(last_para_idx+6) ;
		this.getBytes(argstype2, request.argstype2, 0, argstype2Len);
		last = Math.max(last, argstype2 + argstype2Len);

		int local_offset = P_UDFFrame + indataoffset;

		// For these five types the whole remaining frame is copied; for the others the first
		// pointer width is skipped and the copy is CPointerSz bytes shorter.
		if ((udftype == UdfType.MgcTTUDF) || (udftype == UdfType.MgcTTUDT) || (udftype == UdfType.MgcTTUDM) || (udftype == UdfType.MgcTTUDFTblFnc) || (udftype == UdfType.MgcTTExtSP)) {

			if (request.data == null || request.data.length != datasz)
				request.data = new byte[datasz];
			this.getBytes(local_offset, request.data, 0, datasz);


		} else {
			// This path always allocates a new array and does not reuse the previous one.
			request.data = new byte[datasz-CPointerSz] ;
			this.getBytes(local_offset+CPointerSz, request.data, 0, datasz-CPointerSz);
		}

		last = Math.max(last, local_offset + datasz);

		log.debug("Msg packed for JXSP is: ");
	}

	/**
	 * Reads the pointer in slot localPos, at P_UDFFrame + localPos * CPointerSz, and returns it
	 * minus the server base.
	 */
	private int readOffset(final int localPos) {
		return readPointer(P_UDFFrame+CPointerSz*localPos, false) ;
	}

	/**
	 * Turns a stored address into a buffer offset. The result must lie in the int range: the
	 * 4-byte case checks this with Validate, and the 8-byte case throws IllegalArgumentException
	 * showing both addresses in hex.
	 */
	private int readPointer(final int bufOffset, final boolean zeroIsNull) {
		this.Buffer.position(bufOffset) ;

		switch (CPointerSz) {
		case 4:
			// The int is sign-extended before the base is subtracted.
			final long longAddr = (long) (Buffer.getInt()) - serverBaseAddress ;
			Validate.isTrue(-0x80000000 <= longAddr && longAddr <= 0x7FFFFFFF) ;
			return (int) longAddr ;
		case 8:
			final long longAddr2 = Buffer.getLong();
			// Only callers that pass zeroIsNull true get 0 back for a zero address; for others
			// zero minus the base is checked like any address.
			if (longAddr2 == 0 && zeroIsNull)
				return 0 ;

			final long retval = longAddr2 - serverBaseAddress ;
			if (-0x80000000 <= retval && retval <= 0x7FFFFFFF)
				return (int) retval ;
			throw new IllegalArgumentException(
					"0x" + Long.toHexString(serverBaseAddress)
					+ " / "
					+ "0x" + Long.toHexString(longAddr2));
		default:
			throw new IllegalArgumentException();
		}
	}

	/**
	 * The bytes are written at P_UDFFrame + outdataoffset.
	 */
	void putJavaStackForOutput( byte[] buf ){
		Validate.notNull(buf);

		UdfType udfType = getEVLOpnFrameOp_udftype();
		int offset = P_UDFFrame + getEVLOpnFrameOp_outdataoffset();
		int bufLen = buf.length ;
		if (udfType != UdfType.MgcTTUDF
				&& udfType != UdfType.MgcTTUDT
				&& udfType != UdfType.MgcTTUDM
				&& udfType != UdfType.MgcTTUDFTblFnc
				&& udfType != UdfType.MgcTTUDFTblContract
				&& udfType != UdfType.MgcTTUDFTblOp
				&& udfType != UdfType.MgcTTExtSP) {
			// Types outside this list have their output area shifted past a context block of
			// sizeofContxt bytes.
			offset += sizeofContxt ;
		}
		// A table operator with no output area (outdataoffset of 0) writes nothing.
		if (udfType != UdfType.MgcTTUDFTblOp || getEVLOpnFrameOp_outdataoffset() != 0) {
			this.Buffer.position(offset);
			this.Buffer.put(buf, 0, bufLen);
		}

		if (debug) {
			String toPrint = MessageFormat.format("putArgsOut:  size ={0} Position = {1}\n{2}", buf.length, offset,
					Log.toHexString(buf, buf.length));
			log.debug(toPrint);
		}
	}

	/**
	 * Reads the LOB type of the RETURNS argument from the per-argument trailer table, and its
	 * character set id when the type is CLOB.
	 */
	void getLobOutputRepr(byte[] lobtype, short[] charsetid ) {
		final short numargs = this.getEVLOpnFrameOp_numargs();
		final UdfType udfType = this.getEVLOpnFrameOp_udftype();

		// An offest to the last argument
		int paramOffset;
		if ( (udfType != UdfType.MgcTTUDF) && (udfType != UdfType.MgcTTUDT) && (udfType != UdfType.MgcTTUDM)
				&& (udfType != UdfType.MgcTTUDFTblFnc) && (udfType != UdfType.MgcTTExtSP)){
			// Slot index nargdisp + 2*numargs + 6. For example, 2 arguments on a UDF give slot 10,
			// at P_UDFFrame + 80 with 8-byte pointers.
			paramOffset= CPointerSz * (2+2*numargs+2+2+2);
		}else {		// CALL and UDT Method
			paramOffset= CPointerSz * (0+2*numargs+2+2+2);
		}

		final Pointer trailer = new Pointer();
		trailer.resetPointer();


		// get trailer data pointer to the argument list. The last argument is the
		// RETURNS. For RETURNS LOB types more trailer data contains some extra
		// information for pre-allocated LOBs.
		Buffer.position(paramOffset+P_UDFFrame);
		trailer.getPointer();
		// Each argument takes 8 bytes in the trailer, so with 2 arguments the last entry starts 8
		// bytes into the table.
		int tpos = trailer.diffPointer(ServBaseAddr) + (numargs - 1) * 8 ;             // 8 bytes of trailer for each arg

		Buffer.position(tpos+1);
		lobtype[0] = Buffer.get();
		// The LOB type is at byte 1 of the entry, and for CLOB the character set short is at byte
		// 4.
		if (lobtype[0] == UDFParmPassMem.EVLCLOB) { // if CLOB get the character set
			Buffer.position(tpos+2+2);
			charsetid[0] = Buffer.getShort() ;
		}
	}

	// The thread count, vproc count and vproc/fd entries are stored
	// backwards from the end of the shared memory block.

	// ************************************
	// get the number of threads created
	// ***********************************
	int getNumThreads() {
		// The thread count is in the last int before UDFServSFMemSize, and the vproc count is in
		// the int before that.
		Buffer.position(UDFServSFMemSize - CIntSz);
		return Buffer.getInt();
	}

	int getNumVPROCs() {
		Buffer.position(UDFServSFMemSize - 2 * CIntSz);
		return Buffer.getInt();
	}

	// move to position of 1st vprocId
	void movFirstVprocLoc() {
		// Points at the thread count; getNextVPROC and getNextFD then step backwards from here.
		Buffer.position(UDFServSFMemSize - CIntSz);
	}

	/**
	 * Moves back 8 bytes and reads 4, so each call steps back 4 bytes net. After movFirstVprocLoc
	 * at S - 4, the first vproc is read at S - 12, the FD at S - 16, the next vproc at S - 20, and
	 * so on; calls must alternate in that order.
	 */
	int getNextVPROC() {
		Buffer.position(Buffer.position() - 2 * CIntSz);
		return Buffer.getInt();
	}

	int getNextFD() {
		Buffer.position(Buffer.position() - 2 * CIntSz);
		return Buffer.getInt();
	}

	// ************************************
	// get log path
	// ***********************************
	String getLogPath() {
		// Reads 256 bytes, one more than the field width, and stops at the first zero byte. An
		// empty string yields null, and with no zero in the 256 bytes the index runs past the
		// array and throws.
		byte[] logName = new byte[MAXPATHLEN + 1];
		this.getBytes(this.P_JLogPath, logName, 0, MAXPATHLEN + 1);
		int i = 0;
		while (logName[i] != 0) {
			i++;
		}
		return (i > 0) ? new String(logName, 0, i) : null;
	}

	// ************************************
	// get svMem path, same as conMem
	// ***********************************
	String getConMemPath() {
		byte[] memName = new byte[MAXPATHLEN + 1];
		this.getBytes(this.P_JSVServerMemPath, memName, 0, MAXPATHLEN + 1);
		int i = 0;
		while (memName[i] != 0){
			i++;
		}
		return (i > 0) ? new String(memName, 0, i) : null;
	}

	// ************************************
	// get the udfMem path
	// ***********************************
	String getMemPath() {
		byte[] memName = new byte[MAXPATHLEN + 1];
		this.getBytes(this.P_UDFServerMemPath, memName, 0, MAXPATHLEN + 1);
		int i = 0;
		while (memName[i] != 0){
			i++;
		}
		return (i > 0) ? new String(memName, 0, i) : null;
	}

	/**
	 * Lets the server reset its timers, with no buffer and a fresh RSSObject, and always returns
	 * the three-element array {0, 0, 0}.
	 */
	private int[] resetExecutionTime(Server server) {
		int realTime = 0, utime = 0, stime = 0;
		int[] times = {realTime, utime, stime};
		JServer jserver = (JServer) server;
		jserver.getExecTimes(null, new RSSObject());
		return times;
	}

	// this is called by UDFRSSInfo thread                 
	int[] getExecutionTime(boolean entryExit, int executionTimeEntry, int udTimeEntry, 
			int sdTimeEntry,int udfMemUsageEntry, int vmPeakEntry, int vmDataEntry,
			Server server ) { 
		// Returns eight entries, with 1 through 5 defaulting to -1 and 6 and 7 left at 0. A reset
		// returns the three-element zero array instead.
		int executionTime = 0;
		long utime = 0, stime = 0;
		int[] exec_times = new int[8];
		exec_times[0]=-1;
		exec_times[1] = -1;
		exec_times[2] = -1;
		exec_times[3] = -1;
		exec_times[4] = -1;
		exec_times[5] = -1;

		// At entry or exit the timers are only reset, and no shared-memory field is written.
		if (entryExit) {
			return resetExecutionTime(server);
		} else {
			int MAX_BUF = 2 * CLongSz;
			byte[] buffer = new byte[MAX_BUF];
			int j;
			RSSObject rss = new RSSObject();
			// Only a stored byte of exactly 1 counts as enabled.
			rss.setIsDBQLEnabled(getIsDBQLEnabled() == 1);
			JServer jserver = (JServer) server; 
			jserver.getExecTimes(buffer, rss);
			exec_times[0] = rss.getExecTime();   //getExecTime 
			exec_times[3] = rss.getMaxRSS();     //getMaxRSS
			exec_times[4] = rss.getVmPeak();     // getvmPeak
			exec_times[5] = rss.getVmData();     // getvmData

			// Memory figures are written as the growth since the entry values passed in.
			Buffer.position(P_UDFMemUsage);
			Buffer.putInt(exec_times[3] - udfMemUsageEntry);

			Buffer.position(P_VMPeak);
			Buffer.putInt(exec_times[4] - vmPeakEntry);

			Buffer.position(P_VMData);
			Buffer.putInt(exec_times[5] - vmDataEntry);

			// A negative elapsed time resets the timers; executionTime, utime and stime then stay
			// 0 and zeros are written below.
			if (exec_times[0] < 0) {
				exec_times = resetExecutionTime(server);
			} else {
				executionTime = exec_times[0] - executionTimeEntry;
				// the times are stored low byte first
				for (j = CLongSz - 1; j >= 0; j--) {
					// Assembles the bytes lowest first: with CLongSz 8 and bytes {0x10, 0x02, 0,
					// ...}, the loop produces 0x0210 = 528. stime is taken the same way from the
					// second CLongSz bytes.
					utime <<= 8;
					utime ^= buffer[j] & 0xff;
				}
				for (j = CLongSz * 2 - 1; j >= CLongSz; j--) {
					stime <<= 8;
					stime ^= buffer[j] & 0xff;
				}
				// The array gets the absolute values, while the shared-memory fields get the
				// deltas computed next.
				exec_times[1] = (int) utime;
				exec_times[2] = (int) stime;
				utime -= udTimeEntry;
				stime -= sdTimeEntry;
			}

			// Written on every non-entry call, including after a reset.
			Buffer.position(P_executiontime);
			Buffer.putInt(executionTime);
			Buffer.position(P_udtime);
			Buffer.putInt((int) utime);
			Buffer.position(P_sdtime);
			Buffer.putInt((int) stime);

			if (Loader.debug) {
				log.debug("EXECUTION_TIME:" + executionTime);
				log.debug("UTIME_TIME:" + (int) utime);
				log.debug("STIME_TIME:" + (int) stime);
				log.debug("UDF MEMORY USAGE:"+rss.getMaxRSS());
			}
			// 2,147,483,647 - 86,400,000 = 2,061,083,647; past that the timers are reset so the
			// elapsed value stays within an int.
			if ( exec_times[0] >  Integer.MAX_VALUE - ExecutionTimeThreshold ) {
				/* Reset the timer before the elapsed time can overflow */
				exec_times = resetExecutionTime(server);
			}

		}
		return exec_times; 

	}


	//Getter for OutputLobCharType
	//@return	Returns the OutputLobCharType
	public byte getOutputLobCharType() {
		return this.outputLobCharType;
	}

	//Setter for OutputLobCharType
	public void setOutputLobCharType(byte outputLobCharType) {
		this.outputLobCharType = outputLobCharType;

	}
}
