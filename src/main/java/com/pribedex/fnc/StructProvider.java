/*
 * Holds the Java-side attribute values of a structured or period user-defined type, decoding them
 * from a byte image or from the server by handle. The Parcel constructor first looks for the value
 * in shared memory through get_udt_MMF and decodes it with get_in_attributes_MEM. When no image is
 * found, get_in_attributes_FNC asks the server for the internal period bytes or for each
 * attribute. Structured types go through fill_in_attributes_MEM or fill_in_attributes_FNC, which
 * switch on each attribute's type and build nested Struct objects for nested UDTs; period types
 * become two Date, Time, Timestamp or zone-carrying Struct values. Decoded values are cached in
 * structValues, so later get_in calls return them unchanged, and custom serialization writes them
 * with the handle and descriptor.
 */
package com.pribedex.fnc;

import com.pribedex.fnc.data.DataType;
import com.pribedex.fnc.data.TBlob;
import com.pribedex.fnc.data.TByte;
import com.pribedex.fnc.data.TByteFix;
import com.pribedex.fnc.data.TByteVar;
import com.pribedex.fnc.data.TClob;
import com.pribedex.fnc.data.TDate;
import com.pribedex.fnc.data.TDecimal;
import com.pribedex.fnc.data.TDoubleObject;
import com.pribedex.fnc.data.TIntObject;
import com.pribedex.fnc.data.TInterval;
import com.pribedex.fnc.data.TLong;
import com.pribedex.fnc.data.TMBX;
import com.pribedex.fnc.data.TNumber;
import com.pribedex.fnc.data.TPeriod;
import com.pribedex.fnc.data.TShort;
import com.pribedex.fnc.data.TStringFix;
import com.pribedex.fnc.data.TStringVar;
import com.pribedex.fnc.data.TTime;
import com.pribedex.fnc.data.TTimeStamp;
import com.pribedex.fnc.data.TUdt;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * A java representation of a SQL STRUCTURED user defined type.
 * 
 */
public class StructProvider implements Serializable {

    /**
     * serialVersionUID
     */
    private static final long serialVersionUID = 1L;

    /**
     * Microsecond units per second: a decoded seconds field holds whole seconds times MICRO plus
     * the microseconds, so 12345678 splits into 12 seconds (second / MICRO) and 345678
     * microseconds (second % MICRO).
     */
    protected static final int MICRO = 1000000;
    /**
     * Divisor from microseconds to milliseconds, used to fill the three-digit SSS field given to
     * SimpleDateFormat: 345678 microseconds become 345.
     */
    protected static final int MILLI = 1000;

    // runtime data
    private DataType structDescriptor = null;
    /**
     * Decoded attribute values, one slot per attribute, or two slots for a period. Null until
     * decoded; once non-null, both get_in_attributes paths return it without reading anything.
     */
    private Object[] structValues = null;
    /**
     * Server interface taken from the current thread when JServer.on_hybrid is set, else null.
     * Null selects the FNCcall calls in every server read below; being transient, it comes back
     * null from the stream and readObject fetches it again.
     */
    private transient FNCSecInt fnc = null;
    /**
     * Server handle of the UDT value, read from the descriptor's saved handle. -1 marks a provider
     * built from values or left empty; get_SQLTypeName and get_existing_attributes accept -1 only
     * when structValues is set.
     */
    private int handle;

    /**
     * Serialize a mapped Struct object to a byte[]. This method needs to be used when
     * the object need to stay alive with regions when strings are out of the
     * struct region.
     * 
     * @param obj A Struct object to be serialized.
     * @return byte[] A byte array represents the Struct Object
     * @throws SQLException
     */
    public static byte[] serializeObject(Struct obj) throws SQLException{
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        ObjectOutputStream out;
        try {
            out = new ObjectOutputStream(bout);
            out.writeObject(obj);
            out.close();
        }catch (IOException e) {
            // Any stream failure is reported as SQLException state TS000, code 9743, and the
            // IOException itself is not attached.
            throw new SQLException("Struct.serializeObject(Struct obj) Failed to serialize object.","TS000", 9743);
        }
        // Closing the ObjectOutputStream flushes its buffered data into bout, so the byte array is
        // taken only after close; taken earlier it could miss the tail of the stream.
        return bout.toByteArray();
    }
    
    /**
     * Deserialize a mapped java.sql.Struct object. This method needs to be used when the object need
     * to stay alive with regions when strings are out of the struct region.
     * @param buffer A byte array represents the Struct Object.
     * @return A map java.sql.Struct object.
     */
    public static Struct deserializeObject(byte[] buffer){
         ByteArrayInputStream bin = new ByteArrayInputStream(buffer);
         ObjectInputStream in;
         Struct obj=null;
         try {
                 in=new ObjectInputStream(bin);
                 obj=(Struct) in.readObject();
         }catch (ClassNotFoundException e) {
                 // A missing class or any read failure yields null rather than an exception, so
                 // callers must check the result before use.
                 obj=null;
         }catch(IOException e){
                 obj=null;
         }
         return obj;
    }
    
    /**
     * Writes the default fields, then the attribute count, the handle, the descriptor and each
     * value in order. readObject reads them back in exactly this order, so the two methods must
     * change together. structValues must be non-null here, because its length is read first.
     */
    private void writeObject(ObjectOutputStream s) throws IOException {
        s.defaultWriteObject();
        int nb = structValues.length;
        s.writeInt(nb);
        s.writeInt(handle);
        s.writeObject(structDescriptor);
        for (int i = 0; i < nb; i++) {
            s.writeObject(structValues[i]);
        }
    }
    
