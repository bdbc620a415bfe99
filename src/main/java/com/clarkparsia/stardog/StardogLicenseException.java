/*
 * A license-specific subtype of StardogException, with the four usual constructor forms that
 * delegate to the parent.
 */
package com.clarkparsia.stardog;

public final class StardogLicenseException extends StardogException {
	public StardogLicenseException() {
	}
	
	public StardogLicenseException(String message, Throwable cause) {
		super(message, cause);
	}

	public StardogLicenseException(final String string) {
		super(string);
	}

	public StardogLicenseException(final Throwable throwable) {
		super(throwable);
	}
}
