/*
 * Supplies ICV limits read once from the license when the object is built: how many constraints
 * may exist and whether external constraints are allowed. Both values are cached in final fields,
 * so the getters never consult the license again.
 */
package com.clarkparsia.stardog.icv;

import com.clarkparsia.stardog.StardogLicense;
import com.clarkparsia.stardog.metadata.InfoProperty;
import com.google.inject.Inject;
import com.google.inject.Singleton;

/**
 * An implementation of {@link ICVLimit} which extracts the limits from
 * a {@link StardogLicense}.
 */
@Singleton
final class ICVLicenseLimit implements ICVLimit {

	/**
	 * License property keys under which the ICV limits are stored.
	 */
	private static InfoProperty<Integer> SIZE_LIMIT_PROPERTY = StardogLicense.property("icv.size.limit", Integer.class);

	private static InfoProperty<Boolean> EXTERNAL_PROPERTY = StardogLicense.property("icv.constraints.external", Boolean.class);

	private final int sizeLimit;

	private final boolean allowExternal;

	@Inject
	ICVLicenseLimit(final StardogLicense license) {
		sizeLimit = license.getData(SIZE_LIMIT_PROPERTY);
		allowExternal = license.getData(EXTERNAL_PROPERTY);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getConstraintSizeLimit() {
		return sizeLimit;
	}

	@Override
	public boolean getAllowExternalConstraints() {
		return allowExternal;
	}
}
