/*
 * Keeps a trace ring and a statistics header in a memory-mapped file that other processes can read
 * and edit. create_shared_file_map must run first; until it has mapped the file, add,
 * set_trace_stop, stat_sync and ctl_sync return without doing anything. add writes text entries
 * into 65536 slots of 64 bytes after a 512-byte header. add_stat gathers timings in atomic
 * counters that stat_sync adds into the header, and ctl_sync reads back the sync interval, trace
 * level and stop flag written into the file from outside.
 */
package com.pribedex.fnc;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.concurrent.atomic.AtomicLong;

public class JTrace {
  public static final int DIAG_TRABUF_SIZE    = 65536;
  public static final int DIAG_TRABUF_MASK    = 65535;
  public static final int DIAG_TRA_HDR_BYTE   = 512;
  public static final int DIAG_TRA_ENT_BYTE   = 64;
  /**
   * 512 + 65536 * 64 = 4,194,816 bytes, the full mapped length.
   */
  public static final int DIAG_TRA_BYTE_COUNT = DIAG_TRA_HDR_BYTE + DIAG_TRABUF_SIZE * DIAG_TRA_ENT_BYTE;
  public static final int DIAG_STAT_BYTE_COUNT = 32;

  public static final int DIAG_TRA_VERSION   = 1;
  public static final int DIAG_TRA_SIGNATURE = 1247102022;
  public static final int DIAG_TRA_LEVEL_DEF = 1;
  public static final int DIAG_STAT_SYNC_MOD_DEF = 100;

  public final static String  tra_diag_file="judf_trace.dat";

  public static RandomAccessFile raf = null;
  public static MappedByteBuffer buf_map = null;

  /**
   * Process-local count of entries written, never reloaded from the file, so each process starts
   * at slot 0; its low 16 bits pick the slot.
   */
  public static int tra_index = 0;
  public static int stat_sync_mod = DIAG_STAT_SYNC_MOD_DEF;
  public static int trace_level = DIAG_TRA_LEVEL_DEF;
  /**
   * Nonzero makes add drop entries; set by error and copied from the header by ctl_sync.
   */
  public static int trace_stop_flag = 0;

  /**
   * Filled by add_stat and drained into the header by stat_sync.
   */
  public static AtomicLong stat_exec_cnt = new AtomicLong();
  public static AtomicLong stat_exec_et = new AtomicLong();
  public static AtomicLong stat_utime = new AtomicLong();
  public static AtomicLong stat_stime = new AtomicLong();

  /**
   * Header offsets: ints up to 44, a long seconds timestamp at 48, then 64-bit sums at 80 to 111;
   * the rest of the 512 bytes stays zero.
   */
  public static final int P_TRA_INDEX       = 0;

  public static final int P_TRA_VERSION 	= 4;
  public static final int P_TRA_SIGNATURE 	= 8;
  public static final int P_TRA_HDR_SZ 		= 12;
  public static final int P_TRA_BUF_SZ 		= 16;
  public static final int P_TRA_ENT_SZ 		= 20;
  public static final int P_TRA_LEVEL 		= 24;
  public static final int P_STAT_SYNC_MOD 	= 28;
  public static final int P_TRA_STOP 	    = 32;
  public static final int P_TRA_STOP_IDX 	= 36;
  public static final int P_TRA_WRAP_CNT 	= 40;
  public static final int P_TRA_ARCHIVE_IDX = 44;
  public static final int P_TRA_INIT_TS 	= 48;
  public static final int P_EXEC_CNT 		= 80;
  public static final int P_SUM_EXEC_ET 	= 88;
  public static final int P_SUM_UTIME 		= 96;
  public static final int P_SUM_STIME       = 104;

