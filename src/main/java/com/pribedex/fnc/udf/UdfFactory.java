/*
 * Maps each UdfType to the Routine that handles it and is the single construction point callers go
 * through. Only the TableOperator case receives udfMemArg, and the Statistics, UnsupportedRoutine
 * and T cases take no arguments at all. The default case breaks out of the switch so that control
 * reaches the exception below.
 */
package com.pribedex.fnc.udf;

import com.pribedex.fnc.JarManager;
import com.pribedex.fnc.UDFArg_t;
import com.pribedex.fnc.UDFParmPassMem;
import com.pribedex.fnc.UdfType;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

public class UdfFactory
{

    /**
     * Each call builds a new instance, so no routine is shared between calls. The constructors may
     * throw the declared reflection and IO exceptions, which pass straight to the caller.
     */
    public static Routine create(UdfType udfType, UDFParmPassMem udfMemArg, UDFArg_t[] udfArgs, JarManager jarManager, boolean transformsOff)
        throws ClassNotFoundException, IOException, InvocationTargetException, NoSuchMethodException, IllegalAccessException
    {
        switch (udfType)
        {
            case MgcTTUDF:
                return new Scalar(udfArgs, jarManager, udfType, transformsOff);
            case MgcTTUDFAggr:
                return new Aggregate(udfArgs, jarManager, udfType, transformsOff);
            case MgcTTUDFAggrStat:
                return new Statistics();
            case MgcTTExtSP:
                return new StoredProcedure(udfArgs, transformsOff, jarManager);
            case MgcTTUDFTblFnc:
                return new TableFunction(udfArgs);
            case MgcTTUDFTblOp:
                return new TableOperator(udfArgs, udfMemArg, jarManager, udfType, transformsOff);
            case MgcTTUDFTblContract:
                return new TableOperatorContract(udfArgs, jarManager, udfType, transformsOff);
            case MgcTTUDM:
                return new UnsupportedRoutine();
            case MgcTTUDT:
                return new T();
            default:
                break;

        }
        // Reached for every type without a case that returns.
        throw new IllegalArgumentException("unknown type: " + udfType);
    }

}
