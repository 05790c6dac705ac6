/*
 * Translates argument and column types between several numbering schemes. It uses the enum's own
 * code (looked up through a static map by valueOf), a byte column-type code (decoded by get), and
 * java.sql.Types (produced by getSqlType and consumed by getTeradataType). Each constant stores
 * one int code, and the map is filled once when the enum class is initialized, so lookups need no
 * setup call. getJavaClass, getSqlName and getSqlType each answer by a switch over the constant
 * and throw IllegalArgumentException for constants they do not list. getTeradataType goes the
 * other way: it turns a JDBC type and precision into a column-type code in the numbering that
 * get(byte) decodes.
 */
package com.pribedex.fnc;

import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.Struct;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

/**
 * Enum that organizes Teradata Type objects into meaningful groupings
 * Each group consists of Types that contain some common functionality, for example getJavaClass() and getSqlName()
 */
public enum ArgType
{
    /** float8: 8-byte signed floating point number*/
    PclFloat(1),

    /** char[n]: single byte fixed length ASCII or characters with logical length <= n */
    PclcharFix(3),

    /** varchar[n] - single byte variable length ASCII or characters with logical length <= n */
    PclcharVar(4),

    /** byte[n] -  fixed length binary byte array of length n */
    PclbyteFix(5),

    /** bytevar[n] - variable length binary of length <= n */
    PclbyteVar(6),

    /** int1 -  8-bit signed integer */
    Pclint8(8),

    /** int2 -  16-bit signed integer */
    Pclint16(9),

    /** int64 -  64-bit signed integer */
    Pclint64(10),

    /** int4 -  32-bit signed integer */
    Pclint(11),

    /** <precision, scale> like DECIMAL */
    Pcldec(12),

    /** date */
    Pcldate(13),

    /** time */
    Pcltime(14),

    /** ansitime - hours minutes seconds microseconds */
    Pclansitime(17),

    /** ansistamp - date + time_fractional */
    Pclansitimestamp(18),

    /**
     * Code 19 is a generic interval that get(byte) never returns, so it is reachable only through
     * valueOf(19); getJavaClass and getSqlType treat it like the specific interval constants
     * (String, VARCHAR).
     */
    PclInterval(19),

    /**
     * Codes here skip 24 and 25, which belong to the time-zone constants declared further down;
     * declaration order only affects values() and ordinal(), not valueOf, because the map is keyed
     * by code.
     */
    PclBlob(21),
    PclClob(22),
    PclUdt(23),
    PclNumber(26),

    /** ResultSet argument */
    PclResultSet(99),

    /**
     * Codes 100 to 108 cover types that isUDTType reports as true; together with PclUdt(23) they
     * form its whole true set.
     */
    PclPeriod(100),
    PclArray(101),
    PclXML(102),
    PclST_Geometry(103),
    PclMBR(104),
    PclMBB(105),
    PclJson(106),

    PclDatasetAvro(107),
    PclDatasetCSV(108),
    /**
     * PclAnytype, like PclResultSet and PclUnknown, has no case in getJavaClass, getSqlName or
     * getSqlType, so calling any of those on it throws IllegalArgumentException; these constants
     * are obtained only through valueOf.
     */
    PclAnytype(254),

    /** type does not conform to any of the known types*/
    PclUnknown(255),

    /** TimeZone */
    Pclansitimezone(24),
    /**
     * Codes 24 and 25 fill the gap between PclUdt(23) and PclNumber(26); get(byte) reaches them
     * from column codes 31 and 32.
     */
    Pclansitimestampzone(25),

    /**
     * Interval codes 27 to 39; the suffixes are field ranges, as the get(byte) cases show, e.g.
     * YTM is year to month, DTS day to second and MTS minute to second.
     */
    PclIntervalYear(27),
    PclIntervalMon(28),
    PclIntervalDay(29),
    PclIntervalHour(30),
    PclIntervalMin(31),
    PclIntervalSec(32),
    PclIntervalYTM(33),
    PclIntervalDTH(34),
    PclIntervalDTM(35),
    PclIntervalDTS(36),
    PclIntervalHTM(37),
    PclIntervalHTS(38),
    PclIntervalMTS(39),

