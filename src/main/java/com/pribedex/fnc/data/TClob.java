/*
 * Moves character large object parameters between the parcel stream of a Java routine and
 * java.sql.Clob values, reading locators on input and copying LOB contents back on output. Input
 * methods read a 4-byte locator, or a UDT handle from which a locator is resolved through shared
 * memory or kind-specific getter calls. They record it in kindc and wrap it either in the
 * package's own Clob or, when dataaccess is set, in a JDBC Clob built from a locator request.
 * Output methods compare the routine's Clob locator with the one stored on input, issue a LOB
 * copy, and for XML, geometry and dataset UDTs attach the locator to the UDT handle. Calls go
 * through the fnc interface when it is present, otherwise through new FNCcall instances, some as
 * raw byte request buffers.
 */
package com.pribedex.fnc.data;

import com.pribedex.fnc.AccessSharedMem;
import com.pribedex.fnc.Encoding;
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
import java.sql.Clob;
import java.sql.SQLException;

public class TClob extends Base<Clob> {

    private static final long serialVersionUID = 1L;
    /**
     * Transient, so neither field is written by serialization and both are null after readObject;
     * loader loads the JDBC driver class and jdbcdbsobj builds JDBC Clob objects.
     */
    private final transient JarManager loader;
    private final transient JdbcDbs jdbcdbsobj;
    private final UdfType udftype;
    /**
     * When true, values are exchanged as JDBC Clob objects through getJdbcClob and putJdbcClob
     * instead of the package Clob.
     */
    private final boolean dataaccess;
    public TClob(JarManager loader, JdbcDbs jdbcdbsobj, UdfType udftype, boolean dataaccess, UDFArg_t context) {
        super(context, TClob.class);
        this.loader = loader;
        this.jdbcdbsobj = jdbcdbsobj;
        this.udftype = udftype;
        this.dataaccess = dataaccess;
        // The array class and one-element cache match the single-slot arrays that inputOutput
        // hands out and output reads back.
        this.arrayClass = com.pribedex.fnc.Clob[].class;
        this.cache = Array.newInstance(com.pribedex.fnc.Clob.class, 1);
        // A missing value defaults to null, which fits isNullable returning true.
        DEFAULT_VALUE = null;
    }

    /**
     * Default serialization only, so the transient loader and jdbcdbsobj are not written.
     */
    private void writeObject(ObjectOutputStream oos) throws IOException {
        oos.defaultWriteObject();
    }

    @SuppressWarnings("unused")
    private void readObject(ObjectInputStream ois)
    throws IOException, ClassNotFoundException {
        ois.defaultReadObject();
        // fnc is reassigned after deserialization: on hybrid it comes from the current server
        // thread, otherwise it is null, which sends later calls down the FNCcall branches.
        fnc = JServer.on_hybrid ? ServerThread.getThreadFNCSecInt() : null;
    }

    @Override
    public void clean(Object obj) {
        // obj is a single-slot array whose element 0 must be the package Clob; a wrong type throws
        // ClassCastException here, before the try.
        com.pribedex.fnc.Clob lob = (com.pribedex.fnc.Clob) ((Clob[]) obj)[0];
        try {
            // clean is called reflectively and every failure is swallowed, including the
            // NullPointerException from invoke when the slot is null, so cleanup never fails the
            // call.
            com.pribedex.fnc.Clob.class.getDeclaredMethod("clean").invoke(lob);
        } catch (Exception e) {
            // ignore
        }
    }

    @Override
    public String dump(Object obj) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Class<?> getJavaClass() {
        // Maps the parameter kind to the Java type of the routine signature: K0 a scalar, K1 and
        // K2 arrays, K4 always Object[]; anytype parameters use Object in place of Clob.
        switch (kindc.getKind()) {
        case K0:
            if (kindc.isAnytypeParam()) {
                return Object.class;
            } else {
                return Clob.class;
            }
        case K1:
        case K2:
            if (kindc.isAnytypeParam()) {
                return Object[].class;
            } else {
                return Clob[].class;
            }
        case K4:
            return Object[].class;
        default:
            throw new IllegalArgumentException("invalid kind: " + kindc.getKind());
        }
    }

