/*
 * Moves structured user-defined type values between Java Struct objects and the shared memory of
 * the function server. The class first locates its type record in shared memory (constructor or
 * SetMemoffset), then MMF_fillTypeInfo builds one DataType mapper per attribute, building nested
 * TUdt instances recursively. On input, get wraps the parcel in a Struct backed by StructProvider;
 * inputOutput parks that Struct in a one-element cache that output later requires back by
 * identity. On output, put tries the contiguous layout of serializeUDT and falls back to writing
 * attributes one by one through putUDT.
 */
package com.pribedex.fnc.data;

import com.pribedex.fnc.AccessSharedMem;
import com.pribedex.fnc.ArgType;
import com.pribedex.fnc.Blob;
import com.pribedex.fnc.Clob;
import com.pribedex.fnc.FNCcall;
import com.pribedex.fnc.JarManager;
import com.pribedex.fnc.JavaMappingKind;
import com.pribedex.fnc.JdbcDbs;
import com.pribedex.fnc.Parcel;
import com.pribedex.fnc.StructProvider;
import com.pribedex.fnc.TeradataSqlException;
import com.pribedex.fnc.TeradataType;
import com.pribedex.fnc.UDFArg_t;
import com.pribedex.fnc.UDTKind;
import com.pribedex.fnc.UdfType;
import com.pribedex.fnc.Validate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Struct;
import java.sql.Time;
import java.sql.Timestamp;

/**
 * TUdt is an implementation for locator support of UDT's.
 *
 */
public class TUdt extends Base<Struct> implements Serializable {


	private static final long serialVersionUID = 1L;

	/**
	 * Attribute count read from the record at udftype_memoffset by MMF_fillTypeInfo; it sizes
	 * attrDescriptors and every serialization loop.
	 */
	public int numAttributes;
	/**
	 * Set to true only at the end of MMF_fillTypeInfo, once attrDescriptors is filled.
	 */
	public boolean gotAttrInfo;
	/**
	 * One mapper per attribute, in attribute order; putUDT, serializeNonStructUDTField and the
	 * serializers cast each entry to the class that matches its ArgType. An entry is null when
	 * MMF_fillTypeInfo found no matching mapper class.
	 */
	public DataType[] attrDescriptors;
	public int udftype_memoffset; //this is memory offset for udtName

	private final UdfType udftype;
	/**
	 * Transient, so these three are not restored by readObject; nested TUdt instances receive them
	 * from their parent in MMF_fillTypeInfo.
	 */
	public transient JarManager loader;
	public transient JdbcDbs jdbcdbsobj;
	public transient boolean dataaccess;


	/**
	 * One-element holder shared with callers: inputOutput returns this very array, and output
	 * checks that it gets the same array back before writing cache[0].
	 */
	private	final Struct[] cache = new Struct[1]; /*cache to hold the passed in object*/


	/**
	 * Writes the fields after the default data in a fixed order; readObject must read them back in
	 * exactly the same order.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException{
		out.defaultWriteObject();
		out.writeInt(numAttributes);
		out.writeInt(udftype_memoffset);
		out.writeBoolean(gotAttrInfo);
		for( int i=0; i<numAttributes; i++){
			out.writeObject(attrDescriptors[i]);
		}
		out.writeObject(cache[0]);
	}

	/**
	 * Refills attrDescriptors element by element, so the array must already exist with at least
	 * numAttributes slots when the loop runs.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException{
		in.defaultReadObject();
		numAttributes = in.readInt();
		udftype_memoffset = in.readInt();
		gotAttrInfo = in.readBoolean();
		for( int i=0; i<numAttributes; i++){
			attrDescriptors[i] = (DataType) in.readObject();
		}
		cache[0] = (Struct)in.readObject();
	}
	/**
	 * Chooses udftype_memoffset from the argument index and the offset passed in. Index -1 with
	 * offset -1 gives 0. Index -1 with a positive offset keeps that offset, which is how
	 * MMF_fillTypeInfo builds nested attributes. An index of 0 or more with offset 0 searches the
	 * shared-memory record table. Any other pair keeps the given offset.
	 */
	public TUdt(JarManager loader, JdbcDbs jdbcdbsobj, boolean dataaccess, UdfType udftype, UDFArg_t pt, int udftype_memoffset) {
		super(pt, TUdt.class);

		this.udftype = udftype;
		this.loader = loader;
		this.jdbcdbsobj = jdbcdbsobj;
		this.dataaccess = dataaccess;
		numAttributes = 0;
		gotAttrInfo = false;
		this.udftype_memoffset = 0;

		AccessSharedMem asm = new AccessSharedMem(fnc);

		if( (pt.getIndex() == -1) && (udftype_memoffset == -1 ) ) {
			this.udftype_memoffset = 0;
		} else if ( (pt.getIndex() == -1) && (udftype_memoffset > 0 ) ) {
			this.udftype_memoffset = udftype_memoffset;
		} else if ( (pt.getIndex() >= 0 ) && (udftype_memoffset== 0)) {

			this.udftype_memoffset = 0;
			// Zero or less means no table is present, and the offset stays 0.
			int offset = asm.GetUdtTypeOffset();

			if ( offset > 0 ) {
				// get recs from shared memory of AMPs, and search the corresponding offset
				asm.Position(offset);
				// The table header is three ints (length, record count, recompile count), which is
				// why records start 12 bytes past offset.
				asm.GetInt(); // skip length
				int ndfrecs = asm.GetInt();
				asm.GetInt(); // skip recompilecount

				for(int ndfrec_i=0; ndfrec_i < ndfrecs; ndfrec_i++) {

					// Records have a fixed stride of 277 bytes after the header. For example,
					// record 2 starts at offset + 12 + 554 = offset + 566, and its first int is
					// the argument index to match.
					int newoffset = offset + 12 + 277 * ndfrec_i ;

					asm.Position(newoffset);

					int ndf_index = asm.GetInt();
					if (  ndf_index == pt.getIndex()) {
						// The int right after a matching index is the offset of this type's
						// attribute record. Without a match the offset stays 0.
						this.udftype_memoffset = asm.GetInt();
						break;
					}
				}
			} else {
				this.udftype_memoffset = 0;
			}			
		} else {
			this.udftype_memoffset = udftype_memoffset;
		}

		this.cache[0] = null;
	}


	// set memory offset for udtName for single table UDf with locator UDT arguments.
	public void SetMemoffset() {

		this.udftype_memoffset = 0;

		AccessSharedMem asm = new AccessSharedMem(fnc);

		int offset = asm.GetUdtTypeOffset();

		if ( offset > 0 ) {
			// get recs from shared memory of AMPs, and search the corresponding offset
			asm.Position(offset);
			asm.GetInt(); // skip length
			int ndfrecs = asm.GetInt();
			asm.GetInt(); // skip recompilecount

			for(int ndfrec_i=0; ndfrec_i < ndfrecs; ndfrec_i++) {

				int newoffset = offset + 12 + 277 * ndfrec_i ;

				asm.Position(newoffset);

				int ndf_index = asm.GetInt();
				if (  ndf_index == this.getTypeInfo().getIndex()) {
					this.udftype_memoffset = asm.GetInt();
					break;
				}
			}
		}
	}


