package com.clarkparsia.stardog.util;

import java.util.concurrent.atomic.AtomicLong;

/**
 * <p>A counter which tells when a report is due, once every interval counts.</p>
 */
public final class ReportIntervalCounter {

	private final long mInterval;

	private final AtomicLong mCount = new AtomicLong();

	public ReportIntervalCounter(final long theInterval) {
		mInterval = theInterval;
	}

	/**
	 * Adds one to the count.
	 *
	 * @return true if the count reached a multiple of the interval
	 */
	public boolean increment() {
		return mCount.incrementAndGet() % mInterval == 0;
	}

	public long getCount() {
		return mCount.get();
	}

	public long getInterval() {
		return mInterval;
	}

	/**
	 * @return the counts since the last multiple of the interval
	 */
	public long getUnreported() {
		return mCount.get() % mInterval;
	}

	public boolean hasUnreported() {
		return getUnreported() != 0;
	}
}
