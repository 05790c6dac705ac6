/*
 * Builds the runtime objects that describe and hold function arguments, based on each argument's
 * parcel type, Java mapping kind and base mapping type. createDescriptor picks a DataType
 * descriptor for an argument, and createValue picks the matching Value holder for its buffer. For
 * UDT, Period and Array arguments, createValue can swap in the transform's type, size and charset
 * unless transforms are turned off. TblOpDeserializeUDTVal finds one UDT, Period or Array value
 * inside a record buffer through an index table and wraps it in a Struct or Array. Two small
 * helpers align buffer offsets to 8 bytes and write an int into a byte array.
 */
package com.pribedex.fnc.data;

import com.pribedex.fnc.ArgType;
import com.pribedex.fnc.Array;
import com.pribedex.fnc.ArrayProvider;
import com.pribedex.fnc.JarManager;
import com.pribedex.fnc.JavaMappingKind;
import com.pribedex.fnc.JdbcDbs;
import com.pribedex.fnc.Parcel;
import com.pribedex.fnc.Struct;
import com.pribedex.fnc.StructProvider;
import com.pribedex.fnc.TeradataType;
import com.pribedex.fnc.UDFArg_t;
import com.pribedex.fnc.UdfType;
import com.pribedex.fnc.runtime.UDTBaseInfo;
import com.pribedex.fnc.value.ArrayValue;
import com.pribedex.fnc.value.BlobValue;
import com.pribedex.fnc.value.ByteFixValue;
import com.pribedex.fnc.value.ByteValue;
import com.pribedex.fnc.value.ByteVarValue;
import com.pribedex.fnc.value.ClobValue;
import com.pribedex.fnc.value.DateValue;
import com.pribedex.fnc.value.DecimalValue;
import com.pribedex.fnc.value.DoubleValue;
import com.pribedex.fnc.value.IndexValue;
import com.pribedex.fnc.value.IntValue;
import com.pribedex.fnc.value.Interval;
import com.pribedex.fnc.value.LongValue;
import com.pribedex.fnc.value.NumberValue;
import com.pribedex.fnc.value.ShortValue;
import com.pribedex.fnc.value.StringFixValue;
import com.pribedex.fnc.value.StringVarValue;
import com.pribedex.fnc.value.StructValue;
import com.pribedex.fnc.value.TimeStampValue;
import com.pribedex.fnc.value.TimeStampValueWTZ;
import com.pribedex.fnc.value.TimeValue;
import com.pribedex.fnc.value.TimeValueWTZ;
import com.pribedex.fnc.value.Value;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * Stateless holder of static factory and buffer helpers; nothing here needs an instance or a call
 * order.
 */
public class TypeFactory {

	/**
	 * Must stay a power of two, because getMemFromByteBuffer rounds up with the mask
	 * ~(ALIGNMENTSZ-1).
	 */
	private static final int ALIGNMENTSZ =8;

