package com.clarkparsia.license;

/**
 * <p>Thrown when a license cannot be read, does not verify, or does not meet what the validator requires.</p>
 */
public class InvalidLicenseException extends Exception {
	public InvalidLicenseException(final String theMessage) {
		super(theMessage);
	}

	public InvalidLicenseException(final Throwable theCause) {
		super(theCause);
	}
}