    @Override
    public void output(Parcel prcl, Object obj, int ind)
    throws IOException, TeradataSqlException, SQLException {
        // Only element 0 of the single-slot array is written.
        Clob[] arr = (Clob[]) obj;
        if (arr[0] == null) {
            log.debug("skip null. getSize= {}", kindc.getSize());
            // For a null value only the padding is written, and no copy request is sent for the
            // stored locator.
            prcl.out.write(padz);
        } else {
            if (dataaccess) {
                putJdbcClob(arr[0]);
            } else {
                put(arr[0]);
            }
            // padz is written after the copy as well, so both branches put the same bytes into the
            // parcel; LOB contents travel through separate FNC calls.
            prcl.out.write(padz);
        }
    }

    @Override
    public void returns(Parcel prcl, Object obj, int ind)
    throws IOException, TeradataSqlException, SQLException {
        // Return values arrive as a bare Clob rather than the one-slot array that output takes.
        Clob obj1 = (Clob)obj;
        if (obj1 == null) {
            log.debug("skip null. getSize= {}", kindc.getSize());
            prcl.out.write(padz);
        } else {
            if (dataaccess) {
                putJdbcClob(obj1);
            } else {
                put(obj1);
            }
            prcl.out.write(padz);
        }
    }

    @Override
    public Clob inputOnly(Parcel prcl, int ind) throws IOException, TeradataSqlException {
        // ind 0 means a value is present and -1 a null; any other ind reads nothing and returns
        // null. For a null UDT the handle is still read, for a null plain CLOB the locator, so
        // those 4 bytes are consumed and stored.
        if (dataaccess) {
            Clob inoutputObj = null;
            // on hybrid no JDBC object is created and the value stays null
            if (ind==0 && !JServer.on_hybrid) { //jdbc call
                inoutputObj = getJdbcClob(prcl);
            } else if (ind==-1 && kindc.getUDTKind()!=UDTKind.NonUDTKind) { //set TypeInfo.setudtHandle
                // The same handle is written to both the current and the saved UDT handle.
                int udtHandle = prcl.getInt();
                getTypeInfo().setudtHandle(udtHandle);
                getTypeInfo().setSavedUdtHandle(udtHandle);
            } else if (ind==-1 && kindc.getUDTKind() == UDTKind.NonUDTKind) {
                kindc.setLocator(prcl.getInt());
            }
            return inoutputObj;
        } else {
            Clob inoutputObj = null;
            if (ind==0) {
                inoutputObj = get(prcl);
            } else if (ind==-1 && kindc.getUDTKind()!=UDTKind.NonUDTKind) { //set TypeInfo.setudtHandle
                int udtHandle = prcl.getInt();
                getTypeInfo().setudtHandle(udtHandle);
                getTypeInfo().setSavedUdtHandle(udtHandle);
            } else if (ind==-1 && kindc.getUDTKind() == UDTKind.NonUDTKind) {
                kindc.setLocator(prcl.getInt());
            }
            return inoutputObj;
        }
    }

    @Override
    public Object inputOutput(Parcel prcl, int ind) throws IOException, TeradataSqlException {
        if (dataaccess) {
            // A fresh one-slot holder per call; the routine may replace element 0 and output later
            // reads it back.
            Clob[] jdbcClobObjArr = new Clob[1];
            jdbcClobObjArr[0] = null;
            // on hybrid no JDBC object is created and the value stays null
            if (ind==0 && !JServer.on_hybrid) {
                jdbcClobObjArr[0] = getJdbcClob(prcl); //jdbc call
            } else if (ind==-1 && kindc.getUDTKind()!=UDTKind.NonUDTKind) {
                // Marking the type info null first matters: on FNCcall paths
                // getLocatorUsingUDTHandle checks it and then skips the input-side getter.
                getTypeInfo().setIsNull(); //java side :NULL
                getLocatorForNullInoutput(prcl); //to skip stuff for null udt handle.
            } else if (ind==-1 && kindc.getUDTKind() == UDTKind.NonUDTKind) {
                kindc.setLocator(prcl.getInt());
            }
            return jdbcClobObjArr;
        } else {
            Clob[] fncClobObjArr = new Clob[1];
            fncClobObjArr[0] = null;
            if (ind==0) {
                fncClobObjArr[0] = get(prcl);
            } else if (ind==-1 && kindc.getUDTKind()!=UDTKind.NonUDTKind) {
                getTypeInfo().setIsNull(); //java side :NULL
                getLocatorForNullInoutput(prcl); //to skip stuff for null udt handle
            } else if (ind==-1 && kindc.getUDTKind() == UDTKind.NonUDTKind) {
                kindc.setLocator(prcl.getInt());
            }
            return fncClobObjArr;
        }
    }