    /**
     * The only negative code; getSqlType maps it to Types.OTHER, while getJavaClass and getSqlName
     * throw for it.
     */
    PclIndex(-2);

    /**
     * Reverse index from code to constant. Every code declared above is distinct, so each constant
     * gets its own entry; a duplicate code would silently replace the earlier constant, because
     * put overwrites.
     */
    final static Map<Integer, ArgType> map = new HashMap<Integer, ArgType>();
    /**
     * Runs after all enum constants have been constructed, since enum constants are initialized
     * before other static members, so values() is complete here.
     */
    static
    {
        for (ArgType t : ArgType.values())
        {
            // The int code is autoboxed to an Integer key, matching the autoboxed lookup in
            // valueOf.
            map.put(t.code, t);
        }
    }

    /** get ArgType instance corresponding to the pclType */
    public static ArgType valueOf(int pclType)
    {
        // Returns null for any int that no constant declares, e.g. 2, 7 or 20; that null is what
        // the Validate check below guards.
        ArgType ret = map.get(pclType);

        // check if type is unknown
        Validate.isTrue(ret != null, "unknown type code: ", pclType);

        return ret;
    }

    // get ArgType instance corresponding to the colType
    public static ArgType get(byte colType)
    {
        // Column-type codes use their own numbering, not the enum codes. For example, byte 1 gives
        // PclcharFix (code 3) and byte 10 gives PclFloat (code 1), so passing an enum code here
        // gives a different constant.
        ArgType ret;
        switch (colType)
        {
            case 1: // $CharFix$  Teradata Fixed-length character string
                ret = PclcharFix;
                break;
            case 2: // $CharVar$ Teradata Variable length character string
                ret = PclcharVar;
                break;
            case 3: // $ByteFix$ Teradata Fixed-length byte string
                ret = PclbyteFix;
                break;
            case 4: // Teradata Variable length byte string
                ret = PclbyteVar;
                break;
            case 7: // Teradata ByteInt
                ret = Pclint8;
                break;
            case 8: // Teradata SmallInt
                ret = Pclint16;
                break;
            case 9: // Teradata Integer
                ret = Pclint;
                break;
            case 10: // Teradata Float
                ret = PclFloat;
                break;
            // Five column codes (11 to 14 and 37) collapse to Pcldec; getTeradataType chooses
            // among them by decimal precision.
            case 11: // Teradata Decimal
            case 12: // Teradata Decimal
            case 13: // Teradata Decimal
            case 14: // Teradata Decimal
            case 37: // Teradata Decimal
                ret = Pcldec ;
                break;
            case 15: // Teradata Date
                ret = Pcldate;
                break;
            case 16: // Teradata Time
                // Column code 16 yields Pclansitime, not Pcltime, so Pcltime(14) can only come
                // from valueOf.
                ret = Pclansitime;
                break;
            case 17: // Teradata ansipcltimestamp
                ret = Pclansitimestamp ;
                break;
            case 18: // Teradata ansiInterval(Year)
                ret = PclIntervalYear;
                break;
            case 19: // Teradata ansiInterval(Year to Month)
                ret = PclIntervalYTM;
                break;
            case 20: // Teradata ansiInterval(Month)
                ret = PclIntervalMon;
                break;
            case 21: // Teradata ansiInterval(Day)
                ret = PclIntervalDay;
                break;
            case 22: // Teradata ansiInterval(Day to Hour)
                ret = PclIntervalDTH;
                break;
            case 23: // Teradata ansiInterval(Day to Minute)
                ret = PclIntervalDTM;
                break;
            case 24: // Teradata ansiInterval(Day to Second)
                ret = PclIntervalDTS;
                break;
            case 25: // Teradata ansiInterval(Hour)
                ret = PclIntervalHour;
                break;
            case 26: // Teradata ansiInterval(Hour to Minute)
                ret = PclIntervalHTM;
                break;
            case 27: // Teradata ansiInterval(Hour to Second)
                ret = PclIntervalHTS;
                break;
            case 28: // Teradata ansiInterval(Minute)
                ret = PclIntervalMin;
                break;
            case 29: // Teradata ansiInterval(Minute to Second)
                ret = PclIntervalMTS;
                break;
            case 30: // Teradata ansiInterval(Second)
                ret = PclIntervalSec;
                break;
            // Time-zone variants come from codes 31 and 32 and keep the separate Pclansitimezone
            // and Pclansitimestampzone constants.
            case 31: // TimeZone
                ret = Pclansitimezone;
                break;
            case 32: // TimeStampZone
                ret = Pclansitimestampzone;
                break;
            case 33: // Teradata Blob
                ret = PclBlob;
                break;
            case 34: // Teradata Clob
                ret = PclClob;
                break;
            case 35: // Teradata UDT
                ret = PclUdt;
                break;
            case 36: // Teradata Bigint
                ret = Pclint64;
                break;
            case 38: // Teradata Number
                ret = PclNumber;
                break;
            case 39: // Teradata Period
                ret = PclPeriod;
                break;
            case 40: // Teradata JSON
                ret = PclJson;
                break;
            case 41: // Teradata Dataset AVRO
                ret = PclDatasetAvro;
                break;
            case 42: // Teradata Geometry
                ret = PclST_Geometry;
                break;
            case 43: // Teradata MBR
                ret = PclMBR;
                break;
            case 44: // Teradata MBB
                ret = PclMBB;
                break;
            case 45: // Teradata Array
                ret = PclArray;
                break;
            case 46: // Teradata XML
                ret = PclXML;
                break;
            case 47: // Teradata Dataset CSV
                ret = PclDatasetCSV;
                break;
            // Covers codes 5, 6 and anything above 47. Because byte is signed, wire values 128 to
            // 255 arrive here as negatives and are also rejected.
            default:
                // rtype is unspecified
                throw new IllegalArgumentException("unsupported column type: " + colType);
        }
        return ret;
    }

