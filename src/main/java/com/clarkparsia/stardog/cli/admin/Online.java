/*
 * Options for bringing a database online: a --nowait flag read through isFast and a --wait flag
 * read through isNormal. Both are false unless given, and the database name and credentials are
 * inherited.
 */
package com.clarkparsia.stardog.cli.admin;

import uk.co.flamingpenguin.jewel.cli.CommandLineInterface;
import uk.co.flamingpenguin.jewel.cli.Flag;
import uk.co.flamingpenguin.jewel.cli.Man;
import uk.co.flamingpenguin.jewel.cli.Option;

@Man(text="Moves database from offline to online.")
@CommandLineInterface(application="online")
public interface Online extends AdminSecureDatabase {

	@Flag @Option(longName="nowait", defaultValue = "false", description="Use NO_WAIT strategy to put database online.")
	boolean isFast();

	@Flag @Option(longName = "wait", defaultValue = "false", description="Use WAIT strategy to put database online.")
	boolean isNormal();
}
