package com.selrobex.stardog.reasoning;

import com.selrobex.common.base.Change;
import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.stardog.StardogException;
import com.selrobex.stardog.db.tx.IndexChange;
import com.selrobex.stardog.db.tx.TxFormats;
import com.selrobex.stardog.plan.optimizer.OptimizationPipeline;
import com.selrobex.stardog.server.UnknownTransactionException;
import com.selrobex.tx.api.BaseResourceTransaction;
import com.selrobex.tx.api.FatalException;
import com.selrobex.tx.api.HeuristicRollbackException;
import com.selrobex.tx.api.IllegalTransactionStateException;
import com.selrobex.tx.api.PrepareResult;
import com.selrobex.tx.api.ResourceTransactionException;
import com.selrobex.tx.api.Transaction;
import com.selrobex.tx.api.TransactionData;
import com.stardog.stark.IRI;
import com.stardog.stark.Statement;

import java.util.Collection;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.google.common.base.Preconditions.checkState;

/**
 * Wraps one ReasonerConnection under a name and joins it to transactions as a resource. Every call
 * but close and isOpen requires the connection to be open.
 */
public final class ConnectableReasonerConnectionImpl implements ConnectableReasonerConnection {

	/**
	 * Logger
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(ConnectableReasonerConnectionImpl.class);
	
	/**
	 * The reasoner connection we are wrapping.
	 */
	private final ReasonerConnection mReasonerConn;
	
	/**
	 * true if we have been closed
	 */
	private boolean mClosed = false;

	/**
	 * The name
	 */
	private final String mName;
	
	/**
	 * Set by each join and null before the first one; apply and performReasoning need a prior
	 * join.
	 */
	private ReasonerResourceTransaction mResTx;

	
	/**
	 * Create a new connectable reasoner connection implementation for the specified reasoner connection; the name will be associated with this connection instance.
	 * 
	 * @param theName the name to associate with this connection instance.
	 * @param theReasonerConn the reasoner connection to be wrapped as a connectable connection.
	 */
	public ConnectableReasonerConnectionImpl(final String theName, final ReasonerConnection theReasonerConn) {
		mReasonerConn = theReasonerConn;
		mName = theName;
	}

	
	/**
	 * The name of this connection.
	 */
	@Override
	public String toString() {
		return String.format("ReasonerConnection(%s)", mName);
	}
	
	/**
	 * Return the underlying {@link ReasonerConnection} instance for this connectable {@link ReasonerConnection} instance. 
	 * @return the reasoner connection wrapped by this connection.
	 */
	@Override
	public ReasonerConnection getReasonerConnection() {
		return mReasonerConn;
	}
	
	public void join(final Transaction theTx) throws IllegalTransactionStateException, FatalException, HeuristicRollbackException, ResourceTransactionException {
		checkState(isOpen(), "Cannot use a closed connection");
		try {
			// begin runs before the resource is created, so if it fails nothing joins the
			// transaction and mResTx keeps its earlier value.
			mReasonerConn.begin();
			mResTx = new ReasonerResourceTransaction(mReasonerConn);
			theTx.join(mResTx);
		}
		catch (final ReasoningException e) {
			throw new ResourceTransactionException("Failed to begin transaction", e);
		}
	}

