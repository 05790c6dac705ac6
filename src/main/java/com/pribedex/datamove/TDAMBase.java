package com.pribedex.datamove;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

/**
 * Shared socket access contract. Instances are kept per session key in amiSocks, and lock calls
 * work per AMP.
 */
interface TDAMBase
{
    //
    // IO Buffer sizes
    int TCPBLKSZ = 65535;
	
	//
	// communications protocol version
	String ProtocolVersion = "1.0";
    
    //
    // Transfer modes
    int UNKNOWN = -1;
    int IMPORT = 1;
    int EXPORT = 2;

    // return codes
    int pmrcFAIL = -1, pmrcOK = 0, pmrcBadParm = 1, pmrcEOF = 2;
    int pmrcAllocErr = 3, pmrcBadBlksize = 4, pmrcDataFormatErr = 5;
    int pmrcBufferOverFlow = 6, pmrcBadVer = 7, pmrcInitCmdSyntax = 8;
    int pmrcPosDataInvL = 9, pmrcUnsupported = 10, pmrcFailure = 11;
    int pmrcClientConnect = 12, pmrcNoConnectLock = 13, pmrcNullData = 14;
    
    /**
     * Synchronized because the AMPs of one request look up and share instances at the same time.
     */
    Map<String, TDAMBase> amiSocks = Collections
            .synchronizedMap(new TreeMap<String, TDAMBase>());

	/**
	 * Opens the stream with the given configuration and metadata.
	 * @param config Configuration Information
	 * @param metadata The metadata
	 * @return A negative value indicates a failure
	 * @throws Exception
	 */	
	int Open(TDConfigData config, TDMetadata metadata) throws Exception;
	
	/**
	 * Function to receive data via network streams (in parallel)
	 * @param buffer A buffer to be filled with imported data.
	 * @param byteCount An Int array used as both an input value (bytes-available) 
	 * 				and output value (bytes-filled).
	 * @return 0 on success; a non-zero value on failure
	 */
	int Read(byte[] buffer, int[] byteCount, int GridId);

	/**
	 * Function to write data using a socket stream.
	 * @param buffer The buffer containing export data.
	 * @param byteCount An Int array used to pass a single int value representing the number of
	 * usable bytes in the buffer (starting from index0). Upon return this will be filled
	 * with the number of bytes written (which may be different from the first). 
	 * @return 0 on success; a non-zero value on failure
	 * @throws java.lang.Exception 
	 */
	int Write(byte[] buffer, int[] byteCount, int AMPNum) throws Exception;
	
	/**
	 * Callers remove the shared instance only when this returns true.
	 */
	boolean Close(int GridId);

	boolean AcquireLock(int _ampId);

	boolean ReleaseLock(int _ampId);

	/**
	 * Method to set the maximum allowable number of connections.
	 * 
	 * @param maxConn
	 *            The maximum number of connections.
	 * @return -1 on error; 0 on success
	 */
	int SetMaxAllowedConns(int maxConn);

	/**
	 * @return The maximum number of connections allowed.
	 */
	int GetMaxAllowedConns();

	/**
	 * @return Indicates whether the last Read hit end of file on the source or not.
	 */
	boolean isEOF();

	/**
	 * @return Indicates whether the last function hit an error or not.
	 */
	boolean hasError();

	/**
	 * @return The last error that occurred during operation of the object.
	 */
	ErrorInfo getError();
	
	/**
	 * Holds the last error number and message; resetError sets them back to 0 and "".
	 */
	public class ErrorInfo {
		public String errorMsg = "";
		public int errorNo = 0;
		public void resetError()
		{
			errorMsg = "";
			errorNo = 0;
		}	
	}

}