	/**
	 * Drops only the cached Struct; the parameter is not used.
	 */
	public void clean( final Object any ) {
		cache[0] = null;
	}

	public String dump(Object object) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Picks the Java class from the parameter kind. Kinds K0 to K2 give Struct or Struct[], or
	 * Object or Object[] when the parameter is declared as any type. K4 always gives Object[], and
	 * any other kind throws.
	 */
	public Class<?> getJavaClass() {
		kindc.getMappingKind();

		switch ( kindc.getKind() ) {
		case K0: return ( kindc.isAnytypeParam() ? Object.class : Struct.class );
		case K1: return ( kindc.isAnytypeParam() ? Object[].class : Struct[].class );
		case K2: return ( kindc.isAnytypeParam() ? Object[].class : Struct[].class );
		case K4: return Object[].class;
		}

		throw new IllegalArgumentException( "invalid kind: " + kindc.getKind() );
	}

	/**
	 * put the attributes into the udt with savedUdtHandle
	 */
	private void putUDT(Struct datum, int[] udthandle) throws Exception  {

		if(datum == null) { return; }
		udthandle[0] = getTypeInfo().getSavedUdtHandle();

		Object[] attributes = datum.getAttributes();

		// A null datum or a null attribute array writes nothing.
		if(attributes == null) { return; }

		int attrlen = attributes.length;

		for(int i = 0; i < attrlen; ++i) {
			if(attributes[i] == null) {
				// A null attribute is sent as a 4-byte buffer with indicator -1 instead of data;
				// the non-null path below passes indicator 0.
				byte[] nullvalue_binary = new byte[4];
				// Put a null attribute
				if(fnc != null) {
					fnc.FNCSetStructuredAttributeByNdx_V(udthandle[0], i, nullvalue_binary, -1, nullvalue_binary.length);
				}else{
					FNCcall fncCall = new FNCcall();
					fncCall.FNC_SetStructuredAttributeByNdx( udthandle[0], i, -1, nullvalue_binary.length, nullvalue_binary);
				}
			}else{
				ByteArrayOutputStream binarystream = new ByteArrayOutputStream();
				Parcel p = new Parcel(binarystream);

				// Each case casts the descriptor to the mapper class that matches its type and
				// encodes the value into the parcel. Cases that set binarystream to null skip the
				// final transfer below.
				switch( attrDescriptors[i].getTypeInfo().getType() ) {
				case PclMBR:
				case PclMBB: //Map to String
					{
						((TMBX) attrDescriptors[i]).output4udt(p, (String) attributes[i], 0 );
						break;
					}
				case PclbyteVar: //Map to byte[].class
					{
						((TByteVar) attrDescriptors[i]).output4udt(p, (byte[]) attributes[i], 0 );
						break;
					}
				case PclbyteFix: //Map to byte[].class
					{
						((TByteFix) attrDescriptors[i]).output4udt(p, (byte[]) attributes[i], 0 );
						break;
					}
				case PclUdt: // Map to Struct.class
					{
						((TUdt) attrDescriptors[i]).putUDT((Struct) attributes[i], new int[1] );
						binarystream = null;
						break;
					}
				case PclcharFix: //Map to String.class
					{
						((TStringFix) attrDescriptors[i]).output4udt(p, (String) attributes[i], 0);
						break;
					}
				case PclcharVar: //Map to String.class
					{
						((TStringVar) attrDescriptors[i]).output4udt(p, (String) attributes[i], 0);
						break;
					}
				case Pclint: //Map to java.lang.Integer
					{
						((TIntObject) attrDescriptors[i]).output4udt(p, (Integer) attributes[i],0 );
						break;
					}
				case Pclint8: //Map to java.lang.Byte
					{
						Byte tmp = null;
						// An Integer is narrowed to its low byte here; for example, Integer 300
						// (0x12C) becomes byte 44 (0x2C).
						if (attributes[i] instanceof Integer) {
							tmp = ((Integer) attributes[i]).byteValue();
						} else {
							tmp = (Byte) attributes[i];
						}
						((TByte) attrDescriptors[i]).output4udt(p, tmp, 0 );
						break;
					}
				case Pclint16: //Map to java.lang.Short
					{
						Short tmp = null;
						if( attributes[i] instanceof Integer) {
							// An Integer is narrowed to its low 16 bits; for example, 70000
							// becomes 4464 (70000 - 65536).
							tmp = ((Integer) attributes[i]).shortValue();
						}else{
							tmp = (Short) attributes[i];
						}
						((TShort) attrDescriptors[i]).output4udt(p, tmp, 0 );
						break;
					}
				case Pclint64: //Map to java.lang.Long
					{
						((TLong) attrDescriptors[i]).output4udt(p, (Long) attributes[i], 0);
						break;
					}
				case PclFloat: //Map to java.lang.Double
					{
						((TDoubleObject) attrDescriptors[i]).output4udt(p, (Double) attributes[i], 0 );
						break;
					}
				case PclNumber: //Map to java.math.BigDecimal
					{
						((TNumber) attrDescriptors[i]).output4udt(p, (BigDecimal) attributes[i],  0);
						break;
					}
				case Pcldec: //Map to java.math.BigDecimal
					{
						((TDecimal) attrDescriptors[i]).output4udt(p,(BigDecimal)attributes[i], 0);
						break;
					}
				case Pclansitimezone:
				case Pclansitime: //Map to java.sql.Time
					{
						((TTime) attrDescriptors[i]).output4udt(p, (java.sql.Time) attributes[i], 0);
						break;
					}
				case Pcldate: //Map to java.sql.Date
					{
						((TDate) attrDescriptors[i]).output4udt(p,(Date)attributes[i], 0);
						break;
					}
				case Pclansitimestampzone:
				case Pclansitimestamp: //Map to java.sql.Timestamp
					{
						((TTimeStamp) attrDescriptors[i]).output4udt(p, (Timestamp)attributes[i], 0);
						break;
					}
				case PclInterval: //Map to java.lang.String
					{
						((TInterval) attrDescriptors[i]).output4udt(p, (String) attributes[i], 0);
						break;
					}
				case PclPeriod: //Map to Struct.class
					{
						((TPeriod) attrDescriptors[i]).output4udt(p, (Struct) attributes[i], 0);
						break;
					}
				case PclBlob: //Map to com.pribedex.fnc.Blob
					{
						((TBlob) attrDescriptors[i]).output4StructuredUDT(p, (Blob)attributes[i], 0);
						binarystream = null;
						break;
					}
				case PclClob: //Map to com.pribedex.fnc.Clob
					{
						((TClob) attrDescriptors[i]).output4StructuredUDT(p, (Clob)attributes[i], 0);
						binarystream = null;
						break;
					}
				case PclResultSet: //Map to java.sql.ResultSet
					{
						binarystream = null;
						break;
					}
				case PclJson: //Map to String.class or byte[].class
					{
						// JSON is written as text when its mapper is TStringVar and as bytes
						// otherwise, matching how MMF_fillTypeInfo chose the mapper from the base
						// mapping type.
						if ((attrDescriptors[i] instanceof TStringVar)) {
							((TStringVar) attrDescriptors[i]).output4udt(p, (String) attributes[i], 0);
						} else {
							((TByteVar) attrDescriptors[i]).output4udt(p, (byte[]) attributes[i], 0);
						}
						break;
					}
				// Types not listed here, including result sets, send nothing for that attribute.
				default:
					{
						binarystream = null;
						break;
					}
				}

				// Put the binarystream to the structured udt's attribute
				if( binarystream != null ) {
					byte[] udtvalue_binary = binarystream.toByteArray();

					if(udtvalue_binary != null) {
						if(fnc != null) {
							fnc.FNCSetStructuredAttributeByNdx_V(udthandle[0], i, udtvalue_binary, 0, udtvalue_binary.length);
						}else{
							FNCcall fncCall = new FNCcall();
							fncCall.FNC_SetStructuredAttributeByNdx( udthandle[0], i, 0, udtvalue_binary.length, udtvalue_binary);
						}
					}
				}
			}
		}
	}

