/*
 * Decodes and holds the metadata of one stream: hash-by and order-by column lists read from
 * little-endian, length-prefixed byte blocks, a dimension flag, an alias name, the input format,
 * the column definitions and per-column UDT metadata. setColDefMeta must run before
 * setUDTMetadata, because the latter writes into the column types that setColDefMeta stores.
 * setColDefMeta also builds the DataType objects that getTypeClass returns.
 */
package com.pribedex.fnc.runtime;

import com.pribedex.fnc.ArgType;
import com.pribedex.fnc.UdfType;
import com.pribedex.fnc.data.DataType;
import com.pribedex.fnc.data.TArray;
import com.pribedex.fnc.data.TPeriod;
import com.pribedex.fnc.data.TUdt;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * This class represents metadata information of single Input and Output stream
 */
public class SingleInputStreamMeta {

    protected List<ColumnDefinition> inputHashByData;
    protected List<ColumnDefinition> inputOrderByData;
    protected StreamFormat inputFormat;
    protected Boolean isDimension;
    protected String AsName;
    protected Meta inColDef;
    protected UDTBaseInfo udtbaseinfo[];
    protected int numcols;
    protected DataType[] datatypes;

    public List<ColumnDefinition> getHashBy() {
        return inputHashByData;
    }

    protected void setHashBy(byte[] byteHashBy) {
        int namlen;
        int length;
        int offset;
        List<ColumnDefinition> hashdata;
        hashdata = new ArrayList<ColumnDefinition>();
        ByteBuffer hashynamlenbuff = ByteBuffer.wrap(byteHashBy);
        hashynamlenbuff.order(ByteOrder.LITTLE_ENDIAN);
        length = hashynamlenbuff.getInt();
        offset = 4;

        // After the 4-byte total, each column has a 4-byte name length, 4 more bytes, then the
        // name. Each entry takes 8 + name length off the total; with a total of 13 and one 5-byte
        // name, 13 - 13 = 0 and the loop ends after one column.
        while (length > 0) {
            hashynamlenbuff.position(offset);
            namlen = hashynamlenbuff.getInt();
            //4 bytes for len,4 for type
            length = length - (8 + namlen);
            offset += 8;
            hashdata.add(new ColumnDefinition(new String(byteHashBy, offset, namlen), 1));
            offset += namlen;
        }
        inputHashByData = hashdata;
    }

    public List<ColumnDefinition> getOrderBy() {
        return inputOrderByData;
    }

    protected void setOrderBy(byte[] byteOrderBy) {
        int namlen;
        int length;
        int offset;
        List<ColumnDefinition> orderdata;
        orderdata = new ArrayList<ColumnDefinition>();
        ByteBuffer orderbynamlenbuff = ByteBuffer.wrap(byteOrderBy);
        orderbynamlenbuff.order(ByteOrder.LITTLE_ENDIAN);
        length = orderbynamlenbuff.getInt();
        offset = 4;
        //length greater than 0 this means this is orderby metadata array exists
        while (length > 0) {
            // This relative read depends on where the buffer sits: at offset 4 after the total is
            // read on the first pass, then at the position set at the end of each pass. Each entry
            // is a 4-byte name length, a direction byte, a nulls byte and the name, so it uses 6 +
            // name length bytes.
            namlen = orderbynamlenbuff.getInt();
            //4bytes for len,2 for dir,nulls
            length = length - (6 + namlen);
            offset += 4;
            byte dir;
            byte nulls;
            orderbynamlenbuff.position(offset);
            dir = orderbynamlenbuff.get();
            offset += 1;
            orderbynamlenbuff.position(offset);
            nulls = orderbynamlenbuff.get();
            offset += 1;
            orderbynamlenbuff.position(offset);
            orderdata.add(new ColumnDefinition(new String(byteOrderBy, offset, namlen), 1, dir, nulls));
            offset += namlen;
            orderbynamlenbuff.position(offset);
        }
        inputOrderByData = orderdata;
    }

    /**
     * This unboxes the stored Boolean, so calling it before setisDimension throws a
     * NullPointerException.
     */
    public boolean getisDimension() {
        return isDimension;
    }

    protected void setisDimension(boolean DimAsWell) {
        isDimension = DimAsWell;
    }

    public String getAsName() {
        return AsName;
    }

    protected void setAsName(String AsName) {
        this.AsName = AsName;
    }

    public Map<StreamFormat.FormatAttribute, Object> getFormat() {
        return inputFormat.getAttributeMap();
    }

    /**
     * Check this before calling getFormat, which dereferences inputFormat and fails when it is
     * null.
     */
    public boolean isEmptyFormat() {
        return (inputFormat == null) ? true : false;
    }

    public Meta getColDefMeta() {
        return inColDef;
    }

    public void setColDefMeta(int numcols, Meta md) {
        inColDef = new Meta(numcols);
        inColDef = md;
        
        //create the value classes
        datatypes = new DataType[numcols];
       
        // Each column is marked as non-output. Only period, array and UDT columns get a DataType,
        // so the other slots stay null. numcols must not exceed the length of md.types.
        for (int i=0; i<numcols; i++) {
            md.types[i].setOutput(false);
            if (inColDef.types[i].getType() == ArgType.PclPeriod)
                datatypes[i] = new TPeriod(inColDef.types[i]);   
            else if (inColDef.types[i].getType() == ArgType.PclArray)
                datatypes[i] = new TArray(UdfType.MgcTTUDFTblOp, inColDef.types[i],0);   
            else if (inColDef.types[i].getType() == ArgType.PclUdt)
                datatypes[i] = new TUdt(null, null, false, UdfType.MgcTTUDFTblOp, inColDef.types[i], 0);
        }        
    }
    
    public UDTBaseInfo[] getUDTMetadata () {
        return udtbaseinfo;
    }
    
    /**
     * md needs at least numcols entries, and inColDef must already be set by setColDefMeta, or the
     * loop throws a NullPointerException.
     */
    public void setUDTMetadata (int numcols, UDTBaseInfo[] md) {
        this.udtbaseinfo = md;
        this.numcols = numcols;
        for (int i=0; i<numcols; i++)
            inColDef.types[i].setUDTBaseInfo(udtbaseinfo[i]);
    }
    
    /**
     * This is null until setColDefMeta runs.
     */
    public DataType[] getTypeClass() {
        return datatypes;
    }
}
