package com.pribedex.fnc.runtime;

import com.pribedex.fnc.ArgType;
import com.pribedex.fnc.TeradataType;
import com.pribedex.fnc.UDFArg_t;
import com.pribedex.fnc.data.DataType;
import com.pribedex.fnc.data.TypeFactory;
import com.pribedex.fnc.value.Value;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 *  This class represents input information for the UDF.
 *  InputInfo provides access to metadata information like arguments types, number of args, and data.
 */
public class InputInfo {

    private Map<String, Object> FunctionInfoData;
    private Map<String, Object> CustomData;
    private int incount;
    private int outcount;
    private boolean isZeroInputTblOp;
    protected StreamFormat outputFormat;
    public SingleInputStreamMeta[] streamsMeta;
    protected Meta outColDef;
    
    protected UDTBaseInfo outudtbaseinfo[];
    protected int outnumcols;
    protected DataType[] outdatatypes;

    protected InputInfo() {
    }

    /**
     * Keys are upper-cased on put, get, containsKey and remove, so lookups ignore case; putAll,
     * keySet and entrySet bypass this and see keys as stored.
     */
    protected class MyMap<T, O> implements Map {

        Map<Object, Object> map = new HashMap<Object, Object>();

        
        public Object put(java.lang.Object key, java.lang.Object value) {
            return map.put(((String) key).toUpperCase(), value);
        }

        
        public Object get(java.lang.Object key) {
            return map.get(((String) key).toUpperCase());
        }

        
        public Set<Object> keySet() {
            return map.keySet();
        }

        
        public int size() {
            return map.size();
        }

        
        public boolean isEmpty() {
            return map.isEmpty();
        }

        
        public boolean containsKey(java.lang.Object key) {
            return map.containsKey(((String) key).toUpperCase());
        }

        
        public boolean containsValue(java.lang.Object value) {
            return map.containsValue(value);
        }

        
        public Object remove(java.lang.Object key) {
            return map.remove(((String) key).toUpperCase());
        }

        
        public void putAll(java.util.Map map) {
            this.map.putAll(map);
        }

        
        public void clear() {
            map.clear();
        }

        
        public Collection<Object> values() {
            return map.values();
        }

        
        public Set<Map.Entry<Object, Object>> entrySet() {
            return map.entrySet();
        }

        
        public boolean equals(java.lang.Object o) {
            return map.equals(o);
        }
    }


    /**
     * Direction of Stream
     */
    public static enum StreamDir {

        StreamIn(0),
        StreamOut(1);
        private final int value;

        StreamDir(int val) {
            value = val;
        }

        public int getStreamFormat() {
            return value;
        }
    }

    /**
     * These constants values define Offsets into Input Buffer
     */
    protected class Offset {

        /**
         * All length and count fields in the custom block are 4-byte little-endian ints; a type
         * struct is a fixed 1056 bytes, and the charset, precision and total-digit fields sit at
         * fixed offsets inside it.
         */
        public static final int NUM_TRIPLETS_SIZE = 4;
        public static final int CUSTOM_STRING_SIZE = 4;
        public static final int NAME_LEN_SIZE = 4;
        public static final int VALUE_LEN_SIZE = 4;
        public static final int NUM_VALUES_SIZE = 4;
        public static final int TYPE_LEN_SIZE = 4;
        public static final int TYPE_STRUCT_SIZE = 1056;
        public static final int TYPE_STRUCT_CHARSET = 1032;
        public static final int TYPE_STRUCT_TOTALDIGIT = 1052;
        public static final int TYPE_STRUCT_PRECISION = 1048;
        public static final int DATA_LEN_SIZE = 2;
    }

    /**
     * Returns map of Custom key-Value pairs.<br>
     * Map&lt;String , Object> - where key is Custom Information attribute name and Object is its value. <br>
     * <p>
     * When object value attribute is more than 1 then value is an instance of {@link List} <br>
     * When object value attribute is 1 then value is an instance of its associated datatype, For Example
     * For object value attribute of type Integer then value is an instance of {@link TInteger} <br>
     *
     * @return Map Map&gt;String , Object>
     */
    public Map<String, Object> getCustom() {
        // Created lazily so callers get an empty map rather than null when no custom block was
        // ever set.
        if (CustomData == null) {
            CustomData = new HashMap<String, Object>();
        }
        return CustomData;
    }

