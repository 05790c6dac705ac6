/*
 * Maps a scalar routine's inputs onto the Java argument array starting at index 0, with the last
 * argument type describing the single return value.
 */
package com.pribedex.fnc.udf;

import com.pribedex.fnc.JarManager;
import com.pribedex.fnc.Parcel;
import com.pribedex.fnc.UDFArg_t;
import com.pribedex.fnc.UDTKind;
import com.pribedex.fnc.UdfType;
import com.pribedex.fnc.data.DataType;

/**
 * Scalar flavour of routine
 * 
 */
public class Scalar extends SingleReturn {
	private static final int RETURN = 1;
	private int length;

	public Scalar(UDFArg_t[] types, JarManager jarman, UdfType udf, boolean vt) {
		super(types, jarman, udf, vt);
		length = types.length;
	}

	@Override
	public int getLastPosition() {
		return length - 1;
	}

	@Override
	public int getStartPosition() {
		return 0;
	}

	@Override
	public int getParamCount() {
		// With three types, meaning two inputs and one return, the method takes two Java
		// arguments.
		return length - 1;
	}

	@Override
	public int getCountInputArguments() {
		return length - 1;
	}

	@Override
	public int getCountOutputArguments() {
		return RETURN;
	}

	@Override
	public void unpackInputParameters(UDFArg_t[] types, boolean hasBlob,
			Parcel parcel, Parcel desc, Parcel lobReader, Parcel lobWriter,
			Object[] params, DataType[] types2) throws Exception {
        // Each input reads a length from lobReader and skips four bytes before its value is read
        // from parcel into params[i].
        for (int i = 0; i < types.length - 1; i++) {
            int dataLength = lobReader.getInt();
            // skip locator bytes
            lobReader.in.skip(4);
            params[i] = types2[i].input(parcel, dataLength);
        }
        // A UDT return reads its descriptor at offset 0; a structured one is also kept in internal
        // storage.
        if (types[types.length - 1].getUDTKind() != UDTKind.NonUDTKind) {
            setDescriptor(desc, 0, types.length - 1);
        }
        if (types[types.length - 1].getUDTKind() == UDTKind.StructuredUDTKind) {
      	  saveOutputUDTDescriptor(this.getDescriptor());
      	}      
	}
}
