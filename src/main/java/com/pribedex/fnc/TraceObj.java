/*
 * Pairs a value with two type ids: a Java type id taken from the exact runtime class, and a trace
 * type id supplied by the caller. For String values, the trace id's character-set family decides
 * whether the string is replaced by encoded bytes or rejected. Custom serialization writes both
 * ids and then the value, and reading restores them in the same order.
 */
package com.pribedex.fnc;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A wrapper for a traced object together with its Java and trace type ids.
 */
public class TraceObj implements Serializable
{
	private static final Logger log = LoggerFactory.getLogger(TraceObj.class);

	private static final long serialVersionUID = 0x1;
	
	// Java type ids
	public static final int UNKNOWN_J = 1;
	public static final int INTEGER_J = 2;
	public static final int BYTEINT_J = 3;
	public static final int SHORT_J = 4;
	public static final int DOUBLE_J = 5;
	public static final int STRING_J = 6;
	public static final int SQLDATE_J = 7;
	public static final int SQLTIME_J = 8;
	public static final int SQLTIMESTAMP_J = 9;
	public static final int BYTE_J = 10;
	public static final int BIGDECIMAL_J = 11;
	public static final int LONG_J = 12;
	
	/**
	 * Trace type ids from the caller; within the constructor only the string-family ids from 41
	 * upward change how a value is stored.
	 */
	public static final int UNKNOWN_DBS = 1;
	public static final int INTEGER_DBS = 2;
	public static final int BYTEINT_DBS = 3;
	public static final int SMALLINT_DBS = 4;
	public static final int DOUBLE_DBS = 5;
	public static final int DATE_DBS = 6;
	public static final int TIME_DBS = 7;
	public static final int TIMEWZONE_DBS = 8;
	public static final int TIMESTAMP_DBS = 9;
	public static final int TIMESTAMPWZONE_DBS = 10;
	public static final int REAL_DBS = 11;
	public static final int FLOAT_DBS = 12;
	public static final int VARBYTE_DBS = 13;
	public static final int BYTE_DBS = 14;
	public static final int DECIMAL_DBS = 15;
	public static final int NUMERIC_DBS = 16;
	public static final int BIGINT_DBS = 17;
	public static final int NUMBER_DBS = 18;
	public static final int INTERVALYEAR_DBS = 20;
	public static final int INTERVALYEARMON_DBS = 21;
	public static final int INTERVALMON_DBS = 22;
	public static final int INTERVALDAY_DBS = 23;
	public static final int INTERVALDAYHOUR_DBS = 24;
	public static final int INTERVALDAYMIN_DBS = 25;
	public static final int INTERVALDAYSEC_DBS = 26;
	public static final int INTERVALHOUR_DBS = 27;
	public static final int INTERVALHOURMIN_DBS = 28;
	public static final int INTERVALHOURSEC_DBS = 29;
	public static final int INTERVALMIN_DBS = 30;
	public static final int INTERVALMINSEC_DBS = 31;
	public static final int INTERVALSEC_DBS = 32;

	/**
	 * Four character-set families of four ids each: LATIN, UNICODE, KANJISJIS and KANJI. The
	 * constructor tests membership one family at a time.
	 */
	public static final int LATIN_VARCHAR_DBS = 41;
	public static final int LATIN_CHAR_DBS = 42;
	public static final int LATIN_LONGVARCHAR_DBS = 43;
	public static final int LATIN_CHARVARYING_DBS = 44;
	public static final int UNICODE_VARCHAR_DBS = 45;
	public static final int UNICODE_CHAR_DBS = 46;
	public static final int UNICODE_LONGVARCHAR_DBS = 47;
	public static final int UNICODE_CHARVARYING_DBS = 48;
	public static final int KANJISJIS_VARCHAR_DBS = 49;
	public static final int KANJISJIS_CHAR_DBS = 50;
	public static final int KANJISJIS_LONGVARCHAR_DBS = 51;
	public static final int KANJISJIS_CHARVARYING_DBS = 52;
	public static final int KANJI_VARCHAR_DBS = 53;
	public static final int KANJI_CHAR_DBS = 54;
	public static final int KANJI_LONGVARCHAR_DBS = 55;
	public static final int KANJI_CHARVARYING_DBS = 56;
	private int trace_type_id;
	private int java_type_id;
	private Object object;

	/**
	 * Empty wrapper: no object, and both ids set to their UNKNOWN value of 1.
	 */
	public TraceObj()
	{
		object = null;
		java_type_id = UNKNOWN_J;
		trace_type_id = UNKNOWN_DBS;
	}