	/** serialize a non-structured attribute and report its udt kind */
	boolean serializeNonStructUDTField(int defidx, Object[] attributes, ByteArrayOutputStream[] binarystreams, int[] udtkinds) throws Exception  {

		ByteArrayOutputStream binarystream = new ByteArrayOutputStream();
		Parcel p = new Parcel(binarystream);
		int udtkind = 0;

		switch( attrDescriptors[defidx].getTypeInfo().getType() ) {
		case Pclint: //Map to java.lang.Integer
			{
				TIntObject mapper=(TIntObject) attrDescriptors[defidx];
				Integer value=(Integer) attributes[defidx];

				// Most scalar types tag the value as distinct when the mapper's type info says
				// distinct, and as non-UDT in every other case.
				if ( mapper.getTypeInfo().getUDTKind() == UDTKind.DistinctUDTKind ) {
					udtkind = UDTKind.getInt(UDTKind.DistinctUDTKind); 
				} else {
					udtkind = UDTKind.getInt(UDTKind.NonUDTKind);
				}

				mapper.output4udt(p, value,0 );
				break;
			}
		case Pclint8: //Map to java.lang.Byte
			{
				TByte mapper=(TByte) attrDescriptors[defidx];
				Byte value=null;

				// An Integer is narrowed with byteValue, the same way putUDT does it.
				if( attributes[defidx] instanceof Integer) {
					byte tmp=((Integer) attributes[defidx]).byteValue();
					value=new Byte(tmp);
				}else{
					value=(Byte) attributes[defidx];
				}

				if ( mapper.getTypeInfo().getUDTKind() == UDTKind.DistinctUDTKind ) {
					udtkind = UDTKind.getInt(UDTKind.DistinctUDTKind); 
				} else {
					udtkind = UDTKind.getInt(UDTKind.NonUDTKind);
				}

				mapper.output4udt(p,value,0 );
				break;
			}
		case Pclint16: //Map to java.lang.Short
			{
				TShort mapper=(TShort) attrDescriptors[defidx];
				Short value=null;
				if( attributes[defidx] instanceof Integer) {
					short tmp=((Integer) attributes[defidx]).shortValue();
					value=new Short(tmp);
				}else{
					value=(Short) attributes[defidx];
				}

				if ( mapper.getTypeInfo().getUDTKind() == UDTKind.DistinctUDTKind ) {
					udtkind = UDTKind.getInt(UDTKind.DistinctUDTKind); 
				} else {
					udtkind = UDTKind.getInt(UDTKind.NonUDTKind);
				}

				mapper.output4udt(p,value, 0);
				break;
			}
		case Pclint64: //Map to java.lang.Long
			{
				TLong mapper=(TLong) attrDescriptors[defidx];
				Long value=(Long) attributes[defidx];

				if ( mapper.getTypeInfo().getUDTKind() == UDTKind.DistinctUDTKind ) {
					udtkind = UDTKind.getInt(UDTKind.DistinctUDTKind); 
				} else {
					udtkind = UDTKind.getInt(UDTKind.NonUDTKind);
				}

				mapper.output4udt(p,value, 0);
				break;
			}
		case PclFloat: //Map to java.lang.Double
			{
				TDoubleObject mapper = (TDoubleObject) attrDescriptors[defidx];
				Double value=(Double)attributes[defidx];

				if ( mapper.getTypeInfo().getUDTKind() == UDTKind.DistinctUDTKind ) {
					udtkind = UDTKind.getInt(UDTKind.DistinctUDTKind); 
				} else {
					udtkind = UDTKind.getInt(UDTKind.NonUDTKind);
				}

				mapper.output4udt(p,value, 0);
				break;
			}
		case PclNumber: //Map to java.math.BigDecimal
			{
				TNumber mapper=(TNumber) attrDescriptors[defidx];
				BigDecimal value=(BigDecimal) attributes[defidx];

				if ( mapper.getTypeInfo().getUDTKind() == UDTKind.DistinctUDTKind ) {
					udtkind = UDTKind.getInt(UDTKind.DistinctUDTKind); 
				} else {
					udtkind = UDTKind.getInt(UDTKind.NonUDTKind);
				}

				mapper.output4udt(p,value, 0);
				break;
			}
		case Pcldec: //Map to java.math.BigDecimal
			{
				TDecimal mapper = (TDecimal) attrDescriptors[defidx];
				BigDecimal value=(BigDecimal) attributes[defidx];

				if ( mapper.getTypeInfo().getUDTKind() == UDTKind.DistinctUDTKind ) {
					udtkind = UDTKind.getInt(UDTKind.DistinctUDTKind); 
				} else {
					udtkind = UDTKind.getInt(UDTKind.NonUDTKind);
				}

				mapper.output4udt(p,value , 0);
				break;
			}
		case PclcharVar: //Map to String.class
			{
				TStringVar mapper = (TStringVar) attrDescriptors[defidx];
				String value=(String) attributes[defidx];
				if ( mapper.getTypeInfo().getUDTKind() == UDTKind.DistinctUDTKind ) {
					udtkind = UDTKind.getInt(UDTKind.DistinctUDTKind); 
				} else {
					udtkind = UDTKind.getInt(UDTKind.NonUDTKind);
				}

				mapper.output4udt(p,value, 0);
				break;
			}
		case PclcharFix: //Map to String.class
			{
				TStringFix mapper = (TStringFix) attrDescriptors[defidx];
				String value=(String) attributes[defidx];
				if ( mapper.getTypeInfo().getUDTKind() == UDTKind.DistinctUDTKind ) {
					udtkind = UDTKind.getInt(UDTKind.DistinctUDTKind); 
				} else {
					udtkind = UDTKind.getInt(UDTKind.NonUDTKind);
				}

				mapper.output4udt(p,value, 0);
				break;
			}
		case PclbyteVar: //Map to byte[].class
			{
				TByteVar mapper = (TByteVar) attrDescriptors[defidx];
				byte[] value= (byte[])attributes[defidx];
				if ( mapper.getTypeInfo().getUDTKind() == UDTKind.DistinctUDTKind ) {
					udtkind = UDTKind.getInt(UDTKind.DistinctUDTKind); 
				} else {
					udtkind = UDTKind.getInt(UDTKind.NonUDTKind);
				}
				mapper.output4udt(p,value, 0);
				break;
			}
		case PclbyteFix: //Map to byte[].class
			{
				TByteFix mapper=(TByteFix)attrDescriptors[defidx];
				byte[] value=(byte[])attributes[defidx];

				if ( mapper.getTypeInfo().getUDTKind() == UDTKind.DistinctUDTKind ) {
					udtkind = UDTKind.getInt(UDTKind.DistinctUDTKind); 
				} else {
					udtkind = UDTKind.getInt(UDTKind.NonUDTKind);
				}

				mapper.output4udt(p,value,0);
				break;
			}
		case Pclansitimestampzone:
		case Pclansitimestamp: //Map to java.sql.Timestamp
			{
				TTimeStamp mapper=(TTimeStamp) attrDescriptors[defidx];
				Timestamp value=(Timestamp)attributes[defidx];

				if ( mapper.getTypeInfo().getUDTKind() == UDTKind.DistinctUDTKind ) {
					udtkind = UDTKind.getInt(UDTKind.DistinctUDTKind); 
				} else {
					udtkind = UDTKind.getInt(UDTKind.NonUDTKind);
				}

				mapper.output4udt(p,value, 0);
				break;
			}
		case Pclansitime: //Map to java.sql.Time
		case Pclansitimezone:
			{
				TTime mapper=(TTime) attrDescriptors[defidx];
				Time value=(Time)attributes[defidx];

				if ( mapper.getTypeInfo().getUDTKind() == UDTKind.DistinctUDTKind ) {
					udtkind = UDTKind.getInt(UDTKind.DistinctUDTKind); 
				} else {
					udtkind = UDTKind.getInt(UDTKind.NonUDTKind);
				}

				mapper.output4udt(p,value, 0);
				break;
			}
		case Pcldate: //Map to java.sql.Date
			{
				TDate mapper=(TDate) attrDescriptors[defidx];
				Date value=(Date)attributes[defidx];
				if ( mapper.getTypeInfo().getUDTKind() == UDTKind.DistinctUDTKind ) {
					udtkind = UDTKind.getInt(UDTKind.DistinctUDTKind); 
				} else {
					udtkind = UDTKind.getInt(UDTKind.NonUDTKind);
				}

				mapper.output4udt(p,value, 0);
				break;
			}
		case PclInterval: //Map to java.lang.String
			{
				TInterval mapper=(TInterval) attrDescriptors[defidx];
				String value=(String)attributes[defidx];
				if ( mapper.getTypeInfo().getUDTKind() == UDTKind.DistinctUDTKind ) {
					udtkind = UDTKind.getInt(UDTKind.DistinctUDTKind); 
				} else {
					udtkind = UDTKind.getInt(UDTKind.NonUDTKind);
				}
				mapper.output4udt(p,value, 0);
				break;
			}
		case PclBlob: //Map to com.pribedex.fnc.Blob
			{
				TBlob mapper=(TBlob)attrDescriptors[defidx];
				Blob value=(Blob)attributes[defidx];

				if ( mapper.getTypeInfo().getUDTKind() == UDTKind.DistinctUDTKind ) {
					udtkind = UDTKind.getInt(UDTKind.DistinctUDTKind); 
				} else {
					udtkind = UDTKind.getInt(UDTKind.NonUDTKind);
				}
				mapper.output4StructuredUDT(p,value,0);
				break;
			}
		case PclClob: //Map to com.pribedex.fnc.Clob
			{
				TClob mapper=(TClob)attrDescriptors[defidx];
				Clob value=(Clob)attributes[defidx];
				if ( mapper.getTypeInfo().getUDTKind() == UDTKind.DistinctUDTKind ) {
					udtkind = UDTKind.getInt(UDTKind.DistinctUDTKind); 
				} else {
					udtkind = UDTKind.getInt(UDTKind.NonUDTKind);
				}
				mapper.output4StructuredUDT(p,value,0);
				break;
			}
		case PclMBR:
		case PclMBB:
			{
				TMBX mapper=(TMBX)attrDescriptors[defidx];

				if ( mapper.getTypeInfo().getUDTKind() == UDTKind.DistinctUDTKind ) {
					udtkind = UDTKind.getInt(UDTKind.DistinctUDTKind); 
				} else {
					udtkind = UDTKind.getInt(UDTKind.NonUDTKind);
				}

				mapper.output4udt(p, (String) attributes[defidx], 0);
				break;
			}
		case PclJson: //Map to java.lang.String or byte[].class
			{
				if ((attrDescriptors[defidx] instanceof TStringVar)) {

					TStringVar mapper=(TStringVar) attrDescriptors[defidx];
					String value=(String)attributes[defidx];

					// JSON text is tagged JSONKind only when the type info says so. Byte-encoded
					// JSON can be tagged BSONKind or UBJSONKind, and anything else falls back to
					// NonUDTKind.
					if (mapper.getTypeInfo().getUDTKind() == UDTKind.JSONKind) {
						udtkind = UDTKind.getInt(UDTKind.JSONKind);
					} else {
						udtkind = UDTKind.getInt(UDTKind.NonUDTKind);
					}

					mapper.output4udt(p,value, 0);
				} else {
					TByteVar mapper = (TByteVar) attrDescriptors[defidx];
					byte[] value= (byte[])attributes[defidx];
					if (mapper.getTypeInfo().getUDTKind() == UDTKind.BSONKind) {
						udtkind = UDTKind.getInt(UDTKind.BSONKind);
					} else if (mapper.getTypeInfo().getUDTKind() == UDTKind.UBJSONKind) {
						udtkind = UDTKind.getInt(UDTKind.UBJSONKind);
					}else {
						udtkind = UDTKind.getInt(UDTKind.NonUDTKind);
					}
					mapper.output4udt(p,value, 0);
				}
				break;
			}
		case PclPeriod: //Map to PeriodStruct
			{
				TPeriod mapper=(TPeriod)attrDescriptors[defidx];
				// Period values take their kind tag directly from the mapper's type info instead
				// of choosing between distinct and non-UDT.
				udtkind = UDTKind.getInt( mapper.getTypeInfo().getUDTKind()); 
				mapper.output4udt(p,(Struct) attributes[defidx],0);
				break;
			}
		// The caller sees a null stream and stores nothing in that attribute's slot.
		default: {
			binarystreams[0] = null;
			return false;
		}
		}


		// The results go out through one-element arrays because the method's own return value only
		// reports whether the type was handled.
		binarystreams[0] = binarystream;
		udtkinds[0] = udtkind;
		return true;
	}

