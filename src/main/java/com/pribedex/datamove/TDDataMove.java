/*
 * Implements the shared side of a framed socket protocol for moving a file's data. Messages read
 * here start with a 4-byte length, then a 2-byte type, then a payload. A sender calls SendMetadata
 * or SendMetadataNIO and waits for the peer's reply. A receiver calls RecvMetadata, checks the
 * target directory and answers through SendClientResp. Both sides keep the agreed TDMetadata in
 * _metadata, plus an error code and optional message that getErrorInfo reports and that
 * SendDataErrorMsg and RecvDataErrorMsg carry across the wire.
 */
package com.pribedex.datamove;

import java.io.File;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

public class TDDataMove {
	/**
	 * Compared with the metadata's moveType in ValidateFilePath; a mismatch rejects the request.
	 */
	protected int _moveType;
	protected TDClientSock _tdCliSock;
	protected String _addrport;
	protected TDMetadata _metadata;
	/**
	 * Bytes after the length prefix: a data header is the 2-byte type plus the 4-byte row length
	 * (6), and an EOF header is the 2-byte type plus the 8-byte total (10).
	 */
	protected int _data_header_size;
	protected int _eof_header_size;
	/**
	 * 0 means no error; a failing step sets a code, which getErrorInfo reports or SendDataErrorMsg
	 * sends to the peer.
	 */
	protected int _error_code;
	protected String _error_msg;

	/**
	 * Type values written in the 2-byte field after the length prefix; both peers must use the
	 * same numbers.
	 */
	public static short getDataMsgType() {
		return 5;
	}

	public static short getMultiPartDataMsgType() {
		return 6;
	}

	public static short getEOFMsgType() {
		return 7;
	}

	public static short getDataErrMsgType() {
		return 8;
	}

	/**
	 * Leaves the socket null; subclasses such as TDExportData set _tdCliSock, and every socket
	 * pass-through below needs it.
	 */
	public TDDataMove() {
		_moveType = 0;
		_tdCliSock = null;
		_addrport = "";
		_metadata = null;
		_data_header_size = 6;
		_eof_header_size = 10;
		_error_code = 0;
		_error_msg = null;
	}

	public TDDataMove(int moveType) {
		_moveType = 0;
		_tdCliSock = null;
		_addrport = "";
		_metadata = null;
		_data_header_size = 6;
		_eof_header_size = 10;
		_error_code = 0;
		_error_msg = null;
		_moveType = moveType;
	}

	public String GetAddressPort() {
		return _addrport;
	}

	public TDMetadata GetMetdatainfo() {
		return _metadata;
	}

	/**
	 * Throws NullPointerException until metadata has been sent or received successfully.
	 */
	public String GetOutputFile() {
		return _metadata.filename;
	}

	public Socket GetMySock() {
		return _tdCliSock.GetClientSock();
	}

	public SocketChannel GetMySockChannel() {
		return _tdCliSock.GetSockChannel();
	}

	public boolean isWriteReady() throws Exception {
		return _tdCliSock.isWriteReady();
	}

	public boolean isReadReady() throws Exception {
		return _tdCliSock.isReadReady();
	}

	public boolean isWriteReady(int timeout) throws Exception {
		return _tdCliSock.isWriteReady(timeout);
	}

	public boolean isWriteReadyNow(int timeout) throws Exception {
		return _tdCliSock.isWriteReadyNow();
	}

	public boolean isReadReady(int timeout) throws Exception {
		return _tdCliSock.isReadReady(timeout);
	}

	public boolean isReadReadyNow() throws Exception {
		return _tdCliSock.isReadReadynow();
	}

	/**
	 * With no channel, the plain Socket is treated as blocking; CloseClientCtx uses this to choose
	 * SendEOF or SendNIOEOF.
	 */
	public boolean isBlocking() {
		if (_tdCliSock.GetSockChannel() != null) {
			return _tdCliSock.GetSockChannel().isBlocking();
		} else {
			return true;
		}
	}

	public void BlockSockChannel() {
		_tdCliSock.blockSocket();
	}

	public void UnBlockSockChannel() {
		_tdCliSock.unblockSocket();
	}

