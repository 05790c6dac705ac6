/*
 * Defines T as a Base subtype in which every overridden method throws
 * UnsupportedOperationException. This covers the argument counts and positions, invoke,
 * unpackInputParameters, writeNullIndicatorAndException and writeOutputValues, so none of them
 * reads a parcel, fills inputAndOutput or returns bytes before failing.
 */
package com.pribedex.fnc.udf;

import com.pribedex.fnc.Parcel;
import com.pribedex.fnc.TeradataSqlException;
import com.pribedex.fnc.UDFArg_t;
import com.pribedex.fnc.data.DataType;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class T extends Base{

  @Override
  public int getCountInputArguments() {
    throw new UnsupportedOperationException();
  }

  @Override
  public int getCountOutputArguments() {
    throw new UnsupportedOperationException();
  }

  @Override
  public int getLastPosition() {
    throw new UnsupportedOperationException();
  }

  @Override
  public int getParamCount() {
    throw new UnsupportedOperationException();
  }

  @Override
  public int getStartPosition() {
    throw new UnsupportedOperationException();
  }

  @Override
  public void invoke(Method m, Object instance, Object[] in) throws InvocationTargetException, IllegalAccessException {
    // The handler method is never called through this override; the exception comes before
    // m.invoke could run.
    throw new UnsupportedOperationException();
  }

  @Override
  public void unpackInputParameters(UDFArg_t[] args, boolean clean, Parcel input, Parcel output, Parcel inputInfo,
      Parcel outputInfo, Object[] inputAndOutput, DataType[] descriptors) throws IOException,TeradataSqlException{
    // The exception leaves inputAndOutput and every parcel untouched.
    throw new UnsupportedOperationException();
  }

  @Override
  public byte[] writeNullIndicatorAndException(Parcel ouput, TeradataSqlException te,
      DataType[] descriptors, Object[] inputAndOutput, int noOutputOffset) throws IOException,TeradataSqlException{
    throw new UnsupportedOperationException();
  }

  @Override
  public Parcel writeOutputValues(DataType[] descriptors) throws IOException,TeradataSqlException{
    throw new UnsupportedOperationException();
  }

  

}
