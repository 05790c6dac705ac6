package com.pribedex.fnc;

import java.nio.MappedByteBuffer;

/**
 * Native services for the executor: events, IPC dialogs, shared-memory buffers, control file names
 * and server thread priority.
 */
public interface Server {
	/**
	 * Interface to eventRequestSet in C
	 *
	 * @param event_name byte array of ipc_name
	 * @return Returns
	 * ErrorReturn - event could not be created
	 * <0 - error
	 * >=0 and <MIN_USER_EVENTS - oops , event already in use
	 * >=MIN_USER_EVENTS - an index to event
	 */
	int eventReqSet(byte[] event_name);

	/**
	 * Wait until event is available
	 *
	 * @param ecs_uevent unique event ecs name
	 *
	 * @return Returns:
	 * ErrorReturn => error
	 * == 0 => ok
	 */
	int eventWait(byte[] ecs_uevent);


	/**
	 * Interface to controlFileName to return the control file name on executor side.
	 *
	 * @param index     ecs_num : the non-negative executor number
	 *                  or ecs_id : client application session number or request number
	 *
	 * @return The full path name of the control file.
	 */
	String controlFileName(int index);

	/**
	 *
	 * Close the dialog established with this connection, and free related resources
	 *
	 * @param ecs_name ecs_name of the dialog to be removed
	 */

	void delIPC(byte[] ecs_name);

	/**
	 *
	 * Get the process id
	 * @return return the pid
	 */
	int getProcID();
		
	/**
	 *
	 * Set the process id
	 * 
	 * @param pid process id 
	 */
    void setProcID(int pid);
    
	/**
	 * Open a channel to talk with a remote executor
	 *
	 * @param prefix the prefix of directory
	 *			   If prefix is null, assign the default ecs_name "local_ecs"
	 * @param ecs_name status control string
	 * @return Returns the @a pointer to ipc_dialoge if it is succeed
	 * ErrorReturn if it fails
	 */
	byte[] openIPC(byte[] prefix, String ecs_name);

	/**
	   insctlcount to increase the local ctltag records count
	 */
	void insctlcount();
	
	//get the server if succ start up
	boolean startupServerDone();
	
	/* Get the buffer that is alloceted in shared memory of the ECSServer
	 *
	 * @param uname unique name of the buffer
	 * @param buf_len length of the buffer to be created
	 * 
	 * @return MappedByteBuffer buffer created
	 */
	MappedByteBuffer createSharedBuffer(String uname, int buf_len);

	/*
	 * Get the buffer address of the buffer alloceted from ECSServer
	 *
	 * @param buff The buff from which address is retrieved
	 *
	 * @return the address in long type
	 */
	long getBufferAddress(MappedByteBuffer buff);

	/*
	 * Remove The mapped buffer  at the startAddr.
	 *
	 * @param startAddr start address of mapped buffer
	 * @param buff_size size of mapped buffer
	 */
	void removeSharedBuffer(long startAddr, long buff_size);

	/**
	 * Return a unique file name based on caller's execution process id
	 *
	 * @return unique file name
	 */
	String execFileName(int ecs_value, int kexec_num);

    /*  @param new_priority - priority to be set
     *  @return the previous priority value
     */
    int setServerThreadPriority(int new_priority);

    /**
     *  @param new_priority - priority to be set
     *  @param work_id id of work (Tno or Sessno)
     *  @return the previous priority value
     */
    int setServerThreadPriorityWorkId(int new_priority, sysworkid_t work_id);

	/**
	 *
	 * Wait for an event with a timeout
	 *
	 * @param ecs_uevent name of the event to wait for
	 *
	 * @param status status to be set to UDF specific values
	 *				 eventWaitTimeout will set the proper values in the UDFCommunication class
	 *				 and class UDFArgument construct can look at these values to populate them
	 *				 to respective fields
	 * @return Returns:
	 * 				InterruptedException to notify shutdown
	 * 				InterruptedIOException to notify timeout
	 *					ErrorReturn => error
	 * 					== 0 => ok
	 */
	int eventWaitTimeout(byte[] ecs_uevent, UDFStatus status)throws Exception;
}
