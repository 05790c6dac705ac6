/*
 * Converts XML-typed UDF arguments and results between server parcel data and java.sql.SQLXML
 * values. An incoming value starts with a 4-byte UDT handle. Its locator comes either from a
 * shared-memory table (getLocatorFromMMF) or from an FNC lookup by handle (getLocatorFromHandle).
 * The value is then wrapped as a Clob-backed SQLXML or, when dataaccess is set, resolved through
 * JDBC with a locator request. Outgoing values go through put or putJdbcSQLXML, which copy the LOB
 * into the argument's existing locator and, without a shared-memory offset, bind that locator to
 * the UDT handle held in the type info.
 */
package com.pribedex.fnc.data;

import com.pribedex.fnc.AccessSharedMem;
import com.pribedex.fnc.Clob;
import com.pribedex.fnc.Encoding;
import com.pribedex.fnc.FNCcall;
import com.pribedex.fnc.JServer;
import com.pribedex.fnc.JarManager;
import com.pribedex.fnc.JdbcDbs;
import com.pribedex.fnc.LobProvider;
import com.pribedex.fnc.Parcel;
import com.pribedex.fnc.TeradataSqlException;
import com.pribedex.fnc.UDFArg_t;
import com.pribedex.fnc.UDFParmPassMem;
import com.pribedex.fnc.UDTKind;
import com.pribedex.fnc.UdfType;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.sql.SQLXML;

//       <Construct TD sql data type from Java data values received in FNC_DATA parcel that came from the server
//       and send them back>
public class TSQLXML extends Base<SQLXML> implements Serializable {

	private final static long serialVersionUID = 1L;

	/**
	 * Transient, so these two helpers are not written when the converter is serialized.
	 */
	private final transient JarManager loader;
	private final transient JdbcDbs jdbcdbsobj;
	private final UdfType udftype;
	/**
	 * Selects the JDBC path in inputOnly, inputOutput, output and returns, and the BLOB variants
	 * of the non-hybrid FNC calls.
	 */
	private final boolean dataaccess;

	/**
	 * Encoding given to the Clob that get wraps around the locator.
	 */
	private static final Encoding defEnc = Encoding.EVLUNICODE;
	/**
	 * Written into byte 1 of the type representation in getJdbcSQLXML when dataaccess is set.
	 */
	private final static int EVLBLOB = 21;

	TSQLXML(final JarManager loader, final JdbcDbs jdbcdbsobj, final UdfType udftype, final boolean dataaccess,
	        final UDFArg_t arg_t) {
		super(arg_t, TSQLXML.class);
		this.loader = loader;
		this.jdbcdbsobj = jdbcdbsobj;
		this.udftype = udftype;
		this.dataaccess = dataaccess;

		// ending up here means we're in the top level constructor and need to allocate data pointers
		arrayClass = com.pribedex.fnc.SQLXML[].class;
		// A one-slot array of the fnc SQLXML type that clean resets to DEFAULT_VALUE.
		cache = Array.newInstance(com.pribedex.fnc.SQLXML.class, 1);
		DEFAULT_VALUE = null;
	}

