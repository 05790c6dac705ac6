package com.pribedex.fnc.operator;

/**
 * Contains constants which are SQLState codes that may be relevant to the function.
 */
public class Errors {

    // SQLState for unsupported data type
    static final String UNSUPPORTED = "JT001";

    // SQLState for column not found
    static final String COLUMN_NOT_FOUND = "JT002";

    // SQLState for data type mismatch
    static final String DATA_TYPE = "JT003";

    // SQLState for count mismatch
    static final String MISMATCH = "JT004";

    // SQLState for array index out of range
    public static final String INDEX = "JT005";

    // SQLState for data type range mismatch
    public static final String RANGE = "JT006";

}