    /** 
     * Processes the Custom data string received from Teradata engine
     *
     * @param byteCustom Custom byte array received from Teradata engine
     */
    protected void setCustom(byte[] byteCustom) throws IOException {
        int numCustomTriplets;
        int customStringSize;
        int namePrevLen;
        int valPrevLen;
        int dataLength;
        int numValues;

        String objAttributeName;
        ArgType argtype;
        int typePrecision;
        int typeTotalDigits;

        //current offset of byteCustom being processed. This is required to move offset
        //to next triplet
        int currOff = 0;

        valPrevLen = 0;

        // Replaces any earlier custom data; the case-insensitive map lets callers look attributes
        // up in any case.
        CustomData = new MyMap<String, Object>();

        ByteBuffer buffCustom = ByteBuffer.wrap(byteCustom);
        buffCustom.order(ByteOrder.LITTLE_ENDIAN);

        numCustomTriplets = buffCustom.getInt(currOff);

        currOff += Offset.NUM_TRIPLETS_SIZE;
        customStringSize = buffCustom.getInt(currOff);
        currOff += Offset.CUSTOM_STRING_SIZE;
        // The header's declared size plus the two 4-byte header ints must equal the array length
        // exactly, e.g. size 100 needs a 108-byte array; anything else is rejected before any
        // triplet is read.
        if (customStringSize + Offset.CUSTOM_STRING_SIZE + Offset.NUM_TRIPLETS_SIZE != byteCustom.length) {
            //Invalid Format
            throw new IllegalArgumentException("Bad custom block");
        }

        //Loop through each triplet and process it.
        for (int i = 0; i < numCustomTriplets; i++) {
            // Each triplet starts with name length, value count, the name bytes, then per value a
            // length, type length and data, followed by one shared type struct.
            namePrevLen = buffCustom.getInt(currOff);

            currOff += Offset.NAME_LEN_SIZE;

            //Get number of Values
            numValues = buffCustom.getInt(currOff);

            currOff += Offset.NUM_VALUES_SIZE;

            // The name is decoded with the platform default charset.
            objAttributeName = new String(byteCustom, currOff, namePrevLen);

            currOff += namePrevLen;
            // This value length is read in place without advancing, so both branches below start
            // from the first value's length field.
            valPrevLen = buffCustom.getInt(currOff);

            /* If attribute has multiple values. For example some_object 1 2 3.
             * In this case put object in List and make it value for map key "some_object"
             */
            if (numValues > 1) {
                int valCurrLen;
                //number of attribute values
                int numAttributeValues = 0;
                int tempOffset = 0;
                List objValues = new ArrayList();

                // Skip over all values to reach the type descriptor that follows them
                valCurrLen = valPrevLen;
                // Value lengths here are stored negated, so subtracting them advances; with values
                // of -4 and -8 the offset reaches 4+8+8+8 = 28, the start of the type struct after
                // the last value.
                while (numAttributeValues < numValues) {
                    numAttributeValues++;
                    /*Positive Number represents array length, where as negative number represents
                     total number of bytes
                     Where each data represents:
                     length of data
                     actual data block
                     Length of Type Descriptor
                     Type Struct Block
                     */
                    tempOffset += -1 * valCurrLen + Offset.VALUE_LEN_SIZE + Offset.TYPE_LEN_SIZE;
                    valCurrLen = buffCustom.getInt(currOff + tempOffset);
                }

                typeTotalDigits = 0;
                // The type code is the first byte of the type struct, after its 4-byte value and
                // type length fields.
                byte argTypeCode = buffCustom.get(currOff + tempOffset + Offset.VALUE_LEN_SIZE + Offset.TYPE_LEN_SIZE);
                argtype = ArgType.get(argTypeCode);
                
                //Check the ArgType. Depending on Argtype find precision
                if (argtype == ArgType.PclcharVar || argtype == ArgType.PclcharFix || argtype == ArgType.PclClob || argtype == ArgType.PclJson) {
                    // For character types the precision slot holds the int just after the charset
                    // field.
                    typePrecision = buffCustom.getInt(currOff + tempOffset + Offset.VALUE_LEN_SIZE + Offset.TYPE_STRUCT_CHARSET + 4);
                } else if (argtype == ArgType.Pcldec || argtype == ArgType.PclNumber) {
                    typeTotalDigits = buffCustom.getInt(currOff + Offset.DATA_LEN_SIZE + tempOffset + Offset.DATA_LEN_SIZE + Offset.TYPE_STRUCT_TOTALDIGIT + 4);
                    typePrecision = buffCustom.getInt(currOff + tempOffset + Offset.VALUE_LEN_SIZE + Offset.TYPE_STRUCT_PRECISION + 4);
                } else if (argtype == ArgType.Pclansitime || argtype == ArgType.Pclansitimestamp || argtype == ArgType.Pclansitimestampzone || argtype == ArgType.Pclansitimezone) {
                    typePrecision = buffCustom.getInt(currOff + Offset.DATA_LEN_SIZE + tempOffset + Offset.DATA_LEN_SIZE + Offset.TYPE_STRUCT_PRECISION + 4);
                } else if (argtype == ArgType.PclIntervalSec || argtype == ArgType.PclIntervalDay || argtype == ArgType.PclIntervalDTS || argtype == ArgType.PclIntervalDTM ||
                           argtype == ArgType.PclIntervalDTH || argtype == ArgType.PclIntervalDTM || argtype == ArgType.PclIntervalDTS || argtype == ArgType.PclIntervalMin ||
                           argtype == ArgType.PclIntervalHour || argtype == ArgType.PclIntervalHTM || argtype == ArgType.PclIntervalHTS || argtype == ArgType.PclIntervalMin || 
                           argtype == ArgType.PclIntervalSec || argtype == ArgType.PclIntervalMTS || argtype == ArgType.PclIntervalYear || argtype == ArgType.PclIntervalMon || 
                           argtype == ArgType.PclIntervalYTM || argtype == ArgType.PclInterval) {
                    typeTotalDigits = buffCustom.getInt(currOff + Offset.DATA_LEN_SIZE + tempOffset + Offset.DATA_LEN_SIZE + Offset.TYPE_STRUCT_TOTALDIGIT + 4);
                    typePrecision = buffCustom.getInt(currOff + Offset.DATA_LEN_SIZE + tempOffset + Offset.DATA_LEN_SIZE + Offset.TYPE_STRUCT_PRECISION + 4);

                } else {
                    typePrecision = 0;
                }

                // The loop restarts from the first value, so currOff walks the same layout the
                // scan above measured.
                for (int j = 0; j < numAttributeValues; j++) {
                    
                    // Negating the stored length gives the byte count, which must be non-negative
                    // or the array allocation throws.
                    dataLength = buffCustom.getInt(currOff) * -1;
                    currOff += Offset.VALUE_LEN_SIZE + Offset.TYPE_LEN_SIZE;

                    byte[] objAttribute;
                    if (argtype == ArgType.PclcharFix || argtype == ArgType.PclcharVar || argtype == ArgType.PclClob || argtype == ArgType.PclBlob) {
                        /* Character and LOB values are read with a
                         * 2-byte length prefix in front of the data.
                         */
                        objAttribute = new byte[dataLength + 2];

                        //Write the data length as the prefix
                        ByteBuffer dataLenBuf = ByteBuffer.wrap(objAttribute);
                        dataLenBuf.order(ByteOrder.LITTLE_ENDIAN);
                        dataLenBuf.putShort((short) dataLength);

                        buffCustom.position(currOff);
                        buffCustom.get(objAttribute, 2 , dataLength);
                    } else {
                        objAttribute = new byte[dataLength];
                        buffCustom.position(currOff);
                        buffCustom.get(objAttribute, 0 , dataLength);

                    }

                    currOff += dataLength;

                    Value obj = TypeFactory.createValue(new UDFArg_t(argtype, dataLength, typePrecision, typeTotalDigits), false);
                    obj.setTDType(TeradataType.get(argTypeCode));
                    ByteBuffer buff = ByteBuffer.wrap(objAttribute);
                    buff.order(ByteOrder.LITTLE_ENDIAN);
                    obj.read(buff);
                    objValues.add(obj);
                }

                // Skips the shared type struct so currOff lands on the next triplet's name length.
                currOff += Offset.VALUE_LEN_SIZE + Offset.TYPE_LEN_SIZE + Offset.TYPE_STRUCT_SIZE;
                CustomData.put(objAttributeName, objValues);
            } /* A single value is put into the map directly
             */ else {
                int objAttributeLen = 0;
                int objChSet = 0;
                int objTotalDigits = 0;
                byte[] objValueByte;

                //The type code follows the value length, the data block and the type length
                int tempValueOffset = Offset.VALUE_LEN_SIZE + Offset.TYPE_LEN_SIZE + valPrevLen + Offset.VALUE_LEN_SIZE + Offset.TYPE_LEN_SIZE;
                byte argTypeCode = buffCustom.get(currOff + tempValueOffset);
                argtype = ArgType.get(argTypeCode);

                if (argtype == ArgType.PclcharFix || argtype == ArgType.PclcharVar || argtype == ArgType.PclClob || argtype == ArgType.PclBlob) {
                    objAttributeLen = valPrevLen;
                    objValueByte = new byte[objAttributeLen + 2];

                    buffCustom.position(currOff);
                    //The length prefix is taken from the first two bytes of the length field
                    buffCustom.get(objValueByte, 0, 2);

                    currOff += Offset.VALUE_LEN_SIZE + Offset.TYPE_LEN_SIZE;
                    buffCustom.position(currOff);
                    buffCustom.get(objValueByte, 2, valPrevLen);

                    currOff += valPrevLen + Offset.VALUE_LEN_SIZE + Offset.TYPE_LEN_SIZE;
                    objChSet = buffCustom.getInt(currOff + Offset.TYPE_STRUCT_CHARSET);
                    //Goto Next Triplet
                    currOff += Offset.TYPE_STRUCT_SIZE;
                } else {
                    objAttributeLen = valPrevLen;
                    objValueByte = new byte[objAttributeLen];

                    currOff += Offset.VALUE_LEN_SIZE + Offset.TYPE_LEN_SIZE;
                    buffCustom.position(currOff);
                    buffCustom.get(objValueByte, 0, objAttributeLen);

                    currOff += objAttributeLen + Offset.VALUE_LEN_SIZE + Offset.TYPE_LEN_SIZE;
                    objTotalDigits = buffCustom.getInt(currOff + Offset.TYPE_STRUCT_TOTALDIGIT);
                    // For non-character types the precision field is passed where character types
                    // pass the charset.
                    objChSet = buffCustom.getInt(currOff + Offset.TYPE_STRUCT_PRECISION);
                    currOff += Offset.TYPE_STRUCT_SIZE;
                }

                Value obj = TypeFactory.createValue(new UDFArg_t(argtype, objAttributeLen, objChSet, objTotalDigits), false);
                obj.setTDType(TeradataType.get(argTypeCode));
                ByteBuffer buff = ByteBuffer.wrap(objValueByte);
                buff.order(ByteOrder.LITTLE_ENDIAN);
                obj.read(buff);
                
                CustomData.put(objAttributeName, obj);
            }
        }
    }

