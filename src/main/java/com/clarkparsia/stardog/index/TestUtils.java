package com.clarkparsia.stardog.index;

import com.clarkparsia.stardog.TestUtil;
import com.clarkparsia.stardog.index.disk.store.DiskOptions;

import java.io.File;

/**
 * <p>
 * Index helpers for the standalone tools.
 * </p>
 */
public final class TestUtils {
	private TestUtils() {
	}

	/**
	 * Returns a new bulk loader of a disk index in the given directory, with the default disk options.
	 */
	public static IndexBulkLoader newDiskIndexLoader(final File theDir) throws IndexException {
		return TestUtil.getLoaderFactory().createDiskIndexBulkLoader(DiskOptions.diskDefault(theDir));
	}
}
