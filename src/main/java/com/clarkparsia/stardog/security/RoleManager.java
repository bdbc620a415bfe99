package com.clarkparsia.stardog.security;

import java.util.Collection;

/**
 * The RoleManager interface provides a number of role management operations.
 *
 */
public interface RoleManager {
	/**
	 * Add a new role
	 * @param rolename
	 * 		the name of the role to be added
	 * @throws StardogSecurityException
	 * 		if the rolename is invalid
	 * @throws StardogAuthorizationException
	 *      if the calling identity does not have the
	 *      {@code admin role command system} or {@code create user command system} privileges
	 * @throws ResourceExistsException
	 * 		if a role with the specified name already exists
	 */
	void addRole(String rolename) throws StardogSecurityException, StardogAuthorizationException, ResourceExistsException;

	/**
	 * Delete an existing role if there are no users associated with the role.
	 * <p>
	 * Remove the role. Throws an exception if the role does not exist, or
	 * if there are users associated with the role.
	 * </p>
	 * @param rolename
	 * 		the name of the role to delete
	 * @throws StardogSecurityException
	 * 		if:
	 * 		<ul>
	 * 		<li>there are users associated with the role</li>
	 * 		<li>if the rolename is invalid</li>
	 * 			<li>if the role does not exist</li>
	 * 		</ul>
	 * @throws StardogAuthorizationException
	 *      if the calling identity does not have the
	 *      {@code admin role command system} or {@code delete user command system} privileges
	 *
	 * @see #deleteRole(String, boolean)
	 */
	@Deprecated
	void deleteRole(String rolename)
		throws StardogSecurityException, ResourceNotFoundException, ResourceInUseException, StardogAuthorizationException;

	/**
	 * Delete an existing role. Throws an exception if the role does not exist.
	 *
	 * @param rolename
	 * 		the name of the role to delete
	 * @param cascade
	 * 		If true, remove the role and then remove the role from any users with the role.
	 * @throws StardogSecurityException
	 * 		if:
	 * 		<ul>
	 * 		<li>there are users associated with the role</li>
	 * 		<li>if the rolename is invalid</li>
	 * 			<li>if the role does not exist</li>
	 * 		</ul>
	 * @throws StardogAuthorizationException
	 *      if the calling identity does not have the
	 *      {@code admin role command system} or {@code delete user command system} privileges
	 */
	void deleteRole(String rolename, boolean cascade)
			throws StardogSecurityException, ResourceNotFoundException, ResourceInUseException, StardogAuthorizationException;

	/**
	 * Get a {@code Collection} of available roles.
	 * @return returns a {@code Collection} of the named roles.
	 * @throws StardogSecurityException
	 * 		if there was a problem reading the security data
	 * @throws StardogAuthorizationException
	 *      if the calling identity does not have the
	 *      {@code admin role command system} or {@code list user command system} privileges
	 */
	Collection<String> getAllRoles() throws StardogSecurityException, StardogAuthorizationException;

	/**
	 * Get the usernames for the passed in role.
	 *
	 * @param role the name of the role to get the usernames for
	 * @return the usernames for the passed in role
	 * @throws StardogSecurityException
	 * @throws StardogAuthorizationException if the calling user doesn't have permission to get the usernames for the
	 * role
	 * @throws ResourceNotFoundException if the role is not known
	 */
	Collection<String> getUsersWithRole(String role) throws StardogSecurityException, StardogAuthorizationException,
	                                                        ResourceNotFoundException;
}
