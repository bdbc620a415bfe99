/*
 * Options for the migrate command, which reuses the database name, server and credential options
 * of AdminSecureDatabase and adds none.
 */
package com.clarkparsia.stardog.cli.admin;

import uk.co.flamingpenguin.jewel.cli.CommandLineInterface;
import uk.co.flamingpenguin.jewel.cli.Man;

@Man(text="Database migration utility. Migrates database in deprecated format to current format.\n" +
          "\n" +
          "Always backup database(s) before migrating.")
@CommandLineInterface(application="migrate")
public interface Migrate extends AdminSecureDatabase {}
