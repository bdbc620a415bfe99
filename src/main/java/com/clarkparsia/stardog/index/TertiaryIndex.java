package com.clarkparsia.stardog.index;

/**
 * Represents an {@link Index} of {@link Quad}s (ie, 4 values <subject, predicate, object, context >).
 */
public interface TertiaryIndex extends NaryIndex<Quad> {
}
