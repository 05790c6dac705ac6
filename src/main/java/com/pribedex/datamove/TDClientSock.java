package com.pribedex.datamove;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.NotYetConnectedException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Set;

/**
 * Wraps one TCP connection, either a plain Socket (OpenSock, Attach(Socket)) or a SocketChannel
 * (Open, Attach(SocketChannel)). The stream reads and writes work for both. The ByteBuffer methods
 * and readiness checks need the channel. Numbers go out big-endian, as DataOutputStream writes
 * them.
 */
public class TDClientSock {
	private Socket _client=null;
	/**
	 * Defaults are a 60000 ms read timeout and a 20000 ms select timeout.
	 */
	private int _client_timeout=60000;
	private int _select_timeout=20000;
	private SocketChannel _sockChannel=null;
	private Selector _selector=null;
	private DataInputStream ipStream=null;
	private DataOutputStream opStream=null;
	/**
	 * The channel loops sleep 5 ms after more than 10 short transfers, that is on every 11th, so a
	 * non-blocking channel does not spin at full CPU.
	 */
	private int _SLEEP_CNT_THREASHOLD = 10;
	private int _SLEEP_CNT_MS_SLEEP= 5;

	/**
	 * Constructor
	 */
	public TDClientSock(){
	}

	/**
	 * Constructor
	 * @param time - Timeout
	 */
	public TDClientSock(int time){
		_client_timeout = time;
	}


	/**
	 * Constructor
	 */
	public TDClientSock(Socket clientSock) throws IOException, InterruptedException{
		Attach(clientSock);
	}


	/**
	 * Constructor
	 */
	public TDClientSock(SocketChannel sockChannel) throws IOException, InterruptedException{
		Attach(sockChannel);
	}

	/**
	 * Constructor, the given timeouts are ignored
	 */
	public TDClientSock(int clientTimeout, int selectTimeout)
	{
	
	}
	
	public Socket GetClientSock(){
		return _client;
	}

	public SocketChannel GetSockChannel(){
		return _sockChannel;
	}
	/**
	 * Method to set client and select timeout
	 * @throws Exception 
	 */
	public void SetClientTimeout(int timeout) throws IOException, Exception{
		// Both timeouts change together. Only the socket timeout is applied to an open socket. The
		// select timeout takes effect on the next readiness check.
		_client_timeout=_select_timeout=timeout;
		if (_client != null){
			_client.setSoTimeout(_client_timeout);
		}
	}

	/**
	 * Method to close client socket
	 */
	public void Close() throws IOException{
		// Streams are closed before the socket. Exceptions are logged rather than thrown.
		try {
			if (opStream != null){
				opStream.close();
			}
			if (ipStream != null){
				ipStream.close();
			}
			if (_client != null){
				_client.close();
			}
			if (_selector != null){
				_selector.close();
			}
			if (_sockChannel != null){
				_sockChannel.close();
			}
		} catch (Exception e){
			System.out.println ("ClientSock Close Exception:"+e.getMessage());
		}
	}

