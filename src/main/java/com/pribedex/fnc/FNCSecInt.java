package com.pribedex.fnc;

import com.pribedex.fnc.value.ByteValue;
import com.pribedex.fnc.value.ByteVarValue;
import com.pribedex.fnc.value.DoubleValue;
import com.pribedex.fnc.value.IntValue;
import com.pribedex.fnc.value.LongValue;
import com.pribedex.fnc.value.MistmatchException;
import com.pribedex.fnc.value.RangeException;
import com.pribedex.fnc.value.ShortValue;
import com.pribedex.fnc.value.StringVarValue;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.text.MessageFormat;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class FNCSecInt.
 */
public class FNCSecInt {

	/** The Constant log. */
	private static final Logger log = LoggerFactory.getLogger(FNCSecInt.class);

	/**
	 * Size of representation enumeration.
	 */
	@SuppressWarnings("unused")
	private static final int sz_evlrepresent_t = 8;

	/**
	 * Size of the fnc argument length block.
	 */
	private static final int sz_fncarglenblk_t = 16;
	
	/** The Constant TBL_LASTROW. */
	@SuppressWarnings("unused")
	private static final int TBL_LASTROW = 1;
	
	/**
	 * udf access memory.
	 */
	private final UDFParmPassMem udf;

	/**
	 * SemID for communication with DBS.
	 */
	public final byte[] SemID;
	
	/** The jserver. */
	private final Server jserver;
	
	/** The abort. */
	private volatile boolean abort;

	/**
	 * Sets the abort flag.
	 *
	 * @param abort the abort flag
	 */
	public void setAbort(boolean abort) {
		this.abort = abort;
	}
	
	/**
	 * Instantiates a new FNC sec int.
	 *
	 * @param udf
	 *            udf access memory.
	 * @param SemID
	 *            use to sync with dbs.
	 * @param jserver
	 *            the server
	 */
	protected FNCSecInt(final UDFParmPassMem udf, final byte[] SemID, final Server jserver) {

		this.udf = udf;
		this.SemID = SemID;
		this.jserver = jserver;

	}

	/**
	 * Shmalloc.
	 *
	 * @param reqSize
	 *            the req size
	 * @return the int
	 */
	public int shmalloc(final int reqSize) {

		// The allocator is a bump pointer over the shared buffer: each block starts at the current
		// free-space mark, and the mark only moves forward here.
		int position = udf.getfreespace();

		/*
		 * Socket read/write data need to be 8 byte aligned.
		 */
		final int tmpsize = reqSize + UDFParmPassMem.CPointerSz;
		final int allocSize;
		// Sizes already on an 8-byte boundary are kept as they are, so adding padding never grows
		// a block by a full 8 bytes.
		if (tmpsize % 8 == 0) {
			allocSize = tmpsize;
		} else {
			allocSize = tmpsize + (8 - (tmpsize % 8));
		}
		// The header is written at the old free-space mark, so the caller's data starts CPointerSz
		// bytes after it.
		udf.Buffer.position(position);

		// The header is written as 4 bytes when CPlatform is 0 and as 8 bytes otherwise. shfree
		// reads it back with the same width, so the two branches must stay in step.
		if (UDFParmPassMem.CPlatform == 0) {

			udf.Buffer.putInt(allocSize);

		} else {
			udf.Buffer.putLong(allocSize);
		}
		// update position of freespace from UDFPassMemory
		udf.putfreespace(position + allocSize);

		if (log.isDebugEnabled()) {
			log.debug("JFNC shmalloc: reqSize = {}", reqSize);
			log.debug("JFNC shmalloc: allocSize = {}", allocSize);
			log.debug("JFNC shmalloc: freespace from {} to {}", position,
					position + allocSize);
		}

		// Callers get the offset just past the header. shfree relies on this to find the header at
		// freePos minus CPointerSz.
		return position + UDFParmPassMem.CPointerSz;

	}

	/**
	 * Shfree.
	 *
	 * @param freePos
	 *            POSITION IN BUFFER.
	 */
	public void shfree(final int freePos) {

		int freeSize;

		// freePos must be a value returned by shmalloc, because the size header sits CPointerSz
		// bytes before it.
		udf.Buffer.position(freePos - UDFParmPassMem.CPointerSz);

		if (UDFParmPassMem.CPlatform == 0) {

			freeSize = udf.Buffer.getInt();

		} else {

			// On the 8-byte header layout the size is narrowed to int. Block sizes come from int
			// arithmetic in shmalloc, so nothing is lost.
			freeSize = (int) udf.Buffer.getLong();

		}

		log.debug("JFNC shmfree: free-pos = {}", freePos);
		log.debug("JFNC shmfree: free-size = {}", freeSize);

		final int position = udf.getfreespace() - freeSize;
		udf.putfreespace( position);

	}

	/**
	 * Shmavail.
	 *
	 * @param size the size
	 * @return the int
	 */
	public int shmavail(final int size) {

		// The result can be zero or negative when the area is full. It is returned unchanged
		// whenever it is smaller than size.
		final int avail =  udf.getUDFServMemSize() - udf.getfreespace();

		log.debug("JFNC shmvail: size =  {}  avail = {}", size, avail);

		if (avail < size) {
			return avail;
		}
		return size;

	}

	/**
	 * Shrequest.
	 *
	 * @param reqClass
	 *            the req class
	 * @param reqKind
	 *            the req kind
	 * @param reqDataPos
	 *            the req data pos
	 */
	public void shrequest(final int reqClass, final short reqKind,
			final int reqDataPos) {

		// A data offset of zero leaves the previous request-data offset in place. Class 5 with a
		// data offset returns at once and sends nothing.
		if (reqDataPos != 0) {

			if (reqClass == 5) {
				return;
			}

			udf.putReqDataOffset(reqDataPos);

		}

		udf.putServerReqCodeCls(reqClass);

		udf.putServerReqCodeKind(reqKind);

		// The error code is cleared before signalling, so a nonzero value read afterwards comes
		// from this request's reply.
		udf.putReqErrorCode(0);

		udf.putSecCmdStat(SecCmdStat.SEC_RQST);

		log.debug("JFNC shrequest: class =  {}  kind = {}", reqClass, reqKind);

		// client ask server for data
		jserver.eventReqSet(SemID);

		// wait for server to handle
		jserver.eventWait(SemID);

		if (abort) {
			log.error("JFNC shrequest detect that ServerThread was aborted");
			throw new Error("JFNC shrequest detect that ServerThread was aborted");
		}

		// These checks return early on a status other than SEC_CONT or a nonzero error code.
		// Callers test getReqErrorCode themselves after the call.
		if (udf.getSecCmdStat() != SecCmdStat.SEC_CONT) {
			return;
		}
		if (udf.getReqErrorCode() != 0) {
			return;
		}

	}

	/**
	 * Forced error.
	 *
	 * @param byteString the byte string
	 */
	public void ForcedError(byte[] byteString) {

		// One extra byte is reserved for the terminating zero written below.
		int reqPos = shmalloc(byteString.length + 1);

		udf.Buffer.position(reqPos);

		udf.Buffer.put(byteString);
		udf.Buffer.put((byte)0);

		log.debug("JFNC ForceError fname = {}", byteString.toString());

		shrequest(2, (short) 12, reqPos);
	}
	
	/**
	 * FNC assert. Returns true when the call is not allowed in the current context.
	 *
	 * @param vallow the vallow
	 * @param displow the displow
	 * @param typelow the typelow
	 * @return true, if the call is not allowed
	 */
	public boolean FNCAssert(int vallow, int displow, int typelow) {

		int vtype = udf.getvtype();
		UdfType udftype = udf.getEVLOpnFrameOp_udftype();
		byte paramstype = udf.getEVLOpnFrameOp_paramstyle();
		byte executemode = udf.getEVLOpnFrameOp_executemode();

		if (log.isDebugEnabled()) {

			log.debug("JFNC FNCAssert: vtype = {}", vtype);
			log.debug("JFNC FNCAssert: udftype = {}", udftype);
			log.debug("JFNC FNCAssert: paramstype = {}", paramstype);
			log.debug("JFNC FNCAssert: executemode = {}", executemode);

		}
		
		if (vtype == 1) {
			if ((vallow & 1) == 0) {
				return true;
			}
		}
			
		// Under vtype 2 without bit 2, a table contract function is still allowed, and the
		// remaining checks are skipped for it.
		if (vtype == 2) {
			if ((vallow & 2) == 0) {
				if (udftype == UdfType.MgcTTUDFTblContract) {
					return false;
				}
				return true;
			}
		}

		switch (udftype) {

		case MgcTTUDM:
		case MgcTTUDF:
			if ((displow & 2) == 0) {
				return true;
			}
			break;
		case MgcTTUDFAggr:

			if ((displow & 1) == 0) {
				return true;
			}
			break;
			
		case MgcTTUDFStat:
			if ((displow & 0x10) == 0 ) {
				return true;
			}
			break;
		// An aggregate-stat function passes if either the 0x10 bit or the 1 bit is set in displow.
		case MgcTTUDFAggrStat:
			if ( (displow & 0x10) == 0 && (displow & 1) == 0){
			return true;
			}
			break;	
		case MgcTTUDFTblFnc:
			if ((displow & 4) == 0) {
				return true;
			}
			break;
		case MgcTTUDFTblContract:
			if ((displow & 4) == 0) {
				return true;
			}
			break;
		case MgcTTUDFTblOp:
			if ((displow & 4) == 0) {
				return true;
			}
			break;
		case MgcTTExtSP:

			if ((displow & 8) == 0) {
				return true;
			}
			break;
		// Any UDF kind not listed is refused.
		default:
			return true;
		}

		// parameter styles 'S', 'G' and 'J'
		if (paramstype == 83) {
			// paramstype holds an ASCII character code: 83 is 'S', 71 is 'G' and 74 is 'J'.
			if ((typelow & 2) == 0) {
				return true;
			}
		}
		if (paramstype == 71) {
			if ((typelow & 1) == 0) {
				return true;
			}
		}
		if (paramstype == 74) {
			if ((typelow & 4) == 0) {
				return true;
			}
		}

		// Bit 0x40 requires a nonzero execute mode, and bit 0x80 requires execute mode 0. Setting
		// both bits refuses every mode.
		if ((typelow & 0x40) != 0) {
			if (executemode == 0) {
				return true;
			}
		}
		if ((typelow & 0x80) != 0) {
			if (executemode != 0) {
				return true;
			}
		}

		return false;

	}
	
	/**
	 * Calc move amt.
	 *
	 * @param tmp the tmp
	 * @param source the source
	 * @return the int
	 */
	public int CalcMoveAmt(byte[] tmp, byte[] source) {

		Encoding charType;
		int byteLen;
		
		switch (tmp[1] & 0xff) {

		case 1:
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 17:
		case 18:
		case 19:
			// The length is little-endian: bytes 0x10 0x00 give 16.
			byteLen = (tmp[2] & 0xff) + ((tmp[3] & 0xff) << 8);
			log.debug("JFNC CalcMoveAmt: evlkind = EVL_NUMTIMEINTERV  len = {}", byteLen);
			return byteLen;
		case 3:
			
			log.debug("JFNC CalcMoveAmt: evlkind = EVLCHARFIX");
			
			byteLen = (tmp[2] & 0xff) + ((tmp[3] & 0xff) << 8);
			charType = Encoding.valueOf((tmp[4] & 0xff) + ((tmp[5] & 0xff) << 8));
			
			log.debug("JFNC CalcMoveAmt: charlen = {}", byteLen);
			
			// Fixed character data in a single-byte or Unicode encoding copies the caller's whole
			// array. Graphic data copies the declared length plus one byte.
			switch (charType) {

			case EVLSJIS:
			case EVLKANJI1:
			case EVLLATIN1:
				
				log.debug("JFNC CalcMoveAmt: chartype = EVLLATIN1");
				
				return source.length;
			case EVLGRAPHIC:
				
				log.debug("JFNC CalcMoveAmt: chartype = EVLGRAPHIC");
				
				return byteLen + 1;
			case EVLUNICODE:
				
				log.debug("JFNC CalcMoveAmt: chartype = EVLUNICODE");
				
				return source.length;
			default:
				break;
			}
			// Fixed character data in any other encoding falls through to the variable-character
			// handling below, as does kind 4.
			break;
		case 4:
			break;
		case 5:
			byteLen = (tmp[2] & 0xff) + ((tmp[3] & 0xff) << 8);
			log.debug("JFNC CalcMoveAmt: evlkind = EVLBYTEFIX  len = {}", byteLen);
			return byteLen;
		case 6:
			
			// Variable byte data carries its own 4-byte little-endian length at the start of
			// source. Eight bytes are added to it, so a length of 5 gives 13.
			byteLen = (source[0] & 0xFF) + ((source[1] & 0xFF) << 8)
					+ ((source[2] & 0xFF) << 16) + ((source[3] & 0xFF) << 24);
			log.debug("JFNC CalcMoveAmt: evlkind = EVLBYTEVAR  len =  {} 8", byteLen);
			return byteLen + 8;
		default:
			// Unknown kinds copy nothing. The caller still rounds and advances by the returned
			// amount, so that argument takes no space.
			return 0;
		}

		// variable character data, also reached by fixed character data of another encoding
		log.debug("JFNC CalcMoveAmt: evlkind = EVLCHARVAR");

		byteLen = (tmp[2] & 0xff) + ((tmp[3] & 0xff) << 8);
		charType = Encoding.valueOf((tmp[4] & 0xff) + ((tmp[5] & 0xff) << 8));
		
		log.debug("JFNC CalcMoveAmt: charlen = {}", byteLen);
		
		switch (charType) {

		case EVLSJIS:
		case EVLKANJI1:
		case EVLLATIN1:
			
			log.debug("JFNC CalcMoveAmt: chartype = EVLLATIN1");
			return source.length;
		case EVLGRAPHIC:
			log.debug("JFNC CalcMoveAmt: chartype = EVLGRAPHIC");
			// Variable graphic data reads its length from the first four bytes of source and adds
			// 8, the same way as variable byte data.
			return (source[0] & 0xFF) + ((source[1] & 0xFF) << 8)
					+ ((source[2] & 0xFF) << 16)
					+ ((source[3] & 0xFF) << 24) + 8;
		case EVLUNICODE:
			log.debug("JFNC CalcMoveAmt: chartype = EVLUNICODE");
			return source.length;
		default:
			break;
		}

		// Encodings not listed end here with the descriptor's 16-bit length.
		byteLen = (tmp[2] & 0xff) + ((tmp[3] & 0xff) << 8);
		log.debug("JFNC CalcMoveAmt: evlkind = EVLBYTEFIX  len = {}", byteLen);
		return byteLen;

	}
	
	/**
	 * FNC DbsInfo.
	 *
	 * @return the object[]
	 */
	public Object[] FNC_DbsInfo() {

		int UID_LEN;
		int ARG_LEN;
		
		final Encoding charType = udf.getEVLOpnFrameOp_chartype();
		
		// Two-byte encodings double both the reply block and each name field: 136 and 60 instead
		// of 76 and 30. Both layouts total 2 × ARG_LEN + 16 bytes.
		if (charType == Encoding.EVLUNICODE || charType == Encoding.EVLGRAPHIC) {
			UID_LEN = 136;
			ARG_LEN = 60;
		} else {
			UID_LEN = 76;
			ARG_LEN = 30;
		}

		final int position = shmalloc(UID_LEN);

		byte[] userAccount = new byte[ARG_LEN];
		byte[] userName = new byte[ARG_LEN];

		shrequest(2, (short) 1, position);

		// The reply overwrites the request block, so reading starts again at its beginning.
		udf.Buffer.position(position);

		udf.Buffer.get(userAccount);
		udf.Buffer.get(userName);

		final Object[] result = new Object[7];
		result[0] = userAccount;
		result[1] = userName;
		result[2] = udf.Buffer.getInt();
		result[3] = udf.Buffer.getShort();
		result[4] = udf.Buffer.getShort();
		result[5] = udf.Buffer.getInt();
		result[6] = udf.Buffer.getInt();

		// Everything inside this block only logs.
		if (log.isDebugEnabled()) {
			try {

				final byte[] accBytes = (byte[]) result[0];

				if (udf.getEVLOpnFrameOp_chartype() == Encoding.EVLLATIN1) {

					int n = 0;
					// The scan stops at the first zero byte or at the end of the field.
					while (n < accBytes.length && accBytes[n] != 0) {
						n++;
					}
					if (n == 0) {
						log.debug("user account : null");
					}

					String accTmp = new String(accBytes, 0, n, "US-ASCII");
					log.debug("user account : {}", accTmp);

					final byte[] nameBytes = (byte[]) result[1];
					int n1 = 0;
					while (n1 < nameBytes.length && nameBytes[n1] != 0) {
						n1++;
					}
					if (n1 == 0) {
						log.debug("user name : null");
					}

					String nameTmp = new String(nameBytes, 0, n1, "US-ASCII");
					log.debug("user name : {}", nameTmp);

				} else if (udf.getEVLOpnFrameOp_chartype() == Encoding.EVLUNICODE
						|| udf.getEVLOpnFrameOp_chartype() == Encoding.EVLGRAPHIC) {

					int n = 0;
					// Two-byte text ends at a zero code unit, so the scan steps by 2 and tests
					// both bytes.
					while (n < 60 && (accBytes[n] != 0 || accBytes[n + 1] != 0)) {
						n += 2;
					}
					if (n == 0) {
						log.debug("user account : null");
					}

					String accTmp = new String(accBytes, 0, n, "UTF-16LE");
					log.debug("user account : {}", accTmp);

					final byte[] nameBytes = (byte[]) result[1];
					int n1 = 0;
					while (n1 < 60 && (nameBytes[n1] != 0 || nameBytes[n1 + 1] != 0)) {
						n1 += 2;
					}
					if (n1 == 0) {
						log.debug("user name : null");
					}

					String nameTmp = new String(nameBytes, 0, n1, "UTF-16LE");
					log.debug("user name : {}", nameTmp);

				} else {

					log.debug("user account : {} : null ");
					log.debug("user name : {} : null ");
				}
				
			} catch (Exception e) {

				log.error("user account/user name : Exception = ", e);
			}

			log.debug("user id : {}", result[2]);
			log.debug("stmt # : {}", result[3]);
			log.debug("host : {}", result[4]);
			log.debug("sess # : {}", result[5]);
			log.debug("req # : {}", result[6]);

		}

		shfree(position);

		return result;

	}
	
