/*
 * Parses the table operator's metadata from the parameter buffer's aux data area and turns it into
 * the parameters for the reflective contract or execute call. readTblOpMetadata drives
 * readTblOpMetadataImp, a state machine that walks tagged, 8-byte-aligned clauses and may collect
 * each payload from several parts. Completed payloads go to handlers that fill the shared
 * InputInfoData, ContractCtx, tblopClass and tblopClassPath. setupRequest, setupParamClass and
 * setupParams then read that state, so they need the metadata to have been read first.
 */
package com.pribedex.fnc.runtime;

import com.pribedex.fnc.Abort;
import com.pribedex.fnc.ArgType;
import com.pribedex.fnc.Cache;
import com.pribedex.fnc.FNCSecInt;
import com.pribedex.fnc.OperationCode;
import com.pribedex.fnc.Request;
import com.pribedex.fnc.SemaphoreError;
import com.pribedex.fnc.ServerThread;
import com.pribedex.fnc.TeradataSqlException;
import com.pribedex.fnc.UDFArg_t;
import com.pribedex.fnc.UDFParmPassMem;
import com.pribedex.fnc.UdfType;
import com.pribedex.fnc.data.DataType;
import com.pribedex.fnc.data.TArray;
import com.pribedex.fnc.data.TPeriod;
import com.pribedex.fnc.data.TUdt;
import com.pribedex.fnc.operator.BufferOperator;
import com.pribedex.fnc.operator.DualBufferOperator;
import com.pribedex.fnc.operator.InputResultSet;
import com.pribedex.fnc.operator.OutputResultSet;
import com.pribedex.fnc.operator.RawResultSet;
import com.pribedex.fnc.operator.ReadRecord;
import com.pribedex.fnc.operator.TableOperator;
import com.pribedex.fnc.operator.WriteRecord;
import com.pribedex.fnc.value.Value;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads the table operator metadata passed in the aux data area and
 * sets up the parameters for the operator calls.
 */
public class TblOpMetaData {

  /**
   * Error code sent through FNCSecInt, parsed as an integer, when reading the metadata fails.
   */
  private static final String SQL_CODE2 = "7810";
  /**
   * Caps the passes of the parsing loop. Each part read, clause dispatch and tag read uses one
   * pass, so a long metadata area stops being read silently after 100 passes.
   */
  private final int MAX_ITERATION_NUM = 100;
  private final int EOMMark = 255;

  /**
   * Clause tags are ASCII letters. Read with buf.get() they are non-negative signed bytes, so they
   * compare equal to these ints.
   */
  private final int CustomClause = (byte) 'U';
  private final int ContractDef = (byte) 'C';
  private final int FunctionInfo = (byte) 'F';
  private final int StreamCount = (byte) 'S';
  private final int JavaClasses = (byte) 'J';
  private final int inHashBy = (byte) 'h';
  private final int inOrderBy = (byte) 'o';
  private final int inColDef = (byte) 'a';
  private final int outColDef = (byte) 'A';
  private final int formatInDef = (byte) 'r';
  private final int formatOutDef = (byte) 'R';
  private final int auxDataOffset = (byte) 'X';
  private final int dimension = (byte) 'd';
  private final int asname = (byte) 'n';
  private final int udtmeta = (byte) 'u';
  private final int outudtmeta = (byte) 'M';


  /**
   * Value of lastType meaning no clause is in progress and the next byte is a tag. It is not a
   * letter, so it never matches a clause tag.
   */
  public static final int NewClause = 32;



  /**
   * Stream index taken from the header of the last stream-indexed clause. It selects which
   * streamsMeta entry the clause handlers fill.
   */
  private int currentStream; // Current stream being processed


  public String tblopClass;
  public String tblopClassPath;
  public FNCSecInt fnc;
  public InputInfo InputInfoData;
  public byte[] ContractCtx;

  private StreamFormat[][] format;

  public  TblOpMetaData() {
    InputInfoData = new InputInfo();
  }

