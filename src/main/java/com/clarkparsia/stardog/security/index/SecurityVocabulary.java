/*
 * Holds the URIs that the security index uses for types, properties and permission kinds, all
 * built from one namespace through term. A single shared instance is handed out by getInstance.
 */
package com.clarkparsia.stardog.security.index;

import com.clarkparsia.openrdf.vocabulary.Vocabulary;

import org.openrdf.model.URI;

/**
 * <p>
 * Vocabulary for the security metadata.
 * </p>
 */
class SecurityVocabulary extends Vocabulary {
	/**
	 * Created on the first call to getInstance and reused after that.
	 */
	private static SecurityVocabulary INSTANCE;

	final URI securityManager = term("SecurityManager");
	final URI version = term("version");

	final URI createPermission = term("CreatePermission");
	final URI deletePermission = term("DeletePermission");
	final URI readPermission = term("ReadPermission");
	final URI writePermission = term("WritePermission");
	final URI grantPermission = term("GrantPermission");
	final URI listPermission = term("ListPermission");
	final URI allResource = term("AllResource");
	final URI user = term("User");
	final URI role = term("Role");
	final URI database = term("Database");
	final URI databaseMetadata = term("DatabaseMetadata");
	final URI namedGraph = term("NamedGraph");
	final URI permission = term("Permission");

	final URI hasRole = term("hasRole");
	final URI hasPermission = term("hasPermission");
	final URI resource = term("resource");

	final URI superuser = term("superuser");
	final URI name = term("name");
	final URI enabled = term("enabled");
	final URI passwordChangeAllowed = term("passwordChangeAllowed");
	final URI hash = term("hash");

	final URI permissionPrefix = term("Permission-");

	/**
	 * The queries in SecurityIndexQueries read names through name, not through these per-kind
	 * terms.
	 */
	@Deprecated
	final URI roleName = term("rolename");
	@Deprecated
	final URI userName = term("username");
	@Deprecated
	final URI dbName = term("dbName");

	private SecurityVocabulary() {
		super("tag:security.example:2011-10-11:stardog:security:");
	}

	/**
	 * Builds the instance on the first call. Every later call returns that same object, so URI
	 * comparisons across classes refer to the same fields.
	 */
	public static SecurityVocabulary getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new SecurityVocabulary();
		}

		return INSTANCE;
	}
}
