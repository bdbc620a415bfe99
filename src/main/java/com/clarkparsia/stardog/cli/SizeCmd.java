/*
 * Registered under the name 'status', not 'size', and adds no options beyond ConnCmd.
 */
package com.clarkparsia.stardog.cli;

import uk.co.flamingpenguin.jewel.cli.CommandLineInterface;
import uk.co.flamingpenguin.jewel.cli.Man;

@CommandLineInterface(application = "status")
@Man(text = "Returns database status; current, database size in triples.")
public interface SizeCmd extends ConnCmd {
}
