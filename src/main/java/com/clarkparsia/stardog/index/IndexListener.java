package com.clarkparsia.stardog.index;

/**
 * Listens for items added to and removed from an index.
 *
 * @param <T> the type of the items
 */
public interface IndexListener<T> extends AddListener<T>, RemoveListener<T> {
}
