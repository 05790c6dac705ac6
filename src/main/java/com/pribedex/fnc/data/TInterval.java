/*
 * Converts interval values between text and a fixed-size binary record, either streamed through a
 * Parcel (get, put) or held in a byte array (toBytes, fromBytes). Every path switches on
 * kindc.getRange(), which fixes both the text pattern and the order of fields in the record. The
 * leading field keeps the sign. When the text is negative, the trailing fields are stored negated
 * but are printed back as absolute values. Seconds travel as an int scaled by one million, and the
 * low four bits of the precision set how many fraction digits are printed. getByteSize gives the
 * record length that the byte-array path requires.
 */
package com.pribedex.fnc.data;

import com.pribedex.fnc.JServer;
import com.pribedex.fnc.Parcel;
import com.pribedex.fnc.ServerThread;
import com.pribedex.fnc.TeradataSqlException;
import com.pribedex.fnc.UDFArg_t;
import com.pribedex.fnc.Validate;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Array;

public class TInterval extends Base<String> {
	private static final long serialVersionUID = 1L;
	/**
	 * Field initializers run right after super(...) returns and before the constructor's switch,
	 * so this size is fixed from the range at construction. An unknown range gives 0 here, but the
	 * constructor then throws.
	 */
	public final int JAV_INTERVAL_SIZE = getByteSize();

	public TInterval(UDFArg_t kindc)
			throws TeradataSqlException {
		super(kindc, TInterval.class);
		// Each accepted range code gets a zero written in that range's text pattern, the same
		// patterns that get prints and put parses. Any other code makes the constructor throw.
		switch (kindc.getRange()) {
		case 0:
		case 17:
		case 34:
		case 51:
		case 68:
			this.DEFAULT_VALUE = "0";
			break;
		case 1:
			this.DEFAULT_VALUE = "0-0";
			break;
		case 35:
			this.DEFAULT_VALUE = "0 0";
			break;
		case 36:
			this.DEFAULT_VALUE = "0 0:00";
			break;
		case 37:
			this.DEFAULT_VALUE = "0 0:00:00";
			break;
		case 52:
			this.DEFAULT_VALUE = "0:00";
			break;
		case 53:
			this.DEFAULT_VALUE = "0:00:00";
			break;
		case 69:
			this.DEFAULT_VALUE = "0:00";
			break;
		case 85:
			this.DEFAULT_VALUE = "0.0";
			break;
		default:
			throw new TeradataSqlException("39001",
					"Invalid Interval type in TInterval.java");
		}
		// Element arrays for this type hold Strings, and the cache has a single slot.
		this.arrayClass = String[].class;
		this.cache = Array.newInstance(String.class, 1);
	}

	private void readObject(ObjectInputStream stream) throws IOException,
			ClassNotFoundException {
		// After the default fields are read, fnc is reassigned: from the current thread when
		// JServer.on_hybrid is set, otherwise to null. Any value that came from the stream is
		// replaced.
		stream.defaultReadObject();
		if (JServer.on_hybrid)
			this.fnc = ServerThread.getThreadFNCSecInt();
		else
			this.fnc = null;
	}

	private void writeObject(ObjectOutputStream stream) throws IOException {
		stream.defaultWriteObject();
	}

	@Override
	public String dump(Object outputValue) {
		// Dumping is not supported for intervals, and any call throws.
		throw new UnsupportedOperationException();
	}

	@Override
	public Class<?> getJavaClass() {
		// K0 maps to a single value, K1 and K2 to arrays, and K4 to Object[] whatever the
		// parameter. Anytype parameters use Object in place of String. Any other kind throws.
		switch (kindc.getKind()) {
		case K0:
			return kindc.isAnytypeParam()?Object.class : String.class;
		case K1:
		case K2:
			return kindc.isAnytypeParam()?Object[].class : String[].class;
		case K4:
			return Object[].class;
		default:
			throw new IllegalArgumentException("invalid kind: "+kindc.getKind());
		}
	}

