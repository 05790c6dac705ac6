package com.pribedex.fnc;

import java.io.IOException;
import java.sql.SQLException;

// UDF JAVA TBL API
public class Tbl {

	/**
	 * Table function modes returned by getMode.
	 */
	public static final int TBL_MODE_VARY = 0x00000001;
	/**
	 * The mode constants are single bits, 1 and 2, which lets each one be tested against getMode's
	 * result.
	 */
	public static final int TBL_MODE_CONST = 0x00000002;

	/**
	 * TBL Phase mask 
	 * 
	 * These constants define UDF Java phases.
	 *
	 */
	
	public static final int TBL_PRE_INIT = 0x14; /* 20 */
	/**
	 * The phase codes run in sequence from 20 (PRE_INIT) to 26 (BUILD_EOF), and getPhase returns
	 * one of them.
	 */
	public static final int TBL_INIT = 0x15; /* 21 */
	public static final int TBL_BUILD = 0x16; /* 22 */
	public static final int TBL_FINI = 0x17; /* 23 */
	public static final int TBL_END = 0x18; /* 24 */
	public static final int TBL_ABORT = 0x19; /* 25 */
	public static final int TBL_BUILD_EOF = 0x1A; /* 26 */

	/* Control Status types */
	public static final int TBL_LASTROW = 1;
	public static final int TBL_NOOPTIONS = 0;
	public static final int TBL_NEWROW = 2;
	public static final int TBL_NEWROWEOF = 4;

	/**
	 * UDF Java data types.
	 *
	 */
	/* Data types */
	/** 
	 * Table of type #UDF_DATATYPE values used to map from 
	 * \li SMALLINT to Java short 
	 * \li INTEGER to Java int
	 * \li REAL to Java float
	 * \li FLOAT to Java double
	 * \li Character data types to Java String
	 * 
	 */

	public static final int UNDEF_DT = 0;
	public static final int CHAR_DT = 1;
	public static final int VARCHAR_DT = 2;
	public static final int BYTE_DT = 3;
	public static final int VARBYTE_DT = 4;
	public static final int GRAPHIC_DT = 5;
	public static final int VARGRAPHIC_DT = 6;
	public static final int BYTEINT_DT = 7;
	public static final int SMALLINT_DT = 8;
	public static final int INTEGER_DT = 9;
	public static final int REAL_DT = 10;
	public static final int DECIMAL1_DT = 11;
	public static final int DECIMAL2_DT = 12;
	public static final int DECIMAL4_DT = 13;
	public static final int DECIMAL8_DT = 14;
	public static final int DATE_DT = 15;
	public static final int TIME_DT = 16;
	public static final int TIMESTAMP_DT = 17;
	public static final int INTERVAL_YEAR_DT = 18;
	public static final int INTERVAL_YTM_DT = 19;
	public static final int INTERVAL_MONTH_DT = 20;
	public static final int INTERVAL_DAY_DT = 21;
	public static final int INTERVAL_DTH_DT = 22;
	public static final int INTERVAL_DTM_DT = 23;
	public static final int INTERVAL_DTS_DT = 24;
	public static final int INTERVAL_HOUR_DT = 25;
	public static final int INTERVAL_HTM_DT = 26;
	public static final int INTERVAL_HTS_DT = 27;
	public static final int INTERVAL_MINUTE_DT = 28;
	public static final int INTERVAL_MTS_DT = 29;
	public static final int INTERVAL_SECOND_DT = 30;
	public static final int TIME_WTZ_DT = 31;
	public static final int TIMESTAMP_WTZ_DT = 32;
	public static final int BLOB_REFERENCE_DT = 33;
	public static final int CLOB_REFERENCE_DT = 34;
	public static final int UDT_DT = 35;
	public static final int BIGINT_DT = 36;
	public static final int DECIMAL16_DT = 37; 
	public static final int NUMBER_DT = 38;	
	/**
	 * The value 39 has no constant here. JSON_DT is 40.
	 */
	public static final int JSON_DT = 40; 

	/**
	 * This set size is one more than the highest code, 40, so an array of length 41 can be indexed
	 * by any of the type codes.
	 */
	public static final int FNC_DATATYPESETSIZE = 41;
	
	/* Error codes */
	public static final int ERRUDFJTBLGETLENWCOL = 7848;
	public static final int ERRUDFJTBLGETPRECSNWCOL = 7849;
	public static final int ERRUDFJTBLGETSCALEWCOL = 7850;

