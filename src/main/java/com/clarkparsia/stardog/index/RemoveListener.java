package com.clarkparsia.stardog.index;

/**
 * Allows clients to listen for {@link java.util.Set#remove(Object)}
 * @param <T> the type of the removed elements
 */
public interface RemoveListener<T> {
    /**
     * Called with each element as it is removed.
     */
    void removed(T t);
}
