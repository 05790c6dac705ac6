/*
 * Sending side of a data move: it opens or wraps a connection, streams row buffers as data
 * messages and ends with an EOF message carrying the total row bytes sent. SendDataBuffer and
 * SendEOF write through the blocking socket calls. SendNIODataBuffer and SendNIOEOF use gathering
 * writes on a channel, and CloseClientCtx picks the EOF form from isBlocking. _tot_wsize counts
 * only row bytes, not headers, and is the value the EOF reports.
 */
package com.pribedex.datamove;

import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

public class TDExportData extends TDDataMove {
	private long _tot_wsize;
	/**
	 * Direct 10-byte header buffer, allocated on the first NIO send and rewritten for each later
	 * one.
	 */
	private ByteBuffer _header;

	public long GetTotalWriteSz() {
		return _tot_wsize;

	}

	public TDExportData() {
		_tot_wsize = 0L;
		_header = null;
	}

	/**
	 * Connects to host:serverPort with the given timeout and keeps the peer address as text in
	 * _addrport.
	 */
	public TDExportData(int moveType, String host, int serverPort, int timeOut)
			throws IOException, InterruptedException, Exception {
		_tot_wsize = 0L;
		_header = null;
		_tdCliSock = new TDClientSock(timeOut);
		_tdCliSock.Open(host, serverPort, false);
		_addrport = _tdCliSock.GetClientSock().getRemoteSocketAddress().toString();
		_moveType = moveType;
	}

	/**
	 * Wraps an already connected socket instead of opening one; the next constructor does the same
	 * for a channel.
	 */
	public TDExportData(int moveType, Socket sock) throws IOException, InterruptedException {
		_tot_wsize = 0L;
		_header = null;
		_tdCliSock = new TDClientSock(sock);
		_addrport = sock.getRemoteSocketAddress().toString();
		_moveType = moveType;
	}

	public TDExportData(int moveType, SocketChannel sockChannel) throws IOException,
			InterruptedException {
		_tot_wsize = 0L;
		_header = null;
		_tdCliSock = new TDClientSock(sockChannel);
		_addrport = sockChannel.socket().getRemoteSocketAddress().toString();
		_moveType = moveType;
	}

	public int SendDataBuffer(TDRowData outRows) {
		int err = 0;
		long sent_bytes = 0L;
		int msgLen;
		if (outRows.getRowBuf() == null) {
			return -1;
		}
		try {
			// The prefix counts the 6-byte data header plus the rows, so 100 row bytes give 106.
			// The three header fields go out as separate writes before the rows.
			msgLen = _data_header_size + outRows.getRowBuflen();
			_tdCliSock.WriteIntData(msgLen);
			_tdCliSock.WriteShortData(TDDataMove.getDataMsgType());
			_tdCliSock.WriteIntData(outRows.getRowBuflen());
		} catch (Exception e) {
			// 3007 marks a header failure and 3003 a short row write.
			setErrorCode(3007);
			System.err.println("SendDataBuffer: ERROR" + e.getMessage());
			return -1;
		}
		// Rows are sent starting at the buffer's row offset.
		sent_bytes = _tdCliSock.SendDataEx(outRows.getRowBuf(), outRows.getRowOffset(),
				outRows.getRowBuflen());

		if (sent_bytes != outRows.getRowBuflen()) {
			setErrorCode(3003);
			System.out.println("SendRowData:Send row data failed: size" + outRows.getRowBuflen());
			return -1;
		}
		_tot_wsize += outRows.getRowBuflen();
		return err;
	}

