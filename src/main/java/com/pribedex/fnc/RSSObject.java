/*
 * Mutable holder for one execution's resource figures: execution time, maximum RSS, the VM data,
 * peak, HWM and RSS values, and a DBQL flag. Each figure is set and read through plain accessors.
 * execTime and maxRSS start at 0 explicitly, and the other fields take the Java defaults of 0 and
 * false.
 */
package com.pribedex.fnc;

public class RSSObject {
	
	private int execTime = 0;
	
	private int maxRSS = 0;
	
	private int vmData;
	
	private int vmPeak;
	
	private int vmHWM;
	
	private int vmRSS;
	
	private boolean isDBQLEnabled;

	public int getExecTime() {
		return execTime;
	}
	
	public int getMaxRSS() {
		return maxRSS;
	}
	
	public void setExecTime(int exeTime) {
		this.execTime = exeTime;
	}
	
	public void setMaxRSS(int maxRSS) {
		this.maxRSS = maxRSS;
	}

	public int getVmData() {
		return vmData;
	}

	public void setVmData(int vmData) {
		this.vmData = vmData;
	}

	public int getVmPeak() {
		return vmPeak;
	}

	public void setVmPeak(int vmpeak) {
		this.vmPeak = vmpeak;
	}

	public int getVmHWM() {
		return vmHWM;
	}

	public void setVmHWM(int vmhwm) {
		this.vmHWM = vmhwm;
	}

	public int getVmRSS() {
		return vmRSS;
	}

	public void setVmRSS(int vmrss) {
		this.vmRSS = vmrss;
	}

	public boolean getIsDBQLEnabled() {
		return isDBQLEnabled;
	}

	public void setIsDBQLEnabled(boolean isDBQLEnabled) {
		this.isDBQLEnabled = isDBQLEnabled;
	}
}
