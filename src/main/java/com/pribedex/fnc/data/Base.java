package com.pribedex.fnc.data;

import com.pribedex.fnc.AccessSharedMem;
import com.pribedex.fnc.FNCSecInt;
import com.pribedex.fnc.FNCcall;
import com.pribedex.fnc.JServer;
import com.pribedex.fnc.Parcel;
import com.pribedex.fnc.ServerThread;
import com.pribedex.fnc.TeradataSqlException;
import com.pribedex.fnc.UDFArg_t;
import com.pribedex.fnc.UDFParmPassMem;
import com.pribedex.fnc.UDTKind;
import com.pribedex.fnc.Validate;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This abstract class is the generic base class for all data types. The generic
 * type of this class is the Java class that is used to represent a wrapper of
 * data (never a primitive). The class defines common behavior for different SQL
 * data types.
 * 
 * @param <T>
 *            the class of data represents a SQL data type value
 */
public abstract class Base<T> implements DataType, Serializable {
	/**
	 * Creates the data type and sizes the padding buffers from the argument
	 * type information.
	 * 
	 * @param kindc
	 *            arg type information
	 * @param subclass
	 *            the class used to obtain the logger
	 */
	Base(UDFArg_t kindc, Class<?> subclass) {
		// The logger and trace flag are static, so each construction replaces them for every
		// instance; the last subclass built decides where all Base output is logged.
		log = LoggerFactory.getLogger(subclass);
		trace = Base.log.isTraceEnabled();

		this.kindc = kindc;
		// Plain and distinct types are passed inline, so the pads come from the declared size;
		// other UDT kinds are passed as a pointer plus a 4-byte field.
		if (this.kindc.getUDTKind() == null
				|| this.kindc.getUDTKind() == UDTKind.NonUDTKind
				|| this.kindc.getUDTKind() == UDTKind.DistinctUDTKind) {
			padz = new byte[kindc.getSize()];
			// padd fills the slot after the data bytes, e.g. size 8 with data size 4 gives 4 pad
			// bytes; size must not be less than data size or this throws.
			padd = new byte[kindc.getSize() - this.kindc.getDataSize()];
		} else {
			padz = new byte[UDFParmPassMem.CPointerSz];
			padd = new byte[4];
		}
		
		// Only hybrid servers use the per-thread security interface; otherwise fnc stays null and
		// distinct UDT calls fall back to a new FNCcall.
		if(JServer.on_hybrid){
			fnc = ServerThread.getThreadFNCSecInt();
		} else {
			fnc = null;
		}
	}

	/**
	 * Resets the array element that caches a user's SQL argument to a class
	 * dependent default value.
	 * 
	 * @param o
	 *            the cache must be the same as this parameter
	 * @throws IllegalArgumentException
	 *             if the cache is not o
	 */
	public void clean(Object o) {
		// Only the cache this instance handed out may be reset, so a value from another type
		// cannot be cleared by mistake.
		Validate.isTrue(cache == o);
		Array.set(arrayClass.cast(cache), 0, DEFAULT_VALUE);
	}

	/**
	 * Returns the estimated size of an output value. If data is an input only
	 * argument, then it requires no space.
	 * 
	 * @return the estimated output size
	 */
	public int estimateOutputSize() {
		if (kindc.isInputOnly()) {
			return 0;
		}

		// Output space is twice the data size plus 8 bytes, e.g. data size 4 estimates 16 bytes.
		return 2 * kindc.getDataSize() + 8;
	}

	/**
	 * Returns an object of type UDFArg_t, which defines the type information of
	 * an argument.
	 * 
	 * @return an object of type UDFArg_t
	 */
	public UDFArg_t getTypeInfo() {
		return kindc;
	}

	/**
	 * Returns true if the data has a nullable indicator; otherwise, returns
	 * false.
	 * 
	 * @return true if data has a null indicator; otherwise, returns false.
	 */
	public boolean hasNullIndicator() {
		return kindc.hasNullIndicator();
	}

