/*
 * Describes one argument or result of a user-defined function: its direction flags, argument type,
 * sizes, precision, scale or range, character set, and UDT details. Instances come from four
 * routes. The no-argument constructor leaves fields for setters to fill. The type-plus-size
 * constructors set type attributes directly. The parsing constructor decodes an argument
 * descriptor and a type descriptor from two byte buffers. The factories create and TblOpcreate
 * decode smaller layouts and delegate to the four-argument constructor. For UDT arguments the
 * parsing constructor calls getUDTInfo, which fetches the UDT kind, its 8-byte descriptor and its
 * name, and then replaces the generic UDT type with a concrete one such as period, array, JSON or
 * XML.
 */
package com.pribedex.fnc;

import com.pribedex.fnc.runtime.UDTBaseInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;

/**
 * Several byte fields carry more than one meaning depending on type: in the parsing constructor
 * precision and timeZone come from one descriptor byte and scale and range from the next, so
 * callers pick the getter that fits the type.
 */
public class UDFArg_t implements Serializable {
	/**
	 * Zero after every constructor except the no-argument one, where it keeps the default, and
	 * changed only through setLocator.
	 */
	int locator;
	private byte scale;
	private byte range;
	private byte precision;
	private byte timeZone;
	private byte charSet;
	private ArgType type;
	/**
	 * Stays null unless setTeradataType is called; of the constructors and factories here, only
	 * TblOpcreate sets it.
	 */
	private TeradataType tdType = null;
	private Kind kind;
	/**
	 * Declared size; in the parsing constructor it is read from the argument descriptor, while
	 * dataSize comes from the type descriptor and udtSize is chosen between the two.
	 */
	private int size;
	private int dataSize;
	private int udtSize;
	private boolean isAnytype;
	/**
	 * Eight-byte type descriptor, filled only for UDT, BLOB, CLOB and JSON arguments in the
	 * parsing constructor or by getUDTInfo; getEvlRepr requires it to be non-null.
	 */
	byte[] evlRepr;
	/**
	 * Direction flags derived from kind in the parsing constructor; the other constructors set all
	 * three to true, and writable is what hasNullIndicator reports.
	 */
	private boolean input;
	private boolean output;
	private boolean writable;
	private int index;
	private static final long serialVersionUID = 1L;
	/**
	 * Two shorts decoded little-endian from descriptor bytes 4-5 and 6-7, compared against TypeID
	 * values for CSV datasets.
	 */
	private short[] udtTypeId;
	private String udtName;
	private UDTKind udtKind;
	private JavaMappingKind mappingkind;
	private ArgType baseMappingType;
	/**
	 * Set to -1 by the parsing constructor and otherwise left at 0 until setudtHandle is called.
	 */
	private int udtHandle;
        /**
         * One-way flag: setIsNull turns it on and nothing in this class turns it off.
         */
        private boolean isNull = false;
	private int savedUdtHandle;
	private byte json_format;
	private int period_type;	
	private UDTBaseInfo udtbaseinfo;
	private boolean udtTransformsOff=false;
	private boolean pdtTransformsOff=false;
	private boolean arrayTransformsOff=false;
	private boolean arrayDefaultNull=false;

	/**
	 * The parsing constructor matches udtTypeId[0] against MGCSPOOLID and udtTypeId[1] against the
	 * other four to choose the CSV character set; (short)0xC000 is -16384, which is what
	 * descriptor bytes 0x00, 0xC0 decode to.
	 */
	public enum TypeID {

		//current this is only used for DatasetCSVKind
		MGCSPOOLID((short)0xC000),

		/* Latin character encoding in external file */
		MGCDATASETCSVLATINTYPE((short)97),

		/* Unicode character encoding in external file */
		MGCDATASETCSVUNICODETYPE((short)98),

		/* Latin character encoding in inline */
		MGCDATASETCSVLATININLINETYPE((short)99),

		/* Unicode character encoding in inline */
		MGCDATASETCSVUNICODEINLINETYPE((short)100);


		short typeid;

		TypeID(short d) {
			typeid = d;
		}
	}

	/**
	 * Leaves every field at its Java default, including null kind, type and udtKind, so callers
	 * must fill it through setters.
	 */
	public UDFArg_t() {
    }

	/**
	 * Zeroes all type-dependent fields, including charSet for character types, unlike the
	 * four-argument form, and leaves udtKind null.
	 */
	@Deprecated
	public UDFArg_t(ArgType type, int size) {
		this.locator = 0;
		this.precision = 0;
		this.size = size;
		this.dataSize = size;
		this.timeZone = 0;
		this.isAnytype = false;
		this.scale = 0;
		this.range = 0;
		this.charSet = 0;
		this.kind = Kind.K0;
		this.type = type;
		this.input = true;
		this.output = true;
		this.writable = true;
	}



