/*
 * Collects the integer and short constants shared by the data-move code: error codes grouped into
 * numeric ranges, transfer modes, message type tags, field widths and a block size. Error codes
 * travel as plain ints. isInternalError and isSocketError classify a code by its range, and
 * getTDSockErrorStr turns a code back into its constant's name. TDSockError pairs a code with a
 * message and can be cleared for reuse, and SleepMS is a sleep that does not throw on
 * interruption.
 */
package com.pribedex.datamove;

public class TDSockConstants
{
	/* Constants */
	/* maximum size of the buffer for reading/writing data */
	public static final int TCPBLKSZ = 65535;

	/* global error values */
	public static final int ERR_AMP_READ_FAILED						= 501;
	public static final int ERR_AMP_WRITE_FAILED					= 502;

	/**
	 * Codes from here on are above 1000, so isSocketError reports them, while the 500s above fall
	 * in the isInternalError range instead.
	 */
	public static final int ERR_METADATA_FILE_NOT_EXISTS			= 1001;
	public static final int ERR_METADATA_WRONG_VERSION				= 1002;
	public static final int ERR_METADATA_INVALID_MODE				= 1003;
	public static final int ERR_METADATA_BAD_EOF_MSG				= 1004;

	public static final int ERR_CFG_BAD_REQ_TYPE					= 2001;
	public static final int ERR_CFG_WRONG_VERSION					= 2002;
	public static final int ERR_CFG_BAD_CONFIG_FILE					= 2003;
	public static final int ERR_CFG_REV_CONFIG_DATA_FAILED			= 2004;

	public static final int ERR_DATA_BAD_REQ_TYPE					= 3001;
	public static final int ERR_DATA_RECV_DATA_FAILED				= 3002;
	public static final int ERR_DATA_SEND_DATA_FAILED				= 3003;
	public static final int ERR_DATA_RECV_DATALEN_FAILED			= 3004;
	public static final int ERR_DATA_RECV_HEADER_FAILED				= 3005;
	public static final int ERR_DATA_SEND_DATALEN_FAILED			= 3006;
	public static final int ERR_DATA_SEND_HEADER_FAILED				= 3007;
	
	public static final int ERR_DATA_REV_EOF_BYTES_FAILED			= 4001;
	public static final int ERR_DATA_REV_EOF_FAILED					= 4002;
	public static final int ERR_DATA_SEND_EOF_FAILED				= 4003;
	public static final int ERR_DATA_EOF_BYTES_MISMATCH				= 4004;
	public static final int ERR_DATA_CLOSE_CONTEXT_FAILED			= 4005;
	public static final int ERR_DATA_NULL_FAILED					= 4006;
	public static final int ERR_DATA_BIGGER_TCPBLKSZ_FAILED			= 4007;
	public static final int ERR_DATA_RECV_ERROR_FAILED				= 4008;
	public static final int ERR_DATA_WRONG_MSG_TYPE_RECV            = 4009;
    /**
     * 4008 and 4010 have nearly identical names but are distinct codes, and each has its own case
     * in getTDSockErrorStr.
     */
    public static final int ERR_DATA_RECV_ERR_FAILED  				= 4010;
    public static final int ERR_DATA_SEND_ERR_FAILED  				= 4011;
    public static final int ERR_DATA_RECV_EOF_RESP_FAILED           = 4012;

	/* data transfer modes */
	public static final int MSG_DATA_TYPE_NULL						= 0;
	public static final int MSG_DATA_IMPORT							= 1;
	public static final int MSG_DATA_EXPORT							= 2;
	
