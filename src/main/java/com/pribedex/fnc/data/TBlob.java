/*
 * Maps one SQL BLOB parameter between the engine's parcel stream and java.sql.Blob values. Input
 * methods read a LOB locator from the parcel. For UDT kinds they instead resolve it through a UDT
 * handle, either from a shared-memory entry table or from per-kind engine calls. The locator is
 * wrapped in the package's Blob or, in data-access mode, turned into a JDBC Blob. Output methods
 * copy the caller's Blob locator onto the parameter's locator and may rebind it to the UDT handle.
 * The locator kept in kindc and the handle kept in the type info are set during input and read
 * during output, so input must run first.
 */
package com.pribedex.fnc.data;

import com.pribedex.fnc.AccessSharedMem;
import com.pribedex.fnc.FNCSecInt;
import com.pribedex.fnc.FNCcall;
import com.pribedex.fnc.JServer;
import com.pribedex.fnc.JarManager;
import com.pribedex.fnc.JdbcDbs;
import com.pribedex.fnc.LobFactory;
import com.pribedex.fnc.Parcel;
import com.pribedex.fnc.ServerThread;
import com.pribedex.fnc.TeradataSqlException;
import com.pribedex.fnc.UDFArg_t;
import com.pribedex.fnc.UDFParmPassMem;
import com.pribedex.fnc.UDTKind;
import com.pribedex.fnc.UdfType;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Blob;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Element type is java.sql.Blob; the constructor sets up a one-element Blob array used as the
 * container for OUT and INOUT values.
 */
public class TBlob extends Base<Blob> {

  private static final long serialVersionUID = 1L;
  private static final Logger log = LoggerFactory.getLogger(TBlob.class);
  /**
   * Transient final fields come back null after default deserialization, and readObject restores
   * only fnc.
   */
  private final transient JarManager loader;
  private final transient JdbcDbs jdbcdbsobj;
  /**
   * Only consulted to detect aggregate UDF phases in which no input locator exists.
   */
  private final UdfType udftype;
  /**
   * Chooses between the JDBC locator path and the plain locator-wrapper path in every read and
   * write method.
   */
  private final boolean dataaccess;

  public TBlob(final JarManager loader, final JdbcDbs jdbcdbsobj, final UdfType udftype, final boolean dataaccess,
      final UDFArg_t typeInfo) {
    super(typeInfo, TBlob.class);
    this.loader = loader;
    this.jdbcdbsobj = jdbcdbsobj;
    this.udftype = udftype;
    this.dataaccess = dataaccess;
    // Single slot matches output and inputOutput, which only ever touch element 0.
    this.arrayClass = Blob[].class;
    this.cache = Array.newInstance(Blob.class, 1);
    // Null is the default, consistent with isNullable returning true.
    DEFAULT_VALUE = null;
  }

  private void writeObject(final ObjectOutputStream out) throws IOException {
    out.defaultWriteObject();
  }

  private void readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException {
    in.defaultReadObject();
    // On hybrid the engine context is taken from the deserializing thread; otherwise fnc is null
    // and every method falls back to fresh FNCcall objects.
    this.fnc = JServer.on_hybrid ? ServerThread.getThreadFNCSecInt() : null;
  }

  @Override
  public void clean(final Object o) {
    final Blob b = ((Blob[]) o)[0];
    try {
      // The method is looked up by reflection on the Blob type; any failure in lookup or
      // invocation is swallowed.
      Blob.class.getDeclaredMethod("clean").invoke(b);
    } catch (final Exception e) {
      // cleanup is best effort
    }
  }

  @Override
  public String dump(final Object o) {
    throw new UnsupportedOperationException();
  }

  @Override
  public Class<?> getJavaClass() {
    // K1, K2 and anytype parameters get array or Object forms, K4 is always Object[], and any
    // other kind is rejected.
    switch (kindc.getKind()) {
      case K0:
        if (kindc.isAnytypeParam())
          return Object.class;
        else
          return Blob.class;
      case K1:
      case K2:
        if (kindc.isAnytypeParam())
          return Object[].class;
        else
          return Blob[].class;
      case K4:
        return Object[].class;
      default:
        throw new IllegalArgumentException("invalid kind: " + kindc.getKind());
    }
  }

