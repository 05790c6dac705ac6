/*
 * Runs one worker slot of the server. The constructor maps this slot's shared parameter memory,
 * obtains the semaphore and builds the SEC channel object. run() then loops: it waits on the
 * semaphore, dispatches the operation code found in shared memory, writes a response status and
 * signals the semaphore back. Failures go out through ErrorReport as an SQLSTATE text. abort(),
 * called on the instance, sets a volatile flag that the loop turns into an unmap and exit. Static
 * helpers find the current thread's instance from its thread name, so UDF code can reach the
 * channel and the LOB tracking.
 */
package com.pribedex.fnc;

import com.pribedex.fnc.operator.ServerSession;
import com.pribedex.fnc.runtime.TblOpMetaData;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Server thread implementation class
 */
public class ServerThread implements Runnable {
    private static final Logger log = LoggerFactory.getLogger(ServerThread.class);

    /**
     * Creates the server thread: maps the shared parameter memory for this server,
     * obtains the semaphore id (from shared memory on platform 2, otherwise by opening the IPC)
     * and sets up the SEC communications object.
     *
     * @param myControl    the control thread object
     * @param group        the server group
     * @param serverNo     the server number for the group
     * @param index        the array index of this control thread group
     * @param jserver      the JServer instance for communications
     * @param loader       the JarManager instance for jars
     */
    ServerThread(ControlThread myControl, int group, int serverNo, int index, Server jserver, JarManager loader) {
        this.jserver = jserver;
        this.loader = loader;
        this.index = index;
        this.myControl = myControl;
        // The same file name goes to the memory factory and, off platform 2, to openIPC, so both
        // refer to this group and server number.
        String fileName = jserver.execFileName(group, serverNo);
        cmd = new ParmPassMemFactory(jserver).create(fileName, 0);
        // Base address and size are kept so stop() can hand exactly this region back to
        // removeSharedBuffer.
        ServBaseAddr = cmd.ServBaseAddr;
        BufferSize = cmd.BufferSize;
        SecSrvEvnt = cmd.getSecSrvEvnt();
        // On platform 2 the semaphore id is read from the mapped memory. Otherwise openIPC derives
        // it from the SEC server event and the file name, and only in that case does abort()
        // delete the IPC again.
        if (UDFParmPassMem.CPlatform == 2) {
            SemID = cmd.getSemID();
        } else {
            SemID = jserver.openIPC(SecSrvEvnt, fileName);
        }
        // EBDMSemID refers to the same array as SemID; in this class it is read only by the debug
        // trace below.
        EBDMSemID = SemID;
        // The semaphore id is read as a little-endian number and printed in hex; this string tags
        // the trace lines about this thread's semaphore.
        this.hex = String.format("%x", JTrace.byteToLong_LEndian(SemID, SemID.length));
        // Prefix for trace lines; for example vproc 3, index 1 and server 4 give "V3_I1_S4:".
        this.myID = String.format("V%d_I%d_S%d:", this.myControl.getVprocID(), index, serverNo);

        if (log.isDebugEnabled()) {
            log.debug("Server Thread SemID: {}", hex);

            log.debug("EBDMServer Thread SemID in ServerThread(): {}", Log.toHexString(EBDMSemID, EBDMSemID.length));
        }
        this.fnc = new FNCSecInt(cmd, SemID, jserver);

        // Here the call gets true and all-zero values, while run() later calls it with false and
        // the six values returned by its previous call.
        cmd.getExecutionTime(true, 0, 0, 0, 0, 0, 0, jserver);
    }