	/**
	 * FNC DbsInfo eon.
	 *
	 * @return the object[]
	 */
	public Object[] FNC_DbsInfo_EON() {

		
		final int ARG_LEN = 513;
		// the two name fields, then the fixed tail of int, short, short, int, int
		final int UID_LEN = 2 * ARG_LEN + 16;

		final int position = shmalloc(UID_LEN);

		byte[] userAccount = new byte[ARG_LEN];
		byte[] userName = new byte[ARG_LEN];

		shrequest(2, (short) 46, position);

		udf.Buffer.position(position);

		udf.Buffer.get(userAccount);
		udf.Buffer.get(userName);

		final Object[] result = new Object[7];
		result[0] = userAccount;
		result[1] = userName;
		result[2] = udf.Buffer.getInt();
		result[3] = udf.Buffer.getShort();
		result[4] = udf.Buffer.getShort();
		result[5] = udf.Buffer.getInt();
		result[6] = udf.Buffer.getInt();

		if (log.isDebugEnabled()) {
			try {

				// Only Latin and Unicode sessions get the decoded debug output. Any other encoding
				// returns null, but only when debug logging is on.
				if (udf.getEVLOpnFrameOp_chartype() != Encoding.EVLLATIN1
						&& udf.getEVLOpnFrameOp_chartype() != Encoding.EVLUNICODE) {

					log.debug("user account : {} : null ");
					log.debug("user name : {} : null ");
					return null;
				}

				int n = 0;
				while (n < 513 && ((byte[]) result[0])[n] != 0) {
					n++;
				}
				if (n == 0) {
					return null;
				}

				String accTmp = new String((byte[])result[0], 0,
						n, "UTF-8");
				log.debug("user account : {}", accTmp);

				int n1 = 0;
				while (n1 < 513 && ((byte[]) result[1])[n1] != 0) {
					n1++;
				}
				if (n1 == 0) {
					return null;
				}

				String nameTmp = new String((byte[])result[1], 0,
						n1, "UTF-8");
				log.debug("user name : {}", nameTmp);

			} catch (Exception e) {

				log.error("user account/user name : Exception = ", e);
				return null;
			}

			log.debug("user id : {}", result[2]);
			log.debug("stmt # : {}", result[3]);
			log.debug("host : {}", result[4]);
			log.debug("sess # : {}", result[5]);
			log.debug("req # : {}", result[6]);

		}


		shfree(position);

		return result;

	}
	
	/**
	 * FNC Trace String V.
	 *
	 * @return the byte[]
	 */
	public byte[] FNC_Trace_String_V() {
		
		final int STR_LEN = 514;
		final int position = shmalloc(STR_LEN);

		shrequest(2, (short) 2, position);

		// On an error the early return leaves the block allocated.
		if (udf.getReqErrorCode() != 0) {
			return null;
		}

		byte[] traceString = new byte[STR_LEN];

		udf.Buffer.position(position);

		udf.Buffer.get(traceString);

		if (log.isDebugEnabled()) {
			try {

				if (udf.getEVLOpnFrameOp_chartype() == Encoding.EVLUNICODE) {

					int n = 0;
					// Unicode text ends at a zero code unit. The bound of 514 lets the scan index
					// past the array, which the catch below absorbs.
					while (n < 514 && (traceString[n] != 0
							|| traceString[n + 1] != 0)) {
						n += 2;
					}
					if (n == 0) {
						log.debug("JFNC_FNC_Trace_String_V : null");
					} else {
						String tmp = new String(traceString,
								0, n, "UTF-16LE");
						log.debug(tmp);
					}

				} else {
					
					int n = 0;
					while (n < 514 && traceString[n] != 0) {
						n++;
					}
					if (n == 0){
						log.debug("JFNC_FNC_Trace_String_V : null");
						
					}else{
						// Non-Unicode text is widened to UTF-16LE before logging.
						String tmp = new String(
								TeraTranslate.LatinToUnicode(traceString,
										0, n), "UTF-16LE");
					log.debug("JFNC_FNC_Trace_String_V : {}",tmp);
					}

				}

			} catch (Exception e) {

				log.error("JFNC_FNC_Trace_String_V :", e);

			}
		}
		shfree(position);

		return traceString;

		
	}

	/**
	 * FNC Trace Write V.
	 *
	 * @param indexUDTId the number of arguments
	 * @param dataOffList the argument data
	 */
	public void FNC_Trace_Write_V(int indexUDTId, byte[][] dataOffList) {
	
		int size = 0;
		int position = 0;
		
		byte[] tmp = new byte[8];
		
		
		// An invalid context raises a forced error. If the DBS clears the error code, execution
		// continues.
		if(FNCAssert(1, 23, 7)) {

			ForcedError(new String("DbsInfo.traceWrite").getBytes());
			
			if (udf.getReqErrorCode() != 0) {
				return ;
			}		
			
		}
		
		
		final int []traceid = udf.getEVLOpnFrameOp_tracedbid();
		
		// Both parts of the trace id being zero means tracing is off, and nothing is sent.
		if (traceid[0] == 0 && traceid[1] == 0) {

			return;
		}
		log.debug("traceid[0] = {} traceid[1] = {}", traceid[0], traceid[1]);
		
		// The header plus 8 bytes for each argument after the first. For example, 3 arguments give
		// 16 + 16 = 32 bytes.
		int reqpos = shmalloc(sz_fncarglenblk_t + 8 * (indexUDTId - 1));

		udf.Buffer.position(reqpos);
		udf.Buffer.putInt(indexUDTId);
		
		// The second int is zeroed so the DBS writes the needed data size into it.
		udf.Buffer.putInt(0);


		shrequest(2, (short) 3, reqpos);

		udf.Buffer.position(reqpos);
		
		int arrlen = udf.Buffer.getInt();

		int datasize = udf.Buffer.getInt();

		// List block: a 4- or 8-byte count, one pointer, and one pointer per argument.
		size = ((UDFParmPassMem.CPlatform == 0) ? 4
				: 8)
				+ UDFParmPassMem.CPointerSz + UDFParmPassMem.CPointerSz
				* arrlen;

		
		final int listpos = shmalloc(size);

		// The data block uses the size reported by the DBS, not the lengths of the Java arrays.
		size = datasize;
		
		final int datapos = shmalloc( size);
		
		int databuf = datapos;

		// The count is written as 4 bytes even when CPlatform gives it an 8-byte slot; pointers
		// start after the full slot.
		udf.Buffer.position(listpos);
		
		udf.Buffer.putInt(arrlen);

		if (UDFParmPassMem.CPlatform == 0) {

			position = listpos + 4;

		} else {

			position = listpos + 8;
		}

		// the argument descriptors of 8 bytes each follow the reply header
		int srcpos = reqpos + 8;

		for (int i = 0; i < arrlen; i++) {


			// A null argument gets a zero pointer and takes no data space. Its descriptor is still
			// skipped, so descriptors stay aligned with their arguments.
			if (dataOffList[i] != null) {

				
				udf.Buffer.position(position);
				 

				if (UDFParmPassMem.CPlatform == 0) {

					udf.Buffer.putInt(databuf);

				} else {

					udf.Buffer.putLong(databuf);
				}

				
				udf.Buffer.position(srcpos);
				udf.Buffer.get(tmp);
				int tmpSize = CalcMoveAmt(tmp, dataOffList[i]);
				
				int rsize = tmpSize;
				
				// Each value starts on an 8-byte boundary: 13 bytes take up 16.
				if (tmpSize % 8 != 0) {
					tmpSize = tmpSize + 8 - (tmpSize % 8);
				}

				
				udf.Buffer.position(databuf);
				 

				// Never copies more than the caller's array holds. The offset still advances by
				// the full rounded amount.
				if (rsize > dataOffList[i].length) {
					rsize = dataOffList[i].length;
				}
				
				udf.Buffer.put(dataOffList[i], 0, rsize);
				
				databuf += tmpSize;

			} else {
				
				udf.Buffer.position(position);
				 
				if (UDFParmPassMem.CPlatform == 0) {
					udf.Buffer.putInt( 0);
				} else {
					udf.Buffer.putLong( 0);

				}
			}

			srcpos += 8;

			position += UDFParmPassMem.CPointerSz;
		}

		shrequest(2, (short) 4, listpos);
		
		// The three blocks are released in reverse order of allocation.
		shfree(datapos);
		shfree(listpos);
		shfree(reqpos);
	}

	/**
	 * FNC Trace Write DL V.
	 *
	 * @param indexUDTId the number of arguments
	 * @param dataOffList the argument data
	 * @param len the argument lengths
	 */
	public void FNC_Trace_Write_DL_V(int indexUDTId, byte[][] dataOffList, int[] len) {
		
		int size1 = 0;
		int position = 0;
		if(udf.getvtype() == 1) {
		FNC_Trace_Write_V(indexUDTId, dataOffList);
		return;
		}
		
		
		size1 = 0;
		// This first pass only checks the total rounded size. It rejects more than 65536 bytes or
		// a negative sum from int overflow, sending nothing.
		for (int i = 0; i < indexUDTId; i++) {
			if (len[i] % 8 != 0) {
				
				size1 = size1  + len[i]+8-(len[i] % 8);
				
			} else {
				size1 += len[i];
				
			}
		}
		

		if(size1 > 65536 || size1 < 0) {
			return;
		}		

		int PSize;

		if (UDFParmPassMem.CPlatform == 0) {
			PSize = 4;
		} else {
			PSize = 8;
		}

		// Request block: a count slot, a pointer to the length array, and one pointer per
		// argument.
		size1 = PSize + UDFParmPassMem.CPointerSz * 2
				+ UDFParmPassMem.CPointerSz * indexUDTId;

		

		position = shmalloc(size1);

		int reqpos = position;

		// The length array holds one 4-byte int per argument.
		size1 = 4 * indexUDTId;

		
		position = shmalloc(size1);

		final int lenbase = position;

		int lenpointer = position;

		if (UDFParmPassMem.CPlatform == 0) {
			
			udf.Buffer.position(reqpos + 4);

			
			udf.Buffer.putInt(lenpointer);

		} else {
			
			
			udf.Buffer.position(reqpos + 8);

			
			udf.Buffer.putLong(lenpointer);

		}

		// The data area is recomputed with the same rounding, each length padded to 8: lengths 3
		// and 8 take 16 bytes.
		size1 = 0;

		for (int i = 0; i < indexUDTId; i++) {
			if (len[i] % 8 != 0) {
				size1 += (len[i] + 8 - (len[i] % 8));
			} else {
				size1 += len[i];
			}

		}
		final int database = shmalloc(size1);

		int tmppos = database;

		
		udf.Buffer.position(reqpos);

		
		udf.Buffer.putInt(indexUDTId);


		int curpos = 0;

		if (UDFParmPassMem.CPlatform == 0) {
			curpos = reqpos + 4 + UDFParmPassMem.CPointerSz;
		} else {
			curpos = reqpos + 8 + UDFParmPassMem.CPointerSz;
		}

		// The length is written for every argument, including null ones, so the DBS sees the
		// caller's len for each slot.
		for (int i = 0; i < indexUDTId; i++) {

			if (dataOffList[i] != null) {

				udf.Buffer.position(curpos);

				if (UDFParmPassMem.CPlatform == 0) {

					
					udf.Buffer.putInt(tmppos);

				} else {

					udf.Buffer.putLong(tmppos);
				}

				int tmpSize;
				
				if (len[i] % 8 == 0) {
					tmpSize = len[i];
				} else {
					tmpSize = len[i] + 8 - (len[i] % 8);
				}

				
				udf.Buffer.position(tmppos);

				
				// Exactly len[i] bytes are copied, so each array must hold at least that many.
				udf.Buffer.put(dataOffList[i], 0, len[i]);

				
				udf.Buffer.position(lenpointer);

				
				udf.Buffer.putInt(len[i]);

				tmppos = tmppos + tmpSize;

			} else {

				
				udf.Buffer.position(curpos);

				if (UDFParmPassMem.CPlatform == 0) {

					
					udf.Buffer.putInt(0);

				} else {

					
					udf.Buffer.putLong(0x0);
				}

				
				udf.Buffer.position(lenpointer);

				
				udf.Buffer.putInt(len[i]);
			}

			curpos = curpos + UDFParmPassMem.CPointerSz;

			lenpointer = lenpointer + 4;

		}

		shrequest(2, (short) 13, reqpos);

		shfree(database);

		shfree(lenbase);
		
		shfree(reqpos);
		
	}

	/**
	 * FNC DefMem V.
	 *
	 * @param len the len
	 * @return the int
	 */
	public int FNC_DefMem_V(int len) {

		int extraSpacePos = 0;
		int iterimPos =0;
		

		if(FNCAssert(1, 1, 7)) {

			ForcedError(new String("Context.initCtx").getBytes());
			
			if (udf.getReqErrorCode() != 0) {
				return 0;
			}		
			
		}
		
		
		// Lengths above 64000 or below zero are refused.
		if (len > 64000 || len < 0) {

			return 0;
		}

		extraSpacePos = udf.getFncCtxOffset();
		
		// The context block keeps its maximum size at offset 8 + CPointerSz. The new length may
		// not exceed it and is then written to the same place.
		udf.Buffer.position(extraSpacePos + 8 + UDFParmPassMem.CPointerSz);

		final int check = udf.Buffer.getInt();

		if (len > check) {
			
			return 0;
		}

		udf.Buffer.position(extraSpacePos + 8 + UDFParmPassMem.CPointerSz);

		udf.Buffer.putInt(len);

		final int objectaddr[] = new int[2];

		
		final int[] interim = udf.getInterim();
		
		iterimPos = interim[0];
		
		udf.Buffer.position(iterimPos);
		
		// A new Java array is all zeros, so this clears the first len bytes of the interim area.
		final byte[] byteArr = new byte[len];
		
		udf.Buffer.put(byteArr);
		
		log.debug("JFNC_DefMem : ");
		log.debug("iterim[0] = {}", interim[0]);
		log.debug("iterim1len = {}", len);
		
		return iterimPos;

	}
	
	/**
	 * FNC Get aggr ddl ctx size V.
	 *
	 * @return the int
	 */
	public int FNC_GetAggrDDLCtxSize_V() {

		int aggrDDLCtxSize = 0;

		int extraSpacePos = 0;

		
		if(FNCAssert(1, 1, 7)) {

			ForcedError(new String("Context.initCtx").getBytes());
			
			if (udf.getReqErrorCode() != 0) {
				return 0;
			}		
			
		}
		
		
		extraSpacePos = udf.getFncCtxOffset();
		
		udf.Buffer.position(extraSpacePos + 8 + UDFParmPassMem.CPointerSz);

		aggrDDLCtxSize = udf.Buffer.getInt();

		
		return aggrDDLCtxSize;
	}	

	/**
	 * This function returns the length of the LOB.
	 *
	 * @param locator the locator
	 * @return the long
	 */
	public long FNC_GetLobLength_V(int locator) {

		final int position;

		// CPlatform 2 puts the length at offset 8 as a long; the others put it at offset 4 as an
		// int.
		if (UDFParmPassMem.CPlatform == 2) {
			position = shmalloc(8 + UDFParmPassMem.CLongSz);
		} else {
			position = shmalloc(4 + UDFParmPassMem.CLongSz);
		}

		udf.Buffer.position(position);

		udf.Buffer.putInt(locator);

		shrequest(3, (short) 1, position);

		final long length;

		if (UDFParmPassMem.CPlatform == 2) {

			udf.Buffer.position(position + 8);

			length = udf.Buffer.getLong();

		} else {

			udf.Buffer.position(position + 4);

			length = udf.Buffer.getInt();
		}

		log.debug("JFNC_GetLobLength : locator = {}", locator);
		log.debug("JFNC_GetLobLength : lob len = {}", length);

		shfree(position);

		return length;
	}

	/**
	 * This function opens the LOB for reading.
	 *
	 * @param locator the locator
	 * @param ctxId the ctx id
	 * @param offset the offset
	 * @param count the count
	 * @return the long
	 */
	public long FNC_LobOpen_V(int locator, int[] ctxId, long offset, long count) {

		final int position = shmalloc(8 + UDFParmPassMem.CLongSz * 3);

		udf.Buffer.position(position);

		udf.Buffer.putInt(locator);

		udf.Buffer.position(position + 8);

		if (UDFParmPassMem.CPlatform == 2) {
			udf.Buffer.putLong(offset);
			udf.Buffer.putLong(count);
		} else {
			// On the other platforms offset and count are narrowed to int, so values above
			// Integer.MAX_VALUE wrap.
			udf.Buffer.putInt((int) offset);
			udf.Buffer.putInt((int) count);
		}

		shrequest(3, (short) 2, position);

		final long length;

		udf.Buffer.position(position + 4);
		
		ctxId[0] = udf.Buffer.getInt();

		udf.Buffer.position(position + 8 + UDFParmPassMem.CLongSz * 2);

		if (UDFParmPassMem.CPlatform == 2) {
			length = udf.Buffer.getLong();
		} else {
			length = udf.Buffer.getInt();
		}

		log.debug("JFNC_LobOpen : locator = {}", locator);
		log.debug("JFNC_LobOpen : ctxid   = {}", ctxId[0]);
		log.debug("JFNC_LobOpen : lob len = {}", length);

		shfree(position);

		return length;
	}
	/**
	 * This function sets the internal value of an input.
	 *
	 * @param inpID the inp id
	 * @param byteArr the byte arr
	 * @param byteArrSize the byte arr size
	 */
	
	public void FNC_SetInternalValue_V(int inpID, byte[] byteArr, int byteArrSize) {

		int GIVreq;

		// 20 bytes is enough for int, int, long and int.
		int reqpos1 = shmalloc(20);

		int reqpos2 = shmalloc(byteArrSize);


		
		udf.Buffer.position(reqpos1);

		GIVreq = inpID;

		
		udf.Buffer.putInt(GIVreq);

		udf.Buffer.putInt(0);

		
		udf.Buffer.putLong(reqpos2);

		
		udf.Buffer.putInt(byteArrSize);

		
		udf.Buffer.position(reqpos2);

		
		// The whole array is copied even if it is longer than byteArrSize. byteArrSize sets only
		// the block size and the length sent.
		udf.Buffer.put(byteArr);

		shrequest(4, (short) 10, reqpos1);

		shfree(reqpos2);

		shfree(reqpos1);
	}
	/**
	 * This function sets the distinct value of an input.
	 *
	 * @param inpID the inp id
	 * @param byteArr the byte arr
	 * @param byteArrSize the byte arr size
	 */
	public void FNC_SetDistinctValue_V(int inpID, byte[] byteArr, int byteArrSize) {

		int GIVreq;

		int reqpos1 = shmalloc(20);

		int reqpos2 = shmalloc(byteArrSize);


		udf.Buffer.position(reqpos1);

		GIVreq = inpID;

		udf.Buffer.putInt(GIVreq);

		udf.Buffer.putInt(0);

		udf.Buffer.putLong(reqpos2);

		udf.Buffer.putInt(byteArrSize);

		udf.Buffer.position(reqpos2);

		udf.Buffer.put(byteArr);

		shrequest(4, (short) 2, reqpos1);

		shfree(reqpos2);

		shfree(reqpos1);
	}
	/**
	 * This function gets the distinct value of an input.
	 *
	 * @param inpID the inp id
	 * @param outDataOff the out data off
	 * @param reqlentmp the reqlentmp
	 * @param actualLen the actual len
	 */
	public void FNC_GetDistinctValue_V(int inpID, Object[] outDataOff, int reqlentmp, int[] actualLen) {
		
		byte[] data = null;
		int GIVreq;

		int reqpos1 = shmalloc(24);

		int reqpos2 = shmalloc (reqlentmp);


		udf.Buffer.position(reqpos1);


		GIVreq = inpID;
		udf.Buffer.putInt(GIVreq);
		udf.Buffer.putInt(0);
		udf.Buffer.putLong(reqpos2);
		udf.Buffer.putInt(reqlentmp);
		udf.Buffer.putInt(0);


		shrequest(4, (short) 1, reqpos1);

		udf.Buffer.position(reqpos1 + 20);
		actualLen[0] = udf.Buffer.getInt();

		
		
		// The returned array follows the length the DBS reports, not reqlentmp. A reply longer
		// than the buffer would read past the value block.
		data = new byte[actualLen[0]];

		udf.Buffer.position(reqpos2);
		udf.Buffer.get(data);
		
		outDataOff[0] = data;
	
		shfree(reqpos2);
		shfree(reqpos1);
	}		
	
