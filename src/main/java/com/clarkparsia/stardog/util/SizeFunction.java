package com.clarkparsia.stardog.util;

/**
 * <p>Estimates the memory, in bytes, an object occupies.</p>
 *
 * @param <T> the type of the objects measured
 */
public interface SizeFunction<T> {
	int sizeOf(T theObject);
}