    /**
     * Set by setLogMode from the low bit of the GenFlags word and reset by stop().
     */
    boolean debug = false;
    private boolean lastdebug = false;
    /**
     * Semaphore this thread waits on in run() and signals after each response.
     */
    final byte[] SemID;
    private final UDFParmPassMem cmd;
    private final FNCSecInt fnc;
    private final int index;
    private final UDFParmPassMem.Pointer ServBaseAddr;
    private final byte[] SecSrvEvnt;
    private final long BufferSize;
    private final byte[] EBDMSemID;
    private final ControlThread myControl;
    private final JarManager loader;
    private final Server jserver;
    private final String hex;
    /**
     * -9999 means no priority has been applied yet, or the last set failed; either way execute()
     * then queries the priority and sets it again.
     */
    private int previousTaskPriority = -9999;
    /**
     * execute() reuses the cached priority until PrioCounter reaches this threshold, then re-reads
     * it from cmd.getprfgrp().
     */
    private int PriorityThreshold = 1000;
    private int PrioCounter = 0;
    Cache cache;
    private Application application;
    private TblOpMetaData TblOpData = null;
    /**
     * Written by abort() and read by the run loop and getFnc() without a lock, hence volatile.
     */
    private volatile boolean abort;
    private String myID;
    /**
     * Null while no LOB watch is active; values are the type strings that closeLobs compares with
     * "input" and "output".
     */
    private Map<Object, String> lobsMap = null;
    /**
     * Hook codes for FireAbort: the first is passed before execute() and the second after it, and
     * each fires only when it equals cmd.getsubClass().
     */
    private short AMPHOOK_UDF_SECSRV_BEXE = 0x00ff;
    private short AMPHOOK_UDF_SECSRV_AEXE = 0x0100;
    private int time_slp = 30000; //how many ms sleep
    /**
     * FireAbort writes its abort request line to this path.
     */
    static final String PIPE_NAME = "/tmp/udfsecsrvabort_fifo";
    /**
     * When the thread first goes idle, run() lowers it to TSKPRIOMEDIUM and treats a result of
     * ERRTSKBADPRIO like success.
     */
    private static final int TSKPRIOMEDIUM = 1051;
    private static final int ERRTSKBADPRIO = 10414;

    /**
     * Get the FNCSecInt SEC communications object
     * @return fnc object
     */
    public FNCSecInt getFnc() {
        // Once abort() has run, any code that reaches the channel through this getter unwinds with
        // Abort instead of getting the object.
        if (this.abort) {
            throw new Abort();
        }
        return this.fnc;
    }

    /**
     * Get the FNCSecInt SEC communications object of the current server thread
     * @return fnc object, or null if not called from a server thread
     */
    public static FNCSecInt getThreadFNCSecInt() {
        // Threads whose name does not match the server pattern get null here.
        ServerThread myServerThread = getMyServerThread();
        if (myServerThread == null) {
            return null;
        }
        else {
            return myServerThread.getFnc();
        }
    }

    private static ServerThread getMyServerThread() {
        String threadName = Thread.currentThread().getName();
        // Server threads are named like "Exec_2-5_0": group 2 and 5 select
        // JServer.ControlThreadArray[2].Servers[5]. An index beyond those arrays throws rather
        // than returning null.
        Pattern pattern = Pattern.compile("^(Exec_)(\\d+)\\-(\\d+)\\_(\\d+)$");
        Matcher matcher = pattern.matcher(threadName);
        if (matcher.matches()) {
            int groupIdx = Integer.parseInt(matcher.group(2));
            int threadIdx = Integer.parseInt(matcher.group(3));
            return JServer.ControlThreadArray[groupIdx].Servers[threadIdx];
        }
        return null;
    }

    /**
     * Interpret java errors and report them to embedded sql for forwarding to the client
     *
     * @param Error     the RunStatus code
     * @param e         the caught Throwable
     * @param typ       the UDF type
     * @param sqlstateOffset the errorOffset to place text at
     */
    void ErrorReport(ErrorCode.Return Error, Throwable e, UdfType typ, int sqlstateOffset) {
        try {
            /* generate the error messages */
            String s = Error.getErrorText(e);
            JTrace.add(0, myID + s);
            s = "NCR:9:Error=9: " + s;
            String sql = "39001";
            // For aggregate UDFs the context size is taken off the offset; for example an offset
            // of 100 with a context size of 16 writes 84 zero bytes before the SQLSTATE.
            int offset = sqlstateOffset;
            if (typ == UdfType.MgcTTUDFAggr) {
                offset -= JXSPExecution.sizeofContxt;
            }
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            Parcel prcl = new Parcel(baos);
            baos.write(new byte[offset]); //fill out offset
            // The SQLSTATE "39001" is written, the value returned by putStr is subtracted from 8,
            // and that many padding bytes follow before the message.
            int padding = 8 - prcl.putStr(sql, 1, 5);
            prcl.padding(padding);
            prcl.putErrStr(s);
            cmd.putJavaStackForOutput(baos.toByteArray());

            // The error return stays OK; the failure reaches the caller only as the SQLSTATE and
            // message in the output buffer.
            cmd.putErrorReturn(ErrorCode.Return.OK);
            cmd.putSecCmdStat(SecCmdStat.SEC_RESP);

            // The semaphore is signalled here, so run() must not signal again for the same event.
            jserver.eventReqSet(SemID);
        } catch (Exception agh) {
            log.error("", agh);
        }
    }

