/*
 * Options for namespace add, built on ConnCmd instead of the admin option interfaces: a prefix and
 * a namespace URI, both long-name only with no pattern.
 */
package com.clarkparsia.stardog.cli.admin;

import com.clarkparsia.stardog.cli.ConnCmd;

import uk.co.flamingpenguin.jewel.cli.CommandLineInterface;
import uk.co.flamingpenguin.jewel.cli.Man;
import uk.co.flamingpenguin.jewel.cli.Option;

@Man(text = "Stores a new namespace prefix in the database overriding any previous mapping for the prefix.\n" +
            "If -u (or --username) isn't specified, 'admin' user will be used.")
@CommandLineInterface(application = "namespace add")
public interface NamespaceAdd extends ConnCmd {

	@Option(longName = "prefix", description = "Prefix to store for the namespace")
	String getPrefix();

	/**
	 * Bound to --uri, although the getter is called getNamespace.
	 */
	@Option(longName = "uri", description = "Namespace uri to store")
	String getNamespace();

}
