package com.pribedex.datamove;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Carries one configuration exchange over a TDClientSock. The client side connects in the
 * TDConfigData constructor and calls RecvRemoteServerIPPorts. The serving side calls
 * RecvConfigReq, then SendConfigResp or SendConfigErr.
 */
public class TDCfgSrvData extends TDDataMove{
	protected TDConfigData _cfgData=null;
	// Largest message body: command + two length-prefixed strings
	private static final int MAX_CFG_MSG_SIZE = 2 + 2 * (2 + Short.MAX_VALUE);
	/**
	 * Constructor
	 */
	public TDCfgSrvData(){
		
	}

	/**
	 * Constructor
	 */
	public TDCfgSrvData(TDClientSock clientSock, TDConfigData cfgData){
		_tdCliSock = clientSock;
		_cfgData = cfgData;
	}

	/**
	 * Constructor, opens a connection to the configuration server
	 * @param cfgData - configuration data with server address, port and socket timeout
	 */
	public TDCfgSrvData(TDConfigData cfgData) throws IOException, InterruptedException, Exception{
		_cfgData = cfgData;
		// Checked before any socket is created, so a null config leaves nothing to close.
		if (_cfgData == null){
			throw new Exception("NULL config Data object.");
		}
		_tdCliSock = new TDClientSock(_cfgData.sockTimeout);
		_tdCliSock.OpenSock(_cfgData.configServAddr, _cfgData.configServPort);
		// Reached only after OpenSock connected, since it throws on any failure.
		_addrport = _tdCliSock.GetClientSock().getRemoteSocketAddress().toString();
	}

	/**
	 * CfgSrvClose
	 */	
	public void CfgSrvClose(){
		// Close errors are logged, not thrown, so this can run from any cleanup path.
		if (_tdCliSock != null){
			try{
				_tdCliSock.Close();
			}
			catch (IOException e){
				System.out.println("CfgSrvClose() failed.");
			}
		}
	}

	/**
	 * GetStringData - read a length-prefixed string from the buffer
	 * @return String - null if the length is 0
	 * @throws Exception 
	 */
    private String GetStringData(ByteBuffer bbuff) throws Exception{
    	byte []buf;
    	short sz = 0;
    	String retStr;
    	// Extract length-prefixed string from buffer
    	try{	
    		retStr = null;
    		// A zero length yields null, not an empty string. The length is checked against the
    		// bytes left, so a bad prefix throws here instead of reading past the message.
    		if ((sz = bbuff.getShort()) != 0){
    			if (sz < 0 || sz > bbuff.remaining()){
    				throw new Exception("Invalid string length " + sz + " in message.");
    			}
    			buf = new byte[sz];
    			bbuff.get(buf, 0, sz);
    			// Decoded with the platform default charset, so both ends must share it for
    			// non-ASCII text.
    			retStr = new String (buf, 0, sz);
    		}    		
    	}
    	catch (Exception e){
    		throw e;
    	}
    	return retStr;
    }

	/**
	 * RecvConfigReq from client
	 * @return int - 0 if successful, error code otherwise
	 * @throws Exception 
	 */
	public int RecvConfigReq() throws Exception {
		// Returns 0 on success, 2001 for a wrong command, 2002 for a version mismatch, and 2004
		// for a bad size or short read. The 4-byte size prefix is read first and is not counted in
		// sz.
		try {
			// Get data-size of config request
			int sz = 0;
			int recvsz = 0;
			int szRet = 0;
			byte[] metabuf = null; // Buffer to hold remote metadata
			ByteBuffer bbuff;  // ByteBuffer to extract values
			
			// Read number of bytes of metadata definition
			sz = _tdCliSock.ReadIntData(); // Get no. of bytes for metadata
			// The bound is 2 + 2 * (2 + 32767) = 65540 bytes and is checked before metabuf is
			// allocated, so a bad size prefix cannot force a large allocation.
			if (sz < 0 || sz > MAX_CFG_MSG_SIZE){
				return 2004;
			}
			metabuf = new byte[sz];
			// RecvDataEx returns -1 on any read failure, which also lands here.
			if ((recvsz = _tdCliSock.RecvDataEx(metabuf, 0, sz)) != sz){
				return 2004;
			}			
			bbuff = ByteBuffer.wrap(metabuf);   // Assigning bbuff to metabuf byte array

			short cmd = bbuff.getShort();
			if (cmd != TDConfigData.getCfgReqMsgType()){
				System.out.println("Worng message type received as CONFIG_REQ_TYPE.");
				return 2001;
			}
			
			// Buffer for version and configuration name
			byte []tmpbuf = new byte[255];
	
			// Extract and verify VERSION, sent by remote client
			short verSz = bbuff.getShort();
			bbuff.get(tmpbuf, 0, verSz);
			String tmpver = new String (tmpbuf, 0, verSz);

			// The configuration name is stored only when the versions match exactly. On a mismatch
			// configName keeps its previous value.
			if (tmpver.equals(_cfgData.version)){
				// Extract configuration name from metadata string buffer
				short cfgNameSz = bbuff.getShort();
				bbuff.get(tmpbuf, 0, cfgNameSz);
				_cfgData.configName = new String(tmpbuf, 0, cfgNameSz);
			}
			else {
				szRet = 2002;
			}
			return szRet;
		} catch (Exception e) {
			throw e;
		}
    }

