/*
 * Holds the description of an array type's elements, decoded from a fixed-layout binary record by
 * the ByteBuffer constructor. The constructor walks the record from the given offset, seeking to
 * each field's absolute position and then advancing the offset by that field's width. The buffer's
 * own byte order therefore applies to every multi-byte read. The remaining methods are plain
 * accessors, and toString covers the scalar fields but not the bounds or defaultNull.
 */
package com.pribedex.fnc.runtime;

import com.pribedex.fnc.TeradataType;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * This class returns the array type information associated with the UDT
 */
public class ArrayTypeInfo {

    private int numDimensions;
    private int totalNumElements;
    private TeradataType elementType;
    private short udtIndicator;
    String udtName;
    private int maxLength;
    private short total_interval_digits;
    private short num_fractional_digits;
    private int charSet;
    private int period_type;
    /**
     * Fixed at five rows of two ints. setBounds with an index outside 0..4 or 0..1 throws
     * ArrayIndexOutOfBoundsException, and getBounds returns this same array, so changes made
     * through it alter this object.
     */
    private int bounds_t[][] = new int[5][2];
    private boolean defaultNull;

    public void setNumDimensions(int numDimensions) {
        this.numDimensions = numDimensions;
    }

    public int getNumDimensions() {
        return this.numDimensions;
    }

    public void setTotalNumElements(int totalNumElements) {
            this.totalNumElements = totalNumElements;
    }

    public int getTotalNumElements() {
        return this.totalNumElements;
    }

    public void setElementType(TeradataType elementType) {
        this.elementType = elementType;
    }

    public TeradataType getElementType() {
        return this.elementType;
    }

    public void setUdtIndicator(short udtIndicator) {
        this.udtIndicator = udtIndicator;
    }

    public short getUdtIndicator() {
        return this.udtIndicator;
    }

    public void setUdtName(String udtName) {
        this.udtName = udtName;
    }

    public String getUdtName() {
        return this.udtName;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public int getMaxLength() {
        return this.maxLength;
    }

    public void setTotalIntervalDigits(short total_interval_digits) {
        this.total_interval_digits = total_interval_digits;
    }

    public short getTotalIntervalDigits() {
        return this.total_interval_digits;
    }

    public void setNumFractionalDigits(short num_fractional_digits) {
        this.num_fractional_digits = num_fractional_digits;
    }

    public short getNumFractionalDigits() {
        return this.num_fractional_digits;
    }
    public void setCharset(int charSet) {
        this.charSet = charSet;
    }
    public int getCharset() {
        return this.charSet;
    }
    public void setPeriodType(int period_type) {
        this.period_type = period_type;
    }

    public int getPeriodType() {
        return this.period_type;
    }

    public void setBounds(int i, int j, int bound) {
        bounds_t[i][j] = bound;
    }

    public int [][]getBounds() {
        return this.bounds_t;
    }

    public boolean getDefaultNull()
    {
        return this.defaultNull;
    }

    public void setDefaultNull(boolean defaultNull)
    {
        this.defaultNull = defaultNull;
    }

    public String toString() {
        String str = "";
        return "Num Dimensions:" + getNumDimensions() + 
               " TotalNumElements:" + getTotalNumElements() +
               " Element data type:" + getElementType() + 
               " Element UDT Indicator:" + getUdtIndicator() +
               " Element UDT Name:" + getUdtName() +
               " Max Length:" + getMaxLength() +
               " Total Interval Digits: " + getTotalIntervalDigits() +
               "Num Fractional Digits: " + getNumFractionalDigits() +
               " Charset: " + getCharset() +
               " Period Type: " + getPeriodType();
    }

    /** Create a new ArrayTypeInfo instance by parsing the ByteBuffer
     * 
     * @param data data to parse
     * @param offset starting byte offset within data
     */
    public ArrayTypeInfo(ByteBuffer data, int offset) {
        //  Extract the ArrayTypeInfo
        data.position(offset);
        // Field layout relative to the starting offset o: dimensions at o, element count at o+4,
        // element type at o+8, UDT indicator (a short) at o+12 and the name region at o+14. Then
        // come max length at o+528, interval digits at o+532, fractional digits at o+534, charset
        // at o+536, period type at o+540 and the default-null byte at o+544.
        setNumDimensions(data.getInt());
        offset = offset + 4;

        data.position(offset);
        setTotalNumElements(data.getInt());
        offset = offset + 4;

        data.position(offset);
        int elementTypeInt = data.getInt();
        // Zero or negative type codes map to UNDEF_DT instead of going to TeradataType.get.
        if (elementTypeInt <= 0) {
            setElementType(TeradataType.UNDEF_DT);
        } else {
            setElementType(TeradataType.get(elementTypeInt));
        }
        offset = offset + 4;

        data.position(offset);
        setUdtIndicator(data.getShort());
        offset = offset + 2;

        // When the indicator is zero, no name is read and udtName stays null; the offset still
        // skips the whole name region below.
        if (this.udtIndicator != 0) {
            data.position(offset);
            byte[] udtRaw = new byte[UDTBaseInfo.FNC_MAXNAMELEN_EON];
            data.get(udtRaw);
            // name is NUL-padded
            int len = 0;
            while (len < udtRaw.length && udtRaw[len] != 0) len++;
            // The name ends at the first zero byte, or at the end of the bytes read, and is
            // decoded as UTF-8.
            setUdtName(new String(udtRaw, 0, len, StandardCharsets.UTF_8));
        }
        // The name region is counted as 514 bytes here, however many bytes were actually read into
        // udtRaw.
        offset = offset + 514;

        data.position(offset);
        setMaxLength(data.getInt());
        offset = offset + 4;

        data.position(offset);
        setTotalIntervalDigits(data.getShort());
        offset = offset + 2;

        data.position(offset);
        setNumFractionalDigits(data.getShort());
        offset = offset + 2;
        
        data.position(offset);
        setCharset(data.getInt());
        offset = offset + 4;
        
        data.position(offset);
        setPeriodType(data.getInt());
        offset = offset + 4;

        data.position(offset);
        setDefaultNull(data.get() == 0 ? false : true);

        for (int i = 0; i < 5; i++) {
            for (int j = 0; j < 2; j++) {
                // The offset moves before each read, so the default-null byte gets a four-byte
                // slot. The ten bounds are then read row by row from o+548 to o+584, leaving the
                // buffer's position at o+588.
                offset = offset + 4;
                data.position(offset);
                setBounds(i,j,data.getInt());
            }
        }

    }
}
