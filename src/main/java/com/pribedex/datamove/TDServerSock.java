package com.pribedex.datamove;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.util.Iterator;
import java.util.Set;

//**********************************************************************************
//Server sock implementation class
//
//All communication requirements for server side are implemented here
//********************************************************************************** 

public class TDServerSock {

    private int _accept_timeout = 1000;
    private int _client_timeout = 20000;
    private boolean _block = true;
    private ServerSocket _server;
    private ServerSocketChannel _serverChannel = null;
    private Selector _selector = null;
    
//-----------------------------------------------------------------------
//	Server sock Constructor
//-----------------------------------------------------------------------	
    public TDServerSock(){
        
    }
//-----------------------------------------------------------------------
//	Constructor for server sock 
//-----------------------------------------------------------------------		
    public TDServerSock(int port, int backlog){
        
    }
//-----------------------------------------------------------------------
//	Accept client sock 
//  return code : true whenever selector is success
//  Input: None
//  Output: None
//-----------------------------------------------------------------------
	// accept implementation
    public boolean SelectSock() {
        Set selectedKeys;
        
        try {
            // The selector is created on first use and needs a server channel to be set; with
            // none, registering fails and the call returns false.
            if (_selector == null) {
                Selector selector = Selector.open();
                try {
                    _serverChannel.register(selector, SelectionKey.OP_ACCEPT);
                } catch (Exception ex) {
                    selector.close();
                    throw ex;
                }
                _selector = selector;
            }
            // Wait for an event
            _selector.select();
            // Get list of selection keys with pending events

            selectedKeys = _selector.selectedKeys();

            if (selectedKeys.size() <= 0) {
                return false;
            }

            // Process each key at a time
            Iterator it = selectedKeys.iterator();

            while (it.hasNext()) {
                // Get the selection key
                SelectionKey selKey = (SelectionKey) it.next();
                // Remove it from the list to indicate that it is being processed
                it.remove();

                if (selKey.isAcceptable()) {
                    return true;
                }
                // Close the channel
                selKey.channel().close();
            }
        } catch (Exception ex) {
            System.out.println("Sock Select exception = " + ex);
            return false;
        }
        return false;
    }
    
    // All operations for client sock accept
    public boolean isAcceptReady(){
        return SelectSock();
    }
//-----------------------------------------------------------------------
//	Open a server sock 
//  return code : IOExceptions for any error 
//  Input: port , socktype, backlog
//
//-----------------------------------------------------------------------
    public void Open(int port,boolean socktype, int backlog) throws IOException {
      
        try {
            _block = socktype;
            _server = new ServerSocket(port, backlog);
            System.out.println(_server.toString());
            // Only non-blocking mode sets a 1-second accept timeout, so accept returns
            // periodically instead of waiting forever.
            if (_block == false) {
                _server.setSoTimeout(_accept_timeout); // 1 sec
            }             
        }
        catch ( IOException e ) {
            System.err.println( "TDServerSock: " + e.getMessage() );
            throw e;
        }
    }    
//-----------------------------------------------------------------------
//	   Accept client connection
//	   Input: block mode, client socket timeout
//   Output: Socket for client connection operations, null if none accepted
//-----------------------------------------------------------------------
   // accept implementation
    public Socket AcceptSock(boolean blockmode, int clisockopt) {
        Socket clientSock = null;

        try {
			// Returns a new sock
            clientSock = _server.accept();

            if (blockmode == false) {
                // The client read timeout is applied only in non-blocking mode; blocking clients
                // keep reads without a timeout.
                clientSock.setSoTimeout(clisockopt);
            }
        } catch (SocketTimeoutException ex) {
            // timeout occurs on this iteration - not a problem since we will
            // call accept again on the next one
        } catch (SocketException e) {
            System.err.println("TDServerSock: Socket Exp, " + e.getMessage());
        } catch (IOException e) {
            System.err.println("TDServerSock: IO Exp, " + e.getMessage());
        } catch (Exception e) {
            System.err.println("TDServerSock: General Exp, " + e.getMessage());
        }
        // Every failure is logged and returns null instead of throwing, so callers must test for
        // null.
        return clientSock;
    }

// Accept sock with default block mode param
    public Socket AcceptSock() {

        return AcceptSock(_block, _client_timeout);
    }
}
