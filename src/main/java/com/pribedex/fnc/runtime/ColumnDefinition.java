package com.pribedex.fnc.runtime;

import com.pribedex.fnc.TeradataSqlException;
import com.pribedex.fnc.TeradataType;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Contains information about table columns */
public class ColumnDefinition implements Serializable {
    /**
     * One entry in a table spec field list; toByte and fromBytes share one fixed binary layout.
     */
    private static final long serialVersionUID = 1L;
    /** Name of the column */
    private String name;
    /** Type of the column */
    private TeradataType type;
    /** Precision of column; valid for DECIMAL data */
    private int precision;
    /** Scale of column; valid for DECIMAL data */
    private int scale;
    /** Display length of the column */
    private int length;

    /**
     * -1 means no character set; it is written as 0, and 0 is read back as -1.
     */
    private int charset = -1; /* character set of column; e.g. Latin, Unicode */
    private boolean isWTZ = false; /* flag for time stamp with time zone */
    private byte direction;
    private byte nullspec;
    /** UDT Name when data type is UDT. Null otherwise */
    private String udttype;
    /** Period Type */
	private int pdttype;
    private byte jsonFormat;

    public ColumnDefinition(String name, int dataType) {
        this.setName(name);
        this.setType(TeradataType.get(dataType));
    }

    public ColumnDefinition(String name, int dataType, byte direction, byte nullSpec) {
        this.setName(name);
        this.setType(TeradataType.get(dataType));
        this.setDirection(direction);
        this.setNullSpec(nullSpec);
    }

    public ColumnDefinition(String name, int dataType, int maxCharLength, int charSet) {
        this.setName(name);
        this.setType(TeradataType.get(dataType));
        this.setDisplayLength(maxCharLength);
        this.setCharset(charSet);
    }

    /** Constructs column definition with pre-defined type info instance */
    public ColumnDefinition(String name, TeradataType type) {
        this.setName(name);
        this.setType(type);
    }

    public ColumnDefinition(String name, TeradataType type, int maxCharLength, int charSet) {
        this.setName(name);
        this.setType(type);
        this.setDisplayLength(maxCharLength);
        this.setCharset(charSet);
    }

    public void setName(String name) {
        this.name = name;
    }

    /** Returns the column name */
    public String getName() {
        return name;
    }

    public void setType(TeradataType type) {
        this.type = type;
    }

    /** Returns the column type */
    public TeradataType getType() {
        return type;
    }

    private void setDirection(byte direction) {
        this.direction = direction;
    };

    /** Returns the direction of the column */
    public byte getDirection() {
        return direction;
    }

    private void setNullSpec(byte nullspec) {
        this.nullspec = nullspec;
    };

    /** Returns the null specification of the column */
    public byte getNullSpec() {
        return nullspec;
    }

    /** Set the character set of the column */
    public void setCharset(int charset) {
        this.charset = charset;
    }

    /** Returns the character set of the column */
    public int getCharset() {
        return charset;
    }

    /** Set the decimal precision of the column */
    public void setPrecision(int prec) {
        this.precision = prec;
    }

    /** Returns the decimal precision of the column */
    public int getPrecision() {
        return precision;
    }

    /** Set the decimal scale of the column */
    public void setScale(int scale) {
        this.scale = scale;
    }

    /** Returns the decimal scale of the column */
    public int getScale() {
        return scale;
    }
 
    /** Set the Display length of the column */
    public void setDisplayLength(int len) {
        this.length = len;
    }

    /** Returns the Display length of the column */
    public int getDisplayLength() {
        return length;
    }

    /** Set the TimeZone of the column */
    public void setTimeZone(boolean wtz) {
        isWTZ = wtz;
    }

    /** Returns true when the given column is time stamp with time zone type */
    public boolean isTimeZone() {
        return isWTZ;
    }

    /** Set the udt name of the column */
    public void setUdtName(String name) {
        this.udttype = name;
    }

    /** Returns the udt name of the column */
    public String getUdtName() {
        return udttype;
    }

    /** Set period type of the column */
    public void setPeriodType(int value) {
        this.pdttype = value;
    }

    /** Returns the period type */
    public int getPeriodType() {
        return pdttype;
    }

    public void setJsonFormat(byte format) {
        this.jsonFormat = format;
    }

    public byte getJsonFormat() {
        return jsonFormat;
    }