	public boolean isConnected() {
		return _tdCliSock.GetSockChannel().isConnected();
	}

	/**
	 * Returns null while no code is set. Otherwise it fills a missing message from the code's
	 * standard text, caches that in _error_msg and wraps both.
	 */
	public TDSockConstants.TDSockError getErrorInfo() {
		TDSockConstants.TDSockError tdsock_err = null;
		if (_error_code != 0) {
			if (_error_msg == null) {
				_error_msg = TDSockConstants.getTDSockErrorStr(_error_code);
			}
			tdsock_err = new TDSockConstants.TDSockError(_error_code, _error_msg);
		}
		return tdsock_err;
	}

	protected void setErrorCode(int err) {
		_error_code = err;
	}

	protected int getErrorCode() {
		return _error_code;
	}

	protected void setErrorMsg(String err) {
		_error_msg = err;
	}

	protected String getErrorMsg() {
		return _error_msg;
	}

	// Checks that the directory of the target file exists.
	private boolean ValidateFilePath() {
		boolean status;
		String path = "";
		int lidx;
		status = false;
		// A request for a different move type is refused without setting an error code.
		if (_metadata.moveType != _moveType) {
			return status;
		}
		// No filename, or the null device, needs no directory check.
		if (_metadata.filename == null) {
			return true;
		}
		if (_metadata.filename.equals("/dev/null")) {
			return true;
		}
		// The directory is the part before the last '/', falling back to the last '\\', and with
		// neither the current directory '.' is checked. For example, 'out/data.csv' checks 'out'
		// and 'data.csv' checks '.'.
		path = ".";
		lidx = _metadata.filename.lastIndexOf("/");
		if (lidx != -1) {
			path = _metadata.filename.substring(0, lidx);
		} else {
			lidx = _metadata.filename.lastIndexOf("\\");
			if (lidx != -1) {
				path = _metadata.filename.substring(0, lidx);
			}
		}
		status = (new File(path)).exists();
		if (!status) {
			// Code 1001 reaches the peer through SendClientResp's error reply.
			setErrorCode(1001);
		}
		return status;
	}

	/**
	 * Reads a 2-byte length and then that many bytes, decoded in the platform default charset; a
	 * zero length yields null rather than an empty string.
	 */
	private String GetStringData(ByteBuffer msgBuf) throws Exception {
		String tstr = null;
		short strLen = 0;
		try {
			strLen = msgBuf.getShort();
			if (strLen != 0) {
				byte[] tmpstr = new byte[strLen];
				msgBuf.get(tmpstr, 0, strLen);
				tstr = new String(tmpstr, 0, strLen);
			}
			return tstr;
		} catch (Exception ex) {
			throw ex;
		}
	}

