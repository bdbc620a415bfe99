/*
 * Options for adding a role: a role name given with -n or --role, starting with a letter or
 * underscore, such as 'data-readers'.
 */
package com.clarkparsia.stardog.cli.admin;

import uk.co.flamingpenguin.jewel.cli.CommandLineInterface;
import uk.co.flamingpenguin.jewel.cli.Man;
import uk.co.flamingpenguin.jewel.cli.Option;

@Man(text="Add new role.")
@CommandLineInterface(application="role add")
public interface RoleAdd extends AdminSecure {

	@Option(shortName = "n", longName = "role", description = "Role name", pattern = "[A-Za-z_]{1}[A-Za-z0-9_-]*")
	String getRole();
}