    /**
     * The key under which the static map stores this constant; the field is package-visible and
     * not final, so reassigning it would leave valueOf returning a constant whose code no longer
     * matches the argument.
     */
    int code;

    /**
     * Invoked once per constant during class initialization, before the static block reads code.
     */
    ArgType(int code)
    {
        this.code = code;
    }

    // Java class used for values of this type
    public Class<?> getJavaClass()
    {
        // Every branch that does not throw assigns ret, so the null start value is never returned.
        Class<?> ret = null;

        switch (this)
        {
            case PclIntervalDTS:
            case PclIntervalDTH:
            case PclIntervalDTM:
            case PclIntervalDay:
            case PclIntervalHTS:
            case PclIntervalHTM:
            case PclInterval:
            // MBR and MBB share the String representation with the interval types, and getSqlType
            // likewise gives them VARCHAR.
            case PclMBR:
            case PclMBB:
            case PclIntervalHour:
            case PclIntervalMTS:
            case PclIntervalMin:
            case PclIntervalMon:
            case PclIntervalSec:
            case PclIntervalYTM:
            case PclIntervalYear:
                ret = String.class;
                break;
            case PclBlob:
                ret = Blob.class;
                break;
            case PclClob:
            // JSON values are handed over as Clob, the same class as PclClob; getSqlName and
            // getSqlType also treat the two alike.
            case PclJson:
                ret = Clob.class;
                break;
            case Pclansitimezone:
                ret = Time.class; // for lack of a sql.Time_With_Timezone
                break;
            case Pclansitimestampzone:
                ret = Timestamp.class; // for lack of a sql.Timestamp_With_Timezone
                break;
            // java.sql.Date here is the SQL date type imported at the top, not java.util.Date.
            case Pcldate:
                ret = Date.class;
                break;
            case Pcldec:
                ret = BigDecimal.class;
                break;
            case PclFloat:
                ret = Double.class;
                break;
            case PclcharFix:
                ret = String.class;
                break;
            case PclcharVar:
                ret = String.class;
                break;
            case PclbyteFix:
                ret = byte[].class;
                break;
            case PclbyteVar:
                ret = byte[].class;
                break;
            case Pclint64:
                ret = Long.class;
                break;
            case Pclint:
                ret = Integer.class;
                break;
            case Pclint16:
                ret = Short.class;
                break;
            case Pclint8:
                ret = Byte.class;
                break;
            case Pclansitimestamp:
                ret = Timestamp.class;
                break;
            case Pclansitime:
                ret = Time.class;
                break;
            case Pcltime:
                ret = Date.class;
                break;
            case PclUdt:
                ret = Struct.class;
                break;
            case PclNumber:
                ret = BigDecimal.class;
                break;
            case PclArray:
                 ret = java.sql.Array.class;
                 break;
            // The Avro dataset is binary and maps to Blob, while the CSV dataset, XML and
            // ST_Geometry are character data and map to Clob.
            case PclDatasetAvro:
                ret = Blob.class;
                break;
            case PclDatasetCSV:
            case PclXML:
            case PclST_Geometry:
                 ret = Clob.class;
                 break;
            case PclPeriod:
                ret = Struct.class;
                break;
            // Reached by PclResultSet, PclAnytype, PclUnknown and PclIndex, the constants without
            // a Java class here.
            default:
                throw new IllegalArgumentException("unsupported type: " + this);
        }

        return ret;
    }