	/**
	 * This function gets the internal value of an input.
	 *
	 * @param inpID the inp id
	 * @param outDataOff the out data off
	 * @param reqlentmp the reqlentmp
	 * @param actualLen the actual len
	 */
	public void FNC_GetInternalValue_V(int inpID, Object[] outDataOff, int reqlentmp, int[] actualLen) {
		
		byte[] data = null;
		int GIVreq;

		int reqpos1 = shmalloc(24);

		int reqpos2 = shmalloc (reqlentmp);


		udf.Buffer.position(reqpos1);


		GIVreq = inpID;
		udf.Buffer.putInt(GIVreq);
		udf.Buffer.putInt(0);
		udf.Buffer.putLong(reqpos2);
		udf.Buffer.putInt(reqlentmp);
		udf.Buffer.putInt(0);


		shrequest(4, (short) 9, reqpos1);

		udf.Buffer.position(reqpos1 + 20);
		actualLen[0] = udf.Buffer.getInt();

		data = new byte[actualLen[0]];
		
		udf.Buffer.position(reqpos2);
		udf.Buffer.get(data);
		
		outDataOff[0] = data;
		
		shfree(reqpos2);
		shfree(reqpos1);
	}
	
	/**
	 * This function returns UDT information.
	 *
	 * @param udtInfoE the udt info e
	 * @param udtTypeFlag the udt type flag
	 * @return the object[]
	 */
	public Object[] FNC_GetUDTInfo_V(final short[] udtInfoE, int udtTypeFlag) {
		
		int udtreqpos = shmalloc(32);
		
		int udtrespos3 = shmalloc(1);
		int udtrespos1 = shmalloc(256);
		int udtrespos2 = shmalloc(8);
		
		udf.Buffer.position(udtreqpos);
		udf.Buffer.putShort(udtInfoE[0]);
		udf.Buffer.putShort(udtInfoE[1]);
		udf.Buffer.putInt(0);
		udf.Buffer.putLong(udtrespos3);
		udf.Buffer.putLong(udtrespos1);
		udf.Buffer.putLong(udtrespos2);
		
		shrequest(4, (short) 62, udtreqpos);
		
		final Object[] result = new Object[3];
		
		udf.Buffer.position(udtrespos3);
		result[0] = UDTKind.valueOf(udf.Buffer.get());
		
		udf.Buffer.position(udtrespos1);
		final byte[] udtNameBystr = new byte[256];
		udf.Buffer.get(udtNameBystr, 0, 256);
		result[1] = udtNameBystr;
		
		udf.Buffer.position(udtrespos2);
		final byte[] udtAttrBystr = new byte[8];
		udf.Buffer.get(udtAttrBystr, 0, 8);
		result[2] = udtAttrBystr;
		
		shfree(udtrespos3);
		shfree(udtrespos1);
		shfree(udtrespos2);
		shfree(udtreqpos);
		
		return result;
		
	}
	
	/**
	 * This function returns the number of attributes of an internal representation of SDT type.
	 *
	 * @param structInpID the struct inp id
	 * @param nresult the nresult
	 */
	
	public void FNC_GetStructuredAttributeCount_V(int structInpID, int[] nresult) {
		
		int GIVreq;

		int reqpos1 = shmalloc(8);
		
		
		udf.Buffer.position(reqpos1);

		
		GIVreq = structInpID;

		udf.Buffer.putInt(GIVreq);
		
		udf.Buffer.putInt(0);

		shrequest(4, (short) 14,  reqpos1);
		
		// The attribute count is returned in the second int of the request block.
		udf.Buffer.position(reqpos1 + 4);
		
		nresult[0] = udf.Buffer.getInt();
		
		shfree (reqpos1);
		
	}

	/**
	 * This Function returns the Lob Attributes of an Internal Representation of SDT type by Ndx.
	 *
	 * @param structInpID the struct inp id
	 * @param attrndx the attrndx
	 * @param lobID the lob id
	 * @param lobLen the lob len
	 */
	
	public void FNC_GetStructuredInputLobAttributeByNdx_V(int structInpID, int attrndx, int[] lobID, int[] lobLen) {
		
		int GIVreq;

		int reqpos1 = shmalloc(4 * 4);
		
		
		udf.Buffer.position(reqpos1);
		
		GIVreq = structInpID;


		udf.Buffer.putInt(GIVreq);
		
		udf.Buffer.putInt(attrndx);

		udf.Buffer.putInt(0);

		
		udf.Buffer.putInt(0);

		shrequest(4, (short) 18,  reqpos1);
		
		
		// The reply puts the LOB id and length in the third and fourth ints.
		udf.Buffer.position(reqpos1 + 8);
		lobID[0] = udf.Buffer.getInt();
		
		lobLen[0] = udf.Buffer.getInt();

		
		shfree (reqpos1);
		
	}

	/**
	 * This Function returns the result Lob Attribute of an Internal Representation of SDT type by Ndx.
	 *
	 * @param structInpID the struct inp id
	 * @param attrndx the attrndx
	 * @param lobID the lob id
	 */
	
	public void FNC_GetStructuredResultLobAttributeByNdx_V(int structInpID, int attrndx, int[] lobID) {
		
		int GIVreq;

		// 12 bytes are requested but four ints are written; shmalloc rounding makes room for the
		// fourth.
		int reqpos1 = shmalloc(3 * 4);
		
		
		udf.Buffer.position(reqpos1);
		
		GIVreq = structInpID;


		udf.Buffer.putInt(GIVreq);
		
		udf.Buffer.putInt(attrndx);

		udf.Buffer.putInt(0);

		
		udf.Buffer.putInt(0);

		shrequest(4, (short) 19,  reqpos1);
		
		
		udf.Buffer.position(reqpos1 + 8);
		lobID[0] = udf.Buffer.getInt();
		
		shfree (reqpos1);
		
	}
	
	/**
	 * This function returns the information about the specified Structured UDT (SDT) attribute (parameter), which can be a structured type.
	 *
	 * @param structAttrInpID the struct attr inp id
	 * @param attrNdx the attr ndx
	 * @param structAttrinpBuflen the struct attrinp buflen
	 * @param outDataOff the out data off
	 */
	
	public void FNC_GetStructuredAttributeInfo_EON_V(int structAttrInpID, int attrNdx, int structAttrinpBuflen, Object[] outDataOff) {
		
		byte[] data = null;
		int GIVreq;

		int reqpos1 = shmalloc(24);

		int reqpos2 = shmalloc (structAttrinpBuflen);


		udf.Buffer.position(reqpos1);


		GIVreq = structAttrInpID;
		udf.Buffer.putInt(GIVreq);
		udf.Buffer.putInt(attrNdx);
		udf.Buffer.putInt(structAttrinpBuflen);
		udf.Buffer.putInt(0);
		udf.Buffer.putLong(reqpos2);


		shrequest(4, (short) 31, reqpos1);

		
		data = new byte[structAttrinpBuflen];

		udf.Buffer.position(reqpos2);
		udf.Buffer.get(data);
		
		outDataOff[0] = data;
	
		shfree(reqpos2);
		shfree(reqpos1);
	}


	/**
	 * This Function returns the Value of an Attribute from an Internal Representation of SDT type.
	 *
	 * @param structInpID the struct inp id
	 * @param attrNdx the attr ndx
	 * @param outDataOff the out data off
	 * @param structAttrinpBuflen the struct attrinp buflen
	 * @param attrEvlType the attr evl type
	 * @param attrValLen the attr val len
	 */
	
	
	public void FNCGetStructuredAttributeByNdx_V(int structInpID, int attrNdx, Object[] outDataOff, int structAttrinpBuflen, int[] attrEvlType, int[] attrValLen) {
		
		byte[] data = null;
		
		int reqpos1 = shmalloc(32);

		int reqpos2 = shmalloc (structAttrinpBuflen);

		udf.Buffer.position(reqpos1);

		udf.Buffer.putInt(structInpID);
		
		udf.Buffer.putInt(attrNdx);
		udf.Buffer.putLong(reqpos2);
		udf.Buffer.putInt(structAttrinpBuflen);
		udf.Buffer.putInt(0);
		udf.Buffer.putInt(0);


		shrequest(4, (short) 16, reqpos1);


		// skip the request fields up to the reply values
		udf.Buffer.position(reqpos1);
		udf.Buffer.getInt();
		udf.Buffer.getInt();
		udf.Buffer.getLong();
		udf.Buffer.getInt();
		
		attrEvlType[0] = udf.Buffer.getInt();
		
		attrValLen[0] = udf.Buffer.getInt();
		
		// The array size comes from the reported length, not from structAttrinpBuflen.
		data = new byte[attrValLen[0]];

		udf.Buffer.position(reqpos2);
		udf.Buffer.get(data);
		
		outDataOff[0] = data;
	
		shfree(reqpos2);
		shfree(reqpos1);
	}

	/**
	 * This Function Sets the Value of an Attribute of an Internal Representation of SDT type.
	 *
	 * @param structInpID the struct inp id
	 * @param attrNdx the attr ndx
	 * @param outDataOff the out data off
	 * @param attrEvlType the attr evl type
	 * @param attrvallen the attrvallen
	 */
	
	
	public void FNCSetStructuredAttributeByNdx_V(int structInpID, int attrNdx, byte[] outDataOff, int attrEvlType, int attrvallen) {
		
		int reqpos1 = shmalloc(4 + 4 + 8 + 4 + 4);

		int reqpos2 = shmalloc (attrvallen);


		udf.Buffer.position(reqpos1);

		udf.Buffer.putInt(structInpID);
		
		udf.Buffer.putInt(attrNdx);

		udf.Buffer.putLong(reqpos2);
		
		udf.Buffer.putInt(attrEvlType);

		udf.Buffer.putInt(attrvallen);

		udf.Buffer.position(reqpos2);

		
		udf.Buffer.put(outDataOff);

		shrequest(4, (short) 17, reqpos1);

		shfree(reqpos2);

		shfree(reqpos1);
	}	

	/**
	 * This function allows reading all or part of the LOB data.
	 *
	 * @param ctxId the ctx id
	 * @param out the out
	 * @param off the off
	 * @param reqLen the req len
	 * @param actualLen the actual len
	 * @return the int
	 */
	public int FNC_LobRead_V(int ctxId, byte[] out, int off, long reqLen, long[] actualLen) {

		int retval = 0;

		final int position;

		// Request layout differs by CPlatform: the sizes and field widths of the pointer and
		// length slots change. All offsets below follow the same three cases.
		if (UDFParmPassMem.CPlatform == 0) {
			position = shmalloc(20);
		} else if (UDFParmPassMem.CPlatform == 1) {
			position = shmalloc(32);
		} else {
			position = shmalloc(40);
		}

		udf.Buffer.position(position);

		udf.Buffer.putInt(ctxId);

		long dataleft = reqLen;

		int outoff = off;

		int readlen;

		// The chunk size is limited by free space before the data block is allocated, so the data
		// block uses all of it.
		int reqlentmp = shmavail((int)reqLen);

		int param = shmalloc(reqlentmp);

		if (UDFParmPassMem.CPlatform == 0) {

			udf.Buffer.position(position + 4);

			udf.Buffer.putInt(param);

			udf.Buffer.putInt(reqlentmp);

		} else if (UDFParmPassMem.CPlatform == 1) {

			udf.Buffer.position(position + 8);

			udf.Buffer.putLong(param);

			udf.Buffer.putInt(reqlentmp);

		} else {

			udf.Buffer.position(position + 8);

			udf.Buffer.putLong(param);

			udf.Buffer.putLong(reqlentmp);
		}

		actualLen[0] = 0;

		while (dataleft > 0 && retval == 0) {

			shrequest(3, (short) 3, position);

			if (UDFParmPassMem.CPlatform == 0) {
				udf.Buffer.position(position + 4
						+ UDFParmPassMem.CPointerSz + UDFParmPassMem.CLongSz * 2);
			} else {
				udf.Buffer.position(position + 8
						+ UDFParmPassMem.CPointerSz + UDFParmPassMem.CLongSz * 2);
			}

			// The status follows the pointer and two length slots.
			retval = udf.Buffer.getInt();

			if (retval == 0) {

				if (UDFParmPassMem.CPlatform == 0) {

					udf.Buffer.position(position + 4
							+ UDFParmPassMem.CPointerSz + UDFParmPassMem.CLongSz);

					readlen = udf.Buffer.getInt();

				} else if (UDFParmPassMem.CPlatform == 1) {

					udf.Buffer.position(position + 8
							+ UDFParmPassMem.CPointerSz + UDFParmPassMem.CLongSz);

					readlen = udf.Buffer.getInt();

				} else {

					udf.Buffer.position(position + 8 + UDFParmPassMem.CPointerSz + UDFParmPassMem.CLongSz);

					readlen = (int) udf.Buffer.getLong();

				}

				udf.Buffer.position(param);
				udf.Buffer.get(out, outoff, readlen);
				outoff += readlen;
				dataleft -= readlen;
				actualLen[0] += readlen;

				// A short read means the LOB ended, so the loop stops even though reqLen is not
				// reached.
				if (readlen < reqlentmp) {
					break;
				}

				// The last chunk asks only for the bytes still wanted. For example, reqLen 100
				// with chunks of 64 asks for 36 the second time.
				if (dataleft < reqlentmp) {

					/* more data left, but less than one request size */
					reqlentmp = (int) dataleft;

					if (UDFParmPassMem.CPlatform == 0) {

						udf.Buffer.position(position + 4 + UDFParmPassMem.CPointerSz);

						udf.Buffer.putInt(reqlentmp);
					} else if (UDFParmPassMem.CPlatform == 1) {

						udf.Buffer.position(position + 8 + UDFParmPassMem.CPointerSz);

						udf.Buffer.putInt(reqlentmp);
					} else {

						udf.Buffer.position(position + 8 + 8);

						udf.Buffer.putLong(reqlentmp);
					}
				}
			}
		} // while

		log.debug("JFNC_LobRead : ctxid   = {}", ctxId);
		log.debug("JFNC_LobRead : req len = {}", dataleft);
		log.debug("JFNC_LobRead : act len = {}", actualLen[0]);

		shfree(param);
		shfree(position);

		return retval;
	}

	/**
	 * This function closes the LOB.
	 *
	 * @param ctxId the ctx id
	 */
	public void FNC_LobClose_V(int ctxId) {
		
		final int position = shmalloc(4);

		udf.Buffer.position(position);

		udf.Buffer.putInt(ctxId);

		shrequest(3, (short) 4, position);

		shfree(position);

	}

	/**
	 * This function appends data to the LOB.
	 *
	 * @param inpID the inp id
	 * @param out the out
	 * @param reqLen the req len
	 * @param actLen the act len
	 * @return the int
	 */
	public int FNC_LobAppend_V(int inpID, byte[] out, long reqLen, long[] actLen) {
		
		int retval = 0;

		final int position;

		if (UDFParmPassMem.CPlatform == 0) {
			position = shmalloc(20);
		} else if (UDFParmPassMem.CPlatform == 1) {
			position = shmalloc(32);
		} else {
			position = shmalloc(40);
		}

		udf.Buffer.position(position);

		udf.Buffer.putInt(inpID);

		int reqlentmp = shmavail((int)reqLen);

		int param = shmalloc(reqlentmp);

		if (UDFParmPassMem.CPlatform == 0) {

			udf.Buffer.position(position + 4);

			udf.Buffer.putInt(param);

		} else {

			udf.Buffer.position(position + 8 );
			
			udf.Buffer.putLong(param);
		}

		actLen[0] = 0;

		int outoff = 0;

		long dataleft = reqLen;

		int tmpreqlen;

		int writelen;
		
		while (dataleft > 0 && retval == 0) {

			// Narrowing is harmless here because the value is capped by reqlentmp just below.
			tmpreqlen = (int) dataleft;

			if (tmpreqlen > reqlentmp) {

				tmpreqlen = reqlentmp;

			}

			if (UDFParmPassMem.CPlatform == 0) {

				udf.Buffer.position(position + 4
						+ UDFParmPassMem.CPointerSz);

				udf.Buffer.putInt(tmpreqlen);

			} else if (UDFParmPassMem.CPlatform == 1) {

				udf.Buffer.position(position + 8
						+ UDFParmPassMem.CPointerSz);

				udf.Buffer.putInt(tmpreqlen);

			} else {
				
				udf.Buffer.position(position + 8
						+ UDFParmPassMem.CPointerSz);

				udf.Buffer.putLong(tmpreqlen);
			}

			udf.Buffer.position(param);

			udf.Buffer.put(out, outoff, tmpreqlen);

			
			outoff += tmpreqlen;
			// dataleft drops by the bytes sent, not by the bytes the DBS reports written.
			dataleft -= (long) tmpreqlen;

			shrequest(3, (short) 5, position);

			if (UDFParmPassMem.CPlatform == 0) {

				udf.Buffer.position(position + 4
						+ UDFParmPassMem.CPointerSz + UDFParmPassMem.CLongSz
						* 2);

			} else {
				udf.Buffer.position(position + 8
						+ UDFParmPassMem.CPointerSz + UDFParmPassMem.CLongSz
						* 2);
			}

			
			retval = udf.Buffer.getInt();

			if (UDFParmPassMem.CPlatform == 0) {

				udf.Buffer.position(position + 4
						+ UDFParmPassMem.CPointerSz + UDFParmPassMem.CLongSz);

				writelen = udf.Buffer.getInt();

			} else if (UDFParmPassMem.CPlatform == 1) {
				
				udf.Buffer.position(position + 8
						+ UDFParmPassMem.CPointerSz + UDFParmPassMem.CLongSz);

				writelen = udf.Buffer.getInt();

			} else {

				udf.Buffer.position(position + 8 + UDFParmPassMem.CPointerSz
						+ UDFParmPassMem.CLongSz);

				writelen = (int) udf.Buffer.getLong();
			}

			actLen[0] += writelen;

		} // while


		log.debug("JFNC_LobRead : locator = {}", inpID);
		log.debug("JFNC_LobRead : req len = {}", dataleft);
		log.debug("JFNC_LobRead : act len = {}", actLen[0]);

		shfree(param);
		shfree(position);
		return retval;
	}

