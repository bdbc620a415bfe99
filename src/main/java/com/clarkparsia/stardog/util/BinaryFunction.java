package com.clarkparsia.stardog.util;

/**
 * <p>A function of two arguments.</p>
 *
 * @param <A> the type of the first argument
 * @param <B> the type of the second argument
 * @param <R> the type of the result
 */
public interface BinaryFunction<A, B, R> {
	R apply(A theFirst, B theSecond);
}
