/*
 * Options for listing roles: a verbosity flag and an output format.
 */
package com.clarkparsia.stardog.cli.admin;

import uk.co.flamingpenguin.jewel.cli.CommandLineInterface;
import uk.co.flamingpenguin.jewel.cli.Flag;
import uk.co.flamingpenguin.jewel.cli.Man;
import uk.co.flamingpenguin.jewel.cli.Option;

@Man(text="Lists all roles.")
@CommandLineInterface(application="role list")
public interface RoleList extends AdminSecure {

	@Flag
	@Option(shortName = "A", longName = "all", description = "Be verbose about role information.", defaultValue = "false")
	boolean isAll();

	/**
	 * The pattern checks only the shape of the word, so 'TEXT', 'csv' and 'XML' all fit it; TEXT
	 * is used when -f is absent.
	 */
	@Option(shortName = "f", longName = "format", description = "Format for the output [TEXT, CSV, HTML]", pattern = "[A-Za-z_]{1}[A-Za-z0-9_]*", defaultValue = "TEXT")
	String getFormat();
}
