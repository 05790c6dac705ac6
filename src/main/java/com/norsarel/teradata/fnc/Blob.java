package com.norsarel.teradata.fnc;

/**
 * The Blob class allows data of a large binary type to be streamed into and out
 * of a UDF.
 */
public class Blob extends com.pribedex.fnc.Blob {
    /**
     * Fixed serial version so serialized forms stay compatible while the class adds no fields.
     */
    private static final long serialVersionUID = 1L;
}
