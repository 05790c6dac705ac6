/*
 * Converts between single-byte text and 2-byte little-endian code units through two parallel
 * 21-entry tables, where LATINHEX[z] pairs with UNICOHEX[z]; a byte or unit with no pair is copied
 * through.
 */
package com.pribedex.fnc;

public class TeraTranslate
{
	private static final int LATINUNICODEMAP = 21;
	private static final byte[] LATINHEX =
	{
		(byte)0x1A,
		(byte)0x80,
		(byte)0x81,
		(byte)0x82,
		(byte)0x83,
		(byte)0x84,
		(byte)0x85,
		(byte)0xA0,
		(byte)0xA4,
		(byte)0xA8,
		(byte)0xB4,
		(byte)0xB8,
		(byte)0xD0,
		(byte)0xD7,
		(byte)0xDD,
		(byte)0xDE,
		(byte)0xF0,
		(byte)0xF7,
		(byte)0xFD,
		(byte)0xFE,
		(byte)0xFF
	};
	private static final short[] UNICOHEX =
	{
		(short)0xFFFD,
		(short)0xA0,
		(short)0xA8,
		(short)0xB4,
		(short)0xB8,
		(short)0xD7,
		(short)0xF7,
		(short)0x161,
		(short)0xFD,
		(short)0xA4,
		(short)0xDD,
		(short)0x160,
		(short)0xF0,
		(short)0x152,
		(short)0x178,
		(short)0xFE,
		(short)0xD0,
		(short)0x153,
		(short)0xFF,
		(short)0xDE,
		(short)0x20AC //Euro sign
	};


	/**
	 * Each input byte becomes two output bytes, low byte first: a byte equal to LATINHEX[z] gives
	 * UNICOHEX[z], so 0x1A at index 0 gives 0xFD, 0xFF, and a byte with no match gives itself
	 * followed by 0x00.
	 */
	static byte[] LatinToUnicode(byte[] src, int srcPos, int srcLength)
	{
		int len;
		byte[] dst;

		// Empty input gives an empty result; an invalid range gives null
		if( (srcLength == 0) || (srcPos == src.length) )
			return new byte[0];
		if( (srcPos < 0) || (srcPos > src.length) || (srcLength < 0 ) )
			return null;

		// The length is clamped to the end of the array: a 10-byte src with position 4 and length
		// 20 gives 6 bytes in and 12 out.
		if( (srcLength + srcPos) >= src.length )
		{
			len = src.length - srcPos;
		}
		else
		{
			len = srcLength;
		}

		dst = new byte[len * 2];
		for (int i = 0; i < len; i++)
		{
			if ( (src[ srcPos + i ] >= (byte)0x80) || (src[ srcPos + i] == (byte)0x1A) )
			{
				int z;
				for (z = 0; z < LATINUNICODEMAP; z++)
				{
					if (src[ srcPos + i ] == LATINHEX[z])
					{
						dst[i * 2] = (byte)( 0xFF & UNICOHEX[z]);
						dst[(i * 2) + 1] = (byte)( (0xFF00 & UNICOHEX[z]) >> 8);
						break;
					}
				}
				if (z == LATINUNICODEMAP)
				{
					dst[i * 2] = src[srcPos + i];
					dst[(i * 2) + 1] = 0x00;
				}
			}
			else
			{
				dst[i * 2] = src[srcPos + i];
				dst[(i * 2) + 1] = 0x00;
			}
		}

		return dst;
	}


	/**
	 * Each output byte comes from one 2-byte unit, low byte first; a unit found in UNICOHEX maps
	 * to the paired LATINHEX byte, and any other unit keeps its low byte.
	 */
	static byte[] UnicodeToLatin(byte[] src, int srcPos, int srcLength)
	{
		int len;
		byte[] dst;

		// Empty input gives an empty result; an invalid range gives null
		if( (srcLength == 0) || (srcPos == src.length) )
			return new byte[0];
		if( (srcPos < 0) || (srcPos > src.length) || (srcLength < 0)  )
			return null;

		if( (srcLength + srcPos) >= src.length )
		{
			len = (src.length - srcPos) / 2;
		}
		else
		{
			// An odd length drops its last byte: 7 bytes give 3 units.
			len = srcLength / 2;
		}

		dst = new byte[len];
		for (int i = 0; i < len; i++)
		{
			// little-endian code unit; the low byte is taken unsigned
			short old = (short) ((src[srcPos + (2*i) + 1] << 8) + (src[srcPos + (2*i)] & 0xFF));
			// Units below 127, other than 0x1A, skip the table and keep only their low byte.
			if ( old >= 127 || old == (short)0x1A ) {
				int z;
				for (z = 0; z < LATINUNICODEMAP; z++)
				{
					if (old == UNICOHEX[z])
					{
						dst[i] = LATINHEX[z];
						break;
					}
				}
				if( z == LATINUNICODEMAP ){
					dst[i] = src[srcPos + (2*i)];
				}
			} else {
				dst[i] = (byte)( 0xFF & old);
			}
		}

		return dst;
	}

}
