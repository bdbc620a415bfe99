package com.clarkparsia.license;

/**
 * <p>Thrown when a license is past its expiration date. It is not an {@link InvalidLicenseException}, so callers can
 * tell the two apart.</p>
 */
public class ExpiredLicenseException extends Exception {
	public ExpiredLicenseException(final String theMessage) {
		super(theMessage);
	}

	public ExpiredLicenseException(final Throwable theCause) {
		super(theCause);
	}
}
