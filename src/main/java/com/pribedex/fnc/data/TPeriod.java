/*
 * Encodes and decodes period values, each a start and end bound of a date, time, timestamp, time
 * with zone or timestamp with zone, between Struct objects and fixed-size byte buffers whose
 * length the constructor picks per UDT kind. Incoming values start with a UDT handle int read from
 * the parcel and saved in the type info. getDistinctUDTParameter then uses that saved handle to
 * load the encoded bytes, from a shared-memory table or through an FNC get call. Outgoing values
 * are encoded by toBytes and offered to a shared-memory output slot by SerializeDistinctValue.
 * When that returns a negative result, the bytes go through FNC_SetInternalValue_V on the saved
 * handle instead. put writes the same layout straight into a parcel, and
 * serializePeriod4TabOpTransformOff writes it with a size, kind and length header into a
 * caller-owned buffer.
 */
package com.pribedex.fnc.data;

import com.pribedex.fnc.AccessSharedMem;
import com.pribedex.fnc.ArgType;
import com.pribedex.fnc.FNCcall;
import com.pribedex.fnc.JavaMappingKind;
import com.pribedex.fnc.Parcel;
import com.pribedex.fnc.StructProvider;
import com.pribedex.fnc.TeradataType;
import com.pribedex.fnc.UDFArg_t;
import com.pribedex.fnc.UDTKind;
import com.pribedex.fnc.Validate;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Struct;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Base is parameterized by java.sql.Struct, and the values this class creates are
 * com.pribedex.fnc.Struct objects backed by a StructProvider. A period's getAttributes gives the
 * start bound at index 0 and the end bound at index 1. For the two time-zone kinds, each bound is
 * itself a Struct of a time value and a Calendar.
 */
public class TPeriod extends Base<Struct> implements Serializable  {
    
    private static final long serialVersionUID = 1L;

    /**
     * Encoded byte length of one period, fixed by the UDT kind in the constructor: 8 for dates
     * (two 4-byte ints) and 12 for times (two 6-byte bounds). Timestamps take 20 (two 10-byte
     * bounds), times with zone 16 and timestamps with zone 24, each bound two bytes longer for the
     * zone. Any other kind gets -1. It sizes every buffer that toBytes and put fill, and it is the
     * length passed to the FNC get and set calls.
     */
    public final int JAV_PERIOD_SIZE;

    /**
     * Flag written explicitly by writeObject after the default field data and restored by
     * readObject.
     */
    private boolean isStructUDTAttr = false; 
    private boolean isArrayElement = false; 
    
    /**
     * Appends the two flags after the default field data; readObject must read them back in
     * exactly this order, or the flag values and the stream position will not line up.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        out.writeBoolean(isStructUDTAttr);
        out.writeBoolean(isArrayElement);
    }
    
    /**
     * Mirror of writeObject: default fields first, then isStructUDTAttr, then isArrayElement.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        isStructUDTAttr = in.readBoolean();
        isArrayElement = in.readBoolean();
    }
    
    /**
     * Type handler for one bound of a period with time zone. Only the two time-zone branches of
     * the constructor assign it; for the other kinds it stays null. The nested bound Structs in
     * DEFAULT_VALUE are built against it.
     */
    public DataType attributeInfo;

    /**
     * Sets up the one-slot holder array used by inputOutput, then picks the encoded size and a
     * default period by UDT kind. Each default period starts at the epoch instant and ends at a
     * value built by the TTime or TTimeStamp timeCalc helpers. JAV_PERIOD_SIZE is final, so every
     * branch of the switch, default included, assigns it exactly once.
     */
    public TPeriod(UDFArg_t kindc) {
        super(kindc, TPeriod.class);
        // Single-element Struct array that inputOutput fills and returns. The same array is
        // reused, so each call overwrites slot 0 of what an earlier call returned.
        cache = Array.newInstance(Struct.class, 1);
        arrayClass = Struct[].class;

        switch (kindc.getUDTKind()) {
            case PeriodDateKind: {
                // Start is new Date(0), the epoch instant; end is the date that
                // TTimeStamp.timeCalc builds for 9999-12-31.
                JAV_PERIOD_SIZE = 8;
                DEFAULT_VALUE = new com.pribedex.fnc.Struct(new StructProvider(this, new Object[] { new Date(0),
                        new Date(TTimeStamp.timeCalc(9999, 12, 31, 0, 0, 0, 0)) }));
                break;
            }
            case PeriodTimeKind: {
                // Bounds are Time objects: the start is Time(0) and the end comes from
                // TTime.timeCalc with hour 23 and minute 59.
                JAV_PERIOD_SIZE = 12;
                DEFAULT_VALUE = new com.pribedex.fnc.Struct(new StructProvider(this, new Object[] { new Time(0),
                        new Time(TTime.timeCalc(23, 59, 59999999)) }));
                break;
            }
            case PeriodTimestampKind: {
                // Start is Timestamp(0); end is 9999-12-31 23:59:59 with a fraction, built through
                // TTimeStamp.timeCalc.
                JAV_PERIOD_SIZE = 20;
                DEFAULT_VALUE = new com.pribedex.fnc.Struct(new StructProvider(this, new Object[] { new Timestamp(0),
                        new Timestamp(TTimeStamp.timeCalc(9999, 12, 31, 23, 59, 59, 999999)) }));
                break;
            }
            case PeriodTimeWithTimeZoneKind: {
                // The bound handler is a TTime whose argument carries this period's precision and
                // scale, so each bound is treated as a time with time zone.
                attributeInfo = new TTime(new UDFArg_t(ArgType.Pclansitimezone, 16, kindc.getPrecision(),
                        kindc.getScale()));
                // Runs before DEFAULT_VALUE is built, so the nested providers are created with
                // attributeInfo already configured.
                setAttributeInfo(attributeInfo);
                JAV_PERIOD_SIZE = 16;
                // Each bound is a nested Struct of a Time and a Calendar in the JVM default zone.
                // That is the shape put and toBytes read through val[0] and val[1] of each bound.
                DEFAULT_VALUE = new com.pribedex.fnc.Struct(new StructProvider(this, new Object[] {
                        new com.pribedex.fnc.Struct(new StructProvider(attributeInfo, new Object[] { new Time(0),
                                Calendar.getInstance(TimeZone.getDefault()) })),
                        new com.pribedex.fnc.Struct(new StructProvider(attributeInfo, new Object[] {
                                new Time(TTime.timeCalc(23, 59, 59999999)), Calendar.getInstance(TimeZone.getDefault()) })) }));
                break;
            }
            case PeriodTimestampWithTimeZoneKind: {
                // Same pattern as the time-with-zone branch, with a TTimeStamp bound handler whose
                // argument is sized 24.
                attributeInfo = new TTimeStamp(new UDFArg_t(ArgType.Pclansitimestampzone, 24,
                        kindc.getPrecision(), kindc.getScale()));
                setAttributeInfo(attributeInfo);
                JAV_PERIOD_SIZE = 24;
                // Default span runs from Timestamp(0) to 9999-12-31 23:59:59, each end paired with
                // a Calendar in the default zone.
                DEFAULT_VALUE = new com.pribedex.fnc.Struct(new StructProvider(this, new Object[] {
                        new com.pribedex.fnc.Struct(new StructProvider(attributeInfo, new Object[] { new Timestamp(0),
                                Calendar.getInstance(TimeZone.getDefault()) })),
                        new com.pribedex.fnc.Struct(new StructProvider(attributeInfo, new Object[] {
                                new Timestamp(TTimeStamp.timeCalc(9999, 12, 31, 23, 59, 59, 999999)),
                                Calendar.getInstance(TimeZone.getDefault()) })) }));
                break;
            }
            default: {
                // Unrecognised kinds get a size of -1 and a default Struct built on a null
                // provider.
                JAV_PERIOD_SIZE = -1;
                DEFAULT_VALUE = new com.pribedex.fnc.Struct(null);
                break;
            }
        }
    }

    /**
     * Text dumping is not supported for periods; every call throws.
     */
    @Override
    public String dump(Object value) {
       throw new UnsupportedOperationException();
    }

    @Override
    public Class<?> getJavaClass() {

        // Chooses the Java type the caller receives from kindc's kind. K0 is a single Struct and
        // K1 and K2 are Struct arrays, and an anytype parameter widens these to Object or
        // Object[]. K4 is always Object[].
        switch (kindc.getKind()) {
            case K0:
                if (kindc.isAnytypeParam()) {
                    return Object.class;
                } else {
                    return Struct.class;
                }
            case K1:
            case K2:
                if (kindc.isAnytypeParam()) {
                    return Object[].class;
                } else {
                    return Struct[].class;
                }
            case K4:
                return Object[].class;
        }
        // Any kind not handled by the switch is rejected here.
        throw new IllegalArgumentException("invalid kind: " + kindc.getKind());
    }

    @Override
    protected boolean isNullable() {
        // Always reports nullable; returns and output4udt handle a null value by writing padz.
        return true;
    }

    /**
     * Produces the value of an input-only parameter. When a handle is already saved, the next
     * parcel int is consumed as the new handle, and only index 0 fetches a value; other indexes
     * return null. With no saved handle (-1), nothing is read from the parcel and index 0 gets
     * DEFAULT_VALUE.
     */
    @Override
    public Struct inputOnly(Parcel parcel, int i) throws Exception {
        Struct v = null;
        if (getTypeInfo().getSavedUdtHandle() != -1) {
            // Reading the handle first keeps the parcel aligned and gives getDistinctUDTParameter,
            // which reads the saved handle, the handle for this value.
            int value = parcel.getInt();
            getTypeInfo().setSavedUdtHandle(value);
            if (i == 0) {
                v = getDistinctUDTParameter(parcel, i);
            }
        } else {
            if (i == 0) {
                v = DEFAULT_VALUE;
            }
        }
        return v;
    }

