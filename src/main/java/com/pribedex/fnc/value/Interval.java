/*
 * Converts interval values between a text form and fixed binary layouts, chosen by the ArgType
 * given at construction. read decodes the layout into a string such as "3 04:05" or "-0-03", and
 * write parses that string back into the same layout. In the handled cases a null is written as
 * zero bytes of the layout's width. Other types are moved as raw bytes, with read taking the
 * constructor's size. Comparison is not supported and always throws.
 */
package com.pribedex.fnc.value;

import com.pribedex.fnc.ArgType;

import java.nio.ByteBuffer;

public class Interval extends Value {

	/**
	 * Selects the binary layout used by both read and write, so the two switches must agree case
	 * by case.
	 */
	private ArgType intervalType;
	private String value;
	/**
	 * Digits after the decimal point when seconds are formatted in read; write parses whatever
	 * digits the string holds.
	 */
	private int precision = 0;
	private int intervalrange = 0;

	public Interval(ArgType intervalType, int size, int prec, int rng) {
		super(size);
		this.intervalType = intervalType;
		this.precision = prec;
		this.intervalrange = rng;
	}

	@Override
	public int estimateSize() {
		return size;
	}

	public String getValue(){return value;}

	/**
	 * Unlike updateObject, this also keeps the inherited Null flag in step with the string.
	 */
	public void setValue(String str){
		value = str;
		Null = str == null;
	}

	@Override
	public Object getObject(){return value;}

	@Override
	public void read(ByteBuffer bb){

		int range = this.intervalrange;
		int precision = this.precision;

		switch(intervalType){
			case PclIntervalYear:
				value = Short.toString(bb.getShort());
				break;
			case PclIntervalMon:
				value = Short.toString(bb.getShort());
				break;
			case PclIntervalDay:
				value = Short.toString(bb.getShort());
				break;
			case PclIntervalHour:
				value = Short.toString(bb.getShort());
				break;
			case PclIntervalMin:
				value = Short.toString(bb.getShort());
				break;
			case PclIntervalSec: {
				int s = bb.getInt();
				short l = bb.getShort();
				// Seconds arrive as an int of microseconds followed by a short of whole seconds.
				// With range 6 and precision 2, 500000 and 12 give "012.50".
				value = String.format("%1$0" + range + "." + precision + "f", (l + (s / 1000000.0)));
				break;
			}
			case PclIntervalYTM: {
				short year = bb.getShort();
				short month = bb.getShort();
				// When the leading field is zero its sign cannot show through %d, so a "-" is
				// prefixed and later fields print as absolute values: year 0 and month -3 give
				// "-0-03".
				value = String.format((year == 0 && month < 0 ? "-" : "") + "%1$d-%2$02d", year, (short) Math.abs(month));
				break;
			}
			case PclIntervalDTH:{
				short day = bb.getShort();
				short hour = bb.getShort();
				value = String.format((day == 0 && hour < 0 ? "-" : "") + "%1$d %2$02d", day, (short) Math.abs(hour));
				break;
			}
			case PclIntervalDTM:{
				short day = bb.getShort();
				short hour = bb.getShort();
				short minute = bb.getShort();
				// skip the filler
				bb.getShort();
				value = String.format((day == 0 && (hour < 0 || minute < 0) ? "-" : "") + "%1$d %2$02d:%3$02d", day, (short) Math.abs(hour), (short) Math.abs(minute));
				break;
			}
			case PclIntervalDTS: {
				int s = bb.getInt();
				short day = bb.getShort();
				short hour = bb.getShort();
				short min = bb.getShort();
				// The int carries the seconds field in microseconds, whole seconds included. The
				// width is two digits plus a point and the fraction when precision is above zero:
				// precision 3 and 5250000 give "05.250".
				value = String.format((day == 0 && (hour < 0 || min < 0 || s < 0) ? "-" : "") + "%1$d %2$02d:%3$02d:%4$0" + (precision > 0 ? (precision + 3) : (precision + 2)) + "." + precision + "f",
						day, (short) Math.abs(hour), (short) Math.abs(min), (Math.abs((s / 1000000.0))));
				break;
			}
			case PclIntervalHTM:{
				short hour = bb.getShort();
				short minute = bb.getShort();
				value = String.format((hour == 0 && minute < 0 ? "-" : "") + "%1$d:%2$02d", hour, (short) Math.abs(minute));
				break;
			}
			case PclIntervalHTS: {
				short hour = bb.getShort();
				short min = bb.getShort();
				int s = bb.getInt();
				value = String.format((hour == 0 && (min < 0 || s < 0) ? "-" : "") + "%1$d:%2$02d:%3$0" + (precision > 0 ? (precision + 3) : (precision + 2)) + "." + precision + "f",
						hour, (short) Math.abs(min), (Math.abs((s / 1000000.0))));
				break;
			}
			case PclIntervalMTS: {
				int s = bb.getInt();
				short min = bb.getShort();
				value = String.format((min == 0 && s < 0 ? "-" : "") + "%1$d:%2$0" + (precision > 0 ? (precision + 3) : (precision + 2)) + "." + precision + "f",
						min, (Math.abs((s / 1000000.0))));
				break;
			}
			default:
				byte[] b = new byte[size];
				bb.get(b);
				// Bytes are decoded with the platform default charset, the same one write uses to
				// encode.
				value = new String(b);
				break;
		}
	}