	/* message type */
	public static final short MSG_NULL								= 0;
	/**
	 * Type tags are shorts, matching the 2-byte width that MESSAGE_TYPE_BYTES gives below.
	 */
	public static final short CONFIG_REQ_TYPE						= 1;
	public static final short CONFIG_RES_TYPE           			= 2;
	public static final short METADATA_SEND_TYPE					= 3;
	public static final short SUCCESS_TYPE							= 4;
	public static final short DATA_TYPE								= 5;
	public static final short MULTIPART_DATA_TYPE                   = 6;
	public static final short EOF_DATA_TYPE							= 7;
	public static final short ERROR_TYPE							= 8;
	public static final short MSG_UNKNOWN							= 9;
	
	/* message body field length */
	public static final short CMD_SZ_BYTES							= 4;
	public static final short MESSAGE_TYPE_BYTES            		= 2;
	public static final short DATA_DATA_LEN_BYTES           		= 4;
	public static final short ERROR_CODE_BYTES              		= 4;
	public static final short EOF_SENT_BYTES                		= 8;
	public static final short ERR_MSG_LEN_BYTES             		= 2;
	/**
	 * A 2-byte length field holds at most 65535 when read unsigned, which is the same value as
	 * TCPBLKSZ, while DATA_DATA_LEN_BYTES gives data lengths 4 bytes.
	 */
	public static final short CFG_DATA_LEN_BYTES					= 2;
	public static final short META_DATA_LEN_BYTES					= 2;
	public static final short META_MODE_LEN_BYTES					= 2;
	public static final short META_RESPONSE_CODE_BYTES				= 4;

	public static final short META_RESPONSE_SUCCESS_CODE = 100;
	
	/**
	 * A mutable holder with public fields, so callers can read or overwrite errorNo and errorMsg
	 * directly; resetError returns it to the cleared state of code 0 and an empty message.
	 */
	public static class TDSockError
	{
		public String errorMsg = "";
		public int errorNo = 0;
		public TDSockError(int errNo, String errMsg)
		{
			errorNo = errNo;
			errorMsg = errMsg;
		}
		
		/**
		 * The message is set to an empty string rather than null, so code that reads errorMsg
		 * after a reset needs no null check.
		 */
		public void resetError()
		{
			errorMsg = "";
			errorNo = 0;
		}
	}
	
	/**
	 * Accepts 501 through 999. For example, 502 is internal, while 500, 1000 and 1001 are not.
	 */
	public static boolean isInternalError(int err)
	{
		return ((err > 500) && (err < 1000));
	}
	
	/**
	 * True for every code above 1000, such as 2003 or 4012. 1000 itself and all internal codes
	 * give false, so a code can match at most one of the two checks.
	 */
	public static boolean isSocketError(int err)
	{
		return (err > 1000);
	}
	
