/*
 * Options for the metadata get command, also tagged with the older name 'get'. It adds a list of
 * option names to the database name and credentials it inherits.
 */
package com.clarkparsia.stardog.cli.admin;

import com.clarkparsia.stardog.cli.DeprecatedName;

import uk.co.flamingpenguin.jewel.cli.CommandLineInterface;
import uk.co.flamingpenguin.jewel.cli.Man;
import uk.co.flamingpenguin.jewel.cli.Option;

@Man(text="Gets the value of one or more config options for database.\n" +
          "If -u (or --username) isn't specified, 'admin' user will be used.")
@CommandLineInterface(application="metadata get")
@DeprecatedName("get")
public interface Get extends AdminSecureDatabase {
	/**
	 * Takes option names only, space separated, as in '-o option1 option2'.
	 */
	@Option(shortName="o", longName = "option",
			description = "Get one or more config options for database.\n" +
                          "If no arguments, all known configuration options printed to STDOUT.\n" +
                          "When specifying specific options, only the names of options should be provided and\n" +
                          "multiple configuration options should be space separated: '-o option1 option2'.")
	java.util.List<String> getOptions();
	/**
	 * Tells whether -o appeared at all, which separates "print every option" from a specific list.
	 */
	boolean isOptions();
}
