/*
 * Writes debug output to standard error. Output is gated by Loader.debug and, on a hybrid server,
 * by the debug flag of the server that owns the calling thread, found by parsing the thread name.
 * updatedebug counts debug requests and calls Loader.setDebug when the count leaves or returns to
 * zero. toHexString builds the byte dump that printHex sends to the slf4j logger. Printing holds
 * the shared lock so output from different threads does not interleave.
 */
package com.pribedex.fnc;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Log
{

  private static final Logger log = LoggerFactory.getLogger(Log.class);
  
  static String lock = "debugprintout";
  static int debugthreadNumbers = 0;

  static void log(Object m)
  {
    if(!Loader.debug || m==null)
      return;
    synchronized (lock)
    {
      String threadName = Thread.currentThread().getName();
      // Outside a hybrid server, or when JServer.debug is set, every message is printed without
      // looking at the thread.
      if(JServer.debug || !JServer.on_hybrid)
      {
        if(m instanceof Throwable)
          ((Throwable)m).printStackTrace(System.err);
        else
          System.err.println(m);
        return;
      }
      Pattern p = Pattern.compile("^(Exec_)(\\d+)\\-(\\d+)\\_(\\d+)$");
      Pattern p2 = Pattern.compile("^(Control-)(\\d+)$");
      Matcher mat = p.matcher(threadName);   
      Matcher mat2 = p2.matcher(threadName);   
      boolean printout = false;
      // An executor thread named like Exec_3-1_7 reads group 3 and server 1, and prints only if
      // that server has debug set.
      if (mat.matches())
      {
        int threadGroupIndex = Integer.parseInt(mat.group(2));
        int threadIndex = Integer.parseInt(mat.group(3));
        if(JServer.ControlThreadArray[threadGroupIndex].Servers[threadIndex].debug)
          printout = true;
        else
          return;
      }
      else if (mat2.matches())
      {
        int threadGroupIndex = Integer.parseInt(mat2.group(2));
        int realParallel = 0;
        // only the first existing server decides
        for(int i = 0; i<JServer.Parallel; i++)
        {
          if(JServer.ControlThreadArray[threadGroupIndex].Servers[i]==null)
            continue;
          else
          {
            realParallel++;
            if(JServer.ControlThreadArray[threadGroupIndex].Servers[i].debug)
            {
              printout = true;
            }
            break;
          }
          
        }
        // A control thread with no existing servers prints; names matching neither pattern also
        // fall through to the print below.
        if(realParallel==0)
        {
          printout = true;
        }
          
        if(!printout)
          return;
      }
      if(m instanceof Throwable)
        ((Throwable)m).printStackTrace(System.err);
      else
        System.err.println(m);
        
    }
    
  }
  protected synchronized static void updatedebug(boolean status)
  {
    if(status)
      debugthreadNumbers+=1;
    else
      debugthreadNumbers-=1;
      
    // The clamp keeps an extra clear from driving the count below zero.
    if(debugthreadNumbers<0)
      debugthreadNumbers=0;
      
    try
    {
      if(debugthreadNumbers>0)
      {
        if(!Loader.debug)
          Loader.setDebug(true);
      }
      else if(debugthreadNumbers==0)
      {
        if(Loader.debug)
          Loader.setDebug(false);
      }
    }
    catch (Exception e)
    {
      log.error("",e);
    }
  }
  public static void printHex(byte b[], int length)
  {
    if (!Loader.debug)
    {
      return;
    }
    synchronized (lock)
    {
      log.debug("byte array length=" + length + " (0x" + Integer.toHexString(length) + ")" + '\n' + toHexString(b, length));
    }
  }
  public static String toHexString(byte b[],int length)
  {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < length; i++)
    {
      // Every 16 bytes the row starts with its offset as four hex digits. OR-ing 0x10000 forces a
      // leading digit that substring drops, so 16 becomes 10010 and then 0010; the byte formatting
      // below uses the same trick to get two digits.
      if (i % 16 == 0)
        sb.append(Integer.toHexString((i & 0xFFFF) | 0x10000).substring(1, 5) + " - ");
      sb.append(Integer.toHexString((b[i] & 0xFF) | 0x100).substring(1, 3) + " ");
      if (i % 16 == 15 || (i == length - 1))
      {
        // Pads a short last row to 16 columns: with 3 bytes in the row, i%16 is 2 and 13 blank
        // cells precede the ASCII part.
        for (int j = (16 - i % 16); j > 1; j--)
          sb.append("   ");
        sb.append(" - ");
        int start = (i / 16) * 16;
        int end = (length < (i + 1)) ? length : (i + 1);
        for (int j = start; j < end; j++)
          if (b[j] >= 0x20 && b[j] <= 0x7e)
            sb.append((char) b[j]);
          else
            sb.append(".");
        sb.append("\n");
      }
    }
    return sb.toString();
  }
  public static void LogException(Exception e)
  {
    log.error("",e);
  }
}
