/*
 * Options for changing a password: an optional target user and an optional new password, both
 * defaulting to empty, next to the caller's own inherited credentials.
 */
package com.clarkparsia.stardog.cli.admin;

import uk.co.flamingpenguin.jewel.cli.CommandLineInterface;
import uk.co.flamingpenguin.jewel.cli.Man;
import uk.co.flamingpenguin.jewel.cli.Option;

@Man(text="Change user password.")
@CommandLineInterface(application="passwd")
public interface Passwd extends AdminSecure {
	/**
	 * Has only a short name, so it is set with -n; there is no long form.
	 */
	@Option(shortName = "n", description = "User for which password is to be changed, if different than current user", pattern = "[A-Za-z_]{1}[A-Za-z0-9_-]*", defaultValue = "")
	String getTargetUsername();

	/**
	 * Free-form value, so any characters fit the pattern.
	 */
	@Option(shortName = "N", longName = "new-password", description = "New password for user; prompts if not provided.", pattern = "(.)*", defaultValue = "")
	String getNewPassword();
}
