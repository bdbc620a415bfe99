/*
 * Replaces the statistics factory of an AbstractDiskIndexLoader with DummyStatistics.Factory; any
 * other kind of bulk loader is left unchanged.
 */
package com.clarkparsia.stardog.index.disk.store;

import com.clarkparsia.stardog.index.IndexBulkLoader;
import com.clarkparsia.stardog.plan.optimizer.DummyStatistics;

/**
 * Utility for disabling database statistics
 */
public class DisableStats {
	public static void disableStats(IndexBulkLoader theBulkLoader) throws Exception {
		if (theBulkLoader instanceof AbstractDiskIndexLoader) {
			((AbstractDiskIndexLoader)theBulkLoader).mStatsFactory = new DummyStatistics.Factory();
		}
	}
}