    /**
     * Fills the shared one-slot cache for an in/out or output parameter and returns it. The handle
     * int is always consumed from the parcel first. For index 0, an output-only parameter gets
     * DEFAULT_VALUE without a fetch; otherwise the value comes from getDistinctUDTParameter. Any
     * other index sets slot 0 to null.
     */
    @Override
    public Object inputOutput(Parcel parcel, int i) throws Exception {
        // Validate.isTrue checks that arrayClass, set to Struct[] in the constructor, is an array
        // type before cache is cast with it.
        Validate.isTrue(arrayClass.isArray());
        int value = parcel.getInt();
        getTypeInfo().setSavedUdtHandle(value);
        if (i == 0) {
            Struct v = DEFAULT_VALUE;
            if (i == 0) {
                // An output-only parameter has no incoming value, so the default is placed in the
                // holder and nothing further is read.
                if (getTypeInfo().isOutputOnly()) {
                    Array.set(arrayClass.cast(cache), i, v);
                    return cache;
                }
                v = getDistinctUDTParameter(parcel, i);
            }
            Array.set(arrayClass.cast(cache), i, v);
            return cache;
        }
        // Because cache is shared between calls, a non-zero index clears whatever an earlier call
        // left in slot 0.
        Array.set(arrayClass.cast(cache), 0, null);
        return cache;
    }

    /**
     * Sends an in/out or output parameter back; value is the holder array. A period in slot 0 is
     * encoded and first offered to the shared-memory output area for slot i. If that returns a
     * negative result, the bytes are set through FNC_SetInternalValue_V on the saved handle, with
     * JAV_PERIOD_SIZE as the length. A null slot sends nothing through either path.
     */
    @Override
    public void output(Parcel parcel, Object value, int i) throws IOException,
            SQLException, Exception {
        // count records the parameter index before any encoding runs.
        count = i;
        Validate.isTrue(arrayClass.isArray());
        int udtHandle = kindc.getSavedUdtHandle();    
        
        // The holder is taken as Object[]; a value that is not an object array throws
        // ClassCastException here.
        Object[] objValues = (Object[]) value;
        if (objValues[0] != null) {
            byte[] udt_bytes = toBytes((Struct) ((Object[]) value)[0]);
            // A negative result means no shared-memory block was written (no output area, an index
            // mismatch in the slot entry, or no memory granted), so the FNC call carries the bytes
            // instead.
            if (SerializeDistinctValue(udt_bytes, udt_bytes.length, i) < 0) {
                // Without an FNC instance, a fresh FNCcall is created just for this call.
                if (fnc != null)
                    this.fnc.FNC_SetInternalValue_V(udtHandle, udt_bytes, JAV_PERIOD_SIZE);
                else
                    new FNCcall().FNC_SetInternalValue_V(udtHandle, udt_bytes, JAV_PERIOD_SIZE);
            }
        }
        // Both padd writes happen on every call, whether or not a value was sent, so what this
        // method writes to the parcel does not depend on the slot being null.
        parcel.out.write(padd); 
        parcel.out.write(padd); 
    }

    /**
     * Sets a period on an explicitly given handle through FNC_SetInternalValue_V, bypassing shared
     * memory; a null period sets nothing. The length passed is the encoded array length, which
     * toBytes makes equal to JAV_PERIOD_SIZE.
     */
    public void putPDT(int udtHandle, Struct v) throws Exception {
        if (v == null)
            return;

        byte[] udt_bytes = toBytes(v);
        if (this.fnc != null)
            this.fnc.FNC_SetInternalValue_V(udtHandle, udt_bytes, udt_bytes.length);
        else
            new FNCcall().FNC_SetInternalValue_V(udtHandle, udt_bytes, udt_bytes.length);
    }

    /**
     * Returns a function result. A null result writes padz into the parcel and touches no handle.
     * A non-null result takes the same shared-memory-then-FNC route as output, using slot i, and
     * writes nothing to the parcel.
     */
    @Override
    public void returns(Parcel parcel, Object value, int i) throws IOException,
            SQLException, Exception {
        count = i;
        // The handle is read from kindc, so the handle for this result has to be saved there
        // before the call.
        int udtHandle = kindc.getSavedUdtHandle();
        if (value == null) {
            // The message reports the declared size of the value being skipped.
            if (trace)
                log.trace("skip null. getSize= {}", kindc.getSize());
            parcel.out.write(padz);
        } else {
            byte[] udt_bytes = toBytes((Struct) value);
            if (SerializeDistinctValue(udt_bytes, udt_bytes.length, i) < 0) {
                if (fnc != null)
                    this.fnc.FNC_SetInternalValue_V(udtHandle, udt_bytes, JAV_PERIOD_SIZE);
                else
                    new FNCcall().FNC_SetInternalValue_V(udtHandle, udt_bytes, JAV_PERIOD_SIZE);
            }
        }
    }

    /**
     * Loads the period for the saved handle; with handle -1 it returns DEFAULT_VALUE. If shared
     * memory has a UDT value table (offset above zero), this column's block is located there and
     * decoded by getMemDistinctUDTObject. Otherwise the encoded bytes come from an FNC get call
     * and are decoded with fromBytes.
     */
    @Override
    public Struct getDistinctUDTParameter(Parcel in, int i) throws Exception {
        Object v[] = new Object[1];
        int obj_len[] = new int[1];
        int tdt = 0;
        Struct ret = DEFAULT_VALUE;
        // AccessSharedMem is built on the current fnc field, which may be null.
        AccessSharedMem mem = new AccessSharedMem(this.fnc);
        if (getTypeInfo().getSavedUdtHandle() != -1) {
            tdt = mem.GetUdtValueOffset();
            if (tdt > 0) {
                int fsv_column_index = getTypeInfo().getIndex();
                int sv_col_index = 0;
                int tdt_row_cnt = 0;

                // The table header is three ints: the first is read and then overwritten, the
                // second is the row count, and the third, the column count, is read only to move
                // past it.
                mem.Position(tdt);
                sv_col_index = mem.GetInt();
                tdt_row_cnt = mem.GetInt();
                sv_col_index = mem.GetInt(); // sv_col_cnt

                tdt = 0;
                // Each row is a (column index, offset) pair, and the scan stops at the first row
                // whose column index equals this parameter's index from getTypeInfo. Example: with
                // rows (0, 400) and (1, 520) and index 1, tdt ends as 520.
                for (int i1 = 0; i1 < tdt_row_cnt; i1++) {
                    sv_col_index = mem.GetInt();
                    tdt = mem.GetInt();
                    if (sv_col_index == fsv_column_index) {
                        break;
                    } else {
                        // Clearing tdt on each mismatch leaves it non-zero after the loop only
                        // when a row matched.
                        tdt = 0;
                    }
                }

                // The first int of the object block is its total size. The position is reset so
                // that the bytes read include that size field as well.
                mem.Position(tdt);
                int obj_size = mem.GetInt();
                mem.Position(tdt);
                return getMemDistinctUDTObject(mem.GetBytes(obj_size));
            } else {
                int udtHandle = getTypeInfo().getSavedUdtHandle();
                byte[] udt_obj;

                // With an FNC instance, the call allocates the array and hands it back through
                // v[0]. Without one, a JAV_PERIOD_SIZE buffer is allocated here and filled in
                // place by a fresh FNCcall.
                if (fnc != null) {
                    this.fnc.FNC_GetInternalValue_V(udtHandle, v, JAV_PERIOD_SIZE, obj_len);
                    udt_obj = (byte[]) v[0];
                } else {
                    udt_obj = new byte[JAV_PERIOD_SIZE];
                    new FNCcall().FNC_GetInternalValue(udtHandle, udt_obj, JAV_PERIOD_SIZE, obj_len);
                }
                // ret keeps DEFAULT_VALUE only on the handle -1 path; both the table path and the
                // FNC path return a newly decoded period.
                ret = this.fromBytes(udt_obj);
            }
        }

        return ret;
    }

    /**
     * Tries to place encoded bytes in the shared-memory output area for parameter slot i. It
     * returns the allocated block size, or -1 to tell the caller to use the FNC set call instead.
     * The area begins with a 12-byte header, followed by one 8-byte entry per slot. The entry's
     * first int holds the slot number, and its second receives the offset of the block written
     * here.
     */
    @Override
    public int SerializeDistinctValue(byte[] udt_bytes, int udt_size, int i) {
        AccessSharedMem mem = new AccessSharedMem(this.fnc);
        int oid = mem.GetUdtOutValueOffset();
        // No output area in shared memory, so report failure and let the FNC route carry the
        // value.
        if (oid == 0)
            return -1;

        // Example: for i = 2 the entry starts at oid + 12 + 16 = oid + 28.
        int obj_offset = oid + 12 + (8 * i);
        mem.Position(obj_offset);
        int offset = mem.GetInt();
        // The entry must already hold this slot's index; any other value leaves the slot untouched
        // and reports failure.
        if (offset != i)
            return -1;

        // Asks for room for a 12-byte header (size, kind, length) plus the payload; a 24-byte
        // timestamp-with-zone period asks for 36 bytes.
        int dataSize = udt_size + 12;
        int iv[] = new int[1];
        mem.GetUDFSrvMem(dataSize, iv, new int[1]);
        offset = iv[0];

        if (offset > 0) {
            // The allocator may grant more than was asked for, so the size recorded in the block
            // is the size actually allocated.
            dataSize = mem.GetAllocateUDFSrvMemSize(offset);

            // Links the slot entry to the new block through the entry's second int.
            mem.Position(obj_offset + 4);
            mem.PutInt(offset);
            // Block layout: allocated size, UDT kind code, payload length, then the payload bytes.
            mem.Position(offset);
            mem.PutInt(dataSize);
            mem.PutInt(UDTKind.getInt(kindc.getUDTKind()));
            mem.PutInt(udt_size);
            mem.PutBytes(udt_bytes, 0, udt_size);
            // A positive return tells output and returns that the FNC set call is not needed.
            return dataSize;
        }
        return -1;
    }
    
    
    @Override
    public com.pribedex.fnc.Struct get(Parcel in) throws Exception {
            // Reads a period from a parcel. The leading int is saved as the UDT handle, and the
            // StructProvider then reads the period itself from the same parcel, so the handle has
            // to be consumed first.
            int value = in.getInt();
            getTypeInfo().setSavedUdtHandle(value);        
            StructProvider provider = new StructProvider(this, in);
            return new com.pribedex.fnc.Struct(provider);
    }
    
