/*
 * Declares the user list command, with a verbosity flag and an output format that defaults to
 * TEXT.
 */
package com.clarkparsia.stardog.cli.admin;

import uk.co.flamingpenguin.jewel.cli.CommandLineInterface;
import uk.co.flamingpenguin.jewel.cli.Flag;
import uk.co.flamingpenguin.jewel.cli.Man;
import uk.co.flamingpenguin.jewel.cli.Option;

@Man(text = "Lists all users.")
@CommandLineInterface(application = "user list")
public interface UserList extends AdminSecure {

    @Flag
    @Option(shortName = "A", longName = "all", description = "Be verbose with user info.", defaultValue = "false")
    boolean isAll();

    /**
     * The pattern only checks the shape of an identifier, so a name such as 'JSON' passes parsing
     * even though the description lists only TEXT, CSV and HTML.
     */
    @Option(shortName = "f", longName = "format", description = "Format for the output [TEXT, CSV, HTML]", pattern = "[A-Za-z_]{1}[A-Za-z0-9_]*", defaultValue = "TEXT")
    String getFormat();

}
