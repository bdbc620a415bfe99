package com.clarkparsia.stardog.plan.filter.functions.rdfterm;

import com.clarkparsia.openrdf.util.Values;
import com.clarkparsia.stardog.plan.filter.functions.AbstractFunction;
import com.clarkparsia.stardog.plan.filter.functions.FunctionEvaluationException;
import com.clarkparsia.stardog.plan.filter.functions.string.StringFunction;

import org.openrdf.model.Literal;
import org.openrdf.model.Value;

/**
 * <p>The STRLANG function returns a literal with the language tag determined by the input.</p>
 *
 */
public final class StrLang extends AbstractFunction implements StringFunction {

	/**
	 * Create a new StrLang function
	 */
	public StrLang() {
		// Takes exactly two arguments: the lexical form, then the language tag.
		super("STRLANG", 2);
	}
	
	@Override
	protected Value internalEvaluate(final Value... theArgs) throws FunctionEvaluationException {
		// Both arguments must be simple literals. The label of the second becomes the tag, so
		// "chat" and "fr" give "chat"@fr.
		final Literal aLit = assertSimpleLiteral(theArgs[0]);
		final Literal aTag = assertSimpleLiteral(theArgs[1]);
		
		return Values.literal(aLit.getLabel(), aTag.getLabel());
	}
}
