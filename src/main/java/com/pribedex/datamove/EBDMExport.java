/*
 * Streams data from the database out over a socket stream, one AMP at a time. execute reads this
 * AMP's identity and the query band settings and opens a socket instance for the request. It then
 * copies blocks of up to TCPBLKSZ bytes from the InputBufferStream to the socket and writes a
 * one-row summary to the output stream. The instance is keyed by sessId, built in the constructor
 * from the session and request numbers, and closeAM releases and removes it on success and on
 * failure alike.
 */
package com.pribedex.datamove;

import com.pribedex.fnc.AMPInfo;
import com.pribedex.fnc.DbsInfo;

import java.sql.SQLException;

public class EBDMExport extends EBDMBase {
    /**
     * Null until getAMIInstance returns an instance; closeAM checks it so that cleanup is skipped
     * when no socket was obtained.
     */
    private TDAMBase amiSock = null;

    public EBDMExport() {
        sessId =  String.valueOf(DbsInfo.getSessionNo() + "_" + DbsInfo.getRequestNo());
    }

    @Override
    public void execute(InputBufferStream input, OutputBufferStream output) throws SQLException {
        parallel_stream_export(input, output);
    }

    /**
     * Releases this AMP's lock, then closes. Only when Close returns true is the last error
     * reported or the shared instance removed for sessId, and a reported error is thrown before
     * the removal.
     */
    private void closeAM() throws SQLException {
        if (amiSock != null) {
            try {
                amiSock.ReleaseLock(ampId);
                if (amiSock.Close(ampId)) {
                    if (amiSock.hasError()) {
                        throw new SQLException(amiSock.getError().errorNo + ": " + amiSock.getError().errorMsg);
                    }
                    if (!TDAmiSock.removeAMIInstance(sessId)) {
                        throw new SQLException("Socket AM instance cleanup failed.");
                    }
                }
            } catch (SQLException sql) {
                throw sql;
            }
        }
    }

    private void parallel_stream_export(InputBufferStream data, OutputBufferStream nodeInfo) throws SQLException {
        int colIdx = 0;
        byte buf[] = new byte[TDAMBase.TCPBLKSZ];

        int bytesRead[] = new int[1];
        bytesRead[0] = 0;

        long totalbytes = 0;

        int amiMode = TDAMBase.EXPORT;

        TDConfigData cfg = new TDConfigData(TDAMBase.ProtocolVersion);
        TDMetadata metadata = new TDMetadata((short)amiMode);
        
        try {
            AMPInfo amp = new AMPInfo();
            ampId = amp.getAMPId();
            nodeId = amp.getNodeId();

            setup_stream_import_export(amp, cfg);

            metadata.expColDef = data.metadata();

            setup_metadata(cfg, metadata);
 
            amiSock = TDAmiSock.getAMIInstance(amp.getAMPId(), sessId);

            if (amiSock == null) {
                throw new SQLException("Socket AM instance failed.");
            }

            if (amiSock.Open(cfg, metadata) < 0) {
                throw new SQLException(amiSock.getError().errorMsg);
            }

            // Each block is sent under this AMP's lock. A read of 0 bytes sends nothing and loops
            // again, and the loop ends only when read returns -1.
            do {
                bytesRead[0] = 0;
                bytesRead[0] = data.read(buf);
                if (bytesRead[0] > 0) {
                    amiSock.AcquireLock(ampId);

                    // On a failed write the lock is not released here; the catch blocks call
                    // closeAM, which releases it.
                    if (amiSock.Write(buf, bytesRead, ampId)!=0) {
                        if (amiSock.hasError()) {
                            throw new SQLException(amiSock.getError().errorNo + ": " + amiSock.getError().errorMsg);
                        }
                        else {
                            throw new SQLException("09134", "Write to socket stream failed.");
                        }
                    }

                    amiSock.ReleaseLock(ampId);

                    totalbytes += bytesRead[0];
                    colIdx++;
                }
            } while (bytesRead[0] != -1);

            // Summary row, e.g. "Node=1;AMP=4;RowCount=100;bytes_sent=6553500;", written with its
            // length cast to short.
            String str = "Node=" + nodeId+";"+"AMP="+ampId+";" + "RowCount=" + data.rowCount() + ";" + "bytes_sent=" + totalbytes + ";";

            nodeInfo.writeRow(str.getBytes(), (short)str.length());
        } catch (SQLException s) {
            closeAM();
            throw s;
        } catch (Exception e) {
            closeAM();
            throw new SQLException("parallel_stream_export failed: " + e.getMessage());
        }

        closeAM();
    }
}
