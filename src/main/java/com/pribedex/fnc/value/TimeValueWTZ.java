/*
 * Holds a time of day with a zone offset and converts it to and from an eight-byte field: a
 * four-byte seconds part in microseconds, then hour, minute, zone-hour and zone-minute bytes. read
 * decodes the field into a TeradataTime whose zone is looked up by offset. write encodes the value
 * back through the shared calendar, and cmp orders values with nulls first.
 */
package com.pribedex.fnc.value;

import java.nio.ByteBuffer;
import java.sql.Time;
import java.util.Calendar;
import java.util.TimeZone;

import org.joda.time.DateTime;

public class TimeValueWTZ extends Value {
  private Time value;
  private java.util.TimeZone tz = null;
  /**
   * Shared by timeCalc and CalMethod; each one resets its zone to the current default before use,
   * so a zone from an earlier call never carries over.
   */
  private Calendar cal = null;

  /**
   * The calendar follows the default zone at each use; the process-wide default zone is left
   * untouched.
   */
  public TimeValueWTZ(int size) {
    super(size);
    tz = TimeZone.getTimeZone("UTC");
    cal = Calendar.getInstance();
  }

  public Time getValue() {
    return value;
  }

  /**
   * Unlike the base class, this reports the full size even when null, because write emits eight
   * zero bytes for a null value.
   */
  public int estimateSize() {
    return size;
  }

  public void setValue(Time value) {
    this.value = value;
    this.Null = (value == null);
  }

  public Object getObject() {
    return this.value;
  }

  private long timeCalc(int hour, int min, int ms) {
    // The encoded int is seconds times MICRO plus microseconds: 12,345,678 gives sec 12 and
    // millisec 345, and the sub-millisecond digits are dropped.
    int sec = ms/MICRO;
    int millisec = (ms-sec*MICRO)/MILLI;
    cal.setTimeZone(TimeZone.getDefault());
    cal.set(Calendar.YEAR, 0);
    cal.set(Calendar.MONTH, 0);
    cal.set(Calendar.DATE, 0);
    cal.set(Calendar.HOUR_OF_DAY, hour);
    cal.set(Calendar.MINUTE, min);
    cal.set(Calendar.SECOND, sec);
    cal.set(Calendar.MILLISECOND, millisec);

    return cal.getTime().getTime();

  }

  public void read(ByteBuffer buf) {
    // All eight bytes are consumed before the null check, so the buffer position always moves past
    // the field.
    int sec = buf.getInt();
    int second = sec/MICRO;
    int millisecond = sec%MICRO / MILLI;
    int hour = (int)buf.get()&0xff;
    int min = (int)buf.get()&0xff;
    int timeZoneHours = (int)buf.get()&0xff;
    int timeZoneMinutes = (int)buf.get()&0xff;

    if(isNull()) {
      return;
    }

    TeradataTime tdTime = null;
    tdTime = new TeradataTime(timeCalc(hour, min, sec));
    // zone byte: low nibble is the offset hour, a high nibble above zero marks a positive offset
    int otms = timeZoneMinutes*60*1000+timeZoneHours%16*1000*60*60;
    // Example: zone bytes 0x15 and 30 give 5 h 30 min = 19,800,000 ms, positive because 0x15/16 is
    // 1. The first zone ID with that raw offset is used, otherwise GMT.
    String[] tzs = TimeZone.getAvailableIDs((timeZoneHours/16 > 0) ? otms : otms*-1);

    if(tzs.length > 0) {
      tdTime.setTimeZone(TimeZone.getTimeZone(tzs[0]));
    }
    else {
      tdTime.setTimeZone(TimeZone.getTimeZone("GMT"));
    }
    this.value = tdTime;
  }

  // Encodes the time through Joda-Time, always with a zero zone offset
  private void DateMethod(ByteBuffer buf) {
    DateTime dt = new DateTime(value);
    int res = dt.getMillisOfSecond() * MILLI + dt.getSecondOfMinute() * MICRO;
    byte hour = (byte)dt.getHourOfDay();
    byte minute = (byte)dt.getMinuteOfHour();
    buf.putInt(res);
    buf.put(hour);
    buf.put(minute);
    buf.put((byte)0);
    buf.put((byte)0);
  }

  // Encodes the time through the calendar, the seconds part in little-endian order
  private void CalMethod(ByteBuffer buf) {
    cal.setTimeZone(TimeZone.getDefault());
    cal.setTime(value);
    byte hour = (byte)cal.get(cal.HOUR_OF_DAY);
    byte minute = (byte)cal.get(cal.MINUTE);
    int ms = cal.get(cal.SECOND)*MICRO + cal.get(cal.MILLISECOND)*MILLI;
    byte[] ary = new byte[8];
    int displacement = 24;
    for(int i = 0; i < ary.length-4; i++) {
      // The highest byte of ms lands at index 3 and the lowest at index 0.
      ary[3-i] = (byte)(0xff&(ms>>displacement));
      displacement -= 8;
    }
    ary[4] = hour;
    ary[5] = minute;
    if(value instanceof TeradataTime) {
      int offset = ((TeradataTime)value).getTimeZone().getRawOffset();
      int hTz = offset/1000/60/60;
      int mTz = offset/1000/60%60;
      // Mirrors the zone bytes that read expects: +5:30 gives 0x15 and 30, and -3:30 gives 3 and
      // 30, since Math.abs drops the minute sign.
      ary[6] = (byte)((hTz>0)? hTz+0x10 : hTz*-1);
      ary[7] = (byte)Math.abs(mTz);
    }
    else {
      // A plain Time is written with the positive-offset marker and a zero offset.
      ary[6] = 16;
      ary[7] = 0;
    }
    buf.put(ary);
  }

  public void write(ByteBuffer buf) {
    if(isNull()) {
      buf.putInt(0);
      buf.put((byte)0);
      buf.put((byte)0);
      buf.put((byte)0);
      buf.put((byte)0);
      return;
    }

    CalMethod(buf);
  }

  public void updateObject(Object object) {
    this.Null = (object == null);
    if(object instanceof TeradataTime) {
      this.value = (TeradataTime)object;
    }
    else {
      this.value = (Time)object;
    }
  }

  public int cmp(Value rhs) throws MistmatchException {
    if (rhs == null) {
      throw new IllegalArgumentException("Error calling cmp with null argument");
    }
    
    if (!(rhs instanceof TimeValueWTZ)) {
      throw new MistmatchException();
    }
    
    // Nulls order before non-null values, and two nulls compare equal.
    if (this.Null) {
      if (rhs.Null) {
        return 0;
      } else {
        return -1;
      }
    } else {
      if (rhs.Null) {
        return 1;
      }
    }

    TimeValueWTZ rhs_same = (TimeValueWTZ) rhs;
    return this.value.compareTo(rhs_same.value);
  }

}
