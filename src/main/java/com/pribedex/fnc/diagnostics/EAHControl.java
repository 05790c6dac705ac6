/*
 * Keeps this process's diagnostic state in static bounded maps, reached through a lazily created
 * singleton: connections, sessions with their request counters, and per-AMP request entries. Map
 * capacities come from -XX:EAH_SESSIONCNT and -XX:EAH_REQUESTCNT, read once at construction, with
 * 500 as the default. For a session, setEAHSession must run first: it creates the session and
 * records a RequestInfo under the key "requestId_appCat". addActiveRequest, decrementActiveRequest
 * and addFailedRequest then look that record up, and each uses a flag on it so that repeating a
 * call for the same key changes no counter.
 */
package com.pribedex.fnc.diagnostics;

import com.pribedex.fnc.AMPInfo;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class EAHControl 
{
	public static final byte EAHAPPCAT = (byte)8;
	
	/**
	 * The options are read before the maps are built, because SESSION_CNT and REQUEST_CNT set the
	 * LRU capacities. Building the maps first would size them with the 500 defaults.
	 */
	private EAHControl()
	{
		this.readJVMoptions();
		map_EAHConnection = new LRUHashMap<Object, EAHConnection>(SESSION_CNT);
		map_session_req = new ConcurrentHashMap<Object, HashMap<Object, RequestInfo>>();
		map_EAHSession = new LRUHashMap<Object, EAHSession>(SESSION_CNT);
		map_EAHRequest = new LRUHashMap<Object, ConcurrentHashMap<Object, EAHRequest>>(REQUEST_CNT);
	}

	/**
	 * Scans the JVM input arguments by prefix and parses the text after '='. For example,
	 * -XX:EAH_REQUESTCNT=1000 sets REQUEST_CNT to 1000. An option without '=' throws
	 * ArrayIndexOutOfBoundsException and a non-numeric value throws NumberFormatException; either
	 * escapes while the singleton is being created.
	 */
	private void readJVMoptions() {
		RuntimeMXBean runtimeMxBean = ManagementFactory.getRuntimeMXBean();
		List<String> arguments = runtimeMxBean.getInputArguments();
		if (arguments != null){
			for (String inputArgument: arguments){
				if (inputArgument.startsWith("-XX:EAH_SESSIONCNT")){
					SESSION_CNT = Integer.parseInt(inputArgument.split("=")[1]);
				}
				else if (inputArgument.startsWith("-XX:EAH_REQUESTCNT")){
					REQUEST_CNT = Integer.parseInt(inputArgument.split("=")[1]);
				}
				else if (inputArgument.startsWith("-XX:EAH_ERRORMSGLEN")){
					ERRORMSG_LEN = Integer.parseInt(inputArgument.split("=")[1]);
				}
			}
		}
	}
	
	/**
	 * The JVM initializes InstanceHolder on the first getInstance call, so the singleton is built
	 * lazily and exactly once without explicit locking.
	 */
	private static class InstanceHolder
	{
		public static final EAHControl instance = new EAHControl();
	}
	
	public static EAHControl getInstance()
	{
		return InstanceHolder.instance;
	}
	
	/**
	 * Same holder pattern: AMPInfo is asked for the node id when NodeIdHolder is first used, and
	 * every later call gets the cached value.
	 */
	private static class NodeIdHolder
	{
		public static final int NODE_ID = new AMPInfo().getNodeId();
	}
	
	public int getNodeId()
	{
		return NodeIdHolder.NODE_ID;
	}
	
	public void clearAll()
	{
		this.clearEAHConnection();
		this.clearEAHRequest();
		this.clearEAHSession();
	}

	public void setEAHConnection(Object connectionId, EAHConnection connection)
	{
		synchronized(map_EAHConnection){
			map_EAHConnection.put(connectionId, connection);
		}
		
	}
	
	/**
	 * Builds the array while the connection map's lock is held.
	 */
	public Object[] getAllEAHConnection()
	{
		synchronized(map_EAHConnection){
			return map_EAHConnection.values().toArray();
		}
	}
	
	public void clearEAHConnection()
	{
		synchronized(map_EAHConnection){
			map_EAHConnection.clear();
		}
	}
	
	/**
	 * Reads free and total heap from Runtime and derives used = total - free and percentage = used
	 * * 100.0 / total. For example, a total of 200 MB with 50 MB free gives 150 MB used and 75.0
	 * percent. The 100.0 makes the division floating point.
	 */
	public EAHMemory getEAHMemory()
	{
		EAHMemory toReturn = new EAHMemory();
		
		int nodeId = this.getNodeId();
		long freeMemory = Runtime.getRuntime().freeMemory();
		long totalMemory = Runtime.getRuntime().totalMemory();

		toReturn.set_nodeId(nodeId);
		toReturn.set_freeMemory(freeMemory);
		toReturn.set_totalMemory(totalMemory);
		toReturn.set_usedMemory(totalMemory-freeMemory);
		toReturn.set_percentageUsed((totalMemory-freeMemory)*100.0/totalMemory);
		return toReturn;
	}
	
	/**
	 * Groups per-AMP entries under the key "sessionId_requestId", so session 12 with request 3
	 * gives "12_3". Inside that group each AMP id holds one EAHRequest, so a later entry for the
	 * same AMP replaces the earlier one. The get-or-create runs under the outer map's lock so that
	 * concurrent callers share one inner map per key.
	 */
	public void setEAHRequest(EAHRequest request)
	{
		StringBuilder builder = new StringBuilder();
		builder.append(request.get_sessionId());
		builder.append("_");
		builder.append(request.get_requestId());
		String key = builder.toString();
		ConcurrentHashMap<Object, EAHRequest> eahMap = null;
		synchronized(map_EAHRequest){
			eahMap = map_EAHRequest.get(key);
			if (eahMap == null)
			{
				eahMap = new ConcurrentHashMap<Object, EAHRequest>();
				map_EAHRequest.put(key, eahMap);
			}
			eahMap.put(request.get_ampId(), request);
		}
	}
	
	public Collection<ConcurrentHashMap<Object, EAHRequest>> getAllEAHRequest()
	{
		return map_EAHRequest.values();
	}
	
	public void clearEAHRequest()
	{
		map_EAHRequest.clear();
	}

	/**
	 * Registers a request under a session and creates the session record the first time the
	 * session is seen. Request 7 seen with appCat 0 and with appCat 1 yields two records, "7_0"
	 * and "7_1". A key that is already recorded returns early and leaves the session untouched.
	 * Only appCat 1 stamps the session with this node's id.
	 */
	public void setEAHSession(long sessionId, long requestId, byte appCat)
	{
		EAHSession session = null;
		StringBuilder reqBuf = new StringBuilder();
		reqBuf.append(requestId);
		reqBuf.append("_");
		reqBuf.append(appCat);
		String reqKey = reqBuf.toString();
		
		
		
		synchronized(map_EAHSession){
			if (map_EAHSession.containsKey(sessionId) == true){
				session = map_EAHSession.get(sessionId);
			}
			else{
				session = new EAHSession();
				session.set_sessionId(sessionId);
			}
			HashMap<Object, RequestInfo> reqInfo = map_session_req.get(sessionId);
		
			EAHSession tempSession = null;
			
			if (reqInfo == null){
				reqInfo = new HashMap<Object, RequestInfo>();
				RequestInfo info = new RequestInfo();
				info.set_requestId(requestId);
				reqInfo.put(reqKey, info);
				map_session_req.put(session.get_sessionId(), reqInfo);

				if (appCat == 1)
					session.set_nodeId(getNodeId());
	
				// put returns the session it evicted, if any; that session's request bookkeeping is
				// dropped.
				tempSession = map_EAHSession.put(session.get_sessionId(), session);
				if (tempSession != null){
					map_session_req.remove(tempSession.get_sessionId());
				}
			}
			else{
				if (reqInfo.containsKey(reqKey)){
					return;
				}
				RequestInfo info = new RequestInfo();
				info.set_requestId(requestId);
				reqInfo.put(reqKey, info);
				map_session_req.put(session.get_sessionId(), reqInfo);
				
				if (appCat == 1)
					session.set_nodeId(getNodeId());
				
				tempSession = map_EAHSession.put(session.get_sessionId(), session);
				if (tempSession != null){
					map_session_req.remove(tempSession.get_sessionId());
				}
			}
		}

	}
	
	/**
	 * Counts a failure once per key. The first call sets the record's failed flag and later calls
	 * return early, so request 9 reported failed twice in session 5 adds 1. Sessions unknown to
	 * the session map are ignored; the lookup happens before the lock is taken.
	 */
	public void addFailedRequest(long sessionId, long requestId, byte appCat)
	{
		StringBuilder requestIdMapKeyBuf = new StringBuilder();
		requestIdMapKeyBuf.append(requestId);
		requestIdMapKeyBuf.append("_");
		requestIdMapKeyBuf.append(appCat);
		String requestIdMapKey = requestIdMapKeyBuf.toString();
		
		EAHSession session = map_EAHSession.get(sessionId);
		if (session == null)
			return;
			
		synchronized(map_EAHSession){		
			HashMap<Object,RequestInfo> requestIdMap = map_session_req.get(session.get_sessionId());
			
			RequestInfo info = requestIdMap.get(requestIdMapKey);
			if (info.updated_isFailed()){
				return;
			}
				
			info.set_updated_isFailed(true);
			
			requestIdMap.put(requestIdMapKey, info);
			map_session_req.put(session.get_sessionId(), requestIdMap);
			
			session.set_numFailedRequests(session.get_numFailedRequests()+1);
			
			EAHSession tempSession = map_EAHSession.put(session.get_sessionId(), session);
			if (tempSession != null){
				map_session_req.remove(tempSession.get_sessionId());
			}
			
		}
	}
	
	/**
	 * Counterpart of addActiveRequest: the finished flag lets the active count drop by one at most
	 * once per key.
	 */
	public void decrementActiveRequest(Long sessionId, Long requestId, byte appCat)
	{
		StringBuilder requestIdMapKeyBuf = new StringBuilder();
		requestIdMapKeyBuf.append(requestId);
		requestIdMapKeyBuf.append("_");
		requestIdMapKeyBuf.append(appCat);
		String requestIdMapKey = requestIdMapKeyBuf.toString();
		
		EAHSession session = map_EAHSession.get(sessionId);
		if (session == null)
			return;
			
		synchronized(map_EAHSession){
		
		HashMap<Object,RequestInfo> requestIdMap = map_session_req.get(session.get_sessionId());
		
		RequestInfo info = requestIdMap.get(requestIdMapKey);
		if (info.updated_isFinished()){
			return;
		}
		info.set_updated_isFinished(true);
		
		requestIdMap.put(requestIdMapKey, info);
		map_session_req.put(session.get_sessionId(), requestIdMap);
		int updatedActiveRequests = session.get_numActiveRequests()-1;
		session.set_numActiveRequests(updatedActiveRequests);
		
		EAHSession tempSession = map_EAHSession.put(session.get_sessionId(), session);
		if (tempSession != null){
			map_session_req.remove(tempSession.get_sessionId());
		}
		}
	}
	
	/**
	 * Raises the active count once per key. The total request count rises only when isReqRecorded
	 * allows it. For example, after setEAHSession records "7_0" and "7_1", addActiveRequest with
	 * appCat 0 adds to both counts, and then appCat 1 adds only to the active count: total 1,
	 * active 2.
	 */
	public void addActiveRequest(long sessionId, long requestId, byte appCat)
	{
		StringBuilder requestIdMapKeyBuf = new StringBuilder();
		requestIdMapKeyBuf.append(requestId);
		requestIdMapKeyBuf.append("_");
		requestIdMapKeyBuf.append(appCat);
		String requestIdMapKey = requestIdMapKeyBuf.toString();
		
		EAHSession session = map_EAHSession.get(sessionId);
		if (session == null)
			return;
			
			synchronized(map_EAHSession){
				HashMap<Object,RequestInfo> requestIdMap = map_session_req.get(session.get_sessionId());
				
				RequestInfo info = requestIdMap.get(requestIdMapKey);
				if (info.updated_isActive()){
					return;
				}
					
				info.set_updated_isActive(true);
				
				requestIdMap.put(requestIdMapKey, info);
				map_session_req.put(session.get_sessionId(), requestIdMap);
				int updatedActiveRequests = session.get_numActiveRequests()+1;
				int updatedRequests = session.get_numRequests();
				session.set_numActiveRequests(updatedActiveRequests);
				if(!isReqRecorded(requestIdMap, requestId, appCat))
					session.set_numRequests(updatedRequests+1);
				
				EAHSession tempSession = map_EAHSession.put(session.get_sessionId(), session);
				if (tempSession != null){
					map_session_req.remove(tempSession.get_sessionId());
				}
			}
	}
	
	/**
	 * Returns false for appCat 0, so that entry is always counted. For any other appCat it reports
	 * whether a "requestId_0" record exists in the session's request map.
	 */
	private boolean isReqRecorded(HashMap<Object, RequestInfo> requestIdMap, long requestId, byte appCat) {
		
		if (appCat == 0)
			return false;
		
		//check if appCat == 0 exists for id
		StringBuilder requestIdMapKeyBuf = new StringBuilder();
		requestIdMapKeyBuf.append(requestId);
		requestIdMapKeyBuf.append("_");
		requestIdMapKeyBuf.append(0);
		String requestIdMapKey = requestIdMapKeyBuf.toString();
		
		RequestInfo info = requestIdMap.get(requestIdMapKey);
		if (info == null){
			return false;
		}
		else{
			return true;
		}
		
	}

	public EAHSession getEAHSession(Long sessionId)
	{
		return map_EAHSession.get(sessionId);
	}
	
	public Collection<EAHSession> getAllEAHSession()
	{
		synchronized(map_EAHSession){
			return map_EAHSession.values();
		}
	}
	
	/**
	 * Empties each inner request map before dropping the outer map. This is done under the
	 * session-map lock, which the counter methods also take.
	 */
	public void clearEAHSession()
	{
	
		synchronized(map_EAHSession){
			map_EAHSession.clear();
			Iterator<Object> repIter = map_session_req.keySet().iterator();
			Object key;
			while (repIter.hasNext()){
				key = repIter.next();
				map_session_req.get(key).clear();
			}
			map_session_req.clear();
		}
	}

	/**
	 * The maps are static but are assigned by the private constructor, so they stay null until
	 * getInstance first runs.
	 */
	private static LRUHashMap<Object, EAHConnection> map_EAHConnection = null;
	
	/**
	 * -XX:EAH_ERRORMSGLEN=N replaces this 500 default when the singleton is built.
	 */
	public static int ERRORMSG_LEN = 500;
	/**
	 * REQUEST_CNT bounds the request map; SESSION_CNT bounds both the connection and session maps.
	 */
	private static int REQUEST_CNT = 500;
	private static int SESSION_CNT = 500;
	
	//Global map of the request info recorded for each session
	private static ConcurrentHashMap<Object, HashMap<Object, RequestInfo>> map_session_req = null;
	//Global map of the sessions by session id
	private static LRUHashMap<Object, EAHSession> map_EAHSession = null;
	//Global map which maps every session/request key to the AMPs involved in this request
	private static LRUHashMap<Object, ConcurrentHashMap<Object, EAHRequest>> map_EAHRequest = null;
}