  /**
   * Returns {RuntimeContract, input result sets, output result sets}. For a contract call each
   * input stream with column definitions gets a row-less InputResultSet, and the output gets one
   * OutputResultSet. For other calls slots 1 and 2 stay null.
   */
  public Object[] setupParams(UdfType udfType, Object tblop, FNCSecInt fnc) {
    int count = InputInfoData.getIncount();
    Object[] params = new Object[3];

    if (udfType == UdfType.MgcTTUDFTblContract) {
      // A single stream pair, indexed [0][0] for input and [0][1] for output, both sharing one
      // metadata map.
      format = new StreamFormat[1][2];
      Map metadata = new HashMap<>();

      if (TableOperator.class.isInstance(tblop) || DualBufferOperator.class.isInstance(tblop)) {
        // operator is either Java Dual Buffer operator or Java Table operator
        metadata.put(StreamFormat.FormatAttribute.RECFMT, 1);
        format[0][0] = new StreamFormat(0, InputInfo.StreamDir.StreamIn, metadata);
        format[0][1] = new StreamFormat(0, InputInfo.StreamDir.StreamOut, metadata);
      }
      else if (BufferOperator.class.isInstance(tblop)) {
        // operator is Java Buffer operator
        metadata.put(StreamFormat.FormatAttribute.RECFMT, 2);
        format[0][0] = new StreamFormat(0, InputInfo.StreamDir.StreamIn, metadata);
        format[0][1] = new StreamFormat(0, InputInfo.StreamDir.StreamOut, metadata);
      }
    }

    // Built for every call type. For a non-contract call, format is whatever an earlier contract
    // setup left, or null.
    params[0] = new RuntimeContract(tblop, fnc, InputInfoData, ContractCtx, format);
    // Input and output result sets for the contract call
    if (udfType == UdfType.MgcTTUDFTblContract) {
      InputResultSet[] inrs;
      inrs = null;
      // Zero input streams leave slot 1 null rather than an empty array.
      if (count > 0) {

        inrs = new InputResultSet[count];

        for (int i = 0; i < count; i++) {
          // A stream without column definitions gets a null entry, because
          // getContractInputResultSet returns null for a null Meta.
          inrs[i] = getContractInputResultSet(InputInfoData.streamsMeta[i].inColDef, i);
        }
      }

      params[1] = inrs;

      OutputResultSet[] outrs;
      outrs = null;

      if (InputInfoData.outColDef != null) {
        outrs = new OutputResultSet[1];
        outrs[0] = getContractOutputResultSet(InputInfoData.outColDef);
      }

      params[2] = outrs;
    }
    return params;
  }

  /**
   * Gives the parameter types used to look up the operator's method, in step with setupParams. For
   * execute they are chosen from stream 0's record format: INDICFMT1 maps to ResultSet arrays and
   * INDICBUFFMT1 to RawResultSet arrays. Any other format or call type leaves the three entries
   * null.
   */
  public Class[] setupParamClass(Request request) {
    Class[] param = new Class[3];

    if (request.udftype == UdfType.MgcTTUDFTblContract) {
      param[0] = RuntimeContract.class;
      param[1] = ResultSet[].class;
      param[2] = ResultSet[].class;
    }
    else if (request.udftype == UdfType.MgcTTUDFTblOp) {
      // Reads the format parsed from the metadata for input stream 0, so streamsMeta must hold at
      // least one stream.
      StreamFormat.StreamFmt fmt = (StreamFormat.StreamFmt) InputInfoData.streamsMeta[0].getFormat().get(StreamFormat.FormatAttribute.RECFMT);

      if (fmt == StreamFormat.StreamFmt.INDICFMT1) {
        param[0] = RuntimeContract.class;
        param[1] = ResultSet[].class;
        param[2] = ResultSet[].class;
      }
      else if (fmt == StreamFormat.StreamFmt.INDICBUFFMT1) {
        param[0] = RuntimeContract.class;
        param[1] = RawResultSet[].class;
        param[2] = RawResultSet[].class;
      }
    }

    return param;
  }