	@Override
	public void updateObject(Object obj){value = (String)obj;}

	/**
	 * Writes pad zero bytes, filling a null's slot so the layout width is kept.
	 */
	private void addNullValues(ByteBuffer bb, int pad){
		for (int i = 0; i < pad; i++) bb.put((byte) 0);
	}

	@Override
	public void write(ByteBuffer bb){

		switch(intervalType){
			case PclIntervalYear:
				if(isNull()) addNullValues(bb, 2);
				else bb.putShort(Short.parseShort(value));
				break;

			case PclIntervalMon:
				if(isNull()) addNullValues(bb, 2);
				else bb.putShort(Short.parseShort(value));
				break;

			case PclIntervalDay:
				if(isNull()) addNullValues(bb, 2);
				else bb.putShort(Short.parseShort(value));
				break;

			case PclIntervalHour:
				if(isNull()) addNullValues(bb, 2);
				else bb.putShort(Short.parseShort(value));
				break;

			case PclIntervalMin:
				if(isNull()) addNullValues(bb, 2);
				else bb.putShort(Short.parseShort(value));
				break;

			case PclIntervalSec: {
				if(isNull()) addNullValues(bb, 6);
				else {
					if (value.indexOf('.') >= 0) {
						double f = Double.parseDouble(value);
						// Splits the parsed number into whole seconds and microseconds, writing
						// the int first to mirror read: "12.50" gives 12 and 500000.
						short secs = (short) ((long) (f * 1000000) / 1000000);
						int micro = (int) ((long) (f * 1000000) % (long) 1000000);
						bb.putInt(micro);
						bb.putShort(secs);
					} else {
						// Without a decimal point, the string is taken as whole seconds with zero
						// microseconds.
						bb.putInt(0);
						bb.putShort(Short.parseShort(value));
					}
				}
				break;
			}
			case PclIntervalYTM: {
				if(isNull()) addNullValues(bb, 4);
				else {
					// lastIndexOf finds the separator because a leading '-' may be the sign. For
					// "-0-03" the year parses from "-0" as 0, and the leading minus then makes the
					// month -3.
					short year = Short.parseShort(value.substring(0, value.lastIndexOf('-')));
					short month = Short.parseShort(value.substring(value.lastIndexOf('-') + 1));
					if (value.trim().startsWith("-")) month = (short) (-1 * month);
					bb.putShort(year);
					bb.putShort(month);
				}
				break;
			}
			case PclIntervalDTH:{
				if(isNull()) addNullValues(bb, 4);
				else {
					short day = Short.parseShort(value.substring(0, value.indexOf(' ')));
					short hour = Short.parseShort(value.substring(value.indexOf(' ') + 1));
					// A leading minus is carried onto the trailing field, since a zero day would
					// otherwise lose it; a nonzero day already parses as negative.
					if (value.trim().startsWith("-")) hour = (short) (-1 * hour);
					bb.putShort(day);
					bb.putShort(hour);
				}
				break;
			}
			case PclIntervalDTM:{
				if(isNull()) addNullValues(bb, 8);
				else {
					short day = Short.parseShort(value.substring(0, value.indexOf(' ')));
					short hour = Short.parseShort(value.substring(value.indexOf(' ') + 1, value.indexOf(':')));
					short min = Short.parseShort(value.substring(value.indexOf(':') + 1));
					bb.putShort(day);
					if (value.trim().startsWith("-")) {
						hour = (short) (-1 * hour);
						min = (short) (-1 * min);
					}
					bb.putShort(hour);
					bb.putShort(min);
					// Filler short, so the layout matches the 8 bytes that read consumes.
					bb.putShort((short) 0);
				}
				break;
			}
			case PclIntervalDTS: {
				if(isNull()) addNullValues(bb, 10);
				else {
					short day = Short.parseShort(value.substring(0, value.indexOf(' ')));
					short hour = Short.parseShort(value.substring(value.indexOf(' ') + 1, value.indexOf(':')));
					int secondc = value.indexOf(':', value.indexOf(':') + 1);
					short min = Short.parseShort(value.substring(value.indexOf(':') + 1, secondc));
					// The seconds text becomes a rounded microsecond count that includes whole
					// seconds: "06.5" gives 6500000.
					int frac = (int) Math.round(Double.parseDouble(value.substring(secondc + 1)) * 1000000);
					if (value.trim().startsWith("-")) {
						hour = (short) (-1 * hour);
						min = (short) (-1 * min);
						frac = (-1 * frac);
					}
					bb.putInt(frac);
					bb.putShort(day);
					bb.putShort(hour);
					bb.putShort(min);
				}
				break;
			}
			case PclIntervalHTM: {
				if(isNull()) {
					// Four zero bytes, the width of hour plus minute.
					bb.put((byte) 0);
					bb.put((byte) 0);
					bb.put((byte) 0);
					bb.put((byte) 0);
				} else {
					short hour = Short.parseShort(value.substring(0, value.indexOf(':')));
					short minute = Short.parseShort(value.substring(value.indexOf(':') + 1));
					if (value.trim().startsWith("-")) minute = (short) (-1 * minute);
					bb.putShort(hour);
					bb.putShort(minute);
				}
				break;
			}
			case PclIntervalHTS: {
				if(isNull()) addNullValues(bb, 8);
				else {
					short hour = Short.parseShort(value.substring(0, value.indexOf(':')));
					int secondc = value.indexOf(':', value.indexOf(':') + 1);
					short min = Short.parseShort(value.substring(value.indexOf(':') + 1, secondc));
					int frac = (int) Math.round(Double.parseDouble(value.substring(secondc + 1)) * 1000000);
					// The hour keeps its parsed sign; only the minute and seconds take the leading
					// minus.
					if (value.trim().startsWith("-")) {
						min = (short) (-1 * min);
						frac = (-1 * frac);
					}
					bb.putShort(hour);
					bb.putShort(min);
					bb.putInt(frac);
				}
				break;
			}
			case PclIntervalMTS: {
				if(isNull()) addNullValues(bb, 6);
				else {
					short min = Short.parseShort(value.substring(0, value.indexOf(':')));
					// Everything after the colon is seconds, converted to microseconds and written
					// before the minute, as read expects.
					int frac = (int) Math.round(Double.parseDouble(value.substring(value.indexOf(':') + 1)) * 1000000);
					if (value.trim().startsWith("-")) frac = (-1 * frac);
					bb.putInt(frac);
					bb.putShort(min);
				}
				break;
			}
			default:
				// write emits as many bytes as the string encodes to, while read consumes exactly
				// size bytes.
				bb.put(value.getBytes());
				break;
		}
	}

	@Override
	public int cmp(Value val) throws MistmatchException {
		throw new IllegalArgumentException("Comparing intervals not currently supported.");
	}

}