	@Override
	public String get(Parcel parcel) throws IOException, TeradataSqlException {

		int intIntervalType;
		int intPrecision;
		int intPrecisionB;
		int intLeadPrecision;


		intIntervalType = kindc.getRange();
		intPrecision = kindc.getPrecision();
		// The precision packs two numbers, the lead precision in the high part and the fraction
		// digit count in the low four bits. For example, precision 38 (0x26) gives lead 2 and 6
		// fraction digits.
		intLeadPrecision = intPrecision/16;
        intPrecisionB = intPrecision%16;

		if ( trace )
		log.trace("Interval Type: {}", intIntervalType);
		
		
		String X = "";
		switch (intIntervalType) {
		case 0: // year 			
		case 17:// month 
		case 34:// day
		case 51:// hour
		case 68:// minute
			// Single-field ranges are one signed short.
			X = Short.toString(parcel.getShort());
			break;

		case 1: // year to month
			// Java evaluates the arguments left to right, so the first getShort reads the leading
			// field and the second reads the trailing one. abs drops the copied sign, so shorts -3
			// and -6 print as "-3-06".
			X = String.format("%1$d-%2$02d", new Short(parcel.getShort()),
					new Short((short) Math.abs(parcel.getShort())));
			break;

		case 35: // day to hour
			X = String.format("%1$d %2$02d", new Short(parcel.getShort()),
					new Short((short) Math.abs(parcel.getShort())));
			break;

		case 36: // day to minute
			X = String.format("%1$d %2$02d:%3$02d", new Object[] {
					new Short(parcel.getShort()),
					new Short((short) Math.abs(parcel.getShort())),
					new Short((short) Math.abs(parcel.getShort())), });
			// The three shorts take six bytes, and skipping two more consumes the whole 8-byte
			// record, matching the two padding bytes that put writes.
			parcel.in.skip(2);
			break;

		case 37: { // day to second
			// the fractional seconds come first in the parcel
			int int_frac = parcel.getInt();
			// The seconds width is the fraction digits plus 3 (two integer digits and the point),
			// or the digits plus 2 when there is no fraction. For example, 1 fraction digit gives
			// %4$04.1f, so shorts 3, 4, 5 and int 6500000 print "3 04:05:06.5".
			X = String.format("%1$d " + "%2$02d" + ":" + "%3$02d" + ":"
					+ (intPrecisionB > 0 ? "%4$0" + (intPrecisionB + 3) + "."
							+ intPrecisionB + "f" : "%4$0" + (intPrecisionB + 2) + "."
									+ intPrecisionB + "f"), new Object[] {
					new Short(parcel.getShort()),
					new Short((short) Math.abs(parcel.getShort())),
					new Short((short) Math.abs(parcel.getShort())),
					new Double(Math.abs(int_frac / 1E6)) });
			}
			break;

		case 52: // hour to minute
			X = String.format("%1$d:%2$02d", new Object[] {
					new Short(parcel.getShort()),
					new Short((short) Math.abs(parcel.getShort())) });
			break;

		case 53: // hour to second
			// Here the two shorts come before the int, and the array elements are evaluated in
			// order, so the hour, the minute and then the scaled seconds are read.
			X = String.format("%1$d" + ":" + "%2$02d" + ":"
					+ (intPrecisionB > 0 ? "%3$0" + (intPrecisionB + 3) + "."
							+ intPrecisionB + "f" : "%3$0" + (intPrecisionB + 2) + "."
									+ intPrecisionB + "f"), new Object[] {
					new Short(parcel.getShort()),
					new Short((short) Math.abs(parcel.getShort())),
					new Double(Math.abs(parcel.getInt() / 1E6)) });
			break;

		case 69: { // minute to second
			// the fractional seconds come first in the parcel
			int int_frac = parcel.getInt();
			X = String.format("%1$d:"
					+ (intPrecisionB > 0 ? "%2$0" + (intPrecisionB + 3) + "."
							+ intPrecisionB + "f" : "%2$0" + (intPrecisionB + 2) + "."
									+ intPrecisionB + "f"), new Object[] {
					new Short(parcel.getShort()),
					new Double(Math.abs(int_frac / 1E6)) });
			}
			break;

		case 85: { // second
			// the fractional seconds come first in the parcel
			int int_frac = parcel.getInt();
			// The whole seconds come from the short and the fraction from the int divided by one
			// million. Precision 38 gives "%1$02.6f", so short 5 and int 250000 print "5.250000".
			X = String
					.format("%1$0" + (intLeadPrecision) + "."
							+ intPrecisionB + "f",
							new Object[] { new Double(parcel.getShort()
									+ int_frac / 1E6) });
			}
			break;

		default:
			// The stream is moved past this field's bytes before the exception leaves.
			parcel.in.skip(kindc.getDataSize());
			throw new TeradataSqlException("39001",
					"TD:3:Error 3 encountered.");
		}

		if ( trace )
		log.trace("Interval String ({})", X);
		
		return X;
	}

