/*
 * Declares the user revoke command. Its user, action and resource options mirror user grant, with
 * the same patterns, and differ only in the long name of the user option.
 */
package com.clarkparsia.stardog.cli.admin;

import uk.co.flamingpenguin.jewel.cli.CommandLineInterface;
import uk.co.flamingpenguin.jewel.cli.Man;
import uk.co.flamingpenguin.jewel.cli.Option;

@Man(text = "Revokes user permission.")
@CommandLineInterface(application = "user revoke")
public interface UserRevoke extends AdminSecure{

    @Option(shortName = "n", longName = "revoke-username", description = "User name", pattern = "[A-Za-z_]{1}[A-Za-z0-9_-]*")
    String getSubject();

    /**
     * The same fixed, case-sensitive action set that grant uses, so anything that can be granted
     * can also be named here.
     */
    @Option(shortName = "a", longName = "action", description = "Action to be revoked [read,write,create,delete,list,grant,*]", pattern = "(read|write|create|delete|list|grant|\\*)")
    String getAction();

    /**
     * The same resource pattern as grant: 'db:mydb', 'user:*' and a bare identifier all match.
     */
    @Option(shortName = "o", longName = "object", description = "Target resource (user:username, db:databasename)", pattern = "([A-Za-z_]{1}[A-Za-z0-9_-]*|\\*|((user|role|db|named-graph|metadata|\\*)(:(\\*|([A-Za-z_]{1}[A-Za-z0-9_-]*)))*))")
    String getObject();
}
