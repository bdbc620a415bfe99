package com.clarkparsia.stardog.security;

import java.util.Collection;

/**
 * The PermissionManager interface provides a number of permission related operations that can be
 * executed on the system wide or database specific permissions and roles.
 */
public interface PermissionManager {
	/**
	 * Grants the specified Role the privilege to perform an operation.
	 * A permission is of the form: {@code action:type:target}.
	 * <ul>
	 * <li>Action: read, write, create (db, user, role), delete (db, user, role), list, grant, *.</li>
	 * <li>Type: user, role, db, named-graph, metadata, *.</li>
	 * <li>Target:</li>
	 * <li>db: *, dbname, ...</li>
	 * <li>user: *, username, ...</li>
	 * <li>role: *, rolename, ...</li>
	 * <li>named-graph: *, graph:uri1, ...</li>
	 * <li>metadata: *, dbname, ...</li>
	 * </ul>
	 * @param roleName  the name of the role to grant the privilege to
	 * @param action the type of action to grant
	 * @param resourceType the type of the resource e.g. database for which the privilege is granted.
	 * @param resource the name of the resource for which the action will be granted.
	 * @throws StardogSecurityException if the role specified does not exist
	 * @throws StardogAuthorizationException if the calling user does not have the
	 * {@code admin role command system} or {@code grant role command system} privileges
	 */
	void addRolePerm(String roleName, ActionType action, ResourceType resourceType, String resource)
			throws StardogSecurityException, ResourceNotFoundException, ResourceExistsException, StardogAuthorizationException;


	/**
	 * Revokes the specified permission from a Role.
	 * A permission is of the form: {@code action:type:target}.
	 * <ul>
	 * <li>Action: read, write, create (db, user, role), delete (db, user, role), list, grant, *.</li>
	 * <li>Type: user, role, db, named-graph, metadata, *.</li>
	 * <li>Target:</li>
	 * <li>db: *, dbname, ...</li>
	 * <li>user: *, username, ...</li>
	 * <li>role: *, rolename, ...</li>
	 * <li>named-graph: *, graph:uri1, ...</li>
	 * <li>metadata: *, dbname, ...</li>
	 * </ul>
	 * @param roleName  the name of the role whose privilege will be revoked
	 * @param action the type of action to revoke
	 * @param resourceType the type of the resource for which the privilege is revoked.
	 * @param resource the name of the resource to be revoked. Could be '*' (i.e. wildcard).
	 * @throws StardogSecurityException if the role specified does not exist
	 * @throws StardogAuthorizationException if the calling user does not have the
	 * {@code admin role command system} or {@code grant role command system} privileges
	 */
	void deleteRolePerm(String roleName, ActionType action, ResourceType resourceType, String resource)
			throws StardogSecurityException, ResourceNotFoundException, StardogAuthorizationException;


	/**
	 * Grants the specified User the privileges to perform an operation.
	 * A permission is of the form: {@code action:type:target}.
	 * <ul>
	 * <li>Action: read, write, create (db, user, role), delete (db, user, role), list, grant, *.</li>
	 * <li>Type: user, role, db, named-graph, metadata, *.</li>
	 * <li>Target:</li>
	 * <li>db: *, dbname, ...</li>
	 * <li>user: *, username, ...</li>
	 * <li>role: *, rolename, ...</li>
	 * <li>named-graph: *, graph:uri1, ...</li>
	 * <li>metadata: *, dbname, ...</li>
	 * </ul>
	 * @param username  the name of the user to grant the privilege to
	 * @param action the type of action to grant
	 * @param resourceType the type of the resource for which the action will be granted.
	 * @param resource the name of the resource for which the action will be granted.
	 * @throws StardogSecurityException if the user specified does not exist
	 * @throws StardogAuthorizationException if the calling user does not have the
	 * {@code admin role command system} or {@code grant role command system} privileges
	 */
	void addUserPerm(String username, ActionType action, ResourceType resourceType, String resource)
			throws StardogSecurityException, ResourceNotFoundException, ResourceExistsException, StardogAuthorizationException;

