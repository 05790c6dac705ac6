/*
 * Declares the table-function operations: scratchpad allocation and transfer, control context,
 * column descriptor queries, phase queries and participation signals; TblJava in this package
 * implements it.
 */
package com.pribedex.fnc;

import java.io.IOException;
import java.sql.SQLException;

public interface TblProvider {
	boolean abort() throws IOException;

	void allocCtx(Object udfCtx) throws IOException, SQLException;

	void allocCtx(int udfCtxSize) throws IOException, SQLException;

	boolean control() throws IOException;

	int downAMP() throws IOException, SQLException;

	int stpNextOK()throws IOException;

	int isParallelStp() throws IOException;

	boolean firstParticipant() throws IOException, SQLException;

	int[] getColDef() throws IOException, SQLException;

	/**
	 * Returns the deserialized control context; TblJava resolves its classes with the loader from
	 * setLoader.
	 */
	Object getCtrlCtx() throws IOException, ClassNotFoundException, SQLException;

	Object getCtxObject() throws IOException, ClassNotFoundException, SQLException;

	byte[] getCtxObject(byte[] ret) throws IOException, ClassNotFoundException, SQLException;

	int getLength(int columnNumber) throws IOException, SQLException;

	int getMode() throws IOException;

	int getPhase(int[] phases) throws IOException;

	/**
	 * In TblJava, getPhase and getPhaseEx cannot both be used between resets, and whichever runs
	 * first fixes the API.
	 */
	int getPhaseEx(int[] phases, int options) throws IOException;

	int getPrecision(int columnNumber) throws IOException, SQLException;

	int getScale(int columnNumber) throws IOException, SQLException;

	boolean optOut() throws IOException;

	void setCtrlCtx(Object object) throws IOException, SQLException;

	void setCtxObject(Object obj) throws IOException, SQLException;

	void setCtxObject(byte[] udfdata) throws IOException, SQLException;

	byte getCurrentPhase() throws IOException;

	/**
	 * Configure this Tbl with a new ClassLoader capable of loading external
	 * dependencies.
	 */
	void setLoader(ClassLoader loader);
}
