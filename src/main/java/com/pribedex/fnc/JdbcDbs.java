/*
 * Connects a JDBC driver, loaded by reflection through a JarManager, to native pipe calls. open()
 * loads the driver class, asks FNCcall for a default connection and wraps the reply and the two
 * returned descriptors in an input and an output stream. It then hands both streams and an options
 * map to the driver, making this the current thread's default connection. The streams turn reads
 * and writes into Parcel-encoded FNCcall requests. All stream I/O and close() serialize on the
 * shared `critical` object, while a Monitor records where the request/response exchange stands. A
 * trace ring buffer and an optional watchdog thread record diagnostics, and three helpers create
 * Blob, Clob and SQLXML objects directly through the driver.
 */
package com.pribedex.fnc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Nearly every field is static, so all instances share the loaded driver class, the two streams,
 * the trace buffer and the monitor; each new instance replaces the monitor.
 */
@SuppressWarnings("rawtypes")
public class JdbcDbs
{
   private static final Logger log = LoggerFactory.getLogger(JdbcDbs.class);

   /**
    * Watchdog thread, created by the constructor only when wenabled is set, and started only if
    * wstarted shows none is running.
    */
   private static Thread watcher;

   /**
    * Capacity of the trace ring; TraceBuffer is allocated with this size only when TraceDebug is
    * set at construction, and trace is the next slot to fill.
    */
   private static final int TraceBufferSize = 1000;

   private static String[] TraceBuffer = null;

   private static int trace = 0;

   /**
    * Set by Watcher.run when it begins and cleared when it is interrupted.
    */
   static boolean wstarted = false;

   /**
    * True while a native pipe call or close() is in progress; the watchdog reads it to detect a
    * stall.
    */
   static boolean timeout = false;

   /**
    * Incremented after each native call or close completes, so an unchanged value across a watch
    * period means no call finished.
    */
   static int timeoutCount = 0;

   /**
    * True only around the default-connect call; a stall seen by the watchdog in this window ends
    * the JVM.
    */
   static boolean Connecting = false;

   static boolean wenabled = false;

   /**
    * Read once when the class initializes, so a later change to the logger level does not affect
    * this flag.
    */
   private static final boolean debug = log.isDebugEnabled();

   private static boolean TraceDebug = false;

   private static final boolean MonitorEnabled = false;
   private static Monitor monitor = null;

   /**
    * A read that returns exactly this many bytes while no header is pending is parsed as a message
    * header, and the getMsg* helpers reject shorter buffers.
    */
   private static final int HeaderLength = 52;

   /**
    * These codes index StateName, whose slot 0 ("UNUSED") has no constant.
    */
   private static final int READY = 1;
   private static final int READINGHEADER = 2;
   private static final int READING = 3;
   private static final int WRITING = 4;
   private static final int CLOSED = 5;

   private static final String[] StateName =
      { "UNUSED", "READY", "READING HEADER", "READING", "WRITING", "CLOSED" };

   /**
    * Parameter types of the driver's setCurrentThreadDefaultConnection: input stream, output
    * stream, options map.
    */
   private static final Class[] DriverParams =
      { InputStream.class, OutputStream.class, Map.class };

   private static final String DriverName = "com.pribedex.jdbc.TeraDriver";

   protected static final String DriverFile = "terajdbc4.jar";

   private static final String setCurrentCon = "setCurrentThreadDefaultConnection";

   /**
    * Compared with byte 1 (class) and byte 2 (kind) of an outgoing message; a request-class,
    * continue-kind message sets waitContinueReqResponse.
    */
   static final byte COPCLASSREQUEST = 0x01;

   static final byte COPKINDCONTINUE = 0x06;

   /**
    * Set by FNC_WritePipe when a continue request goes out, cleared when any FNC_ReadPipe finishes
    * and when open() exits; close() waits while it is set.
    */
   static boolean waitContinueReqResponse = false;

   private static final boolean debugTracePipe = false;

   static int PipeTraceSize = 200;

   /**
    * Starts at -1 so the first dbgtracePipe entry lands in slot 0.
    */
   static int PipeTraceIndex = -1;

   static String[] ReadWritPipeTrace = new String[PipeTraceSize];

   /**
    * Driver class kept across instances; DriverLoaded records whether open() still regards it as
    * loaded.
    */
   private static Class Driver = null;

   private static JdbcDbsInputStream In = null;

   private static JdbcDbsOutputStream Out = null;

   private static boolean DriverLoaded = false;

   /**
    * Lets the output stream's enter report a missing default connection separately from a closed
    * one.
    */
   private static boolean DefaultConnectionEstablished = false;

   /**
    * Parsed from the connect reply only when result sets are requested; processResultSets passes
    * this value minus one to the driver.
    */
   private static int DefaultConnectionRequestNo;

   private static final String JdbcBlobMethod = "createDefaultConnectionBlob";

   private static final String JdbcClobMethod = "createDefaultConnectionClob";

   private static final String JdbcSQLXMLMethod = "createDefaultConnectionSQLXML";

   /**
    * Single byte[] parameter shared by the Blob, Clob and SQLXML factory methods.
    */
   private static final Class[] ParamClass =
   { byte[].class };

   // Serializes the stream reads, writes and the close.
   static Object critical = new Object();

   /**
    * Keeps the exchange state in State, guarded by the `state` object; unexpected transitions are
    * traced but never refused.
    */
   protected class Monitor
   {
      protected boolean Locked = false;

      private ReentrantLock Lock;

      private int State = READY;

      private Object state;

