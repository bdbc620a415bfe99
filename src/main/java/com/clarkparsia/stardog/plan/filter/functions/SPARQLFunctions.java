/*
 * Guice module that groups the six category modules of SPARQL functions by installing each one;
 * their Function bindings all join one set, which FunctionRegistry receives in its constructor and
 * indexes by lower-cased name.
 */
package com.clarkparsia.stardog.plan.filter.functions;

import com.clarkparsia.stardog.plan.filter.functions.cast.CastFunctions;
import com.clarkparsia.stardog.plan.filter.functions.datetime.DatetimeFunctions;
import com.clarkparsia.stardog.plan.filter.functions.hash.HashFunctions;
import com.clarkparsia.stardog.plan.filter.functions.numeric.NumericFunctions;
import com.clarkparsia.stardog.plan.filter.functions.rdfterm.RDFTermFunctions;
import com.clarkparsia.stardog.plan.filter.functions.string.StringFunctions;
import com.google.inject.AbstractModule;

/**
 * <p>All the SPARQL functions.</p>
 *
 */
public final class SPARQLFunctions extends AbstractModule {

	@Override
	protected void configure() {
        // Two functions whose names match after lower-casing would overwrite one another in the
        // registry's map.
        install(new CastFunctions());
        install(new HashFunctions());
        install(new NumericFunctions());
        install(new DatetimeFunctions());
        install(new StringFunctions());
        install(new RDFTermFunctions());
	}
}