	/**
	 * The proxy is set once in the constructor and never changes, so every call on a Tbl goes to
	 * the provider bound to the thread that created it.
	 */
	private final TblProvider proxy;

	public Tbl() {
		// The provider is looked up using the current thread. A Tbl created on one thread and used
		// on another still talks to the first thread's provider.
		proxy = TblFactory.get(Thread.currentThread());
	}

	/**
	 * \defgroup TableFunctionModes Table Function Modes
	 * @{
	 */

	/**
	 * This method returns the mode for this Tbl UDF.
	 * return values:
	 * \code
	 * #TBL_MODE_VARY
	 * #TBL_MODE_CONST
	 * \endcode
	 * 
	 * @return
	 * 	Mode for this function
	 * @throws IOException
	 */
	public int getMode() throws IOException {
		return proxy.getMode();
	}
	/** @} */ // end of TableFunctionModes
	
		
	/**
	 * \defgroup TableFunctionPhases Table Function Phases
	 * @{
	 */

	/**
	 * This method returns an integer indicating if user is currently in the input or output phase.
	 * 
	 * @return int
	 * \n
	 * will return one of these outputs depending on which phase the UDF is currently executing
	 * \n
	 *	#TBL_INIT (21)
	 * 	#TBL_BUILD (22)
	 * 	#TBL_BUILD_EOF (26)
	 *  #TBL_FINI (23)
	 *  #TBL_END (24)
	 *  #TBL_ABORT (25)
	 * @param phaseStatus
	 * 	Array of integers. phaseStatus[0] will contain TBL_NEWROW if new data is available in the input phase. 
	 * 	If phaseStatus[0] == 0  this UDF calling back for getting the input data.
	 * @throws IOException
	 */
	public int getPhase(int[] phaseStatus) throws IOException {
		// phaseStatus has to have at least one element, since status is reported in
		// phaseStatus[0]. A TBL_NEWROW value there means input data is ready.
		return proxy.getPhase(phaseStatus);
	}
	
	/* This function may be used in place of getPhase to disable support for multiple input streams. */
	public int getPhaseEx(int[] phaseStatus, int singleTrigger) throws IOException {
		// singleTrigger is passed to the provider as given. This is the variant that turns off
		// support for multiple input streams.
		return proxy.getPhaseEx(phaseStatus, singleTrigger);
	}
	/** @} */ // end of TableFunctionPhases

	/**
	 * \defgroup Context UDF Java Context Objects
	 * Context objects allow Java UDFs to maintain state between invocations of UDF methods. A context object can be any Java object which implements serializable. State managed by a context object may include a few integer values or very large data structures which are stored on disk. The life of a context object is the life of a query. Thus, SPL (Set-Per-AMP Loop) queries may want to manage larger structures explicitly.
	 * A context object is set in step TBL_INIT. It is available in steps #TBL_BUILD, #TBL_BUILD_EOF and #TBL_FINI. The context object is available in all phases for stored procedures.
	 * @{
	 */	
	/**
	 * This method is used to allocate user defined memory that will persist over the life of the query. It is an alternative to sys_calc memory. 
	 * Memory allocated is released at session end.
	 * 
	 * @param ctxObj
	 * 	Context object to be set.
	 * @throws IOException
	 * @throws SQLException
	 */
	public void allocCtx(Object ctxObj) throws IOException, SQLException {
		// Setting the context by object and setting it by size are separate overloads. Either one
		// is meant for the TBL_INIT step, so the context can be read in BUILD, BUILD_EOF and FINI.
		proxy.allocCtx(ctxObj);
	}

	public void allocCtx(int ctxObjSize) throws IOException, SQLException {
		proxy.allocCtx(ctxObjSize);
	}
	/** @} */
		
	/**
	 * This method is used to continue calling for the input data.
	 *  
	 * @return
	 * 	true - this UDF calling back for the input data.
	 * 	false -  this UDF will not call back for the input data. 
	 * @throws IOException
	 */
	public boolean control() throws IOException {
		return proxy.control();
	}
	
