package com.clarkparsia.stardog.rdf;

import com.clarkparsia.common.iterations.Iteration;

import java.util.List;

import org.openrdf.query.BindingSet;

/**
 * An extended iteration interface for whose Value type is {@link BindingSet}s.  Additionally, this iteration makes
 * available the binding names that provide the context for it's values.
 * @param <E> the type of exception that can be thrown during iteration.
 */
public interface BindingSetIteration<E extends Exception> extends Iteration<BindingSet, E> {

    /**
     * Return the orders list of binding names.
     * @return the binding names
     */
    public List<String> getBindingNames();
}