	/**
	 * Returns -1 for non-output-only aggregate arguments in phases 3, 4 and 5. Otherwise it scans
	 * the shared-memory table for this argument's index and returns the fourth int of the record
	 * found there. If the index is not in the table, it asks FNC for the input or result locator
	 * by the UDT handle already stored in the type info, so callers set the handle first.
	 */
	public int getLocatorFromMMF(AccessSharedMem mem) throws Exception {
		if (!getTypeInfo().isOutputOnly() && udftype == UdfType.MgcTTUDFAggr && fnc != null) {
			UDFParmPassMem udf = fnc.getUdf();
			// aggregate phases in which no locator is available
			if (udf.getPhase() == 4
			    || udf.getPhase() == 3 ||
			    udf.getPhase() == 5) {
				return -1;
			}
		}

		int found = 0;
		int udtHandleOffset = mem.GetUdtValueOffset();
		int index = getTypeInfo().getIndex();
		int loc;

		// header: three ints, the second one is the number of (index, offset) entries
		mem.Position(udtHandleOffset);
		// The first and third header ints are read only to advance the position.
		mem.GetInt();
		int udtCount = mem.GetInt();
		mem.GetInt();
		// Entries are (index, offset) pairs and the loop stops at the first match. Example: count
		// 2, entries (0,120) and (1,200), index 1 gives offset 200. A miss leaves the offset at 0,
		// which selects the FNC fallback below.
		for (int i = 0; i < udtCount; i++) {
			int currentIndex = mem.GetInt();
			udtHandleOffset = mem.GetInt();
			if (currentIndex == index) {
				found = 1;
				break;
			} else {
				found = 0;
				udtHandleOffset = 0;
			}
		}
		if (found > 0 && udtHandleOffset > 0) {
			mem.Position(udtHandleOffset);
			int length = mem.GetInt();
			// Rewinds so the copied bytes begin with the length int itself, which is the first of
			// the three ints skipped below.
			mem.Position(udtHandleOffset);
			byte[] tmp = mem.GetBytes(length);
			Parcel par = new Parcel(new ByteArrayInputStream(tmp, 0, tmp.length));
			// the locator follows three leading ints
			par.getInt();
			par.getInt();
			par.getInt();
			loc = par.getInt();
		} else {
			// Otherwise, ask FNC for the locator by the UDT handle

			int udtHandle = getTypeInfo().getudtHandle();
			// An in-out argument gets the result locator here, with no prior input-locator call.
			if (fnc != null) {
				if (getTypeInfo().isInputOnly()) {
					loc = fnc.FNC_GetXMLClob_V(udtHandle);
				} else {
					loc = fnc.FNC_GetXMLResultClob_V(udtHandle);
				}
			} else {
				if (getTypeInfo().isInputOnly()) {
					loc = new FNCcall().FNC_GetXMLClob(udtHandle);
				} else {
					loc = new FNCcall().FNC_GetXMLResultClob(udtHandle);
				}
			}
		}
		return loc;
	}

	/**
	 * Resolves and stores the locator, then sends a 93-byte request with the operation code, the
	 * locator and the 8-byte type representation. Bytes 13–92 of the buffer are passed afterwards
	 * to jdbcdbsobj to build the JDBC SQLXML. Output-only arguments skip the rest of the argument
	 * and yield null, and a failed shared-memory lookup also yields null.
	 */
	private SQLXML getJdbcSQLXML(final Parcel vli) throws IOException {
		SQLXML sqlxml = null;
		AccessSharedMem mem = new AccessSharedMem(fnc);
		int loc;

		if (mem.GetUdtValueOffset() > 0) {
			// The handle must be in kindc before the lookup, because getLocatorFromMMF falls back
			// to it.
			kindc.setudtHandle(vli.getInt());
			try {
				loc = getLocatorFromMMF(mem);
			} catch (Exception e2) {
				return sqlxml;
			}
		} else {
			loc = getLocatorFromHandle(vli, true);
		}
		kindc.setLocator(loc);
		log.debug("getJdbcSQLXML.Locator=: {}", loc);

		if (kindc.isOutputOnly()) {
			vli.in.skip(kindc.getDataSize() - 4);
			return sqlxml;
		}

		// request: op code, locator (bytes 1-4), type representation (bytes 5-12), reply from byte 13
		byte[] jdbcClobOid = new byte[93];
		jdbcClobOid[0] = Parcel.FNC_OP.FNC_JavaClientLocReq_OP.code();
		int v = loc;
		// Packs the locator big-endian. Example: 0x01020304 gives bytes 1–4 = 01 02 03 04.
		for (int i = 0; i < 4; i++) {
			jdbcClobOid[4 - i] = (byte) (0xFF & (v >> (24 - i * 8)));
		}

		byte[] evlOID = kindc.getEvlRepr();

		// if JDBC data access get the OID based on the BLOB Kind
		if (dataaccess) {
			evlOID[1] = EVLBLOB;
		}
		for (int i = 0; i < 8; i++) {
			jdbcClobOid[5 + i] = evlOID[i];
		}
		log.debug("getJdbcSQLXML.evlOID[1]=: {}", jdbcClobOid[1]);
		// The 80 bytes taken from offset 13 of this same buffer after the call are what the JDBC
		// object is built from.
		new FNCcall().wrapper_FNC_function(jdbcClobOid);

		log.debug("after FNC_function.evlOID[1]=: {}", jdbcClobOid[1]);
		byte[] outOID = new byte[80];

		for (int i = 0; i < 80; i++) {
			outOID[i] = jdbcClobOid[i + 13];
		}

		log.debug("getJdbcSQLXML.evlOID[13]= {}, getClob.outOID[0]=: {}", jdbcClobOid[13], outOID[0]);

		sqlxml = jdbcdbsobj.getJdbcSQLXML(loader, outOID);

		vli.in.skip(kindc.getDataSize() - 4);
		return sqlxml;

	}

