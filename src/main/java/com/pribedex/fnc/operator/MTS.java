/*
 * Streams table rows between a server-side frame and a loaded operator class through one shared
 * ByteBuffer whose header fields sit at fixed offsets. initialize must run first: it reads the
 * column counts and descriptors and builds the input and output stream regions. execute reads a
 * class name and class path from the session query band, loads that class and hands it result sets
 * backed by readRow and writeRow. Whenever input runs dry or output fills, exchange writes the
 * local positions into the header, yields the semaphore to the server, and then reads the server's
 * positions back. Failures are written into the header's SQL code and message fields, and the
 * command status is set to failure.
 */
package com.pribedex.fnc.operator;

import com.pribedex.fnc.Abort;
import com.pribedex.fnc.Application;
import com.pribedex.fnc.Dump;
import com.pribedex.fnc.ErrorCode;
import com.pribedex.fnc.OperationCode;
import com.pribedex.fnc.SecCmdStat;
import com.pribedex.fnc.Semaphore;
import com.pribedex.fnc.SemaphoreError;
import com.pribedex.fnc.TeradataSqlException;
import com.pribedex.fnc.Timer;
import com.pribedex.fnc.UDFArg_t;
import com.pribedex.fnc.UDFParmPassMem;
import com.pribedex.fnc.Validate;
import com.pribedex.fnc.value.Value;
import com.pribedex.session.Session;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.ByteBuffer;
import java.sql.SQLException;
import java.text.MessageFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Multi-Trip Streaming. It allows a client-side Java application to interact with Teradata vanilla SQL query
 * processing by streaming table rows between Teradata Database and the client-side Java application through a
 * server-side Java UDF
 *
 * An <b>Application</b> in UDF terms.
 *
 */
public class MTS implements Application {

  /**
   * Marker written at the start of every row in the transfer buffer.
   */
  protected static final int MARKER = -301994050;

  private static final Logger log = LoggerFactory.getLogger(MTS.class);

  /**
   * The header starts at the frame offset in the UDF buffer, so every offset below is an absolute
   * position in that buffer.
   */
  private static final int OFFSET_HEADER = UDFParmPassMem.P_UDFFrame;

  // offsets of fields of C struct frameINFO
  private static final int OFFSET_IN_COUNT = OFFSET_HEADER;
  /**
   * Each field here is a 4-byte int placed right after the one before it, so adding or resizing a
   * field moves every later offset.
   */
  private static final int OFFSET_IN_COLUMN_COUNT = OFFSET_IN_COUNT + 4;
  private static final int OFFSET_IN_ROW_SIZE = OFFSET_IN_COLUMN_COUNT + 4;
  private static final int OFFSET_ROWFMT = OFFSET_IN_ROW_SIZE + 4;
  private static final int OFFSET_IN_CURRENT_PUT = OFFSET_ROWFMT + 4;
  private static final int OFFSET_IN_CURRENT_GET = OFFSET_IN_CURRENT_PUT + 4;
  private static final int OFFSET_IN_Z_ROW = OFFSET_IN_CURRENT_GET + 4;

  /**
   * The output-side fields follow the seven input-side ints.
   */
  private static final int OFFSET_OUT_COUNT = OFFSET_IN_Z_ROW + 4;
  private static final int OFFSET_OUT_COLUMN_COUNT = OFFSET_OUT_COUNT + 4;
  private static final int OFFSET_OUT_MIN_ROWSIZE = OFFSET_OUT_COLUMN_COUNT + 4;
  private static final int OFFSET_OUT_ROW_SIZE = OFFSET_OUT_MIN_ROWSIZE + 4;
  private static final int OFFSET_OUT_DATA = OFFSET_OUT_ROW_SIZE + 4;
  private static final int OFFSET_OUT_DATA_END = OFFSET_OUT_DATA + 4;
  private static final int OFFSET_OUT_CURRENT_PUT = OFFSET_OUT_DATA_END + 4;
  private static final int OFFSET_OUT_CURRENT_GET = OFFSET_OUT_CURRENT_PUT + 4;

  /**
   * The control flags are 4-byte ints; updateAfter reads READ_EOF as true only when it equals 1.
   */
  private static final int OFFSET_BUFFER_SIZE = OFFSET_OUT_CURRENT_GET + 4;
  private static final int OFFSET_READ_EOF = OFFSET_BUFFER_SIZE + 4;
  private static final int OFFSET_WRITE_EOF = OFFSET_READ_EOF + 4;
  private static final int OFFSET_CLOSE = OFFSET_WRITE_EOF + 4;
  private static final int OFFSET_DONE = OFFSET_CLOSE + 4;
  private static final int OFFSET_READ_PERC = OFFSET_DONE + 4;

  /**
   * The SQL code field is 6 bytes wide, not 4; outs shows only its first five bytes.
   */
  private static final int OFFSET_SQL_CODE = OFFSET_READ_PERC + 4;
  /**
   * The message field holds at most 255 bytes plus a zero terminator, and reportError and
   * createErrorMessage both respect that limit.
   */
  private static final int OFFSET_ERR_MSG = OFFSET_SQL_CODE + 6;
  private static final int ERROR_MSG_LENGTH = 256;

