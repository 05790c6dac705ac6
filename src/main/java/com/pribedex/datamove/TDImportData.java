/*
 * Receives a client's stream of framed messages over a TDClientSock and copies each data message
 * into a caller-supplied TDRowData buffer. ReceiveDataBuffer reads the fields one at a time
 * through the socket's typed read calls and answers the EOF message with a client response.
 * ReceiveNIODataBuffer reads the header and length into reusable direct ByteBuffers and also
 * accepts an error message, which it hands to SetSockErrorMsg. Both add each data length to a
 * running total, and on the EOF message they set the EOF flag and compare that total with the byte
 * count the client reports. Callers loop on one receive method until IsEOF is true, then call
 * CloseClientCtx.
 */
package com.pribedex.datamove;

import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

//**********************************************************************************
//Importdata implementation class
//
//Derived from TDDataMove class. This implements functions required for import
//operations. Like functions for recv data buffer, close import context 
//**********************************************************************************

public class TDImportData extends TDDataMove {

    /**
     * Sum of the data lengths accepted so far; EOF messages add 0, so it counts payload bytes only
     * and is checked against the client's reported total.
     */
    private long _tot_rsize = 0;
    /**
     * Set once an EOF message is read, whether or not the byte totals match; nothing here resets
     * it.
     */
    private boolean _eof = false;

    /**
     * Six-byte header buffer (4-byte message length plus 2-byte type), allocated on first NIO
     * receive and reused on later calls.
     */
    private ByteBuffer _header = null;
    private ByteBuffer _lenBuffer = null;

    // Returns total bytes read from this client
    public long GetTotalReadSz() {
        return _tot_rsize;
    }

    // returns end of client data has reached
    public boolean IsEOF() {
        return _eof;
    }

//------------------------------------------------------------------------
//	Constructor for IMPORTDATA 
//------------------------------------------------------------------------
    public TDImportData() {

    }

    // Connects to the given server sock
    public TDImportData(int moveType, String host, int port, int timeout)
            throws IOException, InterruptedException, Exception {
        // The connection is opened first, so the remote address is available for _addrport.
        _tdCliSock = new TDClientSock(timeout);
        _tdCliSock.Open(host, port, false);
        _addrport = _tdCliSock.GetClientSock().getRemoteSocketAddress().toString();
        _moveType = moveType;
    }

    // Initialize client sock
    public TDImportData(int moveType, Socket sock)
            throws IOException, InterruptedException {

        _tdCliSock = new TDClientSock(sock);
        _addrport = sock.getRemoteSocketAddress().toString();
        _moveType = moveType;
    }

    // Initialize client sock
    public TDImportData(int moveType, SocketChannel sock)
            throws IOException, InterruptedException {

        _tdCliSock = new TDClientSock(sock);
        _addrport = sock.socket().getRemoteSocketAddress().toString();
        _moveType = moveType;
    }
//-----------------------------------------------------------------------
//	Receive a data buffer from client a row. This has to be called 
//      repeatedly till EOF is true. User has to take care of required
//      total number of rows are read through this recv functions.
//
//  return code : 0 whenever data is successfully received, -1 error in operations
//  Input: TDRowData for which the data has to be received. 
//-----------------------------------------------------------------------

