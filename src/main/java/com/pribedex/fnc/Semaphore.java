package com.pribedex.fnc;

/**
 * Two ways to block on a semaphore: one returns before the semaphore is taken, the other returns
 * only after it is taken.
 */
public interface Semaphore {
	/** Wait for a Semaphore returning before the Semaphore can be grabbed. */
	void yield() throws SemaphoreError;

	/** Wait for a Semaphore returning only after the Semaphore has been grabbed. */
	void waitForEvent() throws SemaphoreError;
}