	/**
	 * cs and rs mean different things by type: character set for character and LOB types,
	 * precision and scale for decimal and number, precision and range for intervals; for example
	 * Pcldec with cs 18 and rs 2 gives precision 18 and scale 2.
	 */
	public UDFArg_t(ArgType type, int size, int cs, int rs) {
		this.locator = 0;
		// A zero character set defaults to 1, because the check in the character case accepts only
		// 1 or 2.
		if ((type == ArgType.PclcharFix || type == ArgType.PclcharVar) && cs == 0) {
			cs = 1;
		}

		this.size = size;
		this.dataSize = this.size;
		this.timeZone = 0;
		this.isAnytype = false;
		this.kind = Kind.K0;
		this.type = type;
		switch (this.type) {
		case PclClob:
		case PclJson:
		case PclXML:
		case PclST_Geometry:
		case PclDatasetAvro:
		case PclDatasetCSV:
			this.charSet = (byte)cs;
			this.scale = 0;
			this.precision = 0;
			this.range = 0;
			break;
		case PclcharFix:
		case PclcharVar:
			this.charSet = (byte)cs;
			Validate.isTrue(this.charSet == 1
					|| this.charSet == 2);
			this.scale = 0;
			this.precision = 0;
			this.range = 0;
			break;
		case Pcldec:
		case PclNumber:
			this.precision = (byte)cs;
			this.scale = (byte)rs;
			this.charSet = 0;
			this.range = 0;
			break;		
		case Pclansitime:
		case Pclansitimestamp:
		case Pclansitimezone:
		case Pclansitimestampzone:
		case PclPeriod:
			this.precision = (byte)cs;
			this.charSet = 0;
			this.scale = 0;
			this.range = 0;
			break;
		// Interval types store rs in both range and scale, so either getter returns it, and always
		// report character set 1.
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
			this.precision = (byte)cs;
			this.range = (byte)rs;
			this.scale= (byte)rs;
			this.charSet = 1;
			break;
		default:
			this.charSet = 0;
			this.scale = 0;
			this.precision = 0;
			this.range = 0;
			break;
		}
		// All direction flags are true here whatever the type; only the parsing constructor
		// derives them from kind.
		this.input = true;
		this.output =true;
		this.writable = true;

	}