  private static final int OFFSET_TRACE_DBID = OFFSET_ERR_MSG + ERROR_MSG_LENGTH;
  private static final int OFFSET_TRACE_ID = OFFSET_TRACE_DBID + 4;
  private static final int OFFSET_MASK_STR_LEN = OFFSET_TRACE_ID + 4;
  private static final int OFFSET_MASK_STRING = OFFSET_MASK_STR_LEN + 2;

  /**
   * Adding the field sizes gives 28 + 32 + 24 + 6 + 256 + 8 + 2 + 512 = 868 bytes, which becomes
   * HEADER_SIZE.
   */
  private static final int LAST = OFFSET_MASK_STRING + 512;

  private static final int HEADER_SIZE = LAST - OFFSET_HEADER;
  /**
   * The application name begins immediately after the header.
   */
  public static final int OFFSET_APPLICATION_NAME = LAST;

  /**
   * Error code "ABORT".
   */
  private static final String ABORT = "ABORT";

  /**
   * Error code used for semaphore failures.
   */
  protected static final String SEMAPHORE = "ERROR";
  /**
   * Error code used for buffer failures.
   */
  private static final String BUFFER = "ERROR";

  /**
   * Each row starts with three ints: the marker, the row id and the estimated data size.
   */
  protected static final int ROWLENGTHSIZE = 3 * 4;
  /**
   * The query-band class path may hold several jar paths, separated by colons.
   */
  private static final String SEPARATOR = ":";
  private static final String CLASSNAME = "classname";
  private static final String CLASSPATH = "classpath";

  /**
   * These four fields are null until initialize runs, so readRow, writeRow and exchange all depend
   * on it having run first.
   */
  protected Meta input;
  protected Meta output;
  protected StreamPositions inp;
  protected StreamPositions outp;

  // pass parameters
  private final UDFParmPassMem udf;
  private final Semaphore semaphore;

  /**
   * Every helper moves this buffer's position, so each read or write sets the position explicitly
   * before it touches the buffer.
   */
  protected final ByteBuffer buffer;
  // --------------------------------------------

  // Constants
  private static final int APPLICATION_NAME_SIZE = 128;      // Maximum size of C application name.
  /**
   * This is the first data byte after the header and the 128-byte name, at P_UDFFrame + 868 + 128
   * = P_UDFFrame + 996; the input region begins here.
   */
  private static final int START = HEADER_SIZE + OFFSET_HEADER + APPLICATION_NAME_SIZE;
  /**
   * This is the output region's offset from START, read from OFFSET_OUT_DATA; the header stores
   * output positions relative to START plus this value.
   */
  private int outputOffset;

  // -------------------------------------------------------------
  // Timers for performance analysis
  private final Dump dump;
  /**
   * total covers the whole of execute, and report subtracts the other three timers from it to get
   * the remaining time.
   */
  private final Timer total;
  private final Timer sem;
  private final Timer read;
  private final Timer write;


  // -------------------------------------------------------------
  // Error messages
  private static final String MSG_CTOR_NOT_FOUND = "Class {0}. No appropriate constructor found. The class should have a single constructor with the following possible signatures: {0}(void), {0}({1})";
  private static final String MSG_CLASS_NOT_FOUND = "Class {0} not found";
  private static final String MSG_JAR_NOT_FOUND = "Jar files not found: {0}";
  private static final String MSG_CLASS_PUBLIC = "Class {0} should be public with public constructor. Detailed message: {1}";
  private static final String MSG_NOT_OPERATOR = "Class {0} does not implement interface {1}";

  /**
   * SQL_CODE1 is used for errors in loading or creating the class, and SQL_CODE2 for any other
   * failure during execute.
   */
  private static final String SQL_CODE1 = "38091";
  private static final String SQL_CODE2 = "38092";

  /**
   * abort() may set this from another thread; volatile makes the new value visible to the checks
   * in readRow, writeRow and exchange.
   */
  protected volatile boolean abort;

  /**
   * Constructor
   *
   * @param udf {@link UDFParmPassMem UDFParmPassMem}
   * @param semaphore see: Interface Semaphore
   * @param dumpEnabled dumps buffer when enabled
   * @throws IOException file can't open for write
   */
  public MTS(UDFParmPassMem udf, Semaphore semaphore, boolean dumpEnabled) throws IOException {
    log.debug("server base address 0x{}", Long.toHexString(udf.serverBaseAddress));
    this.total = new Timer();
    this.sem = new Timer();
    this.read = new Timer();
    this.write = new Timer();
    // With dumping on, the frame is written once here as received and again after each exchange.
    if (dumpEnabled) {
      this.dump = new Dump(Dump.Type.MTS);
      this.dump.write(udf.Buffer, udf.serverBaseAddress);
    } else {
      this.dump = null;
    }
    this.udf = udf;
    this.semaphore = semaphore;
    // The fixed offsets are applied to the UDF buffer itself, so header writes reach the server
    // side.
    this.buffer = this.udf.Buffer;  // buffer attached to structure
    if (log.isDebugEnabled()) {
      dump(udf.serverBaseAddress, "INITIALIZE");
    }
  }