	/**
	 * Returns the constant's own name for a known code, for example 3004 gives
	 * ERR_DATA_RECV_DATALEN_FAILED. Any other value, including 0, yields UNKNOWN ERROR, so the
	 * result is never null. A new code needs its own case here or it is reported as unknown.
	 */
	public static String getTDSockErrorStr(int err)
	{
		String errorStr = null;
		
		switch(err) {
			/* global error values */
		case ERR_AMP_READ_FAILED:
			errorStr = "ERR_AMP_READ_FAILED";
			break;
		case ERR_AMP_WRITE_FAILED:
			errorStr = "ERR_AMP_WRITE_FAILED";
			break;
		case ERR_METADATA_FILE_NOT_EXISTS:
			errorStr = "ERR_METADATA_FILE_NOT_EXISTS";
			break;
		case ERR_METADATA_WRONG_VERSION:
			errorStr = "ERR_METADATA_WRONG_VERSION";
			break;
		case ERR_METADATA_INVALID_MODE:
		    errorStr = "ERR_METADATA_INVALID_MODE";
			break;
		case ERR_METADATA_BAD_EOF_MSG:
		    errorStr = "ERR_METADATA_BAD_EOF_MSG";
			break;
		case ERR_CFG_BAD_REQ_TYPE:
			errorStr = "ERR_CFG_BAD_REQ_TYPE";
			break;
		case ERR_CFG_WRONG_VERSION:
			errorStr = "ERR_CFG_WRONG_VERSION";
			break;
		case ERR_CFG_BAD_CONFIG_FILE:
		    errorStr = "ERR_CFG_BAD_CONFIG_FILE";
			break;
		case ERR_CFG_REV_CONFIG_DATA_FAILED:
		    errorStr = "ERR_CFG_REV_CONFIG_DATA_FAILED";
			break;
		case ERR_DATA_BAD_REQ_TYPE:
		    errorStr = "ERR_DATA_BAD_REQ_TYPE";
			break;
		case ERR_DATA_RECV_DATA_FAILED:
			errorStr = "ERR_DATA_RECV_DATA_FAILED";
			break;
	    case ERR_DATA_SEND_DATA_FAILED:
	        errorStr = "ERR_DATA_SEND_DATA_FAILED";
			break;
	    case ERR_DATA_RECV_DATALEN_FAILED:
	        errorStr = "ERR_DATA_RECV_DATALEN_FAILED";
			break;
	    case ERR_DATA_RECV_HEADER_FAILED:
	        errorStr = "ERR_DATA_RECV_HEADER_FAILED";
			break;
	    case ERR_DATA_SEND_DATALEN_FAILED:
	        errorStr = "ERR_DATA_SEND_DATALEN_FAILED";
			break;
	    case ERR_DATA_SEND_HEADER_FAILED:
	        errorStr = "ERR_DATA_SEND_HEADER_FAILED";
			break;
			
	    case ERR_DATA_REV_EOF_BYTES_FAILED:
	        errorStr = "ERR_DATA_REV_EOF_BYTES_FAILED";
			break;
	    case ERR_DATA_REV_EOF_FAILED:
	        errorStr = "ERR_DATA_REV_EOF_FAILED";
			break;
	    case ERR_DATA_SEND_EOF_FAILED:
	        errorStr = "ERR_DATA_SEND_EOF_FAILED";
			break;
	    case ERR_DATA_EOF_BYTES_MISMATCH:
	        errorStr = "ERR_DATA_EOF_BYTES_MISMATCH";
			break;
	    case ERR_DATA_CLOSE_CONTEXT_FAILED:
	        errorStr = "ERR_DATA_CLOSE_CONTEXT_FAILED";
			break;
	    case ERR_DATA_NULL_FAILED:
	        errorStr = "ERR_DATA_NULL_FAILED";
			break;
	    case ERR_DATA_BIGGER_TCPBLKSZ_FAILED:
	        errorStr = "ERR_DATA_BIGGER_TCPBLKSZ_FAILED";
			break;
	    case ERR_DATA_RECV_ERROR_FAILED:
	        errorStr = "ERR_DATA_RECV_ERROR_FAILED";
			break;
	    case ERR_DATA_WRONG_MSG_TYPE_RECV:
	        errorStr = "ERR_DATA_WRONG_MSG_TYPE_RECV";
			break;
	    case ERR_DATA_RECV_ERR_FAILED:
	        errorStr = "ERR_DATA_RECV_ERR_FAILED";
			break;
	    case ERR_DATA_SEND_ERR_FAILED:
	        errorStr = "ERR_DATA_SEND_ERR_FAILED";
			break;
	    case ERR_DATA_RECV_EOF_RESP_FAILED:
	        errorStr = "ERR_DATA_RECV_EOF_RESP_FAILED";
			break;
			
        default:
        	errorStr = "UNKNOWN ERROR";
        	break;
		}
		return errorStr;
	}

	/**
	 * An interruption ends the sleep early and is printed to standard output instead of thrown, so
	 * the method returns normally either way. A negative argument still makes Thread.sleep throw
	 * IllegalArgumentException.
	 */
	public static void SleepMS (int millis) {
		try {
            Thread.sleep(millis);
        }
        catch (InterruptedException e) {
        	System.out.println("Sleep() caused exception. " + e.getMessage());
        }
	}
}
