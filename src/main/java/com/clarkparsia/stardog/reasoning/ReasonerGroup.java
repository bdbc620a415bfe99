package com.clarkparsia.stardog.reasoning;

import com.clarkparsia.stardog.index.IndexConnection;
import com.clarkparsia.stardog.metadata.Metadata;
import com.clarkparsia.stardog.spi.annotations.Nullable;
import com.clarkparsia.stardog.util.ExecutionGroup;
import com.google.common.base.Supplier;
import com.google.common.collect.Maps;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.assistedinject.Assisted;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

/**
 * <p>
 *     Group class to keep track of a number of reasoners.
 * </p>
 */
public final class ReasonerGroup {

	/**
	 * Filled once by initializeReasoners. Only types whose factory was bound get an entry.
	 */
	private final Map<ReasoningType, Reasoner> reasoners = Maps.newHashMap();

	/**
	 * Each factory is optional. An unbound one leaves its type absent, so getReasoner returns null
	 * for it.
	 */
	@Inject(optional = true) @QL @Nullable private ReasonerFactory mQLReasonerFactory;
	@Inject(optional = true) @RL @Nullable private ReasonerFactory mRLReasonerFactory;
	@Inject(optional = true) @EL @Nullable private ReasonerFactory mELReasonerFactory;
	@Inject(optional = true) @RDFS @Nullable private ReasonerFactory mRDFSReasonerFactory;
	@Inject(optional = true) @DL @Nullable private ReasonerFactory mDLReasonerFactory;

	private boolean initialized = false;

	private final Supplier<Metadata> metadataSupplier;

	@Inject
	private ReasonerGroup(@Assisted final Supplier<Metadata> theMetadata, final Provider<ReasoningLimit> theLicense) {
		// Every reasoner in the group shares this supplier, so all of them see metadata carrying
		// the limit under ReasoningLimit.KEY.
		metadataSupplier = new MetadataCache(theMetadata, theLicense);
	}

	/**
	 * Initialize, lazily, all defined {@link Reasoner}s.
	 *
	 * @return the initialized reasoners
	 */
	private Map<ReasoningType, Reasoner> initializeReasoners() {
		// The lock makes concurrent first calls create each reasoner only once.
		synchronized(this) {
			if (!initialized) {
				if (mQLReasonerFactory != null) {
					reasoners.put(ReasoningType.QL, mQLReasonerFactory.create(metadataSupplier));
				}

				if (mELReasonerFactory != null) {
					reasoners.put(ReasoningType.EL, mELReasonerFactory.create(metadataSupplier));
				}

				if (mRLReasonerFactory != null) {
					reasoners.put(ReasoningType.RL, mRLReasonerFactory.create(metadataSupplier));
				}

				if (mRDFSReasonerFactory != null) {
					reasoners.put(ReasoningType.RDFS, mRDFSReasonerFactory.create(metadataSupplier));
				}

				if (mDLReasonerFactory != null) {
					reasoners.put(ReasoningType.DL, mDLReasonerFactory.create(metadataSupplier));
				}
			}

			// Set even when no factory is bound, so an empty group is not rescanned on later
			// calls.
			initialized = true;
		}

		return reasoners;
	}

	/**
	 * Return the requested reasoner, or null if it was not initialized.
	 *
	 * @param theRType the type of reasoner to return
	 * @return the reasoner or null if it was not initialized
	 */
	public final Reasoner getReasoner(final ReasoningType theRType) {
		return initializeReasoners().get(theRType);
	}

	/**
	 * Close this group.
	 */
	public final void close() {
		// If no reasoner was created yet, this creates them first and then closes them.
		for (Reasoner aReasoner : initializeReasoners().values()) {
			aReasoner.close();
		}
	}

	/**
	 * Mark all reasoners owned by this group as dirty.
	 */
	public final void markDirty() {
		for (Reasoner aReasoner : initializeReasoners().values()) {
			aReasoner.markDirty();
		}
	}

	/**
	 * Perform a reasoning execution over the reasoners owned by this group.
	 *
	 * @param theConn the connection to use for execution
	 * @throws ExecutionException when execution of reasoning fails
	 * @throws InterruptedException when execution of reasoning fails
	 */
	public final void performReasoning(final IndexConnection theConn) throws ExecutionException, InterruptedException {
		// One task per reasoner, run concurrently. executeAndWait blocks until every task has
		// finished.
		ExecutionGroup aGroup = ExecutionGroup.concurrent();

		for (Reasoner aReasoner : initializeReasoners().values()) {
			aGroup.add(new ReasonerTask(aReasoner, theConn));
		}

		aGroup.executeAndWait();
	}

	/**
	 * {@link Callable} that will perform reasoning with a single reasoner for the given connection.
	 */
	private final class ReasonerTask implements Callable<Void> {
		private final Reasoner reasoner;
		private final IndexConnection connection;

		private ReasonerTask(final Reasoner theReasoner, final IndexConnection theConn) {
			reasoner = theReasoner;
			connection = theConn;
		}

		@Override
		public Void call() throws Exception {
			// Each task opens its own reasoner connection over the shared index connection, rolls it
			// back if reasoning or commit fails, and closes it.
			ReasonerConnection aConn = reasoner.openConnection(connection);
			try {
				aConn.begin();
				try {
					aConn.performReasoning();
					aConn.commit();
				}
				catch (ReasoningException e) {
					aConn.rollback();
					throw e;
				}
			}
			finally {
				aConn.close();
			}

			return null;
		}
	}

	/**
	 * Supplier that caches a copy of the delegate's metadata with the reasoning limit set,
	 * rebuilding it whenever the delegate returns a different instance.
	 */
	private static class MetadataCache implements Supplier<Metadata> {
		private final Supplier<Metadata> delegate;
		private final Provider<ReasoningLimit> limitProvider;
		private Metadata lastDelegateValue;
		private Metadata cachedMetadata;

		public MetadataCache(final Supplier<Metadata> theDelegate, final Provider<ReasoningLimit> theLimitProvider) {
			this.delegate = theDelegate;
			this.limitProvider = theLimitProvider;
		}



		@Override
		public synchronized Metadata get() {
			Metadata aDelegateMetadata = delegate.get();

			// This is an identity comparison. A new instance from the delegate triggers a rebuild
			// even if its content is equal.
			if (aDelegateMetadata != lastDelegateValue) {
				lastDelegateValue = null;
				cachedMetadata = null;
			}

			if (cachedMetadata == null) {
				synchronized (this) {
					lastDelegateValue = aDelegateMetadata;
					// The limit provider is consulted again on every rebuild, and the result is
					// made immutable before it is shared.
					cachedMetadata = lastDelegateValue.copy().set(ReasoningLimit.KEY, limitProvider.get())
								                             .immutable();
				}
			}

			return cachedMetadata;
		}
	}
}
