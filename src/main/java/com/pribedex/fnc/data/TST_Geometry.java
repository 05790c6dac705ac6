/*
 * Converts ST_Geometry UDF arguments and results between parcel data and ST_Geometry objects. In
 * phase 0, input reads a locator, fetches maximum length and LOB count once per converter, and
 * builds the object from this converter through ST_GeometryProvider. In other phases only the
 * 4-byte handle is consumed. Results are sent back as a 32-bit geometry handle plus padding, or as
 * a zero-filled pointer-sized block for null. inputOutput, output and writeNullIndicator share one
 * cached array, checked by identity.
 */
package com.pribedex.fnc.data;

import com.pribedex.fnc.FNCcall;
import com.pribedex.fnc.JServer;
import com.pribedex.fnc.Parcel;
import com.pribedex.fnc.ST_Geometry;
import com.pribedex.fnc.ST_GeometryProvider;
import com.pribedex.fnc.ServerThread;
import com.pribedex.fnc.TblFactory;
import com.pribedex.fnc.TeradataSqlException;
import com.pribedex.fnc.UDFArg_t;
import com.pribedex.fnc.UDFParmPassMem;
import com.pribedex.fnc.UdfType;
import com.pribedex.fnc.Validate;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.SQLException;

//       <Construct TD sql data type from Java data values received in FNC_DATA parcel that came from the server
//       and send them back>
public class TST_Geometry extends Base<ST_Geometry> implements Serializable {

  private final static String ERRMSG_TYPEMAPPING = "TD: UDT type mapping error in TST_Geometry.java";
  private final static String ERRMSG_INVALIDLOCATOR = "TD: Invalid UDT locator in TST_Geometry.java";
  private final static String ERRORCODE = "39001";
  
	private static final long serialVersionUID = 1L;

	/**
	 * Set after the first positive locator's info is fetched, after which later locators reuse
	 * maxLength and numLobs.
	 */
	private boolean gotGeometryInfo = false;
	private long maxLength;
	private int numLobs;
	// The following are initialized in the constructor
	protected UdfType udftype;
	/**
	 * Holds the same UDFArg_t passed to the superclass constructor.
	 */
	protected UDFArg_t kindc;
	/**
	 * The only array inputOutput returns; output and writeNullIndicator require this exact
	 * instance back.
	 */
	protected ST_Geometry[] cacheOfReturnValue = { null };

    TST_Geometry(UdfType udftype, UDFArg_t usr) {
        super(usr, ST_Geometry.class);
        this.udftype = udftype;
        this.kindc = usr;
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
	}

