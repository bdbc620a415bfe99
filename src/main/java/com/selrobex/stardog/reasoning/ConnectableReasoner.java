/*
 * Adapts a lazily built reasoner to the connectable lifecycle: initialize must come before
 * openConnection and optimize, and close blocks both afterwards. Each connection is wrapped in a
 * ConnectableReasonerConnectionImpl. When the context's "reasoning" flag is true, the connection
 * reaches the shared reasoner and creates it on first use; otherwise it gets a no-op connection
 * that does no inference. Both optimize and a no-op commit call markDirty on an existing reasoner,
 * so writes made without reasoning still reach it.
 */
package com.selrobex.stardog.reasoning;

import com.selrobex.stardog.StardogException;
import com.selrobex.stardog.db.Connectable;
import com.selrobex.stardog.db.ConnectionContext;
import com.selrobex.stardog.db.Optimizable;
import com.selrobex.stardog.index.IndexConnection;
import com.selrobex.stardog.metadata.Metadata;
import com.selrobex.stardog.plan.optimizer.OptimizationPipeline;
import com.selrobex.stardog.reasoning.equality.EqualityIndexConnection;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.stardog.stark.IRI;
import com.stardog.stark.Statement;

import java.util.Collection;
import java.util.Set;
import java.util.function.Supplier;

import static com.google.common.base.Preconditions.checkState;

public final class ConnectableReasoner implements Connectable, Optimizable {
	
	private final ReasonerFactory	mReasonerFactory;

	private final Supplier<Metadata>	mOptions;
	
	/**
	 * Volatile so the unsynchronized first check in getReasoner sees a fully created reasoner; it
	 * stays null until a reasoning connection is opened.
	 */
	private volatile Reasoner	mReasoner;

	private boolean mClosed = false;
	
	private boolean mInitialized = false;

	public ConnectableReasoner(final ReasonerFactory theReasonerFactory, final Supplier<Metadata> theOptions) {
		mReasonerFactory = theReasonerFactory;
		mOptions = theOptions;
	}

	public void close() throws StardogException {
		if (!mClosed) {
			mClosed = true;
			// Null here when no reasoning connection was ever opened, since creation is lazy; a
			// second close does nothing because of the mClosed check.
			if (mReasoner != null) {
				mReasoner.close();
			}
		}
	}

	public void initialize() throws StardogException {
		checkState(!mClosed, "Cannot initialize a closed reasoner");
		mInitialized = true;
	}

	public void optimize(Metadata options) {
		checkState(mInitialized, "Reasoner must be initialized to optimize");
		checkState(!mClosed, "Reasoner must be open to optimize");
		// Dirty marking only happens when OPTIMIZE is set and a reasoner already exists; optimize
		// never creates one.
		if (mReasoner != null && options.is(ReasoningOptions.OPTIMIZE)) {
			mReasoner.markDirty();
		}
	}
	
	/**
	 * Lazily creates the reasoner on first use.
	 */
	private final Reasoner getReasoner() {
		// Double-checked locking: the second null check inside the lock stops two threads that
		// both saw null from each calling the factory.
		if (mReasoner == null) {
			synchronized(this) {
				if (mReasoner == null) {
					mReasoner = mReasonerFactory.create(mOptions);
				}
			}
		}
		return mReasoner;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ConnectableReasonerConnection openConnection(final ConnectionContext theConnectionContext) throws StardogException {
		checkState(mInitialized, "Reasoner must be initialized to open a connection");
		checkState(!mClosed, "Reasoner must be open to obtain a connection");
		final IndexConnection aConn = theConnectionContext.require(IndexConnection.class);

		// A context without the key counts as reasoning off.
		boolean theReasoningFlag = theConnectionContext.<Boolean>get("reasoning").orElse(false);

		final String aName = theConnectionContext.require("name", String.class);

		final ReasonerConnection rConn;
		if (theReasoningFlag) {
			try {
				rConn = getReasoner().openConnection(aConn);
			}
			catch (final ReasoningException e) {
				throw new StardogException("Could not open the connection to the reasoner", e);
			}
		}
		else {
			// Uses the field rather than getReasoner(), so a database never used with reasoning
			// hands a null reasoner to the no-op connection and no reasoner is built.
			rConn = new NoOpReasonerConnection(mReasoner);
		}
		return new ConnectableReasonerConnectionImpl(aName, rConn);
	}
	
	/**
	 * Used when reasoning is off: it reports consistent, has no schema or rewriters and a null
	 * explainer, and ConnectableReasonerConnectionImpl reports reasoning as false for this type.
	 */
	static final class NoOpReasonerConnection implements ReasonerConnection {
		private final Reasoner mReasoner;

		private NoOpReasonerConnection(Reasoner theReasoner) {
			mReasoner = theReasoner;
		}

		@Override
		public boolean isConsistent(Collection<IRI> activeGraphs) {
			return true;
		}

		@Override
		public void performReasoning() throws ReasoningException {

		}

		@Override
		public void applyRewriters(OptimizationPipeline.OptimizationPipelineBuilder theOptimizationPipeline) {

		}

		@Override
		public Set<String> getRewriterNames() {
			return ImmutableSet.of();
		}

		@Override
		public void close() {
			
		}

		@Override
		public ReasonerExplainer getExplainer() {
			return null;
		}

		@Override
		public Iterable<Statement> getSchema() {
			return ImmutableList.of();
		}

		@Override
		public EqualityIndexConnection openEqualityIndexConnection() {
			// There is no equality index without reasoning, so every call throws.
			throw new UnsupportedOperationException();
		}

		@Override
		public void prepare() throws ReasoningException {

		}

		@Override
		public void begin() throws ReasoningException {
		}
		
		@Override
		public void commit() throws ReasoningException { 
			// Data committed through a non-reasoning connection still calls markDirty on the
			// shared reasoner; if none was created, nothing happens.
			if (mReasoner != null) {
				mReasoner.markDirty();
			}
		}

		@Override
		public void rollback() throws ReasoningException {
		}
	}
}
