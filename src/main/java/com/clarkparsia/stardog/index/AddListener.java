package com.clarkparsia.stardog.index;

/**
 * Callback for each item added.
 */
public interface AddListener<T> {

    /**
     * Called when an item was added.
     *
     * @param theT the added item
     */
    void added(T theT);

}
