/*
 * Keeps an in-memory copy of one database's namespace list and writes the whole list back through
 * the DBMS after each change. The constructor loads the list once from the namespaces database
 * option. Iteration reads that copy. add and remove first edit the copy and then call save, which
 * stores the full collection under the same option. Changes made elsewhere after construction are
 * not seen by this object.
 */
package com.clarkparsia.stardog.api.impl;

import com.clarkparsia.openrdf.util.Values;
import com.clarkparsia.stardog.DatabaseOptions;
import com.clarkparsia.stardog.StardogDBMS;
import com.clarkparsia.stardog.StardogException;
import com.clarkparsia.stardog.api.Namespaces;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.util.Collection;
import java.util.Iterator;

import org.openrdf.model.Namespace;

/**
 * <p>
 * Manages access to the namespaces of a Stardog DB.
 * </p>
 * 
 * 
 */
public class DatabaseNamespaces implements Namespaces {
    private final StardogDBMS dbms;

    private final String name;

    private final Collection<Namespace> namespaces;

    public DatabaseNamespaces(final StardogDBMS dbms, final String name) throws StardogException {
        this.dbms = dbms;
        this.name = name;
        // Only the namespaces option is requested, and the list is then read out of the returned
        // options by the same key.
        this.namespaces = this.dbms.get(this.name, ImmutableList.of(DatabaseOptions.NAMESPACES))
                                   .get(DatabaseOptions.NAMESPACES);
    }

    public String getName() {
        return this.name;
    }

    @Override
    public Iterator<Namespace> iterator() {
        return this.namespaces.iterator();
    }

    /**
     * Removes every entry with the given prefix, not just the first, and returns whether any entry
     * was removed.
     */
    private boolean removeByPrefix(final String prefix) {
        return Iterables.removeIf(this.namespaces, new Predicate<Namespace>() {
            public boolean apply(final Namespace namespace) {
                return namespace.getPrefix().equals(prefix);
            }
        });
    }

    @Override
    public boolean remove(final String prefix) throws StardogException {
        // The && short-circuits, so nothing is written when no prefix matched: the result is false
        // then, and true after a save.
        return this.removeByPrefix(prefix) && this.save();
    }

    /**
     * Returns false when the prefix already maps to the same URI. Otherwise it drops the first
     * entry with that prefix, if any, appends the new mapping and returns true. For example, "ex"
     * bound to a different URI gets its old entry removed and the new one added.
     */
    private boolean putNamespace(final String prefix, final String uri) {
        for (final Iterator<Namespace> it = this.namespaces.iterator(); it.hasNext();) {
            final Namespace namespace = it.next();
            if (namespace.getPrefix().equals(prefix)) {
                if (namespace.getName().equals(uri)) {
                    // no need to modify anything
                    return false;
                }
                else {
                    // remove the old namespace
                    it.remove();
                    break;
                }
            }
        }
        this.namespaces.add(Values.namespace(prefix, uri));
        return true;
    }

    @Override
    public boolean add(final String prefix, final String uri) throws StardogException {
        return this.putNamespace(prefix, uri) && this.save();
    }

    /**
     * Always returns true, so it can close the && chains in add and remove.
     */
    private boolean save() throws StardogException {
        this.dbms.set(this.name, DatabaseOptions.NAMESPACES, this.namespaces);
        return true;
    }
}
