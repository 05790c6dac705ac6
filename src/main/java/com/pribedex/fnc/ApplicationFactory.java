/*
 * Builds an Application from a server, UDF memory, interface and code bytes, and may throw
 * IOException.
 */
package com.pribedex.fnc;

import java.io.IOException;

public interface ApplicationFactory
{
	public Application create(Server server, UDFParmPassMem udf, FNCSecInt fns, byte code[])
			throws IOException;
}
