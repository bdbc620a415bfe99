package com.clarkparsia.stardog.util;

/**
 * <p>Tells when a growing value, such as a count of entries, has passed another multiple of an interval, so that
 * progress is reported once per interval.</p>
 */
public final class ReportInterval {

	private final long mInterval;

	/**
	 * The number of intervals passed at the last report
	 */
	private long mReported = 0;

	public ReportInterval(final long theInterval) {
		mInterval = theInterval;
	}

	/**
	 * @return true if the value has reached a multiple of the interval not reported before
	 */
	public synchronized boolean isReport(final long theValue) {
		final long aIntervals = theValue / mInterval;

		if (aIntervals > mReported) {
			mReported = aIntervals;
			return true;
		}

		return false;
	}
}
