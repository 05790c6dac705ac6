package com.norsarel.teradata.fnc;

/**
 * Empty subclass that keeps this package name usable and inherits everything.
 */
public class JXSPExecution extends com.pribedex.fnc.JXSPExecution {
}
