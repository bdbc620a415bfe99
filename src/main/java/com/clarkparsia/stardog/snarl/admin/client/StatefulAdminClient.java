/*
 * Wraps an AdminClient together with one connection context, so callers can run database
 * administration, user, role and permission operations without passing the context on each call.
 * The constructor opens the context through AdminClient.connect with the given credentials and
 * stores it. Every other operation except close forwards its arguments plus that stored context to
 * the matching AdminClient method and returns its result unchanged. The stored context is shared
 * mutable state: changePassword swaps in the context the AdminClient hands back, and all later
 * calls use the new one. Two overloads, the file-collection create and the single-argument
 * deleteRole, fill in defaults and then delegate to their fuller overloads.
 */
package com.clarkparsia.stardog.snarl.admin.client;

import com.clarkparsia.stardog.StardogException;
import com.clarkparsia.stardog.metadata.Metadata;
import com.clarkparsia.stardog.security.ActionType;
import com.clarkparsia.stardog.security.OperationNotSupportedException;
import com.clarkparsia.stardog.security.PermissionManager;
import com.clarkparsia.stardog.security.ResourceExistsException;
import com.clarkparsia.stardog.security.ResourceInUseException;
import com.clarkparsia.stardog.security.ResourceNotFoundException;
import com.clarkparsia.stardog.security.ResourceType;
import com.clarkparsia.stardog.security.RoleManager;
import com.clarkparsia.stardog.security.StardogAuthorizationException;
import com.clarkparsia.stardog.security.StardogSecurityException;
import com.clarkparsia.stardog.security.UserManager;
import com.google.common.collect.Maps;

import java.io.File;
import java.util.Collection;
import java.util.Map;

import org.openrdf.model.Resource;

/**
 * The type parameter is whatever the AdminClient uses to represent an open session; this class
 * never inspects it, only stores it and passes it back.
 */
public final class StatefulAdminClient<ConnectionContext> implements PermissionManager, RoleManager, UserManager {

    /**
     * Final, so one instance stays tied to the same AdminClient for its whole life; close acts on
     * this object.
     */
    private final AdminClient<ConnectionContext> adminClient;

    /**
     * Not final because changePassword replaces it; every forwarding method reads it, so it must
     * hold the latest value returned by the AdminClient.
     */
    private ConnectionContext connection;

    /**
     * Connects at construction time, so a failed login surfaces here as a StardogException and no
     * instance is produced; the password array is passed through as given.
     */
    public StatefulAdminClient(final AdminClient<ConnectionContext> adminClient, final String username, final char[] password) throws StardogException {
        this.adminClient = adminClient;
        this.connection = this.adminClient.connect(username, password);
    }

    /**
     * Closes the underlying AdminClient rather than the stored context; the context is not passed
     * and the field is left as it was, so calls made afterwards depend entirely on how the
     * AdminClient behaves once closed.
     */
    public void close() throws StardogException {
        this.adminClient.close();
    }

    public String copy(final String source, final String target) throws StardogException {
        return this.adminClient.copy(this.connection, source, target);
    }

    public String migrate(final String target) throws StardogException {
        return this.adminClient.migrate(this.connection, target);
    }

    public String drop(final String name) throws StardogException {
        return this.adminClient.drop(this.connection, name);
    }

    /**
     * Turns a plain collection of files into the file-to-context map that the other overload
     * takes, pairing each file with a null Resource. Because the map is a HashMap keyed by File, a
     * file listed twice yields a single entry; an empty collection yields an empty map, which is
     * still passed on.
     */
    public String create(final String dbname, final Metadata metadata, final Collection<File> files) throws StardogException {
        final Map<File, Resource> fileContexts = Maps.newHashMap();
        for (final File file : files) {
            fileContexts.put(file, null);
        }
        // Delegates rather than calling AdminClient directly, so both create overloads reach the
        // AdminClient by one path.
        return create(dbname, metadata, fileContexts);
    }

    public String create(final String dbname, final Metadata metadata, final Map<File, Resource> fileContexts) throws StardogException {
        return this.adminClient.create(this.connection, dbname, metadata, fileContexts);
    }

    public String optimize(final String dbname) throws StardogException {
        return this.adminClient.optimize(this.connection, dbname);
    }

    /**
     * The strategyType here, and the timeout in offline, are handed over untouched; no range check
     * happens in this class, so any int value reaches the AdminClient.
     */
    public String online(final String dbname, final int strategyType) throws StardogException {
        return this.adminClient.online(this.connection, dbname, strategyType);
    }

    public String offline(final String dbname, final int strategyType, final int timeout) throws StardogException {
        return this.adminClient.offline(this.connection, dbname, strategyType, timeout);
    }

    public Collection<String> list() throws StardogException {
        return this.adminClient.list(this.connection);
    }

    public String set(final String dbname, final String key, final String val) throws StardogException {
        return this.adminClient.set(this.connection, dbname, key, val);
    }

    public Collection<String> get(final String dbname, final Collection<String> option) throws StardogException {
        return this.adminClient.get(this.connection, dbname, option);
    }

    @Override
    public void addUser(final String user, final boolean superUser) throws StardogSecurityException, ResourceExistsException, StardogAuthorizationException {
        this.adminClient.addUser(this.connection, user, superUser);
    }