	/**
	 * Chooses the descriptor by parcel type, and for JSON, DATASET, XML and ST_Geometry also by
	 * mapping kind and base mapping type; the col index is passed only to the numeric and
	 * ResultSet descriptors.
	 */
	public static DataType createDescriptor(UDFArg_t args, JarManager jarManager, JdbcDbs database, UdfType type, boolean equalityClassSides, int col) {
		switch (args.getType()) {
		// INTEGER and FLOAT get distinct primitive and boxed descriptors, chosen by
		// args.isPrimitive().
		case Pclint:         return args.isPrimitive()?new TIntPrimitive(col, args):new TIntObject(col, args);
		case PclcharFix:     return new TStringFix(type, args);
		case PclcharVar:     return new TStringVar(type, args);
		case Pcldec:         return new TDecimal(args);
		case Pclint8:        return new TByte(col, args);
		case PclbyteVar:     return new TByteVar(type, args);
		case PclbyteFix:     return new TByteFix(args);
		case Pclint16:       return new TShort(col, args);
		case Pclint64:       return new TLong(col, args);
		case PclFloat:       return args.isPrimitive()?new TDoublePrimitive(col, args):new TDoubleObject(col, args);
		case Pclansitimestamp:    return new TTimeStamp(args);
		case Pclansitime:    return new TTime(args);
		case Pcldate:        return new TDate(args);
		// Any exception from the TInterval constructor is rethrown as IllegalArgumentException
		// that reports the interval range.
		case PclInterval:    
			try {
				return new TInterval(args);
			} catch (Exception e) {
				throw new IllegalArgumentException("Illegal Interval type: "+args.getRange());
			}
		case PclBlob:        return new TBlob(jarManager, database, type, equalityClassSides, args);
		case PclJson:
			// Table operator and contract functions always get a CLOB descriptor for JSON,
			// whatever the mapping.
			if (type==UdfType.MgcTTUDFTblOp || type==UdfType.MgcTTUDFTblContract)
				return new TClob(jarManager, database, type, equalityClassSides, args);
			else if (args.getMappingKind()==JavaMappingKind.Object) {
				if (args.getbaseMappingType() == ArgType.PclClob)
					return new TClob(jarManager, database, type, equalityClassSides, args);
				else if (args.getbaseMappingType() == ArgType.PclBlob)
					return new TBlob(jarManager, database, type, equalityClassSides, args);
				else if (args.getbaseMappingType() == ArgType.PclcharVar)
					return new TStringVar(type, args);
			} else if (args.getMappingKind()==JavaMappingKind.Primitive && args.getbaseMappingType() == ArgType.PclbyteVar) {
				return new TByteVar(type, args);
			}

			// Fallback for JSON not matched above: a charset of 0 is replaced by 1 on the caller's
			// args object before the CLOB descriptor is built.
			if (args.getCharSet() == 0)
				args.setCharset((byte) 1);
			return new TClob(jarManager, database, type, equalityClassSides, args);
		// Avro datasets accept only an Object mapping onto BLOB or Anytype, or a primitive VARBYTE
		// mapping; any other pair throws.
		case PclDatasetAvro:
    		if (args.getMappingKind() == JavaMappingKind.Object && (args.getbaseMappingType() == ArgType.PclBlob || args.getbaseMappingType() == ArgType.PclAnytype)) {
    			return new TBlob(jarManager, database, type, equalityClassSides, args);
    		} else if (args.getMappingKind() == JavaMappingKind.Primitive && args.getbaseMappingType() == ArgType.PclbyteVar) {
    			return new TByteVar(type, args);
    		} else  {
          		throw new IllegalArgumentException("Incorrect DATASET mapping: " + args.getMappingKind()+ "," + args.getbaseMappingType());
        	}
		// CSV datasets accept only an Object mapping onto CLOB, Anytype or VARCHAR.
		case PclDatasetCSV:
    		if (args.getMappingKind() == JavaMappingKind.Object && (args.getbaseMappingType() == ArgType.PclClob || args.getbaseMappingType() == ArgType.PclAnytype)) {
    			return new TClob(jarManager, database, type, equalityClassSides, args);
    		} else if (args.getMappingKind() == JavaMappingKind.Object && args.getbaseMappingType() == ArgType.PclcharVar) {
    			return new TStringVar(type, args);
    		} else {
          		throw new IllegalArgumentException("Incorrect DATASET mapping: " + args.getMappingKind()+ ","+ args.getbaseMappingType());
        	}
		case PclClob:        return new TClob(jarManager, database, type, equalityClassSides, args);
		case PclNumber:      return new TNumber(args);
		case PclResultSet:   return new TResultSet(col, args);
		case PclUdt:         return new TUdt(jarManager, database, equalityClassSides, type, args, 0);
		case PclPeriod:      return new TPeriod(args);
		case PclArray:       return new TArray(type, args, 0);
		// Both MBB and MBR parcels share the TMBX descriptor.
		case PclMBB:
		case PclMBR:         return new TMBX(args);
		case PclXML:
			// XML supports Object (BLOB or VARCHAR base), primitive VARBYTE, and XML mapping over
			// CLOB or Anytype, which yields TSQLXML. Any other mapping kind throws here.
			if (args.getMappingKind() == JavaMappingKind.Object) {
  			    if(args.getbaseMappingType() == ArgType.PclBlob) {
  					return new TBlob(jarManager, database, type, equalityClassSides, args);
  				} else if(args.getbaseMappingType() == ArgType.PclcharVar) {
  					return new TStringVar(type, args);
  				}
			} else if ((args.getMappingKind() == JavaMappingKind.Primitive) && (args.getbaseMappingType() == ArgType.PclbyteVar)) {
				if(args.getbaseMappingType() == ArgType.PclbyteVar) {
					return new TByteVar(type, args);
				}
			} else if (args.getMappingKind() == JavaMappingKind.XML) {
				if (args.getbaseMappingType() == ArgType.PclClob || args.getbaseMappingType() == ArgType.PclAnytype) {
					return new TSQLXML(jarManager, database, type, equalityClassSides, args);
				}
			} else {
				throw new IllegalArgumentException("Incorrect XML mapping: " + args.getMappingKind()+ "," + args.getbaseMappingType());
			}
			// unmatched XML mappings fall through to the ST_Geometry mapping checks

		case PclST_Geometry:
			if (args.getMappingKind() == JavaMappingKind.Object) {
				if (args.getbaseMappingType() == ArgType.PclClob || args.getbaseMappingType() == ArgType.PclAnytype) {
					return new TClob(jarManager, database, type, equalityClassSides, args);
				} else if (args.getbaseMappingType() == ArgType.PclBlob) {
					return new TBlob(jarManager, database, type, equalityClassSides, args);
				} 
                else if (args.getbaseMappingType() == ArgType.PclcharVar) {
					return new TStringVar(type, args);
				}
			} else if (args.getMappingKind() == JavaMappingKind.Primitive && args.getbaseMappingType() == ArgType.PclbyteVar) {
				return new TByteVar(type, args);
			} else if (args.getMappingKind() == JavaMappingKind.ST_Geometry) {
				return new TST_Geometry(type, args);
			} else {
				throw new IllegalArgumentException("Incorrect ST_Geometry mapping: " + args.getMappingKind()+ "," + args.getbaseMappingType());
			}

		}

		// Reached for parcel types with no case, and for Object mappings whose base type matched
		// none of the XML or ST_Geometry checks.
		throw new IllegalArgumentException("Unknown parcel type: "+args.getType());		
	}