  /**
   * Receives the one-element array built by inputOutput; a null element leaves the engine-side
   * locator untouched and only padz is written, so the parcel advances the same amount either way.
   */
  @Override
  public void output(final Parcel parcel, final Object o, final int rowNo) throws IOException, TeradataSqlException, SQLException {
    final Blob[] b = (Blob[]) o;
    if (b[0] == null) {
      log.debug("skip null. getSize= {}", kindc.getSize());
      parcel.out.write(padz);
    } else {
      if (dataaccess) {
        putJdbcBlob(b[0]);
      } else {
        put(b[0]);
      }
      parcel.out.write(padz);
    }
  }

  @Override
  public void returns(final Parcel parcel, final Object o, final int rowNo) throws IOException, TeradataSqlException, SQLException {
    final Blob b = (Blob) o;
    if (b == null) {
      log.debug("skip null. getSize= {}", kindc.getSize());
      parcel.out.write(padz);
    } else {
      if (dataaccess) {
        putJdbcBlob(b);
      } else {
        put(b);
      }
      parcel.out.write(padz);
    }
  }

  @Override
  public Blob inputOnly(final Parcel parcel, final int rowNo) throws IOException {
    if (dataaccess) {
      Blob b = null;
      // In data-access mode a value is built only off hybrid; on hybrid rowNo 0 yields null.
      if (rowNo == 0 && !JServer.on_hybrid) {
        b = getJdbcBlob(parcel);
      } else if (rowNo == -1 && kindc.getUDTKind() != UDTKind.NonUDTKind) {
        // The handle is stored both as current and as saved, since later reads may overwrite the
        // current one.
        final int locator = parcel.getInt();
        getTypeInfo().setudtHandle(locator);
        getTypeInfo().setSavedUdtHandle(locator);
      } else if (rowNo == -1 && kindc.getUDTKind() == UDTKind.NonUDTKind) {
        kindc.setLocator(parcel.getInt());
      }
      return b;
    } else {
      Blob b = null;
      if (rowNo == 0) {
        b = get(parcel);
      } else if (rowNo == -1 && kindc.getUDTKind() != UDTKind.NonUDTKind) {
        final int locator = parcel.getInt();
        getTypeInfo().setudtHandle(locator);
        getTypeInfo().setSavedUdtHandle(locator);
      } else if (rowNo == -1 && kindc.getUDTKind() == UDTKind.NonUDTKind) {
        kindc.setLocator(parcel.getInt());
      }
      return b;
    }
  }

  @Override
  public Object inputOutput(final Parcel parcel, final int rowNo) throws IOException, TeradataSqlException {
    if (dataaccess) {
      final Blob[] output = new Blob[1];
      output[0] = null;
      if (rowNo == 0 && !JServer.on_hybrid) {// read input params
        output[0] = getJdbcBlob(parcel);
      } else if (rowNo == -1 && kindc.getUDTKind() != UDTKind.NonUDTKind) {
        // handle InputOutput for NULL case
        getTypeInfo().setIsNull();
        // setIsNull above makes getLocatorUsingUDTHandle skip fetching input and return only the
        // result LOB locator.
        getLocatorForNullInoutput(parcel);
      } else if (rowNo == -1 && kindc.getUDTKind() == UDTKind.NonUDTKind) {
        kindc.setLocator(parcel.getInt());
      }
      return output;
    } else {
      final Blob[] output = new Blob[1];
      output[0] = null;
      if (rowNo == 0) {// read input params
        output[0] = get(parcel);
      } else if (rowNo == -1 && kindc.getUDTKind() != UDTKind.NonUDTKind) {
        // handle InputOutput for NULL case
        getTypeInfo().setIsNull();
        getLocatorForNullInoutput(parcel);
      } else if (rowNo == -1 && kindc.getUDTKind() == UDTKind.NonUDTKind) {
        kindc.setLocator(parcel.getInt());
      }
      return output;
    }
  }

