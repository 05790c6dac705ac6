/*
 * Holds one diagnostic row for an EAH request and serves it by column name: getColumns declares
 * thirteen names and types in table order, and get(String) returns the value for each of those
 * names. Values come in through the full constructor, which also takes the node id from the
 * EAHControl singleton, or through setters after the empty constructor. Transfer rates are kept as
 * double and turned into BigDecimal on read. The phase byte is turned into a one-letter code, and
 * a Throwable is flattened into text when stored.
 */
package com.pribedex.fnc.diagnostics;

import com.pribedex.fnc.TeradataType;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

/**
 * Diagnostic row describing one EAH request.
 */
public class EAHRequest
{
    /**
     * Stays 0 for rows built with the empty constructor until set_nodeId runs; the full
     * constructor replaces it with EAHControl's node id.
     */
    private       int           _nodeId       = 0; 
    private       long          _sessionId;
    private       long          _requestId;
    private       long          _txnId;
    private       long          _queryId;
    private       Timestamp     _startTime;
    private       Timestamp     _endTime;
    private       double        _readTransferRate;
    private       double        _writeTransferRate;
    private       String        _error;
    private       String        _stackTrace;
    /**
     * -1 marks a row from the empty constructor whose AMP has not been set; the full constructor
     * overwrites it.
     */
    private       int           _ampId = -1;
    /**
     * Stored raw and mapped only on read by get_phase. The default 0 equals CONTRACT_PHASE, so a
     * row from the empty constructor reads as "C".
     */
    private       byte          _phase;
         
    public static final 
           byte CONTRACT_PHASE = 0;
    
    public static final 
           byte EXECUTE_PHASE = 1;
    
    /**
     * Builds a new list on each call, so callers may change it freely. Every name here has a
     * matching branch in get(String), ignoring case. Phase is one character wide to hold the
     * "C"/"E" code. StackTrace takes its width from EAHControl.ERRORMSG_LEN, while Error uses the
     * local limit of 100.
     */
    public static ArrayList<ColumnProperty> getColumns()
    {
        final int
           ERROR_LEN       = 100;

        ArrayList<ColumnProperty> cols = new ArrayList<ColumnProperty>();
        cols.add (new ColumnProperty (TeradataType.INTEGER_DT    , "NodeId"              ));   // INTEGER
        cols.add (new ColumnProperty (TeradataType.INTEGER_DT    , "AMPId"               ));   // INTEGER
        cols.add (new ColumnProperty (TeradataType.BIGINT_DT     , "SessionId"           ));   // BIGINT
        cols.add (new ColumnProperty (TeradataType.BIGINT_DT     , "RequestId"           ));   // BIGINT
        cols.add (new ColumnProperty (TeradataType.VARCHAR_DT    , "Phase"               ,1));
        cols.add (new ColumnProperty (TeradataType.BIGINT_DT     , "TransactionId"       ));   // BIGINT
        cols.add (new ColumnProperty (TeradataType.BIGINT_DT     , "QueryId"             ));   // BIGINT
        cols.add (new ColumnProperty (TeradataType.TIMESTAMP_DT  , "StartTime"           ));   // Timestamp
        cols.add (new ColumnProperty (TeradataType.TIMESTAMP_DT  , "EndTime"             ));   // Timestamp
        cols.add (new ColumnProperty (TeradataType.NUMBER_DT     , "ReadTransferRate"    ));   // Double
        cols.add (new ColumnProperty (TeradataType.NUMBER_DT     , "WriteTransferRate"   ));   // Double
        cols.add (new ColumnProperty (TeradataType.VARCHAR_DT    , "Error"               ,ERROR_LEN));
        cols.add (new ColumnProperty (TeradataType.VARCHAR_DT    , "StackTrace"          ,EAHControl.ERRORMSG_LEN));
        return cols;
    }

    /**
     * sessionId and requestId arrive as int and are widened to long. Query id, error and stack
     * trace are not taken here and stay 0 or null until their setters run.
     * EAHControl.getInstance() must return a usable instance, or construction fails.
     */
    public EAHRequest (int sessionId, int requestId, long txnId, Timestamp startTime, 
                       Timestamp endTime, double xferReadBytes, double xferWriteBytes,
                       int ampId, byte phase)
    {
          _nodeId = EAHControl.getInstance().getNodeId();
          _sessionId = sessionId;
          _requestId = requestId;
          _txnId = txnId;
          _startTime = startTime;
          _endTime = endTime;
          _readTransferRate = xferReadBytes;
          _writeTransferRate = xferWriteBytes;
          _ampId = ampId;
          _phase = phase;
    }
    
    public EAHRequest()
    {
    }
    