	// Used for getting buffer value
	public static Value createValue(UDFArg_t args, boolean getParcelValueOnly) {

		// Builds the empty Value that receives an argument's buffer. argTransformsOff records
		// whether the raw UDT, Period or Array value is used instead of its transform;
		// getParcelValueOnly cancels that choice.
		boolean argTransformsOff = false;

		ArgType argType = args.getType();
		int argVarSize = args.getSize();
		int argCharset = args.getCharSet();
		int argPrecision = args.getPrecision();
		int argRange = args.getRange();
		int argSecondPrecision = args.getScale(); // same as scale
		UDTBaseInfo udtBaseinfo = args.getUdtBaseInfo();

// for UDT, Period, Array cases, decides whether to get base parcel value or 
// use base parcel type
		if (argType == ArgType.PclUdt && args.getUdtTransformsOff() && 
				udtBaseinfo != null && 
			(udtBaseinfo.getUdtIndicator() == 2)) {
			// For a UDT, disabled transforms count only when base info exists and its UDT
			// indicator is 2.
			argTransformsOff = true;
        } else if (argType == ArgType.PclPeriod  && args.getPdtTransformsOff()) {
            argTransformsOff = true;
        } else if (argType == ArgType.PclArray   && args.getArrayTransformsOff()) {
            argTransformsOff = true;
        }
		
		// Clearing the flag here means a UDT with base info is always read in its transform type
		// below.
		if (getParcelValueOnly)
			argTransformsOff = false;

		// When the type is a UDT type with base info and transforms are on, the transform's type,
		// length, charset and precision replace the declared ones. Range also takes the transform
		// precision, and second precision takes the total digit count.
		if (argType.isUDTType() && (udtBaseinfo != null) && !argTransformsOff) {
			argType = TeradataType.getArgType(udtBaseinfo.getTransformType());
			argVarSize = udtBaseinfo.getTransformMaxLength();
			argCharset = udtBaseinfo.getTransformCharset();
			argPrecision = udtBaseinfo.getTransformPrecision();
			argRange = udtBaseinfo.getTransformPrecision();
			argSecondPrecision = udtBaseinfo.getTransformTotalDigits();
		}
			
		switch (argType) {
		case PclNumber:      return new NumberValue(argVarSize);

		case Pclint:         return new IntValue(argVarSize);
		case PclcharFix:     return new StringFixValue(argVarSize, argCharset);
		case PclcharVar:     return new StringVarValue(argVarSize, argCharset);
		// The second argument is the declared scale, or the transform's total digit count after
		// substitution.
		case Pcldec:         return new DecimalValue(argVarSize, argSecondPrecision);
		case Pclint8:        return new ByteValue(argVarSize);
		case PclbyteVar:     return new ByteVarValue(argVarSize);
		case PclbyteFix:     return new ByteFixValue(argVarSize);
		case Pclint16:       return new ShortValue(argVarSize);
		case Pclint64:       return new LongValue(argVarSize);
		case PclFloat:       return new DoubleValue(argVarSize);
		case Pclansitimestamp:    return new TimeStampValue(argVarSize);
		case Pclansitime:    return new TimeValue(argVarSize);
		case Pcldate:        return new DateValue(argVarSize);
	    case Pclansitimestampzone:    return new TimeStampValueWTZ(argVarSize);
        case Pclansitimezone:    return new TimeValueWTZ(argVarSize);
		case PclInterval:
	    case PclIntervalYear:
	    case PclIntervalMon:
	    case PclIntervalDay:
	    case PclIntervalHour:
	    case PclIntervalMin:
	    case PclIntervalSec:
	    case PclIntervalYTM:
	    case PclIntervalDTH:
	    case PclIntervalDTM:
	    case PclIntervalDTS:
	    case PclIntervalHTM:
	    case PclIntervalHTS:
	    case PclIntervalMTS:
		                // Every interval subtype shares one constructor, which receives the
		                // concrete interval type along with precision and range.
		                return new Interval(argType, argVarSize, argPrecision, argRange);

		case PclBlob:        return new BlobValue(argVarSize);
		case PclIndex:
                // Index values use the declared size from args, never a transform length.
                return new IndexValue(args.getSize());
        case PclJson:
		// JSON buffers are held like CLOB buffers, with the same size and charset.
		case PclClob:        return new ClobValue(argVarSize, argCharset);

		case PclResultSet:   throw new UnsupportedOperationException();
		case PclUdt:
		{
            // A VARBYTE or VARCHAR transform sets this flag, which is passed on to StructValue.
            boolean bsupressUDT_length = false;
            if(udtBaseinfo != null){

                TeradataType teradataType;
             teradataType = udtBaseinfo.getTransformType();

                if(teradataType == TeradataType.VARBYTE_DT ||
                        teradataType == TeradataType.VARCHAR_DT)
                    bsupressUDT_length = true;

            }
			// The declared UDT size is used, not the transform maximum length held in argVarSize.
			return new StructValue(args.getSize(), bsupressUDT_length, argTransformsOff);
		}
		case PclPeriod:
		{
            // Same VARBYTE or VARCHAR rule as for UDTs, read from the same base info.
            boolean bsupressPDT_length = false;
            if(udtBaseinfo != null){

                TeradataType teradataType;
             teradataType = udtBaseinfo.getTransformType();

                if(teradataType == TeradataType.VARBYTE_DT ||
                        teradataType == TeradataType.VARCHAR_DT)
                    bsupressPDT_length = true;


            }
			return new StructValue(args.getSize(), bsupressPDT_length, argTransformsOff);
		}

                case PclArray:
                        // Arrays carry only the declared size and the transforms flag.
                        return new ArrayValue(args.getSize(),  argTransformsOff);
		default:
			// The message reports the declared type from args, even when a transform type replaced
			// argType.
			throw new IllegalArgumentException("Unknown parcel type: "+args.getType());		
		}
	}