	/**
	 * Reflectively calls the static TeraDriver.getSQLXMLLocator to get the JDBC locator bytes. It
	 * sends a 57-byte LOB-copy request that targets the locator saved on kindc during input.
	 * Without a shared-memory offset it then binds that locator to the UDT handle. Each reflection
	 * failure becomes a TeradataSqlException with code "cast".
	 */
	private void putJdbcSQLXML(SQLXML sqlxml) throws TeradataSqlException {
		AccessSharedMem mem = new AccessSharedMem(fnc);
		int udtHandleOffset = mem.GetUdtValueOffset();

		try {
			final byte[] jdbcLoc = (byte[]) loader
					.loadJdbcClass("com.pribedex.jdbc.TeraDriver", "terajdbc4.jar")
					.getDeclaredMethod("getSQLXMLLocator", Parcel.JdbcGetSQLXMLLocatorParams).invoke(null, sqlxml);

			int oldLocator = kindc.getLocator();

			log.debug("putJdbcClob.oldLocator=: {},jdbcLocator[8]= {}", oldLocator, jdbcLoc[8]);

			// request: op code, locator (bytes 1-4), JDBC locator data from byte 5
			byte[] jdbcClobOid = new byte[57];
			jdbcClobOid[0] = Parcel.FNC_OP.FNC_JavaClientLobCopy_OP.code();
			int v = oldLocator;
			for (int i = 0; i < 4; i++) {
				jdbcClobOid[4 - i] = (byte) (0xFF & (v >> (24 - i * 8)));
			}

			// Copies bytes 8–59 of the JDBC locator, so the returned array must hold at least 60
			// bytes.
			for (int i = 0; i < 52; i++) {
				jdbcClobOid[5 + i] = jdbcLoc[8 + i];
			}

			new FNCcall().wrapper_FNC_function(jdbcClobOid);

			if (udtHandleOffset == 0) {
				// If casted return value, must set new UDT Handle into FNC_STA/SetReturnUDT
				int udtHandle = kindc.getudtHandle();
				// Hybrid mode sets only the CLOB form through fnc. Otherwise dataaccess picks the
				// BLOB or CLOB setter.
				if (JServer.on_hybrid) {
					if (fnc != null) {
						fnc.FNC_SetXMLClob_V(udtHandle, oldLocator);
					}
				} else {
					if (dataaccess) { // use the parm type info to use the
						// proper Set/Get UDT function
						new FNCcall().FNC_SetXMLBlob(udtHandle, oldLocator);
					} else
						new FNCcall().FNC_SetXMLClob(udtHandle, oldLocator);
				}
			}
		} catch (ClassNotFoundException exception) {
			throw new TeradataSqlException("cast", exception.getMessage());
		} catch (NoSuchMethodException exception) {
			throw new TeradataSqlException("cast", exception.getMessage());
		} catch (IllegalAccessException exception) {
			throw new TeradataSqlException("cast", exception.getMessage());
		} catch (InvocationTargetException exception) {
			throw new TeradataSqlException("cast", exception.getMessage());
		}

		return;
	}

