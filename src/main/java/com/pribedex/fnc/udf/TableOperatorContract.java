/*
 * Describes a table-operator routine whose UDF argument list ends in exactly one return slot, so
 * every count and position is the argument count minus that slot. The constructor records the
 * argument count, the overridden getters derive their answers from it, and unpackInputParameters
 * decodes only the leading input arguments, reading each one's data length from the attribute
 * stream.
 */
package com.pribedex.fnc.udf;

import com.pribedex.fnc.JarManager;
import com.pribedex.fnc.Parcel;
import com.pribedex.fnc.UDFArg_t;
import com.pribedex.fnc.UdfType;
import com.pribedex.fnc.data.DataType;

public class TableOperatorContract extends SingleReturn
{
	/**
	 * Number of trailing slots in udfArgs that hold the result rather than an input; with 4 args,
	 * 3 are inputs.
	 */
	private static final int RETURN = 1;
	/**
	 * Taken once from the constructor's udfArgs, so later counts do not follow a different array.
	 */
	private int length;

	public TableOperatorContract(UDFArg_t[] udfArgs, JarManager jarManager,
			UdfType udfType, boolean transformsOff) {
		super(udfArgs, jarManager, udfType, transformsOff);
		length = udfArgs.length;
	}

	@Override
	public int getCountInputArguments() {
		return length - RETURN;
	}

	@Override
	public int getCountOutputArguments() {
		return RETURN;
	}

	@Override
	public int getLastPosition() {
		// The last position equals the input count, so with 4 args the inputs occupy 0 through 2
		// and 3 is returned.
		return length - RETURN;
	}

	@Override
	public int getParamCount() {
		return length - RETURN;
	}

	@Override
	public int getStartPosition() {
		return 0;
	}

    /**
     * For each input, reads its block length as an int from attr and skips the next 4 attribute
     * bytes before decoding from dataIn. dataTypes and args must hold at least udfArgs.length - 1
     * entries, and the three streams advance in step, one argument per pass.
     */
    public void unpackInputParameters(final UDFArg_t[] udfArgs, final boolean transformsOff, final Parcel dataIn, final Parcel nulls, final Parcel attr, final Parcel index, final Object[] args, final DataType[] dataTypes) throws Exception {
        for (int i = 0; i < udfArgs.length - RETURN; i++) {
            int argDataBlockLength = attr.getInt();
            attr.in.skip(4);
            args[i] = dataTypes[i].input(dataIn, argDataBlockLength);
        }

    }
}
