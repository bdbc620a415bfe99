/*
 * Wraps an existing Connection and forwards every ordinary data, query and transaction call to it
 * unchanged. Constraint changes go instead to the abstract handleConstraintChange hook. Constraint
 * objects are first turned into a StatementSource by ICV.constraintsToSource. RDF streams and
 * files pass through the inner ConstraintIO, which parses them with StatementSources and sends
 * them to the same hook. On either path, Change marks the source as an add or a remove, and open
 * state is read from the wrapped connection.
 */
package com.clarkparsia.stardog.icv;

import com.clarkparsia.stardog.StardogException;
import com.clarkparsia.stardog.api.Adder;
import com.clarkparsia.stardog.api.Connection;
import com.clarkparsia.stardog.api.Getter;
import com.clarkparsia.stardog.api.IO;
import com.clarkparsia.stardog.api.Namespaces;
import com.clarkparsia.stardog.api.Query;
import com.clarkparsia.stardog.api.Remover;
import com.clarkparsia.stardog.api.impl.Change;
import com.clarkparsia.stardog.icv.api.ICVConnection;
import com.clarkparsia.stardog.rdf.StatementSource;
import com.clarkparsia.stardog.rdf.StatementSources;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.io.Closeables;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;

import org.openrdf.model.Resource;
import org.openrdf.rio.RDFFormat;

public abstract class AbstractICVConnection extends AbstractICValidator implements ICVConnection {

	private final Connection connection;

	/**
	 * The connection is not null-checked; every forwarding method dereferences it directly.
	 */
	protected AbstractICVConnection(final Connection theConn) {
		connection = theConn;
	}

	/**
	 * Handle a change to integrity constraints.
	 */
	protected abstract void handleConstraintChange(final Change<StatementSource<?>> theChangeSet) throws StardogException;

