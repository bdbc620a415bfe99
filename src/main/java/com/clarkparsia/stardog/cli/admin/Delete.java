/*
 * Options for the drop command: a database name with no pattern, so any string passes parsing,
 * plus the inherited server and credential options.
 */
package com.clarkparsia.stardog.cli.admin;

import uk.co.flamingpenguin.jewel.cli.CommandLineInterface;
import uk.co.flamingpenguin.jewel.cli.Man;
import uk.co.flamingpenguin.jewel.cli.Option;

@CommandLineInterface(application="drop")
@Man(text = "Drop database.")
public interface Delete extends AdminSecure {
	@Option(shortName = "n", longName = "name", description = "Database name to drop.")
	String getName();
}