	/**
	 * inbuf at offS holds kind at byte 0, base mapping type at byte 1, little-endian size at bytes
	 * 2-3 and mapping kind at byte 4. afbuf at offA holds the type at byte 1, data size at bytes
	 * 2-3, precision or character set at byte 4 and scale or range at byte 5. udftype decides
	 * whether UDT info is looked up and whether an output LOB character type is reported.
	 */
	public UDFArg_t(byte[] inbuf, int offS, byte[] afbuf, int offA, int i, UdfType udftype) {
		boolean udtDataOrLoc = false;
		int lobCharSet = 0;
		// pcl and p start on afbuf and are moved to evlRepr only for distinct UDTs, so the
		// attribute reads after the switch then come from the UDT's own descriptor.
		byte[] pcl = afbuf;
		int p = offA;
		this.udtKind = UDTKind.NonUDTKind;
		this.udtHandle = -1;

                this.index = i;
		this.kind = Kind.valueOf(inbuf[0 + offS]);
		this.mappingkind = JavaMappingKind.valueOf(inbuf[4 + offS]);
		ArgType pcltype;
		// K3 takes PclResultSet without reading a type byte; any other unlisted kind throws.
		switch (this.kind) {
		case K0:
			this.input = true;
			this.output =false;
			this.writable = false;
			pcltype = ArgType.valueOf(afbuf[1 + offA]);
			break;
		case K1:
			this.input = false;
			this.output =false;
			this.writable = true;
			pcltype = ArgType.valueOf(afbuf[1 + offA]);
			break;
		case K2:
			this.input = false;
			this.output =true;
			this.writable = true;
			pcltype = ArgType.valueOf(afbuf[1 + offA]);
			break;
		case K3:
			this.input = false;
			this.output =false;
			this.writable = false;
			pcltype = ArgType.PclResultSet;
			break;
		case K4:
			this.input = false;
			this.output =false;
			this.writable = true;
			pcltype = ArgType.valueOf(afbuf[1 + offA]);
			break;
		default:
			throw new IllegalArgumentException("unknown kind: " + this.kind);
		}

		// Masking with 0xFF passes the byte as 0..255 instead of a negative value for bytes above
		// 127.
		this.baseMappingType = ArgType.valueOf((0xFF & inbuf[1 + offS]));

		if (this.baseMappingType == ArgType.PclAnytype) {
			this.isAnytype = true;
		} else {
			this.isAnytype = false;
		}


		this.udtTypeId = new short[2];
		this.udtTypeId[0] = 0;
		this.udtTypeId[1] = 0;

		switch (pcltype) {
		case PclUdt:
			udtDataOrLoc = true;
			// The UDT's own descriptor starts at offA and is 8 bytes long; getUDTInfo may replace
			// it.
			this.evlRepr = new byte[8];
			System.arraycopy(afbuf, offA, this.evlRepr, 0, this.evlRepr.length);
			// Little-endian: bytes 4 = 0x00 and 5 = 0xC0 give 0xC000, which as a short is -16384.
			this.udtTypeId[0] = (short)(((this.evlRepr[4] & 0xFF) << 0) + ((this.evlRepr[5] & 0xFF) << 8));
			this.udtTypeId[1] = (short)(((this.evlRepr[6] & 0xFF) << 0) + ((this.evlRepr[7] & 0xFF) << 8));
			// For table operators no lookup happens, so udtKind stays NonUDTKind, the inner switch
			// falls to default and the type stays PclUdt.
			if(udftype != UdfType.MgcTTUDFTblOp)
			{
				getUDTInfo(this.udtTypeId, this.index);
			}
			switch (this.udtKind) {

			// A distinct UDT takes its base type from byte 1 of the UDT descriptor.
			case DistinctUDTKind:
				pcl = this.evlRepr;
				p = 0;
				pcltype = ArgType.valueOf(pcl[1 + p]);
				// For UDF and aggregate output CLOBs, descriptor byte 4 is recorded as the output
				// LOB character type on the thread's UDF object.
				if(((udftype == UdfType.MgcTTUDF) || (udftype == UdfType.MgcTTUDFAggr))
						&& (this.output == true)
						&& (pcltype == ArgType.PclClob))
				{
					UDFParmPassMem udfobj = ServerThread.getThreadFNCSecInt().getUdf();
					udfobj.setOutputLobCharType(this.evlRepr[4]);
				}
				break;
			case PeriodDateKind:
			case PeriodTimeKind:
			case PeriodTimestampKind:
			case PeriodTimeWithTimeZoneKind:
			case PeriodTimestampWithTimeZoneKind:
				pcltype = ArgType.PclPeriod;
				break;

			case ArrayKind:
				pcltype = ArgType.PclArray;
				break;
			case XMLKind:
				pcltype = ArgType.PclXML;
				if (((udftype == UdfType.MgcTTUDF) || (udftype == UdfType.MgcTTUDFAggr)) && (this.output == true))
				{
					UDFParmPassMem udfobj = ServerThread.getThreadFNCSecInt().getUdf();
					udfobj.setOutputLobCharType(this.evlRepr[4]);					
				}
				break;
			case JSONKind:
			case BSONKind:
			case UBJSONKind:
				pcltype = ArgType.PclJson;
				this.charSet = this.evlRepr[4];
				if (((udftype == UdfType.MgcTTUDF) || (udftype == UdfType.MgcTTUDFAggr)) && (this.output == true))
				{
					UDFParmPassMem udfobj = ServerThread.getThreadFNCSecInt().getUdf();
					udfobj.setOutputLobCharType(this.charSet);
				}
				
				break;
			case DatasetAvroKind:
				pcltype = ArgType.PclDatasetAvro;
				break;
			// lobCharSet becomes 1 for the Latin pair, 2 for the Unicode pair and stays 0 when the
			// id matches neither.
			case DatasetCSVKind:
				pcltype = ArgType.PclDatasetCSV;
				
				if(this.udtTypeId[0] == TypeID.MGCSPOOLID.typeid
					&& ((this.udtTypeId[1] == TypeID.MGCDATASETCSVLATININLINETYPE.typeid)
					|| (this.udtTypeId[1] == TypeID.MGCDATASETCSVLATINTYPE.typeid)) )
				{
					lobCharSet = 1;
				}
				else if(this.udtTypeId[0] == TypeID.MGCSPOOLID.typeid
						&& ((this.udtTypeId[1] == TypeID.MGCDATASETCSVUNICODEINLINETYPE.typeid)
						|| (this.udtTypeId[1] == TypeID.MGCDATASETCSVUNICODETYPE.typeid)) )
					{
						lobCharSet = 2;
					}				
				if (((udftype == UdfType.MgcTTUDF) || (udftype == UdfType.MgcTTUDFAggr)) && (this.output == true))
				{
					UDFParmPassMem udfobj = ServerThread.getThreadFNCSecInt().getUdf();
					udfobj.setOutputLobCharType((byte) lobCharSet);					
				}
				break;				
				
			case ST_GeometryKind:
				pcltype = ArgType.PclST_Geometry;
				if (((udftype == UdfType.MgcTTUDF) || (udftype == UdfType.MgcTTUDFAggr)) && (this.output == true))
				{
					UDFParmPassMem udfobj = ServerThread.getThreadFNCSecInt().getUdf();
					udfobj.setOutputLobCharType(this.evlRepr[4]);
				}
				
				break;
			case MBBKind:
                		pcltype = ArgType.PclMBB;
				break;
			case MBRKind:
                		pcltype = ArgType.PclMBR;
                		break;

			// Structured and other unlisted kinds keep the type PclUdt.
			default:;
			}
			break;

			// LOB + pointer types
		case PclBlob:
		case PclClob:
		case PclJson:
			this.evlRepr = new byte[8];
			System.arraycopy(afbuf, offA, this.evlRepr, 0, this.evlRepr.length);
			break;

		default:
		    break;
		}
		this.type = pcltype;
		this.locator = 0;

		// The same byte feeds precision and timeZone, and the next feeds scale and range; which
		// one is meaningful depends on the type.
		this.precision = pcl[4 + p];
		this.timeZone = pcl[4 + p];

		this.scale = pcl[5 + p];
		this.range = pcl[5 + p];



		// Character set overrides by UDT kind: JSON uses descriptor byte 4, geometry 1, XML 2, CSV
		// the id-derived value; all others use byte 4 of pcl.
		if(this.udtKind == UDTKind.JSONKind)
		{
			this.charSet = this.evlRepr[4];
		}
		else if (this.udtKind == UDTKind.ST_GeometryKind)
		{
			this.charSet = 1;
		}
		else if (this.udtKind == UDTKind.XMLKind)
		{
			this.charSet = 2;
		}
		else if (this.udtKind == UDTKind.DatasetCSVKind)
		{
			this.charSet = (byte) lobCharSet;
		}
		else
		{
			this.charSet = pcl[4 + p];
		}

		// Little-endian 16-bit size: bytes 0x40, 0x1F give 64 + (31 << 8) = 8000.
		this.size = (0xFF & inbuf[2 + offS]) + ((0xFF & inbuf[3 + offS]) << 8);
		this.dataSize = (0xFF & pcl[2 + p]) + ((0xFF & pcl[3 + p]) << 8);

		// An integer with unknown base mapping and data size 8 is reduced to 4.
		if((this.type == ArgType.Pclint) && (this.baseMappingType == ArgType.PclUnknown) && (this.dataSize == 8))
			this.dataSize = 4;

		if(this.udtKind != UDTKind.NonUDTKind)
			this.udtSize = this.dataSize;
		else
			this.udtSize = this.size;

		// UDT arguments get dataSize 4 only after udtSize has captured the descriptor's size, so
		// udtSize keeps the original value.
		if (udtDataOrLoc)
		{
			this.dataSize = 4;
		}
	}


