package com.norsarel.teradata.fnc;

/**
 * Empty abstract alias of com.pribedex.fnc.Context, kept under the com.norsarel package name.
 */
public abstract class Context extends com.pribedex.fnc.Context {
}
