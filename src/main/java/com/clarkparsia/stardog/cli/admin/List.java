/*
 * Options for listing databases: nothing beyond the inherited server and credential options.
 */
package com.clarkparsia.stardog.cli.admin;

import uk.co.flamingpenguin.jewel.cli.CommandLineInterface;
import uk.co.flamingpenguin.jewel.cli.Man;

@CommandLineInterface(application="list")
@Man(text="List all databases.")
public interface List extends AdminSecure {}
