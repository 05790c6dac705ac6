/*
 * Five constants, K0 to K4; valueOf(byte) maps 0 to 4 onto them and rejects everything else.
 */
package com.pribedex.fnc;

public enum Kind
{
	K0,
	K1,
	K2,
	K3,
	K4;

	public static Kind valueOf(byte ordinal)
	{
		switch(ordinal)
		{
			case 0:
				return K0;
			case 1:
				return K1;
			case 2:
				return K2;
			case 3:
				return K3;
			case 4:
				return K4;
			default:
				throw new IllegalArgumentException("invalid kind: " + ordinal);
		}
	}
}
