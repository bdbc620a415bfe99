/*
 * Declares the administrative operations a client offers, generic over the connection context
 * type. A caller first obtains a context from connect, then passes it as the first argument to
 * every other call except close. The calls fall into two groups. Database calls return strings or
 * string collections and throw StardogException. User, role and permission calls, and shutdown,
 * throw StardogSecurityException.
 */
package com.clarkparsia.stardog.snarl.admin.client;

import com.clarkparsia.stardog.StardogException;
import com.clarkparsia.stardog.metadata.Metadata;
import com.clarkparsia.stardog.security.ActionType;
import com.clarkparsia.stardog.security.ResourceType;
import com.clarkparsia.stardog.security.StardogSecurityException;
import com.clarkparsia.stardog.snarl.client.Client;

import java.io.File;
import java.util.Collection;
import java.util.Map;

import org.openrdf.model.Resource;

/**
 * Administrative calls, generic over the connection context type. Every call after connect takes
 * the context that connect returned.
 */
public interface AdminClient<ConnectionContext> extends Client {

	/**
	 * The password is a char[] so the caller can overwrite it after the call, which an immutable
	 * String would not allow.
	 */
	public ConnectionContext connect(String user, char[] pass) throws StardogException;

	/**
	 * Redeclared with no checked exception, so code holding an AdminClient can call close without
	 * a catch.
	 */
	@Override
	public abstract void close();

	/**
	 * Database names come back as a collection of strings, and no order is declared.
	 */
	public abstract Collection<String> list(ConnectionContext ctx) throws StardogException;

	/**
	 * The source database name comes before the target name, so swapping them reverses the
	 * direction of the copy.
	 */
	public abstract String copy(ConnectionContext ctx, String from, String to) throws StardogException;

	public abstract String migrate(ConnectionContext ctx, String db) throws StardogException;

	public abstract String drop(ConnectionContext ctx, String db)
			throws StardogException;

	/**
	 * Besides the name, creation takes Metadata and a map in which each File key is paired with an
	 * openrdf Resource value.
	 */
	public abstract String create(ConnectionContext ctx, String db, Metadata metadata, Map<File, Resource> files)
			throws StardogException;

	public abstract String optimize(ConnectionContext ctx, String db)
			throws StardogException;

	public abstract String online(ConnectionContext ctx, String db, int strategyType)
			throws StardogException;

	/**
	 * Takes the same int strategyType as online plus an int timeout; the interface fixes no unit
	 * or range for either value.
	 */
	public abstract String offline(ConnectionContext ctx, String db, int strategyType, int timeout)
			throws StardogException;

	/**
	 * Sets one option at a time, with the option and its value passed as plain strings.
	 */
	public abstract String set(ConnectionContext ctx, String db, String option,
			String value) throws StardogException;

	/**
	 * Takes several option names at once but returns a plain Collection<String>, so nothing in the
	 * signature ties each result to the option that produced it.
	 */
	public abstract Collection<String> get(ConnectionContext ctx, String db,
			Collection<String> options) throws StardogException;

	/**
	 * User, role and permission calls throw StardogSecurityException, while the database calls
	 * above throw StardogException.
	 */
	public abstract void addUser(ConnectionContext ctx, String user, boolean su)
			throws StardogSecurityException;

	public abstract void deleteUser(ConnectionContext ctx, String user)
			throws StardogSecurityException;

	public abstract Collection<String> getAllUsers(ConnectionContext ctx) throws StardogSecurityException;

	/**
	 * Unlike the other user calls, this one returns a ConnectionContext instead of void.
	 */
	public abstract ConnectionContext changePassword(ConnectionContext ctx, String user, char[] password)
			throws StardogSecurityException;

	public abstract Collection<String> getUserRoles(ConnectionContext ctx, String user) throws StardogSecurityException;

	/**
	 * Replaces roles with a whole collection rather than adding one at a time; getUserRoles
	 * returns the same Collection<String> type, so the two can be used as a read-then-write pair.
	 */
	public abstract void setUserRoles(ConnectionContext ctx, String user, Collection<String> roles) throws StardogSecurityException;

	public abstract boolean isSuperUser(ConnectionContext ctx, String user) throws StardogSecurityException;

	public abstract boolean isUserEnabled(ConnectionContext ctx, String user)
			throws StardogSecurityException;

	/**
	 * Writes the flag that isUserEnabled reads.
	 */
	public abstract void setUserEnabled(ConnectionContext ctx, String user,
			boolean enabled) throws StardogSecurityException;

	public abstract void addRole(ConnectionContext ctx, String role) throws StardogSecurityException;

	/**
	 * Superseded by the overload that also takes dropExclusives.
	 */
	@Deprecated
	public abstract void deleteRole(ConnectionContext ctx, String role)
			throws StardogSecurityException;

	/**
	 * The extra boolean dropExclusives is the only difference from the deprecated two-argument
	 * overload.
	 */
	public abstract void deleteRole(ConnectionContext ctx, String role, boolean dropExclusives)
			throws StardogSecurityException;

	public abstract Collection<String> getAllRoles(ConnectionContext ctx) throws StardogSecurityException;

	public abstract Collection<String> getUsersWithRole(ConnectionContext ctx,
			String role) throws StardogSecurityException;

	/**
	 * A permission is named by three values: an ActionType, a ResourceType and a resource string;
	 * the user variants below take the same three.
	 */
	public abstract void addRolePerm(ConnectionContext ctx, String role, ActionType action,
			ResourceType rtype, String resource) throws StardogSecurityException;

	public abstract void deleteRolePerm(
			ConnectionContext ctx,
			String role,
			ActionType action,
			ResourceType rtype,
			String resource) throws StardogSecurityException;

	public abstract void addUserPerm(ConnectionContext ctx, String user, ActionType action,
			ResourceType rtype, String resource) throws StardogSecurityException;

	public abstract void deleteUserPerm(ConnectionContext ctx, String user,
			ActionType action, ResourceType rtype, String resource) throws StardogSecurityException;

	/**
	 * Permissions come back as strings rather than as the ActionType and ResourceType values used
	 * to add them.
	 */
	public abstract Collection<String> getUserPerms(ConnectionContext ctx, String user) throws StardogSecurityException;

	public abstract Collection<String> getEffectiveUserPerms(ConnectionContext ctx, String user) throws StardogSecurityException;

	public abstract Collection<String> getRolePerms(ConnectionContext ctx, String role) throws StardogSecurityException;

	/**
	 * Unlike close, shutdown takes a context, and it throws the security exception rather than
	 * StardogException.
	 */
	public void shutdown(final ConnectionContext theContext) throws StardogSecurityException;
}