    public int ReceiveDataBuffer(TDRowData rowData) {
        int rc = 0;
        int len = 0;

        if (rowData.getRowBuf() == null) {
            setErrorCode(4006);
            return -1;
        }

        // The row length is read here as the buffer's capacity, and a receive overwrites it with
        // the size received; callers must restore it to at least 65535 before each call or this
        // check fails.
        if (rowData.getRowBuflen() < 65535) {
            setErrorCode(4007);
            return -1;
        }

        // Clearing the length first means an EOF message, or a failure before the payload is read,
        // leaves a row length of 0.
        rowData.setRowBuflen(len);
        try {
            // Recv the length of the message (not used)
            _tdCliSock.ReadIntData();

            // recv the message type
            short dataType = _tdCliSock.ReadShortData(); // message type

            if (dataType == getDataMsgType()) {
                len = _tdCliSock.ReadIntData();
                // The payload must fit between the row offset and the end of the array; for
                // example, a 70000-byte array with offset 10000 accepts at most 60000 bytes.
                if (len < 0 || len > rowData.getRowBuf().length - rowData.getRowOffset()) {
                    System.out.println("RecvRowData:Invalid row data size: " + len);
                    setErrorCode(3002);
                    return -1;
                }
                rowData.setRowBuflen(len);
            } else if (dataType == getEOFMsgType()) {
                // EOF 
                long sent_sz = _tdCliSock.ReadLongData();
                _eof = true;
                // A mismatch still returns 0 with _eof set, so callers must check the error code
                // to detect a short transfer.
                if (sent_sz == _tot_rsize) {
                    SendClientResp(true);
                    System.out.println("RecvRowData:Total sent " + sent_sz + " matches received " + _tot_rsize + " bytes.");
                } else {
                    SendClientResp(false);
                    setErrorCode(4004);
                }
            } else {
                // Returns -1 without setting an error code, unlike the other failures.
                System.out.println("RecvRowData:Unknown message type received.");
                return -1;
            }
            // recv row data
            if (len > 0) {
                int bytesread = -1;
                // The payload is written at the row offset; any count other than len is a failure.
                bytesread = _tdCliSock.RecvDataEx(rowData.getRowBuf(), rowData.getRowOffset(), len);
                if (bytesread != len) {
                    System.out.println("RecvRowData:Recv row data failed: size" + len);
                    setErrorCode(3002);
                    return -1;
                }
            }

            // For EOF len stays 0, so the total does not change.
            _tot_rsize += len;
        } catch (Exception e) {
            System.out.println("RecvRowData:Recv row data failed.");
            setErrorCode(3002);
            rc = -1;
        }
        return rc;
    }