  /**
   * Logs every header field at its offset for debugging; it is called only when debug logging is
   * enabled.
   */
  final void dump(long serverBaseAddress, String stage) {
    log.debug("frame offset: {} 0x{}", UDFParmPassMem.P_UDFFrame, Long.toHexString(UDFParmPassMem.P_UDFFrame));
    log.debug(
        "================================== {} ========================================",
        stage);

    log.debug("OFFSET_HEADER:   {} 0x{}", OFFSET_HEADER, Long.toHexString(OFFSET_HEADER));
    outi("OFFSET_IN_COUNT          ", OFFSET_IN_COUNT, false);
    outi("OFFSET_IN_COLUMN_COUNT   ", OFFSET_IN_COLUMN_COUNT, false);
    outi("OFFSET_IN_ROW_SIZE       ", OFFSET_IN_ROW_SIZE, false);

    outi("OFFSET_IN_TOTAL_SIZE     ", OFFSET_IN_CURRENT_PUT, false);
    outi("OFFSET_IN_CURRENT_GET    ", OFFSET_IN_CURRENT_GET, false);
    outi("OFFSET_IN_Z_ROW          ", OFFSET_IN_Z_ROW, false);
    log.debug("\n\n");

    outi("OFFSET_OUT_COUNT         ", OFFSET_OUT_COUNT, false);
    outi("OFFSET_OUT_COLUMN_COUNT  ", OFFSET_OUT_COLUMN_COUNT, false);
    outi("OFFSET_OUT_ROW_SIZE      ", OFFSET_OUT_ROW_SIZE, false);
    outi("OFFSET_OUT_DATA          ", OFFSET_OUT_DATA, true);
    outi("OFFSET_OUT_DATA_END      ", OFFSET_OUT_DATA_END, true);

    outi("OFFSET_OUT_CURRENT_PUT   ", OFFSET_OUT_CURRENT_PUT, false);
    outi("OFFSET_OUT_CURRENT_GET   ", OFFSET_OUT_CURRENT_GET, true);

    log.debug("\n\n");

    outi("OFFSET_BUFFER_SIZE       ", OFFSET_BUFFER_SIZE, true);
    outi("OFFSET_READ_EOF          ", OFFSET_READ_EOF, false);
    outi("OFFSET_WRITE_EOF         ", OFFSET_WRITE_EOF, false);
    outi("OFFSET_CLOSE             ", OFFSET_CLOSE, false);
    outi("OFFSET_DONE              ", OFFSET_DONE, false);

    log.debug("\n\n");
    outi("OFFSET_READ_PERC         ", OFFSET_READ_PERC, false);
    outs("OFFSET_SQL_CODE          ", OFFSET_SQL_CODE);
    outi("OFFSET_ERR_MSG           ", OFFSET_ERR_MSG, false);

    outi("OFFSET_TRACE_DBID        ", OFFSET_TRACE_DBID, false);
    outi("OFFSET_TRACE_ID          ", OFFSET_TRACE_ID, false);
    outi("OFFSET_MASK_STR_LEN      ", OFFSET_MASK_STR_LEN, false);
    outi("OFFSET_MASK_STRING       ", OFFSET_MASK_STRING, false);

    log.debug("\n\n");
    log.debug("OFFSET_HEADER_SIZE + OFFSET_HEADER: {}", START);
    log.debug("===========================================================================");
  }

  /**
   * Reads the 6-byte SQL code field and shows its first five bytes as text in the platform
   * charset.
   */
  private void outs(String desc, int offset) {
    buffer.position(offset);
    byte[] b = new byte[6];
    buffer.get(b);
    String s = MessageFormat.format("{0} (0x{3}): ''{1}''\t\t\t at offset: {2}", desc, new String(b, 0, b.length - 1), offset, Long.toHexString(offset));
    log.debug(s);
  }

  /**
   * Logs the int at an offset, in hex or decimal, together with the offset itself.
   */
  private void outi(String desc, int offset, boolean hex) {
    buffer.position(offset);
    int h = buffer.getInt();
    String value = hex ? "0x" + Integer.toHexString(h) : Integer.toString(h);
    String s = MessageFormat.format("{0} [0x{3} / {2}]:  {1}", desc, value, Integer.toString(offset), Long.toHexString(offset));
    log.debug(s);
  }

  /**
   * Reads a long and logs it relative to start.
   */
  private void outl(String desc, int offset, long start) {
    buffer.position(offset);
    long h = buffer.getLong();
    String s = MessageFormat.format("{0} [0x{1} / {4}]:  {2}\t{3}", desc, Long.toHexString(offset), h - start, Long.toHexString(h), Integer.toString(offset));
    log.debug(s);
  }

  /**
   * Absolute int write; the buffer's position is left just after the value.
   */
  private void write(int offset, int value) {
    buffer.position(offset);
    buffer.putInt(value);
  }