	private int SendNIODataBufferImpl(TDRowData outRows) {
		int err;
		long totalSz;
		int msgLen;
		err = 0;

		if (outRows.getRowBuf() == null) {
			return -1;
		}

		try {
			// length prefix plus data message header
			int hdrSz = 10;
			// The 4-byte prefix plus the 6-byte data header, so 100 row bytes make 110 bytes on
			// the wire.
			totalSz = (long) hdrSz + (long) outRows.getRowBuflen();
			if (_header == null) {
				_header = java.nio.ByteBuffer.allocateDirect(hdrSz);
			}

			// Together with flip below this resets the reused buffer: after the puts, flip sets
			// the limit to 10 and the position to 0 for the write.
			_header.position(0);

			msgLen = _data_header_size + outRows.getRowBuflen();
			_header.putInt(msgLen);
			_header.putShort(TDDataMove.getDataMsgType());
			_header.putInt(outRows.getRowBuflen());
			_header.flip();

			ByteBuffer msgBuf = java.nio.ByteBuffer.wrap(outRows.getRowBuf(), 0,
					outRows.getRowBuflen());
			// Header and rows go out in one gathering write, whose byte count must equal totalSz.
			ByteBuffer bufArray[] = {_header, msgBuf};

			if (_tdCliSock.SendDataEx(bufArray) != totalSz) {
				setErrorCode(3003);
				System.out.println("SendRowData:Send row data failed: size" + totalSz);
				return -1;
			}
		} catch (Exception e) {
			setErrorCode(3003);
			System.err.println("SendDataBuffer: ERROR" + e.getMessage());
			return -1;
		}
		_tot_wsize += outRows.getRowBuflen();
		return err;
	}

	public int SendNIODataBuffer(TDRowData outRows) {
		int err;
		err = 0;
		return SendNIODataBufferImpl(outRows);
	}

	/**
	 * A 14-byte EOF: prefix 10, the EOF type and the 8-byte total of row bytes sent so far.
	 */
	public int SendNIOEOF() {
		try {
			int totalSz;
			totalSz = 4 + _eof_header_size;
			ByteBuffer msgBuf = java.nio.ByteBuffer.allocateDirect(totalSz);
			msgBuf.putInt(_eof_header_size);
			msgBuf.putShort(TDDataMove.getEOFMsgType());
			msgBuf.putLong(_tot_wsize);
			msgBuf.flip();

			ByteBuffer bufArray[] = {msgBuf};
			if (_tdCliSock.SendDataEx(bufArray) != totalSz) {
				setErrorCode(4003);
				System.out.println("SendNIOEOF:Send EOF data failed: size" + totalSz);
				return -1;
			}
			return 0;
		} catch (Exception e) {
			setErrorCode(4003);
			System.err.println("SendEOF: ERROR" + e.getMessage());
			return -1;
		}
	}

	/**
	 * Reads the peer's reply to the EOF; a failed read or an error reply gives code 4012 and -1.
	 */
	public int RecvNIOEOFResponse() {
		try {
			if (RecvClientRespNIO() < 0) {
				setErrorCode(4012);
				return -1;
			}
			return 0;
		} catch (Exception e) {
			setErrorCode(4012);
			System.err.println("SendEOF: ERROR" + e.getMessage());
			return -1;
		}
	}

	/**
	 * Blocking EOF with the same fields as SendNIOEOF, written field by field; no reply is read.
	 */
	public int SendEOF() {
		try {
			_tdCliSock.WriteIntData(_eof_header_size);
			_tdCliSock.WriteShortData(TDDataMove.getEOFMsgType());
			_tdCliSock.WriteLongData(_tot_wsize);
			return 0;
		} catch (Exception e) {
			setErrorCode(4003);
			System.err.println("SendEOF: ERROR" + e.getMessage());
			return -1;
		}
	}

	/**
	 * Ends the session. Unless isErr is set, it sends the EOF form that matches the socket mode; a
	 * reply is read only for a non-blocking channel with recvResp set. The socket is then closed.
	 * IOException maps to code 4005.
	 */
	public int CloseClientCtx(boolean isErr, boolean recvResp) {
		int result;
		result = 0;
		try {
			if (_tdCliSock != null) {
				if (!isErr) {
					if (isBlocking()) {
						SendEOF();
					} else {
						result = SendNIOEOF();
						if (result == 0 && recvResp) {
							result = RecvNIOEOFResponse();
						}
					}
				}
				_tdCliSock.Close();
			}
			return result;
		} catch (IOException e) {
			setErrorCode(4005);
			System.err.println("CloseClientCtx: ERROR" + e.getMessage());
			return -1;
		}
	}
}
