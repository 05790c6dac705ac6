/*
 * Shares one set of socket streams per session id, so that every AMP caller of a session reuses
 * one instance through a static registry and a reference count. Open gets the server list from a
 * config server, keeps the entries mapped to the current node and builds one ConnectionObject per
 * stream. It then opens an import or export connection on each stream, sends the metadata and
 * registers the non-blocking channel with one shared Selector. Callers then loop AcquireLock, Read
 * or Write, and ReleaseLock: a lock slot binds an AMP id to a free, ready stream, which Read and
 * Write look up by that id. Streams move from the available list to the EOF or failed list, and
 * the Close that drops the last reference closes every stream and the selector.
 */
package com.pribedex.datamove;

import com.pribedex.fnc.AMPInfo;
import com.pribedex.fnc.NodeInfo;

import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

public class TDAmiSock implements TDAMBase {

	/**
	 * One lock slot per stream; ampId -1 with inuse false means free, AcquireLock sets both, and
	 * ReleaseLock resets them only when streams are not mapped to AMPs.
	 */
	public class LockInfo {
		public int lockId = 0;
		public int ampId = -1;
		public boolean inuse = false;
		public ConnectionObject cobj = null;

		public LockInfo(int lockId, ConnectionObject cobj) {
			this.lockId = lockId;
			this.cobj = cobj;
		}
	};

	/**
	 * One stream to a remote endpoint; seq is its creation index, so several streams to the same
	 * addr and port stay distinct.
	 */
	public class ConnectionObject {
		public String addr = "";
		public TDDataMove tdMoveData = null;
		public int port = 0;
		public int seq = 0;

		public ConnectionObject(String addr, int port, int seq, TDDataMove tdMoveData) {
			this.addr = addr;
			this.port = port;
			this.tdMoveData = tdMoveData;
			this.seq = seq;
		}

		/**
		 * This "addr:port:seq" string identifies a stream in selKeys, removeClient and
		 * IsResourceAvail; host h1, port 9000, seq 3 gives "h1:9000:3".
		 */
		public String getAddressPort() {
			return addr + ":" + port + ":" + seq;
		}
	};

	private TDConfigData configData = null;
	private TDMetadata metaData = null;
	private String sessionId = null;
	/**
	 * Counts Open calls; SetMaxAllowedConns leaves the slots unchanged once it is positive.
	 */
	private int openCnt = 0;
	/**
	 * Set once Open has finished setup, so later Open calls return 0 at once; Close clears it.
	 */
	private boolean gotCfgStr = false;
	private int totClients = 0;
	private boolean isEOF = false;
	private boolean hasError = false;
	private ErrorInfo errInfo = null;
	/**
	 * Equals the number of lock slots after Open or SetMaxAllowedConns.
	 */
	private int max_conns = 1;

	/**
	 * getAMIInstance adds one per caller and Close takes one away; streams are torn down only when
	 * it reaches zero. derefCount only counts those Close calls for the log.
	 */
	private Integer refCount = new Integer(0);
	private Integer derefCount = new Integer(0);

	// NIO
	private Selector _selector = null;
	/**
	 * Number of AMPs on the current node, as counted by PopulateAMPCount.
	 */
	private int ampCount = 0;
	private int curNodeId = -1;

	// vector for clients
	public Vector<ConnectionObject> vecAvailsClients = new Vector<ConnectionObject>();
	/**
	 * Streams that reached end of data or failed are moved here from vecAvailsClients, so
	 * AcquireLock no longer offers them but Close still closes them.
	 */
	public Vector<ConnectionObject> vecEOFClients = new Vector<ConnectionObject>();
	public Vector<ConnectionObject> vecFailedClients = new Vector<ConnectionObject>();
	public Vector<LockInfo> vecLocks = new Vector<LockInfo>();

	// ampId --> ConnectionObject Map
	public Map<Integer, ConnectionObject> mapAMPRes = new TreeMap<Integer, ConnectionObject>();