  /**
   * Fills the request from the parsed JavaClasses clause and the parameter buffer. The method name
   * depends on the call type, and only a contract call packs the Java stack into the cache.
   */
  public Request setupRequest(Request request, UDFParmPassMem pMem, Cache cache) throws IOException {

    request.classname = tblopClass;
    request.classpath = tblopClassPath;
     
    // Get Java Library Path
    byte[] javaLibraryPath = pMem.getJavaLibraryPath();
     
    // Decoded with the platform's default charset.
    request.javaLibraryPath = new String(javaLibraryPath); 

    request.dbid = pMem.getEVLOpnFrame_dbid();     
    if (request.udftype == UdfType.MgcTTUDFTblOp) {
      request.methodname = "execute";
    } else if (request.udftype == UdfType.MgcTTUDFTblContract) {
      pMem.packJavaStatck(request, cache);
      request.methodname = "contract";
    }

    request.threadsafe = pMem.getEVLOpnFrameOp_threadsafe();

    return request;
  }

  /**
   * Parses the JavaClasses payload. Four leading bytes are skipped, then comes a zero-terminated
   * class name, any zero padding, and a zero-terminated class path. For example, 4 bytes then
   * "Op\0\0\0/lib\0" yield class "Op" and path "/lib".
   */
  private void classdata( byte[] data) {

    int index=0;
    int start;

    // Scratch buffer for one string at a time. The loops read data until a zero byte, so each
    // field needs its terminator inside data.
    byte[] classdata = new byte[ data.length + 2 ];

    start = 4;
    
    
    while( data[index+start] != (byte) 0){
      classdata[index]=data[index+start];
      index++;
    }

    tblopClass=new String( classdata, 0, index );
    
    // skip the zero bytes between class name and class path
    while( data[index+start] == (byte) 0)
      index++;
    
    // After the name and the skipped zeros, start + index is the first byte of the class path.
    start = start + index;
    index =0;
    
    while( data[index+start] != (byte) 0){
      classdata[index]=data[index+start];
      index++;
    }
    
    tblopClassPath=new String( classdata, 0, index );
  }




  final int COLUMNSIZE = 1052;
  final int UNIONOFFSET = 1044;

  /**
   * Reads count column definitions from mbuf, starting at offset, into meta.
   */
  private void metain(ByteBuffer mbuf, int offset, int count, Meta meta) {

    int typeint;
    byte[] name = null;
    byte[] typename = null;
    int len1;
    String nameStr;
    int nullable = 0;

    mbuf.position(offset);

    // Each column record is read at fixed offsets: a 4-byte type, a 513-byte field, a second
    // 513-byte field, one skipped byte, a flags byte, 4-byte nullable, size and type modifier
    // values, 4 skipped bytes and 8 collation bytes, for 1056 bytes per column.
    for (int i = 0; i < count; i++) {

      mbuf.position(offset);
      typeint = mbuf.getInt();
      offset = offset + 4;
      
      typename=new byte[513];
      mbuf.get(typename);

      // Scans back to the last non-zero byte so that trailing padding is dropped. len1 ends on
      // that byte's index, hence the len1 + 1 below.
      len1 = typename.length;
      while (len1 > 0) {
        len1--;
        if (typename[len1] != 0)
          break;
      }

      try {
        // meta.names takes the first 513-byte field decoded as UTF-8, while the second field,
        // decoded with the default charset, goes to TblOpcreate.
        meta.names[i] = new String(typename, 0, len1 + 1, "UTF-8");

      } catch (UnsupportedEncodingException exp ) {
        exp.printStackTrace();
      }

      offset = offset + 513;

      mbuf.position(offset);
      name=new byte[513];
      mbuf.get(name);

      // Take the string up to the last non-zero byte
      len1 = name.length;
      while (len1 > 0) {
        len1--;
        if (name[len1] != 0)
          break;
      }

      nameStr = new String(name, 0, len1 + 1);

      offset = offset + 513;
      offset = offset + 1;


      mbuf.position(offset);
      // The flags byte is signed, and only its low 8 bits reach TblOpcreate through the byte cast.
      int njflags = mbuf.get();

      offset = offset + 1;
      
      mbuf.position(offset);
      nullable=mbuf.getInt();

      offset = offset + 4;

      // Read sequentially: the position already follows the nullable value, matching offset.
      int size = mbuf.getInt();
      offset = offset + 4;

      int typemod4 = mbuf.getInt();
      offset = offset + 4;


      // Skips 4 bytes that are not read.
      offset = offset + 4;
      mbuf.position(offset);
      byte[] collationsequence =new byte[8];
      mbuf.get(collationsequence);
      offset = offset + 8;

      UDFArg_t typemeta = UDFArg_t.TblOpcreate((byte) typeint, nameStr, (byte) njflags, typemod4, nullable,
          size, collationsequence, i );
      meta.types[i] = typemeta;
    }
  }

