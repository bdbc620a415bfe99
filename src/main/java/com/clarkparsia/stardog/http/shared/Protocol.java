/*
 * Declares the protocol error codes as an enum: Authentication and Authorization.
 */
package com.clarkparsia.stardog.http.shared;

public interface Protocol {
	
	/* Error codes */
	public enum Error {
		Authentication, Authorization
	}
}