    @Override
    public void deleteUser(final String user) throws StardogSecurityException, ResourceNotFoundException, OperationNotSupportedException, StardogAuthorizationException {
        this.adminClient.deleteUser(this.connection, user);
    }

    @Override
    public Collection<String> getAllUsers() throws StardogSecurityException, StardogAuthorizationException {
        return this.adminClient.getAllUsers(this.connection);
    }

    @Override
    public void changePassword(final String user, final char[] password) throws StardogSecurityException, ResourceNotFoundException, StardogAuthorizationException {
        // The AdminClient returns a context after changing the password, and it overwrites the
        // stored one; later calls such as getAllUsers then run with whatever context came back. If
        // the call throws, the assignment does not happen and the previous context remains in use.
        this.connection = this.adminClient.changePassword(this.connection, user, password);
    }

    @Override
    public Collection<String> getUserRoles(final String user) throws StardogSecurityException, ResourceNotFoundException, StardogAuthorizationException {
        return this.adminClient.getUserRoles(this.connection, user);
    }

    @Override
    public void setUserRoles(final String user, final Collection<String> roles) throws StardogSecurityException, ResourceNotFoundException, StardogAuthorizationException {
        this.adminClient.setUserRoles(this.connection, user, roles);
    }

    @Override
    public boolean isSuperUser(final String user) throws StardogSecurityException, ResourceNotFoundException, StardogAuthorizationException {
        return this.adminClient.isSuperUser(this.connection, user);
    }

    @Override
    public boolean isUserEnabled(final String user) throws StardogSecurityException, ResourceNotFoundException, StardogAuthorizationException {
        return this.adminClient.isUserEnabled(this.connection, user);
    }

    @Override
    public void setUserEnabled(final String user, final boolean enabled) throws StardogSecurityException, ResourceNotFoundException, OperationNotSupportedException, StardogAuthorizationException {
        this.adminClient.setUserEnabled(this.connection, user, enabled);
    }

    @Override
    public void addRole(final String roleName) throws StardogSecurityException, StardogAuthorizationException, ResourceExistsException {
        this.adminClient.addRole(this.connection, roleName);
    }

    @Override
    public void deleteRole(final String roleName) throws StardogSecurityException, ResourceNotFoundException, ResourceInUseException, StardogAuthorizationException {
        // Defaults force to false and goes through the two-argument overload, so both forms end in
        // the same AdminClient.deleteRole call; what force changes is decided there.
        deleteRole(roleName, false);
    }

    @Override
    public void deleteRole(final String roleName, final boolean force) throws StardogSecurityException, ResourceNotFoundException, ResourceInUseException, StardogAuthorizationException {
        this.adminClient.deleteRole(this.connection, roleName, force);
    }

    @Override
    public Collection<String> getAllRoles() throws StardogSecurityException, StardogAuthorizationException {
        return this.adminClient.getAllRoles(this.connection);
    }

    @Override
    public Collection<String> getUsersWithRole(final String roleName) throws StardogSecurityException, StardogAuthorizationException, ResourceNotFoundException {
        return this.adminClient.getUsersWithRole(this.connection, roleName);
    }

    @Override
    public void addRolePerm(final String roleName, final ActionType action, final ResourceType resourceType, final String pattern) throws StardogSecurityException, ResourceNotFoundException, ResourceExistsException, StardogAuthorizationException {
        this.adminClient.addRolePerm(this.connection, roleName, action, resourceType, pattern);
    }

    @Override
    public void deleteRolePerm(final String roleName, final ActionType action, final ResourceType resourceType, final String pattern) throws StardogSecurityException, ResourceNotFoundException, StardogAuthorizationException {
        this.adminClient.deleteRolePerm(this.connection, roleName, action, resourceType, pattern);
    }

    @Override
    public void addUserPerm(final String username, final ActionType action, final ResourceType resourceType, final String pattern) throws StardogSecurityException, ResourceNotFoundException, ResourceExistsException, StardogAuthorizationException {
        this.adminClient.addUserPerm(this.connection, username, action, resourceType, pattern);
    }

    @Override
    public void deleteUserPerm(final String username, final ActionType action, final ResourceType resourceType, final String pattern) throws StardogSecurityException, ResourceNotFoundException, StardogAuthorizationException {
        this.adminClient.deleteUserPerm(this.connection, username, action, resourceType, pattern);
    }

    @Override
    public Collection<String> getUserPerms(final String username) throws StardogSecurityException, ResourceNotFoundException, StardogAuthorizationException {
        return this.adminClient.getUserPerms(this.connection, username);
    }

    @Override
    public Collection<String> getEffectiveUserPerms(final String username) throws StardogSecurityException, ResourceNotFoundException, StardogAuthorizationException {
        return this.adminClient.getEffectiveUserPerms(this.connection, username);
    }

    @Override
    public Collection<String> getRolePerms(final String roleName) throws StardogSecurityException, ResourceNotFoundException, StardogAuthorizationException {
        return this.adminClient.getRolePerms(this.connection, roleName);
    }

    /**
     * Passes the stored context to AdminClient.shutdown; unlike close, it needs the context, and
     * it declares only StardogSecurityException.
     */
    public void shutdown() throws StardogSecurityException {
        this.adminClient.shutdown(this.connection);
    }

}