    /**
     * Several constants share a name: Pclansitime, Pcltime and Pclansitimezone all give "TIME",
     * both timestamp kinds give "TIMESTAMP", PclClob and PclJson give "CLOB", and both datasets
     * give "DATASET". The result therefore does not identify a single constant.
     */
    public String getSqlName()
    {
        String ret = null;

        switch (this)
        {
            case PclIntervalDTS:
                ret = "INTERVALDTS";
                break;
            case PclIntervalDay:
                ret = "INTERVALDAY";
                break;
            case PclIntervalHour:
                ret = "INTERVALHOUR";
                break;
            case PclIntervalMin:
                ret = "INTERVALMIN";
                break;
            case PclIntervalMon:
                ret = "INTERVALMON";
                break;
            case PclIntervalSec:
                ret = "INTERVALSEC";
                break;
            case PclIntervalYear:
                ret = "INTERVALYEAR";
                break;
            case PclIntervalDTH:
                ret = "INTERVALDTH";
                break;
            case PclIntervalDTM:
                ret = "INTERVALDTM";
                break;
            case PclInterval:
                ret = "INTERVAL";
                break;
            case PclIntervalHTS:
                ret = "INTERVALHTS";
                break;
            case PclIntervalHTM:
                ret = "INTERVALHTM";
                break;
            case PclIntervalMTS:
                ret = "INTERVALMTS";
                break;
            case PclIntervalYTM:
                ret = "INTERVALYTM";
                break;
            case Pclint:
                ret = "INTEGER";
                break;
            case Pclint16:
                ret = "SMALLINT";
                break;
            case Pclint8:
                ret = "BYTEINT";
                break;
            case Pclint64:
                ret = "BIGINT";
                break;
            case PclbyteFix:
                ret = "BYTE";
                break;
            case PclbyteVar:
                ret = "VARBYTE";
                break;
            // The 8-byte float is named "DOUBLE", matching Types.DOUBLE in getSqlType and Double
            // in getJavaClass.
            case PclFloat:
                ret = "DOUBLE";
                break;
            case PclArray:
                ret = "ARRAY";
                break;
            case PclUdt:
                ret = "UDT";
                break;
            case PclcharFix:
                ret = "CHAR";
                break;
            case PclcharVar:
                ret = "VARCHAR";
                break;
            case Pcldate:
                ret = "DATE";
                break;
            case Pcldec:
                ret = "DECIMAL";
                break;
            case Pclansitimestamp:
                ret = "TIMESTAMP";
                break;
            case Pclansitime:
                ret = "TIME";
                break;
            case Pcltime:
                ret = "TIME";
                break;
            case Pclansitimezone:
                ret = "TIME";
                break;
            case Pclansitimestampzone:
                ret = "TIMESTAMP";
                break;
            case PclBlob:
                ret = "BLOB";
                break;
            case PclClob:
            case PclJson:
                ret = "CLOB";
                break;
            case PclDatasetAvro:
            case PclDatasetCSV:
                ret = "DATASET";
                break;
            case PclNumber:
                ret = "NUMBER";
                break;
            case PclPeriod:
                ret = "PERIOD";
                break;
            case PclST_Geometry:
                ret = "ST_GEOMETRY";
                break;
            case PclXML:
                ret = "XML";
                break;
            case PclMBR:
                ret = "MBR";
                break;
            case PclMBB:
                ret = "MBB";
                break;
            // Reached by PclResultSet, PclAnytype, PclUnknown and PclIndex.
            default:
                throw new IllegalArgumentException("unknown type: " + this);
        }

        return ret;
    }

