/*
 * Accumulates elapsed time over start/stop pairs into sofar, so each stop needs a prior start.
 * Units follow the static enable flag: nanoseconds when it is set, and milliseconds from the _ms
 * methods when it is not.
 */
package com.pribedex.fnc;

public class Timer{

	/**
	 * Read once at class load; it is true only when the property is present and parses as "true",
	 * ignoring case.
	 */
	public final static Boolean enable = System.getProperty("teradata.fnc.timer") != null &&
			Boolean.parseBoolean(System.getProperty("teradata.fnc.timer")) == true;

	long sofar;
	long start;

	public Timer(){
		sofar = 0;
	}

	public double getTime(){
		// Integer division drops sub-millisecond nanoseconds before the seconds step. For example,
		// 2,500,700,000 ns becomes 2500 ms, which gives 2.5 s.
		if(enable){
			//return elapsed time in seconds
			return (double)(sofar/1000000)/1000;
		}else{
			return 0.0;
		}
	}

	//nanosecond
	public void start(){
		if(enable){
			start = System.nanoTime();
		}
	}

	//nanosecond
	public void stop() {
		if(enable){
			sofar += System.nanoTime() - start;
		}
	}
	/**
	*
	* Get the spent time so far (in millisecond)
	* @return Return the spent time so far
	*/
	public long getTime_ms()
	{
		if(enable){
			return sofar/1000000;
		}else{
			return sofar;
		}
	}

	public void start_ms(){
		if(enable){
			start = System.nanoTime();
		}else{
			start = System.currentTimeMillis();
		}
	}

	public void stop_ms(){
		if(enable){
			sofar += System.nanoTime() - start;
		}else{
			sofar += System.currentTimeMillis() - start;
		}
	}

	/**
	 * Adds the span since start to sofar and returns that span alone in milliseconds.
	 */
	public long stopAndgetdiff_ms(){
		long value=0;
		if(enable){
			value=System.nanoTime() - start;
			sofar +=value;
			return value/1000000;
		}else{
			value = System.currentTimeMillis() - start;
			sofar += value;
			return value;
		}

	}
}
