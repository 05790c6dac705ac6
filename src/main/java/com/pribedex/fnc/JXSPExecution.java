package com.pribedex.fnc;

import com.pribedex.fnc.data.DataType;
import com.pribedex.fnc.data.TypeFactory;
import com.pribedex.fnc.diagnostics.EAHControl;
import com.pribedex.fnc.diagnostics.EAHRequest;
import com.pribedex.fnc.operator.DualBufferOperator;
import com.pribedex.fnc.runtime.TblOpMetaData;
import com.pribedex.fnc.udf.Routine;
import com.pribedex.fnc.udf.TableOperator;
import com.pribedex.fnc.udf.TableOperatorContract;
import com.pribedex.fnc.udf.UdfFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Calendar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JXSPExecution {
	
	/**
	 * Size in bytes of the context structure that precedes aggregate data; set once by the static
	 * block and subtracted from the SQLSTATE offset for aggregates.
	 */
	public static int sizeofContxt;
	private static final Logger log = LoggerFactory.getLogger(JXSPExecution.class);
	
	private static final String NO_MORE_DATA = "02000";

	/**
	 * This is the wrapped request that was received from the database.
	 */
	private final Request request;
	
	/**
	 * This is the JAR manager that will actually load the JAR files.
	 */
	private final JarManager loader;
	
	/**
	 * This is the cache that will hold previous resolutions.
	 */
	private final Cache cache;
	
	private final UDFParmPassMem fnc;
	private final TblOpMetaData TblOpData;
	Server server;
	byte[] SemID;
	FNCSecInt SecInt;
	
	private int sqlstateoffset_ret;
	private int numOutputParm;
	private int numResultset;
	
	private static final boolean ExceptionDebug = false;

	static
	{
		// The platform code selects the size of the context structure.
		String ParmPassMemPltInfo = System.getProperty("ParmPassMemPltInfo");
		// The property must be present and numeric; a missing value or anything outside 0..2 fails
		// class initialisation, so no request can run.
		switch( Integer.parseInt( ParmPassMemPltInfo ) )
		{
		case 0:
			sizeofContxt = 40;
			break;
		case 1:
			sizeofContxt = 56;
			break;
		case 2:
			sizeofContxt = 72;
			break;
		default:
			throw new IllegalArgumentException( "unsupported os: " + ParmPassMemPltInfo );
		};
	}
	
	protected JXSPExecution(Request request, JarManager loader, Cache cache, UDFParmPassMem fnc, TblOpMetaData data, Server server, byte[] SemID, FNCSecInt SecInt) {
		this.request = request;
		this.loader  = loader;
		this.cache   = cache;
		this.fnc = fnc;
		this.TblOpData = data;
		this.server = server;
		this.SemID = SemID;
		this.SecInt = SecInt;
	}

	static class NoResultException extends RuntimeException {
		// nothing required
	}
	
	byte[] processit() {
		
		log.debug("Starting process request. {}", request);

		/**
		 * This exception will be converted into a message that is sent back
		 * to the database.
		 */
		SQLException e = null;
		
		byte appCat = -1;
		EAHRequest myRequest = null;
		
		if(fnc!=null){		
			
			appCat = fnc.getAppCat();
		
		 // Diagnostics are recorded only for contract calls with application category 8; the
		 // finally block below tests the same condition to stop them.
		 if (request.udftype == UdfType.MgcTTUDFTblContract && (appCat == 8 ))
		 {		
				myRequest = new EAHRequest();
				myRequest.set_phase((byte) 0);	  		 
				startDiagnostics(myRequest);
		 }
		}
			
		try {
			return (execute());
		} catch (NoResultException ex) {
			return null;
		} catch (TeradataSqlException ex) {
			e = ex;
			log.error("sql exception:", e);			
		} catch (NoSuchMethodException ex) {
			log.error("processit failed: ", ex);
			e = nomethod(ex);			
		} catch (ClassNotFoundException ex) {
			log.error("processit failed: ", ex);
			e = noclass(ex);
		} catch (InvocationTargetException ex) {
			e = invocation(ex);
		} catch (IOException ex) {
			log.error("processit failed: ", ex);
			e = ioerror(ex);			
		} catch (Exception ex) {			
			log.error("processit failed: ", ex);
			e = exception(ex);
		} catch (Throwable ex) {
			log.error("processit failed: ", ex);
			e = throwable(ex);
		}		
		finally{
			
			// appCat stays -1 when fnc is null, so diagnostics are stopped only if they were
			// started above.
			if (request.udftype == UdfType.MgcTTUDFTblContract && (appCat == 8) )
		 	{
				stopDiagnostics(e, myRequest);
		 	}
		}

		/**
		 * Otherwise, this exception will be converted into an error message.
		 */
		if (e != null) {						
			// Table operator errors go back through the security interface with code 7810 rather
			// than as a reply buffer.
			if (request.udftype == UdfType.MgcTTUDFTblOp )
			{
				ServerThread.getThreadFNCSecInt().FNC_TblOpErrorCodeSnd_t(7810, "TblOp", e.getMessage());
				return null;
			}
			return (error(sqlstateoffset_ret, e));
		}
		return null;
	}
	
	/**
	 * Start the diagnostics for the EAH Control instance
	 * @param myRequest
	 */
	private void startDiagnostics(EAHRequest myRequest){
	
		long sessionNo = DbsInfo.getSessionNo();
		long requestNo = DbsInfo.getRequestNo();
		
		EAHControl eahControl = EAHControl.getInstance();
		eahControl.setEAHSession(sessionNo, requestNo, (byte)0);
		eahControl.addActiveRequest(sessionNo, requestNo, (byte)0);	
		

		
		myRequest.set_sessionId(sessionNo);
		myRequest.set_requestId(requestNo);		
	    Calendar cal = Calendar.getInstance();
	    java.sql.Timestamp startTime = new java.sql.Timestamp(cal.getTimeInMillis());
	    myRequest.set_startTime(startTime);
	    
	    
	    	    
	}
	
	/**
	 * Stop the diagnostics of the EAH control instance.
	 * @param t
	 * @param myRequest
	 */
	protected void stopDiagnostics(Throwable t, EAHRequest myRequest){		
		
		
	    Calendar cal = Calendar.getInstance();
	    java.sql.Timestamp endTime = new java.sql.Timestamp(cal.getTimeInMillis());
	    myRequest.set_endTime(endTime);	
	    
	    EAHControl eahControl = EAHControl.getInstance();
	    eahControl.decrementActiveRequest(myRequest.get_sessionId(), myRequest.get_requestId(), (byte)0);

	    //update status to failed and contain the error message
	    if(t != null){
			
			eahControl.addFailedRequest(myRequest.get_sessionId(), myRequest.get_requestId(), (byte)0);
		    
			if(t instanceof InvocationTargetException){

				InvocationTargetException iexception = (InvocationTargetException)t;

				if(iexception.getTargetException() instanceof SecurityException ){

					myRequest.set_error(t.getMessage() == null ? t.toString(): t.getMessage());
					myRequest.set_stackTrace(t);

				}else if(iexception.getTargetException() instanceof SQLException){

					SQLException sqlexception = (SQLException)iexception.getTargetException();
					myRequest.set_error(sqlexception.getMessage());
					myRequest.set_stackTrace(sqlexception);	

				}else{

					Exception exception = (Exception)iexception.getTargetException();
					myRequest.set_error(exception.getMessage());
					myRequest.set_stackTrace(exception);	

				}
			}else{
			myRequest.set_error(t.getMessage());
			myRequest.set_stackTrace(t);
			}
			
			
	    }

		
    	eahControl.setEAHRequest(myRequest);

		
	}

	
	
	/**
	 * Set the expected thread safe property.
	 */
	private void resetThreadSafe() {
		if ((request.udftype == UdfType.MgcTTUDFTblOp ||
				request.udftype == UdfType.MgcTTUDFTblContract) &&
				!request.threadsafe) {
			request.threadsafe = loader.isThreadSafe(request.classname);
		}
	}
	
	/**
	 * The general work-flow for use the reflection model.
	 * 
	 *   1. Check the request.
	 *   2. Process class path info which specifies the class loader to use.
	 *   3. Load system parameters (these are predefined IN and OUT paramters).
	 *   4. Resolve the fully qualified parameter names (annotated too).
	 *   5. Identify the input and output parameter descriptors and match to types.
	 *   6. Load the input and output parameter descriptors appropriately.
	 *   7. Find the method matching the resolved types.
	 *   8. Read input parameters and decode.
	 *   9. Invoke the method.
	 *  10. Save outputs and generate indicator and messages.
	 *  
	 */
	private byte[] execute() throws Exception {

		/**
		 * Initialize our local variables.
		 */
		UdfType udftype = request.udftype;
		int numargs = request.numargs;
		
		/**
		 * Dump the contents if we're debugging.
		 */
		if (log.isTraceEnabled())
			dump();
		

		/**
		 * Compute the offset to the data buffer.
		 */
		int sqlstateoffset = request.sqlstateoffset;
		if (udftype == UdfType.MgcTTUDFAggr) {
			// For aggregates the SQLSTATE offset includes the context structure, so the error
			// buffer is positioned sizeofContxt bytes earlier, e.g. 100 - 56 = 44 on platform 1.
			sqlstateoffset_ret = sqlstateoffset - sizeofContxt;
		} else {
			sqlstateoffset_ret = sqlstateoffset;
		}
		
		/**
		 * Set our file path.
		 */
		loader.setJavFncPath(request.javFncPath);

		/**
		 * Extract the argument types into something that roughly identifies
		 * each of the parameter types by database (may be overloaded to mean
		 * more than one thing).
		 */
		UDFArg_t[] argtypes = extractArgumentTypes(udftype, numargs);

		/**
		 * Determine if the cached method information has changed.
		 */
		boolean changed = request.udftype == UdfType.MgcTTUDFTblFnc && request.tablePhase == 20
				|| !isSameMethod(request, cache, argtypes);
		for (int i = 0; i < argtypes.length; i++) {
			// Anytype parameters can resolve to different Java classes per call, so the cached
			// method can never be reused for them.
			if (argtypes[i].isAnytypeParam()) {
				changed = true;
				break;
			}
		}

		// Stored only after the comparison above, so the next call compares against this call's
		// types.
		cache.argtypes = argtypes;

		// log to see new path
		if (log.isDebugEnabled()) {
			log.debug("changed={}", changed);
		}

		/**
		 * Dual buffer operators are always treated as changed.
		 */
		if (!changed &&
				(request.udftype == UdfType.MgcTTUDFTblOp ||
						request.udftype == UdfType.MgcTTUDFTblContract) &&
						cache.instance != null &&
						DualBufferOperator.class.isInstance(cache.instance)) {
			changed = true;
		}
		// check for null argument type
		Validate.notNull(argtypes);

		/**
		 * Construct a routine. This routine will abstract the various types
		 * of routines supported by the TD Java API.
		 */
		Routine routine;

		if (changed) {
			routine = UdfFactory.create(udftype, fnc, argtypes, loader, request.dataaccess);
			cache.routine = routine;

		} else {

			routine = cache.routine;

		}

		/**
		 * Check the thread safe setting.
		 */
		resetThreadSafe();
		
		/**
		 * Prepare the resolver.
		 */
		Resolver resolver;

		if (changed) {

			resolver = new Resolver(cache, loader, request);
			resolver.prepareJars();
			log.debug("first after prepare jar={}",changed);

		} else {

			resolver = null;

		}

		/**
		 * Prepare the parameters.
		 */
		if (changed && request.udftype != UdfType.MgcTTUDFTblOp) {

			int count    = routine.getParamCount();
			cache.classes = new Class[count];
			cache.params  = new Object[count];

		} 
		
		try {
			
			/**
			 * Compute the count based on what type of function we're doing.
			 */
			
			int startPosition = routine.getStartPosition ();
			int lastPosition = 0;
	

        			if ( ( request.udftype != UdfType.MgcTTUDFTblOp ) && (request.udftype != UdfType.MgcTTUDFTblContract ) )
            		{
               			lastPosition  = routine.getLastPosition ();
               			
            		}
            		else
            		{
					// Table operators and contracts leave lastPosition at 0, so the descriptor
					// loops below do nothing and these classes come from the metadata.
					cache.classes = TblOpData.setupParamClass(request);
					cache.threadsafe = request.threadsafe;
					cache.classname = request.classname;
					
            		}
					
					// get the classloader for the udf class/classname
				ClassLoader cl = (ClassLoader)loader.getClassLoaderForJar(cache.classLoaderKey, request.classname, request.threadsafe); 
				
				// Load system parameters.
		        routine.loadSystemParameters(request,cache.params, cache.classes, cl);
		        
			if (changed) {

				/**
				 * Allocate descriptors for each of these parameters and provide
				 * the class to our resolver.
				 */
				cache.descriptors = new DataType[lastPosition];

				for (int i = 0; i < lastPosition; i++) {
					UDFArg_t argtype = argtypes [i];
					cache.descriptors [i] = TypeFactory.createDescriptor(argtype, loader, routine.getJdbcDbsObj(), request.udftype, request.dataaccess, i);
				}

				for (int i = 0; i < lastPosition; i++) {
					// Descriptor classes are placed after the system parameters, which occupy the
					// slots before startPosition.
					cache.classes [startPosition+i] = cache.descriptors [i].getJavaClass();
				}

				// resolver is only non-null when changed is true, which is the only time this line
				// runs.
				cache.mid = resolver.load (cache.classes);

			}

			return (call(udftype, sqlstateoffset, argtypes, routine, changed));

		} finally {
			// The routine is closed even when resolution or invocation throws, before processit
			// turns the exception into a message.
			routine.close();
			log.trace("execute complete");
		}

	}
	
	private void dump() {
		
		log.trace("===================================================");
		log.trace("UDF type        = {}", request.udftype);
		log.trace("aggregate phase = {}", request.aggregatePhase);
		log.trace("table phase     = {}", request.tablePhase);
		log.trace("ctx             = {}", request.ctx);
		log.trace("dbid            = {}", request.dbid);
		log.trace("classpath       = {}", request.classpath);
		log.trace("class           = {}", request.classname);
		log.trace("method          = {}", request.methodname);
		log.trace("javaLibPath     = {}", request.javaLibraryPath);
		log.trace("javFncPath      = {}", request.javFncPath);
		log.trace("===================================================");
		log.trace("step1 process request. ");
		
	}

	private UDFArg_t[] extractArgumentTypes(UdfType udftype, int numargs) {

		UDFArg_t[] argtypes = new UDFArg_t[numargs];

		// Each argument occupies 6 bytes in argstype1 and 8 bytes in argstype2, so argument i
		// starts at 6*i and 8*i, e.g. argument 3 at offsets 18 and 24.
		for (int i = 0, index1 = 0, index2 = 0; i < numargs; i++, index1 += 6, index2 += 8) {

			argtypes[i] = new UDFArg_t(request.argstype1, index1, request.argstype2, index2, i, udftype);

			log.debug("argtypes[i]={}", argtypes[i]);

		}

		return (argtypes);

	}

	private boolean isSameMethod(Request request, Cache cache, UDFArg_t[] argtypes) {

		// Without a classpath the cache cannot be matched, so the method is resolved again every
		// time.
		if (request.classpath == null) return (false); // wrap always changes

		return (request.classpath.equals(cache.classpath) &&
				request.classname.equals(cache.classname) &&
				cache.mid != null &&
				request.methodname.equals(cache.mid.getName()) &&
				request.dbid == cache.dbid &&
				Arrays.equals(argtypes, cache.argtypes));

	}

	private byte[] call(UdfType udftype, int sqlstateoffset, UDFArg_t[] argtypes, Routine routine, boolean changed) throws Exception {

		/**
		 * Extract the parameters into the parameter list.
		 */
		cache.extract.start();
		
		if( udftype == UdfType.MgcTTUDFTblContract || ( udftype == UdfType.MgcTTUDFTblOp ))
		{
			if( udftype == UdfType.MgcTTUDFTblOp )
			{
				((TableOperator) routine).setupapplication(server, SecInt, SemID, TblOpData);
		
				//set up the input and output parameters
				cache.params = TblOpData.setupParams(udftype, cache.instance, SecInt);
			}
			else
			{
				((TableOperatorContract) routine).setupapplication(SemID);	
				
				cache.params = TblOpData.setupParams(udftype, cache.instance, SecInt);
				
			}
			
		}
		else
		{
			Validate.notNull(cache.params);
			Validate.notNull(cache.descriptors);
			
			int numInputargsnonRS = routine.getCountInputArguments();
			int numOutputargsnonRS = routine.getCountOutputArguments();
			
			numOutputParm = numOutputargsnonRS;
				    		
			/**
			 * This routine will copy the data from our input parcel into our parameters.
			 * It also provides an opportunity to handle annotated types.
			 */ 
			
			//Set the Input and Input metadata objects for unpacking of data
			routine.unpackInputParameters(argtypes,changed,new Parcel(new ByteArrayInputStream(request.data,0,request.indatasize)), new Parcel(new ByteArrayInputStream(request.data,request.indatasize,request.data.length-request.indatasize)), new Parcel(new ByteArrayInputStream(request.data,request.procNmoffset - (8*numInputargsnonRS),8*numInputargsnonRS)),
				(udftype == UdfType.MgcTTExtSP)? (new Parcel(new ByteArrayInputStream(request.data,request.indatasize + sqlstateoffset - (8*(numOutputargsnonRS - routine.getCountResultSetArgument())), (8*(numOutputargsnonRS - routine.getCountResultSetArgument()))))):null, cache.params, cache.descriptors);
		
		}
		cache.extract.stop();
		/**
		 * Invoke the requested method.
		 */
		cache.invoke.start();
		
		routine.invoke(cache.mid, cache.instance, cache.params);
		
		cache.invoke.stop();
		
		/**
		* Table operators return no output here.
		*/
	   if(udftype == UdfType.MgcTTUDFTblOp){
		   return null;
	   }

		cache.save.start();

		
		 /**
		* Get a parcel with all the output values replaced.
		*/    	 
		log.trace("write output values...");
		
		Parcel outputp = routine.writeOutputValues(cache.descriptors);
		
		   

		   
	   cache.save.stop();

		cache.indicators.start();

		log.trace("write null indicators...");
		
		byte[] message = routine.writeNullIndicatorAndException(outputp,null, cache.descriptors, cache.params, 0); 
		

		cache.indicators.stop();
		
		return (message);

	}

	private TeradataSqlException nomethod(NoSuchMethodException ex) {
		log.error("", ex);
		String sqlState = "39001";
		String message  = "TD:8";
		return (new TeradataSqlException(sqlState,message));
	}
	
	private TeradataSqlException noclass(ClassNotFoundException ex) {
		log.error("", ex);
		String message = ex.getMessage();
		if (message.startsWith("jar_file_is_missing")) 
			return (new TeradataSqlException("39001", "TD:G"));
		return (new TeradataSqlException("39001", "TD:7"));
	}

	private SQLException invocation(InvocationTargetException ex) {

		/** 
		 * Treat security exception differently
		 */
		if (ex.getTargetException() instanceof SecurityException) {            
			log.error("processit failed: ", ex.getTargetException());

			// Use a generic SQLSTATE
			String sqlState = "39001";

			// Use a generic message.
			String message  = "TD:H:";

			return (new TeradataSqlException(sqlState,message));
		}

		if (ex.getTargetException() instanceof SQLException) {
			SQLException sqle = (SQLException) ex.getTargetException();
			String sqlState = sqle.getSQLState();

			// The no-more-data state is returned unchanged so error() can recognise it and send
			// the prebuilt no-more-data message instead of a failure text.
			if (NO_MORE_DATA.equals(sqlState)) {
				return(sqle);
			}

			TeradataSqlException tdsqle = new TeradataSqlException (sqle.getSQLState(), sqle.getMessage());
			log.error("processit failed: ", sqle);
			Loader.log(sqle);

			// A vendor state in class 38 other than the generic 38000 passes through as raised;
			// every other state is reported as 39001 with the original state carried in the text.
			if (sqlState != null && sqlState.length()==5 && sqlState.startsWith("38") && sqlState.compareTo("38000") != 0) {
				return (tdsqle);
			}


			/**
			 * Otherwise, disguise as a 39001 exception and report our own SQLSTATE.
			 */
			String mesrequest = "TD:C:" + sqlState;

			String param = sqle.getMessage();
			int errorCode = ((SQLException)(ex.getTargetException())).getErrorCode();
			// Budget the appended text against a 200-character message: area is what remains after
			// the "TD:C:" prefix and SQLSTATE, e.g. 200 - 10 = 190 for a five-character state.
			int area = 200 - mesrequest.length();

			if (area >= 20 && param != null && param.length() > 0) {
				if (errorCode != 0) {
					// "[Error n]: " plus the code takes roughly 14 characters, so a parameter up
					// to area - 14 fits whole; longer ones are cut to area - 18 and get "..." so
					// the total stays near the budget.
					if (param.length() <= area - 14) {
						mesrequest += "[Error " + errorCode + "]: " + param;
					} else {
						mesrequest += "[Error " + errorCode + "]: " + param.substring(0, area - 18);
						mesrequest += "...";
					}
				} else {
					// Without an error code only ": " is added, so the parameter may use area - 2;
					// when cut, area - 6 leaves room for the ellipsis.
					if (param.length() <= area - 2) {
						mesrequest += ": " + param;
					} else {
						mesrequest += ": " + param.substring(0, area - 6);
						mesrequest += "...";
					}
				}
			}

			return (new TeradataSqlException("39001", mesrequest));

		}

		log.error("processit failed: ", ex.getTargetException());            

		/**
		 * Generate our own SQL exception.
		 */
		String sqlState = "38000";
		String mesrequest = "TD:A:" + ex.getTargetException().getClass().getName();

		String param = ex.getTargetException().getMessage();
		// Unlike the other paths the prefix length is not subtracted, so with a long class name
		// this text can exceed 200 characters.
		int area = 200;

		if (area >= 20 && null != param && param.length() > 0) {
			// Four characters cover " (" and ") "; a cut parameter keeps area - 12 characters
			// before "...".
			if (param.length() <= area - 4) {
				mesrequest += " (" + param + ") ";
			} else {
				mesrequest += " (" + param.substring(0, area - 12) + "...) ";
			}
		}

		return (new TeradataSqlException(sqlState, mesrequest));

	}

	private TeradataSqlException ioerror(IOException e) {

		log.error("", e);
		// Reports only the line of the top stack frame; an exception with an empty stack trace
		// would throw here.
		int lineNum = e.getStackTrace()[0].getLineNumber();
		String message = "TD:9:Error 9 encountered at line " + lineNum;
		return (new TeradataSqlException("39001", message));

	}

	private TeradataSqlException exception(Exception e)
	{
		if(log.isErrorEnabled())
			log.error("XSP execution: {}", e);
        
		String mesrequest = "TD:A:" + e.getClass().getName();
        
        String param = e.getMessage();
        // Same budgeting as the invocation path: what the parameter may use is 200 minus the
        // prefix, and nothing is appended if fewer than 20 characters remain.
        int area = 200 - mesrequest.length();

        if (area >= 20 && null != param && param.length() > 0) {
            if (param.length() <= area - 4) {
                mesrequest += " (" + param + ") ";
            } else {
                mesrequest += " (" + param.substring(0, area - 12) + "...) ";
            }
        }

        return (new TeradataSqlException("39001", mesrequest));
        
	}

	private TeradataSqlException throwable(Throwable e) {
		log.error("", e);
		StackTraceElement[] stackTrace = e.getStackTrace();
		String message = "TD:9:Error 9 encountered at line " + stackTrace[0].getLineNumber();
		return (new TeradataSqlException("39001", message));
	}

	private byte[] error(int sqlstateoffset, SQLException e) {

		Encoding encoding = null;
		
		if (request.udftype == UdfType.MgcTTExtSP) {
			
			encoding = Encoding.valueOf(request.xspchartype);
			
		}

		try {
			// A null SQLSTATE is sent as "U0XXX" so the reply always holds a five-character state.
			String sqlstate = e.getSQLState() == null ? "U0XXX" : e.getSQLState();

			if (NO_MORE_DATA.equals(sqlstate)) {
				byte rc [] = null;
				
				FNCSecInt fnc = ServerThread.getThreadFNCSecInt();
				// Separate cached messages for Unicode and for other frame character sets; both
				// are built lazily on first use and reused after that.
				if( fnc != null && fnc.getUdf().getEVLOpnFrameOp_chartype() == Encoding.EVLUNICODE )
				{
					if( U_NO_MORE_DATA_MESSAGE == null )
					{
						U_NO_MORE_DATA_MESSAGE = createNoMoreDataMessage();
					}
					rc = U_NO_MORE_DATA_MESSAGE;
				}
				else
				{
					if( L_NO_MORE_DATA_MESSAGE == null )
					{
						L_NO_MORE_DATA_MESSAGE = createNoMoreDataMessage();
					}
					rc = L_NO_MORE_DATA_MESSAGE;
				}
				
				// Return an empty buffer up to the SQLSTATE offset,
				// followed by the SQLSTATE and message text.
				//
				byte[] buffer = new byte[ sqlstateoffset + rc.length ];
				System.arraycopy( rc, 0, buffer, sqlstateoffset, rc.length );
				return( buffer );
			}
			  
			String param = e.getMessage();

			/**
			 * Write back outputbuff.
			 */
			ByteArrayOutputStream baos = new ByteArrayOutputStream (sqlstateoffset);
			Parcel outputp = new Parcel(baos);
			
			byte[] outputBuff = new byte[sqlstateoffset];
			if(sqlstateoffset > 0) {
				if(numOutputParm > 0) {
					// The last 8 bytes per output parameter before the SQLSTATE offset are copied
					// from the request so the error reply keeps them; if they would start at or
					// before offset 0 they are not copied.
					int outputOffset = sqlstateoffset - (8*numOutputParm);
					if(outputOffset > 0) {
						System.arraycopy(request.data, request.indatasize+outputOffset, outputBuff, outputOffset, 8*numOutputParm);
					}
				}
			}
			outputp.putByteData(outputBuff, sqlstateoffset);
			

			/**
			 * Write the SQL state and message text.
			 */
			outputp.padding(8 - outputp.putStr(sqlstate,1, 5));
			outputp.putErrStr(param, encoding);

			
			if (Loader.debug) {
				log.debug("SQLState,ErrMsg." + sqlstate + "," + param);
			}

			return (baos.toByteArray());

		} catch (IOException ex) {
			log.error("failed to report error", ex);
		} catch (TeradataSqlException ex) {
			log.error("failed to report error", ex);
		}

		return (null);

	}

	private static byte[] U_NO_MORE_DATA_MESSAGE = null;
	private static byte[] L_NO_MORE_DATA_MESSAGE = null;
	// Builds the SQLSTATE and message text that report no more data.
	//
	static byte[] createNoMoreDataMessage()
	{
		try{
		ByteArrayOutputStream baos = new ByteArrayOutputStream ();
		Parcel output = new Parcel(baos);
		
		/**
		 * Write the SQL state and message text.
		 */
		output.padding(8 - output.putStr( NO_MORE_DATA, 1, 5));
		output.putErrStr("TD:C:" + NO_MORE_DATA + ": no more data" );

		return (baos.toByteArray());
	}catch(TeradataSqlException te){
		// Building into an in-memory stream is not expected to fail, so checked exceptions are
		// rethrown unchecked.
		throw new IllegalArgumentException(te);
	}
		catch(IOException ioe){
			throw new IllegalArgumentException(ioe);
		}
	}
}
