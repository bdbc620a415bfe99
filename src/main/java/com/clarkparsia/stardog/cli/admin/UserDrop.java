/*
 * Declares the user drop command; the user to remove is named with --drop-username and must match
 * the same identifier pattern as user add.
 */
package com.clarkparsia.stardog.cli.admin;

import uk.co.flamingpenguin.jewel.cli.CommandLineInterface;
import uk.co.flamingpenguin.jewel.cli.Man;
import uk.co.flamingpenguin.jewel.cli.Option;

@Man(text = "Remove user.")
@CommandLineInterface(application = "user drop")
public interface UserDrop extends AdminSecure {

    @Option(shortName = "n", longName = "drop-username", description = "User name", pattern = "[A-Za-z_]{1}[A-Za-z0-9_-]*")
    String getDropUsername();

}
