package com.clarkparsia.stardog.icv;

import com.clarkparsia.openrdf.Graphs;
import com.clarkparsia.stardog.StardogException;
import com.clarkparsia.stardog.api.impl.Change;
import com.clarkparsia.stardog.index.IndexAddCommand;
import com.clarkparsia.stardog.index.IndexConnection;
import com.clarkparsia.stardog.index.IndexException;
import com.clarkparsia.stardog.index.IndexRemoveCommand;
import com.clarkparsia.stardog.index.IndexUtils;
import com.clarkparsia.stardog.index.IndexWriter;
import com.clarkparsia.stardog.index.Indexes;
import com.clarkparsia.stardog.rdf.StatementSource;
import com.clarkparsia.stardog.rdf.StatementSources;
import com.google.common.base.Throwables;

import java.util.Collection;
import java.util.Iterator;

import org.openrdf.model.Resource;
import org.openrdf.model.Statement;

/**
 * <p>An implementation of {@link ConstraintDb} on top of the index.</p>
 *
 * @see ICValidatorIndex
 * @see ICValidatorConnection
 * @see ConstraintDb
 */
final class IndexConstraintDb extends AbstractConstraintDb implements ConstraintDb {

	/** connection to the db */
	private final IndexConnection connection;

	/** reference to the context where the constraints will be stored. */
	private final Resource context;

	/** license limits */
	private final ICVLimit limit;

	/**
	 * Create a new db
	 * @param theConnect the index io connection
	 * @param theContext the context to store data
	 * @param theLimit the license limits
	 */
	public IndexConstraintDb(final IndexConnection theConnect, final Resource theContext, final ICVLimit theLimit) {
		connection = theConnect;
		context = theContext;
		limit = theLimit;
	}

	/** {@inheritDoc} */
	@Override
	protected void changeConstraints(final Change<Collection<Constraint>> theChange) throws StardogException {
		StatementSource aSource = null;
		IndexWriter aWriter = null;

		try {
			// Every statement is written into this db's context, which keeps constraints apart
			// from other data.
			aSource = StatementSources.usingContext(ICV.constraintsToSource(theChange.getChange()), context);

			aWriter = connection.getWriter();

			// Nothing is committed if conversion or the add/remove fails. The finally block closes
			// the source and the writer either way.
			aWriter.begin();

			if (theChange.isRemove()) {
				new IndexRemoveCommand(aSource).apply(aWriter);
			}
			else {
				new IndexAddCommand(aSource).apply(aWriter);
			}

			aWriter.commit();
		}
		catch (Exception e) {
			// if the cause is a StardogException, just let it go via that mechanism
			Throwables.propagateIfPossible(e, StardogException.class);
			throw new StardogException(e);
		}
		finally {
			StatementSources.closeQuietly(aSource);
			IndexUtils.closeQuietly(aWriter);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void _clearConstraints() throws StardogException {
		IndexWriter aWriter = null;

		try {
			aWriter = connection.getWriter();

			aWriter.begin();
			// Clearing drops the whole constraint context, including statements not written
			// through this class.
			Indexes.removeContext(aWriter, context);
			aWriter.commit();
		} catch (IndexException e) {
			// if the cause is a StardogException, just let it go via that mechanism
			Throwables.propagateIfPossible(e, StardogException.class);
			throw new StardogException(e);
		}
		finally {
			IndexUtils.closeQuietly(aWriter);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected Iterable<Constraint> _getConstraints() throws StardogException {
		Iterator<Statement> aSource = null;
		try {
			// Null subject, predicate and object match every statement in the constraint context.
			aSource = Indexes.find(connection.getReader(),
								   null,
								   null,
								   null,
								   context);

			// The source is read fully into a graph before the constraints are built from it.
			return ICV.constraintsFromGraph(Graphs.newGraph(aSource));
		} catch (IndexException e) {
			// if the cause is a StardogException, just let it go via that mechanism
			Throwables.propagateIfPossible(e, StardogException.class);
			throw new StardogException(e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void close() throws StardogException {
		try {
			connection.close();
		} catch (Exception e) {
			// if the cause is a StardogException, just let it go via that mechanism
			Throwables.propagateIfPossible(e, StardogException.class);
			throw new StardogException(e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public boolean isOpen() {
		return connection.isOpen();
	}

	/** {@inheritDoc} */
	@Override
	public ICVLimit getLimit() {
		return limit;
	}
}