	/**
	 * Revokes the specified User the privileges to perform an operation.
	 * A permission is of the form: {@code action:type:target}.
	 * <ul>
	 * <li>Action: read, write, create (db, user, role), delete (db, user, role), list, grant, *.</li>
	 * <li>Type: user, role, db, named-graph, metadata, *.</li>
	 * <li>Target:</li>
	 * <li>db: *, dbname, ...</li>
	 * <li>user: *, username, ...</li>
	 * <li>role: *, rolename, ...</li>
	 * <li>named-graph: *, graph:uri1, ...</li>
	 * <li>metadata: *, dbname, ...</li>
	 * </ul>
	 * @param username  the name of the user to revoke the privilege from
	 * @param action the type of action for which the privilege is revoked.
	 * @param resourceType the type of the resource for which the privilege is revoked.
	 * @param resource the name of the resource for which the action will be revoked.
	 * @throws StardogSecurityException if the user specified does not exist
	 * @throws StardogAuthorizationException if the calling user does not have the
	 * {@code admin role command system} or {@code grant role command system} privileges
	 */
	void deleteUserPerm(String username, ActionType action, ResourceType resourceType, String resource)
			throws StardogSecurityException, ResourceNotFoundException, StardogAuthorizationException;

	/**
	 * Lists the permission strings of a User
	 * A permission is of the form: {@code action:type:target}.
	 * <ul>
	 * <li>Action: read, write, create (db, user, role), delete (db, user, role), list, grant, *.</li>
	 * <li>Type: user, role, db, named-graph, metadata, *.</li>
	 * <li>Target:</li>
	 * <li>db: *, dbname, ...</li>
	 * <li>user: *, username, ...</li>
	 * <li>role: *, rolename, ...</li>
	 * <li>named-graph: *, graph:uri1, ...</li>
	 * <li>metadata: *, dbname, ...</li>
	 * </ul>
	 * @param username  the name of the user whose permissions are listed
	 * @throws StardogSecurityException if the user specified does not exist
	 * @throws StardogAuthorizationException if the calling user does not have the
	 * {@code admin role command system} or {@code grant role command system} privileges
	 */
	Collection<String> getUserPerms(String username)
			throws StardogSecurityException, ResourceNotFoundException, StardogAuthorizationException;


	/**
	 * Lists the permission strings of a User, including any permissions that were inherited
	 * through a role.
	 * A permission is of the form: {@code action:type:target}.
	 * <ul>
	 * <li>Action: read, write, create (db, user, role), delete (db, user, role), list, grant, *.</li>
	 * <li>Type: user, role, db, named-graph, metadata, *.</li>
	 * <li>Target:</li>
	 * <li>db: *, dbname, ...</li>
	 * <li>user: *, username, ...</li>
	 * <li>role: *, rolename, ...</li>
	 * <li>named-graph: *, graph:uri1, ...</li>
	 * <li>metadata: *, dbname, ...</li>
	 * </ul>
	 * @param username  the name of the user whose permissions are listed
	 * @throws StardogSecurityException if the user specified does not exist
	 * @throws StardogAuthorizationException if the calling user does not have the
	 * {@code admin role command system} or {@code grant role command system} privileges
	 */
	Collection<String> getEffectiveUserPerms(String username)
			throws StardogSecurityException, ResourceNotFoundException, StardogAuthorizationException;

	/**
	 * Lists the permission strings of a Role
	 * A permission is of the form: {@code action:type:target}.
	 * <ul>
	 * <li>Action: read, write, create (db, user, role), delete (db, user, role), list, grant, *.</li>
	 * <li>Type: user, role, db, named-graph, metadata, *.</li>
	 * <li>Target:</li>
	 * <li>db: *, dbname, ...</li>
	 * <li>user: *, username, ...</li>
	 * <li>role: *, rolename, ...</li>
	 * <li>named-graph: *, graph:uri1, ...</li>
	 * <li>metadata: *, dbname, ...</li>
	 * </ul>
	 * @param rolename  the name of the role whose permissions are listed
	 * @throws StardogSecurityException if the role specified does not exist
	 * @throws StardogAuthorizationException if the calling user does not have the
	 * {@code admin role command system} or {@code grant role command system} privileges
	 */
	Collection<String> getRolePerms(String rolename)
			throws StardogSecurityException, ResourceNotFoundException, StardogAuthorizationException;

}