    public com.pribedex.fnc.Struct get(byte[] buf) throws Exception {
            // The handle is reset to -1 because the bytes are already in hand.
            // getDistinctUDTParameter then returns DEFAULT_VALUE until another handle is saved.
            getTypeInfo().setSavedUdtHandle(-1);
            StructProvider provider = new StructProvider(this, buf, true);
            return new com.pribedex.fnc.Struct(provider);
    }
    
    /**
     * Encodes a period into a JAV_PERIOD_SIZE buffer and writes it to the parcel, using the same
     * byte layout as toBytes branch for branch, so the two switches must stay in step. A null
     * period fails Validate.notNull. A period whose getAttributes is null returns without writing
     * anything. Multi-byte numbers are stored low byte first, and fields are read from Calendars
     * in the JVM default zone, except that the zone kinds first convert each bound to UTC.
     */
    @Override
    public void put(Parcel out, Struct v) throws IOException, SQLException,
            Exception { 
        Validate.notNull(v);

        // Bytes a branch does not set stay zero, since Java zero-fills new arrays.
        byte buf[] = new byte[JAV_PERIOD_SIZE]; 
        
        switch(getTypeInfo().getUDTKind()) {
            case PeriodDateKind: {
                Calendar cal = null;
                
                Object []val=v.getAttributes();
                
                if(val==null)
                    return;
                
                java.sql.Date dt1 = (java.sql.Date)val[0];      
                java.sql.Date dt2 = (java.sql.Date)val[1];
                
                int date=0;
                
                cal = Calendar.getInstance();
                cal.setTime(dt1);           
                // Dates pack as (year - 1900) * 10000 + month * 100 + day; 2024-03-15 gives 124 *
                // 10000 + 300 + 15 = 1240315. Years before 1900 give a negative int, stored in
                // two's complement.
                date = (cal.get(Calendar.YEAR)-1900)* 10000 + (cal.get(Calendar.MONTH) + 1) * 100 + cal.get(Calendar.DATE);
                
                // Java masks int shift counts to five bits, so fac * 8 of 56, 48, 40 and 32 acts
                // as 24, 16, 8 and 0. buf[3] therefore gets the top byte and buf[0] the low byte:
                // 1240315 is 0x0012ECFB and lands as FB EC 12 00.
                for(int i = (Integer.SIZE >> 3) - 1, fac = (Integer.SIZE >> 3) + 3; i >= 0; i --, fac -- ){
                    buf[i] = (byte)((date>>(fac * 8)) & (0xff));
                }
                
                cal.setTime(dt2); 
                date = (cal.get(Calendar.YEAR) - 1900) * 10000 + (cal.get(Calendar.MONTH) + 1) * 100 + cal.get(Calendar.DATE);
                
                for(int i = (Integer.SIZE >> 3) - 1, fac = (Integer.SIZE >> 3) + 3; i >= 0; i --, fac -- ){
                    // Same loop shifted by four, so the end date fills bytes 4 to 7.
                    buf[i+4] = (byte)((date>>(fac * 8)) & (0xff));
                }
                
            }
            break;
            
            // Time layout per bound: 4-byte microseconds within the minute, then an hour byte and
            // a minute byte. The start fills bytes 0-5 and the end fills 6-11.
            case PeriodTimeKind: { 
                
                Calendar cal = null;
                
                Object []val=v.getAttributes();
                
                if(val==null)
                    return;
                
                java.sql.Time tm1 = (java.sql.Time)val[0];
                java.sql.Time tm2 = (java.sql.Time)val[1];
                
                int offset=0;
                byte h = 0;
                byte m = 0;
                int ms = 0;
                int fc = 0;
                
                cal=Calendar.getInstance();
                cal.setTime(tm1);
                h = (byte)(cal.get(Calendar.HOUR_OF_DAY));
                m = (byte)(cal.get(Calendar.MINUTE));
                // Seconds and milliseconds become microseconds: 12:34:56.789 gives 56 * 1000000 +
                // 789 * 1000 = 56789000, which stays below 60000000 and fits an int.
                ms = cal.get(Calendar.MILLISECOND)*1000 + cal.get(Calendar.SECOND)*1000000; 
                
                offset = 0;
                fc = (Integer.SIZE >> 3) - 1;
                // j counts 3 down to 0 as i walks bytes 3 down to 0, so buf[3] takes ms >> 24 and
                // buf[0] the low byte; offset ends at 4.
                for(int i=fc, j=3; i>=0; i--, j--){
                    buf[i] = (byte)((ms >> (j * 8)) & (0xff));
                    offset ++;
                }
                
                // Hour of day (0-23) and minute (0-59) each fit in one byte.
                buf[offset] = h;
                offset ++;
                buf[offset] = m;
                offset ++;
                
                cal.setTime(tm2);
                h = (byte)(cal.get(Calendar.HOUR_OF_DAY));
                m = (byte)(cal.get(Calendar.MINUTE));
                ms = cal.get(Calendar.MILLISECOND)*1000 + cal.get(Calendar.SECOND)*1000000; 
                
                // offset is 6 here, so fc = 9 and the end's microseconds fill bytes 6-9, low byte
                // first. That leaves the hour at byte 10 and the minute at 11.
                fc = offset + (Integer.SIZE >> 3) - 1;
                for(int i=fc, j=3; i>=fc-3; i--, j--){
                    buf[i] = (byte)((ms >> (j * 8)) & (0xff));
                    offset ++;
                }
                
                buf[offset] = h;
                offset ++;
                buf[offset] = m;
                offset ++;
            }
            break;

            // Timestamp layout per bound, 10 bytes each: 4-byte microseconds within the minute, a
            // 2-byte year low byte first, then month, day, hour and minute bytes.
            case PeriodTimestampKind: { 
                
                Calendar cal = null;
                
                Object []val=v.getAttributes();
                
                if(val==null)
                    return;
                
                java.sql.Timestamp ts1 = (java.sql.Timestamp)val[0];
                java.sql.Timestamp ts2 = (java.sql.Timestamp)val[1];
                
                int offset=0;
                int fc = 0;
                
                short y=0;
                byte mon=0;
                byte d=0;
                byte h = 0;
                byte min = 0;
                int ms = 0;
                
                cal=Calendar.getInstance();
                cal.setTime(ts1);
                y = (short)(cal.get(Calendar.YEAR));
                mon = (byte)(cal.get(Calendar.MONTH) + 1);
                d = (byte)(cal.get(Calendar.DAY_OF_MONTH));
                h = (byte)(cal.get(Calendar.HOUR_OF_DAY));
                min = (byte)(cal.get(Calendar.MINUTE));
                // The fraction comes from getNanos at microsecond precision: second 45 with
                // 123456789 nanos gives 45000000 + 123456 = 45123456.
                ms = cal.get(Calendar.SECOND)*1000000+((ts1.getNanos())/1000);
                
                offset = 0;
                fc = (Integer.SIZE >> 3) - 1;
                for(int i=fc, j=3; i>=0; i--, j--){
                    buf[i] = (byte)((ms >> (j * 8)) & (0xff));
                    offset ++;
                }
                
                // Year 2024 is 0x07E8 and is stored as E8 07.
                buf[offset] = (byte)(y & 0xff);
                offset ++;
                buf[offset] = (byte)((y>>8) & 0xff);
                offset ++;
                
                // Calendar months are 0-based, so 1 was added above to store 1-12.
                buf[offset] = mon;
                offset ++;
                buf[offset] = d;
                offset ++;
                buf[offset] = h;
                offset ++;
                buf[offset] = min;
                offset ++;
                
                cal.setTime(ts2);
                y = (short)(cal.get(Calendar.YEAR));
                mon = (byte)(cal.get(Calendar.MONTH) + 1);
                d = (byte)(cal.get(Calendar.DAY_OF_MONTH));
                h = (byte)(cal.get(Calendar.HOUR_OF_DAY));
                min = (byte)(cal.get(Calendar.MINUTE));
                ms = cal.get(Calendar.SECOND)*1000000+((ts2.getNanos())/1000); 
                
                // offset is 10 here, so the end bound's microseconds take bytes 10-13 and its year
                // starts at byte 14.
                fc = offset + (Integer.SIZE >> 3) - 1;
                for(int i=fc, j=3; i>=fc-3; i--, j--){
                    buf[i] = (byte)((ms >> (j * 8)) & (0xff));
                    offset ++;
                }
                
                buf[offset] = (byte)(y & 0xff);
                offset ++;
                buf[offset] = (byte)((y>>8) & 0xff);
                offset ++;
                
                buf[offset] = mon;
                offset ++;
                buf[offset] = d;
                offset ++;
                buf[offset] = h;
                offset ++;
                buf[offset] = min;
                offset ++;
            }
            break;
            
            // Time-with-zone layout per bound, 8 bytes each: the time converted to UTC (4-byte
            // microseconds, hour, minute), then an encoded zone hour and a zone minute.
            case PeriodTimeWithTimeZoneKind: {
                        
                Calendar cal = null;
                
                Object []val=v.getAttributes();
                
                if(val==null)
                    return;
                
                // Each bound is a nested Struct whose attributes are a java.sql.Time and a
                // Calendar carrying the zone, the same shape as in DEFAULT_VALUE.
                com.pribedex.fnc.Struct sttm1 = (com.pribedex.fnc.Struct)val[0];
                com.pribedex.fnc.Struct sttm2 = (com.pribedex.fnc.Struct)val[1];
                
                val=sttm1.getAttributes();
                java.sql.Time tm1 = (java.sql.Time)val[0];
                Calendar tm_zone1 = (Calendar)val[1];
                
                val=sttm2.getAttributes();
                java.sql.Time tm2 = (java.sql.Time)val[0];
                Calendar tm_zone2=(Calendar)val[1];
                
                int offset=0;
                byte h = 0;
                byte m = 0;
                int ms = 0;
                int fc = 0;
                String [] ivals = null; 
                
                String tz = null; 
                String tz_num = null;
                
                // A zone ID such as GMT+05:30 gives the text +05:30 directly; a bare GMT ID is too
                // short and takes the raw-offset branch.
                if(tm_zone1.getTimeZone().getID().startsWith("GMT") && tm_zone1.getTimeZone().getID().length() > 3) {
                    tz = tm_zone1.getTimeZone().getID().substring(3);
                }
                else {
                    // Other zones use the raw offset, which TimeZone reports without daylight
                    // saving. Example: 19800000 ms becomes 19800 s, hour 5, minute (19800 - 18000)
                    // / 60 = 30, text +05:30.
                    int off = tm_zone1.getTimeZone().getRawOffset();
                    off = off/1000; 
                    if(off > 0) { 
                        h = (byte)(off/3600);
                        m = (byte)((off-(h*3600))/60); 
                        tz = String.format("+%02d:%02d", h, m);
                    }
                    else{
                        // Zero and negative offsets both take this branch: -18000000 ms gives
                        // -05:00, and a zero offset gives -00:00.
                        off = -1*off;
                        h = (byte)(off/3600);;
                        m = (byte)((off-(h*3600))/60); 
                        tz = String.format("-%02d:%02d", h, m);
                    }
                }
                // Dropping the colon gives the +HHMM form that the Z pattern letter parses; +05:30
                // becomes +0530.
                ivals = tz.split(":"); 
                tz_num = ivals[0] + ivals[1]; 
                cal=Calendar.getInstance();
                cal.setTime(tm1);
                // The Z pattern letter makes the parsed instant follow the appended offset rather
                // than the formatter's own zone.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z");
                // The time is rebuilt as text on 1970-01-01 from its wall-clock fields in the
                // default-zone Calendar, with the zone appended. The text is then parsed and read
                // back in UTC; 10:15:00.000 +0530 reads as 04:45 UTC.
                String start_str = String.format("1970-01-01 %02d:%02d:%02d.%03d ", cal.get(Calendar.HOUR_OF_DAY),cal.get(Calendar.MINUTE),cal.get(Calendar.SECOND),cal.get(Calendar.MILLISECOND));
                start_str = start_str + tz_num;
                // Only the time fields survive, so a bound whose UTC instant falls on another day
                // just wraps: 02:00 +0530 gives 20:30.
                java.util.Date new_dt = sdf.parse(start_str);
                Calendar new_cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                new_cal.setTime(new_dt);

                h = (byte)(new_cal.get(Calendar.HOUR_OF_DAY));
                m = (byte)(new_cal.get(Calendar.MINUTE));
                // Microseconds here come from the UTC Calendar's millisecond field, so precision
                // is whole milliseconds.
                ms = ((new_cal.get(Calendar.SECOND)*1000000) + (new_cal.get(Calendar.MILLISECOND)*1000) );
                
                offset = 0;
                fc = (Integer.SIZE >> 3) - 1;
                for(int i=fc, j=3; i>=0; i--, j--){
                    buf[i] = (byte)((ms >> (j * 8)) & (0xff));
                    offset ++;
                }
                
                // h and m hold the UTC hour and minute at this point and are reused just below for
                // the zone bytes, so these two writes must come before the zone parsing.
                buf[offset] = h;
                offset ++;
                buf[offset] = m;
                offset ++;
                
                // Encodes the zone text into two bytes. +05:30 gives hour byte 21 (16 + 5) and
                // minute 30, and -05:30 gives 5 and 30. +00:00 gives 0x10 and -00:00 gives 0. Text
                // without exactly one colon stores 0 and 0.
                if(tz != null && !tz.equals("")){
                    String[] vals = tz.split(":"); 
                    if(vals != null && vals.length == 2){
                        int neg = 1;
                        
                        int fp=0;
                        int len = vals[0].length(); 
                        // Leading spaces and plus signs are skipped. A minus stops the scan at its
                        // own position, so it stays in the substring and parseInt sees a negative
                        // number: -05 parses to -5.
                        for(fp=0;fp < len;fp ++){
                            if(vals[0].charAt(fp) == ' ' || vals[0].charAt(fp) == '+'){
                                continue;
                            }else if(vals[0].charAt(fp) == '-'){
                                neg = -1;
                                break;
                            }
                            else {
                                break;
                            }
                        }
                        vals[0] = vals[0].substring(fp); 
                        
                        if(vals[0] != null && !vals[0].equals(""))
                            h = (byte)Integer.parseInt(vals[0]);
                        else 
                            h = 0;
                        if(vals[1] != null && !vals[1].equals(""))
                            m = (byte)Integer.parseInt(vals[1]);
                        else 
                            m = 0;
                        
                        // A negative hour is stored as its magnitude, a positive one as 16 plus
                        // the hour.
                        if(h < 0) {
                            h = (byte)(-1 * h);
                        }
                        else if(h > 0){
                            h = (byte)(16 + h);
                        }
                        else {
                            // A zero hour is told apart by the sign seen in the text: -00 stores 0
                            // and +00 stores 0x10.
                            if(neg == -1) {
                                h = (byte)0;
                            }
                            else {
                                h = (byte)0x10;
                            }
                        }
                    }
                    else {
                        h = 0;
                        m = 0;
                    }
                }
                else {
                    h = 0;
                    m = 0;
                }
                buf[offset] = h;
                offset ++;
                buf[offset] = m;
                offset ++;
                
                // The end bound repeats the zone derivation with its own Calendar, so start and
                // end may carry different zones.
                if(tm_zone2.getTimeZone().getID().startsWith("GMT") && tm_zone2.getTimeZone().getID().length() > 3) {
                    tz = tm_zone2.getTimeZone().getID().substring(3);
                }
                else {
                    int off = tm_zone2.getTimeZone().getRawOffset();
                    off = off/1000; 
                    if(off > 0) { 
                        h = (byte)(off/3600);
                        m = (byte)((off-(h*3600))/60);  
                        tz = String.format("+%02d:%02d", h, m);
                    }
                    else{
                        off = -1*off;
                        h = (byte)(off/3600);;
                        m = (byte)((off-(h*3600))/60);  
                        tz = String.format("-%02d:%02d", h, m);
                    }
                }
                ivals = tz.split(":"); 
                tz_num = ivals[0] + ivals[1];
                cal=Calendar.getInstance();
                cal.setTime(tm2);
                start_str = String.format("1970-01-01 %02d:%02d:%02d.%03d ", cal.get(Calendar.HOUR_OF_DAY),cal.get(Calendar.MINUTE),cal.get(Calendar.SECOND),cal.get(Calendar.MILLISECOND));
                start_str = start_str + tz_num;
                new_dt = sdf.parse(start_str);
                new_cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                new_cal.setTime(new_dt);

                h = (byte)(new_cal.get(Calendar.HOUR_OF_DAY));
                m = (byte)(new_cal.get(Calendar.MINUTE));
                ms = ((new_cal.get(Calendar.SECOND)*1000000) + (new_cal.get(Calendar.MILLISECOND)*1000) );
                
                // offset is 8 here, so the end's microseconds go to bytes 8-11, its UTC hour and
                // minute to 12 and 13, and its zone to 14 and 15.
                fc = offset + (Integer.SIZE >> 3) - 1;
                for(int i=fc, j=3; i>=fc-3; i--, j--){
                    buf[i] = (byte)((ms >> (j * 8)) & (0xff));
                    offset ++;
                }
                
                buf[offset] = h;
                offset ++;
                buf[offset] = m;
                offset ++;
                
                // Same zone encoding as the start bound, written to the last two bytes.
                if(tz != null && !tz.equals("")){
                    String[] vals = tz.split(":"); 
                    if(vals != null && vals.length == 2){
                        int neg = 1;
                        
                        int fp=0;
                        int len = vals[0].length(); 
                        for(fp=0;fp < len;fp ++){
                            if(vals[0].charAt(fp) == ' ' || vals[0].charAt(fp) == '+'){
                                continue;
                            }else if(vals[0].charAt(fp) == '-'){
                                neg = -1;
                                break;
                            }
                            else {
                                break;
                            }
                        }
                        vals[0] = vals[0].substring(fp); 
                        
                        if(vals[0] != null && !vals[0].equals(""))
                            h = (byte)Integer.parseInt(vals[0]);
                        else 
                            h = 0;
                        if(vals[1] != null && !vals[1].equals(""))
                            m = (byte)Integer.parseInt(vals[1]);
                        else 
                            m = 0;
                        
                        if(h < 0) {
                            h = (byte)(-1 * h);
                        }
                        else if(h > 0){
                            h = (byte)(16 + h);
                        }
                        else {
                            if(neg == -1) {
                                h = (byte)0;
                            }
                            else {
                                h = (byte)0x10;
                            }
                        }
                    }
                    else {
                        h = 0;
                        m = 0;
                    }
                }
                else {
                    h = 0;
                    m = 0;
                }
                buf[offset] = h;
                offset ++;
                buf[offset] = m;
                offset ++;
            }
            break;
            
            // Timestamp-with-zone layout per bound, 12 bytes each: UTC microseconds within the
            // minute, a 2-byte year, month, day, hour and minute, then a zone hour and a zone
            // minute.
            case PeriodTimestampWithTimeZoneKind: {
                Calendar cal = null;
                
                Object []val=v.getAttributes();
                
                if(val==null)
                    return;
                
                com.pribedex.fnc.Struct stts1 = (com.pribedex.fnc.Struct)val[0];
                com.pribedex.fnc.Struct stts2 = (com.pribedex.fnc.Struct)val[1];
                
                val=stts1.getAttributes();
                java.sql.Timestamp ts1 = (java.sql.Timestamp)val[0];
                Calendar ts_zone1 = (Calendar)val[1];
                
                val=stts2.getAttributes();
                java.sql.Timestamp ts2 = (java.sql.Timestamp)val[0];
                Calendar ts_zone2=(Calendar)val[1];
                
                int offset=0;
                byte h = 0;
                byte m = 0;
                short y = 0; 
                byte mon = 0; 
                byte day = 0;
                int ms = 0;
                int fc = 0;
                String [] ivals = null; 
                
                String tz = null; 
                String tz_num = null;
                
                // Zone text is derived as for times with zone: taken directly from a GMT-prefixed
                // ID, otherwise built from the raw offset.
                if(ts_zone1.getTimeZone().getID().startsWith("GMT") && ts_zone1.getTimeZone().getID().length() > 3){   
                    tz = ts_zone1.getTimeZone().getID().substring(3);
                }
                else{
                    int off = ts_zone1.getTimeZone().getRawOffset();
                    off = off/1000; 
                    if(off > 0) { 
                        h = (byte)(off/3600);
                        m = (byte)((off-(h*3600))/60);  
                        tz = String.format("+%02d:%02d", h, m);
                    }
                    else{
                        off = -1*off;
                        h = (byte)(off/3600);;
                        m = (byte)((off-(h*3600))/60); 
                        tz = String.format("-%02d:%02d", h, m);
                    }
                }
                ivals = tz.split(":"); 
                tz_num = ivals[0] + ivals[1]; 
                cal=Calendar.getInstance();
                cal.setTime(ts1);
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z");
                // Unlike the time case, the full date is kept, so moving to UTC can change year,
                // month and day: 2024-01-01 02:00:00.000 +0530 becomes 2023-12-31 20:30 UTC.
                String start_str = String.format("%04d-%02d-%02d %02d:%02d:%02d.%03d ", cal.get(Calendar.YEAR),cal.get(Calendar.MONTH) + 1,cal.get(Calendar.DAY_OF_MONTH),
                cal.get(Calendar.HOUR_OF_DAY),cal.get(Calendar.MINUTE),cal.get(Calendar.SECOND),cal.get(Calendar.MILLISECOND));
                start_str = start_str + tz_num;
                java.util.Date new_dt = sdf.parse(start_str);
                Calendar new_cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                new_cal.setTime(new_dt);
                
                y = (short)(new_cal.get(Calendar.YEAR));
                mon = (byte)(new_cal.get(Calendar.MONTH) + 1);
                day = (byte)(new_cal.get(Calendar.DAY_OF_MONTH));
                h = (byte)(new_cal.get(Calendar.HOUR_OF_DAY));
                m = (byte)(new_cal.get(Calendar.MINUTE));
                // A whole-minute offset leaves the seconds unchanged. The fraction is taken from
                // getNanos at microsecond precision rather than from the parsed milliseconds.
                ms = ((new_cal.get(Calendar.SECOND)*1000000) + (ts1.getNanos()/1000));
                
                offset = 0;

                fc = (Integer.SIZE >> 3) - 1;
                for(int i=fc, j=3; i>=0; i--, j--){
                    buf[i] = (byte)((ms >> (j * 8)) & (0xff));
                    offset ++;
                }
                buf[offset] = (byte)(y & 0xff);
                offset ++;
                buf[offset] = (byte)((y>>8) & 0xff);
                offset ++;

                buf[offset] = mon;
                offset ++;
                buf[offset] = day;
                offset ++;
                buf[offset] = h;
                offset ++;
                buf[offset] = m;
                offset ++;
                
                // The start bound's zone bytes follow its minute, at bytes 10 and 11.
                if(tz != null && !tz.equals("")){
                    String[] vals = tz.split(":"); 
                    if(vals != null && vals.length == 2){
                        int neg = 1;
                        
                        int fp=0;
                        int len = vals[0].length(); 
                        for(fp=0;fp < len;fp ++){
                            if(vals[0].charAt(fp) == ' ' || vals[0].charAt(fp) == '+'){
                                continue;
                            }else if(vals[0].charAt(fp) == '-'){
                                neg = -1;
                                break;
                            }
                            else {
                                break;
                            }
                        }
                        vals[0] = vals[0].substring(fp); 
                        
                        if(vals[0] != null && !vals[0].equals(""))
                            h = (byte)Integer.parseInt(vals[0]);
                        else 
                            h = 0;
                        if(vals[1] != null && !vals[1].equals(""))
                            m = (byte)Integer.parseInt(vals[1]);
                        else 
                            m = 0;
                        
                        if(h < 0) {
                            h = (byte)(-1 * h);
                        }
                        else if(h > 0){
                            h = (byte)(16 + h);
                        }
                        else {
                            if(neg == -1) {
                                h = (byte)0;
                            }
                            else {
                                h = (byte)0x10;
                            }
                        }
                    }
                    else {
                        h = 0;
                        m = 0;
                    }
                }
                else {
                    h = 0;
                    m = 0;
                }
                buf[offset] = h;
                offset ++;
                buf[offset] = m;
                offset ++;
                
                // The end bound takes its zone from ts_zone2, which may differ from the start's.
                if(ts_zone2.getTimeZone().getID().startsWith("GMT") && ts_zone2.getTimeZone().getID().length() > 3){    
                    tz = ts_zone2.getTimeZone().getID().substring(3);
                }
                else{
                    int off = ts_zone2.getTimeZone().getRawOffset();
                    off = off/1000; 
                    if(off > 0) { 
                        h = (byte)(off/3600);
                        m = (byte)((off-(h*3600))/60);  
                        tz = String.format("+%02d:%02d", h, m);
                    }
                    else{
                        off = -1*off;
                        h = (byte)(off/3600);;
                        m = (byte)((off-(h*3600))/60); 
                        tz = String.format("-%02d:%02d", h, m);
                    }
                }
                ivals = tz.split(":"); 
                tz_num = ivals[0] + ivals[1]; 
                cal=Calendar.getInstance();
                cal.setTime(ts2);
                start_str = String.format("%04d-%02d-%02d %02d:%02d:%02d.%03d ", cal.get(Calendar.YEAR),cal.get(Calendar.MONTH) + 1,cal.get(Calendar.DAY_OF_MONTH),
                cal.get(Calendar.HOUR_OF_DAY),cal.get(Calendar.MINUTE),cal.get(Calendar.SECOND),cal.get(Calendar.MILLISECOND));
                start_str = start_str + tz_num;
                new_dt = sdf.parse(start_str);
                new_cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                new_cal.setTime(new_dt);
                
                y = (short)(new_cal.get(Calendar.YEAR));
                mon = (byte)(new_cal.get(Calendar.MONTH) + 1);
                day = (byte)(new_cal.get(Calendar.DAY_OF_MONTH));
                h = (byte)(new_cal.get(Calendar.HOUR_OF_DAY));
                m = (byte)(new_cal.get(Calendar.MINUTE));
                ms = ((new_cal.get(Calendar.SECOND)*1000000) + (ts2.getNanos()/1000));  
                
                // offset is 12 here, so the end's microseconds take bytes 12-15, its year 16-17,
                // month through minute 18-21, and its zone 22-23.
                fc = offset + (Integer.SIZE >> 3) - 1;
                for(int i=fc, j=3; i>=fc-3; i--, j--){
                    buf[i] = (byte)((ms >> (j * 8)) & (0xff));
                    offset ++;
                }
                buf[offset] = (byte)(y & 0xff);
                offset ++;
                buf[offset] = (byte)((y>>8) & 0xff);
                offset ++;

                buf[offset] = mon;
                offset ++;
                buf[offset] = day;
                offset ++;
                buf[offset] = h;
                offset ++;
                buf[offset] = m;
                offset ++;
                
                // Zone encoding identical to the start bound's.
                if(tz != null && !tz.equals("")){
                    String[] vals = tz.split(":"); 
                    if(vals != null && vals.length == 2){
                        int neg = 1;
                        
                        int fp=0;
                        int len = vals[0].length(); 
                        for(fp=0;fp < len;fp ++){
                            if(vals[0].charAt(fp) == ' ' || vals[0].charAt(fp) == '+'){
                                continue;
                            }else if(vals[0].charAt(fp) == '-'){
                                neg = -1;
                                break;
                            }
                            else {
                                break;
                            }
                        }
                        vals[0] = vals[0].substring(fp); 
                        
                        if(vals[0] != null && !vals[0].equals(""))
                            h = (byte)Integer.parseInt(vals[0]);
                        else 
                            h = 0;
                        if(vals[1] != null && !vals[1].equals(""))
                            m = (byte)Integer.parseInt(vals[1]);
                        else 
                            m = 0;
                        
                        if(h < 0) {
                            h = (byte)(-1 * h);
                        }
                        else if(h > 0){
                            h = (byte)(16 + h);
                        }
                        else {
                            if(neg == -1) {
                                h = (byte)0;
                            }
                            else {
                                h = (byte)0x10;
                            }
                        }
                    }
                    else {
                        h = 0;
                        m = 0;
                    }
                }
                else {
                    h = 0;
                    m = 0;
                }
                buf[offset] = h;
                offset ++;
                buf[offset] = m;
                offset ++;
            }
            break;

        }
        
        // Writes exactly JAV_PERIOD_SIZE bytes with no leading handle int, whereas get(Parcel)
        // reads a handle int before the period.
        out.out.write(buf);
    }

