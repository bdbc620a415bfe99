/*
 * Adds a required database name to the credential and server options for commands that act on one
 * database.
 */
package com.clarkparsia.stardog.cli.admin;

import uk.co.flamingpenguin.jewel.cli.Option;

public interface AdminSecureDatabase extends AdminSecure {
	@Option(shortName = "n", longName = "name", description = "Name of database.", pattern = "[A-Za-z_]{1}[A-Za-z0-9_]*")
	String getName();
}
