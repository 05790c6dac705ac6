package com.norsarel.teradata.fnc;

/**
 * This class is designed to identify Teradata TIMESTAMP types. Java SQL does not
 * distinguish between these types. Currently allows all Teradata TIMESTAMP
 * types.
 */
public class Timestamp extends com.pribedex.fnc.Timestamp {

    /**
     * Fixed serial version; no fields are added, so the serialized form matches the parent's.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Instantiate the Timestamp object and assign the specified value.
     * 
     * @param value the timestamp value to assign
     */
    public Timestamp(long value) {
        // The value is passed straight to the parent; no conversion or validation happens in this
        // class.
        super(value);
    }
}
