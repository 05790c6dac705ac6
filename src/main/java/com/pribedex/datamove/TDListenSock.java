package com.pribedex.datamove;

import java.io.IOException;
import java.net.Socket;

//**********************************************************************************
//Listen sock implementation class
//
//This is derived class for servers . Opens a server sock. All Accept connections
//operations are respective to Import/Export families. 
//**********************************************************************************

public class TDListenSock {

    private int moveType = 0;
    private int listenport = 0;
    /**
     * Backlog is fixed at 10 pending connections for every listen socket.
     */
    private int backlog = 10;
    /**
     * Default client read timeout is 20000 ms until changed with SetClientTimeout.
     */
    private int clientTimeout = 20000;
    private boolean sockmode = false;

    TDServerSock _srvSock = null;

    // Construtor of tdlist sock. User has to specify movetype for all connections on this port
    public TDListenSock(int moveType, int port, boolean mode) throws IOException {
        this.moveType = moveType;
        this.listenport = port;
        sockmode = mode;
		// Create and open a server socket

        _srvSock = new TDServerSock();
        // The server socket opens in the constructor, so a bind failure surfaces as an IOException
        // from construction.
        _srvSock.Open(listenport, sockmode, backlog);
    }

    // Set client timout in msec
    public void SetClientTimeout(int timeout) {
        clientTimeout = timeout;
    }
//-----------------------------------------------------------------------
//	Accept client for import operation . This has to run in loop to accept as many 
//      client connections .  Clients whose metadata cannot be received are skipped.
//  return code : exception for any error
//  Input : None
//  Output : Returns export data class for client communications management.
//-----------------------------------------------------------------------

    public TDExportData NextImportClient()
            throws IOException, InterruptedException {
        Socket clientSock = null;
        TDExportData _expdata = null;

		// Accept client on server socket and process the connection
        while (true) {
            // Accepts in non-blocking mode, so each accepted socket gets the client timeout; a
            // null return means an accept timeout or failure and the loop retries.
            clientSock = _srvSock.AcceptSock(false, clientTimeout);
            if (clientSock != null) {
                System.out.println("NextImportClient: client received." + clientSock.getRemoteSocketAddress().toString());

                // A client asking to import is served by the export side, so an export object is
                // built for it.
                _expdata = new TDExportData(moveType, clientSock);
                _expdata._metadata = _expdata.RecvMetadata();
                
                // A client whose metadata cannot be read is dropped and the loop waits for the
                // next one, so this call returns only with valid metadata.
                if (_expdata._metadata == null) {
                    continue;
                }
                else {
                    System.out.println("RecvMetadata: type:" + _expdata._metadata.moveType);
                    if (_expdata._metadata.filename != null) {
                        System.out.println("RecvMetadata: File:" + _expdata._metadata.filename);
                    }
                    if (_expdata._metadata.version != null) {
                        System.out.println("RecvMetadata: version:" + _expdata._metadata.version);
                    }
                    break;
                }
            }
        }

        return _expdata;
    }

//-----------------------------------------------------------------------
//	Accept client for export operation . This has to run in loop to accept as many 
//      client connections .  
//  return code : null if the client metadata cannot be received, exception for any error
//  Input : None
//  Output : Returns import data class for client communications management.
//-----------------------------------------------------------------------
    public TDImportData NextExportClient()
            throws IOException, InterruptedException {
        Socket clientSock = null;
        TDImportData _impdata = null;
        

        // Accept client on server socket and process the connection
        while (true) {
            clientSock = _srvSock.AcceptSock(false, clientTimeout);
            if (clientSock != null) {
                System.out.println("NextExportClient: client received." + clientSock.getRemoteSocketAddress().toString());

                // A client asking to export is served by the import side, so an import object is
                // built for it.
                _impdata = new TDImportData(moveType, clientSock);
                _impdata._metadata = _impdata.RecvMetadata();
                
                // Unlike NextImportClient, a failed metadata read ends the call with null instead
                // of waiting for another client.
                if (_impdata._metadata == null) {
                    return null;
                }
                else{
                    System.out.println("RecvMetadata: type:" + _impdata._metadata.moveType);
                    if (_impdata._metadata.filename != null) {
                        System.out.println("RecvMetadata: File:" + _impdata._metadata.filename);
                    }
                    if (_impdata._metadata.version != null) {
                        System.out.println("RecvMetadata: Format:" + _impdata._metadata.version);
                    }
                    break;
                }
            }
        }

        return _impdata;
    }

//-----------------------------------------------------------------------
//	Accept client  . This has to run in loop to accept as many 
//      client connections .  
//  return code : exception for any error
//  Input : None
//  Output : Returns client sock for client communications management.
//-----------------------------------------------------------------------
    public TDClientSock NextClient()
            throws IOException, InterruptedException {
        Socket clientSock = null;
        TDClientSock tdClientSock = null;

		// Accept client on server socket and process the connection
        while (true) {
            // Loops until a socket is accepted; no metadata is exchanged, so the caller owns the
            // whole protocol on the returned socket.
            clientSock = _srvSock.AcceptSock(false, clientTimeout);
            if (clientSock != null) {
                break;
            }
        }
        System.out.println("NextClient: client received." + clientSock.getRemoteSocketAddress().toString());
        tdClientSock = new TDClientSock(clientSock);
        return tdClientSock;
    }
}