	public void apply(final TransactionData<Change<IndexChange, StatementSource>, TxFormats.RDF> theData) throws StardogException {
		checkState(isOpen(), "Cannot use a closed connection");
		mResTx.performReasoning();
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> Optional<T> as(final Class<T> theType) {
		checkState(isOpen(), "Cannot use a closed connection");
		// A request for ReasonerConnection or one of its subtypes that the wrapped connection
		// implements returns the wrapped connection; other types are matched against this wrapper.
		return ReasonerConnection.class.isAssignableFrom(theType) && theType.isInstance(mReasonerConn)
				? Optional.of((T)mReasonerConn)
				: theType.isInstance(this)
						? Optional.of((T)this)
						: Optional.empty();
	}

	/**
	 * Whether or not this resource is open.
	 */
	public boolean isOpen() {
		return !mClosed;
	}
	
	
	/**
	 * Closing this instance will close the internal reasoner connection that it is wrapping.
	 */
	public void close() {
		// Repeated calls close the wrapped connection only once.
		if (!mClosed) {
			mClosed = true;
			mReasonerConn.close();			
		}
	}

	public Set<String> getQueryRewritings() {
		checkState(isOpen(), "Cannot use a closed connection");
		return mReasonerConn.getRewriterNames();
	}

	public void optimize(final OptimizationPipeline.OptimizationPipelineBuilder theOptimizationPipeline) {
		checkState(isOpen(), "Cannot use a closed connection");
		mReasonerConn.applyRewriters(theOptimizationPipeline);
	}

	public Options getConnectionProperties() {
		checkState(isOpen(), "Cannot use a closed connection");	
		// Reports reasoning as on unless the no-op connection is wrapped, meaning the connection
		// was opened with reasoning off.
		return Options.of(Option.create("reasoning"), !(mReasonerConn instanceof ConnectableReasoner.NoOpReasonerConnection));
	}

	@Override
	public ReasonerExplainer getExplainer() {
		checkState(isOpen(), "Cannot use a closed connection");
		return mReasonerConn.getExplainer();
	}

	@Override
	public boolean isConsistent(final Collection<IRI> activeGraphs) throws ReasoningException {
		checkState(isOpen(), "Cannot use a closed connection");
		return mReasonerConn.isConsistent(activeGraphs);
	}

	@Override
	public Iterable<Statement> getSchema() {
		checkState(isOpen(), "Cannot use a closed connection");
		return mReasonerConn.getSchema();
	}

	@Override
	public void performReasoning() throws StardogException {
		checkState(isOpen(), "Cannot use a closed connection");
		// Reasoning changes are only accepted inside a joined transaction.
		if (mResTx == null) {
			throw new StardogException(new UnknownTransactionException("Cannot make changes outside of a transaction, start transaction first"));
		}
		mResTx.performReasoning();
	}

	
	/**
	 * Adapts a reasoner connection to the transaction protocol: begin happens at join, then
	 * prepare, then commit or rollback.
	 */
	static final class ReasonerResourceTransaction extends BaseResourceTransaction {
		private ReasonerConnection mConnection;
		
		ReasonerResourceTransaction(final ReasonerConnection theConnection) {
			super(META_TRANSACTION);
			mConnection = theConnection;
		}
		
		public void performReasoning() throws StardogException {
			// Rejects reasoning once the transaction has committed or rolled back.
			checkState(!isDone());
			try {
				mConnection.performReasoning();
			}
			catch (final ReasoningException e) {
				throw new StardogException(e);
			}
		}

		protected void commit() throws ResourceTransactionException {
			try {
				mConnection.commit();
			}
			catch (final ReasoningException e) {
				throw new ResourceTransactionException("Failed to perform or commit changes to reasoner", e);
			}
		}

		protected PrepareResult prepare() throws ResourceTransactionException {
			try {
				mConnection.prepare();
				// Failure is reported only by exception; a prepare that returns normally always
				// counts as success.
				return PrepareResult.success();
			}
			catch (final ReasoningException e) {
				throw new ResourceTransactionException("Could not prepare reasoner for commit", e);
			}
		}

		protected void rollback() throws ResourceTransactionException {
			try {
				mConnection.rollback();
			}
			catch (final ReasoningException e) {
				throw new ResourceTransactionException("Rollback of changes to reasoner failed", e);
			}			
		}
		
		@Override
		public void close() {
			// The base close runs first, then any unfinished work is rolled back.
			super.close();
			
			// if the reasoner is still waiting for commit or rollback but this resource is being closed, then implicitly rollback
			if (!isDone()) {
				try {
					mConnection.rollback();
				}
				catch (final ReasoningException e) {
					// A rollback failure is logged and not rethrown, so close always returns
					// normally.
					LOGGER.error("There was an error automatically rolling back a transaction when the pending parent transaction was closed", e);
				}
				
			}
		}
		
	}
}
