/*
 * SQLException that keeps its message in ErrMsg, plus a helper that logs an SQLException and
 * rewraps its message as an IOException.
 */
package com.pribedex.fnc;

import java.io.IOException;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TeradataSqlException extends SQLException {
	private static final Logger log = LoggerFactory.getLogger(TeradataSqlException.class);

	public final String ErrMsg;
	public TeradataSqlException(String SQLState, String Msg) {
		super(Msg, SQLState);
		ErrMsg = Msg;
	}

	/**
	 * Only the message is copied; the original exception is logged but not attached as the cause.
	 */
	public static IOException convert(SQLException ex) {
		log.error( "I/O operation because of:", ex );
		return new IOException(ex.getMessage());
	}
}
