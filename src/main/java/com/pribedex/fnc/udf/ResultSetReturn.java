/*
 * Runs a routine as a table operator. setupapplication stores server, fnc, semID and TblOpData,
 * and invoke builds a fresh application from them through TblOpTransform and runs it inside a
 * ServerSession, so setupapplication must be called before the first invoke. Results are written
 * from retobj, whose nullness picks the indicator byte, and from a descriptor built from the last
 * argument type.
 */
package com.pribedex.fnc.udf;

import com.pribedex.fnc.Application;
import com.pribedex.fnc.FNCSecInt;
import com.pribedex.fnc.JarManager;
import com.pribedex.fnc.Parcel;
import com.pribedex.fnc.Server;
import com.pribedex.fnc.TeradataSqlException;
import com.pribedex.fnc.UDFArg_t;
import com.pribedex.fnc.UDFParmPassMem;
import com.pribedex.fnc.UdfType;
import com.pribedex.fnc.data.DataType;
import com.pribedex.fnc.data.TypeFactory;
import com.pribedex.fnc.operator.ServerSession;
import com.pribedex.fnc.operator.TblOpTransform;
import com.pribedex.fnc.runtime.TblOpMetaData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for routines that run as a table operator application.
 */

abstract class ResultSetReturn extends Base {
	private final static Logger log = LoggerFactory
			.getLogger(SingleReturn.class);
	Object retobj;
	private final DataType descriptor;
	UDFParmPassMem udf;
	Server server;
	FNCSecInt fnc;
    byte[] semID;
    TblOpMetaData TblOpData;
    private Application application;
    
	ResultSetReturn(UDFArg_t[] types, UDFParmPassMem udf, JarManager jar, UdfType type) {
		// The table-operator UDF type gets no descriptor; every other type builds one from the
		// last argument.
		if(type != UdfType.MgcTTUDFTblOp) {
			descriptor = TypeFactory.createDescriptor(types[types.length - 1], jar, null, type, false, 0);
		} else {
			descriptor = null;
		}
		this.udf = udf;
	}
	
	public void setupapplication(Server server, FNCSecInt fnc, byte[] semID, TblOpMetaData TblOpData) {
		this.semID = semID;
		this.TblOpData = TblOpData;
		this.server = server;
		this.fnc = fnc;
	}

	@Override
	public void invoke(Method mthd, final Object udf, Object[] parms)
			throws InvocationTargetException, IllegalAccessException, IOException 
			{
		TblOpTransform tranform = new TblOpTransform(TblOpData);
		// this.udf is the parameter-passing memory from the constructor, while the udf argument is
		// the target object handed to the session.
		application = tranform.create(server, this.udf, fnc, semID);      
		ServerSession session = new ServerSession(fnc, TblOpData, mthd, udf, parms);
		application.execute(session);
		// The field is cleared after a normal return; the next call builds a new application.
		application = null;
	}

	@Override
	public byte[] writeNullIndicatorAndException(Parcel rw,
			TeradataSqlException e, DataType[] types, Object[] values, int col)
			throws IOException, TeradataSqlException {
		rw.out.write(retobj == null ? DataType.NULL_RESULT
				: DataType.NOT_NULL_RESULT);
		return checkException(rw, e);
	}

	@Override
	public Parcel writeOutputValues(DataType[] types) throws SQLException,
			Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		Parcel res = new Parcel(bos);
		descriptor.returns(res, retobj, 0);
		return res;
	}

	private byte[] checkException(Parcel rw, TeradataSqlException e)
			throws IOException, TeradataSqlException {
		if (e != null) {
			log.debug("SQLState,ErrMsg.{},{}", e.getSQLState(), e.ErrMsg);
			// Same layout as the multiple-return path: the SQLState is padded to 8 bytes using
			// putStr's return value, then the message follows.
			rw.padding(8 - rw.putStr(e.getSQLState(), 1, 5));
			rw.putErrStr(e.ErrMsg);
		}
		return rw.out.toByteArray();
	}
}
