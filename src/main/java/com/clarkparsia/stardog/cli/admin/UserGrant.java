/*
 * Declares the user grant command: a user, an action from a fixed set or '*', and a resource. Each
 * of the three is checked by a pattern before any grant code runs.
 */
package com.clarkparsia.stardog.cli.admin;

import uk.co.flamingpenguin.jewel.cli.CommandLineInterface;
import uk.co.flamingpenguin.jewel.cli.Man;
import uk.co.flamingpenguin.jewel.cli.Option;

@Man(text = "Grant permission to user.")
@CommandLineInterface(application = "user grant")
public interface UserGrant extends AdminSecure {

    @Option(shortName = "n", longName = "grant-username", description = "User name", pattern = "[A-Za-z_]{1}[A-Za-z0-9_-]*")
    String getSubject();

    /**
     * Only the seven listed literals match; the pattern is case-sensitive, so 'READ' is rejected.
     */
    @Option(shortName = "a", longName = "action", description = "Action to be permitted [read,write,create,delete,list,grant,*]", pattern = "(read|write|create|delete|list|grant|\\*)")
    String getAction();

    /**
     * The pattern accepts a bare identifier, '*', or a type (user, role, db, named-graph, metadata
     * or '*') followed by colon segments; 'db:mydb', 'user:*' and 'db' all match.
     */
    @Option(shortName = "o", longName = "object", description = "Resource name (user:username, db:databasename)", pattern = "([A-Za-z_]{1}[A-Za-z0-9_-]*|\\*|((user|role|db|named-graph|metadata|\\*)(:(\\*|([A-Za-z_]{1}[A-Za-z0-9_-]*)))*))")
    String getObject();
}
