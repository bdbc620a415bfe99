/*
 * Options for removing a role: the role name plus a force flag that is false unless -f or --force
 * is present.
 */
package com.clarkparsia.stardog.cli.admin;

import uk.co.flamingpenguin.jewel.cli.CommandLineInterface;
import uk.co.flamingpenguin.jewel.cli.Flag;
import uk.co.flamingpenguin.jewel.cli.Man;
import uk.co.flamingpenguin.jewel.cli.Option;

@Man(text="Remove role")
@CommandLineInterface(application="role drop")
public interface RoleDrop extends AdminSecure {

	/**
	 * Same name pattern as role add, so any name accepted there is accepted here.
	 */
	@Option(shortName = "n", longName = "role", description = "Role name", pattern = "[A-Za-z_]{1}[A-Za-z0-9_-]*")
	String getRole();

	@Flag
	@Option(shortName = "f", longName = "force", description = "Force role removal, even if in use, which  will unassign all users from the role", defaultValue = "false")
	boolean isForce();
}
