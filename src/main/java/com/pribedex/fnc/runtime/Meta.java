package com.pribedex.fnc.runtime;

import com.pribedex.fnc.UDFArg_t;

/**
 * Column metadata: the type information and the name of each column.
 */
public class Meta {

    /**
     * Both arrays are sized to the column count and indexed by column position.
     */
    public UDFArg_t[] types;
    public String[] names;

    Meta(int numcols) {
        types = new UDFArg_t[numcols];
        names = new String[numcols];
    }
}
