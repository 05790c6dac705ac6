/*
 * Decodes a user-defined type descriptor from a byte buffer at fixed offsets into base-type
 * fields, a transform block and, for indicator 1, an ArrayTypeInfo read from the array block that
 * follows. setArrayElementDescriptor then uses that ArrayTypeInfo to build a UDFArg_t for one
 * array element. It creates the matching data object for the element's ArgType and stores it in a
 * TArray. setArrayElementDescriptor reads getArrayInfo(), so the buffer constructor must have seen
 * indicator 1, or setArrayInfo must have been called, before it runs.
 */
package com.pribedex.fnc.runtime;

import com.pribedex.fnc.ArgType;
import com.pribedex.fnc.JavaMappingKind;
import com.pribedex.fnc.TeradataSqlException;
import com.pribedex.fnc.TeradataType;
import com.pribedex.fnc.UDFArg_t;
import com.pribedex.fnc.UDTKind;
import com.pribedex.fnc.UdfType;
import com.pribedex.fnc.data.Base;
import com.pribedex.fnc.data.DataType;
import com.pribedex.fnc.data.TArray;
import com.pribedex.fnc.data.TByte;
import com.pribedex.fnc.data.TByteFix;
import com.pribedex.fnc.data.TByteVar;
import com.pribedex.fnc.data.TDate;
import com.pribedex.fnc.data.TDecimal;
import com.pribedex.fnc.data.TDoubleObject;
import com.pribedex.fnc.data.TIntObject;
import com.pribedex.fnc.data.TInterval;
import com.pribedex.fnc.data.TLong;
import com.pribedex.fnc.data.TNumber;
import com.pribedex.fnc.data.TPeriod;
import com.pribedex.fnc.data.TShort;
import com.pribedex.fnc.data.TStringFix;
import com.pribedex.fnc.data.TStringVar;
import com.pribedex.fnc.data.TTime;
import com.pribedex.fnc.data.TTimeStamp;
import com.pribedex.fnc.data.TUdt;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

public class UDTBaseInfo {

	    private short udtIndicator;
	    private int   arrayNumDimension;
		private TeradataType baseDataType;
	    private int   baseMaxLength;
	    private short baseTotalIntervalDigits;
	    private short baseNumFractionalDigits;
		/**
		 * Starts at -1; the buffer constructor always overwrites it.
		 */
		private int   baseCharset = -1;
		private int  basePrecision;
	    private byte  jsonStorageFormat;
	    private int   structNumAttributes;
	    private String udtName;

		/**
		 * The transform fields are filled from the block that starts 552 bytes after the
		 * constructor's start offset.
		 */
		private TeradataType transformType;
		private int   transformCharset;
		private int   transformPrecision;
		private int   transformMaxlen;
		private int   transformTotalDigits;
		private int   transformFractionalDigits;
		private int   transformIntervalRange;

		/**
		 * Fixed width of the name field that the buffer constructor reads.
		 */
		public static int FNC_MAXNAMELEN_EON = 513;
		/**
		 * Width of the transform block; the array block begins this many bytes after the transform
		 * block starts.
		 */
		public static int SIZEOF_PARM_TX = 1056;

		/**
		 * Set only by setArrayInfo or by the buffer constructor when udtIndicator is 1; otherwise
		 * it stays null.
		 */
		private ArrayTypeInfo arrayInfo;

