/*
 * Integer-object variant of TInt that allows null; dump expects a one-element Integer[] holder and
 * prints it in braces, so a holder of 5 gives {5}.
 */
package com.pribedex.fnc.data;

import com.pribedex.fnc.UDFArg_t;
import com.pribedex.fnc.Validate;

public class TIntObject extends TInt {
	private static final long serialVersionUID = 1L;

	public TIntObject(int count, UDFArg_t kindc) {
		super(kindc,count);
	}

	@Override
	public String dump(Object value) {
		Integer[] i = (Integer[]) value;
		Validate.isTrue(i.length == 1);
		return "{" + i[0] + "}";
	}

	@Override
	protected boolean isNullable() {
		return true;
	}
}
