package com.norsarel.teradata.fnc;

/**
 * The Phase class represents the execution phases of a UDF.
 */
public class Phase extends com.pribedex.fnc.Phase {
    /**
     * Protected and deprecated; the phase number is passed through unchanged to the parent.
     */
    @Deprecated
    protected Phase(int phaseInt) {
        super(phaseInt);
    }

}