	/**
	 * Builds the contiguous form of datum in function-server memory and stores its handle at
	 * objectp. It returns the total bytes allocated, 0 for a null datum or null attributes, or -1
	 * when an allocation fails. The header block holds a length, the structured kind, the
	 * attribute count and one slot per attribute. Each slot receives an element handle, -1 for a
	 * null value, 0 for a LOB, or the handle of a nested structure.
	 */
	int serializeUDT(Struct datum, int objectp) throws Exception {

		int nStructuredTypeLength =0, nOneFieldLength=0;

		AccessSharedMem asm = new AccessSharedMem(fnc);

		//		n4      length            length of structure including this 4 bytes themselves
		//		n4      kind               data kind for determining how to decode the memory handle
		//		n4      nfields            number of udt attributes
		//		n4      mempointer[]  array of mempointer to udf server memory

		if(datum == null){
			asm.Position(objectp);
			// A null structure is marked by -1 in the caller's slot and adds no length.
			asm.PutInt(-1);
			return 0;
		}

		int[] memHandle = new int[1];
		int[] allocSize = new int[1];

		Object[] attributes = datum.getAttributes();

		if(attributes == null) { return 0; }

		int attrlen = attributes.length;
		// The header takes 12 bytes plus 4 per attribute; for three attributes that is 12 + 12 =
		// 24 bytes.
		asm.GetUDFSrvMem( 12 + 4 * attrlen, memHandle,allocSize);
		int udtMemHandle = memHandle[0];

		if(udtMemHandle > 0) {
			int mem_size = asm.GetAllocateUDFSrvMemSize( udtMemHandle );

			// The total length starts at the size actually allocated, which may differ from the
			// size requested, and grows by each element's allocated size.
			nStructuredTypeLength = mem_size;

			int mem_offset=0;

			// update the mem index and mem size of table_user_defined_funcs_argument
			asm.Position(objectp);
			// The final header handle is written only after all attributes succeed; until then
			// this slot holds 0.
			asm.PutInt(0); // to be corrected later

			// update structured attributes
			asm.Position(udtMemHandle);
			asm.PutInt(0); // update mempointer to udf server memory later
			asm.PutInt(UDTKind.getInt(UDTKind.StructuredUDTKind)); 
			asm.PutInt(attrlen); // number of udt attrlen

			for (int i = 0; i < attrlen; i++ ) {
				asm.PutInt(0); // save space for UDT member
			}

			// mem_offset now points at the slot for attribute 0 and moves 4 bytes per attribute.
			// With two attributes, the slots are at handle+12 and handle+16.
			mem_offset = udtMemHandle+3*4;

			ByteArrayOutputStream[] binarystream = new ByteArrayOutputStream[1];
			int[] udtkind=new int[1];

			for(int i = 0; i < attrlen; i++ ) {

				binarystream[0] = null;
				udtkind[0] = 0;
				if(  attrDescriptors[i].getTypeInfo().getType() == ArgType.PclUdt ) {
					// The nested structure uses this slot as its objectp, so the recursive call
					// itself writes the child's handle (or -1 for a null child) into the slot.
					nOneFieldLength = ((TUdt) attrDescriptors[i]).serializeUDT((Struct) attributes[i], mem_offset);
					if ( nOneFieldLength == -1 ) {
						return -1;
					}
					nStructuredTypeLength += nOneFieldLength;
				} else {
					// For a nested structure binarystream[0] stays null, so the block below is
					// skipped for it. It is also skipped when this call reports an unhandled type,
					// which leaves that slot at 0.
					serializeNonStructUDTField(i,attributes,binarystream,udtkind);
				}

				if(binarystream[0] != null) {

					if ( attrDescriptors[i].getTypeInfo().getType() == ArgType.PclClob  || attrDescriptors[i].getTypeInfo().getType() == ArgType.PclBlob  ) {
						int nStructuredAttributeOffset = 0;
						asm.Position(mem_offset);
						// LOB attributes keep 0 in their slot; their encoded bytes are not copied
						// here.
						asm.PutInt(nStructuredAttributeOffset);
					} else {

						byte[] udtvalue_binary = binarystream[0].toByteArray();

						if(udtvalue_binary != null && attributes[i] != null) {

							//StructuredAttributeLength,UDTKind,ValueLength,Actual Value
							asm.GetUDFSrvMem(12 + udtvalue_binary.length, memHandle,allocSize);

							if(memHandle[0] <= 0) {
								return -1;
							}

							mem_size = asm.GetAllocateUDFSrvMemSize( memHandle[0] );

							asm.Position(mem_offset);
							asm.PutInt(memHandle[0]);

							asm.Position(memHandle[0]);
							// update memory size of mem_offset
							asm.PutInt(mem_size);
							asm.PutInt(udtkind[0]);
							asm.PutInt(udtvalue_binary.length);
							asm.PutBytes(udtvalue_binary,0,udtvalue_binary.length);

							nStructuredTypeLength += mem_size;

						} else {

							int nStructuredAttributeOffset = -1;
							asm.Position(mem_offset);
							asm.PutInt(nStructuredAttributeOffset);
						}
					}
				}
				mem_offset += 4;
			}

			if(udtMemHandle > 0) {

				asm.Position(objectp);
				asm.PutInt(udtMemHandle);
				// update serialized UDT size
				asm.Position(udtMemHandle);
				// The header's first int is overwritten with the grand total: the header block's
				// allocation plus every element and nested structure.
				asm.PutInt(nStructuredTypeLength);

			} else {
				return -1;
			}

			return nStructuredTypeLength;
		}
		return -1;
	}