		public void setUdtIndicator(short udtInd) {
			this.udtIndicator = udtInd;
		}
		public short getUdtIndicator() {
			return this.udtIndicator;
		}
		public void setArrayNumDimension(int arrayNumDim) {
			this.arrayNumDimension = arrayNumDim;
		}
		public int getArrayNumDimension() {
			return this.arrayNumDimension;
		}
		public void setBaseDataType(TeradataType baseDataType) {
			this.baseDataType = baseDataType;
		}
		public TeradataType getBaseDataType() {
			return this.baseDataType;
		}
		public void setBaseMaxLength(int baseMaxLen) {
			this.baseMaxLength = baseMaxLen;
		}
		public int getBaseMaxLength() {
			return this.baseMaxLength;
		}
		public void setBaseTotalIntervalDigits(short baseTotalIntervalDigits) {
			this.baseTotalIntervalDigits = baseTotalIntervalDigits;
		}
		public short getBaseTotalIntervalDigits() {
			return this.baseTotalIntervalDigits;
		}
		public void setBaseNumFractionalDigits(short baseNumFractDigits) {
			this.baseNumFractionalDigits = baseNumFractDigits;
		}
		public short getBaseNumFractionalDigits() {
			return this.baseNumFractionalDigits;
		}
		public void setBaseCharset(int charset) {
			baseCharset = charset;
		}
		public int getBaseCharset() {
			return baseCharset;
		}
		public void setBasePrecisiopn(int precision) {
			basePrecision = precision;
		}
		public int getBasePrecision() {
			return basePrecision;
		}
		public void setJSONStorageFormat(byte jsonStorageFormat) {
			this.jsonStorageFormat = jsonStorageFormat;
		}
		public byte getJSONStorageFormat() {
			return this.jsonStorageFormat;
		}
		public void setUdtName(String udtName) {
			this.udtName = udtName;
		}
		public String getUdtName() {
			return this.udtName;
		}
		public void setStructNumAttributes(int numAttributes) {
			this.structNumAttributes = numAttributes;
		}
		public int getStructNumAttributes() {
			return this.structNumAttributes;
		}

		public void setTransformType(TeradataType transformType) {
			this.transformType = transformType;
		}
		public TeradataType getTransformType() {
			return this.transformType;
		}
		public void setTransformCharset(int transformCharset) {
			this.transformCharset = transformCharset;
		}
		public int getTransformCharset() {
			return this.transformCharset;
		}
		public void setTransformPrecision(int transformPrecision) {
			this.transformPrecision = transformPrecision;
		}
		public int getTransformPrecision() {
			return this.transformPrecision;
		}
		public void setTransformMaxLength(int transformMaxLen) {
			this.transformMaxlen = transformMaxLen;
		}
		public int getTransformMaxLength() {
			return this.transformMaxlen;
		}
		public void setTransformTotalDigits(int transformTotalDigits) {
			this.transformTotalDigits = transformTotalDigits;
		}
		public int getTransformTotalDigits() {
			return this.transformTotalDigits;
		}
		public void setTransformFractionalDigits(int transformFractionalDigits) {
			this.transformFractionalDigits = transformFractionalDigits;
		}
		public int getTransformFractionalDigits() {
			return this.transformFractionalDigits;
		}
		public void setTransformIntervalRange(int transformIntervalRange) {
			this.transformIntervalRange = transformIntervalRange;
		}
		public int getTransformIntervalRange() {
			return this.transformIntervalRange;
		}

		public void setArrayInfo(ArrayTypeInfo arrInfo) {
			this.arrayInfo = arrInfo;
		}
		public ArrayTypeInfo getArrayInfo() {
			return this.arrayInfo;
		}

		/**
		 * Declared void, so Java treats this as an ordinary method that sets udtIndicator, not as
		 * a constructor.
		 */
		public void UDTBaseInfo(short udtIndicator) {
			this.udtIndicator = udtIndicator;
		}

