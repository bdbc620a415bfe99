package com.clarkparsia.common.timer;

/**
 * Formats of a duration given in milliseconds.
 */
public enum DurationFormat {

	/**
	 * Hours, minutes, seconds and milliseconds, e.g. 3723456 ms gives "01:02:03.456".
	 */
	LONG(true),

	/**
	 * Hours, minutes and seconds, e.g. 3723456 ms gives "01:02:03".
	 */
	MEDIUM(false);

	private final boolean mShowMillis;

	private DurationFormat(final boolean theShowMillis) {
		mShowMillis = theShowMillis;
	}

	/**
	 * Formats the duration. Hours are not wrapped at a day, so 25 hours give "25:00:00".
	 *
	 * @param theMillis the duration in milliseconds
	 * @return the formatted duration
	 */
	public String format(final long theMillis) {
		final long aHours = theMillis / 3600000;
		final long aMinutes = (theMillis / 60000) % 60;
		final long aSeconds = (theMillis / 1000) % 60;

		if (mShowMillis) {
			return String.format("%02d:%02d:%02d.%03d", aHours, aMinutes, aSeconds, theMillis % 1000);
		}
		else {
			return String.format("%02d:%02d:%02d", aHours, aMinutes, aSeconds);
		}
	}
}