  /**
   * Reads exactly one int from the parcel in either branch, then skips the rest of the data area
   * so the parcel ends at the next parameter.
   */
  public void getLocatorForNullInoutput(final Parcel parcel) throws IOException, TeradataSqlException {
    int locator = 0, udtPntr = -1;
    // Check if user function is using UDTHandle
    final AccessSharedMem memMgr = new AccessSharedMem(fnc);
    final int offset = memMgr.GetUdtValueOffset();
    // A positive offset means the engine published UDT values in shared memory, so the handle is
    // read here and the locator is looked up there; otherwise getLocatorUsingUDTHandle reads the
    // handle itself.
    if (offset > 0) {// using UDTHandle
      udtPntr = parcel.getInt(); // UDT Handle Passed from Engine
      getTypeInfo().setudtHandle(udtPntr);
      locator = getLocatorFromMMF(memMgr, true);
    } else {
      locator = getLocatorUsingUDTHandle(parcel, true);
    }
    kindc.setLocator(locator);
    // read past remainder
    parcel.in.skip(kindc.getDataSize() - 4);
  }

  /**
   * Resolves the locator like get, then asks the engine for an 80-byte locator from which
   * jdbcdbsobj builds a JDBC Blob; output-only parameters return null after skipping.
   */
  private Blob getJdbcBlob(final Parcel parcel) throws IOException {
    int locator = 0, udtPntr = 0;
    if (kindc.getUDTKind() != UDTKind.NonUDTKind) {
      final AccessSharedMem memMgr = new AccessSharedMem(fnc);
      final int offset = memMgr.GetUdtValueOffset();
      if (offset > 0) { // using UDT handle
        udtPntr = parcel.getInt(); // UDT Handle passed from Engine
        getTypeInfo().setudtHandle(udtPntr);
        locator = getLocatorFromMMF(memMgr, true);
      } else {
        locator = getLocatorUsingUDTHandle(parcel, true);
      }
      kindc.setLocator(locator);
    } else { // Read Blob Locator from the Parcel
      locator = parcel.getInt();
      kindc.setLocator(locator);
    }

    if (kindc.isOutputOnly()) { // read past remainder
      // dataSize minus the 4 locator bytes already consumed keeps the parcel aligned with the next
      // parameter.
      parcel.in.skip(kindc.getDataSize() - 4);
      return null;
    }
    // now let's put bytes in Blob object
    final byte[] getLobLocatorBufferReq = new byte[93];
    final byte[] getLobLocatorBuffer = new byte[80];
    getLobLocatorBufferReq[0] = Parcel.FNC_OP.FNC_JavaClientLocReq_OP.code();

    // Bytes 1 to 4 hold the locator low byte first; locator 0x01020304 gives bytes 04 03 02 01.
    for (int i = 0; i < 4; ++i) { // locator
      getLobLocatorBufferReq[4 - i] = (byte) (0xFF & (locator >> (24 - i * 8)));
    }

    // Bytes 5 to 12 take the first 8 bytes of the evl representation, which must therefore be at
    // least 8 long.
    final byte[] evlOID = kindc.getEvlRepr();
    for (int i = 0; i < 8; ++i) {
      getLobLocatorBufferReq[5 + i] = evlOID[i];
    }

    final FNCcall fnc_call = new FNCcall();
    fnc_call.wrapper_FNC_function(getLobLocatorBufferReq);

    // After the call, bytes 13 to 92 of the same request array are copied out as the 80-byte
    // locator.
    for (int i = 0; i < 80; ++i) {
      getLobLocatorBuffer[i] = getLobLocatorBufferReq[13 + i];
    }

    final Blob blob = jdbcdbsobj.getJdbcBlob(loader, getLobLocatorBuffer);
    // read past remainder
    parcel.in.skip(kindc.getDataSize() - 4);
    return blob;
  }

