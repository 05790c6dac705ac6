/*
 * Reads query band data through the Java FNC interface and turns the raw bytes into Java strings.
 * Each method asks `fnc` for bytes and returns null when it gets null and "" when it gets an empty
 * array. Otherwise it decodes using the session character type from
 * `fnc.getUdf().getEVLOpnFrameOp_chartype()`. String arguments are encoded to UTF-16LE and
 * narrowed to Latin unless the type is Unicode or graphic. They are then NUL-terminated before
 * being handed to the FNC calls.
 */
package com.pribedex.fnc;

import java.io.UnsupportedEncodingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueryBandJava extends QueryBandProvider {
	FNCSecInt fnc;
	/**
	 * The logger is obtained for QueryBand.class, so these debug lines appear under that category
	 * rather than under this class.
	 */
	private static final Logger log = LoggerFactory.getLogger(QueryBand.class);
	private static final char ZERO = (char)0;

	public QueryBandJava(FNCSecInt fnc) {
		this.fnc = fnc;
		
		log.debug("JServer.on_hybrid  = true : using Java FNC interface");
	}

	/**
	 * varType goes straight to FNC_GetQueryBand_V; the inherited no-argument getQueryBand passes
	 * FNC_MAXQUERYBANDSIZE_U here.
	 */
	public String getQueryBand(int varType) throws UnsupportedEncodingException {
		byte [] buf = fnc.FNC_GetQueryBand_V(varType);

		if (buf == null) {
			return null; //not in query band. 
		}
		if (buf.length == 0) {
			return ""; //query band is empty. 
		}
		// The character type is only read once there are bytes to decode, so the null and empty
		// returns above do not depend on it.
		Encoding enc = fnc.getUdf().getEVLOpnFrameOp_chartype();
		
		String outputstr = null;
		// Latin bytes are widened to UTF-16LE first so both branches decode with the same charset;
		// graphic is decoded like Unicode and any other character type goes through the Latin conversion.
		switch (enc) {
		case EVLLATIN1:
		default:
			byte[]  utf16Bytes = TeraTranslate.LatinToUnicode(buf, 0, buf.length);
			// A failed Latin-to-Unicode conversion is reported to the caller the same way as an
			// absent query band.
			if(utf16Bytes == null)
				return null;
			outputstr = new String(utf16Bytes, "UTF-16LE");
			break;
		case EVLUNICODE:
		case EVLGRAPHIC:
			outputstr = new String(buf, "UTF-16LE");		
			break;
		}

		if (log.isDebugEnabled()) log.debug("JFNC_getQueryBand(int) : {}", outputstr);
		return outputstr;
	}
	
	/**
	 * When qbPairs is null, the current session's query band bytes are passed on exactly as
	 * FNC_GetQueryBand_V returned them, with no terminator added. Otherwise the caller's
	 * "name=value;" text is encoded here.
	 */
	public String getQueryBandPairsS(String qbPairs, int[] retTypePtr, int[] retLenPtr)
	throws UnsupportedEncodingException {

		byte [] acl5hs_input;

		Encoding enc = fnc.getUdf().getEVLOpnFrameOp_chartype();
		if (qbPairs == null) {
			acl5hs_input = fnc.FNC_GetQueryBand_V(FNC_MAXQUERYBANDSIZE_U);
			if (acl5hs_input == null) {
				return null;
			}
		} else {
			// The terminator width matches the encoding: Latin gets one zero byte, while UTF-16LE
			// needs a two-byte zero unit. For example, "a=1;" is 8 UTF-16LE bytes and becomes a
			// 10-byte buffer ending 0,0.
			byte[] qbbufferTmp2 = qbPairs.getBytes("UTF-16LE");

			if ((enc != Encoding.EVLUNICODE)
					&& (enc != Encoding.EVLGRAPHIC)) {
				//only 8 bit ASCII is guaranteed
				byte[] qbbufferTmp = TeraTranslate.UnicodeToLatin(qbbufferTmp2, 0,
						qbbufferTmp2.length);
			
				acl5hs_input = new byte [qbbufferTmp.length + 1]; 
		        System.arraycopy(qbbufferTmp, 0, acl5hs_input, 0, qbbufferTmp.length); 
		        acl5hs_input[qbbufferTmp.length]= 0; //add the null termination
			} else {
				acl5hs_input = new byte [qbbufferTmp2.length + 2]; 
		        System.arraycopy(qbbufferTmp2, 0, acl5hs_input, 0, qbbufferTmp2.length); 
		        acl5hs_input[qbbufferTmp2.length]= 0; //add the null termination
		        acl5hs_input[qbbufferTmp2.length + 1] = 0;
			}
		}

		byte[] buf = null;

		// Only the value in retTypePtr[0] is passed, so this method never updates retTypePtr.
		// retLenPtr is handed over whole, and getQueryBandNumPairs in the provider reads
		// retLenPtr[0] after this call as the pair count.
		buf = fnc.FNC_GetQueryBandPairs_V(acl5hs_input, retTypePtr[0], retLenPtr);
		if (buf == null) {
			return null; //not in query band. 
		}
		if (buf.length == 0) {
			return ""; //query band is empty. 
		}
		
		String tmptracestr = null;
		if ((enc != Encoding.EVLUNICODE)
				&& (enc != Encoding.EVLGRAPHIC)) {

			//only 8 bit ASCII is guaranteed
			byte[]  utf16Bytes = TeraTranslate.LatinToUnicode(buf, 0, buf.length);
			if(utf16Bytes == null)
				return null;
			tmptracestr = new String(utf16Bytes, "UTF-16LE");
		} else {
			tmptracestr = new String(buf, "UTF-16LE");
		}
		if (log.isDebugEnabled()) log.debug("JFNC_getQueryBand(int) : {}", tmptracestr);
		return tmptracestr;
	}
	
	/**
	 * The name is checked and encoded before anything else, so a null name returns null without
	 * any FNC call. The pairs buffer is then built as in getQueryBandPairsS, and both buffers go
	 * to FNC_GetQueryBandValue_V.
	 */
	public String getQueryBandValue(String qbPairs, int type, String queryBandName)
	throws UnsupportedEncodingException {
		Encoding enc = fnc.getUdf().getEVLOpnFrameOp_chartype();
		byte[] acl5hs_inputQBPairs;
		byte[] acl5hs_input;
		byte[] qbbufferTmp2;

		if(queryBandName == null)
			return null;
		byte[] qbNameTmp2 = queryBandName.getBytes("UTF-16LE");

		if ((enc != Encoding.EVLUNICODE)
				&& (enc != Encoding.EVLGRAPHIC)) {

			//only 8 bit ASCII is guaranteed
			byte[] qbNameTmp =TeraTranslate.UnicodeToLatin(qbNameTmp2, 0,
					qbNameTmp2.length);
		
			// The name gets the same terminator rule as the pairs: one zero byte for Latin, two
			// for UTF-16LE.
			acl5hs_inputQBPairs = new byte [qbNameTmp.length + 1]; 
	        System.arraycopy(qbNameTmp, 0, acl5hs_inputQBPairs, 0, qbNameTmp.length); 
	        acl5hs_inputQBPairs[qbNameTmp.length]= 0; //add the null termination
		} else {
			acl5hs_inputQBPairs = new byte [qbNameTmp2.length + 2]; 
	        System.arraycopy(qbNameTmp2, 0, acl5hs_inputQBPairs, 0, qbNameTmp2.length); 
	        acl5hs_inputQBPairs[qbNameTmp2.length]= 0; //add the null termination
	        acl5hs_inputQBPairs[qbNameTmp2.length+1]= 0;

		}

		if(qbPairs == null) {
			acl5hs_input = fnc.FNC_GetQueryBand_V(FNC_MAXQUERYBANDSIZE_U);
			if (acl5hs_input == null) {
				return null; //not in query band. 
			}
		} else {
			qbbufferTmp2 = qbPairs.getBytes("UTF-16LE");

			if ((enc != Encoding.EVLUNICODE)
					&& (enc != Encoding.EVLGRAPHIC)) {
				//only 8 bit ASCII is guaranteed
				byte[] qbbufferTmp = TeraTranslate.UnicodeToLatin(qbbufferTmp2, 0,
						qbbufferTmp2.length);
			
				acl5hs_input = new byte [qbbufferTmp.length + 1]; 
		        System.arraycopy(qbbufferTmp, 0, acl5hs_input, 0, qbbufferTmp.length); 
		        acl5hs_input[qbbufferTmp.length]= 0; //add the null termination
			} else {
				acl5hs_input = new byte [qbbufferTmp2.length + 2]; 
		        System.arraycopy(qbbufferTmp2, 0, acl5hs_input, 0, qbbufferTmp2.length); 
		        acl5hs_input[qbbufferTmp2.length]= 0; //add the null termination
		        acl5hs_input[qbbufferTmp2.length + 1] = 0;
			}
		}
		        
		byte [] buf = fnc.FNC_GetQueryBandValue_V(acl5hs_input, type, acl5hs_inputQBPairs);

		if (buf == null) {
			return null; //not in query band. 
		}
		if (buf.length == 0) {
			return ""; //query band is empty. 
		}
		
		String outputstr = null;
		// The test is written the other way round from the earlier branches, but it splits the
		// character types the same way: only Unicode and graphic skip the Latin conversion.
		if ((enc == Encoding.EVLUNICODE)
				|| (enc == Encoding.EVLGRAPHIC)) {
			outputstr = new String(buf, "UTF-16LE");
		} else {
			byte[]  utf16Bytes = TeraTranslate.LatinToUnicode(buf, 0, buf.length);
			if(utf16Bytes == null)
				return null;
			outputstr = new String(utf16Bytes, "UTF-16LE");
		}
		if (log.isDebugEnabled()) log.debug("JFNC_getQueryBand(int) : {}", outputstr);
		return outputstr;

	}

}
