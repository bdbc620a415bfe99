package com.clarkparsia.openrdf;

import com.google.common.base.Function;

import org.openrdf.model.Statement;
import org.openrdf.model.Value;

/**
 * <p>Utility methods for working with {@link Statement Statements}.</p>
 */
public final class Statements {

	private static final Function<Statement, Value> OBJECT = new Function<Statement, Value>() {
		@Override
		public Value apply(final Statement theStatement) {
			return theStatement.getObject();
		}
	};

	/**
	 * Only static methods; no instances.
	 */
	private Statements() {
	}

	/**
	 * Return a function which returns the object of a statement
	 *
	 * @return the function
	 */
	public static Function<Statement, Value> object() {
		return OBJECT;
	}
}