	public int getCharSet() {
		return this.charSet;
	}

	public int getDataSize() {
		return this.dataSize;
	}
	public int getUdtSize() {
		return this.udtSize;
	}

	public Kind getKind() {
		return this.kind;
	}

	public int getLocator() {
		return this.locator;
	}

	public void setLocator(int val) {
		this.locator = val;

	}

	public int getSavedUdtHandle() {
		return this.savedUdtHandle;
	}

	public void setSavedUdtHandle(int val) {
		this.savedUdtHandle = val;

	}

	public int getSize() {
		return this.size;
	}

	public ArgType getType() {
		return this.type;
	}

	public void setTeradataType(TeradataType ttype)
	{
		this.tdType=ttype;
	}

	public TeradataType getTeradataType()
	{
		return this.tdType;
	}

	@Override
	public String toString() {
		return "UDFArg_t{ kind=" + this.kind + ", type=" + this.type + ", scaleOrRange=" + this.scale
				+ ", precisionOrTimeZone=" + this.precision + ", charSet=" + this.charSet + ", size=" + this.size
				+ ", dataSize=" + this.dataSize + '}';
	}

	public int getPrecision() {
		return this.precision;
	}

	public int getRange() {
	    return this.range;
	}

	public int getScale() {
	    return this.scale;
	}

	public int getTimezone() {
		return this.timeZone;
	}

	/**
	 * Returns the input flag: true only for K0 in the parsing constructor and true for every
	 * argument made by the other constructors.
	 */
	public boolean isInputOnly() {
		return this.input;
	}

	public boolean isOutputOnly() {
		return this.output;
	}

	public byte[] getEvlRepr() {
		Validate.isTrue(this.evlRepr != null);
		return this.evlRepr;
	}

