/*
 * Holds the column names that the diagnostic row classes use both in getColumns and as the keys
 * their get(String) lookups match case-insensitively. Changing a value therefore changes the
 * column label and the lookup key together. It also holds a few numeric and option-name settings.
 */
package com.pribedex.fnc.diagnostics;

public class Constants 
{
	public static final String NODE_ID = "NodeId";
	public static final String SESSION_ID = "SessionId";
	public static final String REQUEST_ID = "RequestId";
	public static final String TXN_ID = "TransactionId";
	public static final String START_TIME = "StartTime";
	public static final String END_TIME = "EndTime";
	public static final String READ_TRNSFR_RT = "ReadTransferRate";
	public static final String WRITE_TRNSFR_RT = "WriteTransferRate";
	public static final String ERROR = "Error";
	public static final String STACK_TRACE = "StackTrace";
	
	//EAHMemory constants
	public static final String TOTAL_MEMORY = "TotalMemory";
	public static final String MAX_MEMORY = "MaxMemory";
	public static final String USED_MEMORY = "UsedMemory";
	public static final String FREE_MEMORY = "FreeMemory";
	public static final String PERCENT_USED_MEMORY = "PercentageUsed";

	//EAHSession constants
	public static final String NO_REQUESTS = "NumberOfRequests";
	public static final String NO_ACTIVE_REQUESTS = "NumberOfActiveRequests";
	public static final String NO_FAILED_REQUESTS = "NumberOfFailedRequests";
	
	//EAHConnection constants
	public static final String CONN_NM = "ConnectionName";
	public static final String HOST_NM = "HostName";
	public static final String CREATION_TIME = "CreationTime";
	public static final String CURRENT_USER = "CurrentUser";
	public static final String IN_USE = "InUse";
	
	//EAHRequest constants
	public static final String QUERY_ID = "QueryId";
	/**
	 * Display length that ColumnProperty gives a VARCHAR_DT column when the caller passes no
	 * length.
	 */
	public static final int DEFAULT_VARCHAR = 30;
	
	//EAHExecInfo
	public static final String AMP_ID = "AMPId";
	
	/**
	 * Same text as the option names that EAHControl scans for. EAHControl matches its own
	 * "-XX:"-prefixed literals, not these fields.
	 */
	public static final String EAH_SESSIONCNT ="EAH_SESSIONCNT";
	public static final String EAH_REQUESTCNT ="EAH_REQUESTCNT";
	public static final String EAH_ERRORMSGLEN = "EAH_ERRORMSGLEN";
	
	public static final String FAILURE_PERCENTAGE = "FailurePercentage";
	public static final String PHASE = "Phase";
}
