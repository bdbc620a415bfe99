/*
 * Options for granting a permission to a role: the role, an action and a target object.
 */
package com.clarkparsia.stardog.cli.admin;

import uk.co.flamingpenguin.jewel.cli.CommandLineInterface;
import uk.co.flamingpenguin.jewel.cli.Man;
import uk.co.flamingpenguin.jewel.cli.Option;

@Man(text="Grant permission to role.")
@CommandLineInterface(application="role grant")
public interface RoleGrant extends AdminSecure {

	/**
	 * Unlike grant, the subject here is a bare role name given with -n or --role, with no 'role:'
	 * prefix.
	 */
	@Option(shortName = "n", longName = "role", description = "Role name", pattern = "[A-Za-z_]{1}[A-Za-z0-9_-]*")
	String getSubject();

	@Option(shortName = "a", longName = "action", description = "Action to be permitted [read,write,create,delete,list,grant,*]", pattern = "(read|write|create|delete|list|grant|\\*)")
	String getAction();

	/**
	 * Accepts a bare name, '*', or a type from user, role, db, named-graph, metadata or '*'
	 * followed by any number of ':name' or ':*' parts. So 'db:my-db' and 'named-graph:mydb:g1'
	 * fit.
	 */
	@Option(shortName = "o", longName = "object", description = "Target resource (user:username, db:databasename)", pattern = "([A-Za-z_]{1}[A-Za-z0-9_-]*|\\*|((user|role|db|named-graph|metadata|\\*)(:(\\*|([A-Za-z_]{1}[A-Za-z0-9_-]*)))*))")
	String getObject();
}