  /**
   * Executes an application.
   *
   * @param session
   */
  @Override
  public void execute(final Session session) {

    // The matching stop is in finally, so report runs even after an abort or an error.
    total.start();
    try {
      // initialize has to come before run, because the result sets built there need the column
      // metadata and stream regions.
      initialize();

      String className = session.getQueryBand().get(0, CLASSNAME);
      final String classPath = session.getQueryBand().get(0, CLASSPATH);

      Validate.isTrue(className != null);
      Validate.isTrue(classPath != null);

      // A false result means the error is already in the header, so there is no final exchange and
      // no close flag.
      if (!run(className, classPath, session)) {
        return;
      }

      // Send final output buffer.
      //
      outp.eof = true;
      // Pending rows are flushed by a full exchange with the eof flag set; with none pending, the
      // header alone is updated with WRITE_EOF = 1 and nothing is yielded.
      if (outp.count > 0) {
        exchange();
      } else {
        updateBefore();
      }

      // The close flag is set only on the normal path, never after an abort or an error.
      closeTransfer();

    } catch (Abort a) {
      // An abort is only logged; nothing is written into the header's error fields.
      log.info("application terminated by abort signal from the server");
    } catch (SQLException sql) {
      // an SQLException made without a state is reported with the general code
      reportError(sql.getSQLState() != null ? sql.getSQLState() : SQL_CODE2, createErrorMessage(sql).toString());
    } catch (Exception e) {
      // Any other exception is reported with the general code, and createErrorMessage fills the
      // message with its text and stack frames.
      log.error("", e);
      reportError(SQL_CODE2, createErrorMessage(e).toString());
    } finally {
      total.stop();
      report();
    }
  }

  /**
   * Creates the Operator named in the query band and runs it over the transfer buffer. A subclass
   * runs its own kind of class here; execute does the frame set-up, the final exchange and the
   * error reporting around it.
   *
   * @return false when the class could not be created; the error is then already reported
   */
  protected boolean run(String className, String classPath, Session session) throws Exception {
    // createInstance returns null after reporting its own error, so this method only needs to
    // stop.
    Operator operator = createInstance(className, classPath, session, Operator.class);
    if (operator == null) {
      return false;
    }

    operator.execute(
        new InputResultSet(
            0,
            input.types,
            new ReadRecord() {
              // Only the Value[] form of next reads rows; the byte-array forms return false.
              @Override
              public boolean next(Value[] values, int address, byte[] buffer, int position, int[] address2) throws SQLException {
                return false;
              }

              @Override
              public boolean nextBlock(Value[] values, int address, byte[] buffer, int offset, int[] address2) throws SQLException {
                return false;
              }

              @Override
              public boolean first(int i) throws SQLException {
                // first is delegated to reOpen, which returns false in this class.
                try {
                  return reOpen();
                } catch (SemaphoreError semaphoreError) {
                  // Semaphore and I/O failures reach the operator as TeradataSqlException with the
                  // SEMAPHORE code.
                  throw new TeradataSqlException(SEMAPHORE, "internal error, ");
                } catch (IOException io) {
                  log.error("", io);
                  throw new TeradataSqlException(SEMAPHORE, "internal error, ");
                }
              }

              @Override
              public boolean next(Value[] values, int address, Value[] lengths) throws SQLException {
                try {
                  return readRow(values);
                } catch (SemaphoreError semaphoreError) {
                  throw new TeradataSqlException(SEMAPHORE, "internal error, ");
                } catch (IOException io) {
                  log.error("", io);
                  throw new TeradataSqlException(SEMAPHORE, "internal error, ");
                }
              }
            },
            input.names),
        new OutputResultSet(
            output.types,
            new WriteRecord() {
              @Override
              public void insertRow(Value[] values) throws TeradataSqlException {
                try {
                  // Each row the operator inserts goes straight into the output region through
                  // writeRow.
                  writeRow(values);
                } catch (SemaphoreError semaphoreError) {
                  throw new TeradataSqlException(SEMAPHORE, "internal error, ");
                } catch (UnsupportedEncodingException e) {
                  throw new TeradataSqlException("", "internal error, ");
                } catch (IOException e) {
                  throw new TeradataSqlException("", "internal error, ");
                }
              }

              @Override
              public void insertRow(byte[] row, int offset, int length) throws TeradataSqlException {
              }
            },
            output.names));
    return true;
  }

  /**
   * Returns false here, so first reports that the input cannot be reread; a subclass can override
   * this.
   */
  public boolean reOpen() throws Abort, SemaphoreError, IOException {
    return false;
  }

  /**
   * Appends a timing summary to a file, but only when Timer.enable is set.
   */
  private void report() {
    if (Timer.enable) {
      // Locking on the shared Timer.enable object keeps lines from different threads from
      // interleaving in the one file.
      synchronized (Timer.enable) {
        try {
          final PrintStream out = new PrintStream(new FileOutputStream("/tmp/mts-time.log", true));

          double p = total.getTime();
          // A zero total would make the percentages divide by zero, so nothing is printed then.
          if (p != 0.0) {
            out.println("-------------------------- " + Thread.currentThread().getName() + " ----------------------------");

            out.printf("input  rows: %10d\n", inp.sequence);
            out.printf("output rows: %10d\n", outp.sequence);
            out.printf("timers: total     =%8.3f 100%%\n", p);
            // Each percentage is truncated; for example, a read time of 0.5 with a total of 2.0
            // prints 25%.
            out.printf("timers: read      =%8.3f  %02d%%\n", read.getTime(), (int) ((read.getTime() / p) * 100));
            out.printf("timers: write     =%8.3f  %02d%%\n", write.getTime(), (int) ((write.getTime() / p) * 100));
            out.printf("timers: semaphore =%8.3f  %02d%%\n", sem.getTime(), (int) ((sem.getTime() / p) * 100));
            double rest = p - sem.getTime() - read.getTime() - write.getTime();
            out.printf("timers: ....      =%8.3f  %02d%%\n\n", rest, (int) ((rest / p) * 100));
            out.flush();
          }
        } catch (FileNotFoundException e) {
          log.error("", e);
        }

      }
    }
  }

