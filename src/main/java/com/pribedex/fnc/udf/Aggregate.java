/*
 * Adapts an aggregate routine to the single-return path. The Java argument array holds a Phase at
 * index 0, a one-element Context array at index 1, and the inputs from index 2 on. The last
 * argument type describes the return value. loadSystemParameters must fill slots 0 and 1 before
 * unpackInputParameters runs, because unpacking reads the phase back out of params[0].
 */
package com.pribedex.fnc.udf;

import com.pribedex.fnc.Context;
import com.pribedex.fnc.JarManager;
import com.pribedex.fnc.Parcel;
import com.pribedex.fnc.Phase;
import com.pribedex.fnc.Request;
import com.pribedex.fnc.UDFArg_t;
import com.pribedex.fnc.UDFParmPassMem;
import com.pribedex.fnc.UDTKind;
import com.pribedex.fnc.UdfType;
import com.pribedex.fnc.Validate;
import com.pribedex.fnc.data.DataType;
import com.pribedex.fnc.loader.ContextFactory;

import java.text.MessageFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Aggregate extends SingleReturn {

	private static final Logger log = LoggerFactory.getLogger(Aggregate.class);
	/**
	 * Index of the first input in the argument array, after the phase and context slots.
	 */
	private static final int DEFAULT = 2;
	private static final int RETURN = 1;
	private int length;

	public Aggregate(UDFArg_t[] types, JarManager jarman, UdfType udf, boolean vt) {
		super(types, jarman, udf, vt);
		length = types.length;
	}

	@Override
	public int getLastPosition() {
		return length - 1;
	}

	@Override
	public int getStartPosition() {
		return DEFAULT;
	}

	@Override
	public int getParamCount() {
		// With four types (three inputs plus the return), this gives 3 + 2 = 5 Java arguments.
		return length - 1 + DEFAULT;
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
	public void loadSystemParameters(Request request, Object[] parms,
			Class[] types, ClassLoader cl) {
		Validate.notNull(cl);

		parms[0] = new Phase(request.aggregatePhase);
		types[0] = Phase.class;
		if (log.isDebugEnabled()) {
			String msg = MessageFormat
					.format("phase object={0}, class={1}, classloader={2}, types[0].classloader= {3}",
							parms[0], parms[0].getClass(), parms[0].getClass()
									.getClassLoader(), types[0].getClassLoader());
			log.debug(msg);
		}
		// cl is handed to ContextFactory here, which is why it is checked for null above.
		parms[1] = new Context[] { ContextFactory.getInstance(request.ctx, cl) };
		types[1] = Context[].class;
		if (log.isDebugEnabled()) {
			String msg = MessageFormat
					.format("context object={0}, class={1}, classloader={2} types[1].classloader= {3}",
							parms[1], parms[1].getClass(), parms[1].getClass()
									.getClassLoader(), types[1].getClassLoader());
			log.debug(msg);
		}
	}

	@Override
	public void unpackInputParameters(UDFArg_t[] types, boolean hasBlob,
			Parcel parcel, Parcel desc, Parcel lobReader, Parcel lobWriter,
			Object[] params, DataType[] types2) throws Exception {
        // Each input reads its length from lobReader and skips four bytes, so values must arrive
        // in argument order; input i lands at params[i + 2].
        for (int i = 0; i < types.length - 1; i++) {
            int dataLength = lobReader.getInt();
            // skip locator bytes
            lobReader.in.skip(4);
            
            if (((Phase) params[0]).getPhase() == 3 || ((Phase) params[0]).getPhase() == 4 || ((Phase) params[0]).getPhase() == 5) {
            	types2[i].getTypeInfo().setSavedUdtHandle(-1);
            } else {
            	types2[i].getTypeInfo().setSavedUdtHandle(0);
            }
            params[i+2] = types2[i].input(parcel, dataLength);
        }
        if (types[types.length - 1].getUDTKind() != UDTKind.NonUDTKind) {
            // Only phase 4 reads the return descriptor, at the context size minus one C pointer,
            // indexed by the return slot; other phases of a UDT-returning aggregate set the
            // descriptor with -1 for both.
            if (((Phase) params[0]).getPhase() == 4) {
            	setDescriptor(desc, UDFParmPassMem.sizeofContxt - UDFParmPassMem.CPointerSz, types.length - 1);
            	/* Save the FNC context's output descriptor in internal storage. */
            	if (types[types.length - 1].getUDTKind() == UDTKind.StructuredUDTKind) {
            	  saveOutputUDTDescriptor(this.getDescriptor());
            	}      	
            } else {
            	setDescriptor(desc, -1, -1);
            }
        } 
	}
}
