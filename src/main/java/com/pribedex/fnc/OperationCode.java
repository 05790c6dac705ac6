/*
 * Numbers the JServer operations and converts integers back to constants.
 */
package com.pribedex.fnc;

/** JServer operation codes */
public enum OperationCode
{
  UDF_OP_NULL(0),
  UDF_OP_INIT(1),
  UDF_OP_EXECUTE(2),
  UDF_OP_OPEN(3),
  UDF_OP_CLOSE(4),
  UDF_OP_RELEASE_JAR(5),
  UDF_OP_ABORT_THREAD(6),
  UDF_OP_INIT_HYBRID(7),
  UDF_OP_SHUTDOWN_HYBRID(8),
  UDF_OP_META(9),
  
  UDF_OP_SETDEBUG(10),
  UDF_OP_CLEARDEBUG(11),
  UDF_OP_EXECUTEDEBUG(12);
  
  final int code;

  OperationCode(int code)
  {
    this.code = code;
  }

  /**
   * Overloads the built-in valueOf(String) to look up a constant by number. It maps only the
   * values listed in the switch, 0 through 9, and throws IllegalArgumentException for any other.
   */
  public static OperationCode valueOf(int i)
  {
    switch (i)
    {
      case 0:
        return UDF_OP_NULL;
      case 1:
        return UDF_OP_INIT;
      case 2:
        return UDF_OP_EXECUTE;
      case 3:
        return UDF_OP_OPEN;
      case 4:
        return UDF_OP_CLOSE;
      case 5:
        return UDF_OP_RELEASE_JAR;
      case 6:
        return UDF_OP_ABORT_THREAD;
      case 7:
        return UDF_OP_INIT_HYBRID;
      case 8:
        return UDF_OP_SHUTDOWN_HYBRID;
      case 9:
        return UDF_OP_META;
    }
    throw new IllegalArgumentException("invalid operation code: " + String.valueOf(i));
  }
}
