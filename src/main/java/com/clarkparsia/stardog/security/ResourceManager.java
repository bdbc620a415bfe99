package com.clarkparsia.stardog.security;

/**
 * Interface providing callbacks for resource operations, e.g. on databases, so that the
 * security data can be kept up to date when a resource is created or deleted.
 *
 */
public interface ResourceManager {
	/**
	 * This method must be called after a resource is created, e.g. database.
	 * @param resourceType the type of the resource, e.g. database
	 * @param name the name of the resource, e.g. the database name
	 * @param user the user who created the resource and is granted permissions on it, or null
	 * @throws StardogSecurityException
	 */
	void resourceCreated(ResourceType resourceType, String name, String user) throws StardogSecurityException;

	/**
	 * This method must be called before a resource is deleted, e.g. database.
	 * @param resourceType the type of the resource, e.g. database
	 * @param name the name of the resource, e.g. the database name
	 * @throws StardogSecurityException
	 */
	void resourceToBeDeleted(ResourceType resourceType, String name) throws StardogSecurityException;
}
