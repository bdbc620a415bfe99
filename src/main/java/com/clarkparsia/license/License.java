package com.clarkparsia.license;

import com.google.common.collect.ImmutableMap;

import java.util.Date;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * <p>A license. The {@link LicenseInfo} view is derived from the licensee and product of the license.</p>
 */
public interface License extends LicenseInfo {
	public String getNote();

	public boolean isDownload();

	public boolean isFloating();

	public UUID getUUID();

	@Override
	public ImmutableMap<String, String> getData();

	public Person getLicensee();

	public String getProduct();

	/**
	 * The exact version the license was issued for; never a wildcard expression.
	 */
	public String getVersionIssued();

	public int getQuantity();

	public LicenseVariant getVariant();

	@Override
	public default String getProductId() {
		return getProduct();
	}

	@Override
	public default String getName() {
		return getLicensee().getName();
	}

	@Override
	public default String getEmail() {
		return getLicensee().getEmail();
	}

	@Override
	public default String getCompany() {
		final Company aCompany = getLicensee().getCompany();

		return aCompany == null ? null : aCompany.getName();
	}

	@Override
	public default long getTimeLeft() {
		final Date aExpires = getExpirationDate();

		if (aExpires == null) {
			return Long.MAX_VALUE;
		}

		// rounded down, so it is 0 on the last day and negative once the license has expired
		return TimeUnit.MILLISECONDS.toDays(aExpires.getTime() - System.currentTimeMillis());
	}
}