    /**
     * Mirror of writeObject: reads the count, handle and descriptor, then that many values into a
     * fresh array. fnc is rebuilt from the reading thread, since the transient field was not
     * written.
     */
    private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
        s.defaultReadObject();
        int nb = s.readInt();
        handle = s.readInt();
        structDescriptor = (DataType)s.readObject();
        structValues = new Object[nb];
        for (int i = 0; i < nb; i++) {
            structValues[i] = s.readObject();
        }
        if (JServer.on_hybrid) {
            fnc = ServerThread.getThreadFNCSecInt();
        } else {
            fnc = null;
        }
    }
    
    /**
     * A constructor to create a java representation of a SQL STRUCTURED type.
     * @param aStructDescriptor The java class describing this SQL STRUCTURED type.
     * @param p A parcel used as an argument for the UDF    
     * @exception Exception
     */
    public StructProvider(DataType aStructDescriptor, Parcel p) throws Exception {

        this.structDescriptor = aStructDescriptor;
        structValues = null;
        // The handle comes from the descriptor's saved UDT handle, so code decoding a nested
        // attribute must store the handle on the descriptor before calling this constructor, as
        // fill_in_attributes_FNC does.
        this.handle = this.structDescriptor.getTypeInfo().getSavedUdtHandle();

        
        // fnc must be set before get_in_attributes runs, because it is passed to AccessSharedMem
        // and its null check chooses between the two server call styles.
        if (JServer.on_hybrid) {
            fnc = ServerThread.getThreadFNCSecInt();
        } else {
            fnc = null;
        }
        
        // Fills structValues from shared memory when an image for this descriptor is found there,
        // otherwise from the server by handle.
        get_in_attributes(p);
    }

    /**
     * Decodes a structured value already held as bytes: a 4-byte prefix taken as the base offset,
     * then the value image, as built by get_udt_MMF or by the PclUdt case of
     * fill_in_attributes_MEM. Period handling is skipped and fill_in_attributes_MEM is called
     * directly, so the descriptor must be a TUdt or the decode fails with code 9742.
     */
    public StructProvider(DataType aStructDescriptor, byte[] bs) throws Exception {
        this.structDescriptor = aStructDescriptor;
        structValues = null;
        this.handle = this.structDescriptor.getTypeInfo().getSavedUdtHandle();
        if (JServer.on_hybrid) {
            fnc = ServerThread.getThreadFNCSecInt();
        } else {
            fnc = null;
        }
        structValues = fill_in_attributes_MEM(this.structDescriptor, bs);
    }
    /**
     * A constructor to create a java representation of a SQL STRUCTURED type.
     * @param aStructDescriptor The java class describing this SQL STRUCTURED type.
     * @param b A binary data returned from a table operator    
     * @param isTableOperator A byte array from a table operator need to read the udt value from a specific location
     * @exception Exception
     */
    public StructProvider(DataType aStructDescriptor, byte[] b, boolean isTableOperator) throws Exception {

        // Both branches set the same fields and differ only in the flag given to
        // get_in_attributes_MEM: false makes it skip the leading header before the period bytes,
        // true takes b as the bare period bytes.
        if(!isTableOperator){
            this.structDescriptor = aStructDescriptor;
            structValues = null;
            this.handle = this.structDescriptor.getTypeInfo().getSavedUdtHandle();
            if (JServer.on_hybrid) {
                fnc = ServerThread.getThreadFNCSecInt();
            } else {
                fnc = null;
            }
            structValues = get_in_attributes_MEM(b, false);
        }else{
            this.structDescriptor = aStructDescriptor;
            structValues = null;
            this.handle = this.structDescriptor.getTypeInfo().getSavedUdtHandle();
            if (JServer.on_hybrid) {
                fnc = ServerThread.getThreadFNCSecInt();
            } else {
                fnc = null;
            }
            structValues = get_in_attributes_MEM(b, true);
        }
    }

    /**
     * A constructor to set the attributes of a java representation of a SQL STRUCTURED type.
     * @param aStructDescriptor The java class describing this SQL STRUCTURED type.
     * @param attr Object array of reference to datatypes
     */
    public StructProvider(DataType aStructDescriptor, Object[] attr) {

        // Wraps ready-made values without reading anything; the array is stored as given. Handle
        // -1 means no server handle, so the object is usable only while attr is non-null.
        this.structDescriptor = aStructDescriptor;
        structValues = attr;
        this.handle = -1;
        if (JServer.on_hybrid) {
            fnc = ServerThread.getThreadFNCSecInt();
        } else {
            fnc = null;
        }
    }

    /**
     * A constructor to create an empty java representation of a SQL STRUCTURED type.
     */
    public StructProvider() {

        // Empty provider: with handle -1 and no values, get_SQLTypeName and
        // get_existing_attributes both throw until setStructValues supplies values.
        this.structDescriptor = null;
        structValues = null;
        this.handle = -1;
        if (JServer.on_hybrid) {
            fnc = ServerThread.getThreadFNCSecInt();
        } else {
            fnc = null;
        }
    }

    /**
     * Retruns the JAVA class descibing this SQL STRUCTURED type.
     */
    public DataType getStructDescriptor() {

        return structDescriptor;

    }

    /**
     * setter method for structValues field.
     * 
     * @param structValues to be used to set the fields of the StructProvider object.
     */
    public void setStructValues(Object[] structValues) {

        // Once non-null, the new array is what get_existing_attributes returns and what both
        // get_in_attributes paths return without decoding.
        this.structValues = structValues;

    }

    /**
     * Retruns the name of the SQL STRUCTURED type.
     */
    public String get_SQLTypeName() throws SQLException {
        // A name is returned only for a provider with a server handle or with values; with neither
        // it throws code 9741.
        if (handle != -1 || structValues != null) {
            return structDescriptor.getTypeInfo().getUDTName();
        } else {
            throw new SQLException("SQL Type name could not be retrieved","TS000", 9741);
        }

    }

    /**
     * Retruns the values of all attributes of the java representation of the SQL STRUCTURED type.
     */
    private Object[] fill_in_attributes_MEM(DataType udt, byte[] buf) throws SQLException {
        // Layout read here: a 4-byte base offset, 12 more header bytes, then one 4-byte attribute
        // offset per attribute, with -1 marking a null attribute. Each attribute is reached by
        // rewinding to the start and skipping its offset minus the base plus 4. There a length int
        // and a second int are read, then each type case reads its own data length and payload and
        // hands it to the attribute's descriptor.
        Parcel p = null;
        try {
            p = new Parcel(new ByteArrayInputStream(buf));
            // Marks the start before any read, so each reset in the loop returns to byte 0 and an
            // attribute can be reached whatever order the offsets come in.
            p.in.mark(0);

            // Base offset of this value; the attribute offsets in the table use the same
            // numbering, so subtracting it makes them relative to the value.
            int offset = p.getInt();
            // With the 4 bytes just read this passes a 16-byte header, the same figure the PclUdt
            // case uses when it copies the table entry at 16 + 4 * i.
            p.skipBytes(12);
            // The cast means only a TUdt descriptor can be decoded here; anything else throws and
            // becomes the SQLException at the end.
            TUdt iudt = (TUdt) udt;
            int nAttributes = iudt.numAttributes;

            int[] attrOffsets = new int[nAttributes];

            // The whole offset table is read first, because the value loop rewinds and skips the
            // stream and could no longer read the table in sequence.
            for (int i = 0; i < nAttributes; i++) {
                attrOffsets[i] = p.getInt();
            }

            Object[] outAttributes = new Object[nAttributes];

            for (int i = 0; i < nAttributes; i++) {

                // A -1 entry is a null attribute: its slot stays null and no bytes are read for
                // it.
                if (attrOffsets[i] == -1) {
                    outAttributes[i] = null;
                    continue;
                }
                // The +4 accounts for the 4-byte prefix in front of the value image. Example: base
                // 1000 and attribute offset 1040 give 1040 - 1000 + 4 = 44 bytes to skip.
                int skip = attrOffsets[i] - offset + 4;
                p.in.reset();
                p.in.skip(skip);

                // length of the stored attribute value
                int ival = p.getInt();
                // Second header int of the attribute, read only to advance to the per-type data
                // length.
                p.getInt();

                // The attribute's descriptor comes from the TUdt in table order, and its type info
                // selects the case below.
                DataType ptr_dt = iudt.attrDescriptors[i];
                UDFArg_t attr_info = ptr_dt.getTypeInfo();

                // Most cases read a 4-byte data length and that many bytes, then decode from a
                // fresh Parcel over those bytes, so a decoder cannot read past its own attribute.
                switch (attr_info.getType()) {
                    case PclBlob: {
                        int realDataLen = p.getInt();
                        byte[] concr_buf = p.getByteData(realDataLen);
                        TBlob ptr_dt1 = (TBlob) ptr_dt;
                        Parcel ap = new Parcel(new ByteArrayInputStream(concr_buf));
                        byte kind = -1;
                        // A distinct-kind descriptor is switched to kind 0 while inputOnly runs
                        // and set back to 1 afterwards; kind stays -1 when no change was made, so
                        // descriptors of other kinds are never rewritten. The cases below repeat
                        // this pattern.
                        if (ptr_dt1.getTypeInfo().getUDTKind() == UDTKind.DistinctUDTKind) {
                            kind = 1;
                            ptr_dt1.getTypeInfo().setUDTKind((byte) 0);
                        }
                        outAttributes[i] = ptr_dt1.inputOnly(ap, 0);
                        if(kind != -1 ){
                             ptr_dt1.getTypeInfo().setUDTKind(kind);
                        } 
                        } break;
                    case PclClob: {
                        int realDataLen = p.getInt();
                        byte[] concr_buf = p.getByteData(realDataLen);
                        TClob ptr_dt1 = (TClob) ptr_dt;
                        Parcel ap = new Parcel(new ByteArrayInputStream(concr_buf));
                        byte kind = -1;
                        if (ptr_dt1.getTypeInfo().getUDTKind() == UDTKind.DistinctUDTKind) {
                            kind = 1;
                            ptr_dt1.getTypeInfo().setUDTKind((byte) 0);
                        }
                        outAttributes[i] = ptr_dt1.inputOnly(ap, 0);
                        if(kind != -1 ){
                             ptr_dt1.getTypeInfo().setUDTKind(kind);
                        }
                        } break;
                    // The five numeric types share one length read, then branch on the exact type
                    // to cast to the matching descriptor class; a descriptor of another class
                    // throws ClassCastException, reported as code 9742.
                    case Pclint8:
                    case Pclint16:
                    case Pclint:
                    case Pclint64:
                    case PclFloat: {
                        int realDataLen = p.getInt();
                        byte[] concr_buf = p.getByteData(realDataLen);
                        byte kind = -1;
                        if (attr_info.getType() == ArgType.Pclint) {
                            TIntObject ptr_dt1 = (TIntObject) ptr_dt;
                            Parcel ap = new Parcel(new ByteArrayInputStream(concr_buf));
                            if (ptr_dt1.getTypeInfo().getUDTKind() == UDTKind.DistinctUDTKind) {
                                kind = 1;
                                ptr_dt1.getTypeInfo().setUDTKind((byte) 0);
                            }
                            outAttributes[i] = ptr_dt1.inputOnly(ap, 0);
                            if(kind != -1 ){
                                ptr_dt1.getTypeInfo().setUDTKind(kind);
                            }
                        } 
                        else if (attr_info.getType() == ArgType.Pclint16) {
                            TShort ptr_dt1 = (TShort) ptr_dt;
                            Parcel ap = new Parcel(new ByteArrayInputStream(concr_buf));
                            if (ptr_dt1.getTypeInfo().getUDTKind() == UDTKind.DistinctUDTKind) {
                                kind = 1;
                                ptr_dt1.getTypeInfo().setUDTKind((byte) 0);
                            }
                            outAttributes[i] = ptr_dt1.inputOnly(ap, 0);
                            if(kind != -1 ){
                                ptr_dt1.getTypeInfo().setUDTKind(kind);
                           }
                        } 
                        else if (attr_info.getType() == ArgType.Pclint64) {
                            TLong ptr_dt1 = (TLong) ptr_dt;
                            Parcel ap = new Parcel(new ByteArrayInputStream(concr_buf));
                            if (ptr_dt1.getTypeInfo().getUDTKind() == UDTKind.DistinctUDTKind) {
                                kind = 1;
                                ptr_dt1.getTypeInfo().setUDTKind((byte) 0);
                            }
                            outAttributes[i] = ptr_dt1.inputOnly(ap, 0);
                            if(kind != -1 ){
                                ptr_dt1.getTypeInfo().setUDTKind(kind);
                            }
                        } 
                        else if (attr_info.getType() == ArgType.Pclint8) {
                            TByte ptr_dt1 = (TByte) ptr_dt;
                            Parcel ap = new Parcel(new ByteArrayInputStream(concr_buf));
                            if (ptr_dt1.getTypeInfo().getUDTKind() == UDTKind.DistinctUDTKind) {
                                kind = 1;
                                ptr_dt1.getTypeInfo().setUDTKind((byte) 0);
                            }
                            outAttributes[i] = ptr_dt1.inputOnly(ap, 0);
                            if(kind != -1 ){
                                ptr_dt1.getTypeInfo().setUDTKind(kind);
                            }
                        } 
                        else if (attr_info.getType() == ArgType.PclFloat) {
                            TDoubleObject ptr_dt1 = (TDoubleObject) ptr_dt;
                            Parcel ap = new Parcel(new ByteArrayInputStream(concr_buf));
                            if (ptr_dt1.getTypeInfo().getUDTKind() == UDTKind.DistinctUDTKind) {
                                kind = 1;
                                ptr_dt1.getTypeInfo().setUDTKind((byte) 0);
                            }
                            outAttributes[i] = ptr_dt1.inputOnly(ap, 0);
                            if(kind != -1 ){
                                ptr_dt1.getTypeInfo().setUDTKind(kind);
                            }
                        }
                    } break;
                    // Decimal payloads go to TDecimal.inputOnly with the same distinct-kind
                    // toggle.
                    case Pcldec: {
                        int realDataLen = p.getInt();
                        byte[] concr_buf = p.getByteData(realDataLen);
                        TDecimal ptr_dt1 = (TDecimal) ptr_dt;
                        Parcel ap = new Parcel(new ByteArrayInputStream(concr_buf));
                        byte kind = -1;
                        if (ptr_dt1.getTypeInfo().getUDTKind() == UDTKind.DistinctUDTKind) {
                            kind = 1;
                            ptr_dt1.getTypeInfo().setUDTKind((byte) 0);
                        }
                        outAttributes[i] = ptr_dt1.inputOnly(ap, 0);
                        if(kind != -1 ){
                             ptr_dt1.getTypeInfo().setUDTKind(kind);
                        }
                    } break;
                    case PclNumber: {
                        int realDataLen = p.getInt();
                        byte[] concr_buf = p.getByteData(realDataLen);
                        byte kind = -1;
                        TNumber ptr_dt1 = (TNumber) ptr_dt;
                        Parcel ap = new Parcel(new ByteArrayInputStream(concr_buf));
                        if (ptr_dt1.getTypeInfo().getUDTKind() == UDTKind.DistinctUDTKind) {
                            kind = 1;
                            ptr_dt1.getTypeInfo().setUDTKind((byte) 0);
                        }
                        outAttributes[i] = ptr_dt1.inputOnly(ap, 0);
                        if(kind != -1 ){
                            ptr_dt1.getTypeInfo().setUDTKind(kind);
                        }
                    } break;
                    // Fixed and variable character strings, and below fixed and variable byte
                    // strings, follow the same steps but each casts to its own descriptor class.
                    case PclcharFix: {
                        int realDataLen = p.getInt();
                        byte[] concr_buf = p.getByteData(realDataLen);
                        byte kind = -1;
                        TStringFix ptr_dt1 = (TStringFix) ptr_dt;
                        Parcel ap = new Parcel(new ByteArrayInputStream(concr_buf));
                        if (ptr_dt1.getTypeInfo().getUDTKind() == UDTKind.DistinctUDTKind) {
                            kind = 1;
                            ptr_dt1.getTypeInfo().setUDTKind((byte) 0);
                        }
                        outAttributes[i] = ptr_dt1.inputOnly(ap, 0);
                        if(kind != -1 ){
                            ptr_dt1.getTypeInfo().setUDTKind(kind);
                        }
                    } break;
                    case PclcharVar: {
                        int realDataLen = p.getInt();
                        byte[] concr_buf = p.getByteData(realDataLen);
                        byte kind = -1;
                        TStringVar ptr_dt1 = (TStringVar) ptr_dt;
                        Parcel ap = new Parcel(new ByteArrayInputStream(concr_buf));
                        if (ptr_dt1.getTypeInfo().getUDTKind() == UDTKind.DistinctUDTKind) {
                            kind = 1;
                            ptr_dt1.getTypeInfo().setUDTKind((byte) 0);
                        }
                        outAttributes[i] = ptr_dt1.inputOnly(ap, 0);
                        if(kind != -1 ){
                            ptr_dt1.getTypeInfo().setUDTKind(kind);
                       }
                    } break;
                    case PclbyteFix: {
                        int realDataLen = p.getInt();
                        byte[] concr_buf = p.getByteData(realDataLen);
                        byte kind = -1;
                        TByteFix ptr_dt1 = (TByteFix) ptr_dt;
                        Parcel ap = new Parcel(new ByteArrayInputStream(concr_buf));
                        if (ptr_dt1.getTypeInfo().getUDTKind() == UDTKind.DistinctUDTKind) {
                            kind = 1;
                            ptr_dt1.getTypeInfo().setUDTKind((byte) 0);
                        }
                        outAttributes[i] = ptr_dt1.inputOnly(ap, 0);
                        if(kind != -1 ){
                            ptr_dt1.getTypeInfo().setUDTKind(kind);
                        }
                    } break;
                    case PclbyteVar: {
                        int realDataLen = p.getInt();
                        byte[] concr_buf = p.getByteData(realDataLen);
                        byte kind = -1;
                        TByteVar ptr_dt1 = (TByteVar) ptr_dt;
                        Parcel ap = new Parcel(new ByteArrayInputStream(concr_buf));
                        if (ptr_dt1.getTypeInfo().getUDTKind() == UDTKind.DistinctUDTKind) {
                            kind = 1;
                            ptr_dt1.getTypeInfo().setUDTKind((byte) 0);
                        }
                        outAttributes[i] = ptr_dt1.inputOnly(ap, 0);
                        if(kind != -1 ){
                            ptr_dt1.getTypeInfo().setUDTKind(kind);
                        }
                    } break;
                    // All three time types decode through TTime, with no separate handling of the
                    // zone type.
                    case Pcltime:
                    case Pclansitime:
                    case Pclansitimezone: {
                        int realDataLen = p.getInt();
                        byte[] concr_buf = p.getByteData(realDataLen);
                        byte kind = -1;
                        TTime ptr_dt1 = (TTime) ptr_dt;
                        Parcel ap = new Parcel(new ByteArrayInputStream(concr_buf));
                        if (ptr_dt1.getTypeInfo().getUDTKind() == UDTKind.DistinctUDTKind) {
                            kind = 1;
                            ptr_dt1.getTypeInfo().setUDTKind((byte) 0);
                        }
                        outAttributes[i] = ptr_dt1.inputOnly(ap, 0);
                        if(kind != -1 ){
                            ptr_dt1.getTypeInfo().setUDTKind(kind);
                        }
                       }break;
                    case Pcldate: {
                        int realDataLen = p.getInt();
                        byte[] concr_buf = p.getByteData(realDataLen);
                        byte kind = -1;
                        TDate ptr_dt1 = (TDate) ptr_dt;
                        Parcel ap = new Parcel(new ByteArrayInputStream(concr_buf));
                        if (ptr_dt1.getTypeInfo().getUDTKind() == UDTKind.DistinctUDTKind) {
                            kind = 1;
                            ptr_dt1.getTypeInfo().setUDTKind((byte) 0);
                        }
                        outAttributes[i] = ptr_dt1.inputOnly(ap, 0);
                        if(kind != -1 ){
                            ptr_dt1.getTypeInfo().setUDTKind(kind);
                       }
                    } break;
                    // Both timestamp types decode through TTimeStamp in the same way.
                    case Pclansitimestamp:
                    case Pclansitimestampzone: // here it is the same as Pclansitimestamp. It seams that there is no difference between send a timestamp or timestamp time zone to a
                                               // java type.
                    {
                        int realDataLen = p.getInt();
                        byte[] concr_buf = p.getByteData(realDataLen);
                        byte kind = -1;
                        TTimeStamp ptr_dt1 = (TTimeStamp) ptr_dt;
                        Parcel ap = new Parcel(new ByteArrayInputStream(concr_buf));
                        if (ptr_dt1.getTypeInfo().getUDTKind() == UDTKind.DistinctUDTKind) {
                            kind = 1;
                            ptr_dt1.getTypeInfo().setUDTKind((byte) 0);
                        }
                        outAttributes[i] = ptr_dt1.inputOnly(ap, 0);
                        if(kind != -1 ){
                            ptr_dt1.getTypeInfo().setUDTKind(kind);
                       }
                    } break;
                    case PclUdt: {
                        // the attribute offset entry followed by the nested UDT value
                        byte[] dat = new byte[4 + ival];
                        // The entry at 16 + 4 * i is this attribute's own offset; as the new
                        // prefix it becomes the base offset when the nested fill_in_attributes_MEM
                        // subtracts it.
                        System.arraycopy(buf, 16 + 4 * i, dat, 0, 4);
                        // ival bytes are copied from the attribute's header position, the same
                        // place the skip reached, not from after the two ints already read, so the
                        // nested image starts where its own offset points.
                        System.arraycopy(buf, attrOffsets[i] - offset + 4, dat, 4, ival);
                        // The nested value is decoded at once through the (DataType, byte[])
                        // constructor, which recurses into fill_in_attributes_MEM, and is then
                        // wrapped in a Struct.
                        StructProvider structProvider = new StructProvider(ptr_dt, dat);
                        Struct struct = new Struct(structProvider);
                        outAttributes[i] = struct;
                    } 
                    break;
                    // Result sets, anytype and unknown attributes are not decoded and stay null;
                    // the stream position does not matter because the next attribute rewinds.
                    case PclResultSet: 
                    case PclAnytype: 
                    case PclUnknown: {
                        outAttributes[i] = null;
                    }break;
                    // MBR and MBB payloads are decoded by the TMBX descriptor's get, without any
                    // kind toggle.
                    case PclMBR:
                    case PclMBB: {
                        int realDataLen = p.getInt();
                        byte[] concr_buf = p.getByteData(realDataLen);
                        outAttributes[i] = ((TMBX)ptr_dt).get(new Parcel(new ByteArrayInputStream(concr_buf)));
                    } break;
                    // JSON may be mapped to a character or a byte descriptor. A JSON, BSON or
                    // UBJSON kind is saved as its int code, cleared to 0 during the decode and
                    // written back; the string mapping decodes with inputOnly4UDT and the byte
                    // mapping with inputOnly.
                    case PclJson: {
                        int realDataLen = p.getInt();
                        byte[] concr_buf = p.getByteData(realDataLen);
                        byte kind = -1;
                        Parcel ap = new Parcel(new ByteArrayInputStream(concr_buf));
                        if (ptr_dt instanceof TStringVar) {
                            TStringVar ptr_dt1 = (TStringVar) ptr_dt;
                            if (ptr_dt1.getTypeInfo().getUDTKind() == UDTKind.JSONKind || ptr_dt1.getTypeInfo().getUDTKind() == UDTKind.BSONKind
                                    || ptr_dt1.getTypeInfo().getUDTKind() == UDTKind.UBJSONKind) {
                                kind = (byte) UDTKind.getInt(ptr_dt1.getTypeInfo().getUDTKind());
                                ptr_dt1.getTypeInfo().setUDTKind((byte) 0);
                            }
                            outAttributes[i] = ptr_dt1.inputOnly4UDT(ap, 0);
                            if(kind != -1 ){
                                ptr_dt1.getTypeInfo().setUDTKind(kind);
                            }
                        } 
                        else {
                            TByteVar ptr_dt1 = (TByteVar) ptr_dt;
                            if (ptr_dt1.getTypeInfo().getUDTKind() == UDTKind.JSONKind || ptr_dt1.getTypeInfo().getUDTKind() == UDTKind.BSONKind
                                    || ptr_dt1.getTypeInfo().getUDTKind() == UDTKind.UBJSONKind) {
                                kind = (byte) UDTKind.getInt(ptr_dt1.getTypeInfo().getUDTKind());
                                ptr_dt1.getTypeInfo().setUDTKind((byte) 0);
                            }
                            outAttributes[i] = ptr_dt1.inputOnly(ap, 0);
                            if(kind != -1 ){
                                ptr_dt1.getTypeInfo().setUDTKind(kind);
                            }
                        }
                    } break;
                    // Period attributes hand their raw bytes straight to TPeriod.get, with no
                    // Parcel and no kind change.
                    case PclPeriod:
                        int realDataLen = p.getInt();
                        byte[] concBuf = p.getByteData(realDataLen);
                        outAttributes[i] = ((TPeriod) ptr_dt).get(concBuf);
                        break;
                    // New names are needed here because realDataLen, declared in the unbraced
                    // PclPeriod case, is in scope for the rest of the switch block.
                    case PclInterval: {
                        int realDataLen2 = p.getInt();
                        byte[] concr_buf = p.getByteData(realDataLen2);
                        byte kind2 = -1;
                        TInterval ptr_dt3 = (TInterval) ptr_dt;
                        Parcel ap = new Parcel(new ByteArrayInputStream(concr_buf));
                        if (ptr_dt3.getTypeInfo().getUDTKind() == UDTKind.DistinctUDTKind) {
                            kind2 = 1;
                            ptr_dt3.getTypeInfo().setUDTKind((byte) 0);
                        }
                        outAttributes[i] = ptr_dt3.inputOnly(ap, 0);
                        if(kind2 != -1 ){
                            ptr_dt3.getTypeInfo().setUDTKind(kind2);
                        }
                    }break;
                    // A type with no case aborts the whole decode and returns null, not a partial
                    // array.
                    default: {
                    }
                    return null;

                }
            }
            return outAttributes;

        } catch (Exception ex) {
            // Every failure, including bad casts and short reads, is reported as SQLException code
            // 9742 without its cause.
            throw new SQLException("StructProvider.fill_in_attributes_MEM(DataType, byte[]) Failed to retrieve attributes of the Struct type .", "TS000", 9742);
        }
        }

    /**
     * Reads each attribute of the UDT behind the descriptor's saved handle through the server, one
     * call per attribute index, and decodes the returned bytes with that attribute's descriptor.
     * LOB references are not fetched; their locator is packed into 4 bytes instead. Nested UDTs
     * come back as a handle and are decoded by a new StructProvider. A null descriptor or a null
     * indicator from the server leaves a null slot.
     */
    private Object[] fill_in_attributes_FNC(DataType udt_descriptor) throws Exception {
        int i;
        TUdt udt_d = (TUdt) udt_descriptor;
        int orig_handle;
        // One-element arrays act as out-parameters for the server calls: is_null for the null
        // indicator, out_handle for the returned byte array, HandleOut for a handle value.
        int[] is_null = new int[1];
        Object[] out_handle = new Object[1];
        out_handle[0] = null;
        // The handle comes from the descriptor, not from this.handle, so the calls target
        // whichever UDT handle was last saved on that descriptor.
        orig_handle = udt_d.getTypeInfo().getSavedUdtHandle();

        int n_attr = udt_d.numAttributes;

        Object[] ptrs = new Object[n_attr];

        try {
            for (i = 0; i < n_attr; i++) {
                if (udt_d.attrDescriptors[i] == null) {
                    ptrs[i] = null;
                } 
                else {
                    UDFArg_t attr_info = udt_d.attrDescriptors[i].getTypeInfo();
                    int n_size;
                    // Buffer size requested per attribute is the data size plus 4, raised to at
                    // least 24 for NUMBER: a NUMBER of data size 18 asks for 24 bytes, an
                    // attribute of data size 4 asks for 8.
                    n_size = attr_info.getDataSize();
                    n_size += 4;
                    if (attr_info.getType() == ArgType.PclNumber && n_size < 24) {
                        n_size = 24;
                    }
                    byte b[] = null;
                    byte[] out_b = null;
                    int[] HandleOut = new int[1];
                    if ((attr_info.getTeradataType() == TeradataType.BLOB_REFERENCE_DT) || (attr_info.getTeradataType() == TeradataType.CLOB_REFERENCE_DT)) {
                        // LOB attributes are passed as their 4-byte locator
                        HandleOut[0] = udt_d.attrDescriptors[i].getTypeInfo().getLocator();
                        b = new byte[4];
                        // The loop writes the highest byte into b[3] first and the lowest into
                        // b[0], giving little-endian order: locator 0x01020304 becomes bytes 04 03
                        // 02 01.
                        int shift = 24;
                        for (int k = 0; k < 4; k++) {
                            b[3 - k] = (byte) (0xFF & (HandleOut[0] >> shift));
                            shift -= 8;
                        }
                        out_b = b;
                    } else {
                        // In hybrid mode the interface allocates the array and returns it through
                        // out_handle; otherwise a buffer of n_size bytes is allocated here and
                        // filled in place by FNCcall.
                        if (fnc != null) {

                            fnc.FNCGetStructuredAttributeByNdx_V(orig_handle, i, out_handle, n_size, is_null, HandleOut);
                            // A null indicator of -1 marks the attribute as SQL NULL; any other
                            // value keeps the returned bytes.
                            if (is_null[0] == -1) {
                                out_b = null;
                            } else {
                                out_b = (byte[]) out_handle[0];
                            }
                        } else {
                            
                            b = new byte[n_size];
                            new FNCcall().FNC_GetStructuredAttributeByNdx(orig_handle, i, n_size, b, is_null, HandleOut);
                            if (is_null[0] == -1) {
                                out_b = null;
                            } else {
                                out_b = b;
                            }
                        }
                    }
                    if (out_b == null) {
                        ptrs[i] = null;
                        continue;
                    } 
                    else {

                        Parcel p = null;
                        // Same per-type dispatch as fill_in_attributes_MEM, but out_b is the
                        // attribute value itself, with no data length to read first.
                        switch (attr_info.getType()) {
                            case PclBlob:
                                p = new Parcel(new ByteArrayInputStream(out_b));
                                // kind is declared in this first case and reused by the later
                                // cases, since all cases share one switch scope; the distinct-kind
                                // toggle works as in fill_in_attributes_MEM.
                                byte kind = -1;
                                TBlob ptr_dt1 = (TBlob) udt_d.attrDescriptors[i];
                                if (ptr_dt1.getTypeInfo().getUDTKind() == UDTKind.DistinctUDTKind) {
                                    kind = 1;
                                    ptr_dt1.getTypeInfo().setUDTKind((byte) 0);
                                }
                                ptrs[i] = ptr_dt1.inputOnly(p, 0);
                                if(kind != -1 ){
                                    ptr_dt1.getTypeInfo().setUDTKind(kind);
                                }
                                break;
                            case PclClob:
                                p = new Parcel(new ByteArrayInputStream(out_b));
                                kind = -1;
                                TClob ptr_dt2 = (TClob) udt_d.attrDescriptors[i];
                                if (ptr_dt2.getTypeInfo().getUDTKind() == UDTKind.DistinctUDTKind) {
                                    kind = 1;
                                    ptr_dt2.getTypeInfo().setUDTKind((byte) 0);
                                }
                                ptrs[i] = ptr_dt2.inputOnly(p, 0);
                                if(kind != -1 ){
                                    ptr_dt2.getTypeInfo().setUDTKind(kind);
                                }
                                break;
                            case Pclint8:
                            case Pclint16:
                            case Pclint:
                            case Pclint64:
                            case PclFloat:
                                p = new Parcel(new ByteArrayInputStream(out_b));
                                kind = -1;
                                if (attr_info.getType() == ArgType.Pclint) {
                                    TIntObject ptr_dt3 = (TIntObject) udt_d.attrDescriptors[i];
                                    if (ptr_dt3.getTypeInfo().getUDTKind() == UDTKind.DistinctUDTKind) {
                                        kind = 1;
                                        ptr_dt3.getTypeInfo().setUDTKind((byte) 0);
                                    }
                                    ptrs[i] = ptr_dt3.inputOnly(p, 0);
                                    if(kind != -1 ){
                                        ptr_dt3.getTypeInfo().setUDTKind(kind);
                                    }

                                } 
                                else if (attr_info.getType() == ArgType.Pclint16) {
                                    TShort ptr_dt3 = (TShort) udt_d.attrDescriptors[i];
                                    if (ptr_dt3.getTypeInfo().getUDTKind() == UDTKind.DistinctUDTKind) {
                                        kind = 1;
                                        ptr_dt3.getTypeInfo().setUDTKind((byte) 0);
                                    }
                                    ptrs[i] = ptr_dt3.inputOnly(p, 0);
                                    if(kind != -1 ){
                                        ptr_dt3.getTypeInfo().setUDTKind(kind);
                                    }

                                } 
                                else if (attr_info.getType() == ArgType.Pclint8) {
                                    TByte ptr_dt3 = (TByte) udt_d.attrDescriptors[i];
                                    if (ptr_dt3.getTypeInfo().getUDTKind() == UDTKind.DistinctUDTKind) {
                                        kind = 1;
                                        ptr_dt3.getTypeInfo().setUDTKind((byte) 0);
                                    }
                                    ptrs[i] = ptr_dt3.inputOnly(p, 0);
                                    if(kind != -1 ){
                                        ptr_dt3.getTypeInfo().setUDTKind(kind);
                                    }

                                } 
                                else if (attr_info.getType() == ArgType.Pclint64) {
                                    TLong ptr_dt3 = (TLong) udt_d.attrDescriptors[i];
                                    if (ptr_dt3.getTypeInfo().getUDTKind() == UDTKind.DistinctUDTKind) {
                                        kind = 1;
                                        ptr_dt3.getTypeInfo().setUDTKind((byte) 0);
                                    }
                                    ptrs[i] = ptr_dt3.inputOnly(p, 0);
                                    if(kind != -1 ){
                                        ptr_dt3.getTypeInfo().setUDTKind(kind);
                                    }

                                } 
                                else if (attr_info.getType() == ArgType.PclFloat) {
                                    TDoubleObject ptr_dt3 = (TDoubleObject) udt_d.attrDescriptors[i];
                                    if (ptr_dt3.getTypeInfo().getUDTKind() == UDTKind.DistinctUDTKind) {
                                        kind = 1;
                                        ptr_dt3.getTypeInfo().setUDTKind((byte) 0);
                                    }
                                    ptrs[i] = ptr_dt3.inputOnly(p, 0);
                                    if(kind != -1 ){
                                        ptr_dt3.getTypeInfo().setUDTKind(kind);
                                    }
                                }
                                break;
                            case Pcldec: {
                                p = new Parcel(new ByteArrayInputStream(out_b));
                                kind = -1;
                                TDecimal ptr_dt7 = (TDecimal) udt_d.attrDescriptors[i];
                                if (ptr_dt7.getTypeInfo().getUDTKind() == UDTKind.DistinctUDTKind) {
                                    kind = 1;
                                    ptr_dt7.getTypeInfo().setUDTKind((byte) 0);
                                }
                                ptrs[i] = ptr_dt7.inputOnly(p, 0);
                                if(kind != -1 ){
                                    ptr_dt7.getTypeInfo().setUDTKind(kind);
                                }
                                } break;
                            case PclNumber: {
                                p = new Parcel(new ByteArrayInputStream(out_b));
                                kind = -1;
                                TNumber ptr_dt8 = (TNumber) udt_d.attrDescriptors[i];
                                if (ptr_dt8.getTypeInfo().getUDTKind() == UDTKind.DistinctUDTKind) {
                                    kind = 1;
                                    ptr_dt8.getTypeInfo().setUDTKind((byte) 0);
                                }
                                ptrs[i] = ptr_dt8.inputOnly(p, 0);
                                if(kind != -1 ){
                                    ptr_dt8.getTypeInfo().setUDTKind(kind);
                                }
                            }break;                            
                            case PclcharFix: {
                                p = new Parcel(new ByteArrayInputStream(out_b));
                                kind = -1;
                                TStringFix ptr_dt7 = (TStringFix) udt_d.attrDescriptors[i];
                                if (ptr_dt7.getTypeInfo().getUDTKind() == UDTKind.DistinctUDTKind) {
                                    kind = 1;
                                    ptr_dt7.getTypeInfo().setUDTKind((byte) 0);
                                }
                                ptrs[i] = ptr_dt7.inputOnly(p, 0);
                                if(kind != -1 ){
                                    ptr_dt7.getTypeInfo().setUDTKind(kind);
                                }
                                } break;
                            
                            case PclcharVar: {
                                p = new Parcel(new ByteArrayInputStream(out_b));
                                kind = -1;
                                TStringVar ptr_dt7 = (TStringVar) udt_d.attrDescriptors[i];
                                if (ptr_dt7.getTypeInfo().getUDTKind() == UDTKind.DistinctUDTKind) {
                                    kind = 1;
                                    ptr_dt7.getTypeInfo().setUDTKind((byte) 0);
                                }
                                ptrs[i] = ptr_dt7.inputOnly(p, 0);
                                if(kind != -1 ){
                                    ptr_dt7.getTypeInfo().setUDTKind(kind);
                                }
                                } break;
                            case PclbyteFix: {
                                p = new Parcel(new ByteArrayInputStream(out_b));
                                kind = -1;
                                TByteFix ptr_dt7 = (TByteFix) udt_d.attrDescriptors[i];
                                if (ptr_dt7.getTypeInfo().getUDTKind() == UDTKind.DistinctUDTKind) {
                                    kind = 1;
                                    ptr_dt7.getTypeInfo().setUDTKind((byte) 0);
                                }
                                ptrs[i] = ptr_dt7.inputOnly(p, 0);
                                if(kind != -1 ){
                                    ptr_dt7.getTypeInfo().setUDTKind(kind);
                                }
                                } break;
                            
                            case PclbyteVar: {
                                p = new Parcel(new ByteArrayInputStream(out_b));
                                kind = -1;
                                TByteVar ptr_dt7 = (TByteVar) udt_d.attrDescriptors[i];
                                if (ptr_dt7.getTypeInfo().getUDTKind() == UDTKind.DistinctUDTKind) {
                                    kind = 1;
                                    ptr_dt7.getTypeInfo().setUDTKind((byte) 0);
                                }
                                ptrs[i] = ptr_dt7.inputOnly(p, 0);
                                if(kind != -1 ){
                                    ptr_dt7.getTypeInfo().setUDTKind(kind);
                                }
                                } break;
                            
                            case Pcltime:
                            case Pclansitime:
                            case Pclansitimezone: {
                                p = new Parcel(new ByteArrayInputStream(out_b));
                                kind = -1;
                                TTime ptr_dt7 = (TTime) udt_d.attrDescriptors[i];
                                if (ptr_dt7.getTypeInfo().getUDTKind() == UDTKind.DistinctUDTKind) {
                                    kind = 1;
                                    ptr_dt7.getTypeInfo().setUDTKind((byte) 0);
                                }
                                ptrs[i] = ptr_dt7.inputOnly(p, 0);
                                if(kind != -1 ){
                                    ptr_dt7.getTypeInfo().setUDTKind(kind);
                                }
                                } break;
                               
                            case Pcldate: {
                                p = new Parcel(new ByteArrayInputStream(out_b));
                                kind = -1;
                                TDate ptr_dt7 = (TDate) udt_d.attrDescriptors[i];
                                if (ptr_dt7.getTypeInfo().getUDTKind() == UDTKind.DistinctUDTKind) {
                                    kind = 1;
                                    ptr_dt7.getTypeInfo().setUDTKind((byte) 0);
                                }
                                ptrs[i] = ptr_dt7.inputOnly(p, 0);
                                if(kind != -1 ){
                                    ptr_dt7.getTypeInfo().setUDTKind(kind);
                                }
                                } break;
                            case Pclansitimestamp:
                            case Pclansitimestampzone: // here it is the same as Pclansitimestamp. It seams that there is no difference between send a timestamp or timestamp time zone to a
                                                       // java type.
                            {
                                p = new Parcel(new ByteArrayInputStream(out_b));
                                kind = -1;
                                TTimeStamp ptr_dt6 = (TTimeStamp) udt_d.attrDescriptors[i];
                                if (ptr_dt6.getTypeInfo().getUDTKind() == UDTKind.DistinctUDTKind) {
                                    kind = 1;
                                    ptr_dt6.getTypeInfo().setUDTKind((byte) 0);
                                }
                                ptrs[i] = ptr_dt6.inputOnly(p, 0);
                                if(kind != -1 ){
                                    ptr_dt6.getTypeInfo().setUDTKind(kind);
                                }
                            } break;
                            case PclUdt: {
                                Struct s;
                                StructProvider st;
                                p = new Parcel(new ByteArrayInputStream(out_b));
                                // A nested UDT attribute arrives as a 4-byte handle at the start
                                // of the returned bytes.
                                int attr_t_handle = p.getInt();

                                // The handle is stored on the attribute descriptor before
                                // construction because the constructor takes its handle from
                                // getSavedUdtHandle; it then decodes the nested value immediately
                                // through get_in_attributes.
                                udt_d.attrDescriptors[i].getTypeInfo().setSavedUdtHandle(attr_t_handle);
                                // The cast picks the Parcel constructor; a bare null would be
                                // ambiguous between the Parcel, byte[] and Object[] overloads.
                                st = new StructProvider(udt_d.attrDescriptors[i], (Parcel) null);
                                s = new Struct(st);
                                ptrs[i] = s;
                            }
                            break;
                            case PclResultSet: 
                            case PclAnytype: 
                            case PclUnknown: {
                                ptrs[i] = null;
                            }break;
                            // MBR and MBB attributes are decoded by the TMBX descriptor's get,
                            // with no kind toggle.
                            case PclMBR:
                            case PclMBB: {
                                ptrs[i] = ((TMBX)udt_d.attrDescriptors[i]).get(new Parcel(new ByteArrayInputStream(out_b)));
                            }break;
                            // JSON handling matches fill_in_attributes_MEM: the JSON, BSON or
                            // UBJSON kind is cleared during the decode and restored, with
                            // inputOnly4UDT for a string mapping and inputOnly for a byte mapping.
                            case PclJson: {
                                kind = -1;
                                p = new Parcel(new ByteArrayInputStream(out_b));
                                TByteVar ptr_dt9 = null;
                                if (udt_d.attrDescriptors[i] instanceof TStringVar) {
                                    TStringVar ptr_dt10 = (TStringVar) udt_d.attrDescriptors[i];
                                    if (ptr_dt10.getTypeInfo().getUDTKind() == UDTKind.JSONKind || ptr_dt10.getTypeInfo().getUDTKind() == UDTKind.BSONKind
                                            || ptr_dt10.getTypeInfo().getUDTKind() == UDTKind.UBJSONKind) {
                                        kind = (byte) UDTKind.getInt(ptr_dt10.getTypeInfo().getUDTKind());
                                        ptr_dt10.getTypeInfo().setUDTKind((byte) 0);
                                    }
                                    ptrs[i] = ptr_dt10.inputOnly4UDT(p, 0);
                                    if(kind != -1 ){
                                        ptr_dt10.getTypeInfo().setUDTKind(kind);
                                    }
                                } 
                                else {
                                    ptr_dt9 = (TByteVar) udt_d.attrDescriptors[i];
                                    if (ptr_dt9.getTypeInfo().getUDTKind() == UDTKind.JSONKind || ptr_dt9.getTypeInfo().getUDTKind() == UDTKind.BSONKind
                                            || ptr_dt9.getTypeInfo().getUDTKind() == UDTKind.UBJSONKind) {
                                        kind = (byte) UDTKind.getInt(ptr_dt9.getTypeInfo().getUDTKind());
                                        ptr_dt9.getTypeInfo().setUDTKind((byte) 0);
                                    }
                                    ptrs[i] = ptr_dt9.inputOnly(p, 0);
                                    if(kind != -1 ){
                                        ptr_dt9.getTypeInfo().setUDTKind(kind);
                                    }
                                }
                            } break;

                            // Period attributes pass the raw returned bytes to TPeriod.get.
                            case PclPeriod:
                                ptrs[i] = ((TPeriod) udt_d.attrDescriptors[i]).get(out_b);
                                break;
                            case PclInterval:
                                p = new Parcel(new ByteArrayInputStream(out_b));
                                kind = -1;
                                TInterval ptr_dt7t = (TInterval) udt_d.attrDescriptors[i];
                                if (ptr_dt7t.getTypeInfo().getUDTKind() == UDTKind.DistinctUDTKind) {
                                    kind = 1;
                                    ptr_dt7t.getTypeInfo().setUDTKind((byte) 0);
                                }
                                ptrs[i] = ptr_dt7t.inputOnly(p, 0);
                                if(kind != -1 ){
                                    ptr_dt7t.getTypeInfo().setUDTKind(kind);
                                }
                                break;
                            // A type with no case returns null for the whole array.
                            default: {

                            }
                            return null;
                        }
                    }

                }
            }

            return ptrs;
        } catch (Exception ex) {
            // Failures from the server calls and the decoders all become code 9742.
            throw new SQLException("StructProvider.fill_in_attributes_FNC(DataType) Failed to retrieve attributes of the Struct type .", "TS000", 9742);
        }}

    /**
     * Retruns the existing attributes of the java representation of the SQL STRUCTURED type.
     */
    public Object[] get_existing_attributes() throws SQLException {

        // Throws only when there is neither a handle nor values; with a handle but nothing decoded
        // it returns null rather than fetching anything.
        if (handle == -1 && structValues == null) {
            throw new SQLException("Failed to retrieve attributes of the Struct type","TS000", 9742);
        }
        return structValues;
    }

    /**
     * Decodes period or structured values from a byte image. With isTableOperator false the image
     * starts with a header (12 bytes, then a data length int) before the period bytes; with true,
     * buf holds the period bytes alone. The result is cached in structValues, so a second call
     * returns the first result.
     */
    private Object[] get_in_attributes_MEM(byte[] buf, boolean isTableOperator) throws Exception {
        if (structValues != null) {
            return structValues;
        }
        Parcel p = new Parcel(new ByteArrayInputStream(buf, 0, buf.length));
        try {
            // Only Struct, Struct[] or anytype mappings are decoded; other descriptors leave
            // structValues as it was, null here, and return it.
            if (structDescriptor.getJavaClass() == java.sql.Struct.class || structDescriptor.getJavaClass() == java.sql.Struct[].class
                    || structDescriptor.getTypeInfo().getbaseMappingType() == ArgType.PclAnytype) {
                // Output-only parameters have nothing to read and return the current, null,
                // values.
                if (structDescriptor.getTypeInfo().isOutputOnly()) {
                    return structValues;
                }
                switch (structDescriptor.getTypeInfo().getUDTKind()) {
                    case PeriodDateKind: {
                        byte[] b = null;
                        if (!isTableOperator) {
                            // Skips 12 header bytes and reads the data length, so the period bytes
                            // start at offset 16 of buf, which the arraycopy uses directly.
                            p.skipBytes(12);
                            int realDataLen = p.getInt();
                            b = new byte[realDataLen];
                            System.arraycopy(buf, 16, b, 0, realDataLen);
                        } else
                            b = buf;

                        structValues = new Object[2];
                        // Each bound is a little-endian 4-byte int (b[0] lowest) plus 19000000,
                        // read as a yyyymmdd number: a stored 1000101 gives 20000101, split by %
                        // 100, / 100 % 100 and / 10000 into day 1, month 1, year 2000.
                        int firstDate = b[3];
                        firstDate &= 0xff;
                        firstDate = firstDate << 24;
                        int bytePart = b[2] & 0xff;
                        bytePart = bytePart << 16;
                        firstDate += bytePart;
                        bytePart = b[1] & 0xff;
                        bytePart = bytePart << 8;
                        firstDate += bytePart;
                        bytePart = b[0] & 0xff;
                        bytePart = bytePart << 0;
                        firstDate += bytePart;
                        firstDate += 19000000;
                        int dt = firstDate % 100;
                        int mt = (firstDate / 100) % 100;
                        int yt = firstDate / 10000;
                        // Date.valueOf needs the zero-padded yyyy-mm-dd form and throws on a month
                        // outside 1-12 or a day outside 1-31, which is reported as code 9742.
                        Date d = Date.valueOf(String.format("%04d-%02d-%02d", yt, mt, dt));
                        structValues[0] = d;

                        // The end bound is built the same way from bytes 4 to 7.
                        firstDate = b[7];
                        firstDate &= 0xff;
                        firstDate = firstDate << 24;
                        bytePart = b[6] & 0xff;
                        bytePart = bytePart << 16;
                        firstDate += bytePart;
                        bytePart = b[5] & 0xff;
                        bytePart = bytePart << 8;
                        firstDate += bytePart;
                        bytePart = b[4] & 0xff;
                        bytePart = bytePart << 0;
                        firstDate += bytePart;
                        firstDate += 19000000;
                        dt = firstDate % 100;
                        mt = (firstDate / 100) % 100;
                        yt = firstDate / 10000;
                        Date dEnd = Date.valueOf(String.format("%04d-%02d-%02d", yt, mt, dt));
                        structValues[1] = dEnd;
                    }break;
                    case PeriodTimeKind: {
                        // 16 bytes pass the 12-byte header and the length int; the length is not
                        // needed, as each bound is read field by field.
                        if(!isTableOperator)
                            p.skipBytes(16);
                        structValues = new Object[2];                            
                        
                        // Each bound is an 8-byte decimal of seconds in microsecond units, then
                        // one hour byte and one minute byte; TTime.timeCalc combines them into the
                        // millisecond value given to Time.
                        int second = (int) TDecimal.getDec(p, 8);
                        int h = (p.getByteData(1)[0] & 0xff);
                        int m = (p.getByteData(1)[0] & 0xff);
                        
                        TimeZone.setDefault(TimeZone.getTimeZone("UTC")); // use UTC as the VM default timezone
                        Time public_date = new java.sql.Time(TTime.timeCalc(h, m, second));
                        structValues[0] = public_date;
                        
                        second = (int) TDecimal.getDec(p, 8);
                        h = (p.getByteData(1)[0] & 0xff);
                        m = (p.getByteData(1)[0] & 0xff);
                        
                        TimeZone.setDefault(TimeZone.getTimeZone("UTC")); // use UTC as the VM default timezone
                        Time public_Time = new java.sql.Time(TTime.timeCalc(h, m, second));                        
                        structValues[1] = public_Time;
                    }break;
                    case PeriodTimestampKind: {
                        // realDataLen is the period length from the header, or the whole buffer
                        // length for table operators; it decides below whether an end bound is
                        // present.
                        int realDataLen = 0;
                        if(!isTableOperator){
                            p.skipBytes(12);
                            realDataLen = p.getInt();
                        }else {
                            realDataLen = buf.length;
                        }
                        structValues = new Object[2];                            
                        // Start bound: 8-byte decimal seconds in microsecond units, a 2-byte year,
                        // then month, day, hour and minute bytes.
                        int second = (int) TDecimal.getDec(p, 8);
                        byte[] year = p.getByteData(2);
                        // The year is little-endian: bytes 232 and 7 give 232 + 7 * 256 = 2024.
                        int y = (year[0] & 0xff) << 0;
                        y += (year[1] & 0xff) << 8;
                        int month = (p.getByteData(1)[0] & 0xff);
                        int d = (p.getByteData(1)[0] & 0xff);
                        int h = (p.getByteData(1)[0] & 0xff);
                        int m = (p.getByteData(1)[0] & 0xff);

                        // micro is second modulo MICRO: 12345678 gives 345678, and setNanos then
                        // stores 345678000 nanoseconds, replacing the fraction of the timeCalc
                        // result.
                        int micro = second - second / MICRO * MICRO;
                        TimeZone.setDefault(TimeZone.getTimeZone("UTC")); // use UTC as the VM default timezone
                        Timestamp public_date = new java.sql.Timestamp(TTimeStamp.timeCalc(y, month, d, h, m, second, micro));
                        public_date.setNanos(micro * 1000);
                        structValues[0] = public_date;
                        
                        // Only an image longer than 11 bytes has an end seconds field; otherwise
                        // second keeps the start value for the test below.
                        if (realDataLen > 11) {
                            second = (int) TDecimal.getDec(p, 8);
                        }
                        
                        // A length of exactly 11 or an end seconds value of 64 gives the fixed end
                        // 9999-12-31 23:59 with 59999999, i.e. 59 seconds and 999999 microseconds;
                        // one byte is still consumed from the stream.
                        if((realDataLen == 11) || (second == 64)){
                            y = 9999;
                            month = 12;
                            d = 31;
                            h = 23;
                            m = 59;
                            second = 59999999;
                            p.getByteData(1);
                        }
                        else{
                            // Otherwise the end date and time fields are read in the same order as
                            // the start bound's.
                            year = p.getByteData(2);
                            y = (year[0] & 0xff) << 0;
                            y += (year[1] & 0xff) << 8;
                            month = (p.getByteData(1)[0] & 0xff);
                            d = (p.getByteData(1)[0] & 0xff);
                            h = (p.getByteData(1)[0] & 0xff);
                            m = (p.getByteData(1)[0] & 0xff);
                        }
                        micro = second - second / MICRO * MICRO;
                        TimeZone.setDefault(TimeZone.getTimeZone("UTC")); // use UTC as the VM default timezone
                        Timestamp public_Time = new java.sql.Timestamp(TTimeStamp.timeCalc(y, month, d, h, m, second, micro));
                        public_Time.setNanos(micro * 1000);
                        structValues[1] = public_Time;
                    }break;
                    case PeriodTimeWithTimeZoneKind: {
                        if(!isTableOperator)
                            p.skipBytes(16);
                        StructProvider structProvider;
                        // Each bound becomes a Struct built from the period's attributeInfo
                        // descriptor and an empty two-slot array, which this code fills through
                        // getAttributes with a Time and a Calendar in the value's zone.
                        structValues = new Struct[2];
                        structProvider = new StructProvider(((TPeriod)structDescriptor).attributeInfo, new Object[2]);
                        structValues[0] = new Struct(structProvider);
                        structProvider = new StructProvider(((TPeriod)structDescriptor).attributeInfo, new Object[2]);
                        structValues[1] = new Struct(structProvider);
                        
                        int second = (int) TDecimal.getDec(p, 8);
                        int h = (p.getByteData(1)[0] & 0xff);
                        int m = (p.getByteData(1)[0] & 0xff);
                       
                        // The bound is first parsed as 1970-01-01 h:m:s.ms at +0000, giving a UTC
                        // instant; the value's own zone is applied afterwards.
                        SimpleDateFormat time_frm = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z");

                        java.util.Date timed = time_frm.parse(String.format("%04d-%02d-%02d %02d:%02d:%02d.%03d %s", 1970, 1, 1, h, m, 
                                second / MICRO, (second % MICRO) / MILLI,  "+0000"));
                        Time public_date = new java.sql.Time(timed.getTime());
                       
                        // Zone hour byte: 0 and 16 are kept as they are, above 16 becomes hh - 16
                        // and below 16 becomes its negation, so 21 gives +5 and 3 gives -3. The
                        // next byte is the minute part.
                        short hh = (short)(p.getByteData(1)[0] & 0xff);
                        if(hh != 0 && hh != 16){
                            if (hh > 16)
                                hh -= 16;
                            else if (hh < 16)
                                hh = (short)(-1*hh);
                        }
                        short mm = (short)(p.getByteData(1)[0] & 0xff);
                        String tz = null;
                        // Bytes 0 and 16 both mean hour 0 and differ only in sign, so they are
                        // written as GMT-00:mm and GMT+00:mm. Other hours use %+02d: +5 with 30
                        // minutes gives GMT+5:30, -3 with 0 gives GMT-3:00.
                        if (hh == 0) {
                            tz = String.format("GMT-00:%02d", mm);
                        } else if (hh == 16) {
                            tz = String.format("GMT+00:%02d", mm);
                         } else {
                             tz = String.format("GMT%+02d:%02d", hh, mm);
                         }
                       
                        // The UTC instant is read back as hour, minute and second in the value's
                        // zone: 10:00:00 UTC in GMT+5:30 reads 15:30:00. The full microseconds are
                        // appended, and Timestamp.valueOf reads that string in the JVM default
                        // zone, so the Time holds the wall-clock reading of the value's zone.
                        Calendar public_date_local_tz = Calendar.getInstance(TimeZone.getTimeZone(tz));
                        public_date_local_tz.setTime(public_date);

                        String d = String.format("1970-01-01 %02d:%02d:%02d.%06d", public_date_local_tz.get(Calendar.HOUR_OF_DAY),
                                public_date_local_tz.get(Calendar.MINUTE), public_date_local_tz.get(Calendar.SECOND),
                                second % MICRO);
                        Time public_date_tz = new java.sql.Time(java.sql.Timestamp.valueOf(d).getTime());
                        ((Struct)structValues [0]).getAttributes()[0] = public_date_tz;
                        // Calendar.getInstance gives the current moment in the value's zone; this
                        // Calendar carries the offset, not the bound's time.
                        Calendar tzc = Calendar.getInstance(TimeZone.getTimeZone(tz));
                        ((Struct)structValues [0]).getAttributes()[1] = tzc;
                       
                        // The end bound repeats the start's steps with the next ten bytes of time
                        // and zone fields.
                        second = (int) TDecimal.getDec(p, 8);
                        h = (p.getByteData(1)[0] & 0xff);
                        m = (p.getByteData(1)[0] & 0xff);
                      
                        timed = time_frm.parse(String.format("%04d-%02d-%02d %02d:%02d:%02d.%03d %s", 1970, 1, 1, h, m, 
                                second / MICRO, (second % MICRO) / MILLI,  "+0000"));
                        Time public_Time = new java.sql.Time(timed.getTime());
                        
                        hh = (short)(p.getByteData(1)[0] & 0xff);
                        if(hh != 0 && hh != 16){
                            if (hh > 16)
                                hh -= 16;
                            else if (hh < 16)
                                hh = (short)(-1*hh);
                        }
                        mm = (short)(p.getByteData(1)[0] & 0xff);
                        tz = null;
                            if (hh == 0) {
                                tz = String.format("GMT-00:%02d", mm);
                            } else if (hh == 16) {
                                tz = String.format("GMT+00:%02d", mm);
                            } else {
                                tz = String.format("GMT%+02d:%02d", hh, mm);
                            }
                            Calendar end_public_date_local_tz = Calendar.getInstance(TimeZone.getTimeZone(tz));
                            end_public_date_local_tz.setTime(public_Time);

                            String end_d = String.format("1970-01-01 %02d:%02d:%02d.%06d", end_public_date_local_tz.get(Calendar.HOUR_OF_DAY),
                                    end_public_date_local_tz.get(Calendar.MINUTE), end_public_date_local_tz.get(Calendar.SECOND),
                                    second % MICRO);
                            Time end_public_date_tz = new java.sql.Time(java.sql.Timestamp.valueOf(end_d).getTime());
                            ((Struct)structValues [1]).getAttributes()[0] = end_public_date_tz;
                            tzc = Calendar.getInstance(TimeZone.getTimeZone(tz));
                            ((Struct)structValues [1]).getAttributes()[1] = tzc;
                    }break;
                    case PeriodTimestampWithTimeZoneKind:{
                        // Same header handling as PeriodTimestampKind, but the length threshold is
                        // 13, matching the two zone bytes each bound carries here.
                        int realDataLen = 0;
                        if(!isTableOperator){
                            p.skipBytes(12);
                            realDataLen = p.getInt();
                        }else {
                            realDataLen = buf.length;
                        }
                        StructProvider structProvider;
                        structValues = new Struct[2];
                        structProvider = new StructProvider(((TPeriod)structDescriptor).attributeInfo, new Object[2]);
                        structValues[0] = new Struct(structProvider);
                        structProvider = new StructProvider(((TPeriod)structDescriptor).attributeInfo, new Object[2]);
                        structValues[1] = new Struct(structProvider);                            
                        int second = (int) TDecimal.getDec(p, 8);
                        byte[] year = p.getByteData(2);
                        int y = (year[0] & 0xff) << 0;
                        y += (year[1] & 0xff) << 8;
                        int month = (p.getByteData(1)[0] & 0xff);
                        int d = (p.getByteData(1)[0] & 0xff);
                        int h = (p.getByteData(1)[0] & 0xff);
                        int m = (p.getByteData(1)[0] & 0xff);
                        
                        
                        SimpleDateFormat time_frm = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z");
                        // The start bound is parsed as a UTC instant to millisecond precision and
                        // then shifted into the value's zone, as in the time case.
                        java.util.Date timestamp = time_frm.parse(String.format("%04d-%02d-%02d %02d:%02d:%02d.%03d %s", y, month, d, h, m, 
                                second / MICRO, (second % MICRO) / MILLI,  "+0000"));
                                                
                        Timestamp public_date = new java.sql.Timestamp(timestamp.getTime());
                        
                        short hh = 0;
                        short mm = 0;
                        hh = (short)(p.getByteData(1)[0] & 0xff);
                        if(hh != 0 && hh != 16){
                            if (hh > 16)
                                hh -= 16;
                            else if (hh < 16)
                                hh = (short)(-1*hh);
                        }
                        mm = (short)(p.getByteData(1)[0] & 0xff);
                        String tz = null;
                        if (hh == 0) {
                            tz = String.format("GMT-00:%02d", mm);
                        } else if (hh == 16) {
                            tz = String.format("GMT+00:%02d", mm);
                        } else {
                            tz = String.format("GMT%+02d:%02d", hh, mm);
                        }
                        
                        Calendar public_date_local_tz = Calendar.getInstance(TimeZone.getTimeZone(tz));
                        public_date_local_tz.setTime(public_date);

                        // Calendar.MONTH is zero-based, hence the + 1; the microseconds come from
                        // second % MICRO rather than from the Calendar, so digits below the
                        // millisecond are kept.
                        String datestr = String.format("%04d-%02d-%02d %02d:%02d:%02d.%06d", public_date_local_tz.get(Calendar.YEAR), public_date_local_tz.get(Calendar.MONTH) + 1,
                                public_date_local_tz.get(Calendar.DAY_OF_MONTH), public_date_local_tz.get(Calendar.HOUR_OF_DAY),
                                public_date_local_tz.get(Calendar.MINUTE), public_date_local_tz.get(Calendar.SECOND),
                                second % MICRO);
                        Timestamp public_date_tz = java.sql.Timestamp.valueOf(datestr);
                        ((Struct)structValues [0]).getAttributes()[0] = public_date_tz;
                        Calendar tzc = Calendar.getInstance(TimeZone.getTimeZone(tz));
                        ((Struct)structValues [0]).getAttributes()[1] = tzc;
                        
                        if(realDataLen > 13){
                            second = (int) TDecimal.getDec(p, 8);
                        }
                        
                        // Exactly 13 bytes or end seconds 64 give the fixed end 9999-12-31
                        // 23:59:59.999999, consuming one byte as in PeriodTimestampKind.
                        if((realDataLen == 13) || (second == 64)){
                            y = 9999;
                            month = 12;
                            d = 31;
                            h = 23;
                            m = 59;
                            second = 59999999;
                            p.getByteData(1);
                        }
                        else{
                            year = p.getByteData(2);
                            y = (year[0] & 0xff) << 0;
                            y += (year[1] & 0xff) << 8;
                            month = (p.getByteData(1)[0] & 0xff);
                            d = (p.getByteData(1)[0] & 0xff);
                            h = (p.getByteData(1)[0] & 0xff);
                            m = (p.getByteData(1)[0] & 0xff);
                        }
                        Timestamp end_public_Time = null;
                        // A real end bound is parsed as a UTC instant; the fixed end is built
                        // directly by Timestamp.valueOf with no zone shift.
                        if(realDataLen != 13 && second != 64){
                            timestamp = time_frm.parse(String.format("%04d-%02d-%02d %02d:%02d:%02d.%03d %s", y, month, d, h, m, 
                                    second / MICRO, (second % MICRO) / MILLI,  "+0000"));
                            end_public_Time = new java.sql.Timestamp(timestamp.getTime());
                        }
                        else{
                            end_public_Time = java.sql.Timestamp.valueOf(String.format("%04d-%02d-%02d %02d:%02d:%02d.%06d", y, month, d, h, m, 
                                    second / MICRO, (second % MICRO)));
                        }
                        hh = 0;
                        mm = 0;
                        tz = null;
                        // End zone bytes are read only when the image is longer than 13; otherwise
                        // hh and mm stay 0 and the zone string becomes GMT+0:00.
                        if(realDataLen > 13){
                            hh = (short)(p.getByteData(1)[0] & 0xff);
                            if(hh != 0 && hh != 16){
                                if (hh > 16)
                                    hh -= 16;
                                else if (hh < 16)
                                    hh = (short)(-1*hh);
                            }
                            mm = (short)(p.getByteData(1)[0] & 0xff);
                            
                            if (hh == 0) {
                                tz = String.format("GMT-00:%02d", mm);
                            } else if (hh == 16) {
                                tz = String.format("GMT+00:%02d", mm);
                            } else {
                                tz = String.format("GMT%+02d:%02d", hh, mm);
                            }
                        }else{
                            tz = String.format("GMT%+02d:%02d", hh, mm);
                        }
                        
                        Timestamp end_public_date_tz = null;
                        // Only a real end bound is shifted into its zone; the fixed end is used as
                        // it stands.
                        if(realDataLen != 13 && second != 64){
                            Calendar end_public_date_local_tz = Calendar.getInstance(TimeZone.getTimeZone(tz));
                            end_public_date_local_tz.setTime(end_public_Time);

                            String end_datestr = String.format("%04d-%02d-%02d %02d:%02d:%02d.%06d", end_public_date_local_tz.get(Calendar.YEAR), end_public_date_local_tz.get(Calendar.MONTH) + 1,
                                    end_public_date_local_tz.get(Calendar.DAY_OF_MONTH), end_public_date_local_tz.get(Calendar.HOUR_OF_DAY),
                                    end_public_date_local_tz.get(Calendar.MINUTE), end_public_date_local_tz.get(Calendar.SECOND),
                                    second % MICRO);
                            end_public_date_tz = java.sql.Timestamp.valueOf(end_datestr);
                        }
                        else{
                            end_public_date_tz = java.sql.Timestamp.valueOf(String.format("%04d-%02d-%02d %02d:%02d:%02d.%06d", y, month, d, h, m, 
                                    second / MICRO, (second % MICRO)));
                        }
                        ((Struct)structValues [1]).getAttributes()[0] = end_public_date_tz;
                        tzc = Calendar.getInstance(TimeZone.getTimeZone(tz));
                        ((Struct)structValues [1]).getAttributes()[1] = tzc;
                    }break;
                    // Structured UDT images are handed whole to fill_in_attributes_MEM, which
                    // expects the prefix-and-header layout built by get_udt_MMF.
                    case StructuredUDTKind: {
                        structValues = fill_in_attributes_MEM(structDescriptor, buf);
                    }break;                        
                    // Other kinds decode nothing and leave structValues null.
                    default: {
                    }break;
                }
            }
        } catch (Exception ex) {
            // Any decode failure, including parse and valueOf errors, becomes code 9742.
            throw new SQLException("StructProvider.get_in_attributes_MEM(byte[], boolean) Failed to retrieve attributes of the Struct type.","TS000", 9742);
        }
        return structValues;
    }
    
    /**
     * Looks up this UDT's value in the shared memory reached through AccessSharedMem: three header
     * ints, then nUDTs pairs of id and offset. For the first entry whose id equals the
     * descriptor's index and whose offset is positive, it returns the entry's 4 raw offset bytes
     * followed by dat_size bytes starting at that offset, where dat_size is the int stored there.
     * It returns null when the area offset is 0 or no entry matches.
     */
    private byte[] get_udt_MMF() {
        AccessSharedMem hm = new AccessSharedMem(fnc);
        int uds_pos = hm.GetUdtValueOffset();
        if (uds_pos == 0) {
            return null;
        }

        int idx = structDescriptor.getTypeInfo().getIndex();
        int dat_size = 0;
        hm.Position(uds_pos);

        // The UDT id and fixed count are read only to advance past the header.
        int udtID = hm.GetInt();
        int nUDTs = hm.GetInt();
        int nFixedUDTs = hm.GetInt();

        for (int i = 0; i < nUDTs; i++) {
            int uid = hm.GetInt();
            int uoffset = hm.GetInt();
            if (uid == idx && uoffset > 0) {
                hm.Position(uoffset);
                dat_size = hm.GetInt();

                // Four extra bytes hold the prefix copied from the directory entry.
                int rdsize = dat_size + 4;
                byte[] nbr = new byte[rdsize];
                // The directory is walked again from its start to reach the matched entry, because
                // its offset field is copied as raw bytes rather than as the int already decoded.
                hm.Position(uds_pos);
                hm.GetInt();
                hm.GetInt();
                hm.GetInt();

                for (int k = 0; k < i; k++) {
                    hm.GetInt();
                    hm.GetInt();
                }
                // Skips the entry's id and takes its offset field as 4 raw bytes.
                hm.GetInt();
                byte ba[] = hm.GetBytes(4);

                hm.Position(uoffset);
                // The copy starts at the offset itself, so the stored size int becomes the first 4
                // bytes of the image, which fill_in_attributes_MEM passes over as header.
                byte mm[] = hm.GetBytes(dat_size);
                System.arraycopy(ba, 0, nbr, 0, 4);
                System.arraycopy(mm, 0, nbr, 4, dat_size);
                return nbr;
            }
        }
        return null;
    }

    /**
     * Same decoding as get_in_attributes_MEM, but the period bytes come from the server by handle
     * with no header, and status[0] is compared against 11 and 13 where the MEM path uses the data
     * length. Structured types are read attribute by attribute through fill_in_attributes_FNC.
     */
    private Object[] get_in_attributes_FNC() throws Exception {
        Object[] out_handle = new Object[1];

        out_handle[0] = null;
        int[] status = new int[1];
        
        if (structValues != null) { // if output struct - we do have structValues to output - return structValue.
            return structValues;
        }

        try{
            if (structDescriptor.getJavaClass() == java.sql.Struct.class || structDescriptor.getJavaClass() == java.sql.Struct[].class
                    || structDescriptor.getTypeInfo().getbaseMappingType() == ArgType.PclAnytype) {

                if (structDescriptor.getTypeInfo().isOutputOnly()) {
                    return structValues;
                }
            
                switch (structDescriptor.getTypeInfo().getUDTKind()) {
                    case PeriodDateKind:{
                        // PeriodDate requests getSize bytes, while the other period kinds request
                        // getUdtSize. With fnc set the array comes back through out_handle;
                        // otherwise a local FNCcall fills a buffer allocated here.
                        int udtLen = structDescriptor.getTypeInfo().getSize();
                        byte[] b = null;
                        if (fnc != null) {
                            fnc.FNC_GetInternalValue_V(handle, out_handle, udtLen, status);
                            b = (byte[]) out_handle[0];
                        } 
                        else {
                            b = new byte[udtLen];
                            // The local name hides the field, which is null on this branch.
                            FNCcall fnc = new FNCcall();
                            fnc.FNC_GetInternalValue(handle, b, udtLen, status);
                        }
                        structValues = new Object[2];
                        // Decoded as in get_in_attributes_MEM: two little-endian ints plus
                        // 19000000, split into year, month and day.
                        int firstDate = b[3];
                        firstDate &= 0xff;
                        firstDate = firstDate << 24;
                        int bytePart = b[2] & 0xff;
                        bytePart = bytePart << 16;
                        firstDate += bytePart;
                        bytePart = b[1] & 0xff;
                        bytePart = bytePart << 8;
                        firstDate += bytePart;
                        bytePart = b[0] & 0xff;
                        bytePart = bytePart << 0;
                        firstDate += bytePart;
                        firstDate += 19000000;
                        int dt = firstDate % 100;
                        int mt = (firstDate / 100) % 100;
                        int yt = firstDate / 10000;
                        Date d = Date.valueOf(String.format("%04d-%02d-%02d", yt, mt, dt));
                        structValues[0] = d;

                        firstDate = b[7];
                        firstDate &= 0xff;
                        firstDate = firstDate << 24;
                        bytePart = b[6] & 0xff;
                        bytePart = bytePart << 16;
                        firstDate += bytePart;
                        bytePart = b[5] & 0xff;
                        bytePart = bytePart << 8;
                        firstDate += bytePart;
                        bytePart = b[4] & 0xff;
                        bytePart = bytePart << 0;
                        firstDate += bytePart;
                        firstDate += 19000000;
                        dt = firstDate % 100;
                        mt = (firstDate / 100) % 100;
                        yt = firstDate / 10000;
                        Date dEnd = Date.valueOf(String.format("%04d-%02d-%02d", yt, mt, dt));
                        structValues[1] = dEnd;
                    }break;
                    case PeriodTimeKind:{
                        int udtLen = structDescriptor.getTypeInfo().getUdtSize();
                        byte[] b = null;
                        if (fnc != null) {
                            fnc.FNC_GetInternalValue_V(handle, out_handle, udtLen, status);
                            b = (byte[]) out_handle[0];
                        } else {
                            b = new byte[udtLen];
                            FNCcall fnc = new FNCcall();
                            fnc.FNC_GetInternalValue(handle, b, udtLen, status);
                        }
                        // The server bytes carry no header, so decoding starts at byte 0.
                        Parcel p = new Parcel(new ByteArrayInputStream(b, 0, b.length));
                        structValues = new Object[2];                            
                                            
                        int second = (int) TDecimal.getDec(p, 8);
                        int h = (p.getByteData(1)[0] & 0xff);
                        int m = (p.getByteData(1)[0] & 0xff);
                                           
                        TimeZone.setDefault(TimeZone.getTimeZone("UTC")); // use UTC as the VM default timezone
                        Time public_date = new java.sql.Time(TTime.timeCalc(h, m, second));
                        structValues[0] = public_date;
                        second = (int) TDecimal.getDec(p, 8);
                        h = (p.getByteData(1)[0] & 0xff);
                        m = (p.getByteData(1)[0] & 0xff);
                                               
                        TimeZone.setDefault(TimeZone.getTimeZone("UTC")); // use UTC as the VM default timezone
                        Time public_Time = new java.sql.Time(TTime.timeCalc(h, m, second));                        
                        structValues[1] = public_Time;
                    }break;
                    case PeriodTimestampKind:{
                        int udtLen = structDescriptor.getTypeInfo().getUdtSize();
                        byte[] b = null;
                        if (fnc != null) {
                            fnc.FNC_GetInternalValue_V(handle, out_handle, udtLen, status);
                            b = (byte[]) out_handle[0];
                        } else {
                            b = new byte[udtLen];
                            FNCcall fnc = new FNCcall();
                            fnc.FNC_GetInternalValue(handle, b, udtLen, status);
                        }
                        Parcel p = new Parcel(new ByteArrayInputStream(b, 0, b.length));
                        structValues = new Object[2];                            
                        int second = (int) TDecimal.getDec(p, 8);
                        byte[] year = p.getByteData(2);
                        int y = (year[0] & 0xff) << 0;
                        y += (year[1] & 0xff) << 8;
                        int month = (p.getByteData(1)[0] & 0xff);
                        int d = (p.getByteData(1)[0] & 0xff);
                        int h = (p.getByteData(1)[0] & 0xff);
                        int m = (p.getByteData(1)[0] & 0xff);

                        int micro = second - second / MICRO * MICRO;
                        TimeZone.setDefault(TimeZone.getTimeZone("UTC")); // use UTC as the VM default timezone
                        Timestamp public_date = new java.sql.Timestamp(TTimeStamp.timeCalc(y, month, d, h, m, second, micro));
                        public_date.setNanos(micro * 1000);
                        structValues[0] = public_date;
                        // status[0] takes the place of the data length: above 11 an end seconds
                        // field is read, and exactly 11 or seconds 64 gives the fixed end bound.
                        if (status[0] > 11) {
                            second = (int) TDecimal.getDec(p, 8);
                        }
                        if((status[0] == 11) || (second == 64)){
                            y = 9999;
                            month = 12;
                            d = 31;
                            h = 23;
                            m = 59;
                            second = 59999999;
                            p.getByteData(1);
                        }
                        else{
                            year = p.getByteData(2);
                            y = (year[0] & 0xff) << 0;
                            y += (year[1] & 0xff) << 8;
                            month = (p.getByteData(1)[0] & 0xff);
                            d = (p.getByteData(1)[0] & 0xff);
                            h = (p.getByteData(1)[0] & 0xff);
                            m = (p.getByteData(1)[0] & 0xff);
                        }
                        micro = second - second / MICRO * MICRO;
                        TimeZone.setDefault(TimeZone.getTimeZone("UTC")); // use UTC as the VM default timezone
                        Timestamp public_Time = new java.sql.Timestamp(TTimeStamp.timeCalc(y, month, d, h, m, second, micro));
                        public_Time.setNanos(micro * 1000);
                        structValues[1] = public_Time;
                    }break;
                    case PeriodTimeWithTimeZoneKind: {
                        int udtLen = structDescriptor.getTypeInfo().getUdtSize();
                        byte[] b = null;
                        if (fnc != null) {
                            fnc.FNC_GetInternalValue_V(handle, out_handle, udtLen, status);
                            b = (byte[]) out_handle[0];
                        } else {
                            b = new byte[udtLen];
                            FNCcall fnc = new FNCcall();
                            fnc.FNC_GetInternalValue(handle, b, udtLen, status);
                        }
                        Parcel p = new Parcel(new ByteArrayInputStream(b, 0, b.length));
                        StructProvider structProvider;
                        structValues = new Object[2];
                        structProvider = new StructProvider(((TPeriod) structDescriptor).attributeInfo, new Object[2]);
                        structValues[0] = new Struct(structProvider);
                        structProvider = new StructProvider(((TPeriod) structDescriptor).attributeInfo, new Object[2]);
                        structValues[1] = new Struct(structProvider);
                        int second = (int) TDecimal.getDec(p, 8);
                        int h = (p.getByteData(1)[0] & 0xff);
                        int m = (p.getByteData(1)[0] & 0xff);
                       
                        SimpleDateFormat time_frm = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z");

                        java.util.Date timed = time_frm.parse(String.format("%04d-%02d-%02d %02d:%02d:%02d.%03d %s", 1970, 1, 1, h, m, 
                                second / MICRO, (second % MICRO) / MILLI,  "+0000"));
                        Time public_date = new java.sql.Time(timed.getTime());
                       
                        short hh = (short)(p.getByteData(1)[0] & 0xff);
                        if(hh != 0 && hh != 16){
                            if (hh > 16)
                                hh -= 16;
                            else if (hh < 16)
                                hh = (short)(-1*hh);
                        }
                        short mm = (short)(p.getByteData(1)[0] & 0xff);
                        String tz = null;
                        if (hh == 0) {
                            tz = String.format("GMT-00:%02d", mm);
                        } else if (hh == 16) {
                            tz = String.format("GMT+00:%02d", mm);
                         } else {
                             tz = String.format("GMT%+02d:%02d", hh, mm);
                         }
                       
                        Calendar public_date_local_tz = Calendar.getInstance(TimeZone.getTimeZone(tz));
                        public_date_local_tz.setTime(public_date);

                        String d = String.format("1970-01-01 %02d:%02d:%02d.%06d", public_date_local_tz.get(Calendar.HOUR_OF_DAY),
                                public_date_local_tz.get(Calendar.MINUTE), public_date_local_tz.get(Calendar.SECOND),
                                second % MICRO);
                        Time public_date_tz = new java.sql.Time(java.sql.Timestamp.valueOf(d).getTime());
                        ((Struct)structValues [0]).getAttributes()[0] = public_date_tz;
                        Calendar tzc = Calendar.getInstance(TimeZone.getTimeZone(tz));
                        ((Struct)structValues [0]).getAttributes()[1] = tzc;
                       
                        second = (int) TDecimal.getDec(p, 8);
                        h = (p.getByteData(1)[0] & 0xff);
                        m = (p.getByteData(1)[0] & 0xff);
                      
                        timed = time_frm.parse(String.format("%04d-%02d-%02d %02d:%02d:%02d.%03d %s", 1970, 1, 1, h, m, 
                                second / MICRO, (second % MICRO) / MILLI,  "+0000"));
                        Time public_Time = new java.sql.Time(timed.getTime());
                        
                        hh = (short)(p.getByteData(1)[0] & 0xff);
                        if(hh != 0 && hh != 16){
                            if (hh > 16)
                                hh -= 16;
                            else if (hh < 16)
                                hh = (short)(-1*hh);
                        }
                        mm = (short)(p.getByteData(1)[0] & 0xff);
                        tz = null;
                            if (hh == 0) {
                                tz = String.format("GMT-00:%02d", mm);
                            } else if (hh == 16) {
                                tz = String.format("GMT+00:%02d", mm);
                            } else {
                                tz = String.format("GMT%+02d:%02d", hh, mm);
                            }
                            Calendar end_public_date_local_tz = Calendar.getInstance(TimeZone.getTimeZone(tz));
                            end_public_date_local_tz.setTime(public_Time);

                            String end_d = String.format("1970-01-01 %02d:%02d:%02d.%06d", end_public_date_local_tz.get(Calendar.HOUR_OF_DAY),
                                    end_public_date_local_tz.get(Calendar.MINUTE), end_public_date_local_tz.get(Calendar.SECOND),
                                    second % MICRO);
                            Time end_public_date_tz = new java.sql.Time(java.sql.Timestamp.valueOf(end_d).getTime());
                            ((Struct)structValues [1]).getAttributes()[0] = end_public_date_tz;
                            tzc = Calendar.getInstance(TimeZone.getTimeZone(tz));
                            ((Struct)structValues [1]).getAttributes()[1] = tzc;
                        
                    }break;
                    case PeriodTimestampWithTimeZoneKind: {
                        int udtLen = structDescriptor.getTypeInfo().getUdtSize();
                        byte[] b = null;
                        if (fnc != null) {
                            fnc.FNC_GetInternalValue_V(handle, out_handle, udtLen, status);
                            b = (byte[]) out_handle[0];
                        } else {
                            b = new byte[udtLen];
                            FNCcall fnc = new FNCcall();
                            fnc.FNC_GetInternalValue(handle, b, udtLen, status);
                        }
                        Parcel p = new Parcel(new ByteArrayInputStream(b, 0, b.length));
                        StructProvider structProvider;
                        structValues = new Object[2];
                        structProvider = new StructProvider(((TPeriod) structDescriptor).attributeInfo, new Object[2]);
                        structValues[0] = new Struct(structProvider);
                        structProvider = new StructProvider(((TPeriod) structDescriptor).attributeInfo, new Object[2]);
                        structValues[1] = new Struct(structProvider);                            
                        int second = (int) TDecimal.getDec(p, 8);
                        byte[] year = p.getByteData(2);
                        int y = (year[0] & 0xff) << 0;
                        y += (year[1] & 0xff) << 8;
                        int month = (p.getByteData(1)[0] & 0xff);
                        int d = (p.getByteData(1)[0] & 0xff);
                        int h = (p.getByteData(1)[0] & 0xff);
                        int m = (p.getByteData(1)[0] & 0xff);
                        
                        
                        SimpleDateFormat time_frm = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z");
                        java.util.Date timestamp = time_frm.parse(String.format("%04d-%02d-%02d %02d:%02d:%02d.%03d %s", y, month, d, h, m, 
                                second / MICRO, (second % MICRO) / MILLI,  "+0000"));
                                                
                        Timestamp public_date = new java.sql.Timestamp(timestamp.getTime());
                        
                        short hh = 0;
                        short mm = 0;
                        hh = (short)(p.getByteData(1)[0] & 0xff);
                        if(hh != 0 && hh != 16){
                            if (hh > 16)
                                hh -= 16;
                            else if (hh < 16)
                                hh = (short)(-1*hh);
                        }
                        mm = (short)(p.getByteData(1)[0] & 0xff);
                        String tz = null;
                        if (hh == 0) {
                            tz = String.format("GMT-00:%02d", mm);
                        } else if (hh == 16) {
                            tz = String.format("GMT+00:%02d", mm);
                        } else {
                            tz = String.format("GMT%+02d:%02d", hh, mm);
                        }
                        
                        Calendar public_date_local_tz = Calendar.getInstance(TimeZone.getTimeZone(tz));
                        public_date_local_tz.setTime(public_date);

                        String datestr = String.format("%04d-%02d-%02d %02d:%02d:%02d.%06d", public_date_local_tz.get(Calendar.YEAR), public_date_local_tz.get(Calendar.MONTH) + 1,
                                public_date_local_tz.get(Calendar.DAY_OF_MONTH), public_date_local_tz.get(Calendar.HOUR_OF_DAY),
                                public_date_local_tz.get(Calendar.MINUTE), public_date_local_tz.get(Calendar.SECOND),
                                second % MICRO);
                        Timestamp public_date_tz = java.sql.Timestamp.valueOf(datestr);
                        ((Struct)structValues [0]).getAttributes()[0] = public_date_tz;
                        Calendar tzc = Calendar.getInstance(TimeZone.getTimeZone(tz));
                        ((Struct)structValues [0]).getAttributes()[1] = tzc;
                        
                        if(status[0] > 13){
                            second = (int) TDecimal.getDec(p, 8);
                        }                        
                        Timestamp end_public_Time = null;                        
                        // Here the fixed end is built inside this branch with Timestamp.valueOf; a
                        // real end is parsed as a UTC instant in the else branch.
                        if((status[0] == 13) || (second == 64)){
                            y = 9999;
                            month = 12;
                            d = 31;
                            h = 23;
                            m = 59;
                            second = 59999999;
                            p.getByteData(1);
                            end_public_Time = java.sql.Timestamp.valueOf(String.format("%04d-%02d-%02d %02d:%02d:%02d.%06d", y, month, d, h, m, 
                                    second / MICRO, (second % MICRO)));
                        }
                        else{
                            year = p.getByteData(2);
                            y = (year[0] & 0xff) << 0;
                            y += (year[1] & 0xff) << 8;
                            month = (p.getByteData(1)[0] & 0xff);
                            d = (p.getByteData(1)[0] & 0xff);
                            h = (p.getByteData(1)[0] & 0xff);
                            m = (p.getByteData(1)[0] & 0xff);
                            timestamp = time_frm.parse(String.format("%04d-%02d-%02d %02d:%02d:%02d.%03d %s", y, month, d, h, m, 
                                    second / MICRO, (second % MICRO) / MILLI,  "+0000"));
                            end_public_Time = new java.sql.Timestamp(timestamp.getTime());
                        }
                        hh = 0;
                        mm = 0;
                        tz = null;
                        String end_datestr = null;
                        // With more than 13 bytes the end zone is read and a real end is shifted
                        // into it; otherwise the zone is GMT+0:00 from hh and mm of 0.
                        if(status[0] > 13){
                            hh = (short)(p.getByteData(1)[0] & 0xff);
                            if(hh != 0 && hh != 16){
                                if (hh > 16)
                                    hh -= 16;
                                else if (hh < 16)
                                    hh = (short)(-1*hh);
                            }
                            mm = (short)(p.getByteData(1)[0] & 0xff);
                            
                            if (hh == 0) {
                                tz = String.format("GMT-00:%02d", mm);
                            } else if (hh == 16) {
                                tz = String.format("GMT+00:%02d", mm);
                            } else {
                                tz = String.format("GMT%+02d:%02d", hh, mm);
                            }
                            if((status[0] != 13) && second != 64){
                                Calendar end_public_date_local_tz = Calendar.getInstance(TimeZone.getTimeZone(tz));
                                end_public_date_local_tz.setTime(end_public_Time);
    
                                end_datestr = String.format("%04d-%02d-%02d %02d:%02d:%02d.%06d", end_public_date_local_tz.get(Calendar.YEAR), end_public_date_local_tz.get(Calendar.MONTH) + 1,
                                        end_public_date_local_tz.get(Calendar.DAY_OF_MONTH), end_public_date_local_tz.get(Calendar.HOUR_OF_DAY),
                                        end_public_date_local_tz.get(Calendar.MINUTE), end_public_date_local_tz.get(Calendar.SECOND),
                                        second % MICRO);
                            }
                            else{
                                end_datestr = String.format("%04d-%02d-%02d %02d:%02d:%02d.%06d", y, month, d, h, m, 
                                        second / MICRO, (second % MICRO));
                            }
                        }else{
                            if((status[0] != 13) && second != 64){
                                tz = String.format("GMT%+02d:%02d", hh, mm);
                                Calendar end_public_date_local_tz = Calendar.getInstance(TimeZone.getTimeZone(tz));
                                end_public_date_local_tz.setTime(end_public_Time);

                                end_datestr = String.format("%04d-%02d-%02d %02d:%02d:%02d.%06d", end_public_date_local_tz.get(Calendar.YEAR), end_public_date_local_tz.get(Calendar.MONTH) + 1,
                                        end_public_date_local_tz.get(Calendar.DAY_OF_MONTH), end_public_date_local_tz.get(Calendar.HOUR_OF_DAY),
                                        end_public_date_local_tz.get(Calendar.MINUTE), end_public_date_local_tz.get(Calendar.SECOND),
                                        second % MICRO);
                            }
                            else{
                                tz = String.format("GMT%+02d:%02d", hh, mm);
                                end_datestr = String.format("%04d-%02d-%02d %02d:%02d:%02d.%06d", y, month, d, h, m, 
                                        second / MICRO, (second % MICRO));
                            }
                        }
                        
                        // Every branch above sets end_datestr, so valueOf always receives a
                        // string.
                        Timestamp end_public_date_tz = java.sql.Timestamp.valueOf(end_datestr);
                        
                        
                        ((Struct)structValues [1]).getAttributes()[0] = end_public_date_tz;
                        tzc = Calendar.getInstance(TimeZone.getTimeZone(tz));
                        ((Struct)structValues [1]).getAttributes()[1] = tzc;
                    }break;
                    case StructuredUDTKind: {
                        // Structured UDTs are fetched attribute by attribute from the server using
                        // the descriptor's saved handle.
                        structValues = fill_in_attributes_FNC(structDescriptor);
                    }break;
                    default: {
                    }break;
                }
            }
        }catch(Exception ex){
            throw new SQLException("StructProvider.get_in_attributes_FNC() Failed to retrieve attributes of the Struct type .","TS000", 9742);
        }
        return structValues;
    }

    /**
     * Shared memory is tried first; the server path is used only when get_udt_MMF finds no image
     * for this descriptor's index.
     */
    private Object[] get_in_attributes(Parcel p) throws Exception {

        byte[] shm_ptr = null;

        shm_ptr = get_udt_MMF();
        if (shm_ptr != null) {
            return get_in_attributes_MEM(shm_ptr, false);
        } else {
            return get_in_attributes_FNC();
        }
    }
}
