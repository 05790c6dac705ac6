package com.norsarel.teradata.fnc;

/**
 * Empty alias of com.pribedex.fnc.FNCcall so the com.norsarel package name still resolves.
 */
public class FNCcall extends com.pribedex.fnc.FNCcall {
}
