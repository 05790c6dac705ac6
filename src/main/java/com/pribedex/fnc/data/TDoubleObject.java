/*
 * Boxed double mapping: it inherits the byte layout from TDouble, reports itself nullable, and
 * after deserialization sets fnc from the current server thread when JServer.on_hybrid is set.
 */
package com.pribedex.fnc.data;

import com.pribedex.fnc.JServer;
import com.pribedex.fnc.ServerThread;
import com.pribedex.fnc.UDFArg_t;
import com.pribedex.fnc.Validate;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class TDoubleObject extends TDouble {
	private static final long serialVersionUID = 1L;

	public TDoubleObject(int count, UDFArg_t info) {
		super(info,count);
	}
	
	private void writeObject(ObjectOutputStream oos)
			throws IOException {
		  oos.defaultWriteObject();	
	}
		
	private void readObject(ObjectInputStream ois)
			      throws IOException, ClassNotFoundException {
			ois.defaultReadObject();
			if ( JServer.on_hybrid ) 
			  fnc = ServerThread.getThreadFNCSecInt();
			else
			  fnc = null;
	}
			
	@Override
	public String dump(Object objarray) {
		final Double[] colarray = (Double[]) objarray;
		// Expects a one-element Double[] and prints that element in braces.
		Validate.isTrue(colarray.length == 1);
		String s = "{";
		s += colarray[0];
		s += "}";
		return s;
	}
	/**
	 * Boxed values may be null, so a null indicator carries information here.
	 */
	protected boolean isNullable() {
		return true;
	}
}