      Monitor()
      {
         Lock = new ReentrantLock();
         State = READY;
         state = new Object();
      }

      /**
       * Returns false for the listed expected pairs and true for any other pair, so true means
       * "unexpected"; for example READY to WRITING gives false, WRITING to READING gives true.
       */
      boolean transition(int currentState, int newState)
      {
         if (currentState == READY && newState == WRITING)
            return false; // Connecting

         if (currentState == WRITING && newState == READINGHEADER)
            return false; // continue

         if (currentState == READINGHEADER && newState == READING)
            return false;
         if (currentState == READINGHEADER && newState == READY)
            return false;

         if (currentState == READING && newState == READY)
            return false;

         if (currentState == READY && newState == CLOSED)
            return false;

         if (currentState == CLOSED && newState == READY)
            return false;
         return true;
      } // transition

      protected void setState(int newState) throws IOException
      {
         // An unexpected transition creates an IOException that is caught right here, only traced
         // and dumped under TraceDebug; State is then assigned regardless, so callers never see an
         // exception from this check.
         synchronized (state)
         {
            if (TraceDebug)
            {
               Trace("Thread: " + Thread.currentThread().getName()
                  + " changing state: " + StateName[State] + " to "
                  + StateName[newState]);
            }

            try
            {
               if (transition(State, newState))
               {
                  throw new IOException();
               }
            } catch (IOException ioe)
            {
               if (TraceDebug)
               {
                  Trace("*** BAD STATE TRANSITION ***" + StateName[State]
                     + " to " + StateName[newState]);
               }
               if (TraceDebug)
                  DumpTrace("SetState", ioe);
            }
            State = newState;
         }
      } // setState

      protected int getState() throws IOException
      {
         synchronized (state)
         {
            if (TraceDebug)
            {
               Trace("Thread: " + Thread.currentThread().getName()
                  + " get state: " + StateName[State]);
            }
            return State;
         }
      } // getState

      /**
       * Used by the input stream.
       * 
       * @param stream
       * @throws IOException
       */
      void enter(JdbcDbsInputStream stream, int newState) throws IOException
      {

         if (TraceDebug)
         {
            Trace("Monitor.enter(I) Thread: "
               + Thread.currentThread().getName() + "[" + stream.open
               + "]Instance:" + stream.toString());
         }
         // The loop makes a single pass: a closed stream throws IOException, otherwise locked
         // becomes true, the condition fails and the new state is recorded.
         boolean locked = false;
         do
         {
            if (!stream.open)
            {
               if (TraceDebug)
                  Trace("Thread(I): " + Thread.currentThread().getName()
                     + " stream closed IOException [" + stream.open
                     + "]Instance:" + this.toString());
               if (locked)
                  Lock.unlock();
               throw new IOException();
            }
            locked = true;
         } while (!locked && !stream.open);

         setState(newState);
      } // enter for read

      /**
       * Used by the output stream.
       * 
       * @param stream
       * @throws IOException
       */
      void enter(JdbcDbsOutputStream stream, int newState) throws IOException
      {
         if (TraceDebug)
         {
            Trace("Monitor.enter(O) Thread: "
               + Thread.currentThread().getName() + "[" + stream.open
               + "]Instance:" + stream.toString());
         }
         // Single pass as in the input version; the condition is false once locked is true and the
         // stream is still open, and a stream closed in between throws on the next pass.
         boolean locked = false;
         do
         {
            if (!stream.open)
            {
               if (TraceDebug)
                  Trace("Thread(O): " + Thread.currentThread().getName()
                     + " stream closed IOException [" + stream.open
                     + "]Instance:" + this.toString());
               if (locked)
                  Lock.unlock();

               // This stream is closed because there was never a valid
               // default connection
               if (!DefaultConnectionEstablished)
               {
                  throw new IOException(
                     "A default connection for a Java Stored Procedure has not been established for this thread.");

               }
               // this is a different case, a connection exists but was
               // closed.
               else
               {
                  throw new IOException();
               }
            }
            locked = true;
         } while (!locked || !stream.open);
         setState(newState);
      } // enter for write

      /**
       * Used by the close routine
       * 
       * @throws IOException
       */
      boolean enter(int newState) throws IOException
      {
         // Performs no check and always reports true; open() and _close() follow it with a direct
         // setState.
         return true;
      } // enter direct

      // Should only get called by the unlock() methods
      synchronized void signal(int newState) throws IOException
      {
         // Records the new state, then unlocks only if the lock is held by someone; unlocking a
         // ReentrantLock owned by another thread raises IllegalMonitorStateException, which is
         // reported as an IOException.
         try
         {
            if (TraceDebug)
               Trace("Thread " + Thread.currentThread().getName()
                  + " unlocking.");
            setState(newState);
            if (Lock.isLocked())
               Lock.unlock();
            else
            {
               if (TraceDebug)
                  Trace("Thread " + Thread.currentThread().getName()
                     + " not locked");
            }
         } catch (IllegalMonitorStateException e)
         {
            if (TraceDebug)
               Trace("Thread: " + Thread.currentThread().getName()
                  + " was interrupted.");
            throw new IOException("IllegalMonitorStateException");
         }
      } // signal
   }

