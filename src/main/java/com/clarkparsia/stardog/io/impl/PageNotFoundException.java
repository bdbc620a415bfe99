/*
 * An IOException carrying the ID of a page that a paged file does not hold.
 */
package com.clarkparsia.stardog.io.impl;

import java.io.IOException;

public class PageNotFoundException extends IOException {

	public PageNotFoundException(long theID) {
		super("Page not found: " + theID);
	}
}