	/**
	 * With bVli true, reads the handle from the parcel and stores it; with false, reuses the
	 * stored handle, so vli may be null. Input-only arguments get the input locator and
	 * output-only arguments the result locator. In-out arguments first make the input-locator
	 * call, discarding its value, and return the result locator; without fnc, that first call
	 * happens only when reading from the parcel and the argument is not null.
	 */
	private int getLocatorFromHandle(final Parcel vli, boolean bVli) throws IOException {
		int loc = -1, handle = -1;

		if (bVli && udftype == UdfType.MgcTTUDFAggr && fnc != null) {
			UDFParmPassMem udf = fnc.getUdf();
			// aggregate phases in which no locator is available
			if (udf.getPhase() == 4
			    || udf.getPhase() == 3 ||
			    udf.getPhase() == 5) {
				return -1;
			}
		}

		if (bVli) {
			handle = vli.getInt();
			getTypeInfo().setudtHandle(handle);
		} else
			handle = getTypeInfo().getudtHandle();

		if (fnc != null) {
			if (getTypeInfo().isInputOnly()) {
				loc = fnc.FNC_GetXMLClob_V(handle);
			} else if (getTypeInfo().isOutputOnly()) {
				loc = fnc.FNC_GetXMLResultClob_V(handle);
			} else {
				fnc.FNC_GetXMLClob_V(handle);
				loc = fnc.FNC_GetXMLResultClob_V(handle);
			}
		} else {
			if (getTypeInfo().isInputOnly()) {
				if (dataaccess)
					loc = new FNCcall().FNC_GetXMLBlob(handle); // use the parm type info to use the
				// proper Set/Get UDT function
				else
					loc = new FNCcall().FNC_GetXMLClob(handle);
			} else if (getTypeInfo().isOutputOnly()) {
				if (dataaccess)
					loc = new FNCcall().FNC_GetXMLResultBlob(handle);
				else
					loc = new FNCcall().FNC_GetXMLResultClob(handle);
			} else {
				// for casted inout parm (udt inout) via client
				if (bVli && !getTypeInfo().isNull()) {
					if (dataaccess)
						new FNCcall().FNC_GetXMLBlob(handle); // use the parm type info to use the
					// proper Set/Get UDT function
					else
						new FNCcall().FNC_GetXMLClob(handle);
				}
				if (dataaccess)
					loc = new FNCcall().FNC_GetXMLResultBlob(handle);
				else
					loc = new FNCcall().FNC_GetXMLResultClob(handle);
			}
		}

		return loc;
	}

	/**
	 * Phase 0 reads the value. In phase -1 the non-JDBC path records the handle as both current
	 * and saved. Other cases return null without consuming the parcel, and in hybrid mode the JDBC
	 * path reads nothing.
	 */
	@Override
	public SQLXML inputOnly(final Parcel vli, final int phase) throws Exception {
		SQLXML arg = null;

		if (dataaccess) {
			if (phase == 0) {
				if (!JServer.on_hybrid) {
					arg = getJdbcSQLXML(vli);
				}
			}
		} else {
			if (phase == 0)
				arg = get(vli);
			else if (phase == -1) {
				int udtHandle = vli.getInt();
				getTypeInfo().setudtHandle(udtHandle);
				getTypeInfo().setSavedUdtHandle(udtHandle);
			}
		}
		return arg;
	}

	@Override
	public Object inputOutput(final Parcel vli, final int phase) throws Exception {
		// A one-element array is returned so output can later read the value from slot 0.
		Object[] arg = new SQLXML[1];

		if (dataaccess) {
			arg[0] = null;
			if (phase == 0 && !JServer.on_hybrid) {
				arg[0] = getJdbcSQLXML(vli);
			}
		} else {
			arg[0] = null;
			// In any other phase the argument is marked null before get still consumes it, and
			// arg[0] stays null.
			if (phase == 0)
				arg[0] = get(vli);
			else {
				// set isNull for INOUT parm
				getTypeInfo().setIsNull();
				get(vli);
			}
		}
		return arg; // for inout parm
	}

	@Override
	public void output(final Parcel vli, final Object arg, final int phase) throws Exception {
		// A null slot writes nothing but the padding.
		SQLXML[] argout = (SQLXML[]) arg;

		if (argout[0] != null) {
			if (dataaccess)
				putJdbcSQLXML(argout[0]); // use the parm type info to use the
			// proper Set/Get UDT function
			else {
				put(argout[0]);
			}
		}

		// The padding is written whether or not a value was stored.
		vli.out.write(padz);
		return; // for inout parm
	}

	@Override
	public void returns(final Parcel vli, final Object ret, final int phase) throws Exception {
		// As with output, a null result writes only the padding.
		SQLXML retout = (SQLXML) ret;

		if (retout != null) {

			if (dataaccess)
				putJdbcSQLXML(retout); // use the parm type info to use the
			// proper Set/Get UDT function
			else
				put(retout);
		}

		vli.out.write(padz);
		return;
	}