   /**
    * Wakes up to do a watch-dog timeout just in case everything comes to a
    * screaching halt
    */
   protected static class Watcher implements Runnable
   {
      /**
       * Holds timeoutCount as it was at the start of a watch period, for comparison when a stall
       * is detected.
       */
      int timercount=0;
       @Override
       public void run()
      {
         String when;
         int count = 0;
         PrintStream Out = null;
         try
         {
            wstarted = true;
            try
            {
                // The log file name carries a timestamp, so each watchdog run writes its own file
                // in a fixed temp directory.
                when = (new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SS"))
                   .format(new Date());
               String filename = "C:\\temp\\wlog-" + when+ ".txt";
               Out = new PrintStream(new FileOutputStream(filename, true));
            } catch (FileNotFoundException e)
            {
               // no log file could be opened
            }
            
            
            Out.println("Init.");
            Out.flush();
            while (true)
            {
               // Wakes every 180000 ms (3 minutes). The first wake of a period sets count to 1 and
               // saves timercount, and the second raises count to 2. From the third wake on, if
               // timeout is still true, a stall is handled, so a native call must hang for at
               // least about six minutes before it is noticed.
               java.lang.Thread.sleep(180000);
               Out.println("Wake: " + timeoutCount);
               Out.flush();
               if (timeout && count > 1)
               {
                  // An unchanged counter means no native call completed during the whole period,
                  // so the trace ring is dumped when TraceDebug is on.
                  if (TraceDebug && timercount == timeoutCount)
                  {
                     Out.println("Dumping: " + timeoutCount);
                     Out.flush();
                     DumpTrace("Watch thread: " + timercount);
                  }
                  count = 0;
                  // A stall during the default connect dumps the trace and ends the process with
                  // status -99.
                  if (Connecting)
                  {
                     Out.println("Connection failure dumping: "
                        + timeoutCount);
                     Out.flush();
                     DumpTrace("Watch thread: " + timercount);
                     System.exit(-99);
                  }
                  continue;
               }
               // remember the counter at the start of a watch period
               if (++count == 1)
                  timercount = timeoutCount;
            }
         } catch (InterruptedException e)
         {
            // Interruption ends the thread and clears wstarted so a later constructor can start a
            // new watchdog.
            wstarted = false;
         }
      }
   }

   /**
    * For Read Reading and the UDF's
    * 
    */
   protected class JdbcDbsInputStream extends InputStream
   {
      /**
       * Current chunk, either the connect reply or the last pipe read; BytesRead is the position
       * already consumed within it.
       */
      private byte[] Data;

      private int BytesRead;

      private int fd;

      /**
       * Cleared by close(); the monitor's enter throws when it is false.
       */
      private boolean open = true;

      // Payload bytes still expected for the current message
      int payloadBytesLen = 0;

      // Set once a message header has been read
      private boolean headerRead = false;

      /**
       * Initial data counts as payload still to be delivered, so a null reply starts with nothing
       * outstanding.
       */
      JdbcDbsInputStream(int fDescriptor, byte[] initialData)
      {
         fd = fDescriptor;
         Data = initialData;
         BytesRead = 0;
         if (Data == null)
            payloadBytesLen = 0;
         else
            payloadBytesLen = Data.length;
         if (TraceDebug)
            Trace("++Creating inputstream"
               + Thread.currentThread().getName() + " OpenState[" + open
               + "]Instance:" + this.toString());
      }

      /**
       * Big-endian: bytes 0x01,0x02 at idx give 0x0102 = 258.
       */
      short getShort(byte[] bytes, int idx)
      {
         return (short) ((((bytes[idx + 1]) & 0xFF) << 0) +
            (((bytes[idx + 0]) & 0xFF) << 8));
      }

      /**
       * Widens without sign, so a short of -1 (0xFFFF) becomes 65535.
       */
      int convertUnsignedShort(short t)
      {
         return t & 0xFFFF;
      }

      @Override
      public int read(byte[] buf, int off, int len) throws IOException
      {
         int m = 0;
         // Reads, writes, flushes and close all serialize on the same static object, so one
         // exchange cannot interleave with another.
         synchronized (critical)
         {
            m = _read(buf, off, len);
         }
         return m;
      }

