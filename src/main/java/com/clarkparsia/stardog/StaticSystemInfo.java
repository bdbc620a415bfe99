/*
 * A CachingSystemInfo whose persistence hooks do nothing: loading yields no entries and saving
 * discards them. The constructor passes only the loader factory, IO and resource manager to the
 * parent and ignores the varargs infos.
 */
package com.clarkparsia.stardog;

import com.clarkparsia.stardog.index.IndexBulkLoaderFactory;
import com.clarkparsia.stardog.index.io.IndexIO;
import com.clarkparsia.stardog.security.ResourceManager;
import com.google.common.annotations.VisibleForTesting;
import com.google.inject.Inject;

import java.util.Collections;

/**
 * <p>A simple implementation of SystemInfo that loads no IndexInfo objects and saves nothing.</p>
 */
@VisibleForTesting
final class StaticSystemInfo extends CachingSystemInfo {

    @Inject
    public StaticSystemInfo(IndexBulkLoaderFactory theLoaderFactory, IndexIO theIO, ResourceManager theResources, IndexInfo ... theInfos) {
        super(theLoaderFactory, theIO, theResources);
    }

	@Override
	protected Iterable<IndexInfo> loadInfos() throws StardogException {
		// An empty result means the parent starts with no database entries.
		return Collections.emptyList();
	}

	/**
	 * Nothing is written, so changes last only as long as this object.
	 */
	@Override
	protected void saveInfos(Iterable<IndexInfo> theInfos) throws StardogException {
	}
}
