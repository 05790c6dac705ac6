/*
 * Holds one package-wide static flag, keep, initialized to true.
 */
package com.pribedex.fnc;

public class Legacy {
	static boolean keep = true;
}