	public boolean hasNullIndicator() {
		return this.writable;
	}

	public boolean isPrimitive() {

		if(this.mappingkind == JavaMappingKind.Primitive)
			return true;
		return false;
	}

	/**
	 * Compares kind, type, precision, scale, both sizes, mapping kind and character set; index,
	 * range, timeZone, direction flags and all UDT fields are ignored.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		UDFArg_t udfArg_t = (UDFArg_t) o;

		if (this.kind != udfArg_t.kind) {
			return false;
		}
		if (this.type != udfArg_t.type) {
			return false;
		}
		if (this.precision != udfArg_t.precision) {
			return false;
		}
		if (this.scale != udfArg_t.scale) {
			return false;
		}
		if (this.dataSize != udfArg_t.dataSize) {
			return false;
		}
		if (this.size != udfArg_t.size) {
			return false;
		}

		if(this.mappingkind != udfArg_t.mappingkind)
			return false;

		if(this.charSet != udfArg_t.charSet)
			return false;

		return true;
	}

	/**
	 * Layout: bytes 0-1 little-endian size, byte 4 type, byte 12 passed as cs and byte 13 as rs;
	 * bytes 0x10, 0x00 give size 16.
	 */
	public static UDFArg_t create(byte[] b) {
		int size = (b[0] & 0xFF) + ((b[1] & 0xFF) << 8);
		ArgType t = ArgType.get(b[4]);
		return new UDFArg_t(t, size, b[12], b[13]);
	}

	public boolean isAnytypeParam() {
		return this.isAnytype;
	}

	/**
	 * typedept is read as a little-endian buffer from position 0, so each case's first getInt or
	 * getLong takes the first 4 or 8 bytes. Defaults for cs and rs are the single bytes at index 3
	 * and 7. span1 supplies the character set for character and LOB types, and span2 selects the
	 * period subtype.
	 */
	public static UDFArg_t TblOpcreate(byte byteargtype, String udtname, byte json_fmt, int len, int span1, int span2,
			byte[] typedept, int index) {


		UDFArg_t argObj = null;
		UDTKind udtkind=UDTKind.NonUDTKind;
		ArgType t;
		int tempLen = len;

		t = ArgType.get(byteargtype);

		// type-dependent attributes are stored little-endian
		ByteBuffer typeDeptBuf = ByteBuffer.wrap(typedept);
		typeDeptBuf.order(ByteOrder.LITTLE_ENDIAN);
		int cs = typedept[3];
		int rs = typedept[7];
		switch(t) {
		case PclBlob:
		case PclClob:
		case PclJson:
		case PclXML:
		case PclST_Geometry:
		case PclDatasetAvro:
		case PclDatasetCSV:
			cs = span1;
			// LOB types replace len with the 4-byte length from typedept.
			tempLen = typeDeptBuf.getInt();
			break;
		case PclUdt:
			udtkind = UDTKind.StructuredUDTKind;
			break;
		case PclcharFix:
			cs = span1;
			break;
		case PclcharVar:
			cs = span1;
			// Variable-length types read an 8-byte length and narrow it to int.
			tempLen = (int) typeDeptBuf.getLong();
			break;
		case Pcldec:
		case PclNumber:
			// For decimal, bytes 0x12, 0, 0, 0 then 0x02, 0, 0, 0 give precision 18 and scale 2.
			cs = typeDeptBuf.getInt();
			rs = typeDeptBuf.getInt();
			break;
		case Pclansitime:
		case Pclansitimestamp:
		case Pclansitimezone:
		case Pclansitimestampzone:
			cs = (int) typeDeptBuf.getLong();
			break;
		case PclPeriod:
			// Subtype 1 is a date period with no precision; 2 to 5 read precision from an 8-byte
			// value.
			switch(span2) {
			case 1:
				udtkind = UDTKind.PeriodDateKind;
				break;
			case 2:
				udtkind = UDTKind.PeriodTimeKind;
				cs = (int) typeDeptBuf.getLong();
				break;
			case 3:
				udtkind = UDTKind.PeriodTimeWithTimeZoneKind;
				cs = (int) typeDeptBuf.getLong();
				break;
			case 4:
				udtkind = UDTKind.PeriodTimestampKind;
				cs = (int) typeDeptBuf.getLong();
				break;
			case 5:
				udtkind = UDTKind.PeriodTimestampWithTimeZoneKind;
				cs = (int) typeDeptBuf.getLong();
				break;
			default:
				break;
			}
			break;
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
			cs = typeDeptBuf.getInt();
			rs = typeDeptBuf.getInt();
			break;
		case PclbyteVar:
			tempLen = (int) typeDeptBuf.getLong();
			break;
		case PclArray:
			udtkind = UDTKind.ArrayKind;
			break;
		default:
			break;
		}
		// The four-argument constructor applies cs and rs per type; the remaining fields are set
		// afterwards.
		argObj = new UDFArg_t(t, tempLen, cs, rs);
		
		TeradataType ttype = TeradataType.get(byteargtype);
		argObj.setTeradataType(ttype);
		argObj.setUDTName(udtname);
		
		/* JSON */
		argObj.setjsonFormat(json_fmt);
		/* Period */		
		argObj.setperiodType(span2);		
		// Converts the local kind to a byte and back, since setUDTKind takes a byte.
		argObj.setUDTKind(UDTKind.getByte(udtkind));

		argObj.setIndex(index);

		return argObj;
	}

