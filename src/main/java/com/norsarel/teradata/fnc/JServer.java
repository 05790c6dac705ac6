package com.norsarel.teradata.fnc;

/**
 * This class provides access to various methods and variables for use by UDFs
 * and MTSs.
 */
public class JServer extends com.pribedex.fnc.JServer {
}