    /**
     * Resolves and stores the locator, asks the FNC layer for an 80-byte JDBC-side locator through
     * a 93-byte request, builds the JDBC Clob from it, then skips the rest of the data slot.
     */
    private Clob getJdbcClob(Parcel prcl) throws IOException {
        int locator = 0;
        if (kindc.getUDTKind() != UDTKind.NonUDTKind) {
            AccessSharedMem sharedmem = new AccessSharedMem(fnc);
            int udtoffset = sharedmem.GetUdtValueOffset();
            // A positive offset means UDT values are laid out in shared memory: the handle is
            // still read from the parcel and stored, but the locator is looked up in the mapped
            // area.
            if (udtoffset > 0) {
                getTypeInfo().setudtHandle(prcl.getInt());
                locator = getLocatorFromMMF(sharedmem);
            } else {
                locator = getLocatorUsingUDTHandle(prcl,true);
            }
            kindc.setLocator(locator);
        } else {
            locator = prcl.getInt();
            kindc.setLocator(locator);
        }
        log.debug("getClob.Locator=: {}", locator);
        // Output-only parameters carry no input content; the locator is already stored for output,
        // so the slot is skipped and null returned.
        if (kindc.isOutputOnly()) {
            prcl.in.skip(kindc.getDataSize()-4);
            return null;
        }
        // Request layout: byte 0 the opcode, 1..4 the locator, 5..12 the first eight bytes of
        // getEvlRepr, and 13..92 filled by the FNC call, then copied to outParam.
        byte[] evl = new byte[93];
        evl[0] = Parcel.FNC_OP.FNC_JavaClientLocReq_OP.code();
        // locator bytes go to evl[1..4], least significant first
        for (int ii = 0; ii < 4; ii++) {
            evl[4 - ii] = (byte)(0xFF & (locator >> (24 - 8 * ii)));
        }
        // getEvlRepr must return at least 8 bytes, or the copy throws
        // ArrayIndexOutOfBoundsException.
        byte[] evlOID = kindc.getEvlRepr();
        for (int i = 0; i < 8; i++)
            evl[5 + i] = evlOID[i];

        log.debug("getClob.evlOID[1]=: {}", evl[1]);
        new FNCcall().wrapper_FNC_function(evl);
        log.debug("after FNC_function.evlOID[1]=: {}", evl[1]);
        byte[] outParam = new byte[80];
        for (int i = 0; i < 80; i++)
            outParam[i] = evl[13 + i];
        log.debug("getClob.evlOID[13]= {}, getClob.outOID[0]=: {}", evl[13], outParam[0]);
        Clob cl = jdbcdbsobj.getJdbcClob(loader,outParam);
        prcl.in.skip(kindc.getDataSize()-4);
        return cl;
    }