	/**
	 * This method returns all the information of the input/output phase column type values and property information of the column represented by the column index passed in by calling the Tbl.getLength, Tbl.getScale, Tbl.getPrecisionmethods. 
	 * For the output stream columns, which were declared in the TABLE list of the CREATE FUNCTION DDL for this Java Table Operator UDF.
	 * For the input stream columns, available during the input phase \c TBL_BUILD. For the UDF declared to have multiple input streams, the SQL getColumnCount statement can be used to get the number of input columns for the selected stream.
	 * 
	 * @return integer[]
	 * 	A few useful UDF_DATATYPE values are: \n
	 * 	UNDEF_DT \n
	 * 	CHAR_DT \n
	 * 	VARCHAR_DT \n
	 * 	BYTE_DT \n
	 * 	VARBYTE_DT \n
	 * 	GRAPHIC_DT \n
	 * 	VARGRAPHIC_DT \n
	 * 	BYTEINT_DT \n
	 * 	SMALLINT_DT \n
	 * 	INTEGER_DT \n
	 * 	REAL_DT \n
	 * 	DECIMAL1_DT \n
	 * 	DECIMAL2_DT \n
	 * 	DECIMAL4_DT \n
	 * 	DECIMAL8_DT \n
	 * 	DATE_DT \n
	 * 	TIME_DT \n
	 * 	TIMESTAMP_DT \n
	 * 	BIGINT_DT \n
	 * @throws IOException
	 * @throws SQLException
	 */
	public int[] getColDef() throws IOException, SQLException {
		return proxy.getColDef();
	}
	
	/**
	 * This method returns the length of a column represented by the column index.
	 * 
	 * @param phaseStatus
	 * 	Integer value.
	 * 	phaseStatus==-1 will return the number of columns available for the current phase.
	 * 	0 or greater will return the length of the column.
	 * @return
	 * 	The number of columns available for the current phase.
	 * @throws IOException
	 * @throws SQLException
	 */
	public int getLength(int phaseStatus) throws IOException, SQLException {		
		// An argument of -1 asks for the number of columns in the current phase. An index of 0 or
		// more asks for that column's length.
		return proxy.getLength(phaseStatus);
	}
	
	/**
	 * This method returns the precision of a column represented by the column index.
	 *  
	 * @param phaseStatus
	 * 	Integer value.
	 * 	phaseStatus==-1 will return the number of columns available for the current phase.
	 * 	0 or greater will return the length of the column.
	 * @return
	 * 	The number of columns available for the current phase.
	 * @throws IOException
	 * @throws SQLException
	 */
	public int getPrecision(int phaseStatus) throws IOException, SQLException {
		// The -1 convention from getLength applies here as well, with precision returned for
		// column indexes.
		return proxy.getPrecision(phaseStatus);
	}
	
	/**
	 * This method returns the scale of a column represented by the column index, if the column is of type DECIMAL_DT.
	 *  
	 * @param phaseStatus
	 * 	Integer value.
	 * 	phaseStatus==-1 will return the number of columns available for the current phase.
	 * 	0 or greater will return the length of the column.
	 * @return
	 * 	The number of columns available for the current phase.
	 * @throws IOException
	 * @throws SQLException
	 */
	public int getScale(int phaseStatus) throws IOException, SQLException {		
		// The scale has meaning only for decimal columns, and -1 again returns the column count.
		return proxy.getScale(phaseStatus);
	}	

	/**
	 * This method indicates to the UDF to early exit the input phase
	 * \n
	 * If the UDF is implemented such that it needs to have an early exit from the input phase, this method should be used. This method will trigger the UDF to call the output phase of the UDF code.  This allows, the optOut module to still return values to SQL or the UDM output stream.
	 *  
	 * @return
	 * 	true - optedOut from input processing.
	 * 	false - Failed to opt out from input processing.
	 * @throws IOException
	 */
	public boolean optOut() throws IOException {
		// A true result means input processing was left early and the output phase will run next.
		return proxy.optOut();
	}

	/**
	 * This method notifies SQL the UDF completed with an error. It is invoked by the optOut module. Using this interface not only will notify SQL of the error but will clean up this UDF and the query can continue executing.
	 * Failing to call this will cause SQL to time out.
	 * If the UDF has already finished it will return false notifying the UDF.
	 * @return
	 * 	true - return the optOut module.
	 * 	false - return the optOut module.
	 * @throws IOException
	 */
	public boolean abort() throws IOException {
		// If the UDF has already finished, this returns false.
		return proxy.abort();
	}
	
