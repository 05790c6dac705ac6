package com.norsarel.teradata.fnc;

/**
 * Empty alias of com.pribedex.fnc.QueryBand under the com.norsarel package name.
 */
public class QueryBand extends com.pribedex.fnc.QueryBand {
}