	/**
	 * put the attributes into the udt with savedUdtHandle for serialization 
	 * into the given byte buffer; the next free address is returned in mem_addr[0].
	 * */
	public int serializeUDT4TabOpTransformOff(Struct datum, byte[] mem, int mem_base, 
			int[] mem_addr, int objectp ) 
					throws Exception {

		int nStructuredTypeLength =0, nOneFieldLength=0;

		//		n4      length            length of structure including this 4 bytes themselves
		//		n4      kind               data kind for determining how to decode the memory handle
		//		n4      nfields            number of udt attributes
		//		n4      mempointer[]  array of mempointer to udf server memory

		int memAddr[] = new int[1];
		int memSize[] = new int[1];
		memSize[0] = 0;
		Object[] attributes = null;
		int mem_offset = mem_base;
		int mem_offset0;

		if(datum == null){
			return -1;
		}

		attributes = datum.getAttributes();
		if(attributes == null) {
			return -1;
		}

		int attrlen = attributes.length;

		memAddr[0] = 0;
		memSize[0] = 0;
		// Reserves 12 + 4 * n bytes at mem_offset; memSize[0] receives the size reserved and
		// memAddr[0] the position after it.
		TypeFactory.getMemFromByteBuffer(mem, 12 + 4 * attrlen, mem_offset, memAddr, memSize);
		if (memSize[0] > 0) {
			nStructuredTypeLength = memSize[0];

			// update the mem index and mem size of table_user_defined_funcs_argument
			TypeFactory.putInt(0, mem, objectp); // to be corrected later

			// update structured attributes
			//  update mempointer to udf server memory later
			TypeFactory.putInt(0, mem, mem_offset);
			TypeFactory.putInt(UDTKind.getInt(UDTKind.StructuredUDTKind), 
					mem, mem_offset+4);
			TypeFactory.putInt(attrlen, mem, mem_offset+8); // number of udt attrlen

			// save space for UDT member
			for (int i = 0; i < attrlen; i++ ) {
				// Slot i sits at mem_base + 12 + 4 * i; for example, slot 2 is at mem_base + 20,
				// the same position mem_offset reaches after the += 12 below and two loop steps.
				TypeFactory.putInt(0,mem, mem_offset+(3+i)*4);
			}

			mem_offset += 12;

			ByteArrayOutputStream[] binarystream = new ByteArrayOutputStream[1];
			int[] udtkind = new int[1];

			for(int i = 0; i < attrlen; i++ ) {
				binarystream[0] = null;
				udtkind[0] = 0;
				// Each attribute's data is placed at the position left free by the previous
				// reservation. memAddr is then cleared so that the next reservation or the
				// recursive call can report its own end.
				mem_offset0 = memAddr[0]; 	// next free address for this attribute
				memAddr[0] = 0;
				memSize[0] = 0; 
				if(  attrDescriptors[i].getTypeInfo().getType() == ArgType.PclUdt ) {
					// The nested structure starts at the current free position and uses this slot
					// as its objectp; it advances memAddr[0] itself.
					nOneFieldLength = ((TUdt) attrDescriptors[i]).serializeUDT4TabOpTransformOff((Struct) attributes[i], 
							mem, mem_offset0, memAddr, mem_offset );
					if ( nOneFieldLength < 0 ) {
						return -1;
					}
					nStructuredTypeLength += nOneFieldLength;
				} else {
					serializeNonStructUDTField(i,attributes,binarystream,udtkind);
				}

				if(binarystream[0] != null) {
					if ( attrDescriptors[i].getTypeInfo().getType() == ArgType.PclClob  || 
							attrDescriptors[i].getTypeInfo().getType() == ArgType.PclBlob  ) {
						// LOB attributes cannot be placed in the byte buffer, so the whole
						// serialization fails.
						return -1;
					} else {
						byte[] udtvalue_binary = binarystream[0].toByteArray();
						if(udtvalue_binary != null && attributes[i] != null) {

							//StructuredAttributeLength,UDTKind,ValueLength,Actual Value
							TypeFactory.getMemFromByteBuffer(mem, 12 + udtvalue_binary.length, 
									mem_offset0, memAddr, memSize);

							if(memSize[0] <= 0) {
								return -1;
							}

							// The slot holds the element's offset within mem, followed by the same
							// 12-byte element header that serializeUDT writes.
							TypeFactory.putInt(mem_offset0, mem, mem_offset); // update new offset
							TypeFactory.putInt(memSize[0], mem, mem_offset0); // update actual size
							TypeFactory.putInt(udtkind[0], mem, mem_offset0+4); // udtkind
							TypeFactory.putInt(udtvalue_binary.length, mem, mem_offset0+8); //udtvaluelen
							System.arraycopy(udtvalue_binary, 0, mem, mem_offset0+12, udtvalue_binary.length);

							nStructuredTypeLength += memSize[0];

						} else {

							TypeFactory.putInt(-1, mem, mem_offset);
							// No space was reserved for a null value, so the free position is
							// restored to where this attribute started.
							memAddr[0] = mem_offset0; // nothing allocated; keep the next free address
						}
					}
				}
				mem_offset += 4;
			}

			// Only now does objectp receive the structure's offset and the header its total
			// length, so a failed call never publishes a partial structure.
			TypeFactory.putInt(mem_base, mem, objectp);
			TypeFactory.putInt(nStructuredTypeLength, mem, mem_base); // update actual size
			mem_addr[0] = memAddr[0];

			return nStructuredTypeLength;
		}
		return -1;
	}

