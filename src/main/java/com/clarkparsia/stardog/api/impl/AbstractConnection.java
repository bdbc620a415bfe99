package com.clarkparsia.stardog.api.impl;

import com.clarkparsia.common.iterations.Iterations;
import com.clarkparsia.common.iterations.MultiIteration;
import com.clarkparsia.stardog.StardogException;
import com.clarkparsia.stardog.api.Connection;
import com.clarkparsia.stardog.api.ConnectionViews;
import com.clarkparsia.stardog.api.Namespaces;
import com.clarkparsia.stardog.api.Query;
import com.clarkparsia.stardog.api.search.SearchConnection;
import com.clarkparsia.stardog.rdf.StatementIteration;
import com.clarkparsia.stardog.rdf.StatementSource;
import com.clarkparsia.stardog.rdf.impl.IterationStatementSource;
import com.clarkparsia.stardog.sesame.GraphQueryResultIteration;
import com.google.common.base.Objects;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.openrdf.model.Namespace;
import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.query.parser.sparql.SPARQLParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>The super class for all connections, providing various utility methods and state checking functions.</p>
 *
 */
public abstract class AbstractConnection implements Connection {
	
	/**
	 * The logger
	 */
	protected static final Logger LOGGER = LoggerFactory.getLogger(Connection.class);

	/**
	 * True if the connection is currently in autocommit mode
	 */
	private boolean autoCommit = false;
	
	/**
	 * True if the connection is open
	 */
	private boolean open = true;
	
	/**
	 * True if a transaction is currently in progress
	 */
	private boolean inTransaction = false;
	
	/**
	 * One parser per connection, handed to subclasses through getParser().
	 */
	private final SPARQLParser parser = new SPARQLParser();
	
	/**
	 * A list storing any changes made to the database within the context of a transaction until the changes can be committed
	 */
	protected List<Change<?>> mPendingChanges = Lists.newArrayList();

	protected final ConnectionViews mConnectionViews;

	/**
	 * 
	 * @param theViews the {@link ConnectionViews} of all view objects; supports getting
	 * view objects from this raw connection
	 */
	protected AbstractConnection(ConnectionViews theViews) {
		mConnectionViews = theViews;
	}

	public boolean isEmbbeddedConnection() {
		return false;
	}

	protected SPARQLParser getParser() {
		return parser;
	}
	
	/**
	 * Throw an exception if the connection is not open
	 */
	protected void assertOpen() {
		if (!open) {
			throw new IllegalStateException("Cannot perform operations on an closed connection");
		}
	}
	
	/* (non-Javadoc)
	 * @see com.clarkparsia.stardog.api.Connection#as(java.lang.Class)
	 */
	public <T extends Connection> T as(Class<T> theType) throws StardogException {
		assertOpen();

		// A connection that already implements the requested type is returned as is, without
		// asking the views.
		if (theType.isInstance(this)) {
			return (T) this;
		}

		// A failure from the views lookup is held back and rethrown only if the reflective
		// fallback below also fails.
		StardogException e = null;
		try {
			Connection aView = mConnectionViews.as(this, theType); 
			if (aView != null) return (T) aView;
		} catch (StardogException se) {
			e = se;
		}

		// if we could not get it from the connection views, then try to construct it ourselves
		// assume the view we want takes a Connection as an constructor argument

		try {
			// The fallback needs a public constructor that takes exactly a Connection. Every
			// reflective failure is swallowed here, so control falls through to the errors below.
			return theType.getConstructor(Connection.class).newInstance(this);
		} catch (NoSuchMethodException ex) {
		} catch (InstantiationException ex) {
		} catch (IllegalAccessException ex) {
		} catch (InvocationTargetException ex) {
		}

		if (e != null) {
			throw e;
		}

		// Types are compared by name. The search-specific message is used only when no view of
		// SearchConnection could be obtained or built.
		if (theType.getName().equals(SearchConnection.class.getName())) {
			throw new StardogException("The database has search functionality disabled; please enable it if you want literal search enabled as a service or in SPARQL query evaluation.");	
		}
		else {
			throw new StardogException(String.format("Could not find an appropriate view implementation of this connection for '%s'.", theType.getName()));
		}
	}

