/*
 * Options for namespace remove: the ConnCmd options plus the prefix to remove.
 */
package com.clarkparsia.stardog.cli.admin;

import com.clarkparsia.stardog.cli.ConnCmd;

import uk.co.flamingpenguin.jewel.cli.CommandLineInterface;
import uk.co.flamingpenguin.jewel.cli.Man;
import uk.co.flamingpenguin.jewel.cli.Option;

@Man(text = "Removes a new namespace prefix from the database.\n" +
            "If -u (or --username) isn't specified, 'admin' user will be used.")
@CommandLineInterface(application = "namespace remove")
public interface NamespaceRemove extends ConnCmd {

	/**
	 * Long name only and no pattern, so any string is accepted as the prefix.
	 */
	@Option(longName = "prefix", description = "Prefix to remove from the database")
	String getPrefix();

}
