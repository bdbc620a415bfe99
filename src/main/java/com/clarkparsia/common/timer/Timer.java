package com.clarkparsia.common.timer;

/**
 * Measures wall-clock time in milliseconds over one or more start/stop periods. The total adds up the
 * finished periods; the elapsed time also counts the period in progress.
 */
public class Timer {

	private final String mName;

	private long mStartTime;

	private boolean mRunning;

	private long mTotal;

	/**
	 * Creates an unnamed timer, which is not started.
	 */
	public Timer() {
		this("");
	}

	/**
	 * Creates a timer, which is not started.
	 *
	 * @param theName the name of the timer
	 */
	public Timer(final String theName) {
		mName = theName;
	}

	public String getName() {
		return mName;
	}

	/**
	 * Starts a period. Starting a timer which is running has no effect.
	 */
	public synchronized void start() {
		if (!mRunning) {
			mStartTime = System.currentTimeMillis();
			mRunning = true;
		}
	}

	/**
	 * Ends the current period and adds it to the total. Stopping a timer which is not running has no effect.
	 *
	 * @return the length of the period just ended, 0 if the timer was not running
	 */
	public synchronized long stop() {
		if (!mRunning) {
			return 0;
		}

		final long aPeriod = System.currentTimeMillis() - mStartTime;

		mTotal += aPeriod;
		mRunning = false;

		return aPeriod;
	}

	/**
	 * Stops the timer and sets its total back to zero.
	 */
	public synchronized void reset() {
		mRunning = false;
		mTotal = 0;
	}

	/**
	 * Returns the time of the finished periods.
	 *
	 * @return the total in milliseconds
	 */
	public synchronized long getTotal() {
		return mTotal;
	}

	/**
	 * Returns the time of the finished periods plus that of the period in progress, if any.
	 *
	 * @return the elapsed time in milliseconds
	 */
	public synchronized long getElapsed() {
		return mRunning ? mTotal + System.currentTimeMillis() - mStartTime : mTotal;
	}

	/**
	 * Formats the {@link #getElapsed() elapsed time} with {@link DurationFormat#LONG}.
	 *
	 * @return the formatted time
	 */
	public String format() {
		return DurationFormat.LONG.format(getElapsed());
	}
}