  /**
   * Requires buf_map to be mapped already; it wipes the whole file, carrying over only settings
   * found in a matching earlier header.
   */
  public static void udf_trace_buf_init() {
    int version = 0;
    int signature = 0;
    int hdr_size = 0;
    int buf_size = 0;
    int ent_size = 0;
    long init_ts = 0;
    int archive_idx = 0;

    version   = buf_map.getInt(P_TRA_VERSION);
    signature = buf_map.getInt(P_TRA_SIGNATURE);
    hdr_size  = buf_map.getInt(P_TRA_HDR_SZ);
    buf_size  = buf_map.getInt(P_TRA_BUF_SZ);
    ent_size  = buf_map.getInt(P_TRA_ENT_SZ);
    init_ts   = buf_map.getLong(P_TRA_INIT_TS);

    // A nonzero init_ts together with a matching layout shows the file was set up before, so its
    // positive sync interval, trace level and archive index are kept.
    if (version == DIAG_TRA_VERSION && signature == DIAG_TRA_SIGNATURE && hdr_size == DIAG_TRA_HDR_BYTE
        && buf_size == DIAG_TRABUF_SIZE && ent_size == DIAG_TRA_ENT_BYTE && init_ts != 0) {
      int stat_sync_mod_tmp = buf_map.getInt(P_STAT_SYNC_MOD);
      int trace_level_tmp = buf_map.getInt(P_TRA_LEVEL);
      archive_idx = buf_map.getInt(P_TRA_ARCHIVE_IDX);
      if (stat_sync_mod_tmp > 0 && stat_sync_mod_tmp != stat_sync_mod) {
        stat_sync_mod = stat_sync_mod_tmp;
      }
      if (trace_level_tmp > 0 && trace_level_tmp != trace_level) {
        trace_level = trace_level_tmp;
      }
    }

    // Zeroes all 1,048,704 ints, clearing old entries, the wrap count, the stop flag and the sums.
    IntBuffer   lbuf = buf_map.asIntBuffer();
    lbuf.rewind();
    for (int i = 0; i < DIAG_TRA_BYTE_COUNT / 4; i++) {
      lbuf.put(0);
    }

    buf_map.putInt(P_TRA_VERSION, DIAG_TRA_VERSION);
    buf_map.putInt(P_TRA_SIGNATURE, DIAG_TRA_SIGNATURE);
    buf_map.putInt(P_TRA_HDR_SZ, DIAG_TRA_HDR_BYTE);
    buf_map.putInt(P_TRA_BUF_SZ, DIAG_TRABUF_SIZE);
    buf_map.putInt(P_TRA_ENT_SZ, DIAG_TRA_ENT_BYTE);
    buf_map.putInt(P_STAT_SYNC_MOD, stat_sync_mod);
    buf_map.putInt(P_TRA_LEVEL, trace_level);
    buf_map.putInt(P_TRA_ARCHIVE_IDX, archive_idx);
    long t = System.currentTimeMillis()/1000;
    buf_map.putLong(P_TRA_INIT_TS, t);
  }

  public synchronized static void create_shared_file_map(String trace_file_path) throws Exception {
    if (buf_map != null )
      return;
    // Appended with no separator, so the directory argument must end with one.
    trace_file_path += tra_diag_file;

    try {
      raf = new RandomAccessFile(trace_file_path, "rw");
      // Mapping past the end of a shorter file grows the file to the full length.
      buf_map = raf.getChannel().map(FileChannel.MapMode.READ_WRITE, 0, DIAG_TRA_BYTE_COUNT);
      // Set before init so every header field is written little-endian.
      buf_map.order(ByteOrder.LITTLE_ENDIAN);
      udf_trace_buf_init();
    } catch (IOException e) {
      throw e;
    }
  }

  public synchronized static void close_shared_file_map() {
    if (buf_map == null ) return;
    buf_map = null;
  }

  public static long byteToLong_LEndian(byte[] input, int pos)   //assemble a little-endian long from the first pos bytes
  {
    long ret = 0;
    int k = 0;
    for (k = 0; k < pos; k++)
    {
      // Byte k fills bits 8k to 8k+7; {0x34, 0x12} with pos 2 gives 0x1234.
      ret |= (long)(input[k] & 0xFF) << (k * 8);
    }
    return ret;
  }

  public static int add(int level, String str) {
    if ( buf_map == null )
      return 0;


    // Smaller levels are more important: with trace_level 1, level 0 and 1 are kept and level 2 is
    // dropped.
    if ( level > trace_level || trace_stop_flag > 0) return 0;

    int idx = 0;
    // Capped at 63 so the text plus its terminating zero fits one 64-byte slot.
    int blen = str.length();
    // leave room for the trailing \0
    if ( blen > DIAG_TRA_ENT_BYTE - 1)
      blen = DIAG_TRA_ENT_BYTE - 1;

    int insert_off = 0;
    synchronized (JTrace.class) {
      idx = tra_index++;
      // Counts a full pass: writing idx 65535 makes tra_index 65536, whose low 16 bits are zero.
      if (((tra_index) & DIAG_TRABUF_MASK ) == 0) {
        int wrap_cnt = buf_map.getInt(P_TRA_WRAP_CNT);
        wrap_cnt++;
        buf_map.putInt(P_TRA_WRAP_CNT, wrap_cnt);
      }

      // Offset 0 always holds the next index to be written, for readers of the file.
      buf_map.putInt(P_TRA_INDEX, tra_index);


      // idx 65537 maps to slot 1, at offset 512 + 64 = 576.
      insert_off = DIAG_TRA_HDR_BYTE + (( idx & DIAG_TRABUF_MASK ) * DIAG_TRA_ENT_BYTE);

      final byte[] dst = str.getBytes();
      // The buffer position is shared between threads, so these relative puts stay inside the
      // lock.
      buf_map.position(insert_off);
      buf_map.put(dst, 0, blen);
      buf_map.put((byte)0); //ensure \0
    }
    // Raw, unmasked index, or 0 when the entry was dropped.
    return idx;
  }

