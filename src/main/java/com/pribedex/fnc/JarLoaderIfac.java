/*
 * Operations of a class loader over a jar list: class and resource lookup, its jar names and path,
 * and cleanup.
 */
package com.pribedex.fnc;

import java.net.URL;

public interface JarLoaderIfac {
	public URL getResource(String resourceName);
	public String getJarName();
	public Class<?> findClass(String name) throws ClassNotFoundException;
	 public Class<?> locateClass(String name, String jarFile) throws ClassNotFoundException;
	 public String getDBSJar();
	 public String getDBSJarPath();
	 public String[] getJars();
	 public void cleanUp();
}
