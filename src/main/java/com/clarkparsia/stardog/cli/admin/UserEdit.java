/*
 * Declares the user edit command, which targets one user and can change that user's roles, enabled
 * state and role-replacement mode. The roles and enabled values are kept as optional strings, each
 * paired with a presence check, so an omitted option can be told apart from a supplied one.
 */
package com.clarkparsia.stardog.cli.admin;

import uk.co.flamingpenguin.jewel.cli.CommandLineInterface;
import uk.co.flamingpenguin.jewel.cli.Flag;
import uk.co.flamingpenguin.jewel.cli.Man;
import uk.co.flamingpenguin.jewel.cli.Option;

/**
 * <p>
 * Interface for edit user operation
 * </p>
 */
@Man(text = "Edit user's roles and attributes.")
@CommandLineInterface(application = "user edit")
public interface UserEdit extends AdminSecure {

    @Option(shortName = "n", longName = "edit-username", description = "User name", pattern = "[A-Za-z_]{1}[A-Za-z0-9_-]*")
    String getEditUsername();

    /**
     * The pattern accepts identifiers, each optionally followed by a comma, so 'reader,writer' and
     * 'reader,' both match, and so does an empty value.
     */
    @Option(shortName = "R", longName = "roles", description = "Comma-separated list of roles for user", pattern = "(([A-Za-z_]{1}[A-Za-z0-9_-]*)+(,)?)*")
    String getRoleString();

    /**
     * Under JewelCLI's is-prefix convention this reports whether --roles was supplied.
     */
    boolean isRoleString();

    /**
     * Kept as a String limited to exactly 'true' or 'false' rather than a boolean, so that
     * isEnabled can show whether the option was given at all.
     */
    @Option(shortName = "e", longName = "enabled", description = "Enabled flag.", pattern = "(true|false)")
    String getEnabled();

    boolean isEnabled();

    @Flag
    @Option(longName = "replace", description = "Replace set of roles (i.e., don't append to existing).", defaultValue = "false")
    boolean isReplace();
}
