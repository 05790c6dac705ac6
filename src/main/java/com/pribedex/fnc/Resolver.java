/*
 * Finds the class and method named by a Request and records them in the shared Cache. prepareJars
 * must run first: it compares the request's classpath, dbid and threadsafe flag with the cache and
 * registers jars with JarManager when they differ. It also sets `changed` and, through split,
 * `firstJar`. load then either reuses cache.clazz or loads the class, in order, from the Emulator,
 * the override URLClassLoader or JarManager. It finishes by storing the declared method and its
 * parameter types in the cache.
 */
package com.pribedex.fnc;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.text.MessageFormat;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Java class loader should be used carefully
 * 
 *
 */
public class Resolver {
	private static final Logger log = LoggerFactory.getLogger(Resolver.class);
	
	static URLClassLoader  urlClassLoader = null;
	/**
	 * When this system property names a file, the static block below builds an override class
	 * loader from it.
	 */
	static String overwrite = System.getProperty("teradata.fnc.classloader.file");
	static {
		// Each non-blank line, once trimmed, becomes a "file:" URL; for example "  /opt/x.jar "
		// becomes file:/opt/x.jar. Cache's class loader is used as the parent.
		if (overwrite != null) {
			try {
				BufferedReader br = new BufferedReader(new FileReader(overwrite));
				String text;
				List<URL> list = new LinkedList<URL>();
				while ((text = br.readLine()) != null) {
					String t = text.trim();
					if (t.length() == 0) {
						continue;
					}
					list.add(new URL("file:" + t));
				}

				urlClassLoader = new URLClassLoader(list.toArray(new URL[] {}), Cache.class.getClassLoader());
				System.err.println("class loader replaced with: " + overwrite);
			} catch (IOException e) {
				log.error("resolver:", e);
				// Throwing from the static initializer makes class initialization of Resolver
				// fail, so no Resolver can be used after a read error.
				throw new IllegalArgumentException(e);
			}
		}
	}
	final Cache cache;
	
	final JarManager loader;
    final Request request;
    private String firstJar;
    private boolean changed;
	
    public Resolver(Cache cache, JarManager jarManager, Request request) {
        this.cache = cache;
        this.loader = jarManager;
        this.request = request;
    }
	
	Method load(Class[] types) throws ClassNotFoundException, NoSuchMethodException {
	    Validate.notNull(types);
		log.debug("step2 process request. ");
		final Class cls;
		// `changed` is false only when prepareJars found the same classpath, dbid, threadsafe flag
		// and class name, and no earlier load on this instance has run.
		if (changed) {
			if (Emulator.instance != null) {
				cls = Emulator.instance.loader.loadClass(request.classname);
			} else if (urlClassLoader != null) {
				cls = urlClassLoader.loadClass(request.classname);
				log.info("load classname: {}", request.classname);
			} else {
				log.debug("load classname: {} with jar[0]={}", request.classname, firstJar);
				// firstJar is set by split, so this branch relies on prepareJars having taken a
				// path that called split.
				cls = loader.loadClass(request.classname, firstJar, request.threadsafe);
			}
			cache.classname = request.classname;
			cache.clazz = cls;
		} else {
			// reuse the cached class
			cls = cache.clazz;
		}

		// A missing class or method name ends the request with NoResultException rather than
		// reaching getDeclaredMethod.
		if(cls == null) {
            log.debug("null class");
            throw new JXSPExecution.NoResultException();  
		}	

		if(request.methodname == null) {
            log.debug("null Method");
            throw new JXSPExecution.NoResultException();  
		}

		if (log.isDebugEnabled()) {
			log.debug("step 3 process request. ");
			log.debug("Method: {}", request.methodname);
			log.debug("Types: {}", types.length);

			log.debug("cls.classloader= {}", cache.clazz.getClassLoader());
			log.debug("getDeclaredMethod");
			for (int i = 0; i < types.length; i++) {
				String x = MessageFormat.format("   param[{0}] class={1}, classloader={2}", i, types[i], types[i].getClassLoader());
				log.debug(x);
			}
		}

			log.trace("method changed");
			Method m;
			// Table contract and table operator classes also get an instance stored in
			// cache.instance. This requires exactly one declared constructor, checked via
			// Validate.isTrue. newInstance needs it to be an accessible no-argument constructor.
			if (request.udftype == UdfType.MgcTTUDFTblContract || request.udftype == UdfType.MgcTTUDFTblOp) {
				try {
					final Constructor con[] = cache.clazz.getDeclaredConstructors();
					Validate.isTrue(con.length == 1);
					final Constructor c = con[0];
					cache.instance = cache.clazz.newInstance();
					m = cache.clazz.getDeclaredMethod(request.methodname, types);
				} catch (InstantiationException e) {
					log.error("", e);
					m = null;
				} catch (IllegalAccessException e) {
					log.error("", e);
					m = null;
				}
			} else if (request.udftype == UdfType.MgcTTUDFTblContract || request.udftype == UdfType.MgcTTUDFTblOp) {
				m = cache.clazz.getDeclaredMethod(request.methodname, types);
			} else {
				m = cache.clazz.getDeclaredMethod(request.methodname, types);
			}

			cache.mid = m;
			cache.types = m.getParameterTypes();
			// Setting this after a lookup means any later load call on the same Resolver takes the
			// loading branch again.
			changed = true;
			return m;
	}
	
