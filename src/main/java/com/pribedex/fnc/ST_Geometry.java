package com.pribedex.fnc;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.sql.SQLException;

/**
 * Wraps a geometry value handed to or returned from a UDF or XSP; every accessor delegates to the
 * provider and first checks that the provider exists and allows the direction of access.
 */
public class ST_Geometry implements Serializable  {
	protected static final String ERRORMSG_NULL         = "Java ST_Geometry: Null reference expection";
	protected static final String ERRORMSG_INPUTONLY   = "Java ST_Geometry: an output parameter is calling a function for input only parameter";
	protected static final String ERRORMSG_OUPUTONLY   = "Java ST_Geometry: an input/inoutput parameter is calling a function for output only parameter";
	protected static final String ERRORMSG_OUTPUTONXSP = "Java ST_GeometryProvider: getUDFOutputGeometry cannot be called from an XSP";
	protected static final String EXPSTATE = "TS000";
	protected static final int    ERRUDFJAVAGEOM = 9747;
	private static final long serialVersionUID = 1L;

	/**
	 * Null when built without a provider; every accessor except cleanup turns that into an
	 * SQLException rather than a NullPointerException.
	 */
	protected ST_GeometryProvider provider = null;
	
	protected ST_Geometry(ST_GeometryProvider provider){
		this.provider = provider;
	}
	
	/**
	 * Custom object serialization to serialize data using application protocol.
	 * 
	 * @param out Serialization Stream where the data is to be written
	 * @throws IOException Exception in case of error in writing data
	 */
	private void writeObject(ObjectOutputStream out) throws IOException
	{
		// Only the provider field is written, so the provider must itself be serializable for the
		// object to round-trip.
		out.defaultWriteObject();
	}
	
	/**
	 * Custom object de-serialization to deserialize data using application protocol.
	 * 
	 * @param in DeSerialization Stream where the data is read
	 * @throws IOException Exception in case of error in reading data
	 * @throws ClassNotFoundException 
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
	}

	/**
	 * get SRID of ST_Geometry object
	 * @return int SRID of ST_Geometry object
	 * @throws SQLException
	 */
	public int getSRID() throws SQLException {
		if(provider == null) throw new SQLException(ERRORMSG_NULL, EXPSTATE, ERRUDFJAVAGEOM);
		// A value that is output-only or a return value has nothing to read yet, so all getters
		// reject it here before reaching the provider.
		if(provider.isOutputOnly()) throw new SQLException(ERRORMSG_INPUTONLY, EXPSTATE, ERRUDFJAVAGEOM);
		return provider.getSRID();
	}
	
	/**
	 * Get WKB data of ST_Geometry object
	 * @return InputStream inputstream of WKB data 
	 * @throws SQLException 
	 */
	public InputStream getWKB() throws SQLException {
		if(provider == null) throw new SQLException(ERRORMSG_NULL, EXPSTATE, ERRUDFJAVAGEOM);
		if(provider.isOutputOnly()) throw new SQLException(ERRORMSG_INPUTONLY, EXPSTATE, ERRUDFJAVAGEOM);
		return provider.getWKB();
	}
	
	/**
	 * Get WKT data of ST_Geometry object
	 * @return InputStream inputstream of WKT data 
	 * @throws SQLException 
	 */
	public InputStream getWKT() throws SQLException {
		if(provider == null) throw new SQLException(ERRORMSG_NULL, EXPSTATE, ERRUDFJAVAGEOM);
		if(provider.isOutputOnly()) throw new SQLException(ERRORMSG_INPUTONLY, EXPSTATE, ERRUDFJAVAGEOM);
		return provider.getWKT();
	}

	/**
	 * get WKBSize of ST_Geometry object
	 * @return long WKBSize of ST_Geometry object
	 * @throws SQLException
	 */
	public long getWKBSize() throws SQLException {
		if(provider == null) throw new SQLException(ERRORMSG_NULL, EXPSTATE, ERRUDFJAVAGEOM);
		if(provider.isOutputOnly()) throw new SQLException(ERRORMSG_INPUTONLY, EXPSTATE, ERRUDFJAVAGEOM);
		return provider.getWKBSize();
	}
	
