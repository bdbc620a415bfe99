package com.clarkparsia.license;

/**
 * <p>Thrown when the version of the running product does not match the version expression of the license.</p>
 */
public class InvalidLicenseVersionException extends InvalidLicenseException {
	public InvalidLicenseVersionException(final String theMessage) {
		super(theMessage);
	}
}
