package com.clarkparsia.license;

import java.util.Date;
import java.util.Map;

/**
 * <p>What a validated license tells about itself: the product and version it is for, who holds it, and when it
 * was issued and runs out. See {@link Licenses} for checks over these.</p>
 */
public interface LicenseInfo {
	public String getProductId();

	/**
	 * The version, or version expression such as "1.*", the license is for.
	 */
	public String getVersion();

	public String getName();

	public String getEmail();

	/**
	 * The name of the licensee's company, or null if there is none.
	 */
	public String getCompany();

	public LicenseType getType();

	public Date getIssueDate();

	/**
	 * The date after which the license is no longer valid, or null if it does not expire.
	 */
	public Date getExpirationDate();

	/**
	 * The date maintenance (upgrades to newer versions) ends, or null if the license has no maintenance.
	 */
	public Date getSupportEndDate();

	/**
	 * The whole days left until the license expires, or Long.MAX_VALUE if it does not expire.
	 */
	public long getTimeLeft();

	/**
	 * All entries of the license data, including the well-known ones of {@link LicenseConstants}.
	 */
	public Map<String, String> getData();
}
