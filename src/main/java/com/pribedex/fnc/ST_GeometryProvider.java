package com.pribedex.fnc;

import com.pribedex.fnc.data.TST_Geometry;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;

/**
 * Owns one geometry handle and lets it be read or written exactly once, as either WKB or WKT; the
 * first of getWKB, getWKT, setWKB or setWKT fixes the mode, and any later mode call fails.
 */
public class ST_GeometryProvider implements Serializable{
	public static enum DataMode{
		UNINIALIZEDMode,
		WKB,
		WKT
	}
	private static final byte DEFAULTCLOBCHARSET = 0x01;			// default charset is LATIN
	private static final int SIZE_LIMITATION_FOR_LOB = 1024;
	private static final String WKT_CHARSET = "ISO-8859-1";

	protected static final String ERRORMSG_DATAMODE     = "Java ST_GeometryProvider: UDF code can not reset data mode (WKT or WKB)";
	protected static final String ERRORMSG_SRIDNODATAMODE = "Java ST_GeometryProvider: Calling getSRID without calling getWKB or getWKT";
	protected static final String ERRORMSG_CHARSET      = "Java ST_GeometryProvider: ST_Geometry object uses only LATIN character set";
	protected static final String ERRORMSG_OUTPUT       = "Java ST_GeometryProvider: The setting of the output ST_Geomestry is incorrect";
	protected static final String ERRORMSG_OUTPUTONXSP  = "Java ST_GeometryProvider: XSP is not allowed to create output values";
	private static final long serialVersionUID = 1L;
	
	private int geoHandle = -1;
	/**
	 * Integer.MIN_VALUE marks "SRID not yet known"; getSRID fetches it lazily and
	 * processOutputSTGeom refuses output while it is still unset.
	 */
	private int srid = Integer.MIN_VALUE;
	private Object geomValue;
	private long maxLength;
	private int numLobs;
	private boolean isReturn;
	private byte charSet;
	private UDFArg_t kind_c;


	private DataMode WktOrWkbMode = DataMode.UNINIALIZEDMode;
	private boolean isNewCreated = false;
	private byte[] dataStreamBuffer;
	private transient ByteArrayOutputStream dataStream;
	private transient FNCSecInt fnc;
	
	/**
	 * Wraps an existing argument; the character set and direction come from kind_c, and
	 * isNewCreated decides whether writes go to a local buffer or straight to the result LOB.
	 */
	public ST_GeometryProvider(int handle, long maxLength, int numLobs, UDFArg_t kind_c, boolean isNewCreated){
		this.geoHandle = handle;
		this.maxLength = maxLength;
		this.numLobs = numLobs;
		this.charSet =  (byte)kind_c.getCharSet();
		this.kind_c = kind_c;
		this.isReturn = false;		
		this.isNewCreated = isNewCreated;
		fnc = JServer.on_hybrid ? ServerThread.getThreadFNCSecInt() : null;
	}
	
	/**
	 * Used for return values and XSP in/out values: always a new LATIN-charset value written
	 * through a local buffer, and isReturn makes it output-only. kind_c stays null here, so
	 * isOutputOnly short-circuits on isReturn before reaching it.
	 */
	public ST_GeometryProvider(int handle){
		this.geoHandle = handle;
		this.maxLength = SIZE_LIMITATION_FOR_LOB;
		this.numLobs = 0;
		this.charSet = DEFAULTCLOBCHARSET;
		this.isReturn = true;
		this.isNewCreated = true;	
		fnc = JServer.on_hybrid ? ServerThread.getThreadFNCSecInt() : null;
	}
	
     protected FNCSecInt getFNC(){
    	 return fnc;
     }
	/**
	 * Custom object serialization to serialize data using application protocol.
	 * 
	 * @param out Serialization Stream where the data is to be written
	 * @throws IOException Exception in case of error in writing data
	 */
	private void writeObject(ObjectOutputStream out) throws IOException
	{
        // dataStream is transient, so its bytes are copied into the serializable array first; when
        // no memory buffer was created, the array stays null.
        this.dataStreamBuffer = dataStream == null ? null : dataStream.toByteArray();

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
		  // Rebuilds the transient buffer from the saved bytes and takes fresh security interface
		  // state from the current thread, since neither is serialized.
		  if(dataStreamBuffer != null){
			  dataStream =  new ByteArrayOutputStream(SIZE_LIMITATION_FOR_LOB);
			  dataStream.write(dataStreamBuffer);
		  }
		  fnc = JServer.on_hybrid ? ServerThread.getThreadFNCSecInt() : null;
	}

