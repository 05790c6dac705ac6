/*
 * Receives data from a socket stream and writes it into the database through the
 * OutputBufferStream, one AMP at a time. execute reads this AMP's identity and the query band
 * settings, builds the metadata from the output's column definition and opens the socket instance
 * for the request. It then reads blocks until end of file or an error. The instance is keyed by
 * sessId from the constructor and goes through closeAM whether the transfer ends normally or by
 * exception.
 */
package com.pribedex.datamove;

import com.pribedex.fnc.AMPInfo;
import com.pribedex.fnc.DbsInfo;

import java.sql.SQLException;

public class EBDMImport extends EBDMBase {
    private TDAMBase amiSock = null;

    public EBDMImport() {
        sessId =  String.valueOf(DbsInfo.getSessionNo() + "_" + DbsInfo.getRequestNo());
    }

    @Override
    public void execute(InputBufferStream input, OutputBufferStream output)	throws SQLException {
    	parallel_stream_import(input, output);
    }

    /**
     * Any exception raised here, including the cleanup failure, is rewrapped with the
     * "parallel_stream_import failed." prefix.
     */
    private void closeAM() throws SQLException {
        if (amiSock != null) {
            try {
                amiSock.ReleaseLock(ampId);
                if (amiSock.Close(ampId)) {
                   if (!TDAmiSock.removeAMIInstance(sessId)) {
                       throw new SQLException("Socket AM instance cleanup failed.");
                   } 
                }
            } catch (Exception e) {
                throw new SQLException("parallel_stream_import failed." + e.getMessage());
            }
        }
    }

    private void parallel_stream_import(InputBufferStream input, OutputBufferStream output) throws SQLException {
        int bytesRead[] = new int[1];
        bytesRead[0] = 0;

        int colIdx = 0;

        long totalbytes = 0;

        int amiMode = TDAMBase.IMPORT;

        TDConfigData cfg = new TDConfigData(TDAMBase.ProtocolVersion);
        TDMetadata metadata = new TDMetadata((short)amiMode);

        try {
            AMPInfo amp = new AMPInfo();
            ampId = amp.getAMPId();
            nodeId = amp.getNodeId();

            setup_stream_import_export(amp, cfg);

            metadata.impColDef = output.metadata();
            setup_metadata(cfg, metadata);

            // Forced off for import after the query band was read and before Open, so
            // map_amptostream has no effect on this path.
            cfg.mapStreamToAMP = false;

            amiSock = TDAmiSock.getAMIInstance(amp.getAMPId(), sessId);

            if (amiSock == null) {
                throw new SQLException("Socket AM instance failed.");
            }

            if (amiSock.Open(cfg, metadata) < 0) {
                throw new SQLException(amiSock.getError().errorMsg);
            }

            byte [] buf = new byte[TDAMBase.TCPBLKSZ];

            // byteCount goes in as the buffer size and comes back holding the number of bytes
            // filled.
            for (;;) {
                bytesRead[0] = TDAMBase.TCPBLKSZ;
                // If the lock is not acquired, no read happens and the loop only checks EOF and
                // error before trying again.
                if (amiSock.AcquireLock(ampId)) {

                    if (amiSock.Read(buf, bytesRead, ampId) == 0) {
                        amiSock.ReleaseLock(ampId);
                        // Bytes are written only when EOF is not set and at least one byte
                        // arrived. A nonzero Read return ends the loop, and throws first if an
                        // error is recorded.
                        if (!amiSock.isEOF() && bytesRead[0] > 0) {
                            output.write(buf, bytesRead[0]);

                            totalbytes += bytesRead[0];
                        }
                        colIdx++;

                    } else {
                        if (amiSock.hasError()) {
                            throw new SQLException(amiSock.getError().errorNo + ": " + amiSock.getError().errorMsg);
                        }
                        break;
                    }
                }
                if (amiSock.isEOF() || amiSock.hasError()) { 
                    break;
                }
            }
        } catch (SQLException s) {
            closeAM();
            throw s;
        } catch (Exception e) {
            closeAM();
            throw new SQLException("parallel_stream_import failed: " + e.getMessage());
        }
        closeAM();
    }
}