      int _read(byte[] b, int off, int resplen) throws IOException
      {

         /*
          * Beginning here, since nothing else can happen no one else can change
          * Data while you read. The only prob here is the the Close and that
          * ultimately must send a response back.
          */
         if (monitor.getState() == WRITING)
         {
            monitor.enter(this, READINGHEADER);
         } else
         {
            monitor.enter(this, READING);
         }

         if (TraceDebug)
         {
            Trace("++read(byte[],off,len) (" + b.length + ")(" + off + ")("
               + resplen + ")");
         }
         int length = resplen;
         int bytesRead = 0;

         // Copies until all resplen bytes are delivered, fetching a new pipe chunk whenever the
         // current one is used up; a null chunk leaves avail at 0 and the loop asks the pipe
         // again. With resplen 0 the body still runs once.
         do
         {
            int avail;
            if (Data != null)
            {
               avail = Data.length - BytesRead;
               if (TraceDebug)
                  log.debug("**avail= {}", avail);
            } else
            {
               if (TraceDebug)
                  log.debug("** Data is null **");
               avail = 0;
            }
            if (avail <= 0)
            {
               if (debug)
                  log.debug("+++++ Read data ( {} ) = {}", Thread
                     .currentThread().getName(), (length));

               if (TraceDebug)
               {
                  Trace("Pipe Read");
               }
               // The flag brackets the native read for the watchdog, and the counter bump marks
               // that the call returned.
               timeout = true;
               // Asks for the bytes still wanted; any surplus in the returned chunk stays in Data
               // for later reads.
               Data = FNC_ReadPipe(fd, length);
               timeout = false;
              timeoutCount++;
               if (Data!=null)
               {
                  if (TraceDebug)
                  {
                     Trace("Pipe complete:" + Data.length);
                  }
                  else if (TraceDebug)
                  {
                     Trace("Pipe complete: null" );
                  }
               }

               if (debug)
               {
                  Log.printHex(b, length);
                  if (Data != null)
                     log.debug("+++++ Read data complete ( {} ) = {}", Thread
                        .currentThread().getName(), Data.length);
               }

               // A fresh chunk is consumed from its start.
               BytesRead = 0;
               if (Data != null)
               {
                  avail = Data.length -BytesRead;
                  if (TraceDebug)
                     log.debug("**Data read = {}", Data.length);
                  if (TraceDebug) log.debug("**avail= {}",avail);
               }

            }
            if (TraceDebug)
               log.debug("**length= {}", length);
            // Takes the smaller of what is left in the chunk and what is still wanted; with avail
            // 30 and length 52 it copies 30 and the next pass fetches the other 22.
            int readLen = avail < length ? avail : length;
            if(readLen>0){
               if (TraceDebug)
                  log.debug("**length= {}", readLen);
               System.arraycopy(Data, BytesRead, b, off + bytesRead, readLen);
               length -= readLen;
               BytesRead += readLen;
               bytesRead+=readLen;
            }
         }while(length>0);

         // A read of exactly HeaderLength bytes while no header is pending is taken as a header,
         // and payloadBytesLen is built from the current chunk: the unsigned short at offsets 3-4
         // shifted left 16 plus the one at offsets 8-9. For example 00 01 and 00 10 give 65536 +
         // 16 = 65552.
         if (TraceDebug)
         {
            log.debug("++ Read(b[],off,len) {}  returning = {}",Thread
               .currentThread().getName(), bytesRead);
         }

         // if there were rows that were returned by the PIPE read from
         // the rcv buffer, in open/exec they still need to be calculated
         // in the Header Message to determine if there is a next pack header.
         // Since the header could change as well
         if (bytesRead == HeaderLength && !headerRead && Data != null)
         {
            /*
             * Payload bytes length
             */
            payloadBytesLen = (convertUnsignedShort(getShort(Data, 3) )<<16) +
               convertUnsignedShort(getShort(Data, 8));
            if (TraceDebug)
            {
               Trace("Header: Reading->Reading (" + payloadBytesLen + ") "
                  + Thread.currentThread().getName());
            }
            // A zero payload leaves headerRead false, so the next 52-byte read is again taken as a
            // header.
            if (payloadBytesLen != 0)
            {
               headerRead = true;
            }
         } else
         {
            // Any other read counts against the payload, and the header read itself is not
            // subtracted. With a payload of 100, reads of 60 and 40 leave 40 and then 0; at 0 the
            // monitor returns to READY and the next header can be parsed.
            payloadBytesLen -=bytesRead;
            if (payloadBytesLen == 0)
            {
               monitor.signal(READY);
               headerRead = false;
            }
            if (TraceDebug)
            {
               Trace("Reading->Unused (" + payloadBytesLen + ") "
                  + Thread.currentThread().getName());
            }
         }

         return bytesRead;
      }

      @Override
      public int read(byte[] b) throws IOException
      {
         if (TraceDebug)
         {
            Trace("++read(byte[]) (" + b.length + ")");
         }
         return read(b, 0, b.length);
      }

      @Override
      public int read() throws IOException
      {
         if (TraceDebug)
         {
            Trace("++read(int) (" + 1 + ")");
         }
         byte[] b = new byte[1];
         int i;
         // Goes through the three-argument read, so the single byte is still counted against the
         // payload and locked under critical.
         i = read(b, 0, b.length);
         if (i < 0)
            return i; // EOF
         // Masks to 0..255 so a byte of -1 is returned as 255 and cannot look like end of stream.
         return b[0] & 0xFF;
      }

      @Override
      public int available()
      {
         // Counts only what remains in the current chunk and never triggers a pipe read.
         return Data.length - BytesRead;
      }

      @Override
      public boolean markSupported()
      {
         return false;
      }

      @Override
      public void close() throws IOException
      {
         if (TraceDebug)
         {
            Trace("++Close InputStream"
               + Thread.currentThread().getName() + " OpenState[" + open
               + "]Instance:" + this.toString());
         }

         // Drains the rest of the current message before closing so the pipe is left at a message
         // boundary. With 150000 outstanding it reads 64000, 64000 and then 22000.
         if (payloadBytesLen != 0)
         {
            if (TraceDebug)
            {
               Trace("++Bytes still outstanding (" + payloadBytesLen + ") "
                  + Thread.currentThread().getName() + " OpenState[" + open
                  + "]Instance:" + this.toString());
            }
            byte[] b = new byte[64000];
            do
            {
               int len = 64000 < payloadBytesLen ? 64000 : payloadBytesLen;
               read(b, 0, len);
            } while (payloadBytesLen > 0);
         }
         open = false;
      }
   } // InputStream for READ & the UDF's

   /**
    * For Write and the UDF's
    * 
    */
   protected class JdbcDbsOutputStream extends OutputStream
   {
      /**
       * Holds only the most recent write; the constructor sizes it and _write grows it when a
       * write is larger.
       */
      private byte[] Data;

      /**
       * Length of the last write, which is what _flush sends.
       */
      private int BytesWritten;

      private int fd;

      private boolean open = true;