	/**
	 * Method to set socket properties
	 */
	private void setSockProperties(){
		try {
			if (_client != null){
				// Each buffer is 196608 - 3 = 196605 bytes, and the OS may round or cap it.
				// TCP_NODELAY sends small control messages without Nagle delay.
				_client.setReceiveBufferSize(196608-3);
				_client.setSendBufferSize(196608-3);
				_client.setTcpNoDelay(true);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Method to open client socket
	 * @param ipaddr
	 * @param port
	 */
	public void OpenSock(String ipaddr, int port) throws IOException, Exception{
		try {
			if (ipaddr != null){
				// This constructor connects at once and blocks with no connect timeout. SO_TIMEOUT
				// is set only after the connection is up.
				_client = new Socket(ipaddr, port);
			}
			else {
				throw new Exception (ipaddr + ":" + port + ": Null IP Address specified.");
				
			}
			if (_client != null) {
				setSockProperties();
				opStream = new DataOutputStream(_client.getOutputStream());
				ipStream = new DataInputStream(_client.getInputStream());
				_client.setSoTimeout(_client_timeout);
			}
			else {
				throw new Exception (ipaddr + ":" + port + ": Null Socket.");
			}
		}catch (IOException e){
			System.err.println("TDClientSock IOException: "+e.getMessage());
			Close();
			throw e;
		}
		catch (Exception e2){
			System.err.println("TDClientSock Exception: "+e2.getMessage());
			Close();
			throw e2;
		}
	}

	/**
	 * Method to open client socket channel
	 * @param ipaddr
	 * @param port
	 * @param disableTimeout - true to leave the socket timeout unset
	 * @throws Exception 
	 */
	public void Open(String ipaddr, int port, boolean disableTimeout) throws IOException, Exception{
		try {
			if (ipaddr != null){
				_sockChannel = SocketChannel.open();
			}
			else {
				throw new Exception (ipaddr + ":" + port + ": Null IP Address specified.");
			}

			if (_sockChannel != null){
				InetAddress addr = InetAddress.getByName(ipaddr);
				InetSocketAddress isa = new InetSocketAddress(addr, port);
				Socket sock = _sockChannel.socket();
	
				// The channel is blocking by default, so this connect waits until it succeeds or
				// fails.
				sock.connect(isa);
				_client = _sockChannel.socket();
				if (_client == null){
					Close();
					throw new Exception (ipaddr + ":" + port + ": Null Socket.");
				}
				setSockProperties();
				opStream = new DataOutputStream(_client.getOutputStream());
				ipStream = new DataInputStream(_client.getInputStream());
				// When disableTimeout is true, reads on the stream wait with no time limit.
				if (disableTimeout == false){
					_client.setSoTimeout(_client_timeout);
				}
			}
			else {
				throw new Exception (ipaddr + ":" + port + ": Null SocketChannel specified.");
			}
		}catch (IOException e){
			System.err.println("TDClientSock IOException: "+e.getMessage());
			Close();
			throw e;
		}
		catch (Exception e2){
			System.err.println("TDClientSock Exception: "+e2.getMessage());
			Close();
			throw e2;
		}
	}
	
	/**
	 * Method to attach an existing socket
	 * @param clientSock
	 * @throws InterruptedException 
	 */
	public void Attach(Socket clientSock) throws IOException, InterruptedException{
		// A socket already held is closed before being replaced. The attached socket keeps its own
		// SO_TIMEOUT, because none is set here.
		if (_client != null){
			_client.close();
		}
		_client = clientSock;
		setSockProperties();
		opStream = new DataOutputStream(_client.getOutputStream());
		ipStream = new DataInputStream(_client.getInputStream());
		System.out.println("Attch: end"+_client.getRemoteSocketAddress().toString());
	}
	
	
	/**
	 * Method to attach an existing socket channel
	 * @param sockChannel
	 * @throws InterruptedException 
	 */
	public void Attach(SocketChannel sockChannel) throws IOException, InterruptedException {
		if (_client != null){
			_client.close();
		}
		_sockChannel = sockChannel;
		_client = _sockChannel.socket();
		setSockProperties();
		opStream = new DataOutputStream(_client.getOutputStream());
		ipStream = new DataInputStream(_client.getInputStream());
		System.out.println("Attch: end"+_client.getRemoteSocketAddress().toString());
	}
	
	/**
	 * unblockSocket() - unblock client Socket
	 */
	public void unblockSocket() {
		try {
			// Needs a channel, so it is valid only after Open or Attach(SocketChannel).
			if (_sockChannel.isBlocking()){
				_sockChannel.configureBlocking(false);
			}
		} catch (Exception e){
			System.out.println ("Socket block failed:"+_sockChannel.socket().getInetAddress().getHostAddress());
		}
	}

	/**
	 * blockSocket() - block client Socket
	 */
	public void blockSocket() {
		try {
			if (!_sockChannel.isBlocking()){
				_sockChannel.configureBlocking(true);
			}
		} catch (Exception e){
			System.out.println ("Socket unblock failed:"+_sockChannel.socket().getInetAddress().getHostAddress());
		}
	}

	/**
	 * RegisterSocket() - Register client Socket
	 * @throws Exception 
	 */
	private void RegisterSocket() throws Exception {
		// Created lazily and kept for the life of the object. Close releases it.
		if (_selector == null) {
			_selector = Selector.open(); // Generic for both read and write	           
		}
		// Registers at most once per selector, with every valid op. SelectSock narrows the
		// interest set on each call.
		if (_sockChannel.keyFor(_selector) == null) {
			_sockChannel.register(_selector, _sockChannel.validOps());
		}
	}

	/**
	 * SelectSock - do generic socket select operation with timeout
	 * @param selop select operation, 1 = read, 4 = write
	 * @param timeout timeout in MS, negative for no wait
	 * @return boolean
	 * @throws Exception 
	 */
	private boolean SelectSock(int selop, int timeout) throws Exception {
		boolean retVal = false;
		boolean wasBlocking = _sockChannel.isBlocking();
		try {
			// Registration requires non-blocking mode, so the channel is switched first.
			unblockSocket();
			RegisterSocket();
			_sockChannel.keyFor(_selector).interestOps(selop);
			int n=0;
			// A negative timeout polls without waiting. A timeout of 0 makes select wait with no
			// limit. A positive value waits that many ms.
			if (timeout < 0){
				n = _selector.selectNow(); // No timeout
			} else {
				n = _selector.select(timeout); // timeout
			}
		     if (n == 0) {
		    	 return false;
		     }
		     Set<SelectionKey> keys = _selector.selectedKeys();
		     int sz = keys.size();
		     if (sz <= 0){
		    	 return false;
		     }
		     Iterator<SelectionKey> it = keys.iterator();
		     SelectableChannel selChannel;
		     SelectionKey key;
		     while (it.hasNext()) {
		    	  key  = it.next();
		    	  // Removing the key lets the next select report it again.
		    	  it.remove();
		    	  switch(selop){
		    	  	case SelectionKey.OP_READ:
		    	  		if ((key.isValid()) && (key.isValid()) && (key.isReadable())){
				    		selChannel = key.channel();
				    		if (selChannel != null) {
				    			if (((SocketChannel) selChannel) != null){
				    				retVal = true;
				    			}
				    		}
					     }
		    	  		break;
		    	 case SelectionKey.OP_WRITE:
		    		 if ((key.isValid()) && (key.isValid()) && (key.isWritable())){
				    		selChannel = key.channel();
				    		if (selChannel != null) {
				    			if (((SocketChannel) selChannel) != null){
				    				retVal = true;
				    			}
				    		}
				     }
		    		 break;
		    	 }
		    }
		    keys.clear(); // might throw exception here, dont handle this
		} catch (Exception e) {
			System.out.println ("Sock Select exception = "+e);
			throw e;
		} finally {
			// A channel registered with a selector cannot return to blocking mode. Cancelling the
			// key and running selectNow deregisters it, so blockSocket succeeds. A channel that
			// was non-blocking on entry stays non-blocking and registered.
			if (wasBlocking) {
				if (_selector != null) {
					SelectionKey regKey = _sockChannel.keyFor(_selector);
					if (regKey != null) {
						regKey.cancel();
						_selector.selectNow();
					}
				}
				blockSocket();
			}
		}
		// Returns false on timeout or when the key is not ready for selop.
		return retVal;
    }

	/**
	 * isReadReady - isReadReady with default timeout
	 * @return boolean
	 * @throws Exception 
	 */
	public boolean isReadReady() throws Exception {
		// Waits up to the select timeout, which is 20000 ms unless SetClientTimeout changed it.
		return SelectSock(SelectionKey.OP_READ, _select_timeout);
    }

	/**
	 * isReadReady - isReadReady with given timeout
	 * @return boolean
	 * @throws Exception 
	 */
	public boolean isReadReady(int timeout) throws Exception {
		return SelectSock(SelectionKey.OP_READ, timeout);
    }

	/**
	 * isReadReadynow - isReadReadynow with NO timeout
	 * @return boolean
	 * @throws Exception 
	 */
	public boolean isReadReadynow() throws Exception {
		return SelectSock(SelectionKey.OP_READ, -1);
    }

	/**
	 * isWriteReady, isWriteReady with default timeout
	 * @return boolean
	 * @throws Exception 
	 */
	public boolean isWriteReady() throws Exception {
		return SelectSock(SelectionKey.OP_WRITE, _select_timeout);
    }

	/**
	 * isWriteReady, isWriteReady with given timeout
	 * @return boolean
	 * @throws Exception 
	 */
	public boolean isWriteReady(int timeout) throws Exception {
		return SelectSock(SelectionKey.OP_WRITE, timeout);
    }

	/**
	 * isWriteReady, isWriteReady with NO timeout
	 * @return boolean
	 * @throws Exception 
	 */
	public boolean isWriteReadyNow() throws Exception {
		return SelectSock(SelectionKey.OP_WRITE, -1);
    }

	/**
	 * Read data from socket
	 * @param buf
	 * @param off
	 * @param len
	 * @return >0 on success, -ve on Error. 
	 */
	 public int RecvDataEx(byte[] buf, int off, int len){
	   int retVal = -1;
	   try {
			// readFully blocks until len bytes arrive, so the result is len or -1, never a partial
			// count. End of stream or SO_TIMEOUT gives -1.
			ipStream.readFully(buf, off, len);
	    	retVal = len;
	    } catch (IOException e) {
	    	System.out.println("Sock IO ERROR: "+e.getMessage());
	    } catch (Exception e) {
	    	System.out.println("Sock ERROR: "+e.getMessage());
	    }
	    return retVal;
	  }

	/**
	 * Method to send data, on socket
	 * @param buf
	 * @param off
	 * @param len
	 * @return int - number of bytes sent, -1 on error
	 */
	public int SendDataEx(byte[] buf, int off, int len){
		int retVal = -1;
		try {
			// Either the whole range is written or -1 is returned.
			opStream.write ( buf, off, len ) ;
			retVal = len;
		} catch (Exception e) {
			System.out.println("Sock ERROR: "+e.getMessage());
		}
		return retVal;
	}

	 /**
	  * Method to send data on socket channel
	  * @param buf
	  * @return long - number of bytes sent, -1 on error
	  */
	 public long SendDataEx(ByteBuffer buf){
		 long rv = -1; 
		 try {
			 // rem starts at the limit, so the buffer must be at position 0 when passed. The
			 // result is the bytes written, or -1.
			 long rem = buf.limit();
			 int cntSleepRetry = 0;
			 int tot=0;
			 do {
				 if ((_sockChannel.isOpen()) && (_sockChannel.isConnected())){
					 if (!_sockChannel.isConnectionPending()){
						 if (!_sockChannel.socket().isClosed()){
							 // A non-blocking channel may write 0 bytes, and the loop retries
							 // until rem reaches 0.
							 long sz = _sockChannel.write(buf);
							 if (sz < 0){
								 return  -1;
							 }
							 if (sz < rem){
								 cntSleepRetry++;
								 if (cntSleepRetry > _SLEEP_CNT_THREASHOLD){
									 TDSockConstants.SleepMS(_SLEEP_CNT_MS_SLEEP);
									 cntSleepRetry = 0;
								 }
							 }
							 rem -= sz;
							 tot = (int) (tot + sz);
						 }
						 else {
							 tot = -1;
							 break;
						 }
					 }
				 }
				 else {
					 tot = -1;
					 break;
				 }
			 }while(rem > 0);
			rv = tot;
        } catch (NotYetConnectedException nyceEx) {
        	System.out.println("Sock Write NotYetConnectedException : " + nyceEx.getMessage());
        } catch (ClosedByInterruptException cbieEx) {
        	System.out.println("Sock Write ClosedByInterruptException : " + cbieEx.getMessage());
        } catch (AsynchronousCloseException aceEx) {
        	System.out.println("Sock Write AsynchronousCloseException: " + aceEx.getMessage());
        } catch (ClosedChannelException ccEx) {
        	System.out.println("Sock Write ClosedChannelException : " + ccEx.getMessage());
        } catch (IOException ioEx) {
        	System.out.println("Sock Write IOException: " + ioEx.getMessage());
        } catch (Exception e) {
        	System.out.println("Sock Write Exception: " + e.getMessage());
        } catch (Throwable t) {
        	System.out.println("Sock Write ThrowableException : " + t.getMessage());
        }
        return rv;
	 }
	 

	 /**
	  * Method to send data on socket channel
	  * @param bb_a
	  * @return long - number of bytes sent, -1 on error
	  */
	 public long SendDataEx(ByteBuffer []bb_a){
		 long rv = -1; 
		 try {
			 int tot=0; 
			 for (int i=0; i<  bb_a.length; i++){
				 long sz = SendDataEx(bb_a[i]);
				 if (sz < 0){
					 tot = -1;
					 break;
				 }
				 tot = (int) (tot + sz);
			 }
			 rv =  tot;
			
        } catch (Exception e) {
        	System.out.println("Sock ERROR: "+e.getMessage());
        }
        return rv;
	 }

	 /**
	  * Method to recv data on socket channel
	  * @param buf
	  * @return long - number of bytes received, -1 on error
	  */
	 public long RecvDataEx(ByteBuffer buf){
		 long rv = -1; 
		 try {
			 int cntSleepRetry=0;
			 // Reads until the buffer is filled to its limit. End of stream returns -1 even if
			 // some bytes were already read.
			 long rem = buf.limit();
			 int tot=0;
			 do {
				 if (_sockChannel.isConnected()){
					 if (!_sockChannel.isConnectionPending()){
						 long sz = _sockChannel.read(buf);
						 if (sz < 0){
							 return -1;
						 }
						 if (sz < rem){
							 cntSleepRetry++;
							 if (cntSleepRetry > _SLEEP_CNT_THREASHOLD){
								 TDSockConstants.SleepMS(_SLEEP_CNT_MS_SLEEP);
								 cntSleepRetry = 0;
							 }
						 }
						 rem -= sz;
						 tot = (int) (tot + sz);
						 // Keeps the position equal to the bytes read so far. This matches read's
						 // own advance only when the buffer started at position 0.
						 buf.position(tot);
					 }
				 }
				 else {
					 return -1;
				 }
			 }while(rem > 0);
			 rv = tot;
		} catch (NotYetConnectedException nyceEx) {
			System.out.println("Sock Read NotYetConnectedException : " + nyceEx.getMessage());
		} catch (ClosedByInterruptException cbieEx) {
			System.out.println("Sock Read ClosedByInterruptException : " + cbieEx.getMessage());
		} catch (AsynchronousCloseException aceEx) {
			System.out.println("Sock Read AsynchronousCloseException: " + aceEx.getMessage());
		} catch (ClosedChannelException ccEx) {
			System.out.println("Sock Read ClosedChannelException : " + ccEx.getMessage());
		} catch (IOException ioEx) {
			System.out.println("Sock Read IOException: " + ioEx.getMessage());
		} catch (Exception e) {
			System.out.println("Sock Read Exception: " + e.getMessage());
		}
		return rv;
	 }

	 /**
	  * Method to recv data on socket channel
	  * @param buf
	  * @return long - number of bytes received, -1 on error
	  */
	 public long RecvDataEx(ByteBuffer buf[]){
		 long rv = -1; 
		 try {
			if (_sockChannel.isConnected()){
				if (!_sockChannel.isConnectionPending()){
					// A single scattering read. It may fill less than all buffers, and it returns
					// -1 at end of stream or when the channel is not connected.
					rv = _sockChannel.read(buf);
				}
			}
        } catch (Exception e) {
        	System.out.println("Sock ERROR: "+e.getMessage());
        }
        return rv;
	 }

	 /**
	  * ReadLongData() - read long data from socket
	  * @return long
	  * @throws Exception 
	  */
	 public long ReadLongData() throws Exception {
		 long retVal = 0;
		 try 
		 {
			// Reads eight big-endian bytes. End of stream throws EOFException, which is logged and
			// rethrown.
			retVal = ipStream.readLong();
		} catch (Exception e2) {
			System.out.println("Sock ERROR: "+e2.getMessage());
			throw e2;
		}
		return retVal;
	 }

	 /**
	  * WriteLongData - write long data on socket
	  * @throws Exception 
	  */
	 public void WriteLongData(long data) throws Exception {
		 try 
		 {
			 opStream.writeLong (data);
		} catch (Exception e2) {
			System.out.println("Sock ERROR: "+e2.getMessage());
			throw e2;
		}
	 }

	 /**
	  * ReadIntData() - read integer data from socket
	  * @return integer
	  * @throws Exception 
	  */
	 public int ReadIntData() throws Exception {
		 int retVal = 0;
		 try 
		 {
			// Reads four big-endian bytes. End of stream throws EOFException, which is logged and
			// rethrown.
			retVal = ipStream.readInt();
		} catch (Exception e2) {
			System.out.println("Sock ERROR: "+e2.getMessage());
			throw e2;
		}
		return retVal;
	 }

	 /**
	  * WriteIntData - write integer data on socket
	  * @return void
	  * @throws Exception 
	  */
	 public void WriteIntData(int data) throws Exception {
		 try 
		 {
			 opStream.writeInt (data);
		} catch (Exception e2) {
			System.out.println("Sock ERROR: "+e2.getMessage());
			throw e2;
		}
	 }

	 /**
	  * ReadShortData() - read short data from socket
	  * @return short
	  * @throws Exception 
	  */
	 public short ReadShortData() throws Exception {
		 short retVal = 0;
		 try 
		 {
			retVal = ipStream.readShort();
		} catch (Exception e2) {
			System.out.println("Sock ERROR: "+e2.getMessage());
			throw e2;
		}
		return retVal;
	 }

	 /**
	  * WriteShortData - write short data on socket
	  * @return void
	  * @throws Exception 
	  */
	 public void WriteShortData(short data) throws Exception {
		 try 
		 {
			 opStream.writeShort (data);
		} catch (Exception e2) {
			System.out.println("Sock ERROR: "+e2.getMessage());
			throw e2;
		}
	 }


	
}
