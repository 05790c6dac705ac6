package com.pribedex.datamove;

import java.sql.SQLException;

/**
 * A WriteBuffer is the export row data buffer.
 */
public interface WriteBuffer
{
  /**
   * Returns a string containing the metadata to the caller.
   * 
   * @return a string containing the export metadata
   */
  public String metadata() throws SQLException;
  
  /**
   * Sends the row to the export writer.
   * 
   * @param rowBuf
   *          the row data
   * @param rowLen
   *          the length of the row data
   * @throws SQLException
   */
  public void insertRowBuf(byte rowBuf[], int rowLen) throws SQLException;
  
  /**
   * Sends the row to the export writer.
   * 
   * @param rowBuf
   *          the row data
   * @param rowLen
   *          the length of the row data
   * @throws SQLException
   */
  public void insertRow(byte rowBuf[], short rowLen) throws SQLException;
}
