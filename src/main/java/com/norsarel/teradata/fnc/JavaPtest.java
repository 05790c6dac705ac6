package com.norsarel.teradata.fnc;

/**
 * Empty alias of com.pribedex.fnc.JavaPtest under the com.norsarel package name.
 */
public class JavaPtest extends com.pribedex.fnc.JavaPtest {
}
