/*
 * Runs the data-move wire protocol over loopback sockets. The config exchange first hands the data
 * server address back to the client. Metadata and data blocks then go from the exporting side to a
 * reader that stops at EOF. Errors are reported in both directions, and a read-readiness wait is
 * tried on an idle socket. Every server side runs on its own thread through a FutureTask, and get
 * returns its result or rethrows its assertion failure within 20 seconds; the whole class times
 * out after 30.
 */
package com.pribedex.datamove;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.channels.ServerSocketChannel;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** The data-move wire protocol between the AMP side and a data server, on loopback. */
@Timeout(30)
class DataMoveProtocolTest {

	private static final String HOST = "127.0.0.1";

	private static int freePort() throws Exception {
		// Binding port 0 lets the system pick a free loopback port, which is closed again so the
		// test can bind it.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName(HOST))) {
			return s.getLocalPort();
		}
	}

	private static <T> FutureTask<T> serve(Callable<T> server) {
		FutureTask<T> task = new FutureTask<>(server);
		// An assertion failing in this thread reaches the test as an ExecutionException from get.
		new Thread(task).start();
		return task;
	}

	private static TDConfigData config(String version, int port) {
		TDConfigData cfg = new TDConfigData(version);
		cfg.configName = "move1";
		cfg.configServAddr = HOST;
		cfg.configServPort = port;
		return cfg;
	}

	@Test
	void configMetadataDataAndEof() throws Exception {
		int port = freePort();
		// Opened before any client connects, so the client's connections wait in its backlog.
		TDListenSock listen = new TDListenSock(TDAMBase.EXPORT, port, false);
		String[] seen = new String[2];
		FutureTask<String> server = serve(() -> {
			TDConfigData cfg = new TDConfigData(TDAMBase.ProtocolVersion);
			// The same listener takes the config client first and the export client after it, so
			// the order of the two accepts matters.
			TDCfgSrvData cfgSrv = new TDCfgSrvData(listen.NextClient(), cfg);
			assertEquals(0, cfgSrv.RecvConfigReq());
			seen[0] = cfg.configName;
			// The answer names this same listener, so the data connection comes back to it.
			cfgSrv.SendConfigResp(HOST + ":" + port);

			TDImportData in = listen.NextExportClient();
			seen[1] = in.GetMetdatainfo().expColDef;
			ByteArrayOutputStream got = new ByteArrayOutputStream();
			byte[] buf = new byte[TDAMBase.TCPBLKSZ];
			// Each received block is appended to got until the reader sees EOF.
			while (!in.IsEOF()) {
				TDRowData row = new TDRowData(buf, buf.length, 0);
				assertEquals(0, in.ReceiveDataBuffer(row));
				got.write(buf, 0, row.getRowBuflen());
			}
			assertNull(in.getErrorInfo());
			in.CloseClientCtx();
			return got.toString();
		});

		TDCfgSrvData cfgClient = new TDCfgSrvData(config(TDAMBase.ProtocolVersion, port));
		assertEquals(HOST + ":" + port, cfgClient.RecvRemoteServerIPPorts());
		cfgClient.CfgSrvClose();

		TDExportData out = new TDExportData(TDAMBase.EXPORT, HOST, port, 5000);
		TDMetadata meta = new TDMetadata((short) TDAMBase.EXPORT);
		// The non-ASCII letter checks that the column definition text comes through unchanged, as
		// asserted at the end.
		meta.expColDef = "input=A PclcharVar(20);output=É PclcharVar(20);";
		// a bare file name stands for a new file in the working directory
		meta.filename = "newfile.dat";
		assertEquals(0, out.SendMetadataNIO(meta));
		// Switched only after the metadata is sent and before the data blocks.
		out.UnBlockSockChannel();
		assertEquals(0, out.SendNIODataBuffer(new TDRowData("first;".getBytes(), 6, 1)));
		assertEquals(0, out.SendNIODataBuffer(new TDRowData("second;".getBytes(), 7, 1)));
		// EOF carries the byte total; the server answers it when it matches
		assertEquals(0, out.CloseClientCtx(false, true));

		// Both blocks must arrive in the order sent and with nothing between them.
		assertEquals("first;second;", server.get(20, TimeUnit.SECONDS));
		assertEquals("move1", seen[0]);
		assertEquals(meta.expColDef, seen[1]);
	}

	@Test
	void errorMessages() throws Exception {
		int port = freePort();
		TDListenSock listen = new TDListenSock(TDAMBase.EXPORT, port, false);
		FutureTask<Integer> cfgServer = serve(() -> {
			TDCfgSrvData cfgSrv = new TDCfgSrvData(listen.NextClient(), new TDConfigData(TDAMBase.ProtocolVersion));
			int rc = cfgSrv.RecvConfigReq();
			cfgSrv.SendConfigErr(rc);
			return rc;
		});
		// A version other than ProtocolVersion is refused by the config server. The client gets
		// this as an exception with the error name in its message, and the server's get returns
		// the same code.
		Exception e = assertThrows(Exception.class, () -> new TDCfgSrvData(config("0.9", port)).RecvRemoteServerIPPorts());
		assertEquals("Metadata Failure:ERR_CFG_WRONG_VERSION", e.getMessage());
		assertEquals(TDSockConstants.ERR_CFG_WRONG_VERSION, cfgServer.get(20, TimeUnit.SECONDS));

		// an AMP reports an internal error to the data server it streams to
		try (ServerSocketChannel ch = ServerSocketChannel.open()) {
			ch.bind(new InetSocketAddress(HOST, 0));
			FutureTask<TDSockConstants.TDSockError> dataServer = serve(() -> {
				TDImportData in = new TDImportData(TDAMBase.EXPORT, ch.accept());
				byte[] buf = new byte[TDAMBase.TCPBLKSZ];
				// An error block makes the read return -1 and leaves its code and message in
				// getErrorInfo.
				assertEquals(-1, in.ReceiveNIODataBuffer(new TDRowData(buf, buf.length, 0)));
				return in.getErrorInfo();
			});
			TDExportData out = new TDExportData(TDAMBase.EXPORT, HOST, ch.socket().getLocalPort(), 5000);
			out.SendError(TDSockConstants.ERR_AMP_WRITE_FAILED, "Write to socket stream failed.");
			TDSockConstants.TDSockError err = dataServer.get(20, TimeUnit.SECONDS);
			assertEquals(TDSockConstants.ERR_AMP_WRITE_FAILED, err.errorNo);
			assertEquals("Write to socket stream failed.", err.errorMsg);
		}
	}

	@Test
	void readReadyWaitsOnIdleSocket() throws Exception {
		try (ServerSocketChannel ch = ServerSocketChannel.open()) {
			ch.bind(new InetSocketAddress(HOST, 0));
			TDClientSock cli = new TDClientSock();
			cli.Open(HOST, ch.socket().getLocalPort(), false);
			TDClientSock srv = new TDClientSock(ch.accept());
			long start = System.nanoTime();
			// With no data sent, the wait returns false only after about its full 500 ms; the
			// check allows 400 ms for timer slack.
			assertFalse(cli.isReadReady(500));
			assertTrue(System.nanoTime() - start >= TimeUnit.MILLISECONDS.toNanos(400));
			// the socket is back in blocking mode for stream reads and writes
			srv.WriteIntData(7);
			assertEquals(7, cli.ReadIntData());
			cli.WriteIntData(8);
			assertEquals(8, srv.ReadIntData());
			cli.Close();
			srv.Close();
		}
	}
}
