/*
 * Options for namespace list; it declares nothing of its own and takes every option from ConnCmd.
 */
package com.clarkparsia.stardog.cli.admin;

import com.clarkparsia.stardog.cli.ConnCmd;

import uk.co.flamingpenguin.jewel.cli.CommandLineInterface;
import uk.co.flamingpenguin.jewel.cli.Man;

@Man(text = "Lists the namespace prefixes stored in a database.\n" +
            "If -u (or --username) isn't specified, 'admin' user will be used.")
@CommandLineInterface(application = "namespace list")
public interface NamespaceList extends ConnCmd {
}
