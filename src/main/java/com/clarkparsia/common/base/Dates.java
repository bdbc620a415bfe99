package com.clarkparsia.common.base;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Utility methods for formatting dates.
 */
public final class Dates {

	private Dates() {
	}

	/**
	 * Formats the day of the given date in the local time zone as <code>yyyy-MM-dd</code>, the lexical form of
	 * an <code>xsd:date</code>, e.g. "2012-06-30".
	 *
	 * @param theDate the date
	 * @return the formatted date
	 */
	public static String date(final Date theDate) {
		// SimpleDateFormat is not thread safe, so each call gets its own
		return new SimpleDateFormat("yyyy-MM-dd").format(theDate);
	}
}
