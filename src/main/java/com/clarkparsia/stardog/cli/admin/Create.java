/*
 * Declares the create command line for JewelCli: a config file, a name, key=value options, a
 * storage type, three boolean flags, and trailing file or directory arguments for the initial
 * load. Each optional value has a matching is-method that reports whether it was supplied, so
 * callers can tell a missing name from a given one. Server and credentials come from AdminSecure.
 */
package com.clarkparsia.stardog.cli.admin;

import java.io.File;

import uk.co.flamingpenguin.jewel.cli.CommandLineInterface;
import uk.co.flamingpenguin.jewel.cli.Flag;
import uk.co.flamingpenguin.jewel.cli.Man;
import uk.co.flamingpenguin.jewel.cli.Option;
import uk.co.flamingpenguin.jewel.cli.Unparsed;

@Man(
		text = "Create new database; persist to Stardog home directory; set it online.\n" +
			   "If -u (or --username) isn't specified, 'admin' user is used.\n" +
			   "Files to be added to database may be passed as final arguments. If a \n" +
			   "directory is passed as one of the final arguments, all the files \n" +
			   "in that directory and its child directories will be loaded to the \n" +
			   "database recursively. Files with unrecognized extensions will be \n" +
			   "ignored"
)
@CommandLineInterface(application = "create")
public interface Create extends AdminSecure {
	@Option(shortName = "c", longName = "config", description = "Configuration file for database which specifies the name and options to use when creating the database.\n" +
																"If a name or other options are specified on the command line in addition to the configuration file, " +
																"these will" +
																"overwrite any duplicates properites found in the configuration.")
	String getConfig();

	boolean isConfig();

	/**
	 * This pattern needs a letter first and allows hyphens, so 'my-db_1' fits; that differs from
	 * the underscore-first, hyphen-free name pattern of the other database commands.
	 */
	@Option(shortName = "n", longName = "name", description = "Name of database: first letter must be an alpha character.\n" +
															  "Subsequent characters may be alphanumeric character, underscore, or dash.\n" +
															  "Generally, the name is a required property of a database, but it can be omitted " +
															  "on the command line if the name is specified in a configuration file via " +
															  "the -c/--config flag.",
																pattern = "[A-Za-z]{1}[A-Za-z0-9_-]*")
	String getName();

	boolean isName();

	/**
	 * There is no pattern, so entries arrive as plain strings. Being a list option, it keeps
	 * taking words, which is why '--' must come before trailing files when -o is last.
	 */
	@Option(shortName = "o", longName = "option", description = "One or more config options for database.\n" +
																"Each option is a key=value pair; multiple options are separated by space: '-o \"option1=value1 option2=value2\"'.\n" +
																"Keys must be valid database options. " +
																" When used as last option, values should be followed by '--' if a list of files for bulk load is also specified.")
	java.util.List<String> getOptions();

	boolean isOptions();

	/**
	 * Exactly one character from M, m, d or D; a word such as 'memory' does not fit.
	 */
	@Option(shortName = "t", longName = "type", description = "Database type: [M]emory or [D]isk (default).", pattern = "[MmdD]{1}")
	String getType();

	boolean isType();

	/**
	 * Flags take no value: their presence sets true, and absence leaves the false default. The
	 * same holds for the two flags below.
	 */
	@Flag
	@Option(shortName = "e",
			longName = "searchable",
			defaultValue = "false",
			description = "Enables full-text search of database contents.\n" +
						  "Builds initial search indexes when database is created and maintains them subsequently.")
	boolean isSearchable();

	@Flag
	@Option(shortName = "d",
			longName = "durable",
			defaultValue = "false",
			description = "Enables durable transactions for recovery after failure. Note: non-durable transactions are more performant.")
	boolean isDurable();

	@Flag
	@Option(shortName = "i",
			longName = "index-triples-only",
			defaultValue = "false",
			description = "Enables triples-only indexes for database.\n" +
						  " By default, Stardog supports named graph indexes. Should be used only if no named graph information is anticipated.\n" +
						  "Quads may still be added, but in that case query performance will tend to degrade.\n" +
						  "\n" +
						  "WARNING: This option can only be set at creation time and cannot be changed later without rebuilding all indexes; use it with caution.")
	boolean isIndexTriplesOnly();

	/**
	 * Collects the arguments not bound to an option, in order, as File objects; 'create -n db
	 * a.ttl dir' yields two entries.
	 */
	@Unparsed
	java.util.List<File> getFiles();

	/**
	 * Tells whether any trailing file arguments were supplied.
	 */
	boolean isFiles();
}
