package com.clarkparsia.stardog.plan.filter.expr;

/**
 * <p>Interface to denote value providers which can provide a long value</p>
 */
public interface ProvidesLong {
	/**
	 * When both SameTerm arguments implement this, their longs are compared directly and neither
	 * argument is evaluated.
	 */
	long longValue();
}
