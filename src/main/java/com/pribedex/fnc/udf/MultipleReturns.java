/*
 * Counts a routine's arguments as input-only or output, and turns the written buffer into reply
 * bytes with any SQL error appended. Subclasses write the null indicators through
 * writeNullIndicators, whose returned data start steers checkException.
 */
package com.pribedex.fnc.udf;

import com.pribedex.fnc.Parcel;
import com.pribedex.fnc.TeradataSqlException;
import com.pribedex.fnc.UDFArg_t;
import com.pribedex.fnc.data.DataType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class MultipleReturns extends Base {
	private final static Logger log = LoggerFactory
			.getLogger(MultipleReturns.class);

	public int inNumArgs = 0;
	public int outNumArgs = 0;

	protected MultipleReturns(UDFArg_t[] types) {
		if (log.isTraceEnabled())
			log.trace("arguments count: input={} output={}", inNumArgs,
					outNumArgs);
		// Every type falls into exactly one bucket, so getParamCount equals types.length.
		for (UDFArg_t type : types) {
			if (type.isInputOnly()) {
				inNumArgs++;
			} else {
				outNumArgs++;
			}
		}

	}

	@Override
	public int getCountInputArguments() {
		return inNumArgs;
	}

	@Override
	public int getCountOutputArguments() {
		return outNumArgs;
	}

	@Override
	public int getParamCount() {
		return inNumArgs + outNumArgs;
	}

	@Override
	public byte[] writeNullIndicatorAndException(Parcel rw,
			TeradataSqlException e, DataType[] types, Object[] values,
			int fromIndex) throws IOException, TeradataSqlException {
		// null indicators are written by the subclass
		return checkException(
				rw,
				e,
				fromIndex,
				writeNullIndicators(rw, types, values)
				);
	}

	/**
	 * Template method that differs in behavior between subclasses.
	 * Writes the null indicators and returns the start of the data.
	 */
	protected abstract int writeNullIndicators(Parcel rw, DataType[] types,
			Object[] values) throws IOException;

	private byte[] checkException(Parcel rw, TeradataSqlException e,
			int offset, int startOfData) throws IOException,
			TeradataSqlException {
		String SQLState;
		int limit = rw.out.size();

		// Only an offset strictly after the data start and before the end of what was written
		// builds a fresh parcel from the buffer and that offset; otherwise the error is appended
		// to rw itself.
		if (offset > startOfData && offset < limit) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			Parcel parcel = new Parcel(bos);

			byte[] buf = rw.out.toByteArray();
			parcel.putByteData(buf, offset);
			if (e != null) {
				SQLState = e.getSQLState();
				// The SQLState is padded by 8 minus what putStr returns, so a return of 5 leaves 3
				// padding bytes before the message.
				parcel.padding(8 - parcel.putStr(SQLState, 1, 5));
				parcel.putErrStr(e.ErrMsg);
				log.debug("SQLState,ErrMsg. {} , {}", SQLState, e.ErrMsg);
			}
			buf = bos.toByteArray();
			return buf;
		} else {
			if (e != null) {
				SQLState = e.getSQLState();
				rw.padding(8 - rw.putStr(SQLState, 1, 5));
				rw.putErrStr(e.ErrMsg);
				log.debug("Done with SQLState,ErrMsg. {} , {}", SQLState,
						e.ErrMsg);
			}
			return rw.out.toByteArray();
		}

	}
}