	/**
	 * Blocking reply read: a 4-byte length from ReadIntData, then the body, whose first short is
	 * the type. A success type returns 0, an error type becomes an exception carrying the peer's
	 * message, and any other type returns -1.
	 */
	private int RecvMetadataResp() throws Exception {
		int result;
		int strLen;
		long recv_bytes;
		result = 0;
		try {
			strLen = _tdCliSock.ReadIntData();
			byte[] tmpstr = new byte[strLen];
			if (strLen != 0) {
				recv_bytes = _tdCliSock.RecvDataEx(tmpstr, 0, strLen);
				if (recv_bytes != strLen) {
					System.out.println("RecvMetadata: Recv metadata - filename failed:recvsz "
							+ recv_bytes);
					return -1;
				}
			}
			ByteBuffer msgBuf = java.nio.ByteBuffer.wrap(tmpstr, 0, strLen);
			short msgtype = msgBuf.getShort();
			if (msgtype == TDMetadata.getMetadataResMsgType()) {
				result = 0;
			} else if (msgtype == TDMetadata.getMetadataErrMsgType()) {
				int errCode = msgBuf.getInt();
				String tmpRespStr = GetStringData(msgBuf);
				System.out.println("Received failure metadata status. errCode=" + errCode
						+ " ErrMsg:" + tmpRespStr);
				throw new Exception("Metadata Failure:" + tmpRespStr);
			} else {
				result = -1;
			}
			return result;
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Same reply parsing as RecvMetadataResp, but through ByteBuffers for channel sockets;
	 * TDExportData also uses it to read the answer to its NIO EOF.
	 */
	public int RecvClientRespNIO() throws Exception {
		int err;
		long recv_bytes;
		int msgLen;
		err = 0;
		int msgtype;
		try {
			ByteBuffer msgBuf = java.nio.ByteBuffer.allocateDirect(4);
			recv_bytes = _tdCliSock.RecvDataEx(msgBuf);
			if (recv_bytes != 4L) {
				this.setErrorCode(3005);
				System.out.println("RecvRowData:recv row header failed: size4");
				return -1;
			}
			// rewind sets the position back to 0 so the length is read from the first received
			// byte.
			msgBuf.rewind();
			msgLen = msgBuf.getInt();

			msgBuf = java.nio.ByteBuffer.allocateDirect(msgLen);
			if (msgLen != 0) {
				recv_bytes = _tdCliSock.RecvDataEx(msgBuf);
				if (recv_bytes != msgLen) {
					System.out.println("RecvMetadata: Recv metadata - filename failed:recvsz "
							+ recv_bytes);
					return -1;
				}
			}
			msgBuf.rewind();
			msgtype = msgBuf.getShort();
			if (msgtype == TDMetadata.getMetadataResMsgType()) {
				err = 0;
			} else if (msgtype == TDMetadata.getMetadataErrMsgType()) {
				int errCode = msgBuf.getInt();
				String tmpRespStr = GetStringData(msgBuf);
				System.out.println("Received failure metadata status. errCode=" + errCode
						+ " ErrMsg:" + tmpRespStr);
				throw new Exception("Metadata Failure:" + tmpRespStr);
			} else {
				err = -1;
			}
			return err;
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Reply from a receiving side: a success command when status is true, otherwise an error
	 * command built from the current code, such as 1001 or 1004 from RecvMetadata. A null command
	 * returns -1, and an empty one sends nothing.
	 */
	public int SendClientResp(boolean status) throws Exception {
		int err;
		int sent_bytes;
		byte[] msgCmd;
		err = 0;
		try {
			msgCmd = null;
			if (status) {
				msgCmd = _metadata.getMetadataSuccessMsgCmd();
			} else {
				msgCmd = _metadata.getMetadataErrorMsgCmd(getErrorCode());
			}
			if (msgCmd == null) {
				return -1;
			}
			if (msgCmd.length != 0) {
				sent_bytes = _tdCliSock.SendDataEx(msgCmd, 0, msgCmd.length);
				if (sent_bytes != msgCmd.length) {
					System.out
							.println("SendMetadataResp: Send metadata resp failed. Sent: " + sent_bytes);
					return -1;
				}
			}
			return err;
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Sender handshake: the metadata message, then the metadata EOF message, each of which must go
	 * out in full, then the peer's reply. _metadata is stored before the reply is read, so it
	 * stays set even when the peer rejects it. Send failures and the peer's error reply are both
	 * caught and returned as -1.
	 */
	public int SendMetadata(TDMetadata metadata) throws Exception {
		int err;
		int ssz;
		byte[] msgCmd;
		String message;
		err = 0;
		try {
			ssz = 0;
			msgCmd = metadata.getMetadataMsg();
			ssz = _tdCliSock.SendDataEx(msgCmd, 0, msgCmd.length);
			if (ssz != msgCmd.length) {
				message = "SendMetadata: Sent bytes(" + ssz
						+ " doesn't match with actual send bytes(" + msgCmd.length + ").";
				throw new Exception(message);
			}
			msgCmd = metadata.getMetadataEOFMsgCmd();
			ssz = _tdCliSock.SendDataEx(msgCmd, 0, msgCmd.length);
			if (ssz != msgCmd.length) {
				message = "SendMetadataEOF: Sent bytes(" + ssz
						+ " doesn't match with actual send bytes(" + msgCmd.length + ").";
				throw new Exception(message);
			}
			_metadata = metadata;
			err = RecvMetadataResp();
		} catch (Exception e) {
			err = -1;
			System.out.println("SendMetadata: Failed, " + e.getMessage());
		}
		return err;
	}

	/**
	 * Channel form of SendMetadata: each byte array is wrapped and written as a one-element buffer
	 * array, and the reply is read with RecvClientRespNIO.
	 */
	public int SendMetadataNIO(TDMetadata metadata) throws Exception {
		int err;
		long ssz;
		byte[] msgCmd;
		String message;
		err = 0;
		try {
			ssz = 0;
			msgCmd = metadata.getMetadataMsg();
			ByteBuffer msgBuf = java.nio.ByteBuffer.wrap(msgCmd, 0, msgCmd.length);
			ByteBuffer bufferArray[] = {msgBuf};
			ssz = _tdCliSock.SendDataEx(bufferArray);
			if (ssz != msgCmd.length) {
				message = "SendMetadata: Sent bytes(" + ssz
						+ " doesn't match with actual send bytes(" + msgCmd.length + ").";
				throw new Exception(message);
			}

			msgCmd = metadata.getMetadataEOFMsgCmd();
			msgBuf = java.nio.ByteBuffer.wrap(msgCmd, 0, msgCmd.length);
			ByteBuffer bufferArray1[] = {msgBuf};
			ssz = _tdCliSock.SendDataEx(bufferArray1);
			if (ssz != msgCmd.length) {
				message = "SendMetadataEOF: Sent bytes(" + ssz
						+ " doesn't match with actual send bytes(" + msgCmd.length + ").";
				throw new Exception(message);
			}
			_metadata = metadata;
			err = RecvClientRespNIO();
		} catch (Exception e) {
			err = -1;
			System.out.println("SendMetadata: Failed, " + e.getMessage());
		}
		return err;
	}

	/**
	 * Receiver handshake, the counterpart of SendMetadata. It reads a length-prefixed metadata
	 * message, then a second one that must be the metadata EOF marker. With the marker present the
	 * target directory is checked; otherwise code 1004 is set. Either way the peer gets a success
	 * or error reply. The metadata is returned only when the check passed and the reply was sent;
	 * otherwise the result is null.
	 */
	public TDMetadata RecvMetadata() {
		int err;
		int rsz;
		byte[] msgCmd;
		String message;
		boolean status;
		err = 0;
		try {
			rsz = 0;
			rsz = _tdCliSock.ReadIntData();
			msgCmd = new byte[rsz];
			int recv_bytes = 0;
			if (rsz != 0) {
				recv_bytes = _tdCliSock.RecvDataEx(msgCmd, 0, rsz);
				if (recv_bytes != rsz) {
					System.out.println("RecvMetadata: Recv metadata - filename failed:recvsz "
							+ recv_bytes);
					message = "PopulateMetaData: RecvMetadata failed.";
					throw new Exception(message);
				}
			}
			// Parsed before the marker is read because isMetadataEOF and ValidateFilePath both
			// work on it.
			_metadata = new TDMetadata();
			_metadata.setMetadataMsg(msgCmd);
			rsz = _tdCliSock.ReadIntData();
			msgCmd = new byte[rsz];
			if (rsz != 0) {
				recv_bytes = _tdCliSock.RecvDataEx(msgCmd, 0, rsz);
				if (recv_bytes != rsz) {
					System.out.println("RecvMetadata: Recv metadata - filename failed:recvsz "
							+ recv_bytes);
					message = "PopulateMetaData: RecvMetadata failed.";
					throw new Exception(message);
				}
			}
			status = false;
			if (_metadata.isMetadataEOF(msgCmd)) {
				status = ValidateFilePath();
			} else {
				this.setErrorCode(1004);
			}
			err = SendClientResp(status);
			if (err < 0) {
				_metadata = null;
			}
			if (!status) {
				_metadata = null;
			}
		} catch (Exception e) {
			err = -1;
			System.out.println("RecvMetadata: Failed, " + e.getMessage());
		}
		if (err < 0) {
			return null;
		} else {
			return _metadata;
		}
	}

	/**
	 * Parses an error payload after its type: a 4-byte code, a 2-byte length and that many text
	 * bytes, the layout SendDataErrorMsg writes. A zero length leaves any earlier message in
	 * place.
	 */
	protected void SetSockErrorMsg(ByteBuffer msgBuf) {
		short msgLen;
		this.setErrorCode(msgBuf.getInt());
		msgLen = msgBuf.getShort();
		if (msgLen > 0) {
			byte[] tmpstr = new byte[msgLen];
			msgBuf.get(tmpstr);
			this.setErrorMsg(new String(tmpstr, 0, msgLen));
		}
	}

	/**
	 * Reads one length-prefixed message and reports whether an error condition was found. It
	 * returns true on a short read of the prefix or body (code 4010), or for a data-error message,
	 * whose code and text are then copied in. It returns false for any other type or when an
	 * exception is thrown.
	 */
	protected boolean RecvDataErrorMsg() {
		long rsz;
		int msglen;
		try {
			rsz = 0;
			int cmd;
			ByteBuffer msgBuf = java.nio.ByteBuffer.allocateDirect(4);
			rsz = _tdCliSock.RecvDataEx(msgBuf);
			if (rsz != 4) {
				this.setErrorCode(4010);
				System.out.println("RecvErrorMsg:recv Error command bytes failed: " + 4);
				// These checks only choose what is printed; every short read of the prefix returns
				// true.
				if (rsz < 0) {
					if (!_tdCliSock.GetSockChannel().isConnected()) {
						System.out.println("RecvErrorMsg:Connection closed.");
						return true;
					}
					if (_tdCliSock.GetSockChannel().isConnectionPending()) {
						System.out.println("RecvErrorMsg:connection pending.");
						return true;
					}
				}
				return true;
			}
			msgBuf.rewind();
			msglen = msgBuf.getInt();
			msgBuf = java.nio.ByteBuffer.allocate(msglen);
			if (_tdCliSock.RecvDataEx(msgBuf) != msglen) {
				System.out.println("RecvErrorMsg:recv Error msg bytes failed: " + msglen);
				this.setErrorCode(4010);
				return true;
			}
			msgBuf.rewind();
			cmd = msgBuf.getShort();
			if (cmd == TDDataMove.getDataErrMsgType()) {
				SetSockErrorMsg(msgBuf);
				return true;
			}
		} catch (Exception e) {
			return false;
		}
		return false;
	}

	/**
	 * Builds one error message: a 4-byte length counting everything after itself, then the error
	 * type, the code, a 2-byte text length and the text. For the text 'bad' the length is 8 + 3 =
	 * 11 and 15 bytes are sent. Failures are only printed.
	 */
	protected void SendDataErrorMsg() {
		String errMsg;
		int msglen;
		int dataErrMsgHdrSz;
		int msglen2;
		long datalen;
		try {
			errMsg = getErrorMsg();
			if (errMsg == null) {
				// Without an explicit message, the standard text for the code is sent.
				errMsg = TDSockConstants.getTDSockErrorStr(getErrorCode());
			}
			// message type, error code and message length
			dataErrMsgHdrSz = 8;
			// The length comes from the encoded bytes, not the character count, so multi-byte
			// characters are measured correctly.
			msglen2 = dataErrMsgHdrSz + errMsg.getBytes().length;
			msglen = 4 + msglen2;
			ByteBuffer msgBuf = java.nio.ByteBuffer.allocateDirect(msglen);
			msgBuf.putInt(msglen2);
			msgBuf.putShort(getDataErrMsgType());
			msgBuf.putInt(getErrorCode());
			msgBuf.putShort((short)errMsg.getBytes().length);
			msgBuf.put(errMsg.getBytes());
			msgBuf.rewind();
			datalen = _tdCliSock.SendDataEx(msgBuf);
			if (datalen != msglen) {
				System.out
						.println("SendDataErrorMsg:Send Data Error message failed: " + msglen);
			}
		} catch (Exception ex) {
			System.out.println("SendDataErrorMsg:Send Data Error message failed.");
		}
	}

	/**
	 * Records the code and message, then sends them; a null message falls back to the code's
	 * standard text.
	 */
	public void SendError(int errno1, String errMsg1) {
		this.setErrorCode(errno1);
		this.setErrorMsg(errMsg1);
		SendDataErrorMsg();
	}
}