    /**
     * Returns value as {@link java.sql.Types}
     *
     * @return the java.sql.Types constant for this type
     */
    public int getSqlType()
    {
        // Unlike getJavaClass and getSqlName, this switch also handles PclIndex, so it throws only
        // for PclResultSet, PclAnytype and PclUnknown.
        int ret;
        switch (this)
        {
            case PclIntervalDTS:
            case PclIntervalDTH:
            case PclIntervalDTM:
            case PclIntervalDay:
            case PclIntervalHTS:
            case PclIntervalHTM:
            case PclIntervalHour:
            case PclIntervalMTS:
            case PclIntervalMin:
            case PclIntervalMon:
            case PclIntervalSec:
            case PclIntervalYTM:
            case PclIntervalYear:
            case PclInterval:
                ret = Types.VARCHAR;
                break;
            case PclBlob:
                ret = Types.BLOB;
                break;
            case PclClob:
            case PclJson:
                ret = Types.CLOB;
                break;
            // Datasets follow their storage: Avro as BLOB and CSV as CLOB, the same split as in
            // getJavaClass.
            case PclDatasetAvro:
                ret = Types.BLOB;
                break;
            case PclDatasetCSV:
                ret = Types.CLOB;
                break;
            case PclST_Geometry:
            case PclXML:
                ret = Types.CLOB;
                break;
            case PclArray:
                 ret = Types.VARCHAR;
                 break;
            case Pclansitimezone:
                ret = Types.TIME;
                break;
            case Pclansitimestampzone:
                ret = Types.TIMESTAMP;
                break;
            case Pcldate:
                ret = Types.DATE;
                break;
            case Pcldec:
                ret = Types.DECIMAL;
                break;
            case PclFloat:
                ret = Types.DOUBLE;
                break;
            case PclcharFix:
                ret = Types.CHAR;
                break;
            case PclcharVar:
                ret = Types.VARCHAR;
                break;
            case PclbyteFix:
                ret = Types.BINARY;
                break;
            case PclbyteVar:
                ret = -3; // Types.VARBINARY
                break;
            case Pclint64:
                ret = Types.BIGINT;
                break;
            case Pclint:
                ret = Types.INTEGER;
                break;
            case Pclint16:
                ret = Types.SMALLINT;
                break;
            case Pclint8:
                // The literal equals Types.TINYINT, the JDBC counterpart of the 8-bit BYTEINT.
                ret = -6; // Types.TINYINT
                break;
            case Pclansitimestamp:
                ret = Types.TIMESTAMP;
                break;
            case Pclansitime:
                ret = Types.TIME;
                break;
            case PclUdt:
            // User-defined types and periods both report STRUCT, consistent with the Struct class
            // from getJavaClass.
            case PclPeriod:
                ret = Types.STRUCT;
                break;
            case PclNumber:
                ret = Types.DECIMAL;
                break;
            case PclIndex:
                ret = Types.OTHER;
                break;
            case Pcltime:
                ret = Types.TIME;
                break;
            case PclMBR:
            case PclMBB:
                ret = Types.VARCHAR;
                break;
            default:
                throw new IllegalArgumentException("unsupported type: " + this);
        }

        return ret;
    }

