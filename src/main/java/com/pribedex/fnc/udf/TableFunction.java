/*
 * Runs a table function through reflection and writes its output values from a shared argument
 * array. unpackInputParameters first reads the inNumArgs input values, then either creates fresh
 * output objects or clears the existing ones. invoke calls the static method with that array and
 * keeps it in values. writeOutputValues passes values to processreturn, which writes each output
 * from position inNumArgs on. At the first UDT-kind output, processreturn prepares an output-value
 * arena in shared memory.
 */
package com.pribedex.fnc.udf;

import com.pribedex.fnc.AccessSharedMem;
import com.pribedex.fnc.Emulator;
import com.pribedex.fnc.Parcel;
import com.pribedex.fnc.Request;
import com.pribedex.fnc.ServerThread;
import com.pribedex.fnc.TblFactory;
import com.pribedex.fnc.UDFArg_t;
import com.pribedex.fnc.UDTKind;
import com.pribedex.fnc.Validate;
import com.pribedex.fnc.data.DataType;
import com.pribedex.fnc.data.TUdt;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TableFunction extends MultipleReturns {

  private static final Logger log = LoggerFactory.getLogger(TableFunction.class);

  /**
   * Sum of estimateOutputSize over the outputs, computed in processreturn while it is 0 and then
   * reused as the buffer's initial capacity; a sum of 0 is recomputed on every call.
   */
  private int estimate;

  public TableFunction(UDFArg_t[] args) {
    super(args);
  }

  @Override
  public int getLastPosition() {
    return inNumArgs+outNumArgs;
  }

  @Override
  public int getStartPosition() {
    return 0;
  }

  @Override
  public void invoke(Method m, Object instance, Object[] in) throws InvocationTargetException, IllegalAccessException {
    this.values = in;
    m.invoke(null, in);

  }

  @Override
  public void loadSystemParameters(Request request, Object[] systemParameters, Class[] locators, ClassLoader loader) {
    // The loader is handled only when no Emulator instance exists: it goes through
    // Validate.notNull and is then set on the current thread's TblFactory entry.
    if (Emulator.instance == null) {
      Validate.notNull(loader);
      TblFactory.get(Thread.currentThread()).setLoader(loader);
    }
  }

  @Override
  public void unpackInputParameters(UDFArg_t[] args, boolean clean, Parcel input, Parcel output, Parcel inputInfo,
      Parcel outputInfo, Object[] inputAndOutput, DataType[] descriptors) throws Exception {
    in(input,inputInfo,inputAndOutput,descriptors);
    out(clean, output, inputAndOutput, descriptors);
  }

  @Override
  public Parcel writeOutputValues(DataType descriptors[]) throws SQLException,Exception {
    return processreturn(descriptors,0, values);
  }

  private void in(Parcel input, Parcel inputInfo, Object[] inputAndOutput, DataType[] descriptors) throws Exception {
    // Read the input arguments
    Parcel in = input;
    Parcel inInfo = inputInfo;
    for (int i = 0 ; i < inNumArgs ; i++) {
      // Each input info record is a 4-byte index followed by 4 skipped bytes.
      int index = inInfo.getInt();
      inInfo.in.skip(4);
      inputAndOutput[i] = descriptors[i].inputOnly(in,index);
      // After each value is read, advance with the same index moves the input parcel on to the
      // next value.
      descriptors[i].advance(in,index);
    }
  }

  private void out(boolean clean, Parcel output, Object[] inputAndOutput, DataType[] descriptors) throws Exception {
    // Start getting the output/returns
    Parcel out = output;

    final byte phase = TblFactory.get(Thread.currentThread()).getCurrentPhase();
    for (int i = inNumArgs ; i < inNumArgs+outNumArgs ; i++) {

      // With clean set, new output objects are created from the output parcel and it is advanced
      // with index 0; otherwise the objects from the previous call are cleared and reused.
      if (clean) {
        inputAndOutput[i] = descriptors[i].create(out);
        descriptors[i].advance(out,0);
      } else {

        if (descriptors[i].getTypeInfo().getUDTKind() == UDTKind.StructuredUDTKind) {
          // Structured UDT outputs refill their type information only when the current phase is
          // 22.
          if (phase == 22) {
            ((TUdt) descriptors[i]).fillTypeInfo();
          }
        }
        descriptors[i].clean(inputAndOutput[i]);
      }
    }
  }


  /**
   * Writes the output values of the inputAndOutput array, starting after the input arguments.
   */
  @Override
  public Parcel processreturn(DataType[] descriptor, int noIndicatorsAdjustment, Object[] inputAndOutput)
      throws SQLException,Exception{
    // Example: two outputs estimating 8 and 20 bytes give a capacity of 28 for this and every
    // later call.
    if (estimate == 0) {
      for (int i = inNumArgs; i < inputAndOutput.length; i++) {
        final DataType type = descriptor[i+noIndicatorsAdjustment];
        estimate += type.estimateOutputSize();
      }
    }

    ByteArrayOutputStream out = new ByteArrayOutputStream(estimate);

    Parcel parcel = new Parcel(out);
    boolean bsetup = false;
    for (int i = inNumArgs; i < inputAndOutput.length; i++) {
      // bsetup limits the shared-memory setup to one attempt per call, at the first output of UDT
      // kind, even when UdtOutValueOffset is 0 and nothing is allocated.
      if ((bsetup == false) &&
          (descriptor[i].getTypeInfo().getUDTKind() != UDTKind.NonUDTKind  ))
      {
        AccessSharedMem shm = new AccessSharedMem(ServerThread.getThreadFNCSecInt());
        int memoffset[] = new int[1];
        int memhandle[] = new int[1];
        if (shm.GetUdtOutValueOffset()!=0 ) {
          // One locator/offset pair for each element of inputAndOutput, inputs included; with 4
          // elements that is 4 * (3 + 2 * 4) = 44 bytes.
          shm.GetUDFSrvMem(4 * (3 + 2 * inputAndOutput.length), memoffset, memhandle);
          int offset = memoffset[0];
          int allocatemem = shm.GetAllocateUDFSrvMemSize(offset);
          if (offset > 0 ) {
            shm.Position(shm.Get_P_UdtOutValueOffset());
            shm.PutInt(offset);
            shm.Position(offset);
            shm.PutInt(allocatemem);     //4 byte get real available memory space
            // FirstUnused is set to the array length here.
            shm.PutInt(inputAndOutput.length);        //4 byte FirstUnused,
            shm.PutInt(offset);          //4 byte FirstFree,

            for (int j = 0; j < inputAndOutput.length; j++) {
              shm.PutInt(j);//locator
              shm.PutInt(0); //offset in heap of arena for LOB, initial is 0
            }
          }
        }
        bsetup = true;
      }
      // Each output is written with its own position i as the index.
      descriptor[i].output(parcel, inputAndOutput[i], i);
    }


    return parcel;
  }

  @Override
  protected int writeNullIndicators(Parcel parcel, DataType[] descriptors, Object[] values) throws IOException {
    // Write the null bytes.
    int offset = parcel.out.size();
    // Every output descriptor writes an indicator here, with no hasNullIndicator check.
    for (int j = inNumArgs; j < descriptors.length; j++) {
      descriptors[j].writeNullIndicator(parcel, values[j]);
    }
    return offset;
  }
}