	/**
	 * Returns the internal array, so changes made by the caller change this argument.
	 */
	public short[] getUDTTypeId() {
		return udtTypeId;
	}

	/**
	 * Copies only the first two elements, so the input needs at least two.
	 */
	public void setUDTTypeId(short[] udtid) {
		this.udtTypeId = new short[2];
		this.udtTypeId[0] = udtid[0];
		this.udtTypeId[1] = udtid[1];

	}

	public String getUDTName() {
		return udtName;
	}

	public void setUDTName(String udtName) {
		this.udtName = new String(udtName);

	}

	public UDTKind getUDTKind()
	{
		return udtKind;
	}

	public void setUDTKind(byte udtkind)
	{
		this.udtKind=UDTKind.valueOf(udtkind);
	}

	public JavaMappingKind getMappingKind()
	{
		return this.mappingkind;
	}

	public void setMappingKind(JavaMappingKind mappingkind)
	{
		this.mappingkind=mappingkind;
	}


	public ArgType getbaseMappingType() {
		return baseMappingType;
	}

	public void setbaseMappingType(ArgType baseMappingType) {
		this.baseMappingType = baseMappingType;
	}

	public int getudtHandle() {
		return udtHandle;
	}

	public void setudtHandle(int udtHandle) {
		this.udtHandle = udtHandle;
	}

        public void setIsNull() {
            this.isNull = true;
        }

        public boolean isNull() {
            return isNull;
        }

	public byte getjsonFormat() {
		return json_format;
	}

	public void setjsonFormat(byte json_format) {
		this.json_format = json_format;
	}

	public int getperiodType() {
		return period_type;
	}

	public void setperiodType(int p_type) {
		this.period_type = p_type;
	}

	public UDTBaseInfo getUdtBaseInfo() {
		return udtbaseinfo;
	}

	public void setUDTBaseInfo(UDTBaseInfo udtbaseinfo) {
		this.udtbaseinfo = udtbaseinfo;
	}

	
	public boolean getUdtTransformsOff() {
		return udtTransformsOff;
	}
	public void setUdtTransformsOff(boolean udtTransformsOff) {
		this.udtTransformsOff = udtTransformsOff;
	}
	
	public boolean getPdtTransformsOff() {
		return pdtTransformsOff;
	}
	public void setPdtTransformsOff(boolean pdtTransformsOff) {
		this.pdtTransformsOff = pdtTransformsOff;
	}
	public boolean getArrayTransformsOff() {
		return arrayTransformsOff;
	}
	public void setArrayTransformsOff(boolean arrayTransformsOff) {
		this.arrayTransformsOff = arrayTransformsOff;
	}
	public void setOutput(boolean o)
	{
		output = o;
	}

	public void setCharset(byte cs)
	{
		charSet = cs;
	}

	public void setDataSize(int s)
	{
		this.dataSize = s;
	}

	public void setUdtSize(int s)
	{
		this.udtSize = s;
	}

	public void setSize(int s)
	{
		this.size = s;
	}
	public void setPrecision(byte p)
	{
		this.precision = p;
	}

	public void setRange(byte r)
	{
		this.range = r;
	}

	public void setScale(byte s)
	{
		this.scale = s;
	}

	public void setTimezone(byte t)
	{
		timeZone = t;
	}

	public void setKind(byte k) {
		this.kind = Kind.valueOf(k);

	}

	public void setKind(Kind k) {
		this.kind = k;

	}
	
	public void setIndex(int i) {
		index = i;
	}

	public int getIndex() {
		return index;
	}
	
