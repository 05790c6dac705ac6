/*
 * Three lifecycle states; getStateFromInt maps the codes 0 to 2 in declaration order.
 */
package com.pribedex.fnc;

public enum UDF_State_et 
{
	
	UDF_IDLE, UDF_FREE, UDF_WORKING;
	
	public static UDF_State_et getStateFromInt(int rv)
	{
		switch(rv)
		{
		case 0: return UDF_IDLE;
		case 1: return UDF_FREE;
		case 2: return UDF_WORKING;
		// Codes outside 0 to 2, including negatives, fall back to UDF_IDLE rather than failing.
		default: return UDF_IDLE;
		}
	}
	
}
