/*
 * Mutable holder for a UDF's timeout flag, lifecycle state and timeout length in seconds. The
 * fields are public and can also be changed through the setters. The no-argument constructor
 * starts it as not timed out, UDF_IDLE, 0 seconds.
 */
package com.pribedex.fnc;

public class UDFStatus 
{
	public boolean timeout;
	public UDF_State_et state;
	public int timeout_seconds;
	
	public UDFStatus(boolean timeout, UDF_State_et state, int timeout_seconds)
	{
		this.timeout = timeout;
		this.state = state;
		this.timeout_seconds = timeout_seconds;
	}
	
	public UDFStatus()
	{
		this.timeout = false;
		this.state = UDF_State_et.UDF_IDLE;
		this.timeout_seconds = 0;
	}
	
	public void setTimeout(boolean timeout)
	{
		this.timeout = timeout;
	}
	
	public void setState(UDF_State_et state)
	{
		this.state = state;
	}
	
	/**
	 * Unknown codes become UDF_IDLE, for example setStateInt(7).
	 */
	public void setStateInt(int rv)
	{
		this.state = UDF_State_et.getStateFromInt(rv);
	}
	
	public void setTimeoutSeconds(int timeout_seconds)
	{
		this.timeout_seconds = timeout_seconds;
	}
	
	public boolean getTimeout()
	{
		return timeout;
	}
	
	/**
	 * The ordinal equals the code getStateFromInt accepts, so values 0 to 2 round-trip.
	 */
	public int getStateInt()
	{
		return state.ordinal();
	}
	
	public UDF_State_et getState()
	{
		return state;
	}
	
	public int getTimeoutSeconds()
	{
		return timeout_seconds;
	}
}