	/**
	 * Tries to store datum through the output-value table in shared memory, and falls back to
	 * putUDT when the table is missing, the entry does not match, or serializeUDT fails. The
	 * parcel is not written here.
	 */
	public void put(final Parcel p,  final Struct datum,  final int objectp, int[] udthandle) throws Exception {

		int nActualSize=0;
		boolean bRes = true;

		AccessSharedMem asm = new AccessSharedMem(fnc);

		int udtactualsizesep = asm.GetUdtOutValueOffset();

		if( udtactualsizesep > 0 ) {

			// The table has a 3-int header and then two ints per output. For objectp 1 the entry
			// starts at base + (3 + 2) * 4 = base + 20; its first int must equal objectp, and its
			// second int receives the handle.
			int  objectp2=udtactualsizesep+(3+2*objectp)*4;
			asm.Position(objectp2);

			if(asm.GetInt() == objectp) {

				nActualSize = serializeUDT(datum, objectp2+4);

				if(nActualSize >= 0 ) {

					// add nActualSize to udtactualsize
					asm.Position(udtactualsizesep);
					// The first int of the table holds the running total of serialized sizes for
					// all outputs, and this output's size is added to it.
					int udtactualsize = asm.GetInt()+nActualSize;

					// update UDTObject
					asm.Position(udtactualsizesep);
					asm.PutInt(udtactualsize);

					bRes = false;
				}
			}
		}

		if ( bRes ) { //if fail to serialize udt into the continuous memory
			putUDT(datum,udthandle);
		}
	}

	/**
	 * Always returns 1 once the attribute layout has been loaded; read or lookup errors propagate
	 * as exceptions.
	 */
	public int fillTypeInfo() throws java.io.IOException, TeradataSqlException  {

		MMF_fillTypeInfo();
		return 1;
	}

