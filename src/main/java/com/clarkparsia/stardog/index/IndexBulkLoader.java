/*
 * Bulk-load contract: callers map values to IDs through getMappings, add triples or quads by those
 * IDs, record namespaces, then build the finished Index.
 */
package com.clarkparsia.stardog.index;

import java.io.IOException;

import org.openrdf.model.Namespace;

public interface IndexBulkLoader {

    MappingDictionaryBuilder getMappings();

    void add(long s, long p, long o) throws IOException;

    void add(long s, long p, long o, long c) throws IOException;

    void addNamespace(String prefix, String ns);

    Iterable<Namespace> getNamespaces();

    Index build() throws IndexException;
}
