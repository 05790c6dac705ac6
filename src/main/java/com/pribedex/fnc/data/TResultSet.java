/*
 * Maps a result-set parameter to ResultSet[] within the Base type handling: clean, dump, returns
 * and inputOnly throw UnsupportedOperationException, output writes nothing to the parcel, and
 * inputOutput supplies an empty one-slot array.
 */
package com.pribedex.fnc.data;

import com.pribedex.fnc.Parcel;
import com.pribedex.fnc.TeradataSqlException;
import com.pribedex.fnc.UDFArg_t;

import java.io.IOException;
import java.sql.ResultSet;

public class TResultSet extends Base<ResultSet []> {

	/**
	 * Set once by the constructor.
	 */
	private final int count;
	
	TResultSet(final int count, final UDFArg_t kind) {
		super(kind, TResultSet.class);
		this.count = count;
	}

	public void clean(Object para) {
		throw new UnsupportedOperationException();
	}

	public String dump(Object para) {
		throw new UnsupportedOperationException();
	}

	public Class<?> getJavaClass() {
		return ResultSet [].class;
	}

	public void output(Parcel req, Object para, int ffe) throws IOException,
			TeradataSqlException {
	}

	public void returns(Parcel req, Object para, int ffe) throws IOException,
			TeradataSqlException {
		throw new UnsupportedOperationException();
	}
	
	public ResultSet[] inputOnly(Parcel req, int ffe) throws IOException,
			TeradataSqlException {
		throw new UnsupportedOperationException();
	}
	
	public Object inputOutput(Parcel req, int ffe) throws IOException, TeradataSqlException {
		// The slot starts null and nothing is read from req, so the caller receives an empty
		// holder.
		final ResultSet [] in = new ResultSet [ 1 ];
		return in;
	}

	@Override
	protected boolean isNullable() {
		return true;
	}

}
