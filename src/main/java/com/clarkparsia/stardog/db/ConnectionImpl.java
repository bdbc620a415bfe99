package com.clarkparsia.stardog.db;

import com.clarkparsia.stardog.DatabaseConnection;
import com.clarkparsia.stardog.StardogException;
import com.clarkparsia.stardog.icv.tx.XaICValidator;
import com.clarkparsia.stardog.index.search.Searchable;
import com.clarkparsia.stardog.index.search.tx.XaSearchConnection;
import com.clarkparsia.stardog.query.DefaultQueryFactory;
import com.clarkparsia.stardog.query.IndexQuery;
import com.clarkparsia.stardog.query.QueryFactory;
import com.clarkparsia.stardog.rdf.StatementSource;
import com.clarkparsia.stardog.reasoning.StardogExplainer;
import com.clarkparsia.stardog.reasoning.xa.XaReasonerConnection;
import com.clarkparsia.stardog.tx.xa.XaConnection;
import com.clarkparsia.stardog.tx.xa.XaIndexConnection;

import java.util.Collection;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;

import org.openrdf.model.Namespace;
import org.openrdf.model.Resource;
import org.openrdf.model.URI;

/**
 * <p>The connection to a {@link DatabaseImpl}. Every change goes through the XA connections of the
 * database's parts (index, and where present reasoner and search index) in the transaction that
 * {@link #begin} started on the calling thread: each part is enlisted for the change and delisted
 * after it, and {@link #commit} commits all of them together, after the integrity constraints, if
 * enabled, have been queued for validation.</p>
 */
final class ConnectionImpl implements DatabaseConnection {

	private final String mName;

	private final Iterable<Namespace> mNamespaces;

	private final XaIndexConnection mIndex;

	/**
	 * Null when the connection does not reason.
	 */
	private final XaReasonerConnection mReasoner;

	/**
	 * Null when the database has no search index.
	 */
	private final XaSearchConnection mSearch;

	/**
	 * Null when integrity constraint validation is not enabled.
	 */
	private final XaICValidator mValidator;

	private final QueryFactory mQueryFactory;

	/**
	 * The queries in a transaction: they read through the index writer, which sees the changes of the transaction.
	 */
	private final DefaultQueryFactory mTxQueryFactory;

	private final TransactionManager mTxManager;

	private boolean mOpen = true;

	ConnectionImpl(final String theName,
	               final Iterable<Namespace> theNamespaces,
	               final XaIndexConnection theIndex,
	               final XaReasonerConnection theReasoner,
	               final XaSearchConnection theSearch,
	               final XaICValidator theValidator,
	               final QueryFactory theQueryFactory,
	               final DefaultQueryFactory theTxQueryFactory,
	               final TransactionManager theTxManager) {
		mName = theName;
		mNamespaces = theNamespaces;
		mIndex = theIndex;
		mReasoner = theReasoner;
		mSearch = theSearch;
		mValidator = theValidator;
		mQueryFactory = theQueryFactory;
		mTxQueryFactory = theTxQueryFactory;
		mTxManager = theTxManager;
	}

	@Override
	public String getName() {
		return mName;
	}

	@Override
	public boolean isOpen() {
		return mOpen;
	}

	/**
	 * Closes the connections of all the parts; a transaction still open is left as it is.
	 */
	@Override
	public void close() throws StardogException {
		if (!mOpen) {
			return;
		}

		mOpen = false;

		// Without a reasoner of its own the validator opened its own reasoner connection; otherwise it
		// shares the reasoner's, which the reasoner closes below.
		if (mValidator != null && mReasoner == null) {
			mValidator.close();
		}

		if (mSearch != null) {
			mSearch.close();
		}

		if (mReasoner != null) {
			mReasoner.close();
		}

		mIndex.close();
	}

	@Override
	public IndexQuery createQuery(final String theQuery, final String theBase) throws StardogException {
		return (transaction() == null ? mQueryFactory : mTxQueryFactory).createQuery(theQuery, theBase);
	}