	@Override
	public void put(Parcel parcel, String value) throws IOException, TeradataSqlException {
		Validate.notNull(value);
		// dataSize is taken before the try so the error handlers below can fill the field's slot.
		int dataSize = kindc.getDataSize();
		try {
			if ( trace ) {
				log.trace("putInterval=( {} )", value);
			}
			boolean is_neg;
			int intIntervalType = kindc.getRange();

			switch (intIntervalType) {
			case 0: // year
			case 17:// month
			case 34:// day
			case 51:// hour
			case 68: {// minute
					// Text outside -32768..32767 or not numeric raises NumberFormatException,
					// which is handled at the end of the method.
					short short_value = (Short.parseShort(value));
					parcel.putShort(short_value);
				} break;

			case 1: // year to month
			case 35: // day to hour
			case 52: { // hour to minute
					// the last '-' separates year and month, so a leading minus sign is kept
					int int_sep = intIntervalType == 1 ? value.lastIndexOf('-')
							: value.indexOf(intIntervalType == 35 ? ' ' : ':');
					String short_1 = value.substring(0, int_sep);
					// When the separator is missing or sits at index 0, substring or charAt throws
					// StringIndexOutOfBoundsException, which is handled below.
					is_neg = (short_1.charAt(0) == '-');
					short short_0 = Short.parseShort(short_1);
					short short_2 = Short.parseShort(value.substring(int_sep + 1));
					// The leading text's sign is copied onto the trailing field. For example,
					// "-3-06" splits at index 2 into "-3" and "06", and (-3, -6) is written.
					if (is_neg)
						short_2 *= -1;
					parcel.putShort(short_0);
					parcel.putShort(short_2);
				} break;
			case 36: {// day to minute
					// Without a space or a colon, indexOf returns -1 and substring throws, which
					// ends in the TeradataSqlException below.
					String short_1 = value.substring(0, value.indexOf(' '));
					is_neg = (short_1.charAt(0) == '-');
					short short_0 = Short.parseShort(short_1);
					short short_2 = Short.parseShort(value.substring(
							value.indexOf(' ') + 1, value.indexOf(':')));
					short short_3 = Short.parseShort(value.substring(value
							.indexOf(':') + 1));
					parcel.putShort(short_0);
					if (is_neg) {
						short_2 *= -1;
						short_3 *= -1;
					}
					parcel.putShort(short_2);
					parcel.putShort(short_3);
					// Two filler bytes complete the 8-byte record that get skips over.
					parcel.padding(2);
				} break;
			case 37: {// day to second
					String short_1 = value.substring(0, value.indexOf(' '));
					is_neg = (short_1.charAt(0) == '-');
					short short_0 = Short.parseShort(short_1);
					short short_2 = Short.parseShort(value.substring(
							value.indexOf(' ') + 1, value.indexOf(':')));
					// int_adr is the second colon, searched from just past the first one.
					int int_adr = value.indexOf(':', value.indexOf(':') + 1);
					short short_3 = Short.parseShort(value.substring(
							value.indexOf(':') + 1, int_adr));
					// The seconds are scaled by one million with rounding, so "06.5" becomes
					// 6500000.
					int int_4 = (int) Math.round(Double.parseDouble(value.substring(int_adr + 1)) * 1000000);
					if (is_neg) {
						short_2 *= -1;
						short_3 *= -1;
						int_4 *= -1;
					}
					// The int is written first, then day, hour and minute, the order in which get
					// reads them.
					parcel.putInt(int_4);
					parcel.putShort(short_0);
					parcel.putShort(short_2);
					parcel.putShort(short_3);
				} break;
			case 53: {// h m s.f
					String short_1 = value.substring(0, value.indexOf(':'));
					is_neg = (short_1.charAt(0) == '-');
					short short_0 = Short.parseShort(short_1);
					int int_adr = value.indexOf(':', value.indexOf(':') + 1);
					short short_2 = Short.parseShort(value.substring(
							value.indexOf(':') + 1, int_adr));
					int int_3 = (int) Math.round(Double.parseDouble(value.substring(int_adr + 1)) * 1000000);
					if (is_neg) {
						short_2 *= -1;
						int_3 *= -1;
					}
					// The shorts come first and the int last, matching the hour-to-second read in
					// get.
					parcel.putShort(short_0);
					parcel.putShort(short_2);
					parcel.putInt(int_3);
				} break;
			case 69: {// m s.f
					String short_1 = value.substring(0, value.indexOf(':'));
					is_neg = (short_1.charAt(0) == '-');
					short short_0 = Short.parseShort(short_1);
					int int_1 = (int) Math.round(Double.parseDouble(value
							.substring(value.indexOf(':') + 1)) * 1000000);
					if (is_neg)
						int_1 *= -1;
					// The scaled seconds come before the minute, as get expects.
					parcel.putInt(int_1);
					parcel.putShort(short_0);
				} break;
			case 85: {
					// Text with a point is split into whole seconds and microseconds. Text without
					// one becomes a zero int plus the parsed short.
					if (value.indexOf('.') >= 0) {
						double dou_a = Double.parseDouble(value);
						// The casts to long truncate toward zero, and so do long division and
						// remainder, so both parts keep the sign. For example, "-1.5" gives
						// -1500000, then short -1 and int -500000, and get adds them back to -1.5.
						short short_a = (short) (((long) (dou_a * 1000000) / (long) (1000000)));
						parcel.putInt((int) (((long) (dou_a * 1000000) % (long) (1000000))));
						parcel.putShort(short_a);
					} else {
						parcel.putInt(0);
						parcel.putShort(Short.parseShort(value));
					}
				} break;
			default: {
					// The field's slot is filled with dataSize bytes before the exception leaves.
					parcel.padding(dataSize);
					throw new TeradataSqlException("39001",
							"TD:3:Error 3 encountered.");
				}
			}
		} catch (StringIndexOutOfBoundsException e) {
			// Malformed text still fills the field's slot with dataSize bytes, and the thrown
			// message carries count.
			parcel.padding(dataSize);
			throw new TeradataSqlException("39001", "TD:E:" + count);
		} catch (NumberFormatException e) {
			parcel.padding(dataSize);
			throw new TeradataSqlException("39001", "TD:E:" + count);
		}
	}