	/**
	 * Terminate this connection
	 * @throws StardogException
	 */
	public void close() throws StardogException {
		// This only marks the connection closed. Pending changes stay in mPendingChanges and are
		// never applied.
		open = false;
	}
	
	/* (non-Javadoc)
	 * @see com.clarkparsia.stardog.api.Connection#begin()
	 */
	public void begin() throws StardogException {
		LOGGER.debug("Begin transaction");
		
		assertOpen();
		assertNotInTransaction();
		
		inTransaction = true;
	}

	/* (non-Javadoc)
	 * @see com.clarkparsia.stardog.api.Connection#rollback()
	 */
	public void rollback() throws StardogException {
		assertOpen();
		
		// Rollback does not require an open transaction. Outside one it simply clears whatever is
		// pending.
		inTransaction = false;
		
		cleanupPendingChanges();
	}
	

	/* (non-Javadoc)
	 * @see com.clarkparsia.stardog.api.Connection#commit()
	 */
	public void commit() throws StardogException {
		assertOpen();
		assertInTransaction();
		
		// Changes must be pushed before the flag is cleared, because pushOutstanding applies
		// nothing unless inTransaction is true. If applying throws, the transaction stays open and
		// the changes stay pending.
		pushOutstanding();

		inTransaction = false;
	}
	
	@Override
	public Namespaces namespaces() throws StardogException {
		return Namespaces.DEFAULT;
	}

	/* (non-Javadoc)
	 * @see com.clarkparsia.stardog.api.Connection#isOpen()
	 */
	public boolean isOpen() throws StardogException {
		return open;
	}

	/* (non-Javadoc)
	 * @see com.clarkparsia.stardog.api.Connection#isAutoCommit()
	 */
	public boolean isAutoCommit() throws StardogException {
		assertOpen();
		return autoCommit;
	}

	/* (non-Javadoc)
	 * @see com.clarkparsia.stardog.api.Connection#setAutoCommit(boolean)
	 */
	public void setAutoCommit(boolean theAutoCommit) throws StardogException {
		assertOpen();
		assertNotInTransaction();
		
		this.autoCommit = theAutoCommit;
	}

	/**
	 * @return true if the current transaction is open, false otherwise
	 */
	protected boolean isInTransaction() {
		return inTransaction;
	}

	/**
	 * Throw an exception if the connection is not currently executing the context of a transaction.
	 * @throws StardogException
	 */
	protected void assertInTransaction() throws StardogException {
		if (!isInTransaction()) {
			throw new StardogException("Unable to complete operation, a transaction has not been initiated.");
		}
	}

	/**
	 * Throw an exception if the connection is executing the context of a transaction.
	 * @throws StardogException
	 */
	protected void assertNotInTransaction() throws StardogException {
		if (isInTransaction()) {
			throw new StardogException("A transaction is already open");
		}
	}
	
	/**
	 * Push all pending changes to the specific index. This is called any time a commit is called.
	 * 
	 * @throws StardogException
	 */
	protected void pushOutstanding() throws StardogException {
		LOGGER.debug("Pushing outstanding changes to index");
		// Outside a transaction, or with nothing pending, this only logs.
		if (inTransaction && !mPendingChanges.isEmpty()) {
			// Merging first means applyChanges sees fewer, larger changes, in the same order.
			coalesceChanges();
			
			applyChanges(mPendingChanges);
			
			cleanupPendingChanges();
		}

		LOGGER.debug("Index synch complete");
	}
	
