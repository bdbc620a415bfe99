package com.clarkparsia.license;

import java.util.Date;

/**
 * <p>Checks over the dates and licensee of a {@link LicenseInfo}.</p>
 */
public final class Licenses {

	private Licenses() {
		throw new AssertionError();
	}

	/**
	 * Whether the license has an expiration date at all.
	 */
	public static boolean expires(final LicenseInfo theInfo) {
		return theInfo.getExpirationDate() != null;
	}

	/**
	 * The expiration date, or null if the license does not expire.
	 */
	public static Date getExpirationDate(final LicenseInfo theInfo) {
		return theInfo.getExpirationDate();
	}

	/**
	 * Whether the license comes with maintenance, i.e. it has a maintenance end date. Only such a license may run
	 * versions released while maintenance lasts.
	 */
	public static boolean isEligibleForMaintenance(final LicenseInfo theInfo) {
		return theInfo.getSupportEndDate() != null;
	}

	/**
	 * Whether the license has maintenance that has not ended yet.
	 */
	public static boolean hasMaintenanceLeft(final LicenseInfo theInfo) {
		return isEligibleForMaintenance(theInfo) && theInfo.getSupportEndDate().after(new Date());
	}

	/**
	 * The licensee for display: the name, followed by the company in parentheses if there is one.
	 */
	public static String getLicensee(final LicenseInfo theInfo) {
		return theInfo.getCompany() == null ? theInfo.getName() : String.format("%s (%s)", theInfo.getName(), theInfo.getCompany());
	}

	/**
	 * The time left until the license expires for display, e.g. "12 days".
	 */
	public static String getDurationInfo(final LicenseInfo theInfo) {
		final long aDays = theInfo.getTimeLeft();

		return aDays == 1 ? "1 day" : aDays + " days";
	}
}