  /**
   * Returns the LOB locator bound to a UDT handle, or -1 when no kind matches or an aggregate is
   * in phase 3, 4 or 5; that early return happens before the handle is read from the parcel.
   */
  private int getLocatorUsingUDTHandle(final Parcel parcel, final boolean input) throws IOException {
    int locator = -1;
    int udtPntr = 0;
    final int[] locOfAlloc = new int[1];
    // No locator for input in aggregate UDF phases 3, 4 and 5
    if (input && udftype == UdfType.MgcTTUDFAggr && fnc != null) {
      final UDFParmPassMem udf = fnc.getUdf();
      if (udf.getPhase() == 4 || udf.getPhase() == 3 || udf.getPhase() == 5)
        return -1;
    }
    if (input) {
      // get UDTHandle from Parcel if input, then get LOB Locator using this UDTHandle.
      udtPntr = parcel.getInt();
      getTypeInfo().setudtHandle(udtPntr);
    } else {// OUTPUT: use same as input param UDTHandle to get mapped to result LOB locator
      // Output reuses the handle stored during input, so output must follow an input read for the
      // same parameter; parcel may be null here.
      udtPntr = getTypeInfo().getudtHandle();
    }
    // Each kind uses virtual engine calls through fnc when present, else FNCcall. JSON, Dataset
    // and Distinct return the locator via locOfAlloc[0]; Geometry and XML return it directly.
    switch (kindc.getUDTKind()) {
      case JSONKind:
      case BSONKind:
      case UBJSONKind:
        if (fnc != null) {
          if (getTypeInfo().isInputOnly()) {
            fnc.FNC_GetJSONInputLob_V(udtPntr, locOfAlloc);
          } else if (getTypeInfo().isOutputOnly()) {
            fnc.FNC_GetJSONResultLob_V(udtPntr, locOfAlloc);
          } else { // INOUT input params value and result mapping with same UDT Handle
            // INOUT fetches input and then result on the same handle; the result call runs last,
            // so its locator is the one returned.
            fnc.FNC_GetJSONInputLob_V(udtPntr, locOfAlloc);
            fnc.FNC_GetJSONResultLob_V(udtPntr, locOfAlloc);
          }
          locator = locOfAlloc[0];
        } else {
          FNCcall fncobj = null;
          if (getTypeInfo().isInputOnly()) {
            fncobj = new FNCcall();
            fncobj.FNC_GetJSONInputLob(udtPntr, locOfAlloc);
          } else if (getTypeInfo().isOutputOnly()) {
            fncobj = new FNCcall();
            fncobj.FNC_GetJSONResultLob(udtPntr, locOfAlloc);
          } else { // INOUT input params value and result mapping with same UDT Handle
            // In the FNCcall path the input fetch is skipped for output calls and for INOUT values
            // marked null by getLocatorForNullInoutput.
            if (input && !getTypeInfo().isNull()) { // read input first, if available
              fncobj = new FNCcall();
              fncobj.FNC_GetJSONInputLob(udtPntr, locOfAlloc);
            }
            fncobj = new FNCcall();
            fncobj.FNC_GetJSONResultLob(udtPntr, locOfAlloc);
          }
          locator = locOfAlloc[0];
        }
        break;
      case ST_GeometryKind:
        // Reset because the Geometry calls return the locator directly and locOfAlloc only
        // receives a side value.
        locOfAlloc[0] = 0;
        if (fnc != null) {
          if (getTypeInfo().isInputOnly()) {
            locator = fnc.FNC_GeomGetWKBBlob_V(udtPntr, locOfAlloc);
          } else if (getTypeInfo().isOutputOnly()) {
            locator = fnc.FNC_GeomGetResultWKBBlob_V(udtPntr);
          } else { // INOUT input params value and result mapping with same UDT Handle
            fnc.FNC_GeomGetWKBBlob_V(udtPntr, locOfAlloc);
            locator = fnc.FNC_GeomGetResultWKBBlob_V(udtPntr);
          }
        } else {
          FNCcall fncobj = null;
          if (getTypeInfo().isInputOnly()) {
            fncobj = new FNCcall();
            locator = fncobj.FNC_GeomGetWKBBlob(udtPntr, locOfAlloc);
          } else if (getTypeInfo().isOutputOnly()) {
            fncobj = new FNCcall();
            locator = fncobj.FNC_GeomGetResultWKBBlob(udtPntr);
          } else { // INOUT input params value and result mapping with same UDT Handle
            if (input && !getTypeInfo().isNull()) { // read input first first, if available
              fncobj = new FNCcall();
              fncobj.FNC_GeomGetWKBBlob(udtPntr, locOfAlloc);
            }
            fncobj = new FNCcall();
            locator = fncobj.FNC_GeomGetResultWKBBlob(udtPntr);
          }
        }
        break;
      case XMLKind:
        if (fnc != null) {
          if (getTypeInfo().isInputOnly()) {
            locator = fnc.FNC_GetXMLBlob_V(udtPntr);
          } else if (getTypeInfo().isOutputOnly()) {
            locator = fnc.FNC_GetXMLResultBlob_V(udtPntr);
          } else { // INOUT input params value and result mapping with same UDT Handle
            fnc.FNC_GetXMLBlob_V(udtPntr);
            locator = fnc.FNC_GetXMLResultBlob_V(udtPntr);
          }
        } else {
          FNCcall fncobj = null;
          if (getTypeInfo().isInputOnly()) {
            fncobj = new FNCcall();
            locator = fncobj.FNC_GetXMLBlob(udtPntr);
          } else if (getTypeInfo().isOutputOnly()) {
            fncobj = new FNCcall();
            locator = fncobj.FNC_GetXMLResultBlob(udtPntr);
          } else { // INOUT input params value and result mapping with same UDT Handle
            if (input && !getTypeInfo().isNull()) { // read input first first if available
              fncobj = new FNCcall();
              fncobj.FNC_GetXMLBlob(udtPntr);
            }
            fncobj = new FNCcall();
            locator = fncobj.FNC_GetXMLResultBlob(udtPntr);
          }
        }
        break;
      case DatasetAvroKind:
        if (fnc != null) {
          if (getTypeInfo().isInputOnly()) {
            fnc.FNC_GetDatasetInputLob_V(udtPntr, locOfAlloc);
          } else if (getTypeInfo().isOutputOnly()) {
            fnc.FNC_GetDatasetResultLob_V(udtPntr, locOfAlloc);
          } else { // INOUT input params value and result mapping with same UDT Handle
            fnc.FNC_GetDatasetInputLob_V(udtPntr, locOfAlloc);
            fnc.FNC_GetDatasetResultLob_V(udtPntr, locOfAlloc);
          }
          locator = locOfAlloc[0];
        } else {
          FNCcall fncobj = null;
          if (getTypeInfo().isInputOnly()) {
            fncobj = new FNCcall();
            fncobj.FNC_GetDatasetInputLob(udtPntr, locOfAlloc);
          } else if (getTypeInfo().isOutputOnly()) {
            fncobj = new FNCcall();
            fncobj.FNC_GetDatasetResultLob(udtPntr, locOfAlloc);
          } else { // INOUT input params value and result mapping with same UDT Handle
            if (input && !getTypeInfo().isNull()) { // read input first if available
              fncobj = new FNCcall();
              fncobj.FNC_GetDatasetInputLob(udtPntr, locOfAlloc);
            }
            fncobj = new FNCcall();
            fncobj.FNC_GetDatasetResultLob(udtPntr, locOfAlloc);
          }
          locator = locOfAlloc[0];
        }
        break;
      case DistinctUDTKind:
        if (fnc != null) {
          if (getTypeInfo().isInputOnly()) {
            fnc.FNC_GetDistinctInputLob_V(udtPntr, locOfAlloc);
          } else if (getTypeInfo().isOutputOnly()) {
            fnc.FNC_GetDistinctResultLob_V(udtPntr, locOfAlloc);
          } else { // INOUT input params value and result mapping with same UDT Handle
            fnc.FNC_GetDistinctInputLob_V(udtPntr, locOfAlloc);
            fnc.FNC_GetDistinctResultLob_V(udtPntr, locOfAlloc);
          }
        } else {
          FNCcall fncobj = null;
          if (getTypeInfo().isInputOnly()) {
            fncobj = new FNCcall();
            fncobj.FNC_GetDistinctInputLob_V(udtPntr, locOfAlloc);
          } else if (getTypeInfo().isOutputOnly()) {
            fncobj = new FNCcall();
            fncobj.FNC_GetDistinctResultLob_V(udtPntr, locOfAlloc);
          } else { // INOUT input params value and result mapping with same UDT Handle
            if (input && !getTypeInfo().isNull()) { // read input first if available
              fncobj = new FNCcall();
              fncobj.FNC_GetDistinctInputLob_V(udtPntr, locOfAlloc);
            }
            fncobj = new FNCcall();
            fncobj.FNC_GetDistinctResultLob_V(udtPntr, locOfAlloc);
          }
        }
        locator = locOfAlloc[0];
        break;
      default:
        break;
    }
    return locator;
  }

