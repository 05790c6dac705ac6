/*
 * Primitive double mapping: it inherits the byte layout from TDouble, formats double[] contents
 * for dump, and resets fnc after deserialization the same way the boxed variant does.
 */
package com.pribedex.fnc.data;

import com.pribedex.fnc.JServer;
import com.pribedex.fnc.Parcel;
import com.pribedex.fnc.ServerThread;
import com.pribedex.fnc.UDFArg_t;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class TDoublePrimitive extends TDouble {
	private static final long serialVersionUID = 1L;

	public TDoublePrimitive(int count, UDFArg_t info) {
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
		final double[] colarray = (double[]) objarray;
		// Prints only element 0, in square brackets rather than the braces the boxed variant uses.
		String s = "[";
		s += colarray[0];
		s += "]";
		return s;
	}
	
	protected boolean isNullable() {
		return false;
	}
	
    @Override
	public void writeNullIndicator(Parcel arg, Object obj_arg) throws IOException {
		
		//check for null indicator
    	arg.out.write(NOT_NULL_RESULT); // to indicate not null char
	}
	
}