      JdbcDbsOutputStream(int fDescriptor, int maxsize)
      {
         fd = fDescriptor;
         Data = new byte[maxsize];
         BytesWritten = 0;
         if (TraceDebug)
            Trace("++Creating outputstream"
               + Thread.currentThread().getName() + ") OpenState[" + open
               + "]Instance:" + this.toString());
      }

      @Override
      public void write(byte[] b) throws IOException
      {
         if (TraceDebug)
         {
            log.debug("++write (b[])");
         }
         write(b, 0, b.length);
      }

      /**
       * __Write
       */
      @Override
      public void write(byte[] b, int off, int len) throws IOException
      {
         synchronized (critical)
         {
            _write(b, off, len);
         }
      }

      /**
       * Each write replaces the buffer contents instead of appending, so a whole message must be
       * written in one call before flush. Writing 10 and then 20 bytes sends only the 20.
       */
      void _write(byte[] b, int off, int len) throws IOException
      {
         if (TraceDebug)
         {
            log.debug("++write (b[], int, off)");
         }
         monitor.enter(this, WRITING);
         if (TraceDebug)
         {
            log.debug("Writing {}", len);
         }
         // The buffer grows to fit and never shrinks.
         if (len > Data.length)
            Data = new byte[len];
         System.arraycopy(b, off, Data, 0, len);
         BytesWritten = len;
      }

      /**
       * __WriteFlush
       */
      @Override
      public void flush() throws IOException
      {

         // The open check and the pipe write happen under the same lock as reads, so a close
         // cannot land between them.
         synchronized (critical)
         {
            // The enter method handles this,
            // but if the close worked right,
            // we really shouldn't be getting here.
            if (!open)
            {
               if (TraceDebug)
                  Trace("Thread(I): " + Thread.currentThread().getName()
                     + " stream closed IOException [" + open + "]Instance:"
                     + this.toString());
               throw new IOException();
            }
            _flush();
         }
      }

      /**
       * This request will flush the entire buffer to the Pipe Driver.
       * 
       * @throws IOException
       */
      void _flush() throws IOException
      {
         if (debug)
         {
            log.debug("+++++ Flush data (" + Thread.currentThread().getName() +") = " + BytesWritten);

            byte[] tmp = new byte[BytesWritten];
            System.arraycopy(Data, 0, tmp, 0, BytesWritten);

            Log.printHex(tmp, BytesWritten);
         }
         if (TraceDebug)
         {
            Trace("Pipe write:" + BytesWritten );
         }

         // Only the first BytesWritten bytes are meant as the message. The monitor stays in
         // WRITING, so the next read is treated as the start of a response.
         FNC_WritePipe(fd, Data, BytesWritten);

         if (debug)
            log.debug("+++++ Flush Done");

         if (TraceDebug)
         {
            Trace("Pipe write complete." );
         }

         BytesWritten = 0;
      }

      @Override
      public void write(int b) throws IOException
      {
         if (TraceDebug)
            log.debug("write (int)");
         byte[] m = new byte[1];
         // Only the low 8 bits of the int are written.
         m[0] = (byte) (b & 0xFF);
         write(m, 0, 1);
      }

      @Override
      public void close()
      {
         if (TraceDebug)
         {
            Trace("++Close OutputStream"
               + Thread.currentThread().getName() + " OpenState[" + open
               + "]Instance:" + this.toString());
         }
         // Only clears the flag, with no pipe traffic; later write and flush calls then throw.
         open = false;
      }
   } // OutputStream

   public JdbcDbs(JarManager jdbcLoader,
      boolean doClass, boolean retResultSets)
      throws ClassNotFoundException, NoSuchMethodException,
      IllegalAccessException, IOException, InvocationTargetException
   {
      // The trace buffer is allocated only here, and Trace skips the buffer while it is null.
      if (TraceDebug)
         TraceBuffer = new String[TraceBufferSize];
      if(wenabled)
      {
         watcher = new Thread(new Watcher());
         log.debug("{}", wstarted);
         if (!wstarted)
            watcher.start();
      }
      // Replaces the shared monitor, so the new instance starts in READY before open() runs.
      monitor = new Monitor();

      open(jdbcLoader, doClass, retResultSets);
   }

