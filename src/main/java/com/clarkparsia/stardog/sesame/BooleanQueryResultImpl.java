/*
 * Presents a single boolean answer as a one-element iteration. hasNext reports true until next has
 * handed out the value once, and after that next throws NoSuchElementException. close holds
 * nothing and does nothing, and remove always throws UnsupportedOperationException.
 */
package com.clarkparsia.stardog.sesame;

import java.util.NoSuchElementException;

import org.openrdf.query.QueryEvaluationException;

/**
 * <p>Implementation of {@link BooleanQueryResult}.</p>
 */
public final class BooleanQueryResultImpl implements BooleanQueryResult {

    private final boolean value;
    /**
     * Set to false by the first next call and never reset, so each instance can be read only once.
     */
    private boolean unread = true;

    public BooleanQueryResultImpl(boolean value) {
        this.value = value;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void close() throws QueryEvaluationException {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasNext() throws QueryEvaluationException {
        return unread;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Boolean next() throws QueryEvaluationException {

        if (unread) {
            unread = false;
            return value;
        }
        else {
            throw new NoSuchElementException();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void remove() throws QueryEvaluationException {
         throw new UnsupportedOperationException("Cannot remove a query result");
    }
}