	/**
	 * Selection key of each registered channel, keyed by getAddressPort; mapAMPRes above maps an
	 * AMP id to the stream it keeps between locks.
	 */
	public Map<String, SelectionKey> selKeys = new TreeMap<String, SelectionKey>();

	/**
	 * Private so that instances come only from getAMIInstance.
	 */
	private TDAmiSock(String sessionId) {
		this.sessionId = sessionId;
		errInfo = new ErrorInfo();
	}

	/**
	 * Static and synchronized so the lookup and insert for a session happen together; each call,
	 * the first included, adds a reference, so each caller must call Close once.
	 */
	public static synchronized TDAMBase getAMIInstance(int ampId, String sessionId) {
		if (!amiSocks.containsKey(sessionId)) {
			TDAmiSock objSock = new TDAmiSock(sessionId);
			amiSocks.put(sessionId, objSock);
			System.out.println("Created TDAmiSock instance by AMP:" + ampId + " session_id:" + sessionId);
			synchronized (objSock) {
				objSock.refCount++;
			}
			return objSock;
		}
		TDAmiSock objSock = (TDAmiSock) amiSocks.get(sessionId);
		synchronized (objSock) {
			objSock.refCount++;
		}
		return objSock;
	}

	/**
	 * Returns true only when the map shrank by one, that is, when the session was registered;
	 * Close does not do this itself.
	 */
	public static synchronized boolean removeAMIInstance(String sessionId) {
		int initSz = amiSocks.size();
		amiSocks.remove(sessionId);
		if (initSz == (amiSocks.size() + 1)) {
			System.out.println("Removed TDAmiSock instance. session_id:" + sessionId + " remaining amiSock sessions:" + amiSocks.size());
			return true;
		}
		return false;
	}

