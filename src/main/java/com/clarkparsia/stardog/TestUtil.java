package com.clarkparsia.stardog;

import com.clarkparsia.stardog.http.server.HttpServerFactory;
import com.clarkparsia.stardog.index.IndexBulkLoader;
import com.clarkparsia.stardog.index.IndexBulkLoaderFactory;
import com.clarkparsia.stardog.index.IndexException;
import com.clarkparsia.stardog.index.IndexLimit;
import com.clarkparsia.stardog.index.IndexOptions;
import com.clarkparsia.stardog.index.io.IndexIO;
import com.clarkparsia.stardog.index.statistics.SelectivityStatistics;
import com.clarkparsia.stardog.metadata.Metadata;
import com.clarkparsia.stardog.plan.PlanGenerator;
import com.clarkparsia.stardog.plan.eval.ExecutablePlanFactory;
import com.clarkparsia.stardog.plan.eval.Translator;
import com.clarkparsia.stardog.server.Server;
import com.clarkparsia.stardog.spi.annotations.Disk;
import com.google.inject.Injector;
import com.google.inject.Key;

/**
 * <p>
 * Gives the standalone tools the parts of the program they work with: each comes from the program's
 * injector, as the kernel gets them, so the tools run behind the same licence check.
 * </p>
 */
public final class TestUtil {
	private TestUtil() {
	}

	/**
	 * Returns a factory of in-memory and disk index bulk loaders whose indexes are limited in size as
	 * the licence says, as the kernel's are.
	 */
	public static IndexBulkLoaderFactory getLoaderFactory() {
		final IndexBulkLoaderFactory aFactory = Stardog.getInjected(IndexBulkLoaderFactory.class);
		final IndexLimit aLimit = Stardog.getInjected(IndexLimit.class);

		return new IndexBulkLoaderFactory() {
			@Override
			public IndexBulkLoader createMemIndexBulkLoader(final Metadata theOptions) throws IndexException {
				return aFactory.createMemIndexBulkLoader(theOptions.set(IndexLimit.KEY, aLimit));
			}

			@Override
			public IndexBulkLoader createDiskIndexBulkLoader(final Metadata theOptions) throws IndexException {
				return aFactory.createDiskIndexBulkLoader(theOptions.set(IndexLimit.KEY, aLimit));
			}
		};
	}

	/**
	 * Returns a new in-memory index bulk loader with the default memory options.
	 */
	public static IndexBulkLoader createMemLoader() throws IndexException {
		return getLoaderFactory().createMemIndexBulkLoader(IndexOptions.memory());
	}

	/**
	 * Returns the reader and writer of indexes on disk.
	 */
	public static IndexIO getIndexIO() {
		return Stardog.getInjected(IndexIO.class);
	}

	/**
	 * Returns the generator that turns a parsed query into a plan.
	 */
	public static PlanGenerator getPlanGenerator() {
		return Stardog.getInjected(PlanGenerator.class);
	}

	/**
	 * Returns the factory that makes a plan executable against an index reader.
	 */
	public static ExecutablePlanFactory getExecPlanFactory() {
		return Stardog.getInjected(ExecutablePlanFactory.class);
	}

	/**
	 * Returns the translator of plans into operator trees.
	 */
	public static Translator getTranslator() {
		return Stardog.getInjected(Translator.class);
	}

	/**
	 * Returns the factory of the selectivity statistics kept on disk.
	 */
	public static SelectivityStatistics.Factory createDiskSelectivityStatsFactory() {
		return Stardog.getInjected(Injector.class).getInstance(Key.get(SelectivityStatistics.Factory.class, Disk.class));
	}

	/**
	 * Creates and starts an HTTP server on the given port, without the documentation files.
	 *
	 * @return the running server
	 */
	public static Server startHttpServer(final int thePort) throws StardogException {
		final Server aServer = Stardog.getInjected(HttpServerFactory.class).createServer(thePort, false, false);
		aServer.start();
		return aServer;
	}
}
