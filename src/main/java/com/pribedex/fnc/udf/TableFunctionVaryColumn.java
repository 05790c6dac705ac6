/*
 * Declares a TableFunction subtype that only forwards its arguments to the TableFunction
 * constructor.
 */
package com.pribedex.fnc.udf;

import com.pribedex.fnc.UDFArg_t;

public class TableFunctionVaryColumn extends TableFunction {
  
  public TableFunctionVaryColumn(UDFArg_t[] args) {
    super(args);
  }
}