	/**
	 * Get Size of WKT in corresponding data field
	 * @return long WKT Size
	 * @throws SQLException
	 */
	public long getWKTSize() throws SQLException {
		if(WktOrWkbMode != DataMode.WKT) throw new SQLException(ERRORMSG_DATAMODE, ST_Geometry.EXPSTATE, ST_Geometry.ERRUDFJAVAGEOM);
		// Valid only after getWKT or setWKT has fixed the mode to WKT.
		return fnc == null ? new FNCcall().FNC_GeomGetWKTSize(geoHandle)
							: fnc.FNC_GeomGetWKTSize_V(geoHandle);
		
		
	}
	
	/**
	 * Get Size of WKB in corresponding data field
	 * @return long WKB Size
	 * @throws SQLException
	 */
	public long getWKBSize() throws SQLException {
		if(WktOrWkbMode != DataMode.WKB) throw new SQLException(ERRORMSG_DATAMODE, ST_Geometry.EXPSTATE, ST_Geometry.ERRUDFJAVAGEOM);
		return fnc == null ? new FNCcall().FNC_GeomGetWKBSize(geoHandle)
					         		: fnc.FNC_GeomGetWKBSize_V(geoHandle);
	}

	/**
	 * Get WKT data of ST_Geometry object
	 * @return InputStream inputstream of WKT data 
	 * @throws SQLException 
	 */
	public InputStream getWKT() throws SQLException {
		// The mode is set before any LOB call, so a failure in the calls below still leaves the
		// object locked to WKT.
		if(WktOrWkbMode != DataMode.UNINIALIZEDMode) throw new SQLException(ERRORMSG_DATAMODE, ST_Geometry.EXPSTATE, ST_Geometry.ERRUDFJAVAGEOM);
		// WKT is read through a LATIN1 CLOB, so any other parameter character set is rejected.
		if(charSet != DEFAULTCLOBCHARSET) throw new SQLException(ERRORMSG_CHARSET, ST_Geometry.EXPSTATE, ST_Geometry.ERRUDFJAVAGEOM);
		WktOrWkbMode = DataMode.WKT;
		int[] newSRID = new int[1];
		int locator = 0;
		// Get geo struct and get  locator of clob
		if(fnc == null) {
			if(kind_c.isInputOnly()){
				locator = new FNCcall().FNC_GeomGetWKTClob(geoHandle, newSRID);
			}
			else if(kind_c.isOutputOnly()){
				locator = new FNCcall().FNC_GeomGetResultWKTClob(geoHandle);
			}
			else if(kind_c.getKind() == Kind.K1){
				new FNCcall().FNC_GeomGetWKTClob(geoHandle, newSRID);
				locator = new FNCcall().FNC_GeomGetResultWKTClob(geoHandle);
			}
		}
		else{
			if(kind_c.isInputOnly()){
				locator = fnc.FNC_GeomGetWKTClob_V(geoHandle, newSRID);
			}
			else if(kind_c.isOutputOnly()){
				locator = fnc.FNC_GeomGetResultWKTClob_V(geoHandle);
			}
			else if(kind_c.getKind() == Kind.K1){
				fnc.FNC_GeomGetWKTClob_V(geoHandle, newSRID);
				locator = fnc.FNC_GeomGetResultWKTClob_V(geoHandle);
			}
		}
		
		// If the kind matches none of the branches, locator stays 0 and that value is what gets
		// wrapped.
		geomValue = new Clob(LobFactory.getProvider(locator), Encoding.EVLLATIN1);
		InputStream dataStream = ((Clob)geomValue).getAsciiStream();
		// Input-only and in/out reads fill newSRID; an output-only read leaves it at 0, and that 0
		// becomes the cached SRID.
		srid = newSRID[0];
		return dataStream;
	}

