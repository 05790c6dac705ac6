/*
 * Holds the reflection handles for one routine: class, Method, parameter types, instance and
 * argument array, next to seven Timer objects that time the phases of a call. report prints the
 * timer breakdown and then swaps every timer for a new one, so each report covers only the time
 * since the last report. clear drops only the three argument arrays and leaves the class, method,
 * instance and timers alone.
 */
package com.pribedex.fnc;

import com.pribedex.fnc.data.DataType;
import com.pribedex.fnc.udf.Routine;

import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Method;

public class Cache {
	/* registers for number and type of arguments */
	DataType[] descriptors;
	UDFArg_t[] argtypes;
	Class[] classes;

	/**
	 * Only the argument registers are dropped; the loaded class, Method, instance and timers keep
	 * their values.
	 */
	void clear() {
		argtypes = null;
		descriptors = null;
		classes = null;
	}

	Timer total = new Timer();
	Timer input = new Timer();
	Timer extract = new Timer();
	Timer invoke = new Timer();
	Timer save = new Timer();
	Timer indicators = new Timer();
	Timer semaphore = new Timer();

	String classpath;
	int dbid;

	public String classLoaderKey;
	String classname;
	Class<?> clazz;
	Method mid;
	public Class<?>[] types;
	public Routine routine;
	Object instance;
	Object[] params;
	public boolean threadsafe;

	/**
	 * New Timer objects replace the old ones rather than being zeroed, and report calls this right
	 * after printing.
	 */
	void reset() {
		total = new Timer();
		input = new Timer();
		extract = new Timer();
		invoke = new Timer();
		save = new Timer();
		indicators = new Timer();
		semaphore = new Timer();
	}

	void report(PrintStream SPL_ERROR_LOG) throws IOException {
		print(SPL_ERROR_LOG);
		reset();
	}

	/* prints the timer breakdown; nothing is printed if no total time was recorded */
	void print(PrintStream SPL_ERROR_LOG) {
		double Z = 0;
		SPL_ERROR_LOG.flush();
		if ((Z = total.getTime()) == 0) {
			return;
		}
		SPL_ERROR_LOG.println("-------------------------- "
				+ Thread.currentThread().getName() + " ----------------------------");
		SPL_ERROR_LOG.printf("timers: total   =%8.3f 100%%\n", Z);

		// Each percentage is cut down by the int cast, not rounded, and %02d pads it to two
		// digits: 2.999 out of a total of 10.0 prints 29%.
		SPL_ERROR_LOG.printf("timers: input   =%8.3f  %02d%%\n", input.getTime(),
				(int) ((input.getTime() / Z) * 100));
		SPL_ERROR_LOG.printf("timers: extract =%8.3f  %02d%%\n", extract.getTime(),
				(int) ((extract.getTime() / Z) * 100));
		SPL_ERROR_LOG.printf("timers: invoke  =%8.3f  %02d%%\n", invoke.getTime(),
				(int) ((invoke.getTime() / Z) * 100));
		SPL_ERROR_LOG.printf("timers: save    =%8.3f  %02d%%\n", save.getTime(),
				(int) ((save.getTime() / Z) * 100));
		SPL_ERROR_LOG.printf("timers: nulls   =%8.3f  %02d%%\n", indicators.getTime(),
				(int) ((indicators.getTime() / Z) * 100));

		// The leftover is total minus the five listed phases; semaphore wait is left out of that
		// sum and printed on its own line below.
		Z -= (input.getTime() + extract.getTime() + invoke.getTime() + save.getTime() + indicators
				.getTime());
		// Z now holds the leftover, so the percentage divides by total.getTime() again: a total of
		// 10.0 with phases summing to 8.5 prints 1.500 and 15%.
		SPL_ERROR_LOG.printf("timers: ....    =%8.3f  %02d%%\n\n", Z,
				(int) ((Z / total.getTime()) * 100));

		SPL_ERROR_LOG.printf("timers: sem wait =%8.3f\n", semaphore.getTime());
		SPL_ERROR_LOG.flush();
	}

}
