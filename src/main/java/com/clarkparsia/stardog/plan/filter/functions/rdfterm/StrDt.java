package com.clarkparsia.stardog.plan.filter.functions.rdfterm;

import com.clarkparsia.openrdf.util.Values;
import com.clarkparsia.stardog.plan.filter.functions.AbstractFunction;
import com.clarkparsia.stardog.plan.filter.functions.FunctionEvaluationException;
import com.clarkparsia.stardog.plan.filter.functions.string.StringFunction;

import org.openrdf.model.Literal;
import org.openrdf.model.URI;
import org.openrdf.model.Value;

/**
 * <p>The STRDT function returns a literal with the lexical form of the first argument and the datatype given by the
 * second.</p>
 *
 */
public final class StrDt extends AbstractFunction implements StringFunction {

	/**
	 * Create a new StrDt function
	 */
	public StrDt() {
		// Takes exactly two arguments: the lexical form, then the datatype IRI.
		super("STRDT", 2);
	}

	@Override
	protected Value internalEvaluate(final Value... theArgs) throws FunctionEvaluationException {
		final Literal aLit = assertSimpleLiteral(theArgs[0]);

		if (!(theArgs[1] instanceof URI)) {
			throw new FunctionEvaluationException("Invalid argument to " + getName() + " the datatype MUST be an IRI, was: " + theArgs[1]);
		}

		return Values.literal(aLit.getLabel(), (URI) theArgs[1]);
	}
}
