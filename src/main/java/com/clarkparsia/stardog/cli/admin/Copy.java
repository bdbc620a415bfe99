/*
 * Options for the copy command: the source database name and the new name, each a letter or
 * underscore followed by letters, digits or underscores, plus the inherited credentials.
 */
package com.clarkparsia.stardog.cli.admin;

import uk.co.flamingpenguin.jewel.cli.CommandLineInterface;
import uk.co.flamingpenguin.jewel.cli.Man;
import uk.co.flamingpenguin.jewel.cli.Option;

@Man(text="Copy an existing database.")
@CommandLineInterface(application="copy")
public interface Copy extends AdminSecure {

	@Option(shortName = "n", longName = "name", description = "Name of database to copy", pattern = "[A-Za-z_]{1}[A-Za-z0-9_]*")
	String getName();

	/**
	 * Same pattern as --name, so 'db_copy2' fits while a hyphenated name such as 'db-copy' does
	 * not.
	 */
	@Option(longName = "newname", description = "Name of new database", pattern = "[A-Za-z_]{1}[A-Za-z0-9_]*")
	String getNewName();
}