    public BigDecimal get_readTransferRate() 
    {
        // Going through the double's string form keeps the decimal as printed: 0.1 becomes
        // BigDecimal 0.1, not the long binary expansion that new BigDecimal(double) would give. A
        // NaN or infinite rate makes the BigDecimal constructor throw NumberFormatException.
        BigDecimal bigReadTransferRate = new BigDecimal (_readTransferRate +"");   
        return bigReadTransferRate;
    }

    public void set_readTransferRate(double transferRate) 
    {
        _readTransferRate = transferRate;
    }

    public BigDecimal get_writeTransferRate() 
    {
        BigDecimal bigWriteTransferRate = new BigDecimal (_writeTransferRate +"");   
        return bigWriteTransferRate;
    }

    public void set_writeTransferRate(double transferRate) 
    {
        _writeTransferRate = transferRate;
    }

    public int get_nodeId()
    {
        return _nodeId;
    }
    
    public void set_nodeId (int nodeId)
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

    public long get_requestId() 
    {
        return _requestId;
    }

    public void set_requestId(long requestId) 
    {
        this._requestId = requestId;
    }
    
    public long get_txnId() 
    {
        return _txnId;
    }

    public void set_txnId(long txnId) 
    {
        this._txnId = txnId;
    }

    public Timestamp get_startTime() 
    {
        return _startTime;
    }

    public void set_startTime(Timestamp time) 
    {
        this._startTime = time;
    }

    public Timestamp get_endTime() 
    {
        return _endTime;
    }

    public void set_endTime(Timestamp time) 
    {        
        this._endTime = time;        
    }

    public String get_error() 
    {
        return _error;
    }

    public void set_error(String error) 
    {
        this._error = error;
    }
    
    private String getStackTrace(Throwable t)
    {
        if (t == null) return null;
        
        StackTraceElement[] traces = t.getStackTrace();
        if (traces == null) return null;
        StringBuilder traceList = new StringBuilder();
        
        String CLASSNAME = "\nClass:";
        String FILENAME = ". File:";
        String METHODNAME = ". Method:";
        String LINENUM = ". Line:";
        
        for (int i = 0; i < traces.length; ++i)
        {
            traceList.append(CLASSNAME);
            traceList.append(traces[i].getClassName());
            traceList.append(FILENAME);
            traceList.append(traces[i].getFileName());
            traceList.append(METHODNAME);
            traceList.append(traces[i].getMethodName());
            traceList.append(LINENUM);
            traceList.append(traces[i].getLineNumber());
        }
    
        return traceList.toString();
    }
    
    /**
     * Only the frames are kept, not the throwable's message; the Error column is filled separately
     * through set_error.
     */
    public void set_stackTrace(Throwable t)
    {
        this._stackTrace = this.getStackTrace(t);
    }

    public String get_stackTrace() 
    {
        return _stackTrace;
    }
    
    /**
     * Matches the name case-insensitively against the names from getColumns. Numeric fields come
     * back boxed as Integer or Long, rates as BigDecimal, and Phase as a "C" or "E" String. Any
     * other name raises SQLException, and a null name fails on the first comparison.
     */
    public Object get(String columnName) throws SQLException
    {
        if (columnName.equalsIgnoreCase("NodeId"))
            return get_nodeId();
        else if (columnName.equalsIgnoreCase("SessionId"))
            return get_sessionId();
        else if (columnName.equalsIgnoreCase("RequestId"))
            return get_requestId();
        else if (columnName.equalsIgnoreCase("TransactionId"))
            return get_txnId();
        else if (columnName.equalsIgnoreCase("StartTime"))
            return get_startTime(); 
        else if (columnName.equalsIgnoreCase("EndTime"))
            return get_endTime(); 
        else if (columnName.equalsIgnoreCase("ReadTransferRate"))
            return get_readTransferRate();
        else if (columnName.equalsIgnoreCase("WriteTransferRate"))
            return get_writeTransferRate(); 
        else if (columnName.equalsIgnoreCase("Error"))
            return get_error(); 
        else if (columnName.equalsIgnoreCase("StackTrace"))
            return get_stackTrace(); 
        else if (columnName.equalsIgnoreCase("QueryId"))
            return get_queryId();
        else if (columnName.equalsIgnoreCase("AMPId"))
            return get_ampId();
        else if (columnName.equalsIgnoreCase("Phase"))
            return get_phase();
        else
            throw new SQLException("Column not found");
    }

    public long get_queryId() 
    {
        return _queryId;
    }

    public void set_queryId(long queryId) 
    {
        this._queryId = queryId;
    }
    
    public int get_ampId() 
    {
        return _ampId;
    }

    public void set_ampId(int ampId) 
    {
        this._ampId = ampId;
    }
    
    public String get_phase() 
    {
        if (this._phase == CONTRACT_PHASE)
            return "C";
        else
            return "E";
    }

    public void set_phase(byte phase) 
    {
        this._phase = phase;
    }
}