    /**
     * Decodes an encoded period by wrapping the bytes in a Parcel and letting StructProvider read
     * it, the same route get(Parcel) takes after consuming the handle.
     */
    @Override
    protected com.pribedex.fnc.Struct fromBytes(byte buf[]) throws Exception {
        Parcel in = new Parcel(new ByteArrayInputStream(buf));
        StructProvider provider = new StructProvider(this, in);
        return new com.pribedex.fnc.Struct(provider);
    }

    /**
     * Encodes a period into a new JAV_PERIOD_SIZE array. These bytes are what output, returns,
     * putPDT, output4udt and serializePeriod4TabOpTransformOff send. The layout matches put's
     * branch for branch, and a period whose attributes are null also yields all-zero bytes.
     */
    @Override
    protected byte[] toBytes(Struct val) throws SQLException, Exception {
        byte buf[] = new byte[JAV_PERIOD_SIZE]; 
        // a null value is encoded as all zero bytes
        if(val == null)
            return buf;
        
        switch(getTypeInfo().getUDTKind()) {
            case PeriodDateKind: {
                Calendar cal = null;
                
                Object []val1=val.getAttributes();
                
                if(val1==null)
                    return buf;
                
                java.sql.Date dt1 = (java.sql.Date)val1[0];     
                java.sql.Date dt2 = (java.sql.Date)val1[1];
                
                int date=0;
                
                cal = Calendar.getInstance();
                cal.setTime(dt1);           
                // Example: 1999-12-31 gives 99 * 10000 + 1200 + 31 = 991231.
                date = (cal.get(Calendar.YEAR)-1900)* 10000 + (cal.get(Calendar.MONTH) + 1) * 100 + cal.get(Calendar.DATE);
                
                // Stored low byte first, because the shifts of 56 down to 32 are masked to 24 down
                // to 0.
                for(int i = (Integer.SIZE >> 3) - 1, fac = (Integer.SIZE >> 3) + 3; i >= 0; i --, fac -- ){
                    buf[i] = (byte)((date>>(fac * 8)) & (0xff));
                }
                
                cal.setTime(dt2); 
                date = (cal.get(Calendar.YEAR) - 1900) * 10000 + (cal.get(Calendar.MONTH) + 1) * 100 + cal.get(Calendar.DATE);
                
                for(int i = (Integer.SIZE >> 3) - 1, fac = (Integer.SIZE >> 3) + 3; i >= 0; i --, fac -- ){
                    buf[i+4] = (byte)((date>>(fac * 8)) & (0xff));
                }
            }
            break; 
            
            case PeriodTimeKind: { 
                
                Calendar cal = null;
                
                Object []val1=val.getAttributes();
                
                if(val1==null)
                    return buf;
                
                java.sql.Time tm1 = (java.sql.Time)val1[0];
                java.sql.Time tm2 = (java.sql.Time)val1[1];
                
                int offset=0;
                byte h = 0;
                byte m = 0;
                int ms = 0;
                int fc = 0;
                
                cal=Calendar.getInstance();
                cal.setTime(tm1);
                h = (byte)(cal.get(Calendar.HOUR_OF_DAY));
                m = (byte)(cal.get(Calendar.MINUTE));
                // Example: 23:59:30.250 gives 30 * 1000000 + 250 * 1000 = 30250000 microseconds,
                // stored low byte first in bytes 0-3.
                ms = cal.get(Calendar.MILLISECOND)*1000 + cal.get(Calendar.SECOND)*1000000; 
                
                offset = 0;
                fc = (Integer.SIZE >> 3) - 1;
                for(int i=fc, j=3; i>=0; i--, j--){
                    buf[i] = (byte)((ms >> (j * 8)) & (0xff));
                    offset ++;
                }
                
                buf[offset] = h;
                offset ++;
                buf[offset] = m;
                offset ++;
                
                cal.setTime(tm2);
                h = (byte)(cal.get(Calendar.HOUR_OF_DAY));
                m = (byte)(cal.get(Calendar.MINUTE));
                ms = cal.get(Calendar.MILLISECOND)*1000 + cal.get(Calendar.SECOND)*1000000; 
                
                fc = offset + (Integer.SIZE >> 3) - 1;
                // The end time takes bytes 6-9, then its hour at byte 10 and minute at 11.
                for(int i=fc, j=3; i>=fc-3; i--, j--){
                    buf[i] = (byte)((ms >> (j * 8)) & (0xff));
                    offset ++;
                }
                
                buf[offset] = h;
                offset ++;
                buf[offset] = m;
                offset ++;
            }
            break;
            
            case PeriodTimestampKind: { 
                
                Calendar cal = null;
                
                Object []val1=val.getAttributes();
                
                if(val1==null)
                    return buf;
                
                java.sql.Timestamp ts1 = (java.sql.Timestamp)val1[0];
                java.sql.Timestamp ts2 = (java.sql.Timestamp)val1[1];
                
                int offset=0;
                int fc = 0;
                
                short y=0;
                byte mon=0;
                byte d=0;
                byte h = 0;
                byte m = 0;
                int ms = 0;
                
                cal=Calendar.getInstance();
                cal.setTime(ts1);
                y = (short)(cal.get(Calendar.YEAR));
                mon = (byte)(cal.get(Calendar.MONTH) + 1);
                d = (byte)(cal.get(Calendar.DAY_OF_MONTH));
                h = (byte)(cal.get(Calendar.HOUR_OF_DAY));
                m = (byte)(cal.get(Calendar.MINUTE));
                // Microseconds within the minute are seconds times a million plus getNanos / 1000,
                // which drops digits below a microsecond.
                ms = cal.get(Calendar.SECOND)*1000000+((ts1.getNanos())/1000);
                
                offset = 0;
                fc = (Integer.SIZE >> 3) - 1;
                for(int i=fc, j=3; i>=0; i--, j--){
                    buf[i] = (byte)((ms >> (j * 8)) & (0xff));
                    offset ++;
                }
                
                // Year 1999 is 0x07CF and lands as CF 07 in bytes 4 and 5.
                buf[offset] = (byte)(y & 0xff);
                offset ++;
                buf[offset] = (byte)((y>>8) & 0xff);
                offset ++;
                
                buf[offset] = mon;
                offset ++;
                buf[offset] = d;
                offset ++;
                buf[offset] = h;
                offset ++;
                buf[offset] = m;
                offset ++;
                
                cal.setTime(ts2);
                y = (short)(cal.get(Calendar.YEAR));
                mon = (byte)(cal.get(Calendar.MONTH) + 1);
                d = (byte)(cal.get(Calendar.DAY_OF_MONTH));
                h = (byte)(cal.get(Calendar.HOUR_OF_DAY));
                m = (byte)(cal.get(Calendar.MINUTE));
                ms = cal.get(Calendar.SECOND)*1000000+((ts2.getNanos())/1000); 
                
                fc = offset + (Integer.SIZE >> 3) - 1;
                for(int i=fc, j=3; i>=fc-3; i--, j--){
                    buf[i] = (byte)((ms >> (j * 8)) & (0xff));
                    offset ++;
                }
                
                buf[offset] = (byte)(y & 0xff);
                offset ++;
                buf[offset] = (byte)((y>>8) & 0xff);
                offset ++;
                
                buf[offset] = mon;
                offset ++;
                buf[offset] = d;
                offset ++;
                buf[offset] = h;
                offset ++;
                buf[offset] = m;
                offset ++;
            }
            break;
            
            // Same conversion as in put: each bound is moved to UTC through a formatted string
            // carrying its zone and is followed by two zone bytes.
            case PeriodTimeWithTimeZoneKind: {
                Calendar cal = null;
                
                Object []val1=val.getAttributes();
                
                if(val1==null)
                    return buf;
                
                com.pribedex.fnc.Struct sttm1 = (com.pribedex.fnc.Struct)val1[0];
                com.pribedex.fnc.Struct sttm2 = (com.pribedex.fnc.Struct)val1[1];
                
                val1=sttm1.getAttributes();
                java.sql.Time tm1 = (java.sql.Time)val1[0];
                Calendar tm_zone1 = (Calendar)val1[1];
                
                val1=sttm2.getAttributes();
                java.sql.Time tm2 = (java.sql.Time)val1[0];
                Calendar tm_zone2=(Calendar)val1[1];
                
                int offset=0;
                byte h = 0;
                byte m = 0;
                int ms = 0;
                int fc = 0;
                String [] ivals = null; 
                
                String tz = null; 
                String tz_num = null;
                
                // Example: the ID GMT-08:00 gives -08:00, which later encodes as zone hour 8 and
                // minute 0.
                if(tm_zone1.getTimeZone().getID().startsWith("GMT") && tm_zone1.getTimeZone().getID().length() > 3) {
                    tz = tm_zone1.getTimeZone().getID().substring(3);
                }
                else {
                    // Non-GMT IDs fall back on getRawOffset, so the stored zone does not include
                    // daylight saving.
                    int off = tm_zone1.getTimeZone().getRawOffset();
                    off = off/1000; 
                    if(off > 0) { 
                        h = (byte)(off/3600);
                        m = (byte)((off-(h*3600))/60);
                        
                        tz = String.format("+%02d:%02d", h, m);
                    }
                    else{
                        off = -1*off;
                        h = (byte)(off/3600);;
                        m = (byte)((off-(h*3600))/60);
                        
                        tz = String.format("-%02d:%02d", h, m);
                    }
                }
                ivals = tz.split(":"); 
                tz_num = ivals[0] + ivals[1]; 
                cal=Calendar.getInstance();
                cal.setTime(tm1);
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z");
                // Example: 23:30:00.000 with -0800 parses to 07:30 UTC; the day change is
                // discarded.
                String start_str = String.format("1970-01-01 %02d:%02d:%02d.%03d ", cal.get(Calendar.HOUR_OF_DAY),cal.get(Calendar.MINUTE),cal.get(Calendar.SECOND),cal.get(Calendar.MILLISECOND));
                start_str = start_str + tz_num;
                java.util.Date new_dt = sdf.parse(start_str);
                Calendar new_cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                new_cal.setTime(new_dt);

                h = (byte)(new_cal.get(Calendar.HOUR_OF_DAY));
                m = (byte)(new_cal.get(Calendar.MINUTE));
                ms = ((new_cal.get(Calendar.SECOND)*1000000) + (new_cal.get(Calendar.MILLISECOND)*1000) );
                
                offset = 0;
                fc = (Integer.SIZE >> 3) - 1;
                for(int i=fc, j=3; i>=0; i--, j--){
                    buf[i] = (byte)((ms >> (j * 8)) & (0xff));
                    offset ++;
                }
                
                buf[offset] = h;
                offset ++;
                buf[offset] = m;
                offset ++;
                
                // Example: -08:00 splits into -08 and 00. The minus stops the scan, so -08 parses
                // to -8 and is stored as 8, with minute 0.
                if(tz != null && !tz.equals("")){
                    String[] vals = tz.split(":"); 
                    if(vals != null && vals.length == 2){
                        int neg = 1;
                        
                        int fp=0;
                        int len = vals[0].length(); 
                        for(fp=0;fp < len;fp ++){
                            if(vals[0].charAt(fp) == ' ' || vals[0].charAt(fp) == '+'){
                                continue;
                            }else if(vals[0].charAt(fp) == '-'){
                                neg = -1;
                                break;
                            }
                            else {
                                break;
                            }
                        }
                        vals[0] = vals[0].substring(fp); 
                        
                        if(vals[0] != null && !vals[0].equals(""))
                            h = (byte)Integer.parseInt(vals[0]);
                        else 
                            h = 0;
                        if(vals[1] != null && !vals[1].equals(""))
                            m = (byte)Integer.parseInt(vals[1]);
                        else 
                            m = 0;
                        
                        // Example: +09 parses to 9 and is stored as 25.
                        if(h < 0) {
                            h = (byte)(-1 * h);
                        }
                        else if(h > 0){
                            h = (byte)(16 + h);
                        }
                        else {
                            if(neg == -1) {
                                h = (byte)0;
                            }
                            else {
                                h = (byte)0x10;
                            }
                        }
                    }
                    else {
                        h = 0;
                        m = 0;
                    }
                }
                else {
                    h = 0;
                    m = 0;
                }
                buf[offset] = h;
                offset ++;
                buf[offset] = m;
                offset ++;
                
                // The end bound repeats the conversion using tm_zone2.
                if(tm_zone2.getTimeZone().getID().startsWith("GMT") && tm_zone2.getTimeZone().getID().length() > 3) {
                    tz = tm_zone2.getTimeZone().getID().substring(3);
                }
                else {
                    int off = tm_zone2.getTimeZone().getRawOffset();
                    off = off/1000; 
                    if(off > 0) { 
                        h = (byte)(off/3600);
                        m = (byte)((off-(h*3600))/60);  
                        
                        tz = String.format("+%02d:%02d", h, m);
                    }
                    else{
                        off = -1*off;
                        h = (byte)(off/3600);;
                        m = (byte)((off-(h*3600))/60); 
                        
                        tz = String.format("-%02d:%02d", h, m);
                    }
                }
                ivals = tz.split(":"); 
                tz_num = ivals[0] + ivals[1];
                cal=Calendar.getInstance();
                cal.setTime(tm2);
                start_str = String.format("1970-01-01 %02d:%02d:%02d.%03d ", cal.get(Calendar.HOUR_OF_DAY),cal.get(Calendar.MINUTE),cal.get(Calendar.SECOND),cal.get(Calendar.MILLISECOND));
                start_str = start_str + tz_num;
                new_dt = sdf.parse(start_str);
                new_cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                new_cal.setTime(new_dt);

                h = (byte)(new_cal.get(Calendar.HOUR_OF_DAY));
                m = (byte)(new_cal.get(Calendar.MINUTE));
                ms = ((new_cal.get(Calendar.SECOND)*1000000) + (new_cal.get(Calendar.MILLISECOND)*1000) ); 
                
                // The end bound fills bytes 8-15 in the same order as the start.
                fc = offset + (Integer.SIZE >> 3) - 1;
                for(int i=fc, j=3; i>=fc-3; i--, j--){
                    buf[i] = (byte)((ms >> (j * 8)) & (0xff));
                    offset ++;
                }
                
                buf[offset] = h;
                offset ++;
                buf[offset] = m;
                offset ++;
                
                // The end bound's zone bytes go to 14 and 15.
                if(tz != null && !tz.equals("")){
                    String[] vals = tz.split(":"); 
                    if(vals != null && vals.length == 2){
                        int neg = 1;
                        
                        int fp=0;
                        int len = vals[0].length(); 
                        for(fp=0;fp < len;fp ++){
                            if(vals[0].charAt(fp) == ' ' || vals[0].charAt(fp) == '+'){
                                continue;
                            }else if(vals[0].charAt(fp) == '-'){
                                neg = -1;
                                break;
                            }
                            else {
                                break;
                            }
                        }
                        vals[0] = vals[0].substring(fp); 
                        
                        if(vals[0] != null && !vals[0].equals(""))
                            h = (byte)Integer.parseInt(vals[0]);
                        else 
                            h = 0;
                        if(vals[1] != null && !vals[1].equals(""))
                            m = (byte)Integer.parseInt(vals[1]);
                        else 
                            m = 0;
                        
                        if(h < 0) {
                            h = (byte)(-1 * h);
                        }
                        else if(h > 0){
                            h = (byte)(16 + h);
                        }
                        else {
                            if(neg == -1) {
                                h = (byte)0;
                            }
                            else {
                                h = (byte)0x10;
                            }
                        }
                    }
                    else {
                        h = 0;
                        m = 0;
                    }
                }
                else {
                    h = 0;
                    m = 0;
                }
                buf[offset] = h;
                offset ++;
                buf[offset] = m;
                offset ++;
            }
            break;
            
            // Same layout and conversion as the timestamp-with-zone branch of put, 12 bytes per
            // bound.
            case PeriodTimestampWithTimeZoneKind: {
                
                Calendar cal = null;
                
                Object []val1=val.getAttributes();
                
                if(val1==null)
                    return buf;
                
                com.pribedex.fnc.Struct stts1 = (com.pribedex.fnc.Struct)val1[0];
                com.pribedex.fnc.Struct stts2 = (com.pribedex.fnc.Struct)val1[1];
                
                val1=stts1.getAttributes();
                java.sql.Timestamp ts1 = (java.sql.Timestamp)val1[0];
                Calendar ts_zone1 = (Calendar)val1[1];
                
                val1=stts2.getAttributes();
                java.sql.Timestamp ts2 = (java.sql.Timestamp)val1[0];
                Calendar ts_zone2=(Calendar)val1[1];
                
                int offset=0;
                byte h = 0;
                byte m = 0;
                short y = 0; 
                byte mon = 0; 
                byte day = 0;
                int ms = 0;
                int fc = 0;
                String [] ivals = null; 
                
                String tz = null; 
                String tz_num = null;
                
                // Zone text comes from a GMT-prefixed ID or from the raw offset.
                if(ts_zone1.getTimeZone().getID().startsWith("GMT") && ts_zone1.getTimeZone().getID().length() > 3){   
                    tz = ts_zone1.getTimeZone().getID().substring(3);
                }
                else{
                    int off = ts_zone1.getTimeZone().getRawOffset();
                    off = off/1000; 
                    if(off > 0) { 
                        h = (byte)(off/3600);
                        m = (byte)((off-(h*3600))/60);  
                        
                        tz = String.format("+%02d:%02d", h, m);
                    }
                    else{
                        off = -1*off;
                        h = (byte)(off/3600);;
                        m = (byte)((off-(h*3600))/60);  
                        
                        tz = String.format("-%02d:%02d", h, m);
                    }
                }
                ivals = tz.split(":"); 
                tz_num = ivals[0] + ivals[1]; 
                cal=Calendar.getInstance();
                cal.setTime(ts1);
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z");
                // The full date is formatted, so a bound near midnight may land on another day
                // once read in UTC.
                String start_str = String.format("%04d-%02d-%02d %02d:%02d:%02d.%03d ", cal.get(Calendar.YEAR),cal.get(Calendar.MONTH) + 1,cal.get(Calendar.DAY_OF_MONTH),
                cal.get(Calendar.HOUR_OF_DAY),cal.get(Calendar.MINUTE),cal.get(Calendar.SECOND),cal.get(Calendar.MILLISECOND));
                start_str = start_str + tz_num;
                java.util.Date new_dt = sdf.parse(start_str);
                Calendar new_cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                new_cal.setTime(new_dt);
                
                y = (short)(new_cal.get(Calendar.YEAR));
                mon = (byte)(new_cal.get(Calendar.MONTH) + 1);
                day = (byte)(new_cal.get(Calendar.DAY_OF_MONTH));
                h = (byte)(new_cal.get(Calendar.HOUR_OF_DAY));
                m = (byte)(new_cal.get(Calendar.MINUTE));
                // Seconds come from the UTC Calendar and the fraction from getNanos in
                // microseconds.
                ms = ((new_cal.get(Calendar.SECOND)*1000000) + (ts1.getNanos()/1000));
                
                offset = 0;
                
                fc = (Integer.SIZE >> 3) - 1;
                for(int i=fc, j=3; i>=0; i--, j--){
                    buf[i] = (byte)((ms >> (j * 8)) & (0xff));
                    offset ++;
                }
                buf[offset] = (byte)(y & 0xff);
                offset ++;
                buf[offset] = (byte)((y>>8) & 0xff);
                offset ++;
                
                buf[offset] = mon;
                offset ++;
                buf[offset] = day;
                offset ++;
                buf[offset] = h;
                offset ++;
                buf[offset] = m;
                offset ++;

                // Zone encoding as in put; zone text that is empty or has no colon leaves both
                // bytes 0.
                if(tz != null && !tz.equals("")){
                    String[] vals = tz.split(":"); 
                    if(vals != null && vals.length == 2){
                        int neg = 1;
                        
                        int fp=0;
                        int len = vals[0].length(); 
                        for(fp=0;fp < len;fp ++){
                            if(vals[0].charAt(fp) == ' ' || vals[0].charAt(fp) == '+'){
                                continue;
                            }else if(vals[0].charAt(fp) == '-'){
                                neg = -1;
                                break;
                            }
                            else {
                                break;
                            }
                        }
                        vals[0] = vals[0].substring(fp); 
                        
                        if(vals[0] != null && !vals[0].equals(""))
                            h = (byte)Integer.parseInt(vals[0]);
                        else 
                            h = 0;
                        if(vals[1] != null && !vals[1].equals(""))
                            m = (byte)Integer.parseInt(vals[1]);
                        else 
                            m = 0;
                        
                        if(h < 0) {
                            h = (byte)(-1 * h);
                        }
                        else if(h > 0){
                            h = (byte)(16 + h);
                        }
                        else {
                            if(neg == -1) {
                                h = (byte)0;
                            }
                            else {
                                h = (byte)0x10;
                            }
                        }
                    }
                    else {
                        h = 0;
                        m = 0;
                    }
                }
                else {
                    h = 0;
                    m = 0;
                }
                buf[offset] = h;
                offset ++;
                buf[offset] = m;
                offset ++;
                
                // The end bound uses ts_zone2 for its zone.
                if(ts_zone2.getTimeZone().getID().startsWith("GMT") && ts_zone2.getTimeZone().getID().length() > 3){    
                    tz = ts_zone2.getTimeZone().getID().substring(3);
                }
                else{
                    int off = ts_zone2.getTimeZone().getRawOffset();
                    off = off/1000; 
                    if(off > 0) { 
                        h = (byte)(off/3600);
                        m = (byte)((off-(h*3600))/60);  
                        
                        tz = String.format("+%02d:%02d", h, m);
                    }
                    else{
                        off = -1*off;
                        h = (byte)(off/3600);;
                        m = (byte)((off-(h*3600))/60); 
                        
                        tz = String.format("-%02d:%02d", h, m);
                    }
                }
                ivals = tz.split(":"); 
                tz_num = ivals[0] + ivals[1]; 
                cal=Calendar.getInstance();
                cal.setTime(ts2);
                start_str = String.format("%04d-%02d-%02d %02d:%02d:%02d.%03d ", cal.get(Calendar.YEAR),cal.get(Calendar.MONTH) + 1,cal.get(Calendar.DAY_OF_MONTH),
                cal.get(Calendar.HOUR_OF_DAY),cal.get(Calendar.MINUTE),cal.get(Calendar.SECOND),cal.get(Calendar.MILLISECOND));
                start_str = start_str + tz_num;
                new_dt = sdf.parse(start_str);
                new_cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                new_cal.setTime(new_dt);
                
                y = (short)(new_cal.get(Calendar.YEAR));
                mon = (byte)(new_cal.get(Calendar.MONTH) + 1);
                day = (byte)(new_cal.get(Calendar.DAY_OF_MONTH));
                h = (byte)(new_cal.get(Calendar.HOUR_OF_DAY));
                m = (byte)(new_cal.get(Calendar.MINUTE));
                ms = ((new_cal.get(Calendar.SECOND)*1000000) + (ts2.getNanos()/1000));  
                
                // The end bound occupies bytes 12-23.
                fc = offset + (Integer.SIZE >> 3) - 1;
                for(int i=fc, j=3; i>=fc-3; i--, j--){
                    buf[i] = (byte)((ms >> (j * 8)) & (0xff));
                    offset ++;
                }
                buf[offset] = (byte)(y & 0xff);
                offset ++;
                buf[offset] = (byte)((y>>8) & 0xff);
                offset ++;

                buf[offset] = mon;
                offset ++;
                buf[offset] = day;
                offset ++;

                buf[offset] = h;
                offset ++;
                buf[offset] = m;
                offset ++;

                // The last two bytes, 22 and 23, hold the end bound's zone.
                if(tz != null && !tz.equals("")){
                    String[] vals = tz.split(":"); 
                    if(vals != null && vals.length == 2){
                        int neg = 1;
                        
                        int fp=0;
                        int len = vals[0].length(); 
                        for(fp=0;fp < len;fp ++){
                            if(vals[0].charAt(fp) == ' ' || vals[0].charAt(fp) == '+'){
                                continue;
                            }else if(vals[0].charAt(fp) == '-'){
                                neg = -1;
                                break;
                            }
                            else {
                                break;
                            }
                        }
                        vals[0] = vals[0].substring(fp); 
                        
                        if(vals[0] != null && !vals[0].equals(""))
                            h = (byte)Integer.parseInt(vals[0]);
                        else 
                            h = 0;
                        if(vals[1] != null && !vals[1].equals(""))
                            m = (byte)Integer.parseInt(vals[1]);
                        else 
                            m = 0;
                        
                        if(h < 0) {
                            h = (byte)(-1 * h);
                        }
                        else if(h > 0){
                            h = (byte)(16 + h);
                        }
                        else {
                            if(neg == -1) {
                                h = (byte)0;
                            }
                            else {
                                h = (byte)0x10;
                            }
                        }
                    }
                    else {
                        h = 0;
                        m = 0;
                    }
                }
                else {
                    h = 0;
                    m = 0;
                }
                buf[offset] = h;
                offset ++;
                buf[offset] = m;
                offset ++;
            }
            break;
         }

        // On the null paths this is still a JAV_PERIOD_SIZE array, all zero.
        return buf;
    }
    
