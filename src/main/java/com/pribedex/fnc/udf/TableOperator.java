/*
 * Unpacks parameters for a routine whose last argument is the return value. It reports length - 1
 * inputs, parameters and last position, and a single output; all other behavior comes from
 * ResultSetReturn.
 */
package com.pribedex.fnc.udf;

import com.pribedex.fnc.JarManager;
import com.pribedex.fnc.Parcel;
import com.pribedex.fnc.UDFArg_t;
import com.pribedex.fnc.UDFParmPassMem;
import com.pribedex.fnc.UdfType;
import com.pribedex.fnc.data.DataType;
import com.pribedex.fnc.runtime.TblOpMetaData;

public class TableOperator extends ResultSetReturn {

  private static final int RETURN = 1;

  private int length;

  public  TblOpMetaData  data;

  public TableOperator(UDFArg_t[] args,UDFParmPassMem udf, JarManager jarManager,UdfType tt,boolean bNoSQLData) {
    super(args, udf, jarManager,tt);
    // length counts every argument including the return slot, so 4 arguments give 3 inputs.
    this.length = args.length;
  }

  @Override
  public int getCountInputArguments() {
    return length - 1;
  }

  @Override
  public int getCountOutputArguments() {
    return RETURN;
  }

  @Override
  public int getLastPosition() {
    return length - 1;
  }

  @Override
  public int getParamCount() {
    return length - 1;
  }


  @Override
  public int getStartPosition() {
    return 0;
  }

  @Override
  public void unpackInputParameters(UDFArg_t[] args, boolean clean, Parcel input, Parcel output, Parcel inputInfo,
      Parcel outputInfo, Object[] inputAndOutput, DataType[] descriptors) throws Exception{

    // The last argument is the return value and is not read here
    for (int j = 0; j < args.length - 1; j++) {

      // Each input reads a 4-byte index from inputInfo and skips the next 4 before taking its
      // value from input.
      int index = inputInfo.getInt();
      inputInfo.in.skip(4);
      inputAndOutput[j] = descriptors[j].input(input,index);
    }
  }

}
