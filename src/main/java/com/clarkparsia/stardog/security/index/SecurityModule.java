/*
 * Wires the index-backed security subsystem into Guice: Shiro's Realm is served by IndexRealm as a
 * singleton, license limits back SecurityLimit, and the four security manager interfaces all
 * resolve to IndexBackedSecurityManager.
 */
package com.clarkparsia.stardog.security.index;

import com.clarkparsia.stardog.StardogModule;
import com.clarkparsia.stardog.security.PermissionManager;
import com.clarkparsia.stardog.security.ResourceManager;
import com.clarkparsia.stardog.security.RoleManager;
import com.clarkparsia.stardog.security.UserManager;
import com.google.inject.AbstractModule;
import com.google.inject.Singleton;

import org.apache.shiro.realm.Realm;

/**
 * 
 * <p>
 * Guice module to configure the security subsystem that stores security information in an Index
 * </p>
 * 
 */
public final class SecurityModule extends AbstractModule implements StardogModule {

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void configure() {
		bind(Realm.class).to(IndexRealm.class).in(Singleton.class);

		// SecurityLicenseLimit carries @Singleton, so the license is read once however often
		// SecurityLimit is injected.
		bind(SecurityLimit.class).to(SecurityLicenseLimit.class);

		bind(ResourceManager.class).to(IndexBackedSecurityManager.class);
		bind(RoleManager.class).to(IndexBackedSecurityManager.class);
		bind(UserManager.class).to(IndexBackedSecurityManager.class);
		bind(PermissionManager.class).to(IndexBackedSecurityManager.class);
	}
}