    @Override
    public Clob get(Parcel prcl) throws IOException, TeradataSqlException {
        // -1 stands for no locator; for a UDT that outcome returns null before kindc is updated or
        // the slot is skipped.
        int locator = -1;
        if (kindc.getUDTKind() != UDTKind.NonUDTKind) {
            AccessSharedMem sharedmem = new AccessSharedMem(fnc);
            int udtoffset = sharedmem.GetUdtValueOffset();
            if (udtoffset > 0) {
                getTypeInfo().setudtHandle(prcl.getInt());
                locator = getLocatorFromMMF(sharedmem);
            } else {
                locator = getLocatorUsingUDTHandle(prcl,true);
            }
            if (locator == -1) {
                return null;
            }
        } else
            locator = prcl.getInt();
        kindc.setLocator(locator);
        int udtCharSet = kindc.getCharSet();
        // The parameter's character set selects the Encoding used to read characters, and the LOB
        // provider is looked up by locator.
        com.pribedex.fnc.Clob ref = new com.pribedex.fnc.Clob(LobFactory.getProvider(locator),Encoding.valueOf(udtCharSet));
        // Only the 4-byte locator or handle has been read, so the rest of the data slot is
        // skipped: a 12-byte slot leaves 8.
        prcl.in.skip(kindc.getDataSize()-4);
        return ref;
    }

    /**
     * Unlike get, a -1 locator does not stop here: it is stored in kindc as is and the slot is
     * still skipped.
     */
    public void getLocatorForNullInoutput(Parcel prcl) throws IOException, TeradataSqlException {
        int locator = -1;
        // reads the UDT handle and locator of a null in/out parameter
        AccessSharedMem sharedmem = new AccessSharedMem(fnc);
        int udtoffset = sharedmem.GetUdtValueOffset();
        if (udtoffset > 0) {
            getTypeInfo().setudtHandle(prcl.getInt());
            locator = getLocatorFromMMF(sharedmem);
        } else {
            locator = getLocatorUsingUDTHandle(prcl,true);
        }
        kindc.setLocator(locator);
        prcl.in.skip(kindc.getDataSize()-4);
    }

    /**
     * CLOB parameters always report nullable, matching the null default set in the constructor.
     */
    @Override
    protected boolean isNullable() {
        return true;
    }

    /**
     * oldLocator is the LOB recorded for this parameter on input, newLocator the one the routine's
     * Clob holds; the cast requires the package Clob.
     */
    private void put(Clob obj) throws IOException, SQLException {
        int oldLocator = -1;
        int udtoffset = 0;
        if (kindc.getUDTKind() != UDTKind.NonUDTKind) {
            AccessSharedMem sharedmem = new AccessSharedMem(fnc);
            udtoffset = sharedmem.GetUdtValueOffset();
            if (udtoffset > 0) {
                oldLocator = getLocatorFromMMF(sharedmem);
            } else {
                oldLocator = getLocatorUsingUDTHandle(null,false);
            }
        } else
            oldLocator = kindc.getLocator();
        int newLocator = ((com.pribedex.fnc.Clob) obj).Locator();
        // A copy is requested when the routine returned a different LOB, or the same LOB not
        // marked user-modified on a parameter that is not output-only; e.g. old 7, new 7,
        // unmodified, in/out still sends a copy with both locators 7.
        if (oldLocator != newLocator || (!((com.pribedex.fnc.Clob) obj).userModified() && !kindc.isOutputOnly())) {
            if (JServer.on_hybrid) {
                FNCSecInt ss = ServerThread.getThreadFNCSecInt();
                if (ss != null)
                    ss.FNC_LobCopy_V(oldLocator, newLocator);
            } else {
                // 9-byte request: opcode, old locator in bytes 1..4, new locator in 5..8, each
                // least significant byte first; old 0x00000102 gives bytes 1..4 as 02 01 00 00.
                byte[] evl = new byte[9];
                evl[0] = Parcel.FNC_OP.FNC_LobCopy_OP.code();
                for (int ii = 0; ii < 4; ii++) {
                    evl[4 - ii] = (byte)(0xFF & (oldLocator >> (24 - 8 * ii)));
                }
                for (int ii = 0; ii < 4; ii++) {
                    evl[8 - ii] = (byte)(0xFF & (newLocator >> (24 - 8 * ii)));
                }
                log.debug("putClob.oldLocator=: {},newLocator={}", oldLocator, newLocator);
                new FNCcall().wrapper_FNC_function(evl);
            }
        }
        // With the shared-memory layout (offset above 0) no reattachment is done; otherwise XML,
        // geometry and dataset handles are pointed at oldLocator, and other kinds, plain CLOB
        // included, match no branch.
        if (udtoffset == 0) {
            if (fnc != null) {
                if(kindc.getUDTKind() == UDTKind.XMLKind) {
                    int udtHandle = getTypeInfo().getudtHandle();
                    fnc.FNC_SetXMLClob_V(udtHandle, oldLocator);
                } else if(kindc.getUDTKind() == UDTKind.ST_GeometryKind) {
                    int udtHandle = getTypeInfo().getudtHandle();
                    fnc.FNC_GeomSetWKTClob_V(udtHandle, oldLocator, 0);
                } else if(kindc.getUDTKind() == UDTKind.DatasetCSVKind) {
                    int udtHandle = getTypeInfo().getudtHandle();
                    fnc.FNC_SetDatasetLob_V(udtHandle, oldLocator);
                }
            } else {
                if(kindc.getUDTKind() == UDTKind.XMLKind) {
                    int udtHandle = getTypeInfo().getudtHandle();
                    new FNCcall().FNC_SetXMLClob(udtHandle, oldLocator);
                } else if(kindc.getUDTKind() == UDTKind.ST_GeometryKind) {
                    int udtHandle = getTypeInfo().getudtHandle();
                    new FNCcall().FNC_GeomSetWKTClob(udtHandle, oldLocator, 0);
                } else if(kindc.getUDTKind() == UDTKind.DatasetCSVKind) {
                    int udtHandle = getTypeInfo().getudtHandle();
                    new FNCcall().FNC_SetDatasetLob(udtHandle, oldLocator);
                }
            }
        }
    }

