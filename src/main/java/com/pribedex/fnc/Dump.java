/*
 * Records UDF, XSP and MTS calls as binary records appended to one dump file per process and
 * thread, and reads such files back. A writing Dump is built with a Type, filled through before
 * and after, then written with write(). A reading Dump is built from a file name and advanced
 * record by record with read() until it returns false. Each record is a run of four-byte text
 * markers, big-endian ints and longs, and length-prefixed byte blocks, so every read method must
 * consume exactly what its matching write method produced. Blob records use the separate
 * write(ByteBuffer, long) and read(boolean) pair.
 */
package com.pribedex.fnc;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.ByteBuffer;
import java.text.MessageFormat;
import java.util.concurrent.atomic.AtomicInteger;

public class Dump {

  private static final String DIR = "/tmp/carolina/";
  /**
   * True only when the system property is present and parses as true.
   */
  static final boolean save = System.getProperty("teradata.fnc.save") != null && Boolean.parseBoolean(System.getProperty("teradata.fnc.save"));

  /**
   * Written once at the start of each new dump file; with a three-letter type, as in "[[--JAVA
   * UDF--]]", it fills exactly 16 bytes.
   */
  static final String PROLOG = "[[--JAVA {0}--]]";
  private static final String START_HEADER = "<^^>";
  private static final String END_HEADER = "<$$>";
  private static final String START_SHARED = "<++>";
  private static final String END_SHARED = "<-->";
  private static final String START_PACKED = "<AA>";
  private static final String END_PACKED = "<ZZ>";
  private static final String START_RESULT = "<[]>";
  private static final String END_RESULT = "<{}>";
  private static final String FILL = "====";
  private static final String START_BLOB = "<@@>";
  private static final String END_BLOB = "<==>";

  public static enum Type {
    UDF, XSP, MTS;
  };

  /**
   * Written as four raw bytes in each header and checked by readHeader through marker, so it must
   * stay exactly four characters long.
   */
  String version = "1111";

  final Type type;
  /**
   * Writing constructors take their id from here; a reading Dump instead gets its id from each
   * header it reads.
   */
  final AtomicInteger counter = new AtomicInteger(1000000);

  private int phase;
  private int lobs;
  private int resultSets;
  private final long thread;
  private final String pid;
  private int id;
  private long lServBaseAddr;
  private byte[] sharedMemory;
  private byte[] returnData;
  private FileInputStream in;
  private byte[] packed;

  public Dump(Type type) throws IOException {
    this(type, true);
  }

  public Dump(UdfType type, byte phase) throws IOException {
    this(Type.UDF, true);
    // only table functions keep the phase
    if (type == UdfType.MgcTTUDFTblFnc) {
      this.phase = phase;
    }
  }

  /**
   * Reads the 16-byte prolog and takes characters 9 to 11 as the type name, so "[[--JAVA MTS--]]"
   * yields Type.MTS; an unknown name makes Type.valueOf throw IllegalArgumentException.
   */
  public Dump(String fileName) throws IOException {
    this.in = new FileInputStream(fileName);
    this.thread = 0;
    this.pid = "";

    // set type XSP/MTS/UDF
    byte[] header = new byte[16];
    in.read(header);
    this.type = Type.valueOf(new String(header).substring(9, 12));
  }

  /**
   * The dump file name joins the process id and thread id, so each thread appends to its own file,
   * and the prolog is written only when that file did not exist yet.
   */
  private Dump(Type type, boolean save) throws IOException {
    this.type = type;
    this.thread = Thread.currentThread().getId();

    String name = ManagementFactory.getRuntimeMXBean().getName();

    int p = name.indexOf('@');

    // the runtime name is not guaranteed to have the form pid@host
    this.pid = p == -1 ? "0" : name.substring(0, p);

    this.id = counter.getAndIncrement();

    String header = MessageFormat.format(PROLOG, type);

    new File(DIR).mkdirs(); // make sure we have the directory

    File file = new File(DIR + "dump-" + pid + "." + thread);
    boolean exists = file.exists();

    // Append mode keeps earlier records; the stream is closed right away because each write call
    // reopens the file.
    FileOutputStream out = new FileOutputStream(file, true);
    if (!exists) {
      out.write(header.getBytes());
    }

    out.close();
  }

  public int getLobs() {
    return lobs;
  }

  public byte[] getPacked() {
    return packed;
  }

  public int getPhase() {
    return phase;
  }

  public byte[] getReturnData() {
    return returnData;
  }

  public byte[] getSharedMemory() {
    return sharedMemory;
  }

  void after(byte[] buf) throws IOException {
    this.returnData = buf;
  }

