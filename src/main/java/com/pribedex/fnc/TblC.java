/*
 * Implements TblProvider by turning most calls into requests to the native FNC interface. A
 * private static helper writes an op code byte and any int arguments through a Parcel into a fresh
 * byte array, passes it to FNCcall.wrapper_FNC_function, and casts the reply to the int[], long[]
 * or byte[] it expects. Public methods then map those raw replies to booleans, checked column
 * metadata or exceptions. Scratchpad objects are turned into Java serialization bytes before
 * sending and read back through ObjectInputStreamWithLoader with the class loader given to
 * setLoader, which is the only instance state.
 */
package com.pribedex.fnc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.SQLException;

import com.pribedex.fnc.loader.ObjectInputStreamWithLoader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TblC implements TblProvider {

    private static final Logger log = LoggerFactory.getLogger(TblC.class);

    /**
     * Stays null until setLoader is called.
     */
    private ClassLoader loader;

    /**
     * Package-private, so only code in this package, such as TblFactory's BAD instance, creates
     * it; construction only logs and makes no native call.
     */
    TblC()
    {
        log.debug("JServer.on_hybrid  = false : using C FNC interface");
    }

	/**
	 * Sends a fresh one-element array holding 0 and returns only the status from getPhase; the
	 * phase written into that array is discarded.
	 */
	public int getMode() throws IOException {          
        return getPhase(new int[1]);
	}  

	/**
	 * x is both input and output: x[0] is sent, then overwritten with the phase decoded from the
	 * request buffer, so x must have at least one element.
	 */
	public int getPhase(int[] x) throws IOException {          
        return FNC_GetPhase(x);
	}

	public int getPhaseEx(int[] x,int ctxNum) throws IOException {        
		return FNC_GetPhaseEx(x,ctxNum);
	}

	public void allocCtx(int size) throws IOException, SQLException
    {        
        this.FNC_initTblCtx(size);
    }

    /**
     * Stores buf unchanged as the general scratchpad; getCtxObject() reads it back with
     * ObjectInputStream, so buf must be a Java serialization stream for that call to succeed.
     */
    public void setCtxObject(byte[] buf) throws IOException, SQLException
    {
        Tbl_FNC_setObject(buf);
    }

    /**
     * Returns the general scratchpad's raw bytes without deserializing them; the argument is not
     * read.
     */
    public byte[] getCtxObject(byte[] nouse) throws IOException,
            ClassNotFoundException, SQLException
    {
        return Tbl_FNC_getObject();
    }

	/**
	 * Serializes object only to learn its size and allocates a context of that many bytes; the
	 * object itself is not sent, so storing it takes a separate setCtxObject call. Example: a
	 * 120-byte stream leads to FNC_initTblCtx(120).
	 */
	public void allocCtx(Object object) throws IOException, SQLException {        
        log.debug("Tbl(obj) start");
        ByteArrayOutputStream bufStream = new ByteArrayOutputStream();
        ObjectOutputStream os = new ObjectOutputStream(bufStream);
        log.debug("Tbl ready to write");
        os.writeObject(object);
        log.debug("Tbl wrote object");
        // Closing flushes ObjectOutputStream's buffered data, so toByteArray sees the complete
        // stream and the true length.
        os.close();
        byte[] buf = bufStream.toByteArray();
        log.debug("Tbl prepare fnc_initTblCtx with buf.length {}", buf.length);

        long ret = FNC_initTblCtx(buf.length);

        log.debug("Tbl Finsih, tblCtxRef= {}", ret);
        // A reference of 0 marks failure; Error is not an Exception, so catch (Exception) blocks
        // in callers will not stop it.
        if(ret == 0)
        {
            throw new Error("Tbl.allocCtx(Object) Failed");
        }
	}

	/**
	 * True only for a native result of exactly 1; any other value reads as false.
	 */
	public boolean control() throws IOException {        
        return (FNC_TblControl() == 1);
	}

	/**
	 * Sends only the op code, with no column index; a null reply becomes an Error rather than the
	 * SQLException the per-column getters use.
	 */
	public int[] getColDef() throws IOException, SQLException {  
        ByteArrayOutputStream bufStream = new ByteArrayOutputStream();
        Parcel parcel = new Parcel(bufStream);       
        parcel.putByte(Parcel.FNC_OP.FNC_TblGetColDefs_OP.code());
        byte[] buf = bufStream.toByteArray();
        Object obj = new FNCcall().wrapper_FNC_function(buf);

        if(obj == null)
        {
            throw new Error("Tbl.getColDef() failed because it was called in a invalid context.");
        }

        return (int[])obj;
	}

	/**
	 * Returns colDef[3] only when the type code in colDef[0] is 1 through 6; a null reply and any
	 * other code give the same SQLException with vendor code 7848.
	 */
	public int getLength(int inputOrder) throws IOException, SQLException {        
    	Object obj;
    	obj = getColDef(inputOrder); 
        int[] colDef;
        if(obj == null)
        {
            throw new SQLException("Tbl.getLength(int) is invalid for the type of column intended", "TS000", 7848);
        }
        else {
            colDef = (int[])obj;   
        }

        // colDef[0] holds the column's data type code
        if (colDef[0] != 1 && colDef[0] != 2
                && colDef[0] != 3 && colDef[0] != 4
                && colDef[0] != 5 && colDef[0] != 6) 
        {
        	throw new SQLException("Tbl.getLength(int) is invalid for the type of column intended", "TS000", 7848);
        }
        
        return colDef[3];
	}

	/**
	 * Accepts a different set of type codes than getLength but reads the same slot, colDef[3].
	 * Example: with colDef[0] == 16 it returns colDef[3], while getLength on that column throws.
	 */
	public int getPrecision(int inputOrder) throws IOException, SQLException {        
    	Object obj;
    	obj = getColDef(inputOrder); 
        int[] colDef;
        if(obj == null)
        {
            throw new SQLException("Tbl.getPrecision(int) is invalid for the type of column intended", "TS000", 7849);
        }
        else {
            colDef = (int[])obj;   
        }

        if (colDef[0] != 16 
        		&& colDef[0] != 31
        		&& colDef[0] != 17 
        		&& colDef[0] != 32
        		&& colDef[0] != 11 
        		&& colDef[0] != 12
        		&& colDef[0] != 13 
        		&& colDef[0] != 14
				&& colDef[0] != 37 
				&& colDef[0] != 38)
		{
        	throw new SQLException("Tbl.getPrecision(int) is invalid for the type of column intended", "TS000", 7849);
        }
        
        return colDef[3];
	}

	/**
	 * Accepted codes, 11 to 14, 37 and 38, are a subset of getPrecision's, and the result comes
	 * from colDef[4]. Example: code 12 passes both getPrecision and getScale, but 16 passes
	 * getPrecision and fails here with vendor code 7850.
	 */
	public int getScale(int inputOrder) throws IOException, SQLException {        
    	Object obj;
    	obj = getColDef(inputOrder); 
        int[] colDef;
        if(obj == null)
        {
            throw new SQLException("Tbl.getScale(int) is invalid for the type of column intended", "TS000", 7850);
        }
        else {
            colDef = (int[])obj;   
        }
        
        if (colDef[0] != 11 
        		&& colDef[0] != 12
        		&& colDef[0] != 13 
        		&& colDef[0] != 14
				&& colDef[0] != 37 
				&& colDef[0] != 38) 
        {
        	throw new SQLException("Tbl.getScale(int) is invalid for the type of column intended", "TS000", 7850);
        }
        
        return colDef[4];
	}
	
	/**
	 * Sends the op code then inputOrder and returns the raw reply, which may be null; the public
	 * getters turn null into a SQLException.
	 */
	private Object getColDef(int inputOrder) throws IOException
	{
		ByteArrayOutputStream bufStream = new ByteArrayOutputStream();
        Parcel parcel = new Parcel(bufStream);        
		parcel.putByte(Parcel.FNC_OP.FNC_TblGetColDef_OP.code());
    	parcel.putInt(inputOrder);
    	byte[] buf = bufStream.toByteArray();
    	return new FNCcall().wrapper_FNC_function(buf);
	}

	/**
	 * Opposite sense to control and abort: true when the native result is 0.
	 */
	public boolean optOut() throws IOException {
		return (FNC_TblOptOut() == 0);
	}

	public boolean abort() throws IOException {
		return (FNC_TblAbort() == 1);
	}

	public int downAMP() throws IOException, SQLException {		
		return FNC_DownAMP();
	}

	public int stpNextOK() throws IOException {
		return FNC_stpNextOK();
	}

	public int isParallelStp() throws IOException {
		return FNC_ISParallelStp();
	}

	/**
	 * Only 0 and 1 are valid replies; any other value throws an Error.
	 */
	public boolean firstParticipant() throws IOException ,SQLException {		
		switch(FNC_TblFirstParticipant())
		{
			case 0:
				return false;
			case 1:
				return true;
			default:
				throw new Error(
			  	"Tbl.firstParticipant() was called in the wrong mode or phase");
		}
	}

	/**
	 * Sends the op byte followed directly by the serialized bytes, written through parcel.out with
	 * no length prefix from this code, so the payload runs to the end of the buffer; a -1 status
	 * throws Error.
	 */
	public void setCtrlCtx(Object object) throws IOException, SQLException {  
        log.debug("setCtrlCtx start obj= {}" , object); 
        ByteArrayOutputStream bufStream = new ByteArrayOutputStream();
        ObjectOutputStream os = new ObjectOutputStream(bufStream);             
        os.writeObject(object);

        os.close();
        byte[] buf = bufStream.toByteArray();

        ByteArrayOutputStream tmpStream = new ByteArrayOutputStream();
        Parcel parcel = new Parcel(tmpStream);        
		parcel.putByte(Parcel.FNC_OP.FNC_TblsetCtrlCtx_OP.code());
		parcel.out.write(buf);	
		byte[] tmpbuf = tmpStream.toByteArray();
        int[] ret = (int[])new FNCcall().wrapper_FNC_function(tmpbuf);
        
        if(ret[0] == -1)
        {
            throw new Error("Tbl.setCtrlCtx Failed.");
        }
	}

	/**
	 * Null bytes from the native side become an Error before any deserialization is tried.
	 */
	public Object getCtrlCtx() throws IOException, ClassNotFoundException, SQLException {
        Object object = null;
        log.debug("getCtrlCtx start"); 
        byte[] buf = Tbl_FNC_getCtrlCtx();
        if(buf == null)
        {
            throw new Error("The control scratchpad has not been previously allocated with a call to Tbl.setCtrlCtx(Object).");
        }
        log.debug("getCtrlCtx FNC = {}", buf.length); 
        ByteArrayInputStream bufStream = new ByteArrayInputStream(buf);
        // readObject resolves classes through the loader field set by setLoader, when one is set.
        ObjectInputStream is = new ObjectInputStreamWithLoader(bufStream, loader);			
		object = is.readObject();

        return object;
	}
    /**
     * Unlike allocCtx(Object), the serialized bytes themselves are sent, through
     * Tbl_FNC_setObject, which throws Error on a -1 status.
     */
    public void setCtxObject(Object object) throws IOException, SQLException
    {
        log.debug("setObject start obj= {}" , object); 
        ByteArrayOutputStream bufStream = new ByteArrayOutputStream();			
        ObjectOutputStream os = new ObjectOutputStream(bufStream);
        os.writeObject(object);
        os.close();
        byte[] buf = bufStream.toByteArray();
        Tbl_FNC_setObject(buf);
    }
    /**
     * Always throws UnsupportedOperationException; getPhase and getPhaseEx are the native phase
     * queries here.
     */
    public byte getCurrentPhase()
    {
        throw new UnsupportedOperationException();
    }
	
	public void setLoader(ClassLoader loader) {
        	this.loader = loader;
	}

    /**
     * Counterpart of setCtxObject(Object): fetches the general scratchpad bytes and reads one
     * object; null bytes become an Error.
     */
    public Object getCtxObject() throws IOException,
            ClassNotFoundException, SQLException
    {
        Object object = null;
        log.debug("getObject start"); 
        byte[] buf = Tbl_FNC_getObject();
        if(buf == null)
        {
            throw new Error("The general scratchpad has not been previously allocated with a call to Tbl.allocCtx(Object).");
        }
        log.debug("getObject FNC = {}", buf.length);

        ByteArrayInputStream bufStream = new ByteArrayInputStream(buf);			
        ObjectInputStream is = new ObjectInputStreamWithLoader(bufStream, loader);
        object = is.readObject();
        return object;
    }

	/**
	 * Request layout is the op byte then x[0] as an int; the reply's first element is the status
	 * returned to the caller.
	 */
	private static int FNC_GetPhase(int[] x) throws IOException
	{
		ByteArrayOutputStream bufStream = new ByteArrayOutputStream();
		Parcel parcel = new Parcel(bufStream);
		parcel.putByte(Parcel.FNC_OP.FNC_GetPhase_OP.code());
		parcel.putInt(x[0]);
		
		byte[] buf = bufStream.toByteArray();
		int[] ret = (int [])new FNCcall().wrapper_FNC_function(buf);

		// The native side writes the phase back into the request buffer in place, so it is decoded
		// again, skipping the op byte, to fill x[0].
		Parcel parcel_decode = new Parcel(new ByteArrayInputStream(buf));
		parcel_decode.getByteData(1);
		x[0] = parcel_decode.getInt();

		log.debug( "FNC_GetPhase_OP.result[0]=  {} ,x[0]= {}" , ret[0] , x[0]);
		return ret[0];
	} 
	  

	
	/**
	 * Layout is the op byte, x[0], then ctxNum; x[0] is decoded back as in FNC_GetPhase.
	 */
	private static int FNC_GetPhaseEx(int[] x, int ctxNum) throws IOException
	{
		ByteArrayOutputStream bufStream = new ByteArrayOutputStream();
		Parcel parcel = new Parcel(bufStream);
		parcel.putByte(Parcel.FNC_OP.FNC_GetPhaseEx_OP.code());
		parcel.putInt(x[0]);
		parcel.putInt(ctxNum);
		
		byte[] buf = bufStream.toByteArray();
		int[] ret = (int[]) new FNCcall().wrapper_FNC_function(buf);
		
		Parcel parcel_decode = new Parcel(new ByteArrayInputStream(buf));
		parcel_decode.getByteData(1);
		x[0] = parcel_decode.getInt();

		log.debug( "FNC_GetPhaseEx_OP.result[0]=  {} ,x[0]= {}" , ret[0] , x[0]);
		return ret[0];
	}

	/**
	 * Reply is a long[], unlike the int[] status replies; its first element is the reference
	 * allocCtx(Object) compares with 0.
	 */
	protected long FNC_initTblCtx(int size) throws IOException
	{
    	ByteArrayOutputStream bufStream = new ByteArrayOutputStream(); 
        Parcel parcel = new Parcel(bufStream); 
        parcel.putByte(Parcel.FNC_OP.FNC_initTblCtx_OP.code());
        
        parcel.putInt(size);

        byte[] buf = bufStream.toByteArray();
	    long[] ret = (long[])new FNCcall().wrapper_FNC_function(buf);
     
	    return ret[0];
	}

	/**
	 * Payload bytes follow the op byte directly; a -1 status throws Error.
	 */
	private static void Tbl_FNC_setObject(byte[] buf) throws IOException,SQLException
	{
    	ByteArrayOutputStream bufStream = new ByteArrayOutputStream(); 
    	Parcel parcel = new Parcel(bufStream); 
    	
        parcel.putByte(Parcel.FNC_OP.FNC_TblsetObject_OP.code());
        parcel.out.write(buf);
        byte[] tmpbuf = bufStream.toByteArray();
        int[] ret = (int[])new FNCcall().wrapper_FNC_function(tmpbuf);  
    
        if(ret[0] == -1)
        {
            throw new Error("Tbl.setCtxObject Failed.");
        }
	}
	
	/**
	 * Null passes through to callers, which decide whether it is an error.
	 */
	private static byte[] Tbl_FNC_getObject() throws IOException
	{
    	ByteArrayOutputStream bufStream = new ByteArrayOutputStream(); 
    	Parcel parcel = new Parcel(bufStream); 
    	    	
        parcel.putByte(Parcel.FNC_OP.FNC_TblgetObject_OP.code());
        byte[] buf = bufStream.toByteArray();
        return (byte[])new FNCcall().wrapper_FNC_function(buf);   	
	}
	
	private static void Tbl_FNC_setCtrlCtx(byte[] buf) throws IOException,
			SQLException
	{
		ByteArrayOutputStream bufStream = new ByteArrayOutputStream();	
		Parcel parcel = new Parcel(bufStream);
		
		parcel.putByte(Parcel.FNC_OP.FNC_TblsetCtrlCtx_OP.code());	
		parcel.out.write(buf);
		byte[] buftmp = bufStream.toByteArray();
		int[] ret = (int[])new FNCcall().wrapper_FNC_function(buftmp);

		if(ret[0] == -1)
		{
			throw new Error("Tbl.setCtrlCtx Failed.");
		}
	} 
		
	private static byte[] Tbl_FNC_getCtrlCtx() throws IOException
	{
		ByteArrayOutputStream bufStream = new ByteArrayOutputStream();	
		Parcel parcel = new Parcel(bufStream);
		parcel.putByte(Parcel.FNC_OP.FNC_TblgetCtrlCtx_OP.code());
		byte[] buf = bufStream.toByteArray();
		return (byte[])new FNCcall().wrapper_FNC_function(buf);
	}

	/**
	 * These single-op helpers share one shape: send just the op byte and return the first int of
	 * the reply, leaving its meaning to the public methods.
	 */
	private static int FNC_DownAMP() throws IOException
	{
		ByteArrayOutputStream bufStream = new ByteArrayOutputStream();	
		Parcel parcel = new Parcel(bufStream);
		parcel.putByte(Parcel.FNC_OP.FNC_DownAMP_OP.code());
		byte[] buf = bufStream.toByteArray();
		int[] ret = (int[])new FNCcall().wrapper_FNC_function(buf);
		return ret[0];
	}
	private static int FNC_stpNextOK() throws IOException
	{
		ByteArrayOutputStream bufStream = new ByteArrayOutputStream();	
		Parcel parcel = new Parcel(bufStream);
		parcel.putByte(Parcel.FNC_OP.FNC_StpNextOK_OP.code());
		byte[] buf = bufStream.toByteArray();
		int[] ret = (int[])new FNCcall().wrapper_FNC_function(buf);
		return ret[0];
	}
	private static int FNC_ISParallelStp() throws IOException
	{
		ByteArrayOutputStream bufStream = new ByteArrayOutputStream();	
		Parcel parcel = new Parcel(bufStream);
		parcel.putByte(Parcel.FNC_OP.FNC_ISParallelStp_OP.code());
		byte[] buf = bufStream.toByteArray();
		int[] ret = (int[])new FNCcall().wrapper_FNC_function(buf);
		return ret[0];
	}		
	/**
	 * Returns the raw code that firstParticipant maps to a boolean or an Error.
	 */
	private static int FNC_TblFirstParticipant() throws IOException
	{
		ByteArrayOutputStream bufStream = new ByteArrayOutputStream();	
		Parcel parcel = new Parcel(bufStream);
		parcel.putByte(Parcel.FNC_OP.FNC_TblFirstParticipant_OP.code());
		byte[] buf = bufStream.toByteArray();
		int[] ret = (int[])new FNCcall().wrapper_FNC_function(buf);
		return ret[0];
	}		
	private static int FNC_TblOptOut() throws IOException
	{
		ByteArrayOutputStream bufStream = new ByteArrayOutputStream();	
		Parcel parcel = new Parcel(bufStream);
		parcel.putByte(Parcel.FNC_OP.FNC_TblOptOut_OP.code());
		byte[] buf = bufStream.toByteArray();
		int[] ret = (int[])new FNCcall().wrapper_FNC_function(buf);
		return ret[0];
	}	
	private static int FNC_TblAbort() throws IOException
	{
		ByteArrayOutputStream bufStream = new ByteArrayOutputStream();	
		Parcel parcel = new Parcel(bufStream);
		parcel.putByte(Parcel.FNC_OP.FNC_TblAbort_OP.code());
		byte[] buf = bufStream.toByteArray();
		int[] ret = (int[])new FNCcall().wrapper_FNC_function(buf);
		return ret[0];
	}	
	private static int FNC_TblControl() throws IOException
	{
		ByteArrayOutputStream bufStream = new ByteArrayOutputStream();	
		Parcel parcel = new Parcel(bufStream);
		parcel.putByte(Parcel.FNC_OP.FNC_TblControl_OP.code());
		byte[] buf = bufStream.toByteArray();
		int[] ret = (int[])new FNCcall().wrapper_FNC_function(buf);
		return ret[0];
	}	
	

}