    /**
     * Writes a period directly as its encoded bytes, or padz when null, without a handle, shared
     * memory or an FNC call.
     */
    public void output4udt(Parcel out, Object value, int i) throws IOException,
            SQLException, Exception {
        if (value == null) {
            out.out.write(padz); 
        } else {
            byte[] byte_arr = toBytes((Struct) value);
            out.out.write(byte_arr); 
        }
    }
    
   
    
    /**
     * Writes a period into the caller's outValue buffer. TypeFactory.getMemFromByteBuffer is asked
     * for a 12-byte header plus the payload at outValueOffset. On success, the block offset is
     * recorded at modOffset, and the block gets its size, UDT kind and payload length followed by
     * the bytes. nextFreeOutValueOffset[0] then receives the allocator's next offset and the
     * granted size is returned. Otherwise the result is -1.
     */
    public int serializePeriod4TabOpTransformOff(Struct val,
            byte[] outValue, int outValueOffset, int[] nextFreeOutValueOffset,
            int modOffset) throws Exception {
        int outValueNextOffset = 0;
        int iv[] = new int[1]; 
        int nv[] = new int[1]; 

        // A null val becomes JAV_PERIOD_SIZE zero bytes through toBytes.
        byte[] byte_arr = toBytes((com.pribedex.fnc.Struct) val);
        outValueNextOffset = outValueOffset; 
        iv[0] = 0; 
        nv[0] = 0; 
        // 8 + length + 4 is the same length + 12 that SerializeDistinctValue requests; for a
        // 20-byte timestamp period that is 32 bytes.
        TypeFactory.getMemFromByteBuffer(outValue, (8 + byte_arr.length + 4), outValueNextOffset, iv, nv);
        // nv[0] is the granted size; zero or less means no space was found.
        if (nv[0] > 0) {
            // The int at modOffset receives outValueOffset, pointing that slot at this block.
            TypeFactory.putInt(outValueOffset, outValue, modOffset); 
            // The block header matches the shared-memory one: granted size at +0, kind code at +4,
            // payload length at +8, payload from +12.
            TypeFactory.putInt(nv[0], outValue, outValueOffset); 
            TypeFactory.putInt(UDTKind.getInt(kindc.getUDTKind()), outValue, (outValueOffset + 4)); 
            TypeFactory.putInt(byte_arr.length, outValue,(outValueOffset + 8));
            
            // Copy block of values
            System.arraycopy(byte_arr, 0, outValue, (outValueOffset + 12),
                    byte_arr.length);
            // iv[0] from the allocator becomes the next free offset for the caller's following
            // write.
            nextFreeOutValueOffset[0] = iv[0]; 
            return nv[0];
        } else
            return -1;
    }
    