	/**
	 * Reads a value from the input stream as a method or main argument.
	 * 
	 * @param parcel
	 *            input stream
	 * @return a cache object
	 * @throws Exception
	 *             problem while reading from socket
	 */
	public Object create(Parcel parcel) throws Exception {
		return inputOutput(parcel, 0);
	}

	/**
	 * Reads values from the input stream, as input-only or inout depending on
	 * the argument type, then advances the stream.
	 * 
	 * @param parcel
	 *            input stream
	 * @return a cache object to store the value
	 * @throws Exception
	 *             problem while reading from socket
	 */
	public Object input(Parcel parcel, int position) throws Exception {
		// Input-only values are returned directly, while inout values go into the one-element
		// cache array so the method can write back.
		Object o = kindc.isInputOnly() ? inputOnly(parcel, position) : inputOutput(parcel, position);
		// The stream must be moved past the padding even when the value is null or not read, or
		// the next argument would start at the wrong byte.
		advance(parcel, position);
		return o;
	}

	/**
	 * Writes the null status of a SQL value to the output stream.
	 *
	 * @param parcel
	 *            output stream
	 * @throws IOException
	 *             problem while writing to socket
	 */
	public void writeNullIndicator(Parcel parcel, Object o) throws IOException {
		// For nullable types the value is held in an Object array, and element 0 being null is
		// what marks SQL NULL.
		if(isNullable()) {
			Object[] od = (Object[]) o;
			parcel.out.write(od[0] == null ? NULL_RESULT : NOT_NULL_RESULT);
		} else {
			parcel.out.write(NOT_NULL_RESULT);
		}
	}
	
	/**
	 * Move the input buffer to a next line.
	 * 
	 * @param parcel
	 *            input stream
	 */
	public void advance(Parcel parcel, int position) {
		if (kindc.getUDTKind() == null || kindc.getUDTKind() == UDTKind.NonUDTKind
				|| kindc.getUDTKind() == UDTKind.DistinctUDTKind) {
			// Position -1 means the value bytes were not read, so the whole slot is skipped; a
			// distinct UDT has already consumed its handle, so only padding remains.
			if (position == -1 && kindc.getUDTKind() != UDTKind.DistinctUDTKind) {
				parcel.in.skip(kindc.getSize());
			} else {
				parcel.in.skip(kindc.getSize() - kindc.getDataSize());
			}
		} else {
			// Pointer-passed UDTs leave 4 bytes after the pointer value.
			parcel.in.skip(4);
		}
	}

	/**
	 * Returns a user's Java representation of an input-only SQL value. If the
	 * data has a nullable indicator, and should be null, the returned value is
	 * null.
	 * 
	 * @param parcel
	 *            input stream
	 * @return a cache object to store the value
	 * @throws Exception
	 *             problem while reading from socket
	 */
	@SuppressWarnings("unchecked")
	public T inputOnly(Parcel parcel, int position) throws Exception {
		// A saved handle of -1 means no distinct value handle is stored, so nothing is read from
		// the stream.
		if (kindc.getUDTKind() == UDTKind.DistinctUDTKind) {
			if (getTypeInfo().getSavedUdtHandle() == -1) {
				// Position 0 is a present value; any other position is a null, allowed only for
				// nullable types, else error 39001 with the argument count.
				if (position == 0 || isNullable()) {
					return (position == 0) ? DEFAULT_VALUE : null;
				} else {
					throw new TeradataSqlException("39001", "TD:2:" + count);
				}
			} else {
				// The handle is read before the null check so the stream stays aligned whether or
				// not the value is null.
				final int handle = parcel.getInt();
				getTypeInfo().setSavedUdtHandle(handle);
				if (position == 0 || isNullable()) {
					return (position == 0) ? (T) getDistinctUDTParameter(parcel, position) : null;
				} else {
					throw new TeradataSqlException("39001", "TD:2:" + count);
				}
			}
		} else {
			if (position == 0 || isNullable()) {
				return (position == 0) ? get(parcel) : null;
			}
			throw new TeradataSqlException("39001", "TD:2:" + count);
		}
	}

