package com.pribedex.datamove;

import java.nio.ByteBuffer;

public class TDMetadata {

    public String  filename = null;
    public short   moveType = 0;
    public String  version  = null;
    public String  expColDef  = null;
    public String  impColDef  = null;
    public String  nvPair = null;
    public String  miscData = null;
    public short   msgType = 0;
    
    private long total_recvsz = 0;
    
    public TDMetadata() {

    }
    public TDMetadata(short moveType) {
        this.moveType = moveType;
    }
    public TDMetadata(String file, short mode) {
        filename = file;
        moveType = mode;
    }

    public void setVersion(String ver) {
        this.version = ver;
    }

    public void setNVPair(String value) {
        this.nvPair = value;
    }
    public void setExpColDef(String value) {
        this.expColDef = value;
    }
    public void setImpColDef(String value) {
        this.impColDef = value;
    }    
    
    public void setFileName(String file) {
        this.filename = file;
    }
    
    public void setMiscData(String data) {
        this.miscData = data;
    }    

    public short getMode() {
        return moveType;
    }

    // Returns metadata size  without metadata message size
    // moveType : 2 bytes;
    // version : 2 bytes; and if version present length then data.
    // nvpairs : 2 bytes; and if data present length then data.
    // ExpcolDef : 2 bytes; and if data present length then data.
    // ImpColDef : 2 bytes; and if data present length then data.
    // filename : 2 bytes; and if data present length then data.
    // misc data : 2 bytes; and if data present length then data.
    public int getMetdataSize() {

        int totalsz = 0;
        // Two bytes for the move type; every string field below adds a 2-byte length even when
        // absent.
        totalsz += 2;

        if(version != null)
            totalsz += (2 + version.getBytes().length);
        else
            totalsz += 2;

        if(nvPair != null)
            totalsz += (2 + nvPair.getBytes().length);
        else
            totalsz += 2;

        if(expColDef != null)
            totalsz += (2 + expColDef.getBytes().length);
        else
            totalsz += 2;

        if(impColDef != null)
            totalsz += (2 + impColDef.getBytes().length);
        else
            totalsz += 2;

        if(filename != null)
            totalsz += (2 + filename.getBytes().length);
        else
            totalsz += 2;

        if(miscData != null)
            totalsz += (2 + miscData.getBytes().length);
        else
            totalsz += 2;
        
        return totalsz;
    }
    
    // Function returns move metadata size along with metadata message.
    // message type : 2 bytes; metadata size : 4 bytes;
    public int getMetdataCmdSize() {
        // The 6 covers the 2-byte message type and 4-byte metadata size; e.g. all fields null
        // gives 14 + 6 = 20.
        return 6 + getMetdataSize();
    }

    // Returns byte array to send to the client.
    // message length : 4 bytes; message type : 2 bytes;
    // metadata size : 4 bytes;
    // moveType : 2 bytes; 
    // each string field : 2 bytes size and, if present, its data.
    public byte[] getMetadataMsg() {

    	int msgSz = 0;
        short msgType = getMetadataReqMsgType();

        // Four extra bytes hold the leading message length, which excludes itself.
        byte[] buf = new byte[4 + getMetdataCmdSize()];
        ByteBuffer mBuf = ByteBuffer.wrap(buf);
        
        mBuf.putInt(getMetdataCmdSize());
        mBuf.putShort(msgType);
        mBuf.putInt(getMetdataSize());
        mBuf.putShort(moveType);

        if (version != null) {
            mBuf.putShort((short) version.getBytes().length);
            mBuf.put(version.getBytes());
        }
        else {
            // msgSz stays 0, so an absent field is sent as a zero length with no data.
            mBuf.putShort((short) msgSz);
        }
        if (nvPair != null) {
            mBuf.putShort((short) nvPair.getBytes().length);
            mBuf.put(nvPair.getBytes());
        }
        else {
            mBuf.putShort((short) msgSz);
        }        
        if (expColDef != null) {
            mBuf.putShort((short) expColDef.getBytes().length);
            mBuf.put(expColDef.getBytes());
        }
        else {
            mBuf.putShort((short) msgSz);
        }        
        if (impColDef != null) {
            mBuf.putShort((short) impColDef.getBytes().length);
            mBuf.put(impColDef.getBytes());
        }
        else {
            mBuf.putShort((short) msgSz);
        } 
        if (filename != null) {
            mBuf.putShort((short) filename.getBytes().length);
            mBuf.put(filename.getBytes());
        }
        else {
            mBuf.putShort((short) msgSz);
        }         
        if (miscData != null) {
            mBuf.putShort((short) miscData.getBytes().length);
            mBuf.put(miscData.getBytes());
        }
        else {
            mBuf.putShort((short) msgSz);
        }        
        return buf;
    }
    