	@Override
	public long size() throws StardogException {
		if (transaction() != null) {
			return mTxQueryFactory.getReader().size();
		}

		try {
			return mIndex.size();
		}
		catch (XAException e) {
			throw new StardogException(e);
		}
	}

	@Override
	public boolean isReasoning() {
		return mReasoner != null;
	}

	@Override
	public boolean isSearchable() {
		return mSearch != null;
	}

	@Override
	public Searchable searchDocuments() throws StardogException {
		if (mSearch == null) {
			throw new StardogException("Full-text search is not enabled for the database " + mName);
		}

		return mSearch.searchDocuments();
	}

	@Override
	public boolean isConsistent(final Collection<URI> theGraphs) throws StardogException {
		if (mReasoner == null) {
			throw new StardogException("Reasoning is not enabled on this connection, consistency cannot be checked");
		}

		try {
			return mReasoner.isConsistent(theGraphs);
		}
		catch (XAException e) {
			throw new StardogException(e);
		}
	}

	@Override
	public StardogExplainer getExplainer() throws StardogException {
		if (mReasoner == null) {
			throw new StardogException("Reasoning is not enabled on this connection, there is no explainer");
		}

		return mReasoner.getExplainer();
	}

	/**
	 * Queues reasoning on the reasoner's branch of the current transaction; without a reasoner
	 * there is nothing to do.
	 */
	@Override
	public void performReasoning() throws StardogException {
		if (mReasoner == null) {
			return;
		}

		enlisted(currentTransaction(), mReasoner, new XaCall<Void>() {
			@Override
			public Void call() throws XAException {
				mReasoner.performReasoning();
				return null;
			}
		});
	}

	/**
	 * Queues the statements for reindexing in the search index in the current transaction; without
	 * a search index there is nothing to do.
	 */
	@Override
	public void reindex(final StatementSource<? extends Exception> theSource) throws StardogException {
		if (mSearch == null) {
			return;
		}

		enlisted(currentTransaction(), mSearch, new XaCall<Void>() {
			@Override
			public Void call() throws XAException {
				mSearch.reindex(theSource);
				return null;
			}
		});
	}

	@Override
	public void add(final StatementSource<? extends Exception> theSource) throws StardogException {
		change(new XaCall<StatementSource<? extends Exception>>() {
			@Override
			public StatementSource<? extends Exception> call() throws XAException {
				mIndex.add(theSource);
				return theSource;
			}
		});
	}

	@Override
	public void remove(final StatementSource<? extends Exception> theSource) throws StardogException {
		change(new XaCall<StatementSource<? extends Exception>>() {
			@Override
			public StatementSource<? extends Exception> call() throws XAException {
				mIndex.remove(theSource);
				return theSource;
			}
		});
	}

	@Override
	public void clearAll() throws StardogException {
		change(new XaCall<StatementSource<? extends Exception>>() {
			@Override
			public StatementSource<? extends Exception> call() throws XAException {
				return mIndex.clearAll();
			}
		});
	}

	@Override
	public void clearContext(final Resource theContext) throws StardogException {
		change(new XaCall<StatementSource<? extends Exception>>() {
			@Override
			public StatementSource<? extends Exception> call() throws XAException {
				return mIndex.clearContext(theContext);
			}
		});
	}

	@Override
	public Iterable<Namespace> getNamespaces() throws StardogException {
		return mNamespaces;
	}

	/**
	 * Starts a transaction on the calling thread and begins the index writer.
	 */
	@Override
	public void begin() throws StardogException {
		try {
			mTxManager.begin();

			mIndex.begin();
		}
		catch (NotSupportedException e) {
			throw new StardogException(e);
		}
		catch (SystemException e) {
			throw new StardogException(e);
		}
		catch (XAException e) {
			try {
				mTxManager.rollback();
			}
			catch (SystemException ignored) {
			}
			throw new StardogException(e);
		}
	}