	/**
	 * \brief This method returns the number of AMPs from the file descriptor list
	 *  \return int - Number of AMPs in fdList.
	 */
	public int downAMP() throws IOException, SQLException {
		return (proxy.downAMP());
	}
	
	/**
	 * Get the next AMP number from within the bounds of the fdList.
	 * increment to the next number in the fdList after the AMP number is returned.
	 * @return
	 * 	int
	 * @throws IOException
	 */
	public int stpNextOK() throws IOException {
		return (proxy.stpNextOK());
	}

	/**
	 * Am I a parallel STP?
	 * \return
	 * 	int - 0 = no AMP list; 1 = non-parallel STP; 2 = parallel STP.
	 * @throws IOException
	 */
	public int isParallelStp() throws IOException {
		// The result is 0 when there is no AMP list, 1 for a non-parallel STP and 2 for a parallel
		// STP.
		return (proxy.isParallelStp());
	}

	/**
	 *\retval 1 - get first participant.
		 \retval 0 - return any other participant.
	 */
	public boolean firstParticipant() throws IOException, SQLException {
		return (proxy.firstParticipant());
	}

	/**
	 * The object ctxObj defined in the user application will be stored in shared memory as part of control block. The user can access this stored object in all phases of the XSP cycle using getCtrlCtx method.
	 * This object should be of a type available in java.lang package.
	 * @param ctxObj
	 * 	Context object to be set.
	 * @throws IOException
	 * @throws SQLException
	 */
	public void setCtrlCtx(Object ctxObj) throws IOException, SQLException {
		// The control context is meant to be a java.lang type, so it can be read back in every XSP
		// phase through getCtrlCtx.
		proxy.setCtrlCtx(ctxObj);
	}

	/**
	 * This method retrieves the control-level context object from the shared memroy.
	 * The return type is an instance of type defined in java.lang package.
	 * 
	 * @return 
	 * 	Returns the object stored as control context.
	 * @throws IOException
	 * @throws ClassNotFoundException
	 * @throws SQLException
	 */
	public Object getCtrlCtx() throws IOException, ClassNotFoundException, SQLException {
		return proxy.getCtrlCtx();
	}
	/** @} */ // end of Context	
	
	/**
	 * <pre>
	 * The object ctxObj defined in the user application will stored in FNC shared memory as part of control block. 
	 * The user can access this stored object in all phases of the XSP cycle using getCtxObject(Object ctxObj) method.
	 * This object should be of a type available in java.lang package and must implement the java.io.Serializable interface.
	 * </pre>
	 * @param ctxObj
	 * 	Context object to be set.
	 * @throws IOException
	 * @throws SQLException
	 */
	public void setCtxObject(Object ctxObj) throws IOException, SQLException {
			proxy.setCtxObject(ctxObj);
	}
	
	/**
	 * <pre>
	 * The object ctxObj defined in the user application will stored in FNC shared memory as part of control block. 
	 * The user can access this stored object in all phases of the XSP cycle using getCtxObject(Object ctxObj) method.
	 * This object should be of a type available in java.lang package and must implement the java.io.Serializable interface.
	 * </pre>
	 * @param ctxObj
	 * 	Context object to be set.
	 * @throws IOException
	 * @throws SQLException
	 */
	public void setCtxObject(byte[] ctxObj) throws IOException, SQLException {
		// This byte array overload goes with getCtxObject(byte[]). Store the context and read it
		// back through matching overloads.
		proxy.setCtxObject(ctxObj);
	}

	/**
	 * This method retrieves the control-level context object from the shared memroy.
	 * The return type is an instance of type defined in java.lang package.
	 * 
	 * @return 
	 * 	Returns the object stored as control context.
	 * @throws IOException
	 * @throws ClassNotFoundException
	 * @throws SQLException
	 */
	public Object getCtxObject() throws IOException, ClassNotFoundException, SQLException {
		return proxy.getCtxObject();
	}
	
	/**
	 * This method retrieves the serialized context object from the shared memory and deserialized back to the initial object when the context object is setCtxObject(Object ctxobj)
	 * @param ctxObj
	 * 	object that implements java.io.Serializable to reconstruct object
	 * @return
	 * 	Context object.
	 * @throws IOException
	 * @throws ClassNotFoundException
	 * @throws SQLException
	 */
	public byte[] getCtxObject(final byte[] ctxObj) throws IOException, ClassNotFoundException, SQLException {
		return proxy.getCtxObject(ctxObj);
	}
}