	/**
	 * This function copies one LOB into another.
	 *
	 * @param inpID the destination
	 * @param inpID1 the source
	 * @return the int
	 */
	public int FNC_LobCopy_V(int inpID, int inpID1) {
		
		int result = 0;

		int params[] = new int[3];

		int position = shmalloc(params.length * 4);

		udf.Buffer.position(position);

		udf.Buffer.putInt(inpID);
		udf.Buffer.putInt(inpID1);

		shrequest(3, (short) 6, position);

		udf.Buffer.position(position + 2 * 4);

		params[2] = udf.Buffer.getInt();

		result = params[2];

		log.debug("JFNC_LobCopy : dest =  {}    source = {}", inpID, inpID1);
		log.debug("JFNC_LobCopy : retval = {}", result);

		shfree(position);

		return result;

	}

	/**
	 * This function handles a JSP LOB output parameter.
	 *
	 * @param ctxId the ctx id
	 * @param inpID the inp id
	 * @return the int
	 */
	public int FNC_JSPLobOutPara_V(int ctxId, int[] inpID) {
		
		int results = 0;

		int params[] = new int[3];

		int position = shmalloc(params.length * 4);

		udf.Buffer.position(position);

		udf.Buffer.putInt(ctxId);

		shrequest(3, (short) 7, position);

		udf.Buffer.position(position + 4);

		params[1] = udf.Buffer.getInt();

		inpID[0] = params[1];

		params[2] = udf.Buffer.getInt();

		results = params[2];


		shfree(position);

		return results;

	}

	/**
	 * This function converts a LOB locator into a reference.
	 *
	 * @param ctxId the ctx id
	 * @return the byte[]
	 */
	public byte[] FNC_LobLoc2Ref_V(int ctxId) {
		
		int size = 64;

		byte[] out = new byte[size];

		int position = shmalloc(4 + 64);

		udf.Buffer.position(position);

		udf.Buffer.putInt(ctxId);

		shrequest(3, (short) 9, position);

		udf.Buffer.position(position + 4);

		udf.Buffer.get(out);


		shfree(position);

		return out;
	}

	
	/**
	 * This function converts a LOB reference into a locator.
	 *
	 * @param in the in
	 * @return the int
	 */
	public int FNC_LobRef2Loc_V(byte[] in) {
		
		int result = 0;

		int position = shmalloc(4 + 64);

		udf.Buffer.position(position + 4);

		udf.Buffer.put(in);

		shrequest(3, (short) 10, position);

		udf.Buffer.position(position);

		result = udf.Buffer.getInt();


		shfree(position);

		return result;

	}


	/**
	 * Method will invoke FNC_GetPhase.
	 *
	 * @param phase the phase
	 * @return the int
	 */
	public int FNC_GetPhase_V(int[] phase) {

		final int[] buffer = new int[15];

		final int offset = udf.getFNCTblSrvWithGetPhase(buffer, udf.getAuxDataOffset());

		phase[0] = buffer[1];

		byte getphase = ((byte) buffer[14]);
		
		if (getphase == 0) {
			getphase = 1;
		} else {
			if (getphase == 2) {
				
				ForcedError(new String("Tbl.getPhase").getBytes());
				
				if (udf.getReqErrorCode() != 0) {
					return -1;
				}
			}
		}

		
		// The call kind is written back so that later calls can detect a mix of the two phase
		// calls.
		udf.putAuxDataOffsetByte(getphase, offset);

		if (log.isDebugEnabled()) {
			log.debug(MessageFormat.format(
					"Mode = {0}  Phase = {1} GetPhase = {2} GetPhaseOffset = {3}",
					buffer[0], buffer[1], buffer[14], offset));
		}

		return buffer[0];

	}

	/**
	 * Method will invoke FNC_GetPhaseEx
	 *
	 * @param phase the phase
	 * @param spec the spec
	 * @return the int
	 */
	public int FNC_GetPhaseEx_V(int[] phase, int spec) {

		final int[] buffer = new int[15];
		final int result;

		if (udf.getEVLOpnFrameOp_udftype() != UdfType.MgcTTUDFTblFnc) {

			ForcedError(new String("Tbl.getPhaseEx").getBytes());
			
			if (udf.getReqErrorCode() != 0) {
				return -1;
			}
			
		}

		if (spec > 5 || spec < 0) {
			
			ForcedError(new String("Tbl.getPhaseEx").getBytes());
			
			if (udf.getReqErrorCode() != 0) {
				return -1;
			}
		}

		udf.getFNCTblSrvWithGetPhase(buffer, udf.getAuxDataOffset());

		byte getphase = ((byte) buffer[14]);
		
		// Marks use of GetPhaseEx. Unlike FNC_GetPhase_V, this value is never written back.
		if (getphase == 0) {
			getphase = 2;
		} else {
			if (getphase == 1) {				
				ForcedError(new String("Tbl.getPhaseEx").getBytes());
				
				if (udf.getReqErrorCode() != 0) {
					return -1;
				}
			}
		}

		if (spec == 0) {
			result = buffer[0];
			phase[0] = buffer[1];

		} else {

			int size = 8 + UDFParmPassMem.CPointerSz;

			int position = shmalloc(size);

			udf.Buffer.position(position);

			udf.Buffer.putInt(spec);

			shrequest(2, (short) 26, position);

			if (udf.getReqErrorCode() != 0) {

				result = -1;

			} else {

				udf.Buffer.position(position);

				phase[0] = udf.Buffer.getInt();


				udf.Buffer.position(position + 4);

				result = udf.Buffer.getInt();

			}

			log.debug("Mode =  {}   Phase = {}", result, phase[0]);

			shfree(position);
		}

		return result;

	}

	/**
	 * Method will invoke FNC_TblControl.
	 *
	 * @return the int
	 */
	public int FNC_TblControl_V() {


		if (udf.getEVLOpnFrameOp_udftype() != UdfType.MgcTTUDFTblFnc) {

			ForcedError(new String("Tbl.control").getBytes());
			
			if (udf.getReqErrorCode() != 0) {
				return -1;
			}
		}

		int len = shmalloc(8 + UDFParmPassMem.CPointerSz);

		shrequest(2, (short) 5, len);

		int result;
		if (udf.getReqErrorCode() != 0) {
			result = -1;
		} else {

			udf.Buffer.position(len + 4);

			result = udf.Buffer.getInt();

		}

		log.debug("retval = {}", result);

		shfree(len);

		return result;

	}

	/**
	 * Method will invoke FNC_TblAllocCtrlCtx.
	 *
	 * @param nCtx the n ctx
	 * @return the int
	 */
	public int FNC_TblAllocCtrlCtx_V(int nCtx) {
		
		final int[] buffer = new int[14];
		
		if (udf.getEVLOpnFrameOp_udftype() != UdfType.MgcTTUDFTblFnc) {

			ForcedError(new String("Tbl.setCtrlCtx").getBytes());
			
			if (udf.getReqErrorCode() != 0) {
				return 0;
			}
		}

		// Entry 6 of the table context holds the control context. A nonzero value means it already
		// exists and returns 0 without a request.
		udf.getFNCTblSrvCtx(buffer, udf.getAuxDataOffset());

		if (buffer[6] != 0) {
			return 0;
		}

		int len = shmalloc(8 + UDFParmPassMem.CPointerSz);

		udf.Buffer.position(len);

		udf.Buffer.putInt(nCtx);

		shrequest(2, (short) 6, len);

		if (udf.getReqErrorCode() != 0) {
			return 0;
		}

		// The context block is reread because the DBS filled it during the request.
		udf.getFNCTblSrvCtx(buffer, udf.getAuxDataOffset());

		return buffer[6];

	}

	/**
	 * Method will invoke FNC_getCtrlCtx
	 *
	 * @return the int
	 */
	public int FNC_TblGetCtrlCtx_V() {
		
		final int[] buffer = new int[14];

		if (FNCAssert(1, 4, 6)) {
			
			ForcedError(new String("Tbl.getCtrlCtx").getBytes());
			
			if (udf.getReqErrorCode() != 0) {
				return 0;
			}
		}

		udf.getFNCTblSrvCtx(buffer, udf.getAuxDataOffset());

		// Entries 0 and 1 must show the state that permits reading the control context, or a
		// forced error is raised.
		if (buffer[0] != 2 || buffer[1] == 20) {
				
			ForcedError(new String("Tbl.getCtrlCtx").getBytes());
			
			if (udf.getReqErrorCode() != 0) {
				return 0;
			}
		}

		return buffer[6];

	}

	/**
	 * Method will invoke FNC_allocCtx
	 *
	 * @param nCtx the n ctx
	 * @return the int
	 */
	public int FNC_TblAllocCtx_V(int nCtx) {
		
		final int[] buffer = new int[14];

		if (FNCAssert(1, 4, 6)) {
			
			ForcedError(new String("Tbl.allocCtx").getBytes());
			
			if (udf.getReqErrorCode() != 0) {
				return 0;
			}
		}

		udf.getFNCTblSrvCtx(buffer, udf.getAuxDataOffset());

		// Entry 8 is the context object. An existing one is not reallocated.
		if (buffer[8] != 0) {
			return 0;
		}

		int len = shmalloc(8 + UDFParmPassMem.CPointerSz);

		udf.Buffer.position(len);

		udf.Buffer.putInt(nCtx);

		shrequest(2, (short) 7, len);

		if (udf.getReqErrorCode() != 0) {
			return 0;
		}

		udf.getFNCTblSrvCtx(buffer, udf.getAuxDataOffset());

		return buffer[8];

	}

	/**
	 * Method will invoke FNC_getCtx.
	 *
	 * @return the int
	 */
	public int FNC_TblGetCtx_V() {
		
		final int[] buffer = new int[14];

		if (FNCAssert(1, 4, 6)) {
			
			ForcedError(new String("Tbl.getCtxObject").getBytes());
			
			if (udf.getReqErrorCode() != 0) {
				return 0;
			}
		}

		udf.getFNCTblSrvCtx(buffer, udf.getAuxDataOffset());
		
		return buffer[8];

	}

	/**
	 * Method will invoke FNC_GetCtxSize
	 *
	 * @return the int
	 */
	public int FNC_TblGetCtxSize_V() {
		
		final int[] buffer = new int[14];

		if (FNCAssert(1, 4, 6)) {
			
			ForcedError(new String("Tbl.getCtxObjectSize").getBytes());
			
			if (udf.getReqErrorCode() != 0) {
				return 0;
			}
		}

		udf.getFNCTblSrvCtx(buffer, udf.getAuxDataOffset());
		
		return buffer[7];

	}

	/**
	 * Method will invoke FNC_OptOut
	 *
	 * @return the int
	 */
	public int FNC_TblOptOut_V() {
		
		if (FNCAssert(1, 4, 6)) {
			
			ForcedError(new String("Tbl.optOut").getBytes());
			
			if (udf.getReqErrorCode() != 0) {
				return -1;
			}
		}

		int len = shmalloc(8 + UDFParmPassMem.CPointerSz);

		shrequest(2, (short) 8, len);

		int result;
		if (udf.getReqErrorCode() != 0) {
			result = -1;
		} else {

			udf.Buffer.position(len + 4);

			result = udf.Buffer.getInt();

		}

		shfree(len);

		return result;
	}

	/**
	 * Method will invoke FNC_Abort.
	 *
	 * @return the int
	 */
	public int FNC_TblAbort_V() {
		
		if (FNCAssert(1, 4, 6)) {
			
			ForcedError(new String("Tbl.abort").getBytes());
			
			if (udf.getReqErrorCode() != 0) {
				return -1;
			}
		}

		int len = shmalloc(8 + UDFParmPassMem.CPointerSz);

		shrequest(2, (short) 9, len);

		int result;
		if (udf.getReqErrorCode() != 0) {
			result = -1;
		} else {

			udf.Buffer.position(len + 4);

			result = udf.Buffer.getInt();

		}

		shfree(len);

		return result;
	}

	/**
	 * Method will invoke FNC_getNodeData.
	 *
	 * @return the int
	 */
	public int FNC_TblGetNodeData_V() {

		// The free-space mark is saved and restored, which releases every block of this call at
		// once. The offset returned points into memory that is released this way.
		final int tmpOffVal = udf.getfreespace();

		// Refused only when neither vtype mask fits.
		if (FNCAssert(1, 4, 6) && FNCAssert(2, 4, 6)) {
			
			ForcedError(new String("NodeInfo.NodeInfo()").getBytes());
			
			if (udf.getReqErrorCode() != 0) {
				return 0;
			}
		}

		int len = shmalloc(8 + UDFParmPassMem.CPointerSz);

		shrequest(2, (short) 10, len);

		int off;

		if (udf.getReqErrorCode() != 0) {
			off = 0;
		} else {
			// The node data pointer is read from offset 8 of the reply and turned back into a
			// buffer offset.
			off = udf.getOffsetFromPointer(len + 8);
		}

		udf.putfreespace(tmpOffVal); // Free all allocated memory

		return off;

	}

	/**
	 * Method will invoke FNC_AMPInfo.
	 *
	 * @param amp the amp
	 * @return the int
	 */
	public int FNC_TblAMPInfo_V(int[] amp) {

		final int[] buffer = new int[14];

		if (FNCAssert(1, 4, 6)) {
			
			ForcedError(new String("AMPInfo.AMPInfo()").getBytes());
			
			if (udf.getReqErrorCode() != 0) {
				return 0;
			}
		}

		// Entries 2, 3 and 4 of the table context hold the AMP counts copied into amp[0..2]. The
		// result is always 1.
		udf.getFNCTblSrvCtx(buffer, udf.getAuxDataOffset());

		int no_of_amps, down_amps, acting_amps;

		no_of_amps = buffer[2];
		down_amps = buffer[3];
		acting_amps = buffer[4];

		amp[0] = no_of_amps;
		amp[1] = down_amps;
		amp[2] = acting_amps;

		return 1;

	}

	/**
	 * Method will invoke FNC_DownAMP.
	 *
	 * @return the int
	 */
	public int FNC_DownAMP_V() {
		
		if (FNCAssert(1, 4, 6)) {
			
			ForcedError(new String("Tbl.FNCDownAMP").getBytes());
			
			if (udf.getReqErrorCode() != 0) {
				return -1;
			}
		}

		int len = shmalloc(8 + UDFParmPassMem.CPointerSz);

		shrequest(2, (short) 64, len);

		int result;
		if (udf.getReqErrorCode() != 0) {
			result = -1;
		} else {

			udf.Buffer.position(len + 4);

			result = udf.Buffer.getInt();

		}

		shfree(len);

		return result;

	}

	/**
	 * Method will invoke FNC_StpNextOK.
	 *
	 * @return the int
	 */
	public int FNC_StpNextOK_V() {

		if (FNCAssert(1, 4, 6)) {
			
			ForcedError(new String("Tbl.FNC_StpNextOK").getBytes());
			
			if (udf.getReqErrorCode() != 0) {
				return -1;
			}
		}

		int len = shmalloc(8 + UDFParmPassMem.CPointerSz);

		shrequest(2, (short) 71, len);

		int result;
		if (udf.getReqErrorCode() != 0) {
			result = -1;
		} else {

			udf.Buffer.position(len + 4);

			result = udf.Buffer.getInt();

		}

		shfree(len);

		return result;

	}

	/**
	 * Method will invoke FNC_IsParallelStp.
	 *
	 * @return the int
	 */
	public int FNC_ISParallelStp_V() {

		if (FNCAssert(1, 4, 6)) {
			
			ForcedError(new String("Tbl.FNC_IsParallelStp").getBytes());
			
			if (udf.getReqErrorCode() != 0) {
				return -1;
			}
		}

		int len = shmalloc(8 + UDFParmPassMem.CPointerSz);

		shrequest(2, (short) 72, len);

		int result;
		if (udf.getReqErrorCode() != 0) {
			result = -1;
		} else {

			udf.Buffer.position(len + 4);

			result = udf.Buffer.getInt();

		}

		shfree(len);

		return result;
	}

	/**
	 * Method will invoke FNC_FirstParticipant.
	 *
	 * @return the int
	 */
	public int FNC_TblFirstParticipant_V() {

		if (FNCAssert(1, 4, 6)) {
			
			ForcedError(new String("Tbl.firstParticipant").getBytes());
			
			if (udf.getReqErrorCode() != 0) {
				return -1;
			}
		}

		int len = shmalloc(8 + UDFParmPassMem.CPointerSz);

		shrequest(2, (short) 11, len);

		int result;
		if (udf.getReqErrorCode() != 0) {
			result = -1;
		} else {

			udf.Buffer.position(len + 4);

			result = udf.Buffer.getInt();

		}

		shfree(len);

		return result;
	}

	/**
	 * Method will invoke FNC_GetColDef.
	 *
	 * @return the int
	 */
	public int FNC_TblGetColDef_V() {
		
		final int[] buffer = new int[14];

		if (FNCAssert(1, 4, 6)) {
			
			ForcedError(new String("Tbl.getColDef").getBytes());
			
			if (udf.getReqErrorCode() != 0) {
				return 0;
			}
		}

		udf.getFNCTblSrvCtx(buffer, udf.getAuxDataOffset());
		final int ColDefPtr = buffer[10];

		log.debug("FNC_TblGetColDef : ColDefPtr(off)_10 = {}", buffer[10]);
		log.debug("FNC_TblGetColDef : ColDefOff_13 = {}", buffer[13]);

		return ColDefPtr;
	}
	
	/**
	 * Gets the uniq id.
	 *
	 * @return the uniq id
	 */
	
	public short FNC_TblOpGetUniqID_V() {
		
		short UniqId = udf.getEVLOpnFrameOp_uniqtblopid();
		log.debug("FNC_TblOpGetUniqID_V  = {}", UniqId);
		return UniqId;
		
	}
	
	/**
	 * Gets the txn mode.
	 *
	 * @return the txn mode
	 */
	
