package com.clarkparsia.stardog.rdf.impl;

import com.clarkparsia.common.iterations.Iteration;
import com.clarkparsia.common.iterations.SupportsIteration;
import com.clarkparsia.stardog.rdf.StatementIteration;
import com.clarkparsia.stardog.rdf.StatementSource;

import java.util.Iterator;

import org.openrdf.model.Graph;
import org.openrdf.model.Resource;
import org.openrdf.model.Statement;

/**
 * <p>Base class for implementing
 * {@link com.clarkparsia.stardog.rdf.StatementSource.Builder}s.</p>
 *
 * @see StatementSource
 * @see StatementSource.Builder
 */
public abstract class AbstractStatementSourceBuilder<E extends Exception> implements StatementSource.Builder<E>
{
	/**
	 * The context whose statements are being built in the RDF stream
	 */
	private Resource context;

	/**
	 * The number of statements added to this builder.
	 */
	protected int mSize = 0;

	/**
	 * Return the context
	 *
	 * @return the context
	 */
	protected Resource getContext()
	{
		return context;
	}

	/**
	 * Return the number of statements added to the builder.
	 *
	 * @return the number of statements added to the builder.
	 */
	@Override
	public int size()
	{
		return mSize;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public StatementSource.Builder<E> setContext(final Resource theResource)
	{
		context = theResource;

		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public <E2 extends Exception> StatementSource.Builder<E> add(SupportsIteration<Statement, E2> theIteration) throws E,
																													E2
	{
		// The iteration is always closed, even if adding a statement throws part way through.
		Iteration<Statement, E2> aIter = theIteration.iteration();

		try
		{
			while (aIter.hasNext())
			{
				add(aIter.next());
			}
		}
		finally
		{
			aIter.close();
		}

		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public <E2 extends Exception> StatementSource.Builder<E> add(StatementSource<E2> theSource) throws E, E2
	{
		// The iteration opened here is closed in the finally block, whether or not every statement
		// was added.
		StatementIteration<E2> aIter = theSource.statements();

		try
		{
			while (aIter.hasNext())
			{
				add(aIter.next());
			}
		}
		finally
		{
			aIter.close();
		}

		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public StatementSource.Builder<E> add(final Graph theGraph) throws E
	{
		Statement aStatement;
		// The update clause runs after the body has assigned aStatement, so each statement is
		// added exactly once.
		for (Iterator<Statement> aItr = theGraph.iterator(); aItr.hasNext(); add(aStatement))
		{
			aStatement = aItr.next();
		}

		return this;
	}
}
