/*
 * Adds credential options on top of the server option: a username defaulting to 'admin', a
 * free-form password defaulting to empty, and a flag asking for a password prompt.
 */
package com.clarkparsia.stardog.cli.admin;

import uk.co.flamingpenguin.jewel.cli.Flag;
import uk.co.flamingpenguin.jewel.cli.Option;

public interface AdminSecure extends Admin {

	/**
	 * The pattern needs a letter or underscore first, then letters, digits, underscores or
	 * hyphens, so 'db_admin-2' fits.
	 */
	@Option(shortName = "u", longName = "username", description = "User name", pattern = "[A-Za-z_]{1}[A-Za-z0-9_-]*", defaultValue="admin")
	String getUsername();

	boolean isUsername();

	@Option(shortName = "p", longName = "passwd", description = "Password", pattern = "(.)*", defaultValue = "")
	String getPassword();

	boolean isPassword();

	@Flag
	@Option(shortName = "P", longName = "ask-password", description = "Prompt for password.", defaultValue="false")
	boolean isAskPassword();
}
