/*
 * Options for granting a permission: subject, action and object strings, each constrained by a
 * regular expression at parse time.
 */
package com.clarkparsia.stardog.cli.admin;

import uk.co.flamingpenguin.jewel.cli.CommandLineInterface;
import uk.co.flamingpenguin.jewel.cli.Man;
import uk.co.flamingpenguin.jewel.cli.Option;

@Man(text="Grants a permission to a user or role.")
@CommandLineInterface(application="grant")
public interface Grant extends AdminSecure {

	/**
	 * Needs a 'role:' or 'user:' prefix and a hyphen-free name, so 'role:reader' fits and a bare
	 * 'reader' does not.
	 */
	@Option(shortName = "s", longName = "subject", description = "Recepient of permission grant (role:rolename or user:username)", pattern = "(role|user):[A-Za-z_]{1}[A-Za-z0-9_]*")
	String getSubject();

	@Option(shortName = "a", longName = "action", description = "Action to be permitted [read,write,create,delete,list,grant,*]", pattern = "(read|write|create|delete|list|grant|\\*)")
	String getAction();

	/**
	 * A type prefix, then '*' or a name that may itself contain colons, so 'db:*' and
	 * 'named-graph:mydb:g1' fit.
	 */
	@Option(shortName = "o", longName = "object", description = "Resource to which permission will apply (e.g., user:username, db:databasename)", pattern = "(user|role|db|named-graph|metadata|\\*):(\\*|[A-Za-z_]{1}[A-Za-z0-9_:]*)")
	String getObject();
}