	/**
	 * Reads an index table at the start of buf, finds the entry whose index matches the
	 * descriptor's type info, then copies that value into a new buffer that starts at offset 0.
	 * The result is wrapped as a Struct for TPeriod or TUdt, or an Array for TArray. Returns null
	 * if no entry matches or if the matching offset is 0.
	 */
	public static Object TblOpDeserializeUDTVal(int offset, DataType type, byte[] buf) throws Exception {
		
		// look up the data offset of this UDT in the record table, then copy its data out

          byte[] udtBuf;
          // Holds the 4 raw bytes of the matching entry's offset field, which are placed at the
          // front of the new buffer.
          byte[] headerBuf;
          int UdtUniqueIdx = 0, udtBufActualLength = 0, udtBufOffset = 0;  

          Parcel p = new Parcel(new ByteArrayInputStream(buf));
          // Marking with a limit past the buffer length lets every later reset() return to byte 0.
          p.in.mark(buf.length+1);

          UdtUniqueIdx = type.getTypeInfo().getIndex();

             int  indexTemp;
                int totalRecords;
                // Header of three 4-byte ints: an index, the record count and an offset, 12 bytes
                // in all, so records start at byte 12.
                indexTemp = p.getInt();
                totalRecords = p.getInt();
                udtBufOffset  = p.getInt();
                
                // The header offset is discarded, so a record count of 0 leaves 0 and returns
                // null.
                udtBufOffset = 0;
                int currentQueryOffset = 12;
		// Each record is 8 bytes: a 4-byte index followed by a 4-byte data offset.
		for (int i=0; i<totalRecords; i++) {
                    indexTemp = p.getInt();
                    udtBufOffset = p.getInt();
                    // Start of record i: for i=2 this is 12+16 = 28.
                    currentQueryOffset = 12 + 8*i;
                    if(indexTemp == UdtUniqueIdx)
                    {  
                        // Points past the index to the record's offset field, for example 28+4 =
                        // 32 for the third record.
                        currentQueryOffset = currentQueryOffset + 4;
                        break;
                    }
                    else
                    {  
                        // Clearing on a miss means that a search with no match ends with 0, which
                        // triggers the null return.
                        udtBufOffset = 0;
                        continue; 
                    }
                }
        
        // An offset of 0 doubles as the "no data" marker, so no value can start at byte 0.
        if (udtBufOffset == 0) // 0 means no data available
            return null;

        // Rewinds to byte 0 and moves to the matching record's offset field.
        p.in.reset();
        p.skipBytes(currentQueryOffset);

		headerBuf = p.getByteData(4); //4 : size of actual UDT length

                // read the actual UDT data length stored at the data offset
                p.in.reset();
                p.in.skip(udtBufOffset);
                udtBufActualLength = p.getInt();
		
                    // create new udtBuf data with actual UDT data length of bytes
                    if (type instanceof TPeriod) {
                    // 4: to account for UDT actual length
                     udtBuf = new byte[udtBufActualLength + 4];
                     // Reads udtBufActualLength bytes starting at udtBufOffset itself, so the copy
                     // begins with the 4-byte length just read.
                     p.in.reset();
                     p.in.skip(udtBufOffset);
				byte[] dataBuf = p.getByteData(udtBufActualLength);
				// Layout of the new buffer: bytes 0-3 hold the offset-field bytes and the data
				// follows from byte 4.
				System.arraycopy(headerBuf, 0 , udtBuf,0, 4);
				System.arraycopy(dataBuf, 0, udtBuf, 4, udtBufActualLength);
			// for transferring buffer data to StructValue so that it can be read from offset 0
                    StructProvider p1 = new StructProvider(type,udtBuf,false);
                    // The descriptor is passed uncast here; the TUdt and TArray branches cast it
                    // to their own types.
                    return new Struct(p1);
                        } else if (type instanceof TUdt) {
                    // Same copy as the Period branch, but positioned with skipBytes instead of
                    // in.skip.
                    udtBuf = new byte[udtBufActualLength + 4];
                    p.in.reset();
                    p.skipBytes(udtBufOffset);
			byte[] dataBuf = p.getByteData(udtBufActualLength);	
			System.arraycopy(headerBuf, 0 , udtBuf,0, 4);
			System.arraycopy(dataBuf, 0, udtBuf, 4, udtBufActualLength);

			// for transferring buffer data to StructValue so that it can be read from offset 0
                    StructProvider p1 = new StructProvider((TUdt)type,udtBuf, false);
                    return new Struct(p1);
                         } else if (type instanceof TArray) {
                        udtBuf = new byte[udtBufActualLength + 4];
                        p.in.reset();
                        p.skipBytes(udtBufOffset);
                        byte[] dataBuf = p.getByteData(udtBufActualLength);
                        System.arraycopy(headerBuf, 0 , udtBuf,0, 4);
						System.arraycopy(dataBuf, 0, udtBuf, 4, udtBufActualLength);

						    // for transferring buffer data to ArrayValue so that it can be read from offset 0
						   ArrayProvider p1 = new ArrayProvider((TArray)type,udtBuf);

						    // Array values are wrapped through ArrayProvider and not
						    // StructProvider.
						    return new Array(p1);
                                                         
                         
                } else //should never come
                     p.in.close(); 
                     return null;
	}