	/**
	 * Returns a user's Java representation of an input-output SQL value. If the
	 * data has a nullable indicator, and should be null, the returned value is
	 * null. Otherwise, the returned value is non-null.
	 * 
	 * @param parcel
	 *            input stream
	 * @return a cache object to store the value
	 * @throws Exception
	 *             problem while reading from socket
	 */
	@SuppressWarnings("unchecked")
		public Object inputOutput(Parcel parcel, int position) throws Exception {
		Validate.isTrue(arrayClass.isArray());

		T inputValue = DEFAULT_VALUE;
		if (kindc.getUDTKind() == UDTKind.DistinctUDTKind) {
			// The handle is always read first, and output uses the saved handle later when writing
			// the value back.
			final int handle = parcel.getInt();
			getTypeInfo().setSavedUdtHandle(handle);
			if (position != 0 && !isNullable()) {
				throw new TeradataSqlException("39001", "TD:2:" + count);
			} else {
				if (position != 0 && isNullable()) {
					inputValue = null;
				} else {
					if (position == 0) {
						// An output-only argument has no incoming value, so it starts from the
						// default instead of fetching from the server.
						if (getTypeInfo().isOutputOnly()) {
							inputValue = DEFAULT_VALUE;
						} else {
							inputValue = (T) getDistinctUDTParameter(parcel, position);
						}
					}	
				}
				
			}
		} else {
			if (position == 0 || isNullable()) {
				inputValue = (position == 0) ? get(parcel) : null;
			} else {
				throw new TeradataSqlException("39001", "TD:2:" + count);
			}
		}
		// The cache is reused for every row; element 0 holds the current value, null meaning SQL
		// NULL.
		Array.set(arrayClass.cast(cache), 0, inputValue);

		return cache;
	}

	/**
	 * Looks up the distinct UDT value in shared memory first, then falls back to fetching it
	 * through the handle.
	 */
	@SuppressWarnings("unchecked")
		public T getDistinctUDTParameter(Parcel parcel, int position) throws Exception {
		final Object[] returnValue = new Object[1];
		final int[] returnSize = new int[1];

		Object result = DEFAULT_VALUE;

			AccessSharedMem sharedMem = new AccessSharedMem(this.fnc);
	
			if ((getTypeInfo().getSavedUdtHandle()) != -1) {
	
				final int udtOffset = sharedMem.GetUdtValueOffset();
				if (udtOffset > 0) {
					int argIndex = getTypeInfo().getIndex();
	
					// The table header is three ints, the middle one being the entry count,
					// followed by (argument index, value offset) pairs.
					sharedMem.Position(udtOffset);
					sharedMem.GetInt();
					int udtSize = sharedMem.GetInt();
					sharedMem.GetInt();
					int offset = 0;
					int memIndex;
					// find the value offset stored for this argument index
					for (int i = 0; i < udtSize; i++) {
						memIndex = sharedMem.GetInt();
						offset = sharedMem.GetInt();
						if (memIndex == argIndex) {
							break;
						}
						// Offset is cleared on each miss so that a table without a matching index
						// leaves it at 0 and takes the handle path.
						offset = 0;
					}
	
					if (offset > 0) {
						sharedMem.Position(offset);
						// The first int at the value is its total size; the position is reset so
						// the bytes read include that header.
						int responseSize = sharedMem.GetInt();
						sharedMem.Position(offset);
						return (T) getMemDistinctUDTObject(sharedMem
								.GetBytes(responseSize));
					}
				}
	
				final int handler = getTypeInfo().getSavedUdtHandle();
				byte[] buf;
				if(fnc != null){
					fnc.FNC_GetDistinctValue_V(handler, returnValue, kindc.getUdtSize(),
							returnSize);
					buf = (byte[]) returnValue[0];
				} else {
					buf = new byte[kindc.getUdtSize()];
					FNCcall f = new FNCcall();
					f.FNC_GetDistinctValue_V(handler, buf, kindc.getUdtSize(),
							returnSize);
				}
				
				result = fromBytes(buf);
			}
		
		// Returns the default when the saved handle is -1.
		return (T) result;
	}

