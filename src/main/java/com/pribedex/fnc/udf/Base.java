package com.pribedex.fnc.udf;

import com.pribedex.fnc.AccessSharedMem;
import com.pribedex.fnc.ArgType;
import com.pribedex.fnc.JdbcDbs;
import com.pribedex.fnc.Parcel;
import com.pribedex.fnc.Request;
import com.pribedex.fnc.ServerThread;
import com.pribedex.fnc.UDFArg_t;
import com.pribedex.fnc.UDTKind;
import com.pribedex.fnc.data.DataType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for routines, such as {@link SingleReturn},
 * {@link MultipleReturns} and {@link ResultSetReturn}.
 */
abstract class Base implements Routine {
	/**
	 * Object[] values;
	 */
	Object[] values;

	private static final Logger log = LoggerFactory.getLogger(Base.class);

	@Override
	public JdbcDbs getJdbcDbsObj() {
		return null;
	}

	@Override
	public void loadSystemParameters(Request req, Object[] parms,
			Class[] types, ClassLoader cl) {
		// noop (no system parameters)
	}

	/**
	 * Serializes only the non-input-only values, reading their types from start onward; the buffer
	 * is presized from each type's size estimate.
	 */
	public Parcel processreturn(DataType[] types, int start, Object[] values)
			throws SQLException, Exception {
		int sizeReq = 0;
		for (int j = 0; j < values.length; j++) {
			DataType dt = types[j + start];
			sizeReq += dt.estimateOutputSize();
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream(sizeReq);
		Parcel parcel = new Parcel(bos);

		int sizeGood = 0;
		boolean found = false;
		for (int count = 0; count < values.length; count++) {
			DataType type = types[count + start];
			UDFArg_t typeInfo = type.getTypeInfo();
			if (typeInfo.isInputOnly()) {
				continue;
			} else {
				ArgType kind = typeInfo.getType();
				if (log.isDebugEnabled())
					log.debug("Return Type: {}", kind);
				/* For UDT output type, get udt out value Offset from shared memory */
				AccessSharedMem inSMemoryRef = new AccessSharedMem(
						ServerThread.getThreadFNCSecInt());
				int memoffset[] = new int[1];
				int memhandle[] = new int[1];
				// The shared-memory UDT size table is written at most once per call, for the first
				// UDT output found.
				if (found == false)
					if (typeInfo.getUDTKind() != UDTKind.NonUDTKind) {
						if (inSMemoryRef.GetUdtOutValueOffset() != 0) {
							// Requests 3 header ints plus an index/size pair per value; with 2
							// values that is 4 * (3 + 4) = 28 bytes.
							inSMemoryRef.GetUDFSrvMem(4 * (3 + (2 * values.length)),
									memoffset, memhandle);
							int udtOutValueOffset = memoffset[0];
							int allocatedSize = inSMemoryRef.GetAllocateUDFSrvMemSize(udtOutValueOffset);
							if (udtOutValueOffset > 0) {
								// Provide access to the udt out value size array
								inSMemoryRef.Position(inSMemoryRef
										.Get_P_UdtOutValueOffset());
								/* Store udf server memory Offset */
								inSMemoryRef.PutInt(udtOutValueOffset);
								inSMemoryRef.Position(udtOutValueOffset);
								/* Store the size of the one that is allocated */
								inSMemoryRef.PutInt(allocatedSize);
								/* Store the numargs */
								inSMemoryRef.PutInt(values.length);
								// Store the start of array
								inSMemoryRef.PutInt(udtOutValueOffset);
								// Each entry holds its index and a size of 0, to be filled later.
								for (int j = 0; j < values.length; j++) {
									/* Store the udt size of each parameter */
									inSMemoryRef.PutInt(j); // index
									inSMemoryRef.PutInt(0); // size
								}
							}
						}
						found = true;
					}
				type.output(parcel, values[count], count);
				// Size checking runs only with debug logging and just reports mismatches between
				// declared and written sizes.
				if (log.isDebugEnabled()) {
					sizeGood += typeInfo.getSize();
					if (sizeGood != parcel.out.size()) {
						log.debug("count= {} ,Kind= {}", count, kind);
						log.debug("Error:sizeGood= {} ,buffsize= {}", sizeGood,
								parcel.out.size());
					}
				}
			}
		}
		return parcel;
	}

	@Override
	public void close() throws IOException {
		// noop
	}

	@Override
	public int getCountResultSetArgument() {
		return 0;
	}
}
