package com.norsarel.teradata.fnc;

/**
 * Class that declares the methods {@link #citt2st(String)} and
 * {@link #st2citt(String)} that are used to translate strings to and from a
 * defined Teradata external character set (CITT). <br/>
 * <br/>
 * 
 * A class derived from the TeraTranslate class can be used as the MapClass for
 * a user-defined type (UDT), to define the translation of VARCHAR or CLOB data
 * types to or from the UDT. See Mapping Teradata Data Types To and From UDTS in
 * <i>SQL Reference: UDT and External Type Mapping.</i> <br/>
 * <br/>
 * 
 * MapClass translations and the methods used in the translations are run
 * server-side in the Teradata Database and the methods are called as part of
 * SQL queries. However, in special cases MapClass translations can be executed
 * client-side and, thereby, avoid some overhead on the server. The citt2st and
 * st2citt functions <i>can</i> be run client-side if their definitions meet
 * the following requirements: <br/>
 * <br/>
 * <ul>
 * <li>The citt2st and st2citt functions must output String objects in order for
 * the UDT to be correctly translated.</li>
 * <li>The String inputs to citt2st and st2citt functions must be encoded in
 * UTF8 in order for the translation to be correctly executed.</li>
 * </ul>
 * The following example shows how <code>citt2st(String)</code> and 
 * <code>st2citt(String)</code> are defined for a TimeFormat UDT,
 * and were written so they can be executed client-side:
 * <ul>
 * 
 * <pre>
 * <blockquote>public static String citt2st(String citt_str) throws SQLException {<br/>
 * &nbsp;int input = Integer.parseInt(citt_str);<br/>
 * &nbsp;int hour = input / i3600;<br/>
 * &nbsp;int minute = (input % i3600) / i60;<br/>
 * &nbsp;int second = ((input % i3600) % i60);<br/>
 * &nbsp;java.util.Formatter format = new java.util.Formatter();<br/>
 * &nbsp;String hr = ( hour>9?format.format("%d",hour):format.format("%02d",hour));<br/>
 * &nbsp;String min = format.format(":%02d",minute);<br/>
 * &nbsp;String sec = format.format(":%02d",second);<br/>
 * &nbsp;String outstr = hr+min+sec;<br/>
 * &nbsp;return outstr;<br/>
 * }<br/>
 * <br/>
 * 
 * <br/>
 * public static String st2citt(String time) throws SQLException {<br/>
 * &nbsp;String [] times = time.split(":");<br/>
 * &nbsp;int hour = Integer.parseInt(times[0]);<br/>
 * &nbsp;int minute= Integer.parseInt(times[1]);<br/>
 * &nbsp;int seconds = Integer.parseInt(times[2]);<br/>
 * &nbsp;seconds = (hour * i3600) + (minute * i60) + seconds;<br/>
 * &nbsp;return String.valueOf(seconds);<br/>
 * }<br/>
 * </blockquote>
 * </pre>
 * 
 * </ul> <br/>
 * The return value of the citt2st(String) translation is restricted to the range
 * 00:00:00 to 23:59:59. The fractional part of any specified number of seconds
 * will not be used.
 */
public class TeraTranslate extends com.pribedex.fnc.TeraTranslate {

}