	/**
	 * Returns its results through element 0 of the two one-element arrays. Fails to zeros when pos
	 * is not positive or when pos+8 exceeds buf.length-size.
	 */
	public static void getMemFromByteBuffer( byte[] buf, int pos, int size, int[] retTmpOffset, int[] retTmpSize){
		int alignedTmpOffset = 0;
		int tmpSize = 0;
		// align the offset to ALIGNMENTSZ, or return zeros when it does not fit in the buffer
		if (pos+8>buf.length-size || pos <= 0 ){
			alignedTmpOffset  = 0;
			tmpSize = 0;
		}else{
			// Rounds pos+size up to the next multiple of 8: pos=13 and size=6 give (19+7) & ~7 =
			// 24.
			alignedTmpOffset = (pos + size + (ALIGNMENTSZ-1)) & ~(ALIGNMENTSZ-1);
			// Continuing the example, tmpSize is 24-6 = 18.
			tmpSize = alignedTmpOffset - size;
		}
		retTmpOffset[0] = alignedTmpOffset;
		retTmpSize[0] = tmpSize;
	}

	/**
	 * Writes the most significant byte at offset+3 and the least at offset, so 0x01020304 is
	 * stored as 04 03 02 01. No IOException is raised here, but an offset closer than 4 bytes to
	 * the array's end throws ArrayIndexOutOfBoundsException.
	 */
	public static void putInt(int value, byte[] b, int offset) throws IOException {
		int shift = 24;
		for (int i = 0; i < 4; i++) {
			b[3 - i + offset] = (byte) (0xff & (value >> shift));
			shift -= 8;
		}
	}
}
