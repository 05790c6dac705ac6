package com.pribedex.datamove;

import java.sql.SQLException;

/**
 * Interface to declare execute method. EBDMBase provides the default empty
 * method execute().
 * 
 * <p>
 * 
 * Import/Export classes implement this interface to provide methods to inject data
 * from the file system into the Teradata Database in parallel and extract data,
 * from the database into the file system in parallel.
 * 
 * 
 */

public interface DataMove {
	
	/**
	 * Called once per request with the row source and row sink; any failure must be reported as
	 * SQLException.
	 */
	public void execute(InputBufferStream input, OutputBufferStream output) throws SQLException;  
}
