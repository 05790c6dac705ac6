/*
 * Holds the parts of a work identifier as public short fields plus a one-byte level, with getters
 * and setters. Each numbered pair of fields is set together through a single setter.
 */
package com.pribedex.fnc;

public class sysworkid_t {
	
	/**
	 * The fields are public, so callers can also read or change them directly without the
	 * accessors.
	 */
	public short logicalhostid;
	public short sessionno1;
	public short sessionno2;
	    
		public short procid;
		public short userid1;
		public short userid2;
		public short requestno1;
		public short requestno2;
		public short statementno;
		public byte  worklevel;         


  
	/**
	 * Copies each argument into its field with no checks; the shorts keep their signed range of
	 * -32768 to 32767.
	 */
	public sysworkid_t(short logicalhostid, short sessionno1, short sessionno2,
			short procid, short userid1, short userid2, short requestno1, short requestno2,
			short statementno, byte worklevel) {
		super();
		this.logicalhostid = logicalhostid;
		this.sessionno1 = sessionno1;
		this.sessionno2 = sessionno2;
		this.procid = procid;
		this.userid1 = userid1;
		this.userid2 = userid2;
		this.requestno1 = requestno1;
		this.requestno2 = requestno2;
		this.statementno = statementno;
		this.worklevel = worklevel;
	}


	/**
	 * Sets every field to zero, the same values Java would give these fields by default.
	 */
	public sysworkid_t() {	
			this.logicalhostid = (short) 0;
			this.sessionno1 = (short) 0;          
			this.sessionno2 = (short) 0;
			this.procid = (short) 0;
			this.userid1 = (short) 0;
			this.userid2 = (short) 0;
			this.requestno1 = (short) 0;         
			this.requestno2 = (short) 0;
			this.statementno = (short) 0;
			this.worklevel = (byte)  0;
	}

	public short getLogicalhostid() {
		return logicalhostid;
	}

	public void setLogicalhostid(short logicalhostid) {
		this.logicalhostid = logicalhostid;
	}


	public short getSessionno1() {
		return sessionno1;
	}


	/**
	 * Sets both halves of the session number at once; there is no setter for either half alone.
	 */
	public void setSessionno(short sessionno1, short sessionno2) {
		this.sessionno1 = sessionno1;
		this.sessionno2 = sessionno2;
	}

	public short getSessionno2() {
		return sessionno2;
	}


	public short getProcid() {
		return procid;
	}

	public void setProcid(short procid) {
		this.procid = procid;
	}

	public short getUserid1() {
		return userid1;
	}

	/**
	 * As with setSessionno, userid1 and userid2 can only be changed as a pair.
	 */
	public void setUserid(short userid1, short userid2) {
		this.userid1 = userid1;
		this.userid2 = userid2;
	}
	
	public short getUserid2() {
		return userid2;
	}
	
	public short getRequestno1() {
		return requestno1;
	}

	/**
	 * The two halves of the request number are also written together.
	 */
	public void setRequestno(short requestno1, short requestno2) {
		this.requestno1 = requestno1;
		this.requestno2 =  requestno2;
	}
	public short getRequestno2() {
		return requestno2;
	}


	public short getStatementno() {
		return statementno;
	}


	public void setStatementno(short statementno) {
		this.statementno = statementno;
	}


	public byte getWorklevel() {
		return worklevel;
	}


	public void setWorklevel(byte worklevel) {
		this.worklevel = worklevel;
	}

}