	/**
	 * Writes a value to the output stream as a method argument. This is an
	 * input-output SQL argument.
	 * 
	 * @param parcel
	 *            output stream
	 * @param o
	 *            the value
	 * @param count
	 *            index of SQL argument
	 * @throws IOException
	 *             problem while writing to socket
	 * @throws TeradataSqlException
	 *             problem while writing to socket
	 * @throws SQLException
	 *             problem while writing to socket
	 * @throws Exception
	 *             problem while writing to socket
	 */
	@SuppressWarnings({ "unchecked" })
	public void output(Parcel parcel, Object o, int count)
		throws IOException, TeradataSqlException, SQLException, Exception {
		this.count = count;
		Validate.isTrue(arrayClass.isArray());

		if (kindc.getUDTKind() == UDTKind.DistinctUDTKind) {
			Object distinct = null;
			final int handler = kindc.getSavedUdtHandle();
			if (!isNullable()) {
				distinct = Array.get(arrayClass.cast(o), 0);
				byte[] buf = toBytes((T) distinct);
				// The value goes to shared memory when possible; a negative result means no room
				// or slot, so it is sent through the handle instead.
				final int returnCode = this.SerializeDistinctValue(buf,
						buf.length, count);
				if (returnCode < 0) {
					if(fnc != null){
						fnc.FNC_SetDistinctValue_V(handler, buf, buf.length);
					} else {
						FNCcall f = new FNCcall();
						f.FNC_SetDistinctValue_V(handler, buf, buf.length);
					}
				}
			} else {
				Object[] od = (Object[]) o;
				if (od[0] != null) {
					distinct = od[0];
					byte[] buf = toBytes((T) distinct);
					final int returnCode = this.SerializeDistinctValue(buf,
							buf.length, count);
					if (returnCode < 0) {
						if(fnc != null){
							fnc.FNC_SetDistinctValue_V(handler, buf, buf.length);
						} else {
							FNCcall f = new FNCcall();
							f.FNC_SetDistinctValue_V(handler, buf, buf.length);
						}
					}
				}
			}
			// Distinct UDTs write only padding to the parcel, since the value itself travels
			// through shared memory or the handle.
			parcel.out.write(padz);
		} else {
			if (!isNullable()) {
				put(parcel, ((T) Array.get(arrayClass.cast(o), 0)));
				parcel.out.write(padd);
			} else {
				Object[] od = (Object[]) o;
				if (od[0] == null) {
					if (trace) {
						log.trace("skip null. getSize= {}", kindc.getSize());
					}
					// A null nullable value writes the full zeroed slot so the next value keeps
					// its offset.
					parcel.out.write(padz);
				} else {
					put(parcel, (T) od[0]);
					parcel.out.write(padd);
				}
			}
		}
	}

