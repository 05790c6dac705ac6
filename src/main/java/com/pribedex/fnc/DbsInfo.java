/*
 * Reads session facts (user account and name, user id, statement, host, session and request
 * numbers, trace string) and writes trace values, each through one of two paths chosen when an
 * instance is built. In hybrid mode the constructor keeps the thread's FNCSecInt handle, and the
 * getters read its buffers directly, decoding text by the frame's character type as Latin-1 or
 * UTF-16LE, or as UTF-8 for the EON variants. Otherwise the handle stays null and each request
 * goes out as a one-byte Parcel opcode, plus any payload, through FNCcall.wrapper_FNC_function.
 * The public static entry points build a fresh instance per call, so mode and handle are looked up
 * again each time. Trace writes encode each TraceObj into little-endian bytes in hybrid mode, or
 * Java-serialize the whole array in standalone mode.
 */
package com.pribedex.fnc;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DbsInfo
{
    private static final Logger log = LoggerFactory.getLogger(DbsInfo.class);

    /**
     * Thread's FNC interface in hybrid mode. When null, the getters and traceWritex use the
     * FNCcall path instead, and getFPTraceStringx returns null.
     */
    private FNCSecInt fnc = null;

    /**
     * Application category compared with udf.getAppCat() in getTraceStringFac; a match routes
     * trace-string reads to getFPTraceStringx instead of FNC_Trace_String_V.
     */
    private static final int TKAPPCAT = 6;

    /**
     * JServer.on_hybrid decides whether the current thread's FNCSecInt is fetched, so an instance
     * carries the handle of the thread that built it.
     */
    public DbsInfo()
    {
      if (JServer.on_hybrid)
      {
        fnc = ServerThread.getThreadFNCSecInt();
      }
      else
      {
        fnc = null;
      }
    }

    public static String getUserAccount()
    {
        // A new instance per call means the hybrid flag and thread handle are read at call time,
        // never cached between calls.
        return (new DbsInfo().getUserAccountx());
    }

    /**
     * Returns the account from slot 0 of FNC_DbsInfo in hybrid mode, or asks over FNCcall with the
     * UserAccount opcode otherwise. In the hybrid path an empty field, an unknown character type
     * or any exception yields null.
     */
    protected String getUserAccountx()
    {
      if (fnc != null)
      {
        Object[] out_values;
        String result=null;

        try
        {
          byte[] buffer;
          String ret;

          out_values = fnc.FNC_DbsInfo();
          // Slot 0 is a fixed byte field, not a Java string; its text length is found by scanning
          // for a terminator below.
          buffer = (byte[])out_values[0];

          UDFParmPassMem udf = fnc.getUdf();

          // Latin-1 frames hold one byte per character. The scan stops at the first zero byte or
          // after 30 bytes, so an unterminated field is cut to 30 characters; bytes A, B, C, 0
          // stop at i = 3 and give a three-character string.
          if (udf.getEVLOpnFrameOp_chartype() == Encoding.EVLLATIN1)
          {
              int i;

              for (i = 0; i < 30 && buffer[i] != 0; i++);
              if (i == 0)
                  return (null);

              // The converted array is then decoded in full as UTF-16LE, so its whole length
              // counts, not just the first i bytes.
              buffer = TeraTranslate.LatinToUnicode(buffer, 0, i);

              ret = new String(buffer, "UTF-16LE");
          }
          else if (udf.getEVLOpnFrameOp_chartype() == Encoding.EVLUNICODE)
          {
              int i;

              // Unicode frames hold two bytes per character; the scan steps by pairs and stops at
              // a zero pair or at 60 bytes, which is 30 characters. Bytes 41 00 42 00 00 00 stop
              // at i = 4 and decode to AB.
              for (i = 0; i < 60 && (buffer[i] != 0 || buffer[i + 1] != 0); i += 2);
              if (i == 0)
                  return (null);

              ret = new String(buffer, 0, i, "UTF-16LE");
          }
          else
          {
              log.debug("JFNC_DbsInfo.UserAccount : null ");
              return (null);
          }

          log.debug("JFNC_DbsInfo.UserAccount : {}", ret);
          result = ret;
        }
        catch (Exception ex)
        {
          // Any failure in the hybrid path, such as an index past the buffer's end or a failed
          // cast, is logged and turned into null instead of being thrown.
          log.error("JFNC_DbsInfo.UserAccount : Exception = ", ex);
          result = null;
        }

        return (result);
      }
      else
      {
        String result;
        byte [] values_in = new byte[1];
        // Standalone request: a single opcode byte with no arguments. The reply is cast straight
        // to String, and nothing here catches a failure of the call or the cast.
        values_in[0] = Parcel.FNC_OP.FNC_UserAccount_OP.code();
        result = (String)new FNCcall().wrapper_FNC_function(values_in);
        log.debug("getUserAccount: ({})", result);
        return (result);
      }
    }

    public static String getUserAccount_EON()
    {
        // Static entry for the EON account; like the others it builds a fresh instance per call.
        return (new DbsInfo().getUserAccountx_EON());
    }

    /**
     * Same two paths as getUserAccountx, but through FNC_DbsInfo_EON and the EON opcode; either
     * Latin-1 or Unicode frames read the field as UTF-8.
     */
    protected String getUserAccountx_EON()
    {
      if (fnc != null)
      {
        Object[] out_values;
        String ret;

        try
        {
          byte[] buffer;

          out_values = fnc.FNC_DbsInfo_EON();
          buffer = (byte[])out_values[0];

          UDFParmPassMem udf = fnc.getUdf();

          if (udf.getEVLOpnFrameOp_chartype() == Encoding.EVLLATIN1 ||
              udf.getEVLOpnFrameOp_chartype() == Encoding.EVLUNICODE)
          {
              int i;

              // extended name length
              for (i = 0; i < 513 && buffer[i] != 0; i++);
              // The scan seeks a single zero byte within 513 bytes, so the result is at most 513
              // UTF-8 bytes, which may be fewer characters; a zero first byte gives null.
              if (i == 0)
                  return (null);

              // The character type only gates this branch; the decoding is UTF-8 for both Latin-1
              // and Unicode frames.
              ret = new String(buffer, 0, i, "UTF-8");
          }
          else
          {
              log.debug("JFNC_DbsInfo.UserAccount : null ");
              return (null);
          }

          log.debug("JFNC_DbsInfo.UserAccount : {}", ret);
        }
        catch (Exception ex)
        {
          // Any exception, including a short buffer, is logged and returned as null.
          log.error("JFNC_DbsInfo.UserAccount : Exception = ", ex);
          return (null);
        }

        return (ret);
      }
      else
      {
        String result;
        byte [] values_in = new byte[1];
        values_in[0] = Parcel.FNC_OP.FNC_UserAccount_EON_OP.code();
        result = (String)new FNCcall().wrapper_FNC_function(values_in);
        log.debug("getUserAccount: ({})", result);
        return (result);
      }
    }

    public static String getUserName()
    {
        return (new DbsInfo().getUserNamex());
    }

    /**
     * Mirrors getUserAccountx but reads slot 1 of FNC_DbsInfo and uses the UserName opcode, with
     * the same 30-byte Latin-1 and 60-byte Unicode limits and the same null results.
     */
    protected String getUserNamex()
    {
      if (fnc != null)
      {
        Object[] out_values;
        String ret;

        try
        {
          byte[] buffer;

          out_values = fnc.FNC_DbsInfo();
          buffer = (byte[])out_values[1];

          UDFParmPassMem udf = fnc.getUdf();

          if (udf.getEVLOpnFrameOp_chartype() == Encoding.EVLLATIN1)
          {
              int i;

              for (i = 0; i < 30 && buffer[i] != 0; i++);
              if (i == 0)
                  return (null);

              // As for the account, the Latin-1 bytes are converted first and the whole converted
              // array is decoded as UTF-16LE.
              buffer = TeraTranslate.LatinToUnicode(buffer, 0, i);

              ret = new String(buffer, "UTF-16LE");
          }
          else if (udf.getEVLOpnFrameOp_chartype() == Encoding.EVLUNICODE)
          {
              int i;

              for (i = 0; i < 60 && (buffer[i] != 0 || buffer[i + 1] != 0); i += 2);
              if (i == 0)
                  return (null);

              ret = new String(buffer, 0, i, "UTF-16LE");
          }
          else
          {
              log.debug("JFNC_DbsInfo.UserName : null ");
              return (null);
          }

          log.debug("JFNC_DbsInfo.UserName : {}", ret);
        }
        catch (Exception ex)
        {
          log.error("JFNC_DbsInfo.UserName :", ex);
          return (null);
        }

        return (ret);
      }
      else
      {
        String result;
        byte [] values_in = new byte[1];
        values_in[0] = Parcel.FNC_OP.FNC_UserName_OP.code();
        result = (String)new FNCcall().wrapper_FNC_function(values_in);
        log.debug("getUserName: ({})", result);
        return (result);
      }
    }

    public static String getUserName_EON()
    {
        return (new DbsInfo().getUserNamex_EON());
    }

    /**
     * Mirrors getUserAccountx_EON, reading slot 1 of FNC_DbsInfo_EON as UTF-8 of at most 513
     * bytes, or sending the UserName EON opcode in standalone mode.
     */
    protected String getUserNamex_EON()
    {
      if (fnc != null)
      {
        Object[] out_values;
        String ret;

        try
        {
          byte[] buffer;

          out_values = fnc.FNC_DbsInfo_EON();
          buffer = (byte[])out_values[1];

          UDFParmPassMem udf = fnc.getUdf();

          if (udf.getEVLOpnFrameOp_chartype() == Encoding.EVLLATIN1 ||
              udf.getEVLOpnFrameOp_chartype() == Encoding.EVLUNICODE)
          {
              int i;

              // extended name length
              for (i = 0; i < 513 && buffer[i] != 0; i++);
              if (i == 0)
                  return (null);

              ret = new String(buffer, 0, i, "UTF-8");
          }
          else
          {
              log.debug("JFNC_DbsInfo.UserName : null ");
              return (null);
          }

          log.debug("JFNC_DbsInfo.UserName : {}", ret);
        }
        catch (Exception ex)
        {
          log.error("JFNC_DbsInfo.UserName :", ex);
          return (null);
        }

        return (ret);
      }
      else
      {
        String result;
        byte [] values_in = new byte[1];
        values_in[0] = Parcel.FNC_OP.FNC_UserName_EON_OP.code();
        result = (String)new FNCcall().wrapper_FNC_function(values_in);
        log.debug("getUserName: ({})", result);
        return (result);
      }
    }

    public static long getUserId()
    {

        return (new DbsInfo().getUserIdx());
    }
    /**
     * Hybrid mode unboxes the Integer in slot 2; standalone mode takes element 0 of the int array
     * reply. The int is widened to long, keeping its sign. Unlike the string getters nothing is
     * caught, so a failed call or cast reaches the caller.
     */
    protected long getUserIdx()
    {
      if (fnc != null)
      {
        Object[] out_values;

        out_values = fnc.FNC_DbsInfo();
        log.debug("JFNC_DbsInfo.UserId : userid = {}", out_values[2]);
        return (((Integer)out_values[2]).intValue());
      }
      else
      {
        int [] result;
        byte [] values_in = new byte[1];
        values_in[0] = Parcel.FNC_OP.FNC_UserId_OP.code();

        result = (int [])new FNCcall().wrapper_FNC_function(values_in);

        log.debug("getUserId: {}", result[0]);
        return (result[0]);
      }
    }

    public static short getStatementNo()
    {
      return (new DbsInfo().getStatementNox());
    }

    /**
     * Slot 3 holds a Short in hybrid mode; the standalone reply is an int array whose first
     * element is narrowed to short. No exception is caught on either path.
     */
    protected short getStatementNox()
    {
      if (fnc != null)
      {
        Object[] out_values;

        out_values = fnc.FNC_DbsInfo();
        log.debug("JFNC_DbsInfo.StatementNo : {}", out_values[3]);
        return (((Short)out_values[3]).shortValue());
      }
      else
      {
        int [] result;
        byte [] values_in = new byte[1];
        values_in[0] = Parcel.FNC_OP.FNC_StatementNo_OP.code();

        result = (int [])new FNCcall().wrapper_FNC_function(values_in);

        log.debug("getStatementNo: {}", result[0]);
        // The cast keeps only the low 16 bits, so a reply of 65537 would come back as 1.
        return ((short)result[0]);
      }
    }

    public static short getHost()
    {
        return (new DbsInfo().getHostx());
    }
    /**
     * Same pattern as getStatementNox for slot 4 and the Host opcode, including the narrowing of
     * the standalone int to short.
     */
    protected short getHostx()
    {
      if (fnc != null)
      {
        Object[] out_values;

        out_values = fnc.FNC_DbsInfo();
        log.debug("JFNC_DbsInfo.Host : {}", out_values[4]);
        return (((Short)out_values[4]).shortValue());
      }
      else
      {
        int [] result;
        byte [] values_in = new byte[1];
        values_in[0] = Parcel.FNC_OP.FNC_Host_OP.code();

        result = (int [])new FNCcall().wrapper_FNC_function(values_in);

        log.debug("getHost: {}", result[0]);
        return ((short)result[0]);
      }
    }
    public static long getSessionNo()
    {
        return (new DbsInfo().getSessionNox());
    }
    /**
     * Reads slot 5 as an Integer, or element 0 of the standalone int array, and widens it to long;
     * failures propagate.
     */
    protected long getSessionNox()
    {
      if (fnc != null)
      {
        Object[] out_values;

        out_values = fnc.FNC_DbsInfo();
        log.debug("JFNC_DbsInfo.SessionNo : {}", out_values[5]);
        return (((Integer)out_values[5]).intValue());
      }
      else
      {
        int [] result;
        byte [] values_in = new byte[1];
        values_in[0] = Parcel.FNC_OP.FNC_SessionNo_OP.code();

        result = (int [])new FNCcall().wrapper_FNC_function(values_in);

        log.debug("getSessionNo: {}", result[0]);
        return (result[0]);
      }
    }
    public static long getRequestNo()
    {
        return (new DbsInfo().getRequestNox());
    }
    /**
     * Reads slot 6 as an Integer, or element 0 of the standalone int array, and widens it to long;
     * failures propagate.
     */
    protected long getRequestNox()
    {
      if (fnc != null)
      {
        Object[] out_values;

        out_values = fnc.FNC_DbsInfo();
        log.debug("JFNC_DbsInfo.RequestNo : {}", out_values[6]);
        return (((Integer)out_values[6]).intValue());
      }
      else
      {
        int [] result;
        byte [] values_in = new byte[1];
        values_in[0] = Parcel.FNC_OP.FNC_RequestNo_OP.code();

        result = (int [])new FNCcall().wrapper_FNC_function(values_in);

        log.debug("getRequestNo: {}", result[0]);
        return (result[0]);
      }
    }
    public static String getTraceString()
    {
        return (new DbsInfo().getTraceStringFac());
    }
    /**
     * Chooses the trace-string source: the frame's own trace value when a handle exists and the
     * app category equals TKAPPCAT, otherwise getTraceStringx, which serves the other hybrid
     * categories and standalone mode.
     */
    protected String getTraceStringFac()
    {
      // fnc is tested first, so getUdf is never called on a null handle.
      if (fnc != null && fnc.getUdf().getAppCat() == TKAPPCAT)
      {
        return (getFPTraceStringx());
      }
      else
      {
        return (getTraceStringx());
      }

    }
    /**
     * Hybrid mode reads FNC_Trace_String_V and decodes it by frame character type; standalone mode
     * sends the Trace_String opcode through FNCcall. On either path a failure is logged and
     * becomes null.
     */
    protected String getTraceStringx()
    {
      if (fnc != null)
      {
        byte[] buffer;
        String ret = "";
        UDFParmPassMem udf;

        try
        {
          buffer = fnc.FNC_Trace_String_V();
          // A null buffer is reported as no trace string rather than scanned.
          if (buffer == null)
          {
              log.debug("JFNC_DbsInfo.TraceString : FNC_Trace_String_V returns null");
              return (null);
          }

          udf = fnc.getUdf();
          Encoding addrmode = udf.getEVLOpnFrameOp_chartype();

          if (addrmode == Encoding.EVLUNICODE)
          {
              int i;

              // Pairs are scanned up to 514 bytes, at most 257 characters, for a zero pair; a
              // leading zero pair gives null.
              for (i = 0; i < 514 && (buffer[i] != 0 || buffer[i + 1] != 0); i += 2);
              ret = (i == 0) ? null : new String(buffer, 0, i, "UTF-16LE");
          }
          else if (addrmode == Encoding.EVLLATIN1)
          {
              int i;

              // Bytes are scanned up to 514 for a zero byte, then converted and decoded as in
              // getUserAccountx; an empty value gives null.
              for (i = 0; i < 514 && buffer[i] != 0; i++);
              ret = (i == 0) ? null : new String(TeraTranslate.LatinToUnicode(buffer, 0, i), "UTF-16LE");
          }
          else
          {
              // Any other character type leaves no trace string.
              ret = null;
          }

          log.debug("JFNC_DbsInfo.TraceString : {}", ret);
          return (ret);
        }
        catch (Exception ex)
        {
          log.error("JFNC_DbsInfo.TraceString :", ex);
          return (null);
        }

      }
      else
      {
        String result = null;
        byte [] values_in = new byte[1];

        try {
          // Unlike the user getters, this standalone call sits in a try block, so a failed call or
          // a reply that is not a String yields null.
          values_in[0] = Parcel.FNC_OP.FNC_Trace_String_OP.code();
          result = (String)new FNCcall().wrapper_FNC_function(values_in);
          log.debug("getTraceString: ({})", result);
        }
        catch (Exception te) {
          log.error("getTraceString failed ", te);
        }
        return (result);

      }
    }


    public static String getFPTraceString()
    {
      return (new DbsInfo().getFPTraceStringx());
    }
    /**
     * Reads the trace value stored in the frame instead of calling FNC_Trace_String_V. In
     * standalone mode there is no frame, so the result is always null.
     */
    protected String getFPTraceStringx()
    {
      String ret;

      if (fnc != null)
      {
        UDFParmPassMem udf;
        int i = 0;
        byte [] buffer = null;
        int len;

        try
        {
          udf = fnc.getUdf();

          // A nonzero request error code means no usable trace value, so null is returned before
          // the length is read.
          if(udf.getReqErrorCode() != 0)
              return (null);

          // The length counts bytes of UTF-16LE text, so 6 gives three characters; zero or a
          // negative length means none.
          len = udf.getTraceStrLen();
          if (len <= 0)
              return (null);

          // Fixed 514-byte target for getTraceStrVal; a len above 514 makes the String constructor
          // throw, which the catch turns into null.
          buffer = new byte[514];
          udf.getTraceStrVal(buffer);

          // Only the first len bytes are decoded; the rest of the buffer is ignored.
          ret = new String(buffer, 0, len, "UTF-16LE");
          log.debug("JFNC_DbsInfo.TraceString : {}", ret);
        }
        catch (Exception e)
        {
          log.error("JFNC_DbsInfo.TraceString :", e);
          return (null);
        }

        return (ret);
      }
      else
      {
        return (null);
      }
    }

    /**
     * Encodes each TraceObj into a little-endian byte array chosen by its Java type id and trace
     * type id, then hands all arrays with their lengths to FNC_Trace_Write_DL_V in one call.
     * Entries that are null, hold null, or carry an unhandled pair of ids go over as null with
     * length 0. An unknown Java type id, or a string or date that fails its pattern, returns at
     * once and nothing is written.
     */
    private void FNC_Trace_Write_local(Object[] in_val)
    {
        byte[][] temp;
        int[] in_len;

        // temp and in_len are parallel: slot ii of each describes entry ii, and the array defaults
        // null and 0 stand for any entry no branch fills.
        int val_len = in_val.length;
        temp = new byte[val_len][];
        in_len = new int[val_len];
        for(int ii=0;  ii < val_len; ii++)
        {
            // Each element must be a TraceObj; any other type throws ClassCastException, which
            // propagates out of this method.
            TraceObj temp_obj = (TraceObj)in_val[ii];
            if(temp_obj == null)
            {
                temp[ii] = null;
                in_len[ii] = 0;
            }
            else
            {
                Object obj = temp_obj.getTraceObjObject();
                int java_type_id = temp_obj.getTraceObjectJavaTypeID();
                int dbs_type_id = temp_obj.getTraceObjectTraceTypeID();

                if(obj == null)
                {
                    temp[ii] = null;
                    in_len[ii] = 0;
                    continue;
                }
                else
                {                    
                    switch(java_type_id) {
                        // Integer with trace type 2: four bytes, low byte first, so 1 becomes 01
                        // 00 00 00.
                        case 2:
                            if(dbs_type_id == 2 )
                            {
                                temp[ii] = new byte[4];
                                in_len[ii]=4;
                                ByteBuffer bb = ByteBuffer.wrap(temp[ii]);
                                bb.order(ByteOrder.LITTLE_ENDIAN);
                                bb.position(0);
                                bb.putInt(((Integer)obj).intValue());
                            }
                            break;
                        // Double with trace type 5, 11 or 12: the eight IEEE 754 bytes in
                        // little-endian order.
                        case 5:
                            if(dbs_type_id == 5 || dbs_type_id == 12
                                                || dbs_type_id == 11)
                            {
                                temp[ii] = new byte[8];
                                in_len[ii]=8;
                                ByteBuffer bb = ByteBuffer.wrap(temp[ii]);
                                bb.order(ByteOrder.LITTLE_ENDIAN);
                                bb.position(0);
                                bb.putDouble(((Double)obj).doubleValue());
                            }
                            break;
                        // Long with trace type 17: eight little-endian bytes.
                        case 12:
                           if(dbs_type_id == 17)
                            {
                                temp[ii] = new byte[8];
                                in_len[ii]=8;
                                ByteBuffer bb = ByteBuffer.wrap(temp[ii]);
                                bb.order(ByteOrder.LITTLE_ENDIAN);
                                bb.position(0);
                                bb.putLong(((Long)obj).longValue());
                            }
                            break;
                        // Short with trace type 4: two little-endian bytes.
                        case 4:
                            if(dbs_type_id == 4 )
                            {
                                temp[ii] = new byte[2];
                                in_len[ii]=2;
                                ByteBuffer bb = ByteBuffer.wrap(temp[ii]);
                                bb.order(ByteOrder.LITTLE_ENDIAN);
                                bb.position(0);
                                bb.putShort(((Short)obj).shortValue());
                            }
                            break;
                        // Byte with trace type 3: the single byte as is.
                        case 3:
                            if(dbs_type_id == 3 )
                            {
                                temp[ii] = new byte[1];
                                in_len[ii]=1;
                                temp[ii][0] = ((Byte)obj).byteValue();
                            }
                            break;
                        // Only trace type 6 is encoded; other types leave the entry empty. The
                        // value's toString form must be digits in year-month-day order, as
                        // java.sql.Date prints it, or the whole write is dropped.
                        case 7:
                            {
                                if( dbs_type_id == 6 )
                                {
                                    String year_month_day = ((Date)obj).toString().trim();

                                    Pattern yeardaymonthPattern;
                                    yeardaymonthPattern = Pattern.compile("^(\\d{1,4})-(\\d{1,2})-(\\d{1,2})$");
                                    Matcher year_month_dayMatcher = yeardaymonthPattern.matcher(year_month_day);
                                    if(year_month_dayMatcher.matches())
                                    {
                                        // Groups are read from the find() result; the pattern is
                                        // anchored at both ends, so find() matches the same whole
                                        // string that matches() accepted.
                                        year_month_dayMatcher.reset();
                                        year_month_dayMatcher.find();
                                        short year = Short.parseShort(year_month_dayMatcher.group(1));

                                        short month = Short.parseShort(year_month_dayMatcher.group(2));

                                        short day = Short.parseShort(year_month_dayMatcher.group(3));

                                        temp[ii] = new byte[4];
                                        in_len[ii] = 4;
                                        // Year 1900 maps to 0: a year 100 past it with month 12
                                        // and day 31 packs to 100*10000 + 12*100 + 31 = 1001231 in
                                        // a four-byte int.
                                        int total = (year-1900)*10000 + month*100  + day;
                                        ByteBuffer bb = ByteBuffer.wrap(temp[ii]);
                                        bb.order(ByteOrder.LITTLE_ENDIAN);
                                        bb.position(0);
                                        bb.putInt(total);
                                    }
                                    else
                                        return;

                                }

                            }
                            break;
                        // Trace types 41 to 56 take the else branch and copy raw bytes; every
                        // other type is parsed from a trimmed string by the pattern for that type,
                        // and a string that does not fit aborts the whole write. A type matching
                        // no branch is left empty.
                        case 6:
                            if(dbs_type_id != 41 && dbs_type_id != 42 && dbs_type_id != 43
                                && dbs_type_id != 44 && dbs_type_id != 45 && dbs_type_id != 46
                                && dbs_type_id != 47 && dbs_type_id != 48 && dbs_type_id != 49
                                && dbs_type_id != 50 && dbs_type_id != 51 && dbs_type_id != 52
                                && dbs_type_id != 53 && dbs_type_id != 54 && dbs_type_id != 55
                                && dbs_type_id != 56)
                            {
                               // One signed field of up to four digits, stored as a single
                               // little-endian short: -42 gives D6 FF.
                               if(dbs_type_id == 20 || dbs_type_id == 22 || dbs_type_id == 23
                                   || dbs_type_id == 27 || dbs_type_id == 30)
                               {
                                    Pattern intNumPattern;
                                    intNumPattern = Pattern.compile("^(-?\\d{1,4})$");
                                    String source_obj = ((String)obj).trim();
                                    Matcher intMatcher = intNumPattern.matcher(source_obj);
                                    if(intMatcher.matches())
                                    {
                                        intMatcher.reset();
                                        intMatcher.find();
                                        short value = Short.parseShort(intMatcher.group(1));
                                        temp[ii] = new byte[2];
                                        in_len[ii] = 2;
                                        ByteBuffer bb = ByteBuffer.wrap(temp[ii]);
                                        bb.order(ByteOrder.LITTLE_ENDIAN);
                                        bb.position(0);
                                        bb.putShort(((Short)value).shortValue());
                                    }
                                    else
                                        return;


                                }
                                else if(dbs_type_id == 21 || dbs_type_id == 24 || dbs_type_id == 28)
                                {
                                    // Two fields separated by a hyphen (21), a space (24) or a
                                    // colon (28), each stored as a short. When the first is
                                    // negative the second is negated too, so -3-06 under type 21
                                    // stores -3 and -6.
                                    Pattern YM;
                                    if(dbs_type_id == 21)
                                        YM = Pattern.compile("^(-?\\d{1,4})-(\\d{2})$");
                                    else if(dbs_type_id == 24)
                                        YM = Pattern.compile("^(-?\\d{1,4})\\ (\\d{2})$");
                                    else
                                        YM = Pattern.compile("^(-?\\d{1,4}):(\\d{2})$");
                                    String source_obj = ((String)obj).trim();
                                    Matcher YMMatcher = YM.matcher(source_obj);
                                    if(YMMatcher.matches())
                                    {
                                        YMMatcher.reset();
                                        YMMatcher.find();
                                        short year = Short.parseShort(YMMatcher.group(1));
                                        short month = Short.parseShort(YMMatcher.group(2));
                                        if(year < 0)
                                            month = (short)(-1 * month);
                                        temp[ii] = new byte[4];
                                        in_len[ii] = 4;
                                        ByteBuffer bb = ByteBuffer.wrap(temp[ii]);
                                        bb.order(ByteOrder.LITTLE_ENDIAN);
                                        bb.position(0);
                                        bb.putShort(((Short)year).shortValue());
                                        bb.putShort(((Short)month).shortValue());
                                    }
                                    else
                                        return;

                                }
                                else if(dbs_type_id == 25)
                                {
                                    // First field, a space, then two-digit hour and minute after a
                                    // colon; a negative first field negates the others, and a zero
                                    // short pads the entry to eight bytes. For -2 03:04 the shorts
                                    // are -2, -3, -4, 0.
                                    Pattern DHM;
                                    DHM = Pattern.compile("^(-?\\d{1,4})\\ (\\d{2}):(\\d{2})$");
                                    String source_obj = ((String)obj).trim();
                                    Matcher DHMMatcher = DHM.matcher(source_obj);
                                    if(DHMMatcher.matches())
                                    {
                                        DHMMatcher.reset();
                                        DHMMatcher.find();
                                        short day = Short.parseShort(DHMMatcher.group(1));
                                        short hour = Short.parseShort(DHMMatcher.group(2));
                                        if(day < 0)
                                            hour = (short)(-1 * hour);
                                        short minute = Short.parseShort(DHMMatcher.group(3));
                                        if(day < 0)
                                            minute = (short)(-1 * minute);
                                        temp[ii] = new byte[8];
                                        in_len[ii] = 8;
                                        ByteBuffer bb = ByteBuffer.wrap(temp[ii]);
                                        bb.order(ByteOrder.LITTLE_ENDIAN);
                                        bb.position(0);
                                        bb.putShort(((Short)day).shortValue());
                                        bb.putShort(((Short)hour).shortValue());
                                        bb.putShort(((Short)minute).shortValue());
                                        short reserved = (short)0;
                                        bb.putShort(((Short)reserved).shortValue());
                                    }
                                    else
                                        return;

                                }
                                else if(dbs_type_id == 26)
                                {
                                    Pattern DHMS;
                                    // First field, a space, then two-digit hour, minute and
                                    // seconds with up to six fraction digits. Seconds become
                                    // microseconds, whole seconds included, stored first, then the
                                    // first field, hour and minute, ten bytes in all. For -2
                                    // 03:04:05.5 that is -5500000, -2, -3, -4.
                                    DHMS = Pattern.compile("^(-?\\d{1,4})\\ (\\d{2}):(\\d{2}):(\\d{2}(\\.\\d{0,6}|))$");
                                    String source_obj = ((String)obj).trim();
                                    Matcher DHMSMatcher = DHMS.matcher(source_obj);
                                    if(DHMSMatcher.matches())
                                    {
                                        DHMSMatcher.reset();
                                        DHMSMatcher.find();
                                        short day = Short.parseShort(DHMSMatcher.group(1));
                                        short hour = Short.parseShort(DHMSMatcher.group(2));
                                        if(day < 0)
                                            hour = (short)(-1 * hour);
                                        short minute = Short.parseShort(DHMSMatcher.group(3));
                                        if(day < 0)
                                            minute = (short)(-1 * minute);
                                        double sec = Double.parseDouble(DHMSMatcher.group(4));
                                        // The cast truncates toward zero, so any fraction of a
                                        // microsecond left by the double product is dropped.
                                        int microsecond = (int)(sec * 1000000);
                                        if(day < 0)
                                            microsecond = (-1 * microsecond);
                                        temp[ii] = new byte[10];
                                        in_len[ii] = 10;
                                        ByteBuffer bb = ByteBuffer.wrap(temp[ii]);
                                        bb.order(ByteOrder.LITTLE_ENDIAN);
                                        bb.position(0);
                                        bb.putInt(((Integer)microsecond).intValue());
                                        bb.putShort(((Short)day).shortValue());
                                        bb.putShort(((Short)hour).shortValue());
                                        bb.putShort(((Short)minute).shortValue());
                                    }
                                    else
                                        return;

                                }
                                else if(dbs_type_id == 29)
                                {
                                    Pattern DHS;
                                    // Three colon-separated fields, the last with up to six
                                    // fraction digits. Groups 1 and 2 become shorts and group 3
                                    // becomes microseconds, packed as short, short, int in eight
                                    // bytes, with a negative first field negating the rest. For
                                    // 1:02:03.25 that is 1, 2, 3250000.
                                    DHS = Pattern.compile("^(-?\\d{1,4}):(\\d{2}):(\\d{2}(\\.\\d{0,6}|))$");
                                    String source_obj = ((String)obj).trim();
                                    Matcher DHSMatcher = DHS.matcher(source_obj);
                                    if(DHSMatcher.matches())
                                    {
                                        DHSMatcher.reset();
                                        DHSMatcher.find();
                                        short day = Short.parseShort(DHSMatcher.group(1));
                                        short hour = Short.parseShort(DHSMatcher.group(2));
                                        if(day < 0)
                                            hour = (short)(-1 * hour);
                                        double sec = Double.parseDouble(DHSMatcher.group(3));
                                        int microsecond = (int)(sec * 1000000);
                                        if(day < 0)
                                            microsecond = (-1 * microsecond);
                                        temp[ii] = new byte[8];
                                        in_len[ii] = 8;
                                        ByteBuffer bb = ByteBuffer.wrap(temp[ii]);
                                        bb.order(ByteOrder.LITTLE_ENDIAN);
                                        bb.position(0);
                                        bb.putShort(((Short)day).shortValue());
                                        bb.putShort(((Short)hour).shortValue());
                                        bb.putInt(((Integer)microsecond).intValue());
                                    }
                                    else
                                        return;

                                }
                                else if(dbs_type_id == 31)
                                {
                                    Pattern HMS;
                                    // A signed leading field and seconds with up to six fraction
                                    // digits, separated by a colon. The microsecond int comes
                                    // first, then the leading field as a short, six bytes in all;
                                    // -1:30.5 gives -30500000 and -1.
                                    HMS = Pattern.compile("^(-?\\d{1,4}):(\\d{2}(\\.\\d{0,6}|))$");
                                    String source_obj = ((String)obj).trim();
                                    Matcher HMSMatcher = HMS.matcher(source_obj);
                                    if(HMSMatcher.matches())
                                    {
                                        HMSMatcher.reset();
                                        HMSMatcher.find();
                                        short hour = Short.parseShort(HMSMatcher.group(1));
                                        
                                        double sec = Double.parseDouble(HMSMatcher.group(2));
                                        int microsecond = (int)(sec * 1000000);
                                        if(hour < 0)
                                            microsecond = (-1 * microsecond);
                                        temp[ii] = new byte[6];
                                        in_len[ii] = 6;
                                        ByteBuffer bb = ByteBuffer.wrap(temp[ii]);
                                        bb.order(ByteOrder.LITTLE_ENDIAN);
                                        bb.position(0);
                                        bb.putInt(((Integer)microsecond).intValue());
                                        bb.putShort(((Short)hour).shortValue());
                                    }
                                    else
                                        return;

                                }

                                else if(dbs_type_id == 32)
                                {
                                    Pattern sec;
                                    // One signed seconds value with up to six fraction digits,
                                    // split into whole seconds and the microsecond remainder,
                                    // stored as int then short in six bytes.
                                    sec = Pattern.compile("^(-?\\d{1,4}(\\.\\d{0,6}|))$");
                                    String source_obj = ((String)obj).trim();
                                    Matcher secMatcher = sec.matcher(source_obj);
                                    if(secMatcher.matches())
                                    {
                                        secMatcher.reset();
                                        secMatcher.find();
                                        double sec_double = Double.parseDouble(secMatcher.group(1));
                                        short second;
                                        int microsecond;
                                        // Positive input truncates to whole seconds: 12.5 gives 12
                                        // and 500000. Zero and negative input take the other
                                        // branch, which truncates the magnitude and restores the
                                        // sign, so -3.25 gives -3 and -250000.
                                        if(sec_double > 0.0)
                                        {
                                            second = (short)sec_double;
                                            microsecond = (int)((sec_double - second) * 1000000);
                                        }
                                        else
                                        {
                                            second = (short)(-1.0 * sec_double);
                                            second = (short)(-1 * second);
                                            microsecond = (int)((sec_double - second) * 1000000);
                                        }
                                        temp[ii] = new byte[6];
                                        in_len[ii] = 6;
                                        ByteBuffer bb = ByteBuffer.wrap(temp[ii]);
                                        bb.order(ByteOrder.LITTLE_ENDIAN);
                                        bb.position(0);
                                        bb.putInt(((Integer)microsecond).intValue());                                        
                                        bb.putShort(((Short)second).shortValue());
                                    }
                                    else
                                        return;

                                }

                                // Every parsed-string type ends here, including types that matched
                                // no branch and were left empty.
                                break;
                            }
                            else
                            {
                                // variable-length bytes followed by two zero bytes
                                in_len[ii] = ((byte[])obj).length + 2;
                                temp[ii] = new byte[in_len[ii]];
                                // The object must be a byte array; it is copied into a longer
                                // array, so a five-byte input becomes a seven-byte entry.
                                System.arraycopy((byte[])obj, 0, temp[ii], 0, ((byte[])obj).length);
                                temp[ii][in_len[ii] - 1] = 0;
                                temp[ii][in_len[ii] - 2] = 0;
                                break;

                            }

                        // The value is read through Calendar.getInstance(), in the default time
                        // zone, and seconds plus milliseconds become one microsecond count: 56 s
                        // and 789 ms give 56789000. Type 7 writes that int then hour and minute
                        // bytes, six in all; type 8 appends the bytes 16 and 0 for eight; other
                        // types leave the entry empty.
                        case 8:
                            {
                                Date date = (Date)obj;
                                Calendar c = Calendar.getInstance();
                                c.setTime(date);
                                int microsec = c.get(Calendar.SECOND) * 1000000
                                               + c.get(Calendar.MILLISECOND) * 1000;
                                if( dbs_type_id == 7 )
                                {
                                    in_len[ii] = 6;
                                    temp[ii] = new byte[6];

                                    ByteBuffer bb = ByteBuffer.wrap(temp[ii]);
                                    bb.order(ByteOrder.LITTLE_ENDIAN);
                                    bb.position(0);
                                    bb.putInt(microsec);
                                    bb.put((byte)c.get(Calendar.HOUR_OF_DAY));
                                    bb.put((byte)c.get(Calendar.MINUTE));

                                }
                                else if( dbs_type_id == 8 )
                                {
                                    in_len[ii] = 8;
                                    temp[ii]= new byte[8];
                                    ByteBuffer bb = ByteBuffer.wrap(temp[ii]);
                                    bb.order(ByteOrder.LITTLE_ENDIAN);
                                    bb.position(0);
                                    bb.putInt(microsec);
                                    bb.put((byte)c.get(Calendar.HOUR_OF_DAY));
                                    bb.put((byte)c.get(Calendar.MINUTE));
                                    bb.put((byte)16);
                                    bb.put((byte)0);

                                }

                            }
                            break;

                        // Timestamp read through the default-zone Calendar. Type 9 writes
                        // microseconds, the year as a short, then month, day, hour and minute
                        // bytes, ten in all; type 10 appends 16 and 0 for twelve; other types send
                        // an empty entry.
                        case 9:
                            {
                                java.sql.Timestamp date = (java.sql.Timestamp)obj;
                                Calendar c = Calendar.getInstance();
                                c.setTime(date);
                                if( dbs_type_id == 9 )
                                {
                                    // getNanos keeps sub-millisecond digits: 5 seconds and
                                    // 123456000 nanos give 5123456 microseconds.
                                    int microsec = c.get(Calendar.SECOND) * 1000000
                                                   + date.getNanos()/1000;
                                    in_len[ii] = 10;
                                    temp[ii]= new byte[10];
                                    ByteBuffer bb = ByteBuffer.wrap(temp[ii]);
                                    bb.order(ByteOrder.LITTLE_ENDIAN);
                                    bb.position(0);
                                    bb.putInt(microsec);
                                    bb.putShort((short)c.get(Calendar.YEAR));
                                    // Calendar months count from 0, so 1 is added to store January
                                    // as 1.
                                    bb.put((byte)((byte)c.get(Calendar.MONTH) + 1));
                                    bb.put((byte)c.get(Calendar.DAY_OF_MONTH));
                                    bb.put((byte)c.get(Calendar.HOUR_OF_DAY));
                                    bb.put((byte)c.get(Calendar.MINUTE));

                                }
                                else if( dbs_type_id == 10 )
                                {
                                    int microsec = c.get(Calendar.SECOND) * 1000000
                                                   + date.getNanos()/1000;
                                    in_len[ii] = 12;
                                    temp[ii]= new byte[12];
                                    ByteBuffer bb = ByteBuffer.wrap(temp[ii]);
                                    bb.order(ByteOrder.LITTLE_ENDIAN);
                                    bb.position(0);
                                    bb.putInt(microsec);
                                    bb.putShort((short)c.get(Calendar.YEAR));
                                    bb.put((byte)((byte)c.get(Calendar.MONTH) + 1));
                                    bb.put((byte)c.get(Calendar.DAY_OF_MONTH));
                                    bb.put((byte)c.get(Calendar.HOUR_OF_DAY));
                                    bb.put((byte)c.get(Calendar.MINUTE));
                                    bb.put((byte)16);
                                    bb.put((byte)0);

                                }
                                else
                                {
                                    temp[ii] = null;
                                    in_len[ii] = 0;
                                }
                            }
                            break;

                        // Byte array: type 13 writes a four-byte little-endian length then the
                        // data, where the length includes the prefix, so ten data bytes give
                        // prefix 14 and fourteen bytes in all. Type 14 passes the caller's array
                        // itself, not a copy; other types leave the entry empty.
                        case 10:
                            if( dbs_type_id == 13 )
                            {
                                in_len[ii] = ((byte[])obj).length + 4;
                                temp[ii]= new byte[in_len[ii]];
                                ByteBuffer bb = ByteBuffer.wrap(temp[ii]);
                                bb.order(ByteOrder.LITTLE_ENDIAN);
                                bb.position(0);
                                bb.putInt(in_len[ii]);
                                bb.put((byte[])obj);
                            }
                            else if( dbs_type_id == 14 )
                            {
                                in_len[ii] = ((byte[])obj).length;
                                temp[ii]= (byte[])obj;
                            }
                            
                            break;

                        // BigDecimal with trace type 15 or 16: only the unscaled value is written,
                        // and precision picks the width, 1 byte up to 2 digits, 2 up to 4, 4 up to
                        // 9, 8 up to 18, else 16. Each width holds every value of that many
                        // digits, as 99 fits a signed byte and 9999 a short.
                        case 11:
                            if( dbs_type_id == 15 || dbs_type_id == 16)
                            {
                                int precision = ((BigDecimal)obj).precision();
                                if(precision >= 1 && precision <= 2)
                                    in_len[ii] = 1;
                                else if(precision >= 3 && precision <= 4)
                                    in_len[ii] = 2;
                                else if(precision >= 5 && precision <= 9)
                                    in_len[ii] = 4;
                                else if(precision >= 10 && precision <= 18)
                                    in_len[ii] = 8;
                                else
                                    in_len[ii] = 16;
                                // The buffer is 8 bytes for up to 18 digits even when in_len is
                                // smaller; in little-endian order the low-order bytes that in_len
                                // covers come first. For 123.45 the unscaled 12345 is 39 30 00 00
                                // with in_len 4.
                                if(precision <= 18)
                                    temp[ii] = new byte[8];
                                else
                                    temp[ii] = new byte[16];
                                BigDecimal newBig = (BigDecimal)obj;
                                BigInteger big = newBig.unscaledValue();
                                // Up to 18 digits always fit a long, so longValue loses nothing
                                // here.
                                if(precision < 19)
                                {
                                    long value = big.longValue();

                                    ByteBuffer bb = ByteBuffer.wrap(temp[ii]);
                                    bb.order(ByteOrder.LITTLE_ENDIAN);
                                    bb.position(0);
                                    bb.putLong(value);
                                }
                                else
                                {
                                    // reverse to little-endian and sign-extend to 16 bytes
                                    byte[] t_temp = big.toByteArray();
                                    for(int i = 0; i < t_temp.length; ++i)
                                        temp[ii][i] = t_temp[t_temp.length - i - 1];
                                    // toByteArray is big-endian two's complement, so the top bit
                                    // of byte 0 is the sign; js is true for a non-negative value,
                                    // whose upper bytes are then filled with 00 rather than FF.
                                    boolean js = ((t_temp[0]>>7) & 1) == 0;
                                    if(js)
                                    {
                                        for(int j = t_temp.length; j < 16; ++j)
                                            temp[ii][j] = 0;
                                    }
                                    else
                                    {
                                        for(int j = t_temp.length; j < 16; ++j)
                                            temp[ii][j] = (byte)0xFF;
                                    }
                                }
                            }
                            break;

                        // An unlisted Java type id stops the method before FNC_Trace_Write_DL_V,
                        // so no entry is written, not even ones already encoded.
                        default:
                            return;

                        }
                    }
                }
            }
        // Reached only when every entry was handled; the count, the arrays and their lengths go
        // over in one call.
        fnc.FNC_Trace_Write_DL_V(val_len, temp, in_len);

    }

    public static void traceWrite(Object[] in_val)
    {
        new DbsInfo().traceWritex(in_val);
    }

    /**
     * A null array is ignored. Hybrid mode encodes entries locally; standalone mode sends the
     * whole array by Java serialization.
     */
    protected void traceWritex(Object[] in_val)
    {
        if (in_val == null)
            return;
        log.debug("enter traceWrite(): {}", in_val.length);
        if (fnc != null)
        {
            // hybrid mode
            FNC_Trace_Write_local(in_val);
        }
        else
        {
            // standalone mode
            ByteArrayOutputStream bos = new ByteArrayOutputStream();

            try
            {
                // writeObject serializes the array and every element, so each TraceObj and its
                // value must be Serializable; a failure is logged by the catch and nothing is
                // sent.
                ObjectOutputStream objOut = new ObjectOutputStream(bos);
                objOut.writeObject(in_val);
                objOut.flush();
                objOut.close();
                // Closing a ByteArrayOutputStream has no effect on its contents, so size and
                // toByteArray still return the written bytes.
                bos.close();

                // One leading byte carries the Trace_Write opcode, and the serialized bytes follow
                // from index 1.
                byte [] values_in = new byte [bos.size() + 1];
                values_in[0] = Parcel.FNC_OP.FNC_Trace_Write_OP.code();

                byte [] bytes = bos.toByteArray();
                for (int i=0; i < bytes.length; i++)
                    values_in [i+1] = bytes[i];

                new FNCcall().wrapper_FNC_function(values_in);
            }
            catch(Exception ex)
            {
                log.error("", ex);
            }
        }
    }

    /**
     * Wraps the message in one TraceObj with trace type 41 and goes through the static traceWrite,
     * which builds another instance and so looks up the mode again. Exceptions are logged, not
     * thrown.
     */
    protected void traceWritex(String message)
    {
        try {
            Object[] in_val = new Object[1];
            in_val[0] = new TraceObj(message, 41);
            traceWrite(in_val);
        } catch(Exception ex) {
            log.error("", ex);
        }
    }

    public static void traceWrite(String message)
    {
      // When an Emulator instance exists the message is dropped and nothing is traced.
      if (Emulator.instance == null)
          new DbsInfo().traceWritex(message);
    }
}
