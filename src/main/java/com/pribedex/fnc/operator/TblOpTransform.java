/*
 * Builds the table operator application for one run, choosing its class from the input record
 * format read once in the constructor. INDICFMT1 gives a TblOp, INDICBUFFMT1 gives a TblOpBuffer,
 * and any other format gives null. Either way the application receives a Semaphore bound to the
 * given semaphore id: its yield asks the server to set the event and then waits on it, and its
 * waitForEvent only waits. A nonzero server return code from either step becomes a SemaphoreError
 * carrying that code.
 */
package com.pribedex.fnc.operator;

import com.pribedex.fnc.Application;
import com.pribedex.fnc.ApplicationFactory;
import com.pribedex.fnc.FNCSecInt;
import com.pribedex.fnc.Log;
import com.pribedex.fnc.Semaphore;
import com.pribedex.fnc.SemaphoreError;
import com.pribedex.fnc.Server;
import com.pribedex.fnc.UDFParmPassMem;
import com.pribedex.fnc.runtime.StreamFormat;
import com.pribedex.fnc.runtime.TblOpMetaData;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TblOpTransform implements ApplicationFactory {
    private static final Logger log = LoggerFactory.getLogger(TblOpTransform.class);
    /**
     * Passed unchanged to each application's constructor.
     */
    private static final boolean DUMP = false;
    private TblOpMetaData metadata; // all of local table operator info
	private StreamFormat.StreamFmt sf; 
	
	/*constructor */
    @SuppressWarnings("unchecked")
	public TblOpTransform(TblOpMetaData mdata) {
    	// The RECFMT attribute must hold a StreamFmt, otherwise the cast in this constructor
    	// throws ClassCastException before any create call.
    	metadata = mdata;
    	//get input table stream format
    	sf = (StreamFormat.StreamFmt) metadata.InputInfoData.getOutputFormat().get(StreamFormat.FormatAttribute.RECFMT);   	
    }
    
	@Override
	public Application create(Server server,
			                  UDFParmPassMem parms,
			                  FNCSecInt fncsi,
			                  byte[] semId) throws IOException
	{
		// Copied into finals so the anonymous Semaphore classes can capture them. The hex form is
		// built once here and reused by every log line, and semId must be non-null for its length
		// to be read.
		final byte[] semID = semId;
		final Server srv = server;
		final String hex = Log.toHexString(semID, semID.length);
		if(sf == StreamFormat.StreamFmt.INDICFMT1)
		{
			return new TblOp(parms,new Semaphore() {

	            @Override
				public void yield() throws SemaphoreError {
	                log.debug("call eventReqSet {} ...", hex);
	                // Order matters: the event request is set before waiting, and a failed set
	                // throws before eventWait is reached.
	                int rc = srv.eventReqSet(semID);
	                log.debug("eventReqSet rc={}", rc);
	                if (rc != 0) throw new SemaphoreError(rc);

	                log.debug("call eventWait {} ...", hex);
	                rc = srv.eventWait(semID);
	                log.debug("eventWait rc={}", rc);
	                if (rc != 0) throw new SemaphoreError(rc);
	            }

	            @Override
				public void waitForEvent() throws SemaphoreError {
	                log.debug("call eventWait {} ...", hex);
	                int rc = srv.eventWait(semID);
	                log.debug("eventWait rc={}", rc);
	                if (rc != 0) throw new SemaphoreError(rc);
	            }

	        }, DUMP,metadata); 
		} else if (sf == StreamFormat.StreamFmt.INDICBUFFMT1)
		{
			return new TblOpBuffer(parms,new Semaphore() {

	            @Override
				public void yield() throws SemaphoreError {
	                log.debug("call eventReqSet {} ...", hex);
	                int rc = srv.eventReqSet(semID);
	                log.debug("eventReqSet rc={}", rc);
	                if (rc != 0) throw new SemaphoreError(rc);

	                log.debug("call eventWait {} ...", hex);
	                rc = srv.eventWait(semID);
	                log.debug("eventWait rc={}", rc);
	                if (rc != 0) throw new SemaphoreError(rc);
	            }

	            @Override
				public void waitForEvent() throws SemaphoreError {
	                log.debug("call eventWait {} ...", hex);
	                int rc = srv.eventWait(semID);
	                log.debug("eventWait rc={}", rc);
	                if (rc != 0) throw new SemaphoreError(rc);
	            }

	        }, DUMP,metadata); 
			
		}
		else 
		return null;
	}


}
