package com.pribedex.fnc;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds per-key caches of jar entry names and, for small jars, the class bytes. Callers look them
 * up by class name and by jar.
 */
class DynaLoaderCache {

	private final static Logger log = LoggerFactory.getLogger(DynamicJarLoader.class);

	private Map<String, ByteBuffer> jarClassBytes = new HashMap<String, ByteBuffer>();
	private Map<String, Set<String>> jarClasses = new HashMap<String, Set<String>>();
	private final int MAX_JAR_SIZE = (5 * 1024 * 1024);
	/**
	 * Shared by all keys and guarded only by the static synchronized methods. Instance lookups are
	 * not synchronized.
	 */
	private static  Map<String, DynaLoaderCache> dynaMap = new HashMap<String, DynaLoaderCache>();
	private String  jarName =null;

	private DynaLoaderCache(String name) {jarName = name;}

	/**
	 * returns the cache for the key, loading the jars on first use
	 * @throws Exception
	 */
	public  synchronized static DynaLoaderCache CreateDynaLoaderCache(String jarPath[],String key) throws Exception {
		DynaLoaderCache cache  = null;
		if(dynaMap.containsKey(key)) {
			cache = dynaMap.get(key);
			return cache;
		}
		cache = new DynaLoaderCache(key);
		cache.loadAllJarClass(jarPath );
		dynaMap.put(key, cache);
		return cache;
	}

	/**
	 * After cleanUp the instance's maps are null, so any reference still held fails on its next
	 * lookup.
	 */
	public  synchronized static void DestroyDynaLoaderCache(String key)  throws Exception {
		if(dynaMap.containsKey(key)) {
			DynaLoaderCache cache = dynaMap.get(key);
			if(cache != null) cache.cleanUp();
			dynaMap.remove(key);
			cache = null;
		}
		return;


	}
		/**
		 * This method creates map of jar files and map of jar class bytes.
		 * Class bytes are only loaded in memory for jars smaller than 5MB.
		 * @param jarPath
		 * @throws Exception
		 */
		private  void loadAllJarClass (String jarPath[]  ) throws Exception {
			ZipFile zipfile = null;
			JarFile jarfile = null;
			ZipInputStream zis = null;
			try {
				for (int j =0; j< jarPath.length ; j++ ) {

					String strJarPath = jarPath[j];
					boolean lightWeight = false;
					// check size
					File fp = new File(strJarPath);
					if(fp != null) {
						long size = fp.length();
						// Jars of 5 MB or more get only their non-class entries listed, and their
						// class bytes are loaded elsewhere.
						if (size < MAX_JAR_SIZE) {
							lightWeight = true;
						}
					}
					zipfile = new ZipFile(strJarPath);
					jarfile  = new JarFile(strJarPath);
					// The entries are streamed sequentially, while the JarFile is used only to
					// read each entry's declared size.
					zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipfile.getName())));
					if(zis == null) continue;
					int len = -1;
					Set<String> classNmList = new HashSet<String>();

					while(true) {
						ZipEntry entry = zis.getNextEntry();
						if(entry == null) {
							zis.close(); zipfile.close(); jarfile.close();
							// Registered per jar path, so isFilePresent must be given the exact
							// path string from jarPath.
							jarClasses.put(jarPath[j], classNmList); // make sure all jarfiles are loaded
							break; // exit loop we have iterated on jar fie
						}
						if (!entry.getName().endsWith(".class")) { // all other files that are in the jar
							// Non-class entries keep their raw path. Class entries are stored
							// under the name returned by JarLoader.formatClassName.
							classNmList.add(entry.getName());
							continue;
						} else {
							if (!lightWeight)  continue; // if jar size >= 5Mb donot pre load
							String tempClassName = JarLoader.formatClassName(entry.getName());
							classNmList.add(tempClassName); // put all class names
							len = (int)jarfile.getEntry(entry.getName()).getSize();
							// An entry whose size is unknown (-1) or empty is listed but has no
							// bytes cached.
							if(len <= 0) { continue;}
							byte cls_data[] = new byte[len];
							int count = 0 , bytesRead = 0;
							// ZipInputStream.read can return fewer bytes than asked, so the loop
							// continues until len bytes arrive or the stream ends.
							while (len - count > 0) {
								bytesRead = zis.read(cls_data, count, len - count);
								if (bytesRead == -1) {
									break;
								}
								count += bytesRead;
							}
							ByteBuffer buf = ByteBuffer.wrap(cls_data); // wrap class array(byte array) to bytebuffer
							jarClassBytes.put(tempClassName, buf); // map of class name and byte buffer of the class
						}
					} // end  while end of jar entry.
				} // end of loop more than one jar.
			} catch(Exception ex_){
				// The streams opened for the jar that failed are closed in the finally block.
				// Those of earlier jars were already closed at their end.
				log.debug("pre load jar: "+ ex_.getMessage());
				throw ex_;
			} finally {
				if(zis != null) zis.close();
				if(zipfile != null) zipfile.close();
				if(jarfile != null) jarfile.close();

			}
			return ;
		}
		/**
		 * method to get class bytes for the input class
		 * @param inClass
		 * @return class bytes, or null if not cached
		 */
		public  ByteBuffer getClassBytes(String inClass) {
			return jarClassBytes.get(inClass);
		}
		/**
		 *  method to check  input fileName existed in the jar -file
		 * @param jarName
		 * @param fileName
		 * @return true if the jar contains the file
		 */
		public  boolean isFilePresent(String jarName, String fileName) {
			if(!jarClasses.containsKey(jarName))
				return false;
			Set<String>fileList = jarClasses.get(jarName);
			if(fileList == null   || fileList.size() <= 0)
				return false;
			if (fileList.contains(fileName))
				return true;
			return false;
		}

		/**
		 *  method to clean  jar file maps.
		 */
		public  void cleanUp() {
			Object [] jarKeys = jarClassBytes.keySet().toArray();
			if(jarKeys != null) {
				for (int i = 0; i < jarKeys.length; i++) {
					ByteBuffer bb = jarClassBytes.get(jarKeys[i]);
					byte []cls = bb.array();
					cls = null;
					bb = null;

				}
			}
			jarClassBytes.clear();
			jarClassBytes = null;


			Object [] files = jarClasses.keySet().toArray();
			if(files  != null) {
				for (int i = 0; i < files.length; i++){
					Set<String>fileList = jarClasses.get(files[i]);
					fileList.clear();
				}
			}

			jarClasses.clear();
			jarClasses = null;
		}

}
