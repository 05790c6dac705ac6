/*
 * Factory the server calls to create the data-move application. create wraps the given parameter
 * memory in a DMMts together with a Semaphore whose two wait methods go through the server's event
 * calls on semID, with the DUMP flag passed as true.
 */
package com.pribedex.datamove;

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

/**
 * Provides Import/Export API implementation to inject data from the file system
 * into the Teradata Database in parallel and extract data, from the database
 * into the file system in parallel.
 */

public class ParallelDataMove implements ApplicationFactory {
    
    private static final Logger log = LoggerFactory.getLogger(ParallelDataMove.class);
    final private static boolean DUMP = true;

	@Override
	public Application create(final Server server, final UDFParmPassMem mem, final FNCSecInt ref,
			final byte[] semID) throws IOException {
		// The hex form of semID is computed once and used only in debug log lines.
		final String hex = Log.toHexString(semID, semID.length);

		// yield first registers an event request and then waits; a nonzero return code from either
		// call becomes a SemaphoreError carrying that code.
		return new DMMts(mem, new Semaphore() {
			@Override
			public void yield() throws SemaphoreError {
				log.debug("call eventReqSet {} ...", hex);
				int rc = server.eventReqSet(semID);
				log.debug("eventReqSet rc={}", rc);
				if (rc != 0)
					throw new SemaphoreError(rc);
				log.debug("call eventWait {} ...", hex);
				rc = server.eventWait(semID);
				log.debug("eventWait rc={}", rc);
				if (rc != 0)
					throw new SemaphoreError(rc);
			}

			// Only waits, without calling eventReqSet first; a nonzero code becomes a
			// SemaphoreError.
			@Override
			public void waitForEvent() throws SemaphoreError {
				log.debug("call eventWait {} ...", hex);
				final int rc = server.eventWait(semID);
				log.debug("eventWait rc={}", rc);
				if (rc != 0)
					throw new SemaphoreError(rc);
			}

		}, DUMP);
	}

}