    /**
     * Convert from Java DataType to Fnc_TableSpecFieldList Format
     * 
     * @param buf The buffer to fill into.
     * @param offset Offset in buf to start filling into.
     * @throws TeradataSqlException 
     * */
    protected void toByte(ByteBuffer buf, int offset) throws TeradataSqlException {
        // Layout: type 4, name 513, UDT name 513, direction 1, JSON format 1, charset 4, period
        // type 4, display length 4, two skipped 4-byte fields, then 8 type-specific bytes.
        int index = offset;
        int intval = type.getValue();
        byte[] bytesName = null, bytesUDTType = null;
        buf.position(index);
        buf.putInt(intval);

        index = index + 4;

        try {
            bytesName = name.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e1) {
            throw new TeradataSqlException("39001", e1.getMessage());
        }
        // The name is not length-checked; bytes past 513 would run into the UDT name slot, and
        // unused bytes keep whatever the buffer already held.
        buf.put(bytesName);

        index = index + 513;
        buf.position(index);

        if (null != udttype) {
            try {
                bytesUDTType = udttype.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e1) {
                throw new TeradataSqlException("39001", e1.getMessage());
            }

            buf.put(bytesUDTType);
        }

        index = index + 513;
        // The direction byte is skipped, not written, even though a direction may be set.
        index = index + 1; /* adding for Direction */
        buf.position(index);

        buf.put(jsonFormat);

        index = index + 1;
        buf.position(index);

        if (charset != (-1)) {
            buf.putInt(charset);
        } else {
            buf.putInt(0);
        }

        index = index + 4;
        buf.position(index);

        buf.putInt(pdttype);

        index = index + 4;
        buf.position(index);

        /* Display length */
        buf.putInt(length);

        index = index + 4; // WriteAsLOB
        index = index + 4; // Reserved
        buf.position(index);

        byte[] b = null;
        ByteBuffer b1 = null;
        switch (type) {
            case NUMBER_DT:
            case DECIMAL1_DT:
            case DECIMAL2_DT:
            case DECIMAL4_DT:
            case DECIMAL8_DT:
            case DECIMAL16_DT:
                // Decimal precision and scale are written little-endian into this 8-byte slot
                // whatever the order of buf.
                b = new byte[8];
                b1 = ByteBuffer.wrap(b);
                b1.order(ByteOrder.LITTLE_ENDIAN);

                b1.putInt(precision);
                b1.putInt(scale);
                buf.put(b);
                break;
            case TIME_WTZ_DT:
            case TIMESTAMP_WTZ_DT:
            case TIME_DT:
            case TIMESTAMP_DT:
                b = new byte[8];
                b1 = ByteBuffer.wrap(b);
                b1.order(ByteOrder.LITTLE_ENDIAN);

                // Time types store precision as a little-endian 64-bit value.
                b1.putLong(precision);
                buf.put(b);
                break;
            case PERIOD_DT:
                // Only period types 2 to 5 carry a precision; others leave the 8-byte slot
                // unwritten.
                if ((pdttype == 2) || (pdttype == 3) || (pdttype == 4) || (pdttype == 5)) {
                    b = new byte[8];
                    b1 = ByteBuffer.wrap(b);
                    b1.order(ByteOrder.LITTLE_ENDIAN);

                    b1.putLong(precision);
                    buf.put(b);
                }

                break;
            case INTERVAL_YEAR_DT:
            case INTERVAL_MONTH_DT:
            case INTERVAL_DAY_DT:
            case INTERVAL_HOUR_DT:
            case INTERVAL_MINUTE_DT:
            case INTERVAL_SECOND_DT:
            case INTERVAL_YTM_DT:
            case INTERVAL_DTH_DT:
            case INTERVAL_DTM_DT:
            case INTERVAL_DTS_DT:
            case INTERVAL_HTM_DT:
            case INTERVAL_HTS_DT:
            case INTERVAL_MTS_DT:
                b = new byte[8];
                b1 = ByteBuffer.wrap(b);
                b1.order(ByteOrder.LITTLE_ENDIAN);
                b1.putInt(precision);
                b1.putInt(scale);
                buf.put(b);
                break;
            default:
                // Other types store the display length again as a long in buf's own byte order.
                buf.putLong(length);
        }

    }