   void open(JarManager jdbcLoader, boolean doClass, boolean retResultSets)
      throws NoSuchMethodException, IllegalAccessException,
      ClassNotFoundException, IOException, InvocationTargetException
   {
      Object[] DriverArgs = null;
      byte[] Message = null;
      try
      {
         if (TraceDebug)
            Trace("Open " + Thread.currentThread().getName());
         // Without doClass, open() makes no connection: it returns early when no driver is loaded,
         // and otherwise only clears the JarManager flag and DriverLoaded.
         if (!doClass)
         {
            if (!DriverLoaded)
            {
               if(debug) log.debug("No need to load Driver");
               return;
            } else
            {
               if(debug) log.debug("Unloading Driver");
               jdbcLoader.setJdbcFlag(false);
               DriverLoaded = false;
            }
         } else
         {
            // Load the class from the PATH
            if (!DriverLoaded)
            {
               // The class is loaded only once per process unless a failed open or an unload
               // clears DriverLoaded.
               if(debug) log.debug("loading Driver,loader= {}",  jdbcLoader);

               jdbcLoader.setClassPath(DriverFile, jdbcLoader.getJdbcPath());
               jdbcLoader.setJdbcFlag(true);
               Driver = jdbcLoader.loadJdbcClass(DriverName, DriverFile);
               if(debug) log.debug("loading Driver complete,Driver.getClassLoader()= {}", Driver.getClassLoader());
            }
   
            // Connect to the terajdbc4.jar
            int inFd[] = new int[1], outFd[] = new int[1];

            monitor.enter(WRITING);
            // Setting WRITING means the driver's first read of the connect reply enters
            // READINGHEADER.
            monitor.setState(WRITING);
            timeout = true;
            Connecting = true;
            // Fills inFd and outFd and returns the connect reply, which seeds the input stream so
            // the driver reads it first; on an I/O error the reply is null.
            Message = FNC_Default_Connect("01.00.00.00", inFd, outFd);
            timeout = false;
            timeoutCount++;
            Connecting = false;

            In = new JdbcDbsInputStream(inFd[0], Message);
            // Initial output capacity; _write grows it if a message is larger.
            Out = new JdbcDbsOutputStream(outFd[0], 64100);

            Map m = new HashMap();

            // The result-set option is 3 when result sets are to be returned and 0 otherwise, and
            // it reaches the driver under the key SPReturnResult.
            Integer rss =
               retResultSets ? new Integer(3)
                  : new Integer(0);

            // Request number of the default connection, big-endian at bytes 32..35
            if(retResultSets){
               // Needs a reply of at least 36 bytes; bytes 00 00 01 02 at offsets 32..35 give 258.
               DefaultConnectionRequestNo = 
                                            ((Message[35+0]&0xFF)<<0)
                                            +((Message[35-1]&0xFF)<<8)
                                            +((Message[35-2]&0xFF)<<16)
                                            +((Message[35-3]&0xFF)<<24);

               log.debug(MessageFormat.format("RequestNo = {0},{1},{2},{3},{4}",DefaultConnectionRequestNo,
                                                 Message[35-3],
                                                 Message[35-2],
                                                 Message[35-1],
                                                 Message[35-0]));
            }
            log.debug("RS option= {}", rss);
            m.put("SPReturnResult", rss);
            if(debug) m.put("LOG", "DEBUG");

            DriverArgs = new Object[] { In, Out, m };

            if (debug && Message!=null)
            {
            	log.debug("Message = {}", Message.length);
               Log.printHex(Message, Message.length);
            }

            // Calls the driver's setCurrentThreadDefaultConnection with the two streams and the
            // options map.
            Method dbci = Driver.getDeclaredMethod(setCurrentCon, DriverParams);
            dbci.invoke(dbci, DriverArgs);
            DriverLoaded = true;
            DefaultConnectionEstablished = true;
            if (!doClass)
            {
               In.close();
               Out.close();
               DefaultConnectionEstablished = false;
            }
            if(debug) log.debug("SetCurrentConnection invoke complete.");
         }
      }catch(InvocationTargetException e){
         // A failure inside the driver call clears both flags, so the next open reloads the class;
         // other exceptions pass through with the flags unchanged.
         DriverLoaded = false;
         DefaultConnectionEstablished = false;
         throw e;
      }
      finally
      {
         // clear any pending wait for a continue request response
         waitContinueReqResponse = false;
      }

   } // Open

   private static final Class[] RSParams =
   { ResultSet[].class,  Integer.class };

   private static final String rsCall = "closeDynamicResultSets";

   /**
    * close and handle the necessary resultSets
    * 
    * @param resultSets
    * @throws NoSuchMethodException
    * @throws IllegalAccessException
    * @throws InvocationTargetException
    * @throws SQLException
    * 
    */
   public void processResultSets(ResultSet[] resultSets)
      throws NoSuchMethodException, IllegalAccessException,
      InvocationTargetException, SQLException
   {
      // Requires a prior open() that loaded the driver class; otherwise a generic internal-failure
      // SQLException is thrown, wrapped.
      if (Driver == null)
      {
         // Should not get here
         SQLException sqle =
            new SQLException(
               "Internal failure of process result sets.",
               "TS100", 9999);

         throw new InvocationTargetException(sqle);
      }
      
      Method m = Driver.getDeclaredMethod(rsCall, RSParams);
      
      Object[] os = new Object[2];
      os[0] = resultSets;
     // Passes the stored request number minus one, so 258 becomes 257.
     os[1] = new Integer(DefaultConnectionRequestNo-1);

      // and all of the result set info and rs count
      try
      {
         m.invoke(m, os);
      } catch (InvocationTargetException ite)
      {
         // Two specific driver error codes are rewrapped with SQLState TS100 and code 9999, the
         // first with a fixed message and the second keeping the driver's message; every other
         // failure is logged and replaced by a generic internal-failure SQLException.
         if (ite.getTargetException() instanceof SQLException)
         {
            SQLException ex = (SQLException) ite.getCause();
            if (ex.getErrorCode() == 8026)
            {
               SQLException sqle =
                  new SQLException(
                     "The result set can only be returned from default local connection.",
                     "TS100", 9999);
               throw new InvocationTargetException(sqle);
            }
            if (ex.getErrorCode() == 3216)
            {
               SQLException sqle =
                  new SQLException(
                        ex.getMessage(),
                        "TS100", 9999);
               throw new InvocationTargetException(sqle);
            }
         }

         // Should not get here
         log.error("", ite);
         SQLException sqle =
            new SQLException(
               "Internal failure of process result sets.", "TS100",
               9999);

         throw new InvocationTargetException(sqle);
      }
   } // processResultSets(...)