    /**
     * Resolves a UDT's LOB locator from its handle through a kind-specific getter. From input the
     * handle is read from prcl and stored; otherwise the stored handle is used and prcl is not
     * touched, so put can pass null.
     */
    private int getLocatorUsingUDTHandle(Parcel prcl, boolean calledFromInput) throws IOException {
        int locator = -1;
        int[] udtLocator = new int[1];
        // Only on input of an aggregate with fnc present: phases 3, 4 and 5 return -1 before the
        // handle is read from the parcel.
        if (calledFromInput
            && udftype == UdfType.MgcTTUDFAggr
            && fnc != null) {
            UDFParmPassMem udfparmpassmem = fnc.getUdf();
            if (udfparmpassmem.getPhase() == 4
                || udfparmpassmem.getPhase() == 3
                    || udfparmpassmem.getPhase() == 5) {
                /* no locator is read in these aggregate phases */
                return -1;
            }
        }
        int udtHandle;
        if (calledFromInput) {
            udtHandle = prcl.getInt();
            getTypeInfo().setudtHandle(udtHandle);
        } else {
            udtHandle = getTypeInfo().getudtHandle();
        }

        // For in/out parameters both the input and result getters run and the result getter's
        // value is kept, since both write udtLocator[0]; on FNCcall paths the input getter is
        // skipped when not called from input or when the value is null.
        switch(kindc.getUDTKind()) {
            case JSONKind:
            case BSONKind:
            case UBJSONKind:
                if (fnc !=  null) {
                    if (getTypeInfo().isInputOnly()) {
                        fnc.FNC_GetJSONInputLob_V(udtHandle, udtLocator);
                    } else if (getTypeInfo().isOutputOnly()) {
                        fnc.FNC_GetJSONResultLob_V(udtHandle, udtLocator);
                    } else {
                        fnc.FNC_GetJSONInputLob_V(udtHandle, udtLocator);
                        fnc.FNC_GetJSONResultLob_V(udtHandle, udtLocator);
                    }
                    locator = udtLocator[0];
                } else {
                    if (getTypeInfo().isInputOnly()) {
                        new FNCcall().FNC_GetJSONInputLob(udtHandle, udtLocator);
                    } else if (getTypeInfo().isOutputOnly()) {
                        new FNCcall().FNC_GetJSONResultLob(udtHandle, udtLocator);
                    } else {
                        if (calledFromInput && !getTypeInfo().isNull())
                            new FNCcall().FNC_GetJSONInputLob(udtHandle, udtLocator);
                        new FNCcall().FNC_GetJSONResultLob(udtHandle, udtLocator);
                    }
                    locator = udtLocator[0];
                }
                break;
            case DatasetCSVKind:
                if (fnc !=  null) {
                    if (getTypeInfo().isInputOnly()) {
                        fnc.FNC_GetDatasetInputLob_V(udtHandle, udtLocator);
                    } else if (getTypeInfo().isOutputOnly()) {
                        fnc.FNC_GetDatasetResultLob_V(udtHandle, udtLocator);
                    } else {
                        fnc.FNC_GetDatasetInputLob_V(udtHandle, udtLocator);
                        fnc.FNC_GetDatasetResultLob_V(udtHandle, udtLocator);
                    }
                    locator = udtLocator[0];
                } else {
                    if (getTypeInfo().isInputOnly()) {
                        new FNCcall().FNC_GetDatasetInputLob(udtHandle, udtLocator);
                    } else if (getTypeInfo().isOutputOnly()) {
                        new FNCcall().FNC_GetDatasetResultLob(udtHandle, udtLocator);
                    } else {
                        new FNCcall().FNC_GetDatasetInputLob(udtHandle, udtLocator);
                        new FNCcall().FNC_GetDatasetResultLob(udtHandle, udtLocator);
                    }
                    locator = udtLocator[0];
                }
                break;
            // On the fnc path distinct types use the result getter for anything not input-only,
            // in/out included.
            case DistinctUDTKind:
                if (fnc !=  null) {
                    if (getTypeInfo().isInputOnly()) {
                        fnc.FNC_GetDistinctInputLob_V(udtHandle, udtLocator);
                    } else {
                        fnc.FNC_GetDistinctResultLob_V(udtHandle, udtLocator);
                    }
                    locator = udtLocator[0];
                } else {
                    if (getTypeInfo().isInputOnly()) {
                        new FNCcall().FNC_GetDistinctInputLob_V(udtHandle, udtLocator);
                    } else if (getTypeInfo().isOutputOnly()) {
                        new FNCcall().FNC_GetDistinctResultLob_V(udtHandle, udtLocator);
                    } else {
                        if (calledFromInput && !getTypeInfo().isNull())
                            new FNCcall().FNC_GetDistinctInputLob_V(udtHandle, udtLocator);
                        new FNCcall().FNC_GetDistinctResultLob_V(udtHandle, udtLocator);
                    }
                    locator = udtLocator[0];
                }
                break;
            case XMLKind:
                if (fnc !=  null) {
                    if (getTypeInfo().isInputOnly()) {
                        locator = fnc.FNC_GetXMLClob_V(udtHandle);
                    } else if(getTypeInfo().isOutputOnly()) {
                        locator = fnc.FNC_GetXMLResultClob_V(udtHandle);
                    } else {
                        fnc.FNC_GetXMLClob_V(udtHandle);
                        locator = fnc.FNC_GetXMLResultClob_V(udtHandle);
                    }
                } else {
                    if (getTypeInfo().isInputOnly()) {
                        locator = new FNCcall().FNC_GetXMLClob(udtHandle);
                    } else if(getTypeInfo().isOutputOnly()) {
                        locator = new FNCcall().FNC_GetXMLResultClob(udtHandle);
                    } else {
                        if (calledFromInput && !getTypeInfo().isNull())
                            new FNCcall().FNC_GetXMLClob(udtHandle);
                        locator = new FNCcall().FNC_GetXMLResultClob(udtHandle);
                    }
                }
                break;
            case ST_GeometryKind:
                // Receives a second output of the input-side getter that this method never reads.
                int[] unused = new int[1];
                if (fnc !=  null) {
                    if (getTypeInfo().isInputOnly()) {
                        locator = fnc.FNC_GeomGetWKTClob_V(udtHandle, unused);
                    } else if(getTypeInfo().isOutputOnly()) {
                        locator = fnc.FNC_GeomGetResultWKTClob_V(udtHandle);
                    } else {
                        fnc.FNC_GeomGetWKTClob_V(udtHandle, unused);
                        locator = fnc.FNC_GeomGetResultWKTClob_V(udtHandle);
                    }
                } else {
                    if (getTypeInfo().isInputOnly()) {
                        locator = new FNCcall().FNC_GeomGetWKTClob(udtHandle, unused);
                    } else if(getTypeInfo().isOutputOnly()) {
                        locator = new FNCcall().FNC_GeomGetResultWKTClob(udtHandle);
                    } else {
                        if (calledFromInput && !getTypeInfo().isNull())
                            new FNCcall().FNC_GeomGetWKTClob(udtHandle, unused);
                        locator = new FNCcall().FNC_GeomGetResultWKTClob(udtHandle);
                    }
                }
                break;
            // Other kinds, NonUDTKind included, leave locator at -1.
            default:
                break;
        }
        return locator;
    }

