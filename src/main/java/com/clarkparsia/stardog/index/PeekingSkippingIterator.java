/*
 * Combines skipTo with Guava's peek, so one iterator can both look ahead and jump forward.
 */
package com.clarkparsia.stardog.index;

import com.google.common.collect.PeekingIterator;

public interface PeekingSkippingIterator<T> extends SkippingIterator<T>, PeekingIterator<T> {
}