   /*
    * Trace routines
    */
   static void Trace(String s)
   {
      // Does nothing unless debug or TraceDebug is on; the ring wraps, so with trace at 1000 the
      // entry goes to slot 0.
      if (debug || TraceDebug)
      {
         String when =
            (new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SS"))
               .format(new Date());
         if (TraceBuffer != null)
         {
            if (trace > (TraceBuffer.length - 1))
               trace = 0;
            TraceBuffer[trace] =
               when + " " + Thread.currentThread().getName() + " " + s;
            trace++;
         }
         log.trace(MessageFormat.format("{0} {1} {2}",when,Thread.currentThread().getName() ,s));
      }
   } // Trace

   static void DumpTrace(String s)
   {
      DumpTrace(s, null);
   }

   /**
    * Writes a timestamped file holding the label, an optional stack trace and then the ring oldest
    * first: slots trace..end, then 0..trace-1. With trace 3 in a full ring the order is 3..999 and
    * then 0..2; slots never filled print as null.
    */
   static void DumpTrace(String s, Exception e)
   {
      PrintStream Out = null;
      String when;
      try
      {
         when =
            (new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SS"))
               .format(new Date());
         String filename = "C:\\temp\\dump-" + when + ".txt";
         Out = new PrintStream(new FileOutputStream(filename, true));
      } catch (FileNotFoundException ee)
      {
         // no dump file could be opened
      }
      Out.println("Initalized. " + s);
      Out.flush();
      if (e != null)
         e.printStackTrace(Out);
      Out.println("Dumping trace: " + trace);
      // Without a trace buffer only the header lines are written.
      if (TraceBuffer == null)
         return;
      for (int x = trace; x < TraceBuffer.length; x++)
         Out.println(x + ") " + TraceBuffer[x]);
      for (int x = 0; x < trace; x++)
         Out.println(x + ") " + TraceBuffer[x]);
      Out.flush();
      Out.close();
   } // DumpTrace()

   /**
    * Sleeps in 100 ms steps, outside the lock, while a continue request still awaits its response;
    * the flag is checked again under critical before closing. Reads clear the flag while holding
    * the same lock, so the close cannot interleave with them.
    */
   public void close() throws IOException
   {

      timeout = true;
      int retrycount = 0;
      do
      {
         try
         {
            if (waitContinueReqResponse)
            {
               java.lang.Thread.sleep(100);
               retrycount++;
            } 
         } catch (Exception e)
         {
            log.error("", e);
         }
         
         synchronized (critical)
         {
            if (waitContinueReqResponse)
            {
               // In a do-while(true), continue re-enters the loop and waits again.
               continue;
            } 
            _close();
         }
         break;
      } while (true);
      timeout = false;
      timeoutCount++;
   }

   /**
    * Close the JDBC connection
    * 
    * @throws IOException
    */
   protected void _close() throws IOException
   {
      if (TraceDebug)
         Trace("Close Entered ");
      
      // The direct enter does no checking, so the state is set to CLOSED outright.
      monitor.enter(CLOSED);
      monitor.setState(CLOSED);
      
      if (debug)
         log.debug("++JdbcDbs close {}",Thread.currentThread().getName());

      if (Out != null)
         Out.close();
      // The input stream's close may read the rest of a message from the pipe, which works here
      // because Java monitors are reentrant for the thread already holding critical.
      if (In != null)
         In.close();
      In = null;
      Out = null;
      // Leaves the monitor in READY once both streams are dropped.
      monitor.signal(READY);
   } // close

   byte[] FNC_Default_Connect(String desiredVersion, int[] inFd,
      int[] outFd)
   {
      byte[] Message = null;
      if(debug) log.debug("FNC_Default_Connection version= {}", desiredVersion);

      // The request is the op code byte, the two descriptor ints, the version string's bytes and a
      // terminating zero byte.
      try
      {
         ByteArrayOutputStream Out = new ByteArrayOutputStream();
         Parcel P = new Parcel(Out);

         P.putByte(Parcel.FNC_OP.FNC_Default_Connect_OP.code());
         P.putInt(inFd[0]);// In File D Area
         P.putInt(outFd[0]);// Out File D Area 

         Message = desiredVersion.getBytes();
         P.out.write(Message);
         P.putByte((byte) 0);

         byte[] Request = Out.toByteArray();
         Message = (byte[]) (new FNCcall()).wrapper_FNC_function(Request);
         // the descriptors are read back from the request buffer
         Parcel PIn = new Parcel(new ByteArrayInputStream(Request));
         // Skips the op code byte, then takes the two ints in the order they were written.
         PIn.getByteData(1);
         inFd[0] = PIn.getInt(); // In File D Area
         outFd[0] = PIn.getInt(); // Out File D Area

         log.debug(MessageFormat.format("FNC_Default_Connection in[0]= {0}, out[0]={1}, Result.length{2}",inFd[0],outFd[0],Message.length));
      } catch (IOException e)
      {
         log.error("", e);
         // An I/O error is logged and yields null, which the input stream treats as no initial
         // data.
         return null;
      }

      return Message;
   } // Defautl_Connect

   /*
    * Read fd len read
    */
   byte[] FNC_ReadPipe(int fd, int len)
   {
      byte[] Message = null;
      // The request carries the op code, the descriptor and the requested length, and the native
      // reply is the data chunk.
      try
      {
         ByteArrayOutputStream Out = new ByteArrayOutputStream();
         Parcel P = new Parcel(Out);
         P.putByte(Parcel.FNC_OP.FNC_ReadPipe_OP.code());
         P.putInt(fd);
         P.putInt(len);
         if (debug)
         {
            log.debug("FNC_ReadPipe fd=  {} ,len= {}", fd, len);
         }
         Message = Out.toByteArray();
         Message = (byte[]) (new FNCcall()).wrapper_FNC_function(Message);
      } catch (IOException e)
      {
         log.error("", e);
         return null;
      }
      finally
      {
         // Runs on success and on failure, so any finished read releases a close() waiting on a
         // continue request.
         waitContinueReqResponse = false;
      }
      return Message;
   }

   byte getMsgClass(byte[] buf)
   {
      // A null buffer or one shorter than a header yields -1; otherwise byte 1 is the message
      // class.
      if (buf == null || buf.length < HeaderLength)
         return -1;
      return buf[1];
   }

   byte getMsgKind(byte[] buf)
   {
      if (buf == null || buf.length < HeaderLength)
         return -1;
      return buf[2];
   }

   int getSessionNum(byte[] buf)
   {
      if (buf == null || buf.length < HeaderLength)
         return -1;
      // Big-endian int at offsets 20..23; bytes 00 00 00 07 give 7.
      return(((buf[23]&0xFF)<<0)
            + ((buf[22]&0xFF)<<8)
            + ((buf[21]&0xFF)<<16)
            + ((buf[20]&0xFF)<<24));

   }

   int getRequestNum(byte[] buf)
   {
      if (buf == null || buf.length < HeaderLength)
         return -1;
      // Same big-endian layout at offsets 32..35 that open() uses for the default connection's
      // request number.
      return(((buf[35]&0xFF)<<0)
            + ((buf[34]&0xFF)<<8)
            + ((buf[33]&0xFF)<<16)
            + ((buf[32]&0xFF)<<24));
   }

   void dbgtracePipe(String tr)
   {
      // Wraps by modulo, so after slot 199 the next entry goes to slot 0.
      PipeTraceIndex = (PipeTraceIndex + 1) % PipeTraceSize;
      ReadWritPipeTrace[PipeTraceIndex] =
         Thread.currentThread().getName() + tr;
   }

   /*
    * Sends Data to the pipe fd with the given length; returns the native
    * result, or -1 on an I/O error.
    */
   int FNC_WritePipe(int fd, byte[] Data, int len)
   {
      byte[] Message = null;
      int[] WritePipeResult = null;

      try
      {
         ByteArrayOutputStream Out = new ByteArrayOutputStream();
         Parcel P = new Parcel(Out);
         // The request is the op code, descriptor and len, followed by the whole Data array, so it
         // is longer than len when the buffer has spare capacity.
         P.putByte(Parcel.FNC_OP.FNC_WritePipe_OP.code());

         P.putInt(fd);
         P.putInt(len);
         P.out.write(Data);
         if (debug)
         {
            log.debug("FNC_WritePipe fd=  {} ,len= {}", fd, len);
         }
         // Checked before the native call so that close() already waits by the time the call
         // starts.
         if (getMsgKind(Data) == COPKINDCONTINUE && getMsgClass(Data) == COPCLASSREQUEST)
         {
            waitContinueReqResponse =true;
         }
         Message = Out.toByteArray();
         WritePipeResult =
            (int[]) (new FNCcall()).wrapper_FNC_function(Message);

         if (debug)
            log.debug("FNC_WritePipe complete= {}" ,WritePipeResult[0]);

         // The native result is the first element of the returned int array; an I/O error returns
         // -1 instead.
         return WritePipeResult[0];
      } catch (IOException e)
      {
         log.error("", e);
         return -1;
      }
   }

   /**
    *   Direct Jdbc calls, no pipe
    */

   public java.sql.Blob getJdbcBlob(JarManager jdbcLoader,
      byte[] blobData)
   {
      Class aClass = null;
      try
      {
         // Loads the driver class through the JarManager on every call, independent of
         // DriverLoaded. It calls the static factory with a null receiver, and any failure is
         // logged and returns null.
         if(debug) log.debug("getJdbcBlob.loader= {}", jdbcLoader);
         aClass =
            jdbcLoader.loadJdbcClass(DriverName,
               DriverFile);
         return (java.sql.Blob) (aClass
            .getDeclaredMethod(JdbcBlobMethod, ParamClass).invoke(null,
               new Object[] { blobData }));
      } catch (Exception e)
      {
         aClass = null;
         log.error("", e);
         return null;
      }
   }

   public java.sql.Clob getJdbcClob(JarManager jdbcLoader,
      byte[] clobData)
   {
      Class aClass = null;
      try
      {
         // Same pattern as getJdbcBlob, using the Clob factory method.
         if(debug) log.debug("getJdbcClob.loader= {}", jdbcLoader);
         aClass =
            jdbcLoader.loadJdbcClass(DriverName,
               DriverFile);
         return (java.sql.Clob) (aClass
            .getDeclaredMethod(JdbcClobMethod, ParamClass).invoke(null,
               new Object[] { clobData }));
      } catch (Exception e)
      {
         aClass = null;
         log.error("", e);
         return null;
      }
   }

   public java.sql.SQLXML getJdbcSQLXML(JarManager jdbcLoader,
      byte[] xmlData)
   {
      Class aClass = null;
      try
      {
         // Same pattern as getJdbcBlob, using the SQLXML factory method.
         if(debug) log.debug("getJdbcClob.loader= {}" , jdbcLoader);
         aClass =
            jdbcLoader.loadJdbcClass(DriverName,
               DriverFile);
         return (java.sql.SQLXML) (aClass
            .getDeclaredMethod(JdbcSQLXMLMethod, ParamClass).invoke(null,
               new Object[] { xmlData }));
      } catch (Exception e)
      {
         aClass = null;
         log.error("", e);
         return null;
      }
   }
}