  /**
   * Shared memory at offset holds three ints (skip, entry count, skip), then count pairs of
   * argument index and entry offset. With pairs (0,200),(1,300) and argument index 1, the scan
   * stops at 300. If none matches, the last pair read is used, or 0 when the count is 0.
   */
  private int getLocatorFromMMF(final AccessSharedMem memMgr, final boolean input) {
    int locator = 0, offset = 0, entryOffset = 0;
    int argIndex = 0;
    // No locator for input in aggregate UDF phases 3, 4 and 5
    if (input && udftype == UdfType.MgcTTUDFAggr && fnc != null) {
      final UDFParmPassMem udf = fnc.getUdf();
      if (udf.getPhase() == 4 || udf.getPhase() == 3 || udf.getPhase() == 5)
        return -1;
    }
    // Retrieve current UDT data related info from shared memory
    offset = memMgr.GetUdtValueOffset();
    argIndex = getTypeInfo().getIndex();
    // 1. Move to the UDT value area
    memMgr.Position(offset);
    // 2. Skip first header value
    memMgr.GetInt();
    // 3. Read number of UDT data
    final int numEntry = memMgr.GetInt();
    // 4. Skip next header value
    memMgr.GetInt();

    for (int i = 0; i < numEntry; i++) {
      // 5. Read entry index
      final int entryId = memMgr.GetInt();
      // 6. Read entry value offset
      entryOffset = memMgr.GetInt();
      if (entryId == argIndex) {
        break;
      }
    }
    // The size int is read and then the position reset, so udtBuf starts with that size field
    // itself.
    memMgr.Position(entryOffset);

    // 7. Read UDT data size
    final int udtSize = memMgr.GetInt();
    memMgr.Position(entryOffset);
    // 8. Read UDT data
    final byte[] udtBuf = memMgr.GetBytes(udtSize);

    // Inside the entry the fourth int is the locator; any parse failure yields -1, which callers
    // treat as null.
    try {
      final Parcel parcel = new Parcel(new ByteArrayInputStream(udtBuf, 0, udtBuf.length));
      // skip three header values
      parcel.getInt();
      parcel.getInt();
      parcel.getInt();
      // Get Locator
      locator = parcel.getInt();
    } catch (final Exception e) {
      return -1;
    }
    return locator;
  }