    /**
     * Obtains a JDBC-side locator from the driver's getClobLocator through reflection and sends a
     * copy request pairing it with the locator stored for this parameter.
     */
    private void putJdbcClob(Clob obj) throws TeradataSqlException {
        byte[] jdbcLocator = null;
        try {
            Class<?> tdClass = loader.loadJdbcClass("com.pribedex.jdbc.TeraDriver","terajdbc4.jar");
            Method method = tdClass.getDeclaredMethod("getClobLocator", Parcel.JdbcGetClobLocatorParams);
            Object clobObjArr[] = new Object[1];
            clobObjArr[0] =  obj;
            // A null target works only because getClobLocator is static; the returned array must
            // hold at least 60 bytes, since indexes 8 to 59 are copied.
            jdbcLocator = (byte[])method.invoke(null, clobObjArr);
            int oldLocator = kindc.getLocator();
            // jdbcLocator[8..59] is copied behind the old locator
            log.debug("putJdbcClob.oldLocator=: {},jdbcLocator[8]= {}", oldLocator,jdbcLocator[8]);
            // 57-byte request: opcode, old locator in bytes 1..4 least significant first, then 52
            // bytes of the JDBC locator from byte 5 on.
            byte[] evl = new byte[57];
            evl[0] = Parcel.FNC_OP.FNC_JavaClientLobCopy_OP.code();
            for (int ii = 0; ii < 4; ii++)
                evl[4 - ii] = (byte)(0xFF & (oldLocator >> (24 - 8 * ii)));
            for (int i = 0; i < 52; i++)
                evl[5 + i] = jdbcLocator[8 + i];
            log.debug("before FNC_function.evlOID[5]=: {}", evl[5]);
            new FNCcall().wrapper_FNC_function(evl);
            log.debug("after FNC_function.evlOID[5]=: {}", evl[5]);
        } catch (ClassNotFoundException e) {
            throw new TeradataSqlException("cast",e.getMessage());
        } catch (NoSuchMethodException e) {
            throw new TeradataSqlException("cast",e.getMessage());
        } catch (IllegalAccessException e) {
            throw new TeradataSqlException("cast",e.getMessage());
        } catch (InvocationTargetException e) {
            throw new TeradataSqlException("cast",e.getMessage());
        }
        return;
    }

