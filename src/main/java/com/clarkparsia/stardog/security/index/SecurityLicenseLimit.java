/*
 * Reads the security limits once from the runtime license at construction and serves them from
 * final fields, so this singleton keeps those values for its whole life. Each value is looked up
 * through a static InfoProperty keyed by a license property name.
 */
package com.clarkparsia.stardog.security.index;

import com.clarkparsia.stardog.StardogLicense;
import com.clarkparsia.stardog.metadata.InfoProperty;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

/**
 * <p>
 * Implementation of {@link SecurityLimit} that is backed by the limits on the current runtime license
 * </p>
 * 
 */
@Singleton
final class SecurityLicenseLimit implements SecurityLimit {

	private static InfoProperty<Boolean> usersEditableProperty = StardogLicense.property("security.users.editable", Boolean.class);

	private static InfoProperty<Boolean> rolesEditableProperty = StardogLicense.property("security.users.editable", Boolean.class);

	private static InfoProperty<Integer> usersLimitProperty = StardogLicense.property("security.users.limit", Integer.class);

	private static InfoProperty<Integer> rolesLimitProperty = StardogLicense.property("security.roles.limit", Integer.class);

	private final boolean usersEditable;

	private final boolean rolesEditable;

	private final int usersLimit;

	private final int rolesLimit;

	@Inject
	SecurityLicenseLimit(Provider<StardogLicense> license) {
		final StardogLicense data = license.get();

		// getData results are unboxed into primitive fields, so a null from the license for any of
		// these properties throws NullPointerException here.
		usersEditable = data.getData(usersEditableProperty);
		rolesEditable = data.getData(rolesEditableProperty);

		// Limits are stored as given; nothing in this class compares them with existing user or
		// role counts.
		usersLimit = data.getData(usersLimitProperty);
		rolesLimit = data.getData(rolesLimitProperty);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isUsersEditable() {
		return usersEditable;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getUsersLimit() {
		return usersLimit;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isRolesEditable() {
		return rolesEditable;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getRolesLimit() {
		return rolesLimit;
	}

}