	/**
	 * SendConfigResp to Client
	 * @return - 0 on success, -1 on failure
	 * @throws Exception 
	 */
	public int SendConfigResp(String initStr) throws Exception {
		// Send config response to remote side
		int clen = _cfgData.version.length();
		int tlen = initStr.length();
		// szNet excludes the 4-byte size field itself: command 2 + version length 2 + version +
		// text length 2 + text. With a 3-character version and a 5-character text, szNet is 14 and
		// metabuf is 18.
		int szNet = 4 + clen + 2 + tlen; // Command + Version + Text
		byte[] metabuf = new byte[szNet + 4];
		ByteBuffer bbuff = ByteBuffer.wrap(metabuf);
		int sz = 0;
		
		// Specify command as CONFIG_RES_TYPE
		bbuff.putInt(szNet); 
		bbuff.putShort(TDConfigData.getCfgResMsgType()); 
		// Specify version
		bbuff.putShort( (short) clen );
		bbuff.put(_cfgData.version.getBytes());
        // Specify number of bytes for initial string
        bbuff.putShort((short)tlen);
        // Copy initialization string 
		byte[] serverbuf = initStr.getBytes();
		bbuff.put(serverbuf);
		//Write bbuff data from begin to end to client socket
		sz = _tdCliSock.SendDataEx(metabuf, 0, metabuf.length);
		// Any count other than the full length, including -1, is reported as a failure.
		if (sz != metabuf.length){
			System.out.println("Send Config Response failed...");
			return -1;
		}
		return 0;
    }

	/**
	 * SendConfigErr to Client
	 * @return - 0 on success of send operation, -1 otherwise
	 * @throws Exception 
	 */
	public int SendConfigErr(int errorCode) throws Exception {
		byte[] cfgErrorData=null;
		try {
			// A null message counts as a failure. An empty one counts as success with nothing
			// sent.
			if ((cfgErrorData = _cfgData.getCfgErrorMsgCmd(errorCode)) == null){
				return -1;
			}
			if (cfgErrorData.length == 0){
				return 0;
			}
			else {
		        int sz = _tdCliSock.SendDataEx(cfgErrorData, 0, cfgErrorData.length);
		        if (sz != cfgErrorData.length){
		        	System.out.println("SendCfgErrdata: Send CFG error data failed.");
		        	return -1;
		        }
			}
		} 
		catch (Exception e) {
			throw e;
		}
		return 0;
    }

	/**
	 * RecvConfigResp from remote server
	 * @return - String return, will not be null, if Success, otherwise returns null if failure
	 * @throws Exception 
	 */
	private String RecvConfigResp() throws Exception {
		String initStr=null;
		try {
			// Get data-size of config response
			int sz = 0;
			int szRet = 0;
			byte[] metabuf=null; // Buffer to hold remote metadata
			ByteBuffer bbuff;  // ByteBuffer to extract metadata details
	
			// Read number of bytes of response definition
			sz = _tdCliSock.ReadIntData();     // bytes for command & number After reading allocate a byte array
			// Same 65540-byte bound as RecvConfigReq, but a bad size returns null instead of an
			// error code.
			if (sz < 0 || sz > MAX_CFG_MSG_SIZE){
				System.out.println ("RecvMetadata: Invalid response size " + sz);
				return initStr;
			}
			metabuf = new byte[sz];

			// With sz 0 the buffer stays empty, and the getShort below throws
			// BufferUnderflowException.
			if (sz != 0){
			    if ((szRet = _tdCliSock.RecvDataEx(metabuf, 0, sz)) != sz){
			    	System.out.println ("RecvMetadata: Recv metadata - filename failed:recvsz " + szRet);
			    	return initStr;
			    }
			}
			
			// Assigning metabuf to ByteBuffer
			bbuff = ByteBuffer.wrap(metabuf,0,sz);
			short cmd = bbuff.getShort();		
			// The version field is read only to step past it and is never compared.
			if (cmd == TDConfigData.getCfgResMsgType()){
				@SuppressWarnings("unused")
				String tmpversion = GetStringData(bbuff); // Not used
				initStr = GetStringData(bbuff);
			}
			// An error reply is turned into an exception. Any other unknown command leaves initStr
			// null.
			if (cmd == TDConfigData.getCfgErrMsgType()){
				int errCode = bbuff.getInt();
				String errMsg = GetStringData(bbuff);
				System.out.println("Received failure metadata status. errCode="+errCode + " ErrMsg:" + errMsg);
				throw new Exception("Metadata Failure:" + errMsg);
			}
		}
		catch (Exception e){
			throw e;
		}
		return initStr;
    }

	/**
	 * RecvRemoteServerIPPorts - Exchanges Configuration / Data Server IP Port details
	 * with Send file data request to server and receives list of server IP and port
	 * details to be used for sending data.
	 * @return - String ServerIP:Port for sending data
	 * @throws Exception 
	 */
	public String RecvRemoteServerIPPorts() throws Exception {
		String RemoteServerIPPorts = null;
		
		byte[] metabuf=null; // Buffer to hold remote metadata
		try {
			int szNet = 0;
			
			metabuf = _cfgData.getCfgCmdData();
			szNet = metabuf.length;
			// Send config request to remote side
			int sz = _tdCliSock.SendDataEx(metabuf, 0, szNet); // Initial Send
			// The whole request must be out before waiting, because the serving side reads the
			// full request before it replies.
			if (sz != szNet){
				String errStr = "SendMetadata: Sent bytes("+ sz + " doesn't match with actual send bytes("+ szNet + ").";
				throw new Exception(errStr); 
			}
			
			// Receive Response from server with IP and port information
			RemoteServerIPPorts = RecvConfigResp();
		}
		catch (Exception e){
			System.out.println("SendMetadata: Failed, " + e.getMessage());
			throw e; 
		}
		return RemoteServerIPPorts;
    }
}