	/**
	 * Rejects non-XML UDT kinds. It reads the handle, resolves the locator and wraps it in a Clob
	 * read through LobProvider. A -1 locator returns null.
	 */
	@Override
	public SQLXML get(final Parcel vli) throws Exception {
		AccessSharedMem mem;

		if (kindc.getUDTKind() != UDTKind.XMLKind) {
			throw new TeradataSqlException("39001", "Invalid Type for SQLXML");
		}

		mem = new AccessSharedMem(fnc);
		int loc;
		if (mem.GetUdtValueOffset() > 0) {
			getTypeInfo().setudtHandle(vli.getInt());
			loc = getLocatorFromMMF(mem);
		} else {
			loc = getLocatorFromHandle(vli, true);
		}
		if (loc == -1)
			return null;

		kindc.setLocator(loc);
		SQLXML sqlxml = new com.pribedex.fnc.SQLXML(new Clob(new LobProvider(loc, fnc), defEnc), this);

		vli.in.skip(kindc.getDataSize() - 4); // skip the rest of the argument after the 4-byte udt handle
		return sqlxml;
	}

	/**
	 * Resolves the argument's locator from the stored handle without reading a parcel. It copies
	 * the new value's LOB into it when the locators differ, or when the value was not modified and
	 * the argument is not output-only. Example: old 7, new 7, unmodified in-out argument still
	 * copies. The argument must be the fnc SQLXML implementation because of the casts.
	 */
	private void put(SQLXML argout) throws Exception {
		AccessSharedMem mem;
		int newLocator = -1;

		if (kindc.getUDTKind() != UDTKind.XMLKind) {
			throw new TeradataSqlException("39001", "Invalid Type for SQLXML");
		}

		mem = new AccessSharedMem(fnc);
		int udtHandleOffset = mem.GetUdtValueOffset();

		int oldLocator;
		if (udtHandleOffset > 0) {
			oldLocator = getLocatorFromMMF(mem);
		} else {
			oldLocator = getLocatorFromHandle(null, false);
		}

		newLocator = ((com.pribedex.fnc.SQLXML) argout).Locator();

		if ((oldLocator != newLocator)
		    || (!((com.pribedex.fnc.SQLXML) argout).userModified() && !kindc.isOutputOnly())) {
			// copy clob
			if (JServer.on_hybrid) {
				if (fnc != null) {
					fnc.FNC_LobCopy_V(oldLocator, newLocator);
				}
			} else {
				// request: op code, old locator (bytes 1-4), new locator (bytes 5-8)
				byte[] jdbcClobOid = new byte[9];
				int v;
				jdbcClobOid[0] = Parcel.FNC_OP.FNC_LobCopy_OP.code();
				v = oldLocator;
				// Old locator goes big-endian into bytes 1–4 and the new one into bytes 5–8.
				for (int i = 0; i < 4; i++) {
					jdbcClobOid[4 - i] = (byte) (0xFF & (v >> (24 - i * 8)));
				}
				v = newLocator;
				for (int i = 0; i < 4; i++) {
					jdbcClobOid[8 - i] = (byte) (0xFF & (v >> (24 - i * 8)));
				}
				log.debug("putClob.oldLocator=: {},newLocator={}", oldLocator, newLocator);
				new FNCcall().wrapper_FNC_function(jdbcClobOid);
			}
		}

		// Unlike putJdbcSQLXML, the non-hybrid path here always uses the CLOB setter.
		if (udtHandleOffset == 0) {
			// If casted return value, must set new UDT Handle into FNC_STA/SetReturnUDT
			int udtHandle = kindc.getudtHandle();
			if (JServer.on_hybrid) {
				if (fnc != null) {
					fnc.FNC_SetXMLClob_V(udtHandle, oldLocator);
				}
			} else {
				new FNCcall().FNC_SetXMLClob(udtHandle, oldLocator);
			}
		}
		return;
	}

	@Override
	public void clean(Object arg) {
		// Ignores its argument and clears the converter's own cache slot.
		Array.set(arrayClass.cast(cache), 0, DEFAULT_VALUE);
	}

	@Override
	protected boolean isNullable() {
		return true;
	}

	@Override
	public String dump(Object arg) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Class<?> getJavaClass() {
		// K0 maps to a scalar class and K1/K2 to a one-element array class; anytype parameters use
		// Object instead. K4 is always Object[].
		switch (kindc.getKind()) {
			case K0:
				if (kindc.isAnytypeParam())
					return Object.class;
				else
					return SQLXML.class;
			case K1:
			case K2:
				if (kindc.isAnytypeParam())
					return Object[].class;
				else
					return SQLXML[].class;
			case K4:
				return Object[].class;
			default:
				throw new IllegalArgumentException("invalid kind: " + kindc.getKind());
		}
	}
}