    /**
     * Returns Map of FunctionInfo key-Value pairs.<br>
     * Map&lt;String , Object>- where key is FunctionInfo attribute name and Object is its value. <br><br>
     * <code>
     * Map&lt;String , Object>
     * {
     * name , "UDT_name"
     * executemode , Byte
     * chartype , "01"
     * CreatorCaseSen , Boolean
     * }
     *</code>
     * <br>
     * @return Map&lt;String , Object>
     */
    public Map<String, Object> getFunctionInfo() {
        return FunctionInfoData;
    }

    protected void setFunctionInfo(byte[] byteFunctionVal) {
        FunctionInfoData = new HashMap<String, Object>();

        // Fixed layout: 35-byte name, a mode byte at 36, a 2-byte char type at 37 and a case flag
        // at 39; the array must hold at least 40 bytes.
        FunctionInfoData.put("name", new String(byteFunctionVal, 0, 35));
        FunctionInfoData.put("executemode", new Byte(byteFunctionVal[36]));
        FunctionInfoData.put("chartype", new String(byteFunctionVal, 37, 2));
        // A zero byte means case-sensitive.
        FunctionInfoData.put("CreatorCaseSen", new Boolean((byteFunctionVal[39] == 0) ? true : false));
    }

    /**
     * @return Number of input Streams, or 0 for a zero-input table operator
     */
    public int getIncount() {
        // A zero-input table operator reports no input streams whatever incount holds.
        if (isZeroInputTblOp) {
            return 0;
        }
        return incount;
    }