	/**
	 * Any failure inside, including the deliberate Kanji rejections, surfaces as one generic
	 * Exception.
	 */
	public TraceObj(Object object, int trace_type_id) throws Exception
	{
		byte[] tempByteB = null;
		String tempStringB = null;

		try
		{
			// For a null object the caller's trace_type_id is discarded, and both ids fall back to
			// UNKNOWN.
			if(object == null)
			{
				this.object = null;
				this.java_type_id = UNKNOWN_J;
				this.trace_type_id = UNKNOWN_DBS;
			}
			else
			{
				this.object = object;
				this.trace_type_id = trace_type_id;
				
				// Classes are compared with ==, so subclasses do not match. This package's Time
				// and Timestamp, which extend the java.sql types, get UNKNOWN_J. Byte maps to
				// BYTEINT_J, while BYTE_J is reserved for byte[].
				Class cls = object.getClass();
				if(cls == Integer.class)
					java_type_id = INTEGER_J;
				else if(cls == Byte.class)
					java_type_id = BYTEINT_J;
				else if(cls == Short.class)
					java_type_id = SHORT_J;
				else if(cls == Double.class)
					java_type_id = DOUBLE_J;
				else if(cls == Date.class)
					java_type_id = SQLDATE_J;
				else if(cls == java.sql.Time.class)
					java_type_id = SQLTIME_J;
				else if(cls == java.sql.Timestamp.class)
					java_type_id = SQLTIMESTAMP_J;
				else if(cls == byte[].class)
					java_type_id = BYTE_J;
				else if(cls == BigDecimal.class)
					java_type_id = BIGDECIMAL_J;
				else if(cls == Long.class)
					java_type_id = LONG_J;
				else if(cls == String.class)
				{
					// java_type_id stays STRING_J even when the stored object is later replaced by
					// converted bytes below.
					java_type_id = STRING_J;
					tempStringB = (String)object;
					// Latin strings are first encoded as UTF-16LE, and the whole byte array is
					// passed to TeraTranslate.UnicodeToLatin. Its result replaces the stored
					// object. A String whose trace id is outside all four families is kept
					// unchanged.
					if(this.trace_type_id == LATIN_VARCHAR_DBS || this.trace_type_id == LATIN_CHAR_DBS || this.trace_type_id == LATIN_LONGVARCHAR_DBS || this.trace_type_id == LATIN_CHARVARYING_DBS)
					{
						// Convert the string to Latin bytes via its UTF-16LE encoding.
						tempByteB = tempStringB.getBytes("UTF-16LE");
						this.object = TeraTranslate.UnicodeToLatin(tempByteB, 0, tempByteB.length);
					}
					else if(this.trace_type_id == UNICODE_VARCHAR_DBS || this.trace_type_id == UNICODE_CHAR_DBS || this.trace_type_id == UNICODE_LONGVARCHAR_DBS || this.trace_type_id == UNICODE_CHARVARYING_DBS)
					{
						// Unicode strings are passed as UTF-16LE bytes.
						this.object = tempStringB.getBytes("UTF-16LE");
					}
					else if(this.trace_type_id == KANJISJIS_VARCHAR_DBS || this.trace_type_id == KANJISJIS_CHAR_DBS || this.trace_type_id == KANJISJIS_LONGVARCHAR_DBS || this.trace_type_id == KANJISJIS_CHARVARYING_DBS)
					{
						// KANJISJIS strings are rejected; the catch below replaces this message
						// with its generic one.
						throw new Exception("Unsupported Encoding");
					}
					else if(this.trace_type_id == KANJI_VARCHAR_DBS || this.trace_type_id == KANJI_CHAR_DBS || this.trace_type_id == KANJI_LONGVARCHAR_DBS || this.trace_type_id == KANJI_CHARVARYING_DBS)
					{
						throw new Exception("Unsupported Encoding");
					}
				}
				else
					java_type_id = UNKNOWN_J;
			}

		}
		catch(Exception e)
		{
			// The original exception, such as an UnsupportedEncodingException from getBytes, is
			// only logged with its stack trace. The rethrown Exception has a fixed message and no
			// cause attached.
			log.error("", e);
			throw new Exception("DbsInfo.Trace_Write: null reference returned or UnsupportedEncodingException");
		}
	}

	public Object getTraceObjObject()
	{
		return this.object;
	}

	public int getTraceObjectJavaTypeID()
	{
		return this.java_type_id;
	}

	public int getTraceObjectTraceTypeID()
	{
		return this.trace_type_id;
	}

	/**
	 * Writes the trace id, then the Java id, then the object; readObject must read them in exactly
	 * this order. stream.writeObject throws NotSerializableException if the held object is not
	 * Serializable.
	 */
	private void writeObject(ObjectOutputStream stream) throws IOException
	{
		stream.writeInt(trace_type_id);
		stream.writeInt(java_type_id);
		stream.writeObject(object);
	}

	/**
	 * Mirrors writeObject's order: two ints first, then the object.
	 */
	private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException
	{
		this.trace_type_id = stream.readInt();
		this.java_type_id = stream.readInt();
		this.object = stream.readObject();
	}
}
