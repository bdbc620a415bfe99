/*
 * Reads the search limits from the license once, when Guice builds the single shared instance, and
 * then serves those stored values.
 */
package com.clarkparsia.stardog.index.search.waldo;

import com.clarkparsia.stardog.StardogLicense;
import com.clarkparsia.stardog.metadata.InfoProperty;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

@Singleton
final class SearchLicenseLimit implements SearchLimit {
	private static InfoProperty<Long> indexLimitProperty = StardogLicense.property("search.index.limit", Long.class);
	private static InfoProperty<Integer> queryLimitProperty = StardogLicense.property("search.query.limit", Integer.class);

	private final long indexLimit;
	private final int queryLimit;

	@Inject
	SearchLicenseLimit(final Provider<StardogLicense> licenseProvider) {
		// Both values are copied into final fields here, so a license change made later is not
		// seen by this instance.
		StardogLicense license = licenseProvider.get();
		this.indexLimit = license.getData(indexLimitProperty);
		this.queryLimit = license.getData(queryLimitProperty);
	}

	@Override
	public long getIndexLimit() {
		return indexLimit;
	}

	@Override
	public int getQueryLimit() {
		return queryLimit;
	}
}
