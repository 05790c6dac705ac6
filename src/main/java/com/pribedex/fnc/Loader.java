package com.pribedex.fnc;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import org.slf4j.ILoggerFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Loader
{
    static public final Logger logger = LoggerFactory.getLogger(Loader.class);

    /// Controls whether logging is written through Slf4Log
    public static boolean debug = false;
    private static boolean lastdebug = false; // changes to logback

    private final static String LOGBACK_DEBUG = "logback-debug.xml";
    private final static String LOGBACK_NULL = "logback.xml";

    /**
     * Buffers written bytes and logs them at debug level as a single message when flush() finds a
     * trailing newline, with that newline removed.
     */
    private static class OutputStreamToLogger extends OutputStream
    {
        private Logger m_log;
        private ByteArrayOutputStream m_os = new ByteArrayOutputStream();

        public OutputStreamToLogger(Logger log)
        {
            m_log = log;
        }

        public void close()
        {
            /// don't need to call super; base class is empty
        }

        public void flush()
        {
            String msg = null;

            synchronized(m_os)
            {
                String str = m_os.toString();
                // A partial line stays buffered until a later flush() finds it ending in '\n'.
                if (str.endsWith("\n"))
                {
                    msg = str.substring(0, str.length() - 1);
                    m_os.reset();
                }
            }

            // Logs outside the lock so that output produced while logging cannot block on m_os.
            if (msg != null)
                m_log.debug(msg);
        }

        public void write(byte[] b) throws IOException
        {
            m_os.write(b);
        }

        public void write(byte[] b, int off, int len)
        {
            m_os.write(b, off, len);
        }

        public void write(int b)
        {
            m_os.write(b);
        }
    }
    
    private static class Out
    {}

    private static class Err
    {}

    /**
     * Autoflush PrintStreams, so println triggers flush() and each line is sent to the logger.
     */
    private final static PrintStream newOut =
            new PrintStream(new OutputStreamToLogger(LoggerFactory.getLogger(Out.class)), true);
    private final static PrintStream newErr =
            new PrintStream(new OutputStreamToLogger(LoggerFactory.getLogger(Err.class)), true);

    /**
     * Maps System.out and System.err onto the slf4j logging module.
     */
    protected static void tieSystemOutAndErrToLog()
    {
        // The identity checks make a repeated call keep the existing redirection.
        if (System.out != newOut)
        {
            System.setOut(newOut);
            System.out.println("System.out logging started");
        }
        if (System.err != newErr)
        {
            System.setErr(newErr);
            System.err.println("System.err logging started");
        }
    }

    /**
     * Load a log configuration file depending on requested debug level.
     */
    protected synchronized static void loadLogModule(boolean debug)
    {
        try
        {
            // lastdebug starts as false, so a first call with false does nothing and leaves the
            // configuration untouched.
            if (lastdebug == debug) return; // don't spend cycles reloading

            lastdebug = debug;

            ILoggerFactory factory = LoggerFactory.getILoggerFactory();

            LoggerContext context = (LoggerContext) factory;

            JoranConfigurator configurator = new JoranConfigurator();
            configurator.setContext(context);

            // clear all existing setup
            context.reset();

            // reset custom file
            ClassLoader loader = ClassLoader.getSystemClassLoader();
            InputStream config = null;

            if (debug)
                config = loader.getResourceAsStream(LOGBACK_DEBUG);
            else
                config = loader.getResourceAsStream(LOGBACK_NULL);

            if (config != null)
                configurator.doConfigure(config);

            // Output is redirected only when no exception came first; any failure leaves
            // System.out and System.err as they were.
            tieSystemOutAndErrToLog();

        } catch (Exception janorError)
        {
            // no exception thrown; use default setup from logback libraries
        }
    }

    //////////////////////////////////////////////////////////////////////////////
    // Class Loader setup
    //////////////////////////////////////////////////////////////////////////////
    ///
    /// Sets the java class path
    /// \param path The directory of the jar files
    /// \param classpath A path-separated list of jar files that are unloaded
    ///
    protected static void SetClassPath(String path, String classpath)
    {
    }

    /**
     * Sets the debug flag and reloads the log configuration.
     * \param path A non-null string turns debug logging on
     * \throws IOException
     */
    protected static void SetRedirect(String path) throws IOException
    {
        Loader.debug = (path != null);
        loadLogModule(Loader.debug);
    }

    protected static void Log(String message)
    {
        if (debug)
            Log.log(message);
    }

    ///
    /// Directs a log message through slf4j.
    /// See Log() for a convenience wrapper that checks debug.
    ///
    public static void log(Object message)
    {
        Log.log(message);
    }

    protected static void LogException(Exception e)
    {
        Log.LogException(e);
    }

    protected static void SetJDBCdirect(String direct)
    {
        JarManager.jdbcPath = direct;
    }

    @Deprecated
    public static void ReleaseJar(String jar)
    {
        XSP.ReleaseJar(jar);
    }

    @Deprecated
    public Loader()
    {}

    /**
     * \param data the serialized data passed into the XSP call
     * @deprecated
     */
    @Deprecated
    public byte[] ProcessRequest(byte[] data)
    {
        return XSP.processRequest(data);
    }
    
    /**
     * Loads a class through XSP.
     */
    public Class<?> loadClass(String jar, String name, boolean resolve) throws ClassNotFoundException
    {
        return XSP.loadClass(jar, name, resolve);
    }
    
    public static void setDebug(boolean debug) {
        Loader.debug = debug;
        loadLogModule(Loader.debug);
    }
}