	@Override
	protected byte[] toBytes(String value) throws TeradataSqlException {
		Validate.notNull(value);
		// The buffer is sized for the range. Its layout matches put's order, with each number
		// stored low byte first.
		byte[] inputBytes = new byte[JAV_INTERVAL_SIZE];

		if (trace) {
			log.trace("putInterval=( {} )", value);
		}
		boolean is_neg = false;
		int intIntervalType = kindc.getRange();
		try {
			switch (intIntervalType) {
			case 0: // year
			case 17:// month
			case 34:// day
			case 51:// hour
			case 68: {// minute
				short short_value = (Short.parseShort(value));
				// For example, short 300 (0x012C) is stored as 0x2C then 0x01.
				inputBytes[0] = ((byte) (short_value >> 0));
				inputBytes[1] = ((byte) (short_value >> 8));
			}
				break;

			case 1: // year to month
			case 35: // day to hour
			case 52: { // hour to minute
				// the last '-' separates year and month, so a leading minus sign is kept
				int int_sep = intIntervalType == 1 ? value.lastIndexOf('-')
						: value.indexOf(intIntervalType == 35 ? ' ' : ':');
				String short_1 = value.substring(0, int_sep);
				is_neg = (short_1.charAt(0) == '-');
				short short_0 = Short.parseShort(short_1);
				short short_2 = Short.parseShort(value.substring(int_sep + 1));
				if (is_neg)
					short_2 *= -1;
				inputBytes[0] = ((byte) (short_0 >> 0));
				inputBytes[1] = ((byte) (short_0 >> 8));
				inputBytes[2] = ((byte) (short_2 >> 0));
				inputBytes[3] = ((byte) (short_2 >> 8));
			}
				break;
			case 36: {// day to minute
				String short_1 = value.substring(0, value.indexOf(' '));
				is_neg = (short_1.charAt(0) == '-');
				short short_0 = Short.parseShort(short_1);
				short short_2 = Short.parseShort(value.substring(
						value.indexOf(' ') + 1, value.indexOf(':')));
				short short_3 = Short.parseShort(value.substring(value
						.indexOf(':') + 1));
				if (is_neg) {
					short_2 *= -1;
					short_3 *= -1;
				}
				inputBytes[0] = ((byte) (short_0 >> 0));
				inputBytes[1] = ((byte) (short_0 >> 8));
				inputBytes[2] = ((byte) (short_2 >> 0));
				inputBytes[3] = ((byte) (short_2 >> 8));
				inputBytes[4] = ((byte) (short_3 >> 0));
				inputBytes[5] = ((byte) (short_3 >> 8));
				// Bytes 6 and 7 stay zero as the padding that completes the 8-byte record.
				inputBytes[6] = ((byte) (0 >> 0));
				inputBytes[7] = ((byte) (0 >> 8));
			}
				break;
			case 37: {// day to second
				String short_1 = value.substring(0, value.indexOf(' '));
				is_neg = (short_1.charAt(0) == '-');
				short short_0 = Short.parseShort(short_1);
				short short_2 = Short.parseShort(value.substring(
						value.indexOf(' ') + 1, value.indexOf(':')));
				int int_adr = value.indexOf(':', value.indexOf(':') + 1);
				short short_3 = Short.parseShort(value.substring(
						value.indexOf(':') + 1, int_adr));
				int int_4 = (int) Math.round(Double.parseDouble(value.substring(int_adr + 1)) * 1000000);
				if (is_neg) {
					short_2 *= -1;
					short_3 *= -1;
					int_4 *= -1;
				}
				// The scaled seconds occupy bytes 0 to 3, least significant first, ahead of the
				// three shorts.
				inputBytes[0] = ((byte) (int_4 >> 0));
				inputBytes[1] = ((byte) (int_4 >> 8));
				inputBytes[2] = ((byte) (int_4 >> 16));
				inputBytes[3] = ((byte) (int_4 >> 24));
				inputBytes[4] = ((byte) (short_0 >> 0));
				inputBytes[5] = ((byte) (short_0 >> 8));
				inputBytes[6] = ((byte) (short_2 >> 0));
				inputBytes[7] = ((byte) (short_2 >> 8));
				inputBytes[8] = ((byte) (short_3 >> 0));
				inputBytes[9] = ((byte) (short_3 >> 8));
			}
				break;
			case 53: {// hour to second
				String short_1 = value.substring(0, value.indexOf(':'));
				is_neg = (short_1.charAt(0) == '-');
				short short_0 = Short.parseShort(short_1);
				int int_adr = value.indexOf(':', value.indexOf(':') + 1);
				short short_2 = Short.parseShort(value.substring(
						value.indexOf(':') + 1, int_adr));
				int int_3 = (int) Math.round(Double.parseDouble(value.substring(int_adr + 1)) * 1000000);
				if (is_neg) {
					short_2 *= -1;
					int_3 *= -1;
				}
				inputBytes[0] = ((byte) (short_0 >> 0));
				inputBytes[1] = ((byte) (short_0 >> 8));
				inputBytes[2] = ((byte) (short_2 >> 0));
				inputBytes[3] = ((byte) (short_2 >> 8));
				inputBytes[4] = ((byte) (int_3 >> 0));
				inputBytes[5] = ((byte) (int_3 >> 8));
				inputBytes[6] = ((byte) (int_3 >> 16));
				inputBytes[7] = ((byte) (int_3 >> 24));
			}
				break;
			case 69: {// minute to second
				String short_1 = value.substring(0, value.indexOf(':'));
				is_neg = (short_1.charAt(0) == '-');
				short short_0 = Short.parseShort(short_1);
				int int_1 = (int) Math.round(Double.parseDouble(value
						.substring(value.indexOf(':') + 1)) * 1000000);
				if (is_neg)
					int_1 *= -1;
				inputBytes[0] = ((byte) (int_1 >> 0));
				inputBytes[1] = ((byte) (int_1 >> 8));
				inputBytes[2] = ((byte) (int_1 >> 16));
				inputBytes[3] = ((byte) (int_1 >> 24));
				inputBytes[4] = ((byte) (short_0 >> 0));
				inputBytes[5] = ((byte) (short_0 >> 8));
			}
				break;
			case 85: {
				if (value.indexOf('.') >= 0) {
					double dou_a = Double.parseDouble(value);
					short short_a = (short) (((long) (dou_a * 1000000) / (long) (1000000)));
					// This is the same split into whole seconds and remainder that put uses.
					int int_b = (int) (((long) (dou_a * 1000000) % (long) (1000000)));
					inputBytes[0] = ((byte) (int_b >> 0));
					inputBytes[1] = ((byte) (int_b >> 8));
					inputBytes[2] = ((byte) (int_b >> 16));
					inputBytes[3] = ((byte) (int_b >> 24));
					inputBytes[4] = ((byte) (short_a >> 0));
					inputBytes[5] = ((byte) (short_a >> 8));
				} else {
					short short_a = Short.parseShort(value);
					inputBytes[0] = ((byte) 0);
					inputBytes[1] = ((byte) 0);
					inputBytes[2] = ((byte) 0);
					inputBytes[3] = ((byte) 0);
					inputBytes[4] = ((byte) (short_a >> 0));
					inputBytes[5] = ((byte) (short_a >> 8));
				}
			}
				break;
			default: {
				// An unknown range throws before any byte is filled.
				throw new TeradataSqlException("39001",
						"TD:3:Error 3 encountered.");
			}
			}
		} catch (StringIndexOutOfBoundsException e) {
			// Parse failures map to the same exception as put. No padding is written because no
			// parcel is involved.
			throw new TeradataSqlException("39001", "TD:E:" + count);
		} catch (NumberFormatException e) {
			throw new TeradataSqlException("39001", "TD:E:" + count);
		}
		return inputBytes;
	}

