/*
 * Encodes each operation as a byte message and passes it to the single native entry point
 * wrapper_FNC_function: one op-code byte from Parcel.FNC_OP, then the operation's arguments as
 * ints, longs and raw byte blocks. Most methods then re-read that same argument array with a
 * Parcel decoder, skip the op byte and any echoed slots, and copy the updated values into caller
 * buffers or into one-element arrays that serve as output parameters. A few methods take their
 * answer from the array the native call returns instead. Request and reply layouts must match
 * field for field, so adding, dropping or resizing a field shifts every later offset. IOException
 * is usually logged and turned into a preset default such as 0, -1 or null, while the two context
 * getters throw SQLException and the last few methods pass IOException to their callers.
 */
package com.pribedex.fnc;

import com.pribedex.fnc.data.TLong;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.sql.SQLException;
import java.text.MessageFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FNCcall {
	/**
	 * Shared by every method: an IOException is logged with an empty message plus its stack trace,
	 * and debug lines that cost work to build are wrapped in isDebugEnabled checks.
	 */
	private static final Logger log = LoggerFactory.getLogger(FNCcall.class);

	/**
	 * All FNC calls go through this function. The native side writes its
	 * results back into the given argument buffer.
	 * 
	 * @param objs the encoded call: op code followed by its arguments
	 * @return a call-specific result array
	 */
	public native Object wrapper_FNC_function(byte[] objs);

	/**
	 * Sends the index followed by the current values of both outputs. Those are zeroed first, so
	 * the request carries 0 in both slots and the caller sees 0 if an IOException stops the call.
	 * The reply reuses the request layout: the slot that held the index is read as a return code
	 * and dropped, and offset and size come from the next two ints in that order.
	 */
	public void FNC_XSPGetUDFSrvMem(int xspUDFsrvMemIndex,
			int[] allocate_UDF_memoryOffset, int[] allocate_UDF_memorySize) {
		try {
			allocate_UDF_memoryOffset[0] = 0;
			allocate_UDF_memorySize[0] = 0;
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Parcel encoder = new Parcel(out);
			encoder.putByte(Parcel.FNC_OP.FNC_XSPGetUDFSrvMem_OP.code());
			encoder.putInt(xspUDFsrvMemIndex);
			encoder.putInt(allocate_UDF_memoryOffset[0]);
			encoder.putInt(allocate_UDF_memorySize[0]);

			byte[] args = out.toByteArray();
			Object result = wrapper_FNC_function(args);
			int[] in_args = (int[]) result;

			// Decoding reads args rather than result, relying on the native call's write-back into
			// the request array. The decoder must therefore walk fields in the same order and
			// widths the encoder wrote them.
			ByteArrayInputStream in = new ByteArrayInputStream(args);
			Parcel decoder = new Parcel(in);

			// Consumes the single op byte so the following getInt calls line up with the int
			// slots.
			decoder.getByteData(1);
			/* retval = (int) */decoder.getInt();
			allocate_UDF_memoryOffset[0] = decoder.getInt();
			allocate_UDF_memorySize[0] = decoder.getInt();

		} catch (IOException ex) {
			log.error("", ex);
		}
	}

	/**
	 * Single-int query: a 0 placeholder fills the only int slot, and after the call that same
	 * slot, just past the op byte, is copied into value[0]. The six methods that follow have the
	 * same body and differ only in their FNC_OP constant.
	 */
	public void FNC_XSPGetValueOfFreespace(int[] value) {
		try {
			value[0] = 0;
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Parcel encoder = new Parcel(out);
			encoder.putByte(Parcel.FNC_OP.FNC_XSPGetValueOfFreespace_OP.code());
			encoder.putInt(0);

			byte[] args = out.toByteArray();
			Object result = wrapper_FNC_function(args);
			int[] in_args = (int[]) result;

			ByteArrayInputStream in = new ByteArrayInputStream(args);
			Parcel decoder = new Parcel(in);

			decoder.getByteData(1);
			value[0] = decoder.getInt();
		} catch (IOException ex) {
			log.error("", ex);
		}
	}

	/**
	 * Same single-int round trip as FNC_XSPGetValueOfFreespace under the UdtTypeOffset op code;
	 * value[0] stays 0 if encoding or decoding throws.
	 */
	public void FNC_XSPGetEVLOpenFrameOp_UdtTypeOffset(int[] value) {
		try {
			value[0] = 0;
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Parcel encoder = new Parcel(out);
			encoder.putByte(Parcel.FNC_OP.FNC_XSPGetEVLOpenFrameOp_UdtTypeOffset_OP.code());
			encoder.putInt(0);

			byte[] args = out.toByteArray();
			Object result = wrapper_FNC_function(args);
			int[] in_args = (int[]) result;

			ByteArrayInputStream in = new ByteArrayInputStream(args);
			Parcel decoder = new Parcel(in);

			decoder.getByteData(1);
			value[0] = decoder.getInt();

		} catch (IOException ex) {
			log.error("", ex);
		}
	}

	/**
	 * Single-int round trip under the UdtValueOffset op code; the result replaces value[0], which
	 * is reset to 0 before the request is built.
	 */
	public void FNC_XSPGetEVLOpenFrameOp_UdtValueOffset(int[] value) {
		try {
			value[0] = 0;
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Parcel encoder = new Parcel(out);
			encoder.putByte(Parcel.FNC_OP.FNC_XSPGetEVLOpenFrameOp_UdtValueOffset_OP.code());
			encoder.putInt(0);

			byte[] args = out.toByteArray();
			Object result = wrapper_FNC_function(args);
			int[] in_args = (int[]) result;

			ByteArrayInputStream in = new ByteArrayInputStream(args);
			Parcel decoder = new Parcel(in);

			decoder.getByteData(1);
			value[0] = decoder.getInt();

		} catch (IOException ex) {
			log.error("", ex);
		}
	}

	/**
	 * Single-int round trip under the UdtOutValueOffset op code, with value[0] preset to 0 for the
	 * failure case.
	 */
	public void FNC_XSPGetEVLOpenFrameOp_UdtOutValueOffset(int[] value) {
		try {
			value[0] = 0;
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Parcel encoder = new Parcel(out);
			encoder.putByte(Parcel.FNC_OP.FNC_XSPGetEVLOpenFrameOp_UdtOutValueOffset_OP.code());
			encoder.putInt(0);

			byte[] args = out.toByteArray();
			Object result = wrapper_FNC_function(args);
			int[] in_args = (int[]) result;

			ByteArrayInputStream in = new ByteArrayInputStream(args);
			Parcel decoder = new Parcel(in);

			decoder.getByteData(1);
			value[0] = decoder.getInt();

		} catch (IOException ex) {
			log.error("", ex);
		}
	}

	/**
	 * Same body as FNC_XSPGetEVLOpenFrameOp_UdtOutValueOffset; only the _P_ op constant sent in
	 * the first byte differs.
	 */
	public void FNC_XSPGet_P_EVLOpenFrameOp_UdtOutValueOffset(int[] value) {
		try {
			value[0] = 0;
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Parcel encoder = new Parcel(out);
			encoder.putByte(Parcel.FNC_OP.FNC_XSPGet_P_EVLOpenFrameOp_UdtOutValueOffset_OP.code());
			encoder.putInt(0);

			byte[] args = out.toByteArray();
			Object result = wrapper_FNC_function(args);
			int[] in_args = (int[]) result;

			ByteArrayInputStream in = new ByteArrayInputStream(args);
			Parcel decoder = new Parcel(in);

			decoder.getByteData(1);
			value[0] = decoder.getInt();

		} catch (IOException ex) {
			log.error("", ex);
		}
	}

	/**
	 * Single-int round trip that fills value[0] from the slot after the op byte. The no-argument
	 * FNC_XSPGetEVLOpnFrameOp_resultUDTLOBLocator further down returns a value read the same way
	 * but sends a different op constant.
	 */
	public void FNC_XSPGet_P_EVLOpnFrameOp_resultUDTLOBLocator(int[] value) {
		try {
			value[0] = 0;
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Parcel encoder = new Parcel(out);
			encoder.putByte(Parcel.FNC_OP.FNC_XSPGet_P_EVLOpnFrameOp_resultUDTLOBLocator_OP.code());
			encoder.putInt(0);

			byte[] args = out.toByteArray();
			Object result = wrapper_FNC_function(args);
			int[] in_args = (int[]) result;

			ByteArrayInputStream in = new ByteArrayInputStream(args);
			Parcel decoder = new Parcel(in);

			decoder.getByteData(1);
			value[0] = decoder.getInt();
		} catch (IOException ex) {
			log.error("", ex);
		}
	}

	/**
	 * Single-int round trip for the _P_ result UDT handle op; value[0] is 0 if an IOException is
	 * logged before decoding.
	 */
	public void FNC_XSPGet_P_EVLOpnFrameOp_resultUDTHandle(int[] value) {
		try {
			value[0] = 0;
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Parcel encoder = new Parcel(out);
			encoder.putByte(Parcel.FNC_OP.FNC_XSPGet_P_EVLOpnFrameOp_resultUDTHandle_OP.code());
			encoder.putInt(0);

			byte[] args = out.toByteArray();
			Object result = wrapper_FNC_function(args);
			int[] in_args = (int[]) result;

			ByteArrayInputStream in = new ByteArrayInputStream(args);
			Parcel decoder = new Parcel(in);

			decoder.getByteData(1);
			value[0] = decoder.getInt();
		} catch (IOException ex) {
			log.error("", ex);
		}
	}

	/**
	 * Both outputs are preset to -1, which is what the caller sees if an IOException stops the
	 * call before decoding. The request is index, attribute and two zero placeholders. In the
	 * reply the first slot is taken as a return code and the second as an echo, both discarded,
	 * and the two placeholder slots supply value1 and value2.
	 */
	public void FNC_XSPGetStructuredInputLobAttributeByNdx(int index,
			int attribute, int[] value1, int[] value2) {
		try {
			value1[0] = -1;
			value2[0] = -1;
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Parcel encoder = new Parcel(out);
			encoder.putByte(Parcel.FNC_OP.FNC_XSPGetStructuredInputLobAttributeByNdx_OP.code());
			encoder.putInt(index);
			encoder.putInt(attribute);
			encoder.putInt(0);
			encoder.putInt(0);

			byte[] args = out.toByteArray();
			Object result = wrapper_FNC_function(args);
			int[] in_args = (int[]) result;

			ByteArrayInputStream in = new ByteArrayInputStream(args);
			Parcel decoder = new Parcel(in);

			decoder.getByteData(1);
			/* retval = */decoder.getInt();
			/* index = */decoder.getInt();
			value1[0] = decoder.getInt();
			value2[0] = decoder.getInt();
		} catch (IOException ex) {
			log.error("", ex);
		}
	}

	/**
	 * One-output form of the input-LOB attribute lookup: index, attributeNdx, then a zero
	 * placeholder. value[0] starts at -1, and after the call the two leading slots are skipped and
	 * the third is taken as the value.
	 */
	public void FNC_XSPGetStructuredResultLobAttributeByNdx(int index,
			int attributeNdx, int[] value) {
		try {
			value[0] = -1;
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Parcel encoder = new Parcel(out);
			encoder.putByte(Parcel.FNC_OP.FNC_XSPGetStructuredResultLobAttributeByNdx_OP.code());
			encoder.putInt(index);
			encoder.putInt(attributeNdx);
			encoder.putInt(0);

			byte[] args = out.toByteArray();
			Object result = wrapper_FNC_function(args);
			int[] in_args = (int[]) result;

			ByteArrayInputStream in = new ByteArrayInputStream(args);
			Parcel decoder = new Parcel(in);

			decoder.getByteData(1);
			/* retval = */ decoder.getInt();
			/* index = */ decoder.getInt();
			value[0] = decoder.getInt();
		} catch (IOException ex) {
			log.error("", ex);
		}
	}

	/**
	 * Unlike its neighbours it does not preset value[0], so after an IOException the caller's
	 * previous content is left in place. size goes in the first slot, which comes back as a
	 * discarded return code, and the result is read from the placeholder slot.
	 */
	public void FNC_XSPGetAllocateUDFSrvMemSize(int size, int[] value) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Parcel encoder = new Parcel(out);
			encoder.putByte(Parcel.FNC_OP.FNC_XSPGetAllocateUDFSrvMemSize_OP.code());
			encoder.putInt(size);
			encoder.putInt(0);

			byte[] args = out.toByteArray();
			Object result = wrapper_FNC_function(args);
			int[] in_args = (int[]) result;

			ByteArrayInputStream in = new ByteArrayInputStream(args);
			Parcel decoder = new Parcel(in);

			decoder.getByteData(1);
			/* retval = */ decoder.getInt();
			value[0] = decoder.getInt();
		} catch (IOException ex) {
			log.error("", ex);
		}
	}

	/**
	 * Reads one int at a native address: address in the first slot and the zeroed value[0] as
	 * placeholder. In the reply the first slot is a return code that is dropped and the second is
	 * the int that was read.
	 */
	public void FNC_XSPGetIntFromMem(int address, int[] value) {
		try {
			value[0] = 0;
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Parcel encoder = new Parcel(out);
			encoder.putByte(Parcel.FNC_OP.FNC_XSPGetIntFromMem_OP.code());
			encoder.putInt(address);
			encoder.putInt(value[0]);

			byte[] args = out.toByteArray();
			Object result = wrapper_FNC_function(args);
			int[] in_args = (int[]) result;

			ByteArrayInputStream in = new ByteArrayInputStream(args);
			Parcel decoder = new Parcel(in);

			decoder.getByteData(1);
			/* retval = */ decoder.getInt();
			value[0] = decoder.getInt();
		} catch (IOException ex) {
			log.error("", ex);
		}
	}

	/**
	 * Write-only: address and value are sent and the returned array is cast but not inspected, so
	 * the only failure reported is a logged IOException.
	 */
	public void FNC_XSPSetIntToMem(int address, int value) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Parcel encoder = new Parcel(out);
			encoder.putByte(Parcel.FNC_OP.FNC_XSPSetIntToMem_OP.code());
			encoder.putInt(address);
			encoder.putInt(value);

			Object result = wrapper_FNC_function(out.toByteArray());
			int[] in_args = (int[]) result;

		} catch (IOException ex) {
			log.error("", ex);
		}
	}

	/**
	 * Byte form of FNC_XSPGetIntFromMem: the placeholder is a single byte, so after the int
	 * return-code slot one byte, not four, is decoded into value[0].
	 */
	public void FNC_XSPGetByteFromMem(int address, byte[] value) {
		try {
			value[0] = 0;
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Parcel encoder = new Parcel(out);
			encoder.putByte(Parcel.FNC_OP.FNC_XSPGetByteFromMem_OP.code());
			encoder.putInt(address);
			encoder.putByte(value[0]);

			byte[] args = out.toByteArray();
			Object result = wrapper_FNC_function(args);
			int[] in_args = (int[]) result;

			ByteArrayInputStream in = new ByteArrayInputStream(args);
			Parcel decoder = new Parcel(in);

			decoder.getByteData(1);
			/* retval = */ decoder.getInt();
			value[0] = decoder.getByte();
		} catch (IOException ex) {
			log.error("", ex);
		}
	}

	/**
	 * Write-only byte store: the address int is followed by one byte; nothing is read back.
	 */
	public void FNC_XSPSetByteToMem(int address, byte value) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Parcel encoder = new Parcel(out);
			encoder.putByte(Parcel.FNC_OP.FNC_XSPSetByteToMem_OP.code());
			encoder.putInt(address);
			encoder.putByte(value);

			Object result = wrapper_FNC_function(out.toByteArray());
			int[] in_args = (int[]) result;

		} catch (IOException ex) {
			log.error("", ex);
		}
	}

	/**
	 * Sends buffer_size bytes of buffer as room for the reply, preceded by index and buffer_size
	 * as ints, then copies the same number of bytes back from args. buffer must hold at least
	 * buffer_size bytes for both the encode and the copy.
	 */
	public void FNC_XSPGetBytesFromMem_OP(int index, int buffer_size,
			byte[] buffer) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Parcel encoder = new Parcel(out);
			encoder.putByte(Parcel.FNC_OP.FNC_XSPGetBytesFromMem_OP.code());
			encoder.putInt(index);
			encoder.putInt(buffer_size);
			encoder.putByteData(buffer, buffer_size);

			byte[] args = out.toByteArray();
			Object result = wrapper_FNC_function(args);
			int[] in_args = (int[]) result;

			// data follows the op byte and the two int arguments
			System.arraycopy(args, 9, buffer, 0, buffer_size);

		} catch (IOException ex) {
			log.error("", ex);
		}

	}

	/**
	 * Sends only the window of buffer starting at buffer_offset and buffer_size bytes long, with
	 * buffer_size written as an int ahead of it so the receiver knows how many bytes follow.
	 * Example: offset 4 and size 8 send buffer[4] through buffer[11].
	 */
	public void FNC_XSPSetBytesToMem(int index, byte[] buffer,
			int buffer_offset, int buffer_size) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Parcel encoder = new Parcel(out);
			encoder.putByte(Parcel.FNC_OP.FNC_XSPSetBytesToMem_OP.code());
			encoder.putInt(index);
			encoder.putInt(buffer_size);
			encoder.putByteData(buffer, buffer_offset, buffer_size);

			Object result = wrapper_FNC_function(out.toByteArray());
			int[] in_args = (int[]) result;

		} catch (IOException ex) {
			log.error("", ex);
		}

	}

	/**
	 * The whole buffer is sent as space, preceded by type, index and buffer_size[0]. After the
	 * call buffer_size[0] is replaced by the int found in its slot and exactly that many bytes are
	 * copied to the front of buffer, so buffer must be at least that long. Returns 0 when decoding
	 * completes and -1 after an IOException.
	 */
	public int FNC_GetInternalValue(int type, byte[] buffer, int index,
			int[] buffer_size) {
		try {

			int length = buffer.length;
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Parcel encoder = new Parcel(out);
			encoder.putByte(Parcel.FNC_OP.FNC_GetInternalValue_OP.code());
			encoder.putInt(type);
			encoder.putInt(index);
			encoder.putInt(buffer_size[0]);
			encoder.out.write(buffer);

			byte[] args = out.toByteArray();
			Object result = wrapper_FNC_function(args);
			int[] in_args = (int[]) result;

			ByteArrayInputStream in = new ByteArrayInputStream(args);
			Parcel decoder = new Parcel(in);

			decoder.getByteData(1);
			/* type = */ decoder.getInt();
			/* index = */ decoder.getInt();
			buffer_size[0] = decoder.getInt();

			byte[] temp = decoder.getByteData(buffer_size[0]);
			System.arraycopy(temp, 0, buffer, 0, temp.length);

			return 0;
		} catch (IOException ex) {
			log.error("", ex);
			return -1;
		}
	}

	/**
	 * Sends type, index and the whole buffer. The reply is walked past the two ints but nothing is
	 * taken from it, so a return of 0 only means no IOException occurred.
	 */
	public int FNC_SetInternalValue_V(int type, byte[] buffer, int index) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Parcel encoder = new Parcel(out);
			encoder.putByte(Parcel.FNC_OP.FNC_SetInternalValue_OP.code());
			encoder.putInt(type);
			encoder.putInt(index);
			encoder.out.write(buffer);

			byte[] args = out.toByteArray();
			Object result = wrapper_FNC_function(args);
			int[] in_args = (int[]) result;

			ByteArrayInputStream in = new ByteArrayInputStream(args);
			Parcel decoder = new Parcel(in);

			decoder.getByteData(1);
			/* type = */ decoder.getInt();
			/* index = */ decoder.getInt();
			return 0;

		} catch (IOException ex) {
			log.error("", ex);
			return -1;
		}
	}

	/**
	 * value_size and value_offset are sent as ints, then buffer in full whatever value_size says.
	 * Nothing is read back beyond the two echoed ints, and 0 means no IOException was logged.
	 */
	public int FNC_SetDistinctValue_V(int value_size, byte[] buffer,
			int value_offset) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Parcel encoder = new Parcel(out);
			encoder.putByte(Parcel.FNC_OP.FNC_SetDistinctValue_OP.code());
			encoder.putInt(value_size);
			encoder.putInt(value_offset);
			encoder.out.write(buffer);

			byte[] args = out.toByteArray();
			Object result = wrapper_FNC_function(args);
			int[] in_args = (int[]) result;

			ByteArrayInputStream in = new ByteArrayInputStream(args);
			Parcel decoder = new Parcel(in);

			decoder.getByteData(1);
			/* value_size = */decoder.getInt();
			/* value_offset = */decoder.getInt();

			return 0;
		} catch (IOException ex) {
			log.error("", ex);
			return -1;
		}
	}

	/**
	 * index[0] travels in the third int slot and is refreshed from it. The buffer is sent in full,
	 * and length, taken before the call, fixes how many bytes are read back and copied over buffer
	 * from position 0.
	 */
	public int FNC_GetDistinctValue_V(int value_size, byte[] buffer,
			int value_offset, int[] index) {
		try {
			int length = buffer.length;
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Parcel encoder = new Parcel(out);
			encoder.putByte(Parcel.FNC_OP.FNC_GetDistinctValue_OP.code());
			encoder.putInt(value_size);
			encoder.putInt(value_offset);
			encoder.putInt(index[0]);
			encoder.out.write(buffer);

			byte[] args = out.toByteArray();
			Object result = wrapper_FNC_function(args);

			ByteArrayInputStream in = new ByteArrayInputStream(args);
			Parcel decoder = new Parcel(in);

			decoder.getByteData(1);
			/* value_size = */decoder.getInt();
			/* value_offset = */decoder.getInt();
			index[0] = decoder.getInt();

			byte[] temp = decoder.getByteData(length);
			System.arraycopy(temp, 0, buffer, 0, temp.length);

			return 0;
		} catch (IOException ex) {
			log.error("", ex);
			return -1;
		}
	}

	/**
	 * number[0] is zeroed before encoding, so the request carries 0 and a failure before decoding
	 * leaves 0. The count comes from the second int slot; the first, written as index, is read
	 * back as a return code and dropped.
	 */
	public int FNC_GetStructuredAttributeCount(int index, int[] number) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Parcel encoder = new Parcel(out);
			number[0] = 0;
			encoder.putByte(Parcel.FNC_OP.FNC_GetStructuredAttributeCount_OP.code());
			encoder.putInt(index);
			encoder.putInt(number[0]);

			byte[] args = out.toByteArray();
			Object result = wrapper_FNC_function(args);

			ByteArrayInputStream in = new ByteArrayInputStream(args);
			Parcel decoder = new Parcel(in);

			decoder.getByteData(1);
			/* retval = */decoder.getInt();
			number[0] = decoder.getInt();
			return 0;
		} catch (IOException ex) {
			log.error("", ex);
			return -1;
		}
	}

	/**
	 * index, length and infoOffset are sent as three ints followed by info in full. After the
	 * three echoed ints are skipped, info is overwritten from position 0 with the returned bytes.
	 */
	public int FNC_GetStructuredAttributeInfo_EON(int index, int length,
			int infoOffset, byte[] info) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Parcel encoder = new Parcel(out);
			encoder.putByte(Parcel.FNC_OP.FNC_GetStructuredAttributeInfoEON_OP.code());
			encoder.putInt(index);
			encoder.putInt(length);
			encoder.putInt(infoOffset);
			encoder.out.write(info);

			byte[] args = out.toByteArray();
			Object result = wrapper_FNC_function(args);

			ByteArrayInputStream in = new ByteArrayInputStream(args);
			Parcel decoder = new Parcel(in);

			decoder.getByteData(1);
			/* index = */decoder.getInt();
			/* length = */decoder.getInt();
			/* infoOffset = */decoder.getInt();

			// The byte count read back is info.length, the same count that was written.
			byte[] temp = decoder.getByteData(info.length);
			System.arraycopy(temp, 0, info, 0, temp.length);
			return 0;

		} catch (IOException ex) {
			log.error("", ex);
			return -1;
		}
	}

	/**
	 * value sits between value_size and the offset and length slots, but the reply reads
	 * value_size bytes for it, so value.length must equal value_size for offset and length to be
	 * read from their own slots. Example: value_size 8 with a 10-byte value makes offset start two
	 * bytes early, inside value. Both outputs are zeroed first and sent as placeholders.
	 */
	public int FNC_GetStructuredAttributeByNdx(int index, int attributeNdx,
			int value_size, byte[] value, int[] offset, int[] length) {
		try {
			offset[0] = 0;
			length[0] = 0;
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Parcel encoder = new Parcel(out);
			encoder.putByte(Parcel.FNC_OP.FNC_GetStructuredAttributeByNdx_OP.code());
			encoder.putInt(index);
			encoder.putInt(attributeNdx);
			encoder.putInt(value_size);
			encoder.out.write(value);
			encoder.putInt(offset[0]);
			encoder.putInt(length[0]);

			byte[] args = out.toByteArray();
			Object result = wrapper_FNC_function(args);

			ByteArrayInputStream in = new ByteArrayInputStream(args);
			Parcel decoder = new Parcel(in);

			decoder.getByteData(1);
			/* index = */decoder.getInt();
			/* attributeNdx = */decoder.getInt();
			/* value_size = */decoder.getInt();
			byte[] temp = decoder.getByteData(value_size);
			System.arraycopy(temp, 0, value, 0, temp.length);
			offset[0] = decoder.getInt();
			length[0] = decoder.getInt();

			return 0;

		} catch (IOException ex) {
			log.error("", ex);
			return -1;
		}
	}

	/**
	 * Write-only: the four ints come before value, which is sent whole. Returns 0 unless an
	 * IOException was logged.
	 */
	public int FNC_SetStructuredAttributeByNdx(int index, int attributeNdx,
			int value_size, int offset, byte[] value) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Parcel encoder = new Parcel(out);
			encoder.putByte(Parcel.FNC_OP.FNC_SetStructuredAttributeByNdx_OP.code());
			encoder.putInt(index);
			encoder.putInt(attributeNdx);
			encoder.putInt(value_size);
			encoder.putInt(offset);
			encoder.out.write(value);

			Object result = wrapper_FNC_function(out.toByteArray());
			return 0;

		} catch (IOException ex) {
			log.error("", ex);
			return -1;
		}
	}

	/**
	 * point[0] goes as a long between the index and the type int, and both are sent with their
	 * current contents. In the reply the index slot is dropped and point and GeometryType are
	 * refreshed from their own slots.
	 */
	public void FNC_GetGeometryInfo(int index, long[] point, int[] GeometryType) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Parcel encoder = new Parcel(out);
			encoder.putByte(Parcel.FNC_OP.FNC_GetGeometryInfo_OP.code());
			encoder.putInt(index);
			TLong.putLong(encoder.out, point[0]);
			encoder.putInt(GeometryType[0]);

			byte[] args = out.toByteArray();
			Object result = wrapper_FNC_function(args);

			ByteArrayInputStream in = new ByteArrayInputStream(args);
			Parcel decoder = new Parcel(in);

			decoder.getByteData(1);
			/* retval = */decoder.getInt();
			point[0] = TLong.getLong(decoder.in);
			GeometryType[0] = decoder.getInt();

		} catch (IOException ex) {
			log.error("", ex);
		}
	}

	/**
	 * The size comes from the native call's return value, cast to long[], not from the argument
	 * buffer; -1 is returned after an IOException while encoding.
	 */
	public long FNC_GeomGetWKTSize(int index) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Parcel encoder = new Parcel(out);
			encoder.putByte(Parcel.FNC_OP.FNC_GeomGetWKTSize_OP.code());
			encoder.putInt(index);

			Object result = wrapper_FNC_function(out.toByteArray());
			long[] in_args = (long[]) result;

			return in_args[0];

		} catch (IOException ex) {
			log.error("", ex);
			return -1;
		}
	}

	/**
	 * WKB counterpart of FNC_GeomGetWKTSize: only the index is sent, and the answer is element 0
	 * of the returned long[].
	 */
	public long FNC_GeomGetWKBSize(int index) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Parcel encoder = new Parcel(out);
			encoder.putByte(Parcel.FNC_OP.FNC_GeomGetWKBSize_OP.code());
			encoder.putInt(index);

			Object result = wrapper_FNC_function(out.toByteArray());
			long[] in_args = (long[]) result;

			return in_args[0];

		} catch (IOException ex) {
			log.error("", ex);
			return -1;
		}
	}

	/**
	 * Reserves 64000 zero bytes after the header as room for the text, with data_size and offset
	 * written as longs to describe that room. The reply's data_size slot gives the actual byte
	 * count, and only that many bytes are decoded as ISO-8859-1, one character per byte. Example:
	 * a returned count of 13 yields a 13-character string. EWKT_SRID[0] is updated in place, and
	 * null is returned after an IOException.
	 */
	public String FNC_GeomGetWKT(int index, int[] EWKT_SRID)
			throws UnsupportedEncodingException {
		try {
			long data_size = 64000;
			long offset = 0;
			byte[] data = new byte[(int) data_size];
			int length = data.length;
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Parcel encoder = new Parcel(out);
			encoder.putByte(Parcel.FNC_OP.FNC_GeomGetWKT_OP.code());
			encoder.putInt(index);
			TLong.putLong(encoder.out, data_size);
			TLong.putLong(encoder.out, offset);
			encoder.putInt(EWKT_SRID[0]);
			encoder.out.write(data);

			byte[] args = out.toByteArray();
			Object result = wrapper_FNC_function(args);

			ByteArrayInputStream in = new ByteArrayInputStream(args);
			Parcel decoder = new Parcel(in);

			decoder.getByteData(1);
			/* retval = */decoder.getInt();

			// The offset slot is read so the decoder moves past it before the length long.
			offset = TLong.getLong(decoder.in);
			// The long count is narrowed to int, keeping only its low 32 bits.
			length = (int) TLong.getLong(decoder.in);
			EWKT_SRID[0] = decoder.getInt();

			byte[] temp = decoder.getByteData(length);
			return new String(temp, "ISO-8859-1");
		} catch (IOException ex) {
			log.error("", ex);
		}
		return null;
	}

	/**
	 * Text is converted to ISO-8859-1 bytes; the byte count goes first as a long, then the SRID
	 * int, then the bytes. No reply is decoded.
	 */
	public void FNC_GeomSetWKT(int index, String data, int EWKT_SRID)
			throws UnsupportedEncodingException {
		try {
			byte[] buffer = data.getBytes("ISO-8859-1");
			long data_size = buffer.length;
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Parcel encoder = new Parcel(out);
			encoder.putByte(Parcel.FNC_OP.FNC_GeomSetWKT_OP.code());
			encoder.putInt(index);
			TLong.putLong(encoder.out, data_size);
			encoder.putInt(EWKT_SRID);
			encoder.out.write(buffer);

			Object result = wrapper_FNC_function(out.toByteArray());

		} catch (IOException ex) {
			log.error("", ex);
		}
	}

	/**
	 * Sends -1 in the second int slot as a placeholder, and the value found there after the call
	 * is returned. The first reply slot echoes index and is dropped, and EWKT_SRID[0] comes from
	 * the third. If that slot comes back unchanged the caller gets -1, the same value used for an
	 * IOException.
	 */
	public int FNC_GeomGetWKTClob(int index, int[] EWKT_SRID) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Parcel encoder = new Parcel(out);
			encoder.putByte(Parcel.FNC_OP.FNC_GeomGetWKTClob_OP.code());
			encoder.putInt(index);
			encoder.putInt(-1);
			encoder.putInt(EWKT_SRID[0]);

			byte[] args = out.toByteArray();
			Object result = wrapper_FNC_function(args);
			ByteArrayInputStream in = new ByteArrayInputStream(args);
			Parcel decoder = new Parcel(in);

			decoder.getByteData(1);
			/* index = */decoder.getInt();
			int retval = decoder.getInt();
			EWKT_SRID[0] = decoder.getInt();

			return retval;
		} catch (IOException ex) {
			log.error("", ex);
		}
		return -1;
	}

	/**
	 * Two-int form of FNC_GeomGetWKTClob without the SRID: -1 is sent as the placeholder and the
	 * second slot is returned after the call.
	 */
	public int FNC_GeomGetResultWKTClob(int index) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Parcel encoder = new Parcel(out);
			encoder.putByte(Parcel.FNC_OP.FNC_GeomGetResultWKTClob_OP.code());
			encoder.putInt(index);
			encoder.putInt(-1);

			byte[] args = out.toByteArray();
			Object result = wrapper_FNC_function(args);
			ByteArrayInputStream in = new ByteArrayInputStream(args);
			Parcel decoder = new Parcel(in);

			decoder.getByteData(1);
			/* index = */decoder.getInt();
			int retval = decoder.getInt();

			return retval;
		} catch (IOException ex) {
			log.error("", ex);
		}
		return -1;
	}

	/**
	 * Write-only: index, id and EWKT_SRID go as three ints with nothing read back.
	 */
	public void FNC_GeomSetWKTClob(int index, int id, int EWKT_SRID) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Parcel encoder = new Parcel(out);
			encoder.putByte(Parcel.FNC_OP.FNC_GeomSetWKTClob_OP.code());
			encoder.putInt(index);
			encoder.putInt(id);
			encoder.putInt(EWKT_SRID);

			Object result = wrapper_FNC_function(out.toByteArray());
		} catch (IOException ex) {
			log.error("", ex);
		}
	}

	/**
	 * Same layout and 64000-byte reserve as FNC_GeomGetWKT, but the bytes are returned as they are
	 * instead of being decoded to text. The array holds exactly the count found in the data_size
	 * slot.
	 */
	public byte[] FNC_GeomGetWKB(int index, int[] EWKT_SRID) {
		try {
			long data_size = 64000;
			long offset = 0;
			byte[] data = new byte[(int) data_size];
			int length = data.length;
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Parcel encoder = new Parcel(out);
			encoder.putByte(Parcel.FNC_OP.FNC_GeomGetWKB_OP.code());
			encoder.putInt(index);
			TLong.putLong(encoder.out, data_size);
			TLong.putLong(encoder.out, offset);
			encoder.putInt(EWKT_SRID[0]);
			encoder.out.write(data);

			byte[] args = out.toByteArray();
			Object result = wrapper_FNC_function(args);

			ByteArrayInputStream in = new ByteArrayInputStream(args);
			Parcel decoder = new Parcel(in);

			decoder.getByteData(1);
			/* retval = */decoder.getInt();

			offset = TLong.getLong(decoder.in);
			length = (int) TLong.getLong(decoder.in);
			EWKT_SRID[0] = decoder.getInt();

			byte[] temp = decoder.getByteData(length);
			return temp;

		} catch (IOException ex) {
			log.error("", ex);
		}
		return null;
	}

	/**
	 * Sends the byte count as a long, then the SRID int, then the WKB bytes in full; write-only.
	 */
	public void FNC_GeomSetWKB(int index, byte[] data, int EWKT_SRID) {
		try {
			long data_size = data.length;

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Parcel encoder = new Parcel(out);
			encoder.putByte(Parcel.FNC_OP.FNC_GeomSetWKB_OP.code());
			encoder.putInt(index);
			TLong.putLong(encoder.out, data_size);
			encoder.putInt(EWKT_SRID);
			encoder.out.write(data);

			Object result = wrapper_FNC_function(out.toByteArray());

		} catch (IOException ex) {
			log.error("", ex);
		}
	}

	/**
	 * Blob version of FNC_GeomGetWKTClob: -1 placeholder in the second slot, whose post-call value
	 * is returned, and EWKT_SRID[0] refreshed from the third slot.
	 */
	public int FNC_GeomGetWKBBlob(int index, int[] EWKT_SRID) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Parcel encoder = new Parcel(out);
			encoder.putByte(Parcel.FNC_OP.FNC_GeomGetWKBBlob_OP.code());
			encoder.putInt(index);
			encoder.putInt(-1);
			encoder.putInt(EWKT_SRID[0]);

			byte[] args = out.toByteArray();
			Object result = wrapper_FNC_function(args);
			ByteArrayInputStream in = new ByteArrayInputStream(args);
			Parcel decoder = new Parcel(in);

			decoder.getByteData(1);
			/* index = */decoder.getInt();
			int retval = decoder.getInt();
			EWKT_SRID[0] = decoder.getInt();

			return retval;
		} catch (IOException ex) {
			log.error("", ex);
		}
		return -1;

	}

	/**
	 * Sends index and a -1 placeholder, then returns the value found in the placeholder slot; -1
	 * also signals an IOException.
	 */
	public int FNC_GeomGetResultWKBBlob(int index) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Parcel encoder = new Parcel(out);
			encoder.putByte(Parcel.FNC_OP.FNC_GeomGetResultWKBBlob_OP.code());
			encoder.putInt(index);
			encoder.putInt(-1);

			byte[] args = out.toByteArray();
			Object result = wrapper_FNC_function(args);
			ByteArrayInputStream in = new ByteArrayInputStream(args);
			Parcel decoder = new Parcel(in);

			decoder.getByteData(1);
			/* index = */decoder.getInt();
			int retval = decoder.getInt();

			return retval;
		} catch (IOException ex) {
			log.error("", ex);
		}
		return -1;
	}

	/**
	 * Write-only blob form of FNC_GeomSetWKTClob with the same three-int layout.
	 */
	public void FNC_GeomSetWKBBlob(int index, int id, int EWKT_SRID) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Parcel encoder = new Parcel(out);
			encoder.putByte(Parcel.FNC_OP.FNC_GeomSetWKBBlob_OP.code());
			encoder.putInt(index);
			encoder.putInt(id);
			encoder.putInt(EWKT_SRID);

			Object result = wrapper_FNC_function(out.toByteArray());
		} catch (IOException ex) {
			log.error("", ex);
		}
	}

	/**
	 * Uses the same op code as FNC_GeomGetResultWKBBlob but sends Integer.MIN_VALUE instead of -1
	 * as the second int. The int found in that slot after the call is returned.
	 */
	public int FNC_GeomGetSRID(int index) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Parcel encoder = new Parcel(out);
			encoder.putByte(Parcel.FNC_OP.FNC_GeomGetResultWKBBlob_OP.code());
			encoder.putInt(index);
			encoder.putInt(Integer.MIN_VALUE);

			byte[] args = out.toByteArray();
			Object result = wrapper_FNC_function(args);
			ByteArrayInputStream in = new ByteArrayInputStream(args);
			Parcel decoder = new Parcel(in);

			decoder.getByteData(1);
			/* index = */decoder.getInt();
			int retval = decoder.getInt();

			return retval;
		} catch (IOException ex) {
			log.error("", ex);
		}
		return -1;
	}

	/**
	 * Sends four doubles' worth of zero bytes, 4 × Double.BYTES = 32, behind a 0 length int. The
	 * length int in the reply decides how many bytes are taken, and four doubles are read from
	 * them in slot order. If fewer than 32 bytes come back, getDouble throws
	 * BufferUnderflowException, an unchecked exception that reaches the caller.
	 */
	public double[] FNC_MBRGetValue(int index) {
		try {
			double[] mbr = new double[4];
			int size = Double.BYTES;
			int num = mbr.length;
			byte[] data = new byte[size * num];

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Parcel encoder = new Parcel(out);
			encoder.putByte(Parcel.FNC_OP.FNC_MBRGetValue_OP.code());
			encoder.putInt(index);
			encoder.putInt(0);
			encoder.out.write(data);

			byte[] args = out.toByteArray();
			Object result = wrapper_FNC_function(args);
			ByteArrayInputStream in = new ByteArrayInputStream(args);
			Parcel decoder = new Parcel(in);

			decoder.getByteData(1);
			decoder.getInt();

			// The getInt argument is evaluated first, so the length slot is consumed before the
			// bytes it counts.
			byte[] temp = decoder.getByteData(decoder.getInt());
			ByteBuffer buffer = ByteBuffer.wrap(temp);
			// Little-endian order is fixed whatever the platform, matching the order
			// FNC_MBRSetValue packs with.
			buffer.order(ByteOrder.LITTLE_ENDIAN);

			double num0;
			for (int i = 0; i < mbr.length; i++) {
				num0 = buffer.getDouble();
				mbr[i] = num0;
			}
			return mbr;
		} catch (IOException ex) {
			log.error("", ex);
		}
		return null;
	}

	/**
	 * Packs each element of mbr as a little-endian double, 8 bytes apiece, so a 4-element array
	 * sends 32 bytes. Unlike FNC_MBRGetValue, no length int is written between the index and the
	 * data, and nothing is read back.
	 */
	public void FNC_MBRSetValue(int index, double[] mbr) {
		try {
			int size = Double.BYTES;
			int num = mbr.length;
			byte[] data = new byte[size * num];

			ByteBuffer buffer = ByteBuffer.wrap(data);
			buffer.order(ByteOrder.LITTLE_ENDIAN);

			for (int i = 0; i < mbr.length; i++) {
				buffer.putDouble(mbr[i]);
			}

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Parcel encoder = new Parcel(out);
			encoder.putByte(Parcel.FNC_OP.FNC_MBRSetValue_OP.code());
			encoder.putInt(index);
			encoder.out.write(data);

			Object result = wrapper_FNC_function(out.toByteArray());
		} catch (IOException ex) {
			log.error("", ex);
		}
	}

	/**
	 * Six-value form of FNC_MBRGetValue: 6 × 8 = 48 zero bytes are reserved, the reply's length
	 * int selects the bytes, and six little-endian doubles are read from them.
	 */
	public double[] FNC_MBBGetValue(int index) {
		try {
			double[] mbb = new double[6];
			int size = Double.BYTES;
			int num = mbb.length;
			byte[] data = new byte[size * num];

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Parcel encoder = new Parcel(out);
			encoder.putByte(Parcel.FNC_OP.FNC_MBBGetValue_OP.code());
			encoder.putInt(index);
			encoder.putInt(0);
			encoder.out.write(data);

			byte[] args = out.toByteArray();
			Object result = wrapper_FNC_function(args);
			ByteArrayInputStream in = new ByteArrayInputStream(args);
			Parcel decoder = new Parcel(in);

			decoder.getByteData(1);
			decoder.getInt();

			byte[] temp = decoder.getByteData(decoder.getInt());
			ByteBuffer buffer = ByteBuffer.wrap(temp);
			buffer.order(ByteOrder.LITTLE_ENDIAN);

			double num0;
			for (int i = 0; i < mbb.length; i++) {
				num0 = buffer.getDouble();
				mbb[i] = num0;
			}
			return mbb;
		} catch (IOException ex) {
			log.error("", ex);
		}
		return null;
	}

	/**
	 * Packs mbb as little-endian doubles, 8 bytes each (48 bytes for six values), and sends them
	 * straight after the index with no length int.
	 */
	public void FNC_MBBSetValue(int index, double[] mbb) {
		try {
			int size = Double.BYTES;
			int num = mbb.length;
			byte[] data = new byte[size * num];

			ByteBuffer buffer = ByteBuffer.wrap(data);
			buffer.order(ByteOrder.LITTLE_ENDIAN);

			for (int i = 0; i < mbb.length; i++) {
				buffer.putDouble(mbb[i]);
			}

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Parcel encoder = new Parcel(out);
			encoder.putByte(Parcel.FNC_OP.FNC_MBBSetValue_OP.code());
			encoder.putInt(index);
			encoder.out.write(data);

			Object result = wrapper_FNC_function(out.toByteArray());
		} catch (IOException ex) {
			log.error("", ex);
		}
	}

	/**
	 * Same shape as FNC_GetGeometryInfo: index, point[0] as a long and XMLType[0] as an int. After
	 * the call the first slot is dropped and the long and the int are refreshed from their own
	 * slots.
	 */
	public void FNC_GetXMLInfo(int index, long[] point, int[] XMLType) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Parcel encoder = new Parcel(out);
			encoder.putByte(Parcel.FNC_OP.FNC_GetXMLInfo_OP.code());
			encoder.putInt(index);
			TLong.putLong(encoder.out, point[0]);
			encoder.putInt(XMLType[0]);

			byte[] args = out.toByteArray();
			Object result = wrapper_FNC_function(args);
			ByteArrayInputStream in = new ByteArrayInputStream(args);
			Parcel decoder = new Parcel(in);

			decoder.getByteData(1);
			decoder.getInt();
			point[0] = TLong.getLong(decoder.in);
			XMLType[0] = decoder.getInt();
		} catch (IOException ex) {
			log.error("", ex);
		}
	}

	/**
	 * Reserves 16000 × 4 = 64000 bytes, with data_size and offset written as ints ahead of them.
	 * In the reply the index and size slots are skipped and the third int, the slot sent as
	 * offset, is taken as the byte count of the UTF-16LE text. Example: 10 bytes decode to 5
	 * characters.
	 */
	public String FNC_GetXML(int index)
			throws UnsupportedEncodingException {
		try {
			int data_size = 16000 * 4;
			int offset = 0;
			byte[] data = new byte[data_size];
			int length = data.length;
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Parcel encoder = new Parcel(out);
			encoder.putByte(Parcel.FNC_OP.FNC_GetXML_OP.code());
			encoder.putInt(index);
			encoder.putInt(data_size);
			encoder.putInt(offset);
			encoder.out.write(data);

			byte[] args = out.toByteArray();
			Object result = wrapper_FNC_function(args);
			ByteArrayInputStream in = new ByteArrayInputStream(args);
			Parcel decoder = new Parcel(in);

			decoder.getByteData(1);
			decoder.getInt();
			decoder.getInt();
			byte[] temp = decoder.getByteData(decoder.getInt());
			return new String(temp, "UTF-16LE");
		} catch (IOException ex) {
			log.error("", ex);
		}
		return null;
	}

	/**
	 * Sends index and a -1 placeholder and returns the value found in the placeholder slot after
	 * the call; -1 is also the IOException result.
	 */
	public int FNC_GetXMLClob(int index) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Parcel encoder = new Parcel(out);
			encoder.putByte(Parcel.FNC_OP.FNC_GetXMLClob_OP.code());
			encoder.putInt(index);
			encoder.putInt(-1);

			byte[] args = out.toByteArray();
			Object result = wrapper_FNC_function(args);
			ByteArrayInputStream in = new ByteArrayInputStream(args);
			Parcel decoder = new Parcel(in);

			decoder.getByteData(1);
			/* index = */decoder.getInt();
			int retval = decoder.getInt();

			return retval;
		} catch (IOException ex) {
			log.error("", ex);
		}
		return -1;

	}

	/**
	 * Same -1 placeholder round trip as FNC_GetXMLClob under the result-clob op code.
	 */
	public int FNC_GetXMLResultClob(int index) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Parcel encoder = new Parcel(out);
			encoder.putByte(Parcel.FNC_OP.FNC_GetXMLResultClob_OP.code());
			encoder.putInt(index);
			encoder.putInt(-1);

			byte[] args = out.toByteArray();
			Object result = wrapper_FNC_function(args);
			ByteArrayInputStream in = new ByteArrayInputStream(args);
			Parcel decoder = new Parcel(in);

			decoder.getByteData(1);
			/* index = */decoder.getInt();
			int retval = decoder.getInt();

			return retval;
		} catch (IOException ex) {
			log.error("", ex);
		}
		return -1;

	}

	/**
	 * Same -1 placeholder round trip as FNC_GetXMLClob under the result-blob op code.
	 */
	public int FNC_GetXMLResultBlob(int index) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Parcel encoder = new Parcel(out);
			encoder.putByte(Parcel.FNC_OP.FNC_GetXMLResultBlob_OP.code());
			encoder.putInt(index);
			encoder.putInt(-1);

			byte[] args = out.toByteArray();
			Object result = wrapper_FNC_function(args);
			ByteArrayInputStream in = new ByteArrayInputStream(args);
			Parcel decoder = new Parcel(in);

			decoder.getByteData(1);
			/* index = */decoder.getInt();
			int retval = decoder.getInt();

			return retval;
		} catch (IOException ex) {
			log.error("", ex);
		}
		return -1;
	}

	/**
	 * Encodes the text as UTF-16LE, two bytes per character for characters in the Basic
	 * Multilingual Plane, and sends that byte count as an int before the bytes. Example: "<a/>"
	 * sends a count of 8.
	 */
	public void FNC_SetXML(int index, String data)
			throws UnsupportedEncodingException {
		try {
			byte[] buffer = data.getBytes("UTF-16LE");
			int data_size = buffer.length;
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Parcel encoder = new Parcel(out);
			encoder.putByte(Parcel.FNC_OP.FNC_SetXML_OP.code());
			encoder.putInt(index);
			encoder.putInt(data_size);
			encoder.out.write(buffer);

			Object result = wrapper_FNC_function(out.toByteArray());
		} catch (IOException ex) {
			log.error("", ex);
		}

	}

	/**
	 * Sends index, id and the local constant 1 in the third int slot; FNC_SetXMLBlob sends 0 in
	 * the same slot. No reply is read.
	 */
	public void FNC_SetXMLClob(int index, int id) {
		try {
			int EWKT_SRID = 1;
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Parcel encoder = new Parcel(out);
			encoder.putByte(Parcel.FNC_OP.FNC_SetXMLClob_OP.code());
			encoder.putInt(index);
			encoder.putInt(id);
			encoder.putInt(EWKT_SRID);

			Object result = wrapper_FNC_function(out.toByteArray());
		} catch (IOException ex) {
			log.error("", ex);
		}

	}

	/**
	 * Blob form of FNC_SetXMLClob: index, id and the constant 0 as the third int.
	 */
	public void FNC_SetXMLBlob(int index, int id) {
		try {
			int EWKT_SRID = 0;

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Parcel encoder = new Parcel(out);
			encoder.putByte(Parcel.FNC_OP.FNC_SetXMLBlob_OP.code());
			encoder.putInt(index);
			encoder.putInt(id);
			encoder.putInt(EWKT_SRID);

			Object result = wrapper_FNC_function(out.toByteArray());
		} catch (IOException ex) {
			log.error("", ex);
		}

	}

	/**
	 * Same request layout and 64000-byte reserve as FNC_GetXML, but the bytes counted by the third
	 * reply int are returned raw instead of decoded.
	 */
	public byte[] FNC_GetXMLByte(int index) {
		try {
			int data_size = 16000 * 4;
			int offset = 0;
			byte[] data = new byte[data_size];
			int length = data.length;
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Parcel encoder = new Parcel(out);
			encoder.putByte(Parcel.FNC_OP.FNC_GetXMLByte_OP.code());
			encoder.putInt(index);
			encoder.putInt(data_size);
			encoder.putInt(offset);
			encoder.out.write(data);

			byte[] args = out.toByteArray();
			Object result = wrapper_FNC_function(args);
			ByteArrayInputStream in = new ByteArrayInputStream(args);
			Parcel decoder = new Parcel(in);

			decoder.getByteData(1);
			decoder.getInt();
			decoder.getInt();
			byte[] temp = decoder.getByteData(decoder.getInt());

			return temp;
		} catch (IOException ex) {
			log.error("", ex);
		}
		return null;
	}

	/**
	 * Sends index and a -1 placeholder and returns the placeholder slot's post-call value; -1 is
	 * also returned after an IOException.
	 */
	public int FNC_GetXMLBlob(int index) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Parcel encoder = new Parcel(out);
			encoder.putByte(Parcel.FNC_OP.FNC_GetXMLBlob_OP.code());
			encoder.putInt(index);
			encoder.putInt(-1);

			byte[] args = out.toByteArray();
			Object result = wrapper_FNC_function(args);
			ByteArrayInputStream in = new ByteArrayInputStream(args);
			Parcel decoder = new Parcel(in);

			decoder.getByteData(1);
			/* index = */decoder.getInt();
			int retval = decoder.getInt();

			return retval;
		} catch (IOException ex) {
			log.error("", ex);
		}
		return -1;
	}

	/**
	 * Sends the byte count as an int, then the XML bytes in full; no reply is read.
	 */
	public void FNC_SetXMLByte(int index, byte[] data) {
		int data_size = data.length;

		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Parcel encoder = new Parcel(out);
			encoder.putByte(Parcel.FNC_OP.FNC_SetXMLByte_OP.code());
			encoder.putInt(index);
			encoder.putInt(data_size);
			encoder.out.write(data);

			Object result = wrapper_FNC_function(out.toByteArray());
		} catch (IOException ex) {
			log.error("", ex);
		}

	}

	/**
	 * The length is element 0 of the long[] returned by the native call; args is not decoded. -1
	 * is returned after an IOException while encoding.
	 */
	public long FNC_GetLobLength(int index) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Parcel encoder = new Parcel(out);
			encoder.putByte(Parcel.FNC_OP.FNC_GetLobLength_OP.code());
			encoder.putInt(index);

			Object result = wrapper_FNC_function(out.toByteArray());
			long[] in_args = (long[]) result;
			log.debug("FNC_GetLobLength= {}", in_args[0]);
			return in_args[0];

		} catch (IOException ex) {
			log.error("", ex);
			return -1;
		}
	}

	/**
	 * Returns the byte[] produced by the native call itself. buf[0] is evaluated for the debug
	 * call whatever the log level, so the returned array must hold at least one byte.
	 */
	public byte[] FNC_LobLoc2Ref(int index) {
		byte[] buf;
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Parcel encoder = new Parcel(out);
			encoder.putByte(Parcel.FNC_OP.FNC_LobLoc2Ref_OP.code());
			encoder.putInt(index);

			Object result = wrapper_FNC_function(out.toByteArray());
			buf = (byte[]) result;
			log.debug("FNC_LobLoc2Ref.Result[0]= {}", buf[0]);
			return buf;

		} catch (IOException ex) {
			log.error("", ex);

			return null;
		}
	}

	/**
	 * Sends the op byte followed directly by buf, with no length field, and returns the first int
	 * of the native result; -1 after an IOException.
	 */
	public int FNC_LobRef2Loc(byte[] buf) {
		int[] breakcode;

		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Parcel encoder = new Parcel(out);
			encoder.putByte(Parcel.FNC_OP.FNC_LobRef2Loc_OP.code());
			encoder.out.write(buf);

			Object result = wrapper_FNC_function(out.toByteArray());
			breakcode = (int[]) result;
			log.debug("FNC_LobRef2Loc_OP.Result[0]= {}", breakcode[0]);
			return breakcode[0];

		} catch (IOException ex) {
			log.error("", ex);
		}
		return -1;
	}

	/**
	 * Sends only the index and logs at debug level afterwards; the native result is ignored.
	 */
	public void FNC_LobClose(int index) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Parcel encoder = new Parcel(out);
			encoder.putByte(Parcel.FNC_OP.FNC_LobClose_OP.code());
			encoder.putInt(index);

			Object result = wrapper_FNC_function(out.toByteArray());
			log.debug("FNC_LobClose_OP");
		} catch (IOException ex) {
			log.error("", ex);
		}

	}

	/**
	 * Sends locator, ctxid[0] and the two longs i and j. The return code is element 0 of the
	 * native result, while ctxid[0] is refreshed from the second int slot of args; the longs are
	 * not decoded.
	 */
	public int FNC_LobOpen(int locator, int[] ctxid, long i, long j) {

		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Parcel encoder = new Parcel(out);
			encoder.putByte(Parcel.FNC_OP.FNC_LobOpen_OP.code());
			encoder.putInt(locator);
			encoder.putInt(ctxid[0]);
			TLong.putLong(encoder.out, i);
			TLong.putLong(encoder.out, j);

			byte[] args = out.toByteArray();
			Object result = wrapper_FNC_function(args);
			int[] breakcode = (int[]) result;
			ByteArrayInputStream in = new ByteArrayInputStream(args);
			Parcel decoder = new Parcel(in);

			decoder.getByteData(1);
			/* locator = */decoder.getInt();
			ctxid[0] = decoder.getInt();

			log.debug("FNC_LobOpen_OP= {} ,ctxid= {}", breakcode[0], ctxid[0]);
			return breakcode[0];
		} catch (IOException ex) {
			log.error("", ex);
			return -1;
		}

	}

	/**
	 * data is sent in full as space after locator and total_read[0]. Afterwards total_read[0] is
	 * replaced from its long slot and all data.length bytes are copied back over data, whatever
	 * total_read reports. The return code is result[0], and with debug on each byte is logged on
	 * its own line.
	 */
	public int FNC_LobRead(int locator, byte[] data, long[] total_read) {
		try {
			int length = data.length;
			log.debug("FNC_LobRead_OP to read buffer.length= {}", data.length);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Parcel encoder = new Parcel(out);
			encoder.putByte(Parcel.FNC_OP.FNC_LobRead_OP.code());
			encoder.putInt(locator);
			TLong.putLong(encoder.out, total_read[0]);
			encoder.out.write(data);

			byte[] args = out.toByteArray();
			Object result = wrapper_FNC_function(args);
			int[] breakcode = (int[]) result;
			ByteArrayInputStream in = new ByteArrayInputStream(args);
			Parcel decoder = new Parcel(in);

			decoder.getByteData(1);
			/* retval = */decoder.getInt();
			total_read[0] = TLong.getLong(decoder.in);

			byte[] temp = decoder.getByteData(length);
			System.arraycopy(temp, 0, data, 0, temp.length);

			if (log.isDebugEnabled()) {
				log.debug("FNC_LobRead_OP= {} ,length= {}", breakcode[0],
						total_read[0]);
				for (int i = 0; i < data.length; i++) {
					log.debug("FNC_LobRead buffer[ {} ]= {}", i, data[i]);
				}
			}
			return breakcode[0];

		} catch (IOException ex) {
			log.error("", ex);
		}
		return -1;
	}

	/**
	 * Window form of FNC_LobRead: only data_size bytes starting at data_offset are sent, and the
	 * same window is overwritten on return. Example: offset 10 and size 20 send and replace
	 * data[10] through data[29]. total_read[0] is refreshed as in the single-buffer form.
	 */
	public int FNC_LobRead(int locator, byte[] data, int data_offset,
			int data_size, long[] total_read) {
		try {
			log.debug("FNC_LobRead_OP to read buffer.length= {}", data.length);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Parcel encoder = new Parcel(out);
			encoder.putByte(Parcel.FNC_OP.FNC_LobRead_OP.code());
			encoder.putInt(locator);
			TLong.putLong(encoder.out, total_read[0]);
			encoder.out.write(data, data_offset, data_size);

			byte[] args = out.toByteArray();
			Object result = wrapper_FNC_function(args);
			int[] breakcode = (int[]) result;
			ByteArrayInputStream in = new ByteArrayInputStream(args);
			Parcel decoder = new Parcel(in);

			decoder.getByteData(1);
			/* retval = */decoder.getInt();
			total_read[0] = TLong.getLong(decoder.in);

			byte[] temp = decoder.getByteData(data_size);
			System.arraycopy(temp, 0, data, data_offset, temp.length);

			if (log.isDebugEnabled()) {
				log.debug("FNC_LobRead_OP= {} ,length= {}", breakcode[0],
						total_read[0]);
				// The debug loop covers the whole array, including bytes outside the window.
				for (int i = 0; i < data.length; i++) {
					log.debug("FNC_LobRead buffer[ {} ]= {}", i, data[i]);
				}
			}
			return breakcode[0];

		} catch (IOException ex) {
			log.error("", ex);
		}
		return -1;
	}

	/**
	 * Request: locator, contentType, actual_length[0] as a long, then buf in full. Afterwards
	 * actual_length[0] is refreshed from its long slot and result[0] is returned; buf itself is
	 * not read back.
	 */
	public int FNC_LobAppend(int locator, byte[] buf, int contentType,
			long[] actual_length) {
		try {
			log.debug("FNC_LobAppend_OP data.length= {}", buf.length);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Parcel encoder = new Parcel(out);
			encoder.putByte(Parcel.FNC_OP.FNC_LobAppend_OP.code());
			encoder.putInt(locator);
			encoder.putInt(contentType);
			TLong.putLong(encoder.out, actual_length[0]);
			encoder.out.write(buf);

			byte[] args = out.toByteArray();
			Object result = wrapper_FNC_function(args);
			int[] breakcode = (int[]) result;
			ByteArrayInputStream in = new ByteArrayInputStream(args);
			Parcel decoder = new Parcel(in);

			decoder.getByteData(1);
			/* retval = */decoder.getInt();
			/* contentType = */decoder.getInt();

			actual_length[0] = TLong.getLong(decoder.in);

			log.debug("FNC_LobAppend_OP= {} ,actual_length[0]= {}", breakcode[0], actual_length[0]);
			return breakcode[0];
		} catch (IOException ex) {
			log.error("", ex);
		}
		return -1;
	}

	/**
	 * Holder filled by FNC_GetJavaUDFOutputLobCrtContext in reply order: udftype, phase, lobtype,
	 * kind, chartype.
	 */
	static class LobCrtContext {
		UdfType udftype;
		byte phase;
		int lobtype;
		byte kind;
		int chartype;
	}

	/**
	 * Reads the output LOB context as a five-field record that follows the op byte directly. On
	 * success the record is returned; otherwise an SQLException is thrown, so callers never
	 * receive null.
	 */
	public LobCrtContext FNC_GetJavaUDFOutputLobCrtContext() throws SQLException
	{
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Parcel encoder = new Parcel(out);
			// The op byte here is the enum ordinal rather than code(), so reordering FNC_OP
			// constants changes what this call sends.
			encoder.putByte((byte)Parcel.FNC_OP.FNC_GetJavaUDFOutputLobCrtContext_OP.ordinal());
			// These five placeholders, byte, byte, int, byte, int, reserve room for the context
			// fields in the order and widths the decoder reads them.
			encoder.putByte((byte)0);

			encoder.putByte((byte)0);
			encoder.putInt(0);
			encoder.putByte((byte)0);
			encoder.putInt(0);

			byte[] args = out.toByteArray();
			Object result = wrapper_FNC_function(args);
			int[] breakcode = (int[]) result;
			ByteArrayInputStream in = new ByteArrayInputStream(args);
			Parcel decoder = new Parcel(in);

			decoder.getByteData(1);  // function op
			LobCrtContext lobctx = new LobCrtContext();
			// Decoding starts right after the op byte because the request carried no argument to
			// echo.
			lobctx.udftype = UdfType.valueOf(decoder.getByte());
			lobctx.phase = decoder.getByte();
			lobctx.lobtype = decoder.getInt();
			lobctx.kind = decoder.getByte();
			lobctx.chartype = decoder.getInt();

			// MessageFormat builds the whole message eagerly, so the guard avoids that work when
			// debug is off.
			if (log.isDebugEnabled()) {
				log.debug(MessageFormat
						.format("FNC_GetUDFOutputLobCrtContext_OP={0}, udftype={1},"
								+ " agg_phase={2}, lob_rst_type={3}, kind={4}, "
								+ "chartype={5}", breakcode[0], lobctx.udftype,
								lobctx.phase, lobctx.lobtype, lobctx.kind,
								lobctx.chartype));
			}

			return lobctx;
		} catch (IOException ex) {
			log.error("", ex);
		}
		// Reached only after an IOException has been logged: the context is unknown, so
		// SQLException is thrown with SQLState TS000 and vendor code 7865 instead of returning a
		// value.
		throw new SQLException(
				"Blob.getUDFOutputBlob() or Clob.getUDFOutputClob() or "
						+ "SQLXML.getUDFOutputSQLXML failed because its calling context is "
						+ "unknown due to Java UDF subsystem errors.", "TS000",
				7865);
	}

	/**
	 * Both arrays are sent in full after pbArr. The reply copies back fixed counts, 544 bytes into
	 * pInputArrTypeInfo and then 40 into pInoutOutputPredefinedTypeInfo. The first array must
	 * therefore be exactly 544 bytes long for the second block to be read from its own position,
	 * and each array must hold at least its count.
	 */
	public void FNC_GetArrayTypeInfo_EON(int pbArr, byte[] pInputArrTypeInfo, byte[] pInoutOutputPredefinedTypeInfo) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Parcel encoder = new Parcel(out);
			encoder.putByte(Parcel.FNC_OP.FNC_GetArrayTypeInfo_EON_OP.code());
			encoder.putInt(pbArr);
			encoder.out.write(pInputArrTypeInfo);
			encoder.out.write(pInoutOutputPredefinedTypeInfo);

			byte[] args = out.toByteArray();
			Object result = wrapper_FNC_function(args);

			ByteArrayInputStream in = new ByteArrayInputStream(args);
			Parcel decoder = new Parcel(in);

			decoder.getByteData(1);  // function op
			/* pbArr = */decoder.getInt();
			byte[] temp = decoder.getByteData(544);
			System.arraycopy(temp, 0, pInputArrTypeInfo, 0, temp.length);
			temp = decoder.getByteData(40);
			System.arraycopy(temp, 0, pInoutOutputPredefinedTypeInfo, 0, temp.length);

		} catch (IOException ex) {
			log.error("", ex);
		}
	}

	/**
	 * Request order: pdtArr, ae, three longs, aeIndexRange, pPlainRMArrView. ae is read back as
	 * exactly 40 bytes, so it must be 40 bytes long for the longs that follow to line up. Only the
	 * third long, actualArrayLen[0], is kept.
	 */
	public void FNC_GetArrayElements(int pdtArr, byte[] ae,
			byte[] aeIndexRange, long indexOfStartElement,
			byte[] pPlainRMArrView, long plainRMArrViewSize, long[] actualArrayLen)
	{
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Parcel encoder = new Parcel(out);
			encoder.putByte(Parcel.FNC_OP.FNC_GetArrayElements_OP.code());
			encoder.putInt(pdtArr);
			encoder.out.write(ae);
			TLong.putLong(encoder.out, indexOfStartElement);
			TLong.putLong(encoder.out, plainRMArrViewSize);
			TLong.putLong(encoder.out, actualArrayLen[0]);
			encoder.out.write(aeIndexRange);
			encoder.out.write(pPlainRMArrView);

			byte[] args = out.toByteArray();
			Object result = wrapper_FNC_function(args);

			ByteArrayInputStream in = new ByteArrayInputStream(args);
			Parcel decoder = new Parcel(in);

			decoder.getByteData(1);  // function op
			/* pdtArr = */decoder.getInt();
			byte[] temp = decoder.getByteData(40);
			System.arraycopy(temp, 0, ae, 0, temp.length);

			/* indexOfStartElement = */TLong.getLong(decoder.in);
			/* plainRMArrViewSize = */TLong.getLong(decoder.in);
			actualArrayLen[0] = TLong.getLong(decoder.in);

			// The index range block is read back as aeIndexRange.length bytes, as written. The
			// variable named plainRMArrViewSize is reused as the byte count of the view block and
			// must match the length of pPlainRMArrView.
			temp = decoder.getByteData(aeIndexRange.length);
			System.arraycopy(temp, 0, aeIndexRange, 0, temp.length);
			temp = decoder.getByteData((int)plainRMArrViewSize);
			System.arraycopy(temp, 0, pPlainRMArrView, 0, temp.length);

		} catch (IOException ex) {
			log.error("", ex);
		}
	}

	/**
	 * Write-only. The order differs from FNC_GetArrayElements: the two longs follow
	 * sourceElements, and plainRMArrView comes before targetIndexRange.
	 */
	public void FNC_SetArrayElementsWithMultiValues(int pdtArr, byte[] sourceElements,
			byte[] plainRMArrView,  long sourceIndexRange, byte[] targetIndexRange,
			long plainRMArrViewSize)
	{
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Parcel encoder = new Parcel(out);
			encoder.putByte(Parcel.FNC_OP.FNC_SetArrayElementsWithMultiValues_OP.code());
			encoder.putInt(pdtArr);
			encoder.out.write(sourceElements);
			TLong.putLong(encoder.out, sourceIndexRange);
			TLong.putLong(encoder.out, plainRMArrViewSize);
			encoder.out.write(plainRMArrView);
			encoder.out.write(targetIndexRange);

			Object result = wrapper_FNC_function(out.toByteArray());

		} catch (IOException ex) {
			log.error("", ex);
		}
	}

	/**
	 * ArrLen and ae are sent whole and read back as 4 and 20 bytes. ArrLen must be exactly 4 bytes
	 * long for ae to be read from its own position.
	 */
	public void FNC_GetArrayElementCount(int pdtArr, byte[] ArrLen, byte[] ae)
	{
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Parcel encoder = new Parcel(out);
			encoder.putByte(Parcel.FNC_OP.FNC_GetArrayElementCount_OP.code());
			encoder.putInt(pdtArr);
			encoder.out.write(ArrLen);
			encoder.out.write(ae);

			byte[] args = out.toByteArray();
			Object result = wrapper_FNC_function(args);

			ByteArrayInputStream in = new ByteArrayInputStream(args);
			Parcel decoder = new Parcel(in);

			decoder.getByteData(1);  // function op
			/* pdtArr = */decoder.getInt();
			byte[] temp = decoder.getByteData(4);
			System.arraycopy(temp, 0, ArrLen, 0, temp.length);
			temp = decoder.getByteData(20);
			System.arraycopy(temp, 0, ae, 0, temp.length);

		} catch (IOException ex) {
			log.error("", ex);
		}
	}

	/**
	 * Write-only: srcArr, then startIndex as a long, then srcAe, with typeOfElement as the final
	 * int.
	 */
	public void FNC_SetArrayElements(int pdtArr, byte[] srcArr, byte[] srcAe,
			int typeOfElement, long startIndex)
	{
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Parcel encoder = new Parcel(out);
			encoder.putByte(Parcel.FNC_OP.FNC_SetArrayElements_OP.code());
			encoder.putInt(pdtArr);
			encoder.out.write(srcArr);
			TLong.putLong(encoder.out, startIndex);
			encoder.out.write(srcAe);
			encoder.putInt(typeOfElement);

			Object result = wrapper_FNC_function(out.toByteArray());

		} catch (IOException ex) {
			log.error("", ex);
		}
	}

	/**
	 * v is sent whole after the size long. The reply reads outUDTHdlBufSize bytes, narrowed to
	 * int, into v, so v must be at least that long.
	 */
	public void FNC_GetUDTHandles(int index, int offset, byte[] v,
			long outUDTHdlBufSize)
	{
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Parcel encoder = new Parcel(out);
			encoder.putByte(Parcel.FNC_OP.FNC_GetUDTHandles_OP.code());
			encoder.putInt(index);
			encoder.putInt(offset);
			TLong.putLong(encoder.out, outUDTHdlBufSize);
			encoder.out.write(v);

			byte[] args = out.toByteArray();
			Object result = wrapper_FNC_function(args);
			ByteArrayInputStream in = new ByteArrayInputStream(args);
			Parcel decoder = new Parcel(in);

			decoder.getByteData(1);  // function op
			/* index = */decoder.getInt();
			/* offset = */decoder.getInt();
			/* outUDTHdlBufSize = */TLong.getLong(decoder.in);
			byte[] temp = decoder.getByteData((int)outUDTHdlBufSize);
			System.arraycopy(temp, 0, v, 0, temp.length);

		} catch (IOException ex) {
			log.error("", ex);
		}
	}

	/**
	 * srcArr is sent whole after the two ints, and after the call its first 40 bytes are replaced
	 * with the 40 bytes found in the same region.
	 */
	public void FNC_ArrayRMOffsetToIndex_Internal(int pdtRootDescriptor, int extendedRMOffSet, byte[] srcArr)
	{
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Parcel encoder = new Parcel(out);
			encoder.putByte(Parcel.FNC_OP.FNC_ArrayRMOffsetToIndex_Internal_OP.code());
			encoder.putInt(pdtRootDescriptor);
			encoder.putInt(extendedRMOffSet);
			encoder.out.write(srcArr);

			byte[] args = out.toByteArray();
			Object result = wrapper_FNC_function(args);
			ByteArrayInputStream in = new ByteArrayInputStream(args);
			Parcel decoder = new Parcel(in);

			decoder.getByteData(1);  // function op
			/* pdtRootDescriptor = */decoder.getInt();
			/* extendedRMOffSet = */decoder.getInt();
			byte[] temp = decoder.getByteData(40);
			System.arraycopy(temp, 0, srcArr, 0, temp.length);

		} catch (IOException ex) {
			log.error("", ex);
		}
	}

	/**
	 * Sends pbArg and argSentinel[0]; after the call argSentinel[0] is refreshed from the second
	 * slot. The three methods after it have the same body under other op codes.
	 */
	public void FNC_GetJSONInputLob(int pbArg, int[] argSentinel)
	{
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Parcel encoder = new Parcel(out);
			encoder.putByte(Parcel.FNC_OP.FNC_GetJSONInputLob_OP.code());
			encoder.putInt(pbArg);
			encoder.putInt(argSentinel[0]);

			byte[] args = out.toByteArray();
			Object result = wrapper_FNC_function(args);

			ByteArrayInputStream in = new ByteArrayInputStream(args);
			Parcel decoder = new Parcel(in);

			decoder.getByteData(1);  // function op
			/* pbArg = */decoder.getInt();
			argSentinel[0] = decoder.getInt();

		} catch (IOException ex) {
			log.error("", ex);
		}
	}

	/**
	 * Result-LOB form of FNC_GetJSONInputLob: same two ints, with argSentinel[0] refreshed from
	 * the second slot.
	 */
	public void FNC_GetJSONResultLob(int pbArg, int[] argSentinel)
	{
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Parcel encoder = new Parcel(out);
			encoder.putByte(Parcel.FNC_OP.FNC_GetJSONResultLob_OP.code());
			encoder.putInt(pbArg);
			encoder.putInt(argSentinel[0]);

			byte[] args = out.toByteArray();
			Object result = wrapper_FNC_function(args);

			ByteArrayInputStream in = new ByteArrayInputStream(args);
			Parcel decoder = new Parcel(in);

			decoder.getByteData(1);  // function op
			/* pbArg = */decoder.getInt();
			argSentinel[0] = decoder.getInt();

		} catch (IOException ex) {
			log.error("", ex);
		}
	}

	/**
	 * Dataset input form of the two-int sentinel round trip.
	 */
	public void FNC_GetDatasetInputLob(int pbArg, int[] argSentinel)
	{
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Parcel encoder = new Parcel(out);
			encoder.putByte(Parcel.FNC_OP.FNC_GetDatasetInputLob_OP.code());
			encoder.putInt(pbArg);
			encoder.putInt(argSentinel[0]);

			byte[] args = out.toByteArray();
			Object result = wrapper_FNC_function(args);

			ByteArrayInputStream in = new ByteArrayInputStream(args);
			Parcel decoder = new Parcel(in);

			decoder.getByteData(1);  // function op
			/* pbArg = */decoder.getInt();
			argSentinel[0] = decoder.getInt();
		} catch (IOException ex) {
			log.error("", ex);
		}
	}

	/**
	 * Dataset result form of the two-int sentinel round trip; argSentinel[0] keeps the caller's
	 * value if an IOException is logged first.
	 */
	public void FNC_GetDatasetResultLob(int pbArg, int[] argSentinel)
	{
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Parcel encoder = new Parcel(out);
			encoder.putByte(Parcel.FNC_OP.FNC_GetDatasetResultLob_OP.code());
			encoder.putInt(pbArg);
			encoder.putInt(argSentinel[0]);

			byte[] args = out.toByteArray();
			Object result = wrapper_FNC_function(args);

			ByteArrayInputStream in = new ByteArrayInputStream(args);
			Parcel decoder = new Parcel(in);

			decoder.getByteData(1);  // function op
			/* pbArg = */decoder.getInt();
			argSentinel[0] = decoder.getInt();
		} catch (IOException ex) {
			log.error("", ex);
		}
	}

	/**
	 * Write-only: pbArg and datasetNdx as two ints.
	 */
	public void FNC_SetDatasetLob(int pbArg, int datasetNdx)
	{
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Parcel encoder = new Parcel(out);
			encoder.putByte(Parcel.FNC_OP.FNC_SetDatasetLob_OP.code());
			encoder.putInt(pbArg);
			encoder.putInt(datasetNdx);

			Object result = wrapper_FNC_function(out.toByteArray());

		} catch (IOException ex) {
			log.error("", ex);
		}
	}

	/**
	 * Holder filled by FNC_GetJavaUDFOutputFuncContext_Internal in reply order: udftype, phase,
	 * kind, chartype.
	 */
	static class ArrayFuncContext {
		UdfType udftype;
		byte phase;
		byte kind;
		int chartype;
	}

	/**
	 * Reads a four-field context, three bytes then an int, that follows the op byte directly. It
	 * throws the same SQLException as FNC_GetJavaUDFOutputLobCrtContext when an IOException
	 * prevents decoding.
	 */
	public ArrayFuncContext FNC_GetJavaUDFOutputFuncContext_Internal() throws SQLException
	{
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Parcel encoder = new Parcel(out);
			// The op byte is the enum ordinal rather than code(), so the position of this constant
			// within FNC_OP decides what is sent.
			encoder.putByte((byte)Parcel.FNC_OP.FNC_GetJavaUDFOutputFuncContext_Internal_OP.ordinal());
			// Placeholders byte, byte, byte, int match the widths decoded below for udftype,
			// phase, kind and chartype.
			encoder.putByte((byte)0);
			encoder.putByte((byte)0);
			encoder.putByte((byte)0);
			encoder.putInt(0);

			byte[] args = out.toByteArray();
			Object result = wrapper_FNC_function(args);
			int[] breakcode = (int[]) result;
			ByteArrayInputStream in = new ByteArrayInputStream(args);
			Parcel decoder = new Parcel(in);

			decoder.getByteData(1);  // function op
			ArrayFuncContext arrctx = new ArrayFuncContext();
			arrctx.udftype = UdfType.valueOf(decoder.getByte());
			arrctx.phase = decoder.getByte();
			arrctx.kind = decoder.getByte();
			arrctx.chartype = decoder.getInt();

			if (log.isDebugEnabled()) {
				log.debug(MessageFormat
						.format("FNC_GetUDFOutputFuncContext_Internal_OP={0}, udftype={1},"
								+ " agg_phase={2}, kind={3}, chartype={4}", breakcode[0], arrctx.udftype,
								arrctx.phase, arrctx.kind, arrctx.chartype));
			}

			return arrctx;
		} catch (IOException ex) {
			log.error("", ex);
		}
		throw new SQLException(
				"Blob.getUDFOutputBlob() or Clob.getUDFOutputClob() or "
						+ "SQLXML.getUDFOutputSQLXML failed because its calling context is "
						+ "unknown due to Java UDF subsystem errors.", "TS000",
				7865);
	}

	/**
	 * Same sentinel round trip as FNC_GetJSONInputLob, but IOException is passed to the caller
	 * instead of being logged.
	 */
	public void FNC_GetDistinctInputLob_V(int pbArg, int[] argSentinel) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Parcel encoder = new Parcel(out);
		encoder.putByte(Parcel.FNC_OP.FNC_GetDistinctInputLob_OP.code());
		encoder.putInt(pbArg);
		encoder.putInt(argSentinel[0]);

		byte[] args = out.toByteArray();
		Object result = wrapper_FNC_function(args);

		ByteArrayInputStream in = new ByteArrayInputStream(args);
		Parcel decoder = new Parcel(in);

		decoder.getByteData(1);  // function op
		/* pbArg = */decoder.getInt();
		argSentinel[0] = decoder.getInt();
	}

	/**
	 * Result-LOB form of FNC_GetDistinctInputLob_V; IOException goes to the caller.
	 */
	public void FNC_GetDistinctResultLob_V(int pbArg, int[] argSentinel) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Parcel encoder = new Parcel(out);
		encoder.putByte(Parcel.FNC_OP.FNC_GetDistinctResultLob_OP.code());
		encoder.putInt(pbArg);
		encoder.putInt(argSentinel[0]);

		byte[] args = out.toByteArray();
		Object result = wrapper_FNC_function(args);

		ByteArrayInputStream in = new ByteArrayInputStream(args);
		Parcel decoder = new Parcel(in);

		decoder.getByteData(1);  // function op
		/* pbArg = */decoder.getInt();
		argSentinel[0] = decoder.getInt();
	}

	/**
	 * Sends a 0 placeholder and returns the int found in that slot after the call, rather than
	 * filling an output array as FNC_XSPGet_P_EVLOpnFrameOp_resultUDTLOBLocator does under its own
	 * op code.
	 */
	public int FNC_XSPGetEVLOpnFrameOp_resultUDTLOBLocator() throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Parcel encoder = new Parcel(out);
		encoder.putByte(Parcel.FNC_OP.FNC_XSPGetEVLOpnFrameOp_resultUDTLOBLocator_OP.code());
		encoder.putInt(0);

		byte[] args = out.toByteArray();
		Object result = wrapper_FNC_function(args);

		ByteArrayInputStream in = new ByteArrayInputStream(args);
		Parcel decoder = new Parcel(in);

		decoder.getByteData(1);   // function op.
		int argSentinel = decoder.getInt();

		return argSentinel;

	}

	/**
	 * Returns the placeholder slot's post-call value for the result UDT handle op; IOException
	 * goes to the caller.
	 */
	public int FNC_XSPGetEVLOpnFrameOp_resultUDTHandle() throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Parcel encoder = new Parcel(out);
		encoder.putByte(Parcel.FNC_OP.FNC_XSPGetEVLOpnFrameOp_resultUDTHandle_OP.code());
		encoder.putInt(0);

		byte[] args = out.toByteArray();
		Object result = wrapper_FNC_function(args);

		ByteArrayInputStream in = new ByteArrayInputStream(args);
		Parcel decoder = new Parcel(in);

		decoder.getByteData(1);  // function op.
		int argSentinel = decoder.getInt();

		return argSentinel;
	}

	/**
	 * Sends pbinoutv only, and the answer is element 0 of the native result rather than a value
	 * decoded from args.
	 */
	public int FNC_XSPGetEVLOpnFrameOp_JXSPInoutUDTHandle(int pbinoutv) throws IOException
	{

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Parcel encoder = new Parcel(out);
		encoder.putByte(Parcel.FNC_OP.FNC_XSPGetEVLOpnFrameOp_JXSPInoutUDTHandle_OP.code());
		encoder.putInt(pbinoutv);

		Object result = wrapper_FNC_function(out.toByteArray());
		int[] breakcode = (int[]) result;

		// The int result is returned in full.
		return breakcode[0];
	}

	/**
	 * The answer is element 0 of the native result, narrowed to its low 8 bits. Example: 300
	 * becomes 44, and 200 becomes -56 as a signed byte.
	 */
	public byte FNC_XSPGetEVLOpenFrameOp_udftype() throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Parcel encoder = new Parcel(out);
		encoder.putByte(Parcel.FNC_OP.FNC_XSPGetEVLOpnFrameOp_udfType_OP.code());
		encoder.putByte((byte) 0);

		Object result = wrapper_FNC_function(out.toByteArray());
		int[] breakcode = (int[]) result;

		return (byte) breakcode[0];
	}

	/**
	 * Phase counterpart of FNC_XSPGetEVLOpenFrameOp_udftype: a one-byte placeholder is sent, and
	 * the low 8 bits of result[0] are returned.
	 */
	public byte FNC_XSPGetEVLOpenFrameOp_udfPhase() throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Parcel encoder = new Parcel(out);
		encoder.putByte(Parcel.FNC_OP.FNC_XSPGetEVLOpnFrameOp_udfPhase_OP.code());
		encoder.putByte((byte) 0);

		Object result = wrapper_FNC_function(out.toByteArray());
		int[] breakcode = (int[]) result;

		return (byte) breakcode[0];
	}

	/**
	 * Sends 16000 × 4 = 64000 zero bytes directly after the op byte and decodes all of them as
	 * UTF-8. Bytes the native side left at zero therefore appear as U+0000 characters in the
	 * returned string. null is returned after an IOException.
	 */
	public String FNC_DBSSessionAttrInfo() throws UnsupportedEncodingException
	{
		try {
			int data_size = 16000 * 4;

			byte[] data = new byte[data_size];
			int length = data.length;
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Parcel encoder = new Parcel(out);
			encoder.putByte(Parcel.FNC_OP.FNC_DBSSessionAttrInfo_OP.code());
			encoder.out.write(data);

			byte[] args = out.toByteArray();
			Object result = wrapper_FNC_function(args);
			ByteArrayInputStream in = new ByteArrayInputStream(args);
			Parcel decoder = new Parcel(in);

			decoder.getByteData(1);
			byte[] temp = decoder.getByteData(data_size);
			return new String(temp, "UTF8");

		} catch (IOException ex) {
			log.error("", ex);
		}

		return null;
	}

}
