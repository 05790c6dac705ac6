/*
 * Reads startup settings from a shared-memory command segment, checks the paths and the vproc and
 * thread counts, and starts one ControlThread per vproc, passing each its index, vproc id,
 * descriptor, thread count, this server and the shared JarManager. Once the threads are started,
 * the command segment is unmapped. run() then installs a security manager and loops forever,
 * cleaning old jars and syncing trace statistics. A heap-usage listener can trigger the same jar
 * cleanup early. The static fields (Path, conPath, Parallel, ControlThreadArray, ebdm) are shared
 * state that the file-name helpers and the control threads read, and the remaining methods wrap
 * native calls.
 */
package com.pribedex.fnc;

import com.pribedex.fnc.diagnostics.EAHControl;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryNotificationInfo;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.nio.MappedByteBuffer;
import java.security.Permission;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.management.Notification;
import javax.management.NotificationEmitter;
import javax.management.NotificationListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JServer implements Runnable, Server {

    /**
     * Upper bounds enforced in the constructor: the vproc count must be within 1..MAXVPROCNODE and
     * the threads per vproc within 1..MAXTHREADVPROC, otherwise the native Exit(-1) is called.
     */
    public static final int MAXVPROCNODE = 1024;
    public static final int MAXTHREADVPROC = 120;
    public static boolean anyClsPathChanged = false;
    private static final Logger log = LoggerFactory.getLogger(JServer.class);

    UDFParmPassMem cmd;

    public static boolean ebdm = false;

    public static int ControlThreads;
    public Thread[] ThreadArray;
    public static ControlThread[] ControlThreadArray;
    public static boolean debug = false;
    public int[] VprocIDs;
    public static String conPath;
    public static String Path;
    public int ProcID;
    /**
     * Counts calls to insctlcount; startupServerDone reports true only when this equals
     * ControlThreads. For example, with 4 vprocs it becomes true after the fourth increment.
     */
    public int ctlCounter;

    public static boolean on_hybrid = false;
    public static String logpath = null;
    public static int Parallel;
    public final static double HEAPMEMTHRESHOLD = 0.9;
    private final JarManager loader;

    /**
     * Interval in seconds between cleanup passes in run(), taken from a system property and
     * defaulting to 300. A non-numeric property value makes parseInt throw during class
     * initialization.
     */
    private static final int CLEANUP_TIMEOUT = System.getProperty(
            "teradata.fnc.cleanup") != null ? Integer
                    .parseInt(System.getProperty("teradata.fnc.cleanup")) : 300;

    private static final int TSKCLEAREXECUTION = 2;

    public synchronized void insctlcount() {
        ctlCounter++;
    }

    public boolean startupServerDone() {
        if (ctlCounter == ControlThreads) {
            return true;
        } else {
            return false;
        }
    }

    public JServer() {
        // Must run before any native method of this class is used, including Exit and
        // unmapSharedBuffer later in this constructor.
        System.loadLibrary("jil");
        loader = new JarManager(JarManager.Mode.UDF);
        String cmdStr = System.getProperty("memfile");

        // The file descriptor for memory segments
        int memfd = Integer.parseInt(System.getProperty("memfd"));
        // initialize shared memory objects
        cmd = new ParmPassMemFactory(this).create(cmdStr, memfd);

        logpath = cmd.getLogPath();
        // enable debug traces for the server
        try {
            // Debug tracing is enabled only when the shared segment supplies a log path and the
            // static debug flag is set; debug defaults to false.
            if (logpath != null && debug) {
                Loader.setDebug(true);
            } else {
                Loader.setDebug(false);
            }
        } catch (Exception ex) {
            Loader.log(ex);
        }
        if (Loader.debug) {
            log.debug("JServer constructor.");
        }
        // This is the execution file directory
        Path = cmd.getMemPath();
        if (Loader.debug) {
            log.debug("Exec path = " + Path);
        }
        // This is the control file directory
        conPath = cmd.getConMemPath();
        if (Loader.debug) {
            log.debug("Con path = " + conPath);
        }

        if (Path == null || conPath == null) {
            if (Loader.debug) {
                log.debug("Invalid path of shared files.");
            }
            Exit(-1);
        }
        // Create the shared trace file map
        try {
            JTrace.create_shared_file_map(conPath);
        } catch (Exception e) {
            Loader.log(e);
        }
        // The number of vprocs on this node
        ControlThreads = cmd.getNumVPROCs();
        if (Loader.debug) {
            log.debug("vprocs=" + ControlThreads);
        }
        if (ControlThreads > MAXVPROCNODE || ControlThreads < 1) {
            if (Loader.debug) {
                log.debug("Invalid number of vprocs.");
            }
            Exit(-1);
        }
        // The number of threads per vproc
        Parallel = cmd.getNumThreads();
        if (Loader.debug) {
            log.debug("NumThreads=" + Parallel);
        }
        if (Parallel > MAXTHREADVPROC || Parallel < 1) {
            if (Loader.debug) {
                log.debug("Invalid number of threads.");
            }
            Exit(-1);
        }
        JTrace.add(
                0,
                "JServer starting " + ControlThreads + " Vprocs " + Parallel
                        + " ThreadsPerVpr");

        if (Loader.debug) {
            log.debug("Starting " + ControlThreads + " control threads.");
        }

        ThreadArray = new Thread[ControlThreads];
        ControlThreadArray = new ControlThread[ControlThreads];
        VprocIDs = new int[ControlThreads];

        // Positions the segment's vproc cursor at its start. Each loop iteration below then reads
        // one vproc id and one descriptor, so the two reads stay paired and in order.
        cmd.movFirstVprocLoc();

        // Start one control thread per vproc
        for (int i = 0; i < ControlThreads; i++) {
            int vpid = cmd.getNextVPROC();
            int vfd = cmd.getNextFD();
            if (Loader.debug) {
                log.debug("Processing vproc: " + vpid);
            }
            VprocIDs[i] = vpid;

            ControlThreadArray[i] = new ControlThread(i, vpid, Parallel, vfd,
                    this, loader);
            // The "Control-" name prefix is significant: the security manager installed in run()
            // lets only threads with this prefix call exit.
            ThreadArray[i] = new Thread(ControlThreadArray[i], "Control-" + i);
            if (Loader.debug) {
                log.debug("control thread: " + i);
            }
            ThreadArray[i].start();

        }
        if (Loader.debug) {
            log.debug("Finshed control threads");
        }
        /* All the control threads are started, so the mmap segment is no
         * longer required. */
        unmapSharedBuffer(cmd.ServBaseAddr.getAddressInLong(), cmd.BufferSize);

        // Obtains the diagnostics singleton once all control threads are running.
        EAHControl.getInstance();
    }

    @Override
    public void run() {
        if (Loader.debug) {
            log.debug("JServer starting.");
        }

        // Any exit attempt from a thread not named "Control-..." throws SecurityException, while
        // every other permission check passes. Installing this in run() means it is not active
        // while the constructor runs.
        System.setSecurityManager(new SecurityManager() {
            String errMsg = "The method exit is called to terminate the running Java Virtual Machine";

            @Override
            public void checkExit(int status) {
                if (Thread.currentThread().getName().startsWith("Control-")) {
                    return;
                }
                throw new SecurityException(errMsg);
            }

            @Override
            public void checkPermission(Permission perm, Object context) {
                // all permissions are granted
            }

            @Override
            public void checkPermission(Permission perm) {
                // all permissions are granted
            }
        });

        // Never returns. Catching Throwable rather than Exception keeps the cleanup loop alive
        // even after an Error from a cleanup pass.
        for (;;) {
            try {
                Thread.sleep(CLEANUP_TIMEOUT * 1000);
                loader.autoCleanUpOldJars();
                JTrace.stat_sync();
            } catch (Throwable t) {
                log.debug("Unexpected error during cleanup");
            }
        }
    }

    /**
     * id indexes VprocIDs, so it must be in 0..ControlThreads-1. Both branches give the same name;
     * for example, Path "/d/", vproc 42 and index 3 give "/d/sec_000042_003.smf".
     */
    public String execFileName(int id, int index) {
        if (ebdm) {
            return String.format("%ssec_%06d_%03d.smf", Path,
                    VprocIDs[id], index);
        }
        return String.format("%ssec_%06d_%03d.smf", Path, VprocIDs[id], index);
    }

    /**
     * In EBDM mode a literal "06" precedes the padded id: vproc 42 gives "hyb_06000042jc.smf",
     * compared with "hyb_000042jc.smf" otherwise.
     */
    public String controlFileName(int id) {
        if (ebdm) {
            return String.format("%shyb_06%06djc.smf", conPath, VprocIDs[id]);
        }
        return String.format("%shyb_%06djc.smf", conPath, VprocIDs[id]);
    }

    /**
     * Hybrid entry point: redirects output to the log, constructs the server (which starts the
     * control threads), registers the low-memory detector and then blocks in run(). Exceptions are
     * only logged, and only when debug is on.
     */
    public static void main() {
        JServer js = null;
        try {
            on_hybrid = true;
            Loader.tieSystemOutAndErrToLog();
            js = new JServer();
            js.new LowMemoryDetector(HEAPMEMTHRESHOLD);
            js.run();
        } catch (Exception ex) {
            Date dd = new Date();
            SimpleDateFormat sds = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String dateFormat = sds.format(dd);
            if (Loader.debug) {
                log.debug("===Unexpected Server Exception===");
                log.debug("===" + dateFormat + "===");
                Loader.log(ex);
            }
        }
    }

    /**
     * Uses only the first heap pool that supports usage thresholds. The threshold is the fraction
     * of that pool's max; for example, 0.9 of 1000 MB is 900 MB. If the pool reports no defined
     * max, maxMemory is not positive, so neither a threshold nor a listener is set.
     */
    class LowMemoryDetector {
        public LowMemoryDetector(double fraction) {
            long maxMemory = 0;
            MemoryPoolMXBean mpBean = null;
            for (MemoryPoolMXBean mp : ManagementFactory.getMemoryPoolMXBeans()) {
                if (mp.isUsageThresholdSupported()
                        && mp.getType().equals(MemoryType.HEAP)) {
                    mpBean = mp;
                    maxMemory = (long) (fraction * mp.getUsage().getMax());
                    if (maxMemory > 0) {
                        mp.setUsageThreshold(maxMemory);
                    }
                    break;
                }
            }

            if (maxMemory > 0) {
                MemoryMXBean mbean = ManagementFactory.getMemoryMXBean();
                NotificationEmitter emitter = (NotificationEmitter) mbean;
                NotificationListener listener = new DefaultLowMemoryListener();
                // The chosen pool is passed as the handback, which handleNotification casts back
                // to MemoryPoolMXBean.
                emitter.addNotificationListener(listener, null, mpBean);
            }
        }
    }

    class DefaultLowMemoryListener implements NotificationListener {
        public DefaultLowMemoryListener() {
        }

        @Override
        public void handleNotification(Notification n, Object hb) {
            // Ignores notifications that are not threshold crossings. It then skips cleanup while
            // the JVM's total heap is still below the pool threshold. Jars are cleaned only when
            // the loader reports a heap use rate above 0.8.
            if (!n.getType()
                    .equals(MemoryNotificationInfo.MEMORY_THRESHOLD_EXCEEDED)) {
                return;
            }
            MemoryPoolMXBean mpBean = (MemoryPoolMXBean) hb;
            if (Runtime.getRuntime().totalMemory() < mpBean
                    .getUsageThreshold()) {
                return;
            }
            if (loader.getHeapUseRate() > 0.8) {
                loader.autoCleanUpOldJars();
            }
        }
    }

    /**
     * Same startup as main() but also sets ebdm, which changes controlFileName. No low-memory
     * detector is registered on this path.
     */
    public static void EBDM() throws Exception {
        JServer js = null;
        try {
            on_hybrid = true;
            ebdm = true;
            Loader.tieSystemOutAndErrToLog();
            js = new JServer();
            js.run();
        } catch (Exception ex) {
            Date dd = new Date();
            SimpleDateFormat sds = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String dateFormat = sds.format(dd);
            if (Loader.debug) {
                log.debug("===Unexpected Server Exception===");
                log.debug("===" + dateFormat + "===");
                Loader.log(ex);
            }
        }
    }

    private static native void Exit(int status);

    static native int event_wait(byte[] ev);

    static native int event_req_set(byte[] ev);

    private static native byte[] UDFOpenIPC(byte[] key, String direction);

    private static native int UDFDelIPC(byte[] key);

    private static native MappedByteBuffer newSharedBuffer(
            String filePath, int length);

    private static native long GetBufferAddress(Object buffer);

    private static native void unmapSharedBuffer(long buffer, long length);

    private static native int setTaskPriority(int priority);

    private static native int UDFtskgetexectimes2(byte[] field0, RSSObject msg);

    private static native int setProcessPriorityWorkId(int a, sysworkid_t b);

    private static native int event_wait_timeout(byte[] evall, UDFStatus msg);

    public void delIPC(byte[] key) {
        UDFDelIPC(key);
    }

    public int eventReqSet(byte[] ev) {
        return (event_req_set(ev));

    }

    public int eventWait(byte[] ev) {
        return (event_wait(ev));
    }

    /**
     * A timeout reported through udf_msg is folded into 0, so callers see the same result for a
     * timeout and a normal wake; any other nonzero native code is passed through.
     */
    public int eventWaitTimeout(byte[] ev, UDFStatus udf_msg) throws Exception {
        int rc = 0;
        rc = event_wait_timeout(ev, udf_msg);
        if (rc == 0 || udf_msg.getTimeout()) {
            return 0;
        } else {
            return rc;
        }
    }

    private static native int setProcessPriority(int a);

    private static native int getExecutionTime(int id);

    /**
     * The priority comes from the command segment's getprfgrp value and is applied through the
     * native call, whose result is returned.
     */
    public static int setThreadProcessPriority(UDFParmPassMem cmd) {
        int priority = cmd.getprfgrp();
        return (setProcessPriority(priority));
    }

    /**
     * Stores the native execution time into the command segment, for the caller to read back from
     * cmd.
     */
    public static void setThreadExecutionTime(UDFParmPassMem cmd) {
        cmd.putexecutiontime(getExecutionTime(TSKCLEAREXECUTION));
    }

    /*
     * Reads the execution timer, busy-waits for sDelay seconds, then stores
     * the timer value read after the delay.
     */
    public static int setThreadExecutionTimeDebug(UDFParmPassMem cmd,
            int sDelay) {
        // Illustrative trace: with sDelay 2, the loop spins until about 2000 ms have passed. The
        // first timer reading is overwritten, so only the value read after the delay is stored and
        // returned. With sDelay 0 or less, the loop body never runs.
        long startMillis = 0;
        long elapsedMillis = 0;
        int execTime = 0;

        /* Get initial timer value */
        execTime = getExecutionTime(TSKCLEAREXECUTION);

        /* Busy-wait delay */
        try {
            startMillis = System.currentTimeMillis();
            elapsedMillis = 0L;
            while (elapsedMillis < sDelay * 1000) {
                elapsedMillis = System.currentTimeMillis() - startMillis;
            }
        } catch (Exception e) {
        }

        /* After delay timer value */
        execTime = getExecutionTime(TSKCLEAREXECUTION);

        /* Now save results in ParmPassMem */
        cmd.putexecutiontime(execTime);
        return execTime;
    }

    public int getProcID() {
        return ProcID;
    }

    public void setProcID(int pid) {
        ProcID = pid;
    }

    public byte[] openIPC(byte[] key, String direction) {
        return UDFOpenIPC(key, direction);
    }

    public void removeSharedBuffer(long buffer, long length) {
        unmapSharedBuffer(buffer, length);
    }

    public MappedByteBuffer createSharedBuffer(String filePath, int length) {
        return newSharedBuffer(filePath, length);
    }

    public long getBufferAddress(MappedByteBuffer buffer) {
        return GetBufferAddress(buffer);
    }

    public int setServerThreadPriority(int priority) {
        return setTaskPriority(priority);
    }

    public int getExecTimes(byte[] field0, RSSObject msg) {
        return UDFtskgetexectimes2(field0, msg);
    }

    public int setServerThreadPriorityWorkId(int priority, sysworkid_t workid) {
        // Same as the static overload below, but the caller supplies the priority and work id
        // instead of reading them from a command segment.
        return setProcessPriorityWorkId(priority, workid);
    }

    public static int setServerThreadPriorityWorkId(UDFParmPassMem cmd) {
        int priority = cmd.getprfgrp();
        sysworkid_t workid = cmd.getWorkId();
        return (setProcessPriorityWorkId(priority, workid));
    }

    /**
     * Fills an RSSObject through the native call with a null first field. The array order is
     * fixed: [0] max RSS, [1] VM peak, [2] VM data.
     */
    public static int[] getProcStatus() {
        RSSObject vmcontainer = new RSSObject();
        UDFtskgetexectimes2(null, vmcontainer);
        int arr[] = new int[3];
        arr[0] = vmcontainer.getMaxRSS();
        arr[1] = vmcontainer.getVmPeak();
        arr[2] = vmcontainer.getVmData();

        return arr;
    }
}
