/*
 * Holds a URLClassLoader and a public static instance field for shared access.
 */
package com.pribedex.fnc;

import java.net.URLClassLoader;

public class Emulator {

  URLClassLoader loader;

  public static Emulator instance;

}
