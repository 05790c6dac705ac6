/*
 * Lists routine kinds with the byte codes that identify them, and decodes a code byte back into
 * its kind.
 */
package com.pribedex.fnc;

public enum UdfType {

    MgcTTUDF(16), MgcTTUDFAggr(17), MgcTTUDFStat(18), MgcTTUDFAggrStat(19), MgcTTUDT(24),
    MgcTTUDM(25), MgcTTUDFTblFnc(26), MgcTTExtSP(27), MgcTTUDFTblOp(43),
    MgcTTUDFTblContract(44), MgcTTUDFTblFncVaryColumn(128);

    /**
     * Stored as a byte, so the 128 passed to the constructor is held here as -128.
     */
    final byte code;

    UdfType(int c) {
        this.code = (byte) c;
    }

    public static UdfType valueOf(byte b) {
        switch(b) {
            case 16: return MgcTTUDF;
            case 17: return MgcTTUDFAggr;
            case 18: return MgcTTUDFStat;
            case 19: return MgcTTUDFAggrStat;
            case 24: return MgcTTUDT;
            case 25: return MgcTTUDM;
            case 26: return MgcTTUDFTblFnc;
            case 27: return MgcTTExtSP;
            case 43: return MgcTTUDFTblOp;
            case 44: return MgcTTUDFTblContract;
            // The cast turns 128 into -128, which matches the signed value a raw code byte of 0x80
            // is read as.
            case (byte) 128: return MgcTTUDFTblFncVaryColumn;
        }
        throw new IllegalArgumentException("invalid UDF style: " + b);
    }
}
