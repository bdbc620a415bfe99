package com.clarkparsia.stardog.security;

import java.util.Collection;

/**
 * The UserManager interface provides a number of user management operations.
 *
 */
public interface UserManager {
	/**
	 * Add a new user
	 * @param username
	 * 		the name of the user to be added
	 * @param isAdmin
	 * 		if the user should be an administrative user
	 * @throws StardogSecurityException
	 * 		if the username is invalid
	 * @throws StardogAuthorizationException
	 *      if the calling identity does not have the
	 *      {@code create} {@code user} {@code command system} or {@code *} {@code command system} privileges
	 * @throws ResourceExistsException
	 * 		if a user with the specified name already exists
	 */
	void addUser(String username, boolean isAdmin)
		throws StardogSecurityException, ResourceExistsException, StardogAuthorizationException;

	/**
	 * Delete an existing user if it is not the currently logged in user.
	 *
	 * @param username
	 * 		the name of the user to delete
	 * @throws StardogSecurityException
	 * 		if the username is invalid
	 * @throws ResourceNotFoundException
	 * 	 	if the specified user does not exist
	 * @throws OperationNotSupportedException
	 * 		if an attempt is made to delete the current user
	 * @throws StardogAuthorizationException
	 *      if the calling identity does not have the
	 *      {@code delete} {@code user} {@code command system} or {@code *} {@code command system} privileges
	 */
	void deleteUser(String username)
		throws StardogSecurityException, ResourceNotFoundException, OperationNotSupportedException, StardogAuthorizationException;

	/**
	 * Get a {@code Collection} of available users.
	 * @return returns a {@code Collection} of the usernames
	 * @throws StardogSecurityException
	 * 		if there was a problem reading the security data
	 * @throws StardogAuthorizationException
	 *      if the calling identity does not have the
	 *      {@code list} {@code user} {@code command system} or {@code *} {@code command system} privileges
	 */
	Collection<String> getAllUsers() throws StardogSecurityException, StardogAuthorizationException;

	/**
	 * Change the password of an existing user, or currently logged in user.
	 *
	 * @param username
	 * 		the name of the user
	 * @param password
	 * 		the new password for the user
	 * @throws StardogSecurityException
	 * 		if the username or password is invalid
	 * @throws ResourceNotFoundException
	 * 		if the specified user does not exist
	 * @throws StardogAuthorizationException
	 *      if the calling identity does not have the
	 *      {@code change-password} {@code user} {@code command system} or
	 *		{@code *} {@code command system} privileges and is not the currently logged in user
	 */
	void changePassword(String username, char[] password)
		throws StardogSecurityException, ResourceNotFoundException, StardogAuthorizationException;


	/**
	 * Get the roles that have been assigned to the given user.
	 *
	 * @param username the name of the user to get the roles for
	 * @return the roles assigned to the given user
	 * @throws StardogSecurityException
	 * @throws ResourceNotFoundException if the user doesn't exist
	 * @throws StardogAuthorizationException if the calling user doesn't have permission
	 */
	Collection<String> getUserRoles(String username)
		throws StardogSecurityException, ResourceNotFoundException, StardogAuthorizationException;

	/**
	 * Assign the given roles to the given user. If the role assignments fail, the user's roles will not be changed.
	 *
	 * @param username the username to assign the roles to
	 * @param roles the roles to be assigned to the user
	 * @throws StardogSecurityException
	 * @throws ResourceNotFoundException
	 * @throws StardogAuthorizationException if the calling user doesn't have permission
	 */
	void setUserRoles(String username, Collection<String> roles)
		throws StardogSecurityException, ResourceNotFoundException, StardogAuthorizationException;

	/**
	 * Returns true if the user is a superuser, false if not.
	 *
	 * @param username
	 * 		the name of the user to check
	 * @throws StardogSecurityException
	 * 		if the username is invalid
	 * @throws ResourceNotFoundException
	 * 		if the specified user does not exist
	 * @throws StardogAuthorizationException
	 *      if the calling identity does not have the
	 *      {@code read} {@code user} {@code command system} or
	 *		{@code *} {@code command system} privileges and is not the currently logged in user
	 */
	boolean isSuperUser(String username)
		throws StardogSecurityException, ResourceNotFoundException, StardogAuthorizationException;

	/**
	 * Returns true if the user is enabled, false if not.
	 *
	 * @param username
	 * 		the name of the user to check
	 * @throws StardogSecurityException
	 * 		if the username is invalid
	 * @throws ResourceNotFoundException
	 * 		if the specified user does not exist
	 * @throws StardogAuthorizationException
	 *      if the calling identity does not have the
	 *      {@code read} {@code user} {@code command system} or
	 *		{@code *} {@code command system} privileges and is not the currently logged in user
	 */

	boolean isUserEnabled(String username) throws StardogSecurityException, ResourceNotFoundException, StardogAuthorizationException;
	/**
	 * Set the user enabled status
	 *
	 * @param username
	 *         the name of the user to set enabled status
	 * @param enable
	 *         if the user should be enabled
	 * @throws StardogSecurityException
	 *         if any other error occurs
	 * @throws ResourceNotFoundException
	 *         if user does not exist
	 * @throws OperationNotSupportedException
	 *         if attempting to disable the current user
	 * @throws StardogAuthorizationException
	 *      if the calling identity does not have the
	 *      {@code set-enabled} {@code user} {@code command system} or
	 *		{@code *} {@code command system} privileges and is not the currently logged in user
	 */

	void setUserEnabled(String username, boolean enable)
		throws StardogSecurityException, ResourceNotFoundException, OperationNotSupportedException, StardogAuthorizationException;
}
