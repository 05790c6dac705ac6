/*
 * Handles a routine whose result is one value described by the last argument type. invoke stores
 * the reflective call's result in retobj. writeNullIndicatorAndException turns retobj into a null
 * or not-null byte, followed by any SQL error text. writeOutputValues serializes retobj through
 * the return descriptor; for UDT returns it first prepares an output-value arena in shared memory.
 * setDescriptor reads a UDT handle from a parcel so the descriptor can fill its type information.
 * saveOutputUDTDescriptor writes a nested UDT attribute layout into shared memory with a size pass
 * and a write pass that must agree.
 */
package com.pribedex.fnc.udf;

import com.pribedex.fnc.AccessSharedMem;
import com.pribedex.fnc.ArgType;
import com.pribedex.fnc.FNCSecInt;
import com.pribedex.fnc.JarManager;
import com.pribedex.fnc.Parcel;
import com.pribedex.fnc.Server;
import com.pribedex.fnc.ServerThread;
import com.pribedex.fnc.TeradataSqlException;
import com.pribedex.fnc.UDFArg_t;
import com.pribedex.fnc.UDFParmPassMem;
import com.pribedex.fnc.UDTKind;
import com.pribedex.fnc.UdfType;
import com.pribedex.fnc.data.DataType;
import com.pribedex.fnc.data.TArray;
import com.pribedex.fnc.data.TUdt;
import com.pribedex.fnc.data.TypeFactory;
import com.pribedex.fnc.runtime.TblOpMetaData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class SingleReturn extends Base {

  private static final Logger log = LoggerFactory.getLogger(SingleReturn.class);

  /** The data or metadata of the handler for this return type*/
  private final DataType descriptor;

  /** The result returned from UDF handler*/
  Object retobj;

  UDFParmPassMem udf;

  Server server;
  FNCSecInt fnc;

  byte[] semID;

  public TblOpMetaData TblOpData;

  SingleReturn(UDFArg_t[] argTypes, JarManager jarManager, UdfType tt,boolean bNoSqlData) {
    // The return type is the last entry of argTypes, so an empty array makes this index -1 and
    // throws ArrayIndexOutOfBoundsException.
    descriptor = TypeFactory.createDescriptor(argTypes[argTypes.length - 1], jarManager, null,tt,bNoSqlData,0);
  }

  @Override
  public void invoke(Method m, Object instance, Object[] in) throws InvocationTargetException, IllegalAccessException {
    // The result is kept for the later write steps; if the handler throws, the exception arrives
    // wrapped in InvocationTargetException and retobj keeps the previous call's value.
    retobj = m.invoke(instance, in);
  }

  /**
   * Reads the UDT handle of the return type and fills its type information.
   * A positionNumber other than -1 sets the index and memory offset of the descriptor.
   */
  public void setDescriptor(Parcel arg, int size, int positionNumber) throws IOException,
      TeradataSqlException {
        	// A size of -1 reads nothing, so the parcel position and the handle stay unchanged.
        	if( size == -1)
        		return;

    if (size > 0) {
      // Consumes size bytes ahead of the handle so the next getInt lands on the 4-byte handle.
      arg.getByteData(size);
    }

    int udtHandle = arg.getInt();
    // The saved handle and the current handle both receive the same value read here.
    descriptor.getTypeInfo().setSavedUdtHandle(udtHandle);
    descriptor.getTypeInfo().setudtHandle(udtHandle);
    

    // Just fill type information
    if (descriptor.getTypeInfo().getUDTKind() == UDTKind.StructuredUDTKind) {
      // Index and memory offset are set before fillTypeInfo runs, and only when a position was
      // given.
      if (positionNumber != -1 ) 
      {
      	((TUdt)descriptor).getTypeInfo().setIndex(positionNumber);
      	((TUdt)descriptor).SetMemoffset();
      }
      ((TUdt) descriptor).fillTypeInfo();
    }

    if (descriptor.getTypeInfo().getUDTKind() == UDTKind.ArrayKind) {
      if (positionNumber != -1 ) 
      {
    	((TArray)descriptor).getTypeInfo().setIndex(positionNumber);
        ((TArray)descriptor).SetMemoffset();
      }
      ((TArray) descriptor).fillTypeInfo();
    }
  }

  /**
   * Must match serializedOutputUDTDescriptor byte for byte: 8 for the kind and count header, 12
   * for each non-structured attribute (three ints), and a full recursive size for each nested
   * structured one. Example: three attributes, the third structured with two plain attributes,
   * gives 8 + 12 + 12 + (8 + 12 + 12) = 64 bytes.
   */
  private int getSerializedOutputUDTDescriptorSize(TUdt descriptor) {
    int offset = 0;
    offset += 8; // udt kind (4) and number of attributes (4)
    for (int j = 0; j < descriptor.numAttributes; j++) {
      if (descriptor.attrDescriptors[j].getTypeInfo().getUDTKind() != UDTKind.StructuredUDTKind) {
        offset += 12;
      } else {
        offset += getSerializedOutputUDTDescriptorSize((TUdt) descriptor.attrDescriptors[j]);
      }
    }
    return offset;
  }

  private void serializedOutputUDTDescriptor(TUdt descriptor, AccessSharedMem shm) {
    shm.PutInt(UDTKind.getInt(descriptor.getTypeInfo().getUDTKind()));
    shm.PutInt(descriptor.numAttributes);

    for (int j = 0; j < descriptor.numAttributes; j++) {
      if (descriptor.attrDescriptors[j].getTypeInfo().getUDTKind() != UDTKind.StructuredUDTKind) {
        shm.PutInt(UDTKind.getInt(descriptor.attrDescriptors[j].getTypeInfo().getUDTKind()));

        // Only BLOB and CLOB attributes carry a locator; the rest write -1, so every plain
        // attribute keeps its fixed 12-byte slot.
        if ((descriptor.attrDescriptors[j].getTypeInfo().getType() == ArgType.PclBlob)
            || ((descriptor.attrDescriptors[j].getTypeInfo().getType() == ArgType.PclClob))) {
          shm.PutInt(descriptor.attrDescriptors[j].getTypeInfo().getLocator());
        } else {
          shm.PutInt(-1);
        }
        // Only CLOB attributes carry a character set; all others write -1 here.
        if (descriptor.attrDescriptors[j].getTypeInfo().getType() == ArgType.PclClob) {
          shm.PutInt(descriptor.attrDescriptors[j].getTypeInfo().getCharSet());
        } else {
          shm.PutInt(-1);
        }
      } else {
        // A nested structured attribute is written inline as its own kind, count and attributes.
        serializedOutputUDTDescriptor((TUdt) descriptor.attrDescriptors[j], shm);
      }
    }

  }

  /**
   * Expects a TUdt, so any other DataType fails the cast. Allocates exactly the computed size,
   * stores the allocation offset in the result UDT LOB locator slot, then writes the layout
   * starting at that offset.
   */
  public void saveOutputUDTDescriptor(DataType arg) {
    TUdt descriptor = (TUdt) arg;
    int memoffset[] = new int[1];
    int memhandle[] = new int[1];
    int x = 0;
    int descriptorSize = getSerializedOutputUDTDescriptorSize(descriptor);
    AccessSharedMem shm = new AccessSharedMem(ServerThread.getThreadFNCSecInt());
    memoffset[0] = 0;
    memhandle[0] = 0;
    shm.GetUDFSrvMem(descriptorSize, memoffset, memhandle);

    shm.Position(shm.Get_P_resultUDTLOBLocator());
    shm.PutInt(memoffset[0]);
    shm.Position(memoffset[0]);
    serializedOutputUDTDescriptor(descriptor, shm);
  }

  public DataType getDescriptor() {
    return descriptor;
  }

  @Override
  public byte[] writeNullIndicatorAndException(Parcel ouput, TeradataSqlException te,
      DataType[] descriptors, Object[] inputAndOutput, int noOutputOffset) throws IOException,
      TeradataSqlException{
    // retobj may have been set to null by writeOutputValues for an aggregate phase, which then
    // reports a null result here.
    if (retobj == null)
      ouput.out.write(DataType.NULL_RESULT);
    else
      ouput.out.write(DataType.NOT_NULL_RESULT);
    // The returned bytes are the whole output buffer, including anything written to it before this
    // call.
    return checkException(ouput,te);
  }

  @Override
  public Parcel writeOutputValues(DataType[] descriptors) throws SQLException,Exception {
	  
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    Parcel tmp = new Parcel(out);

    UDFArg_t arg = descriptor.getTypeInfo();
    // Shared-memory setup happens only for UDT return kinds; plain types go straight to
    // descriptor.returns.
    if (arg.getUDTKind() != UDTKind.NonUDTKind) {
      AccessSharedMem shm = new AccessSharedMem(ServerThread.getThreadFNCSecInt());

      int memoffset[] = new int[1];
      int memhandle[] = new int[1];
      if (shm.GetUdtOutValueOffset() == 0) {
        // For an aggregate UDF in any phase other than 4, the result is set to null before returns
        // is called, whether or not an output-value offset exists.
        if ((shm.GetUdfType() == UdfType.MgcTTUDFAggr) && (shm.GetUdfPhase() != 4))
          retobj = null;
      } else if ((shm.GetUdfType() == UdfType.MgcTTUDFAggr) && (shm.GetUdfPhase() != 4)) {
        retobj = null;
      } else {

        // Three header ints (available size, FirstUnused, FirstFree) plus a locator/offset pair
        // for each descriptor and one more for the return; with 2 descriptors that is 4 * (3 + 2 *
        // 3) = 36 bytes.
        shm.GetUDFSrvMem(4 * (3 + 2 * (descriptors.length + 1)), memoffset, memhandle);

        int offset = memoffset[0]; // output value offset
        int allocatemem = shm.GetAllocateUDFSrvMemSize(offset);
        // When no positive offset is obtained, no header is written, but the value is still passed
        // to returns below.
        if (offset > 0) {

          shm.Position(shm.Get_P_UdtOutValueOffset());
          shm.PutInt(offset);

          shm.Position(offset);
          shm.PutInt(allocatemem); // 4 byte get real available memory space
          shm.PutInt(1); // 4 byte FirstUnused,
          shm.PutInt(offset); // 4 byte FirstFree,

          // Writes descriptors.length + 1 pairs, with locators 0 upward and every heap offset
          // starting at 0.
          for (int i = 0; i < descriptors.length + 1; i++) {
            shm.PutInt(i); // locator
            shm.PutInt(0); // offset in heap of arena for LOB, initial is 0
          }
        }

      }

    }

    // The value goes into a fresh parcel at the descriptor's index, separate from the request
    // parcels.
    descriptor.returns(tmp, retobj, arg.getIndex());

    return tmp;
  }



  private byte[] checkException(Parcel ouput, TeradataSqlException te) throws IOException,TeradataSqlException {
    if (te != null) {
    	log.debug("SQLState,ErrMsg.{},{}",te.getSQLState(),te.ErrMsg);
      // The SQLState is written by putStr with arguments 1 and 5, then padded by 8 minus putStr's
      // return value; a return of 5 adds three padding bytes.
      ouput.padding(8 - ouput.putStr(te.getSQLState(), 1, 5));
      ouput.putErrStr(te.ErrMsg);
    }

    return (ouput.out.toByteArray());
  }

  public void setupapplication(byte buffer[]) {
    // Keeps a reference to the caller's array, not a copy.
    semID = buffer;
  }
}