	/**
	 * Remove all pending changes, called when a (sub)set of changes have been successfully applied to the index and the changeset can be cleared.
	 */
	protected void cleanupPendingChanges() {
		mPendingChanges.clear();
	}
	
	/**
	 * Merges consecutive changes of the same kind (add or remove) whose payload is a
	 * StatementSource or Query into one compound change, keeping their order. Example: add(S1),
	 * add(S2), remove(S3) gives add(S1+S2), remove(S3). That is one merge and a new size of 2,
	 * which sum to the original size of 3.
	 */
	private void coalesceChanges() throws StardogException {
		List<Change<?>> aNewList = Lists.newArrayList();

		int aCoalescedCount = 0;

		Change<?> aLastChange = null;
		
		List<Change<?>> aGroup = Lists.newArrayList();
		
		for(int aIndex = 0; aIndex < mPendingChanges.size(); aIndex++) {
			Change<?> aChange = mPendingChanges.get(aIndex);

			if (aLastChange == null) {
				if (aChange.getChange() instanceof StatementSource || aChange.getChange() instanceof Query) {
					aLastChange = aChange;
					aGroup.add(aLastChange);
				}
				else {
					// A payload of another type seen before any group starts passes through
					// unchanged.
					aNewList.add(aChange);
				}
			}
			else {
				if( (((aChange.isAdd() && aLastChange.isAdd()) ||
						  aChange.isRemove() && aLastChange.isRemove())) &&
						(aChange.getChange() instanceof StatementSource || aChange.getChange() instanceof Query) &&
						Objects.equal(contextOf(aChange), contextOf(aLastChange))) {
					// if they're not the same type of change, then they can't be included in the same group
					// if it's not a statement source, then we can't combine them
					aCoalescedCount++;

					aLastChange = aChange;
					aGroup.add(aLastChange);

				}
				else {
					// A group of one is kept as its original change rather than wrapped in a
					// compound source.
					if (aGroup.size() == 1) {
						aNewList.addAll(aGroup);
					}
					else {
						StatementSource aSource = buildCompoundSource(aGroup);
						aNewList.add(aLastChange.isAdd()
								? Change.add(aSource)
								: Change.remove(aSource));
					}
					
					aGroup.clear();
					if (aChange.getChange() instanceof StatementSource || aChange.getChange() instanceof Query) {
						aGroup.add(aChange);
						aLastChange = aChange;
					}
					else {
						aNewList.add(aChange);
						aLastChange = null;
					}
				}
			}
			
		}
		
		// The group still open when the loop ends has to be flushed here, or its changes would be
		// lost.
		if (!aGroup.isEmpty()) {
			if (aGroup.size() == 1) {
				aNewList.addAll(aGroup);
			}
			else {
				StatementSource aSource = buildCompoundSource(aGroup);
				aNewList.add(aLastChange.isAdd()
						? Change.add(aSource)
						: Change.remove(aSource));
			}
		}
		else if (aLastChange != null) {
			aNewList.add(aLastChange);
		}

		// Each merge removes exactly one entry, so merges plus new entries must equal the original
		// count.
		if (aCoalescedCount + aNewList.size() != mPendingChanges.size()) {
			throw new StardogException("Error coalescing changes prior to applying them to the index");
		}

		mPendingChanges = aNewList;
	}

	/**
	 * The named graph a change goes into: the context of its statement source, none for a query.
	 */
	private static Resource contextOf(final Change<?> theChange) {
		return theChange.getChange() instanceof StatementSource ? ((StatementSource<?>) theChange.getChange()).getContext() : null;
	}

