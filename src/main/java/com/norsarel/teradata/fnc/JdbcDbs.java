package com.norsarel.teradata.fnc;

public class JdbcDbs extends com.pribedex.fnc.JdbcDbs {

	/**
	 * See {@link com.pribedex.fnc.JdbcDbs}.
	 * 
	 * @param loader
	 *            Loader
	 * @param octetCount
	 *            int
	 * @param nullOrDeferredResult
	 *            boolean
	 */
	public JdbcDbs(Loader loader, int octetCount, boolean nullOrDeferredResult)
			throws Throwable, ClassNotFoundException, NoSuchMethodException,
			IllegalAccessException {
		// All checked exceptions declared here come from the superclass constructor and pass
		// through unchanged.
		super(loader, octetCount, nullOrDeferredResult);
	}
}
