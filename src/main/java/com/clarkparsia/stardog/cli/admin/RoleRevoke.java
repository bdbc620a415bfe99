/*
 * Options for revoking a role's permission, mirroring role grant: a bare role name, an action and
 * a target object, with the same patterns.
 */
package com.clarkparsia.stardog.cli.admin;

import uk.co.flamingpenguin.jewel.cli.CommandLineInterface;
import uk.co.flamingpenguin.jewel.cli.Man;
import uk.co.flamingpenguin.jewel.cli.Option;

@Man(text="Revoke role's permissions")
@CommandLineInterface(application="role revoke")
public interface RoleRevoke extends AdminSecure {

	@Option(shortName = "n", longName = "role", description = "Role name", pattern = "[A-Za-z_]{1}[A-Za-z0-9_-]*")
	String getSubject();

	/**
	 * Exactly one listed action or '*'; a comma list such as 'read,write' does not fit.
	 */
	@Option(shortName = "a", longName = "action", description = "Action to be revoked [read,write,create,delete,list,grant,*]", pattern = "(read|write|create|delete|list|grant|\\*)")
	String getAction();

	/**
	 * A type prefix must come from user, role, db, named-graph, metadata or '*', so 'db:mydb' fits
	 * while 'database:mydb' does not; '*' alone and a bare name also fit.
	 */
	@Option(shortName = "o", longName = "object", description = "Target resource (user:username, database:databasename)", pattern = "([A-Za-z_]{1}[A-Za-z0-9_-]*|\\*|((user|role|db|named-graph|metadata|\\*)(:(\\*|([A-Za-z_]{1}[A-Za-z0-9_-]*)))*))")
	String getObject();
}