    /**
     * Reads this parameter's locator from shared memory: at the UDT value offset lie three header
     * ints, the second being an entry count, then that many (uid, value offset) pairs; the pair
     * whose uid equals the type's index points at the value record.
     */
    private int getLocatorFromMMF(AccessSharedMem sharedmem) {
        // Aggregate phases 3, 4 and 5 give -1 only for parameters that are not output-only.
        if (!getTypeInfo().isOutputOnly()) {
            if (udftype == UdfType.MgcTTUDFAggr && fnc != null) {
                UDFParmPassMem unfparmpassmem = fnc.getUdf();
                if (unfparmpassmem.getPhase() == 4
                    || unfparmpassmem.getPhase() == 3
                    || unfparmpassmem.getPhase() == 5) {
                    /* no locator is read in these aggregate phases */
                    return -1;
                }
            }
        }
        int locator = 0;
        int sz = 0;
        int lerr = 0;
        int ivl = 0;
        int udtValueOffset = sharedmem.GetUdtValueOffset();
        /* get uid */
        int uid = getTypeInfo().getIndex();
        /* get udt list */
        sharedmem.Position(udtValueOffset);
        sz = sharedmem.GetInt();
        int ilist = sharedmem.GetInt();
        sharedmem.GetInt();
        /* Search list of parameters for matching uid */
        for (int ii = 0; ii < ilist; ii++) {
           lerr = sharedmem.GetInt();
           ivl = sharedmem.GetInt();
           if (lerr == uid)
               break;
        }
        /* Set position to start of parameter value */
        sharedmem.Position(ivl);
        /* Get length of * parameter value & contents */
        sz = sharedmem.GetInt();
        sharedmem.Position(ivl);
        byte[] udtlist = sharedmem.GetBytes(sz);
        Parcel udtprcl = null;
        try {
           udtprcl = new Parcel(new ByteArrayInputStream(udtlist,0,udtlist.length));
           // Record layout: three ints, then the locator as the fourth; any read failure yields
           // -1.
           lerr = udtprcl.getInt();
           ivl = udtprcl.getInt();
           udtprcl.getInt();
           locator = udtprcl.getInt();
        } catch (Exception e) {
           locator = -1;
        }
        return locator;
    }
    /**
     * Lighter put for structured UDT attributes: it uses only kindc's locator, does nothing when
     * the routine's locator is 0 or negative, copies only when the locators differ, and attaches
     * nothing to a UDT handle.
     */
    private void put4StructuredUDT(Clob obj) throws IOException, SQLException {
        int oldLocator = kindc.getLocator();
        int newLocator = ((com.pribedex.fnc.Clob) obj).Locator();
        if (newLocator <= 0)
            return;
        if (oldLocator != newLocator) {
            if (JServer.on_hybrid) {
                FNCSecInt ss = ServerThread.getThreadFNCSecInt();
                if (ss != null)
                    ss.FNC_LobCopy_V(oldLocator, newLocator);
            } else {
                byte[] evl = new byte[9];
                evl[0] = Parcel.FNC_OP.FNC_LobCopy_OP.code();
                for (int ii = 0; ii < 4; ii++) {
                    evl[4 - ii] = (byte)(0xFF & (oldLocator >> (24 - 8 * ii)));
                }
                for (int ii = 0; ii < 4; ii++) {
                    evl[8 - ii] = (byte)(0xFF & (newLocator >> (24 - 8 * ii)));
                }
                log.debug("putClob.oldLocator=: {},newLocator={}", oldLocator, newLocator);
                new FNCcall().wrapper_FNC_function(evl);
            }

        }
    }