	/**
	 * Maps only type; size, precision and other fields are untouched. Every interval variant
	 * collapses to PclInterval, and unlisted types become PclUnknown.
	 */
	public void setType(TeradataType t) {
		switch(t) {
		case CHAR_DT:
		case GRAPHIC_DT:
			this.type = ArgType.PclcharFix;
			break;
		case VARCHAR_DT:
		case VARGRAPHIC_DT:
			this.type = ArgType.PclcharVar;
			break;
		case BYTE_DT:
			this.type = ArgType.PclbyteFix;
			break;
		case VARBYTE_DT:
			this.type = ArgType.PclbyteVar;
			break;
		case BYTEINT_DT:
			this.type = ArgType.Pclint8;
			break;
		case SMALLINT_DT:
			this.type = ArgType.Pclint16;
			break;
		case INTEGER_DT:
			this.type = ArgType.Pclint;
			break;
		case BIGINT_DT:
			this.type = ArgType.Pclint64;
			break;
		case REAL_DT:
			this.type = ArgType.PclFloat;
			break;
		case DECIMAL1_DT:
		case DECIMAL2_DT:
		case DECIMAL4_DT:
		case DECIMAL8_DT:
		case DECIMAL16_DT:
			this.type = ArgType.Pcldec;
			break;
		case DATE_DT:
			this.type = ArgType.Pcldate;
			break;
		case TIME_DT:
			this.type = ArgType.Pclansitime;
			break;
		case TIMESTAMP_DT:
			this.type = ArgType.Pclansitimestamp;
			break;
		case INTERVAL_YEAR_DT:
		case INTERVAL_YTM_DT:
		case INTERVAL_MONTH_DT:
		case INTERVAL_DAY_DT:
		case INTERVAL_DTH_DT:
		case INTERVAL_DTM_DT:
		case INTERVAL_DTS_DT:
		case INTERVAL_HOUR_DT:
		case INTERVAL_HTM_DT:
		case INTERVAL_HTS_DT:
		case INTERVAL_MINUTE_DT:
		case INTERVAL_MTS_DT:
		case INTERVAL_SECOND_DT:
			this.type = ArgType.PclInterval;
			break;
		case TIME_WTZ_DT:
			this.type = ArgType.Pclansitimezone;
			break;
		case TIMESTAMP_WTZ_DT:
			this.type = ArgType.Pclansitimestampzone;
			break;
		case BLOB_REFERENCE_DT:
			this.type = ArgType.PclBlob;
			break;
		case CLOB_REFERENCE_DT:
			this.type = ArgType.PclClob;
			break;
		case UDT_DT:
			this.type = ArgType.PclUdt;
			break;
		case NUMBER_DT:
			this.type = ArgType.PclNumber;
			break;
		case PERIOD_DT:
			this.type = ArgType.PclPeriod;
			break;				
		case MBB_DT:
			this.type = ArgType.PclMBB;
			break;		
		case MBR_DT:
			this.type = ArgType.PclMBR;
			break;		
		case JSON_DT:
			this.type = ArgType.PclJson;
			break;				
		case DATASET_AVRO_DT:
		    this.type = ArgType.PclDatasetAvro;
		    break;           
		case DATASET_CSV_DT:
		    this.type = ArgType.PclDatasetCSV;
		    break;                     
		default:
			this.type = ArgType.PclUnknown;
		}
	}
 
	public boolean isArrayDefaultNull() {
		return arrayDefaultNull;
	}

	public void setArrayDefaultNull(boolean arrayDefaultNull) {
		this.arrayDefaultNull = arrayDefaultNull;
	}
 
