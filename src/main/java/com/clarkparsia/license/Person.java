package com.clarkparsia.license;

/**
 * <p>The person a license is issued to.</p>
 */
public interface Person {
	public String getName();

	public String getEmail();

	/**
	 * The company of the person, or null if there is none.
	 */
	public Company getCompany();
}
