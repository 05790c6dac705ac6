package com.pribedex.fnc;

import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.text.MessageFormat;
import java.util.Enumeration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DynamicJarLoader is basically wrap around URLClassLoader
 * It gets list of jars and/with list of directories as input and uses
 * ClassLoader APIs for class loading..
 */
class DynamicJarLoader extends ClassLoader implements JarLoaderIfac {

	/**
	 * DBS_JAR name
	 */
	final String dbsJar;
	/**
	 * DBS_JAR name would be scattered across multiple places
	 * like directories and jar files.
	 */
	final String dbsJarPath;
	/**
	 * List of jar files
	 */
	final String jars[];

	/**
	 * Parent JarManager
	 */
	private final JarManager loader;
	/**
	 * Logged under the DynamicJarLoader name.
	 */
	private final static Logger log = LoggerFactory.getLogger(DynamicJarLoader.class);
	private URLClassLoader myClassLoader = null;


	/**
	 * This constructs a JarLoader object necessary for loading classes from
	 * the jar itself.
	 *
	 * @param loader JarManager
	 * @param dbsJar Name of DBS jar
	 * @param dbsJarPath semicolon separated paths of the jars
	 */
	DynamicJarLoader(JarManager loader, String dbsJar, final String dbsJarPath) {

		this.loader = loader;
		com.pribedex.fnc.Validate.notNull(dbsJar);
		com.pribedex.fnc.Validate.notNull(dbsJarPath);

		this.dbsJar = dbsJar;
		this.dbsJarPath = dbsJarPath;

		// split path
		this.jars = this.dbsJarPath.split(";");

		if(log.isDebugEnabled()) {
			log.debug("Loader {} jars:",dbsJar, dbsJarPath);
			for (String jar : this.jars) {
				log.debug("jar: {}", jar);
			}
		}

		 // create single URLClassLoader instance.
		try {
				URL[] urls = new URL[jars.length];
				for(int i=0;i<jars.length;i++){
				   // Paths are used as they stand with a "file:" prefix. A directory needs a
				   // trailing '/' for URLClassLoader to treat it as one.
				   urls[i] = new URL("file:" + this.jars[i]);
				}
			    // Parents to this class's own loader, so platform and library classes resolve
			    // there first.
			    myClassLoader = new  URLClassLoader(urls,  this.getClass().getClassLoader());
				if(myClassLoader == null)
					throw new Exception("Loading DynamicJarLoader failed.");
		}catch(Exception ex_ ){
			       // On failure the error is only logged and myClassLoader stays null, so later
			       // lookups throw NullPointerException.
			       log.debug("jar: {}", ex_.getMessage());
		}

	}


	/**
	 * Every resource lookup goes to the URL loader rather than this ClassLoader's own parent
	 * chain.
	 */
	@Override
	public URL getResource(String name){
	     log.debug("***** Resource bundle**** {}", name);
		 try {
		     return myClassLoader.getResource(name);
		 } catch (Exception ex) {
			 log.error("", ex);
			 return null;
		 }
	}

	@Override
	public Enumeration<URL> getResources(String name) {
		log.debug("***** Resource bundle**** {}", name);
		   try {
				return myClassLoader.getResources(name);
			 } catch (Exception ex) {
				 log.error("", ex);
			 return null;
		 }
	}

	@Override
	public InputStream getResourceAsStream(String name) {
		try {
			return myClassLoader.getResourceAsStream(name);
		} catch (Exception ex_) {
			log.error("", ex_);
			return null;
		}


	}

	@Override
	public synchronized Class<?> locateClass(String name, String msg) throws ClassNotFoundException {
		if(log.isDebugEnabled()) {
			log.debug(MessageFormat.format("resolveClass: {0} {1} {2}", name, dbsJarPath, msg));
		}
		return  myClassLoader.loadClass(name);
	}

	@Override
	public Class<?> findClass(String className) throws ClassNotFoundException {
		return myClassLoader.loadClass(className);
	}

	@Override
	public String getJarName() {
		// Reports the first path segment as the jar name.
		log.debug("getJarName: {}", jars[0]);
		return jars[0];
	}

	@Override
	public String getDBSJar() {
		return dbsJar;
	}

	@Override
	public String getDBSJarPath() {
		return dbsJarPath;
	}

	@Override
	public String[] getJars() {
		return jars;
	}

	/**
	 * Dropping the reference is the only cleanup. The URLClassLoader is not closed.
	 */
	@Override
	public void cleanUp() {
		myClassLoader = null;
			return ;
	}

}
