package com.norsarel.teradata.fnc;

/**
 * Thread running within the UDF server engine that handles requests from JVM to perform an unsandboxed task
 */
public class ControlThread extends com.pribedex.fnc.ControlThread {

	/**
	 * See {@link com.pribedex.fnc.ControlThread}.
	 * 
	 * @param sshUserId int
	 * @param controlPort int
	 * @param timeout int
	 * @param poolSize int
	 */
	public ControlThread(int sshUserId, int controlPort, int timeout, int poolSize) {
		// All four values pass unchanged to the superclass, which owns their meaning and checks.
		super(sshUserId, controlPort, timeout, poolSize);
	}
}
