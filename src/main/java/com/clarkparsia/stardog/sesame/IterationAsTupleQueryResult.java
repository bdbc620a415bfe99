package com.clarkparsia.stardog.sesame;

import com.clarkparsia.common.iterations.Iteration;
import com.clarkparsia.stardog.rdf.BindingSetIteration;

import java.util.List;

import org.openrdf.query.BindingSet;
import org.openrdf.query.QueryEvaluationException;
import org.openrdf.query.TupleQueryResult;

/**
 * <p>An OpenRDF {@link TupleQueryResult} implementation wrapping an {@link Iteration} of {@link BindingSet} instances.</p>
 */
public class IterationAsTupleQueryResult
		implements TupleQueryResult {
	/**
	 * The iteration being wrapped by this instance.
	 */
	private final Iteration<BindingSet, ? extends Exception> iteration;

	/**
	 * The binding names in the order they were specified for the projection in the query
	 */
	private final List<String> bindingNames;

	/**
	 * Binding names are read from the iteration once, here, and fixed from then on.
	 */
	public IterationAsTupleQueryResult(BindingSetIteration<? extends Exception> theIteration) {
		this(theIteration, theIteration.getBindingNames());
	}

	/**
	 * The list is kept as given and returned as is by getBindingNames; its order should match the
	 * query's projection.
	 */
	public IterationAsTupleQueryResult(Iteration<BindingSet, ? extends Exception> theIteration,
									   List<String> theBindingNames) {
		iteration = theIteration;
		bindingNames = theBindingNames;
	}

	@Override
	public List<String> getBindingNames() {
		return bindingNames;
	}

	@Override
	public void close() throws QueryEvaluationException {
		// Any exception from the wrapped iteration, checked or unchecked, is rethrown wrapped in
		// QueryEvaluationException; the same holds for hasNext and next.
		try {
			iteration.close();
		}
		catch (Exception e) {
			throw new QueryEvaluationException(e);
		}
	}

	@Override
	public boolean hasNext() throws QueryEvaluationException {
		try {
			return iteration.hasNext();
		}
		catch (Exception e) {
			throw new QueryEvaluationException(e);
		}
	}

	@Override
	public BindingSet next() throws QueryEvaluationException {
		try {
			return iteration.next();
		}
		catch (Exception e) {
			throw new QueryEvaluationException(e);
		}
	}

	@Override
	public void remove() throws QueryEvaluationException {
		// Results are read-only.
		throw new UnsupportedOperationException();
	}
}
