/*
 * Declares the user add command: a new user name, checked against an identifier pattern, and a
 * superuser flag that defaults to false.
 */
package com.clarkparsia.stardog.cli.admin;

import uk.co.flamingpenguin.jewel.cli.CommandLineInterface;
import uk.co.flamingpenguin.jewel.cli.Flag;
import uk.co.flamingpenguin.jewel.cli.Man;
import uk.co.flamingpenguin.jewel.cli.Option;

/**
 * <p>
 * Interface for add user operation
 * </p>
 */
@Man(text = "Add new user.")
@CommandLineInterface(application = "user add")
public interface UserAdd extends AdminSecure {

    /**
     * The pattern requires a letter or underscore first, then letters, digits, underscores or
     * hyphens; 'bob-2' passes, while '2bob' and 'bob.x' are rejected during parsing.
     */
    @Option(shortName = "n", longName = "newusername", description = "User name", pattern = "[A-Za-z_]{1}[A-Za-z0-9_-]*")
    String getNewUsername();

    @Flag
    @Option(shortName = "s", longName = "superuser", description = "Create super user", defaultValue = "false")
    boolean isSuperUser();
}