    /**
     * Same shape as returns, but the non-JDBC path goes through put4StructuredUDT.
     */
    public void output4StructuredUDT(Parcel prcl, Object obj, int ind)  throws IOException, TeradataSqlException, SQLException {
        Clob obj1 = (Clob)obj;
        if (obj1 == null) {
            log.debug("skip null. getSize= {}", kindc.getSize());
            prcl.out.write(padz);
        } else {
            if (dataaccess) {
                putJdbcClob(obj1);
            } else {
                put4StructuredUDT(obj1);
            }
            prcl.out.write(padz);
        }
    }

    @Override
    public void advance(Parcel prcl, int ind) {
        // Skips a parameter without decoding it: a non-distinct UDT only its 4-byte handle, a null
        // plain CLOB size minus 4, anything else size minus data size; with size 16, a UDT skips 4
        // and a null plain CLOB 12.
        if (kindc.getUDTKind() != null && kindc.getUDTKind() != UDTKind.NonUDTKind && kindc.getUDTKind() != UDTKind.DistinctUDTKind) {
            prcl.in.skip(4);
        } else if (ind == -1 && kindc.getUDTKind() == UDTKind.NonUDTKind) {
            prcl.in.skip(kindc.getSize()-4L);
        } else {
            prcl.in.skip(kindc.getSize()-kindc.getDataSize());
        }
    }
}
