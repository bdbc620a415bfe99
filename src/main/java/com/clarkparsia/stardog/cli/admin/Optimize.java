/*
 * Options for the optimize command: only the database name, server and credentials inherited from
 * AdminSecureDatabase, with the man text as its sole addition.
 */
package com.clarkparsia.stardog.cli.admin;

import uk.co.flamingpenguin.jewel.cli.CommandLineInterface;
import uk.co.flamingpenguin.jewel.cli.Man;

@Man(text="Database optimizer.\n" +
          "Optimizes indexes for query answering after database has been modified.\n" +
          "Stardog automatically optimizes while database is online; this utility is\n" +
          "identical. Calling this may be a no-op if Stardog has recently performed optimization.\n" +
          "Will not change any database contents.")
@CommandLineInterface(application="optimize")
public interface Optimize extends AdminSecureDatabase {}
