package com.norsarel.teradata.fnc;

/**
 * This class runs on the server in a thread that executes UDFs which run in an unsandboxed environment.
 */
public class ServerThread extends com.pribedex.fnc.ServerThread {

	/**
	 * See {@link com.pribedex.fnc.ServerThread}.
	 * 
	 * @param controlThread ControlThread
	 * @param port int
	 * @param index int
	 * @param count int
	 */
	public ServerThread(ControlThread controlThread, int port, int index, int count) {
		// The superclass handles the control thread, port, index and count, and no checks are
		// added here.
		super(controlThread, port, index, count);
	}
}
