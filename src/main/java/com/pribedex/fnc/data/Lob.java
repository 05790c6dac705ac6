/*
 * Base for large-object argument types: holds the jar loader, JDBC object, data-access flag,
 * factory and UDF type, each fixed at construction, plus shared size and file-name constants.
 */
package com.pribedex.fnc.data;

import com.pribedex.fnc.JarManager;
import com.pribedex.fnc.JdbcDbs;
import com.pribedex.fnc.LobFactory;
import com.pribedex.fnc.UDFArg_t;
import com.pribedex.fnc.UdfType;

public abstract class Lob extends Base{

	protected final JarManager						loader;
	
	protected final JdbcDbs							jdbcdbsobj;

	protected final boolean							dataaccess;

	protected final UdfType							udftype;

	protected final LobFactory			lobFactory;

	public final static int sizeofJdbcOID			= 80;

	public final static int sizeofRepr				= 8;

	public final static int sizeofInt				= 4;

	public final static String DriverFile			= "terajdbc4.jar";

	public final static int sizeofHLAOID			= 52;

	public Lob(final UDFArg_t kind, final boolean dataaccess, final JdbcDbs jdbcdbsobj, final JarManager loader,
			final LobFactory lobFactory, final UdfType udftype) {
		// Passing Lob.class rather than the concrete subclass gives every Lob subtype the same
		// logger; Base also sizes its padding buffers from kind here.
		super(kind, Lob.class);
		this.dataaccess = dataaccess;
		this.jdbcdbsobj = jdbcdbsobj;
		this.loader = loader;
		this.lobFactory = lobFactory;
		this.udftype = udftype;
	}

}
