/*
 * Hands out tree pages by ID, allocates new ones, optionally from a template page, and frees pages
 * by ID.
 */
package com.clarkparsia.stardog.index.disk;

import com.clarkparsia.stardog.index.IndexException;

public interface TreePageManager<T> {
    TreePage<T> getPage(long id) throws IndexException;

    void freePage(long id);

    TreePage<T> newPage() throws IndexException;

    TreePage<T> newPage(TreePage<T> template) throws IndexException;
}
