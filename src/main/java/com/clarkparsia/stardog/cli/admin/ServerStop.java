/*
 * Declares the server stop command, which takes only the options inherited from AdminSecure.
 */
package com.clarkparsia.stardog.cli.admin;

import uk.co.flamingpenguin.jewel.cli.CommandLineInterface;
import uk.co.flamingpenguin.jewel.cli.Man;

@Man(text = "Stops Stardog Server.")
@CommandLineInterface(application = "server stop")
public interface ServerStop extends AdminSecure {
}
