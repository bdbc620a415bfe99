/*
 * Lists the kinds of kernel events and sorts them into security, admin and connection sets, each
 * with its own membership test. One type, Authentication, belongs to none of the sets.
 */
package com.clarkparsia.stardog;

import java.util.EnumSet;

public enum KernelEventType {
    /**
     * Database events
     */
    CreateDatabase,
    DropDatabase,
    Online,
    Offline,
    Shutdown,
    Copy,
    Migrate,
    Optimize,
    GetOption,
    SetOption,

    /**
     * Connection events
     */
    ConnectionOpen,
    ConnectionClose,
    /**
     * Authentication is in none of the three sets, so every is*Event test returns false for it.
     */
    Authentication,
    TxBegin,
    TxCommit,
    TxRollback,
    DataAdd,
    DataRemove,
    DataRemoveContext,
    DataRemoveAll,
    Query,

    /**
     * Security events
     */

    //users
    AddUser,
    DeleteUser,
    ChangePassword,
    ChangeUserEnabled,
    ListUsers,
    GetSuperStatus,
    GetEnabledStatus,
    SetEnabledStatus,
    GetUserRoles,
    SetUserRoles,

    //roles
    AddRole,
    DeleteRole,
    ListRoles,
    GetUsersWithRole,

    //permissions
    UserPermissionGrant,
    UserPermissionRevoke,
    RolePermissionGrant,
    RolePermissionRevoke,
    GetUserPermissions,
    GetRolePermissions,
    GetEffectiveUserPermissions;

    /**
     * Package-private, unlike the two sets below. Its membership is fixed when the class
     * initializes.
     */
    static final EnumSet<KernelEventType> SECURITY_EVENTS = EnumSet.of(
        AddUser, DeleteUser, ChangePassword, ChangeUserEnabled, ListUsers, GetSuperStatus, GetEnabledStatus, SetEnabledStatus, GetUserRoles,
        SetUserRoles, AddRole, DeleteRole, ListRoles, GetUsersWithRole, UserPermissionGrant, UserPermissionRevoke,
        RolePermissionGrant, RolePermissionRevoke, GetUserPermissions, GetRolePermissions, GetEffectiveUserPermissions
    );

    public static EnumSet<KernelEventType> ADMIN_EVENTS = EnumSet.of(
            CreateDatabase, DropDatabase, Online, Offline, Shutdown, Copy, Migrate, Optimize, GetOption, SetOption
    );

    public static EnumSet<KernelEventType> CONNECTION_EVENTS = EnumSet.of(
            ConnectionOpen, ConnectionClose, TxBegin, TxCommit, TxRollback, DataAdd, DataRemove, DataRemoveAll, DataRemoveContext, Query
    );

    /**
     * Each test is an EnumSet lookup, and a null type returns false.
     */
    public static boolean isSecurityEvent(KernelEventType type) {
        return SECURITY_EVENTS.contains(type);
    }

    public static boolean isAdminEvent(KernelEventType type) {
        return ADMIN_EVENTS.contains(type);
    }

    public static boolean isConnectionEvent(KernelEventType type) {
        return CONNECTION_EVENTS.contains(type);
    }
}
