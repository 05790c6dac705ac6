package com.pribedex.fnc.operator;

import com.pribedex.fnc.runtime.RuntimeContract;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Implemented by the table operator; contract runs at optimization time, execute at run time.
 */
public interface TableOperator {
	/**
	 * Customer provides this method for Optimizer to do query optimize.   
	 * 
	 * @param contract			the represent of contract clause in UDF/TD-Java code.
	 * @param metadataInput 	the represent of input table metadata.
	 * @param metadataOutput 	the represent of expect output metadata.
	 * @return the contract result code.
	 * @throws SQLException
	 */
	int contract(RuntimeContract contract, 
 		 ResultSet[] metadataInput,
 		 ResultSet[] metadataOutput) throws SQLException;
	/**
	 * Customer provides this method to implement table operator business logic.
	 * 
	 * @param contract			the represent of contract clause in UDF/TD-Java code; 
	 *                          or is null if there is no contract details info.
	 * @param metadataInput 	the represent of input table metadata.
	 * @param metadataOutput 	the represent of expect output metadata; 
	 *                          or is null if there is no contract details info.
	 * @throws SQLException
	 */
	void execute(RuntimeContract contract,			
			     ResultSet[] metadataInput,
			     ResultSet[] metadataOutput) throws SQLException;
}