	/**
	 * Queues the integrity constraint validation, if enabled, then commits the transaction of the
	 * calling thread; a failed validation rolls it back.
	 */
	@Override
	public void commit() throws StardogException {
		if (mValidator != null) {
			mValidator.validate();
		}

		try {
			mTxManager.commit();
		}
		catch (RollbackException e) {
			throw new StardogException(e);
		}
		catch (HeuristicMixedException e) {
			throw new StardogException(e);
		}
		catch (HeuristicRollbackException e) {
			throw new StardogException(e);
		}
		catch (SecurityException e) {
			throw new StardogException(e);
		}
		catch (IllegalStateException e) {
			throw new StardogException(e);
		}
		catch (SystemException e) {
			throw new StardogException(e);
		}
	}

	@Override
	public void rollback() throws StardogException {
		try {
			mTxManager.rollback();
		}
		catch (IllegalStateException e) {
			throw new StardogException(e);
		}
		catch (SecurityException e) {
			throw new StardogException(e);
		}
		catch (SystemException e) {
			throw new StardogException(e);
		}
	}

	/**
	 * Lets the other parts follow a change of the index: the reasoner's branch joins the
	 * transaction, and the changed statements are queued for reindexing in the search index.
	 */
	private void changed(final Transaction theTx, final StatementSource<? extends Exception> theChanges) throws StardogException {
		if (mReasoner != null) {
			enlist(theTx, mReasoner);
			delist(theTx, mReasoner);
		}

		if (mSearch != null) {
			enlisted(theTx, mSearch, new XaCall<Void>() {
				@Override
				public Void call() throws XAException {
					mSearch.reindex(theChanges);
					return null;
				}
			});
		}
	}

	/**
	 * Makes a change of the index in the current transaction, then lets the other parts follow it.
	 */
	private void change(final XaCall<StatementSource<? extends Exception>> theChange) throws StardogException {
		final Transaction aTx = currentTransaction();

		changed(aTx, enlisted(aTx, mIndex, theChange));
	}

	/**
	 * Runs the call with the part enlisted in the transaction, delisting it afterwards.
	 */
	private static <T> T enlisted(final Transaction theTx, final XaConnection<?> theConn, final XaCall<T> theCall) throws StardogException {
		enlist(theTx, theConn);
		int aFlag = XAResource.TMFAIL;
		try {
			final T aResult = theCall.call();
			aFlag = XAResource.TMSUCCESS;
			return aResult;
		}
		catch (XAException e) {
			throw new StardogException(e);
		}
		finally {
			delist(theTx, theConn, aFlag);
		}
	}

	private Transaction currentTransaction() throws StardogException {
		final Transaction aTx = transaction();

		if (aTx == null) {
			throw new StardogException("There is no transaction on the connection to " + mName + ", call begin first");
		}

		return aTx;
	}

	/**
	 * The transaction on the calling thread, null when there is none.
	 */
	private Transaction transaction() throws StardogException {
		try {
			return mTxManager.getTransaction();
		}
		catch (SystemException e) {
			throw new StardogException(e);
		}
	}

	private static void enlist(final Transaction theTx, final XaConnection<?> theConn) throws StardogException {
		try {
			if (!theTx.enlistResource(theConn.getXaResource())) {
				throw new StardogException("Could not enlist in the current transaction, it is marked for rollback");
			}
		}
		catch (RollbackException e) {
			throw new StardogException(e);
		}
		catch (SystemException e) {
			throw new StardogException(e);
		}
	}

	private static void delist(final Transaction theTx, final XaConnection<?> theConn) throws StardogException {
		delist(theTx, theConn, XAResource.TMSUCCESS);
	}

	private static void delist(final Transaction theTx, final XaConnection<?> theConn, final int theFlag) throws StardogException {
		try {
			theTx.delistResource(theConn.getXaResource(), theFlag);
		}
		catch (SystemException e) {
			throw new StardogException(e);
		}
	}

	/**
	 * A call on the XA connection of one part; for a change of the index its result is the changed statements.
	 */
	private interface XaCall<T> {
		T call() throws XAException;
	}
}
