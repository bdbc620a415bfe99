/*
 * The 'add' command adds no options of its own and inherits DataCmd's connection, graph, format
 * and file options.
 */
package com.clarkparsia.stardog.cli;

import uk.co.flamingpenguin.jewel.cli.CommandLineInterface;
import uk.co.flamingpenguin.jewel.cli.Man;

@CommandLineInterface(application = "add")
@Man(text = "Add RDF to database; prints status on STDOUT.")
public interface AddCmd extends DataCmd {
}
