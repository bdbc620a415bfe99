/*
 * Declares how a differential index gets its indexed collections: quads and triples per index
 * order and nary type, context counts per type alone, and a close call that ends the manager.
 */
package com.clarkparsia.stardog.index;

public interface DifferentialIndexManager {
    IndexedCollection<Quad> createQuadCollection(IndexOrder order, NaryIndexType type) throws IndexException;

    IndexedCollection<Triple> createTripleCollection(IndexOrder order, NaryIndexType type) throws IndexException;

    IndexedCollection<ContextCount> createContextCountCollection(NaryIndexType type) throws IndexException;

    void close() throws IndexException;
}
