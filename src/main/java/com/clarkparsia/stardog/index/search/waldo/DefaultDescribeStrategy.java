package com.clarkparsia.stardog.index.search.waldo;

/**
 * The describe strategy used when none is given: describes a literal by the statements that have it as object, the
 * same strategy {@link WaldoModule} binds.
 */
final class DefaultDescribeStrategy extends DelegatingDescribeStrategy {

	DefaultDescribeStrategy() {
		super(new ObjectDescribeStrategy());
	}
}
