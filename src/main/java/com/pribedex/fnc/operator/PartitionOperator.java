package com.pribedex.fnc.operator;

import com.pribedex.fnc.runtime.RuntimeContract;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * This interface provides the methods for contract and processing partition.
 * Developers should implement this interface if the UDF is a partition-by or order-by operation
 */
public interface PartitionOperator
{
  /**
   * returns an integer which is a symbolic value that specifies how the partition rows are to be bundled 
   * and sent to the UDF(how the partition size to be set)
   */
  public abstract int contract(RuntimeContract conract, ResultSet[] result, ResultSet[] record) throws SQLException;

  /**
   * Processing the partition
   */
  public abstract void operateOnPartition(RuntimeContract conract, ResultSet[] result, ResultSet[] record)
    throws SQLException;
}