	/**
	 * Get WKB data of ST_Geometry object
	 * @return InputStream inputstream of WKB data 
	 * @throws SQLException 
	 */
	public InputStream getWKB() throws SQLException {
		if(WktOrWkbMode != DataMode.UNINIALIZEDMode) throw new SQLException(ERRORMSG_DATAMODE, ST_Geometry.EXPSTATE, ST_Geometry.ERRUDFJAVAGEOM);
		WktOrWkbMode = DataMode.WKB;
		int[] newSRID = new int[1];
		int locator = 0;
		if(fnc == null) {
			if(kind_c.isInputOnly()){
				locator = new FNCcall().FNC_GeomGetWKBBlob(geoHandle, newSRID);
			}
			else if(kind_c.isOutputOnly()){
				locator = new FNCcall().FNC_GeomGetResultWKBBlob(geoHandle);
			}
			else if(kind_c.getKind() == Kind.K1){
				new FNCcall().FNC_GeomGetWKBBlob(geoHandle, newSRID);
				locator = new FNCcall().FNC_GeomGetResultWKBBlob(geoHandle);
			}
		}
		else {
			if(kind_c.isInputOnly()){
				locator = fnc.FNC_GeomGetWKBBlob_V(geoHandle, newSRID);
			}
			else if(kind_c.isOutputOnly()){
				locator = fnc.FNC_GeomGetResultWKBBlob_V(geoHandle);
			}
			else if(kind_c.getKind() == Kind.K1){
				fnc.FNC_GeomGetWKBBlob_V(geoHandle, newSRID);
				locator = fnc.FNC_GeomGetResultWKBBlob_V(geoHandle);
			}
		}
		
		geomValue = new Blob(LobFactory.getProvider(locator));
		InputStream dataStream = ((Blob)geomValue).getBinaryStream();
		srid = newSRID[0];
		return dataStream;
	}

	/**
	 * get SRID of ST_Geometry object
	 * @return int SRID of ST_Geometry object
	 * @throws SQLException
	 */
	public int getSRID() throws SQLException {
		// The SRID can only be known once a data mode is chosen, because reading the data also
		// reads the SRID.
		if(WktOrWkbMode == DataMode.UNINIALIZEDMode) throw new SQLException(ERRORMSG_SRIDNODATAMODE, ST_Geometry.EXPSTATE, ST_Geometry.ERRUDFJAVAGEOM);
		if(srid == Integer.MIN_VALUE) {
			srid = fnc == null ? new FNCcall().FNC_GeomGetSRID(geoHandle) : fnc.FNC_GeomGetSRID(geoHandle);
		}
		return srid;
	}

	/**
	 * Set the SRID
	 * @param srid SRID
	 * @throws SQLException
	 */
	public void setSRID(int srid) throws SQLException {
		// Not checked here; processOutputSTGeom later requires it to differ from
		// Integer.MIN_VALUE.
		this.srid = srid;
	}

	/**
	 * setWKT return the buffer to save WKT
	 * @return buffer to save WKT
	 * @throws SQLException
	 */
	public OutputStream setWKT() throws SQLException {
		if(WktOrWkbMode != DataMode.UNINIALIZEDMode) throw new SQLException(ERRORMSG_DATAMODE, ST_Geometry.EXPSTATE, ST_Geometry.ERRUDFJAVAGEOM);
		WktOrWkbMode = DataMode.WKT;
		OutputStream buffer;
		// New values collect bytes in memory until processOutputSTGeom copies them into a result
		// LOB. Existing parameters write through a locator from offset 1.
		if(isNewCreated){
			dataStream = new ByteArrayOutputStream();
			buffer = dataStream;
		}else{
			int locator = fnc == null ? new FNCcall().FNC_GeomGetResultWKTClob(geoHandle) : fnc.FNC_GeomGetResultWKTClob_V(geoHandle);
			geomValue = new Clob(LobFactory.getProvider(locator), Encoding.EVLLATIN1);
			buffer = ((Clob)geomValue).setAsciiStream(1);
		}
		return buffer;
	}
	