	public byte FNC_GetTxnMode_V(){
	
		byte txn_mode = udf.getEVLOpnFrameOp_txnmode();
		log.debug("FNC_GetTxnMode_V  = {}", txn_mode);
		return txn_mode;
		
	}
	
	/**
	 * function to gets connected gateway port number.
	 *
	 * @return the int
	 */
	
	public int FNC_GetIpgtwPort_V(){
		
		int ipgtw_port = udf.getEVLOpnFrameOp_ipgtwPort();
		log.debug("FNC_GetipgtwPort_V  = {}", ipgtw_port);
		return ipgtw_port;
		
	}
	
	/**
	 * function to get connected gateway address
	 *
	 * @return the address
	 */
	
	public String FNC_GetIpgtwAddr_V() {
	
		byte[] ipgtw_addr = udf.getEVLOpnFrameOp_ipgtwAddr();
		String ipgtw = "";
		try {
			ipgtw = new String (ipgtw_addr, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			log.debug("FNC_GetipgtwAddr_V UnsupportedEncodingException caught");
		}
		log.debug("FNC_GetipgtwAddr_V  = {}", ipgtw);
		return ipgtw;
		
	}
	
	/**
	 * function to retrieve the socket timeout.
	 *
	 * @return the socket timeout
	 */
	
	public short FNC_GetSocketTimeout_V() {
		
		short socketTimeout = udf.getSocketTimeout();
		log.debug("FNC_GetSocketTimeout_V = {}", socketTimeout);
		return socketTimeout;
	}

	/**
	 * Fnc Get QueryBand.
	 *
	 * @param maxSZ maximum number of bytes to return.
	 * @return the byte[]
	 */
	public byte[] FNC_GetQueryBand_V(int maxSZ) {
		
		byte[] bufsz = null;
		
		log.debug("JFNC_GetQueryBand_V");
		
		if (maxSZ == 0) {
			return bufsz;
		}
		
		final Encoding charType = udf.getEVLOpnFrameOp_chartype();
		
		int tmpval;
		
		// The cap is about twice as large for two-byte encodings: 24610 against 12305.
		if (charType == Encoding.EVLUNICODE || charType == Encoding.EVLGRAPHIC) {
			
			tmpval =  24610;
			
		} else {
			
			tmpval =  12305;
			
		}
		
		if (maxSZ > tmpval) {
			maxSZ = tmpval;
		}
		
		final int reqpos = shmalloc(UDFParmPassMem.CPointerSz + 8 + maxSZ);
		
		if (reqpos == 0) {
			return bufsz;
		}

		// The request has a pointer to the output area, then the maximum length and the returned
		// length, then the area itself.
		final int bufpos = reqpos + UDFParmPassMem.CPointerSz + 8;

		udf.Buffer.position(reqpos);
		udf.putOffsetAsPointer ( bufpos);
		
		udf.Buffer.position(reqpos + UDFParmPassMem.CPointerSz);
		udf.Buffer.putInt( maxSZ);
		
		final short GBDreq = 17;
		
		shrequest(2, GBDreq, reqpos);
		
		udf.Buffer.position(reqpos + UDFParmPassMem.CPointerSz + 4);
		
		final int bufLen = udf.Buffer.getInt();
		
		final int minBufLen = 4;
		
		if (bufLen < minBufLen) {
			
			// return an empty string terminated by one or two zero bytes
			if ((charType != Encoding.EVLUNICODE && charType != Encoding.EVLGRAPHIC) || maxSZ < 2) {
				if (maxSZ >= 1) {
					bufsz = new byte[1];
					bufsz[0] = 0x00;
				}
			} else {
				bufsz = new byte[2];
				bufsz[0] = 0x00;
				bufsz[1] = 0x00;
			}
			
		} else {
			
			bufsz = new byte[bufLen];
			
			udf.Buffer.position(bufpos);
			
			udf.Buffer.get(bufsz, 0, bufsz.length);
			
		}

		shfree(reqpos);
		
		return bufsz;
		
	}
	
	/**
	 * Fnc Get Querybandpairs.
	 *
	 * @param pairs the pairs
	 * @param len the len
	 * @param pResult the result
	 * @return the byte[]
	 */
	public byte[] FNC_GetQueryBandPairs_V(final byte[] pairs, final int len, int[] pResult) {

		byte[] bufsz = null;

		log.debug("JFNC_GetQueryBandPairs_V");

		pResult[0] = 0;

		final int pairsLength = pairs.length;

		final int reqpos = shmalloc(2 * UDFParmPassMem.CPointerSz + 16 + UDFParmPassMem.CPointerSz + pairsLength + pairsLength);

		if (reqpos == 0) {
			return bufsz;
		}

		int pairspos = reqpos + 2 * UDFParmPassMem.CPointerSz + 16 + UDFParmPassMem.CPointerSz;

		udf.Buffer.position(reqpos);
		udf.putOffsetAsPointer( pairspos);

		udf.Buffer.position(pairspos);

		
		udf.Buffer.put(pairs, 0, pairs.length);

		int outpos = pairspos + pairsLength;

		udf.Buffer.position(reqpos + UDFParmPassMem.CPointerSz);
		udf.putOffsetAsPointer( outpos);

		udf.Buffer.position(reqpos + 2 * UDFParmPassMem.CPointerSz);
		udf.Buffer.putInt( len);
		udf.Buffer.putInt(pairs.length);

		shrequest(2, (short) 18, reqpos);

		final int buffSize;

		udf.Buffer.position(reqpos + 2 * UDFParmPassMem.CPointerSz + 12);
		// The result code is at offset 12 after the two pointers, and the output length at offset
		// 8.
		pResult[0] = udf.Buffer.getInt();
		udf.Buffer.position(reqpos + 2 * UDFParmPassMem.CPointerSz + 8);
		buffSize = udf.Buffer.getInt();

		bufsz = new byte[buffSize];

		if (bufsz != null) {

			// The output location is read back from the pointer slot, because the DBS may replace
			// it.
			int devStrRetval = udf.getOffsetFromPointer(reqpos + UDFParmPassMem.CPointerSz);

			udf.Buffer.position(devStrRetval);
			udf.Buffer.get(bufsz, 0, buffSize);

		}
		shfree(reqpos);
		return bufsz;
	}
	
	/**
	 * Fnc Get Querybandvalue.
	 *
	 * @param key the key
	 * @param len the len
	 * @param pResult the result
	 * @return the byte[]
	 */
	public byte[] FNC_GetQueryBandValue_V(final byte[] key, final int len, final byte[] pResult) {
		
		int charSize =1;
		
		final int bufSize;
			
		final Encoding charType = udf.getEVLOpnFrameOp_chartype();
		
		if (charType == Encoding.EVLUNICODE || charType == Encoding.EVLGRAPHIC) {
			
			charSize = 2;
			
		}
		
		final int keyLength = key.length;
		final int resultLength = pResult.length;
		
		bufSize = 256 * charSize + charSize;
		
		final int offset1, offset2;
		
		// The width of the length slots follows CPlatform, which moves the third pointer: offset2
		// is where it goes and offset1 is where the data begins.
		if (UDFParmPassMem.CPlatform == 0) {
			offset1 = UDFParmPassMem.CPointerSz + 8 + UDFParmPassMem.CPointerSz
					+ 4 + UDFParmPassMem.CPointerSz;
			offset2 = UDFParmPassMem.CPointerSz + 8 + UDFParmPassMem.CPointerSz
					+ 4;
		} else {
			offset1 = UDFParmPassMem.CPointerSz + 8 + UDFParmPassMem.CPointerSz
					+ 8 + UDFParmPassMem.CPointerSz;
			offset2 = UDFParmPassMem.CPointerSz + 8 + UDFParmPassMem.CPointerSz
					+ 8;
		}
		
		final int size = offset1 + keyLength + resultLength + bufSize;
		
		final int reqpos = shmalloc(size);

		if (reqpos == 0) {
			return null;
		}
		
		int keyLoc = reqpos + offset1;

		udf.Buffer.position(reqpos);
		udf.putOffsetAsPointer(keyLoc);

		udf.Buffer.position(keyLoc);
		
		udf.Buffer.put(key, 0, key.length);

		udf.Buffer.position(reqpos + UDFParmPassMem.CPointerSz);
		udf.Buffer.putInt(keyLength);

		int valueLoc = reqpos + offset1 + keyLength;

		udf.Buffer.position(reqpos + UDFParmPassMem.CPointerSz + 8);
		udf.putOffsetAsPointer(valueLoc);

		udf.Buffer.position(valueLoc);
		udf.Buffer.put(pResult, 0, pResult.length);

		udf.Buffer.position(reqpos + UDFParmPassMem.CPointerSz * 2 + 8);
		udf.Buffer.putInt( resultLength);

		int retLoc = reqpos + offset1 + keyLength + resultLength;

		udf.Buffer.position(reqpos + offset2);
		udf.putOffsetAsPointer( retLoc);

		udf.Buffer.position(reqpos + UDFParmPassMem.CPointerSz + 4);
		udf.Buffer.putInt(len);

		shrequest(2, (short) 19, reqpos);

		byte[] queryString = null;

		if (charType == Encoding.EVLUNICODE || charType == Encoding.EVLGRAPHIC) {

			// The return value is read as a zero-terminated string with a 1- or 2-byte terminator
			// that matches the encoding.
			queryString = udf.getCStrBytes(retLoc, 2);

		} else {
			queryString = udf.getCStrBytes(retLoc, 1);
		}

		shfree(reqpos);
		return queryString;
	}	

	/**
	 * This function opens a LOB given by its locator bytes.
	 *
	 * @param inpID the locator bytes
	 * @param inpID1 the ctx id
	 * @param startPos the start pos
	 * @param readLen the read len
	 * @return the long
	 */
	public long FNC_LobOpen_CL_V(byte[] inpID, int[] inpID1, long startPos, long readLen) {
		
		final int citloclen = inpID.length + 2;
		final int totlen = citloclen + 8 +  3 * UDFParmPassMem.CLongSz; 
		final int cTmppos = shmalloc( totlen);		

		udf.Buffer.position( cTmppos);
		udf.Buffer.put(inpID);

		udf.Buffer.position(cTmppos + citloclen + 4);

		
		if (UDFParmPassMem.CPlatform == 2) {

			udf.Buffer.putLong(startPos);
			udf.Buffer.putLong(readLen);

		} else {
			udf.Buffer.putInt((int) startPos);
			udf.Buffer.putInt((int) readLen);
		}
			
			shrequest(3, (short) 12, cTmppos);
			
			final long sallen;

			udf.Buffer.position(cTmppos + citloclen);
			
	        inpID1[0] = udf.Buffer.getInt();
			
			// skip the start position and read length
			if (UDFParmPassMem.CPlatform == 2) {
				udf.Buffer.getLong();
				udf.Buffer.getLong();
			} else {
				udf.Buffer.getInt();
				udf.Buffer.getInt();
			}

			if (UDFParmPassMem.CPlatform == 2) {
				sallen = udf.Buffer.getLong();
			} else {
				sallen = udf.Buffer.getInt();
			}
			
			log.debug("JFNC_LobOpen : ctxid   = {}", inpID1[0]);
			log.debug("JFNC_LobOpen : lob len = {}", sallen);
			
			shfree( cTmppos);
			
			return sallen;
			
	}

	/**
	 * This function returns the length of a LOB given by its locator bytes.
	 *
	 * @param inpID the locator bytes
	 * @return the long
	 */
	public long FNC_GetLobLength_CL_V(byte[] inpID) {
		
		final int citloclen;
		final int cTmppos;
		
		citloclen = inpID.length + 2;
		// Both platforms reserve room for the locator bytes. Both branches read the result
		// after citloclen + 4.
		if (UDFParmPassMem.CPlatform == 2) {
			cTmppos = shmalloc(citloclen + 4 + UDFParmPassMem.CLongSz);
		} else {
			cTmppos = shmalloc(citloclen + 4 + UDFParmPassMem.CLongSz);
		}
		udf.Buffer.position(cTmppos);
		udf.Buffer.put(inpID);

		shrequest(3, (short) 16, cTmppos);
		
		final long sallen;
		
		if (UDFParmPassMem.CPlatform == 2) {

			udf.Buffer.position(cTmppos + citloclen + 4 );
			sallen = udf.Buffer.getLong();

			
		} else {
			udf.Buffer.position(cTmppos + citloclen + 4 );
			sallen = udf.Buffer.getInt();
			
		}
		
		shfree( cTmppos);
		
		return sallen;
		
	}
	
	/**
	 * FNC Lob Col-to-Locator V.
	 *
	 * @param colNum the col num
	 * @param maxrows the maxrows
	 * @return the int
	 */
	public int FNC_LobCol2Loc_V(int colNum, int maxrows) {

		final int cTmppos;

		if( UDFParmPassMem.CPlatform  ==  2 ){
			
			cTmppos =  shmalloc( 12);

		}else{
			
			cTmppos =  shmalloc( 12);
		
		}
		
		udf.Buffer.position( cTmppos);
		udf.Buffer.putInt( colNum);
		udf.Buffer.putInt( maxrows);

		shrequest( 3, (short) 13, cTmppos);

		final int ctlocator;

		if( UDFParmPassMem.CPlatform == 2 ){
		
			udf.Buffer.position( cTmppos + 8 );

			ctlocator = udf.Buffer.getInt();
			 
		}else{ 
			
			udf.Buffer.position( cTmppos + 8 );
			
			ctlocator = udf.Buffer.getInt();
		}
		
		log.debug("JFNC_GetLobLength : locator = {}", ctlocator);
		
		shfree( cTmppos);
		return ctlocator;
	}
	
	/**
	 * Fnc Lob WrapUp Output.
	 *
	 * @param iLocator the locator
	 * @param iDataszin the number of rows to read
	 * @param obj the obj
	 * @param arraybytes the arraybytes
	 * @param iLast the last
	 * @return the int
	 */
	public int FNCLobWrapupOutput(int iLocator, int iDataszin, byte[] obj, ArrayList<byte[]> arraybytes, boolean iLast) {
		
		int retvalue = 1;
		
		int cDataszin;
		int cDataszout;
		int ctLocator;
		int ctLast;
		int cTmppos;
		int totlen;
		
		
		// size of one returned row
		cDataszin = 52;
		
		cDataszout = 256 ;
		
		if (iLast) {
			ctLast = 1;

		} else {
			
			ctLast = 0;
		}
		
		ctLocator = iLocator;
		
		if( UDFParmPassMem.CPlatform  ==  2 ){

			totlen = 4 + cDataszout + 4 + cDataszin * 32  + 1;
			cTmppos =  shmalloc(totlen);
			udf.Buffer.position( cTmppos);
			udf.Buffer.putInt( ctLocator);
			udf.Buffer.put( obj);
			// The flag sits after room for 32 rows, at offset 4 + 256 + 4 + 1664.
			udf.Buffer.position(cTmppos + 4 + cDataszout + 4 + cDataszin * 32);
			udf.Buffer.put((byte)ctLast);
		}else{
			
			totlen = 4 + cDataszout + 4 + cDataszin * 32  + 1;
			cTmppos = shmalloc(totlen);
			udf.Buffer.position( cTmppos);
			udf.Buffer.putInt( ctLocator);
			udf.Buffer.put( obj);
			// The flag uses the same place in the block as on CPlatform 2.
			udf.Buffer.position(cTmppos + 4 + cDataszout + 4 + cDataszin * 32);
			udf.Buffer.put((byte)ctLast);
		}
		
		shrequest( 3, (short) 14, cTmppos);
		
		if( UDFParmPassMem.CPlatform  ==  2 ){
			
			udf.Buffer.position( cTmppos + 4 + cDataszout );

			retvalue = udf.Buffer.getInt();
			

			// Rows are read only on a call that is not the last and that reports status 0. They
			// follow the status.
			if (!(iLast)  && retvalue ==0 ) {

				for (int uRowIdx = 0; uRowIdx < iDataszin; uRowIdx++) {
					
					byte[] temp = new byte[cDataszin];
					
					udf.Buffer.get(temp);
					
					arraybytes.add(temp);
					
				}
				
			}
		
		}
		shfree( cTmppos);
		return retvalue;
	}
	
	/**
	 * Fnc Table Op Errorcode Send t.
	 *
	 * @param tLocator the locator
	 * @param SQLState the SQL state
	 * @param SQLMsgtext the SQL message text
	 * @return the int
	 */
	public int FNC_TblOpErrorCodeSnd_t(int tLocator, String SQLState,
			String SQLMsgtext) {
		
		int retvalue = 1;
		int cTmppos;
		int iSqlstatemaxlen;
		final int iSqlmsgtext;
		
		iSqlstatemaxlen = 36;
		iSqlmsgtext = 256;

		final byte[] pSQLState = new byte[36];
		final byte[] pSQLMsgtext = new byte[256];

		final ByteBuffer buffState = ByteBuffer.wrap(pSQLState);
		final ByteBuffer buffText = ByteBuffer.wrap(pSQLMsgtext);

		if (SQLState != null) {

			final byte[] tmp = SQLState.getBytes();
			// At most maxlen - 2 bytes are copied, so the 2-byte putChar terminator always fits: a
			// 40-byte state keeps 34 bytes.
			buffState.put(
					tmp,
					0,
					tmp.length >= iSqlstatemaxlen - 1 ? iSqlstatemaxlen - 2
							: tmp.length);

			buffState.putChar('\0');
		}

		if (SQLMsgtext != null) {
			final byte[] tmp = SQLMsgtext.getBytes();

			final int tmpLength = tmp.length >= iSqlmsgtext - 1 ? iSqlmsgtext - 2
					: tmp.length;

			buffText.put(SQLMsgtext.getBytes(), 0, tmpLength);
			buffText.putChar('\0');
		}

		if (UDFParmPassMem.CPlatform == 2) {
			
			cTmppos = shmalloc( 4 + iSqlstatemaxlen + iSqlmsgtext + 4);

		} else {
			
			// On other platforms no status int follows the message text.
			cTmppos = shmalloc( 4 + iSqlstatemaxlen + iSqlmsgtext);
		}

		udf.Buffer.position(cTmppos);
		udf.Buffer.putInt(tLocator);
		udf.Buffer.put(pSQLState);
		udf.Buffer.put(pSQLMsgtext);

		shrequest(2, (short) 45, cTmppos);

		if (UDFParmPassMem.CPlatform == 2) {

			udf.Buffer.position(cTmppos + 4 + iSqlstatemaxlen + iSqlmsgtext);
			retvalue = udf.Buffer.getInt();

		}
		shfree( cTmppos);
		
		return retvalue;
		
	}
	
	/**
	 * Method will get the udf parameter passing memory.
	 *
	 * @return the udf parameter passing memory
	 */
	public UDFParmPassMem getUdf() {
		return udf;
	}

	/**
	 * Method will use for inter server sync.
	 *
	 * @return the int
	 */
	public int FNC_TblOpSync() {
		
		@SuppressWarnings("unused")
		int n1=0;
		@SuppressWarnings("unused")
		int tudfseq = 0;
		
		int tudfrez = shmalloc(4);
		final short GETVARREQ = 51;
		shrequest(2, GETVARREQ, tudfrez);
		udf.Buffer.position(tudfrez);
		int sum = udf.Buffer.getInt();
		shfree(tudfrez);
		return sum;
	}
	
	/**
	 * Method will get hash id from Server.
	 *
	 * @param args the args
	 * @return the int
	 */
	public int FNC_GetHashAmp(Object[] args) {

		int datatype = 0;
		StringVarValue vString;
		IntValue vInt;
		LongValue vLong;
		DoubleValue vDouble;
		ByteVarValue vByteVar;
		ByteValue vByte;
		ShortValue vShort;

		int result = 0;
		int internalType = 0;
		int tmpBufSize = 0;

		/* Size of one argument description block */
		int fnc_strlenbl = 1056;

		int tmpReqBufSize = (fnc_strlenbl  + UDFParmPassMem.CPointerSz
				+ 4)
				* args.length;

		int t1 = 0;

		// Sizes the value area. A type that is not handled adds nothing to the running total.
		for (int n = 0; n < args.length; n++) {
			if (args[n] instanceof StringVarValue) {
				vString = ((StringVarValue) args[n]);
				t1 = t1 + vString.getValue().length() * 4;
			} else if (args[n] instanceof IntValue) {
				vInt = ((IntValue) args[n]);
				t1 = t1 + vInt.estimateSize();
			} else if (args[n] instanceof LongValue) {
				vLong = ((LongValue) args[n]);
				t1 = t1 + vLong.estimateSize();
			} else if(args[n] instanceof DoubleValue){
				vDouble= (DoubleValue)(args[n]);
				t1 = t1+vDouble.estimateSize();
			} else if (args[n] instanceof ByteVarValue) {
				vByteVar = ((ByteVarValue) args[n]);
				try {
					t1 = t1 + vByteVar.getBytes().length + 4;
				} catch (final MistmatchException e) {
					// When the bytes cannot be produced, the estimate minus 2 is used. Four bytes
					// always go to the length prefix.
					t1 = t1 + (vByteVar.estimateSize() - 2) + 4;
				} catch (final RangeException r) {
					t1 = t1 + (vByteVar.estimateSize() - 2) + 4;
				}
			} else if (args[n] instanceof ByteValue) {
				vByte = ((ByteValue) args[n]);
				t1 = t1 + vByte.estimateSize();
			} else if (args[n] instanceof ShortValue) {
				vShort = ((ShortValue) args[n]);
				t1 = t1 + vShort.estimateSize();
			} else {

				// unrecognized argument type, no data is placed for it
			}

		}
		tmpBufSize = t1;

		final int pos;
		pos = shmalloc(UDFParmPassMem.CPointerSz + 4 + 4 + UDFParmPassMem.CPointerSz + 4
				+ tmpReqBufSize + tmpBufSize + 4);

		int buffLen = 0;

		final int listPtrVar = pos + UDFParmPassMem.CPointerSz + 4 + 4
				+ UDFParmPassMem.CPointerSz + 4;
		final int bufSuppBase = pos + UDFParmPassMem.CPointerSz + 4
				+ 4 + UDFParmPassMem.CPointerSz;
		final int datapos = listPtrVar + tmpReqBufSize;

		udf.Buffer.position(pos);
		// The first header slot points at the description list. After the count, a pointer at
		// bufSuppBase - CPointerSz leads to a flag int set to 1.
		udf.Buffer.putLong( listPtrVar);

		udf.Buffer.position(   pos  +  UDFParmPassMem.CPointerSz);
		udf.Buffer.putInt( args.length);

		udf.Buffer.position(bufSuppBase - UDFParmPassMem.CPointerSz);
		udf.Buffer.putLong( bufSuppBase);

		udf.Buffer.position( bufSuppBase);
		udf.Buffer.putInt( 1);

		/** Initialize next data. */
		int nextStrBufLoc = datapos;

		/** Iteration to copy all function argument. */
		for (int n = 0; n < args.length; n++) {

			final int listPtrInitPos = listPtrVar + n
					* (fnc_strlenbl + 4 + UDFParmPassMem.CPointerSz);
			udf.Buffer.position(listPtrInitPos);

			udf.Buffer.putLong(nextStrBufLoc);

			udf.Buffer.position(nextStrBufLoc);

			internalType = 0;

			try {

				if (args[n] instanceof StringVarValue) {

					datatype = 2;
					internalType = 2;

					vString = ((StringVarValue) args[n]);

					final String value = vString.getValue();
					buffLen = value.length();
					udf.Buffer.put(value.getBytes());

				} else if (args[n] instanceof IntValue) {

					datatype = 9;

					vInt = ((IntValue) args[n]);
					
					buffLen = vInt.estimateSize();

					final int value = vInt.getInt();
					udf.Buffer.putInt( value);

				} else if (args[n] instanceof LongValue) {

					datatype = 36;
					vLong = ((LongValue) args[n]);

					buffLen = vLong.estimateSize();

					final long value = vLong.getLong();
					udf.Buffer.putLong(value);
					
				}else if (args[n] instanceof DoubleValue) {
					datatype = 10;
					vDouble= (DoubleValue)(args[n]);
					buffLen = vDouble.estimateSize();
					final double value = vDouble.getDouble();
					udf.Buffer.putDouble( value);
				}else if (args[n] instanceof ByteVarValue) {

					datatype = 4;
					vByteVar = ((ByteVarValue) args[n]);

					final byte[] value = vByteVar.getBytes();
					buffLen = value.length;
					udf.Buffer.putInt( buffLen);
					// Variable bytes get a 4-byte length prefix before the data, so the offset
					// moves past it first.
					nextStrBufLoc += 4;

					udf.Buffer.position(nextStrBufLoc);

					udf.Buffer.put(value);

				} else if (args[n] instanceof ByteValue) {

					datatype = 7;
					vByte = ((ByteValue) args[n]);

					buffLen = vByte.estimateSize();

					final byte value = vByte.getByte();
					udf.Buffer.put(value);
					
				} else if (args[n] instanceof ShortValue) {

					datatype = 8;
					vShort = ((ShortValue) args[n]);

					buffLen = vShort.estimateSize();

					final short value = vShort.getShort();

					udf.Buffer.putShort(value);

				} else {

					// unhandled type, the previous data type is kept and no data is placed
					@SuppressWarnings("unused")
					int unhandledType = 0;
					buffLen = 0;
				}

			} catch (final Exception e) {

				return -1;

			}

			if (args[n] instanceof StringVarValue) {
				// Strings advance by four times their character count, leaving room for up to four
				// bytes per character.
				nextStrBufLoc = nextStrBufLoc + buffLen * 4;
			} else {
				nextStrBufLoc = nextStrBufLoc+ buffLen;
			}

			int evlReplLoc = listPtrInitPos;

			// In every slot the type field follows the data pointer. The value at 1032 and
			// CPointerSz * 2 past that field must stay as they are.
			evlReplLoc = evlReplLoc + UDFParmPassMem.CPointerSz;

			udf.Buffer.position(evlReplLoc);

			/** EVL data type of the argument. */
			udf.Buffer.putInt(datatype);

			evlReplLoc = evlReplLoc + 1032;

			udf.Buffer.position(evlReplLoc);

			/** 2 for character arguments, 0 otherwise. */
			udf.Buffer.putInt(internalType);
			
			evlReplLoc = evlReplLoc + UDFParmPassMem.CPointerSz * 2;

			udf.Buffer.position(evlReplLoc);

			/**
			 * Argument len is buff length specified by user.
			 */
			udf.Buffer.putInt( buffLen);

		} // for

		shrequest(2, (short) 48, pos);

		
		if (udf.getReqErrorCode() != 0) {

			result = udf.getReqErrorCode();

		} else {

			// The reply value is read right after the last argument's data area.
			udf.Buffer.position(nextStrBufLoc);
			result = udf.Buffer.getInt();

		}

		shfree( pos);

		return result;
	}
	
	/**
	 * Gets the amp for each hash value from the server.
	 *
	 * @param amp the hash values in column 0, filled with the amps in column 1
	 */
	public void FNC_GetAmpHash(int[][] amp){
		
		final int rows;
		rows = amp.length;
		
		final int pos = shmalloc(rows*2*4 + 8 + UDFParmPassMem.CPointerSz + UDFParmPassMem.CPointerSz*rows);
		
		int arrptr = pos + 8 + UDFParmPassMem.CPointerSz;
		
		int buffptr = arrptr + UDFParmPassMem.CPointerSz*rows;
		
		udf.Buffer.position(pos);
		udf.Buffer.putLong( arrptr);
		
		udf.Buffer.position( pos +  UDFParmPassMem.CPointerSz);
		
		udf.Buffer.putInt( rows);
		
		for(int i=0;i<rows;i++){
			
			udf.Buffer.position( arrptr);
			
			udf.Buffer.putLong( buffptr);
			
			udf.Buffer.position( buffptr);
			udf.Buffer.putInt( amp[i][0]);
			
			arrptr += UDFParmPassMem.CPointerSz;
			
			buffptr += 8;
		}
		
		shrequest(2, (short) 56, pos);
		 
		
		if ( udf.getReqErrorCode() != 0) {

			/* raise error due to invalid array argument */
			log.error("Error thrown. Check that array argument is correct");
			// An error reply throws Error and leaves the block allocated.
			throw new Error("Error thrown. Check that array argument is correct");
			
		}
		
		arrptr = pos + 8 + UDFParmPassMem.CPointerSz + UDFParmPassMem.CPointerSz*rows + 4;
		
		for(int i=0;i<rows;i++){
			
			udf.Buffer.position(arrptr);
			amp[i][1] = udf.Buffer.getInt();
			arrptr += 8;
		}
	
		shfree( pos);
	}
	
	/**
	 * This function returns Array type information.
	 *
	 * @param arrayID the array id
	 * @param ppArrayInfo the array info
	 * @param args the args
	 */
	public void FNC_GetArrayTypeInfo_EON_V(int arrayID, Object[] ppArrayInfo, int[] args) {

		byte[] data = null;
		final int array_inpbuf;
		final int array_inpbase;
		final int array_buflen_base;
		
		array_inpbuf = shmalloc( 24);
		
		array_inpbase =  shmalloc( 544);
		
		array_buflen_base = shmalloc( 40);
		
		udf.Buffer.position( array_inpbuf);
		
		udf.Buffer.putInt( arrayID);
		udf.Buffer.putInt( 0);
		udf.Buffer.putLong( array_inpbase);
		udf.Buffer.putLong( array_buflen_base);
		
		shrequest(4, (short) 30, array_inpbuf);
		
		// Retrieve base type info
		data = new byte[544];

		udf.Buffer.position( array_inpbase);
		udf.Buffer.get(data);
		
		ppArrayInfo[0] = data;
		
		
		// These two bytes are read but not used.
		byte aid_type = data[0];
		byte pack_type = data[4];
		
		// Array Elements
		udf.Buffer.position( array_buflen_base);
		
		// Reads as many ints as args holds, so args must not be longer than 10 (40 bytes).
		for(int i=0;i<args.length;i++){
			
			args[i] = udf.Buffer.getInt();
			
		}
		shfree (array_inpbase);
		shfree( array_buflen_base);
		shfree( array_inpbuf);
	}

	/**
	 * This function returns Array elements.
	 *
	 * @param arrayID the array id
	 * @param ppElementIndex the element index
	 * @param pElementBuf the element buf
	 * @param capacity the capacity of the element buf
	 * @param size the indicator buf
	 * @param pActualitems the size of the indicator buf
	 * @param pActualitems1 the actual items
	 */
		public void FNC_GetArrayElements_V(final int arrayID, final int[] ppElementIndex, final Object[] pElementBuf,
					final long capacity, final Object[] size, final long pActualitems, final long[] pActualitems1) {
			
			byte[] data = null;
			final int array_input;
			final int array_indexbase;
			final int array_first_valbase;
			final int array_sec_valbase;
			final int array_retrieved_count;
			
			
			array_input = shmalloc( 56);
			
			array_indexbase = shmalloc( 40);
			
			array_first_valbase = shmalloc( (int)capacity);
			
			array_sec_valbase = shmalloc( (int)pActualitems);
			
			array_retrieved_count = shmalloc( UDFParmPassMem.CLongSz);
			
			udf.Buffer.position( array_indexbase);
			

			// Up to 10 index ints fit in the 40-byte block.
			for(int i=0;i<ppElementIndex.length;i++){
				
				udf.Buffer.putInt( ppElementIndex[i]);
				
			}
			
			udf.Buffer.position( array_input);
			
			udf.Buffer.putInt( arrayID);
			udf.Buffer.putInt( 0);
			udf.Buffer.putLong( array_indexbase);
			udf.Buffer.putLong( array_first_valbase);
			// The capacity and indicator sizes are sent as 8-byte values next to their buffers.
			udf.Buffer.putLong( capacity);
			udf.Buffer.putLong( array_sec_valbase);
			udf.Buffer.putLong( pActualitems);
			udf.Buffer.putLong( array_retrieved_count);
			
			
			shrequest(4, (short) 26, array_input);
			
			data = new byte[(int)capacity];
			
			udf.Buffer.position( array_first_valbase);
			
			for(int i=0;i<data.length;i++){
				data[i] = udf.Buffer.get();
			}
			
			pElementBuf[0] = data;
			
			final byte[] second_val = new byte[(int) pActualitems];
			
			udf.Buffer.position( array_sec_valbase);
			
			udf.Buffer.get(second_val);
			
			size[0] = second_val;
			
			// Array Elements
			udf.Buffer.position( array_retrieved_count);
			pActualitems1[0] = udf.Buffer.getLong();
					
		
			shfree( array_first_valbase);
			shfree( array_sec_valbase);
			shfree( array_retrieved_count);
			shfree( array_indexbase);
			shfree( array_input);
			
			
		}
		
		
		/**
		 * This function sets Array elements with data and indicator values.
		 *
		 * @param arrayID the array id
		 * @param pElementIndex the element index
		 * @param pDataBuf the data buffer
		 * @param data_sz the data size
		 * @param pIndicatorBuf the indicator buffer
		 * @param indicator_sz the indicator size
		 */
		public void FNC_SetArrayElementsWithMultiValues_V(final int arrayID,
				final int[] pElementIndex, final Object pDataBuf, final long data_sz,
				final Object pIndicatorBuf, final long indicator_sz) {
			
			int array_input;
			int array_index_base;
			int array_ind_base;
			int array_data_base;
			
			array_input = shmalloc( 48);
			
			array_index_base = shmalloc( 40);
			
			// The indicator block comes before the data block, so freeing must cover both sizes.
			array_ind_base = shmalloc( (int)indicator_sz);
			
			array_data_base = shmalloc( (int)data_sz);
			
			udf.Buffer.position( array_index_base);
			for(int i=0;i<pElementIndex.length;i++){
				udf.Buffer.putInt( pElementIndex[i]);
			}
			
			// Data buffer
			udf.Buffer.position( array_data_base);
			final byte[] aid_sub_type1 = (byte[])pDataBuf;
			udf.Buffer.put( aid_sub_type1, 0, aid_sub_type1.length);
			
			
			// Indicator buffer
			udf.Buffer.position( array_ind_base);
			final byte[] aid_sub_type2 = (byte[])pIndicatorBuf;
			udf.Buffer.put( aid_sub_type2, 0, aid_sub_type2.length);
			
			udf.Buffer.position( array_input);
			udf.Buffer.putInt( arrayID);
			udf.Buffer.putInt( 0);
			udf.Buffer.putLong( array_index_base);
			udf.Buffer.putLong( array_data_base);
			udf.Buffer.putLong( data_sz);
			udf.Buffer.putLong( array_ind_base);
			udf.Buffer.putLong( indicator_sz);
			
			shrequest(4, (short) 28, array_input);
			
			shfree( array_index_base);
			shfree( array_data_base);
			shfree( array_ind_base);
			shfree( array_input);
			
		}
		
		/**
		 * This function allows Getting the Element Count.
		 *
		 * @param arrayID the array id
		 * @param pResultCount the result count
		 * @param args the args
		 */
		public void FNC_GetArrayElementCount_V(final int arrayID, final int[] pResultCount, final int[] args) {
	
			
			int array_count_input_base;
			int array_index_base;
			
			array_count_input_base = shmalloc( 16);
			
			array_index_base = shmalloc( 20);
			
			udf.Buffer.position( array_count_input_base);
			udf.Buffer.putInt( arrayID);
			udf.Buffer.putInt( 0);
			udf.Buffer.putLong( array_index_base);
			
			shrequest(4, (short) 24, array_count_input_base);
			
			udf.Buffer.position( array_count_input_base+4);
			pResultCount[0] = udf.Buffer.getInt();
			
			udf.Buffer.position( array_index_base);
			for(int i=0;i<args.length;i++){
				args[i] = udf.Buffer.getInt();
			}
			
			shfree( array_index_base);
			shfree( array_count_input_base);
	
		}
		
		/**
		 * This function allows Setting the Array Elements.
		 *
		 * @param arrayID the array id
		 * @param arg1 the element index
		 * @param pElementBuf_s_loc the element buf
		 * @param ct_flag the ct_flag
		 * @param ct_sz the ct_sz
		 */
		public void FNC_SetArrayElements_V(final int arrayID, final int[] arg1, final Object pElementBuf_s_loc, 
					final int ct_flag, final long ct_sz) {
		
			
			int array_input;
			int array_info;
			int array_ele_input;
			
			array_input = shmalloc( 40);
			
			array_info =  shmalloc( 40);
			
			array_ele_input =  shmalloc( (int) ct_sz);
			
			udf.Buffer.position( array_info);
				
			for(int i=0;i<arg1.length;i++){
				udf.Buffer.putInt( arg1[i]);
			}
			
			udf.Buffer.position( array_ele_input);
			
			final byte[] byteArr = (byte[])pElementBuf_s_loc;
			udf.Buffer.put( byteArr, 0, byteArr.length);
			
			udf.Buffer.position( array_input);
			udf.Buffer.putInt( arrayID);
			udf.Buffer.putInt( 0);
			udf.Buffer.putLong( array_info);
			udf.Buffer.putLong( array_ele_input);
			// The flag is padded to 8 bytes before the 8-byte size.
			udf.Buffer.putInt( ct_flag);
			udf.Buffer.putInt( 0);

			udf.Buffer.putLong( ct_sz);
			
			shrequest(4, (short) 27, array_input);
			
			shfree ( array_info);
			shfree( array_ele_input);
			shfree( array_input);
			
		}
	
		/**
		 * This function allows Instantiate SUDT and returns handles.
		 *
		 * @param pTypeName the type name
		 * @param size the size
		 * @param pInternalTypeHandle the internal type handle
		 * @param nHandles the handles
		 */
		public void FNC_GetUDTHandles_V(final int pTypeName, final int size, final Object[] pInternalTypeHandle, final long nHandles) {
			
			byte[] data = null;
			int tpName;
			final int array_input;
			final int array_iPackHandle_input;
			
			array_input = shmalloc( 24);
			
			array_iPackHandle_input = shmalloc( (int) nHandles);
			
			udf.Buffer.position( array_input);
			
			tpName = pTypeName;
			udf.Buffer.putInt( tpName);
			udf.Buffer.putInt( size);
			udf.Buffer.putLong( array_iPackHandle_input);
			udf.Buffer.putLong( nHandles);
			
			shrequest(4, (short) 29, array_input);
			
			// One byte per handle is read back, matching the nHandles bytes allocated.
			data = new byte[(int)nHandles];
			
			udf.Buffer.position( array_iPackHandle_input);
			
			for(int i=0;i<data.length;i++){
				data[i] = udf.Buffer.get();
			}
			
			pInternalTypeHandle[0] = data;
			shfree( array_iPackHandle_input);
			shfree( array_input);
			
		}
		
		/**
		 * This function converts an Array offset to a Multi Dimensional Index.
		 *
		 * @param nArrayID the array id
		 * @param iArrOffset the arr offset
		 * @param pIndexToArray the index to array
		 */
		public void FNC_ArrayRMOffsetToIndex_Internal_V(final int nArrayID, final int iArrOffset, final int[] pIndexToArray) {

		int array_offset_input;
		int dim_base_output;
		
		array_offset_input = shmalloc( 16);
		
		dim_base_output = shmalloc( 40);
		
		udf.Buffer.position( array_offset_input);
		udf.Buffer.putInt( nArrayID); // arrayid
		udf.Buffer.putInt( iArrOffset); // array offset
		udf.Buffer.putLong( dim_base_output); // dim output base
		
		shrequest(4, (short) 63, array_offset_input);
		
		udf.Buffer.position( dim_base_output);
		for(int i=0;i<pIndexToArray.length;i++){
			
			pIndexToArray[i] = udf.Buffer.getInt();
			
		}
		
		shfree( dim_base_output);
		shfree( array_offset_input);
		
	}
		
	/**
	 * This function retrieves Geometry information.
	 *
	 * @param inpID the inp id
	 * @param maxLength the max length
	 * @param srid the srid
	 */
	public void FNC_GetGeometryInfo_V(final int inpID, final long[] maxLength, final int[] srid) {
		
		/* input: UDT input ID
		*  output: UDT actual length followed by SRID
		*/ 
		int ninpID; 
		final int actual_ptr;
		int geo_len_base; 

		// The reply puts an 8-byte length at offset 8, followed by the 4-byte SRID.
		geo_len_base = shmalloc(8 + UDFParmPassMem.CLongSz + 4);
		actual_ptr = geo_len_base + 8;
		
		udf.Buffer.position(geo_len_base);
		ninpID = inpID;
		udf.Buffer.putInt( ninpID);
		
		shrequest(4, (short) 39, geo_len_base);
		
		udf.Buffer.position( actual_ptr);
		maxLength[0] = udf.Buffer.getLong();
		
		srid[0] = udf.Buffer.getInt();
		shfree( geo_len_base);
	}
	
	/**
	 * This function returns the WKT size of the Geometry.
	 *
	 * @param inpID the inp id
	 * @return the long
	 */
	public long FNC_GeomGetWKTSize_V(final int inpID) {
		
		int ninpID;
		
		final int actual_addr;
		
		int geo_len_base;
		
		final long length;
		
		geo_len_base = shmalloc( 8 + UDFParmPassMem.CLongSz);
		
		actual_addr = geo_len_base + 8;
		
		udf.Buffer.position( geo_len_base);
		
		ninpID = inpID;
		udf.Buffer.putInt( ninpID);
		
		shrequest(4, (short) 40, geo_len_base);
		
		udf.Buffer.position( actual_addr);
		length = udf.Buffer.getLong();
		
		shfree( geo_len_base);
		
		return length;
		
	}

	/**
	 * This function returns the WKB size of the Geometry.
	 *
	 * @param inpID the inp id
	 * @return the long
	 */
	public long FNC_GeomGetWKBSize_V(final int inpID) {
		
		int ninpID;
		
		final int actual_addr;
		
		int geo_len_base;
		
		final long length;
		
		geo_len_base = shmalloc( 8 + UDFParmPassMem.CLongSz);
		
		actual_addr = geo_len_base + 8;
		
		udf.Buffer.position( geo_len_base);
		
		ninpID = inpID;
		udf.Buffer.putInt( ninpID);
		
		shrequest(4, (short) 41, geo_len_base);
		
		udf.Buffer.position( actual_addr);
		length = udf.Buffer.getLong();
		
		shfree( geo_len_base);
		
		return length;
		
	}

	/**
	 * This function retrieves the WKT of a geometry object.
	 *
	 * @param inpID the inp id
	 * @param srid the srid
	 * @return the string
	 * @throws UnsupportedEncodingException 
	 */
	public String FNC_GeomGetWKT_V(final int inpID, final int[] srid) throws UnsupportedEncodingException {
		
		final String geotext;

		final long maxgeotextlen;

		final int actlen_loc;

		final int geotext_loc;

		int geo_len_base;

		long actlen;

		// WKT and WKB text is limited to a 64000-byte buffer. The DBS reports the actual length,
		// which sizes the result.
		maxgeotextlen = 64000L;

		geo_len_base = shmalloc(  8 + UDFParmPassMem.CPointerSz + UDFParmPassMem.CLongSz
				+ UDFParmPassMem.CLongSz + 4);

		geotext_loc = shmalloc( (int) maxgeotextlen);

		udf.Buffer.position( geo_len_base);

		udf.Buffer.putInt( inpID);

		udf.Buffer.putInt( 0);
		udf.Buffer.putLong( geotext_loc);
		udf.Buffer.putLong( maxgeotextlen);

		shrequest(4, (short) 42, geo_len_base);

		actlen_loc = geo_len_base + 8 + UDFParmPassMem.CPointerSz + UDFParmPassMem.CLongSz;

		udf.Buffer.position( actlen_loc);

		actlen = udf.Buffer.getLong();

		srid[0] = udf.Buffer.getInt();

		final byte[] geotextTmp = new byte[(int) actlen];

		udf.Buffer.position( geotext_loc);
		udf.Buffer.get(geotextTmp, 0, (int) actlen);

		// ISO-8859-1 maps each byte to one character, so no byte sequence is rejected.
		geotext = new String(geotextTmp, "ISO-8859-1");

		shfree( geotext_loc);
		shfree( geo_len_base);

		return geotext;
		
	}
	
	/**
	 * This function allows setting WKT into a geometry object.
	 *
	 * @param inpID the inp id
	 * @param geowkttext the geowkttext
	 * @param srid the srid
	 */
	
	public void FNC_GeomSetWKT_V(final int inpID, final String geowkttext, final int srid) throws UnsupportedEncodingException {
		
		final byte[] geotextTmp;

		final int geolen;

		final int actlen_loc;

		final int geotext_loc;

		geotextTmp = geowkttext.getBytes("ISO-8859-1");
		geolen = geotextTmp.length;

		actlen_loc = shmalloc(  8 + UDFParmPassMem.CPointerSz + UDFParmPassMem.CLongSz + 4);

		geotext_loc = shmalloc( geolen);

		udf.Buffer.position( actlen_loc);
		udf.Buffer.putInt( inpID);
		udf.Buffer.putInt( 0);
		udf.Buffer.putLong( geotext_loc);
		udf.Buffer.putLong( geolen);
		udf.Buffer.putInt( srid);

		udf.Buffer.position( geotext_loc);

		udf.Buffer.put(geotextTmp, 0, geolen);

		shrequest(4, (short) 43, actlen_loc);

		shfree( geotext_loc);
		shfree( actlen_loc);
		
	}
	
	/**
	 * This function retrieves the WKT CLOB of a geometry object.
	 *
	 * @param inpID the inp id
	 * @param pSRID the srid
	 * @return the int
	 */
	public int FNC_GeomGetWKTClob_V(final int inpID, final int[] pSRID) {
		
		final int wktClobLocator;

		final int misc_base;

		final int misc_input;

		misc_base = shmalloc( 12);

		misc_input = misc_base;

		udf.Buffer.position( misc_input);
		udf.Buffer.putInt( inpID);

		shrequest(4, (short) 44, misc_base);

		udf.Buffer.position( misc_base + 4);
		wktClobLocator = udf.Buffer.getInt();

		pSRID[0] = udf.Buffer.getInt();

		shfree( misc_base);

		return wktClobLocator;
		
	}

	/**
	 * This function retrieves the result WKT CLOB of a geometry object.
	 *
	 * @param inpID the inp id
	 * @return the int
	 */
	public int FNC_GeomGetResultWKTClob_V(final int inpID) {
		
		final int wktClobLocator;

		final int misc_base;

		misc_base = shmalloc( 8);

		udf.Buffer.position( misc_base);
		udf.Buffer.putInt( inpID);

		shrequest(4, (short) 45, misc_base);

		udf.Buffer.position( misc_base + 4);
		wktClobLocator = udf.Buffer.getInt();

		shfree( misc_base);
		return  wktClobLocator;
		
	}

	/**
	 * This function allows setting a WKT CLOB into a geometry object.
	 *
	 * @param inpID the inp id
	 * @param wktClob the wkt clob
	 * @param srid the srid
	 */
	public void FNC_GeomSetWKTClob_V(final int inpID, final int wktClob, final int srid) {
		
		final int misc_base;

		misc_base = shmalloc( 12);

		udf.Buffer.position( misc_base);
		udf.Buffer.putInt( inpID);
		udf.Buffer.putInt( wktClob);
		udf.Buffer.putInt( srid);

		shrequest(4, (short) 46, misc_base);

		shfree( misc_base);
		
	}

	/**
	 * This function retrieves the WKB of a geometry object.
	 *
	 * @param inpID the inp id
	 * @param srid the srid
	 * @return the byte[]
	 */
	public byte[] FNC_GeomGetWKB_V(final int inpID, final int[] srid) {
		
		final byte[] geotextTmp;

		final long maxgeotextlen;

		final int actlen_loc;

		final int geotext_loc;

		int geo_len_base;

		long actlen;

		maxgeotextlen = 64000L;

		geo_len_base = shmalloc(  8 + UDFParmPassMem.CPointerSz + UDFParmPassMem.CLongSz
				+ UDFParmPassMem.CLongSz + 4);

		geotext_loc = shmalloc( (int) maxgeotextlen);

		udf.Buffer.position( geo_len_base);

		udf.Buffer.putInt( inpID);
		udf.Buffer.putInt( 0);
		udf.Buffer.putLong( geotext_loc);
		udf.Buffer.putLong( maxgeotextlen);

		shrequest(4, (short) 47, geo_len_base);

		actlen_loc = geo_len_base + 8 + UDFParmPassMem.CPointerSz + UDFParmPassMem.CLongSz;

		udf.Buffer.position( actlen_loc);

		actlen = udf.Buffer.getLong();

		srid[0] = udf.Buffer.getInt();

		geotextTmp = new byte[(int) actlen];

		udf.Buffer.position( geotext_loc);
		udf.Buffer.get(geotextTmp, 0, (int) actlen);

		shfree( geotext_loc);
		shfree( geo_len_base);
		return geotextTmp;
		
	}

	/**
	 * This function allows setting WKB(Well Known Binary).
	 *
	 * @param inpID the inp id
	 * @param wkb the wkb
	 * @param srid the srid
	 */
	public void FNC_GeomSetWKB_V(final int inpID, final byte[] wkb, final int srid) {
		
		final int geolen;

		final int geo_len_base;

		final int geo_loc;

		geolen = wkb.length;

		geo_len_base = shmalloc(8 + UDFParmPassMem.CPointerSz + UDFParmPassMem.CLongSz + 4);

		geo_loc = shmalloc( geolen);

		udf.Buffer.position( geo_len_base);
		udf.Buffer.putInt( inpID);
		udf.Buffer.putInt( 0);
		udf.Buffer.putLong( geo_loc);
		udf.Buffer.putLong( geolen);
		udf.Buffer.putInt( srid);

		udf.Buffer.position( geo_loc);

		udf.Buffer.put(wkb, 0, geolen);

		shrequest(4, (short) 48, geo_len_base);

		shfree( geo_loc);
		shfree( geo_len_base);
		
	}

	/**
	 * This function retrieves the WKB BLOB of a geometry object.
	 *
	 * @param inpID the inp id
	 * @param pSRID the srid
	 * @return the int
	 */
	public int FNC_GeomGetWKBBlob_V(final int inpID, final int[] pSRID) {
		
		final int wktClobLocator;

		final int misc_base;

		final int misc_input;

		misc_base = shmalloc( 12);

		misc_input = misc_base;

		udf.Buffer.position( misc_input);
		udf.Buffer.putInt( inpID);

		shrequest(4, (short) 49, misc_base);

		udf.Buffer.position( misc_base + 4);
		wktClobLocator = udf.Buffer.getInt();

		pSRID[0] = udf.Buffer.getInt();

		shfree( misc_base);
		return wktClobLocator;
		
	}

	/**
	 * This function retrieves the result WKB BLOB of a geometry object.
	 *
	 * @param inpID the inp id
	 * @return the int
	 */
	public int FNC_GeomGetResultWKBBlob_V(final int inpID) {
		
		final int wktClobLocator;

		final int misc_base;

		misc_base = shmalloc( 8);

		udf.Buffer.position( misc_base);
		udf.Buffer.putInt( inpID);

		shrequest(4, (short) 50, misc_base);

		udf.Buffer.position( misc_base + 4);
		wktClobLocator = udf.Buffer.getInt();

		shfree( misc_base);
		return wktClobLocator;	
		
	}

	/**
	 * This function allows setting a WKB BLOB into a geometry object.
	 *
	 * @param inpID the inp id
	 * @param wktBlob the wkt blob
	 * @param srid the srid
	 */
	public void FNC_GeomSetWKBBlob_V(final int inpID, final int wktBlob, final int srid) {
		
		final int misc_base;

		misc_base = shmalloc( 12);

		udf.Buffer.position( misc_base);
		udf.Buffer.putInt( inpID);
		udf.Buffer.putInt( wktBlob);
		udf.Buffer.putInt( srid);

		shrequest(4, (short) 51, misc_base);

		shfree( misc_base);
		
	}
	
	/**
	 * This function requests the SRID of a geometry object.
	 *
	 * @param inpID the inp id
	 * @return the srid value that was sent
	 */
	public int FNC_GeomGetSRID(final int inpID) {
	
		final int misc_base;
		int srid = Integer.MIN_VALUE;
		
		misc_base = shmalloc( 12);

		udf.Buffer.position( misc_base);
		udf.Buffer.putInt( inpID);
		udf.Buffer.putInt( srid);

		shrequest(4, (short) 64, misc_base);

		shfree( misc_base);
		
		return srid;
		
	}
	
	/**
	 * This function retrieves the MBR value of a geometry object.
	 *
	 * @param inpID the inp id
	 * @return the double[]
	 */
	public double[] FNC_MBRGetValue_V(final int inpID) {
		
		final double[] mbr;

		final int mbr_base;

		final int mbr_value_loc;

		int actlen;

		mbr_base = shmalloc( 8 + UDFParmPassMem.CPointerSz + 4);

		mbr_value_loc = shmalloc( 32);

		udf.Buffer.position( mbr_base);

		udf.Buffer.putInt( inpID);
		udf.Buffer.putInt( 0);
		udf.Buffer.putLong( mbr_value_loc);
		
		shrequest(4, (short) 52, mbr_base);

		udf.Buffer.position( mbr_base + 8 + UDFParmPassMem.CPointerSz);

		actlen = udf.Buffer.getInt();

		// The result size follows the reported byte length. Four doubles are always read, so a
		// length below 32 makes the array too short.
		mbr = new double[actlen / 8]; // size of double is 8 bytes

		udf.Buffer.position( mbr_value_loc);

		mbr[0] = udf.Buffer.getDouble();
		mbr[1] = udf.Buffer.getDouble();
		mbr[2] = udf.Buffer.getDouble();
		mbr[3] = udf.Buffer.getDouble();

		shfree( mbr_value_loc);
		shfree( mbr_base);

		return mbr;
		
	}

	/**
	 * This function allows setting the MBR value into the Geometry object.
	 *
	 * @param inpID the inp id
	 * @param mbr the mbr
	 */
	public void FNC_MBRSetValue_V(final int inpID, final double[] mbr) {
		
		final int mbr_base;

		final int mbr_value_loc;

		mbr_base = shmalloc( 8 + UDFParmPassMem.CPointerSz);

		mbr_value_loc = shmalloc( 32);

		udf.Buffer.position( mbr_base);

		udf.Buffer.putInt( inpID);
		udf.Buffer.putInt( 0);
		udf.Buffer.putLong( mbr_value_loc);

		udf.Buffer.position( mbr_value_loc);

		udf.Buffer.putDouble( mbr[0]);
		udf.Buffer.putDouble( mbr[1]);
		udf.Buffer.putDouble( mbr[2]);
		udf.Buffer.putDouble( mbr[3]);

		shrequest(4, (short) 53, mbr_base);

		shfree( mbr_value_loc);
		shfree( mbr_base);
		
	}

	/**
	 * This function retrieves the MBB value from the Geometry object.
	 *
	 * @param inpID the inp id
	 * @return the double[]
	 */
	public double[] FNC_MBBGetValue_V(final int inpID) {
		
		final double[] mbb;

		final int mbb_base;

		final int mbb_value_loc;

		int actlen;

		mbb_base = shmalloc( 8 + UDFParmPassMem.CPointerSz + 4);

		mbb_value_loc = shmalloc( 48);

		udf.Buffer.position( mbb_base);

		udf.Buffer.putInt( inpID);
		udf.Buffer.putInt( 0);
		udf.Buffer.putLong( mbb_value_loc);

		shrequest(4, (short) 54, mbb_base);

		udf.Buffer.position( mbb_base + 8 + UDFParmPassMem.CPointerSz);

		actlen = udf.Buffer.getInt();

		// The same holds here, with six doubles and 48 bytes.
		mbb = new double[actlen / 8]; // size of double is 8 bytes

		udf.Buffer.position( mbb_value_loc);

		mbb[0] = udf.Buffer.getDouble();
		mbb[1] = udf.Buffer.getDouble();
		mbb[2] = udf.Buffer.getDouble();
		mbb[3] = udf.Buffer.getDouble();
		mbb[4] = udf.Buffer.getDouble();
		mbb[5] = udf.Buffer.getDouble();

		shfree( mbb_value_loc);
		shfree( mbb_base);

		return mbb;
		
	}

	/**
	 * This function sets the MBB value into the Geometry object.
	 *
	 * @param inpID the inp id
	 * @param mbb the mbb
	 */
	public void FNC_MBBSetValue_V(final int inpID, final double[] mbb) {
		
		final int mbb_base;

		final int mbb_value_loc;

		mbb_base = shmalloc( 8 + UDFParmPassMem.CPointerSz);

		mbb_value_loc = shmalloc( 48);

		udf.Buffer.position( mbb_base);

		udf.Buffer.putInt( inpID);
		udf.Buffer.putInt( 0);
		udf.Buffer.putLong( mbb_value_loc);

		udf.Buffer.position( mbb_value_loc);

		udf.Buffer.putDouble( mbb[0]);
		udf.Buffer.putDouble( mbb[1]);
		udf.Buffer.putDouble( mbb[2]);
		udf.Buffer.putDouble( mbb[3]);
		udf.Buffer.putDouble( mbb[4]);
		udf.Buffer.putDouble( mbb[5]);

		shrequest(4, (short) 55, mbb_base);

		shfree( mbb_value_loc);
		shfree( mbb_base);
		
	}

	/**
	 * FNC Get XMLInfo V.
	 *
	 * @param inpID The inpId
	 * @param maxLength the max length
	 * @param pSRID the srid
	 */
	public void FNC_GetXMLInfo_V(final int inpID, final long[] maxLength, final int[] pSRID) {
		
		int ninpID;
		
		final int actual_ptr;
		
		int geo_len_base;
		
		geo_len_base = shmalloc(8 + UDFParmPassMem.CLongSz + 4);
		
		actual_ptr = geo_len_base + 8;
		
		udf.Buffer.position( geo_len_base);
		ninpID = inpID;
		udf.Buffer.putInt( ninpID);
		
		shrequest(4, (short) 56, geo_len_base);

		udf.Buffer.position( actual_ptr);
		maxLength[0] = udf.Buffer.getLong();
		
		pSRID[0] = udf.Buffer.getInt();
		
		shfree( geo_len_base);
	
	}
	
	/**
	 * FNC Get XML Text V.
	 *
	 * @param inpID the inp id
	 * @return the string
	 * @throws UnsupportedEncodingException the unsupported encoding exception
	 */
	public String FNC_GetXML_V(final int inpID) throws UnsupportedEncodingException {
		
		/*
		* The DBS writes at most maxLength bytes of the document into the data buffer.
		*/
		final int maxLength = 64000;
		
		int size = 8 + UDFParmPassMem.CPointerSz + 4 + 4 + 4;
		int inputBase = shmalloc( size); 
		final int dataBase = shmalloc( maxLength); //stores document
		
		udf.Buffer.position( inputBase);
		udf.Buffer.putInt( inpID);
		udf.Buffer.putInt( 0);
		udf.Buffer.putLong( dataBase);
		udf.Buffer.putInt( maxLength);
		udf.Buffer.putInt( 0);
		udf.Buffer.putInt( 1);
		
		shrequest(4, (short) 57, inputBase);
		
		udf.Buffer.position( inputBase + 8 + UDFParmPassMem.CPointerSz + 4);
		
		final int xmlDocLen = udf.Buffer.getInt();
		final byte[] byteStr = new byte[xmlDocLen];
		
		udf.Buffer.position( dataBase);
		udf.Buffer.get(byteStr, 0, xmlDocLen);
		
		String xmlDocStr = "";
		xmlDocStr = new String(byteStr, "UTF-16LE");
		
		shfree( dataBase);
		shfree( inputBase);
		
		return xmlDocStr;
		
		
	}
	
	/**
	 * This function returns an identifier for the temporary storage of CLOB.
	 *
	 * @param inpID the inp id
	 * @return the int
	 */
	
	public int FNC_GetXMLClob_V(final int inpID) {
		
		int clobInputLocator;
		
		final int cxmlin = shmalloc( 12);
		
		udf.Buffer.position( cxmlin);
		udf.Buffer.putInt( inpID);
		udf.Buffer.putInt( 0);
		// The third int chooses CLOB (1) or BLOB (0) for the same request kind, here and in the
		// Result and Set variants.
		udf.Buffer.putInt( 1);
		
		shrequest(4, (short) 59, cxmlin);
		
		udf.Buffer.position( cxmlin + 4);
		
		clobInputLocator = udf.Buffer.getInt();
		
		shfree( cxmlin);
		
		return clobInputLocator;
		
	}
	
	/**
	 * This function returns an identifier for the result CLOB.
	 *
	 * @param inpID the inp id
	 * @return the int
	 */
	
	public int FNC_GetXMLResultClob_V(final int inpID) {
	
		int clobInputLocator;
		
		final int cxmlin = shmalloc( 12);
		
		udf.Buffer.position( cxmlin);
		udf.Buffer.putInt( inpID);
		udf.Buffer.putInt( 0);
		udf.Buffer.putInt( 1);

		shrequest(4, (short) 60, cxmlin);
		
		udf.Buffer.position( cxmlin + 4);
		clobInputLocator = udf.Buffer.getInt();

		shfree( cxmlin);
		
		return clobInputLocator;
	}
	
	/**
	 * This function returns an identifier for the result BLOB.
	 *
	 * @param inpID the inp id
	 * @return the int
	 */
	
	public int FNC_GetXMLResultBlob_V(final int inpID) {
	
		int blobLocator;
		
		final int cxmlin = shmalloc( 12);
		
		udf.Buffer.position( cxmlin);
		udf.Buffer.putInt( inpID);
		udf.Buffer.putInt( 0);
		udf.Buffer.putInt( 0);

		shrequest(4, (short) 60, cxmlin);
		
		udf.Buffer.position( cxmlin + 4);
		blobLocator = udf.Buffer.getInt();

		shfree( cxmlin);
		
		return blobLocator;
	}
	
	/**
	 * This function stores an XML document passed as a string.
	 *
	 * @param inpID the inp id
	 * @param strXML the str xml
	 * @throws UnsupportedEncodingException the unsupported encoding exception
	 */
	
	public void FNC_SetXML_V(final int inpID, final String strXML) throws UnsupportedEncodingException  {
		
		final byte[] byteStr; //the  string -> byte array
		
		byteStr = strXML.getBytes("UTF-16LE"); //convert to byte array
		final int len = byteStr.length;
		
		final int cxmlin;
		final int cxmlbuffer;
		
		cxmlin = shmalloc( 8 + UDFParmPassMem.CPointerSz + 4 + 4);
		
		cxmlbuffer = shmalloc( len);
		
		udf.Buffer.position( cxmlin);
		udf.Buffer.putInt( inpID);
		udf.Buffer.putInt( 0);
		udf.Buffer.putLong( cxmlbuffer);
		udf.Buffer.putInt( len);
		udf.Buffer.putInt( 1);
		udf.Buffer.position( cxmlbuffer);
		
		udf.Buffer.put( byteStr, 0, len);
		
		shrequest(4, (short) 58, cxmlin);
		
		shfree( cxmlbuffer);
		shfree( cxmlin);
		
		return;
		
	}
	
	
	/**
	 * This function stores the specified CLOB input ID to the specified LOB object.
	 *
	 * @param inpID the inp id
	 * @param clobInputLocator the clob input locator
	 */
	public void FNC_SetXMLClob_V(final int inpID, final int clobInputLocator) {
		
		final int cxmlin = shmalloc( 12);
		
		udf.Buffer.position( cxmlin);
		udf.Buffer.putInt( inpID);
		udf.Buffer.putInt( clobInputLocator);
		udf.Buffer.putInt( 1);

		shrequest(4, (short) 61, cxmlin);
		
		shfree( cxmlin);
		
	}
	
	/**
	 * This function gets the XML document of the specified LOB object as byte array.
	 *
	 * @param inpID the inp id
	 * @return the byte[]
	 */
	public byte[] FNC_GetXMLByte_V(final int inpID) {
		
		final int maxLength = 64000;
		
		byte[] byteStrRet = null;
		
		final int size = 8 + UDFParmPassMem.CPointerSz + 4 + 4 + 4;
		final int inputBase = shmalloc( size);
		
		final int dataBase = shmalloc( maxLength); //stores document
		
		udf.Buffer.position( inputBase);
		udf.Buffer.putInt( inpID);
		udf.Buffer.putInt( 0);
		udf.Buffer.putLong( dataBase);
		udf.Buffer.putInt( maxLength);
		udf.Buffer.putInt( 0);
		udf.Buffer.putInt( 0);
		
		shrequest(4, (short) 57, inputBase);
		
		udf.Buffer.position( inputBase + 8 + UDFParmPassMem.CPointerSz + 4);
		
		final int xmlDocLen = udf.Buffer.getInt();
		byteStrRet = new byte[xmlDocLen];
		
		udf.Buffer.position( dataBase);
		udf.Buffer.get(byteStrRet, 0, xmlDocLen);
		
		shfree( dataBase);
		shfree( inputBase);
		
		return byteStrRet;
		
	}
	
	/**
	 * This function returns an identifier for the temporary storage of BLOB.
	 *
	 * @param inpID the inp id
	 * @return the int
	 */
	public int FNC_GetXMLBlob_V(final int inpID) {
		
		int BlobLocator;
		
		final int cxmlin = shmalloc( 12);
		
		udf.Buffer.position( cxmlin);
		udf.Buffer.putInt( inpID);
		udf.Buffer.putInt( 0);
		udf.Buffer.putInt( 0);

		shrequest(4, (short) 59, cxmlin);
		
		udf.Buffer.position( cxmlin + 4);
		BlobLocator = udf.Buffer.getInt();
		
		shfree( cxmlin);
		
		return BlobLocator;
		
	}
	
	/**
	 * This function stores the specified BLOB input ID to the specified LOB object.
	 *
	 * @param inpID the inp id
	 * @param blobInputLocator the blob input locator
	 */
	
	public void FNC_SetXMLBlob_V(final int inpID, final int blobInputLocator) {
		
		final int cxmlin = shmalloc( 12);
		
		udf.Buffer.position( cxmlin);
		udf.Buffer.putInt( inpID);
		udf.Buffer.putInt( blobInputLocator);
		udf.Buffer.putInt( 0);

		shrequest(4, (short) 61, cxmlin);
		
		shfree( cxmlin);
		
	}
	
	/**
	 * This function stores XML document from a specified byte array to the specified LOB object.
	 *
	 * @param inpID the inp id
	 * @param byteStr the byte str
	 */
	
	public void FNC_SetXMLByte_V(final int inpID, final byte[] byteStr) {
		
		final int len = byteStr.length;
		
		final int cxmlin;
		final int cxmlbuffer;
		
		cxmlin = shmalloc( 8 + UDFParmPassMem.CPointerSz + 4 + 4);
		
		cxmlbuffer = shmalloc( len);
		
		udf.Buffer.position( cxmlin);
		udf.Buffer.putInt( inpID);
		udf.Buffer.putInt( 0);
		udf.Buffer.putLong( cxmlbuffer);
		udf.Buffer.putInt( len);
		udf.Buffer.putInt( 0);
		udf.Buffer.position( cxmlbuffer);
		
		udf.Buffer.put( byteStr, 0, len);
		
		shrequest(4, (short) 58, cxmlin);
		
		shfree( cxmlbuffer);
		shfree( cxmlin);
		
	}
	
	/**
	 * This function returns the JSON input LOB.
	 *
	 * @param inpID the inp id
	 * @param pLOBID the lob id
	 */
	public void FNC_GetJSONInputLob_V(final int inpID, final int[] pLOBID) {
		
		int inputID;
		short inpjson;
		final int inplen;
		final int AllocInputIDs;
		// Each of these LOB helpers sends an input id and reads a 4-byte LOB id at offset 4. They
		// differ only in the request kind.
		inpjson = 0;
		inplen = 4;
		
		AllocInputIDs = shmalloc( inplen * 2);
		
		inputID = inpID;
		inpjson = 33;
		
		udf.Buffer.position( AllocInputIDs);
		udf.Buffer.putInt( inputID);
		
		shrequest(4, inpjson, AllocInputIDs);
		
		udf.Buffer.position( AllocInputIDs + 4);
		
		pLOBID[0] = udf.Buffer.getInt();
		
		shfree( AllocInputIDs);
		
	}
	
	
	/**
	 * This function returns the JSON result LOB.
	 *
	 * @param inpID the inp ID
	 * @param pLOBID the JSON result lob
	 */
	public void FNC_GetJSONResultLob_V(final int inpID, final int[] pLOBID) {
		
		
		final int inplen;
		final int AllocInputIDs;
		short inpjson;
		int inputID;
		inpjson = 0;
		inplen = 4;
		
		AllocInputIDs = shmalloc( inplen * 2);
		
		inputID = inpID;
		inpjson = 34;
		
		udf.Buffer.position( AllocInputIDs);
		udf.Buffer.putInt( inputID);
		
		shrequest(4, inpjson, AllocInputIDs);
		
		udf.Buffer.position( AllocInputIDs + 4);
		
		pLOBID[0] = udf.Buffer.getInt();
		
		shfree( AllocInputIDs);
		
	}
	
	/**
	 * get  the Dataset Input LOB.
	 *
	 * @param inpID the inp ID
	 * @param pLOBID the lob id
	 */
	public void FNC_GetDatasetInputLob_V(final int inpID, final int[] pLOBID) {
		
		int inputID;
		short inpjson;
		final int inplen;
		final int AllocInputIDs;
		inpjson = 0;
		inplen = 4;
		
		AllocInputIDs = shmalloc( inplen * 2);
		
		inputID = inpID;
		inpjson = 68;
		
		udf.Buffer.position( AllocInputIDs);
		udf.Buffer.putInt( inputID);
		
		shrequest(4, inpjson, AllocInputIDs);
		
		udf.Buffer.position( AllocInputIDs + 4);
		
		pLOBID[0] = udf.Buffer.getInt();
		
		shfree( AllocInputIDs);
		
	}

	/**
	 * get the Dataset Result LOB.
	 *
	 * @param inpID the inp ID
	 * @param pLOBID the lob id
	 */
	public void FNC_GetDatasetResultLob_V(final int inpID, final int[] pLOBID) {
		
		int inputID;
		short inpjson;
		final int inplen;
		final int AllocInputIDs;
		inpjson = 0;
		inplen = 4;
		
		AllocInputIDs = shmalloc( inplen * 2);
		
		inputID = inpID;
		inpjson = 69;
		
		udf.Buffer.position( AllocInputIDs);
		udf.Buffer.putInt( inputID);
		
		shrequest(4, inpjson, AllocInputIDs);
		
		udf.Buffer.position( AllocInputIDs + 4);
		
		pLOBID[0] = udf.Buffer.getInt();
		
		shfree( AllocInputIDs);
	}
	
	/**
	 * Set The LOB into Dataset Struct.
	 *
	 * @param inpID the inp ID
	 * @param strLobId the lob id
	 */
	public void FNC_SetDatasetLob_V(final int inpID, final int strLobId) {
		
		int inputID1;
		short inpjson;
		int ptrlobID;
		final int inplen;
		final int AllocInputIDs;
		inpjson = 0;
		ptrlobID = 0;
		inplen = 4;
		
		AllocInputIDs = shmalloc( inplen * 2);
		
		inputID1 = inpID;
		ptrlobID = strLobId;
		inpjson = 70;
		
		udf.Buffer.position( AllocInputIDs);
		udf.Buffer.putInt( inputID1);
		
		udf.Buffer.putInt( ptrlobID);
		
		shrequest(4, inpjson, AllocInputIDs);
		
		shfree( AllocInputIDs);
		
	} 
	
	/**
	 * This function returns the distinct Input LOB.
	 *
	 * @param inputId the inp id
	 * @param pLOBID the lob id
	 */
	public void FNC_GetDistinctInputLob_V(final int inputId, final int[] pLOBID) {
		
		int inputID;
		short inpjson;
		final int inplen;
		final int AllocInputIDs;
		inpjson = 0;
		inplen = 4;
		
		AllocInputIDs = shmalloc( inplen * 2);
		
		inputID = inputId;
		inpjson = 5;
		
		udf.Buffer.position( AllocInputIDs);
		udf.Buffer.putInt( inputID);
		
		shrequest(4, inpjson, AllocInputIDs);
		
		udf.Buffer.position( AllocInputIDs + 4);
		
		pLOBID[0] = udf.Buffer.getInt();
		
		shfree( AllocInputIDs);
		
	}

	/**
	 * This function returns the distinct Result LOB.
	 *
	 * @param resultId the result id
	 * @param pResultLOBID the result LOB id
	 */
	public void FNC_GetDistinctResultLob_V(final int resultId, final int[] pResultLOBID) {
		
		int inputID;
		short inpjson;
		final int inplen;
		final int AllocInputIDs;
		inpjson = 0;
		inplen = 4;
		
		AllocInputIDs = shmalloc( inplen * 2);
		
		inputID = resultId;
		inpjson = 6;
		
		udf.Buffer.position( AllocInputIDs);
		udf.Buffer.putInt( inputID);
		
		shrequest(4, inpjson, AllocInputIDs);
		
		udf.Buffer.position( AllocInputIDs + 4);
		
		pResultLOBID[0] = udf.Buffer.getInt();
		
		shfree( AllocInputIDs);
		
	}
	
	/**
	 * This function retrieves the session attribute information.
	 *
	 * @return the session attribute information, or null if it cannot be decoded
	 */
	public String FNC_DBSSessionAttrInfo_V(){
		
		final int RevlenCopy = 4;
		final int revisionCharCountRetrieval = 64000; 
		
		// The block has a 4-byte length, a pointer slot, 64000 bytes of text and one more int. The
		// text starts at offset 4 + CPointerSz + 4.
		final int Byteheader = shmalloc(RevlenCopy + UDFParmPassMem.CPointerSz + revisionCharCountRetrieval + 4);
		
		final int RevisionStamp = Byteheader + RevlenCopy + UDFParmPassMem.CPointerSz + 4;
	
		shrequest(2, (short) 80, Byteheader);
		
		udf.Buffer.position( Byteheader);
		final int revstampLen = udf.Buffer.getInt();
		
		udf.Buffer.position( RevisionStamp);
		final byte[] byteStr = new byte[revstampLen];

		udf.Buffer.get(byteStr, 0, revstampLen);

		shfree( Byteheader);
	    
	    String retStr = null;
	    
		try {
			// A missing charset prints a stack trace and returns null.
			retStr = new String(byteStr, "UTF8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	    return retStr;
	}

}