    //diagnostic abort hook: writes an abort request to the pipe, then sleeps (forever for vtype 1)
    void FireAbort(UDFParmPassMem cmd, short pointer) {
        // Acts only when abort diagnostics are on and the given hook code equals the sub-class in
        // shared memory.
        if (cmd.getAbtDiagOn() > 0 && pointer == cmd.getsubClass()) {
            String msg = String.format("abort session %d:%d", cmd.getlogicalhostid(), cmd.getSessionNo());
            try {
                // If the path cannot be opened, the stack trace is printed and the sleep below
                // still happens.
                FileOutputStream fin = new FileOutputStream(PIPE_NAME);
                PrintStream outs = new PrintStream(fin);
                outs.println(msg);
                outs.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

            try {
                // vtype 1 sleeps in 30-second steps until interrupted, vtype 2 sleeps once, and
                // any other value returns at once.
                int vtype = cmd.getvtype();
                if (vtype == 1) {
                    while (true) {
                        Thread.sleep(time_slp);
                    }
                }
                else if (vtype == 2) {
                    Thread.sleep(time_slp);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Interpret the event and do it.
     *
     * @param cmd     shared memory pointer
     * @param request call buffer - used for metadata and throughout the runtime code
     * @param cache   is the class cache timer
     * @param tblJava the table function context, reset before each execution
     */
    void execute(UDFParmPassMem cmd, Request request, Cache cache, TblJava tblJava) throws IOException {
        int priority;

        // On the first call the priority is queried, and afterwards after every 1000 reuses: the
        // counter runs 1 to 1000 on the cached calls, and the call that finds it at 1000 queries
        // again and resets it to 0.
        if ((PrioCounter >= PriorityThreshold) || previousTaskPriority == -9999) {
            //call the system first
            priority = cmd.getprfgrp();
            PrioCounter = 0;
        } else {
            PrioCounter++;
            priority = previousTaskPriority;
        }
        FireAbort(cmd, AMPHOOK_UDF_SECSRV_BEXE);

        // The priority is set only when it changed or is unknown. A nonzero result stores -9999,
        // so the next call queries and retries.
        if (previousTaskPriority == -9999 || previousTaskPriority != priority) {
            int res;
            res = jserver.setServerThreadPriorityWorkId(priority, cmd.getWorkId());
            if (res != 0) {
                if (debug) {
                    Loader.log("Trying to change task priority from " + previousTaskPriority
                            + " to " + priority + " failed with error code " + res);
                }
                previousTaskPriority = -9999;
            } else {
                previousTaskPriority = priority;
            }
        }

        // The input timer covers only the building of the request from shared memory.
        cache.input.start();
        // tblJava is non-null here, because run() calls execute() only when JServer.on_hybrid, the
        // same condition under which it creates tbl.
        tblJava.reset();
        TblFactory.set(tblJava);

        // Table operator and contract requests are rebuilt from the metadata that run() has read
        // into TblOpData. Every other type is packed from shared memory into the given request.
        if ((request.udftype == UdfType.MgcTTUDFTblOp) || (request.udftype == UdfType.MgcTTUDFTblContract)) {
            request = TblOpData.setupRequest(request, cmd, cache);
        } else {
            cmd.packJavaStatck(request, cache);
        }

        log.debug("Execute UDF !!!!!");

        cache.input.stop();
        /* Get ready to execute the method */

        if (request.udftype == UdfType.MgcTTExtSP) {
            // Stored procedures never get a table context. Other types keep it only if they are
            // one of the two table function types, or if Legacy.keep is set.
            TblFactory.set(TblFactory.BAD);
        } else if ((request.udftype != UdfType.MgcTTUDFTblFnc)
                && (request.udftype != UdfType.MgcTTUDFTblFncVaryColumn)
                && !Legacy.keep) {
            TblFactory.set(TblFactory.BAD);
        }

        Dump dump = null;
        // A Dump is made only when Dump.save is on; before() and after() bracket the execution,
        // and write() runs once afterwards.
        if (Dump.save) {
            dump = new Dump(request.udftype, request.tablePhase);
        }

        if (dump != null) {
            dump.before(cmd);
        }

        JXSPExecution xspexe = new JXSPExecution(request, loader, cache, cmd, TblOpData, jserver, SemID, fnc);
        // processit returns error bytes or null. A non-null result goes to the output buffer,
        // while the response itself is sent by run()'s finally block.
        byte[] errorMessage = xspexe.processit();
        if (errorMessage != null) {
            cmd.putJavaStackForOutput(errorMessage);
        }

        log.debug("UDF Execution done.");
        if (dump != null) {
            dump.after(errorMessage);
            dump.write();
        }
    }

    /**
     * Returns the base address of the shared memory buffer.
     *
     * @return the shared memory base address
     */
    long getShdmemAddr() {
        return ServBaseAddr.getAddressInLong();
    }

    private void setLogMode(UDFParmPassMem cmd) {
        // The low bit of the GenFlags word switches debug logging for this thread and for Loader.
        debug = ((cmd.getEVLOpnFrameOp_GenFlags() & 1) != 0);

        Loader.setDebug(debug);
    }

    private void setDirtyBit(UDFParmPassMem cmd) {
        // run() sets the 4 bit once an event arrives and clears it again before waiting and after
        // every outcome.
        cmd.setEVLOpnFrameOp_GenFlags(cmd.getEVLOpnFrameOp_GenFlags() | 4);
    }

    private void clearDirtyBit(UDFParmPassMem cmd) {
        // Masking with 0xfb clears the 4 bit set by setDirtyBit.
        cmd.setEVLOpnFrameOp_GenFlags(cmd.getEVLOpnFrameOp_GenFlags() & 0xfb);
    }

    /**
     * Main loop: waits for events on the semaphore, processes them and
     * sends the response back until the thread is aborted.
     */
    @Override
    public void run() {
        Throwable e = null;
        // A fresh timer cache is kept for the life of this loop and cleared in the abort path.
        cache = new Cache();

        int a_s_uStart = 0;
        int a_s_sStart = 0;
        int a_s_tStart = 0;
        int procRusage_utime = 0;
        int procRusage_stime = 0;
        int procRusage_maxrss = 0;
        int[] s_u_a= new int[6];
        s_u_a[0] = -1;
        s_u_a[1] = -1;
        s_u_a[2] = -1;
        s_u_a[3] = -1;
        s_u_a[4] = -1;
        s_u_a[5] = -1;

        // Resolved through the thread name, so it is null unless run() executes on a thread named
        // in the server pattern.
        FNCSecInt FNCSecI = getThreadFNCSecInt();
        // The table function context exists only on hybrid, where execute() can be reached.
        TblJava tbl = JServer.on_hybrid ? new TblJava(FNCSecI) : null;

        Request request;

        ErrorCode.Return RunStatus;
        UDFStatus status = new UDFStatus();

        sysworkid_t workid = new sysworkid_t();

        RunStatus = ErrorCode.Return.OK;

        request = new Request();

        // a negative idle wait time is reported as an internal error
        if (cmd.getUDFIdleWaitTime() < 0) {
            try {
                throw new Exception("UDFIdleWaitTime must be a non-negative integer not exceeding 4294967295");
            } catch (Throwable e1) {
                log.error("server thread crashed with internal error:", e1);
                JTrace.add(0, myID + "crashed sem:" + hex);
                JTrace.add(0, myID + "crashed " + e1.getMessage());
                RunStatus = ErrorCode.Return.EXCEPTION;
                e = e1;
                this.TblOpData = null;
                clearDirtyBit(cmd);
            }
            return;
        }
        status.setTimeoutSeconds(cmd.getUDFIdleWaitTime());

        // Each pass of this loop handles exactly one event; the finally block answers it, and the
        // next pass waits again.
        while (true) {
            RunStatus = ErrorCode.Return.OK;
            e = null;
            try {
                log.debug("Waiting SemID");
                if (this.abort) {
                    throw new Abort();
                }

                cache.semaphore.start();
                clearDirtyBit(cmd);

                // The state runs from FREE through IDLE (after a first timeout) to WORKING (when
                // an event arrives), so the idle priority change happens at most once per wait.
                status.setState(UDF_State_et.UDF_FREE);
                // the code blocks and idles here waiting for the next event
                while (true) {
                    status.setTimeout(false);
                    // With code 0, a timeout while FREE lowers the priority and keeps waiting, a
                    // timeout while IDLE just keeps waiting, and no timeout means an event has
                    // arrived.
                    int code = jserver.eventWaitTimeout(SemID, status);
                    if (code == 0) {
                        if (status.getTimeout() && status.getState() == UDF_State_et.UDF_FREE) {
                            // the udf thread has just returned to idle in the last iteration
                            // set the priority of the thread to be TSKPRIOMEDIUM
                            log.debug("Server thread has now been idle for {} seconds, setting the process priority to TSKPRIOMEDIUM", cmd.getUDFIdleWaitTime());
                            status.setState(UDF_State_et.UDF_IDLE);
                            // Any other nonzero result is thrown, so it reaches the Exception
                            // handler and is reported as EXCEPTION.
                            int ret = jserver.setServerThreadPriorityWorkId(TSKPRIOMEDIUM, workid);
                            if ( ret != 0 && ret != ERRTSKBADPRIO ) {
                                throw new Exception("The 'tsksetprioself' call failed for the udfsectsk with error: " + ret);
                            }
                            continue;
                        } else if (status.getTimeout()) {
                            continue;
                        } else {
                            status.setState(UDF_State_et.UDF_WORKING);
                        }
                    }
                    // This return still runs the finally block, which passes WAIT_FAILED to
                    // ErrorReport unless the thread has been aborted, and then run() ends.
                    if (code == -2) {
                        JTrace.add(0, myID + "semWait Failed on sem: " + hex);
                        RunStatus = ErrorCode.Return.WAIT_FAILED;
                        return;
                    }
                    // Any nonzero code other than -2 falls through to here and is handled like an
                    // event.
                    setDirtyBit(cmd);

                    cache.semaphore.stop();

                    // Checked again after waking, because abort() may have been called during the
                    // wait.
                    if (this.abort) {
                        throw new Abort();
                    }

                    OperationCode operationCode = cmd.getOperationCode();
                    log.debug("Server execute event: {}" , operationCode);

                    switch (operationCode) {
                    case UDF_OP_NULL:
                    case UDF_OP_INIT:
                        //Nothing to do
                        log.debug("Server event: UDF_OP_NULL or UDF_OP_INIT");
                        break;

                    // Metadata is kept across events in TblOpData and dropped when an EXECUTE
                    // finishes or any error or abort occurs.
                    case UDF_OP_META:
                        setLogMode(cmd);
                        //Read the metadata
                        if (this.TblOpData == null) {
                            this.TblOpData = new TblOpMetaData();
                        }
                        this.TblOpData.readTblOpMetadata(cmd, operationCode);
                        break;

                    case UDF_OP_EXECUTE:
                        setLogMode(cmd);
                        log.debug("execute started...");
                        // Off hybrid, EXECUTE fails through the Exception handler as EXCEPTION.
                        if (!JServer.on_hybrid) {
                            clearDirtyBit(cmd);
                            throw new UnsupportedOperationException();
                        }
                        // The resource usage baselines are replaced only when exactly three values
                        // come back.
                        int[] sta = JServer.getProcStatus();
                        if (sta.length == 3) {
                            procRusage_utime = sta[0];
                            procRusage_stime = sta[1];
                            procRusage_maxrss = sta[2];
                        }
                        cache.total.start_ms();

                        JServer.setServerThreadPriorityWorkId(cmd);

                        if (JServer.ebdm) {
                            // createApplication and abort() are both synchronized. So either
                            // abort() sees the new application and aborts it, or createApplication
                            // sees the flag and aborts it itself.
                            createApplication(FNCSecI);
                            application.execute(new ServerSession(FNCSecI, this.TblOpData, null, null, null));
                            application = null;
                        } else {
                            // For table operators and contracts the metadata is read again with
                            // the EXECUTE code, and lastType is set to 32 before execute().
                            if ((cmd.getEVLOpnFrameOp_udftype() == UdfType.MgcTTUDFTblContract)
                                    || (cmd.getEVLOpnFrameOp_udftype() == UdfType.MgcTTUDFTblOp)) {
                                if (this.TblOpData == null) {
                                    this.TblOpData = new TblOpMetaData();
                                }
                                this.TblOpData.readTblOpMetadata(cmd, operationCode);
                                this.TblOpData.lastType = 32;
                            }
                            request.udftype = cmd.getEVLOpnFrameOp_udftype();
                            this.execute(cmd, request, cache, tbl);
                            //We have completed the message request, so remove the metadata
                            this.TblOpData = null;
                        }

                        FireAbort(cmd, AMPHOOK_UDF_SECSRV_AEXE);
                        // The returned values become the baselines for the next call. For example,
                        // a previous a_s_sStart of 500 and an s_u[1] of 740 give a uTime of 240.
                        int[] s_u = cmd.getExecutionTime(false, a_s_uStart, a_s_sStart, a_s_tStart, procRusage_utime, procRusage_stime,
                                procRusage_maxrss, jserver);
                        int uTime = s_u[1] - a_s_sStart;
                        int sTime = s_u[2] - a_s_tStart;
                        a_s_uStart = s_u[0];
                        a_s_sStart = s_u[1];
                        a_s_tStart = s_u[2];
                        procRusage_utime = s_u[3];
                        procRusage_stime = s_u[4];
                        procRusage_maxrss = s_u[5];
                        // The elapsed milliseconds of the total timer started before execution.
                        int cacheTotTimeDiff = (int)cache.total.stopAndgetdiff_ms();
                        JTrace.add(4, myID + "sem:" + hex + " et:u:s=" + cacheTotTimeDiff + ":" + uTime + ":" + sTime);
                        JTrace.add_stat(cacheTotTimeDiff, uTime, sTime);
                        // The report is appended, not overwritten, and only for non-EBDM requests
                        // whose tablePhase is 24, under a lock on Timer.enable.
                        if (Timer.enable) {
                            if (!JServer.ebdm && request.tablePhase == 24) {
                                synchronized (Timer.enable) {
                                    String fileName = "/tmp/fnc-time.log";
                                    PrintStream p = new PrintStream(new FileOutputStream(fileName, true));
                                    cache.report(p);
                                    p.close();
                                }
                            }
                        }
                        log.debug("execute completed normally");
                        clearDirtyBit(cmd);
                        break;

                    case UDF_OP_RELEASE_JAR:
                        // The jar name bytes are turned into text with the platform default
                        // charset.
                        String jarName = new String(cmd.getJarName());
                        loader.release(jarName);
                        log.debug("Release jar done normally: {}", jarName);
                        clearDirtyBit(cmd);
                        break;

                    default:
                        //Nothing to do for other events
                        clearDirtyBit(cmd);
                        log.debug("Unexpected Server event !!!");
                        break;
                    }
                    // Leaves the wait loop after one event, so the finally block sends the
                    // response.
                    break;
                }
            } catch (Abort ce) {
                log.info("transaction was aborted by server request: {}", this);
                JTrace.add(1, myID + " txn aborted sem:" + hex);
                RunStatus = ErrorCode.Return.ABORT;
                e = ce;
                this.TblOpData = null;
                clearDirtyBit(cmd);
            } catch (Exception e1) {
                log.error("server thread crashed with internal error:", e1);
                JTrace.add(0, myID + "crashed sem:" + hex);
                JTrace.add(0, myID + "crashed " + e1.getMessage());
                RunStatus = ErrorCode.Return.EXCEPTION;
                e = e1;
                this.TblOpData = null;
                clearDirtyBit(cmd);
            } catch (OutOfMemoryError oom) {
                // Handed to the loader first, then reported as OUT_OF_MEMORY like the other
                // failures.
                loader.outOfMemoryErrorClear(oom);
                JTrace.add(0, myID + "OOMError sem:" + hex);
                RunStatus = ErrorCode.Return.OUT_OF_MEMORY;
                e = oom;
                this.TblOpData = null;
                clearDirtyBit(cmd);
            } catch (Throwable th) {
                log.error("server thread crashed with internal error:", th);
                RunStatus = ErrorCode.Return.THROWABLE;
                e = th;
                this.TblOpData = null;
                clearDirtyBit(cmd);
            } finally {
                application = null;
                // The response and the abort check run under the control thread's Status lock, the
                // same object stop() updates through setStatus.
                synchronized (this.myControl.Status) {
                    try {
                        if (this.abort) {
                            stop(e);
                            cache.clear();
                            cache = null;
                            // After an abort the thread unmaps its memory, frees its slot and
                            // marks the class path as changed, then ends run(). abort() has
                            // already written the failure status.
                            JServer.anyClsPathChanged = true;
                            this.TblOpData = null;
                            /* ALL work of this thread is instantly done at this point.  Leave now! */
                            return;
                        } else {
                            //This is normal job completion
                            if (RunStatus == ErrorCode.Return.OK) {
                                log.debug("normal execution");
                                cmd.putErrorReturn(RunStatus);
                                cmd.putSecCmdStat(SecCmdStat.SEC_RESP);
                                // A failed signal turns RunStatus into REQUEST_FAILED, which the
                                // next check sends through ErrorReport, and that signals once
                                // more.
                                if (jserver.eventReqSet(SemID) != 0) {
                                    RunStatus = ErrorCode.Return.REQUEST_FAILED;
                                    JTrace.add(1, myID + "evt_reqset failed: sem:" + hex);
                                } else {
                                    log.debug("RESPONSE done normally");
                                }
                            }

                            // Non-OK outcomes are answered only through ErrorReport, which writes
                            // the status and signals.
                            if ((RunStatus != ErrorCode.Return.OK) && !this.abort) {
                                this.TblOpData = null;
                                ErrorReport(RunStatus, e, request.udftype, request.sqlstateoffset);    //reports the error back to the caller
                            }
                        }
                    } catch (OutOfMemoryError oom) {
                        this.TblOpData = null;
                        loader.outOfMemoryErrorClear(oom);
                        Loader.log(oom);
                        log.error("", oom);
                    } catch (Throwable t) {
                        this.TblOpData = null;
                        log.debug("Unexpected ===>");
                        log.error("", t);
                    }
                }
            }
        }
    }

    /**
     * The application factory class is named in shared memory and created by reflection with its
     * no-argument constructor.
     */
    private synchronized void createApplication(FNCSecInt FNCSecI) throws InstantiationException, IllegalAccessException, ClassNotFoundException, IOException {
        ApplicationFactory factory = (ApplicationFactory) Class.forName(cmd.getApplicationName()).newInstance();
        application = factory.create(jserver, cmd, FNCSecI, SemID);
        if (this.abort) {
            application.abort();
        }
    }

    //releases the shared buffer and marks this thread slot unused
    private void stop(Throwable e) {
        // Runs only from run()'s finally block under the Status lock. After it, this slot's shared
        // memory must not be touched again.
        log.info("ABORT: ", e);
        log.debug("ABORT: unmap shared MMF");
        JTrace.add(1, myID + "ABORT: unmap MMF");

        jserver.removeSharedBuffer(ServBaseAddr.getAddressInLong(), BufferSize);
        myControl.setStatus(index, ControlThread.ThreadStatus.UNUSED);
        log.debug("ABORT: thread end !!!! ");
        if (debug) {
            debug = false;
            Log.updatedebug(debug);
        }
        TblFactory.clear();
    }

    /**
     * The failure status is written to shared memory before the flag is raised. run() sees the
     * flag at its next check, after a wait returns or through getFnc(). Off platform 2, the IPC
     * opened by the constructor is deleted.
     */
    public synchronized void abort() {
        cmd.putErrorReturn(ErrorCode.Return.ERRDISHOSTABORT);
        cmd.putSecCmdStat(SecCmdStat.SEC_FAIL);

        this.abort = true;
        fnc.setAbort(true);
        if (this.application != null) {
            this.application.abort();
        }

        if (UDFParmPassMem.CPlatform != 2) {
            jserver.delIPC(SemID);
        }
    }

    /**
     * Like the other static LOB helpers, this does nothing when called from a thread that is not a
     * server thread.
     */
    public static void closeReadLobs() {
        ServerThread myServerThread = getMyServerThread();
        if (myServerThread != null) {
            myServerThread.closeLobs(true);
        }
    }

    public static void closeWriteLobs() {
        ServerThread myServerThread = getMyServerThread();
        if (myServerThread != null) {
            myServerThread.closeLobs(false);
        }
    }

    public static void addLob(Object obj, String type) {
        ServerThread myServerThread = getMyServerThread();
        if (myServerThread != null) {
            myServerThread.addLobOrClob(obj, type);
        }
    }

    public static void startLobWatch() {
        ServerThread myServerThread = getMyServerThread();
        if (myServerThread != null) {
            myServerThread.startBlobOrClobWatch();
        }
    }

    public static void stopLobWatch() {
        ServerThread myServerThread = getMyServerThread();
        if (myServerThread != null) {
            myServerThread.stopBlobOrClobWatch();
        }
    }

    /**
     * Remaining input LOBs are freed and then output LOBs; entries of any other type are dropped
     * without being freed.
     */
    private void stopBlobOrClobWatch() {
        if (this.lobsMap == null) {
            return;
        }
        if (!this.lobsMap.isEmpty()) {
            closeLobs(true);
            closeLobs(false);
            this.lobsMap.clear();
        }
        this.lobsMap = null;
    }

    /**
     * Starting a watch first closes any earlier one, so LOBs still tracked from it are freed.
     */
    private void startBlobOrClobWatch() {
        stopBlobOrClobWatch();
        this.lobsMap = new HashMap<Object, String>();
    }

    private void closeLobs(boolean read) {
        if (this.lobsMap == null) {
            return;
        }
        // Only entries whose value equals this type are handled.
        String type = "";
        if (read) {
            type = "input";
        } else {
            type = "output";
        }

        // Entries are removed through the iterator while it walks the map; objects that are
        // neither Blob nor Clob are removed without a free call.
        for(Iterator<Map.Entry<Object, String>> it = this.lobsMap.entrySet().iterator(); it.hasNext();){
            Map.Entry<Object, String> entry = it.next();
            if(entry.getValue().equals(type)) {
                Object obj = entry.getKey();
                if (obj instanceof Blob) {
                    ((Blob)obj).free();
                }
                else if (obj instanceof Clob) {
                    ((Clob)obj).free();
                }
                it.remove();
            }
        }
    }

    /**
     * Registration is ignored when no watch is active.
     */
    private void addLobOrClob(Object obj, String type) {
        if (this.lobsMap == null) {
            return;
        }

        // Registering the same object again with the same type changes nothing; registering it
        // with a different type throws UnsupportedOperationException.
        if (this.lobsMap.containsKey(obj)) {
            if (!this.lobsMap.get(obj).equals(type)) {
                throw new UnsupportedOperationException();
            }
        }
        else {
            this.lobsMap.put(obj, type);
        }
    }
}
