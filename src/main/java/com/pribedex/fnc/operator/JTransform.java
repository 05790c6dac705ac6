/*
 * Builds the MTS application for a table-operator call, giving it a Semaphore backed by the
 * server's event calls on semID. yield first requests the event set and then waits, while
 * waitForEvent only waits; any nonzero return code from the server becomes a SemaphoreError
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

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JTransform implements ApplicationFactory {

	private static final Logger log = LoggerFactory.getLogger(JTransform.class);

	private static final boolean DUMP = false;
	
	@Override
	public Application create(final Server server, final UDFParmPassMem parm, FNCSecInt tablefnc, byte[] semID) throws IOException {
		// The hex form of semID is computed once and reused in every debug message of both
		// semaphore methods.
		final String hex = Log.toHexString(semID, semID.length);
		return new MTS(parm, new Semaphore() {

			@Override
			public void yield() throws SemaphoreError {

				log.debug("call eventReqSet {} ...", hex);
				int eventReqSet = server.eventReqSet(semID);
				log.debug("eventReqSet rc={}", eventReqSet);
				// A nonzero eventReqSet stops yield before the wait, so eventWait is never called
				// after a rejected request.
				if ( eventReqSet != 0 ) {
					throw new SemaphoreError( eventReqSet );
				}


				log.debug("call eventWait {} ...", hex);
				int eventWait = server.eventWait(semID);
				log.debug("eventWait rc={}", eventWait);

				if ( eventWait != 0 ) {
					throw new SemaphoreError( eventWait );
				}
			}

			@Override
			public void waitForEvent() throws SemaphoreError {

				log.debug("call eventWait {} ...", hex);
				int eventWait = server.eventWait(semID);
				log.debug("eventWait rc={}", eventWait);

				if ( eventWait != 0 ) {
					throw new SemaphoreError( eventWait );
				}
			}
		}, false);
	}

}
