/*
 * Adapts an FNCSecInt handle to the Session interface seen by table operator code. Query band
 * lookups go through a QueryBandJava built once in the constructor. NodeInfo and AMPInfo are built
 * on the first getNodeInfo or getAmpInfo call and kept in fields, and each getter then returns a
 * new anonymous view that reads the kept object. isContract asks the host frame which phase is
 * running, and the LOB factories wrap a new LobProvider around the same handle.
 */
package com.pribedex.fnc.operator;

import com.pribedex.fnc.AMPInfo;
import com.pribedex.fnc.Encoding;
import com.pribedex.fnc.FNCSecInt;
import com.pribedex.fnc.LobProvider;
import com.pribedex.fnc.NodeInfo;
import com.pribedex.fnc.QueryBandJava;
import com.pribedex.fnc.runtime.TblOpMetaData;
import com.pribedex.session.AMP;
import com.pribedex.session.Node;
import com.pribedex.session.QueryBand;
import com.pribedex.session.Session;

import java.io.IOException;
import java.lang.reflect.Method;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;
import java.util.Map;

/**
 * Session view handed to a table operator; the query band is read through fnc, and the node and
 * AMP data are asked of the host through fnc when first wanted.
 */
public class ServerSession implements Session{
	
	private final FNCSecInt fnc;
	private final QueryBandJava qband;
	private NodeInfo node;
	private AMPInfo amp;
	private TblOpMetaData TblOpData;
	protected boolean contract = false;
	Method method;
	Object Obj;
	Object values[];
	
	public ServerSession(FNCSecInt fnc,TblOpMetaData Mdata, Method method, Object obj, Object[] values) {
		
		
		this.fnc = fnc;
		this.qband = new QueryBandJava(fnc);
		
		this.TblOpData = Mdata;
		this.method = method;
		this.Obj = obj;
		this.values = values;		
		
	}
	
	@Override
	public boolean isContract()
	{
		// Decodes the host's frame operation bytes with the platform default charset and returns
		// true only when the text is exactly "contract". Any other value, including a longer or
		// padded one, gives false.
		if(new String(fnc.getUdf().getEVLOpnFrameOp_cfunction()).equals("contract"))
		{
				
				return true;
		}
		else
			return false;
		
	}
	
	@Override
	public Node getNodeInfo() {
		// Node data is a host request, so it is asked for on the first call only; the returned
		// view reads this.node on every call.
		if (node == null) {
			node = new NodeInfo(fnc);
		}
		return new Node() {
            @Override
			public int[] getNodes() {
	            return ServerSession.this.node.getNodeIds();
	        }

            @Override
			public int[] getAmps() {
	            return ServerSession.this.node.getAMPIds();
            }
        };
	}

	@Override
	public AMP getAmpInfo() {
		// Uses the same one-time pattern as getNodeInfo: every AMP view handed out shares the
		// single AMPInfo kept here.
		if (amp == null) {
			amp = new AMPInfo(fnc);
		}
		return new AMP() {

            @Override
			public int getNodeId() {
	            return ServerSession.this.amp.getNodeId();
            }

            @Override
			public int getId() {
	            return ServerSession.this.amp.getAMPId();
            }

            @Override
    		public boolean isLowestOnNode() {
    	        return ServerSession.this.amp.lowestAMPOnNode();
            }
		};
	}

	@Override
	public QueryBand getQueryBand() {
    
		   // Only get is supported; getAll and size throw UnsupportedOperationException, so
		   // callers must look values up by index and key.
		   return new QueryBand() {
				@Override
				public Map<String, String> getAll() {
					throw new UnsupportedOperationException();
				}


				@Override
				public int size() {
					throw new UnsupportedOperationException();
				}

				@Override
				public String get(int idx, String key) throws IOException {
					return qband.getQueryBandValue(idx, key);
				}
				
			};
		}

	@Override
	public Clob createOutputClob() throws SQLException {
				    // Each call builds a fresh LobProvider, so two output LOBs from this session
				    // do not share a provider object. Clob text uses the EVLLATIN1 encoding.
				    return new com.pribedex.fnc.Clob(new LobProvider(0, fnc), Encoding.EVLLATIN1);	
				    }

	@Override
	public Blob createOutputBlob() {
		        return new com.pribedex.fnc.Blob(new LobProvider(0, fnc));
	    
	}

}
