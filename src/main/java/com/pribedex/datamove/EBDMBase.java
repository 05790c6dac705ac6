/*
 * Base class for the import and export data movers. It reads the stream settings from the session
 * query band into a TDConfigData, then builds the TDMetadata that is handed to the socket stream
 * when it is opened. Subclasses must set ampId and nodeId before calling setup_metadata, because
 * it writes nodeId into the metadata. They must also call setup_stream_import_export first, so
 * that cfg.fileName is already filled when setup_metadata copies it. execute here does nothing;
 * EBDMImport and EBDMExport override it.
 */
package com.pribedex.datamove;

import com.pribedex.fnc.AMPInfo;
import com.pribedex.fnc.DbsInfo;
import com.pribedex.fnc.NodeInfo;
import com.pribedex.fnc.QueryBand;

import java.sql.SQLException;

public class EBDMBase implements DataMove {
    
	/**
	 * Per-request key shared with subclasses: their constructors set it to the session number,
	 * "_", then the request number, and use it to look up and remove the socket instance.
	 */
	protected String sessId = null;
    /**
     * Stays at -1 until a subclass reads the AMP and node ids from AMPInfo.
     */
    protected int ampId = -1;
    protected int nodeId = -1;

    protected void setup_stream_import_export(AMPInfo amp, TDConfigData cfg) throws SQLException {
        try {

            String FILENAME = null;
            String configServer = null;
            String concurrentStreams = null;
            String exeLoop = null;
            String cpuThrottle = null;
            String mapAmpToStream = null;
            String recvAck = null;

            QueryBand q = new QueryBand();

            FILENAME = q.getQueryBandValue(0, "filename");
            configServer = q.getQueryBandValue(0, "configserver");
            cfg.configName = q.getQueryBandValue(0, "configname");
            concurrentStreams = q.getQueryBandValue(0, "concurrent_streams");
            exeLoop = q.getQueryBandValue(0, "loop");
            cpuThrottle = q.getQueryBandValue(0, "cputhrottle_ms");
            mapAmpToStream = q.getQueryBandValue(0, "map_amptostream");
            recvAck = q.getQueryBandValue(0, "recv_eofresponse");

            if (cfg.configName == null) {
                throw new SQLException("Specify a valid confuguration name.");
            }

            if (configServer == null) {
                throw new SQLException("Specify a valid confuguration server address/port.");
            }

            int idx = configServer.indexOf(':');
            if (idx == -1) {
                throw new SQLException("09134", "Invalid Configuration server addressport string " + configServer + " specified.");
            }

            cfg.configServAddr = configServer.substring(0, idx);

            if (configServer.length() > idx) {
                cfg.configServPort = Integer.parseInt(configServer.substring(idx+1));
            } else {
                throw new SQLException("Invalid Configuration server addressport string " + configServer + " specified.");
            }

            if (concurrentStreams != null) {
                cfg.concurrentStreams = Integer.parseInt(concurrentStreams);
            }

            // "/dev/null" is kept as is. Any other name gets "_" and the node id appended, e.g.
            // "out" on node 3 becomes "out_3", so each node writes its own file. cfg.fileName is
            // appended to, not replaced.
            if (FILENAME != null && FILENAME.length() > 0) {
                if (FILENAME.equals("/dev/null")) {
                    cfg.fileName.append(FILENAME);  
                } else {
                    cfg.fileName.append(FILENAME + "_");
                    cfg.fileName.append(amp.getNodeId());
                }
            }

            if (exeLoop != null && exeLoop.length() > 0) {
                cfg.exetimeLoop = Integer.parseInt(exeLoop);
            }

            if (cpuThrottle != null && cpuThrottle.length() > 0) {
                cfg.cpuThrottleMS = Integer.parseInt(cpuThrottle);
            }

            // Only the value 1 turns these flags on and any other number turns them off; an absent
            // or empty value leaves the TDConfigData default.
            if (mapAmpToStream != null && mapAmpToStream.length() > 0) {
                cfg.mapStreamToAMP = Integer.parseInt(mapAmpToStream) == 1 ? true : false;
            }

            if (recvAck != null && recvAck.length() > 0) {
                cfg.EOFResReq = Integer.parseInt(recvAck) == 1 ? true : false;
            }
        } catch(Throwable e) {
            throw new SQLException("Reading queryband failed.");
        }
    }

    /**
     * Copies the version and file name from cfg, takes the whole query band as name-value pairs,
     * and builds miscData as semicolon-separated key=value pairs, e.g.
     * "NodeId=2;SessionNo=...;UserName=...;NoOfNodes=...;NoOfAMPs=...;".
     */
    protected void setup_metadata(TDConfigData cfg, TDMetadata metadata) throws SQLException {
        QueryBand q = new QueryBand();

        if (cfg.version != null) {
            metadata.version = cfg.version;
        }

        metadata.nvPair = q.getQueryBand();

        if (cfg.fileName != null) {
            metadata.filename = cfg.fileName.toString();
        }

        metadata.miscData = "NodeId=" + nodeId;
        metadata.miscData += ";SessionNo=" + DbsInfo.getSessionNo();
        metadata.miscData += ";ReqNo=" + DbsInfo.getRequestNo();
        metadata.miscData += ";UserName=" + DbsInfo.getUserName().trim();

        // NodeInfo class throws
        NodeInfo n = null;
        // Any failure creating NodeInfo or reading the node and AMP counts becomes one
        // SQLException, leaving the metadata partly built.
        try {
            n = new NodeInfo();
            metadata.miscData += ";NoOfNodes=" + n.getNumAMPNodes();
            metadata.miscData += ";NoOfAMPs=" + n.getNumAMPs();
        } catch (Exception e) {
            throw new SQLException("Reading Node info failed.");
        }

        metadata.miscData += ";";
    }

	/**
	 * Empty default for the DataMove contract; the subclasses supply the actual transfer.
	 */
	@Override
	public void execute(InputBufferStream input, OutputBufferStream output) throws SQLException {
	}
}
