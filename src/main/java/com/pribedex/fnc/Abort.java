/*
 * An unchecked exception that declares no members, so its instances carry no message.
 */
package com.pribedex.fnc;

public class Abort
        extends RuntimeException {
}