	/**
	 * An interrupt is printed and swallowed, so the caller goes on after a shorter wait.
	 */
	public static void Sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException ex) {
			System.out.println("Sleep() caused exception. " + ex.getMessage());
		}
	}

	/**
	 * Clears the open count and the error latch before a first Open builds the streams.
	 */
	private void initializeCtx() {
		openCnt = 0;
		isEOF = false;
		hasError = false;
		errInfo.resetError();
	}

	/**
	 * Counts the run of entries equal to the current node id and stops at the first different
	 * entry after it; node ids [1,1,2,2,2,3] with current node 2 give 3. Any failure becomes code
	 * 8 and a generic exception.
	 */
	private void PopulateAMPCount() throws Exception {
		String errmsg = "";
		try {
			curNodeId = (new AMPInfo()).getNodeId();
			NodeInfo ni = new NodeInfo();
			int[] nodeIds = ni.getNodeIds();
			for (int i = 0; i < nodeIds.length; i++) {
				if (nodeIds[i] == curNodeId)
					ampCount++;
				else if (ampCount > 0)
					break;
			}
		} catch (Exception ex) {
			errmsg = "Failed to get the AMP count.";
			setError(errmsg, 8);
			throw new Exception(errmsg);
		}
	}

	/**
	 * Splits at the first colon, so "h1:9000" gives addr h1 and port 9000, and seq takes the
	 * current totClients. An entry without a colon adds nothing; a bad port makes parseInt throw,
	 * which parseInitString reports.
	 */
	private void CreateConnectionObject(String addrPort) throws Exception {
		String errmsg = "";
		int index = 0;
		String strAddrPort = addrPort;
		int port = -1;
		String addr = "";
		if ((index = strAddrPort.indexOf(':')) != -1) {
			addr = strAddrPort.substring(0, index);
			if (strAddrPort.length() <= index) {
				errmsg = "Invalid addressport string " + strAddrPort + " specified";
				setError(errmsg, 8);
				throw new Exception(errmsg);
			}
			port = Integer.parseInt(strAddrPort.substring(index + 1));
			vecAvailsClients.add(new ConnectionObject(addr, port, totClients, null));
			totClients++;
		}
	}

	/**
	 * A null list, from a failed getMappedSrvs, is reported here.
	 */
	private void parseInitString(TDConfigData cfgData, String[] socks) throws Exception {
		String errmsg = "";
		PopulateAMPCount();
		if (socks == null) {
			errmsg = "NULL remote server/port pair.";
			setError(errmsg, 8);
			throw new Exception(errmsg);
		}

		try {
			if (cfgData.mapStreamToAMP) {
				// With one stream per AMP the server list is reused round robin until totClients
				// reaches ampCount; two servers and three AMPs give s0, s1, s0, and the inner
				// bound stops midway through a pass.
				while (totClients < ampCount) {
					for (int i = 0; i < socks.length && totClients < ampCount; i++) {
						CreateConnectionObject(socks[i]);
					}
				}
			} else {
				// Otherwise every server gets concurrentStreams streams; two servers with
				// concurrentStreams 2 give four streams, seq 0 to 3.
				for (int i = 0; i < cfgData.concurrentStreams; i++) {
					for (int j = 0; j < socks.length; j++) {
						CreateConnectionObject(socks[j]);
					}
				}
			}
		} catch (Exception ex) {
			errmsg = "Failure parsing specified configuration params.";
			setError(errmsg, 8);
			throw new Exception(errmsg);
		}
		if (totClients <= 0) {
			errmsg = "Zero clients addressport specified.";
			setError(errmsg, 8);
			throw new Exception(errmsg);
		}

		if (cfgData.mapStreamToAMP) {
			if (ampCount > totClients) {
				errmsg = "There are not enough streams to map the AMPs." + " Node_id:" + curNodeId + " stream_cnt:" + totClients + ", amp_cnt:" + ampCount;
				setError(errmsg, 8);
				throw new Exception(errmsg);
			}
		}
	}

	/**
	 * Connects one stream as import or export with the configured socket timeout. Any failure
	 * records code 11 and rethrows; because setError keeps the first error, a bad mode keeps the
	 * "Invalid open mode" text.
	 */
	private void FactoryType(int move_type, ConnectionObject cobj) throws Exception {
		try {
			switch (move_type) {
			case IMPORT:
				cobj.tdMoveData = new TDImportData(move_type, cobj.addr, cobj.port, configData.sockTimeout);
				break;
			case EXPORT:
				cobj.tdMoveData = new TDExportData(move_type, cobj.addr, cobj.port, configData.sockTimeout);
				break;
			default:
				String msg = "Invalid open mode specified.";
				setError(msg, 11);
				throw new Exception(msg);
			}
		} catch (Exception ex) {
			String msg = "Open server " + cobj.addr + ":" + cobj.port + " connection failed.";
			setError(msg, 11);
			System.out.println(msg);
			throw ex;
		}
	}

	/**
	 * For each stream: connect, send metadata, switch the channel to non-blocking, then register
	 * it for all its valid ops with the stream key attached. NIO only accepts non-blocking
	 * channels for registration, so this order is needed. The selector is opened on the first
	 * stream, and the first failure stops the loop.
	 */
	private void OpenClientConnections(TDMetadata meta) throws Exception {
		try {
			for (int i = 0; i < vecAvailsClients.size(); i++) {
				FactoryType(meta.moveType, vecAvailsClients.elementAt(i));
				if (vecAvailsClients.elementAt(i).tdMoveData.SendMetadataNIO(meta) < 0) {
					String msg = "Send metadata failed for client: " + vecAvailsClients.elementAt(i).getAddressPort();
					setError(msg, 11);
					throw new Exception(msg);
				}
				vecAvailsClients.elementAt(i).tdMoveData.UnBlockSockChannel();
				if (_selector == null) {
					_selector = Selector.open();
				}
				String key = vecAvailsClients.elementAt(i).getAddressPort();
				SocketChannel channel = vecAvailsClients.elementAt(i).tdMoveData.GetMySockChannel();
				SelectionKey selKey = channel.register(_selector, channel.validOps(), key);
				selKeys.put(key, selKey);
			}
		} catch (Exception ex) {
			throw ex;
		}
	}

	/**
	 * Skips streams never connected and runs nothing if Open failed before metaData was set. An
	 * internal error code is sent to the peer before closing; an export close failure is recorded
	 * only if no error came first.
	 */
	private void CloseClient(ConnectionObject client) {
		if (client == null || client.tdMoveData == null || metaData == null) {
			return;
		}
		// send internal error to other side
		if (hasError && TDSockConstants.isInternalError(errInfo.errorNo)) {
			System.out.println("Send Errorcode:" + errInfo.errorNo + " " + errInfo.errorMsg);
			client.tdMoveData.SendError(errInfo.errorNo, errInfo.errorMsg);
		}

		switch (metaData.moveType) {
		case IMPORT:
			((TDImportData) client.tdMoveData).CloseClientCtx();
			break;
		case EXPORT:
			if (((TDExportData) client.tdMoveData).CloseClientCtx(hasError, configData.EOFResReq) < 0) {
				// This local shadows the errInfo field; it holds the stream's own error.
				TDSockConstants.TDSockError errInfo = client.tdMoveData.getErrorInfo();
				if (errInfo != null) {
					setError(errInfo.errorMsg, errInfo.errorNo);
				}
			}
			break;
		}
	}

	/**
	 * The first error wins; later calls leave message and code as they are, and hasError stays
	 * true for the life of the instance.
	 */
	private synchronized void setError(String errmsg, int errnum) {
		if (!hasError) {
			errInfo.errorMsg = errmsg;
			errInfo.errorNo = errnum;
			hasError = true;
		}
	}

	/**
	 * Matches by the addr:port:seq key and removes the first match from the available list and
	 * from the lock slots, so no later AcquireLock can hand out this stream.
	 */
	private void removeClient(ConnectionObject cobj) {
		synchronized (vecAvailsClients) {
			for (int i = 0; i < vecAvailsClients.size(); i++) {
				if (vecAvailsClients.elementAt(i).getAddressPort().equals(cobj.getAddressPort())) {
					vecAvailsClients.remove(i);
					break;
				}
			}
		}
		synchronized (vecLocks) {
			for (int i = 0; i < vecLocks.size(); i++) {
				if (vecLocks.elementAt(i).cobj.getAddressPort().equals(cobj.getAddressPort())) {
					vecLocks.remove(i);
					break;
				}
			}
		}
	}

	private void AddEOFClients(ConnectionObject cobj) {
		vecEOFClients.add(cobj);
		removeClient(cobj);
	}

	private synchronized void AddFailedClients(ConnectionObject cobj) {
		vecFailedClients.add(cobj);
		removeClient(cobj);
	}

	@Override
	public boolean isEOF() {
		return isEOF;
	}

	@Override
	public boolean hasError() {
		return hasError;
	}

	@Override
	public ErrorInfo getError() {
		return errInfo;
	}

	/**
	 * Stores the server list in cfg.initStr and returns 0, or 14 when the list is empty, or 12
	 * when the config server cannot be reached; the config connection is closed on each path.
	 */
	private int getRemoteSrvs(TDConfigData cfg) {
		TDCfgSrvData cfgSrvData = null;

		try {
			// Connect to Server
			cfgSrvData = new TDCfgSrvData(cfg);
			cfg.initStr = cfgSrvData.RecvRemoteServerIPPorts();
			if (cfg.initStr == null || cfg.initStr.length() <= 0) {
				setError("Zero remote servers available.", 14);
				cfgSrvData.CfgSrvClose();
				return 14;
			}
			cfgSrvData.CfgSrvClose();
			return 0;
		} catch (Exception ex) {
			if (cfgSrvData != null) {
				cfgSrvData.CfgSrvClose();
			}
			setError("Connect to config server failed." + ex.getMessage(), 12);
			return 12;
		}
	}

	/**
	 * Picks this node's share of the comma-separated servers and returns null on any exception.
	 */
	private String[] getMappedSrvs(String list) {
		try {
			String[] lstSrvs = list.split(",");
			int lstSrvSz = lstSrvs.length;

			NodeInfo ni = new NodeInfo();
			int aNodes = ni.getNumAMPNodes();
			int[] nodeIds = ni.getNodeIds();

			AMPInfo ai = new AMPInfo();
			int curNodeId = ai.getNodeId();

			// position of the current node among the distinct node ids
			int tdList = 0;
			// Index of the current node among the distinct node ids, in order; ids [1,1,2,2,3,3]
			// and current node 3 give 2.
			int myNodeId = 0;
			for (int i = 0; i < nodeIds.length;) {
				if (nodeIds[i] == curNodeId) {
					myNodeId = tdList;
					break;
				}

				int tmp = nodeIds[i++];
				while (i < nodeIds.length && nodeIds[i] == tmp)
					i++;
				tdList++;
			}
			// One server per node: node position 2 takes the third entry.
			if (aNodes == lstSrvSz) {
				String[] results = { lstSrvs[myNodeId] };
				return results;
			}
			String targetSockStr = "";

			int end = (aNodes > lstSrvSz ? aNodes : lstSrvSz);
			int min = (aNodes < lstSrvSz ? aNodes : lstSrvSz);
			boolean isMigration = (aNodes > lstSrvSz ? true : false);
			// j restarts at 0 every min positions, so a node takes each server whose index modulo
			// min equals its position. With more nodes than servers, node position 4 of five with
			// two servers takes server 0. With two nodes and five servers, position 0 takes 0, 2
			// and 4, and position 1 takes 1 and 3.
			for (int i = 0, j = 0; i < end;) {

				for (j = 0; j < min && i < end; i++, j++) {

					if (isMigration) {
						if (i == myNodeId) {
							targetSockStr += (lstSrvs[j] + ",");
							i = end;
							break;
						}
						continue;
					}
					if (j == myNodeId) {
						targetSockStr += (lstSrvs[i] + ",");
						i += (min - j);
						break;
					}
				}
			}
			// Drops the trailing comma before splitting.
			return targetSockStr.substring(0, targetSockStr.length() - 1).split(",");
		} catch (Exception ex) {
			return null;
		}
	}

	@Override
	public synchronized int Open(TDConfigData cfgData, TDMetadata metadata) {
		if (cfgData == null || metadata == null) {
			setError("Null ConfigData/Metadata specified.", pmrcNullData);
			return -1;
		}
		if (gotCfgStr == false && openCnt > 0) {
			++openCnt;
			return -1;
		} else if (gotCfgStr == true) {
			++openCnt;
			return 0;
		}

		try {
			initializeCtx();
			++openCnt;
			if (getRemoteSrvs(cfgData) != 0) {
				return -1;
			}
			parseInitString(cfgData, getMappedSrvs(cfgData.initStr));
			// configData must be set before OpenClientConnections, which reads sockTimeout;
			// metaData is set after it, so CloseClient skips every stream when connecting failed.
			configData = cfgData;
			OpenClientConnections(metadata);
			metaData = metadata;
			max_conns = vecAvailsClients.size();
			vecLocks.clear();
			// One lock slot per connected stream, with lockId equal to the stream's index.
			for (int i = 0; i < max_conns; i++) {
				vecLocks.add(new LockInfo(i, vecAvailsClients.elementAt(i)));
			}
			gotCfgStr = true;
			Sleep(1000);
			System.out.println("Established connection with all (" + max_conns + ") clients.");
		} catch (Exception ex) {
			Sleep(1000);
			return -1;
		}
		return 0;
	}

	/**
	 * A stream already at EOF moves to the EOF list without reading. A failed read moves it to the
	 * failed list and records its own error when it has one. A read that returns no bytes and
	 * reaches EOF also moves it.
	 */
	private int ReadData(TDRowData rData, ConnectionObject cobj) {
		TDImportData impData = (TDImportData) cobj.tdMoveData;

		if (impData.IsEOF()) {
			AddEOFClients(cobj);
			return 0;
		}
		if (impData.ReceiveNIODataBuffer(rData) < 0) {
			AddFailedClients(cobj);
			TDSockConstants.TDSockError errInfo = cobj.tdMoveData.getErrorInfo();
			if (errInfo != null) {
				setError(errInfo.errorMsg, errInfo.errorNo);
			} else {
				setError("Read from client " + cobj.getAddressPort() + " failed.", 12);
			}
			return -1;
		} else if (rData.getRowBuflen() == 0 && impData.IsEOF()) {
			AddEOFClients(cobj);
		}
		return 0;
	}

	@Override
	public int Read(byte[] buf, int[] buflens, int ampId) {
		Integer ampKey = ampId;
		ConnectionObject cobj = null;
		boolean retainLock = false;
		if (hasError) {
			return -1;
		}
		if (buf == null || buflens == null) {
			setError("Null read buffer/length specified.", 11);
			return -1;
		}

		if (buflens[0] < TCPBLKSZ) {
			setError("Read buffer len " + buflens[0] + "is smaller than the TCP block sz:" + TCPBLKSZ, pmrcBadBlksize);
			return -1;
		}
		if (isEOF) {
			buflens[0] = 0;
			return 0;
		}

		int status = -1;
		try {
			cobj = getAMPAssignedResourceId(ampKey);
			if (cobj == null) {
				setError("AMP: " + ampId + " hasn't acquired a connection lock.", pmrcNoConnectLock);
				return pmrcNoConnectLock;
			}
			TDRowData rData = new TDRowData(buf, buflens[0], 0);
			if ((status = ReadData(rData, cobj)) == 0) {
				buflens[0] = rData.getRowBuflen();
				if (buflens[0] <= 0) {
					synchronized (vecAvailsClients) {
						if (vecAvailsClients.size() == 0) {
							isEOF = true;
						}
					}
				}
			}
			if (status == 0) {
				// retainLock is false here, so each successful read drops any kept stream for this
				// AMP.
				if (retainLock) {
					RetainAMPConnection(ampKey, cobj);
				} else {
					FreeupAMPConnection(ampKey);
				}
			}
			return status;
		} catch (Exception ex) {
			setError("Reading from clients failed.", 12);
			return -1;
		}
	}

	/**
	 * Returns the stream of the slot in use by this AMP, or null when it holds no lock.
	 */
	private ConnectionObject getAMPAssignedResourceId(Integer key) {
		int i;
		ConnectionObject vcobj = null;
		synchronized (vecLocks) {
			for (i = 0; i < vecLocks.size(); i++) {
				if (vecLocks.elementAt(i).inuse == true && vecLocks.elementAt(i).ampId == key) {
					vcobj = vecLocks.elementAt(i).cobj;
					break;
				}
			}
		}
		return vcobj;
	}

	/**
	 * Keeps the first stream recorded for an AMP; a later one does not replace it.
	 */
	private void RetainAMPConnection(Integer key, ConnectionObject res) {
		synchronized (mapAMPRes) {
			if (!mapAMPRes.containsKey(key)) {
				mapAMPRes.put(key, res);
			}
		}
	}

	private void FreeupAMPConnection(Integer key) {
		synchronized (mapAMPRes) {
			if (mapAMPRes.containsKey(key)) {
				mapAMPRes.remove(key);
			}
		}
	}

	private int WriteData(TDRowData rData, ConnectionObject cobj) {
		TDExportData expData = (TDExportData) cobj.tdMoveData;
		if (expData.SendNIODataBuffer(rData) < 0) {
			TDSockConstants.TDSockError errInfo = expData.getErrorInfo();
			if (errInfo != null) {
				setError(errInfo.errorMsg, errInfo.errorNo);
			} else {
				setError("Write to client " + cobj.getAddressPort() + " failed.", 12);
			}
			return -1;
		}

		return 0;
	}

	@Override
	public int Write(byte[] buf, int[] buflen, int ampId) throws Exception {
		Integer ampKey = ampId;
		ConnectionObject cobj = null;
		boolean retainLock = false;
		if (hasError) {
			return -1;
		}
		if (buf == null || buflen == null) {
			setError("Null write buffer/length specified.", pmrcNullData);
			return -1;
		}

		int status = 0;

		try {
			cobj = getAMPAssignedResourceId(ampKey);
			if (cobj == null) {
				setError("AMP: " + ampId + " hasn't acquired a connection lock.", pmrcNoConnectLock);
				return pmrcNoConnectLock;
			}
			if ((status = WriteData(new TDRowData(buf, buflen[0], 0), cobj)) == 0) {
				if (retainLock || configData.mapStreamToAMP) {
					RetainAMPConnection(ampKey, cobj);
				} else {
					FreeupAMPConnection(ampKey);
				}
			}
			return status;
		} catch (Exception ex) {
			setError("Writing to clients failed.", 12);
			return -1;
		}
	}

	/**
	 * A negative timeout polls without blocking. Returns 1 readable, 2 writable, 3 both, or -1
	 * when nothing is ready or this key was not selected.
	 */
	private int SelectSockChannel(int timeout, SelectionKey selKey) throws Exception {
		try {
			int ops = 0;
			if (timeout < 0) {
				ops = _selector.selectNow();
			} else {
				ops = _selector.select(timeout);
			}

			if (ops == 0)
				return -1;

			Set<SelectionKey> selKeys = _selector.selectedKeys();
			if (selKeys.size() > 0) {
				if (selKeys.contains(selKey)) {
					selKeys.remove(selKey);
					if (selKey.isReadable() & selKey.isWritable()) {
						return 3;
					} else if (selKey.isReadable()) {
						return 1;
					} else if (selKey.isWritable()) {
						return 2;
					}
				}
			} else
				return -1;
			// The selector is shared, so keys of other streams selected in this call are dropped
			// here.
			selKeys.clear();
			return -1;
		} catch (Exception ex) {
			System.out.println("Sock Select exception = " + ex);
			throw ex;
		}
	}

	/**
	 * For export, a writable stream is ready; readable data means the peer sent something, and if
	 * it is an error message it is recorded and true is returned so the caller goes on and sees
	 * the error. For import any readiness counts. An exception counts as not ready.
	 */
	private boolean isStreamReady(int timeout, ConnectionObject cobj) {
		try {
			int ops = SelectSockChannel(timeout, selKeys.get(cobj.getAddressPort()));

			switch (metaData.moveType) {
			case EXPORT:
				if (ops == 1 || ops == 3) {
					if (cobj.tdMoveData.RecvDataErrorMsg()) {
						TDSockConstants.TDSockError errInfo = cobj.tdMoveData.getErrorInfo();
						if (errInfo != null) {
							setError(errInfo.errorMsg, errInfo.errorNo);
							return true;
						}
						setError("Client error received from " + cobj.getAddressPort(), 12);
						return true;
					}
					return false;
				} else if (ops == 2)
					return true;
				return false;
			case IMPORT:
				return (ops == 1 || ops == 2 || ops == 3);
			}
			return false;
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * A stream already kept for this AMP counts as available without a select; otherwise it waits
	 * up to 50 ms for readiness.
	 */
	private boolean IsResourceAvail(Integer key, ConnectionObject cobj) {
		synchronized (mapAMPRes) {
			ConnectionObject ret = mapAMPRes.get(key);
			if (ret != null) {
				if (ret.getAddressPort().equals(cobj.getAddressPort())) {
					return true;
				}
			}
		}

		if (cobj == null)
			return false;
		return isStreamReady(50, cobj);
	}

	@Override
	public boolean AcquireLock(int ampId) {
		Integer key = ampId;
		int i = 0;
		boolean result = false;
		boolean notGot = true;
		while (!result) {
			synchronized (vecLocks) {
				if (vecLocks.size() <= 0) {
					return false;
				}
				if (configData.mapStreamToAMP) {
					ConnectionObject vcobj = null;
					synchronized (mapAMPRes) {
						vcobj = mapAMPRes.get(key);
						if (vcobj != null) {
							notGot = false;
							if (isStreamReady(50, vcobj)) {
								result = true;
							}
						} else {
							notGot = true;
						}
					}
				}
				if (notGot) {
					for (i = 0; i < vecLocks.size(); i++) {
						if (vecLocks.elementAt(i).inuse != true && vecLocks.elementAt(i).ampId < 0 && IsResourceAvail(key, vecLocks.elementAt(i).cobj)) {
							vecLocks.elementAt(i).inuse = true;
							vecLocks.elementAt(i).ampId = key;
							result = true;
							break;
						}
					}
				}
			}
			if (!result) {
				Sleep(10);
			}
		}
		return result;
	}

	@Override
	public boolean ReleaseLock(int ampId) {
		Integer key = ampId;
		boolean bFound = false;
		int i = 0;
		int index = -1;
		synchronized (vecLocks) {
			for (i = 0; i < vecLocks.size(); i++) {
				if (vecLocks.elementAt(i).ampId == key) {
					bFound = true;
					if (!configData.mapStreamToAMP) {
						vecLocks.elementAt(i).inuse = false;
						vecLocks.elementAt(i).ampId = -1;
					}
					index = i;
					break;
				}
			}

			// On each release the last slot moves to the front, e.g. [A,B,C] becomes [C,A,B], so
			// the next AcquireLock scan starts at another stream.
			if (index != -1) {
				LockInfo li = vecLocks.lastElement();
				vecLocks.remove(vecLocks.size() - 1);
				vecLocks.insertElementAt(li, 0);
			}
		}
		return bFound;
	}

	@Override
	public synchronized int SetMaxAllowedConns(int conns) {
		if (openCnt > 0)
			return max_conns;
		if (conns > max_conns && vecAvailsClients.size() >= conns) {
			for (int i = max_conns; i < conns; i++) {
				vecLocks.add(new LockInfo(i, vecAvailsClients.elementAt(i)));
			}
		}
		max_conns = vecLocks.size();
		return max_conns;
	}

	@Override
	public int GetMaxAllowedConns() {
		return max_conns;
	}

	@Override
	public synchronized boolean Close(int ampId) {
		int i;

		if (refCount > 0) {
			synchronized (refCount) {
				refCount--;
				derefCount++;
			}
		}
		if (refCount <= 0) {
			Sleep(1000);
		}

		if (refCount == 0) {
			System.out.println("sessionId:" + sessionId + " ampId:" + ampId + " Close():instance cnt:" + derefCount + ".");
			for (i = 0; i < vecAvailsClients.size(); i++) {
				CloseClient(vecAvailsClients.elementAt(i));
			}
			for (i = 0; i < vecEOFClients.size(); i++) {
				CloseClient(vecEOFClients.elementAt(i));
			}
			for (i = 0; i < vecFailedClients.size(); i++) {
				CloseClient(vecFailedClients.elementAt(i));
			}
			try {
				if (_selector != null)
					_selector.close();
			} catch (Exception e) {
				System.out.println("Selector exp:" + e.getMessage());
			}

			vecAvailsClients.clear();
			vecEOFClients.clear();
			vecFailedClients.clear();
			selKeys.clear();
			gotCfgStr = false;
			System.out.println("sessionId:" + sessionId + " ampId:" + ampId + " Close():instance cnt:" + derefCount + ". hoo hoo cleaned up.");
			return true;
		}
		return false;
	}
}
