package com.clarkparsia.license;

import com.google.common.base.Objects;

/**
 * <p>The type of a license, as named by the {@link LicenseConstants#TYPE} entry of the license data. Printed as
 * that name, e.g. "This is a ... license".</p>
 */
public final class LicenseType {
	private final String mName;

	LicenseType(final String theName) {
		mName = theName;
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(mName);
	}

	@Override
	public boolean equals(final Object theObj) {
		return theObj instanceof LicenseType && Objects.equal(mName, ((LicenseType) theObj).mName);
	}

	@Override
	public String toString() {
		return mName;
	}
}