  /**
   * Copies the first last bytes of the shared buffer from position 0, then restores the caller's
   * position so the buffer can be read on as before.
   */
  void before(UDFParmPassMem sharedMemory) throws IOException {
    int last = sharedMemory.last;
    this.lServBaseAddr = sharedMemory.serverBaseAddress;

    ByteBuffer b = sharedMemory.Buffer;
    int position = b.position();

    this.sharedMemory = new byte[last];
    b.position(0);
    b.get(this.sharedMemory, 0, last);

    b.position(position);
  }

  void before(byte[] buf) throws IOException {
    this.packed = buf;
  }

  public long getlServBaseAddr() {
    return lServBaseAddr;
  }

  /**
   * Reads one record in the order write() produced it; the shared-memory section is expected only
   * for UDF, matching the writer's type check.
   */
  boolean read() throws IOException {
    if (!readHeader(in)) return false;

    if (type.equals(Type.UDF)) readSharedMemory(in);

    readPacked(in);
    readReturnData(in);

    return true;
  }

  /**
   * Returns false only when no byte is left at a record boundary; once a header starts it must be
   * complete, or marker and readInt throw IOException. The two trailing ints are read and dropped
   * because writeHeader always puts zeros there.
   */
  private boolean readHeader(FileInputStream in) throws IOException {
    byte[] header = new byte[4];
    if (in.read(header) == -1) return false;

    validate(new String(header).equals(START_HEADER), "corrupted dump file at: 0x" + Long.toHexString(in.getChannel().position()) + " invalid marker: " + new String(header));

    this.id = readInt(in);
    marker(in, version);
    this.lobs = readInt(in);
    this.resultSets = readInt(in);
    readInt(in);
    readInt(in);

    marker(in, END_HEADER);

    return true;
  }

  private void readPacked(FileInputStream in) throws IOException {
    marker(in, START_PACKED);
    validate(in);

    int size = readInt(in);
    // A zero length stands for a null packed buffer, mirroring writePacked.
    if (size == 0) {
      this.packed = null;
    }
    else {
      byte[] buf = new byte[size];
      validate(in.read(buf) == size, "corrupted packed record");
      this.packed = buf;
    }

    marker(in, END_PACKED);
  }

  /**
   * Reads a section's record id and throws IOException if it differs from the id of the current
   * header, catching sections that belong to another record.
   */
  private void validate(FileInputStream in) throws IOException {
    int recordId = readInt(in);
    validate(id == recordId, "record id mismatch");
  }

  private boolean readSharedMemory(FileInputStream in) throws IOException {
    marker(in, START_SHARED);
    validate(in);

    this.phase = readInt(in);
    this.lServBaseAddr = readLong(in);

    int shmLen = readInt(in);
    byte[] shared = new byte[shmLen];

    this.sharedMemory = shared;
    in.read(shared);

    marker(in, END_SHARED);

    return true;
  }

  private long readLong(FileInputStream in) throws IOException {
    byte[] buf = new byte[8];
    validate(in.read(buf) == 8, "corrupted dump file at: 0x" + Long.toHexString(in.getChannel().position()));

    // Big-endian: byte 0 is the most significant, so 00 00 00 00 00 00 01 00 gives 256; this
    // undoes toByte(long).
    return  (buf[7] & 0xFFL)
          + ((buf[6] & 0xFFL) << 8)
          + ((buf[5] & 0xFFL) << 16)
          + ((buf[4] & 0xFFL) << 24)
          + ((buf[3] & 0xFFL) << 32)
          + ((buf[2] & 0xFFL) << 40)
          + ((buf[1] & 0xFFL) << 48)
          + ((buf[0] & 0xFFL) << 56);
  }

  private void validate(boolean cond, String msg) throws IOException {
    if (!cond) throw new IOException(msg);
  }

  private int readInt(FileInputStream in) throws IOException {
    byte[] len = new byte[4];
    validate(in.read(len) == 4, "corrupted dump file at: 0x" + Long.toHexString(in.getChannel().position()));

    return toInt(len);
  }

  /**
   * Big-endian four-byte decode and the inverse of toByte(int): 00 00 01 02 gives 258.
   */
  private static int toInt(byte[] buf) {
    return (buf[3] & 0xFF)
       + ((buf[2] & 0xFF) << 8)
       + ((buf[1] & 0xFF) << 16)
       + ((buf[0] & 0xFF) << 24);
  }

  /**
   * Reads four bytes and fails unless they spell the expected marker exactly; the offset in the
   * message is taken after the read.
   */
  private void marker(FileInputStream in, String m) throws IOException {
    byte[] header = new byte[4];
    validate(in.read(header) == 4, "corrupted dump file at: 0x" + Long.toHexString(in.getChannel().position()));
    validate(new String(header).equals(m), "corrupted dump file at: 0x" + Long.toHexString(in.getChannel().position()));
  }

