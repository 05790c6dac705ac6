package com.pribedex.session;

import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;

/**
 * Exposes the session's contract flag and its node, AMP and query band details, and creates output
 * Blob and Clob objects.
 */
public interface Session {
	public boolean isContract();

	public Node getNodeInfo();

	public AMP getAmpInfo();

	public QueryBand getQueryBand();
	
    public Blob createOutputBlob();
    
    public Clob createOutputClob() throws SQLException;
}
