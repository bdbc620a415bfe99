/*
 * Connection and credential options shared by the database commands, read by jewel from these
 * annotated getters.
 */
package com.clarkparsia.stardog.cli;

import uk.co.flamingpenguin.jewel.cli.Flag;
import uk.co.flamingpenguin.jewel.cli.Option;

public interface ConnCmd extends StardogCLICmd {

    @Option(shortName = "c", longName = "connection", description = "Provide database connection string")
    public String getConnection();

    /**
     * Defaults to 'anonymous'. The pattern requires a leading letter or underscore followed by
     * letters, digits or underscores, so 'john-doe' fails validation. The password option uses the
     * same pattern.
     */
    @Option(shortName = "u", longName = "username", description = "Provide user name", defaultValue = "anonymous", pattern = "[A-Za-z_]{1}[A-Za-z0-9_]*")
    public String getUsername();

    @Option(shortName = "p", longName = "passwd", description = "Provide password", defaultValue = "anonymous", pattern = "[A-Za-z_]{1}[A-Za-z0-9_]*")
    public String getPassword();

    @Option(shortName = "P", longName = "ask-password", description = "CLI prompts for password", defaultValue = "false")
    @Flag
    public boolean isAskPassword();
}