	/**
	 * Apply the given change set to the constraints in the database.
	 * 
	 * @param theChangeSet the change to the constraints
	 */
	private void applyConstraintChange(final Change<Collection<Constraint>> theChangeSet) throws StardogException {
		// Anything other than a StardogException, including runtime exceptions thrown by the hook,
		// is wrapped in a StardogException, so callers see one checked exception type.
		try {
			// convert the change set to use statement sources
			final StatementSource<?> aSource = ICV.constraintsToSource(theChangeSet.getChange());

			// Only remove and add are acted on; a change that is neither reaches no hook.
			if (theChangeSet.isRemove()) {
				handleConstraintChange(Change.remove(aSource));
			}
			else if (theChangeSet.isAdd()) {
				handleConstraintChange(Change.add(aSource));
			}
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, StardogException.class);

			throw new StardogException(e);
		}
	}

	protected Connection getConnection() {
		return connection;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Adder add() throws StardogException {
		return connection.add();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public <T extends Connection> T as(final Class<T> theClass) throws StardogException {
		return connection.as(theClass);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void begin() throws StardogException {
		connection.begin();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void close() throws StardogException {
		connection.close();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void commit() throws StardogException {
		connection.commit();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Getter get() throws StardogException {
		return connection.get();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isAutoCommit() throws StardogException {
		return connection.isAutoCommit();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isOpen() throws StardogException {
		return connection.isOpen();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Query query(String theQuery) throws StardogException {
		return connection.query(theQuery);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Query query(String theQuery, String theBaseURI) throws StardogException {
		return connection.query(theQuery, theBaseURI);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Remover remove() throws StardogException {
		return connection.remove();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void rollback() throws StardogException {
		connection.rollback();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setAutoCommit(boolean theAutoCommit) throws StardogException {
		connection.setAutoCommit(theAutoCommit);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public long size() throws StardogException {
		return connection.size();
	}

	/**
	 * Throws IllegalStateException carrying the message when the wrapped connection reports
	 * closed.
	 */
	@Override
	protected void assertOpen(final String theMsg) throws StardogException {
		Preconditions.checkState(isOpen(), theMsg);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Namespaces namespaces() throws StardogException {
		return connection.namespaces();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public IO addConstraints() throws StardogException {
		// The open check here covers only creation; the returned IO checks again before each
		// stream, since the connection may close in between.
		assertOpen("Connection must be open to add constraints.");

		return new ConstraintIO(false);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void addConstraint(final Constraint ... theConstraints) throws StardogException {
		Preconditions.checkArgument(theConstraints != null, "Cannot add a null constraint");

		assertOpen("Cannot add a constraint to a closed connection");

		// An empty array returns before any conversion, so the hook is never called for zero
		// constraints.
		if (theConstraints.length == 0) {
			return;
		}

		applyConstraintChange(Change.add(Lists.newArrayList(theConstraints)));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public IO removeConstraints() throws StardogException {
		assertOpen("Connection must be open to remove constraints.");

		return new ConstraintIO(true);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void removeConstraint(final Constraint ... theConstraints) throws StardogException {
		Preconditions.checkArgument(theConstraints != null, "Cannot remove a null constraint");
		// Calls isOpen directly instead of going through assertOpen, so a subclass override of
		// assertOpen does not apply to removals.
		Preconditions.checkState(isOpen(), "Cannot remove a constraint to a closed connection");

		if (theConstraints.length == 0) {
			return;
		}

		applyConstraintChange(Change.remove(Lists.newArrayList(theConstraints)));
	}

	/**
	 * Builder returned by addConstraints and removeConstraints. The remove flag is fixed at
	 * construction and decides the kind of change, and format must be set before stream or file is
	 * called.
	 */
	private final class ConstraintIO implements IO {
		/**
		 * Null until format is called; while it is null, stream fails with StardogException.
		 */
		private RDFFormat format;

		private final boolean remove;

		private ConstraintIO(final boolean theRemove) {
			remove = theRemove;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public IO format(final RDFFormat theFmt) throws StardogException {
			Preconditions.checkNotNull(theFmt, "NULL is not a supported RDF format");

			format = theFmt;

			return this;
		}

		/**
		 * {@inheritDoc}
		 */
		public IO stream(final InputStream theIn) throws StardogException {
			assertParentOpen();
			assertFormatSpecified();

			// Declared outside the try so the finally block can close it even when the hook
			// throws.
			StatementSource<?> aSource = null;

			try {
				aSource = StatementSources.fromStream(format, theIn);
				if (remove) {
					handleConstraintChange(Change.remove(aSource));
				}
				else {
					handleConstraintChange(Change.add(aSource));
				}
			}
			catch (IOException e) {
				// Only IOException is wrapped here; StardogException and runtime errors from the
				// hook pass through once the finally block has run.
				throw new StardogException(e);
			}
			finally {
				StatementSources.closeQuietly(aSource);
				// Once the try has been entered, the caller's stream is closed whether or not the
				// change succeeds; if either check above fails first, the stream is left open.
				Closeables.closeQuietly(theIn);
			}

			return this;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public IO file(final File theFile) throws StardogException {
			try {
				// The FileInputStream opened here is handed to stream, which closes it after
				// entering its try.
				return stream(new FileInputStream(theFile));
			}
			catch (FileNotFoundException e) {
				throw new StardogException(e);
			}
		}

		/**
		 * {@inheritDoc}
		 */
		public IO context(final Resource theResource) throws StardogException {
			// The resource is ignored and the builder is returned as is, so a context does not
			// affect the change.
			return this;
		}

		private void assertParentOpen() throws StardogException {
			if (!AbstractICVConnection.this.isOpen()) {
				// Throws IllegalStateException, unlike assertFormatSpecified, which throws
				// StardogException.
				throw new IllegalStateException("Cannot complete IO operation, parent connection has been closed");
			}
		}

		private void assertFormatSpecified() throws StardogException {
			if (format == null) {
				throw new StardogException("Cannot complete IO operation, no RDF format for IO has been specified");
			}
		}
	}

}
