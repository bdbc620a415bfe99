/*
 * Generic command applied to an input such as a reader or writer, producing a result or throwing
 * an IndexException.
 */
package com.clarkparsia.stardog.index;

public interface IndexCommand<I, O> {
    O apply(I input) throws IndexException;
}
