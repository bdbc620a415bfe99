package com.clarkparsia.stardog.security.index;

/**
 * 
 * <p>
 * Marker for migration of the security index from one version of the schema to the next
 * </p>
 *
 * 
 */
interface SecurityIndexMigrator {
}
