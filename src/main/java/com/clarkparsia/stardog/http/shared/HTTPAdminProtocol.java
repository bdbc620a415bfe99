/*
 * Names the category, collection and operation strings of the administration HTTP protocol as
 * constants; the private constructor keeps the class from being instantiated.
 */
package com.clarkparsia.stardog.http.shared;

/**
 * Protocol constants for the administration HTTP protocol
 *
 */
public final class HTTPAdminProtocol {
	
	// top-level categories
	
	public static final String ADMIN = "admin";
	
	// collection types
	
	public static final String COLLECTION_DBS = "databases";
	public static final String COLLECTION_USERS = "users";
	public static final String COLLECTION_ROLES = "roles";
	public static final String COLLECTION_PERM = "permissions";
	
	// operations
	
	public static final String OP_COPY = "copy";
	public static final String OP_DELETE = "delete";
	public static final String OP_MIGRATE = "migrate";
	public static final String OP_OPTIMIZE = "optimize";
	public static final String OP_ONLINE = "online";
	public static final String OP_OFFLINE = "offline";
	public static final String OP_OPTIONS = "options";
	/**
	 * The password-change operation is spelled pwd, not after its constant name.
	 */
	public static final String OP_CHANGEPWD = "pwd";
	public static final String OP_ENABLED = "enabled";
	public static final String OP_SUPERUSER = "superuser";
	
	/**
	 * Shutdown stands apart from the database and user operations above.
	 */
	public static final String OP_SHUTDOWN = "shutdown";
	
	/**
	 * The validity-check operation is spelled valid.
	 */
	public static final String OP_IS_VALID = "valid";
	
	private HTTPAdminProtocol() {
		
	}
}
