/*
 * Primitive int variant of TInt that is never nullable, so its null indicator always reports
 * not-null; dump prints the first slot of an int[] holder in brackets, such as [5].
 */
package com.pribedex.fnc.data;

import com.pribedex.fnc.Parcel;
import com.pribedex.fnc.UDFArg_t;

import java.io.IOException;

public class TIntPrimitive extends TInt {
	private static final long serialVersionUID = 1L;

	public TIntPrimitive(int count, UDFArg_t kindc) {
		super(kindc,count);
	}

	@Override
	public String dump(Object value) {
		int[] i = (int[]) value;
		return "[" + i[0] + "]";
	}

	@Override
	protected boolean isNullable() {
		return false;
	}
	@Override
	public void writeNullIndicator(Parcel parcel, Object value) throws IOException {
		parcel.out.write(NOT_NULL_RESULT);
	}

}
