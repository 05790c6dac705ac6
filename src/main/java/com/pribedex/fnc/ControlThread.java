/*
 * Runs one control loop that serves commands arriving through a shared parameter block (cmd) and
 * hands work to a fixed pool of executor slots. After wait_serverInit learns or publishes the
 * server process ID and obtains the semaphore, run repeatedly waits on that semaphore and reads
 * the operation code. It then either claims a free slot and starts a ServerThread in it
 * (UDF_OP_INIT) or aborts the thread serving a given server ID (UDF_OP_ABORT_THREAD). Every
 * command ends by writing a return code and SEC_RESP into cmd and signalling the semaphore, and a
 * failed wait or signal ends the whole process.
 */
package com.pribedex.fnc;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.MessageFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ControlThread implements Runnable {
    private static final Logger log = LoggerFactory
            .getLogger( ControlThread.class );
    private int CTID = 0;
    /**
     * Shared command block, created once in the constructor. It is read for the operation code and
     * parameters and written with the error return and command status.
     */
    private UDFParmPassMem cmd = null;
    private byte[] SecSrvEvnt = null;
    private Thread[] ServerThreadArray = null;
    protected ServerThread[] Servers = null;
    /**
     * Per-slot state parallel to Servers, ServerThreadArray and ServerID, guarded by locking this
     * array. Only UNUSED slots are handed out by nextFreeSlot.
     */
    protected ThreadStatus[] Status = null;
    /**
     * Server ID owning each slot, or -1 when none; interrupt finds slots by this value.
     */
    private int[] ServerID = null;
    private byte[] SemID = null;
    private String FileName;
    private int FileHandle;
    private int VprocID = 0;
    /**
     * Set only when this thread had to read the process ID from cmd, and such a thread also
     * completes the startup handshake in wait_serverInit.
     */
    private boolean isStartControl = false;
    private final Server jserver;
    private final JarManager loader;
    private String myID;
    private String semid_hex;
    private int set_prio_result = -1;
    private final int TSKPRIOMAXIMUM = 1054;

    private short AMPHOOK_UDF_SECSRV_CTEXE = 257;
    private short AMPHOOK_UDF_SECSRV_CTEXE1 = 258;

    static final String PIPE_NAME = "/tmp/udfsecsrvabort_fifo";

    enum ThreadStatus {
        UNUSED, INUSE, ABORTED
    }

    /**
     * Acts only when abort diagnostics are on and subClass matches the one in cmd. It writes one
     * abort line naming the host and session to the pipe file, then blocks this thread for the
     * timeout.
     */
    void FireAbort( short subClass ) {
        String info;
        // Maps inputs from -256 upward into 0..255, so -1 becomes 255 and 10 stays 10. The sleep
        // below lasts that many seconds.
        int timeout = (cmd.gettimeout() + 256) % 256;
        if ((cmd.getAbtDiagOn() > 0) && (subClass == cmd.getsubClass())) {
            info = String.format( "abort session %d:%d",
                    cmd.getlogicalhostid(), cmd.getSessionNo() );
            try {
                // A missing pipe file only prints a stack trace, and the sleep still happens.
                PrintStream ps =
                        new PrintStream( new FileOutputStream( PIPE_NAME ) );
                ps.println( info );
                ps.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            try {
                Thread.sleep( timeout * 1000 );
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    int getVprocID() {
        return VprocID;
    }

    /**
     * Writes under the Status lock so it cannot interleave with nextFreeSlot or interrupt scanning
     * the same array.
     */
    void setStatus( int index, ThreadStatus st ) {
        synchronized (Status) {
            this.Status[index] = st;
        }
    }

    ThreadStatus getStatus( int index ) {
        return this.Status[index];
    }

    /**
     * Claims the lowest-index UNUSED slot for SrvID and returns its index, or -1 when every slot
     * is INUSE or ABORTED. The claim and the owner assignment happen under one lock, so two
     * callers never get the same slot.
     */
    int nextFreeSlot( int SrvID ) {
        synchronized (Status) {
            for (int i = 0; i < Status.length; i++) {
                if (Status[i] == ThreadStatus.UNUSED) {
                    Status[i] = ThreadStatus.INUSE;
                    ServerID[i] = SrvID;
                    return i;
                }
            }
            return -1;
        }
    }

    /**
     * Aborts the first INUSE slot owned by SrvID: it marks the slot ABORTED, clears its owner,
     * calls abort on the ServerThread and interrupts its thread. It returns false for a negative
     * ID, for no match, or when any of these steps throws. An ABORTED slot is not reused until
     * setStatus sets it back to UNUSED.
     */
    boolean interrupt( int SrvID ) {
        if (SrvID < 0) {
            return false;
        }
        synchronized (Status) {
            try {
                for (int i = 0; i < Status.length; i++) {
                    if (ServerID[i] == SrvID &&
                            Status[i] == ThreadStatus.INUSE) {
                        log.debug( "abort: index= {}  status= {}", i,
                                Status[i] );
                        Status[i] = ThreadStatus.ABORTED;
                        ServerID[i] = -1;
                        Servers[i].abort();
                        ServerThreadArray[i].interrupt();
                        return true;
                    }
                }
            } catch (Exception e) {
                log.debug( "abort: unexpected exception" );
            }
            return false;
        }
    }

    void wait_serverInit() {
        log.debug( "Waiting on server UDF_OP_START_HYBRID event" );
        try {
            // wait only if server is not started
            while (cmd.getOperationCode() != OperationCode.UDF_OP_INIT_HYBRID) {
                Thread.sleep( 500 );
                // stop waiting once the server process id is known
                if (jserver.getProcID() != 0)
                    break;
            }
            // If the ID is still zero, it is copied from cmd, polling every 500 ms until nonzero,
            // and this thread takes the startup role. Otherwise the known ID is published into
            // cmd.
            if (jserver.getProcID() == 0) {
                while (jserver.getProcID() == 0) {
                    Thread.sleep( 500 );
                    jserver.setProcID( cmd.getHybridServerPid() );
                }
                isStartControl = true;
                log.debug( "vproc= {} : got ProcessID: {}", VprocID,
                        jserver.getProcID() );
            } else {
                cmd.putHybridServerPid( jserver.getProcID() );
                log.debug( "vproc= {} : Setting ProcessID: {}", VprocID,
                        jserver.getProcID() );
            }
            SecSrvEvnt = cmd.getSecSrvEvnt();
            log.debug( "vproc= {} : Setting SemID {}", VprocID,
                    Log.toHexString( SecSrvEvnt, SecSrvEvnt.length ) );
            // On platform value 2 the semaphore ID comes straight from cmd; otherwise openIPC
            // derives it from the event bytes. semid_hex is used only in trace text.
            if (UDFParmPassMem.CPlatform == 2) {
                SemID = cmd.getSemID();
                semid_hex = String.format( "%x",
                        JTrace.byteToLong_LEndian( SemID, SemID.length ) );
            } else {
                SemID = jserver.openIPC( SecSrvEvnt, FileName );
                semid_hex = Log.toHexString( SemID, SemID.length );
            }
            log.debug( "SemID {}", Log.toHexString( SemID, SemID.length ) );
            jserver.insctlcount();
        } catch (Exception e) {
            // Any failure in this setup is only logged, and the method continues with whatever
            // values were already set.
            log.error( "", e );
        }
        // The startup thread waits for the first request and polls until the server reports
        // startup done. It then answers with OK and SEC_RESP and signals the semaphore, which
        // completes that exchange.
        if (isStartControl) {
            jserver.eventWait( SemID );
            try {
                while (jserver.startupServerDone() != true) {
                    Thread.sleep( 500 );
                }
            } catch (Exception e) {
                log.error( "", e );
            }
            cmd.putErrorReturn( ErrorCode.Return.OK );// reset error return
            // value
            cmd.putSecCmdStat( SecCmdStat.SEC_RESP );
            jserver.eventReqSet( SemID ); // notify parser UDF_OP_INIT command
            // complete
            log.debug( "All control thread setup is done." );
        }
        // Every control thread sets the priority whatever its role, and the result is kept only in
        // set_prio_result.
        set_prio_result = jserver.setServerThreadPriority( TSKPRIOMAXIMUM );
    }

    public void run() {
        int i = 0;
        log.debug( "Running control thread= {}", CTID );
        int WaitLoop = 0;
        wait_serverInit();

        while (true) {
            try {
                log.debug( "Waiting SemID {}",
                        Log.toHexString( SemID, SemID.length ) );
                // A nonzero result from eventWait breaks the loop, which leads to the process exit
                // below.
                if (jserver.eventWait( SemID ) != 0) {
                    log.error( "!!! Control thread ends "
                            + "because event_wait failed " );
                    break;
                }
                log.debug( "Recieved Command {}", CTID );
                switch (cmd.getOperationCode()) {
                case UDF_OP_INIT:
                    FireAbort( AMPHOOK_UDF_SECSRV_CTEXE );
                    // Before a new executor is started, old jars are cleaned up when heap use is
                    // above 80 percent.
                    if (this.loader.getHeapUseRate() > 0.8) {
                        log.warn( "free memory ratio is too low" );
                        this.loader.autoCleanUpOldJars();
                    }
                    int SecSrvIndex = cmd.getSecSrvID();
                    log.debug( "UDF_OP_INIT: vproc= {}  SecSrvIndex= {}",
                            VprocID, SecSrvIndex );
                    try {
                        WaitLoop = 0;
                        int nextLevel = 4;
                        // Retries every 3 s until a slot is free and never gives up. nextLevel is
                        // reset to 1 on the first miss and doubled after each later trace, so
                        // traces are written on misses 1, 2, 3, 4, 8, 16 and so on, each reporting
                        // WaitLoop * 3 as the seconds waited.
                        do {
                            i = nextFreeSlot( SecSrvIndex );
                            if (i < 0) {
                                if (WaitLoop++ == 0) {
                                    JTrace.add( 1, myID +
                                            "Out of slots, Srv:" + SecSrvIndex +
                                            " sem:" + semid_hex );
                                    nextLevel = WaitLoop * WaitLoop;
                                } else {
                                    if (WaitLoop >= nextLevel) {
                                        JTrace.add( 1, myID +
                                                "Out of slots, wait:" +
                                                (WaitLoop * 3) +
                                                " Srv:" + SecSrvIndex +
                                                " sem:" + semid_hex );
                                        nextLevel *= 2;
                                    }
                                }
                                log.debug( "Out of slots." );
                                Thread.sleep( 3000 );
                            }

                        } while (i < 0);
                        if (WaitLoop > 0) {
                            JTrace.add( 1, myID + "got slot " + i +
                                    " Srv:" + SecSrvIndex +
                                    "wait:" + (WaitLoop * 3) +
                                    " sem:" + semid_hex );
                        }

                        // start a new server
                        log.debug( "Starting Exec-{}", i );
                        // The ServerThread and its Thread are stored at the claimed slot index, so
                        // interrupt can reach both.
                        Servers[i] = new ServerThread( this, CTID, SecSrvIndex,
                                i, jserver, loader );
                        ServerThreadArray[i] = new Thread( Servers[i],
                                "Exec_" + CTID + "-" + i + "_" + SecSrvIndex );
                        FireAbort( AMPHOOK_UDF_SECSRV_CTEXE1 );
                        ServerThreadArray[i].start(); // start the thread
                        log.debug( "Exec started. Done." );
                        // OK is reported as soon as the thread has been started, not when its work
                        // finishes.
                        cmd.putErrorReturn( ErrorCode.Return.OK );
                    } catch (Exception e) {
                        cmd.putErrorReturn( ErrorCode.Return.ERROR );
                        log.error( "", e );
                    }
                    log.debug( "Setting SemID {}",
                            Log.toHexString( SemID, SemID.length ) );
                    break;

                case UDF_OP_ABORT_THREAD:
                    try {
                        SecSrvIndex = cmd.getSecSrvID();
                        log.debug( "UDF_OP_ABORT_THREAD vproc= {} "
                                + " SecSrvIndex= {}", VprocID, SecSrvIndex );
                        // interrupt returns false when no INUSE slot belongs to SecSrvIndex, and
                        // that case gets its own trace line.
                        if (!interrupt( SecSrvIndex )) {
                            // server not found
                            log.debug( "Could not locate server to abort." );
                            JTrace.add( 1, myID + "ABORT can't locate Srv:" +
                                    SecSrvIndex + " sem:" + semid_hex );
                            cmd.putErrorReturn( ErrorCode.Return.ABORT );
                        } else
                            JTrace.add( 1, myID + "ABORT OK Srv:" + SecSrvIndex +
                                    " sem:" + semid_hex );
                        // notify parser abort thread command complete
                        cmd.putErrorReturn( ErrorCode.Return.OK );
                    } catch (Exception e) {
                        cmd.putErrorReturn( ErrorCode.Return.EXCEPTION );
                        log.debug( "Abort thread exception: " );
                        log.error( "", e );
                    }
                    break;
                // Any other operation code, UDF_OP_INIT_HYBRID included, is answered with BAD.
                default:
                    log.debug( "Bad operation {}", cmd.getOperationCode() );
                    cmd.putErrorReturn( ErrorCode.Return.BAD );
                    break;
                }
            } catch (OutOfMemoryError e) {
                // OutOfMemoryError is caught separately, so the jar manager can release memory and
                // the loop keeps serving commands after returning OUT_OF_MEMORY.
                JTrace.add( 1, myID + "OOMError sem:" + semid_hex );
                this.loader.outOfMemoryErrorClear( e );
                Loader.log( e );
                cmd.putErrorReturn( ErrorCode.Return.OUT_OF_MEMORY );
            } catch (Throwable e) {
                log.error( "", e );
                if (cmd != null)
                    cmd.putErrorReturn( ErrorCode.Return.THROWABLE );
            } finally {
                // Runs for every command, even after an error: it sets SEC_RESP and signals the
                // semaphore, and a failed signal breaks the loop.
                if (cmd != null)
                    cmd.putSecCmdStat( SecCmdStat.SEC_RESP );

                if (jserver.eventReqSet( SemID ) != 0) {
                    log.debug( "!!! Control thread ends because "
                            + "event_req_set failed " );
                    break;
                } else
                    log.debug( "Signalling complete vproc= {}", VprocID );
            }
        }
        log.debug( "!!! Kill the hybrid server. " );
        JTrace.error( myID + "!!! Kill the hybrid server" );
        // Reached only after a semaphore call fails. The whole JVM exits with status -3, which
        // stops every control and executor thread with it.
        System.exit( -3 );
    }

    /**
     * Builds the command block over the IPC file named for this CTID and the given handle. All
     * four slot arrays are sized to ExecutorCount, which caps how many executors this control
     * thread can run at once.
     */
    ControlThread(int CTID, int VprocID, int ExecutorCount, int FileHandle,
                  Server jserver, JarManager loader) {
        this.jserver = jserver;
        this.loader = loader;
        if (log.isDebugEnabled()) {
            log.debug( MessageFormat.format(
                    "Control thread init={0} vproc={1} fd={2}", CTID, VprocID,
                    FileHandle ) );
        }

        this.CTID = CTID;
        this.VprocID = VprocID;
        // name for IPC file
        FileName = jserver.controlFileName( this.CTID );

        this.FileHandle = FileHandle;

        cmd = new ParmPassMemFactory( jserver )
                .create( FileName, this.FileHandle );
        myID = String.format( "V%d_C%d:", VprocID, CTID );

        // initialize thread arrays here
        ServerThreadArray = new Thread[ExecutorCount];
        Servers = new ServerThread[ExecutorCount];
        ServerID = new int[ExecutorCount];
        Status = new ThreadStatus[ExecutorCount];
        // set all to NULL value
        for (int i = 0; i < ExecutorCount; i++) {
            ServerThreadArray[i] = null;
            Servers[i] = null;
            // An owner of -1 is never matched, because interrupt rejects negative IDs.
            ServerID[i] = -1; // we don't have any server for it yet
            Status[i] = ThreadStatus.UNUSED;
        }
    }

}