    protected void setIncount(int incount) {
        this.incount = incount;
    }

    public boolean isZeroInput() {
        if (isZeroInputTblOp) {
            return true;
        }
        return false;
    }

    /**
     * @return Number of Output Streams
     */
    public int getOutcount() {
        return outcount;
    }

    protected void setOutcount(int outcount) {
        this.outcount = outcount;
    }

    protected void setisZeroInputTblOp(short ZeroInputTblOp) {
        // Only the value 1 marks a zero-input operator; any other value clears the flag.
        if (ZeroInputTblOp == 1) {
            isZeroInputTblOp = true;
        } else {
            isZeroInputTblOp = false;
        }
    }

    /**
     * Map&lt;FormatAttribute, Object> - is map where key is Format Attribute and Object is its Value<br>
     * @return Map&lt;FormatAttribute , Object> of output Stream
     */
    public Map<StreamFormat.FormatAttribute, Object> getOutputFormat() {
        // Throws NullPointerException when no output format is set; check isOutputFormatEmpty
        // first.
        return outputFormat.getAttributeMap();
    }

    public boolean isOutputFormatEmpty() {
        return (outputFormat == null) ? true : false;
    }

    /**
     * Returns array of {@link SingleInputStreamMeta} - for all input streams
     *
     * @return array of SingleInputStreamMeta
     */
    public SingleInputStreamMeta[] getStreamsMeta() {
        return streamsMeta;
    }

