package com.norsarel.teradata.fnc;

/**
 * The Loader enables interfaces from the FNC sub-package to be reloaded from an
 * alternate class loader. This is used to access JServer, FNCcall and other
 * classes in that package from Java User-Defined Functions. It is solely for
 * support of Java UDFs and MTSs and no user applications should ever use it.
 */
public class Loader extends com.pribedex.fnc.Loader {
}