		/**
		 * Moves the buffer to each field's offset before reading it, so every read starts at a
		 * fixed distance from _offset no matter how many bytes the previous read took; byte order
		 * is whatever extraBuffer already uses.
		 */
		public UDTBaseInfo(ByteBuffer extraBuffer, int _offset) {
			int offset = _offset;

			extraBuffer.position(offset);
			// A 2-byte short read from a 4-byte slot, so the dimension count comes from _offset +
			// 4.
			setUdtIndicator(extraBuffer.getShort());
			offset += 4;

			extraBuffer.position(offset);
			setArrayNumDimension(extraBuffer.getInt());
			offset += 4;

			extraBuffer.position(offset);
			int baseDT = extraBuffer.getInt();
			// Zero or negative codes map to UNDEF_DT; only positive codes go through
			// TeradataType.get.
			if (baseDT <= 0)
				setBaseDataType(TeradataType.UNDEF_DT);
			else
				setBaseDataType(TeradataType.get(baseDT));
			offset += 4;

			extraBuffer.position(offset);
			setBaseMaxLength(extraBuffer.getInt());
			offset += 4;

			// Two shorts share one 4-byte slot: total interval digits at _offset + 16 and
			// fractional digits at _offset + 18.
			extraBuffer.position(offset);
			setBaseTotalIntervalDigits(extraBuffer.getShort());
			offset += 2;

			extraBuffer.position(offset);
			setBaseNumFractionalDigits(extraBuffer.getShort());
			offset += 2;

			extraBuffer.position(offset);
			setBaseCharset(extraBuffer.getInt());
			offset += 4;

			extraBuffer.position(offset);
			setBasePrecisiopn(extraBuffer.getInt());
			offset += 4;

			// A single byte taken from a 4-byte slot; the struct attribute count follows at
			// _offset + 32.
			extraBuffer.position(offset);
			setJSONStorageFormat(extraBuffer.get());
			offset += 4;

			extraBuffer.position(offset);
			setStructNumAttributes(extraBuffer.getInt());
			offset += 4;

			extraBuffer.position(offset);
			// Reads the whole 513-byte field, so the resulting String keeps any zero bytes as NUL
			// characters.
			byte []bytesUdtName = new byte[FNC_MAXNAMELEN_EON];
			extraBuffer.get(bytesUdtName);

			try {
				setUdtName(new String(bytesUdtName, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				// should not get here
			}

			// Moves past the 513-byte name plus 3 more bytes, so the transform block starts at
			// _offset + 36 + 516 = _offset + 552.
			offset += FNC_MAXNAMELEN_EON + 3;

			// TransformBuffer starts here
			int saveoffset = offset;

			extraBuffer.position(offset);
			int transType = extraBuffer.getInt();
			if (transType <= 0)
				setTransformType(TeradataType.UNDEF_DT);
			else
				setTransformType(TeradataType.get(transType));
			offset += 1032;

			// Charset, max length, total digits and fractional digits are read at saveoffset +
			// 1032, 1040, 1048 and 1052; the first two sit in 8-byte slots of which only 4 bytes
			// are read.
			extraBuffer.position(offset);
			setTransformCharset(extraBuffer.getInt());
			offset += 8;

			extraBuffer.position(offset);
			setTransformMaxLength(extraBuffer.getInt());
			offset += 8;

			extraBuffer.position(offset);
			// One int fills total digits, precision and interval range; the next int then
			// overwrites interval range with the fractional-digit value.
			int totalDigits = extraBuffer.getInt();
			setTransformTotalDigits(totalDigits);
			setTransformPrecision(totalDigits);
			setTransformIntervalRange(totalDigits);
			offset += 4;

			extraBuffer.position(offset);
			int frctionalDigits = extraBuffer.getInt();
			setTransformIntervalRange(frctionalDigits);
			setTransformFractionalDigits(frctionalDigits);

			// ArrayBuffer starts here
			offset = saveoffset + SIZEOF_PARM_TX;

			// Only indicator 1 builds ArrayTypeInfo, from _offset + 552 + 1056 = _offset + 1608;
			// other indicators leave arrayInfo as it was.
			if (udtIndicator == 1) {
				setArrayInfo(new ArrayTypeInfo(extraBuffer, offset));
			}
		}

		/**
		 * Builds a UDFArg_t from the element's type, length, digits and charset, then sets its UDT
		 * kind and mapping kind. It picks a data object by ArgType and stores it as the TArray's
		 * elementDescriptor. array must be a TArray, or the final cast throws ClassCastException.
		 */
		public void setArrayElementDescriptor(DataType array, int numFractionalDigits) throws TeradataSqlException {
			ArrayTypeInfo ainfo = getArrayInfo();
			UDFArg_t arg = new UDFArg_t();
			arg.setType(ainfo.getElementType());
			arg.setTeradataType(ainfo.getElementType());
			// Max length fills size, data size and UDT size; the character and byte cases below
			// reset UDT size to size, which is the same value.
			arg.setSize(ainfo.getMaxLength());
			arg.setDataSize      (ainfo.getMaxLength());
			arg.setUdtSize	     (ainfo.getMaxLength());  /* for varlen array elements */
			// Scale, precision and charset are cast to byte, so values above 127 wrap to negative
			// numbers.
			arg.setScale((byte)(ainfo.getNumFractionalDigits()));
			arg.setPrecision((byte)(ainfo.getTotalIntervalDigits()));
			arg.setCharset((byte)(ainfo.getCharset()));

			// For element type codes 18 to 30 inclusive, precision is replaced by the
			// fractional-digit count; for example, code 20 gets numFractionalDigits instead of
			// totalIntervalDigits.
			if (arg.getTeradataType().getValue() >= 18 && arg.getTeradataType().getValue() <= 30) {
				arg.setPrecision((byte)ainfo.getNumFractionalDigits());
			}

			/* set the udt kind */
			switch (ainfo.getUdtIndicator())
			{
			// Element indicator 1 gives the structured kind, 2 the distinct kind and 3 a period
			// kind chosen by getPeriodType; 4 and any other value give kind 0.
			case 1:
				arg.setUDTKind((byte) UDTKind.getInt(UDTKind.StructuredUDTKind));
				break;
			case 2:
				arg.setUDTKind((byte) UDTKind.getInt(UDTKind.DistinctUDTKind));
				break;
			case 3:
				// Period subtypes 1 to 5 each select one period kind; any other subtype falls back
				// to kind 0.
				switch(ainfo.getPeriodType())
				{
				case 1: /* PT_PERIOD_DATE_TYPE:*/
					arg.setUDTKind((byte) UDTKind.getInt(UDTKind.PeriodDateKind));
			    	break;
				case 2: /* PT_PERIOD_TIME_WOTZ_TYPE:*/
					arg.setUDTKind((byte) UDTKind.getInt(UDTKind.PeriodTimeKind));
					break;
				case 3: /* PT_PERIOD_TIME_WTZ_TYPE:*/
					arg.setUDTKind((byte) UDTKind.getInt(UDTKind.PeriodTimeWithTimeZoneKind));
					break;
				case 4: /* PT_PERIOD_TIMESTAMP_WOTZ_TYPE:*/
					arg.setUDTKind((byte) UDTKind.getInt(UDTKind.PeriodTimestampKind));
					break;
				case 5: /* PT_PERIOD_TIMESTAMP_WTZ_TYPE:*/
					arg.setUDTKind((byte) UDTKind.getInt(UDTKind.PeriodTimestampWithTimeZoneKind));
					break;
				default:
					arg.setUDTKind((byte) 0);
					break;
				}
				break;
			case 4:
				arg.setUDTKind((byte) 0); /* nonreserved_udt */
				break;
			default:
				arg.setUDTKind((byte) 0); /*should not get, but unknown_udt_type*/
			break;
			}

			// Object mapping is the default; only the zoned time and timestamp cases below change
			// it to Struct.
			arg.setKind((byte)0);
			arg.setMappingKind(JavaMappingKind.Object);	// default is Object

			Base element = null;

			// Each data object's constructor reads the prepared arg, so every case changes arg
			// before it constructs the element.
			switch(arg.getType())
			{
			case Pclint:    /*int32_t   */
				element = new TIntObject(0, arg);
				break;
			case Pclint16:  /*int16_t	 */
				element = new TShort(0, arg);
				break;
			case Pclint64:  /*int64_t   */
				element = new TLong(0, arg);
				break;
			case PclFloat:  /*long double*/
				element = new TDoubleObject(0, arg);
				break;

			case PclcharVar:  /*Varlength character   */
			case PclcharFix:  /*Fixed length character */
				// Character elements get UDT size equal to size; fixed-length ones become
				// TStringFix and varying ones TStringVar, both with MgcTTUDFTblOp.
				arg.setUdtSize(arg.getSize());
				if(arg.getType() == ArgType.PclcharFix) {
					element = new TStringFix(UdfType.MgcTTUDFTblOp, arg);
				} else {
					element = new TStringVar(UdfType.MgcTTUDFTblOp, arg);
				}
				break;

			case Pcldate:   /*FNC_Date_T  */
				element = new TDate(arg);
				break;

			case Pclansitime:
			case Pclansitimezone: /*FNC_Time_T  */
				// Zoned time gets Struct mapping and timezone flag 1, plain time gets Object
				// mapping and flag 0, and the base mapping type records which of the two applies.
				if (arg.getType() == ArgType.Pclansitimezone) {
					arg.setMappingKind(JavaMappingKind.Struct);
					arg.setbaseMappingType(ArgType.Pclansitimezone);
					arg.setTimezone((byte)(1));
				} else {
					arg.setMappingKind(JavaMappingKind.Object);
					arg.setbaseMappingType(ArgType.Pclansitime);
					arg.setTimezone((byte)(0));
				}
				element = new TTime(arg);
				break;

			case Pclansitimestamp:
			case Pclansitimestampzone:/*FNC_TimeStamp_T */
				if (arg.getType() == ArgType.Pclansitimestampzone) {
					arg.setMappingKind(JavaMappingKind.Struct);
					arg.setbaseMappingType(ArgType.Pclansitimestampzone);
					arg.setTimezone((byte)(1));
				}
				else {
					arg.setMappingKind(JavaMappingKind.Object);
					arg.setbaseMappingType(ArgType.Pclansitimestamp);
					arg.setTimezone((byte)(0));
				}
				element = new TTimeStamp(arg);
				break;

			case PclInterval:  /*FNC_Interval_T */
				// Sets a range code for each listed interval TeradataType before TInterval is
				// built; an interval type that is not listed keeps whatever range arg already had.
				switch(arg.getTeradataType())
				{
				case INTERVAL_MONTH_DT:
					arg.setRange((byte)(17));
					break;
				case INTERVAL_DAY_DT:
					arg.setRange((byte)(34));
					break;
				case INTERVAL_DTH_DT:
					arg.setRange((byte)(35));
					break;
				case INTERVAL_DTM_DT:
					arg.setRange((byte)(36));
					break;
				case INTERVAL_DTS_DT:
					arg.setRange((byte)(37));
					break;
				case INTERVAL_HOUR_DT:
					arg.setRange((byte)(51));
					break;
				case INTERVAL_HTM_DT:
					arg.setRange((byte)(52));
					break;
				case INTERVAL_HTS_DT:
					arg.setRange((byte)(53));
					break;
				case INTERVAL_MINUTE_DT:
					arg.setRange((byte)(68));
					break;
				case INTERVAL_MTS_DT:
					arg.setRange((byte)(69));
					break;
				case INTERVAL_SECOND_DT:
					arg.setRange((byte)(85));
					break;
				case INTERVAL_YEAR_DT:
					arg.setRange((byte)(0));
					break;
				case INTERVAL_YTM_DT:
					arg.setRange((byte)(1));
					break;
				default:
					break;
				}
				element = new TInterval(arg);
				break;

			case PclbyteFix:  /*Fixed length byte */
				arg.setUdtSize(arg.getSize());
				element = new TByteFix(arg);
				break;
			case PclbyteVar:  /*Varlength byte    */
				arg.setUdtSize(arg.getSize());
				element = new TByteVar(UdfType.MgcTTUDFTblOp, arg);
				break;

			case Pcldec:  /*Fixed Decimal    */
				element = new TDecimal(arg);
				break;
			case Pclint8:    /*A byte or logical */
				element = new TByte(0, arg);
				break;

			case PclUdt:
				element = new TUdt(null, null, false, UdfType.MgcTTUDFTblOp, arg, 0);
				break;
			case PclNumber:     /*FNC_Number_T */
				element = new TNumber(arg);
				break;

			case PclPeriod:
				element = new TPeriod(arg);
				break;
			// An unhandled ArgType leaves element null, and that null is still stored as the
			// elementDescriptor.
			default:
				break;
			}
			((TArray)array).elementDescriptor = element;
	    }
}
