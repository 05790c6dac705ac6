package com.pribedex.fnc;

public class SemaphoreError extends Exception {
	// Return code of the failed semaphore operation
	private final int result;
	
	public SemaphoreError(int result) {
		this.result = result;
	}
}
