/*
 * A Guice module that installs the shared reasoning bindings and binds ReasonerFactory to a
 * singleton factory that builds BlackoutReasoner instances. The factory receives its dependencies
 * once by constructor injection. Each create call resolves a database directory under the
 * configured home and gets a ReasoningLimit from its provider.
 */
package com.selrobex.stardog.reasoning.blackout;

import com.codahale.metrics.MetricRegistry;
import com.selrobex.mvcc.api.oracle.TransactionOracle;
import com.selrobex.stardog.AbstractStardogModule;
import com.selrobex.stardog.StardogModule;
import com.selrobex.stardog.db.DatabaseOptions;
import com.selrobex.stardog.index.IndexLimit;
import com.selrobex.stardog.index.disk.rocks.RocksIndexReader;
import com.selrobex.stardog.metadata.Metadata;
import com.selrobex.stardog.reasoning.Reasoner;
import com.selrobex.stardog.reasoning.ReasonerFactory;
import com.selrobex.stardog.reasoning.ReasoningLimit;
import com.selrobex.stardog.reasoning.ReasoningModule;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.stardog.starrocks.NativeStorageKernel;

import java.io.File;
import java.util.function.Supplier;

/**
 * <p>
 *   Provides the blackout reasoner to Stardog
 * </p>
 *
 */
public final class BlackoutModule extends AbstractStardogModule
							   implements StardogModule {

	@Override
	protected void configure() {
		// Installing ReasoningModule here makes its bindings available alongside the factory
		// binding.
		install(new ReasoningModule());

		// With singleton scope, one factory instance and its injected dependencies serve every
		// reasoner that is created.
		bind(ReasonerFactory.class).to(ReasonerFactoryImpl.class).in(Singleton.class);
	}

	private static final class ReasonerFactoryImpl implements ReasonerFactory {

		private final File mHome;

		/**
		 * This is held as a Provider, so each create call obtains a ReasoningLimit at that moment
		 * rather than once at injection.
		 */
		private final Provider<ReasoningLimit> mReasoningLimit;

		private final MetricRegistry mMetricRegistry;

		/**
		 * The Provider itself is passed on to each reasoner instead of being resolved here.
		 */
		private final Provider<TransactionOracle> mTxnOracleProvider;

		private final RocksIndexReader mRocksIndexReader;

		private final NativeStorageKernel mNativeStorageKernel;

		private final IndexLimit mIndexLimit;

		@Inject
		public ReasonerFactoryImpl(final Provider<ReasoningLimit> theReasoningLimit,
									@Named("stardog.home") final File theSystemDir,
									final NativeStorageKernel theNativeStorageKernel,
									final MetricRegistry theMetricRegistry,
									final Provider<TransactionOracle> theTxnOracleProvider,
									final RocksIndexReader theRocksIndexReader,
									final IndexLimit theIndexLimit) {
			mHome = theSystemDir;
			mReasoningLimit = theReasoningLimit;
			mMetricRegistry = theMetricRegistry;
			mTxnOracleProvider = theTxnOracleProvider;
			mNativeStorageKernel = theNativeStorageKernel;
			mRocksIndexReader = theRocksIndexReader;
			mIndexLimit = theIndexLimit;
		}

		@Override
		public Reasoner create(final Supplier<Metadata> theOptions) {
			// The directory is the home joined with the database name from the metadata, so home
			// "home" and name "db1" give "home/db1". With no home the reasoner gets a null
			// directory, and the metadata is not read here.
			final File aDir = mHome == null ? null : new File(mHome, theOptions.get().get(DatabaseOptions.NAME));

			return new BlackoutReasoner(aDir,
											theOptions,
											mReasoningLimit.get(),
											mMetricRegistry,
											mNativeStorageKernel,
											mTxnOracleProvider,
											mRocksIndexReader,
											mIndexLimit);
		}
	}
}
