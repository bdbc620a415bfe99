/*
 * Edits an existing user's roles and enabled flag. runAdmin applies roles when a role string was
 * given and the enabled flag when that option is set, in that order. It then prints a success
 * message if either step ran, or a no-operation message if neither did. Roles are either merged
 * with the user's current roles or, in replace mode, substituted; the role string is split on
 * commas.
 */
package com.clarkparsia.stardog.cli.impl;

import com.clarkparsia.stardog.cli.CliException;
import com.clarkparsia.stardog.cli.PasswordReader;
import com.clarkparsia.stardog.cli.admin.UserEdit;
import com.clarkparsia.stardog.security.OperationNotSupportedException;
import com.clarkparsia.stardog.security.ResourceNotFoundException;
import com.clarkparsia.stardog.security.StardogSecurityException;
import com.google.common.base.Splitter;
import com.google.inject.Inject;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import uk.co.flamingpenguin.jewel.cli.ArgumentValidationException;
import uk.co.flamingpenguin.jewel.cli.CommandLineInterface;

/**
 * <p>Command handler for user edit command.</p>
 */
@CommandLineInterface(application = "user edit")
final class UserEditImpl extends AdminSecureCmd<UserEdit> {

	@Inject
	protected UserEditImpl(PasswordReader passwordReader) {
		super(UserEdit.class, passwordReader);
	}

	@Override
	protected void runAdmin(UserEdit arguments) throws ArgumentValidationException,
			StardogSecurityException, CliException {
		// Set only after an apply step returns; a CliException from either step aborts before any
		// message prints. If applyRoles succeeds and applyEnabled then throws, the role change
		// stays in effect.
		boolean successful = false;
		if (arguments.isRoleString() && arguments.getRoleString() != null) {
			applyRoles(arguments);
			successful = true;
		} 
		if (arguments.isEnabled()) {
			applyEnabled(arguments);
			successful = true;
		}
		
		if (successful) {
			System.out.println(get("user.edit.success", arguments.getEditUsername()));
		} else {
			System.out.println(get("user.edit.no.operation", arguments.getEditUsername()));
		}

	}

	private void applyRoles(UserEdit arguments) throws StardogSecurityException, CliException {
		// A set, so a role the user already holds and the same role named again in the argument
		// collapse into one entry.
		Set<String> roles = new HashSet<String>();
		if (!arguments.isReplace()) {
			/*
			 * User is appending roles. Get the existing roles first.
			 */
			try {
				// A missing user is detected here only in append mode; in replace mode it surfaces
				// from setUserRoles below with the resource-not-found message instead.
				roles.addAll(getDbms().getUserManager().getUserRoles(arguments.getEditUsername()));
			} catch (ResourceNotFoundException e) {
				throw new CliException(get("user.edit.no.such.user", arguments.getEditUsername()));
			}
		} 
		roles.addAll(splitRoles(arguments.getRoleString()));
		try {
			getDbms().getUserManager().setUserRoles(arguments.getEditUsername(), roles);
		} catch (ResourceNotFoundException e) {
			throw new CliException(get("user.edit.no.such.resource", e.getMessage()));
		}
		
	}

	private void applyEnabled(UserEdit arguments) throws StardogSecurityException, CliException {
		// Only true or false, in any case, is accepted. The check precedes the server call because
		// Boolean.parseBoolean would silently turn any other text into false.
		if (!"true".equalsIgnoreCase(arguments.getEnabled()) 
				&& !"false".equalsIgnoreCase(arguments.getEnabled())) {
			throw new CliException(get("user.edit.invalid.flag.value",
					arguments.getEnabled()));
		}
		try {
			getDbms().getUserManager().setUserEnabled(arguments.getEditUsername(),
					Boolean.parseBoolean(arguments.getEnabled()));
		} catch (ResourceNotFoundException e) {
			throw new CliException(get("user.edit.no.such.user", arguments.getEditUsername()));
		} catch (OperationNotSupportedException e) {
			throw new CliException(get("user.edit.not.permitted", e.getMessage()));
		}
		
	}
	
	private static Collection<String> splitRoles(String roleString) {
		List<String> roles = new LinkedList<String>();
		// Whitespace is trimmed and empty pieces are dropped, e.g. " a, ,b," yields [a, b].
		for (String r : Splitter.on(",").omitEmptyStrings().trimResults().split(roleString)) {
			roles.add(r);
		}
		return roles;
	}

	
}