  /**
   * Initialize MTS
   *
   * @throws Abort Server side error occurred
   * @throws SemaphoreError
   */
  public void initialize() throws Abort, SemaphoreError {
    // Both counts must be read before the Meta objects are sized.
    int inputColumnCount = readInt(OFFSET_IN_COLUMN_COUNT);
    int outputColumnCount = readInt(OFFSET_OUT_COLUMN_COUNT);

    input = new Meta(inputColumnCount);
    output = new Meta(outputColumnCount);

    // Calculate std. output position
    outputOffset = readInt(OFFSET_OUT_DATA);
    // Column descriptors begin 16 bytes past the output region's start; for example, with
    // outputOffset 1000 they begin at START + 1016.
    int position = outputOffset + START + 4 * 4;
    buffer.position(position);


    // metain and metaout read one after the other from the position set above, so they must stay
    // in this order.
    metain("input", inputColumnCount);
    metaout("output", outputColumnCount);

    // The input region runs from START up to the start of the output region.
    inp = new StreamPositions(START, outputOffset + START);

    inp.rowSize = readInt(OFFSET_IN_ROW_SIZE);
    // The output region ends at OFFSET_OUT_DATA_END, which like the other offsets is relative to
    // START.
    outp = new StreamPositions(outputOffset + START, readInt(OFFSET_OUT_DATA_END) + START);
    outp.rowSize = readInt(OFFSET_OUT_ROW_SIZE);

    // This loads the server's current counts, positions and eof flag before any row is read.
    updateAfter();
  }

  private int readInt(int offset) {
    buffer.position(offset);
    return buffer.getInt();
  }

  /**
   * Each input descriptor is 56 bytes: a 16-byte type, a 30-byte name and 10 skipped bytes.
   */
  private void metain(String legend, int count) {
    log.debug("================{}==============", legend);
    for (int i = 0; i < count; i++) {
      // column type
      byte[] b = new byte[16];
      buffer.get(b);
      byte[] name = new byte[30];
      buffer.get(name);
      int j = name.length;
      // Trailing zero bytes are dropped; for example, "ID" followed by 28 zeros leaves j at 1,
      // giving a name of length 2.
      while (name[--j] == 0) {
        ;
      }
      byte[] h = new byte[10];    // skip garbage
      buffer.get(h);

      // The name is decoded with the platform default charset.
      input.names[i] = new String(name, 0, j + 1);
      log.debug("column[{}]='{}'", i + 1, input.names[i]);
      log.debug("\t\t\t\t\t {} {}", toHexString(b), toHexString(h));

      // The 16 type bytes are turned into the column's argument type.
      UDFArg_t type = UDFArg_t.create(b);
      input.types[i] = type;
      log.debug("\t\t\t\t\t {}", input.types[i]);
    }

  }