	/**
	 * setWKB return the buffer to save WKB
	 * @return buffer to save WKB
	 * @throws SQLException
	 */
	public OutputStream setWKB() throws SQLException {
		if(WktOrWkbMode != DataMode.UNINIALIZEDMode) throw new SQLException(ERRORMSG_DATAMODE, ST_Geometry.EXPSTATE, ST_Geometry.ERRUDFJAVAGEOM);
		WktOrWkbMode = DataMode.WKB;
		OutputStream buffer;
		if(isNewCreated){
			dataStream = new ByteArrayOutputStream();
			buffer = dataStream;
		}else{
			int locator = fnc == null ? new FNCcall().FNC_GeomGetResultWKBBlob(geoHandle) : fnc.FNC_GeomGetResultWKBBlob_V(geoHandle);
			geomValue = new Blob(LobFactory.getProvider(locator));
			buffer = ((Blob)geomValue).setBinaryStream(1);		
		}
		return buffer;
	}
	

	/**
	 *  Get the ST_Geometry of an inout parameter
	 * @param sharedmem_udt_index index in the data parcel
	 * @return ST_Geometry for input/output parameter
	 * @throws SQLException
	 */
	public static ST_Geometry getJXSPInoutGeometry( int sharedmem_udt_index) throws SQLException, IOException {
		AccessSharedMem access_mem = new AccessSharedMem(ServerThread.getThreadFNCSecInt());
		int handle = access_mem.GetJXSPInoutUDTHandle(sharedmem_udt_index);
		return new ST_Geometry(new ST_GeometryProvider(handle));
	} 
	
	/**
	 * Call to initialize the geometry to be returned
	 * @return ST_Geometry for output
	 * @throws SQLException
	 */
	public static ST_Geometry getUDFOutputGeometry() throws TeradataSqlException, SQLException, IOException {
		AccessSharedMem access_mem = new AccessSharedMem(ServerThread.getThreadFNCSecInt());
		int udtHandle = access_mem.GetResultUDTHandle();
		return new ST_Geometry(new ST_GeometryProvider(udtHandle));
	}

	/**
	 * createST_Geometry create the ST_Geometry object according to TST_Geometry object
	 * @param udttype TST_Geometry object 
	 * @return ST_Geometry object
	 */
	public static ST_Geometry createST_Geometry(TST_Geometry udttype) {
		ST_GeometryProvider provider = new ST_GeometryProvider(udttype.getKindc().getSavedUdtHandle(), 
				udttype.getMaxLength(), 
				udttype.getNumLobs(), 
				udttype.getKindc(), 
				false);
		return new ST_Geometry(provider);
	}
	
	public int getGeoHandle() {
		return geoHandle;
	}

	public void setGeoHandle(int geoHandle) {
		this.geoHandle = geoHandle;
	}
	
	/**
	 * processOutputSTGeom writes the output geometry value
	 * @param thisGeomObject 
	 * @throws TeradataSqlException  
	 * @throws SQLException 
	 */
	public void processOutputSTGeom(ST_Geometry thisGeomObject) throws TeradataSqlException, SQLException {
		// Output needs a valid handle, an explicit or fetched SRID and a chosen mode; missing any
		// of these raises TeradataSqlException.
		if(geoHandle<0 || srid == Integer.MIN_VALUE || WktOrWkbMode == DataMode.UNINIALIZEDMode)
			throw new TeradataSqlException(ERRORMSG_OUTPUT, ST_Geometry.EXPSTATE+ST_Geometry.ERRUDFJAVAGEOM);
		if(isNewCreated){
			numLobs = 1;
			if(WktOrWkbMode == DataMode.WKB)
				writeValueByBLob();
			else
				writeValueByCLob();
		}
		else if(WktOrWkbMode == DataMode.WKB)
			writeValueByBLob();
		else
			writeValueByCLob();
	}
	