    /**
     * Return a Teradata type that best represents for this JDBC type
     *
     * @param jdbcType JDBC type ID
     * @param jdbcTypePrecision precision of the JDBC type
     * @return Teradata column type code
     */
    public static int getTeradataType(int jdbcType, int jdbcTypePrecision)
    {
        // The result is a column-type code in get(byte)'s numbering, so a round trip recovers a
        // matching constant. For example, Types.INTEGER (4) returns 9, and get((byte) 9) gives
        // Pclint; Types.DOUBLE (8) returns 10, which get decodes to PclFloat.
        switch (jdbcType)
        {
            case -6: // sql.Types.TINYINT
                return 7;
            case -5: // sql.Types.BIGINT
                return 36;
            case -3: // sql.Types.VARBINARY
                return 4;
            case -2: // sql.Types.BINARY
                return 3;
            case 1: // sql.Types.CHAR
                return 1;
            case 3: // sql.Types.DECIMAL
                // Precision bands share their edges (2, 4, 18); the first matching test wins, so
                // precision 2 gives 11, 4 gives 12, 10 gives 14 and 18 gives 14, while 19 to 38
                // gives 37. Precision 0, a negative value or anything above 38 matches no band and
                // falls through the break to the DATE return below.
                if (1 <= jdbcTypePrecision && jdbcTypePrecision <= 2)
                {
                    return 11;
                }
                else if (2 <= jdbcTypePrecision && jdbcTypePrecision <= 4)
                {
                    return 12;
                }
                else if (4 <= jdbcTypePrecision && jdbcTypePrecision <= 9)
                {
                    return 13;
                }
                else if (10 <= jdbcTypePrecision && jdbcTypePrecision <= 18)
                {
                    return 14;
                }
                else if (18 <= jdbcTypePrecision && jdbcTypePrecision <= 38)
                {
                    return 37;
                }
                break;
            case 4: // sql.Types.INTEGER
                return 9;
            case 5: // sql.Types.SMALLINT
                return 8;
            case 8: // sql.Types.DOUBLE
                return 10;
            case 12: // sql.Types.VARCHAR
                return 2;
            case 91: // sql.Types.DATE
                // DATE has no return of its own; the break leads to the shared return of 15, which
                // get(byte) decodes as Pcldate.
                break;
            case 92: // TIME
                return 16;
            case 93: // TIMESTAMP
                return 17;
            case 2002: // sql.Types.STRUCT
                // Code 35 decodes to PclUdt, whose getSqlType is STRUCT, so STRUCT survives a
                // round trip.
                return 35;
            case 2004: // sql.Types.BLOB
                // get(byte) decodes column codes 33 and 34 as BLOB and CLOB.
                return 33;
            case 2005: // sql.Types.CLOB
                return 34;
            default:
                // JDBC types absent from this switch, such as FLOAT, NUMERIC or BOOLEAN, are
                // rejected rather than mapped to a nearby column code.
                throw new IllegalArgumentException("unsupported type: " + jdbcType);
        }

        // DATE, also reached for DECIMAL precisions outside the ranges above
        return 15;
    }

    // Returns true if this item is a UDT type
    public boolean isUDTType()
    {
        // Returns true for exactly ten constants, the user-defined, period, XML, geometry, JSON,
        // array, dataset and bounding-box types, and false for all others, including PclUnknown
        // and PclIndex; it never throws.
        switch (this)
        {
            case PclUdt:
            case PclPeriod:
            case PclXML:
            case PclST_Geometry:
            case PclJson:
            case PclArray:
            case PclDatasetAvro:
            case PclDatasetCSV:
            case PclMBR:
            case PclMBB:
                return true;
            default:
                return false;
        }
    }
}
