/*
 * Re-exposes the base JXSPExecution under this package through a subclass whose constructor hands
 * every argument unchanged to its superclass, adding no behavior.
 */
package com.norsarel.teradata.fnc;

import com.pribedex.fnc.Cache;
import com.pribedex.fnc.FNCSecInt;
import com.pribedex.fnc.JarManager;
import com.pribedex.fnc.Request;
import com.pribedex.fnc.Server;
import com.pribedex.fnc.UDFParmPassMem;
import com.pribedex.fnc.runtime.TblOpMetaData;

public class JXSPExecution extends com.pribedex.fnc.JXSPExecution {

	/**
	 * Being protected, only classes in this package or subclasses can construct it.
	 */
	protected JXSPExecution(Request request, JarManager loader, Cache cache, UDFParmPassMem fnc, TblOpMetaData data, Server server, byte[] SemID, FNCSecInt SecInt) {
		super(request, loader, cache, fnc, data, server, SemID, SecInt);
	}
}
