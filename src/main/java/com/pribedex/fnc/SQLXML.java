package com.pribedex.fnc;

import com.pribedex.fnc.data.TSQLXML;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Serializable;
import java.io.Writer;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

import javax.xml.transform.Result;
import javax.xml.transform.Source;

/**
 * java.sql.SQLXML backed by a CLOB; serialisation stores the CLOB locator reference rather than
 * its content.
 */
public class SQLXML implements java.sql.SQLXML, Serializable {

	private static final long serialVersionUID = 1L;
	private transient Clob clob;
	private TSQLXML txml;

	// allow FNC access for HybridUDF
	private transient FNCSecInt fnc = null;

	public SQLXML(Clob clob, TSQLXML txml) {
		if (JServer.on_hybrid) {
			this.fnc = ServerThread.getThreadFNCSecInt();
		}
		this.clob = clob;
		this.txml = txml;
	}

	//  For UDFs with inout.  Extract SQLXML from argValues at output /vseg
	public static java.sql.SQLXML getXSPInoutSQLXMLForNull(int ordinal) throws Exception {

		FNCSecInt fncInout = ServerThread.getThreadFNCSecInt(); 
		// The handle is the argument ordinal, resolved to a locator through shared memory.
		AccessSharedMem access = new AccessSharedMem(fncInout);	
		//Other than ARG (as PARAM), /vseg/udfmain passes through with SMemSeg.. need to load from there.

		int handle = ordinal;
		int locator;
		locator = LobFactory.getLocatorFromHandleorMMF(access, handle, false);

		LobProvider provider = new LobProvider(locator, fncInout);
		Clob CLOB = new Clob(provider, Encoding.EVLUNICODE); //this UnicodeCLOB is used for XML text field.
		//pass null for TSQLXML as it is an OUT param, and 
		//so we should not attempt to retrieve it.
		SQLXML sqx = new SQLXML(CLOB, null);
		return sqx;
	}

	//  Prepare SQLXML for serealization before TUDFContext object is destroyed
	private void writeObject(java.io.ObjectOutputStream out) throws java.io.IOException {
		out.defaultWriteObject();
		// The fixed 64-byte read in readObject must match the length written here.
		out.write(clob.provider.loc2Ref());
		out.writeObject(txml);
	}

	//  Reinitialize SQLXML from serialized data
	private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException, TeradataSqlException{
		in.defaultReadObject();
		byte [] locref = new byte[64];
		in.readFully(locref);
		// The CLOB is rebuilt as Unicode from the locator reference; the FNC handle is attached
		// again because it is transient.
		clob=new Clob(LobFactory.getProvider(locref),Encoding.EVLUNICODE);
		txml = (TSQLXML) in.readObject();
		// allow FNC access for HybridUDF
		if (JServer.on_hybrid) {
			this.fnc = ServerThread.getThreadFNCSecInt();		    
		}
	}

	/**
	 * Returns the SQLXML object that was allocated by the system.  Used when this XML
	 * argument is returned from the function.
	 * @return java.sql.SQLXML
	 * @throws SQLException
	 */
	public static java.sql.SQLXML getUDFOutputSQLXML() throws SQLException {
		return LobFactory.createXML();
	}

//	invokes Clob.clean() on the underlying CLOB by reflection.
	public void clean() throws Exception {
		Method m= Clob.class.getDeclaredMethod("clean");
		m.invoke(clob,(Object[])null);
	}	
	public void free() throws SQLException{
		clob.free();        
	}
	public InputStream getBinaryStream() throws SQLException {
		// Byte streams switch the CLOB to Latin and character access switches it to Unicode; the
		// setting stays for later calls.
		clob.setEncoding(Encoding.EVLLATIN1);
		return clob.getBinaryStream();
	}
	public Reader getCharacterStream() throws SQLException {
		clob.setEncoding(Encoding.EVLUNICODE);
		return clob.getCharacterStream();
	}
	@SuppressWarnings("unchecked")
	public <T extends Source> T getSource(Class<T> sourceClass)
	throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}
	public String getString() throws SQLException {
		clob.setEncoding(Encoding.EVLUNICODE);
		// Positions are 1-based and the length is narrowed to int.
		return clob.getSubString(1, ((int)clob.length()));
	}
	public OutputStream setBinaryStream() throws SQLException {

		clob.setEncoding(Encoding.EVLLATIN1);
		return clob.setBinaryStream(1);
	}
	public Writer setCharacterStream() throws SQLException {

		clob.setEncoding(Encoding.EVLUNICODE);
		return clob.setCharacterStream(1);
	}
	@SuppressWarnings("unchecked")
	public <T extends Result> T setResult(Class<T> resultClass)
	throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}
	public void setString(String value) throws SQLException {
		clob.setEncoding(Encoding.EVLUNICODE);
		clob.setString(1,value);        
	}
	public boolean userModified() {
		// clob is transient, so it can be null after failed construction; that reads as not
		// modified.
		if (clob == null) {
			return false;
		}

		return clob.userModified();
	}
	/* return the locator of the underlying CLOB */
	public int Locator() throws SQLException{
		return clob.Locator();
	}
}