	/**
	 * get WKTSize of ST_Geometry object
	 * @return long WKTSize of ST_Geometry object
	 * @throws SQLException
	 */
	public long getWKTSize() throws SQLException {
		if(provider == null) throw new SQLException(ERRORMSG_NULL, EXPSTATE, ERRUDFJAVAGEOM);
		if(provider.isOutputOnly()) throw new SQLException(ERRORMSG_INPUTONLY, EXPSTATE, ERRUDFJAVAGEOM);
		return provider.getWKTSize();
	}
	
	/**
	 * Call to initialize the geometry to be returned
	 * @return ST_Geometry for output
	 * @throws SQLException
	 */
	public static ST_Geometry getUDFOutputGeometry() throws SQLException, IOException{
		FNCSecInt fnc = null;
		// Off the hybrid server no per-thread security interface exists, so shared memory is
		// accessed with a null one.
		fnc = JServer.on_hybrid ? ServerThread.getThreadFNCSecInt() : null;
		AccessSharedMem access_mem = new AccessSharedMem(fnc);
		UdfType type = access_mem.GetUdfType();
		byte phase = access_mem.GetUdfPhase();
		// aggregate UDFs may only produce output in phase 4
		if (type == UdfType.MgcTTUDF || type == UdfType.MgcTTUDFTblContract || (type == UdfType.MgcTTUDFAggr && phase == 4)){      
			return ST_GeometryProvider.getUDFOutputGeometry();
		}
	
		throw new SQLException(ERRORMSG_OUTPUTONXSP, EXPSTATE, ERRUDFJAVAGEOM);
	} 
	
	/**
	 * Call to initialize the inout geometry of an XSP
	 * @return ST_Geometry for input/output parameter
	 * @throws SQLException
	 */
	public static ST_Geometry getXSPInoutGeometryForNull(int udt_index) throws SQLException, IOException{
		FNCSecInt fnc = null;
		fnc = JServer.on_hybrid ? ServerThread.getThreadFNCSecInt() : null;
		AccessSharedMem access_mem = new AccessSharedMem(fnc);
		if(access_mem.GetUdfType() != UdfType.MgcTTExtSP)
			throw new SQLException(ERRORMSG_NULL, EXPSTATE, ERRUDFJAVAGEOM);
		
		return ST_GeometryProvider.getJXSPInoutGeometry(udt_index);
	}
	
	/**
	 * Set the SRID
	 * @param srid SRID
	 * @throws SQLException
	 */
	public void setSRID(int srid) throws SQLException {
		if(provider == null) throw new SQLException(ERRORMSG_NULL, EXPSTATE, ERRUDFJAVAGEOM);
		// Setters are refused only for input-only parameters; an in/out parameter may still be
		// written.
		if(provider.isInputOnly()) throw new SQLException(ERRORMSG_INPUTONLY, EXPSTATE, ERRUDFJAVAGEOM);
		provider.setSRID(srid);
	}

	/**
	 * setWKB return the buffer to save WKB
	 * @return buffer to save WKB
	 * @throws SQLException
	 */
	public OutputStream setWKB() throws SQLException {
		if(provider == null) throw new SQLException(ERRORMSG_NULL, EXPSTATE, ERRUDFJAVAGEOM);
		if(provider.isInputOnly()) throw new SQLException(ERRORMSG_INPUTONLY, EXPSTATE, ERRUDFJAVAGEOM);
		return provider.setWKB();
	}
	
	/**
	 * setWKT return the buffer to save WKT
	 * @return buffer to save WKT
	 * @throws SQLException
	 */
	public OutputStream setWKT() throws SQLException {
		if(provider == null) throw new SQLException(ERRORMSG_NULL, EXPSTATE, ERRUDFJAVAGEOM);
		if(provider.isInputOnly()) throw new SQLException(ERRORMSG_INPUTONLY, EXPSTATE, ERRUDFJAVAGEOM);
		return provider.setWKT();
	}
	
	/**
	 * Write the output geometry through the provider
	 * @throws TeradataSqlException
	 * @throws SQLException
	 */
	public void processOutputSTGeom() throws TeradataSqlException, SQLException {
		if(provider == null) throw new TeradataSqlException(ERRORMSG_NULL, EXPSTATE+ERRUDFJAVAGEOM);
		provider.processOutputSTGeom(this);
	}

	/**
	 * Get ST_GeometryProvider of ST_Geometry class
	 * @return ST_GeometryProvider 
	 */
	public ST_GeometryProvider getProvider() {
		return provider;
	}

	/**
	 * Throws NullPointerException when there is no provider, because this method has no null
	 * check.
	 */
	public void cleanup() {
		provider.cleanup();
	}
}
