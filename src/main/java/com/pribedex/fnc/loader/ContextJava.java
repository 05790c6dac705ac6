/*
 * Implements the context operations directly on the shared UDFParmPassMem buffer of the thread's
 * FNCSecInt instead of sending messages. The constructor decodes the C context header once. It
 * stores version, flags, group count and window values in the base class and keeps the offsets and
 * lengths of the two interim areas in fields. Ctx_FNC_getObject and Ctx_FNC_setObject then copy
 * bytes out of or into one of those areas, chosen from the type and the current phase. Both move
 * the buffer's shared position.
 */
package com.pribedex.fnc.loader;

import com.pribedex.fnc.ContextBase;
import com.pribedex.fnc.FNCSecInt;
import com.pribedex.fnc.Log;
import com.pribedex.fnc.UDFParmPassMem;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContextJava extends ContextBase {

    private static final Logger logger = LoggerFactory.getLogger(ContextJava.class);

    private final FNCSecInt fnc;
    /**
     * Start offsets and byte lengths of the two interim areas, read in the constructor and used to
     * pick and bound every get or set.
     */
    private int interim1Offset;
    private int interim1Len;
    private int interim2Offset;
    private int interim2Len;

    public ContextJava(long reference, FNCSecInt fnc, ClassLoader loader) {
        super(reference, loader);
        this.fnc = fnc;
        logger.debug("Context(Reference)= {}", reference);

        int versionOffset = 0;
        int flagsOffset = 0;
        int interim1LenOffset = 0;
        int interim2LenOffset = 0;
        int groupCntOffset = 0;
        int windowSizeOffset = 0;
        int preWindowOffset = 0;
        int postWindowOffset = 0;

        logger.debug("Context(fnc)= {}", fnc);
        UDFParmPassMem udf = this.fnc.getUdf();
        // Header fields are laid out from this offset: int version, int flags, a pointer, then
        // interim1Len; the sizes after that come from the platform switch.
        int offset = udf.getFncCtxOffset();

        versionOffset = offset;
        offset += 4;
        flagsOffset = offset;
        offset += 4;
        offset += UDFParmPassMem.CPointerSz;
        interim1LenOffset = offset;

        // remaining field layout depends on the C platform
        switch (UDFParmPassMem.CPlatform) {
            // Example with 8-byte pointers and longs and a header at 0: version 0, flags 4,
            // interim1Len 16, interim2Len 28, groupCnt 32, windowSize 40, preWindow 48, postWindow
            // 56.
            case 0:
                offset += 4 + UDFParmPassMem.CPointerSz; /* interim1Len and one pointer */
                interim2LenOffset = offset;

                offset += 4; /* interim2Len */
                groupCntOffset = offset;

                offset += UDFParmPassMem.CLongSz; /* groupCnt */
                windowSizeOffset = offset;

                offset += UDFParmPassMem.CLongSz; /* windowSize */
                preWindowOffset = offset;

                offset += UDFParmPassMem.CLongSz; /* preWindow */
                postWindowOffset = offset;

                break;

            case 1:
                offset += 2 * UDFParmPassMem.CPointerSz;
                interim2LenOffset = offset;

                offset += 4; /* interim2Len */
                groupCntOffset = offset;

                offset += UDFParmPassMem.CLongSz; /* groupCnt */
                windowSizeOffset = offset;

                offset += UDFParmPassMem.CLongSz; /* windowSize */
                preWindowOffset = offset;

                offset += UDFParmPassMem.CLongSz; /* preWindow */
                postWindowOffset = offset;

                break;

            // Same as case 1 except that eight bytes are reserved for interim2Len, so groupCnt
            // starts 8 rather than 4 bytes after it.
            case 2:
                offset += 2 * UDFParmPassMem.CPointerSz;
                interim2LenOffset = offset;

                offset += 8; /* interim2Len */
                groupCntOffset = offset;

                offset += UDFParmPassMem.CLongSz; /* groupCnt */
                windowSizeOffset = offset;

                offset += UDFParmPassMem.CLongSz; /* windowSize */
                preWindowOffset = offset;

                offset += UDFParmPassMem.CLongSz; /* preWindow */
                postWindowOffset = offset;

                break;

            // Any other platform value leaves interim2Len and the later offsets at 0.
            default:
                break;
        }

        // Each read sets the position explicitly because getInt and getLong advance it and the
        // fields are not contiguous.
        udf.Buffer.position(versionOffset);
        setVersion(udf.Buffer.getInt());

        udf.Buffer.position(flagsOffset);
        setFlags(udf.Buffer.getInt());

        udf.Buffer.position(interim1LenOffset);
        interim1Len = udf.Buffer.getInt();

        udf.Buffer.position(interim2LenOffset);
        interim2Len = udf.Buffer.getInt();

        // The interim data offsets come from UDFParmPassMem rather than the header; index 0 is
        // interim1 and index 1 is interim2.
        final int[] offsets = udf.getInterim();
        interim1Offset = offsets[0];
        interim2Offset = offsets[1];

        udf.Buffer.position(groupCntOffset);
        setGroupCount(udf.Buffer.getLong());

        udf.Buffer.position(windowSizeOffset);
        setWindowSize(udf.Buffer.getLong());

        udf.Buffer.position(preWindowOffset);
        setPreWindow(udf.Buffer.getLong());

        udf.Buffer.position(postWindowOffset);
        setPostWindow(udf.Buffer.getLong());

        logger.debug("GO TO Pure JAVA");
    }

    @Override
    protected byte[] Ctx_FNC_getObject(long reference, int type, int sz) {
        logger.debug("GO TO Pure JAVA");
        logger.debug("JMMF-Context(getObject)");

        final UDFParmPassMem udf = fnc.getUdf();

        final byte[] rslt;

        // Type 1 reads interim1 except in phase 3, where it reads interim2; any other type takes
        // the opposite area. The array is sized to the whole area, so the full slot is returned
        // whatever sz is.
        if (type == 1) {
            if (udf.getPhase() == 3) {
                rslt = new byte[interim2Len];
                udf.Buffer.position(interim2Offset);
            } else {
                rslt = new byte[interim1Len];
                udf.Buffer.position(interim1Offset);
            }
        } else {
            if (udf.getPhase() == 3) {
                rslt = new byte[interim1Len];
                udf.Buffer.position(interim1Offset);
            } else {
                rslt = new byte[interim2Len];
                udf.Buffer.position(interim2Offset);
            }
        }
        // The bulk get copies from the position set above and leaves the buffer position just past
        // the area.
        udf.Buffer.get(rslt);
        logger.debug("rslt {}", Log.toHexString(rslt, rslt.length));
        return rslt;
    }

    @Override
    protected int Ctx_FNC_setObject(long reference, int type, byte[] data) throws IOException {
        logger.debug("GO TO Pure JAVA");
        logger.debug("JMMF-Context(putObject)");

        final UDFParmPassMem udf = fnc.getUdf();

        // The area choice mirrors Ctx_FNC_getObject, so an object set with a given type and phase
        // is read back by the same type in that phase.
        if (type == 1) {
            if (udf.getPhase() == 3) {
                udf.Buffer.position(interim2Offset);
                // Data longer than the slot is not written: -1 tells the caller it is too big.
                if (data.length > interim2Len) {
                    return -1;
                }
            } else {
                udf.Buffer.position(interim1Offset);
                if (data.length > interim1Len) {
                    return -1;
                }
            }
        } else {
            if (udf.getPhase() == 3) {
                udf.Buffer.position(interim1Offset);
                if (data.length > interim1Len) {
                    return -1;
                }
            } else {
                udf.Buffer.position(interim2Offset);
                if (data.length > interim2Len) {
                    return -1;
                }
            }
        }

        logger.debug("data {}", Log.toHexString(data, data.length));
        // Shorter data overwrites only the start of the area; bytes after it keep their old
        // values.
        udf.Buffer.put(data);
        return 0;
    }

    @Override
    protected int FNC_GetAggrDDLCtxSize() {
        // The size comes from the FNCSecInt instance, unlike ContextC, which returns 0.
        return fnc.FNC_GetAggrDDLCtxSize_V();
    }

    @Override
    protected int FNC_initCtx(long reference, int sz) throws IOException {
        logger.debug("GO TO Pure JAVA");
        logger.debug("JMMF-Context(initCtx)");
        int rslt = fnc.FNC_DefMem_V(sz);
        if (rslt == 0) {
            // a zero result is reported as -1
            return -1;
        }
        return rslt;
    }

}