	/**
	 * MMF_fillTypeInfo via fnc for memory mapped file implementations
	 */
	protected int MMF_fillTypeInfo() throws java.io.IOException,TeradataSqlException  {


		AccessSharedMem asm = new AccessSharedMem(fnc);
		byte [] attr_descriptors_buffer = null;
		Parcel attributes_parcel = null;
		int nEmpsMemhandle = 0;
		byte[] udtname = new byte[515];	//UdtName[515];

		// The offset is looked up again for indexed arguments and whenever it is still 0; nested
		// instances built with index -1 and a nonzero offset keep their offset.
		if(( getTypeInfo().getIndex() != -1 ) || ( udftype_memoffset == 0 ) ) {
			SetMemoffset();
		} 

		asm.Position(udftype_memoffset);

		this.numAttributes = asm.GetInt();

		this.attrDescriptors = new DataType[numAttributes];

		int[] memhandleOfArg = new int[this.numAttributes];
		int[] unionInfoOffset = new int[this.numAttributes];


		// get the entire UDTObjectAttrInfo buffer first
		attr_descriptors_buffer = asm.GetBytes(this.numAttributes * 1064);

		// UDTObjectAttrHandles
		for (int i = 0; i < this.numAttributes; i++) {
			memhandleOfArg[i] = asm.GetInt();
		}
		//UdtNdfUnionInfoOffsets
		for( int i = 0; i < this.numAttributes; i++) {
			unionInfoOffset[i] = asm.GetInt();
		}

		attributes_parcel = new Parcel(new ByteArrayInputStream(attr_descriptors_buffer));

		for (int i = 0; i < this.numAttributes; i++) {
			int attrType;
			short udt_kind;
			short precision;
			short scale;
			int colwidth;
			int udtbinarylength;

			UDFArg_t parType = new UDFArg_t();

			// come up with column, type, and column size and scale
			attributes_parcel.skipBytes(4);
			attrType = attributes_parcel.getInt();	//AttributeType
			attributes_parcel.skipBytes(514);	//AttributeTypeName

			// come up udt kind, udt name and udt binary length
			udt_kind = attributes_parcel.getShort();	//AttributeUDTKind
			attributes_parcel.getBytes(udtname);//AttributeUDTName
			attributes_parcel.getByte();
			// The fixed-width name is decoded as UTF-8 and trimmed before being compared with the
			// internal period type names.
			String udtNameStr = new String(udtname, "UTF-8").trim();
			udtbinarylength = attributes_parcel.getInt(); // UDTAttrBinaryLength

			// Internal period type names override the reported type with the period type, a fixed
			// binary length and a readable name. For example, InternalPeriodTimeStampType becomes
			// PERIOD(TIMESTAMP) with length 20.
			if(udtNameStr.equals("InternalPeriodDateType") ) {
				attrType = TeradataType.PERIOD_DT.getValue();
				udtbinarylength = 8;//UDT_INTERNAL_PERIOD_DATE_SIZE
				parType.setUDTName("PERIOD(DATE)");
			} else if(udtNameStr.equals("InternalPeriodTimeType") ) { 
				attrType = TeradataType.PERIOD_DT.getValue();
				udtbinarylength = 12;//UDT_INTERNAL_PERIOD_TIME_SIZE
				parType.setUDTName("PERIOD(TIME)");
			} else if(udtNameStr.equals("InternalPeriodTimeStampType") ) { 
				attrType = TeradataType.PERIOD_DT.getValue();
				udtbinarylength = 20;//UDT_INTERNAL_PERIOD_TIMESTAMP_SIZE
				parType.setUDTName("PERIOD(TIMESTAMP)");
			} else if(udtNameStr.equals("InternalPeriodTimeWTZType") ) { 
				attrType = TeradataType.PERIOD_DT.getValue();
				udtbinarylength = 16;//UDT_INTERNAL_PERIOD_TIME_WITH_TIME_ZONE_SIZE
				parType.setUDTName("PERIOD(TIME WITH TIME ZONE)");
			} else if(udtNameStr.equals("InternalPeriodTimeStampWTZType") ){ 
				attrType = TeradataType.PERIOD_DT.getValue();
				udtbinarylength = 24;//UDT_INTERNAL_PERIOD_TIMESTAMP_WITH_TIME_ZONE_SIZE
				parType.setUDTName("PERIOD(TIMESTAMP WITH TIME ZONE)");
			}else {
				parType.setUDTName(udtNameStr);
			}

			// The name JSON alone forces the JSON type, whatever type code the descriptor carried.
			if (udtNameStr.equals("JSON")) {
				attrType = TeradataType.JSON_DT.getValue();
			}

			attributes_parcel.skipBytes(4);  //AttributePartitioningRole 
			attributes_parcel.skipBytes(8);	//UDTAttrReserved1

			// precision
			precision = attributes_parcel.getShort();
			// scale
			scale = attributes_parcel.getShort();
			// column width
			colwidth = attributes_parcel.getInt();

			parType.setTeradataType( TeradataType.get(attrType) );
			parType.setSize(udtbinarylength);
			parType.setDataSize(udtbinarylength);
			parType.setUdtSize(udtbinarylength);

			parType.setScale((byte) scale);
			parType.setPrecision((byte) precision);
			// The column width is stored as the charset, narrowed to a byte.
			parType.setCharset((byte) colwidth);

			parType.setType(TeradataType.get(attrType));

			switch (parType
					.getTeradataType()) {
			case INTERVAL_YEAR_DT:
				parType.setRange((byte) 0);
				break;
			case INTERVAL_YTM_DT:
				parType.setRange((byte) 1);
				break;
			case INTERVAL_MONTH_DT:
				parType.setRange((byte) 17);
				break;
			case INTERVAL_DAY_DT:
				parType.setRange((byte) 34);
				break;
			case INTERVAL_DTH_DT:
				parType.setRange((byte) 35);
				break;
			case INTERVAL_DTM_DT:
				parType.setRange((byte) 36);
				break;
			case INTERVAL_DTS_DT:
				parType.setRange((byte) 37);
				// Interval types with seconds pack precision and scale into one byte as precision
				// * 16 + scale; precision 4 and scale 6 give 70.
				parType.setPrecision((byte) (precision * 16 + scale));
				break;
			case INTERVAL_HOUR_DT:
				parType.setRange((byte) 51);
				break;
			case INTERVAL_HTM_DT:
				parType.setRange((byte) 52);
				break;
			case INTERVAL_HTS_DT:
				parType.setRange((byte) 53);
				parType.setPrecision((byte) (precision * 16 + scale));
				break;
			case INTERVAL_MINUTE_DT:
				parType.setRange((byte) 68);
				break;
			case INTERVAL_MTS_DT:
				parType.setRange((byte) 69);
				parType.setPrecision((byte) (precision * 16 + scale));
				break;
			case INTERVAL_SECOND_DT:
				parType.setRange((byte) 85);
				parType.setPrecision((byte) (precision * 16 + scale));
				break;
			case TIME_WTZ_DT:
			case TIMESTAMP_WTZ_DT:
				parType.setTimezone((byte) 1);
				break;
			default:
				break;
			}



			// use udtkind to check if it's either structured udt, distinct udt, or neither
			switch(udt_kind)
			{
			case 1: // structured
				parType.setUDTKind( (byte) UDTKind.getInt(UDTKind.StructuredUDTKind));
				break;
			case 2: // distinct
				parType.setUDTKind( (byte) UDTKind.getInt(UDTKind.DistinctUDTKind));
				break;
			case 3: // period
				if(udtNameStr.equals("InternalPeriodDateType") ) {
					parType.setUDTKind( (byte) UDTKind.getInt(UDTKind.PeriodDateKind));
				} else if (udtNameStr.equals("InternalPeriodTimeType") ) { 
					parType.setUDTKind( (byte) UDTKind.getInt(UDTKind.PeriodTimeKind));
				} else if (udtNameStr.equals("InternalPeriodTimeStampType") ) { 
					parType.setUDTKind( (byte) UDTKind.getInt(UDTKind.PeriodTimestampKind));
				} else if (udtNameStr.equals("InternalPeriodTimeWTZType") ) { 
					parType.setUDTKind( (byte) UDTKind.getInt(UDTKind.PeriodTimeWithTimeZoneKind));
				} else if (udtNameStr.equals("InternalPeriodTimeStampWTZType") ) { 
					parType.setUDTKind( (byte) UDTKind.getInt(UDTKind.PeriodTimestampWithTimeZoneKind));
				} else {
					parType.setUDTKind( (byte) UDTKind.getInt(UDTKind.NonUDTKind));
				}
				break;
			case 4: // non udt
				parType.setUDTKind( (byte) UDTKind.getInt(UDTKind.NonUDTKind));
				break;
			case 5: // JSON
				parType.setUDTKind( (byte) UDTKind.getInt(UDTKind.JSONKind));
				parType.setbaseMappingType(ArgType.PclcharVar);
				break;
			case 6: // BSON
				parType.setUDTKind( (byte) UDTKind.getInt(UDTKind.BSONKind));
				parType.setbaseMappingType(ArgType.PclbyteVar);
				break;
			case 7: // UBJSON
				parType.setUDTKind( (byte) UDTKind.getInt(UDTKind.UBJSONKind));
				parType.setbaseMappingType(ArgType.PclbyteVar);
				break;				
			default:
				parType.setUDTKind( (byte) UDTKind.getInt(UDTKind.NonUDTKind));
				break;
			}

			// The MBB and MBR types override whatever kind the code above chose.
			if( parType.getTeradataType() == TeradataType.MBB_DT) {
				parType.setUDTKind( (byte) UDTKind.getInt(UDTKind.MBBKind));
			}


			if( parType.getTeradataType() == TeradataType.MBR_DT) {
				parType.setUDTKind( (byte) UDTKind.getInt(UDTKind.MBRKind));
			}

			parType.setKind(kindc.getKind());

			// Every attribute gets the Object mapping kind.
			JavaMappingKind mappingkind = JavaMappingKind.Object;

			TUdt newtudt = null;


			parType.setMappingKind( mappingkind );

			switch (parType.getUDTKind()) {
			case StructuredUDTKind:
			{
				nEmpsMemhandle = memhandleOfArg[i];
				int offsetFromShareMemory = unionInfoOffset[i];

				// A structured attribute with a nested record offset becomes a fully filled child
				// TUdt with index -1, so its constructor keeps the given offset. With no nested
				// record, no child is built and the PclUdt case below stores null.
				if( offsetFromShareMemory != 0 ) {
					parType.setSavedUdtHandle(nEmpsMemhandle);
					// record the nested UDT member so that serialization can be called
					parType.setIndex(-1); 

					newtudt = new TUdt(this.loader, this.jdbcdbsobj, this.dataaccess, this.udftype, parType,offsetFromShareMemory);
					newtudt.MMF_fillTypeInfo();
				} else {
					parType.setSavedUdtHandle(0);
					// Record the nested UDT member
					parType.setIndex(-1);
				}
			}
			break;
			default:
				break;
			}

			Base objT1 = null;

			switch( parType.getType() )
			{
			// Map to com.pribedex.fnc.Clob
			case PclClob:
				// LOB attributes take both their locator and their saved handle from the handle
				// array read above.
				parType.setLocator(memhandleOfArg[i]);
				parType.setSavedUdtHandle(memhandleOfArg[i]);
				objT1 = new TClob(this.loader, this.jdbcdbsobj, this.udftype, this.dataaccess, parType );
				break;
				// Map to com.pribedex.fnc.Blob
			case PclBlob:
				parType.setLocator(memhandleOfArg[i]);
				parType.setSavedUdtHandle(memhandleOfArg[i]);
				objT1 = new TBlob(this.loader, this.jdbcdbsobj, this.udftype, this.dataaccess, parType);
				break;
				// Map to String.class
			case PclcharVar:
				objT1 = new TStringVar(this.udftype, parType);		
				break;
			case PclJson:
				if ((parType.getbaseMappingType() == ArgType.PclcharVar)) {
					objT1 = new TStringVar(this.udftype, parType);
				} else {
					objT1 = new TByteVar(this.udftype, parType);
				}
				break;
				// Map to String.class
			case PclcharFix:
				objT1 = new TStringFix(this.udftype, parType);
				break;
				// Map to java.math.BigDecimal
			case Pcldec:
				objT1 = new TDecimal(parType);
				break;
			case PclNumber:
				objT1 = new TNumber(parType);
				break;
			case PclFloat: //Map to java.lang.Double
				objT1 = new TDoubleObject(0,parType);
				break;
			case Pclint8: //Map to java.lang.Byte
				objT1 = new TByte(0,parType);
				break;
			case Pclint16: //Map to java.lang.Short
				objT1 = new TShort(0,parType);
				break;
			case Pclint://Map to java.lang.Integer
				objT1 = new TIntObject(0,parType);
				break;
			case Pclint64: //Map to java.lang.Long
				objT1 = new TLong(0,parType);		
				break;
			case PclUdt://Map to Struct
				objT1 = newtudt; 
				break;
			case Pcldate:  //Map to java.sql.Date
				objT1 = new TDate( parType );
				break;
			case Pclansitimezone:
			case Pclansitime: //Map to java.sql.Time
				objT1 = new TTime( parType );
				break;
			case Pclansitimestampzone:
			case Pclansitimestamp: //Map to java.sql.Timestamp
				objT1 = new TTimeStamp( parType );
				break;
			case PclbyteFix: //Map to byte[].class
				objT1 = new TByteFix(parType);
				break;
			case PclbyteVar: //Map to byte[].class
				objT1 = new TByteVar(this.udftype, parType);	
				break;
			case PclInterval: //Map to java.lang.String
				objT1 = new TInterval(parType);
				break;
			case PclResultSet: //Map to java.sql.ResultSet
				objT1 = new TResultSet(0,parType);
				break;
			case PclMBR: //Map to String
			case PclMBB: //Map to String
				objT1 = new TMBX(parType);
				break;
			case PclPeriod://Map to Struct.class
				objT1 = new TPeriod(parType);
				break;
			default:
				objT1 = null;
				break;
			}

			// Types with no matching case leave a null descriptor for this attribute.
			this.attrDescriptors[i] = objT1;

		}

		this.gotAttrInfo = true;
		return 0;
	}