  /**
   * Stores the column definitions in data: clause 0 for input stream i,
   * otherwise for the output.
   */
  private void setColDef(int i, byte[] data, int clause) {
    // Layout: a 4-byte total size, a 4-byte column count, then count fixed-size column records
    // starting at byte 8, all little-endian.
    int offset=0;

    // Wrapping the data as bytebuffer
    ByteBuffer buffer = ByteBuffer.wrap(data);

    // setting the byte order as little endian
    buffer.order(ByteOrder.LITTLE_ENDIAN);

    // getting the first 4 bytes as int value and assigning it as totalsize
    int totalsize = buffer.getInt(offset);
    offset = offset+4;

    int count = buffer.getInt(4);

    // Creating new meta object
    Meta metalist = new Meta(count);
    offset = offset + 4;

    metain(buffer,offset, count,metalist);

    // For input part
    if (clause == 0) {
      InputInfoData.streamsMeta[i].setColDefMeta(count, metalist);
    }
    // Output
    else {
      // Only the Meta built by metain is kept; the fresh Meta here is replaced on the next line.
      InputInfoData.outColDef = new Meta(count);
      InputInfoData.outColDef = metalist;
      // Only period, array and UDT columns get a DataType wrapper; entries for other column types
      // stay null.
      DataType[] datatypes = new DataType[count];

      for (int j = 0; j < count; j++) {
        metalist.types[j].setOutput(false);

        if (metalist.types[j].getType() == ArgType.PclPeriod) {
          datatypes[j] = new TPeriod(metalist.types[j]);
        }
        else if (metalist.types[j].getType() == ArgType.PclArray) {
          datatypes[j] =
              new TArray(UdfType.MgcTTUDFTblOp, metalist.types[j], 0);
        }
        else if (metalist.types[j].getType() == ArgType.PclUdt) {
          datatypes[j] =
              new TUdt(null, null, false, UdfType.MgcTTUDFTblOp, metalist.types[j], 0);

        }
      }
      InputInfoData.outdatatypes = datatypes;
    }
  }


  /**
   * Byte stride of one UDTBaseInfo entry in a UDT metadata payload.
   */
  public final int UDTBASEINFOSIZE = 2200;

  /**
   * Parses a UDT metadata payload: a 4-byte little-endian entry count, then entries at 4 + 2200 *
   * j. The entries go to input stream i, or to the output when isout is set. Array columns then
   * get their element descriptors.
   */
  private void setUDTMeta(int i, byte[] data, boolean isout) throws SQLException {
    int offset=0;


    // Wrapping the data as bytebuffer
    ByteBuffer buffer = ByteBuffer.wrap(data);

    // setting the byte order as little endian
    buffer.order(ByteOrder.LITTLE_ENDIAN);

    // getting the first 4 bytes as the number of UDT entries
    int count = buffer.getInt(offset);

    offset = offset+4;
    buffer.position(offset);

    UDTBaseInfo[] udtMeta = new UDTBaseInfo[count];

    for (int j = 0; j < count; j++) {
      // Entry j starts at a computed offset, so with count 2 the entries begin at bytes 4 and
      // 2204.
      udtMeta[j] = new UDTBaseInfo(buffer, UDTBASEINFOSIZE*j+offset);
    }

    if (!isout) {
      InputInfoData.streamsMeta[i].setUDTMetadata(count, udtMeta);

      for (int j = 0; j < count; j++) {
        // Indexes datatypes by UDT entry number, so the column arrays must hold at least count
        // entries.
        if ((InputInfoData.streamsMeta[i].datatypes[j] != null) &&
            (InputInfoData.streamsMeta[i].datatypes[j].getTypeInfo().getType() == ArgType.PclArray)) {
          InputInfoData.streamsMeta[i].udtbaseinfo[j].setArrayElementDescriptor(InputInfoData.streamsMeta[i].datatypes[j],count);
        }
      }
    }
    else {

      InputInfoData.setOutUDTMetadata(count, udtMeta);

      for (int j = 0; j < count; j++) {
        if ((InputInfoData.getOutputDataTypes()[j] != null) &&(InputInfoData.getOutputDataTypes()[j].getTypeInfo().getType() == ArgType.PclArray)){
          InputInfoData.outColDef.types[j].getUdtBaseInfo()
          .setArrayElementDescriptor(InputInfoData.getOutputDataTypes()[j], count);
        }
      }
    }
  }