	/**
	 * The cache is reused only when the classpath is non-null and equal and the dbid and
	 * threadsafe flag also match. The same classpath under two databases still counts as a change.
	 */
	void prepareJars() throws ClassNotFoundException {
		final String[] paths;
		if (request.classpath != null && request.classpath.equals(cache.classpath)
				// when in one cache server we have the same classpath for 2 diff dbs
				// we cannot reuse it.... :(
				&& request.dbid == cache.dbid 
				&& request.threadsafe == cache.threadsafe) {
			// Same jars with a different class: firstJar is refreshed and the class reloaded, but
			// the jars are not re-registered.
			if (!request.classname.equals(cache.classname)) {
				
				log.trace("classname changed: old= new=", request.classname, cache.classname);
				paths = split();
			    changed = true;   
			} else {
				log.trace("classname is in the cache, resuse", request.classname, cache.classname);
                // do nothing we reuse the same class
			}
		} else {

			log.trace("classpath changed: old={} new={}", cache.classpath, request.classpath);
			paths = split();
			// This global flag is set on any classpath change, and the new class loader key is
			// kept in the cache.
			JServer.anyClsPathChanged = true;
			String ckey = loader.resolveClassPathJars(paths, request.dataaccess, request.classname, request.threadsafe);
			cache.classpath = request.classpath;
			cache.dbid = request.dbid;
			cache.threadsafe = request.threadsafe;
			cache.classLoaderKey = ckey;
			changed = true;
						
		}
	}
	
	/**
	 * Each ";"-separated entry is prefixed with javaLibraryPath, "tdbs_" plus the dbid, and the
	 * separator. For example, "a.jar;b.jar" with dbid 5 gives javaLibraryPath + "tdbs_5" +
	 * SEPARATOR + "a.jar" first. javaLibraryPath is joined directly to "tdbs_", so any separator
	 * between them must already end javaLibraryPath.
	 */
	private String[] split() {
		String[] paths;
		String separator = JarManager.SEPARATOR;
		paths = request.classpath.split(";");   
		
		StringBuilder listAllFiles = new StringBuilder(128);
        
		for (int i = 0; i < paths.length; i++){
		    paths[i] = request.javaLibraryPath + "tdbs_" + request.dbid +
		    		 separator + paths[i];
		    listAllFiles.append(paths[i]);
       }
		// Only the first resolved entry is kept, and load passes it to JarManager.loadClass.
		firstJar = paths[0];
		return paths;
	}
}