	/**
	 * After default deserialization, fnc is set to the current thread's FNC interface in hybrid
	 * mode, otherwise to null.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		fnc = (JServer.on_hybrid ? ServerThread.getThreadFNCSecInt() : null);
	}

	@Override
	public String dump(Object x) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Class<?> getJavaClass() {
		switch (kindc.getKind()) {
			case K0:
				if (kindc.isAnytypeParam())
					return Object.class;
				else
					return ST_Geometry.class;
			case K1:
			case K2:
				if (kindc.isAnytypeParam())
					return Object[].class;
				else
					return ST_Geometry[].class;
			case K4:
				return Object[].class;
			default:
				throw new IllegalArgumentException("invalid kind: " + kindc.getKind());
		}
	}

	@Override
	protected boolean isNullable() {
		return true;
	}

	@Override
	public void writeNullIndicator(Parcel parcel, Object value) throws IOException {
		// The value must be the array handed out by inputOutput.
		Validate.isTrue(cacheOfReturnValue == value);
		parcel.out.write(((cacheOfReturnValue[0] == null) ? NULL_RESULT
				: NOT_NULL_RESULT));
	}

	@Override
	public void clean(Object value) {
		// clean() only acts on arrays; it then calls cleanup on slot 0 when that slot is not
		// null.
		if(!(value instanceof ST_Geometry[]))
			return;
		final ST_Geometry geometry[] = (ST_Geometry[]) value;
		
		if (geometry[0] != null)
			geometry[0].cleanup();
	}

	@Override
	public ST_Geometry inputOnly(Parcel parcel, final int phase)
			throws IOException, TeradataSqlException {
		return inputOutputParameterHelper(parcel, phase);
	}

	@Override
	public Object inputOutput(Parcel parcel, final int phase)
			throws IOException, TeradataSqlException {
		// Overwrites slot 0 on each call, including with null in non-zero phases.
		cacheOfReturnValue[0] = inputOutputParameterHelper(parcel, phase);
		return cacheOfReturnValue;
	}

	@Override
	public void returns(Parcel parcel, Object x, final int phase)
			throws IOException, TeradataSqlException,  SQLException {
		returnValueHelper(parcel, x, phase);
	}

	@Override
	public void output(Parcel parcel, Object value, final int phase)
			throws IOException, TeradataSqlException, SQLException {
		Validate.isTrue(cacheOfReturnValue == value);
		returnValueHelper(parcel, cacheOfReturnValue[0], phase);
	}

	protected ST_Geometry inputOutputParameterHelper(Parcel parcel, final int phase)
			throws IOException, TeradataSqlException  {
		int newLocator = -1;
		ST_Geometry arg = null;

		// Returns null in these phases.
		if (phase != 0) {
			// only consume the 4-byte handle; no geometry is created
			parcel.getInt();
		}
		else {
			switch (kindc.getUDTKind()) {
			case ST_GeometryKind: {
				newLocator = parcel.getInt();
				// Negative locators fail; zero passes but fetches no geometry info.
				if (newLocator < 0)  {
					throw new TeradataSqlException(ERRORCODE, ERRMSG_INVALIDLOCATOR);
				}
				setLocatorUpdateGeomInfo(newLocator);

				// At this point we should be able to create the ST_Geometry object,
				// backed by a ST_GeometryProvider created from this converter.
				arg = ST_GeometryProvider.createST_Geometry(this);
				parcel.in.skip(kindc.getDataSize() - 4); // skip the rest after the 4-byte handle
				break;
			}	
			default: {
				throw new TeradataSqlException(ERRORCODE, ERRMSG_TYPEMAPPING);
			}
			}
		}

		return arg;
	}

	protected void returnValueHelper(Parcel parcel, Object x, final int phase)
			throws TeradataSqlException, IOException, SQLException {
		// Table functions write nothing unless the current thread's table factory reports phase
		// 22.
		if (udftype == UdfType.MgcTTUDFTblFnc)
			if (TblFactory.get(Thread.currentThread()).getCurrentPhase() != 22)
				return;

		if (x == null) {
			// output null locator
			
			parcel.out.write(new byte[UDFParmPassMem.CPointerSz]);
		} else {
			if (!(x instanceof ST_Geometry)) {
				throw new TeradataSqlException("9750", "ERRUDFJAVINVOBJTYPE" +
				    ": Object type passed to the DBS is invalid. Got:" +
				    x.getClass().getName() + " Expected:" +
				    ST_Geometry.class.getSimpleName());
			}
			final ST_Geometry stGeometry = (ST_Geometry) x;
			
			// Processed before its provider's handle is read.
			stGeometry.processOutputSTGeom();

			// Send back the geometry handle as a 32-bit integer.
			int geoHandle = stGeometry.getProvider().getGeoHandle();
			parcel.putInt(geoHandle);
			parcel.out.write(padd);
		}
	}
	
	// Get Geometry Info from Database, needs a positive handle; otherwise no geometry info is fetched
	protected void setLocatorUpdateGeomInfo(final int newLocator) {
		// One-element arrays receive the two values filled in by the FNC call.
		long[] maxLengthResult = new long[1];
		int[] numLobsResult = new int[1];
		
		// The handle is saved even when it is zero or negative.
		kindc.setSavedUdtHandle(newLocator);
	
		if(newLocator <= 0) return;

		if (!gotGeometryInfo ){
			if (JServer.on_hybrid) {
				ServerThread.getThreadFNCSecInt().FNC_GetGeometryInfo_V(newLocator, maxLengthResult, numLobsResult);
			} else {
				new FNCcall().FNC_GetGeometryInfo(newLocator, maxLengthResult, numLobsResult);
			}
				
			maxLength = maxLengthResult[0];
			numLobs = numLobsResult[0];
			gotGeometryInfo = true;
		}
	}

	public long getMaxLength() {
		return maxLength;
	}

	public int getNumLobs() {
		return numLobs;
	}

	public boolean isGotGeometryInfo() {
		return gotGeometryInfo;
	}

	public UdfType getUdftype() {
		return udftype;
	}

	public UDFArg_t getKindc() {
		return kindc;
	}
}