  /**
   * Copies the UDT, period and array transform flags from each specified input format, and from
   * the output format, onto every column of that stream. Formats that are empty are left alone. A
   * flag missing from the map comes back from Map.get as null and is copied as null.
   */
  void handleTransformsOff() {
    SingleInputStreamMeta[] inputDefs = InputInfoData.getStreamsMeta();

    for (int inputID =0; inputID<InputInfoData.getIncount(); ++inputID) {
      // if input format is specified
      if (inputDefs[inputID].isEmptyFormat() == false) {
        Map inputFormat = inputDefs[inputID].getFormat();
        // get values
        Boolean udtTransofrmsOff =
            (Boolean) inputFormat.get(StreamFormat.FormatAttribute.UDTXFORMS);


        Boolean pdtTransformsOff =
            (Boolean) inputFormat.get(StreamFormat.FormatAttribute.PDTXFORMS);

        Boolean arrayTransFormsOff =
            (Boolean) inputFormat.get(StreamFormat.FormatAttribute.ARRAYXFORMS);
        // traverse column definitions and modify them, according to the values
        Meta inputMetadata = inputDefs[inputID].getColDefMeta();
        int numcol = inputMetadata.types.length;
        for (int j=0; j<numcol; j++) {
          UDFArg_t metadata = inputMetadata.types[j];
          metadata.setUdtTransformsOff(udtTransofrmsOff);
          metadata.setPdtTransformsOff(pdtTransformsOff);
          metadata.setArrayTransformsOff(arrayTransFormsOff);
        }
      }
    }
    // if output format was specified
    if (InputInfoData.isOutputFormatEmpty() == false) {
      Map outputFormat = InputInfoData.getOutputFormat();
      // get values
      Boolean udtTransofrmsOff =
          (Boolean) outputFormat.get(StreamFormat.FormatAttribute.UDTXFORMS);
      Boolean pdtTransformsOff =
          (Boolean) outputFormat.get(StreamFormat.FormatAttribute.PDTXFORMS);

      Boolean arrayTransFormsOff =
          (Boolean) outputFormat.get(StreamFormat.FormatAttribute.ARRAYXFORMS);
      // traverse column definitions and modify them, according to the values
      Meta outputMetadata = InputInfoData.getOutColMeta();
      for (int j=0; j<outputMetadata.types.length; j++) {
        UDFArg_t metadata = outputMetadata.types[j];
        metadata.setUdtTransformsOff(udtTransofrmsOff);
        metadata.setPdtTransformsOff(pdtTransformsOff);
        metadata.setArrayTransformsOff(arrayTransFormsOff);
      }
    }
  }


  // No rows are read here; always returns false.
  public boolean readRow(Value[] row) throws Abort, SemaphoreError,
      IOException {
    return false;
  }

  // Reopening is not supported here; always returns false.
  public boolean reOpen() throws Abort, SemaphoreError, IOException {
    return false;
  }


  /**
   * Builds the row-less input result set handed to the contract call. next and first go through
   * readRow and reOpen, which return false, so the operator sees no rows. Semaphore and I/O errors
   * also map to false.
   */
  public InputResultSet getContractInputResultSet(Meta meta, int streamno) {

    if (meta == null) {
      return null;
    }

    return new InputResultSet(streamno, meta.types, new ReadRecord() {

      @Override
      public boolean next(Value[] row, int limit, Value[] dummy)
          throws SQLException {
        try {
          return readRow(row);

        } catch (SemaphoreError e) {
          return false;

        } catch (IOException e) {
          return false;
        }
      }

      // The raw-row and block reads report no rows.
      @Override
      public boolean next(Value[] row, int rowArrayLength, 
          byte[] rawRow, int rawRowLen, int[] results)
              throws SQLException {
        //Do nothing
        return false;
      }

      @Override
      public boolean nextBlock(Value[] row, int rowArrayLength, 
          byte[] rawRows, int rawRowLen, int[] results)
              throws SQLException {
        //Do nothing
        return false;
      }

      @Override
      public boolean first(int blocksize) throws SQLException {
        try {
          return reOpen();
        } catch (SemaphoreError e) {
          return false;

        } catch (IOException e) {
          return false;
        }
      }
    }, meta.names);
  }