    /**
     * Configures the type info of a period's bound handler as a time-with-zone or
     * timestamp-with-zone value of non-UDT kind, and copies this period's kind into it. Only exact
     * TTime and TTimeStamp classes are matched, so a subclass or any other handler is left
     * unchanged.
     */
    private void setAttributeInfo(DataType attributeInfo) {
        UDFArg_t udt_info = attributeInfo.getTypeInfo();
        if (attributeInfo.getClass() == TTime.class) {
            udt_info.setTeradataType(TeradataType.TIME_WTZ_DT);
            udt_info.setDataSize(8);
            udt_info.setMappingKind(JavaMappingKind.Object);
            udt_info.setUDTName("TIME WITH TIME ZONE");
            udt_info.setTimezone((byte) 1);
            udt_info.setUDTKind((byte) UDTKind.getInt(UDTKind.NonUDTKind));
            udt_info.setKind(kindc.getKind());
        } else if (attributeInfo.getClass() == TTimeStamp.class) {
            udt_info.setTeradataType(TeradataType.TIMESTAMP_WTZ_DT);
            udt_info.setDataSize(24);
            udt_info.setMappingKind(JavaMappingKind.Object);
            udt_info.setUDTName("TIMESTAMP WITH TIME ZONE");
            udt_info.setTimezone((byte) 1);
            udt_info.setUDTKind((byte) UDTKind.getInt(UDTKind.NonUDTKind));
            udt_info.setKind(kindc.getKind());
        }
    }
}
