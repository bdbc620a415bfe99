package com.clarkparsia.license;

/**
 * <p>The company of a licensee.</p>
 */
public interface Company {
	public String getName();
}
