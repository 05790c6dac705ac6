/*
 * Bridges table-function calls to the native interface held in fnc, turning its integer return
 * codes into booleans, values or thrown Errors. Column descriptors, control context and scratchpad
 * data are read from and written to the ByteBuffer returned by fnc.getUdf(), at offsets the native
 * calls return, and each data block starts with a 4-byte length. Phase queries read state cached
 * by getCurrentPhase, and the call field fixes whether getPhase or getPhaseEx is in use until
 * reset() clears it. Context objects go through Java serialization, and getCtrlCtx resolves their
 * classes with the loader given to setLoader.
 */
package com.pribedex.fnc;

import com.pribedex.fnc.loader.ObjectInputStreamWithLoader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TblJava implements TblProvider {
	private static final Logger log = LoggerFactory.getLogger(TblJava.class);

	private final FNCSecInt fnc;

	// fnc_ColumnDef_t is 6 elements of INT = 4 * 6
	private final int FNC_ColumnDef_t_Sz = 24; //fnc_ColumnDef_t
	/**
	 * Return code of the last getCurrentPhase call; getPhase and getPhaseEx with options 0 return
	 * it without asking the native side again.
	 */
	private int phaseRc;
	private static final int DUMMY = 32;
	/**
	 * Set by either allocCtx overload when Legacy.keep is true; getCtxObject checks it only in
	 * that mode.
	 */
	private boolean alloc;
	/**
	 * Passed to ObjectInputStreamWithLoader in getCtrlCtx; it is null until setLoader is called.
	 */
	private ClassLoader loader;
	Call call;// Which phase API (getPhase or getPhaseEx) is in use

	/**
	 * Phase read by the last getCurrentPhase; reset() sets it to null, so getCurrentPhase must run
	 * before the cached paths of getPhase or getPhaseEx read it.
	 */
	private Byte phase;
	/**
	 * Last value passed to either setCtxObject overload; the getCtxObject overloads return this
	 * field and do not read the buffer.
	 */
	Object ctx;

	enum Call { REGULAR, EXTENDED; }

	TblJava(FNCSecInt fnc) {
		log.debug("JServer.on_hybrid  = true : using Java FNC interface");
		this.fnc = fnc;
	}

	@Override
	public boolean abort() throws IOException {
		log.debug("JFNC_Tbl Abort");
		return (fnc.FNC_TblAbort_V() == 1);
	}

	@Override
	public void allocCtx(Object obj) throws IOException {
		// When Legacy.keep is false nothing is allocated and alloc stays false.
		if( !Legacy.keep )
			return;
		ByteArrayOutputStream ByteArrayOutput= new ByteArrayOutputStream();
		ObjectOutputStream ObjectOutput = new ObjectOutputStream(ByteArrayOutput);
		ObjectOutput.writeObject(obj);
		ObjectOutput.close();
		byte[] bytes= ByteArrayOutput.toByteArray();

		alloc = true;

		// The 4 extra bytes hold the length prefix that setCtxObject(byte[]) writes before the
		// data; a native result of 0 is turned into an Error.
		if ( fnc.FNC_TblAllocCtx_V(bytes.length + 4) == 0 ){
			throw new Error("Tbl.allocCtx(Object) Failed");
		}
	}

	@Override
	public void allocCtx(int size) throws IOException {
		if( !Legacy.keep )
			return;
		alloc = true;
		if (fnc.FNC_TblAllocCtx_V(size + 4) == 0)
			throw new Error("Tbl.allocCtx(Object) Failed");
	}

	@Override
	public boolean control() throws IOException {
		log.debug("JFNC_Tbl Control");
		if ( fnc.FNC_TblControl_V() == 1){
			return true;
		} else {
			return false;
		}
	}

	@Override
	public int downAMP() throws IOException, SQLException {
		log.debug("JFNC_Tbl IsDownAmp");
		return fnc.FNC_DownAMP_V();
	}

	public int stpNextOK()throws IOException{
		log.debug("JFNC_Tbl stpNextOK");
		return fnc.FNC_StpNextOK_V();
	}
	@Override
	public int isParallelStp() throws IOException{
		log.debug("JFNC_Tbl isParallelStp");
		return fnc.FNC_ISParallelStp_V();
	}

	@Override
	public boolean firstParticipant() throws IOException, SQLException {
		log.debug("JFNC_Tbl FirstParticipant");
		// Only 0 and 1 are valid answers; any other value is reported as a call in the wrong mode
		// or phase.
		switch (fnc.FNC_TblFirstParticipant_V()) {
		case 0: return false;
		case 1: return true;
		default: throw new Error("Tbl.firstParticipant() was called in the wrong mode or phase");
		}
	}

	@Override
	public int[] getColDef() throws IOException, SQLException {
		log.debug("JFNC_Tbl getColDef");
		int datatype = 0x0;
		int[] collist = null;

		// Offset of the descriptor block in the shared buffer, or 0 when no column definitions are
		// available.
		int fnc_colDef_ofs = fnc.FNC_TblGetColDef_V();
		if( fnc_colDef_ofs == 0 ) {
			throw new Error("Tbl.getColDef() failed because it was called in a invalid context.");
		}

		ByteBuffer buf = fnc.getUdf().Buffer;
		buf.position(fnc_colDef_ofs);
		// The block holds a 4-byte column count, then one 24-byte descriptor per column.
		int cnt = buf.getInt();

		collist = new int[cnt];

		fnc_colDef_ofs += 4;

		// Only the first int of each descriptor, the data type, is collected: with an offset of
		// 100 the count is read at 100 and the types at 104, 128, 152 and so on.
		for(int i = 0; i < cnt; i++){
			buf.position(fnc_colDef_ofs);
			datatype = buf.getInt();
			collist[i] = datatype;

			fnc_colDef_ofs += FNC_ColumnDef_t_Sz;   // move to next column descriptor
		}
		return collist;
	}

	@Override
	public Object getCtrlCtx() throws IOException, ClassNotFoundException, SQLException {
		Object obj = null;
		log.debug("getCtrlCtx start");
		log.debug("JFNC_Tbl getCtrlCtx");

		int len;
		byte[] bytes;
		ByteArrayInputStream ByteArrayInput;
		ObjectInputStream ObjectInput;

		// Offset of the length-prefixed block that setCtrlCtx writes; 0 means no control context
		// exists.
		int addr = fnc.FNC_TblGetCtrlCtx_V();
		if( addr == 0 ) {
			throw new Error("Participating function - no control info");
		}

		ByteBuffer buf = fnc.getUdf().Buffer;
		buf.position(addr);
		len = buf.getInt();
		bytes = new byte[len];
		// Reads exactly the prefixed number of bytes, starting where getInt left the buffer
		// position, just past the prefix.
		buf.get(bytes);
		log.debug("getCtrlCtx FNC = {}", bytes.length);
		ByteArrayInput = new ByteArrayInputStream(bytes);
		// The configured loader lets deserialization resolve classes from external dependencies.
		ObjectInput = new ObjectInputStreamWithLoader(ByteArrayInput,loader);
		obj=ObjectInput.readObject();

		return obj;
	}

	@Override
	public Object getCtxObject() throws IOException, ClassNotFoundException, SQLException {
		// In Legacy.keep mode allocCtx must have run first; in either mode the field stays null
		// until a setCtxObject call stores something.
		if( Legacy.keep && !(alloc) )
			throw new Error("The general scratchpad has not been previously allocated with a call to Tbl.allocCtx(Object).");
		return ctx;
	}

	@Override
	public byte[] getCtxObject(byte[] arr) throws IOException, ClassNotFoundException, SQLException {
		if( Legacy.keep && !(alloc) )
			throw new Error("The general scratchpad has not been previously allocated with a call to Tbl.allocCtx(Object).");

		// The cast throws ClassCastException if the last setCtxObject call stored an object that
		// is not a byte array.
		return (byte[])ctx;
	}

	@Override
	public int getLength(int column) throws IOException, SQLException {
		Object colDef = getColDef(column);
		if ( colDef == null )
			throw new SQLException("Tbl.getLength(int) is invalid for the type of column intended", "TS000", 7848);

		int[] columnDef = (int[])colDef;
		// Only data types 1 through 6 carry a length, which is held in descriptor element 3.
		if ( (columnDef[0] == 1) || (columnDef[0] == 2)|| (columnDef[0] == 3)|| (columnDef[0] == 4)|| (columnDef[0] == 5)|| (columnDef[0] == 6) )
			return columnDef[3];

		throw new SQLException("Tbl.getLength(int) is invalid for the type of column intended", "TS000", 7848);
	}

	@Override
	public int getMode() throws IOException {
		// The phase is written into a throwaway array, so only the return code of getPhase comes
		// back.
		return getPhase(new int [1]);
	}

	@Override
	public int getPhase(int[] phase) throws IOException {
		// Until getPhaseEx has set EXTENDED, the answer comes from the cache and call becomes
		// REGULAR, so any later getPhaseEx call fails until reset().
		if ( call != Call.EXTENDED ) { // Keep SS behavior
			phase[0] = this.phase;
			call = Call.REGULAR;
			return phaseRc;
		}

		return fnc.FNC_GetPhase_V(phase);
	}

	@Override
	public int getPhaseEx(int[] phase, int options) throws IOException {
		// The two phase APIs cannot be mixed: once getPhase has run, getPhaseEx raises a forced
		// error naming itself and returns -1.
		if( call == Call.REGULAR ) {			// If before it was called Tbl.getPhase()...
			fnc.ForcedError("Tbl.getPhaseEx".getBytes());
			return -1;
		} else {
			call = Call.EXTENDED;	// then modify the current call so the ForcedError method provides the correct msg.
		}

		// Options 0 is answered from the cache, which getCurrentPhase filled with the same options
		// value.
		if ( options == 0 ) { // Keep SS behavior
			phase[0] = this.phase;
			return phaseRc;
		}

		return fnc.FNC_GetPhaseEx_V(phase, options);
	}

	@Override
	public int getPrecision(int column) throws IOException, SQLException {

		Object colDef = getColDef(column);
		if (colDef == null)
			throw new SQLException("Tbl.getPrecision(int) is invalid for the type of column intended", "TS000", 7849);
		int[] columnDef = (int[])colDef;
		// These types keep their precision in element 3, the slot getLength reads for types 1 to
		// 6.
		if ( (columnDef[0] == 16) || (columnDef[0] == 31)||
				(columnDef[0] == 17) || (columnDef[0] == 32)||
				(columnDef[0] == 11) || (columnDef[0] == 12) || (columnDef[0] == 13) || (columnDef[0] == 14)|| (columnDef[0] == 37) || (columnDef[0] == 38) )

			return columnDef[3];
		throw new SQLException("Tbl.getPrecision(int) is invalid for the type of column intended", "TS000", 7849);
	}

	@Override
	public int getScale(int column) throws IOException, SQLException {
		Object colDef = getColDef(column);
		if (colDef == null) {throw new SQLException("Tbl.getScale(int) is invalid for the type of column intended", "TS000", 7850);}
		int[] columnDef = (int[])colDef;

		// Scale sits in element 4 and is available only for this subset of the types that
		// getPrecision accepts.
		if ( (columnDef[0] == 11) || (columnDef[0] == 12) || (columnDef[0] == 13) || (columnDef[0] == 14) || (columnDef[0] == 37) || (columnDef[0] == 38) )

			return columnDef[4];

		throw new SQLException("Tbl.getScale(int) is invalid for the type of column intended", "TS000", 7850);
	}

	@Override
	public boolean optOut() throws IOException {
		log.debug("JFNC_Tbl OptOut");
		// Here a native result of 0 gives true, the reverse of abort and control.
		return ( fnc.FNC_TblOptOut_V() == 0 );
	}

	@Override
	public void setCtrlCtx(Object obj) throws IOException, SQLException {
		log.debug("setCtrlCtx start obj= {}", obj);
		int len;
		ByteArrayOutputStream ByteArrayOutput= new ByteArrayOutputStream();
		ObjectOutputStream ObjectOutput = new ObjectOutputStream(ByteArrayOutput);
		ObjectOutput.writeObject(obj);
		ObjectOutput.close();
		byte[] bytes= ByteArrayOutput.toByteArray();

		log.debug("JFNC_Tbl SetCtrlCtx");
		// The native call returns the offset of the new block; its 4 extra bytes hold the length
		// written before the serialized data, which is the layout getCtrlCtx reads back.
		if ((len = fnc.FNC_TblAllocCtrlCtx_V(bytes.length + 4)) == 0){
			throw new Error("Tbl.setCtrlCtx Failed.");
		}
		ByteBuffer buf = fnc.getUdf().Buffer;
		buf.position(len);
		buf.putInt(bytes.length);
		buf.put(bytes);
	}

	@Override
	public void setCtxObject(byte[] udfdata) throws IOException, SQLException {
		// The field is set before any check, so ctx holds the new array even when an Error is
		// thrown below.
		ctx = udfdata;

		log.debug("setObject start obj= {}", udfdata);
		log.debug("JFNC_Tbl setObject");
		ByteBuffer buf;
		int udfMsgbuf_ofs, ctxsize;
		if ((udfMsgbuf_ofs = fnc.FNC_TblGetCtx_V()) == 0){
			throw new Error("Tbl.setCtxObject Failed.");
		}

		//Get context size
		ctxsize = fnc.FNC_TblGetCtxSize_V();
		// The data plus the 4-byte prefix written below are compared to the context size.
		if( udfdata.length > ctxsize - 4 ){
			throw new Error("Tbl.setCtxObject failed because object was larger than general scratchpad.");
		}

		// Writes the length and then the bytes at the context offset; for example, a context size
		// of 100 accepts at most 96 bytes of data.
		buf = fnc.getUdf().Buffer;
		buf.position(udfMsgbuf_ofs);
		buf.putInt(udfdata.length);
		buf.put(udfdata);

	}

	@Override
	public void setCtxObject(Object udfdata) throws IOException, SQLException {
		ctx = udfdata;
		int ctxsize;

		// In Legacy.keep mode, when FNCAssert(1, 4, 6) returns true, a forced error is raised and
		// nothing is serialized.
		if( Legacy.keep && fnc.FNCAssert(1, 4, 6)) {
			fnc.ForcedError("Tbl.getCtxObjectSize".getBytes());
			return;
		}

		ByteArrayOutputStream os = new ByteArrayOutputStream();
		ObjectOutputStream ObjectOutput = new ObjectOutputStream(os);
		ObjectOutput.writeObject(udfdata);
		ObjectOutput.close();
		byte[] object= os.toByteArray();

		//Get context size
		ctxsize = fnc.FNC_TblGetCtxSize_V();
		// The serialized length is compared with the whole context size: 120 bytes against a size
		// of 100 throws.
		if( object.length > ctxsize ){
			throw new Error("Tbl.setCtxObject failed because object was larger than general scratchpad.");
		}
	}

	/**
	 * Reads all six ints of one descriptor and returns null, rather than throwing, when no
	 * descriptor block exists, so each caller raises its own SQLException.
	 */
	private Object getColDef(int column) throws IOException {
		log.debug("JFNC_Tbl getColDef(int)");
		int[] colDef = new int [6];
		int fnc_colDef_ofs, ColDefofs;
		ByteBuffer buf = null;
		if ((fnc_colDef_ofs = fnc.FNC_TblGetColDef_V()) == 0){
			return null;
		}

		// Columns are 0-based: skip the 4-byte count, then 24 bytes per column, so column 2 starts
		// at offset + 52.
		ColDefofs = fnc_colDef_ofs + 4 + column*FNC_ColumnDef_t_Sz;

		buf = fnc.getUdf().Buffer;
		buf.position(ColDefofs);

		colDef[0] = buf.getInt();
		colDef[1] = buf.getInt();
		colDef[2] = buf.getInt();
		colDef[3] = buf.getInt();
		colDef[4] = buf.getInt();
		colDef[5] = buf.getInt();

		if( log.isDebugEnabled() ) {
			log.debug("Col[ {} ] : ", column );
			log.debug("datatype = {}", colDef[0]);
			log.debug("direction = {}", colDef[1]);
			log.debug("charset = {}", colDef[2]);
			log.debug("len/intervalrange/precision/totaldigs = {}", colDef[3]);
			log.debug("fracdigs = {}", colDef[4]);
			log.debug("pdt_precision = {}", colDef[5]);
		}
		return colDef;
	}

	@Override
	public byte getCurrentPhase() throws IOException {
		int[] phases = new int [1];
		// Options 0 matches the cached branch of getPhaseEx; the code and phase stored here are
		// what getPhase and getPhaseEx return later.
		phaseRc = fnc.FNC_GetPhaseEx_V(phases, 0);
		phase = (byte)phases[0];
		return phase;
	}

	/**
	 * Configure this Tbl with a new ClassLoader capable of loading external
	 * dependencies.
	 */
	@Override
	public void setLoader(ClassLoader loader) {
		this.loader = loader;
	}

	/**
	 * Reset the cached phase and the phase API in use.
	 */
	public void reset() {
		// After this either phase API can be chosen again, but getCurrentPhase must refresh the
		// phase before a cached path reads it.
		this.phase = null;
		this.call = null;
	}
}
