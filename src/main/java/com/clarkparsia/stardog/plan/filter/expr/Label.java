package com.clarkparsia.stardog.plan.filter.expr;

import com.clarkparsia.stardog.plan.filter.AbstractUnaryValueProvider;
import com.clarkparsia.stardog.plan.filter.ValueProvider;
import com.clarkparsia.stardog.plan.filter.ValueProviderException;
import com.clarkparsia.stardog.plan.filter.ValueProviderVisitor;
import com.clarkparsia.stardog.sesame.model.StardogValueFactory;

import org.openrdf.model.Literal;
import org.openrdf.model.Value;

/**
 * <p>Implementation of the SPARQL Label operator.</p>
 */
public final class Label extends AbstractUnaryValueProvider {

	/**
	 * Wraps a single argument provider whose value is evaluated on each call to get.
	 */
	public Label(ValueProvider provider) {
		super(provider);
	}
	
	Label(Label p) {
		super(p);
	}

	@Override
	public String toString() {
		return "Label(" + getArg() + ")";
	}
	
	@Override
	public void accept(ValueProviderVisitor visitor) {
		visitor.visit(this);
	}
	
	@Override
	public Value get() throws ValueProviderException {
		// An unbound argument gives null. A literal gives a new literal built from its label
		// alone. Any other value, such as a URI, also gives null rather than an error.
		Value val = getArg().get();
		
		if (val == null) {
			return null;
		}
		
		if (val instanceof Literal) {
			Literal literal = (Literal) val;
			return StardogValueFactory.instance().createLiteral(literal.getLabel());
		}
		
		// otherwise, we cannot get the label of other types of values
		return null;
	}

	@Override
	public Label copy() {
		return new Label(this);
	}

	@Override
	public boolean canEquals(Object other) {
		return other instanceof Label;
	}
}