    /**
     * Convert from Teradata Net-worker format to Java Data type
     * 
     * @param buf The buffer to fill into.
     * @param offset Offset in buf to start filling into.
     * */
    protected void fromBytes(ByteBuffer buf, int offset) {
        int index = offset;
        int intvalue = 0;
        buf.position(index);

        // Teradata type first
        intvalue = buf.getInt();
        type = TeradataType.get(intvalue);

        index = index + 4;

        // Name
        index = index + 513;

        // UDT Type
        index = index + 513;

        // Skips the direction and JSON format bytes; this method does not read them.
        index = index + 2;
        buf.position(index);
        charset = buf.getInt();
        // A stored 0 charset is taken as "no charset" (-1) to match toByte.
        if (charset == 0) {
            charset = -1;
        }

        index = index + 4;
        buf.position(index);

        // period type
        pdttype = buf.getInt();

        index = index + 4;
        buf.position(index);

        /* Display length */
        intvalue = buf.getInt();
        length = intvalue;

        index = index + 4; // WriteAsLOB
        index = index + 4; // Reserved
        buf.position(index);

        switch (type) {
            case NUMBER_DT:
            case DECIMAL1_DT:
            case DECIMAL2_DT:
            case DECIMAL4_DT:
            case DECIMAL8_DT:
            case DECIMAL16_DT:
                // Reads use buf's own order, while toByte wrote these 8 bytes little-endian; both
                // must agree for a round trip.
                intvalue = buf.getInt();
                scale = buf.getInt();
                precision = intvalue;
                break;
            case TIME_DT:
            case TIMESTAMP_DT:
            case TIME_WTZ_DT:
            case TIMESTAMP_WTZ_DT:
                precision = (int) buf.getLong();
                break;
            case INTERVAL_YEAR_DT:
            case INTERVAL_MONTH_DT:
            case INTERVAL_DAY_DT:
            case INTERVAL_HOUR_DT:
            case INTERVAL_MINUTE_DT:
            case INTERVAL_SECOND_DT:
            case INTERVAL_YTM_DT:
            case INTERVAL_DTH_DT:
            case INTERVAL_DTM_DT:
            case INTERVAL_DTS_DT:
            case INTERVAL_HTM_DT:
            case INTERVAL_HTS_DT:
            case INTERVAL_MTS_DT:
                intvalue = buf.getInt();
                scale = buf.getInt();
                precision = intvalue;
                break;
            case PERIOD_DT:
                if ((pdttype == 2) || (pdttype == 3) || (pdttype == 4) || (pdttype == 5)) {
                    precision = (int) buf.getLong();
                    break;
                }
                length = (int) buf.getLong();
                break;
            default:
                // For other types the 8-byte slot overrides the display length read earlier.
                length = (int) buf.getLong();
        }

    }

    /**
     * Re-Set Display Length
     * @param buf
     * @param offset
     */
    protected void resetDisplayLen(ByteBuffer buf, int offset) {
        // 4+513+513+2+4+4 = 1040 bytes past offset is where the display length sits.
        int index = offset + 4 + 513
            + 513 + 2
            + 4 + 4; // charset, period type
        buf.position(index);     
        
       /* Display length */
       length = buf.getInt();
       
           index = index + 4 + 4; // WriteAsLOB //Reserved
           buf.position(index);
           
        // Only types without precision or scale data take the 8-byte slot as the length.
        switch (type) {
        case NUMBER_DT:
        case DECIMAL1_DT:
        case DECIMAL2_DT:
        case DECIMAL4_DT:
        case DECIMAL8_DT:
        case DECIMAL16_DT:
        case TIME_DT:
        case TIMESTAMP_DT:
        case TIME_WTZ_DT:
        case TIMESTAMP_WTZ_DT:
        case INTERVAL_YEAR_DT:
        case INTERVAL_MONTH_DT:
        case INTERVAL_DAY_DT:
        case INTERVAL_HOUR_DT:
        case INTERVAL_MINUTE_DT:
        case INTERVAL_SECOND_DT:
        case INTERVAL_YTM_DT:
        case INTERVAL_DTH_DT:
        case INTERVAL_DTM_DT:
        case INTERVAL_DTS_DT:
        case INTERVAL_HTM_DT:
        case INTERVAL_HTS_DT:
        case INTERVAL_MTS_DT:
            break;
        case PERIOD_DT:
            if ((pdttype == 2) || (pdttype == 3) || (pdttype == 4) || (pdttype == 5)) {
                break;
            }
            length = (int) buf.getLong();
            break;
        default:
            length = (int) buf.getLong();
        }
        
    }

}