    /**
     * A zero length yields null, so an empty string and an absent field read back the same.
     */
    private String GetStringData(ByteBuffer buf) throws Exception{
        
        String strData = null;
        
        try {
            // The length is read as a signed short; values over 32767 turn negative and make the
            // array allocation throw.
            int strlen = buf.getShort();        
            if (strlen != 0) {
                byte[] strBuf = new byte[strlen];
                //Get string data
                buf.get(strBuf, 0, strlen);
                strData = new String(strBuf, 0, strlen);
            }            
        } catch (Exception e) {
            throw e;
        }
        return strData;
    }
    
    // Function extracts metadata message
    // message type : 2 bytes; message length: 4 bytes; 
    // moveType:2 bytes 
    // each string field : 2 bytes size and, if present, its data.
    public void setMetadataMsg(byte[] metadatamsg) throws Exception 
    {
    	if (metadatamsg == null) {
    		throw new Exception( "Metadata received is NULL." );
    	}

        // Parsing starts at the message type; the caller must already have removed the 4-byte
        // message length.
        ByteBuffer buf = ByteBuffer.wrap(metadatamsg);
        
        // Extract metadata message
        msgType = buf.getShort();
        // Skip metadata length
        buf.getInt();
        // Extract move type
        moveType = buf.getShort();
              
        // Extract version information
        version = GetStringData(buf);
        nvPair = GetStringData(buf);
        expColDef = GetStringData(buf);
        impColDef = GetStringData(buf);
        filename = GetStringData(buf);
        miscData = GetStringData(buf);
    }

    public boolean isMetadataEOF(byte[] metadatamsg) {
        if (metadatamsg == null ) {
            return false;
        }
        
        ByteBuffer buf = ByteBuffer.wrap(metadatamsg);
        
        // Extract metadata EOF
        msgType = buf.getShort();
        // Only a metadata EOF message sets the received total; any other type leaves it unchanged.
        if (msgType != getMetadataEOFMsgType()) {
            return false;
        }
        
        total_recvsz = buf.getLong(); 
        
        return true;
    }
    
    public int getMetadataEOFCmdSz() {
        return (2 + 8);
    }

    public byte[] getMetadataEOFMsgCmd() {
        
        byte[] buf = new byte[4 + getMetadataEOFCmdSz()];
        ByteBuffer bBuf = ByteBuffer.wrap(buf);
        
        bBuf.putInt(getMetadataEOFCmdSz());
        bBuf.putShort(getMetadataEOFMsgType());
        // The EOF message carries the metadata size as its total, so the receiver can compare it
        // with the bytes it counted.
        bBuf.putLong(getMetdataSize());
        
        return buf;
    }
    
    public long getMetadataRevSz() {
        return total_recvsz;
    }
    
    /**
     * Six covers the 2-byte type and 2-byte status; the leading 4-byte length is added separately
     * by the builder.
     */
    public int getMetadataSuccessCmdSz() {
        // message type : 2 bytes; success status msg: 2 bytes
        return 6;
    }
    public byte[] getMetadataSuccessMsgCmd() {
        // success status msg: 2 bytes
        short successMsg = 100;
        
        byte[] buf = new byte[4 + getMetadataSuccessCmdSz()];
        ByteBuffer bBuf = ByteBuffer.wrap(buf);
        
        bBuf.putInt(getMetadataSuccessCmdSz());
        bBuf.putShort(getMetadataResMsgType());
        bBuf.putShort(successMsg);
    
        return buf;        
    }
    
    public byte[] getMetadataErrorMsgCmd(int errcode) {

        String errMsg = TDSockConstants.getTDSockErrorStr(errcode);
        
        // The buffer is 4-byte length, 2-byte type, 4-byte code, 2-byte text length and the text;
        // the leading length excludes its own 4 bytes.
        byte[] buf = new byte[4 + 2 + 4 + 2 + errMsg.length()];
        ByteBuffer bBuf = ByteBuffer.wrap(buf);
        
        bBuf.putInt(2 + 4 + 2 + errMsg.length());
        bBuf.putShort(getMetadataErrMsgType());
        bBuf.putInt(errcode);
        bBuf.putShort((short)errMsg.length());
        bBuf.put(errMsg.getBytes());    
        
        return buf;        
    }
    
    public static short getMetadataReqMsgType() {
    	return 3;
    }
    
    public static short getMetadataResMsgType() {
    	return 4;
    }
    
    public static short getMetadataErrMsgType() {
    	return 8;
    }
    
    public static short getMetadataEOFMsgType() {
        return 7;
    }    
}
