/*
 * Declares the user permission command: the user whose permissions are listed, and the output
 * format, which defaults to TEXT.
 */
package com.clarkparsia.stardog.cli.admin;

import uk.co.flamingpenguin.jewel.cli.CommandLineInterface;
import uk.co.flamingpenguin.jewel.cli.Man;
import uk.co.flamingpenguin.jewel.cli.Option;

/**
 * <p>
 * Interface used to print user permissions.
 * </p>
 */
@Man(text = "List user permissions.")
@CommandLineInterface(application = "user permission")
public interface UserPermission extends AdminSecure {

    @Option(shortName = "n", longName = "permission-username", description = "User name", pattern = "[A-Za-z_]{1}[A-Za-z0-9_-]*")
    String getPermissionUsername();
    
    /**
     * Like user list, this checks only identifier shape, not membership in TEXT, CSV and HTML.
     */
    @Option(shortName = "f", longName = "format", description = "Format for the output [TEXT, CSV, HTML]", pattern = "[A-Za-z_]{1}[A-Za-z0-9_]*", defaultValue = "TEXT")
    String getFormat();
}