  @Override
  public Blob get(final Parcel parcel) throws IOException {
    int locator = -1, offset = 0, udtHandle = 0;

    if (kindc.getUDTKind() != UDTKind.NonUDTKind) {
      final AccessSharedMem memMgr = new AccessSharedMem(fnc);
      offset = memMgr.GetUdtValueOffset();

      if (offset > 0) { // using UDT handle
        // 1. Read UDT handle
        udtHandle = parcel.getInt();
        getTypeInfo().setudtHandle(udtHandle);
        locator = getLocatorFromMMF(memMgr, true);
      } else { // udt with getLOB
        locator = getLocatorUsingUDTHandle(parcel, true);
      }
      if (locator == -1) {// Handling NULL
        return null;
      }
    } else {
      locator = parcel.getInt();
    }
    kindc.setLocator(locator);
    log.debug("getBlob.Locator=: {}", locator);
    // Wraps the locator in the package's Blob through a provider from LobFactory; no LOB bytes are
    // read here.
    final Blob blob = new com.pribedex.fnc.Blob(LobFactory.getProvider(locator));
    // read past remainder
    parcel.in.skip(kindc.getDataSize() - 4);
    return blob;
  }

  @Override
  protected boolean isNullable() {
    return true;
  }

  /**
   * oldLocator is the parameter's own locator; newLocator comes from the caller's Blob, which must
   * be the package's Blob or the cast throws ClassCastException.
   */
  private void put(final Blob blob) throws IOException, SQLException {
    int oldLocator = -1, udtHandle = 0, udtOffset = 0, newLocator = -1;
    if (kindc.getUDTKind() != UDTKind.NonUDTKind) {
      final AccessSharedMem memMgr = new AccessSharedMem(fnc);
      // Check if user function is using UDTHandle
      udtOffset = memMgr.GetUdtValueOffset();
      if (udtOffset > 0) { // using UDTHandle
        oldLocator = getLocatorFromMMF(memMgr, false);
      } else { // Use UDT handle
        // Passing input false makes the UDT path reuse the stored handle and never touch the null
        // parcel.
        oldLocator = getLocatorUsingUDTHandle(null, false);
      }
    } else {
      oldLocator = kindc.getLocator();
    }
    newLocator = ((com.pribedex.fnc.Blob) blob).getLocatorRef();
    // Skip copy if locators are equal and the blob is modified or output only
    log.debug("putBlob.oldLocator=:  {} ,newLocator= {}", oldLocator, newLocator);
    // Copy happens when locators differ, or when they match but the blob is unmodified and the
    // parameter is not output-only. Old 5, new 9 copies; old 5, new 5 unmodified INOUT copies; old
    // 5, new 5 modified skips.
    if ((oldLocator != newLocator) || (!((com.pribedex.fnc.Blob) blob).userModified() && !kindc.isOutputOnly())) {
      if (JServer.on_hybrid) {
        if (fnc != null) {
          fnc.FNC_LobCopy_V(oldLocator, newLocator);
        }
      } else {
        // Request layout: opcode, old locator in bytes 1 to 4, new locator in bytes 5 to 8, each
        // low byte first.
        final byte[] lobCopyReqBuf = new byte[9];
        lobCopyReqBuf[0] = Parcel.FNC_OP.FNC_LobCopy_OP.code();
        for (int i = 0; i < 4; ++i) {
          lobCopyReqBuf[4 - i] = (byte) (0xFF & (oldLocator >> (24 - i * 8)));
        }
        for (int i = 0; i < 4; ++i) {
          lobCopyReqBuf[8 - i] = (byte) (0xFF & (newLocator >> (24 - i * 8)));
        }
        log.debug("putClob.oldLocator=: {},newLocator={}", oldLocator, newLocator);
        final FNCcall fnc_call = new FNCcall();
        fnc_call.wrapper_FNC_function(lobCopyReqBuf);
      }
    }
    // Associate Blob Locator to UDT Handle for Result Param
    if (udtOffset == 0) { // using UDT Handle
      if (JServer.on_hybrid) {
        if (fnc != null) {
          if (kindc.getUDTKind() == UDTKind.XMLKind) {
            udtHandle = getTypeInfo().getudtHandle();
            fnc.FNC_SetXMLBlob_V(udtHandle, oldLocator);
          } else if (kindc.getUDTKind() == UDTKind.ST_GeometryKind) {
            udtHandle = getTypeInfo().getudtHandle();
            fnc.FNC_GeomSetWKBBlob_V(udtHandle, oldLocator, 0);
          } else if (kindc.getUDTKind() == UDTKind.DatasetAvroKind) {
            udtHandle = getTypeInfo().getudtHandle();
            fnc.FNC_SetDatasetLob_V(udtHandle, oldLocator);
          }
        }
      } else {
        if (kindc.getUDTKind() == UDTKind.XMLKind) {
          udtHandle = getTypeInfo().getudtHandle();
          final FNCcall fnc_call = new FNCcall();
          fnc_call.FNC_SetXMLBlob(udtHandle, oldLocator);
        } else if (kindc.getUDTKind() == UDTKind.ST_GeometryKind) {
          udtHandle = getTypeInfo().getudtHandle();
          final FNCcall fnc_call = new FNCcall();
          fnc_call.FNC_GeomSetWKBBlob(udtHandle, oldLocator, 0);
        } else if (kindc.getUDTKind() == UDTKind.DatasetAvroKind) {
          udtHandle = getTypeInfo().getudtHandle();
          final FNCcall fnc_call = new FNCcall();
          fnc_call.FNC_SetDatasetLob(udtHandle, oldLocator);
        }
      }
    }
  }

