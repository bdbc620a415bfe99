package com.clarkparsia.stardog.plan.filter;

import java.util.List;

import org.openrdf.model.URI;
import org.openrdf.model.Value;

/**
 * Represents a SPARQL function declaration, as well as providing the runtime implementation.
 */
public interface Function {
    /**
     * Returns the URI identifying this function, e.g. fn:contains.
     *
     * @return the URI
     */
	URI getURI();

    /**
     * Evaluates the function with the provided arguments. The arguments may be partially lazily evaluated; the function
     * need not evaluate its arguments if the result can be determined statically, or by evaluation a subset of the
     * arguments.
     *
     * @param theArgs the function arguments
     * @return the evaluation of the function, as a value
     * @throws ValueProviderException if there is a problem evaluating the function arguments or computing the result
     */
	Value evaluate(List<? extends ValueProvider> theArgs) throws ValueProviderException;
}