	/**
	 * Reads the value handle from the parcel into the type info before anything else. With objectp
	 * -1 it returns null: before loading type info when flagMarkerChunk is set, and after loading
	 * it otherwise. Any other objectp returns a Struct that reads attributes lazily through
	 * StructProvider over this mapper and the parcel.
	 */
	public Struct get(Parcel p, int objectp, boolean flagMarkerChunk) throws Exception {

		int aChunk;

		aChunk=p.getInt();
		getTypeInfo().setSavedUdtHandle(aChunk);

		if ((objectp == -1)&&(flagMarkerChunk)) {
			return null;
		}

		fillTypeInfo();

		if (objectp == -1) {
			return null;
		}
		return new com.pribedex.fnc.Struct(new StructProvider(this,p));
	}


	//put structured udt from Java to database code
	public void output(final Parcel p, final Object data, final int objectp ) throws Exception {
		// Only the array returned by inputOutput is accepted, which ties each output to the value
		// read in for it.
		Validate.isTrue(data == cache);
		if (null==cache[0]) { //Write PADZ
			// An empty cache writes the padz marker; a value is written with put and then followed
			// by two padd writes.
			p.out.write(padz);
		} else {
			int[] udthandle = new int[1];
			put(p,cache[0],objectp,udthandle);
			p.out.write(padd);//pad for the pclbinary length
			p.out.write(padd);
		}
	}

	//Function Return, to handle NULL return values
	public void returns(final Parcel p, final Object data, final int objectp ) throws Exception {
		final Struct object = (Struct)data;
		// need to handle NULL returns
		if( object != null ) {
			// A non-null return value goes through put with a throwaway handle holder; a null one
			// writes padz.
			put(p,object,objectp,new int[1]);
		} else {
			p.out.write(padz);
		}
	}

	public Struct inputOnly(final Parcel p, final int objectp )
	throws Exception {
		// A saved handle of -1 means no value, so nothing is read from the parcel.
		if (getTypeInfo().getSavedUdtHandle() != -1) {
			return get(p,objectp,true);
		}
		return null;
	}

	public Object inputOutput(final Parcel p, final int objectp)
	throws Exception {
		if (getTypeInfo().getSavedUdtHandle() != -1) {
			// The Struct is kept in the cache so that user code can replace cache[0] before output
			// writes it back.
			cache[0]=get(p,objectp,false);
			return cache;
		}
		cache[0]=null;
		return cache;
	}

	@Override
	protected boolean isNullable(){
		// Structured values always accept SQL NULL, which get, output and returns handle
		// explicitly.
		return true;
	}
}
