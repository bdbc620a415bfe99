package com.clarkparsia.common.timer;

/**
 * One set of {@link Timers} shared by the whole JVM, for timing steps of long operations across classes.
 */
public final class GlobalTimer {

	/**
	 * The shared timers.
	 */
	public static final Timers timers = new Timers();

	private GlobalTimer() {
	}

	/**
	 * Returns the shared timer with the given name, creating it if needed.
	 */
	public static Timer get(final String theName) {
		return timers.getTimer(theName);
	}

	/**
	 * Starts the shared timer with the given name.
	 *
	 * @return the timer
	 */
	public static Timer start(final String theName) {
		return timers.startTimer(theName);
	}

	/**
	 * Stops the shared timer with the given name.
	 *
	 * @return the length of the period just ended
	 */
	public static long stop(final String theName) {
		return timers.stopTimer(theName);
	}

	/**
	 * Returns a table of the shared timers.
	 */
	public static String info() {
		return timers.toString();
	}
}