	/**
	 * Writes a value to the output stream as a return argument. This is a normal
	 * SQL return type.
	 * 
	 * @param parcel
	 *            output stream
	 * @param o
	 *            the value
	 * @param count
	 *            index of SQL argument
	 * @throws IOException
	 *             problem while writing to socket
	 * @throws TeradataSqlException
	 *             problem while writing to socket
	 * @throws SQLException
	 *             problem while writing to socket
	 * @throws Exception
	 *             problem while writing to socket
	 */
	public void returns(Parcel parcel, Object o, int count) throws IOException, TeradataSqlException, SQLException,
		Exception {
		this.count = count;

		if (kindc.getUDTKind() == UDTKind.DistinctUDTKind) {
			Object distinct = null;
			final int handler = kindc.getSavedUdtHandle();
			// For primitive distinct results a null value sends nothing through shared memory or
			// the handle, only the padding below.
			if (kindc.isPrimitive()) {
				byte[] buf;
				if (o != null) {
					buf = toBytes((T) o);
					final int outValue = this.SerializeDistinctValue(buf,
							buf.length, count);
					if (outValue < 0) {
						if(fnc != null){
							fnc.FNC_SetDistinctValue_V(handler, buf, buf.length);
						} else {
							FNCcall f = new FNCcall();
							f.FNC_SetDistinctValue_V(handler, buf, buf.length);
						}
					}
				}
			} else {
				if (o == null) {
					if (trace) {
						log.trace("skip null. getSize= {}", kindc.getSize());
					}
				} else {
					final byte[] buf = toBytes((T) o);
					final int outValue = this.SerializeDistinctValue(buf,
							buf.length, count);
					if (outValue < 0) {
						if(fnc != null){
							fnc.FNC_SetDistinctValue_V(handler, buf, buf.length);
						} else {
							FNCcall f = new FNCcall();
							f.FNC_SetDistinctValue_V(handler, buf, buf.length);
						}
					}
				}
			}
			parcel.out.write(padz);
		} else {
			if (o == null) {
				if (trace) {
					log.trace("skip null. getSize= {}", kindc.getSize());
				}
				parcel.out.write(padz);
			} else {
				put(parcel, (T) o);
				parcel.out.write(padd);
			}
		}
	}

	/**
	 * Writes a distinct value into server memory for argument count; returns the allocated size,
	 * or -1 if the slot is missing, belongs to another index, or no memory was given.
	 */
	public int SerializeDistinctValue(byte[] value, int byteCount, int count) {
		AccessSharedMem sharedMem = new AccessSharedMem(this.fnc);
		final int udtReturnOffset = sharedMem.GetUdtOutValueOffset();

		if (udtReturnOffset == 0) {
			return -1;
		}

		// 12-byte header, then an (index, offset) pair per argument
		final int serializationOffset = udtReturnOffset
				+ 12 + (4 + 4) * count;

		sharedMem.Position(serializationOffset);
		int index = sharedMem.GetInt();

		if (index != count) {
			return -1;
		}
		// The block holds a 12-byte header (allocated size, UDT kind, byte count) before the value
		// bytes.
		final int allocRequest = 12 + byteCount;
		final int[] memStartOffset = new int[1];
		final int[] memSize = new int[1];
		sharedMem.GetUDFSrvMem(allocRequest, memStartOffset, memSize);
		final int startOffset = memStartOffset[0];
		if (startOffset > 0) {
			final int allocSize = sharedMem
					.GetAllocateUDFSrvMemSize(startOffset);
			sharedMem.Position(serializationOffset + 4);
			// The slot's offset field is updated so the server can find the new block.
			sharedMem.PutInt(startOffset);
			sharedMem.Position(startOffset);
			sharedMem.PutInt(allocSize);
			sharedMem.PutInt(UDTKind.getInt(UDTKind.DistinctUDTKind));
			sharedMem.PutInt(byteCount);
			sharedMem.PutBytes(value, 0, byteCount);
			return allocSize;
		} else {
			return -1;
		}
	}

	/**
	 * Skips the three header ints written by SerializeDistinctValue and decodes the rest.
	 */
	protected T getMemDistinctUDTObject(byte[] bytes) throws Exception {
		final Parcel parcel = new Parcel(new ByteArrayInputStream(bytes, 0,
				bytes.length));
		parcel.getInt();
		parcel.getInt();
		parcel.getInt();

		return get(parcel);
	}

