package com.norsarel.teradata.fnc;

/**
 * Provides a means of writing UDF debug messages to the trace log file.
 */
public class TraceObj extends com.pribedex.fnc.TraceObj {

	/**
	 * Fixed serial version; this subclass adds no serializable state of its own.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Creates a TraceObj object with no trace flags set.
	 */
	public TraceObj() 
	{
		super();
	}

	/**
	 * Creates a TraceObj object with the specified trace flags.
	 * 
	 * @param modname
	 *            The module which you want to set the trace flags.
	 * 
	 * @param flags
	 *            The value for which the trace flags are to be set.
	 * 
	 * @throws Exception
	 *             if the trace object cannot be created.
	 */
	public TraceObj(Object modname, int flags) throws Exception {
		// Any failure to create the trace object comes from the parent constructor and propagates
		// unchanged to the caller.
		super(modname, flags);
	}

}
