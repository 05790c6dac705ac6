/*
 * Public-field description of one UDF request. Resolver reads classname, methodname, classpath,
 * javaLibraryPath, dbid, dataaccess, threadsafe and udftype from it, and threadsafe defaults to
 * false.
 */
package com.pribedex.fnc;

public class Request {
    public UdfType udftype;
	
    public byte tablePhase;

    public byte aggregatePhase;

    public int dbid;

    public int indatasize;

    public String classname;

    public String methodname;

    public String classpath;

    public String javaLibraryPath;
    public String javFncPath;
    public int dbaccess;
    public int numargs;
    public long ctx;
	
    public int procNmoffset;
    public int sqlstateoffset;

    public boolean dataaccess;

    public short xspchartype;
    public byte[] argstype1;
    public byte[] argstype2;

    public byte[] data;
    
    public boolean threadsafe = false;
}
