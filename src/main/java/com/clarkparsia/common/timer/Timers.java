package com.clarkparsia.common.timer;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A set of named timers, created on first use, plus a main timer which runs from the creation of the set
 * (or its last {@link #resetAll()}) to measure the whole run.
 */
public final class Timers {

	/**
	 * Runs from the creation of this set or its last reset.
	 */
	public final Timer mainTimer = new Timer("main");

	private final Map<String, Timer> mTimers = new LinkedHashMap<String, Timer>();

	public Timers() {
		mainTimer.start();
	}

	/**
	 * Returns the timer with the given name, creating it if needed.
	 *
	 * @param theName the name
	 * @return the timer
	 */
	public synchronized Timer getTimer(final String theName) {
		Timer aTimer = mTimers.get(theName);

		if (aTimer == null) {
			aTimer = new Timer(theName);
			mTimers.put(theName, aTimer);
		}

		return aTimer;
	}

	/**
	 * Starts the timer with the given name, creating it if needed.
	 *
	 * @param theName the name
	 * @return the timer
	 */
	public Timer startTimer(final String theName) {
		final Timer aTimer = getTimer(theName);

		aTimer.start();

		return aTimer;
	}

	/**
	 * Stops the timer with the given name, creating it if needed.
	 *
	 * @param theName the name
	 * @return the length of the period just ended
	 */
	public long stopTimer(final String theName) {
		return getTimer(theName).stop();
	}

	/**
	 * Resets every timer and starts the main timer again.
	 */
	public synchronized void resetAll() {
		for (Timer aTimer : mTimers.values()) {
			aTimer.reset();
		}

		mainTimer.reset();
		mainTimer.start();
	}

	/**
	 * Prints the {@link #toString() table} of the timers to standard output.
	 */
	public void print() {
		System.out.println(toString());
	}

	/**
	 * Returns a table of the timers, in order of creation, with the elapsed time of each, followed by the
	 * main timer.
	 */
	@Override
	public synchronized String toString() {
		final TableData aTable = new TableData(Lists.newArrayList("Name", "Time"));

		final List<Timer> aTimers = new ArrayList<Timer>(mTimers.values());
		aTimers.add(mainTimer);

		for (Timer aTimer : aTimers) {
			aTable.add(Lists.<Object>newArrayList(aTimer.getName(), aTimer.format()));
		}

		return aTable.toString();
	}
}