  /**
   * Records in the header that tracing stopped and at which entry, for readers of the file.
   */
  public static void set_trace_stop(int idx) {
    if ( buf_map == null )
      return;

    synchronized (JTrace.class) {
      buf_map.putInt(P_TRA_STOP, 1);
      buf_map.putInt(P_TRA_STOP_IDX, idx);
    }

  }

  /**
   * The first call logs the message and freezes the trace; later calls return 0 until ctl_sync
   * clears trace_stop_flag.
   */
  public static int error(String str) {
    if (trace_stop_flag != 0) return 0;

    int idx = 0;
    synchronized (JTrace.class) {
      // The monitor is reentrant, so add and set_trace_stop can take the same lock here; level 0
      // passes add's filter whenever trace_level is not negative.
      idx = add(0, str);
      set_trace_stop(idx);
      trace_stop_flag = 1;
    }
    return idx;
  }


  public static void stat_sync() {
    if ( buf_map == null )
      return;

    synchronized (JTrace.class) {
      // getAndSet(0) drains each counter, so an amount is added to the file once only.
      long stat_exec_et_tmp = stat_exec_et.getAndSet(0);
      if (stat_exec_et_tmp > 0) {
        long summation = buf_map.getLong(P_SUM_EXEC_ET);
        buf_map.putLong(P_SUM_EXEC_ET, (summation + stat_exec_et_tmp));
      }

      long stat_utime_tmp = stat_utime.getAndSet(0);
      if (stat_utime_tmp > 0) {
        long summation = buf_map.getLong(P_SUM_UTIME);
        buf_map.putLong(P_SUM_UTIME, (summation + stat_utime_tmp));
      }

      long stat_stime_tmp = stat_stime.getAndSet(0);
      if (stat_stime_tmp > 0) {
        long summation = buf_map.getLong(P_SUM_STIME);
        buf_map.putLong(P_SUM_STIME, (summation + stat_stime_tmp));
      }

      long stat_exec_cnt_tmp = stat_exec_cnt.getAndSet(0);
      if (stat_exec_cnt_tmp > 0) {
        long summation = buf_map.getLong(P_EXEC_CNT);
        buf_map.putLong(P_EXEC_CNT, (summation + stat_exec_cnt_tmp));
      }

      // Each flush also reloads the settings edited in the file.
      ctl_sync();
    }
  }

  public static void add_stat(int ts_et, int utime, int stime) {
    if (ts_et > 0) stat_exec_et.getAndAdd(ts_et);
    if (utime > 0) stat_utime.getAndAdd(utime);
    if (stime > 0) stat_stime.getAndAdd(stime);

    // Flushes on every stat_sync_mod-th call; with 100, the 100th call flushes and the count
    // drains to 0, so the next flush comes 100 calls later.
    if (stat_exec_cnt.incrementAndGet() % stat_sync_mod == 0) {
      stat_sync();
    }
    return;
  }


  /**
   * Copies settings that outside tools wrote into the header into the static fields.
   */
  public static void ctl_sync() {
    if ( buf_map == null )
      return;

    synchronized (JTrace.class) {
      int stat_sync_mod_tmp = buf_map.getInt(P_STAT_SYNC_MOD);
      // Only positive values are taken, which keeps the modulo in add_stat away from zero.
      if (stat_sync_mod_tmp != stat_sync_mod && stat_sync_mod_tmp > 0) {
        if (stat_sync_mod_tmp < 0) {
          stat_sync_mod = DIAG_STAT_SYNC_MOD_DEF;
          buf_map.putInt(P_STAT_SYNC_MOD, stat_sync_mod);
        } else {
          stat_sync_mod = stat_sync_mod_tmp;
        }
      }

      int trace_level_tmp = buf_map.getInt(P_TRA_LEVEL);
      if (trace_level_tmp != trace_level) {
        // A negative level is reset to the default and written back to the file.
        if (trace_level_tmp < 0) {
          trace_level = DIAG_TRA_LEVEL_DEF;
          buf_map.putInt(P_TRA_LEVEL, trace_level);
        } else {
          trace_level = trace_level_tmp;
        }
      }

      // An outside tool can clear this to 0 to resume tracing, or set it to stop tracing.
      int trace_stop_flag_tmp = buf_map.getInt(P_TRA_STOP);
      if (trace_stop_flag_tmp != trace_stop_flag) {
        trace_stop_flag = trace_stop_flag_tmp;
      }
    }
  }

}