  @SuppressWarnings({"unused"})
  private void putJdbcBlob(final Blob blob) throws TeradataSqlException {
    try {
      final byte[] blobLoc = null;
      // load the JDBC driver class
      final Class<?> rawClass = loader.loadJdbcClass("com.pribedex.jdbc.TeraDriver", "terajdbc4.jar");
      final Method meth = rawClass.getDeclaredMethod("getBlobLocator", Parcel.JdbcGetBlobLocatorParams);
      final byte[] destBlobLocator = (byte[]) meth.invoke(null, blob);
      final int locator = kindc.getLocator();
      final byte[] putLocatorBuffer = new byte[57];

      putLocatorBuffer[0] = Parcel.FNC_OP.FNC_JavaClientLobCopy_OP.code();// set operation
      // The parameter's locator recorded during input goes into bytes 1 to 4, low byte first.
      for (int i = 0; i < 4; ++i) { // set locator
        putLocatorBuffer[4 - i] = (byte) (0xFF & (locator >> (24 - i * 8)));
      }
      // copy 52 bytes of the destination locator
      for (int i = 0; i < 52; ++i) {
        // skip first 8 bytes
        putLocatorBuffer[5 + i] = destBlobLocator[8 + i];
      }
      final FNCcall fnc_call = new FNCcall();
      fnc_call.wrapper_FNC_function(putLocatorBuffer);
    } catch (final ClassNotFoundException e) {
      throw new TeradataSqlException("cast", e.getMessage());
    } catch (final NoSuchMethodException e) {
      throw new TeradataSqlException("cast", e.getMessage());
    } catch (final IllegalAccessException e) {
      throw new TeradataSqlException("cast", e.getMessage());
    } catch (final InvocationTargetException e) {
      throw new TeradataSqlException("cast", e.getMessage());
    }
  }

