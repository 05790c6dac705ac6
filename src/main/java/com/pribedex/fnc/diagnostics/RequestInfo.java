/*
 * Pairs a request id with three flags that record whether the failed, active and finished states
 * have been updated. Ordering, hashing and equality all use the id alone, so two objects with the
 * same id but different flags count as equal and sort together.
 */
package com.pribedex.fnc.diagnostics;

/**
 * Stores the requestId of the query and its update flags.
 */
public class RequestInfo implements Comparable<RequestInfo>
{
    private long _requestId;
    
    private boolean _updated_isFailed;
    private boolean _updated_isActive;
    private boolean _updated_isFinished;
    
    /**
     * The finished flag is not set here but still starts false by Java default, and the id starts
     * at 0.
     */
    public RequestInfo()
    {
        this.set_updated_isActive(false);
        this.set_updated_isFailed(false);
    }
    
    public long get_requestId() {
        return _requestId;
    }

    public void set_requestId(long _requestId) {
        this._requestId = _requestId;
    }

    @Override
    public int compareTo(RequestInfo t) 
    {     
       if (this._requestId < t._requestId)      return -1 ;
       else if (this._requestId > t._requestId) return 1  ;
       else                                     return 0  ;
    }
    
    @Override
    public int hashCode()
    {
        return new Long (this._requestId).hashCode();
    }

    /**
     * Casts without a type check, so the argument must be a non-null RequestInfo; any other
     * argument throws instead of returning false.
     */
    @Override
    public boolean equals(Object t) 
    {     
       RequestInfo ti = (RequestInfo) t;
       if (this._requestId == ti._requestId) 
           return true;
       else   
           return false;
    }

    
    public boolean updated_isFailed() {
        return _updated_isFailed;
    }

    public void set_updated_isFailed(boolean is_updated) {
        this._updated_isFailed = is_updated;
    }

    public boolean updated_isActive() {
        return _updated_isActive;
    }

    public void set_updated_isActive(boolean is_updated) {
        this._updated_isActive = is_updated;
    }

    public boolean updated_isFinished() {
        return _updated_isFinished;
    }

    public void set_updated_isFinished(boolean is_updated) {
        this._updated_isFinished = is_updated;
    }
    
    
}
