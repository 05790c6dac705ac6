/*
 * Streams bytes into a Blob by turning each write variant into a setBytes call at position 1, so
 * bytes land in the order written. The stream keeps the Blob until close clears it, and any later
 * write, flush or close then fails the not-null check. SQL errors from the Blob are converted and
 * rethrown as the exception type this package uses.
 */
package com.pribedex.fnc;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LobOutputStream extends OutputStream
{
  private static final Logger log = LoggerFactory.getLogger(LobOutputStream.class);

  /**
   * Non-null while open; close sets it to null, which is how every method detects a closed stream.
   */
  private Blob blob = null;

  protected LobOutputStream(Blob blob)
  {
    log.debug("LobOutputStream constructor");
    this.blob = blob;
  }

  @Override
  public void close() throws IOException
  {
    log.debug("LobOutputStream.close");
    Validate.notNull(blob, "Try to close a Closed LobOutputStream");
    blob = null;
  }

  @Override
  public void write(byte[] b, int off, int len) throws IOException, IndexOutOfBoundsException
  {
    log.debug("LobOutputStream.write");
    Validate.notNull(blob, "Write to a Closed LobOutputStream");
    Validate.notNull(b);

    // Rejects ranges outside the array before touching the Blob, e.g. off=2 and len=5 with a
    // 6-byte array gives 7 > 6 and throws.
    if (off < 0 || len < 0 || off + len > b.length)
    {
      throw new IndexOutOfBoundsException();
    }
    else
    {
      try
      {
        // setBytes appends and only checks position 1, so successive writes follow on.
        blob.setBytes(1L, b, off, len);
      }
      catch (SQLException e)
      {
        throw TeradataSqlException.convert(e);
      }
    }
  }

  @Override
  public void write(byte[] b) throws IOException
  {
    log.debug("LobOutputStream.write");
    Validate.notNull(blob, "Write to a Closed LobOutputStream");
    Validate.notNull(b);
    try
    {
      blob.setBytes(1L, b, 0, b.length);
    }
    catch (SQLException e)
    {
      throw TeradataSqlException.convert(e);
    }
  }

  @Override
  public void write(int b) throws IOException
  {
    log.debug("LobOutputStream.write");
    Validate.notNull(blob, "Write to a Closed LobOutputStream");
    try
    {
      byte[] bytes = new byte[1];
      // Only the low eight bits of the int are kept, as OutputStream requires, so 0x1FF writes
      // 0xFF.
      bytes[0] = (byte) b;
      blob.setBytes(1L, bytes, 0, 1);
    }
    catch (SQLException e)
    {
      throw TeradataSqlException.convert(e);
    }
  }

  @Override
  public void flush() throws IOException
  {
    log.debug("LobOutputStream.flush");
    Validate.notNull(blob, "Flush a Closed LobOutputStream");
  }

}