  /**
   * Copies using only the locator stored in kindc, with no UDT handle lookup or rebinding
   * afterwards.
   */
  private void put4StructedUDT(final Blob blob) throws IOException, SQLException {
    int oldLocator = -1;

    oldLocator = kindc.getLocator();
    final int newLocator = ((com.pribedex.fnc.Blob) blob).getLocatorRef();
    log.debug("putBlob.oldLocator=:  {} ,newLocator= {}", oldLocator, newLocator);
    // A non-positive new locator ends the call with no copy.
    if (newLocator <= 0) {
      return;
    }
    if (oldLocator != newLocator) {
      if (JServer.on_hybrid) {
        // Uses the current thread's engine context rather than fnc.
        final FNCSecInt fncsecInst = ServerThread.getThreadFNCSecInt();
        if (fncsecInst != null) {
          fncsecInst.FNC_LobCopy_V(oldLocator, newLocator);
        }
      } else {
        final byte[] lobCopyReqBuf = new byte[9];
        lobCopyReqBuf[0] = Parcel.FNC_OP.FNC_LobCopy_OP.code();
        for (int i = 0; i < 4; ++i) {
          lobCopyReqBuf[4 - i] = (byte) (0xFF & (oldLocator >> (24 - i * 8)));
        }
        for (int i = 0; i < 4; ++i) {
          lobCopyReqBuf[8 - i] = (byte) (0xFF & (newLocator >> (24 - i * 8)));
        }
        final FNCcall fnc_call = new FNCcall();
        fnc_call.wrapper_FNC_function(lobCopyReqBuf);
      }
    }
  }

  /**
   * Takes a bare Blob like returns but writes through put4StructedUDT; null writes only padz.
   */
  public void output4StructuredUDT(final Parcel parcel, final Object o, final int rowNo) throws IOException, TeradataSqlException, SQLException {
    final Blob b = (Blob) o;
    if (b == null) {
      log.debug("skip null. getSize= {}", kindc.getSize());
      parcel.out.write(padz);
    } else {
      if (dataaccess) {
        putJdbcBlob(b);
      } else {
        put4StructedUDT(b);
      }
      parcel.out.write(padz);
    }
  }

  @Override
  public void advance(final Parcel parcel, final int rowNo) {
    if (kindc.getUDTKind() == null || kindc.getUDTKind() == UDTKind.NonUDTKind || kindc.getUDTKind() == UDTKind.DistinctUDTKind) {
      if (rowNo == -1 && kindc.getUDTKind() == UDTKind.NonUDTKind) {
        parcel.in.skip(kindc.getSize() - 4L);
      } else {
        parcel.in.skip(kindc.getSize() - kindc.getDataSize());
      }
    } else
      parcel.in.skip(4L);
  }
}
