/*
 * Loads classes and resources from a semicolon-separated list of jar paths. findClass asks the
 * system class loader first, then locateClass, which returns a cached class or calls load. load
 * tries a preferred jar, then the others in order, reading bytes with readClass and getSize or
 * handing the JDBC jar to the JarManager, then resolves and caches the result. readClass also
 * defines a missing package from the jar manifest. getResource scans the jars with findResourceJar
 * and builds a jar: URL; the class cache is only touched under locateClass's lock.
 */
package com.pribedex.fnc;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class JarLoader extends ClassLoader implements JarLoaderIfac {
   private static final Logger log = LoggerFactory.getLogger(JarLoader.class);
   final String dbsJar;
   final String dbsJarPath;
   /**
    * The split path; the order here is the search order for classes and resources, and index 0 is
    * the default jar.
    */
   final String[] jars;
   /**
    * Manifest of the jar that last needed a package defined in readClass; overwritten on each such
    * read.
    */
   private Manifest manifest;
   /**
    * Cache keyed by the name exactly as passed to locateClass, filled only after a class is
    * defined and resolved.
    */
   private final Map<String, Class<?>> classes = new HashMap<>();
   /**
    * Supplies the JDBC jar suffix and loads classes from that jar in load.
    */
   private final JarManager loader;

  JarLoader(JarManager loader, String dbsJar, String dbsJarPath) {
    this(loader, dbsJar, dbsJarPath, null);
  }

  /** A null parent keeps the system class loader as the parent. */
  JarLoader(JarManager loader, String dbsJar, String dbsJarPath, ClassLoader parent) {
    super(parent != null ? parent : ClassLoader.getSystemClassLoader());
    this.loader = loader;
    Validate.notNull(dbsJar);
    Validate.notNull(dbsJarPath);
    this.dbsJar = dbsJar;
    this.dbsJarPath = dbsJarPath;

    // For example "/l/a.jar;/l/b.jar" gives two entries; an empty path gives one empty entry.
    jars = this.dbsJarPath.split(";");
    if (log.isDebugEnabled()) {
        log.debug("Loader {} jars:", dbsJar, dbsJarPath);
        for( String j : jars ) {
            log.debug("jar: {}", j);
        }
    }
  }
  
  @Override
public URL getResource(String resourceName) {
	log.debug("***** Resource bundle**** {}", resourceName);
	// After the loop, i is the index of the first jar holding the resource, or jars.length if none
	// does.
	int i = 0;
	try {
		
		while (i < jars.length) {
			if (findResourceJar(resourceName, jars[i])) {
				break;
			}
			i++;
		}
		if (i == jars.length) {
			log.debug("Can''t find the jar having {}", resourceName);
		    return null;
		}
		// Uses the name as requested, e.g. "jar:file:/l/b.jar!/msgs/x.properties" when the second
		// jar matched.
		String vsResURL = "jar:file:" + jars[i] + "!/" + resourceName;
		URL oURL = new URL(vsResURL);
		log.debug("***** Returning Resource bundle**** }{}", vsResURL);
		return oURL;
	} catch (MalformedURLException e) {
		log.error("", e);
		return null;
	} catch (Exception e) {
		log.error("", e);
		return null;
	}
}
  
	/**
	 * Streams every entry and compares names after formatClassName on both sides, so
	 * "a/B.properties" and "a.B" match the same entry; null arguments and I/O errors both give
	 * false.
	 */
	private boolean findResourceJar(String inResName, String strFile)
		throws IOException {
		boolean exist = false;
	
		try {
				if (strFile == null || inResName == null) {
					return false;
				}
				ZipFile oZipFile = new ZipFile(strFile);
				ZipInputStream stream = new ZipInputStream(
					new BufferedInputStream(new FileInputStream(oZipFile
						.getName())));
				oZipFile.close();
				if (stream == null) {
					return false;
				}
				ZipEntry oEntry = null;
				boolean loop = true;
				String tmpClassName = JarLoader.formatClassName(inResName);
				log.debug("Finding: {}", tmpClassName);

				while (loop) {
					oEntry = stream.getNextEntry();
			
					if (oEntry == null) {
		
					// Closes the stream and returns when the resource is not in this jar.
					stream.close();
					return false;
				
					}
					String entryClassName = formatClassName(oEntry.getName());
					if (entryClassName.equals(tmpClassName)) {
					log.debug("Found {}", entryClassName);
					loop = false;
					exist = true;
				
					break;
					} else {
					log.debug("Skipping {}, {}", entryClassName, oEntry.getName());
					}
				}
			
				stream.close();
		} catch (IOException e) {
		log.error("", e);
		return false;
		}
		return exist;
	}
  
  @Override
public String getJarName() {
	// The first segment of the path, which is also the jar load tries first when no preferred jar
	// matches.
	log.debug("getJarName: {}", jars[0]);
	return jars[0];
  }
  
  @Override
public Class<?> findClass( final String className ) throws ClassNotFoundException {
      Class cfnd = null;
      // The Loader.debug value is saved so it can be restored before each return or
      // ClassNotFoundException thrown below.
      boolean sd = Loader.debug;
      // Debug output is switched off while loading classes under two package prefixes, excluding
      // their fnc subpackages.
      if ( (sd && className.startsWith("com.norsarel.teradata") && !className.startsWith("com.norsarel.teradata.fnc"))
              || (sd && className.startsWith("com.pribedex") && !className.startsWith("com.pribedex.fnc")) ) {
          Loader.setDebug(false);
      }
      log.debug("Basic ClassForName: {}", className);
      try {
          // Parent-first: a class visible to the system loader is never read from these jars.
          cfnd = findSystemClass(className);
          if (null == cfnd) {
              log.error("J101 Unexpected. {}", className);
      	
              throw new ClassNotFoundException(className + ": not found");
          }
      	
          Loader.setDebug(sd);
          return cfnd;
      } catch (ClassNotFoundException x) {
      	
              try {
              	
              	// A null jar name makes load start with jars[0]; the result can be null when load
              	// swallowed a non-zip IOException.
              	cfnd = locateClass(className,null);
              } catch (ClassNotFoundException y) {
              	
              	Loader.setDebug(sd);
              	// Keeps only the marker text so callers can tell an unreadable jar from a class
              	// that is simply absent.
              	if( y.getMessage().startsWith("jar_file_is_missing")  ) {
              		throw new ClassNotFoundException("jar_file_is_missing");	
              	}
              	else throw new ClassNotFoundException(className + ": not found");
              }
              if (null != cfnd) {
              	
                  log.debug("Found class");
              } 
          
         }

      Loader.setDebug(sd);
      return cfnd;
  }
  
  /**
   * Reopens the jar to read the entry's size from its directory, since an entry read through
   * ZipInputStream can report -1 until its data is consumed.
   */
  private int getSize( String entryName, String strFile) throws IOException  {
		int size = 0;
		if (strFile == null) {
			
			throw new IOException(entryName + ": name error");
		}
		
		JarFile oZipFile = new JarFile(strFile);
		ZipEntry oEntry = oZipFile.getEntry(entryName);
	
		if (oEntry == null) {
			oZipFile.close();
			log.error("No Entry: {}", entryName);
			throw new IOException(entryName + ": entry error");
		}
		size = (int) oEntry.getSize();
		// A 3 GB entry casts to a different int, so the comparison fails and the size is refused;
		// a -1 size passes here and is rejected by readClass.
		if (size != oEntry.getSize()) {
			// > 2^31 -1
			oZipFile.close();
			throw new IOException(entryName + ": size error");
		}
		oZipFile.close();
		if (log.isDebugEnabled()) {
			log.debug("size of class = {}", size);
		}
		return size;
	}
  
  /**
   * Returns null when no entry matches, so load can go on to the next jar; a matching entry with
   * size below 1 throws instead.
   */
  private Class readClass(String className, String strFile ) throws ClassNotFoundException, IOException
	
	{
		if (strFile == null) {
			throw new ClassNotFoundException(className + ": not found");
		}
		ZipFile oZipFile;
	
			oZipFile = new ZipFile(strFile);
	
		if( oZipFile == null  )
		{
			throw new ClassNotFoundException(className + ": not found");
		}
		
		ZipInputStream stream = new ZipInputStream(
				new BufferedInputStream(new FileInputStream(oZipFile.getName())));
		
		if (stream == null) {
			oZipFile.close();
			throw new ClassNotFoundException(className + ": not found");
		}
		ZipEntry oEntry = null;
		boolean loop = true;
		String tmpClassName = JarLoader.formatClassName(className);
		int offset = 0;
		int size = 0;
		byte classBa[] = null;
		while (loop) {
		
				oEntry = stream.getNextEntry();
			
				if (oEntry == null) {
				stream.close();
				
				oZipFile.close();
				return null;
			}
			String entryClassName = formatClassName(oEntry.getName());
			log.debug("Entry {}", entryClassName);
			if (entryClassName.equals(tmpClassName)) {
				loop = false;

				log.debug("Found it {}, {}", entryClassName, oEntry.getName());

				// The stream is now positioned at this entry's data, which the read loop below
				// consumes.
				size = getSize(oEntry.getName(),strFile);
				if (size < 1) {
					stream.close();
					oZipFile .close();
					throw new ClassNotFoundException(className + ": not found");
				}
				
				classBa = new byte[size];
			} else {
				log.debug("Skipping {}, {}", entryClassName, oEntry.getName());
				
			}
		}
		
		
		Class nclz = null;
		if (loop || size == 0) {
			stream.close();
			oZipFile.close();
			return null;
		}

		int readSize = 0;
		// read may return fewer bytes than asked, so it loops until size bytes are in or the
		// stream ends.
		while (size - offset > 0) {
		
			readSize = stream.read(classBa, offset,
					size - offset);
			if (readSize == -1)
				break;
			offset += readSize;
		}
		
		
		if (log.isDebugEnabled()) {
			log.debug("Loading class: {} size={}", JarLoader.formatClassName(className), offset);
		}
	
		try {
			// Checking first avoids defining the same name twice in this loader, which defineClass
			// rejects with an error.
			nclz = findLoadedClass(JarLoader.formatClassName(className));
			if( nclz == null  ) {
				nclz = defineClass(JarLoader.formatClassName(className), classBa, 0, size);
			}
		} catch (ClassFormatError e) {
			log.error("Define Error: ", e);
			nclz = null;
		} catch (Exception e) {
			log.error("Define Error:", e);
			nclz = null;
		}

		// A class whose package is already known needs no manifest lookup.
		if (nclz == null || !(nclz.getPackage() == null)) {
			stream.close();
			oZipFile.close();
			return nclz;
		}
		String packageName = null;
		
		int index;
		
		index = JarLoader.formatClassName(className).lastIndexOf(".");
		
		// No dot, or a leading one, means there is no package name to define.
		if (index < 1) {
			return nclz;
		}

		packageName = JarLoader.formatClassName(className).substring(0, index);
		log.debug("package name:  {}", packageName);

		// define the package from the jar manifest's main attributes
		manifest = new JarInputStream(new FileInputStream(strFile)).getManifest();
		if (manifest != null) {
			log.debug("Checking Manifest");
			Attributes attr = manifest.getMainAttributes();
	        if (attr != null) {
			 log.debug("Got manifest attributes.");
	        String version = attr.getValue(Attributes.Name.SPECIFICATION_TITLE);
	    	log.debug("Specification-Title: {}", version);
			index = 0;
			// Package metadata comes from the jar's main manifest attributes; a null seal base
			// leaves the package unsealed.
			definePackage(packageName, version, 
							attr.getValue(Attributes.Name.SPECIFICATION_VERSION)
							, attr.getValue(Attributes.Name.SPECIFICATION_VENDOR)
							, attr.getValue(Attributes.Name.IMPLEMENTATION_TITLE)
							, attr.getValue(Attributes.Name.IMPLEMENTATION_VERSION)
							, attr.getValue(Attributes.Name.IMPLEMENTATION_VENDOR),null);

		}
		}
		
		
		stream.close();
	    oZipFile.close();
		return nclz;
  }
  @Override
public synchronized Class<?> locateClass(String name, String jarFile)
          throws ClassNotFoundException {

      if (log.isDebugEnabled()) {
        log.debug(MessageFormat.format("resolveClass: {0} {1} {2}", name,
            dbsJarPath, jarFile));
      }
      
      // A hit skips all jar scanning; synchronization keeps lookup and insert in the HashMap
      // atomic per loader.
      if (classes.containsKey(name)) {
        log.debug("return cached class: {}", name);
        return classes.get(name);
      }
      
  		return load(name, jarFile);
       
    }
  
  private Class<?> load(String name, String jarFile) throws ClassNotFoundException {
	  try {
      	
      	Class cfnd = null;
          log.debug("New Class: {}", name);
          String useJar = null;
          if( jarFile != null ) {
       // For example jarFile "b.jar" with jars "/l/a.jar;/l/b.jar" picks "/l/b.jar"; without a
       // match the first jar is used.
       for (int i = 0; i < jars.length; i++) {
              if (jars[i].endsWith(jarFile)) {
                  useJar = jars[i];
                  break;
              }
          }
          }
          if( useJar == null  ) useJar = jars[0]; 
          log.debug("{0} 1@ {1}", name, useJar);

          cfnd = readClass(name, useJar);

          if (cfnd == null) {
              for (int i = 0; i < jars.length; i++) {
                  if (!jars[i].equals(useJar)) {
                      log.debug("{} 2@ {}", name, jars[i]);
                      // The jar ending with the manager's JDBC path is read by the manager rather
                      // than by readClass.
                      if (loader.getJdbcPath() != null
                          && jars[i].endsWith(loader.getJdbcPath())) {
                          cfnd = loader.loadJdbcClass(name, jars[i]);
                      } else {
          	
                          cfnd = readClass(name, jars[i]);
                      }

                      if (cfnd != null) {
                          break;
                      }
                  }
              }
  	
          }
          
          if (cfnd == null) {
          	
              throw new ClassNotFoundException( name  + " not found");
          }
      
          log.debug("define complete");
      	
          // Linking happens before caching, so a cached class has already been resolved.
          resolveClass(cfnd);
      
          log.debug("Load complete");
          classes.put(name, cfnd);
      return cfnd;
  } catch (IOException ice) {
      // Only this exception type becomes the "jar_file_is_missing[name][jar]" marker that
      // findClass checks for.
      if(ice.toString().startsWith("java.util.zip.ZipException")  ) {
    	  throw new ClassNotFoundException("jar_file_is_missing["  + name + "][" +  jarFile + "]");
      }
      log.error("IOException: Class Not Found: ", ice);
      
  }

      // Reached only after a logged non-zip IOException; nothing is cached.
      return null;

  }
  
  
  /**
   * "com/x/Foo.class" becomes "com.x.Foo" and "msgs/Bundle.properties" becomes "msgs.Bundle";
   * other names only have slashes turned into dots.
   */
  static String formatClassName(String cname) {
      String retval = cname.replace('/', '.');

      if (retval.length() > 5
          && retval.substring(retval.length() - 6).equals(".class")) {

          retval = retval.substring(0, retval.length() - 6);
      }
      else if (retval.length() > 10
          && retval.substring(retval.length() - 11).equals(".properties")) {

          retval = retval.substring(0, retval.length() - 11);
      }
      
      return retval;
  }

	@Override
	public  String getDBSJar() {
		return dbsJar;
	}

	@Override
	public  String getDBSJarPath() {
		return dbsJarPath;
	}

	@Override
	public String[] getJars() {
		// Returns this loader's own array, not a copy.
		return jars;
	}

	@Override
	public void cleanUp() {
		
		// Has no effect; calling it at any time is harmless.
		return;
	}

}