	/**
	 * Query payloads are run as graph queries here, at commit time, and their results become
	 * statement sources. An IOException is rethrown as a StardogException.
	 */
	private StatementSource buildCompoundSource(List<Change<?>> theChanges) throws StardogException {
		List<StatementSource<? extends Exception>> aSources = Lists.newArrayList();
		
		try {
		
			for(Change<?> aChange : theChanges) {
				if (aChange.getChange() instanceof StatementSource) {
					aSources.add((StatementSource)aChange.getChange());
				}
				else {			
					aSources.add(
						new IterationStatementSource(
								new GraphQueryResultIteration(
										((Query)aChange.getChange()).executeGraph()), null));
				}
			}
		}
		catch (IOException e) { throw new StardogException(e); }

		return new CompoundStatementSource(aSources);
	}

	/**
	 * Joins several sources into one, yielding their statements in list order. statements() opens
	 * an iteration on every source up front.
	 */
	protected class CompoundStatementSource implements StatementSource {
		private final List<StatementSource<? extends Exception>> sources;
		public CompoundStatementSource(final List<StatementSource<? extends Exception>> theSources) {
			sources = theSources;
		}
		
		/**
		 * Does not support net removes/adds
		 */
		public StatementIteration statements() throws Exception {
			Collection<StatementIteration<Exception>> aItrs = Lists.newArrayList();
			try {
				for(StatementSource s :sources) {
					aItrs.add(s.statements());
				}
			}
			catch (Exception e) {
				for (StatementIteration<Exception> aItr : aItrs) {
					Iterations.closeQuietly(aItr);
				}
				throw e;
			}
			return new CompoundStatementIteration(aItrs);
		}
		
		/**
		 * The named graph of all the sources
		 */
		public Resource getContext() {
			// Only changes into the same named graph are merged, so the first source's context is
			// the context of all of them.
			return sources.get(0).getContext();
		}

		public void close() throws Exception {
			for(StatementSource s :sources) {
				s.close();
			}
		}
	}
	
	private static final class CompoundStatementIteration extends MultiIteration<Statement,Exception> implements StatementIteration<Exception> {
		private final Iterable<Namespace> namespaceList;
		
		public CompoundStatementIteration(final Iterable<StatementIteration<Exception>> theItrs) {
			super(theItrs);
			this.namespaceList = collectNamespaces(theItrs);
		}

		/**
		 * The first namespace seen for each prefix wins, and later duplicates are dropped.
		 * Collection stops once the list holds more than 100 entries, so at most 101 are returned.
		 */
		private static Iterable<Namespace> collectNamespaces(final Iterable<StatementIteration<Exception>> theItrs) {
			List<Namespace> aNamespaces = Lists.newArrayList();
			Set<String> pfxs = Sets.newHashSet();
			
			for(StatementIteration<Exception> itr : theItrs) {
				for(Namespace ns : itr.namespaces()) {
					if (pfxs.add(ns.getPrefix())) {
						aNamespaces.add(ns);
						if (aNamespaces.size() > 100) {
							return aNamespaces;
						}
					}
				}
			}

			return aNamespaces;
		}

		public Iterable<Namespace> namespaces() {
			return namespaceList;
		}
	}	

	/**
	 * Apply all of the changes in the given list of modifications to the current connection.
	 * @param theChanges the list of changes
	 * @throws StardogException
	 */
	protected abstract void applyChanges(List<Change<?>> theChanges) throws StardogException;

	/**
	 * Add an individual change to the connection 
	 * @param <T>
	 * @param theChange
	 * @throws StardogException
	 */
	<T> void addChange(Change<T> theChange) throws StardogException {
		// Outside a transaction, autocommit opens one implicitly. Without autocommit, the change
		// is refused.
		if (!isInTransaction()) {
			if (isAutoCommit()) {
				begin();
			}
			else {
				throw new StardogException("Unable to complete operation, a transaction has not been initiated.");
			}
		}
		
		mPendingChanges.add(theChange);

		// In autocommit mode each change is committed on its own, so nothing is merged across
		// calls.
		if (isAutoCommit()) {
			try {
				commit();
			}
			finally {
				// a change that could not be applied does not leave its transaction open
				if (isInTransaction()) {
					rollback();
				}
			}
		}
	}
}
