package com.pribedex.fnc;

import com.pribedex.fnc.operator.BufferOperator;
import com.pribedex.fnc.operator.DualBufferOperator;
import com.pribedex.fnc.operator.PartitionOperator;
import com.pribedex.fnc.operator.TableOperator;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.UndeclaredThrowableException;
import java.net.URL;
import java.net.URLClassLoader;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JarManager {

	private static final Logger log = LoggerFactory.getLogger(JarManager.class);
	
	// Configuration variables
	static String jdbcPath;
	static final String SEPARATOR = System.getProperty("file.separator");
	private String javFncPath;

	private final Map<String, JarLoaderIfac> loaders;  	// map: jar file name without version -> classloader
	private final Map<String, JarLoaderIfac> dyna_loaders; 	// map: jar file name without version -> dynamic classloader
	
	enum Check {
		
		// Status code
		OK (0),
		NOCLASS (1),
		NOMETHOD (2),
		BADCLSMODIFIER (3),
		BADMEDMODIFIER (4),
		BADRETURNTYPE (5),
		BADJARFORMAT (6),
		JAVAPTESTERR (-1);

		int code;
		Check(int code){ this.code = code; }
	}

	/* If JVM memory is released frequently,
	 * This will result in unnecessary frequent creation of resources
	 * 
	 * So we use BoundHashMap with a minimum MAX size at 5000 or 1000 (according to the number of different jar files) 
	 * for necessary. 
	 */

	//use map to stroe jar path,so that we can remove the old paths efficiently
	private final Map<String, String> jarPaths = new HashMap<String, String>();
	
	private final Map<String, String> paths = new HashMap<String, String>();
	
	private final List<String> existFileList = new ArrayList<String>();	
	
	private boolean jdbcFlag;

	public enum Mode {
		XSP, PTEST, UDF
	}

	private final Mode mode;
	
	private String jarDirName;

	/* running servers' file path */	
	private final Set<String> runningFileList = new HashSet<String>();
    
    /**
     * Constructor
     */
    public JarManager(final Mode mode) {
    	this.mode = mode;
    	
    	// UDF mode keeps up to 1000 loaders per cache and the other modes keep 5000; beyond that
    	// the least recently used loader is evicted.
    	final int cacheSize = 1000 * ((mode == Mode.UDF) ? 1 : 5);
    	if (mode == Mode.PTEST)
    		;		// no trace
    	else
    		log.debug(MessageFormat.format("JarManager: thread={0}, mode={1}",
					Thread.currentThread(), mode));
    	// Both caches are access-ordered and bounded, so a lookup also refreshes that entry's
    	// place in the eviction order.
    	loaders = new BoundHashMap(cacheSize);
    	dyna_loaders = new BoundHashMap(cacheSize);
    }    
	
    String getJdbcPath() {
    	return jdbcPath;
    }

    synchronized void setJdbcFlag(boolean jdbcFlag) {
    	this.jdbcFlag = jdbcFlag;
    }

    /**
     * @param classObject
     * @return true if the class has a single no-arg constructor and its instance is an operator
     */
    boolean isOperator(final Class<?> classObject) {
        if (classObject == null) return false;
        final Constructor[] contructors = classObject.getDeclaredConstructors();
        if (contructors.length != 1) return false;
        if (contructors[0].getParameterTypes().length != 0) return false;

        Object instance;
        try {
			// This instantiates the class, so its constructor and static initializers run during
			// the check.
			instance = classObject.newInstance();
		} catch (final IllegalAccessException e) {
			return false;
		} catch (final InstantiationException e) {
			return false;
		}

        if (instance instanceof TableOperator)
        	return true;
        if (instance instanceof PartitionOperator)
        	return true;
        if (instance instanceof BufferOperator)
        	return true;
        if (instance instanceof DualBufferOperator)
        	return true;
        return false;
    }

	/**
	 * check method
	 * 
	 * @param jarPath
	 * @param classpath
	 * @param className
	 * @param methodName
	 * @param paramTypes
	 * @param rtnClass
	 * @return
	 */
	Check checkMethod(final String jarPath, final String classpath, final String className,
			final String methodName, final Class<?>[] paramTypes, final Class<?> rtnClass) {

		// This check is only allowed in PTEST mode.
		Validate.isTrue(mode == Mode.PTEST);
    	if (log.isTraceEnabled()) log.trace(MessageFormat.format(
    			"checkClass: Jar={0}, ClassPath={1}, Class={2} Method={3}",
    			jarPath, classpath, className, methodName));
        Class<?> clazz = null;
        try {
        	clazz = checkClass(className, jarPath, classpath);
            if (clazz == null) {
            	return Check.JAVAPTESTERR;
            }

            // The modifiers must equal PUBLIC exactly, so a public final or public abstract class
            // is reported as BADCLSMODIFIER.
            if (clazz.getModifiers() != Modifier.PUBLIC) {
            	return Check.BADCLSMODIFIER;
            }
            final Method method = clazz.getDeclaredMethod(methodName, paramTypes);
            if (rtnClass != method.getReturnType()) {
            	return Check.BADRETURNTYPE;
            }
            // The method modifiers must be exactly public and static; any extra modifier such as
            // synchronized or final gives BADMEDMODIFIER.
            if (method.getModifiers() != (Modifier.STATIC | Modifier.PUBLIC)) {
            	return Check.BADMEDMODIFIER;
            }
            return Check.OK;
        } catch (NoSuchMethodException e) {
        	// A class without the named method still passes if it is an operator with a single
        	// no-arg constructor.
        	if (isOperator(clazz)) return Check.OK;
            if (Loader.debug) System.err.println("No such method");
            e.printStackTrace();
            return Check.NOMETHOD;
        } catch (ClassNotFoundException e) {
            if (Loader.debug) System.err.println("Class not found.");
            e.printStackTrace();
            return Check.NOCLASS;
        }
	}

	/**
	 * The augmented JavaFnc Server may create a JDBC connection object to the DBS.
	 * An open JDBC connection is needed to perform some operations like getMetaData
	 * such as task on the DBS.
	 * 
	 * We get the classloader for the JDBC class files because supposedly that very same
	 * classloader is also needed for any custom classes that are fabricated from JDBC classes.
	 * Hence this method creates a JDBC driver class and extracts its classloader as a return result.
	 * 
	 * @param className
	 * @return the JDBC driver's classloader, or null
	 */
	private ClassLoader getJDBCClassLoader(final String className) {

		ClassLoader jcloader = null;
		// Only the GetColumns class gets the JDBC driver's loader; for every other class, and for
		// a null name, this returns null.
		final boolean isauxdbjdbc = (className != null && className.equals("com.pribedex.tblop.GetColumns"));
		if (!isauxdbjdbc)
			return jcloader;

		// create JDBC class to determine whether we get a classloader
		try {
			final StringBuffer bufLogLine = new StringBuffer(100);
			final Class<?> jc;
			// The driver jar is registered before it is loaded, so loadJdbcClass can find its
			// loader under the terajdbc4 key.
			setClassPath("terajdbc4.jar", getJdbcPath());
			jc = loadJdbcClass("com.pribedex.jdbc.TeraDriver", "terajdbc4.jar");
			log.debug("JDBCDriver loaded");
			jcloader = jc.getClassLoader();
			if (log.isDebugEnabled()) {
				ClassLoader dcloader = jcloader;
				// Each loader in the parent chain is logged up to the bootstrap loader, whose
				// parent is null.
				do {
					if (bufLogLine.length() > 0)
						bufLogLine.delete(0, bufLogLine.length());
					if (dcloader instanceof URLClassLoader) {
						for (URL url : ((URLClassLoader) dcloader).getURLs()) {
							bufLogLine.append(url.getFile());
							bufLogLine.append(System.getProperty("path.separator"));
						}
						log.debug(bufLogLine.toString());
					} else if (dcloader instanceof JarLoader) {
						bufLogLine.append(((JarLoader)dcloader).getJarName());
						log.debug(bufLogLine.toString());
					} else
						log.debug("JarManager.getJDBCClassLoader: Unknown classloader instance");
					dcloader = dcloader.getParent();
				} while(dcloader != null);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return jcloader;
	}

	/**
	 * Here we are trying to
	 * 
	 * 1. load the jar
	 * 2. load the class inside of the jar
	 * 3. return the class
	 * 
	 * @param className
	 * @param jarPath
	 * @param classpath
	 * @return
	 * @throws ClassNotFoundException
	 */
	private Class<?> checkClass(final String className, final String jarPath, final String classpath)
			throws ClassNotFoundException {

		// SQL-H get the name of the jar without version
		final String libName = getLocalJarName(jarPath);
		log.trace("localJarName={}", libName);
		
		// SQL-H If dyn we use a dynamic loader cache
		final boolean bDynamic = isThreadSafe(className);

		final JarLoaderIfac loader;
		
		// SQL-H no classpath - then we create a new dynamic loader instance, or new default loader instance
		if (classpath == null || classpath.length() == 0) {
			if (className != null && bDynamic ) {
				loader = new DynamicJarLoader(this, libName, jarPath);
			} else {
				loader = new JarLoader(this, libName, jarPath, getJDBCClassLoader(className));
			}
		} else {
			addClassPath(libName, classpath, jdbcFlag, className, bDynamic);
			
			// SQL-H classpath exists then se get relevant loader instance
			if (className != null && bDynamic) {
				// Dynamic loaders are cached per thread, so the key is the jar name plus the
				// thread id, for example "jarlib@EXE_12_3".
				final String libid = libName + getThreadID();
				loader = dyna_loaders.get(libid);				
			} else {
				loader = loaders.get(libName);
			}
		}
		log.trace("Loader found: {}", libName);
		return loader.locateClass(className, jarPath);
	}

	/**
	 * @param path
	 * @return jar file name without directory and suffix (and without version unless in UDF mode)
	 */
	private String getLocalJarName(final String path) {
		log.trace("getLocalJarName: {}", path);
		// Because of the +1, beginIndex is 0 when the path has no separator, so a bare file name
		// is taken whole.
		final int beginIndex = path.lastIndexOf(SEPARATOR) + 1;
		if(beginIndex < 0) {
			log.error("Bad jarname separator");
			return null;
		}
		final int endIndex = path.lastIndexOf(".jar");
		if (endIndex < 0) {
			log.error("Bad jarname suffiix");
			return null;
		}
		// For example, "/d/e/jarlib_3.jar" gives "jarlib_3"; outside UDF mode the text after the
		// last '_' is dropped, giving "jarlib".
		final String localJarName = path.substring(beginIndex, endIndex);
		final int index = localJarName.lastIndexOf("_");
		if (index < 0) {
			if (! path.endsWith("terajdbc4.jar"))
				log.warn("*** Invalid Jar name encountered. ***: {}", path);
			return localJarName;
		}
		// UDF mode keeps the version suffix, so two versions of one jar get separate cache keys.
		if(mode == Mode.UDF) {
			return localJarName;
		}
		final String jarname = localJarName.substring(0, index);
		log.trace("localJarName= {}", jarname);		
		return jarname;
	}
   
	/**
	 * @param libName - jar file name without version - e.g. jarlib
	 * @param addedPath - jar file paths separated by ';'
	 * @param jdbcFlag
	 */
	private void addClassPath(final String libName, final String addedPath,
			final boolean jdbcFlag, final String className, final boolean bDynamic) {
    	if (log.isTraceEnabled()) log.trace(MessageFormat.format(
    			"addClassPath: {0} {1} {2}", libName, addedPath, jdbcFlag));
		String jarname = libName;
		final String libid = libName + getThreadID();
		String path = addedPath;
		log.trace("SetClassPath:  {}", libName);

	/* jdbc path */
		if(jdbcFlag && !jarname.equals("terajdbc4.jar")) {
			// The JDBC jar path is appended, using the same ';' separator as the other entries, so
			// classes can use the driver.
			path = path.concat(";").concat(jdbcPath);			
		}
	/* terajdbc4.jar is registered under its local name only once */
		if (jarname.equals("terajdbc4.jar")) {
			jarname = getLocalJarName("terajdbc4.jar");
			if (! jarPaths.containsKey(jarname))
				jarPaths.put(jarname, jarname);
		}
				
		/* SQL-H dynamic classes use the per-thread dynamic loader cache */

		if (bDynamic) {
			// A dynamic loader is only created when a class name is given, and it is stored under
			// the name plus the thread id.
			if (! dyna_loaders.containsKey(libid)) {
				JarLoaderIfac loader = null;
				if (className != null) {
					loader = new DynamicJarLoader(this, jarname, path);
					jarname = jarname + getThreadID();
					dyna_loaders.put(jarname, loader);
				}				
			} else
				jarname = libid;
			
		} else if (!loaders.containsKey(jarname) ||
				!loaders.get(jarname).getDBSJarPath().equals(path)) {
			ClassLoader loader = null;
			if (jdbcFlag)
				loader = new JarLoader(this, jarname, path);
			else
				loader = new JarLoader(this, jarname, path, getJDBCClassLoader(className));
	        ((Map) loaders).put(jarname, loader);
		}
		if (!paths.containsKey(jarname) || !paths.get(jarname).equals(path)) {
			paths.put(jarname, path);
		}

		if (Loader.debug) {
			log.debug("SetClassPath complete.");
			log.debug("");
		}
    }	

	private void cleanUpLoaders(final Map<String, JarLoaderIfac> map, final boolean bDynamic) throws Exception {
		
		getJarDirPath(map);
		if (jarDirName == null) {
			return; 
		}
		
		// The keys are copied first because entries are removed from the map inside the loop.
		final Object[] keys = map.keySet().toArray();
		existFileList.clear();
		visitAllFiles(new File(jarDirName));
		for (int i = 0; i < keys.length; i++) {
		  	// The driver loader is never removed here.
		  	if(keys[i].equals("terajdbc4")) continue;
		  	
		  	//if there is one jar not existing,then remove it
		  	final JarLoaderIfac loader = map.get(keys[i]);		  	
		  	boolean bRemove = false;
		  	final Object[] names = jarPaths.keySet().toArray();
		  	for (int j = 0; j < loader.getJars().length; j++) {
					final String localJarName = getLocalJarName(loader.getJars()[j]);
		  				  		
		  		// A loader is dropped if any of its jars no longer exists under the jar directory.
		  		if ( existFileList.isEmpty() || !existFileList.contains(localJarName)) {
	  	    			bRemove = true;
	  	    			log.debug("remove jar: {}", localJarName);
	  	    			//remove not the latest one
	  	    			for (int k = 0; k < names.length; k++) {
	  	    				// The jarPaths keys for a removed jar have the form
	  	    				// "<localname>@<thread id>", so every thread's entry for it is
	  	    				// removed.
	  	    				if (((String)names[k]).startsWith(localJarName+"@")) {
						  		jarPaths.remove(names[k]);
	  	    				}
	  	    			}
					}
		  	}
		  	
		  	if(bRemove) {
				paths.remove(keys[i]);
		  		/* remove from dynamic loader cache */
		  		if (bDynamic) {
		  			// Dynamic keys carry "@thread id"; the text before '@' is the cache key used
		  			// by DynaLoaderCache.
		  			int idx = ((String) keys[i]).indexOf('@');
		  			if (idx > 0) {
		  				/* cache key is jarname without thread id */
						DynaLoaderCache.DestroyDynaLoaderCache(((String) keys[i]).substring(0, idx));  							
		  			}
		  		}
				// The loader is cleaned up before it leaves the map, so no reference to a live
				// loader is dropped without cleanup.
				loader.cleanUp();
				map.remove(keys[i]);
		  	}
		}
		
	}
	
	/**
	 * Removes loaders whose jar files no longer exist.
	 */
	public synchronized void cleanUpOldJars() {
		// Only allowed in UDF mode.
		Validate.isTrue(mode == Mode.UDF);

		if (log.isDebugEnabled()) {
			final String logMsg = MessageFormat.format(
					"thread={0} loader.cleanUpOldJars()", Thread.currentThread());
			log.debug(logMsg);
		}
		
		// do nothing if no jars were included in requests between last clean up and current one. 
		if (loaders.isEmpty() && dyna_loaders.isEmpty())
			return;

		try {	

			cleanUpLoaders(loaders, false);
			
			cleanUpLoaders(dyna_loaders, true);
			
			log.debug(MessageFormat.format(
					"after clean up: loaders={0} jarPaths={1} paths={2} existFileList={3}", 
					loaders.size(), jarPaths.size(), paths.size(), existFileList.size())); 
			log.debug(MessageFormat.format(
					"after clean up: dynaloaders={0} jarPaths={1} paths={2} existFileList={3}", 
					dyna_loaders.size(), jarPaths.size(), paths.size(), existFileList.size())); 
			// report() runs a full garbage collection, so this debug line costs a GC.
			log.debug("report: {}", report());
		}
		catch(OutOfMemoryError err) {
			outOfMemoryErrorClear(err);
		}
		catch(Throwable t) {
			log.error("clean up failed: ", t);
		}
	}
    
	/* report Java memory consumption in Mb */
    public static String report() {
		long freeJavaMemory = 0;
		long totalJavaMemory = 0;
		long mbs = 1024 * 1024;
    	Runtime java = Runtime.getRuntime(); // Java runtime
		java.gc();
		freeJavaMemory = java.freeMemory(); // Free memory
		totalJavaMemory = java.totalMemory(); // Total memory
    	StringBuilder s = new StringBuilder("Java memory(Mb): ");
		s.append(" total: ").append(totalJavaMemory / mbs).append(",");
		s.append(" free: ").append(freeJavaMemory / mbs).append(", ");
		s.append(" max: ").append(java.maxMemory() / mbs);
    	return s.toString();
    }

    double getHeapUseRate() {
    	long totalmem = Runtime.getRuntime().maxMemory();
    	final long jvmsize = Runtime.getRuntime().totalMemory();
		final long jvmfree = Runtime.getRuntime().freeMemory();
    	// maxMemory returns Long.MAX_VALUE when no heap limit is set; the current heap size is
    	// used instead. For example, 600 MB used of a 1000 MB max gives 0.6.
    	if(totalmem == Long.MAX_VALUE)
    		totalmem = jvmsize;
    	return (double)(jvmsize-jvmfree)/totalmem;
  	}
    
	/**  
	 *   auto clean up all loaders except for the running servers
	 */
    synchronized void autoCleanUpOldJars() {
   	if (log.isDebugEnabled()) {
		final String logMsg = MessageFormat.format(
				"thread={0} loader.autoCleanUpOldJars()", Thread.currentThread());
		log.debug(logMsg);
	}
	   // The flag is cleared only after the deep cleanup has run, so a change is acted on once.
	   if (JServer.anyClsPathChanged) {
		deepCleanUpOldJars();
		JServer.anyClsPathChanged = false;
	   } else
		cleanUpOldJars();
    }

	/**
	 * Find out all jars not used by running servers, then clean them up.
	 * Jars containing the PTL package only get their old version paths removed.
	 */
	private void deepCleanUpOldJars() {
		try {

			final ControlThread[] cts = JServer.ControlThreadArray;
			runningFileList.clear();
			visitAllRunningFiles(cts);
			
			final Object[] names = paths.keySet().toArray();
			for (int i = 0; i < names.length; i++) {
				final String nameString = (String) names[i];
				
				// A combined key "a;b" becomes "a.jar;b.jar" so it can be compared with the
				// classpath strings of the running servers.
				final String nameString1 = nameString.replaceAll(";", ".jar;");
				final String nameString2= nameString1 + ".jar";
				
				// Jars containing the PTL package keep their loader; only stale version entries in
				// jarPaths are removed.
				if (isPTLInside(nameString, paths)) {
					removeOldJarPaths(nameString);
				}else if( runningFileList.size()==0 || !runningFileList.contains(nameString2)){
					final JarLoaderIfac loader = loaders.get(names[i]);
					if(loader!=null) {
						final Object[] names2 = jarPaths.keySet().toArray();
					  	for (int j = 0; j < loader.getJars().length; j++) {
							final String localJarName = getLocalJarName(loader.getJars()[j]);
							for (int k = 0; k < names2.length; k++) {
								if (((String)names2[k]).startsWith(localJarName+"@")) {
									jarPaths.remove(names2[k]);
								}
							}
						}
						
						paths.remove(names[i]);
						loader.cleanUp();
						loaders.remove(names[i]);
					}
				}
			}
		}
		catch(OutOfMemoryError err) {
			outOfMemoryErrorClear(err);
		}
		catch(Throwable t) {
			log.error("Unexpected when deep cleanup jar libs.", t);
		}
	}

	/**
	 * find jars under the running DFC server 
	 * @param cts
	 */
	private void visitAllRunningFiles(final ControlThread[] cts) {
		for (final ControlThread controlThread : cts) {
			// Empty server slots and servers with no cached classpath are skipped.
			for (int j = 0; j < controlThread.Servers.length; j++) {
				final ServerThread serverThread = controlThread.Servers[j];
				if (serverThread != null && serverThread.cache != null
						&& serverThread.cache.classpath != null)
					runningFileList.add(serverThread.cache.classpath);
			}
		}

	}
	
	/**
	 * Sets jarDirName from the first non-JDBC loader's jar, if not yet set.
	 * @param map 
	 */
	private void getJarDirPath(final Map<String, JarLoaderIfac> map) {
		if (jarDirName == null) {
			final Object[] names = map.keySet().toArray();
			for (int i = 0; i < names.length; i++) {
				if (names[i].equals("terajdbc4")) continue;
				
				// The directory is two levels above the first jar, for example "/x/y" for
				// "/x/y/z/jarlib_1.jar". It is computed once and then kept.
				final String jarName = map.get(names[i]).getJars()[0];
				
				jarDirName = jarName.substring(0, jarName.lastIndexOf(SEPARATOR));
				final int idx = jarDirName.lastIndexOf(SEPARATOR);
				jarDirName = jarDirName.substring(0, idx);
				break;
			}
		}
	}

	/**
	 * @param dir
	 */
	private void visitAllFiles(final File dir) {
		log.trace("visitAllFiles");

		if (dir.isDirectory()) {
			final String[] children = dir.list();
			for (final String element : children) {
				try {
					visitAllFiles(new File(dir, element));
				} catch (Exception e) {
					log.error("Unexpected when visitAllFiles.", e);
				}
			}
		} else {
			final String name = dir.getName();
			// Only files named jarlib*.jar count, and they are recorded without ".jar" so they
			// match getLocalJarName in UDF mode.
			if (name.startsWith("jarlib") && name.endsWith(".jar"))
				existFileList.add( name.substring(0, name.length() - 4));
		}
	}

	public synchronized JarLoaderIfac getClassLoaderForJar(final String name, final String jarPath, final boolean bDynamic) {

		if (log.isDebugEnabled()) {
			final String logMsg = MessageFormat.format(
					"thread={0} loader.getClassLoaderForJar({1})",
					Thread.currentThread(), name);
			log.debug(logMsg);
		}
		if (jarPath != null && bDynamic) {
			final String libid = name + getThreadID();
			return dyna_loaders.get(libid);
		} else
        	return loaders.get(name);
    }

	public synchronized Class<?> loadJdbcClass(final String className, final String jarPath)
			throws ClassNotFoundException {
		return loadClass(className, jarPath, false);
	}

	public synchronized Class<?> loadClass(final String className, final String jarPath, final boolean bDynamic)
			throws ClassNotFoundException {
		if (log.isDebugEnabled()) {
			final String logMsg = MessageFormat.format(
					"thread={0} loader.loadClass({1},{2})",
					Thread.currentThread(), className, jarPath);
			log.debug(logMsg);
		}
		try {
			// terajdbc4 is registered without thread id
			final String localJarName = getLocalJarName(jarPath);
			final String newName;
			// The driver entry is stored without a thread id, while every other jar is looked up
			// per thread.
			if (localJarName.equals("terajdbc4"))
				newName = jarPaths.get(localJarName);
			else
				newName = jarPaths.get(localJarName + getThreadID());
			
			Validate.notNull(newName);

			final JarLoaderIfac loader;
			if (className != null && bDynamic) {
				loader = dyna_loaders.get(newName);
			} else
				loader = loaders.get(newName);
			
			Validate.notNull(loader);
			return loader.locateClass(JarLoader.formatClassName(className), jarPath);
		} catch(Throwable th) {
			log.error("load class failed:", th);
			if(th.getMessage() != null && th.getMessage().startsWith("jar_file_is_missing"))
				throw new ClassNotFoundException("jar_file_is_missing [" + jarPath + "]");
			else
			    throw new ClassNotFoundException(className + ": not found");
		}
	}

	/**
	 * In UDF mode, returns an id derived from the executing thread's name
	 * ("@EXE_<exec>_<seq>"); otherwise an empty string.
	 */
	private String getThreadID() {
		if(mode == Mode.UDF) {
			final String threadName = Thread.currentThread().getName();
			// The thread name "Exec_12-3_7" gives "@EXE_12_3"; the last number is not used. A name
			// that does not match, or any mode other than UDF, gives "".
			final Pattern p = Pattern.compile(
					"^(Exec_)(\\d+)\\-(\\d+)\\_(\\d+)$");
			final Matcher m = p.matcher(threadName);
			if (m.matches()) {
				final int execId = Integer.parseInt(m.group(2)); //execId
				final int seq  = Integer.parseInt(m.group(3)); //sequence
				return "@EXE_" + execId + "_" + seq;
			}
			else
				return "";
		}
		else
			return "";
	}

	protected synchronized void release(final String jarName) {
		log.debug("release jar: {}", jarName);
		
		final String localJarName = getLocalJarName(jarName);
		// In UDF mode the keys carry a thread id, "<localname>@<thread id>"; every thread's is removed.
		jarPaths.keySet().removeIf(k -> k.equals(localJarName) || k.startsWith(localJarName + "@"));
		final Object[] names = paths.keySet().toArray();
		for (int i = 0; i < names.length; i++) {
			// This is a substring match, so every combined classpath that contains the jar's path
			// is removed along with its loader.
			if (paths.get(names[i]).contains(jarName)) {
		  		paths.remove(names[i]);
				if(loaders.containsKey(names[i]))
					loaders.remove(names[i]);
		  	}
		}
	}

	/* registers the jars under a combined jar name and sets up their class path */
	protected synchronized String resolveClassPathJars(final String[] jars, final boolean bJdbcFlag, final String className, final boolean bDynamic)
			throws ClassNotFoundException {

		if (log.isDebugEnabled()) {
			final String logMsg = MessageFormat.format(
					"thread={0} loader.resolveClassPathJars([],{1})",
					Thread.currentThread(), bJdbcFlag);
			log.debug(logMsg);
			for (int i = 0; i < jars.length; i++) {
				log.debug("jar[{}]={}", i, jars[i]);
			}
		}
		
		final String threadId = getThreadID();
		
		// For example, jars "/d/e/a_1.jar" and "/d/e/b_2.jar" outside UDF mode give classpath
		// "/d/e/a_1.jar;/d/e/b_2.jar" and combined name "a;b".
		String classpath = jars[0];
		
		// logical jar name consists of several physical jar file names
		String combinedJarName = getLocalJarName(jars[0]);
		
		for (int i = 1; i < jars.length; i++) {
			classpath += (";" + jars[i]);
			combinedJarName += (";" + getLocalJarName(jars[i]));
		}
		
		String strCombinedJarKey = "";

		for (int i = 0; i < jars.length; i++) {
			final String localJarName = getLocalJarName(jars[i]);
			
			// key is combo of file name (physical) and thread id to generate unique id
			strCombinedJarKey = localJarName + threadId;
			
			if (className != null && bDynamic) {
				strCombinedJarKey = combinedJarName + getThreadID();
				// Each physical jar maps to the combined key, so loadClass can go from any one jar
				// to the shared loader.
				jarPaths.put(localJarName + getThreadID(), strCombinedJarKey);				
			}
			else {
			    jarPaths.put(localJarName + getThreadID(), combinedJarName);
			}
		}
		
		// we return a key associated with a combination of jars
		// the class path is only set up when not running in the emulator
		if(Emulator.instance == null)
			addClassPath(combinedJarName, classpath, bJdbcFlag, className, bDynamic);
		return combinedJarName;
	}

	protected synchronized void setClassPath(final String name, final String path)
			throws ClassNotFoundException {
		
		if (log.isDebugEnabled()) {
			final String logMsg = MessageFormat.format("thread={0} loader.setClassPath({1},{2})",
				Thread.currentThread(), name, path );				
			log.debug(logMsg);
		}		
		addClassPath(name, path, jdbcFlag, null, false);
	}

	protected synchronized void setJavFncPath(final String path) {
		if (log.isDebugEnabled()) {
			final String logMsg = MessageFormat.format(
					"thread={0} loader.setJavFncPath({1})",
					Thread.currentThread(), path);
			log.debug(logMsg);
		}
		// Only the first path set is kept; later calls are ignored.
		if (this.javFncPath == null)
			this.javFncPath = path;
	}

	/* override LinkedHashMap for accessed order sorting */
	private static class BoundHashMap extends LinkedHashMap<String, JarLoaderIfac> {
		private static final long serialVersionUID = 5405150096239726497L;
		private final int capacity;

		BoundHashMap(final int capacity) {
			// The third argument selects access order, which makes removeEldestEntry evict the
			// least recently used loader.
			super(capacity, 0.75f, true);
			this.capacity = capacity;
		}

		@Override
		/* remove LRU Entry */
		protected boolean removeEldestEntry(final Map.Entry entry) {
			final boolean flag = size() > this.capacity;
			if (Loader.debug && flag) {
				log.debug("BoundHashMap removing:  {}", entry.getKey());				
			}
			return flag;
		}
	}
	
	/**
	 * Dynamic SQLH Handler
	 */
    private static final String SQLH_PKG_NAME = "com.pribedex.dynaload.hcatalog.sqlh.SQLHImport";
    
    public boolean isThreadSafe(final String className) {

    	// This is a prefix match, so nested or similarly named classes also count. A null class
    	// name throws here.
    	if (className.startsWith(SQLH_PKG_NAME))
			return true;
		return false;
	}
      
    private static final String PTL_PKG_NAME = "com/pribedex/ptl/";
    
    private boolean isPTLInside(final String key, final Map<String, String> paths) {

		boolean isPTLPkgName = false;
		final String pathlist = paths.get(key);
		for (final String path : pathlist.split(";")) {
			try {
				final File file = new File(path);				
				if (!file.exists()) {  // this file has been removed,skipped here
					continue ;
				}
				// A directory entry for the PTL package marks the jar. Files that are missing or
				// unreadable are skipped, and the next path is checked.
				final JarFile jarfile = new JarFile(file);					
				if (jarfile.getJarEntry(PTL_PKG_NAME) != null) {
					isPTLPkgName = true;
					jarfile.close();
					return isPTLPkgName;
				}
				jarfile.close();
			} catch (IOException ioe) {
				log.debug(getErrorText(ioe)+" while accessing jar -"+path);
			} catch (SecurityException se) {
				log.debug(getErrorText(se)+" while accessing jar -"+path);				
			} catch (Exception e) {
				log.debug(getErrorText(e)+" while accessing jar -"+path);					
			}
		}

		return isPTLPkgName;
	}
    
    private String getErrorText(final Exception e) {
    	String errorString = null;
		if(e == null){
			return "Exception object is null";
		}else if(e instanceof UndeclaredThrowableException){ 
			// For a proxy's wrapped exception, the message of the real cause is reported.
			Throwable cause = ((UndeclaredThrowableException)e).getUndeclaredThrowable();
			if(cause == null) {
			    errorString = (e.getMessage()!=null) ? e.getMessage() : e.toString();
			} else {
				errorString = (cause.getMessage() != null) ? 
						cause.getMessage() : cause.toString();
			}
		} else {
			errorString = (e.getMessage()!=null) ? e.getMessage() : e.toString();
		}
		return errorString;
	}
    
    private void removeOldJarPaths(final String nameString) {
    	
    	final JarLoaderIfac loader = loaders.get(nameString);
		if (loader == null) {
			return;
		}
		final Object[] keysJarPaths = jarPaths.keySet().toArray();
		if (keysJarPaths == null) {
			return;
		}
		final Map<String, String> latestJars = new HashMap<String, String>();
		for (int j = 0; j < loader.getJars().length; j++) {
			final String localJarName = getLocalJarName(loader.getJars()[j]);
			// The last '_' part is the version; for example, "jarlib_5" gives base "jarlib" and
			// version "5".
			final String[] temp = localJarName.split("_");
			final int maxVer = temp.length - 1;
			final String version = temp[maxVer];
			latestJars.put(localJarName.substring(0, localJarName.length()
					- version.length() - 1), version);
		}
		for (int k = 0; k < keysJarPaths.length; k++) {
			// The thread id after '@' is removed before the key is split, so "jarlib_4@EXE_1_2" is
			// compared as "jarlib", version "4".
			final String[] temp = ((String)keysJarPaths[k]).split("@");
			final String name = temp[0];
			final String[] temp2 = name.split("_");
			final int maxVer = temp2.length - 1;
			final String version = temp2[maxVer];
			String jarName = name.substring(0, name.length()
					- version.length() - 1);
			final String latestVer = latestJars.get(jarName);
			// Entries whose version differs from the loader's current jar are removed; bases
			// unknown to the loader are left alone.
			if ((latestVer != null) && (!latestVer.equals(version))) {
				jarPaths.remove(keysJarPaths[k]);
			}
		}

	}
    
    /**
     * cleaning the cached loaders in the error scenario.
     */
    synchronized void outOfMemoryErrorClear(final OutOfMemoryError err) {
    	// Only these three maps are cleared, and dyna_loaders is kept.
    	loaders.clear();
    	paths.clear();
    	jarPaths.clear();
    	Runtime.getRuntime().gc();
    	log.error("", err);
    }

}
