/*
 * Holds one per-session diagnostic row of request totals and serves it by column name through
 * get(String), matching the six columns that getColumns declares. Counts come in through the full
 * constructor, which also takes the node id from the EAHControl singleton, or through setters
 * after the empty constructor. FailurePercentage has no field of its own; it is worked out from
 * the failed and total counts on each read.
 */
package com.pribedex.fnc.diagnostics;

import com.pribedex.fnc.TeradataType;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Diagnostic row describing one EAH session.
 */
public class EAHSession
{
    /**
     * Stays 0 unless the full constructor or set_nodeId supplies a node id.
     */
    private       int           _nodeId       = 0; 
    private       long          _sessionId;
    private       int           _numRequests;
    private       int           _numActiveRequests;
    private       int           _numFailedRequests;

    /**
     * Builds a new list per call. FailurePercentage is declared as NUMBER but is computed, not
     * stored; the other five columns map directly to fields.
     */
    public static ArrayList<ColumnProperty> getColumns()
    {
        ArrayList<ColumnProperty> cols = new ArrayList<ColumnProperty>();
        cols.add (new ColumnProperty (TeradataType.INTEGER_DT       , "NodeId"                  )); //INTEGER
        cols.add (new ColumnProperty (TeradataType.BIGINT_DT          , "SessionId"             )); //BIGINT
        cols.add (new ColumnProperty (TeradataType.INTEGER_DT       , "NumberOfRequests"        )); //INTEGER
        cols.add (new ColumnProperty (TeradataType.INTEGER_DT       , "NumberOfActiveRequests"  )); //INTEGER
        cols.add (new ColumnProperty (TeradataType.INTEGER_DT       , "NumberOfFailedRequests"  )); //INTEGER
        cols.add (new ColumnProperty (TeradataType.NUMBER_DT        , "FailurePercentage"       )); //DOUBLE
        return cols;
    }
    
    /**
     * sessionId is widened from int to long. The three counts are stored as given, with no check
     * that active or failed requests fit within the total.
     */
    public EAHSession (int sessionId, int numRequests, int numActiveRequests,
                       int numFailedRequests)
    {
          _nodeId = EAHControl.getInstance().getNodeId();
          _sessionId = sessionId;
          _numRequests = numRequests;
          _numActiveRequests = numActiveRequests;
          _numFailedRequests = numFailedRequests;
    }
    
    public EAHSession()
    {
    }
    
    public int get_nodeId()
    {
        return _nodeId;
    }

    public void set_nodeId(int nodeId)
    {
        this._nodeId = nodeId;
    }
    
    public long get_sessionId() 
    {
        return _sessionId;
    }

    public void set_sessionId(long sessionId) 
    {
        this._sessionId = sessionId;
    }

    public int get_numRequests() 
    {
        return _numRequests;
    }

    public void set_numRequests(int numRequests) 
    {
        this._numRequests = numRequests;
    }

    public int get_numActiveRequests() 
    {
        return _numActiveRequests;
    }

    public void set_numActiveRequests(int numActiveRequests) 
    {
        this._numActiveRequests = numActiveRequests;
    }

    public int get_numFailedRequests() 
    {
        return _numFailedRequests;
    }

    public void set_numFailedRequests(int numFailedRequests) 
    {
        this._numFailedRequests = numFailedRequests;
    }
    
    /**
     * Multiplying by 100.0 first makes the division floating-point, so 3 failed out of 8 gives
     * 37.5, which becomes BigDecimal 37.5, not a truncated integer. A total of zero or less yields
     * 0.0 instead of dividing by zero. Going through the string form keeps the printed decimal
     * digits.
     */
    public BigDecimal get_failurePercentage()
    {
       double failurePercentage = 0.0;
       if ( _numRequests > 0 )
       {
           failurePercentage = _numFailedRequests*100.0/_numRequests;
       }
       BigDecimal bigFailurePercentage = new BigDecimal (failurePercentage +"");   
       return bigFailurePercentage;
    }    
    
    /**
     * Names match case-insensitively. FailurePercentage is recomputed on each call, and any name
     * outside the six columns raises SQLException.
     */
    public Object get(String columnName) throws SQLException
    {
        if (columnName.equalsIgnoreCase("NodeId"))
            return get_nodeId();
        else if (columnName.equalsIgnoreCase("SessionId"))
            return get_sessionId();
        else if (columnName.equalsIgnoreCase("NumberOfRequests"))
            return get_numRequests();
        else if (columnName.equalsIgnoreCase("NumberOfActiveRequests"))
            return get_numActiveRequests();
        else if (columnName.equalsIgnoreCase("NumberOfFailedRequests"))
            return get_numFailedRequests();
        else if (columnName.equalsIgnoreCase("FailurePercentage"))
            return get_failurePercentage();
        else
            throw new SQLException("Column not found");
    }
}
