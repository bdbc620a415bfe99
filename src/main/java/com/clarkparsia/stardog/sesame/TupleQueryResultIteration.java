/*
 * Wraps a TupleQueryResult as a BindingSetIteration by passing next, hasNext, close and
 * getBindingNames straight to the result. It translates no exceptions, so QueryEvaluationException
 * stays the iteration's error type. This is the reverse of IterationAsTupleQueryResult.
 */
package com.clarkparsia.stardog.sesame;

import com.clarkparsia.stardog.rdf.BindingSetIteration;

import java.util.List;

import org.openrdf.query.BindingSet;
import org.openrdf.query.QueryEvaluationException;
import org.openrdf.query.TupleQueryResult;

/**
 * <p>A {@link BindingSetIteration} view of a {@link TupleQueryResult}.</p>
 */
public final class TupleQueryResultIteration implements BindingSetIteration<QueryEvaluationException> {
    private final TupleQueryResult result;

    public TupleQueryResultIteration(TupleQueryResult result) {
        this.result = result;
    }

    @Override
	public BindingSet next() throws QueryEvaluationException {
        return result.next();
    }

    @Override
	public boolean hasNext() throws QueryEvaluationException {
        return result.hasNext();
    }

    @Override
	public void close() throws QueryEvaluationException {
        result.close();
    }

    @Override
    public List<String> getBindingNames() {
        return result.getBindingNames();
    }
}