	/**
	 * Convert a little endian byte array to a int.
	 * 
	 * @param temp
	 *            byte array
	 * @return an int value
	 * @throws TeradataSqlException
	 *             exceptions when inputs are not qualified
	 */
	public static int littleEndianToInt(final byte[] temp)
		throws TeradataSqlException {

		// Only exactly 4 bytes are accepted; null or any other length throws.
		if (temp != null && temp.length == 4) {
			return (temp[0] & 0xff) << 0 | (temp[1] & 0xff) << 8
					| (temp[2] & 0xff) << 16 | (temp[3] & 0xff) << 24;
		}

		throw new TeradataSqlException("ERROR", "Wrong inputs");
	}

	/**
	 * Convert a big endian byte array to a int.
	 * 
	 * @param temp
	 *            byte array
	 * @return an int
	 * @throws TeradataSqlException
	 *             exceptions when inputs are not qualified
	 */
	public static int bigEndianToInt(final byte[] temp)
		throws TeradataSqlException {

		if (temp != null && temp.length == 4) {
			return (temp[0] & 0xff) << 24 | (temp[1] & 0xff) << 16
					| (temp[2] & 0xff) << 8 | (temp[3] & 0xff) << 0;

		}

		throw new TeradataSqlException("ERROR", "Wrong inputs");
	}

	/**
	 * Transform an int to a little endian byte array.
	 * 
	 * @param value
	 *            int value
	 * @return the little endian bytes
	 */
	public static byte[] toLittleEndian(final int value) {
		final byte[] data = new byte[4];
		for (int i = 0, j = 24; i < 4 && j >= 0; i++, j -= 8) {
			// Shift 24 lands in byte 3, so 0x01020304 becomes 04 03 02 01.
			data[3 - i] = (byte) (0xff & (value >> j));
		}
		return data;
	}

	/**
	 * Transform an int to a big endian byte array.
	 * 
	 * @param value
	 *            int
	 * @return the big endian bytes
	 */
	public static byte[] toBigEndian(final int value) {
		final byte[] data = new byte[4];
		for (int i = 0, j = 24; i < 4 && j >= 0; i++, j -= 8) {
			// Shift 24 lands in byte 0, so 0x01020304 becomes 01 02 03 04.
			data[i] = (byte) (0xff & (value >> j));
		}
		return data;
	}

	/**
	 * Indicates whether the data has a null indicator or null value as a valid
	 * value. This method is used internally to determine whether the cache
	 * should be defined as a Java simple wrapper type or an array of size 1. If
	 * this method returns true, then the cache is declared as an array.
	 * 
	 * @return true if this type has a null indicator; otherwise, false.
	 */
	protected abstract boolean isNullable();

	/**
	 * Subclasses that support streamed values must override get and put; the base throws.
	 */
	public T get(Parcel parcel) throws IOException, TeradataSqlException,
	Exception {
		throw new UnsupportedOperationException(
		"Method needs to be overridden.");
	}

	public void put(Parcel parcel, final T t) throws IOException,
	TeradataSqlException, SQLException, Exception {
		throw new UnsupportedOperationException(
		"Method needs to be overridden.");
	}

	protected T fromBytes(byte[] bytes) throws IOException,
	TeradataSqlException, Exception {
		throw new UnsupportedOperationException(
		"Method needs to be overridden.");
	}

	protected byte[] toBytes(final T t) throws IOException,
	TeradataSqlException, SQLException, Exception {
		throw new UnsupportedOperationException(
		"Method needs to be overridden.");
	}

	private static final long serialVersionUID = 1L;

	protected static final boolean NULL_ON_INIT = false;

	protected static final int MICRO = 1000000;

	protected static final int MILLI = 1000;

	protected static Logger log;

	protected static boolean trace;

	protected Class<?> arrayClass;

	protected UDFArg_t kindc;

	protected T DEFAULT_VALUE;

	protected Object cache;

	byte[] padz;

	byte[] padd;

	protected int count;
	
	protected transient FNCSecInt fnc = null;
	
}
