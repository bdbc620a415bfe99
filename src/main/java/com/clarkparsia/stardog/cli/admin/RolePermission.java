/*
 * Options for listing a role's permissions: the role name and an output format defaulting to TEXT.
 */
package com.clarkparsia.stardog.cli.admin;

import uk.co.flamingpenguin.jewel.cli.CommandLineInterface;
import uk.co.flamingpenguin.jewel.cli.Man;
import uk.co.flamingpenguin.jewel.cli.Option;

@Man(text="List role's permissions.")
@CommandLineInterface(application="role permission")
public interface RolePermission extends AdminSecure {

	@Option(shortName = "n", longName = "role", description = "Role name", pattern = "[A-Za-z_]{1}[A-Za-z0-9_-]*")
	String getRole();

	/**
	 * Only an identifier shape is enforced; the bracketed choices in the description are not part
	 * of the pattern.
	 */
	@Option(shortName = "f", longName = "format", description = "Format for the output [TEXT, CSV, HTML]", pattern = "[A-Za-z_]{1}[A-Za-z0-9_]*", defaultValue = "TEXT")
	String getFormat();
}
