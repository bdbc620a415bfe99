package com.clarkparsia.stardog.index;

import com.clarkparsia.stardog.StardogLicense;
import com.clarkparsia.stardog.metadata.InfoProperty;
import com.google.inject.Inject;
import com.google.inject.Singleton;

/**
 * An implementation of {@link IndexLimit} which takes the database size limit from the {@link StardogLicense}.
 */
@Singleton
final class IndexLicenseLimit implements IndexLimit {

	private static InfoProperty<Long> SIZE_LIMIT_PROPERTY = StardogLicense.property("database.size.limit", Long.class);

	private final long sizeLimit;

	@Inject
	IndexLicenseLimit(final StardogLicense theLicense) {
		// Read once at construction. A license without the value fails here, through getData.
		sizeLimit = theLicense.getData(SIZE_LIMIT_PROPERTY);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public long getSizeLimit() {
		return sizeLimit;
	}
}
