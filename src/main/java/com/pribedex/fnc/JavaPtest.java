/*
 * Command-line checker whose exit status is a JarManager.Check code. With exactly two arguments it
 * only validates the jar in args[0] through checkJarFormat, which also writes a size, time and
 * name listing of its entries to make.out. Otherwise each argument from index 2 on is read as
 * class.method(descriptor): ProcessSignature, ObjectLookup and PrimitiveLookup turn the descriptor
 * into parameter and return Class objects. The shared JarManager then checks that method against
 * the jar, given the text of the file named in args[1].
 */
package com.pribedex.fnc;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class JavaPtest
{
    /**
     * Passed to Loader.setDebug at the start of main; it also gates every diagnostic print and the
     * exit-100 check on unresolved parameter types.
     */
    public static boolean debug = false;
    /**
     * Size of the scratch parameter array in ProcessSignature, so a descriptor may declare at most
     * 256 parameters; a 257th overflows the array and throws.
     */
    private final static int SYSMAXSPPARAMS = 256;

    /**
     * Maps a descriptor letter to its primitive class, or to that primitive's one-dimensional
     * array class when scalar is false: 'J' gives long, or long[]. Letters outside B, S, I, J, F,
     * D, such as 'Z' or 'C', give null.
     */
    private static Class PrimitiveLookup(byte dtype, boolean scalar)
    {
	if (scalar)
	{
	    switch(dtype)
	    {
		case 'B':
		    return java.lang.Byte.TYPE;
		case 'S':
		    return java.lang.Short.TYPE;
		case 'I':
		    return java.lang.Integer.TYPE;
		case 'J':
		    return java.lang.Long.TYPE;
		case 'F':
		    return java.lang.Float.TYPE;
		case 'D':
		    return java.lang.Double.TYPE;
		default:
		    return null;
	    }
	}
	else
	{
	    switch(dtype)
	    {
		case 'B':
		    return java.lang.Byte.TYPE.arrayType();
		case 'S':
		    return java.lang.Short.TYPE.arrayType();
		case 'I':
		    return java.lang.Integer.TYPE.arrayType();
		case 'J':
		    return java.lang.Long.TYPE.arrayType();
		case 'F':
		    return java.lang.Float.TYPE.arrayType();
		case 'D':
		    return java.lang.Double.TYPE.arrayType();
		default:
		    return null;
	    }
	}
    }

    /**
     * Index-parallel with ObjectsClass: Objects[i] is the descriptor of ObjectsClass[i]. The first
     * 20 entries are scalar types and the next 20 are the same types as arrays, in the same order.
     */
    private static final String[] Objects = {
        "Ljava/lang/Integer;",
        "Ljava/lang/Byte;",
        "Ljava/lang/Short;",
        "Ljava/math/BigDecimal;", // Decimal
        "Ljava/lang/Double;",
        "Ljava/lang/String;",
        "Ljava/sql/Clob;",
        "Ljava/sql/Blob;",
        "Ljava/sql/Date;",
        "Ljava/sql/Time;",
        "Ljava/sql/Timestamp;",
        "Ljava/lang/Long;",
        "Ljava/sql/ResultSet;",
        "Lcom/pribedex/fnc/Phase;",
        "Lcom/pribedex/fnc/Context;",
        "Ljava/lang/Object;",
	"Ljava/sql/Struct;", // UDT, Struct
        "Ljava/sql/Array;", // UDT, Array
        "Ljava/sql/SQLXML;", // XML
	"Lcom/pribedex/fnc/ST_Geometry;", // UDT, Struct

        "[Ljava/lang/Integer;",
        "[Ljava/lang/Byte;",
        "[Ljava/lang/Short;",
        "[Ljava/math/BigDecimal;",
        "[Ljava/lang/Double;",
        "[Ljava/lang/String;",
        "[Ljava/sql/Clob;",
        "[Ljava/sql/Blob;",
        "[Ljava/sql/Date;",
        "[Ljava/sql/Time;",
        "[Ljava/sql/Timestamp;",
        "[Ljava/lang/Long;",
        "[Ljava/sql/ResultSet;",
        "[Lcom/pribedex/fnc/Phase;",
        "[Lcom/pribedex/fnc/Context;",
        "[Ljava/lang/Object;",
        "[Ljava/sql/Struct;",
        "[Ljava/sql/Array;",
        "[Ljava/sql/SQLXML;",
        "[Lcom/pribedex/fnc/ST_Geometry;"
    };

    /**
     * Must keep exactly the order and length of Objects, because ObjectLookup uses one index for
     * both tables.
     */
    private static final Class[] ObjectsClass = {
        Integer.class,
        Byte.class,
        Short.class,
	java.math.BigDecimal.class,
        Double.class,
        String.class,
        java.sql.Clob.class,
        java.sql.Blob.class,
        java.sql.Date.class,
        java.sql.Time.class,
        java.sql.Timestamp.class,
        Long.class,
        java.sql.ResultSet.class,
        com.pribedex.fnc.Phase.class,
        com.pribedex.fnc.Context.class,
        Object.class,
        java.sql.Struct.class,
        java.sql.Array.class,
        java.sql.SQLXML.class,
	com.pribedex.fnc.ST_Geometry.class,

        Integer[].class,
        Byte[].class,
        Short[].class,
	java.math.BigDecimal[].class,
        Double[].class,
        String[].class,
        java.sql.Clob[].class,
        java.sql.Blob[].class,
        java.sql.Date[].class,
        java.sql.Time[].class,
        java.sql.Timestamp[].class,
        Long[].class,
        java.sql.ResultSet[].class,
        com.pribedex.fnc.Phase[].class,
        com.pribedex.fnc.Context[].class,
        Object[].class,
        java.sql.Struct[].class,
        java.sql.Array[].class,
        java.sql.SQLXML[].class,
	com.pribedex.fnc.ST_Geometry[].class
    };

    /**
     * Takes the descriptor from pos through the next ';' and stores the matching class in
     * newParams[param], returning the index just past the ';'. For example, in
     * "ILjava/lang/String;)V" with pos 1, oname is 17, type is "Ljava/lang/String;" and 19 (the
     * ')') is returned. With no match, or no ';' at all, the slot is left unchanged and pos + 1 is
     * returned.
     */
    private static int ObjectLookup(java.lang.String method, int pos, int param,
                            Class[] newParams)
    {
	// Offset of the ';' counted from pos, not from the start of the string; it is -1 when none
	// follows.
	int oname = method.substring(pos).indexOf(";");
	String type = method.substring(pos, pos+oname+1);
	int i;

	for (i = 0; i < Objects.length; i++)
	{
	    if (type.equals(Objects[i]))
	    {
		newParams[param] = ObjectsClass[i];
		break;
	    }
	}
	if (i >= Objects.length)
	    return pos + 1;
	else
	    return pos + oname + 1;
    }

    /**
     * Parses the text after '(' of a method descriptor, one byte at a time. Before ')', each type
     * fills the next newParams slot; after ')', the type goes to fieldClass[0], which the caller
     * must supply with length at least 1. For example, "I[B)J" yields {int, byte[]} with return
     * type long. A 'V' before ')' becomes a Void.TYPE parameter.
     */
    private static Class[] ProcessSignature(java.lang.String method, Class[] fieldClass
        )
    {
	// Indexing mchar by positions bounded by method.length() assumes one byte per character, so
	// descriptors are expected to be ASCII.
	byte mchar[] = method.getBytes();
        Class newParams[] = new Class[SYSMAXSPPARAMS];
	int pos = 0, param = 0;
	boolean resp = false;

        while (pos < method.length())
        {
	    switch(mchar[pos])
	    {
		// Everything after ')' is the return type; if several types follow, the last one written
		// to fieldClass[0] stands.
		case ')':
		    resp = true;
		    pos++;
		    break;

		case 'V':
		    if (!resp)
		    {
			newParams[param++] = java.lang.Void.TYPE;
		    }
		    else
		    {
			fieldClass[0] =  java.lang.Void.TYPE;
		    }
		    pos++;
		    break;

		case 'L':
		    if (!resp)
		    {
			pos = ObjectLookup(method, pos, param++,
					newParams);
		    }
		    else
		    {
			pos = ObjectLookup(method, pos, 0, fieldClass);
		    }
		    break;

		case '[':
		    //check for [[B, double [[D
		    if (!resp)
		    {
			// pos moves to the second '[' and then skips it and the element letter: "[[B" starting
			// at pos 0 ends at pos 3.
			if (mchar[pos+1] == '[')
			{
			    pos++;  //set scanning point
			    if (mchar[pos+1] == 'B')
			    {
				newParams[param++] = (new byte[][]{}).getClass();
				pos += 2;
			    }
			    else if (mchar[pos+1] == 'D')
			    {
				newParams[param++] = (new double[][]{}).getClass();
				pos += 2;
			    }
			}
			else if (mchar[pos+1] == 'L')
			{
			    // pos still points at the '[', so the looked-up text includes it and matches the
			    // "[L...;" entries of Objects.
			    pos = ObjectLookup(method, pos, param++, newParams);
			}
			else
			{
			    // Skips the '[' and reads the element letter, so "[J" gives long[] and advances
			    // pos by 2.
			    pos++;
			    newParams[param++] = PrimitiveLookup(mchar[pos++], false);
			}
		    }
		    else
		    {
			if (mchar[pos+1] == '[')
			{
			    pos ++;
			    if (mchar[pos+1] == 'B')
			    {
				fieldClass[0] = (new byte[][]{}).getClass();
				pos += 2;
			    }
			    else if (mchar[pos+1] == 'D')
			    {
				fieldClass[0] = (new double[][]{}).getClass();
				pos += 2;
			    }
			}
			else if (mchar[pos+1] == 'L')
			{
			    pos = ObjectLookup(method, pos, 0, fieldClass);
			}
			else
			{
			    pos++;
			    fieldClass[0] = PrimitiveLookup(mchar[pos++], false);
			}
		    }
		    break;

		// Any other byte is taken as a primitive letter; unknown letters store null.
		default:
		    if (!resp)
		    {
			newParams[param++] = PrimitiveLookup(mchar[pos++], true);
		    }
		    else
		    {
			fieldClass[0] = PrimitiveLookup(mchar[pos++], true);
		    }
		    break;
		}
	}

	// Trims to the number of parameters seen; "()V" returns null, with void as the return type.
	if (param > 0)
        {
            Class[] args = new Class[param];
            for (int i = 0; i < param; i++)
            {
                args[i] = newParams[i];
            }
            return args;
        }
        else
            return null;
    }

    /**
     * Shared checker in PTEST mode; main calls checkMethod on it once for each method argument.
     */
    static JarManager lookup = new JarManager(JarManager.Mode.PTEST);

    public static void main(String[] args)
    {
	Loader.setDebug(debug);

	if (debug)
	    System.err.println("JavaPtest");

	// With no arguments, prints the Java runtime and VM versions to stderr and exits with status
	// 0.
	if (args.length < 1)
	{
	    try
	    {
		System.err.println(System.getProperty("java.version"));
		System.err.println(System.getProperty("java.vm.version"));
		System.exit(0);
	    }
	    catch (Exception e)
	    {
		e.printStackTrace();
		System.exit(-1);
	    }
	}

	// Default exit code, kept when no check replaces it, for example with a single argument.
	JarManager.Check code = JarManager.Check.JAVAPTESTERR;

	if (args.length==2){
		try{
			code = checkJarFormat(args[0]);

			if( code != JarManager.Check.OK){
				// A non-null path turns debug logging on before the diagnostics. The ls command
				// lists the process's working directory, and its output goes to stdout.
				Loader.SetRedirect("/tmp/");
				System.err.println("We are in JavaPtest:");
				System.err.println("Checking the JAR: "+args[0]);

				try{
					Process process = Runtime.getRuntime().exec("ls -ltr");
					BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

					String line;
					System.err.println("Display the details of the temporary directory");
					while((line = reader.readLine()) != null){
						System.out.println(line);
					}

					// The output is read to its end before waiting, so the child is not left
					// blocked on a full pipe.
					process.waitFor();
					process.destroy();
					System.err.println("JAR validation has been completed");
				}
				catch(Exception e){
					e.printStackTrace();
				}
			}
		}
		catch(Exception e)
		{
			if (debug)
			{
				System.err.println("Error Jar format");
				e.printStackTrace();
			}
		}
	}
	else{
	try
	{
	    // For "com.x.Foo.bar(I[B)J", cls is "com.x.Foo", method is "bar" and arglist is "I[B)J".
	    // Arguments without '(' are skipped. A signature without '.' makes substring throw, which
	    // ends the loop through the catch below.
	    for (int i = 2; i < args.length; i++)
	    {
		int openp = args[i].indexOf("(");

		if (!(openp < 0))
		{
		    String signature = args[i].substring(0, openp);
		    String arglist = args[i].substring(openp+1);
		    String cls = args[i].substring(0,signature.lastIndexOf(".")
			);
		    String method = signature.substring(signature.lastIndexOf(
			".")+1);

		    Class[] returnType = new Class[1];
		    Class[] parsedArgs = ProcessSignature(arglist, returnType);

		    if (debug)
		    {
			System.err.println("Jar: " + args[0]);
			System.err.println("Class: " + cls);
			System.err.println("Method: " + method);
			if (parsedArgs != null)
			{
			    for (int j = 0; j < parsedArgs.length; j++)
			    {
				if (parsedArgs[j] == null)
				{
				    // Only in debug mode: a parameter type that could not be resolved ends the
				    // process with status 100.
				    System.exit(100);
				}
				System.err.println("Args: " + parsedArgs[j].
				    getName());
			    }
			}
			System.err.println("Return Type: " + returnType[0].
			    getName());
		    }

		    String cargs = null;

		    // The whole file named by args[1] is read again for each method and handed to
		    // checkMethod as cargs.
		    if (args[1] != null)
		    {
			File f = new File(args[1]);
			char[] data = new char[(int) f.length()];
			FileReader fr = new FileReader(f);
			fr.read(data, 0, data.length);
			cargs = new String(data);
		    }

		    // Overwritten for each method, so the exit status reflects the last method checked.
		    code = lookup.checkMethod(args[0], cargs, cls,
			method, parsedArgs, returnType[0]);
		    if (debug && code == JarManager.Check.OK)
			System.err.println("JAVAPTEST returns OK");
		}
	    }
	}
	catch (Exception ce)
	{
	    if (debug)
	    {
		System.err.println("Error case");
		    System.err.println(ce.getClass().getName());
	    }
	    // Any exception stops checking the remaining methods; code keeps the value it last held.
	    ce.printStackTrace();
	}
	}
	System.exit(code.code);
    }

	//For the use check only
    private static JarManager.Check checkJarFormat(String jarPath){

        JarInputStream jarIn = null;
        FileWriter fr = null;

        try{

            // First pass streams the entries. A jar with no entries throws a ZipException, which
            // the catch below turns into BADJARFORMAT.
            jarIn = new JarInputStream(new FileInputStream(jarPath));
            JarEntry entry = jarIn.getNextJarEntry();
            if(entry==null)
                throw new ZipException();

            while(entry != null) {
                entry.getName();
                String entryName = entry.getName();

                if(entryName.endsWith(".class")){
                     // A class entry with an absolute path or a ':' in its name fails the whole
                     // jar.
                     if(entryName.startsWith("/")||entryName.contains(":"))
                         return JarManager.Check.BADJARFORMAT;
                }
                entry=jarIn.getNextJarEntry();
            }

            // Set the file for output
            fr = new FileWriter("make.out");

            // Code below writes a listing of the jar
            //Get the size of the entries to enable formatting of the output
            ZipFile zFile = new ZipFile(jarPath);
            // Second pass sums the uncompressed sizes; the width of that total is used as the size
            // column width.
            Enumeration<? extends ZipEntry> entries = zFile.entries();
            long totalZipSize = 0;
            int defaultSizeColumnWidth;
            while (entries.hasMoreElements()) {
                ZipEntry zipEntry = entries.nextElement();
                totalZipSize += zipEntry.getSize();
            }

            //Get the width for the size field
            // The width of the total, for example 5 digits for 12345 bytes, is at least the width
            // of any single entry, so every size can be right-aligned to it.
            defaultSizeColumnWidth = Long.toString(totalZipSize).length();

            byte[] blank;
            entries = zFile.entries();
            // "#" prints whole numbers without grouping, for example 1234 as "1234".
            DecimalFormat decimalFormat = new DecimalFormat("#");

            //Iterate entries
            StringBuffer report = new StringBuffer();
            while (entries.hasMoreElements()) {
                ZipEntry entry2 = entries.nextElement();
                String name = entry2.getName();

                StringBuffer line = new StringBuffer();
                // Field 0 is the integer field, so after formatting its end index is the number of
                // characters printed. With a total of 12345 (width 5), a size of 42 ends at 2 and
                // gets 3 blanks.
                FieldPosition position = new FieldPosition(0);
                // getSize reopens the jar for every entry to look up the size by name.
                decimalFormat.format(JavaPtest.getSize(name, jarPath), line, position);

                //Pad the size to the column width with blanks
                if(defaultSizeColumnWidth>position.getEndIndex()){
                    blank = new byte[defaultSizeColumnWidth-position.getEndIndex()];
                    for(int i=0;i<blank.length;i++)
                        blank[i]=0x20;

                    report.append(new String(blank));
                }

                //Add size, time, and name to report
                report.append(line);
                report.append(' ');

                line = new StringBuffer();
                // Date.toString renders the entry's modification time in the default time zone.
                line.append(new java.util.Date(entry2.getTime()));
                report.append(line);
                report.append(' ');
                report.append(name);
                report.append('\n');

            }

            // Send data to the file
            fr.write(report.toString());

            return JarManager.Check.OK;
        }

        catch(Exception e){
            if(debug) {
                System.err.println("Invalid Jar file format.");
                e.printStackTrace();
            }
            // Every failure, whether I/O, zip or format, is reported as BADJARFORMAT.
            return JarManager.Check.BADJARFORMAT;
        }
        finally{
            // Close errors are only printed and do not change the result already returned; closing
            // fr is what flushes make.out.
            try{
                if (jarIn != null)
                    jarIn.close();

                if (fr != null)
                    fr.close();

            }
            catch(Exception ioe){
                ioe.printStackTrace();
            }
        }
    }

    //Returns the uncompressed size of an entry in the jar
    private static int getSize(String className, String jarname)
            throws IOException
    {
        int size;

        if (jarname == null)
            throw new IOException(className + ": name error");

        // The jar is opened on every call and closed on every exit path below.
        JarFile j = new JarFile(jarname);
        ZipEntry ze = j.getEntry(className);

        if (ze == null)
        {
            if (debug)
                System.err.println("No Entry: " + className);
            j.close();
            throw new IOException(className + ": entry error");
        }

        size = (int) ze.getSize();

        // ZipEntry.getSize is a long; a size outside int range changes when cast and is rejected.
        // -1, meaning unknown, fits and is returned as is.
        if (size != ze.getSize())
        {
            j.close();
            throw new IOException(className + ": size error");
        }

        j.close();
            if (debug)
                System.err.println("size of class = " + size);

        return size;
    }



}