    /**
     * Meta interface provides access to meta data attributes like names and types
     *
     * @return Meta interface of output stream
     */
    public Meta getOutColMeta() {
        return outColDef;
    }

    /**
     * Returns List of {@link ColumnDefinition} which contains data about Argument Names
     * and their sort orders of all Input streams
     *
     * @param streamindex Index of Input Stream
     * @return List&lt;ColumnDefinition>
     */
    public List<ColumnDefinition> getOrderBy(int streamindex) {
        return streamsMeta[streamindex].getOrderBy();
    }

    /**
     * @param streamindex Index of stream:
     * @param Dir Direction of Stream either StreamIn or StreamOut for Output Streams
     * @return Map of Format Attribute and Object
     */
    public Map<StreamFormat.FormatAttribute, Object> getFormat(int streamindex, StreamDir Dir) {
        // For output, streamindex is ignored and the single output format is returned.
        if (Dir.value == StreamDir.StreamOut.getStreamFormat()) {
            return outputFormat.getAttributeMap();
        }
        return streamsMeta[streamindex].getFormat();
    }

    /**
     * @param streamindex Index of Stream
     * @return {@link ColumnDefinition}
     */
    public List<ColumnDefinition> getHashBy(int streamindex) {
        return streamsMeta[streamindex].getHashBy();
    }

    /**
     * @param streamindex Index of Stream
     * @return whether the stream is a dimension
     */
    public boolean getisDimension(int streamindex) {
        return streamsMeta[streamindex].isDimension;
    }

    /**
     * @param streamindex Index of Stream
     * @return As Name
     */
    public String getAsName(int streamindex) {
        return streamsMeta[streamindex].AsName;
    }

    /**
     * @param streamindex Index of Stream
     * @return Array of {@link UDTBaseInfo} metadata for all the udt arguments in the stream
     */
    public UDTBaseInfo[] getUDTMetadata (int streamindex) {
        return streamsMeta[streamindex].udtbaseinfo;
    }
    
    /**
     * Sets the {@link UDTBaseInfo} metadata of the output columns
     *
     * @param numcols Number of output columns
     * @param md Array of {@link UDTBaseInfo} metadata for the output columns
     */
    public void setOutUDTMetadata (int numcols, UDTBaseInfo[] md) {
        this.outudtbaseinfo = md;
        this.outnumcols = numcols;
        // numcols must not exceed the lengths of md and outColDef.types, and outColDef must
        // already be set.
        for (int i=0; i<numcols; i++)
            outColDef.types[i].setUDTBaseInfo(outudtbaseinfo[i]);
    }    
        
    /**
     * 
     * @return Array of output data types
     */
    public DataType[] getOutputDataTypes() {
        return this.outdatatypes;
    }
}
