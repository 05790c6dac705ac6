/*
 * Holds the connection supplement settings: two availability flags and three strings naming a text
 * generator library, its function and a remote database. The constructor routes every value
 * through the public setters, which can also change it later. Strings are stored and returned as
 * given, null included.
 */
package com.pribedex.fnc.runtime;

import java.io.Serializable;

/**
 * 
 * This class used to store the Connection Supplement info
 */
public class ConnSupp implements Serializable{

    private boolean IsStaticplanInputAvailable;
    private boolean IsDelayedFetchAvailable;
    private String TextGeneratorLibrary;
    private String TextGeneratorFunc;
    private String RemoteDBName;
    


    /**
     * The argument order is static-plan flag, delayed-fetch flag, library, function, then remote
     * database. The two booleans, and likewise the three strings, can be swapped without a compile
     * error.
     */
    public ConnSupp(boolean isStaticPlan, boolean isDelayedAvailable,String textGeneratorLib, String textGeneratorFunc,String remoteDBName) 
    {
        this.setStaticPlan(isStaticPlan);
        this.setDelayedFetch(isDelayedAvailable);
        this.setTextGeneratorLibrary(textGeneratorLib);
        this.setTextGeneratorFunc(textGeneratorFunc);
        this.setRemoteDBName(remoteDBName);
    }
    
    public void setStaticPlan(boolean isStaticPlan) 
    {
        this.IsStaticplanInputAvailable = isStaticPlan;
    }
    
    public void setDelayedFetch(boolean isDelayedFetchActive)
    {
        this.IsDelayedFetchAvailable = isDelayedFetchActive;
    }

    public void setTextGeneratorLibrary(String textGeneratorLib)
    {
        this.TextGeneratorLibrary = textGeneratorLib;
    }

    public void setTextGeneratorFunc(String textGeneratorFunc)
    {
        this.TextGeneratorFunc = textGeneratorFunc;
    }

    public void setRemoteDBName(String remoteDBName)
    {
        this.RemoteDBName = remoteDBName;
    }

    /**
     * Reports the flag as a short, 1 for true and 0 for false, rather than as a boolean;
     * getIsDelayedFetchAvailable follows the same rule.
     */
    public short getIsStaticPlan()
    {
        if(IsStaticplanInputAvailable) return 1;
        else return 0;
    }

    public short getIsDelayedFetchAvailable()
    {
        if(IsDelayedFetchAvailable) return 1;
        else return 0;
    }
    
    public String getTextGeneratorLibrary()
    {
       
        return TextGeneratorLibrary;
    }

    public String getTextGeneratorFunc()
    {
        
        return TextGeneratorFunc; 
    }

    public String getRemoteDBName()
    {
        return RemoteDBName;
    }

}