    // Impl receive buffer function. Reads data in struct
    // message length : 4 byte; message type: 2 bytes; data len: 4 bytes; data
    private int ReceiveNIODataBufferImpl(TDRowData rowData) {
        int rc = 0;
        int len = 0;

        // Same reset as the blocking reader, so non-data outcomes report a zero-length row.
        rowData.setRowBuflen(len);
        try {
            int headerLen = 6;
            // recv row header data
            if (_header == null) {
                _header = ByteBuffer.allocateDirect(headerLen);
            }
            // Puts the position back to 0 so this read refills all six bytes and the gets below
            // start at the first byte.
            _header.rewind();

            long bread = _tdCliSock.RecvDataEx(_header);
            if (bread != headerLen) {
                setErrorCode(3005);
                System.out.println("RecvRowData:recv row header failed: size" + headerLen);
                return -1;
            }

            _header.rewind();
            // The message length is used only by the error branch, where it gives the size of the
            // bytes after the type.
            int msgLen = _header.getInt();
            short dataType = _header.getShort();

            if (dataType == getDataMsgType()) {

                if (_lenBuffer == null) {
                    _lenBuffer = ByteBuffer.allocateDirect(4);
                }
                _lenBuffer.rewind();
                // recv data area size : 4 bytes
                bread = _tdCliSock.RecvDataEx(_lenBuffer);
                if (bread != 4) {
                    System.out.println("RecvRowData:recv data len failed: size4");
                    setErrorCode(3004);
                    return -1;
                }
                _lenBuffer.rewind();
                len = _lenBuffer.getInt();
                // Unlike ReceiveDataBuffer, the row offset is ignored here: the limit is the whole
                // array and the data is written from index 0.
                if (len < 0 || len > rowData.getRowBuf().length) {
                    System.out.println("RecvRowData:Invalid row data size: " + len);
                    setErrorCode(3002);
                    return -1;
                }
                rowData.setRowBuflen(len);
            } else if (dataType == getEOFMsgType()) {
                // EOF 8 bytes
                ByteBuffer eofBytes = ByteBuffer.allocateDirect(8);
                // total data sent by client -8 bytes
                bread = _tdCliSock.RecvDataEx(eofBytes);
                if (bread != 8) {
                    System.out.println("RecvRowData:recv EOF sent bytes failed: size8");
                    setErrorCode(4001);
                    return -1;
                }

                // The read moved the position to 8; rewind lets getLong read from byte 0.
                eofBytes.rewind();
                long sent_sz = eofBytes.getLong();
                _eof = true;
                // No response is sent to the client here, unlike the EOF branch of
                // ReceiveDataBuffer.
                if (sent_sz == _tot_rsize) {
                    System.out.println("RecvRowData:Total sent " + sent_sz + " matches received " + _tot_rsize + " bytes.");
                } else {
                    setErrorCode(4004);
                }
            } else if (dataType == getDataErrMsgType()) {
                // The message length counts the 2-byte type, so the rest is msgLen minus 2; for
                // example, msgLen 40 leaves 38 bytes of error text.
                int remainingmsglen = msgLen - 2;
                if (remainingmsglen < 0 || remainingmsglen > rowData.getRowBuf().length) {
                    System.out.println("RecvRowData:Invalid ERROR message size: " + remainingmsglen);
                    setErrorCode(4008);
                    return -1;
                }
                ByteBuffer errMsg = ByteBuffer.allocateDirect(remainingmsglen);
                long bytesread = _tdCliSock.RecvDataEx(errMsg);
                if (bytesread != remainingmsglen) {
                    System.out.println("RecvRowData:recv ERROR sent bytes failed: size" + remainingmsglen);
                    setErrorCode(4008);
                    return -1;
                }
                errMsg.rewind();
                // The error text is stored and -1 returned, so an error message never counts as
                // data.
                SetSockErrorMsg(errMsg);
                return -1;
            } else {
                setErrorCode(4009);
                System.out.println("RecvRowData:Unknown message type received.");
                return -1;
            }
            
            // recv row data
            if (len > 0) {

                // The wrap limit is the row length just set to len, so the read takes exactly len
                // bytes and stops before any following message.
                ByteBuffer dataBuf = ByteBuffer.wrap(rowData.getRowBuf(), 0, rowData.getRowBuflen());
                long bytesread = -1;
                bytesread = _tdCliSock.RecvDataEx(dataBuf);
                if (bytesread != len) {
                    System.out.println("RecvRowData:Recv row data failed: size" + len);
                    setErrorCode(3002);
                    return -1;
                }
            }

            // The total grows only after the whole payload has arrived.
            _tot_rsize += len;
        } catch (Exception e) {
            System.out.println("RecvRowData:Recv row data failed.");
            setErrorCode(3002);
            rc = -1;
        }
        return rc;
    }

    public int ReceiveNIODataBuffer(TDRowData rowData) {
        int rc = 0;
        if (rowData.getRowBuf() == null) {
            System.out.println("ReceiveDataBuffer: Null data buffer.");
            setErrorCode(4006);
            return -1;
        }

        // The same capacity check as ReceiveDataBuffer, done before the header is read so a
        // rejected buffer consumes no socket bytes.
        if (rowData.getRowBuflen() < 65535) {
            setErrorCode(4007);
            System.out.println("ReceiveDataBuffer: Buffer size should be greater than orequal to tcp blocksz(65535)");
            return -1;
        }
        rc = ReceiveNIODataBufferImpl(rowData);
        return rc;
    }
//-----------------------------------------------------------------------
//	Close the client sock context . 
//  
//      
//  return code : 0 whenever socket closed , -1 on any error
//  
//-----------------------------------------------------------------------
    public int CloseClientCtx() {
        int rc = 0;
        try {
            // A context built with the no-argument constructor has no socket, and closing it
            // returns 0.
            if (_tdCliSock != null) {
                _tdCliSock.Close();
            }

        } catch (IOException e) {
            rc = -1;
            setErrorCode(4005);
            System.err.println("CloseClientCtx: ERROR" + e.getMessage());
        }

        return rc;
    }
}