  private void readReturnData(FileInputStream in) throws IOException {
    marker(in, START_RESULT);
    validate(in);

    int size = readInt(in);
    if (size == 0) {
      this.returnData = null; // void call
    }
    else {
      byte[] buf = new byte[size];
      validate(in.read(buf) == size, "corrupted return data record");
      this.returnData = buf;
    }

    marker(in, END_RESULT);
  }

  /**
   * Appends one record; the section order here must match read(), and phase and lServBaseAddr
   * reach the file only through writeSharedMemory, so only for UDF.
   */
  void write() throws IOException {
    FileOutputStream out = new FileOutputStream(DIR + "dump-" + pid + "." + thread, true);

    writeHeader(out);
    if (type.equals(Type.UDF)) writeSharedMemory(out);
    writePacked(out);
    writeReturnData(out);

    out.close();
  }

  private void writeHeader(FileOutputStream out) throws IOException {
    out.write(START_HEADER.getBytes());
    out.write(toByte(id));

    out.write(version.getBytes());

    out.write(toByte(lobs));
    out.write(toByte(resultSets));
    out.write(toByte(0));
    out.write(toByte(0));

    out.write(END_HEADER.getBytes());
  }

  private void writeSharedMemory(FileOutputStream out) throws IOException {
    out.write(START_SHARED.getBytes());
    out.write(toByte(id));

    out.write(toByte(phase));
    // lServBaseAddr is a long, so this overload writes eight bytes, matching readLong in
    // readSharedMemory.
    out.write(toByte(lServBaseAddr));

    // sharedMemory must have been set by before(UDFParmPassMem) first, otherwise this throws
    // NullPointerException.
    int shmLen = sharedMemory.length;
    out.write(toByte(shmLen));

    out.write(sharedMemory);

    out.write(END_SHARED.getBytes());
  }

  /**
   * Emits val most significant byte first: for start 0 the shift is 56 bits, for start 7 it is 0.
   */
  private static byte[] toByte(long val) {
    byte[] len = new byte[8];

    for (int start = 0; start < len.length; start++) {
      len[start] = (byte) ((val >>> (len.length - 1 - start) * 8) & 0xFF);
    }

    return len;
  }

  /**
   * Same big-endian layout in four bytes: 258 becomes 00 00 01 02.
   */
  private static byte[] toByte(int val) {
    byte[] len = new byte[4];

    for (int start = 0; start < len.length; start++) {
      len[start] = (byte) ((val >>> (len.length - 1 - start) * 8) & 0xFF);
    }

    return len;
  }

  private void writePacked(FileOutputStream out) throws IOException {
    out.write(START_PACKED.getBytes());
    out.write(toByte(id));

    // A null buffer is written as length zero with no body, which readPacked turns back into null.
    if (packed == null) {
      out.write(toByte(0));
    }
    else {
      out.write(toByte(packed.length));
      out.write(packed);
    }

    out.write(END_PACKED.getBytes());
  }

  private void writeReturnData(FileOutputStream out) throws IOException {
    out.write(START_RESULT.getBytes());
    out.write(toByte(id));

    if (returnData == null) {
      out.write(toByte(0));
    }
    else {
      out.write(toByte(returnData.length));
      out.write(returnData);
    }

    out.write(END_RESULT.getBytes());
  }

  public Type getType() {
    return type;
  }

  /**
   * Writes a header, then a blob section that reuses the result markers: the base address as eight
   * bytes, one fill, the whole buffer up to its capacity read from position 0, then three fills.
   * Afterwards the buffer's position is left at its capacity.
   */
  public void write(ByteBuffer buf, long lServBaseAddr) throws IOException {
    FileOutputStream out = new FileOutputStream(DIR + "dump-" + pid + "." + thread, true);

    writeHeader(out);

    // xsp blob
    out.write(START_RESULT.getBytes());
    out.write(toByte(lServBaseAddr));
    out.write(FILL.getBytes());

    byte[] bytes = new byte[buf.capacity()];
    buf.position(0);
    buf.get(bytes);
    out.write(bytes);

    out.write(FILL.getBytes());
    out.write(FILL.getBytes());
    out.write(FILL.getBytes());

    out.write(END_RESULT.getBytes());

    out.close();
  }

  /**
   * Mirrors write(ByteBuffer, long), consuming each four-byte fill as an int. The blob fills
   * sharedMemory, which is allocated at 256 KiB on first use and then reused, so the record must
   * come from a 256 KiB buffer for the following fills and end marker to line up.
   */
  public boolean read(boolean save) throws IOException {
    if (!readHeader(in)) return false;

    // blob
    marker(in, START_RESULT);

    this.lServBaseAddr = readLong(in);
    readInt(in); // fill

    final int BLOB_SIZE = 256 * 1024;
    if (sharedMemory == null) sharedMemory = new byte[BLOB_SIZE];
    in.read(sharedMemory);

    readInt(in);
    readInt(in);
    readInt(in);

    marker(in, END_RESULT);

    return true;
  }

}