  /**
   * Output result set for the contract call; rows inserted into it are discarded.
   */
  public OutputResultSet getContractOutputResultSet(Meta meta) {

    if (meta == null) {
      return null;
    }

    return new OutputResultSet(meta.types, new WriteRecord() {

      @Override
      public void insertRow(Value[] row) throws TeradataSqlException {
        // Do nothing
      }

      @Override
      public void insertRow(byte[] rawRow, int rawRowLen, int numRows)
          throws TeradataSqlException {
        // Do nothing
      }


    }, meta.names);
  }


  /**
   * Parsing state kept in fields so that a clause's payload can be collected over several loop
   * passes. length is the declared payload size, partoffset is where the next part goes, and
   * pending is the number of bytes still expected.
   */
  private int length = 0;
  private int partlen = 0;
  private int partoffset = 0;
  private int pending = 0;
  /**
   * Payload buffer for every clause except ContractDef, which collects into ContractCtx.
   */
  private byte[] datablock;

  /**
   * Tag of the clause being collected, or NewClause between clauses.
   */
  public int lastType = NewClause;

  /**
   * Stays -1 unless an auxDataOffset clause is seen; readTblOpMetadata uses that to reject an
   * execute call.
   */
  private int newAuxDataoffset = -1;

  /**
   * Each pass aligns offset to 8 and peeks 4 bytes, stopping at an all-0xFF marker. While a clause
   * is pending, one part is read and the loop continues. Once nothing is pending, the collected
   * payload is dispatched and lastType returns to NewClause. In the NewClause state the pass reads
   * a one-byte tag and its header. An unknown tag ends parsing on the next pass.
   */
  public void readTblOpMetadataImp(UDFParmPassMem pMem) throws SQLException {
    boolean done = false;
    int allignval;
    int iterationCnter = 0;
    int offset;
    int tempOffset = 0;
    
    // Get auxdata offset 
    offset = pMem.getAuxDataOffset();

    ByteBuffer buf = pMem.Buffer;

    allignval = 8;
    
    byte[] byteArr = new byte[4];
    byte[] checkArr = {-1,-1,-1,-1}; 

    while (!done && iterationCnter < MAX_ITERATION_NUM) {
      ++iterationCnter;

      int tempRem = 0;

      // Rounds up to a multiple of 8; for example offset 13 gives tempRem 3 and offset 16.
      if (offset%allignval != 0) {
        tempRem = allignval-(offset%allignval);
        offset += tempRem;

      }

           
      buf.position(offset);
      buf.get(byteArr);
      
      //checking for the End of Meta Data Marker (0XFFFFFFFF).

      if (Arrays.equals(byteArr, checkArr)) {
        return;

      }

      // Collect the next part of a clause that is still pending
      switch (lastType) {
        case inHashBy:
        case inOrderBy:
        case formatInDef:
        case formatOutDef:
        case outColDef:
        case inColDef:
        case JavaClasses:
        case CustomClause:
        case ContractDef:
        case FunctionInfo:
        case outudtmeta:
        case udtmeta:

          // A part is a 4-byte length followed by that many bytes, appended at partoffset. A
          // header length of 10 sent as parts of 6 and 4 takes two passes, leaving pending at 0.
          if (pending > 0) {

            if (offset%allignval != 0)  {
              tempRem = allignval-(offset%allignval);
              offset += tempRem;
            }

            buf.position(offset);
            offset += 4;

            partlen = buf.getInt();

            buf.position(offset);

            // the contract context is collected into its own buffer
            if (lastType == ContractDef) {
              // A part larger than the space left in the buffer makes get throw
              // IndexOutOfBoundsException.
              buf.get(ContractCtx, partoffset, partlen);
            } else {
              buf.get(datablock, partoffset, partlen);
            }

            offset += partlen;
            partoffset += partlen;
            pending -= partlen;

            continue;
          }
          // Nothing pending, so the clause is complete and falls through to dispatch below.
          break;
      }

      switch (lastType) {
        case ContractDef:
          lastType = NewClause;
          break;
        case FunctionInfo:

          lastType = NewClause;
          InputInfoData.setFunctionInfo(datablock);
          break;
        case JavaClasses:
          lastType = NewClause;
          classdata(datablock);
          break;
        case outColDef:
        case inColDef:
          // Clause 0 stores input column definitions for currentStream; 1 stores the output ones.
          int clause = lastType == inColDef ? 0 : 1;
          lastType = NewClause;
          setColDef(currentStream, datablock, clause);
          break;
        case formatInDef:
        case formatOutDef:
          // Input formats attach to the current stream, while the output format is kept once on
          // InputInfoData.
          InputInfo.StreamDir dir = lastType == formatInDef ? InputInfo.StreamDir.StreamIn : InputInfo.StreamDir.StreamOut; lastType = NewClause;
          if (dir == InputInfo.StreamDir.StreamIn) {
            InputInfoData.streamsMeta[currentStream].inputFormat = new StreamFormat(currentStream, dir, datablock);
          } else {
            InputInfoData.outputFormat = new StreamFormat(currentStream, dir, datablock);
          }
          break;
        case inHashBy:
          lastType = NewClause;
          InputInfoData.streamsMeta[currentStream].setHashBy(datablock);
          break;
        case inOrderBy:
          lastType = NewClause;
          InputInfoData.streamsMeta[currentStream].setOrderBy(datablock);
          break;
        case CustomClause:
          lastType = NewClause;
          try {
            InputInfoData.setCustom(datablock);
          } catch (IOException e) {
            e.printStackTrace();
          }
          break;
        case outudtmeta:
        case udtmeta:
          boolean isout;

          if (lastType == udtmeta) {
            isout = false;
            setUDTMeta(currentStream, datablock, isout);
          }
          else if (lastType == outudtmeta) {
            isout = true;
            setUDTMeta(currentStream, datablock, isout);
          }
          lastType = NewClause;
          break;


        case NewClause:
         
          // Tags sit on 8-byte boundaries, so the offset is aligned before the tag byte is read.
          if (offset%allignval != 0) {
            tempRem = allignval-(offset%allignval);
            offset += tempRem;

          }

          buf.position(offset);
          lastType=buf.get();
          offset += 1;
            
          switch (lastType) {
            case inColDef:
            case formatInDef:
            case inHashBy:
            case inOrderBy:
            case outudtmeta:
            case udtmeta:
            case outColDef:
            // Stream-indexed clauses carry a 4-byte stream index and a 4-byte payload length. The
            // stream index needs streamsMeta, so a StreamCount clause must come before them.
            case formatOutDef: {
              buf.position(offset);
              offset += 4;

              currentStream = buf.getInt();

              buf.position(offset);
              offset += 4;

              length = buf.getInt();
              datablock = new byte[length];

              // A zero length leaves pending at 0, so the next pass dispatches an empty payload
              // without reading any part.
              pending = length;
              partoffset = 0;
              break;
            }
            case ContractDef:
              buf.position(offset);
              offset += 4;
              length = buf.getInt();
              ContractCtx = new byte[length];

              pending = length;
              partoffset = 0;
              break;
            case FunctionInfo:
            case JavaClasses:
            case CustomClause:
              buf.position(offset);
              offset += 4;
              length = buf.getInt();
              datablock = new byte[length];

              pending = length;
              partoffset = 0;
              break;
            case StreamCount:
              buf.position(offset);
              offset += 4;

              int incount = buf.getInt();

              buf.position(offset);
              offset += 4;

              int outcount = buf.getInt();

              // Reads a one-byte flag but advances offset by 2 before aligning.
              buf.position(offset);
              offset += 2;

              short zeroInputTblOp = (short) buf.get();
              if (offset%allignval != 0) {
                tempRem = allignval-(offset%allignval);
                offset += tempRem;
              }

              InputInfoData.setIncount(incount);
              InputInfoData.setOutcount(outcount);
              InputInfoData.setisZeroInputTblOp(zeroInputTblOp);

              // Replaces any stream metadata collected before this clause.
              InputInfoData.streamsMeta = new SingleInputStreamMeta[incount];
              for (int i = 0; i < incount; i++) {
                InputInfoData.streamsMeta[i] = new SingleInputStreamMeta();

              }


              lastType = NewClause;
              break;
            case auxDataOffset:
              buf.position(offset);
              // The 8-byte value is narrowed to int, then written back to the parameter buffer by
              // readTblOpMetadata.
              newAuxDataoffset = (int) buf.getLong(); 
              lastType = NewClause;

              if (offset%allignval != 0) {
                tempRem = allignval-(offset%allignval);
                offset += tempRem;

              }
             
              offset += 8;
              break;
            case dimension:
              buf.position(offset);
              offset += 4;

              currentStream = buf.getInt();

              buf.position(offset);
              offset += 4;
              length = buf.getInt();

              buf.position(offset);

              // skip the clause payload
              offset += length;

              // The flag is the first 2 bytes of the payload; offset has already moved past the
              // whole payload. Only the value 1 marks the stream as a dimension.
              short dimflag = buf.getShort();

              if (offset%allignval != 0) {
                tempRem = allignval-(offset%allignval);
                offset += tempRem;

              }
              if (dimflag == 1) {
                InputInfoData.streamsMeta[currentStream].setisDimension(true);
              }
              else {
                InputInfoData.streamsMeta[currentStream].setisDimension(false);
              }
              lastType = NewClause;
              break;
            case asname:
              buf.position(offset);
              offset += 4;
              currentStream = buf.getInt();

              buf.position(offset);
              offset += 4;
              length = buf.getInt();

              buf.position(offset);

              // The payload starts with a 2-byte size n, and n - 1 bytes are read after 3 bytes.
              // For n = 5, 4 bytes are read from payload offset 3.
              byte[] temp = new byte[buf.getShort()-1];

              tempOffset = offset;
              // skip the 2-byte name length and one more byte
              offset += 2;
              offset += 1;

              buf.position(offset);
              buf.get(temp);
              String bname = new String(temp);
              String bnamestr = "";

              // Drops zero characters, keeping the rest of the name in order.
              for (int i = 0; i < bname.length(); i++) {
                if (bname.charAt(i) != (char) 0) {
                  bnamestr += bname.substring(i, i+1);
                }
              }

              // Moves to the end of the payload by its declared length, whatever the name
              // occupied.
              offset = tempOffset + length;
              buf.position(offset);

              if (offset%allignval != 0) {
                tempRem = allignval-(offset%allignval);
                offset += tempRem;

              }
              InputInfoData.streamsMeta[currentStream].setAsName(bnamestr);
              lastType = NewClause;
              break;
            default:
              break;
          }
          break;

        default:
          // Reached only after an unknown tag was read: parsing stops and the state is reset.
          lastType = NewClause;
          return;

        } // Check lastType ends
      } // While loop ends
  }

  /**
   * Parses the metadata, applies the transform flags for execute-type operators only, and writes
   * the new aux data offset back to the parameter buffer. An execute call without an auxDataOffset
   * clause is rejected. Any failure is reported through the thread's FNCSecInt with SQL_CODE2 and
   * then rethrown.
   */
  public void  readTblOpMetadata(UDFParmPassMem pMem, OperationCode opCode) throws Exception {
    try {
      readTblOpMetadataImp(pMem);

      if (pMem.getEVLOpnFrameOp_udftype() == UdfType.MgcTTUDFTblOp) {
        handleTransformsOff();
      }

      if ((opCode == OperationCode.UDF_OP_EXECUTE) && (newAuxDataoffset < 0)) {
        throw new Exception("Invalid AuxDataOffset in TblOpMetaData");
      }
      // For calls other than execute this may write -1 when no auxDataOffset clause was seen.
      pMem.putAuxDataOffset(newAuxDataoffset);
    }  catch (Exception e) {
      FNCSecInt fncSecInt = ServerThread.getThreadFNCSecInt();
      fncSecInt.FNC_TblOpErrorCodeSnd_t(Integer.parseInt(SQL_CODE2), "TblOpMetaData", e.getMessage());
      throw e;
    }
  }
}
