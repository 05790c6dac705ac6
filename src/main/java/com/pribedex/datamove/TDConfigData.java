/*
 * Holds the settings shared by the configuration client and server, and encodes configuration
 * request and error messages as byte arrays. Each message built here starts with a four-byte
 * big-endian size that counts everything after itself, followed by a short message type.
 * getCfgCmdData sizes its array from getCfgDataSz and getCfgMsgCmdSz, so all three must keep the
 * same layout. A null string is sent as a zero length with no bytes.
 */
package com.pribedex.datamove;

import java.nio.ByteBuffer;

public class TDConfigData {
    public String version = null;
    public String configName = null;
    public String configServAddr=null;
    public int configServPort=0;
    public int concurrentStreams=1;
    public StringBuffer fileName=new StringBuffer();
    public String format="INDICATOR";
	public int sockTimeout=60000;
	public int exetimeLoop=0;
	public int cpuThrottleMS=0;
	public boolean mapStreamToAMP=false;
	public boolean EOFResReq=false;
	public String initStr=null;
    
    /**
     * 
     * CONFIG_REQ Command
     * [1]message-size(integer)
     * [2]NET-CONFIG-REQ-BYTE(short)
     * [3]version-len-bytes(short)
     * [4]version
     * [5]config-len-bytes(short)
     * [6]config-name
     * 
     * CONFIG_RESP Command
     * [1]message-size(integer)
     * [2]NET-CONFIG-RESP-BYTE(short)
     * [3]version-len-bytes(short)
     * [4]version
     * [5]ipport-len-bytes(short)
     * [6]ipport-list
     * 
     * CONFIG_ERROR Command
     * [1]message-size(integer)
     * [2]NET-CONFIG-ERROR-BYTE(short)
     * [3]errorcode(int)
     * [4]error-text-len-bytes(short)
     * [5]error-text
     */
    public TDConfigData(String ver){
    	version = ver;
    }

    /**
     * Counts each string as a two-byte length plus its encoded bytes, or as only the two-byte
     * length when null; for version "1.0" and no config name this is 2+3+2 = 7.
     */
    public short getCfgDataSz(){
    	short sz=0;
    	if(version != null){
    		sz += 2 + version.getBytes().length;
    	}
    	else {
    		sz += 2;
    	}

    	if(configName != null){
    		sz += 2 + configName.getBytes().length;
    	}
    	else {
    		sz += 2;
    	}
        return sz;
    }

    /**
     * Adds the two-byte command to the data size, which gives the value written in the size
     * prefix: 9 for the example above.
     */
    public int getCfgMsgCmdSz(){
    	int sz = 0;
    	sz = 2; // Command
    	sz += getCfgDataSz(); 
    	return sz;
    }
        
    public byte[] getCfgCmdData(){
    	int sz = 0;
    	byte []b=null;
	    		
    	sz = getCfgDataSz();
		// The six extra bytes hold the four-byte size and the two-byte command, so the example
		// array is 13 bytes while its prefix says 9.
		b = new byte[6 + sz]; // Size + Command + data
		
		ByteBuffer bb =  ByteBuffer.wrap(b);
		bb.putInt(getCfgMsgCmdSz());
		bb.putShort(getCfgReqMsgType());
		if (version != null){ 
			bb.putShort((short)version.getBytes().length);
			bb.put(version.getBytes());
		}
		else{
			bb.putShort((short)0);
		}
		if (configName != null){ 
			bb.putShort((short)configName.getBytes().length);
			bb.put(configName.getBytes());
		}
		else{
			bb.putShort((short)0);
		}
		return b;
    }


    public byte[] getCfgErrorMsgCmd(int errCode){
    	byte []b=null;
    	
    	String errStr = TDSockConstants.getTDSockErrorStr(errCode);
		// Eight covers the two-byte command, the four-byte error code and the two-byte text
		// length.
		int netlen = 8 + errStr.length(); // Command + Error code + Text length + Text
		
    	b = new byte[4 + netlen];
    	ByteBuffer bb =  ByteBuffer.wrap(b);
    	
    	bb.putInt(netlen);
    	bb.putShort(getCfgErrMsgType());
    	
    	bb.putInt(errCode); 
    	bb.putShort((short)errStr.length());
    	bb.put(errStr.getBytes());
    	return b;
    }

    public static short getCfgReqMsgType(){
    	return 1;
    }

    public static short getCfgResMsgType(){
    	return 2;
    }

    public static short getCfgErrMsgType(){
    	return 8;
    }
    
}
