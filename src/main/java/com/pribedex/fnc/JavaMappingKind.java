package com.pribedex.fnc;

public enum JavaMappingKind
{
	Primitive,
	Object,
	Array,
	Struct,
	XML,
	ST_Geometry;

	/**
	 * Maps 0 to 5 onto Primitive to ST_Geometry; any other value throws IllegalArgumentException.
	 */
	public static JavaMappingKind valueOf(byte ordinal)
	{
		// An explicit switch, not values()[ordinal], keeps each byte code fixed even if the
		// constants are reordered.
		switch(ordinal)
		{
			case 0:
				return Primitive;
			case 1:
				return Object;
			case 2:
				return Array;
			case 3:
				return Struct;
			case 4:
				return XML;
			case 5:
				return ST_Geometry;
			default:
				throw new IllegalArgumentException("invalid mapping kind: " + ordinal);
		}
	}
}
