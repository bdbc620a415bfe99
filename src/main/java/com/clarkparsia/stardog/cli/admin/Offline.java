/*
 * Options for taking a database offline: two strategy flags and an optional timeout in minutes,
 * added to the database name and credentials.
 */
package com.clarkparsia.stardog.cli.admin;

import uk.co.flamingpenguin.jewel.cli.CommandLineInterface;
import uk.co.flamingpenguin.jewel.cli.Flag;
import uk.co.flamingpenguin.jewel.cli.Man;
import uk.co.flamingpenguin.jewel.cli.Option;

@Man(text="Move database offline.")
@CommandLineInterface(application="offline")
public interface Offline extends AdminSecureDatabase {

	/**
	 * --nowait is read through isFast and --wait through isNormal; both stay false unless given.
	 */
	@Flag @Option(longName="nowait", defaultValue = "false", description="Specify NO_WAIT offline strategy.")
	boolean isFast();

	@Flag @Option(longName = "wait", defaultValue = "false", description="Specify WAIT offline strategy.")
	boolean isNormal();

	/**
	 * Digits only, converted to int. isTimeout tells whether --timeout was given, since a
	 * primitive int cannot be null to show absence.
	 */
	@Option(longName="timeout", pattern="[0-9]*", description="Minutes to WAIT before database is put offline; ignored if NO_WAIT strategy is specified.")
	int getTimeout();
	boolean isTimeout();
}