	public boolean isOutputOnly(){
		// A return value is always output-only, whatever kind_c says.
		return isReturn || kind_c.isOutputOnly();
	}
	public boolean isInputOnly(){
		return isReturn ? false:kind_c.isInputOnly();
	}
	/**
	 * For a new value, the buffered bytes go to the result BLOB first, and only then is the
	 * locator bound to the handle with the SRID. For an existing value, the locator from setWKB is
	 * bound directly.
	 */
	private void writeValueByBLob() throws TeradataSqlException, SQLException {
		if(isNewCreated){
			int locator = fnc == null ? new FNCcall().FNC_GeomGetResultWKBBlob(geoHandle) : fnc.FNC_GeomGetResultWKBBlob_V(geoHandle);
			geomValue = new Blob(LobFactory.getProvider(locator));
			((Blob)geomValue).setBytes(1, dataStream.toByteArray());
			if(fnc == null) new FNCcall().FNC_GeomSetWKBBlob(geoHandle, locator, srid);
			else fnc.FNC_GeomSetWKBBlob_V(geoHandle, locator, srid);
		}else{
			// If geomValue is not a Blob, no setWKB locator exists to bind, so the call fails.
			if(geomValue instanceof Blob){
				int locator = ((Blob)geomValue).getLocatorRef();
				if(fnc == null) new FNCcall().FNC_GeomSetWKBBlob(geoHandle, locator, srid);
				else fnc.FNC_GeomSetWKBBlob_V(geoHandle, locator, srid);
			}else
				throw new TeradataSqlException(ERRORMSG_OUTPUT, ST_Geometry.EXPSTATE+ST_Geometry.ERRUDFJAVAGEOM);
		}
		
	}
	
	private void writeValueByCLob() throws TeradataSqlException, SQLException {
		if(isNewCreated){
			int locator = fnc == null ? new FNCcall().FNC_GeomGetResultWKTClob(geoHandle) : fnc.FNC_GeomGetResultWKTClob_V(geoHandle);
			// Encoding.valueOf(DEFAULTCLOBCHARSET) picks the LATIN encoding that getWKT and setWKT
			// use by name.
			geomValue = new Clob(LobFactory.getProvider(locator), Encoding.valueOf(DEFAULTCLOBCHARSET));
			((Clob)geomValue).setBytes(1, dataStream.toByteArray());
			if(fnc == null) new FNCcall().FNC_GeomSetWKTClob(geoHandle, locator, srid);
			else fnc.FNC_GeomSetWKTClob_V(geoHandle, locator, srid);
		}else{
			if(geomValue instanceof Clob){
				int locator = ((Clob)geomValue).Locator();
				if(fnc == null) new FNCcall().FNC_GeomSetWKTClob(geoHandle, locator, srid);
				else fnc.FNC_GeomSetWKTClob_V(geoHandle, locator, srid);
			}else
				throw new TeradataSqlException(ERRORMSG_OUTPUT, ST_Geometry.EXPSTATE+ST_Geometry.ERRUDFJAVAGEOM);
		}
	}
	

	private void writeWKTValueByBuffer() throws TeradataSqlException {
		// The WKT bytes are decoded with the platform default charset, not the ISO-8859-1 named in
		// WKT_CHARSET.
		String wkt = new String(dataStream.toByteArray());
		try {
			if(fnc == null) new FNCcall().FNC_GeomSetWKT(geoHandle, wkt, srid);
			else fnc.FNC_GeomSetWKT_V(geoHandle, wkt, srid);
		} catch (UnsupportedEncodingException e) {
			throw new TeradataSqlException(ERRORMSG_CHARSET, ST_Geometry.EXPSTATE+ST_Geometry.ERRUDFJAVAGEOM);
		}
	}
	private void writeWKBValueByBuffer() throws TeradataSqlException {
		if(fnc == null) new FNCcall().FNC_GeomSetWKB(geoHandle, dataStream.toByteArray(), srid);
		else fnc.FNC_GeomSetWKB_V(geoHandle, dataStream.toByteArray(), srid);
	}

	/**
	 * Resets the read/write state so the mode can be chosen again. geoHandle, kind_c, fnc and the
	 * buffered bytes are kept.
	 */
	public void cleanup() {
		srid = Integer.MIN_VALUE;
		geomValue = null;
		maxLength = ST_GeometryProvider.SIZE_LIMITATION_FOR_LOB;
		numLobs = 0;
		isReturn = false;
		charSet = ST_GeometryProvider.DEFAULTCLOBCHARSET;
		WktOrWkbMode = DataMode.UNINIALIZEDMode;
		isNewCreated = false;
	}
}
