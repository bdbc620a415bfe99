package com.clarkparsia.stardog.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * <p>An immutable point in time, in milliseconds since the epoch, whose string form is an {@code xsd:dateTime} in UTC,
 * e.g. {@code 2013-05-01T12:30:00.000Z}.</p>
 */
public final class DateTime implements Comparable<DateTime> {

	private final long mTime;

	public DateTime(final long theTime) {
		mTime = theTime;
	}

	public static DateTime now() {
		return new DateTime(System.currentTimeMillis());
	}

	/**
	 * Parses an {@code xsd:dateTime}; one without a time zone is taken as UTC.
	 *
	 * @throws IllegalArgumentException if the string is not a date time
	 */
	public static DateTime valueOf(final String theValue) {
		try {
			final XMLGregorianCalendar aCalendar = DatatypeFactory.newInstance().newXMLGregorianCalendar(theValue.trim());

			if (aCalendar.getTimezone() == DatatypeConstants.FIELD_UNDEFINED) {
				aCalendar.setTimezone(0);
			}

			return new DateTime(aCalendar.toGregorianCalendar().getTimeInMillis());
		}
		catch (DatatypeConfigurationException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * @return the milliseconds since the epoch
	 */
	public long getTime() {
		return mTime;
	}

	@Override
	public int compareTo(final DateTime theOther) {
		return mTime < theOther.mTime ? -1 : (mTime == theOther.mTime ? 0 : 1);
	}

	@Override
	public boolean equals(final Object theObject) {
		return theObject instanceof DateTime && ((DateTime) theObject).mTime == mTime;
	}

	@Override
	public int hashCode() {
		return (int) (mTime ^ (mTime >>> 32));
	}

	@Override
	public String toString() {
		final SimpleDateFormat aFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		aFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

		return aFormat.format(new Date(mTime));
	}
}
