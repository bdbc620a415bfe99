package com.clarkparsia.stardog.plan.filter.functions.rdfterm;

import com.clarkparsia.openrdf.util.Values;
import com.clarkparsia.stardog.plan.filter.functions.AbstractFunction;
import com.clarkparsia.stardog.plan.filter.functions.FunctionEvaluationException;
import com.google.common.collect.Ranges;

import org.openrdf.model.Value;

/**
 * <p>The bnode function form with no arguments is alloweed to create new bnodes every time its evaluated. The bnode 
 * function form with a single argument ensures that the same bnode is created for each string input value during
 * execution of a single SPARQL query.   NULL arguments to the function are an error.</p>
 *
 */
public final class BNodeFunction extends AbstractFunction {

	/**
	 * Create a new BNodeFunction
	 */
	public BNodeFunction() {
		// Takes zero or one argument; the range is closed at both ends, so two or more arguments
		// fall outside it.
		super("BNODE", Ranges.closed(0, 1));
	}
	
	@Override
	protected Value internalEvaluate(final Value... theArgs) throws FunctionEvaluationException {
		// With no arguments a new bnode is made on every call; with one, the bnode is built from
		// the label of that argument, which must be a string literal.
		return (theArgs == null || theArgs.length == 0) ? Values.bnode() : Values.bnode(assertStringLiteral(theArgs[0]).getLabel());
	}
}