  /**
   * Adding 0x100 and then dropping the first digit gives two hex digits per byte, so 0x0A becomes
   * "10a" and then "0a"; a space follows every eighth byte.
   */
  public static String toHexString(byte[] buffer) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < buffer.length; i++) {
      sb.append(Integer.toString((buffer[i] & 0xff) + 0x100, 16).substring(1));
      if (i % 8 == 7) {
        sb.append(" ");
      }
    }
    return sb.toString();
  }

  /**
   * Each output descriptor is also 56 bytes, but laid out as a 16-byte type, an 8-byte name and 32
   * skipped bytes.
   */
  private void metaout(String legend, int count) {
    log.debug("================{}==============", legend);
    for (int i = 0; i < count; i++) {
      // column type
      byte[] b = new byte[16];
      buffer.get(b);
      byte[] name = new byte[8];
      buffer.get(name);
      int j = name.length;
      while (name[--j] == 0) ;
      byte[] h = new byte[32];// skip garbage
      buffer.get(h);

      output.names[i] = new String(name, 0, j + 1);
      log.debug("column[{}]='{}'", i + 1, output.names[i]);
      log.debug("\t\t\t\t\t {} {}", toHexString(b), toHexString(h));

      UDFArg_t type = UDFArg_t.create(b);
      output.types[i] = type;
      log.debug("\t\t\t\t\t {}", output.types[i]);
    }
  }

  /**
   * @see {@link Operator}
   *
   * @param className
   * @param classPath
   * @param kind the interface the class must implement
   * @return
   */
  protected <T> T createInstance(String className, String classPath, Session session, Class<T> kind) throws MalformedURLException {
    // Collects the class-path entries that do not exist, so one message can list all of them.
    StringBuilder errors = new StringBuilder();
    try {
      // Load from jar file:
      String[] paths = classPath.split(SEPARATOR);
      URL[] urls = new URL[paths.length];
      for (int i = 0; i < paths.length; i++) {
        // For example, with "a.jar:b.jar" and only a.jar present, the message lists "b.jar, " and
        // null is returned.
        if (new File(paths[i]).exists()) {
          urls[i] = new URL("file:" + paths[i]);
        } else {
          errors.append(paths[i]).append(", ");
        }
      }
      if (errors.length() != 0) {
        reportError(SQL_CODE1, MessageFormat.format(MSG_JAR_NOT_FOUND, errors));
        return null;
      }

      // The parent is MTS's own loader, and it is asked first, so the Session and interface types
      // the loaded class uses are the same as here and the isInstance check below is meaningful.
      ClassLoader loader = new URLClassLoader(urls, this.getClass().getClassLoader());
      Class<?> clazz = loader.loadClass(className);
      final Constructor<?>[] constructors = clazz.getDeclaredConstructors();

      // The class must declare exactly one constructor.
      Validate.isTrue(constructors.length == 1);
      final Constructor<?> constructor = constructors[0];
      Object operator;

      final Class<?>[] pts = constructor.getParameterTypes();
      // A no-argument constructor is called directly, a single Session parameter receives the
      // current session, and any other signature is reported and yields null.
      if (pts.length == 0) {
        operator = clazz.newInstance();
      } else if (pts.length == 1 && pts[0].equals(Session.class)) {
        operator = constructor.newInstance(session);
      } else {
        reportError(SQL_CODE1, MessageFormat.format(MSG_CTOR_NOT_FOUND, className, Session.class.getName()));
        return null;
      }

      // Ensure loaded class is an operator.
      if (kind.isInstance(operator)) {
        return kind.cast(operator);
      }

      // Not an operator error.
      reportError(SQL_CODE1, MessageFormat.format(MSG_NOT_OPERATOR, className, kind.getName()));

    } catch (ClassNotFoundException cnfe) {
      // Each failure in loading or creation is reported with SQL_CODE1 and then turned into a null
      // return.
      reportError(SQL_CODE1, MessageFormat.format(MSG_CLASS_NOT_FOUND, className));
      log.error("", cnfe);
    } catch (InstantiationException ie) {
      reportError(SQL_CODE1, createErrorMessage(ie).toString());
      log.error("", ie);
    } catch (IllegalAccessException iae) {
      reportError(SQL_CODE1, MessageFormat.format(MSG_CLASS_PUBLIC, className, createErrorMessage(iae).toString()));
      log.error("", iae);
    } catch (InvocationTargetException ite) {
      reportError(SQL_CODE1, createErrorMessage(ite).toString());
      log.error("", ite);
    }
    return null;
  }

  // =============================================================================
  //   Buffer Transfer Routines
  // =============================================================================

  protected void exchange() throws IOException, Abort, SemaphoreError {
    // The exchange runs in a fixed order: write the local positions, yield to the server, check
    // for abort, then read the positions the server left.
    if (log.isDebugEnabled()) {
      outp.dump("before");
    }
    updateBefore();

    if (log.isDebugEnabled()) {
      dump(udf.serverBaseAddress, "BEFORE");
    }

    transferData();
    // An abort that arrived while waiting on the semaphore is raised before the new header values
    // are read.
    if (abort) {
      throw new Abort();
    }

    if (dump != null) {
      dump.write(udf.Buffer, udf.serverBaseAddress);
    }

    if (log.isDebugEnabled()) {
      dump(udf.serverBaseAddress, "AFTER");
    }

    // After the yield the header holds the server's counts and positions, which replace the local
    // ones.
    updateAfter();
    if (log.isDebugEnabled()) {
      outp.dump("after");
    }
  }

  /**
   * Turns absolute positions into header offsets: input positions relative to START, output
   * positions relative to START plus outputOffset. For example, an output produce of START +
   * outputOffset + 240 is written as 240.
   */
  void updateBefore() throws Abort, SemaphoreError {
    write(OFFSET_IN_CURRENT_PUT, inp.produce - START);
    write(OFFSET_IN_CURRENT_GET, inp.consume - START);
    write(OFFSET_IN_COUNT, inp.count);
    write(OFFSET_OUT_COUNT, outp.count);
    write(OFFSET_OUT_CURRENT_PUT, outp.produce - outputOffset - START);
    write(OFFSET_OUT_CURRENT_GET, outp.consume - outputOffset - START);
    // The eof flag is written as 1 or 0.
    write(OFFSET_WRITE_EOF, outp.eof ? 1 : 0);
  }

  void updateAfter() throws Abort, SemaphoreError {
    // Reverses updateBefore by adding the bases back; it also reads the server's READ_EOF flag,
    // while the output eof flag is never read back.
    inp.count = readInt(OFFSET_IN_COUNT);
    inp.produce = readInt(OFFSET_IN_CURRENT_PUT) + START;
    inp.consume = readInt(OFFSET_IN_CURRENT_GET) + START;
    inp.eof = readInt(OFFSET_READ_EOF) == 1;

    outp.count = readInt(OFFSET_OUT_COUNT);
    outp.produce = outputOffset + readInt(OFFSET_OUT_CURRENT_PUT) + START;
    outp.consume = outputOffset + readInt(OFFSET_OUT_CURRENT_GET) + START;
  }

  void closeTransfer() throws Abort, SemaphoreError {
    write(OFFSET_CLOSE, 1);
  }

  private void transferData() throws Abort, SemaphoreError {
    // The response status is set before the yield, so the server sees it when it resumes; the sem
    // timer measures only the wait.
    udf.putSecCmdStat(SecCmdStat.SEC_RESP);
    sem.start();
    semaphore.yield();
    sem.stop();
    // A null operation code after the wait is treated as an abort from the server.
    if (udf.getOperationCode() == OperationCode.UDF_OP_NULL) {
      log.info("transferData ABORT\n");
      throw new Abort();
    }
  }

  /**
   * True when a full row of rowSize bytes would no longer fit before the region end; for example,
   * with total 5000, rowSize 400 and consume 4700, 5100 ≥ 5000 wraps the input.
   */
  protected boolean inputBufferEnd() {
    return inp.consume + inp.rowSize >= inp.total;
  }

  /**
   * Read a row from buffer
   *
   * @return true - success | false - input buffer consume no more rows
   */
  public boolean readRow(Value[] values) throws Abort, SemaphoreError, IOException {
    if (abort) {
      throw new Abort();
    }
    Validate.isTrue(values.length == values.length);

    int estimate = 0, bitLength = 0;
    // An empty input that is not yet at eof is refilled by an exchange; if the exchange brings no
    // rows and sets eof, the next check returns false.
    if (inp.count == 0 && !inp.eof) {
      exchange();
    }
    if (inp.count == 0 && inp.eof) {
      return false;
    }

    read.start();

    // Row layout: marker, row id and data estimate as ints, then a null mask, then the values of
    // the non-null columns only.
    buffer.position(inp.consume);
    int marker = buffer.getInt();
    Validate.isTrue(marker == MARKER);

    int rowId = buffer.getInt();
    // Row ids must run consecutively from the sequence counter, which starts at 0.
    if (rowId != inp.sequence++) {
      throw new IllegalArgumentException("expected rowid " + (inp.sequence - 1) + " actual rowid " + rowId);
    }

    estimate = buffer.getInt();

    log.debug("row size: {}", estimate);

    // The mask takes one bit per column, rounded up to whole bytes; for example, 10 columns give
    // (9 / 8) + 1 = 2 bytes.
    byte[] rawMask = new byte[bitLength = ((values.length - 1) / Byte.SIZE) + 1];
    buffer.get(rawMask);
    final BitArray mask = new BitArray(values.length, rawMask);

    for (int i = 0; i < values.length; i++) {
      if (mask.get(i)) {
        // Null columns have no bytes in the row, so nothing is read for them.
        values[i].setNull(true);
      } else {
        values[i].setNull(false);
        values[i].read(buffer);
      }
    }
    if (log.isDebugEnabled()) {
      log.debug("input estimate: {} actual: {}", inp.consume + estimate + bitLength + ROWLENGTHSIZE, buffer.position());
    }

    if (abort) {
      throw new Abort();
    }

    // The bytes consumed must equal the header, mask and estimate together; for example, an
    // estimate of 20 with a 2-byte mask means 12 + 2 + 20 = 34 bytes.
    Validate.isTrue(inp.consume + estimate + bitLength + ROWLENGTHSIZE == buffer.position());
    inp.consume = buffer.position();

    inp.count--;
    // When too little room is left for another row, reading continues from the region start,
    // matching the writer's wrap.
    if (inputBufferEnd()) {
      inp.consume = inp.start;
    }
    read.stop();
    return true;
  }

  protected boolean outBufferFull() {
    // Equal positions with no pending rows mean the region is empty.
    if (outp.consume == outp.produce && outp.count == 0) {
      return false;
    } else if (outp.produce > outp.consume) {
      return false;
    } else {
      // Once produce has wrapped behind consume, the region is full when the gap is no more than
      // one rowSize; equal positions with rows pending give a gap of 0, so the region counts as
      // full.
      return outp.consume - outp.produce <= outp.rowSize;
    }
  }

  /**
   * Gives the next write position, which wraps to the start when less than rowSize would remain;
   * for example, produce 900, size 60, rowSize 100 and total 1000 give 1060 ≥ 1000, so the result
   * is start.
   */
  protected int outBufferPos(int size) {
    return (outp.produce + size + outp.rowSize >= outp.total) ? outp.start : outp.produce + size;
  }

  /**
   * Write a row to buffer
   *
   * @param values
   * @throws Abort
   * @throws SemaphoreError
   * @throws IOException
   */
  public void writeRow(Value[] values) throws Abort, SemaphoreError, IOException {
    if (abort) {
      throw new Abort();
    }

    // The mask size uses the same formula as readRow, so the two sides agree on the row length.
    int bitLength = ((values.length - 1) / Byte.SIZE) + 1;

    int estimate = 0;
    for (int i = 0; i < values.length; i++) {
      // a null column is written as its mask bit alone
      if (!values[i].isNull()) {
        estimate += values[i].estimateSize();
      }
    }
    // The total row size is the three header ints, the mask and the data; after the write it is
    // checked against the actual position.
    int size = ROWLENGTHSIZE + estimate + bitLength;


    if (log.isDebugEnabled()) {
      outp.dump("row: ");
    }
    // When the region is full, produce is reset to the region start before the exchange, so the
    // header reports the next write at the start.
    if (outBufferFull()) {
      outp.produce = outp.start;
      exchange();
    }
    write.start();
    if (log.isDebugEnabled()) {
      String s = MessageFormat.format("write row: produce={0} / consume={1} / count={2} / estimate={3}", outp.produce, outp.consume, outp.count, estimate);
      log.debug(s);
    }

    buffer.position(outp.produce);
    buffer.putInt(MARKER);
    // Row ids start at 0 and rise by one per row, which the reader checks.
    buffer.putInt(outp.sequence++);    // row id
    buffer.putInt(estimate);

    BitArray mask = new BitArray(values.length);
    for (int i = 0; i < values.length; i++) {
      mask.set(i, values[i].isNull());
    }
    byte[] rawMask = mask.toByteArray();
    buffer.put(rawMask);

    for (int i = 0; i < values.length; i++) {
      if (!values[i].isNull()) {
        values[i].write(buffer);
      }
    }

    if (log.isDebugEnabled()) {
      log.debug("output estimate: {}, actual: {}", outp.produce + estimate + rawMask.length + ROWLENGTHSIZE, buffer.position());
    }

    // Every value must write exactly its estimated size, or this check fails.
    Validate.isTrue(outp.produce + size == buffer.position());
    outp.produce = outBufferPos(size);

    // count holds the rows written since the last exchange, and execute uses it to decide whether
    // a final exchange is needed.
    outp.count++;
    write.stop();
  }

  // =============================================================================

  /**
   * Report Error
   *
   * @param sqlcode
   * @param error
   */
  private void reportError(String sqlcode, String error) {
    // The code is copied without a length check; a five-character code such as "38091" fits the
    // 6-byte field.
    buffer.position(OFFSET_SQL_CODE);
    byte[] b = sqlcode.getBytes();
    buffer.put(b);

    buffer.position(OFFSET_ERR_MSG);
    log.debug("put error message: {} {}", sqlcode, error);
    byte[] e = error.getBytes();
    // The message is cut to 255 bytes so the zero terminator always stays inside the 256-byte
    // field.
    buffer.put(e, 0, Math.min(e.length, ERROR_MSG_LENGTH - 1));
    buffer.put((byte) 0);   // 0 - terminated string
    // Setting the error return and the failed status marks the request as failed on the server
    // side.
    udf.putErrorReturn(ErrorCode.Return.ERROR);
    udf.putSecCmdStat(SecCmdStat.SEC_FAIL);
  }

  private StringBuilder createErrorMessage(Throwable csf) {
    // The throwable is logged here as well, so callers that also log it record it twice.
    log.error("", csf);
    StringBuilder sb = new StringBuilder();
    // The message, or toString when there is none, is followed by stack frames while the total
    // stays below 256; a long frame is skipped, but a shorter later frame can still be added.
    sb.append(csf.getMessage() != null ? csf.getMessage() : csf.toString());
    for (StackTraceElement ste : csf.getStackTrace()) {
      String message = ste.toString();
      if (sb.length() + message.length() + 2 < ERROR_MSG_LENGTH) {
        sb.append("\n" + message);
      }
    }
    return sb;
  }

  /**
   * display is used as the log format, with the short value as its argument.
   */
  private int readShort(int offset, String display) {
    buffer.position(offset);
    short value = buffer.getShort();
    log.debug(display, value);
    return value;
  }

  /**
   * Only the flag is set; the running reader or writer throws Abort at its next check.
   */
  @Override
  public void abort() {
    log.debug("abort signal received");
    abort = true;
  }

  // ___________________________ subclasses _________________________________________________________

  protected class Meta {

    /**
     * Both arrays are indexed by column number and filled by metain or metaout.
     */
    public UDFArg_t[] types;
    public String[] names;

    Meta(int size) {
      types = new UDFArg_t[size];
      names = new String[size];
    }

  }

  /**
   * start and total bound one region in the buffer; consume and produce are absolute positions
   * inside it and wrap back to start.
   */
  protected class StreamPositions {

    public final int start;
    /**
     * total is the end position of the region, not its size.
     */
    final int total;
    public int consume;
    public int produce;
    public int rowSize;
    @Deprecated
    private int last;
    /**
     * count is the number of rows waiting in the region between the two positions.
     */
    public int count;
    public boolean eof;
    /**
     * sequence is the next row id, expected when reading or assigned when writing; report prints
     * it as the row count.
     */
    public int sequence;

    StreamPositions(int start, int total) {
      this.start = start;
      this.total = total;
      log.debug("start={} total={}", start, total);
    }

    public void dump(String s) {
      log.debug(MessageFormat.format("{0}: [id={1}]: count={2} consume={3} produce={4} rowSize={5}", s, sequence, count, consume, produce, rowSize));
    }
  }

}