	/**
	 * Fills udtKind, evlRepr and udtName for the argument at index from one of three sources. A
	 * positive UDT table offset selects shared memory. Otherwise hybrid mode calls the thread
	 * service. Otherwise a function-call parcel is sent.
	 */
	private void getUDTInfo(short[] udtTypeId2, int index)
	{
		Object[] objs = null;
		byte[] afbuf = null;
		int p = 0;
		FNCSecInt secObj = ServerThread.getThreadFNCSecInt();
		AccessSharedMem accessSharedMemObject = new AccessSharedMem(secObj);
		int udtTypeOffset = accessSharedMemObject.GetUdtTypeOffset();
		// Shared-memory layout: a 12-byte header whose second int is the entry count, then
		// 277-byte entries of index, two ints, kind byte, 256-byte name and 8-byte descriptor (4 +
		// 4 + 4 + 1 + 256 + 8).
		if(udtTypeOffset > 0)
		{
			accessSharedMemObject.Position(udtTypeOffset);
			accessSharedMemObject.GetInt();
			int readingsSize = accessSharedMemObject.GetInt();
			accessSharedMemObject.GetInt();
			int i;
			// each entry is 277 bytes, after a 12-byte header
			for (i = 0; i < readingsSize; i++)
			{
				accessSharedMemObject.Position(udtTypeOffset + 12 + 277 * i);
				int udtIndex = accessSharedMemObject.GetInt();		
				// Entries are matched by argument index, not by the type id passed in.
				if(udtIndex == index)
				{					
					objs = new Object[3];
					accessSharedMemObject.GetInt();
					accessSharedMemObject.GetInt();
					objs[0] = UDTKind.valueOf(accessSharedMemObject.GetByte());
					objs[1] = accessSharedMemObject.GetBytes(256);
					objs[2] = accessSharedMemObject.GetBytes(8);	
					udtKind=(UDTKind)objs[0];
					evlRepr = (byte[])objs[2];
					break;
				}					
			}
			// No matching entry clears the UDT fields before throwing.
			if(i == readingsSize)
			{				
				this.udtKind=null;
				this.udtName=null;
				this.evlRepr=null;
				throw new IllegalArgumentException("invalid function call to ArgType.getUDFInfo(): ");
			}			
		}
 		else if(JServer.on_hybrid)
		{
	 		FNCSecInt secObject = ServerThread.getThreadFNCSecInt();
			if(secObject == null) {
				this.udtKind=null;
				this.udtName=null;
				this.evlRepr=null;
				throw new IllegalArgumentException("invalid function call to UDFArg_t.getUDTInfo(): ");
			}
			else
			{
				objs = secObject.FNC_GetUDTInfo_V(udtTypeId2, index);
				udtKind=(UDTKind)objs[0];
				evlRepr = (byte[])objs[2];					
			}				
		} 
		else
	 	{
			// The reply holds the kind at byte 0, the name in bytes 1-256 and the descriptor in
			// bytes 257-264.
			try {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				Parcel parcel = new Parcel(baos);
				parcel.putByte(Parcel.FNC_OP.FNC_GetUDFInfo_OP.code());
				parcel.putShort(udtTypeId2[0]);				
				parcel.putShort(udtTypeId2[1]);								
				byte[] buf = baos.toByteArray();

				FNCcall fnccall = new FNCcall();
				afbuf = (byte[]) fnccall.wrapper_FNC_function(buf);
				p = 0;
				this.udtKind = UDTKind.valueOf(afbuf[0 + p]);
				this.evlRepr = new byte[8];
				System.arraycopy(afbuf, 257 + p, this.evlRepr, 0, 8);

			} catch (IOException e) {
				throw new IllegalArgumentException("invalid function call to ArgType.getUDFInfo(): ");
			}
		}

		// Period kinds get fixed names instead of the stored one.
		if(udtKind == UDTKind.PeriodDateKind)
		{
			this.udtName = new String ("PERIOD(DATE)");
		}
		else if(udtKind == UDTKind.PeriodTimeKind)
		{
			this.udtName = new String ("PERIOD(TIME)");
		}
		else if(udtKind == UDTKind.PeriodTimestampKind)
		{
			this.udtName = new String ("PERIOD(TIMESTAMP)");
		}
		else if(udtKind == UDTKind.PeriodTimeWithTimeZoneKind)
		{
			this.udtName = new String ("PERIOD(TIME WITH TIME ZONE)");
		}
		else if(udtKind == UDTKind.PeriodTimestampWithTimeZoneKind)
		{
			this.udtName = new String ("PERIOD(TIMESTAMP WITH TIME ZONE)");
		}
		else
		{			
			try {
				int offset=0;
				byte[] pcl = null;
				int pclLen = 0;
				// afbuf is null on the shared-memory and hybrid paths, so the name comes from
				// objs[1] starting at 0.
				if(afbuf == null) {
					pcl = (byte[])objs[1];
					offset = 0;
					p = 0;
					pclLen = pcl.length - 2;
				}
				else {					
					pcl = afbuf;
					offset = 1;
					p = 1;
					pclLen = 257 - 2;
				}

				// UTF-16LE name, terminated by a zero code unit
				while(p <= pclLen)
				{
					// Scans two bytes at a time; for "AB" stored as 41 00 42 00 00 00 from offset
					// 0 the terminator is found at 4, p ends at 6 and the length is 6 - 2 - 0 = 4.
					if(pcl[p] == 0 && pcl[p + 1] == 0)
					{
						p += 2;
						break;
					}								
					p += 2;
				}
				// Length is p - 2 - offset so the two-byte terminator is dropped; when reading from
				// afbuf, offset 1 skips the leading kind byte, and p also started at 1.
				this.udtName = new String(pcl, offset, p - 2 - offset, Charset.forName("UTF-16LE"));
			} catch (Exception e) {
				throw new IllegalArgumentException("invalid udt name character set ArgType.getUDFInfo(): ");
			}
		}
		// trim drops leading and trailing characters at or below U+0020, such as padding in the
		// fixed-size name field.
		this.udtName = this.udtName.trim();
	}
}
