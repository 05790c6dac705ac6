package com.norsarel.teradata.fnc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/**
 * Alias of com.pribedex.fnc.Parcel; both constructors only forward their stream to the parent.
 */
public class Parcel extends com.pribedex.fnc.Parcel {
	
	public Parcel(ByteArrayInputStream data) {
		super(data);
	}
	
	public Parcel(ByteArrayOutputStream data) {
		super(data);
	}

}
