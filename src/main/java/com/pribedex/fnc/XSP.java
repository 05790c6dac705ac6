/*
 * Static entry point for running a packed request. processRequest unpacks the bytes, runs them
 * through JXSPExecution with a fresh Cache and the shared manager, and returns the result bytes,
 * recording the input and output when Dump.save is set. ReleaseJar and loadClass hand their work
 * to the same manager.
 */
package com.pribedex.fnc;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XSP {
    private static final Logger log = LoggerFactory.getLogger(XSP.class);
    private static JarManager manager;

    static {
        // Runs once, when the class is initialized; if the native library cannot load,
        // initialization fails and none of these methods can be used.
        System.loadLibrary("jil");
        manager = new JarManager(JarManager.Mode.XSP);
    }

    public static byte[] processRequest(byte[] request) {
        delay();

        log.debug("Starting process request");
        byte[] result = new byte[0];
        try {
            Cache cache = new Cache();
            log.debug("unpack request... ");
            Request jxsp = Unpack.create(request);
            JXSPExecution jxspexecution = new JXSPExecution(jxsp, manager, cache, null, null, null, null, null);
            Dump dump = (Dump.save) ? new Dump(Dump.Type.XSP) : null;
            if (dump != null) dump.before(request);
            log.debug("calling processit");
            result = jxspexecution.processit();
            log.debug("processit completed");
            log.trace("return bytes= {}", result);
            if (dump != null) dump.after(result);
            if (dump != null) dump.write();  // write before and after data
                
        } catch (Throwable e) {
            log.error("", e);
        }
        
        return result;
    }
  
    private static void delay() {
        boolean test2 = false;
        try {
            if (test2) {
                Thread.sleep(30000L);
                test2 = false;
            }
        } catch (Exception exception2) {}
    }
 
    public static void ReleaseJar(String token) {
        log.debug("ReleaseJar");
        manager.release(token);
    }


    public static Class<?> loadClass(String jarfile, String classname, boolean resolveIt) throws ClassNotFoundException {
        // The manager takes classname before jarfile, and resolveIt is not passed on.
        return manager.loadClass(classname, jarfile, false);
    }
}