	@Override
	protected String fromBytes(byte[] value) throws TeradataSqlException {
		// The array length must equal the range's byte size. Other lengths fail this check.
		Validate.isTrue(value.length == JAV_INTERVAL_SIZE);
		int intIntervalType;
		int intPrecision;
		int intPrecisionB;
		int intLeadPrecision;


		intIntervalType = kindc.getRange();
		intPrecision = kindc.getPrecision();
		intLeadPrecision = intPrecision/16;
        intPrecisionB = intPrecision%16;
		if ( trace )
		log.trace("Interval Type: {}", intIntervalType);

		String X = "";
		switch (intIntervalType) {
		case 0: // year
		case 17:// month
		case 34:// day
		case 51:// hour
		case 68:// minute
			// Masking each byte with 0xff prevents sign extension. The cast to short after the OR
			// takes the sign from the high byte, so 0xFE, 0xFF gives -2.
			X = Short.toString((short) ((short) (value[0] & 0xff) << 0
					| ((short) (value[1] & 0xff) << 8)));
			break;

		case 1: // year to month
			X = String.format("%1$d-%2$02d", new Short(
					(short) ((short) (value[0] & 0xff) << 0
							| ((short) (value[1] & 0xff) << 8))), new Short(
					(short) Math.abs((short) ((short) (value[2] & 0xff) << 0
							| ((short) (value[3] & 0xff) << 8)))));
			break;

		case 35: // day to hour
			X = String.format("%1$d %2$02d", new Short(
					(short) ((short) (value[0] & 0xff) << 0
							| ((short) (value[1] & 0xff) << 8))), new Short(
					(short) Math.abs((short) ((short) (value[2] & 0xff) << 0
							| ((short) (value[3] & 0xff) << 8)))));
			break;

		case 36: // day to minute
			X = String.format("%1$d %2$02d:%3$02d", new Object[] {
					new Short((short) ((short) (value[0] & 0xff) << 0
							| ((short) (value[1] & 0xff) << 8))),
					new Short((short) Math.abs((short) ((short) (value[2] & 0xff) << 0
							| ((short) (value[3] & 0xff) << 8)))),
					new Short((short) Math.abs((short) ((short) (value[4] & 0xff) << 0
							| ((short) (value[5] & 0xff) << 8)))), });
			break;

		case 37: // day to second
			X = String.format("%1$d " + "%2$02d" + ":" + "%3$02d" + ":"
                    + (intPrecisionB > 0 ? "%4$0" + (intPrecisionB + 3) + "."
							+ intPrecisionB + "f" : "%4$0" + (intPrecisionB + 2) + "."
									+ intPrecisionB + "f"), new Object[] {
					new Short((short) ((short) (value[4] & 0xff) << 0
							| ((short) (value[5] & 0xff) << 8))),
					new Short((short) Math.abs((short) ((short) (value[6] & 0xff) << 0
							| ((short) (value[7] & 0xff) << 8)))),
					new Short((short) Math.abs((short) ((short) (value[8] & 0xff) << 0
							| ((short) (value[9] & 0xff) << 8)))),
					new Double(
							Math.abs(((int) (value[0] & 0xff) << 0
									| ((int) (value[1] & 0xff) << 8)
									| ((int) (value[2] & 0xff) << 16)
									| ((int) (value[3] & 0xff) << 24)) / 1E6)) });
			break;

		case 52: // hour to minute
			X = String.format("%1$d:%2$02d", new Object[] {
					new Short((short) ((short) (value[0] & 0xff) << 0
							| ((short) (value[1] & 0xff) << 8))),
					new Short((short) Math.abs((short) ((short) (value[2] & 0xff) << 0
							| ((short) (value[3] & 0xff) << 8)))) });
			break;

		case 53: // hour to second
			X = String.format("%1$d" + ":" + "%2$02d" + ":"
					+ (intPrecisionB > 0 ? "%3$0" + (intPrecisionB + 3) + "."
							+ intPrecisionB + "f" : "%3$0" + (intPrecisionB + 2) + "."
									+ intPrecisionB + "f"), new Object[] {
					new Short((short) ((short) (value[0] & 0xff) << 0
							| ((short) (value[1] & 0xff) << 8))),
					new Short((short) Math.abs((short) ((short) (value[2] & 0xff) << 0
							| ((short) (value[3] & 0xff) << 8)))),
					new Double(
							Math.abs(((int) (value[0 + 4] & 0xff) << 0
									| ((int) (value[1 + 4] & 0xff) << 8)
									| ((int) (value[2 + 4] & 0xff) << 16)
									| ((int) (value[3 + 4] & 0xff) << 24)) / 1E6)) });
			break;

		case 69: // minute to second
			X = String.format("%1$d:"
					+ (intPrecisionB > 0 ? "%2$0" + (intPrecisionB + 3) + "."
							+ intPrecisionB + "f" : "%2$0" + (intPrecisionB + 2) + "."
									+ intPrecisionB + "f"), new Object[] {
					new Short((short) ((short) (value[4] & 0xff) << 0
							| ((short) (value[5] & 0xff) << 8))),
					new Double(Math.abs(((int) (value[0] & 0xff) << 0
							| ((int) (value[1] & 0xff) << 8)
							| ((int) (value[2] & 0xff) << 16)
							| ((int) (value[3] & 0xff) << 24)) / 1E6)) });
			break;

		case 85: // second
			X = String
					.format("%1$0" + (intLeadPrecision)
							+ "." + intPrecisionB + "f",
							new Object[] {
								new Double(
									(short) ((short) (value[4] & 0xff) << 0
										| ((short) (value[5] & 0xff) << 8))
										+ ((int) (value[0] & 0xff) << 0
										| ((int) (value[1] & 0xff) << 8)
										| ((int) (value[2] & 0xff) << 16)
										| ((int) (value[3] & 0xff) << 24))
										/ 1E6) });
			break;

		default:
			throw new TeradataSqlException("39001",
					"TD:3:Error 3 encountered.");
		}
		if ( trace )
		log.trace("Interval String ({})", X);

		return X;
	}

	public int getByteSize() {
		// These are the record lengths per range, matching the offsets that toBytes and fromBytes
		// use. Unknown codes give 0.
		int intIntervalType = kindc.getRange();
		switch (intIntervalType) {
		case 0: // year
		case 17:// month
		case 34:// day
		case 51:// hour
		case 68: // minute
			return 2;

		case 1: // year to month
		case 35: // day to hour
		case 52: // hour to minute
			return 4;

		case 36: // day to minute
			return 8;

		case 37: // day to second
			return 10;

		case 53: // hour to second
			return 8;

		case 69: // minute to second
		case 85: // second
			return 6;
		default:
			return 0;
		}
	}

	@Override
	protected boolean isNullable() {
		// Interval values are always reported as nullable.
		return true;
	}

	public void output4udt(Parcel parcel, Object array, int field) throws IOException, TeradataSqlException {
		// A null writes the base's padz bytes in place of a value. Otherwise the trimmed String
		// goes through put, so parse errors follow put's padding and exception path.
		if (array == null) {
			parcel.out.write(padz);
		} else {
			put(parcel, ((String) array).trim());
		}
	}
}
